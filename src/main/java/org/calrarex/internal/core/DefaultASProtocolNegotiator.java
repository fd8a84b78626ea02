/*
 * Decides which numeric protocol IDs a connection offers, accepts or tolerates during negotiation,
 * from the direction, connection type, security desire and the authOnly flag. getInitialProtocols
 * builds the opening list. allowedInHisRequest and allowedInNextRequest judge individual IDs from
 * the peer and from this side. rejected, isValid and isAuthenticationInitRequired give yes/no
 * answers. getDatagramQueryResponseIDs builds an ID list from the connection stack and the routers
 * of its core. The wrapped DOFProtocolNegotiator is only stored and returned.
 */
package org.calrarex.internal.core;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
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

public class DefaultASProtocolNegotiator implements OALProtocolNegotiator
{
	/**
	 * Fixes the serialization identity that readObject checks against incoming streams.
	 */
	private static final long serialVersionUID = -7382230114459753189L;
	
	private final DOFProtocolNegotiator dofProtocolNegotiator;
	
	/**
	 * When true, ID 1 is neither offered by getInitialProtocols nor accepted by the request
	 * checks.
	 */
	private final boolean authOnly;

	public DefaultASProtocolNegotiator(DOFProtocolNegotiator dofProtocolNegotiator, boolean authOnly) 
	{
		this.dofProtocolNegotiator = dofProtocolNegotiator;
		this.authOnly = authOnly;
	}
	
	public boolean isAuthOnly() 
	{
		return this.authOnly;
	}

	/**
	 * Traces: outbound stream, SECURE, authOnly false gives [1, 128, 24577, 129]; inbound stream
	 * gives [129]; an authOnly NOT_SECURE datagram gives [129]. 129 is always appended last.
	 */
	public List<Short> getInitialProtocols(DOFConnection.Direction direction, DOFConnection.Type connectionType, DOF.SecurityDesire securityDesire) 
	{
		List<Short> initialProtocols = new LinkedList<Short>();
		if(!authOnly && (direction == DOFConnection.Direction.OUTBOUND || connectionType == DOFConnection.Type.DATAGRAM))
		{
			initialProtocols.add((short) 1);
		}
		if((securityDesire == DOF.SecurityDesire.SECURE || securityDesire == DOF.SecurityDesire.SECURE_AUTHENTICATE_ONLY ||  
				securityDesire == DOF.SecurityDesire.SECURE_ANY) && 
			 (direction == DOFConnection.Direction.OUTBOUND || connectionType == DOFConnection.Type.DATAGRAM))
		{
			initialProtocols.add((short) 128);
			initialProtocols.add((short) 24577);
		}
		initialProtocols.add((short) 129);
		return initialProtocols;
	}

	/**
	 * Returns null when chosen is acceptable. Otherwise it returns a one-element list chosen by
	 * pos (0 gives 128, 1 gives 1, 2 gives 24577, 3 gives 129), or an empty list for any other
	 * pos. Example: inbound, chosen 130, pos 0 gives [128].
	 */
	public List<Short> allowedInHisRequest(DOFConnection.Direction direction, DOFConnection.Type connectionType,	short chosen, int pos, DOF.SecurityDesire securityDesire) 
	{
		boolean isAllowed = false;
		List<Short> allowed = null;

		// IDs with no case here stay disallowed.
		switch(chosen)
		{
			case 1:
			{
				if(!authOnly)
				{
					isAllowed = true;
				}
				break;
			}
			case 129:
			{
				isAllowed = true;
				break;
			}
			// These IDs are accepted only on inbound connections whose desire is not NOT_SECURE;
			// allowedInNextRequest applies the same test to outbound connections.
			case 128:
			case 24576:
			case 24577:
			{
				if(securityDesire != DOF.SecurityDesire.NOT_SECURE && direction == DOFConnection.Direction.INBOUND)
				{
					isAllowed = true;
				}
				break;
			}
			case 130:
			{
				if(securityDesire != DOF.SecurityDesire.NOT_SECURE && direction == DOFConnection.Direction.OUTBOUND
					&& connectionType == DOFConnection.Type.DATAGRAM)
				{
					isAllowed = true;
				}
				break;
			}
		}
		
		if(isAllowed == true)
		{
			allowed = null;
		}
		else
		{
			allowed = new ArrayList<Short>();
			switch(pos)
			{
				case 0:
				{
					allowed.add((short) 128);
					break;
				}
				case 1:
				{
					allowed.add((short) 1);
					break;
				}
				case 2:
				{
					allowed.add((short) 24577);
					break;
				}
				case 3:
				{
					allowed.add((short) 129);
					break;
				}
			}
		}
		
		return allowed;
	}

	/**
	 * The direction tests are the reverse of allowedInHisRequest: 128, 24576 and 24577 need
	 * OUTBOUND, and 130 needs an inbound datagram; unknown IDs return false.
	 */
	public boolean allowedInNextRequest(DOFConnection.Direction direction, DOFConnection.Type connectionType,	short next, DOF.SecurityDesire securityDesire) 
	{
		switch(next)
		{
			case 1:
			{
				return !authOnly;
			}
			case 128:
			case 24576:
			case 24577:
			{
				return securityDesire != DOF.SecurityDesire.NOT_SECURE && direction == DOFConnection.Direction.OUTBOUND;
			}
			case 130:
			{
				return securityDesire != DOF.SecurityDesire.NOT_SECURE && direction == DOFConnection.Direction.INBOUND &&
					connectionType == DOFConnection.Type.DATAGRAM;
			}
			case 129:
			{
				return true;
			}
			default:
			{
				return false;
			}
		}
	}

	public void noAuthProtocol(DOFConnection.Direction direction, DOFConnection.Type connectionType, DOFConnectionStack connectionStack, DOFPacket initiationPacket) 
	{
	}

	/**
	 * Only stream connections are checked: every ID must map to an application in a fresh
	 * DefaultProtocolFactory. Datagram types, and an empty collection, always pass.
	 */
	public boolean isValid(DOFConnection.Direction direction, DOFConnection.Type connectionType, Collection<Short> protocols, DOF.SecurityDesire securityDesire) 
	{
		if(connectionType == DOFConnection.Type.STREAM)
		{
			DOF.DefaultProtocolFactory pf = new DOF.DefaultProtocolFactory();
			for(Short protocol : protocols)
			{
				if(pf.getApplication(protocol) == null)
				{
					return false;
				}			
			}
		}
		return true;
	}

    
	/**
	 * Decided from the rejected position, direction and security desire alone: positions 0 and 2
	 * give false only for outbound connections with a secure desire, position 3 gives true only
	 * when not outbound, and any other position gives false.
	 */
	public boolean rejected(DOFConnection.Direction direction, DOFConnection.Type connectionType, short rejected, List<Short> satisfiableProtocols, DOF.SecurityDesire securityDesire) 
	{
		switch(rejected)
		{
			case 0:
			case 2:
			{
				return !(direction == DOFConnection.Direction.OUTBOUND && (securityDesire == DOF.SecurityDesire.SECURE ||
						securityDesire == DOF.SecurityDesire.SECURE_AUTHENTICATE_ONLY || securityDesire == DOF.SecurityDesire.SECURE_ANY));
			}
			case 3:
			{
				return direction != DOFConnection.Direction.OUTBOUND;    
			}
			default:
			{
				return false;
			}
		}
	}

	/**
	 * False when the remote is NOT_SECURE, or when it is ANY and either no authentication exists
	 * or the connection is stateless datagram; true otherwise, for example for a SECURE remote.
	 */
	public boolean isAuthenticationInitRequired(DOFConnection.Direction direction, DOFConnection.Config config, Collection<Short> protocols, DOF.SecurityDesire remoteSecurityDesire, boolean hasAuthentication) 
	{
		return !(remoteSecurityDesire == DOF.SecurityDesire.NOT_SECURE ||
				(remoteSecurityDesire == DOF.SecurityDesire.ANY && (!hasAuthentication ||
						config.getConnectionType() == DOFConnection.Type.DATAGRAM_STATELESS)));
	}

	public List<Short> getDatagramQueryResponseIDs(DOFConnection.Direction direction, DOFConnection.Config config, DOFConnectionStack connectionStack, DOF.SecurityDesire asd)
	{
		ConnectionStack cs = (ConnectionStack) connectionStack;
		List<Short> retval = new ArrayList<Short>();
		// With an ENP port set (not -1), the list depends on whether the stack has a security
		// mode; otherwise it depends on the local security desire.
		if(cs.sharedConnection != null && cs.sharedConnection.getENPPort() != -1)
		{
			if(cs.getSecurityMode() == null)
			{
				retval.add((short) 129);
				retval.add((short) 1);
			}
		    else
			{            
		    	retval.add((short) 24577);
		    	retval.add((short) 129);
		    	retval.add((short) 128);
		    	retval.add((short) 1);
		    	// Building the secured list also registers the shared connection with the
		    	// OAPRouter, with a null processor.
		    	OAPRouter or = (OAPRouter) cs.core.getRouter(OAPRouter.class);
		    	or.registerProcessor(cs.sharedConnection, null);
			}
		}
		else 
		{
			// Without a shared connection, the desire comes from the shared server's config.
			DOF.SecurityDesire ourSecurityDesire = (cs.sharedConnection != null ? cs.sharedConnection.getConfig().getSecurityDesire() : cs.sharedServer.getConfig().getSecurityDesire());
		    if (ourSecurityDesire == org.calrarex.oal.DOF.SecurityDesire.NOT_SECURE)
            {
		    	retval.add((short) 129);
            	retval.add((short) 1); 
            }
            else
            {
            	// Secure stacks answer with every version the stack's factory reports.
            	retval.addAll(cs.factory.getAppVersions());
            }

		}
		
		TRPRouter trpRouter = (TRPRouter) cs.core.getRouter(TRPRouter.class);
		if(trpRouter == null || !trpRouter.knowsAnAS())
		{
			// Short.valueOf selects remove(Object); passing the short directly would widen to int
			// and call remove(int index).
			retval.remove(Short.valueOf((short) 129));
		}
		return retval;
	}

	public boolean isASProtocolNegotiator() 
	{
		return true;
	}
	
    private void writeObject(ObjectOutputStream stream) throws IOException 
	{
    	// Default serialization writes both final fields.
    	stream.defaultWriteObject();
	}

	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException 
	{
		stream.defaultReadObject();
	}

	public DOFProtocolNegotiator getDOFProtocolNegotiator() 
	{
		return this.dofProtocolNegotiator;
	}
}
