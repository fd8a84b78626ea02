/*
 * Keeps scoped permissions per security period, with separate inbound and outbound lists plus a
 * global list merged into both. Per-period lists are created on first request and seeded with the
 * current global entries. addGlobal also pushes new global entries into every list that already
 * exists. All access goes through one monitor. ScheduledPermissionRemover periodically deletes
 * periods that the security mode layer reports as expired.
 */
package org.calrarex.internal.core.security;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.internal.util.ScheduledTask;

public class PermissionStore
{
    private final Object permissionsMonitor = new Object();
    private final ScopedPermissionList global = new ScopedPermissionList();
    private final Map<Byte, ScopedPermissionList> inbound = new HashMap<>();
    private final Map<Byte, ScopedPermissionList> outbound = new HashMap<>();

    /**
     * The whole global list is added again to each existing period list; ScopedPermissionList.add
     * skips entries it already holds, so earlier globals are not duplicated.
     */
    public void addGlobal(ScopedPermission perm)
    {
        synchronized (this.permissionsMonitor)
        {
            this.global.add(perm);
            for (ScopedPermissionList permList : this.inbound.values()) permList.add(this.global);
            for (ScopedPermissionList permList : this.outbound.values()) permList.add(this.global);
        }
    }

    /**
     * Creates and registers a list on first use, so the caller always receives a non-null list
     * that is shared with the store.
     */
    public ScopedPermissionList getInbound(byte period)
    {
        synchronized (this.permissionsMonitor)
        {
            if (!this.inbound.containsKey(period))
            {
                ScopedPermissionList permList = new ScopedPermissionList();
                permList.add(this.global);
                this.inbound.put(period, permList);
            }
            return this.inbound.get(period);
        }
    }

    public ScopedPermissionList getOutbound(byte period)
    {
        synchronized (this.permissionsMonitor)
        {
            if (!this.outbound.containsKey(period))
            {
                ScopedPermissionList permList = new ScopedPermissionList();
                permList.add(this.global);
                this.outbound.put(period, permList);
            }
            return this.outbound.get(period);
        }
    }

    public void delete(byte period)
    {
        synchronized (this.permissionsMonitor)
        {
            this.inbound.remove(period);
            this.outbound.remove(period);
        }
    }

    /**
     * Union of inbound and outbound period keys without duplicates, built under the monitor so the
     * scheduled remover iterates over a snapshot.
     */
    public List<Byte> getPeriods()
    {
        synchronized (this.permissionsMonitor)
        {
            List<Byte> result = new ArrayList<>();
            for (byte period : this.inbound.keySet())
                if (!result.contains(period))
                    result.add(period);
            for (byte period: this.outbound.keySet())
                if (!result.contains(period))
                    result.add(period);
            return result;
        }
    }

    /**
     * Period lists hold their own copies of global entries, which is why both maps are emptied
     * along with global.
     */
    public void clear()
    {
        synchronized (this.permissionsMonitor)
        {
            this.inbound.clear();
            this.outbound.clear();
            this.global.clear();
        }
    }

    /**
     * Every 30 seconds, measured with System.currentTimeMillis, asks the layer about each known
     * period and removes expired ones from both maps.
     */
    public static class ScheduledPermissionRemover implements ScheduledTask
    {
        private static final int INTERVAL = 30000;

        private final SecurityModeLayer sm;
        private final PermissionStore store;
        private volatile boolean isDestroyed = false;

        public ScheduledPermissionRemover(SecurityModeLayer sm, PermissionStore store)
        {
            this.sm = sm;
            this.store = store;
        }

        @Override
        public long getNextTime() { return System.currentTimeMillis() + INTERVAL; }

        /**
         * Once destroy sets the flag, the scheduler sees the task as complete; a run already in
         * progress continues.
         */
        @Override
        public boolean isComplete() { return this.isDestroyed; }

        @Override
        public void runTask(Object context)
        {
            for (byte period : this.store.getPeriods())
                if (sm.isPeriodExpired(period))
                    store.delete(period);
        }

        /**
         * WARNING: Does not wait for all runs to complete.
         */
        public void destroy() { this.isDestroyed = true; }
    }
}
