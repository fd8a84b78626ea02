package org.calrarex.internal.protocol.sgmp;

import org.calrarex.internal.core.OALAuthenticator;
import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALNode;
import org.calrarex.internal.core.OALObject;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALSystem;
import org.calrarex.internal.core.OperationSource;
import org.calrarex.internal.core.PointPacketSender;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.protocol.OperationID;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.SecurityModeLayer;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFRequest;

/**
 * Performs an SGMP operation, both building the request and responding to a similar request.
 */
public abstract class SGMPOperation extends OALOperation implements Marshallable {

    /**
     * Upper bound, in milliseconds, that waitModeReady passes to waitReady before treating the
     * mode as not ready.
     */
    private static final int T_MAX_WAIT_READY = 1000;

    // timeout used on unacknowleged operations
    protected static final int T_REQUEST_NO_RESPONSE_TIMEOUT = 30000;

    /**
     * Not final, because setSgmp can replace it after construction.
     */
    private DefaultSGMP sgmp;

    // for unicasting SGMP operations, otherwise null for multicast.
    private DOFAddress destAddr = null;

    /**
     * Null for outbound commands built with the two-argument constructor; only the inbound
     * constructor sets it.
     */
    private final SecurityModeLayer mode;

    protected DefaultSGMP getSgmp(){
        return sgmp;
    }
    
    protected void setSgmp( DefaultSGMP sgmp ){
        this.sgmp=sgmp;
    }

    protected SecurityModeLayer getMode(){
        return mode;
    }

    protected void setDestAddr( DOFAddress address){
        destAddr = address;
    }

    /**
     * Outbound commands
     * @param state
     */
    protected SGMPOperation( OALOperation.State state, DefaultSGMP sgmp ){
        super( null, state, null, null );
        this.sgmp = sgmp;
        this.mode = null;
    }

    /**
     * Inbound commands
     * @param state
     */
    protected SGMPOperation( OALOperation.State state, DefaultSGMP sgmp, SecurityModeLayer mode ){
        super( null, state, null, null );
        this.sgmp = sgmp;
        this.mode = mode;
    }

    /**
     * Sends this operation's command, or the response to a received command, on the given channel.
     * @param channel
     */
    
    public void process( OALChannel channel ){
        PacketData pktData;

        try{
            // A command is sent by this operation; any other state means this is a response to a
            // command received earlier.
            if (this.getState().isCommand()) {
                // Outgoing command.
                if (getSource() != null && getSource().isSameAs( channel )) {
                    return; // Ignore.
                }
                BufferedPacket packet = new BufferedPacket();

                // A set destination address makes the packet unicast to that node on this channel;
                // otherwise it is multicast to the channel's node.
                if (this.destAddr != null) {
                    pktData = new PacketData(this.getState(), packet, new OALNode(channel, this.destAddr), DOFRequest.Type.UNICAST);
                } else {
                    pktData = new PacketData( this.getState(), packet, channel.getNode(), DOFRequest.Type.MULTICAST );
                }

                pktData.pointScope = OALCore.getGlobalPointScope();

                // For a rekey merge, key promotion is handed to the packet as its post-send
                // runnable, so it is tied to the sending of the merge command.
                if (this instanceof RekeyMergeOperation) {
                    RekeyMergeOperation operation = (RekeyMergeOperation)this;
                    pktData.setPostSendRunnable(new AsyncPromoteKey(mode,operation.getKeyState(),operation.maxSecsToPreviousKeyReceiveDisable));
                }

                // Build actual media packet (side-effect on packet)
                this.marshal( DOFMarshalContext.COMMAND, null, packet );
            } else {
                // Incoming command, outgoing response.
                OperationSource source = getCommandOperation().getSource();
                // A response is built only when the command arrived as a packet; otherwise nothing
                // is sent.
                if (!(source instanceof PacketData)) {
                    return;
                }

                pktData = (PacketData)source;
                // The fresh buffer is passed to createResponse and then filled by marshal, so the
                // response does not reuse the command's bytes.
                pktData.raw = new BufferedPacket();

                pktData.pointScope = OALCore.getGlobalPointScope();

                // Build internal PacketData.
                pktData = pktData.createResponse( channel.getCore(), pktData.raw, this.getState().getRequiredSecurity() );

                // Build actual packet.
                this.marshal( DOFMarshalContext.RESPONSE, null, pktData.raw );
            }

            pktData.opClass = this.getClass();
            // This reads the first byte of the marshalled packet, so it must come after marshal in
            // both branches.
            pktData.pointContext = new PointPacketSender.Context( 130, pktData.raw.readByte( 0 ) );
            pktData.ifProperPlaceSecurityModeInfo = true;
            pktData.appVersion = 130;
            pktData.pointMode = this.mode;

            // Save within memory table (so we know if we get a response or not), then send the packet.
            this.setPending();
            channel.getStack().sendApp( pktData );
        } catch (Exception x) {
            if ( DOF.Log.isLogDebug()) {
                sgmp.logMessage(DOF.Log.Level.DEBUG, "Failed to send " + getName() + ": " + x );
            }
        }
    }

    /**
     * Processes a SYSTEM limited command.  Should not be called on SGMP.
     */
    public void process( OALSystem system ) {
    }

    /**
     * Processes an OBJECT limited command.  Should not be called on SGMP.
     */
    public void process( OALObject object ) {
    }

    /**
     * Processes an AUTHENTICATOR limited command.  Should not be called on SGMP.
     */
    public void process( OALAuthenticator authenticator ) {
    }

    public void waitComplete(){
        super.waitComplete();
    }
    public void waitComplete(int timeoutMillis)
            throws DOFException{
        super.waitComplete(timeoutMillis);
    }


    /**
     * Returns the name of this operation.
     *
     * @return the name of this operation.
     */
    public abstract String getName();

    /**
     * This assumes the state's source is a PacketData, and a cast to it fails otherwise. Any
     * request type other than UNICAST counts as multicast.
     */
    boolean isReceivedMulticast() {
        return ((PacketData) getState().getSource()).requestType != DOFRequest.Type.UNICAST;
    }

    /**
     * Creates a state to represent a new Packet or Session command that is about to go out.
     */
    static OALOperation.State createState(DefaultSGMP sgmp, ConnectionStack stack, int flags, OALOperation.State.RequiredSecurity requiredSecurity ) {
        OperationID id;
        // The operation ID is tied to the stack's secure SID when one exists; otherwise the core
        // allocates one without it.
        if (stack.getSecureSID() == null) {
            id = sgmp.getCore().createOperationID();
        } else {
            id = sgmp.getCore().createOperationID(stack.getSecureSID());
        }
        return new OALOperation.State( sgmp.getCore(), sgmp, id, flags, requiredSecurity );
    }

    /**
     * Waits for the mode to become ready for up to T_MAX_WAIT_READY.  Returns true if it timed-out, false otherwise.
     */
    static boolean waitModeReady(DefaultSGMP sgmp, String operationName) {
        try {
            // Only a DOFErrorException from waitReady counts as not ready; it is logged at trace
            // level and reported as true.
            sgmp.getModeState().getMode().waitReady(T_MAX_WAIT_READY);
        } catch (DOFErrorException x) {
            if ( DOF.Log.isLogTrace()) {
            	sgmp.logMessage(DOF.Log.Level.TRACE,  "Not ready for " + operationName );
            }
            return true;
        }
        return false;
    }

    private static class AsyncPromoteKey implements Runnable {
        private final SecurityModeLayer sm;
        private final byte[] keyState;
        private final short maxSecsDisableDelay;

        public AsyncPromoteKey(SecurityModeLayer sm, byte[] keyState, short maxSecsDisableDelay) {
            this.sm = sm;
            this.keyState = keyState;
            this.maxSecsDisableDelay = maxSecsDisableDelay;
        }

        public void run() {
            this.sm.promoteKey(this.keyState, this.maxSecsDisableDelay);
        }
    }
}
