/*
 * Runs user-supplied callbacks so that anything they throw is caught and reported instead of
 * escaping into the calling thread. CallbackInvoker runs invoke() in the caller's thread, and
 * CallbackRunnable runs it from run() as an AsyncRunnable. Both log trace lines with the call
 * duration and route failures through notifyListeners to one static listener that logs at ERROR
 * level. CallbackSafe needs no OALCore and prints failures to System.err instead. Subclasses
 * supply invoke(), usually as anonymous classes, the way AuditState does.
 */
package org.calrarex.internal.core;

import java.util.Date;

import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFException;

/**
 * CallbackHandling deals with exceptions thrown from User land. These exceptions will be captured
 * and reported.
 */
public final class CallbackHandling
{

    private static final String MODULE_NAME = "UncaughtException";

    /**
     * The only listener notifyListeners reports to; it is static, so every core shares it.
     */
    private static final DOFUncaughtExceptionListener defaultListener = new DefaultUncaughtExceptionListener();


    public CallbackHandling()
    {
    }

    /**
     * Has nothing to release, since all state in this class is static.
     */
    public void destroy()
    {
    }

    /**
     * Resolves the DOF from the core and captures the current thread, so the log names the thread
     * the callback actually ran on.
     */
    private static void notifyListeners(OALCore core, String method, Throwable t)
    {
        DOF dof = core.getDOF();
        Thread currentThread = Thread.currentThread();

        defaultListener.uncaughtException(dof, method, currentThread, t);
    }

    /**
     * Receives the DOF, method label, thread and throwable for each failed callback.
     */
    interface DOFUncaughtExceptionListener
    {
        void uncaughtException(DOF dof, String method, Thread currentThread, Throwable t);

        void removed(DOF dof, DOFException t);
    }

    private static class DefaultUncaughtExceptionListener implements DOFUncaughtExceptionListener
    {

        public DefaultUncaughtExceptionListener()
        {
        }

        /**
         * Logs only when ERROR logging is on, giving the DOF state name, the method label and the
         * thread, and appending the cause when the throwable has one.
         */
        public void uncaughtException(DOF dof, String method, Thread currentThread, Throwable t)
        {
            if (DOF.Log.isLogError())
            {
                if (t.getCause() != null)
                {
                    DOF.Log.message(MODULE_NAME,
                            DOF.Log.Level.ERROR,
                            new StringBuilder().append("[")
                                    .append(dof.getState().getName())
                                    .append("] ")
                                    .append(method)
                                    .append(" in thread '")
                                    .append(currentThread)
                                    .append("' threw an uncaught exception, cause=").append(t.getCause()).toString(),
                            t);
                }
                else
                {
                    DOF.Log.message(MODULE_NAME,
                            DOF.Log.Level.ERROR,
                            new StringBuilder().append("[")
                                    .append(dof.getState().getName())
                                    .append("] ")
                                    .append(method)
                                    .append(" in thread '")
                                    .append(currentThread)
                                    .append("' threw an uncaught exception").toString(),
                            t);
                }
            }
        }

        /**
         * Does nothing in the default listener.
         */
        public void removed(DOF dof, DOFException t)
        {
        }
    }

    /**
     * Construct with the core and a method label, override invoke(), then call tryCallback() or
     * tryCallbackThrow(); the label appears in both the trace lines and the error reports.
     */
    public static abstract class CallbackInvoker
    {
        private final OALCore core;
        private final String method;

        protected CallbackInvoker(OALCore core, String method)
        {
            this.core = core;
            this.method = method;
        }

        public void tryCallback()
        {
            try
            {
                // The trace flag is read once, so a call logs both its trace lines or neither,
                // even if the level changes during the callback.
                boolean logTrace = DOF.Log.isLogTrace();
                if (logTrace)
                {
                    DOF.Log.message("Invoker", DOF.Log.Level.TRACE, "About to call  " + method);
                }
                long start = System.nanoTime();
                invoke();
                long end = System.nanoTime();
                if (logTrace)
                {
                    // The nanosecond difference divided by 1000 gives microseconds, for example
                    // 2,500,000 ns is logged as 2500us; nothing is logged if invoke() throws.
                    DOF.Log.message("Invoker",
                            DOF.Log.Level.TRACE,
                            "Returning from " + method + ", call duration=" + ((end - start) / 1000) + "us");
                }

            }
            catch (Throwable t)
            {
                // Catches every Throwable, Errors included, so the caller always sees a normal
                // return.
                notifyListeners(core, method, t);
            }
        }

        /**
         * Same as tryCallback, except that an Exception is reported and then rethrown to the
         * caller, while any other Throwable, such as an Error, is reported and swallowed.
         */
        public void tryCallbackThrow() throws Exception
        {
            try
            {
                boolean logTrace = DOF.Log.isLogTrace();
                if (logTrace)
                {
                    DOF.Log.message("Invoker", DOF.Log.Level.TRACE, "About to call  " + method);
                }
                long start = System.nanoTime();
                invoke();
                long end = System.nanoTime();
                if (logTrace)
                {
                    DOF.Log.message("Invoker",
                            DOF.Log.Level.TRACE,
                            "Returning from " + method + ", call duration=" + ((end - start) / 1000) + "us");
                }
            }
            catch (Exception e)
            {
                notifyListeners(core, method, e);
                throw e;
            }
            catch (Throwable t)
            {
                notifyListeners(core, method, t);
            }
        }

        public abstract void invoke() throws Exception;
    }

    /**
     * run() is final so a subclass cannot skip the exception handling when the task is run
     * asynchronously.
     */
    public static abstract class CallbackRunnable extends AsyncRunnable
    {
        private final OALCore core;
        private final String method;

        protected CallbackRunnable(OALCore core, String method)
        {
            this.core = core;
            this.method = method;
        }

        public final void run()
        {
            try
            {
                boolean logTrace = DOF.Log.isLogTrace();
                if (logTrace)
                {
                    DOF.Log.message("Invoker", DOF.Log.Level.TRACE, "About to call  " + method);
                }
                long start = System.nanoTime();
                invoke();
                long end = System.nanoTime();
                if (logTrace)
                {
                    DOF.Log.message("Invoker",
                            DOF.Log.Level.TRACE,
                            "Returning from " + method + ", call duration=" + ((end - start) / 1000) + "us");
                }
            }
            catch (Throwable t)
            {
                notifyListeners(core, method, t);
            }
        }

        public abstract void invoke() throws Exception;
    }

    /**
     * Having no core, it cannot reach the DOF logger, so a failure is printed to System.err with
     * the date, module name, method label, thread and throwable; it writes no trace lines.
     */
    public static abstract class CallbackSafe
    {
        private final String method;

        protected CallbackSafe(String method)
        {
            this.method = method;
        }

        public void tryCallback()
        {
            try
            {
                invoke();
            }
            catch (Throwable t)
            {
                String m = new StringBuilder().append(method).append(" in thread '")
                        .append(Thread.currentThread())
                        .append("' threw an uncaught exception").toString();
                System.err.println(new StringBuilder().append(new Date().toString())
                        .append("[")
                        .append(MODULE_NAME)
                        .append("]")
                        .append(": ").append(m).append(": ").append(t).toString());
            }
        }

        public abstract void invoke() throws Exception;
    }
}
