package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.calrarex.internal.protocol.oap.OAPOperation;
import org.calrarex.internal.protocol.oap.ProvideOperation;
import org.calrarex.internal.protocol.oap.RegisterOperation;
import org.calrarex.internal.protocol.oap.SubscribeOperation;
import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.internal.util.TaskQueue;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFObject;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.security.DOFPermission;

/**
 * The internal side of an object handle: one object ID in one system. It is the source of the
 * operations begun on the object and the processor that requests to the object, and the answers
 * to its own requests, are processed in. {@link OALObjectManager} keeps one per object ID and
 * system.
 */
public final class OALObject implements OperationProcessor, OperationSource {
    /** The core of the system. */
    public final OALCore core;
    /** The ID of the object. */
    public final DOFObjectID objectID;
    /** The system the object belongs to. */
    public final OALSystem system;

    private final TaskQueue taskQueue;
    /**
     * The operations begun on this object and not complete yet. Provides, registrations and
     * subscriptions are looked up here, and every one is cancelled when the object is destroyed.
     */
    private final List<OALOperation> operations = new LinkedList<OALOperation>();
    private final Object destroyMonitor = new Object();
    private volatile boolean isDestroyed = false;
    private volatile DOFObject dofObject = null;

    /**
     * Creates an object.
     * @param system the system the object belongs to.
     * @param core the core of the system.
     * @param objectID the ID of the object.
     */
    OALObject(OALSystem system, OALCore core, DOFObjectID objectID) {
        if (objectID == null) throw new IllegalArgumentException("objectID == null");
        this.system = system;
        this.core = core;
        this.objectID = objectID;
        taskQueue = new TaskQueue(core.getAppThreadPool());
    }

    /** @return The core of the system. */
    public OALCore getCore() { return core; }

    /** @return The ID of the object. */
    public DOFObjectID getObjectID() { return objectID; }

    /** @return The system the object belongs to. */
    public OALSystem getSystem() { return system; }

    /** @return The public handle of this object, or null before one is set. */
    public DOFObject getDOFObject() { return dofObject; }

    /**
     * Sets the public handle of this object. The first handle set stays.
     * @param dofObject the handle.
     */
    public void setDOFObject(DOFObject dofObject) {
        synchronized (destroyMonitor) {
            if (this.dofObject == null) this.dofObject = dofObject;
        }
    }

    /** @return The queue that runs the tasks of this object one after another. */
    public TaskQueue getTaskQueue() { return taskQueue; }

    /**
     * Records an operation begun on this object. A destroyed object cancels it at once.
     * @param operation the operation.
     */
    public void addOperation(OALOperation operation) {
        if (operation == null) throw new IllegalArgumentException("addOperation: operation == null");
        synchronized (operations) {
            if (!isDestroyed) {
                removeComplete();
                operations.add(operation);
                return;
            }
        }
        operation.cancel();
    }

    /**
     * Gets the provide of an interface on this object.
     * @param iid the interface ID.
     * @return the first provide of the interface that is not complete, or null if none.
     */
    public ProvideOperation getProvider(DOFInterfaceID iid) {
        if (iid == null) return null;
        synchronized (operations) {
            for (OALOperation next : operations) {
                if (!(next instanceof ProvideOperation) || next.isComplete()) continue;
                ProvideOperation provide = (ProvideOperation) next;
                if (iid.equals(provide.getInterfaceID())) return provide;
            }
        }
        return null;
    }

    /**
     * Gets the registrations of this object for an event.
     * @param iid the interface ID of the event.
     * @param itemID the item ID of the event.
     * @return the registrations that are not complete, possibly none.
     */
    public List<RegisterOperation> getRegistrations(DOFInterfaceID iid, int itemID) {
        List<RegisterOperation> result = new ArrayList<RegisterOperation>();
        synchronized (operations) {
            for (OALOperation next : operations) {
                if (!(next instanceof RegisterOperation) || next.isComplete()) continue;
                RegisterOperation register = (RegisterOperation) next;
                if (register.matches(objectID, iid, itemID)) result.add(register);
            }
        }
        return result;
    }

    /**
     * Gets the subscriptions of this object to a property.
     * @param iid the interface ID of the property.
     * @param itemID the item ID of the property.
     * @return the subscriptions that are not complete, possibly none.
     */
    public List<SubscribeOperation> getSubscriptions(DOFInterfaceID iid, int itemID) {
        List<SubscribeOperation> result = new ArrayList<SubscribeOperation>();
        synchronized (operations) {
            for (OALOperation next : operations) {
                if (!(next instanceof SubscribeOperation) || next.isComplete()) continue;
                SubscribeOperation subscribe = (SubscribeOperation) next;
                if (subscribe.matches(objectID, iid, itemID)) result.add(subscribe);
            }
        }
        return result;
    }

    /**
     * This object is dying: cancel the operations begun on it and stop its task queue.
     */
    void destroy() {
        List<OALOperation> pending;
        synchronized (destroyMonitor) {
            if (isDestroyed) return;
            synchronized (operations) {
                isDestroyed = true;
                pending = new ArrayList<OALOperation>(operations);
                operations.clear();
            }
        }
        if (DOF.Log.isLogTrace())
            DOF.Log.message("DOFObject", DOF.Log.Level.TRACE, getName() + ": Destroying, cancelling " + pending.size() + " operations");
        for (OALOperation next : pending) {
            if (!next.isComplete()) next.cancel();
        }
        taskQueue.close();
    }

    // Drops the operations that completed. Called with the operations lock held.
    private void removeComplete() {
        for (Iterator<OALOperation> i = operations.iterator(); i.hasNext();) {
            if (i.next().isComplete()) i.remove();
        }
    }

    //=============== Begin OperationProcessor implementation ===============

    /** {@inheritDoc} */
    @Override
    public void process(OALOperation operation) throws OALOperation.ProcessException {
        // Operations reaching a destroyed object are dropped without any completion, as in the
        // system.
        if (isDestroyed) return;

        // An OAP operation must be in a scope the system is compatible with.
        if (operation instanceof OAPOperation && !system.isCompatible(operation.getSecurityScope())) return;

        if (!system.isAllowedByReceiveFilter(operation)) return;

        operation.process(this);
    }

    /** {@inheritDoc} */
    @Override
    public void process(OALOperation.Queue queue) throws OALOperation.ProcessException {
        List<OALOperation> ops;
        synchronized (queue) {
            ops = new ArrayList<OALOperation>(queue.list());
            queue.clear();
        }
        for (OALOperation next : ops) { process(next); }
    }

    /** {@inheritDoc} */
    @Override
    public OALSecurityScope getOutboundScope(DOFPermission permission) { return system.getOutboundScope(permission); }

    /** {@inheritDoc} */
    @Override
    public OALSecurityScope getOutboundScope() { return system.getOutboundScope(); }

    /** {@inheritDoc} */
    @Override
    public void obtainInboundPermissionAndProcess(OALOperation operation, ArrayList<DOFPermission> permissions) {
        system.obtainInboundPermissionAndProcess(operation, permissions);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isCompatible(OALSecurityScope scope) { return system.isCompatible(scope); }

    /**
     * An object is reached through the operations begun on it, not through a router.
     * @return an empty map.
     */
    @Override
    public Map<Class<? extends Router>, Object> getRouters() {
        return new HashMap<Class<? extends Router>, Object>(0);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isInternal() { return true; }

    /** {@inheritDoc} */
    @Override
    public boolean isDestroyed() { return isDestroyed || system.isDestroyed(); }

    /** {@inheritDoc} */
    @Override
    public boolean isDirected() { return true; }

    /** {@inheritDoc} */
    @Override
    public boolean isInterestProcessor() { return false; }

    //=============== End OperationProcessor implementation ===============

    //=============== Begin OperationSource implementation ===============

    /**
     * Processes the response in this object on the thread pool. Responses skip the scope and
     * filter checks, which the command passed already.
     */
    @Override
    public void sendResponse(final OALOperation operation) {
        if (isDestroyed) return;
        core.getThreadPool().submit(new AsyncRunnable() {
            public void run() {
                try {
                    operation.process(OALObject.this);
                } catch (OALOperation.ProcessException ignore) {
                }
            }

            public String getName() { return core.getName() + "-OALObject.sendResponse"; }
        });
    }

    /** {@inheritDoc} */
    @Override
    public boolean isSameAs(OperationProcessor processor) { return this == processor; }

    /** {@inheritDoc} */
    @Override
    public boolean isSameAs(OperationSource source) { return this == source; }

    /**
     * A local object always reports itself as the better source, as a system does.
     */
    @Override
    public boolean isBetter(OperationSource source) { return true; }

    /** {@inheritDoc} */
    @Override
    public OALSecurityScope getInboundScope(DOFPermission permission) { return system.getInboundScope(permission); }

    /** {@inheritDoc} */
    @Override
    public DOFObjectID.Source getInboundSourceID() { return null; }

    /** {@inheritDoc} */
    @Override
    public String getName() { return system.getName() + "|" + objectID; }

    /** {@inheritDoc} */
    @Override
    public OperationProcessor getOperationProcessor() { return this; }

    //=============== End OperationSource implementation ===============

    /** @return A string representation of this object.*/
    @Override
    public String toString() {
        return "Object: " + core.getName() + "|" + getName();
    }
}
