package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.calrarex.internal.util.AsyncRunnable;
import org.calrarex.oal.DOF;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFPermissionSet;

/**
 * Holds the operations of one system that wait for permissions the system has not been granted
 * yet, and asks for those permissions. Only the first operation that blocks starts a request;
 * later ones wait in the queue for it. Once the request ends the queue is processed again, and
 * when nothing more could be granted its operations fail.
 */
public class OALInboundOutbound {
    private final OALSystem oalSystem;
    private final OALCore core;

    /** Operations received by the system that wait for inbound permissions. */
    public final OALOperation.Queue blockedInboundOperations;
    /** Operations sent by the system that wait for outbound permissions. */
    public final OALOperation.Queue blockedOutboundOperations;

    /** Constructor. */
    OALInboundOutbound(OALSystem oalSystem, OALCore core) {
        this.oalSystem = oalSystem;
        this.core = core;
        blockedInboundOperations = new OALOperation.Queue(oalSystem, OALOperation.Queue.Direction.INBOUND);
        blockedOutboundOperations = new OALOperation.Queue(oalSystem, OALOperation.Queue.Direction.OUTBOUND);
    }

    /**
     * Asks for the outbound permissions the queued operations need, then processes the queue
     * again. Runs on the caller's thread, which may block for the authorization.
     * @param queue the blocked outbound operations.
     */
    public void obtainOutboundPermission(OALOperation.Queue queue) {
        DOFPermissionSet.Builder builder = new DOFPermissionSet.Builder();
        for (OALOperation next : snapshot(queue)) {
            DOFPermissionSet required = OALSystem.getOutboundSystemPermissions(oalSystem, next);
            if (required != null) builder.addPermissions(required);
        }
        extendAndProcess(queue, builder.build(), true);
    }

    /**
     * Asks, on the authentication thread pool, for the inbound permissions the queued operations
     * need, then processes the queue again.
     * @param queue the blocked inbound operations.
     */
    public void obtainInboundPermission(final OALOperation.Queue queue) {
        if (queue.isEmpty()) return;
        core.getAuthThreadPool().submit(new AsyncRunnable() {
            public void run() {
                DOFPermissionSet.Builder builder = new DOFPermissionSet.Builder();
                for (OALOperation next : snapshot(queue)) {
                    for (DOFPermission permission : next.getRequiredInboundPermissions(oalSystem, null)) {
                        if (oalSystem.getInboundScope(permission) == null) builder.addPermission(permission);
                    }
                }
                extendAndProcess(queue, builder.build(), false);
            }

            public String getName() { return oalSystem.getName() + "-obtainInboundPermission"; }
        });
    }

    /**
     * A granted extension processes the queue again. Otherwise the queued operations fail, since
     * processing them again would only block them again.
     */
    private void extendAndProcess(OALOperation.Queue queue, DOFPermissionSet permissions, boolean isOutbound) {
        if (oalSystem.isDestroyed()) return;
        boolean isExtended = oalSystem.extendPermissions(permissions);
        if (isExtended) {
            try {
                queue.process();
            } catch (OALOperation.ProcessException e) {
                if (DOF.Log.isLogDebug())
                    DOF.Log.message("DOFSystem", DOF.Log.Level.DEBUG, oalSystem.getName() + ": Failed to process blocked operations", e);
            }
            return;
        }
        List<OALOperation> ops;
        synchronized (queue) {
            ops = new ArrayList<OALOperation>(queue.list());
            queue.clear();
        }
        if (DOF.Log.isLogDebug())
            DOF.Log.message("DOFSystem", DOF.Log.Level.DEBUG, oalSystem.getName() + ": No permission for " + ops.size() + (isOutbound ? " outbound" : " inbound") + " operations");
        for (OALOperation next : ops) next.permissionFailure(isOutbound);
    }

    private static List<OALOperation> snapshot(OALOperation.Queue queue) {
        synchronized (queue) {
            return new ArrayList<OALOperation>(queue.list());
        }
    }

    /** Drops the waiting operations. Like the system, a destroyed system completes none of them. */
    public void destroy() {
        blockedInboundOperations.clear();
        blockedOutboundOperations.clear();
    }
}
