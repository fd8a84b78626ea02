/*
 * Snapshots a ProvideOperation into a route: the provider's ID and node, the interface, the
 * operation ID and lossless and lossy hop counts. Routes are equal when operation ID, both
 * distances and provider address match, while compareTo ranks them by total hops alone, so
 * different routes of equal length compare as 0.
 */
package org.calrarex.internal.core;

import org.calrarex.internal.protocol.OperationID;
import org.calrarex.internal.protocol.oap.ProvideOperation;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFRouteInfo;

/** Represents a provider ID, respective to an interface ID and the distance in hops
 * to this provider ID.
 */
public class OALRouteInfo extends DOFRouteInfo {

	private final OperationID operationID;
	private final int streamDistance;
	private final int datagramDistance;
	private final DOFInterfaceID iid;
	private final OALProviderInfo providerInfo;

	public OALRouteInfo(ProvideOperation op) {
		providerInfo = new OALProviderInfo(op.getObjectID(), op.getProviderInfo().getNode());
		operationID = op.getState().getOperationID();
		streamDistance = op.getLosslessHopCount();
		datagramDistance = op.getLossyHopCount();
		iid = op.getInterfaceID();
	}

	public int getStreamDistance() {
		return streamDistance;
	}

	public int getDatagramDistance() {
		return datagramDistance;
	}

	/**
	 * Source and count come from the providing operation's ID, not from the provider.
	 */
	public DOFObjectID.Source getSourceID() {
		return operationID.getSourceID();
	}

	public int getOperationCount() {
		return operationID.getCount();
	}

	public DOFInterfaceID getInterfaceID() {
		return iid;
	}

	public DOFObjectID getProviderID() {
		return providerInfo.getProviderID();
	}

	public DOFConnection.State getConnectionState() {
		return providerInfo.getConnectionState();
	}

	public DOFAddress getProviderAddress() {
		return providerInfo.getProviderAddress();
	}

	@Override
	public int hashCode() {
		// Only the operation ID is hashed; equal routes always share it, so this agrees with
		// equals.
		return operationID.hashCode();
	}

	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}

		// Any exception, such as the one raised when a provider without a node has a null address,
		// makes the routes unequal.
		try {
			if (object instanceof OALRouteInfo) {
				OALRouteInfo that = (OALRouteInfo) object;
				return that.operationID.equals(operationID) && this.streamDistance == that.getStreamDistance() && this.datagramDistance == that.getDatagramDistance() && this.providerInfo.getProviderAddress().equals(that.getProviderAddress());
			}
		} catch (Exception e) {
			// a failed comparison counts as not equal
		}

		return false;
	}

	public int compareTo(DOFRouteInfo other) {
		// Compares the sum of both hop counts: stream 2 plus datagram 1 against stream 0 plus
		// datagram 4 gives 3 against 4, so -1.
		if (datagramDistance + streamDistance > other.getDatagramDistance() + other.getStreamDistance()) {
			return 1;
		} else if (datagramDistance + streamDistance < other.getDatagramDistance() + other.getStreamDistance()) {
			return -1;
		} else {
			return 0;
		}
	}

	@Override
	public String toString() {
		return "RouteInfo: providerID=" + providerInfo.getProviderID() + ", " +
				"iid=" + iid +
				", sDist=" + streamDistance +
				", dDist=" + datagramDistance +
				", operationID=" + operationID;
	}
}
