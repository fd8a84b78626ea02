/*
 * Supplies the default protocol-negotiation policy for connections. It picks which protocol IDs to
 * offer first, decides whether a peer's proposed IDs are accepted or replaced, validates a final
 * ID set, and chooses the IDs a datagram query is answered with. Each decision depends on the
 * connection's direction, its type and the requested security desire: NOT_SECURE narrows the
 * choices and the secure desires widen them. The class keeps no negotiation state; its one field
 * is the wrapped public negotiator, handed back as-is. getDatagramQueryResponseIDs is the only
 * method with side effects: it registers a processor on the OAP router and reads the TRP router.
 */
package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.oap.OAPRouter;
import org.calrarex.internal.protocol.trp.TRPRouter;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFConnectionStack;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFProtocolNegotiator;

public class DefaultProtocolNegotiator implements OALProtocolNegotiator
{
	private static final long serialVersionUID = -3853673123931852176L;

	/**
	 * Public negotiator this one wraps; stored without checks and only returned by
	 * getDOFProtocolNegotiator.
	 */
	private final DOFProtocolNegotiator dofProtocolNegotiator;

	//***************************************************************************************************

	public DefaultProtocolNegotiator(DOFProtocolNegotiator dofProtocolNegotiator)
	{
		this.dofProtocolNegotiator = dofProtocolNegotiator;
	}

	//***************************************************************************************************

	@Override
	public List<Short> getInitialProtocols(DOFConnection.Direction direction, DOFConnection.Type type, DOF.SecurityDesire desire)
	{
		// Entries are appended in offer order, and the caller receives them first to last.
		List<Short> out = new LinkedList<Short>();

		//this is for datagram server connections
		if ((type == DOFConnection.Type.DATAGRAM) && (direction == DOFConnection.Direction.INBOUND))
		{
			// An inbound datagram with any of the three secure desires offers 130, 129 and 128 but
			// never 1.
			if ( (desire == DOF.SecurityDesire.SECURE) || (desire == DOF.SecurityDesire.SECURE_AUTHENTICATE_ONLY) || (desire == DOF.SecurityDesire.SECURE_ANY) )
			{
				out.add((short) 130);
				out.add((short) 129);
				out.add((short) 128);
				return out;
			}
			else if (desire == DOF.SecurityDesire.ANY)
			{
				out.add((short) 130);
				out.add((short) 129);
				out.add((short) 128);
				// ANY offers the same secure IDs as the secure desires and appends 1 last, so the
				// unsecured choice comes after every secured one.
				out.add((short) 1);
				return out;
			}
			else if (desire == DOF.SecurityDesire.NOT_SECURE)
			{
				// NOT_SECURE still offers 129, ahead of 1.
				out.add((short) 129);
				out.add((short) 1);
				return out;
			}
		}
		else if (type == DOFConnection.Type.DATAGRAM)
		{
			//this is for datagram client connections
			if (desire == DOF.SecurityDesire.ANY)
			{
				// Outbound datagram connections offer [130, 1] only for ANY; every other desire
				// returns an empty list.
				out.add((short) 130);
				out.add((short) 1);
			}
			return out;
		}

		// This is reached by stream connections, by stateless datagram connections, and by inbound
		// datagram connections whose desire matched none of the branches above; each of these gets
		// 1 first.
		out.add((short) 1);

		//for stream connections, we don't negotiate security, the connection is secure or it's not
		if ( (type == DOFConnection.Type.STREAM) &&
				( (desire == DOF.SecurityDesire.SECURE) || (desire == DOF.SecurityDesire.SECURE_AUTHENTICATE_ONLY) || (desire == DOF.SecurityDesire.SECURE_ANY) ) )
		{
			//we support security by default, go with it.
			out.add( (short) 129 );
			// Only the outbound side adds 128 and 24577. For example, OUTBOUND with SECURE yields
			// [1, 129, 128, 24577], while INBOUND with SECURE yields [1, 129].
			if (direction == DOFConnection.Direction.OUTBOUND)
			{
				out.add( (short) 128 );
				out.add( (short) 24577 );
			}
		}

		return out;
	}

	/**
	 * Returns null when the peer's protocol is acceptable, and otherwise a replacement list chosen
	 * by the protocol's position index in his request. For example, his 130 at index 2 on an
	 * inbound datagram is refused and replaced by [24577]. An index above 3 gets an empty list,
	 * which the caller sees as different from null.
	 */
	@Override
	public List<Short> allowedInHisRequest(DOFConnection.Direction direction, DOFConnection.Type type, 
			final short protocol, int index, DOF.SecurityDesire desire)
	{
		//should we allow this?  Default = no
		boolean allowed = false;
		switch (protocol)
		{
		case 1:
		case 129:
			allowed = true;
			break;
		case 128:
		case 24576:
		case 24577:
			// 128, 24576 and 24577 pass for every desire except NOT_SECURE, whatever the direction
			// or type.
			allowed = (desire != DOF.SecurityDesire.NOT_SECURE);
			break;
		case 130:
			// 130 is accepted only on the outbound side of a plain datagram connection with a
			// desire other than NOT_SECURE.
			allowed = (desire != DOF.SecurityDesire.NOT_SECURE) && (direction == DOFConnection.Direction.OUTBOUND) && (type == DOFConnection.Type.DATAGRAM);
			break;
		}
		if (allowed)
		{
			return null;
		}
		List<Short> replace = new ArrayList<Short>();
		switch (index)
		{
		case 0:
			replace.add((short) 128);
			break;
		case 1:
			replace.add((short) 1);
			break;
		case 2:
			replace.add((short) 24577);
			break;		
		case 3:
			replace.add((short) 129);
			break;
		}

		return replace;
	}

	/**
	 * Answers yes or no with no replacement list. The roles differ from allowedInHisRequest: the
	 * 128 group needs OUTBOUND here, while 130 needs an INBOUND datagram.
	 */
	@Override
	public boolean allowedInNextRequest(DOFConnection.Direction direction, DOFConnection.Type type, final short protocol, DOF.SecurityDesire desire)
	{
		//should we allow this?  default = no
		boolean allowed = false;

		switch (protocol)
		{
		case 1:
		case 129:
			//this is OK!
			allowed = true;
			break;
		case 128:
		case 24576:
		case 24577:
			if ((desire != DOF.SecurityDesire.NOT_SECURE) && (direction == DOFConnection.Direction.OUTBOUND))
			{
				allowed = true;
			}
			break;
		case 130:
			if ((desire != DOF.SecurityDesire.NOT_SECURE) && (direction == DOFConnection.Direction.INBOUND) && (type == DOFConnection.Type.DATAGRAM))
			{
				allowed = true;
			}
			break;
		}

		return allowed;
	}

	/**
	 * Performs no action; the stack and packet are left untouched.
	 */
	@Override
	public void noAuthProtocol(DOFConnection.Direction direction, DOFConnection.Type type, DOFConnectionStack stack,
			DOFPacket packet)
	{
	}

	/**
	 * A stream set is valid only if the default factory knows an application for every ID, so an
	 * empty set passes. A datagram or stateless datagram set must contain 1 under NOT_SECURE and
	 * 128 under any desire other than NOT_SECURE or ANY; ANY accepts any set. Other types always
	 * pass.
	 */
	@Override
	public boolean isValid(DOFConnection.Direction direction, DOFConnection.Type type, Collection<Short> protocols, DOF.SecurityDesire desire)
	{
		if (type == DOFConnection.Type.STREAM)
		{
			// A new factory is created on each call and used only for lookups.
			DOF.DefaultProtocolFactory factory = new DOF.DefaultProtocolFactory();
			for (Short id : protocols)
			{
				if ( factory.getApplication(id) == null )
				{
					return false;
				}
			}
		}
		else if ( (type == DOFConnection.Type.DATAGRAM) || (type == DOFConnection.Type.DATAGRAM_STATELESS) )
		{
			if ( (desire == DOF.SecurityDesire.NOT_SECURE) && !protocols.contains((short) 1) )
			{
				return false;
			}
			else if ( (desire != DOF.SecurityDesire.NOT_SECURE) && (desire != DOF.SecurityDesire.ANY) && !protocols.contains((short) 128) )
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * ownProtocol 3 is always rejected. 0 and 2 are rejected unless the direction is outbound with
	 * a secure desire, and any other value is never rejected. For example, 0 with INBOUND and
	 * SECURE returns true.
	 */
	@Override
	public boolean rejected(DOFConnection.Direction direction, DOFConnection.Type type, short ownProtocol, List<Short> hisProto, DOF.SecurityDesire desire)
	{
		boolean out = false;

		switch (ownProtocol)
		{
		case 0:
			out = true;
			if ((direction == DOFConnection.Direction.OUTBOUND) && 
					( (desire == DOF.SecurityDesire.SECURE) ||(desire == DOF.SecurityDesire.SECURE_AUTHENTICATE_ONLY) || (desire == DOF.SecurityDesire.SECURE_ANY) ) )
			{
				out = false;
			}
			break;
		case 2:
			out = true;
			if ((direction == DOFConnection.Direction.OUTBOUND) && 
					( (desire == DOF.SecurityDesire.SECURE) ||(desire == DOF.SecurityDesire.SECURE_AUTHENTICATE_ONLY) || (desire == DOF.SecurityDesire.SECURE_ANY) ) )
			{
				out = false;
			}
			break;
		case 3:
			out = true;
			break;
		}

		return out;
	}

	@Override
	public boolean isAuthenticationInitRequired(DOFConnection.Direction direction, DOFConnection.Config config, Collection<Short> protocols, DOF.SecurityDesire desire, boolean secureHandshake)
	{
		boolean authNeeded = true;

		// Authentication init is skipped only for NOT_SECURE, or for ANY when the handshake was
		// not secure; every other desire requires it.
		if ( (desire == DOF.SecurityDesire.NOT_SECURE) || ( (desire == DOF.SecurityDesire.ANY) && !secureHandshake))
		{
			authNeeded = false;
		}

		return authNeeded;
	}

	@Override
	public List<Short> getDatagramQueryResponseIDs(DOFConnection.Direction direction, DOFConnection.Config config, DOFConnectionStack stack, DOF.SecurityDesire desire)
	{
		// Casts to the internal ConnectionStack, so any other DOFConnectionStack implementation
		// causes a ClassCastException.
		ConnectionStack cstack = (ConnectionStack) stack;
		List<Short> out = new ArrayList<Short>();

		// With no shared connection, or one whose ENP port is -1, the desire is read from that
		// connection's config if it exists, and otherwise from the shared server's config.
		if ((cstack.sharedConnection == null) || (cstack.sharedConnection.getENPPort() == -1))
		{
			if ((cstack.sharedConnection != null ? cstack.sharedConnection.getConfig().getSecurityDesire() : cstack.sharedServer.getConfig().getSecurityDesire())
					== DOF.SecurityDesire.NOT_SECURE)
			{
				out.add((short) 129);
				out.add((short) 1);
			}
			else
			{
				//add them in priority order
				out.addAll(cstack.factory.getAppVersions());
			}
		}
		else if (cstack.getSecurityMode() == null)
		{
			// A full connection with no security mode answers [129, 1], the same as the NOT_SECURE
			// case above.
			out.add((short) 129);
			out.add((short) 1);
		}
		else
		{
			// A secured full connection answers [24577, 129, 128, 1] and, on every such call, also
			// registers the shared connection with the OAP router.
			out.add((short) 24577);
			//add them in priority order
			out.add((short) 129);
			out.add((short) 128);
			out.add((short) 1);
			//we are at a full connection, so lets setup ENPP
			cstack.core.getRouter(OAPRouter.class).registerProcessor(cstack.sharedConnection,null);
		}

		//without a known authentication server, 129 is not offered
		Router trp = cstack.core.getRouter(TRPRouter.class);
		// This filter runs after all branches, so [24577, 129, 128, 1] becomes [24577, 128, 1]
		// when the TRP router is missing or knows no AS.
		if ( (trp == null) || !trp.knowsAnAS() )
		{
			// Short.valueOf selects remove(Object); a bare short would bind to remove(int index)
			// and remove by position instead.
			out.remove(Short.valueOf((short) 129));
		}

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
