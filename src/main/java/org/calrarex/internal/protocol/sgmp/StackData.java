package org.calrarex.internal.protocol.sgmp;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.internal.protocol.security.Authenticator;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFGroupAddress;
import org.calrarex.oal.DOFImmutable;
import org.calrarex.oal.DOFObjectID;

/**
 * A portion of the DefaultSGMP which can be safely swapped out.
 */
final class StackData implements DOFImmutable {
    /**
     * Marks a state that has no SSID; leave restores this value.
     */
    static final int UNINITIALIZED_SSID = -1;

    private final DefaultSGMP sgmp;

    final ConnectionStack stack;
    final OALCore core;
    final DOFConnection.Config config;
    final SharedConnection sharedConnection;
    final DOFObjectID.Authentication groupID;
    final PointMonitor pointMonitor;

    /**
     * This form has no config, so all three connection-type checks return false and no point
     * monitor is started.
     */
    public StackData(DefaultSGMP sgmp, ConnectionStack stack){
        this.sgmp = sgmp;
        this.stack = stack;
        this.core = stack.core;
        this.config = null;
        this.sharedConnection = null;
        this.groupID = null;
        this.pointMonitor = null;
    }

    public StackData(DefaultSGMP sgmp, ConnectionStack stack, SecurityModeLayer mode){
        this.sgmp = sgmp;
        this.stack = stack;
        this.core = stack.core;
        this.config = stack.sharedConnection.getConfig();
        this.sharedConnection = stack.sharedConnection;

        // The connection address must be a DOFGroupAddress, or the cast throws.
        this.groupID = ((DOFGroupAddress)this.config.getAddress()).getGroupID();

        // Only a HUB connection gets a PointMonitor, which is registered as a task with the core
        // scheduler.
        if (this.isUnicastManager()) {
            this.pointMonitor = new PointMonitor(sgmp, stack);
            this.core.getScheduler().addTask( this.pointMonitor );
        } else {
            this.pointMonitor = null;
        }
    }

    /** returns true if this is a manager on a point-to-point connection. */
    boolean isUnicastManager(){
        return this.config != null && this.config.getConnectionType() == DOFConnection.Type.HUB;
    }

    /** returns true if this is a member on a point-to-point connection. */
    boolean isUnicastMember(){
        return this.config != null && this.config.getConnectionType() == DOFConnection.Type.POINT;
    }

    /** returns true if this is a member or manager on a multicast connection. */
    boolean isMulticastGroup(){
        return this.config != null && this.config.getConnectionType() == DOFConnection.Type.GROUP;
    }

    /** This method gets called after joining a mode with the initial KEK response. */
    void join( Authenticator.RequestKEKResponse response ) {
        // Security state is written on the shared connection's stack, while the mode app is added
        // to this stack.
        ConnectionStack.State state = this.sharedConnection.getStack().state;
        state.securityMode = sgmp.getModeState().getMode();
        this.stack.addApp(Short.valueOf(sgmp.getModeState().getModeAppID()), state.securityMode);
        // The SSID comes from the KEK response's state ID, and isSSIDFromAS records where it came
        // from.
        state.ssid = response.getResponseBlock().getState_id();
        state.isSSIDFromAS = true;
    }

    /** This method gets called after leaving a mode. */
    void leave( ModeInfo modeInfo ){
        // This goes through sgmp.stackData rather than this instance, so it acts on whichever
        // StackData the sgmp currently holds.
        ConnectionStack.State state = this.sgmp.stackData.sharedConnection.getStack().state;
        this.sgmp.stackData.sharedConnection.getStack().removeAppPending( modeInfo.getModeAppID() );
        state.securityMode = null;
        // Resets the fields set by join back to their uninitialized values.
        state.ssid = StackData.UNINITIALIZED_SSID;
        state.isSSIDFromAS = false;
    }
}
