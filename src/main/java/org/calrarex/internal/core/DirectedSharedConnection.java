/*
 * Wraps a SharedConnection together with one target node, so operations can be aimed at that node
 * over the shared link. Almost every method forwards to the wrapped connection; the node is used
 * only by getNode, isSameAs, equals, hashCode and toString. Processing goes through the static
 * SharedConnection.process, with this wrapper passed alongside the connection.
 */
package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.Map;

import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.security.DOFPermission;

public class DirectedSharedConnection implements OALChannel
{
	/**
	 * Both fields are final and set once; the wrapper holds no other state.
	 */
	private final SharedConnection sharedConnection;
	private final OALNode node;

	public DirectedSharedConnection(SharedConnection connection, OALNode node)
	{
		this.sharedConnection = connection;
		this.node = node;
	}

	@Override
	public boolean isDirected() { return true; }
	
	@Override
	public boolean isInterestProcessor()
	{
		return true;
	}

	public SharedConnection getSharedConnection()
	{
		return sharedConnection;
	}

	@Override
	public DOFConnection.Config getConfig()
	{
		return sharedConnection.getConfig();
	}

	@Override
	public OALSecurityScope getOutboundScope()
	{
		return sharedConnection.getOutboundScope();
	}

	@Override
	public OALSecurityScope getOutboundScope(DOFPermission permission)
	{
		return sharedConnection.getOutboundScope(permission);
	}

	@Override
	public void process(OALOperation.Queue queue)
	{
		// The static handler receives this wrapper as well as the connection, so the directing
		// node travels with the queue.
		SharedConnection.process(this, sharedConnection, queue);
	}

	@Override
	public void process(OALOperation operation)
			throws OALOperation.ProcessException
	{
		SharedConnection.process( this, sharedConnection, operation);
	}

	@Override
	public void obtainInboundPermissionAndProcess(OALOperation operation, ArrayList<DOFPermission> permissions)
	{
		sharedConnection.obtainInboundPermissionAndProcess(operation, permissions);
	}

	@Override
	public boolean isConnected()
	{
		return sharedConnection.isConnected();
	}

	@Override
	public boolean isDestroyed()
	{
		return sharedConnection.isDestroyed();
	}

	@Override
	public boolean isCompatible(OALSecurityScope scope)
	{
		return sharedConnection.isCompatible(scope);
	}

	public boolean isAllowedBySendFilter(DOFOperation operation)
	{
		return sharedConnection.isAllowedBySendFilter(operation);
	}

	public boolean isAllowedByReceiveFilter(DOFOperation operation)
	{
		return sharedConnection.isAllowedByReceiveFilter(operation);
	}

	@Override
	public Map<Class<? extends Router>, Object> getRouters()
	{
		return sharedConnection.getRouters();
	}

	@Override
	public boolean isInternal()
	{
		return sharedConnection.isInternal();
	}

	@Override
	public OALConnection.State getState()
	{
		return sharedConnection.getState();
	}

	@Override
	public OALNode getNode()
	{
		return node;
	}

	@Override
	public boolean isSameAs(PacketData data)
	{
		// A packet whose node has no channel, or a wrapper without a node, never matches.
		if ( (data.getNode().getChannel() == null) || (getNode() == null) )
		{
			return false;
		}

		//a directed source whose stack differs in destroyed state is not the same
		OperationProcessor op = data.opState.getSource().getOperationProcessor();
		if (op instanceof DirectedSharedConnection)
		{
			DirectedSharedConnection dsc = (DirectedSharedConnection) op;
			// Even at the same address, a directed source whose stack is destroyed does not match
			// a live stack, and a live source does not match a destroyed stack.
			if (getSharedConnection().getStack().isDestroyed() != dsc.getSharedConnection().getStack().isDestroyed())
			{
				return false;
			}
		}

		// Otherwise a match needs both the same node address and the same core source ID, so the
		// same address seen through a different core is not the same.
		return	data.getNode().getAddress().equals(getNode().getAddress()) &&
				data.getNode().getChannel().getCore().getSourceID().equals(getCore().getSourceID());
	}

	@Override
	public String toString()
	{
		return "ConnectionDirected " + node.getAddress() + " " + sharedConnection.toString();
	}

	@Override
	public OALCore getCore()
	{
		return sharedConnection.getCore();
	}

	@Override
	public ConnectionStack getStack()
	{
		return sharedConnection.getStack();
	}

	@Override
	public boolean equals(Object o)
	{
		// Against another wrapper, both the connection and the node must be equal; against any
		// other object, equality is decided by the shared connection's equals.
		if (o instanceof DirectedSharedConnection)
		{
			DirectedSharedConnection directed = (DirectedSharedConnection)o;
			return (sharedConnection.equals(directed.getSharedConnection()) && node.equals(directed.getNode()));
		}
		else
		{
			return sharedConnection.equals(o);
		}
	}

	@Override
	public int hashCode()
	{
		// Combines the hashes as 31*connection+node, treating null as 0; for example, hashes 2 and
		// 5 give 67.
		int result = (sharedConnection != null ? sharedConnection.hashCode() : 0);
		result = 31 * result + (node != null ? node.hashCode() : 0);
		return result;
	}
}
