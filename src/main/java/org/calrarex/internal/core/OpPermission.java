package org.calrarex.internal.core;

import java.util.ArrayList;

import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.security.DOFPermission;

/**
 * OpPermission.
 * 
 * Encapsulate the security context of an operation.
 */
final class OpPermission {
	/**
	 * Works out the permissions an operation needs, based on its security scope and the channel it
	 * is sent or received on.
	 */
	private final OALOperation op;

	private volatile OALSecurityScope scope;

	public OpPermission(OALOperation op) {
		this.op = op;
	}

	public OALSecurityScope getScope() {
		return scope;
	}

	public void setScope(OALSecurityScope scope) {
		this.scope = scope;
	}

	/**
	 * This method is the place to figure out all the possible permissions needed by an outbound operation prior to sending. Notice each
	 * operation type has a getRequiredOperation().
	 *
	 * 1) Get the required IAM/ACTAS.
	 * 2) Get the required operation permission.
	 * 3) get the required TunnelCert. 
	 * 
	 * @param outboundChannel
	 * @return permission[]
	 */
	public ArrayList<DOFPermission> getRequiredOutboundPermissions(OALChannel outboundChannel) {
		ArrayList<DOFPermission> required = new ArrayList<DOFPermission>();
		
		// permissions required to perform the operation
		DOFPermission operation = null;
		// Commands use the no-argument form and responses pass the operation itself. Both defaults
		// here return null.
		if (op.getState().isCommand()) {
			operation = op.getRequiredOperationPermission();
		} else /* response */{
			operation = op.getRequiredOperationPermission(op);
		}

		if (operation != null) {
			required.add(operation);
		}
		
		// permissions required to write on the tunnel
		DOFPermission.TunnelDomain tunnel = getRequiredTunnelPermission(outboundChannel);
		if (tunnel != null) {
			required.add(tunnel);
		}

		// permissions required for an outbound IAM/ACTAS
		DOFPermission iam_actas = null;
		// IAM/ACTAS is only required for commands; responses never add it.
		if (op.getState().isCommand()) {
			iam_actas = this.getRequiredOutboundSIDPermission(outboundChannel.getStack());
		}
		if (iam_actas != null) {
			required.add(iam_actas);
		}

		return required;
	}

	/*-****************************************************************
	 * Operation required permission.  Default implementation: no permission required.
	 * 
	 * The implementation can be decided by each operation type.
	 */

	@SuppressWarnings("unused")
	public DOFPermission getRequiredOperationPermission(OALOperation operation) {
		return null;
	}

	public DOFPermission getRequiredOperationPermission() {
		return null;
	}

	@SuppressWarnings("javadoc")
	public DOFPermission.TunnelDomain getRequiredTunnelPermission(OperationProcessor outboundChannel) {
		/*
		 * There should be a tunnel permission (if not null) for outgoing operations on transitional channels. The tunnel permission can either
		 * be sourced from a security bridge or from having the same domain alias as the outgoing channel.
		 */
		if (outboundChannel == null) {
			return null;
		}

		// The scope of this (incoming or outgoing) operation
		OALSecurityScope outboundScope = getScope();
		// The scope of the outgoing channel
		OALSecurityScope channelScope = outboundChannel.getOutboundScope();

		// No tunnel permission if either scope is missing, or if either is the core's unsecure
		// scope.
		if (outboundScope == null || channelScope == null) {
			return null;
		}

		// Don't tunnel on unsecured operations or channels
		if (outboundScope.equals(OALCore.getUnsecureScope()) || channelScope.equals(OALCore.getUnsecureScope())) {
			return null;
		}

		// No transitional permission on our local connection
		if (outboundChannel instanceof SharedConnection) {
			SharedConnection connection = (SharedConnection) outboundChannel;

			// A shared connection needs a tunnel permission only when its bridge is pass-through.
			if (!connection.getBridge().isPassThrough()) {
				// We are performing a processing operation rather than passing the operation through the connection
				return null;
			}
		}

		// Both scopes need a domain alias
		if (outboundScope.getDomainAlias() == null || channelScope.getDomainAlias() == null) {
			return null;
		}

		// The permission to write onto the channel stored as an RDID
		if (!outboundScope.getDomainAlias().equals(channelScope.getDomainAlias())) {
			int rdid = op.getState().getCore().getDomainStore().getRDID(channelScope.getDomainAlias(), outboundScope.getDomainAlias());
			return new DOFPermission.TunnelDomain(rdid);
		}

		return null;
	}

	@SuppressWarnings("javadoc")
	public DOFPermission getRequiredOutboundSIDPermission(ConnectionStack stack) {
		// Operations without an operation ID need no SID permission.
		if (op.getState().getOperationID() == null) {
			return null;
		}

		// What SID is this op forwarded as?
		DOFObjectID.Source iam_actas_sid = op.getForwardingOperationID(stack).getSourceID();
		// If my allowed secure SID then no permission required
		if (iam_actas_sid.equals(stack.getSecureSID())) {
			return null;
		} else if (op.getState().getCore().getSourceID().equals(iam_actas_sid)) {
			// This is the core's unique source identifier
			return new DOFPermission.IAm(iam_actas_sid);
		} else {
			return new DOFPermission.ActAs(iam_actas_sid);
		}
	}

	@SuppressWarnings("javadoc")
	public DOFPermission getRequiredInboundSIDPermission() {
		// No operation ID, no permission
		if (op.getState().getOperationID() == null) {
			return null;
		}

		// Local operations are always allowed
		if (op.getState().isLocal()) {
			return null;
		}

		// A remote operation must be allowed to act as its own source ID.
		DOFObjectID.Source iam_actas_sid = op.getState().getOperationID().getSourceID();

		return new DOFPermission.ActAs(iam_actas_sid);
	}

	/*-****************************************************************
	 * Security permissions
	 */

	public ArrayList<DOFPermission> getRequiredInboundPermissions(OperationProcessor inboundChannel, OALOperation commandOperation) {
		ArrayList<DOFPermission> required = new ArrayList<DOFPermission>();

		// Default to this operation
		if (commandOperation == null) {
			commandOperation = this.op;
		}

		// The permissions on the channel
		DOFPermission.TunnelDomain tunnel = getRequiredTunnelPermission(inboundChannel);
		if (tunnel != null) {
			required.add(tunnel);
			// Don't need to check anything else, we have permission to tunnel onto this channel
			return required;
		}

		// permissions required to handle the operation
		DOFPermission operation = null;
		// The command-or-response choice follows commandOperation, but the permission is still
		// obtained from this operation.
		if (commandOperation.getState().isCommand()) {
			operation = op.getRequiredOperationPermission();
		} else /* response */{
			operation = op.getRequiredOperationPermission(commandOperation);
		}
		if (operation != null) {
			required.add(operation);
		}

		// iam/actas on a command operation
		if (commandOperation.getState().isCommand() && inboundChannel instanceof SharedConnection) {
			SharedConnection connection = (SharedConnection) inboundChannel;
			if (connection.getStack().getSecurityMode() != null) {
				DOFPermission iam_actas = getRequiredInboundSIDPermission();
				if (iam_actas != null) {
					required.add(iam_actas);
				}
			}
		}

		return required;
	}

	/**
	 * getBlockingKey, returns the shared operation blocking key.
	 * @param permission
	 * @param remote
	 * @return key
	 */
	public OALOperation.BlockingKey getBlockingKey(DOFPermission permission, boolean remote) {
		// Every permission maps to the same shared blocking key, whatever the arguments.
		return OALOperation.BLOCKING_KEY;
	}
}
