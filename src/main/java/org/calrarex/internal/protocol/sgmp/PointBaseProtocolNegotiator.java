package org.calrarex.internal.protocol.sgmp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.calrarex.internal.core.OALProtocolNegotiator;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFConnectionStack;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFProtocolNegotiator;

/**
 * Negotiation policy of the unsecured unicast companion of a POINT connection. The companion only
 * carries the secure group protocol (130) and the resolution protocol (129) that requests the
 * group's KEK; its traffic is protected by the group, so no authentication or security mode is
 * negotiated on it, whatever security desire is passed in.
 */
public class PointBaseProtocolNegotiator implements OALProtocolNegotiator
{
	private static final long serialVersionUID = 6517245014358231873L;

	/** The secure group protocol. */
	private static final short SGMP = 130;
	/** The resolution protocol, used for KEK requests. */
	private static final short TRP = 129;

	private final DOFProtocolNegotiator dofProtocolNegotiator;

	//***************************************************************************************************

	public PointBaseProtocolNegotiator(DOFProtocolNegotiator dofProtocolNegotiator)
	{
		this.dofProtocolNegotiator = dofProtocolNegotiator;
	}

	//***************************************************************************************************

	/**
	 * Always [130, 129], in that order, for every direction, type and desire. DefaultESP finalizes a
	 * datagram stack at once when the initial protocols contain 130, without authentication.
	 */
	@Override
	public List<Short> getInitialProtocols(DOFConnection.Direction direction, DOFConnection.Type type, DOF.SecurityDesire desire)
	{
		// A new list on every call, so callers may modify it.
		List<Short> out = new LinkedList<Short>();
		out.add(SGMP);
		out.add(TRP);
		return out;
	}

	/**
	 * Returns null for 130 and 129. Any other protocol is refused with no replacement (an empty
	 * list), since the companion offers nothing else.
	 */
	@Override
	public List<Short> allowedInHisRequest(DOFConnection.Direction direction, DOFConnection.Type type,
			final short protocol, int index, DOF.SecurityDesire desire)
	{
		if (protocol == SGMP || protocol == TRP)
		{
			return null;
		}
		return new ArrayList<Short>();
	}

	@Override
	public boolean allowedInNextRequest(DOFConnection.Direction direction, DOFConnection.Type type, final short protocol, DOF.SecurityDesire desire)
	{
		return protocol == SGMP || protocol == TRP;
	}

	@Override
	public void noAuthProtocol(DOFConnection.Direction direction, DOFConnection.Type type, DOFConnectionStack stack,
			DOFPacket packet)
	{
	}

	/**
	 * A negotiated set is valid only when it carries the secure group protocol.
	 */
	@Override
	public boolean isValid(DOFConnection.Direction direction, DOFConnection.Type type, Collection<Short> protocols, DOF.SecurityDesire desire)
	{
		return protocols.contains(SGMP);
	}

	/**
	 * A rejected authentication or security option (codes 0, 2 and 3) is accepted: the companion
	 * needs neither. Any other code is not.
	 */
	@Override
	public boolean rejected(DOFConnection.Direction direction, DOFConnection.Type type, short ownProtocol, List<Short> hisProto, DOF.SecurityDesire desire)
	{
		switch (ownProtocol)
		{
		case 0:
		case 2:
		case 3:
			return true;
		default:
			return false;
		}
	}

	/**
	 * Never: the group secures the traffic, not the companion.
	 */
	@Override
	public boolean isAuthenticationInitRequired(DOFConnection.Direction direction, DOFConnection.Config config, Collection<Short> protocols, DOF.SecurityDesire desire, boolean secureHandshake)
	{
		return false;
	}

	/**
	 * The same two protocols as {@link #getInitialProtocols}. 129 stays even without a known
	 * authentication server, because KEK requests are answered by the group's manager.
	 */
	@Override
	public List<Short> getDatagramQueryResponseIDs(DOFConnection.Direction direction, DOFConnection.Config config, DOFConnectionStack stack, DOF.SecurityDesire desire)
	{
		List<Short> out = new ArrayList<Short>();
		out.add(SGMP);
		out.add(TRP);
		return out;
	}

	@Override
	public boolean isASProtocolNegotiator()
	{
		return false;
	}

	@Override
	public DOFProtocolNegotiator getDOFProtocolNegotiator()
	{
		return dofProtocolNegotiator;
	}
}
