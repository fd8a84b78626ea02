package org.calrarex.internal.core;

import org.calrarex.internal.protocol.PacketData;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFRequest;
import org.calrarex.oal.DOFSecurityScope;

/** An Operation e.g. SynchronousCall which
 * a Program can execute to get useful information
 * about the remote RequestorID / RequestorAddress trying
 * to execute the Operation.
 *
 */
public abstract class OALRequest implements DOFRequest {

    /**
     * Null when the request comes from a command started locally. Several getters branch on this.
     */
    private final PacketData packetData;
    private final OALCore core;
    private final OALOperation operation;

    /**
     * Constructor.
     * @param packetData may be null if the OALRequest is for a Command initiated by this DOFObjectID.
     * @param operation the operation; may be null.
     * @param core the core class
     */
    protected OALRequest(PacketData packetData, OALOperation operation, OALCore core) {
        this.packetData = packetData;
        this.core = core;
        this.operation = operation;
    }

    /** Gets the state of the connection on which the Operation is
     * executing.
     *
     * @return An DOFConnection.State.
     */
    public DOFConnection.State getConnectionState() {
        // A local request has no connection, so its state is null.
        if (packetData == null) {
            return null;
        } else {
            // For a remote request, the packet data is expected to carry a node with a channel.
            return (packetData.getNode().getChannel().getState());
        }
    }

    /** Gets the DOFObjectID.Source ID of the caller who initiated the operation.
     *
     * @return The DOFObjectID of the caller.
     */
    public DOFObjectID.Source getRequestorID() {
        if (packetData == null) {
            // A local request reports this core's own source ID as the requestor.
            return core.getSourceID();
        } else {
            return packetData.opState.getOperationID().getSourceID();
        }
    }

    /**
     * Gets the type of dispatch used to send this request.
     */
    public DOFRequest.Type getRequestType() {
        if (packetData == null) {
            // A local call is one to one, so it reports UNICAST.
            return DOFRequest.Type.UNICAST; // this is a local request, so return Unicast, as this is a local and one to one invocation.
        }
        else {
            return packetData.requestType;
        }
    }

    /** Gets the DOFAddress of the caller.
     *
     * @return The DOFAddress of the caller.
     */
    public DOFAddress getRequestorAddress() {
        if (packetData == null || packetData.getNode() == null) {
            return null;
        } else {
            return packetData.getNode().getAddress();
        }
    }

    /** Gets the security scope of the operation.
     * @return The security scope, or null if the operation is unsecured or absent.
     */
    public DOFSecurityScope getSecurityScope() {
        if (operation == null) {
            return null;
        } else {
            OALSecurityScope sscope = operation.getSecurityScope();
            // This is an identity comparison with the shared unsecure scope. Unsecured operations
            // report null rather than that scope.
            if (sscope == OALCore.getUnsecureScope()) {
                return null;
            } else {
                return sscope.getDofSecurityScope();
            }
        }
    }

    /** Gets the time that is remaining for the operation. */
    public int getTimeRemaining() {
        // With no operation or no state, no time remains.
        if (operation == null || operation.getState() == null) {
            return 0;
        } else {
            OALOperation.State state = operation.getState();
            // The result is clamped. Negative or cancelled gives 0. Anything above
            // Integer.MAX_VALUE is capped so the cast cannot wrap: 3,000,000,000 ms becomes
            // 2,147,483,647.
            long remaining = state.getTimeRemaining(false);
            if (remaining < 0) {
                remaining = 0;
            }
            if (state.isCancelled()) {
                remaining = 0;
            }
            if (remaining > Integer.MAX_VALUE) {
                remaining = Integer.MAX_VALUE;
            }
            return (int) remaining;
        }
    }

    /** Protected method utility to validate the error, ensuring it's in the range of that expected. */
    protected DOFErrorException validateErrorException(DOFErrorException err, int[] expectedErrors) {
        // An error whose code is in expectedErrors is returned unchanged. Any other error, or any
        // error when the array is empty, is replaced by a new code 10 exception without the
        // original cause.
        int code = err.getErrorCode();
        for (int expectedError : expectedErrors) {
            if (expectedError == code) {
                return err;
            }
        }

        return new DOFErrorException(10);
    }

    /**
     * Determine if the passed Object is equivalent to this Object.
     */
    abstract public boolean equals(Object arg0);

    /**
     * Compute a hash code for this Object.
     */
    abstract public int hashCode();
}
