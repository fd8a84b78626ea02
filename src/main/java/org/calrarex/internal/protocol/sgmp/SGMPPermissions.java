/*
 * Holds the permission state of one SGMP connection: a security scope, a permission store with
 * outbound and inbound lists, an identity (IAm) permission and an initial permission set.
 * setIAmPermission builds its entry from whatever scope is current at that call. The two set
 * methods rebuild a list as the given permissions plus that identity entry.
 * extendOutboundPermission instead appends to both lists from a blocking key-exchange request. A
 * private monitor guards most state, while the initial permission set uses the owning DefaultSGMP
 * monitor.
 */
package org.calrarex.internal.protocol.sgmp;

import org.calrarex.internal.core.OALBridge;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.security.DomainStore;
import org.calrarex.internal.core.security.PermissionStore;
import org.calrarex.internal.core.security.ScopedPermission;
import org.calrarex.internal.core.security.ScopedPermissionList;
import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.internal.protocol.security.Authenticator;
import org.calrarex.internal.protocol.trp.KEKOperation;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFPermissionSet;

/**
 * This class is intended to hold the permissions for any active connection.
 */
final class SGMPPermissions {
    /**
     * Upper bound in milliseconds on waiting for the key-exchange response in
     * extendOutboundPermission.
     */
    private static final int TIMEOUT = 30000;

    /**
     * Guards connectionScope, the permission store and IAmPermission; initialPermissions is
     * guarded by the DefaultSGMP monitor instead.
     */
    private final Object monitor = new Object();

    private OALSecurityScope connectionScope;

    private final PermissionStore permissions;

    private volatile DOFPermissionSet initialPermissions;

    private final DefaultSGMP sgmp;

    SGMPPermissions( DefaultSGMP sgmp ) {
        this.sgmp = sgmp;
        this.permissions = new PermissionStore();
    }

    private PermissionStore.ScheduledPermissionRemover permRemover;

    private ScopedPermission IAmPermission;

    /**
     * Only cancels any scheduled permission remover; the mode argument is not stored.
     */
    void setMode(SecurityModeLayer mode) {
        if (permRemover != null) {
            permRemover.destroy();
        }
    }

    /**
     * Cancels the scheduled remover first, then empties every permission list under the monitor.
     */
    void destroy(){
        if( permRemover != null ){
            permRemover.destroy();
        }

        synchronized( this.monitor ){
            this.permissions.clear();
        }
    }


    OALSecurityScope getConnectionScope() {
        synchronized (this.monitor) {
            return this.connectionScope;
        }
    }

    void setConnectionScope( OALSecurityScope s ) {
        synchronized (this.monitor) {
            // preserve the allScopes and isMasking flags from the original creation.
            DomainStore.DomainAlias domainAlias = sgmp.getCore().getDomainStore().getDomainAlias(sgmp.getCredential());
            // The stored scope is a new object built from the credential's domain alias with the
            // IDs and flags of s, not s itself.
            this.connectionScope = sgmp.getCore().globalFactory.createSecurityScope(sgmp.getCore(), domainAlias, s.getIDs(),
                    s.isAllScopes(), s.isMasking());
        }
    }

    ScopedPermissionList getOutboundPermissions() {
        // The key period is read before taking the monitor, but the overload below overrides it
        // with 0, so this always returns the period-0 outbound list.
        byte mode = sgmp.getModeState().getMode().getCurrentKeyPeriod();
        synchronized(this.monitor){
            return this.getOutboundPermissions(mode);
        }
    }
    
    private ScopedPermissionList getOutboundPermissions( byte mode ){
    	// the key period is not used; all permissions are stored under period 0
    	mode = 0;
        synchronized(this.monitor){
            return this.permissions.getOutbound( mode );
        }
    }

    void setOutboundPermissions( ScopedPermissionList permissions ) {
        byte mode = sgmp.getModeState().getMode().getCurrentKeyPeriod();

        synchronized (this.monitor) {
            // clear also drops the identity entry, so it is appended again after the new
            // permissions.
            ScopedPermissionList ap = this.getOutboundPermissions(mode);
            ap.clear();
            ap.add( permissions );
            ap.add( this.IAmPermission );
        }
    }

    ScopedPermissionList getInboundPermissions( byte mode ){
    	// the key period is not used; all permissions are stored under period 0
    	mode = 0;
        synchronized(this.monitor){
            return this.permissions.getInbound( mode );
        }
    }

    void setInboundPermissions( ScopedPermissionList permissions ){
        byte mode = sgmp.getModeState().getMode().getCurrentKeyPeriod();

        synchronized( this.monitor ) {
            // Same rebuild as the outbound list: clear, add the given list, then re-add the
            // identity entry.
            ScopedPermissionList ap = this.getInboundPermissions( mode );
            ap.clear();
            ap.add(permissions);
            ap.add( this.IAmPermission );
        }
    }

    void setInitialPermissions( DOFPermissionSet permissions ) {
        synchronized( this.sgmp.getMonitor() ){
            this.initialPermissions = permissions;
        }
    }

    DOFPermissionSet getInitialPermissions() {
        synchronized( this.sgmp.getMonitor() ) {
            return this.initialPermissions;
        }
    }

    void setIAmPermission(DOFPermission permission) {
        // Any permission other than an IAm permission is ignored without error.
        if (!(permission instanceof DOFPermission.IAm)) {
            return;
        }
        synchronized (this.monitor) {
            // Scoped with the connection scope current at this call; a later setConnectionScope
            // does not update this entry.
            this.IAmPermission = new ScopedPermission(permission,
                    this.connectionScope);
            this.permissions.addGlobal(this.IAmPermission);
        }
    }

    void extendOutboundPermission(DOFPermissionSet permissions, OperationProcessor processor) {
        // Any exception from the connection check, the request or the wait ends up rethrown as
        // IllegalStateException.
        try {
            this.sgmp.stateMachine.checkKEKConnection();
            // Requested permissions are reduced against the current outbound list before sending,
            // so the request carries only what optimizeRequestPermissions keeps.
            permissions = OALBridge.optimizeRequestPermissions(
                    permissions, getOutboundPermissions());
            KEKOperation op = SGMPKEKOperation.send(this.sgmp, permissions);
            // This blocks for up to TIMEOUT ms. A failure here leaves the stored lists unchanged,
            // and is reported to the caller as an unchecked exception.
            op.waitComplete(TIMEOUT);
            byte mode = this.sgmp.getModeState().getMode().getCurrentKeyPeriod();
            synchronized (this.monitor) {
                Authenticator.RequestKEKResponse r = op.getKEKResponse();
                ScopedPermissionList outbound = ScopedPermissionList
                        .create(permissions, r.getResponseBlock()
                                .getI_securityScopes());
                this.getOutboundPermissions(mode).add(outbound);
                ScopedPermissionList inbound = ScopedPermissionList.create(r
                        .getResponseBlock().getG_permissions(), r
                        .getResponseBlock().getG_securityScopes());
                this.getInboundPermissions(mode).add(inbound);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
