package org.calrarex.internal.protocol.sgmp;

import java.util.HashMap;
import java.util.Map;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALPoint;
import org.calrarex.internal.core.OALPointList;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.internal.util.ScheduledTask;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;

/**
 * Keeps the points (unicast members) of a HUB manager. A point stays known while it is heard from
 * at least once per the HUB connection's maximum receive silence; the task, run by the core
 * scheduler, drops the points that were not.
 * <p>
 * The points are kept both by address, for lookups, and in an {@link OALPointList}, which the
 * hub distributions iterate.
 */
final class PointMonitor implements ScheduledTask {
    /** How often, in milliseconds, expired points are looked for. */
    private static final long CHECK_PERIOD = 1000;

    private final DefaultSGMP sgmp;
    private final ConnectionStack stack;
    /** Milliseconds a point lives without being refreshed. */
    private final long pointTimeout;

    /** Guards points and pointList changes that must agree. */
    private final Object monitor = new Object();
    private final Map<DOFAddress, OALPoint> points = new HashMap<DOFAddress, OALPoint>();
    private final OALPointList pointList = new OALPointList();

    private volatile boolean isDestroyed = false;

    PointMonitor(DefaultSGMP sgmp, ConnectionStack stack) {
        this.sgmp = sgmp;
        this.stack = stack;
        this.pointTimeout = stack.sharedConnection.getConfig().getMaxReceiveSilence();
    }

    /**
     * Adds a point, or refreshes a known one: its expiration starts again and it takes the given
     * mode.
     *
     * @return the point.
     */
    OALPoint addPoint(DOFAddress address, OALSecurityScope securityScope, SecurityModeLayer mode) {
        synchronized (monitor) {
            OALPoint point = points.get(address);
            if (point != null && !point.isExpired()) {
                point.setMode(mode);
                point.resetExpiration();
                return point;
            }
            if (point != null) {
                pointList.remove(point);
            }
            point = new OALPoint(address, securityScope, mode, pointTimeout);
            points.put(address, point);
            pointList.add(point);
            if (DOF.Log.isLogTrace()) {
                sgmp.logMessage(DOF.Log.Level.TRACE, "Added point " + point);
            }
            return point;
        }
    }

    /**
     * @return the point at the address, or null when it is unknown or has expired.
     */
    OALPoint getPoint(DOFAddress address) {
        if (address == null) {
            return null;
        }
        synchronized (monitor) {
            OALPoint point = points.get(address);
            if (point == null || point.isExpired()) {
                return null;
            }
            return point;
        }
    }

    /**
     * @return true when the point was known and is now dropped.
     */
    boolean removePoint(DOFAddress address) {
        return removePoint(address, false);
    }

    /**
     * @param onlyExpired keep the point unless it has expired (was not refreshed or replaced).
     * @return true when the point was known and is now dropped.
     */
    private boolean removePoint(DOFAddress address, boolean onlyExpired) {
        if (address == null) {
            return false;
        }
        OALPoint point;
        synchronized (monitor) {
            point = points.get(address);
            if (point == null || onlyExpired && !point.isExpired()) {
                return false;
            }
            points.remove(address);
            pointList.remove(point);
        }
        dropState(point);
        return true;
    }

    /**
     * @return the number of points known, expired ones that were not dropped yet included.
     */
    int getPointCount() {
        synchronized (monitor) {
            return points.size();
        }
    }

    /**
     * @return an iterator over the points, newest first; points removed later are skipped.
     */
    OALPointList.Iterator getPointIterator() {
        return pointList.getIterator();
    }

    /**
     * Drops every point and takes the task off the scheduler.
     */
    void destroy() {
        isDestroyed = true;
        synchronized (monitor) {
            points.clear();
            pointList.clear();
        }
        stack.core.getScheduler().removeTask(this);
    }

    @Override
    public boolean isComplete() {
        return isDestroyed;
    }

    @Override
    public long getNextTime() {
        if (isDestroyed) {
            return Long.MAX_VALUE;
        }
        return OALCore.currentTimeMillis() + CHECK_PERIOD;
    }

    /**
     * Drops the expired points.
     */
    @Override
    public void runTask(Object context) {
        if (isDestroyed) {
            return;
        }
        java.util.List<DOFAddress> expired = new java.util.ArrayList<DOFAddress>();
        synchronized (monitor) {
            for (Map.Entry<DOFAddress, OALPoint> entry : points.entrySet()) {
                if (entry.getValue().isExpired()) {
                    expired.add(entry.getKey());
                }
            }
        }
        for (DOFAddress address : expired) {
            if (DOF.Log.isLogDebug()) {
                sgmp.logMessage(DOF.Log.Level.DEBUG, "Point expired: " + address);
            }
            // An expired point left without a word: unless it went or was refreshed meanwhile, it
            // goes as a point that terminated does (DefaultESP), dropped with a rekey, and its
            // peer listeners hear of it.
            if (!removePoint(address, true)) {
                continue;
            }
            sgmp.stateMachine.scheduleImmediateRekey();
            SharedConnection connection = stack.getActualSharedConnection();
            if (connection != null && connection.getDefaultConnection() != null) {
                connection.getDefaultConnection().notifyPeerRemoved(address);
            }
        }
    }

    /**
     * Forgets the security state the point's mode keeps for the point's address.
     */
    private static void dropState(OALPoint point) {
        SecurityModeLayer mode = point.getMode();
        if (mode != null) {
            mode.removeState(point.getAddress());
        }
    }

    @Override
    public String toString() {
        return "PointMonitor{points=" + getPointCount() + '}';
    }
}
