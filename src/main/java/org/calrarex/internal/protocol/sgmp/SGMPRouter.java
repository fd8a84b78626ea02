/*
 * Keeps a process-wide registry of DefaultSGMP instances grouped by their core, reached through
 * one shared instance. All map access is synchronized on the map itself, and get returns a private
 * copy so callers can iterate or filter it without the lock.
 */
package org.calrarex.internal.protocol.sgmp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.calrarex.internal.core.OALCore;

/**
 * This class keeps track of the DefaultSGMP objects registered for each core.
 */

final class SGMPRouter {
    private static final SGMPRouter instance = new SGMPRouter();

    /**
     * Lists are created on first add and stay in the map even once emptied.
     */
    private final Map<OALCore,List<DefaultSGMP>> instances = new HashMap<OALCore,List<DefaultSGMP>>();

    public static SGMPRouter getInstance() {
        return instance;
    }

    private SGMPRouter() {
    }

    public void add( DefaultSGMP sgmp ) {
        synchronized( this.instances ) {
            List<DefaultSGMP> l = this.instances.get( sgmp.getCore() );
            if( l == null ) {
                l = new ArrayList<DefaultSGMP>();
                this.instances.put( sgmp.getCore(), l );
            }
            // There is no duplicate check, so the same instance added twice is stored twice and
            // one remove drops only one copy.
            l.add( sgmp );
        }
    }

    public void remove( DefaultSGMP sgmp ) {
        synchronized( this.instances ) {
            // A null core skips the lookup, so the call does nothing.
            List<DefaultSGMP> l = sgmp.getCore() == null ? null : this.instances.get( sgmp.getCore() );
            if( l != null ) {
                l.remove( sgmp );
            }
        }
    }

    public List<DefaultSGMP> get( OALCore core, boolean isManager ){
        List<DefaultSGMP> l;
        synchronized( this.instances ) {
            List<DefaultSGMP> existing = this.instances.get( core );
            if( existing == null ){
                // An unknown core gives a new empty list, never null.
                return new ArrayList<DefaultSGMP>(0);
            }

            // Create a copy since we're removing items from it below,
            // i.e. we don't want to modify the 'instances' list.
            l = new ArrayList<DefaultSGMP>( existing );
            // The manager filter runs after the lock is released, on the copy, so isManager is
            // called without holding the map.
            if (!isManager) {
                return l;
            }
        }

        for( Iterator<DefaultSGMP> it = l.iterator(); it.hasNext(); ){
            DefaultSGMP sgmp = it.next();
            if( !sgmp.isManager() ){
                it.remove();
            }
        }
        return l;
    }
}
