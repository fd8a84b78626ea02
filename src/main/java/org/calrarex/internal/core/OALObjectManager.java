package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calrarex.oal.DOFObjectID;

/**
 * Keeps the objects of one system: one {@link OALObject} per object ID. Every handle created for
 * an object ID holds a reference on its object, and the object is destroyed when the last
 * reference is released.
 */
public class OALObjectManager {
    private final OALSystem oalSystem;
    private final OALCore core;

    /** The objects by object ID, each with the number of references held on it. */
    private final Map<DOFObjectID, Entry> objects = new HashMap<DOFObjectID, Entry>();
    private boolean isDestroyed = false;

    private static final class Entry {
        final OALObject object;
        int references = 0;

        Entry(OALObject object) {
            this.object = object;
        }
    }

    /** Constructor. */
    OALObjectManager(OALSystem oalSystem, OALCore core) {
        this.oalSystem = oalSystem;
        this.core = core;
    }

    /**
     * Gets the object for an object ID, creating it when none exists, and takes a reference on it.
     * @param objectID the object ID.
     * @return the object.
     * @throws IllegalStateException if the system is destroyed.
     */
    public OALObject create(DOFObjectID objectID) {
        if (objectID == null) throw new IllegalArgumentException("createObject: objectID == null");
        synchronized (objects) {
            if (isDestroyed || oalSystem.isDestroyed()) throw new IllegalStateException("createObject: system is destroyed");
            Entry entry = objects.get(objectID);
            if (entry == null) {
                entry = new Entry(new OALObject(oalSystem, core, objectID));
                objects.put(objectID, entry);
            }
            entry.references++;
            return entry.object;
        }
    }

    /**
     * Releases a reference on an object. The object is destroyed when its last reference goes; an
     * object that is no longer kept is left alone.
     * @param object the object.
     * @return true if the object was destroyed.
     */
    public boolean release(OALObject object) {
        if (object == null) throw new IllegalArgumentException("release: object == null");
        synchronized (objects) {
            Entry entry = objects.get(object.objectID);
            if (entry == null || entry.object != object) return false;
            if (--entry.references > 0) return false;
            objects.remove(object.objectID);
        }
        object.destroy();
        return true;
    }

    /** Destroys every object of the system. */
    public void destroy() {
        List<OALObject> list = new ArrayList<OALObject>();
        synchronized (objects) {
            isDestroyed = true;
            for (Entry entry : objects.values()) list.add(entry.object);
            objects.clear();
        }
        for (OALObject next : list) next.destroy();
    }
}
