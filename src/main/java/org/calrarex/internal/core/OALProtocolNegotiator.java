package org.calrarex.internal.core;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;

import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFConnectionStack;
import org.calrarex.oal.DOFImmutable;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFProtocolNegotiator;

/** 
 * <p>Application Level Protocol Negotiator interface.
 * This interface is used by the OAL to tell the Protocol Stack(s)
 * the base/core requirements for connection negotiation and
 * determine application based requirements which might apply
 * to connection negotiation (e.g. which Authentication and Security 
 * protocols to use).
 */
public interface OALProtocolNegotiator extends DOFImmutable, Serializable {

	/** Gets the low level protocol negotiator for the connections. */
	public DOFProtocolNegotiator getDOFProtocolNegotiator();

	/** Returns the default protocols to use at the start of connection negotiation.
	 */
	public List<Short> getInitialProtocols(DOFConnection.Direction direction, DOFConnection.Type type,
												   DOF.SecurityDesire securityDesire);

	/** Returns the protocols which should be included in a far sides Request
	 * on this side.
	 */
	public List<Short> allowedInHisRequest (DOFConnection.Direction direction, DOFConnection.Type type,
												    short lastProtocol, int nodeRole,
												    DOF.SecurityDesire securityDesire);

	/** Returns whether the given protocol should be included in the next Request
	 * on this side.
	 */
	public boolean allowedInNextRequest(DOFConnection.Direction direction, DOFConnection.Type type,
												short protocol,
												DOF.SecurityDesire securityDesire);

	/** Called when there was "No Authentication Protocol".
	 */
	public void noAuthProtocol (DOFConnection.Direction direction, DOFConnection.Type type,
									DOFConnectionStack stack, DOFPacket packet);

	/** Returns true if and only if the given send/receiveConfig schema is valid and
	 * acceptable by this end.
	 */
	public boolean isValid(DOFConnection.Direction direction, DOFConnection.Type type,
								   Collection<Short> schema,
								   DOF.SecurityDesire securityDesire);

	/** Called when a particular stack is rejected. Gets the list of schema which
	 * the application level code for this end will allow.
	 * If it returns true then the user has handled the error.
	 */
	public boolean rejected (DOFConnection.Direction direction, DOFConnection.Type type,
								 short rejectedProtocol,
								 List<Short> preferredSchema,
								 DOF.SecurityDesire securityDesire);

	/**
	 * Unlike the methods above, this takes the connection Config rather than its Type. It also
	 * takes the schema, the SecurityDesire and whether an AS is available. Implementations must be
	 * Serializable, so any state they keep must be serializable too.
	 */
	public boolean isAuthenticationInitRequired(DOFConnection.Direction direction,
													   DOFConnection.Config config,
													   Collection<Short> schema,
													   DOF.SecurityDesire securityDesire,
													   boolean isASAvailable);

	/** Gets the list of Datagram IDs to use during AS QueryStatus operations.
	 */
	public List<Short> getDatagramQueryResponseIDs(DOFConnection.Direction direction,
												   DOFConnection.Config config,
												   DOFConnectionStack stack,
												   DOF.SecurityDesire securityDesire);

	/** Returns true if the protocol negotiator is
	 * used on the AS end of connections and false otherwise.
	 */
	public boolean isASProtocolNegotiator();
}
