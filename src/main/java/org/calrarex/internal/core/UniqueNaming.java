package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Atomically provides a unique name based on a given hint by appending an increasing number to
 * the end of the hint until a unique name is found. Also atomically provides a means
 * of validating if a name is unique.
 */
public final class UniqueNaming
{
    private int lastID = 0;
    private final List<String> names = new ArrayList<>();
    private final Object monitor = new Object();

    /**
     * The counter is shared by all hints and never reset. For example, "a" gives "a1", then "b"
     * gives "b2". The result is not stored, so the caller must call addName to reserve it.
     */
    public String makeUniqueInternal(String hint)
    {
        synchronized (this.monitor)
        {
            String result;
            do
            {
                result = hint + ++this.lastID;
            }
            while (this.names.contains(result));
            return result;
        }
    }

    public boolean isUnique(String name)
    {
        synchronized (this.monitor) { return !this.names.contains(name); }
    }

    public void verifyIsUnique(String name) throws DuplicateNameException
    {
        synchronized (this.monitor)
        {
            if (this.names.contains(name)) throw new DuplicateNameException(name);
        }
    }

    public void addName(String name)
    {
        // names is a list, so adding the same name twice keeps two entries.
        synchronized (this.monitor) { this.names.add(name); } 
    }

    public void removeName(String name)
    {
        // Removes one occurrence only.
        synchronized (this.monitor) { this.names.remove(name); }
    }

    public void replaceName(String oldName, String newName)
    {
        synchronized (this.monitor)
        {
            if (!this.isUnique(newName)) throw new DuplicateNameException(newName);
            // These calls take the same monitor again. Java monitors are reentrant, so this does
            // not block.
            this.removeName(oldName);
            this.addName(newName);
        }
    }

    public static class DuplicateNameException extends IllegalArgumentException
    {
        private static final long serialVersionUID = -511718117731267953L;

        public DuplicateNameException(String name)
        {
            super("name '" + name + "'is not unique");
        }
    }

    interface Namer<T>
    {
        T getUniqueName(T hint);
    }

    interface Nameable
    {
        String getName();
    }
}
