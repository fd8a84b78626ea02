package org.calrarex.internal.util;

/**
 * Base of the tasks handed to thread pools, task queues and schedulers. A task is named for
 * logging; without an override the name is the simple name of the task's class.
 */
public abstract class AsyncRunnable implements NameableRunnable
{
    protected AsyncRunnable()
    {
    }

    /**
     * {@inheritDoc}
     */
    public String getName()
    {
        return getClass().getSimpleName();
    }

    /**
     * Returns the task as an AsyncRunnable. A task that already is one is returned unchanged;
     * any other task is run through a wrapper that keeps its name.
     * @param task the task to wrap.
     * @return the task as an AsyncRunnable.
     */
    public static AsyncRunnable wrap(final NameableRunnable task)
    {
        if(task == null)
            throw new IllegalArgumentException("wrap: task == null");
        if(task instanceof AsyncRunnable)
            return (AsyncRunnable) task;
        return new Wrapper(task, task.getName());
    }

    /**
     * Returns the task as an AsyncRunnable. A task that already is one is returned unchanged;
     * any other task is run through a wrapper named after the task's class.
     * @param task the task to wrap.
     * @return the task as an AsyncRunnable.
     */
    public static AsyncRunnable wrap(final Runnable task)
    {
        if(task instanceof NameableRunnable)
            return wrap((NameableRunnable) task);
        if(task == null)
            throw new IllegalArgumentException("wrap: task == null");
        return new Wrapper(task, task.getClass().getSimpleName());
    }

    /**
     * Runs a plain task under a fixed name.
     */
    private static final class Wrapper extends AsyncRunnable
    {
        private final Runnable task;
        private final String name;

        Wrapper(final Runnable task, final String name)
        {
            this.task = task;
            this.name = name;
        }

        public void run()
        {
            task.run();
        }

        @Override
        public String getName()
        {
            return name;
        }
    }
}
