/*
 * Answers authentication requests for one domain: session, group key (KEK), remote-domain,
 * local-domain, security-scope, random, credential-resolution and validation requests. Each
 * handler first checks that the configured storage is available, then looks up the named nodes
 * there, rejects missing or disabled ones with AuthenticationException codes, and derives per-node
 * shared secrets from each node's credential storage. Where scopes apply, the nodes' security
 * scopes are intersected, and each requested permission is mapped to one scope through
 * computeScope. Every ticket is built the same way: an HMAC-SHA256 over the domain, the request
 * bytes I, an optional R, the response bytes A and a key; that MAC is encrypted with the secret
 * and XORed with the key. The nested classes carry request and response data; their marshal
 * methods write fields in the reverse of the order their parsing constructors read them, and
 * parsed blocks keep the exact bytes they consumed as MAC input.
 */
package org.calrarex.internal.protocol.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OALSecurityScopeList;
import org.calrarex.internal.core.security.DomainStore;
import org.calrarex.internal.core.security.OALSecurityTicket;
import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.security.credentials.AuthenticatorCredentialStorage;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.security.credentials.Identification;
import org.calrarex.internal.protocol.security.credentials.ResolutionResponse;
import org.calrarex.internal.protocol.security.credentials.key.SharedKeyCredentials;
import org.calrarex.internal.protocol.trp.TRPRequest;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAuthenticator;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFUtil;
import org.calrarex.oal.security.DOFPermission;
import org.calrarex.oal.security.DOFPermissionSet;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * One instance serves one domain; all handlers share the storage, the domain alias and the source
 * ID generator set up in the constructor.
 */
public class Authenticator
{ 
			// indication of node-scopes in security scope lists
  public static final int   NODE_SCOPES_ID                              = 0x3FFFFFFD;
  
  
  // -- Authenticator Implementierung ---------------------------------------------------------------------------------- 
  //
  private final OALCore   core;
  
  /**
   * Source of authentication nodes, group nodes and remote-domain nodes, and the target of
   * credential resolution; every request handler checks its availability before using it.
   */
  private final DOFAuthenticator.Storage	storage;
  /**
   * Upper bound for any granted lifetime, fixed in the constructor to at most 2040, which is 255 *
   * 8, the largest value a one-byte duration field in units of 8 can carry.
   */
  private final int					maxLifetimeGrant;
  
  /**
   * When set, every handler that creates a session key uses debugKey instead of a fresh random
   * key.
   */
  private final boolean				isDebug;
  private final byte[]				debugKey;
  
  /**
   * Used as the domain input of each ticket MAC and as the key for the domain alias below.
   */
  private final DOFObjectID.Domain				 domainID;
  /**
   * Alias under which all security scopes of this authenticator are created, so scopes from
   * different handlers compare within the same domain.
   */
  private final DomainStore.DomainAlias			 domainAlias;
  /**
   * Passed to storage lookups that request no permissions, such as the initiator lookup of a
   * security-scope request and every node lookup in the random, resolution and validation
   * handlers.
   */
  private final	DOFPermissionSet		 		 emptyPermSet;
  /**
   * Credentials whose Identification is used to pull shared secrets out of group nodes and
   * remote-domain nodes; the random session key only fills the constructor.
   */
  private final SharedKeyCredentials		 presharedKeyCred;

  /**
   * Issues source IDs for KEK responses and validation responses; it counts per second and per
   * source identifier.
   */
  private final SourceIDGenerator				 sidGenerator;
  
  
  // -- Default Indicator für "Node-Scopes"
  //
  private final Integer			NODE_SCOPES							= new Integer(NODE_SCOPES_ID);
  /**
   * Key in node permission maps; a scope result containing it is collapsed to just this value in
   * computeScope.
   */
  private final Integer			ALL_SCOPES							= new Integer(1073741823);
  
  
  /**
   * Unpacks the configuration into the full constructor, so both paths run the same argument
   * checks.
   */
  public Authenticator( OALCore core, DOFAuthenticator.Config config )
  { this( core, config.getAuthenticatorIdentifier(), config.getStorage(), config.getDomainID(),
				config.getMaxGrantLifetime(), config.isDebug(), config.getDebugKey()
		);
  }
  
  public Authenticator (
				 OALCore			core,
				 byte				authServerID,
				 DOFAuthenticator.Storage	storage,
				 DOFObjectID.Domain 		domainID,
				 int				maxGrantLifetime,
				 boolean					isDebug,
				 byte[]						debugKey
  )
  { super ();
    
    this.core = core;
    
    // The server ID is embedded in every source ID issued by sidGenerator, so only 0 to 63 is
    // accepted; a negative byte is rejected here as well.
    if ( authServerID < 0x00 || authServerID > 0x3F )
      throw new IllegalArgumentException ( "Authenticator: authServerID < 0 || authServerID > 63" );

		// In debug mode the key replaces a session key, so it has to be present and exactly 32
		// bytes; outside debug mode the key is not checked.
		if ( isDebug && ( debugKey == null || debugKey.length != 0x20 ) )
			throw new IllegalArgumentException( "Authenticator: debugKey == null || debugKey.length != 32" );

		// The limit is maxGrantLifetime plus 7, capped at 2040. For example, 100 gives 107, while
		// 2100 gives 2040.
		this.maxLifetimeGrant	= ( maxGrantLifetime + 7 > 2040 ) ? 2040 : ( maxGrantLifetime + 7 );

		this.sidGenerator		= new SourceIDGenerator( authServerID );
		this.storage			= storage;
		this.domainID			= domainID;
		this.isDebug			= isDebug;
		this.debugKey			= debugKey;
		this.emptyPermSet		= new DOFPermissionSet.Builder().build();
		// Only the Identification of these credentials is used later, to read secrets from group
		// and domain node storage.
		this.presharedKeyCred	= new SharedKeyCredentials( domainID, DOFObjectID.Authentication.create( domainID ) , EncryptionUtil.createSessionKey() );

		// Created once here and reused for every scope this authenticator builds.
		domainAlias = core.getDomainStore().createDomainAlias( domainID );
  }

  /**
   * Unlike checkStorageAvailable, this reports any storage failure as false instead of throwing.
   */
  public boolean isAvailable() 
	{
    try { return storage.isStorageAvailable(); } catch ( Exception ex ) { return false; } 
	}

  public DOFObjectID.Domain getDomainID() { return domainID; }


  /****************************************/
  /** handlers for TRP requests/responses */
  /****************************************/


  /** Session */
  public SessionResponse requestSession( SessionRequest request ) throws Exception 
  {
		
    // Runs before any lookup, so an unavailable or failing storage surfaces as an
    // AuthenticationException instead of a null node or a storage exception.
    checkStorageAvailable();
		
    // Both sides send their own key request; the identities and types taken here select the nodes,
    // and the same Identification objects later unlock each node's shared secret.
    Identification		initiator		= request.initiator.getCredentials();																// -- node-entity credentials
    Identification		responder		= request.responder.getCredentials();																// -- node-entity credentials
    
    // The lookup is two-point, with the requested mode and the permissions the initiator asks for,
    // so storage can decide based on what is being requested.
    DOFAuthenticator.AuthenticationNode	
						initiatorNode	= storage.getNode( initiator.getIdentity(), initiator.getType(), DOFAuthenticator.SecurityType.TWO_POINT, request.mode, request.initiator.getPermissions() );		// -- node from configuration
      
		// A missing initiator and a missing responder raise different codes, while a disabled node
		// raises the same code for either side.
		if ( initiatorNode == null )
			throw new AuthenticationException( 805306371 );

		if ( !initiatorNode.isEnabled() )
			throw new AuthenticationException( 805306370 );

		DOFAuthenticator.AuthenticationNode	
						responderNode	= storage.getNode( responder.getIdentity(), responder.getType(), DOFAuthenticator.SecurityType.TWO_POINT, request.mode, request.responder.getPermissions() );		// -- node from configuration
      
		if ( responderNode == null )
			throw new AuthenticationException( 805306372 );

		if ( !responderNode.isEnabled() )
			throw new AuthenticationException( 805306370 );	

	  	// -- NOTE: Adding node's premissions to act-as and i-am permissions.

		initiatorNode	= set_ActAs_Iam_Permissions( initiatorNode );
		// Both nodes are rebuilt with ActAs and IAm permissions for their own source ID before
		// scopes are computed, so those two permissions can be granted like any configured one.
		responderNode	= set_ActAs_Iam_Permissions( responderNode );

        // -- compute and determine compatible security scope

		OALSecurityScope	securityScope			= removeNodeScopesID( core.globalFactory.createSecurityScope( core, domainAlias, initiatorNode.getSecurityScopeIDs(), false, false ).getCompatibleScope( core.globalFactory.createSecurityScope( core, domainAlias, responderNode.getSecurityScopeIDs(), false, false ) ) );

		// Yields one scope per requested initiator permission, judged against the initiator node's
		// own permission map and limited to the compatible scope of both nodes, from which the
		// node-scopes marker has been removed.
		List				i_securityScopes		= getPermissionScopeList( request.initiator.getPermissions(), securityScope, initiatorNode.getPermissions(), false /** masking */ );

		// Does the same for the responder, using its own requested permissions and permission map
		// against the shared compatible scope.
		List				r_securityScopes		= getPermissionScopeList( request.responder.getPermissions(), securityScope, responderNode.getPermissions(), false /** masking */ );
		
		// -- compute shared secrets from node storage and credentials
		
		byte[]				initiatorSecret			= getSharedSecret( initiatorNode, initiator );
		
		// A null secret means that the node has no credential storage, or that the credentials
		// could not produce a secret from it.
		if ( initiatorSecret == null )
			throw new AuthenticationException( 805306380 );

		byte[]				responderSecret			= getSharedSecret( responderNode, responder );
		
		if ( responderSecret == null )
			throw new AuthenticationException( 805306381 );

		// -- create session key
		
		byte[]				sessionKey				= isDebug ? debugKey : EncryptionUtil.createSessionKey();
	
    // Any failure while building the salt or the tickets is wrapped in the generic code, with the
    // original exception kept as the cause.
    try {
    
		// The salt A is built in this order: responder scope list, initiator scope list,
		// compatible scope, then one duration byte. Both tickets MAC the same A.
		BufferedPacket 		authenticationSalt		= new BufferedPacket(); 

		OALSecurityScopeList	r_list		= new OALSecurityScopeList( r_securityScopes );
		// Both lists are marshalled relative to the compatible scope, so a reader must use that
		// same scope to decode them.
		r_list.marshal( DOFMarshalContext.COMMAND,  securityScope,  authenticationSalt );
		OALSecurityScopeList	i_list		= new OALSecurityScopeList( i_securityScopes );
		i_list.marshal( DOFMarshalContext.COMMAND,  securityScope,  authenticationSalt );

		securityScope.marshal( DOFMarshalContext.COMMAND, true,	authenticationSalt );

		// The grant is the smaller of the requested duration and maxLifetimeGrant, and the byte
		// stores it in units of 8, at least 1. For example, a request of 100 gives a grant of 100
		// and a byte of 12; a request of 3 gives 3 and a byte of 1.
		short			granted			= ( request.duration > maxLifetimeGrant ) ? (short) maxLifetimeGrant : request.duration;
		short			duration		= (short) Math.max( granted / 8 , 1 );
		authenticationSalt.putByte( duration ); 		
		
		// The buffer's front offset and length mark where the salt bytes start inside the returned
		// array, so all three values travel together.
		byte[]			a				= authenticationSalt.readBuffer();
		int				a_offset		= authenticationSalt.getFrontBufferSize();
		int				a_length		= authenticationSalt.length();
		

		// -- if initiator or responder authentication fails for any reason, throw exception
		
		byte[]			responderAuth	= EncryptionUtil.hmac_SHA256( responderSecret, domainID, request.I, request.i_offset, request.i_length, 
										request.R, request.r_offset, request.r_length, 
										a, a_offset, a_length, sessionKey );
		  
		// The MAC is encrypted with the responder's secret, and the result is XORed in place with
		// the session key, which binds the key into the ticket byte by byte.
		byte[]			responderTicket	= EncryptionUtil.encryptBlock( responderSecret, responderAuth );
		encryptKey( responderTicket, sessionKey );
		OALSecurityTicket	respTicket		= new OALSecurityTicket( responderAuth, responderTicket );


		// The inputs match the responder's MAC exactly except for the secret, so both sides can
		// check the same I, R, A and session key.
		byte[]			initiatorAuth	= EncryptionUtil.hmac_SHA256( initiatorSecret, domainID, request.I, request.i_offset, request.i_length, 
										request.R, request.r_offset, request.r_length, 
										a, a_offset, a_length, sessionKey );
		  
		byte[]			initiatorTicket	= EncryptionUtil.encryptBlock( initiatorSecret, initiatorAuth );
		encryptKey( initiatorTicket, sessionKey );
		OALSecurityTicket	initTicket		= new OALSecurityTicket( initiatorAuth, initiatorTicket );	
	
		// The response carries the full granted value, not the one-byte form placed in A.
		return new SessionResponse( initTicket, respTicket, granted, securityScope, i_list, r_list,
									a, a_offset, a_length	);
    }
    catch( Throwable ex ) { throw new AuthenticationException( 805306495, ex.toString(), null, ex  ); }
  }
  
  
  
  /** Master KEK */
  public RequestKEKResponse requestKEK( RequestKEK request ) throws Exception
  {
    // Group-key requests fail early, just like sessions, when storage is unavailable.
    checkStorageAvailable();
		
    // Identity, type and requested permissions all come from the key request inside the request
    // block; the lookup is multi-point and has no mode.
    Identification		initiator		= request.getRequestBlock().getKeyRequest().getCredentials();														// -- node-entity credentials

	// -- abort, if initiator, responder or session (group ID) are unknown	
  
    DOFAuthenticator.AuthenticationNode		
						initiatorNode	= storage.getNode( initiator.getIdentity(), initiator.getType(), DOFAuthenticator.SecurityType.MULTI_POINT, null, request.getRequestBlock().getKeyRequest().getPermissions() );				// -- node from configuration
      
		// A missing initiator node uses the same code as in session requests.
		if ( initiatorNode == null )
			throw new AuthenticationException( 805306371 );

		if ( !initiatorNode.isEnabled() )
			throw new AuthenticationException( 805306370 );

		// The group is identified by the authentication ID in the request block; it must exist, be
		// enabled and list the initiator as a member.
		DOFAuthenticator.SecureGroupNode	
						groupNode		= storage.getGroupNode( request.getRequestBlock().getGroup() );						// -- group node from configuration
      
		if ( groupNode == null )
			throw new AuthenticationException( 805306372 );

		if ( !groupNode.isEnabled() )
			throw new AuthenticationException( 805306370 );

		// -- check, whether initiator is a member of the group
		
		if ( !initiatorNode.isMember( request.getRequestBlock().getGroup() ) )
			throw new AuthenticationException( 805306377 );


        // -- compute and determine compatible security scope

		List<Integer>		igl				= initiatorNode.getSecurityScopeIDs();

		// The compatible scope is taken between the initiator's scope IDs and the group's scope
		// IDs, with the node-scopes marker removed; igl is reused below to select group
		// permissions.
		OALSecurityScope	securityScope	= removeNodeScopesID( core.globalFactory.createSecurityScope( core, domainAlias, igl, false, false ).getCompatibleScope( core.globalFactory.createSecurityScope( core, domainAlias, groupNode.getSecurityScopeIDs(), false, false ) ) );

		// Unlike sessions, the initiator node is used as stored, without ActAs and IAm permissions
		// added.
		List				i_securityScopes		= getPermissionScopeList( request.getRequestBlock().getKeyRequest().getPermissions(), securityScope, initiatorNode.getPermissions(), false /** masking */ );

		
		// -- collect group permissions for all scopes and the initiator's scopes
		
		DOFPermissionSet.Builder		lPermSet				= new DOFPermissionSet.Builder();
		DOFPermissionSet			lDOFPermSet			= null;
		
		// Permissions the group grants for every scope are always included when present.
		lDOFPermSet			= groupNode.getPermissions().get( ALL_SCOPES );
		
		if ( lDOFPermSet != null )
			lPermSet.addPermissions( lDOFPermSet.getPermissions() );	
		
		// Adds the group's permissions for each scope the initiator holds. ALL_SCOPES is skipped
		// because it was added above. For example, igl [5, ALL] against a group map {ALL:{p1},
		// 5:{p2}, 7:{p3}} gives {p1, p2}.
		for ( Integer i : igl )
		{
			if ( i.equals( ALL_SCOPES ) )
				continue;
			
			lDOFPermSet			= groupNode.getPermissions().get( i );
			
			if ( lDOFPermSet == null )
				continue;
			
			lPermSet.addPermissions( lDOFPermSet.getPermissions() );
		}

		// pSet is sent to the initiator as the group permissions and also drives the
		// per-permission group scope list.
		DOFPermissionSet			pSet			= lPermSet.build();

		// Yields one scope per permission in pSet, judged against the group's full permission map.
		List				g_securityScopes		= getPermissionScopeList( pSet, securityScope, groupNode.getPermissions(), true /** masking */ );
        
		// -- compute shared secrets from node storage and credentials
		
		byte[]				secret					= getSharedSecret( initiatorNode, initiator );
		
		// The initiator secret keys the ticket MAC and its encryption; the group KEK is the key
		// carried in the ticket.
		if ( secret == null )
			throw new AuthenticationException( 805306380 );
			
		// -- compute key encryption key of the group
		
		byte[]				kek						= 
				getSharedSecret( groupNode, presharedKeyCred );
				
		// Group configuration problems keep their own message text with the node ID, so they can
		// be told apart in logs.
		if ( kek == null )
			throw new AuthenticationException( 805306495, groupNode.getNodeID() + " - No KEK." );
		
    // AuthenticationExceptions raised in this block are passed through with their messages; any
    // other failure becomes the generic code with its cause.
    try 
	{
		// -- prepare and create response (also needed for signature)
		
        BufferedPacket packet = new BufferedPacket();

		// Heartbeat, KEK periods and security mode all come from this config, so a group without
		// one cannot be answered.
		DOFAuthenticator.SecureGroupNode.GroupConfig
						config			= groupNode.getGroupConfig();
		
		if ( config == null )
			throw new AuthenticationException( 805306495, groupNode.getNodeID() + " - No configuration." );

		int				stateID			= groupNode.getStateID();
		byte[]			sMode			= config.getSecurityMode();
		
		if ( sMode == null )
			throw new AuthenticationException( 805306495, groupNode.getNodeID() + " - No security mode." );
		
		// May sleep briefly when more than 1024 source IDs for this identifier were issued in the
		// current second.
		DOFObjectID.Source	sessionID		= sidGenerator.getSourceID( groupNode.getSourceIdentifier() );
		
		short			epoch			= groupNode.getEpoch();
		short			maxKEKPeriod	= config.getMaxKEKPeriod();
		short			minKEKPeriod	= config.getMinKEKPeriod();
		short			hbPeriod		= config.getHeartbeatPeriod();
		
		// The ticket starts as null because its MAC covers the response block's bytes, which exist
		// only once the response is built.
		RequestKEKResponse			resp		=
		
				new RequestKEKResponse( null /** Ticket */, hbPeriod, minKEKPeriod, maxKEKPeriod, epoch, sessionID, securityScope, sMode, stateID, pSet, new OALSecurityScopeList( g_securityScopes ), new OALSecurityScopeList( i_securityScopes ) );


		// A response built locally has no cached bytes, so this marshals the block afresh.
		byte[]				a			= resp.getResponseBlock().getBytes();

		// For a parsed request these are the exact bytes received, so the MAC covers what the
		// client sent.
		byte[]				i			= request.getRequestBlock().getBytes();	

		// R is empty here. The group KEK is the key input, so the ticket delivers the KEK to the
		// initiator.
		byte[] lAuth = EncryptionUtil.hmac_SHA256( secret, domainID, i, 0, i.length, null, 0, 0, a, 0, a.length, kek );
	
		byte[] lTicket = EncryptionUtil.encryptBlock( secret, lAuth );
		encryptKey( lTicket, kek ) ;
		
		resp.setTicket( new OALSecurityTicket( lAuth, lTicket ) );			
		
		return resp;	
    }
    catch( AuthenticationException ex ) { throw ex; }
    catch( Throwable ex ) { throw new AuthenticationException( 805306495, ex.toString(), null, ex  ); }	  
    
  }
  
  /** Remote Domain */
  public RemoteDomainResponse requestRemoteDomain( RemoteDomainRequest request ) throws Exception 
  {
    // Remote-domain requests fail early when storage is unavailable.
    checkStorageAvailable();

	// The domain node is keyed by the remote domain's authentication ID together with the
	// initiator's identity.
	DOFAuthenticator.RemoteDomainNode	
				domainNode	= storage.getDomainNode( DOFObjectID.Authentication.create( request.remoteDomainID ), request.initiator.getCredentials().getIdentity() );
    
	if ( domainNode == null )
		throw new AuthenticationException( 805306373 );

	if ( !domainNode.isEnabled() )
		throw new AuthenticationException( 805306370 );

	// Without a local ID there is no local node to pair with the remote domain, so this is treated
	// like a missing initiator.
	if ( domainNode.getLocalID() == null )
		throw new AuthenticationException( 805306371 );

	// The local node is looked up under the domain node's local ID with type 1, UNDEFINED security
	// type and no requested permissions.
	DOFAuthenticator.AuthenticationNode	
				node		= storage.getNode( domainNode.getLocalID(), (short) 1, DOFAuthenticator.SecurityType.UNDEFINED, null, emptyPermSet );				// -- node from configuration
      
	if ( node == null )
		throw new AuthenticationException( 805306371 );

	if ( !node.isEnabled() )
		throw new AuthenticationException( 805306370 );
	
	// Both secrets here come through presharedKeyCred, not through credentials sent by the
	// requester.
	byte[]		remoteSecret		= getSharedSecret( domainNode, presharedKeyCred );

	if ( remoteSecret == null )
		throw new AuthenticationException( 805306495 );
	
	byte[]		localSecret			= getSharedSecret( node, presharedKeyCred );

	if ( localSecret == null )
		throw new AuthenticationException( 805306380 );
	
    byte[]		a;
    int			a_offset;
    int			a_length;
      
    try
    {
		BufferedPacket packet = new BufferedPacket();
		
		// Only a discover request sends this domain's ID back; otherwise the discovered domain in
		// the response is null.
		boolean		isDiscover			= request.isDiscover;
		
		DOFObjectID.Domain
					domain				= isDiscover ? domainID : null;
		
		DOFObjectID.Authentication
					local				= DOFObjectID.Authentication.create( domainNode.getLocalID() );
		
		// A holds just the local authentication ID, which the response also returns as relatedID.
		packet.putOID( local );			
		
		a =  packet.readBuffer(); a_offset = packet.getFrontBufferSize(); a_length = packet.length();
		
		// The local secret is the key input, so this ticket carries the local node's secret under
		// the remote secret.
		byte[]	auth = EncryptionUtil.hmac_SHA256( remoteSecret, domainID, request.I, request.i_offset, request.i_length, null, 0, 0, a, a_offset, a_length, localSecret );
		
		byte[]	enc = EncryptionUtil.encryptBlock( remoteSecret, auth );
		encryptKey( enc, localSecret ) ;
		
		OALSecurityTicket
				ticket = new OALSecurityTicket( auth, enc );
	
		return new RemoteDomainResponse( ticket, local, a, a_offset, a_length, isDiscover, domain );
    }
    catch( Throwable ex ) 
    { throw new AuthenticationException( 805306495, ex.toString(), null, ex  ); }
    
  }

  /** Local Domain */
  public LocalDomainResponse requestLocalDomain( LocalDomainRequest request ) throws Exception 
  {
	// Created before the availability check; it is filled only once validation succeeds.
	LocalDomainResponse		response			= new LocalDomainResponse();
	
    checkStorageAvailable();
	
	// Looked up by the remote domain alone, with a null identity, unlike the remote-domain
	// handler.
	DOFAuthenticator.RemoteDomainNode	
				domainNode	= storage.getDomainNode( DOFObjectID.Authentication.create( request.remoteDomain ), null );
    
	if ( domainNode == null )
		throw new AuthenticationException( 805306373 );

	if ( !domainNode.isEnabled() )
		throw new AuthenticationException( 805306370 );
	
	// The local node is found from the local credentials carried in the request.
	DOFAuthenticator.AuthenticationNode	
			node		= storage.getNode( request.localCredentials.getIdentity(), request.localCredentials.getType(), DOFAuthenticator.SecurityType.UNDEFINED, null, emptyPermSet );				// -- node from configuration
      
	if ( node == null )
		throw new AuthenticationException( 805306371 );

	if ( !node.isEnabled() )
		throw new AuthenticationException( 805306370 );
	
	byte[]		remoteSecret		= getSharedSecret( domainNode, presharedKeyCred );

	if ( remoteSecret == null )
	{
			throw new AuthenticationException( 805306495 );
	}
	
	// Uses the request's own local credentials, not presharedKeyCred, so the caller must prove
	// knowledge of the local node.
	byte[]		localSecret			= getSharedSecret( node, request.localCredentials );

	if ( localSecret == null )
		throw new AuthenticationException( 805306380 );
    
	byte[]		sessionKey;
  
	try
	{
		// Recovers the session key from the remote ticket using the remote secret; failures become
		// the generic code.
		sessionKey		= request.remoteTicket.getSessionKey( remoteSecret );		// -- decrypt session key
	}
    
    catch( Throwable ex ) 
    { throw new AuthenticationException( 805306495, ex.toString(), null, ex  ); }

	// Recomputes the remote ticket's MAC with the decrypted key and throws on mismatch, so no
	// local ticket is issued for a forged or altered remote ticket.
	validateRemoteTicket( remoteSecret, request, sessionKey );

	try
	{  
	  BufferedPacket packet = new BufferedPacket();
		
	  // A here is the compressed remote domain identifier taken from the domain node; the response
	  // keeps both the value and its bytes.
	  response.remoteDomainIdentifier		= domainNode.getRemoteDomainIdentifier();
	  
	  packet.putCompressedLong(response.remoteDomainIdentifier);
	  
	  response.A = packet.readBuffer(); response.a_offset = packet.getFrontBufferSize(); response.a_length = packet.length();
		
		// Keyed with the session key from the remote ticket, so the local ticket hands out the
		// same key the remote ticket carried.
		byte[]	auth = EncryptionUtil.hmac_SHA256( localSecret, domainID, request.I, request.i_offset, request.i_length, null, 0, 0, response.A, response.a_offset, response.a_length, sessionKey );
		
		byte[]	enc = EncryptionUtil.encryptBlock( localSecret, auth );
		encryptKey( enc, sessionKey ) ;
		
		response.ticket = new OALSecurityTicket( auth, enc );

	}
    catch( Throwable ex ) 
    { throw new AuthenticationException( 805306495, ex.toString(), null, ex  ); }
	
	
	return response;
  }  

  
  /** Security */
  public RequestSecurityScopesResponse requestSecurityScope( RequestSecurityScopes request ) throws Exception 
  {
    // Security-scope requests fail early when storage is unavailable.
    checkStorageAvailable();
		
    Identification		initiator		= request.getRequestBlock().getAuth().getCredentials();																// -- node-entity credentials
    
    // Security type and mode come from the request block; the initiator lookup asks for no
    // permissions, while the responder lookup carries the requested ones.
    DOFAuthenticator.AuthenticationNode	
						initiatorNode	= storage.getNode( initiator.getIdentity(), initiator.getType(), request.getRequestBlock().getSecurityType(), request.getRequestBlock().getMode(), emptyPermSet );				// -- node from configuration
      
		if ( initiatorNode == null )
			throw new AuthenticationException( 805306371 );

		if ( !initiatorNode.isEnabled() )
			throw new AuthenticationException( 805306370 );

		// The responder is looked up by the node ID named in the request, with type 0.
		DOFAuthenticator.AuthenticationNode	
						responderNode	= storage.getNode( request.getRequestBlock().getNode(), (short) 0, request.getRequestBlock().getSecurityType(), request.getRequestBlock().getMode(), request.getRequestBlock().getAuth().getPermissions() );		// -- node from configuration
      
		if ( responderNode == null )
			throw new AuthenticationException( 805306372 );

		if ( !responderNode.isEnabled() )
			throw new AuthenticationException( 805306370 );	

		// -- compute shared secrets from node storage and credentials
		
		byte[]				initiatorSecret			= getSharedSecret( initiatorNode, initiator );
		
		// Only the initiator's secret is needed, because only the initiator receives a ticket
		// here.
		if ( initiatorSecret == null )
			throw new AuthenticationException( 805306380 );

        // -- compute and determine compatible security scope

		OALSecurityScope	securityScope	= 
			core.globalFactory.createSecurityScope( core, domainAlias, initiatorNode.getSecurityScopeIDs(), false, false ).getCompatibleScope( core.globalFactory.createSecurityScope( core, domainAlias, responderNode.getSecurityScopeIDs(), false, false ) );

			
		// Keeps, for each scope key both nodes share, the responder's permissions that the
		// initiator's set for that key allows.
		Map<Integer, DOFPermissionSet> 	
					intersectedPS 			= getIntersectedPS( responderNode.getPermissions(), initiatorNode.getPermissions() );
			
		// The marker is removed only after the scope was built from both nodes' raw IDs.
		securityScope = removeNodeScopesID( securityScope );
					
		// Yields one scope per requested permission, judged against the intersected map instead of
		// a single node's map.
		List				r_securityScopes		= getPermissionScopeList( request.getRequestBlock().getAuth().getPermissions(), securityScope, intersectedPS, false /** masking */ );
	
    try {
	
		// -- create session key
		
		byte[]				sessionKey				= isDebug ? debugKey : EncryptionUtil.createSessionKey();
	
		// A parsed request already holds its duration multiplied by 8, so the cap compares like
		// units.
		short			duration		= ( request.getRequestBlock().getDuration() > maxLifetimeGrant ) ? (short) maxLifetimeGrant : request.getRequestBlock().getDuration();

		// The ticket is set after the MAC, because the MAC covers this reply's marshalled block.
		RequestSecurityScopesResponse		reply	= 
				new RequestSecurityScopesResponse( null /** Ticket */, duration, securityScope, new OALSecurityScopeList( r_securityScopes ) );
		
		byte[]					a		= reply.getResponseBlock().getBytes();
		
		byte[]					i		= request.getRequestBlock().getBytes();
		
		// R is unused; the MAC covers the exact request block bytes and the reply block bytes.
		byte[]					auth	= EncryptionUtil.hmac_SHA256( initiatorSecret, domainID, i, 0x00, i.length, null, 0, 0, a, 0, a.length, sessionKey );
		  
		byte[]					enc		= EncryptionUtil.encryptBlock( initiatorSecret, auth );
		encryptKey( enc, sessionKey );
		OALSecurityTicket		ticket	= new OALSecurityTicket( auth, enc );	
		reply.setTicket( ticket );		
		
		return reply;
    }
    catch( Throwable ex ) { throw new AuthenticationException( 805306495, ex.toString(), null, ex  ); }
  }
  
  
  /** Random */
  public RandomResponse requestRandom( RandomRequest request ) throws Exception 
  {
    // Random requests fail early when storage is unavailable.
    checkStorageAvailable();
		
    Identification		initiator		= request.auth.getCredentials();																// -- node-entity credentials
    
    DOFAuthenticator.AuthenticationNode	
						initiatorNode	= storage.getNode( initiator.getIdentity(), initiator.getType(), DOFAuthenticator.SecurityType.UNDEFINED, null, emptyPermSet );				// -- node from configuration
      
		if ( initiatorNode == null )
			throw new AuthenticationException( 805306371 );

		if ( !initiatorNode.isEnabled() )
			throw new AuthenticationException( 805306370 );

	
		// -- create session key
		
		byte[]				sessionKey				= isDebug ? debugKey : EncryptionUtil.createSessionKey();
		
		// -- compute shared secrets from node storage and credentials
		
		byte[]				initiatorSecret			= getSharedSecret( initiatorNode, initiator );
		
		if ( initiatorSecret == null )
			throw new AuthenticationException( 805306380 );
		
    try {

		// No R and no A are included, so the ticket binds only the request bytes and a fresh
		// session key.
		byte[]					auth	= EncryptionUtil.hmac_SHA256( initiatorSecret, domainID, request.I, request.i_offset, request.i_length, null, 0, 0, null, 0, 0, sessionKey );
		  
		byte[]					enc		= EncryptionUtil.encryptBlock( initiatorSecret, auth );
		encryptKey( enc, sessionKey );
		OALSecurityTicket		ticket	= new OALSecurityTicket( auth, enc );	

		
		return new RandomResponse( ticket );
    }
    catch( Throwable ex ) { throw new AuthenticationException( 805306495, ex.toString(), null, ex  ); }
  }  

	
  /** Resolve Credentials */
  public ResolutionResponse requestResolution( AuthenticatorCredentialStorage storage ) throws Exception
  {
    // Resolution requests fail early when storage is unavailable.
    checkStorageAvailable();
		
    // The parameter named storage shadows the field, which is why the configured storage is
    // reached through this.storage.
    DOFAuthenticator.AuthenticationNode	
						node	= this.storage.getNode( storage.getIdentity(), storage.getType(), DOFAuthenticator.SecurityType.ANY, null, emptyPermSet );				// -- node from configuration
      
		if ( node == null )
			throw new AuthenticationException( 805306371 );
			
	// Resolution needs stored credentials to work on; a node without them is refused with its own
	// code.
	if ( node.getCredentialsStorage() == null )
			throw new AuthenticationException( 805306382 );
		
	// The storage fills the result into the passed object, which then supplies the response.
	this.storage.resolve( storage );

	// -- generate response
		
	return storage.getResponse();
  }

  /** Validate Credentials */
  public ValidateResponse requestValidate( ValidateRequest request ) throws Exception
  {
    // Validation requests fail early when storage is unavailable.
    checkStorageAvailable();
		
    DOFAuthenticator.AuthenticationNode	
						node	= storage.getNode( request.identification.getIdentity(), request.identification.getType(), DOFAuthenticator.SecurityType.UNDEFINED, null, emptyPermSet );				// -- node from configuration
      
		if ( node == null )
			throw new AuthenticationException( 805306371 );
	
    // The secret comes from the same Identification that named the node.
    byte[]				secret					= getSharedSecret( node, request.identification );																// -- node-entity credentials
    
		if ( secret == null )
			throw new AuthenticationException( 805306380 );

		// -- validate 
			
		byte[] validA = new byte[8];	
		
		// The first 8 bytes of VALID_A are its plain prefix; the remainder has to match a MAC over
		// that prefix.
		System.arraycopy( request.VALID_A, 0, validA, 0, validA.length );
			
		// Rebuilds the expected 40 bytes, the prefix plus a 32-byte MAC, so VALID_A has to be
		// exactly that value and length.
		byte[] auth = computeValidA( secret ,  validA );
	
		if ( !Arrays.equals( auth, request.VALID_A ) )
			throw new AuthenticationException( 805306383 );
			
		// -- generate response
		
		DOFObjectID			
						sourceID		= sidGenerator.getSourceID( node.getSourceIdentifier() );
	
	// A fresh 8-byte nonce means that two validations with the same VALID_A give different VALID_B
	// values.
	byte[]				nonce			= EncryptionUtil.createRandomNonce( 8 );
	
	// VALID_B is laid out as the nonce, then the source ID bytes, then a MAC over validA, the
	// nonce and the source ID keyed with the domain ID.
	byte[]				validB			= computeValidB( secret, validA, nonce, sourceID.getBytes(), domainID );
		
	return new ValidateResponse( validB, sourceID );
  }  
	
 
 /** report / create security exceptions */
private void checkStorageAvailable() throws AuthenticationException
{
	try 
	{
		// A false result and a thrown exception end in different codes; the exception case is
		// logged first.
		if ( !storage.isStorageAvailable() )
			throw new AuthenticationException( 805306374 );
	} 
	catch ( AuthenticationException ex )
	{ throw ex; }
	catch ( Exception ex )
	{ 
        // The log line includes the domain ID and the exception text.
        if ( DOF.Log.isLogError() ) 
				DOF.Log.message( DOF.Log.Level.ERROR, "Storage for domain " + domainID + " isStorageAvailable failed with internal error: " + ex );
		throw new AuthenticationException( 805306495, ex.toString(), null, ex ); 
	}
}



  /** auxiliary functions to compute permission scope lists */

  private List<OALSecurityScope> getPermissionScopeList( DOFPermissionSet request, OALSecurityScope securityScope, Map<Integer, DOFPermissionSet> permissionSet, boolean isMasking )
  {
	 // -- convert permissionSet to [ permission : scopeIDs ] set
	 
	 Map<DOFPermission, List<Integer>> psl = convert( permissionSet );

	 // -- iterate over permission set list and determine w.r.t. actual security scope, resulting scope list  

	 List<OALSecurityScope>		result			= new ArrayList<OALSecurityScope>();   

	 // Yields one scope per requested permission, in the order getPermissions returns them; an
	 // empty request yields an empty list.
	 for ( DOFPermission p : request.getPermissions() )
	  result.add( computeScope( p, psl, securityScope ) );

	 return result;
  }

  /**
   * Splits the permission into normalized parts. For each part it collects the scope IDs of stored
   * permissions that allow it, and the IDs of those that merely intersect it. A scope has to allow
   * every part; for example, p1 allowed in {3,5} and p2 allowed in {5,7} gives {5}. Masking is set
   * when an intersecting scope such as 9 is outside that result. The scope is finally limited to
   * securityScope.
   */
  private OALSecurityScope computeScope( DOFPermission permission, Map<DOFPermission, List<Integer>> permissionSet, OALSecurityScope securityScope )
  {
	// Normalizing may produce several parts; each has to be allowed on its own.
	DOFPermissionSet			normalized	= permission.normalize();
	Map<DOFPermission, Set<Integer>>		scopeIds;		
	Set<Integer>				result;	
	List<Integer>				remove;
	Set<Integer>				iscopeIds;		// -- intersection scope ids
	
	scopeIds = new HashMap<DOFPermission, Set<Integer>>();
	iscopeIds = new HashSet<Integer>();
	
	for ( DOFPermission p : normalized.getPermissions() )
	{
		// Each part gets its own set, so parts are intersected below rather than merged.
		scopeIds.put( p, new HashSet<Integer>() );
		
		Set<Integer> ids = scopeIds.get( p );
		
		for ( DOFPermission rq : permissionSet.keySet()  )
		{
			List<Integer>	pids	= permissionSet.get( rq );
		
			// A stored permission that allows this part contributes all of its scope IDs.
			if ( p.isAllowedBy( rq ) )
				for ( Integer i : pids ) 
				{
					if ( !ids.contains( i ) )
						ids.add( i );  // -- select levels <= p
				}
				
			// Intersecting permissions are pooled across all parts; they serve only to detect
			// masking.
			if ( p.isIntersection( rq ) )
			{
				for ( Integer i : pids ) 
				{
					if ( !iscopeIds.contains( i ) )
						iscopeIds.add( i );  // -- select levels intersecting p
				}
			}	
		}
	}
	
	result = new HashSet<Integer>();
	// The first part's IDs seed the result, and every later part removes the IDs it lacks. If
	// normalization yields no parts, the result stays empty.
	boolean 		first	= true;  // -- skip first set
	
	for ( Map.Entry<DOFPermission, Set<Integer>> e : scopeIds.entrySet() ) 
	{
		if ( first ) {  result.addAll( e.getValue() ); first = false; continue; }
		
		remove = new ArrayList<Integer>(); 
		
		for ( Integer id : result )
			if ( !e.getValue().contains( id ) )
				remove.add( id );
			
		for ( Integer id : remove )
			result.remove( id );
	}   

	// ALL_SCOPES overrides any other IDs in the result.
	if ( result.contains( ALL_SCOPES ) )
	{ result.clear(); result.add( ALL_SCOPES ); }	

	// The node-scopes marker is replaced by the IDs of the current compatible scope.
	if ( result.contains( NODE_SCOPES ) )
	{ result.remove( NODE_SCOPES ); for ( Integer i : securityScope.getIDs() ) if ( !result.contains( i ) ) result.add( i ); }
	
	// -- compute masking support
	
	if ( iscopeIds.contains( ALL_SCOPES ) )
	{ iscopeIds.clear(); iscopeIds.add( ALL_SCOPES ); }	

	// The same marker expansion is applied to the intersecting set, so both sets compare in the
	// same terms.
	if ( iscopeIds.contains( NODE_SCOPES ) )
	{ iscopeIds.remove( NODE_SCOPES ); for ( Integer i : securityScope.getIDs() ) if ( !iscopeIds.contains( i ) ) iscopeIds.add( i ); }
		
	boolean		isMasking		= false;
	
	// Masking is true as soon as one intersecting scope is missing from the allowed result.
	for ( Integer i : iscopeIds )
		if ( !result.contains( i ) )
		{
			isMasking = true; 
			break;
		}
	
	// getCompatibleScope with securityScope drops allowed IDs that the negotiated scope does not
	// cover.
	OALSecurityScope	mScope	= core.globalFactory.createSecurityScope( core, domainAlias, new ArrayList<Integer>( result ), false, isMasking ).getCompatibleScope( securityScope );			
	// -- create a new security scope so that it carries the masking flag
	mScope = core.globalFactory.createSecurityScope( core, domainAlias, mScope.getIDs(), mScope.isAllScopes(), isMasking );
	return mScope;
  }
  
  /**
   * Only keys present in both maps survive. For each one, the permissions of a that b's set allows
   * are kept. For example, a {3:{p,q}}, b {3:{p}, 4:{r}} gives {3:{p}} when only p is allowed.
   */
  private Map<Integer, DOFPermissionSet> getIntersectedPS( Map<Integer, DOFPermissionSet> a, Map<Integer, DOFPermissionSet> b )
  {
	  Set<Integer>					intersection	= new HashSet<Integer>();
	  
	  for ( Integer i : a.keySet() )
		  if ( b.containsKey( i ) )
			  intersection.add( i );
	  
	Map<Integer, DOFPermissionSet>	result			= new HashMap<Integer, DOFPermissionSet>();
	
	for ( Integer i : intersection )
	{
		DOFPermissionSet.Builder	builder	= new DOFPermissionSet.Builder();
		
		DOFPermissionSet	a0    = a.get( i );
		DOFPermissionSet	b0    = b.get( i );
		
		
		// A null set on either side keeps the key but with an empty permission set.
		if ( a0 == null || b0 == null )
		{
			result.put( i, builder.build() );
			continue;
		}
		
		for ( DOFPermission p: a0.getPermissions() )
			if ( p.isAllowedBy( b0 ) ) builder.addPermission( p );
		
		result.put( i, builder.build() );
	}
	  
	  return result;
  }
  
  /**
   * Every overload reduces to the credential storage bytes plus an Identification, so all node
   * kinds share one failure rule.
   */
  private byte[] getSharedSecret( DOFAuthenticator.AuthenticationNode node, Credentials credentials )
  { return getSharedSecret( node.getCredentialsStorage(),  credentials.getIdentification() ); }

  private byte[] getSharedSecret( DOFAuthenticator.SecureGroupNode node, Credentials credentials )
  { return getSharedSecret( node.getCredentialsStorage(),  credentials.getIdentification() ); }

  private byte[] getSharedSecret( DOFAuthenticator.RemoteDomainNode node, Credentials credentials )
  { return getSharedSecret( node.getCredentialsStorage(),  credentials.getIdentification() ); }

  private byte[] getSharedSecret( DOFAuthenticator.AuthenticationNode node, Identification id )
  { return getSharedSecret( node.getCredentialsStorage(),  id ); }

  private byte[] getSharedSecret( DOFAuthenticator.SecureGroupNode node, Identification id )
  { return getSharedSecret( node.getCredentialsStorage(),  id ); }

  private byte[] getSharedSecret( DOFAuthenticator.RemoteDomainNode node, Identification id )
  { return getSharedSecret( node.getCredentialsStorage(),  id ); }

  /**
   * Returns null when the node has no stored credentials or the Identification rejects them; every
   * caller turns null into an AuthenticationException.
   */
  private byte[] getSharedSecret( byte[] storage, Identification id )
  {
    if ( storage == null ) return null;

    try { return id.getSharedSecret( storage ); } catch( DOFSecurityException ex ) { return null; }
  }    
  
  // -- remove NODE-SCOPES-ID			  
  private OALSecurityScope removeNodeScopesID( OALSecurityScope scope )
  {
	  // getIDs supplies the list that is edited and then passed on to the new scope.
	  List<Integer>	iis = scope.getIDs();
	  
	  if ( iis.contains( NODE_SCOPES ) )
	  {
		  // NODE_SCOPES is an Integer, so this removes the matching element, not the element at
		  // that index.
		  iis.remove( NODE_SCOPES );
		  
		  // The rebuilt scope keeps the original alias, all-scopes flag and masking flag.
		  return core.globalFactory.createSecurityScope( core, scope.getDomainAlias(), iis, scope.isAllScopes(), scope.isMasking() );
	  }
	  else
		  return scope;
  }
  
	/**
	 * XORs dk into k in place over k's length, so dk has to be at least as long as k.
	 */
	private void encryptKey( byte[] k, byte[] dk )			{ for ( int i=0; i < k.length; i++ ) k[i] ^= dk[i]; }  
  
	private void validateRemoteTicket( byte[] secret, LocalDomainRequest request , byte[] sessionKey ) throws AuthenticationException
  	{				
    	BufferedPacket packet = new BufferedPacket(); 
		
		byte[]		i		= null, a = null;
		int			i_offset, i_length;
		int			a_offset, a_length;
		
		
		// A marshalling failure becomes the generic code instead of a ticket mismatch.
		try { request.initiator.marshal( DOFMarshalContext.COMMAND, null, packet ); }
		catch ( DOFMarshalException ex ) { throw new AuthenticationException( 805306495, ex ); } 
		
		i = packet.readBuffer(); i_offset = packet.getFrontBufferSize(); i_length = packet.length();
		
		BufferedPacket	packetA		= new BufferedPacket();		// -- A is just the related ID for this case
		
		packetA.putOID( request.relatedID );
		
		a =  packetA.readBuffer(); a_offset = packetA.getFrontBufferSize(); a_length = packetA.length();
		
		byte[] lAuth = EncryptionUtil.hmac_SHA256( secret, request.remoteDomain, i, i_offset, i_length, null, 0, 0, a, a_offset, a_length, sessionKey );
		
		// A mismatch raises the same code used elsewhere for a disabled node.
		if ( !Arrays.equals( lAuth, request.remoteTicket.mac ) )
			throw new AuthenticationException( 805306370 );
	}

	// -- compute "act-as" and "i-am" permissions from node entity.
	
	private DOFAuthenticator.AuthenticationNode set_ActAs_Iam_Permissions( DOFAuthenticator.AuthenticationNode node )
	{
		// -- restructure node with "act-as" and "i-am" permissions.
	
		DOFObjectID.Source		sourceID		= 
					DOFUtil.createAsAssignedOID( node.getSourceIdentifier(), (byte) 0, (short) 0, 0L );

		// The put calls below write into the map getPermissions returned, and that same map is
		// handed to the new node.
		Map<Integer, DOFPermissionSet>	permissions		= node.getPermissions();
			
		// -- fall back to NODE_SCOPES when there is no ALL_SCOPES entry

		DOFPermissionSet		perms			= permissions.get( ALL_SCOPES );

		// When neither ALL_SCOPES nor NODE_SCOPES is present, perms stays null when it reaches the
		// builder.
		if ( perms == null )
		{
			perms				= permissions.get( NODE_SCOPES );
		}
		
		DOFPermissionSet.Builder
					b				= new DOFPermissionSet.Builder( perms );
		
			// The source ID used here is built from the node's source identifier with the server
			// ID, sequence and time all set to zero.
			b.addPermission( new DOFPermission.ActAs( sourceID ) );
			b.addPermission( new DOFPermission.IAm( sourceID ) );
		
			// The grown set goes back under the key it was read from, so both permissions join the
			// broadest scope the node holds.
			if ( permissions.containsKey( ALL_SCOPES ) )
				permissions.put( ALL_SCOPES, b.build() );
			else
				permissions.put( NODE_SCOPES, b.build() );
				
		// Rebuilds the node with its ID, source identifier, credentials, groups and enabled flag
		// unchanged.
		return DOFAuthenticator.AuthenticationNode.create( node.getNodeID(), node.getSourceIdentifier(), node.getCredentialsStorage(), permissions, node.getGroups(), node.isEnabled() );
	}
	
	/**
	 * Returns validA followed by the 32-byte HMAC-SHA256 over validA keyed with the secret. With
	 * the 8-byte prefix used by requestValidate this gives 40 bytes.
	 */
	public static byte[] computeValidA( byte[] secret ,  byte[] validA )
	{
		byte[] auth = new byte[40];
		
		byte[] lAuth = EncryptionUtil.hmac_SHA256( secret, null , validA, 0, validA.length, null, 0, 0 , null, 0, 0, null );
		
		System.arraycopy( validA, 0, auth, 0, validA.length ) ;
		System.arraycopy( lAuth, 0, auth, validA.length, lAuth.length ) ;
	
		return auth;
	}

	/**
	 * The buffer size assumes an 8-byte nonce and a 32-byte MAC. For example, a 20-byte source ID
	 * gives 60 bytes: nonce, then source ID, then MAC.
	 */
	public static byte[] computeValidB( byte[] secret ,  byte[] validA, byte[] nonce, byte[] sourceIDBytes,  DOFObjectID.Domain domainID )
	{
		byte[] auth =  new byte[40 + sourceIDBytes.length];
		
		byte[] lAuth = EncryptionUtil.hmac_SHA256( secret, null , validA, 0, validA.length, nonce, 0, nonce.length , sourceIDBytes, 0, sourceIDBytes.length, domainID.getBytes() );
		
		System.arraycopy( nonce, 0, auth, 0, nonce.length ) ;
		System.arraycopy( sourceIDBytes, 0, auth, nonce.length, sourceIDBytes.length ) ;
		System.arraycopy( lAuth, 0, auth, nonce.length + sourceIDBytes.length, lAuth.length ) ;
		
		return auth;
	}
	

  
  /** Communication Requests **/
  /***************************/

  public static class
  RequestKEK implements TRPRequest
  {
  /**
   * The domain the request addresses; it is written between the request block and the op code.
   */
  private final DOFObjectID.Domain       domain;

  
  /**
   * Holds the group and key request, plus the received bytes when parsed.
   */
  private final KEKRequestBlock replyBlock;
  
  /**
   * Builds an outgoing request; its block has no cached bytes, so they are produced by
   * marshalling.
   */
  public RequestKEK ( DOFObjectID.Domain domainID, KeyRequest initiator, DOFObjectID.Authentication group )
  {
    domain 			 = domainID;
		replyBlock		 = new KEKRequestBlock( initiator, group );
  }
  
  /**
   * Reads the op code, then the domain, then the block; a wrong op code stops parsing before
   * anything else is read.
   */
  public RequestKEK(
					 DOFMarshalContext context, Object master,
					 BufferedPacket buffer
  )
  throws DOFMarshalException
  {
    super();
    
    if ( buffer.getByte() != getOpCode() ) throw new DOFMarshalException( "Invalid Op Code.", null );	// -- set op-code
    domain = DOFObjectID.Domain.create( buffer.getOID() );	// -- set domain-identifier
		
		replyBlock		 = new KEKRequestBlock( context, master, buffer );
  }

  
  /**
   * Group-key requests and their responses both use op code 0x01.
   */
  public byte getOpCode() { return (byte) 0x01; }

  public DOFObjectID.Domain getDomain() { return domain; }

  public KEKRequestBlock getRequestBlock() { return replyBlock; }

  /**
   * Writes the block, then the domain, then the op code, the reverse of the reading order in the
   * parsing constructor.
   */
  public void marshal(
					   DOFMarshalContext context, Object master, 
					   DOFPacket buffer 
  )
  throws DOFMarshalException
  {
    BufferedPacket b = (BufferedPacket) buffer;
    
		replyBlock.marshal( context, master, b );
    b.putOID( domain );
      b.putByte( getOpCode() );
  }  
  }  

  // -- KEK Request Block
  
  public static class
  KEKRequestBlock implements Marshallable
  { 
    private final DOFObjectID.Authentication 
							group;
    private final KeyRequest						
							keyRequest;
		/**
		 * Exact bytes consumed when parsing, or null for a locally built block; they form the MAC
		 * input I.
		 */
		private final byte[]			  I;
  
    public KEKRequestBlock( KeyRequest initiator, DOFObjectID.Authentication group )
	{
		this.keyRequest			= initiator;
		this.group				= group;
		this.I					= null;
	}
		  
    /**
     * Notes the start offset, parses the key request and group, then copies exactly the consumed
     * bytes into I.
     */
    public KEKRequestBlock( DOFMarshalContext context, Object master, BufferedPacket buffer )
    throws DOFMarshalException
    {
		byte[]		packet		= buffer.readBuffer();
		int			offset		= buffer.getFrontBufferSize();
		
		keyRequest				= new KeyRequest( context, master, buffer );
		group					= DOFObjectID.Authentication.create( buffer.getOID() );

		int			length		= buffer.getFrontBufferSize() - offset;
		
		I						= Arrays.copyOfRange( packet, offset, offset + length );
	}
  
    public DOFObjectID.Authentication getGroup() { return group; }

    public KeyRequest getKeyRequest() { return keyRequest; }
		
	/**
	 * Prefers the received bytes. Otherwise it marshals afresh, and returns null if that fails
	 * with a DOFErrorException.
	 */
	public byte[] getBytes() 
	{ 
		if ( I != null ) return I;			// -- already set, return buffer
		
		BufferedPacket buffer = new BufferedPacket();
		
		try { marshal( DOFMarshalContext.COMMAND, null, buffer ); }
		catch ( DOFErrorException ex ) { return null; }

		return buffer.readByteArray();
	}

    public void marshal( DOFMarshalContext context, Object master, DOFPacket packet ) throws DOFMarshalException
    { 
		BufferedPacket buffer = (BufferedPacket) packet;
		
	    // A parsed block is written back byte for byte, so re-sending keeps the MACed form.
	    if ( I != null ) { buffer.putByteArray( I ); return; }
		
		buffer.putOID( group );
		keyRequest.marshal( context, master, buffer ); 
	}  
  }  
  
  public static class
  RequestKEKResponse implements TRPRequest
  { 
	  /**
	   * Null until the authenticator sets it, once the MAC over the response block is known.
	   */
	  private OALSecurityTicket 		ticket;  
	  private final KEKResponseBlock   		responseBlock;
	  /**
	   * Set only when parsing, from master if it is a Domain, otherwise the broadcast domain.
	   */
	  private DOFObjectID.Domain         		domain;
  
	  /**
	   * Built by the authenticator; domain stays null because it is never set on this path.
	   */
	  public RequestKEKResponse ( 
					  OALSecurityTicket ticket, short T_hb, short T_min, short T_max, int epoch, DOFObjectID.Source sid, OALSecurityScope i_securityScope, byte[] mode, int state_id,
					  DOFPermissionSet g_permissions , OALSecurityScopeList g_securityScopes, OALSecurityScopeList i_securityScopes
	  )
	  {
		  this.ticket			= ticket;
		  this.responseBlock	= new KEKResponseBlock(T_hb, T_min, T_max, epoch, sid, i_securityScope, mode, state_id, g_permissions, g_securityScopes, i_securityScopes );
	  }
  
  /**
   * The ticket is read before the block, matching marshal, which writes the block first and the
   * ticket after it.
   */
  public RequestKEKResponse(
				  PacketData data,
				  DOFMarshalContext context, Object master, BufferedPacket buffer
  )
  throws DOFMarshalException
  {
	super();

    if ( buffer.getByte() != getOpCode() ) throw new DOFMarshalException( "Invalid Op Code.", null ); // -- set op-code
    
    if ( master != null && master instanceof DOFObjectID.Domain )
		domain = (DOFObjectID.Domain) master; 
    else
		domain = DOFObjectID.DOMAIN_BROADCAST;
	
	ticket			= new OALSecurityTicket( context, master, buffer );  
	responseBlock	= new KEKResponseBlock( data, context, domain, buffer );
  }

  
  public byte getOpCode() { return (byte) 0x01; }

  public DOFObjectID.Domain getDomain() { return domain; }


	public OALSecurityTicket getTicket() { return ticket; } 
	
    public void setTicket( OALSecurityTicket ticket ) { this.ticket = ticket; }

	public KEKResponseBlock getResponseBlock() { return responseBlock; }

  /**
   * Writes the block, then the ticket, then the op code; the ticket has to be set beforehand.
   */
  public void marshal(
					   DOFMarshalContext context, Object master, 
					   DOFPacket buffer 
  )
  throws DOFMarshalException
  {
    BufferedPacket b = (BufferedPacket) buffer;

    responseBlock.marshal( context, master, b );
    ticket.marshal( context, master, b );	
		
    b.putByte( getOpCode() );
  }  
  }  
  
  public static class
  KEKResponseBlock implements Marshallable
  {
	  private final short								T_hb;	
	  private final short								T_min;
	  /**
	   * Kept in full units; the wire byte holds it divided by 8, rounded up.
	   */
	  private final short								T_max;
	  private final int									epoch;
	  private final DOFObjectID.Source					sid;
	  private final OALSecurityScope						i_securityScope;
	  private final byte[]								mode;
	  private final int									state_id;
	  private final DOFPermissionSet						g_permissions;
	  private final OALSecurityScopeList					g_securityScopes;
	  private final OALSecurityScopeList					i_securityScopes;
	  /**
	   * Exact bytes consumed when parsing; MACs on both sides cover these bytes.
	   */
	  private final byte[]			  						A;
	  
	  public KEKResponseBlock(	
							short T_hb, short T_min, short T_max, int epoch, DOFObjectID.Source sid, OALSecurityScope i_securityScope, byte[] mode, int state_id,
							DOFPermissionSet g_permissions , OALSecurityScopeList g_securityScopes, OALSecurityScopeList i_securityScopes 
	  )
	  {
		  this.T_hb				= T_hb;
		  this.T_min			= T_min;
		  this.T_max			= T_max;
		  this.epoch			= epoch;
		  this.sid				= sid;
		  this.i_securityScope	= i_securityScope;
		  this.mode 			= mode;
		  this.state_id			= state_id;
		  this.g_permissions	= g_permissions;
		  this.g_securityScopes	= g_securityScopes;
		  this.i_securityScopes	= i_securityScopes;
		  this.A				= null;
	  }
  
		/**
		 * Reads the fields in the reverse of marshal's write order and keeps the consumed bytes in
		 * A.
		 */
		public KEKResponseBlock(
							  PacketData data,
							  DOFMarshalContext context, Object master, BufferedPacket buffer
	  )
	  throws DOFMarshalException
	  {
		super();

		OALCore Core=data.opState.getCore();
		
		byte[]						packet			= buffer.readBuffer();
		int							offset			= buffer.getFrontBufferSize();
		
		T_hb	   		= (short) buffer.getByte();
		T_min			= (short) buffer.getByte(); 
		// The wire value is in units of 8, so a byte of 13 gives 104.
		T_max			= (short) ( buffer.getByte() * 8 );
		epoch			= buffer.getShort();
		sid				= DOFObjectID.Source.create( buffer.getOID() );
		i_securityScope	= Core.globalFactory.createSecurityScope( Core, null, context, null, buffer );
		// The mode's length is 4 plus the value readByte(3) returns, so a malformed value
		// misaligns every later field.
		mode			= buffer.getByteArray( 1 + 3 + buffer.readByte( 3 ) );
		state_id		= buffer.getCompressedLong();
		g_permissions	= new DOFPermissionSet.Builder( context, null, buffer ).build();
    
		DomainStore.DomainAlias		domainAlias;
		
		// Decoding scope lists needs a domain alias, taken from master when it is a Domain and
		// otherwise from the broadcast domain.
		if ( master != null && master instanceof DOFObjectID.Domain )
			domainAlias = Core.getDomainStore().getMatchingAlias( (DOFObjectID.Domain) master );
		else
			domainAlias = Core.getDomainStore().getMatchingAlias( DOFObjectID.DOMAIN_BROADCAST );
		
		// Both lists are decoded relative to the initiator scope just read, which is how marshal
		// encoded them.
		g_securityScopes	= new OALSecurityScopeList( Core, domainAlias,  context, i_securityScope, buffer );
		i_securityScopes	= new OALSecurityScopeList( Core, domainAlias,  context, i_securityScope, buffer );
		
		int				a_length		= buffer.getFrontBufferSize() - offset;
		
		A								= Arrays.copyOfRange( packet, offset, offset + a_length );
		}

  	public short getT_hb() { return T_hb; }
	
	public short getT_min() { return T_min; }
  
	public short getT_max() { return T_max; }
  
	public int getEpoch() { return epoch; }	

	public DOFObjectID.Source getSid() { return sid; }
	
	public OALSecurityScope getI_securityScope() { return i_securityScope; }
	
	public byte[] getMode() { return mode; }
	
	public int getState_id() { return state_id; } 
		
	public DOFPermissionSet getG_permissions() { return g_permissions; } 
  
	public OALSecurityScopeList getG_securityScopes() { return g_securityScopes; } 
  
	public OALSecurityScopeList  getI_securityScopes() { return i_securityScopes; } 
  
	public byte[] getBytes() 
	{ 
		if ( A != null ) return A;			// -- already set, return buffer
		
		BufferedPacket buffer = new BufferedPacket();
		
		try { marshal( DOFMarshalContext.COMMAND, null, buffer ); }
		catch ( DOFErrorException ex ) { return null; }

		return buffer.readByteArray();
	}
  
	public void marshal(
						  DOFMarshalContext context, Object master, 
						  DOFPacket buffer
	  )
	  throws DOFMarshalException
	  {
		  BufferedPacket	b	= (BufferedPacket) buffer;
		
		// A parsed block is re-sent byte for byte instead of being rebuilt.
		if ( A != null ) { b.putByteArray( A ); return; }

		i_securityScopes.marshal( context, i_securityScope, b );
		g_securityScopes.marshal( context, i_securityScope, b );

		g_permissions.marshal( context, null, b );
		b.putCompressedLong( state_id );
		b.putByteArray( mode );
		i_securityScope.marshal( context, true, b );
		b.putOID( sid );
		b.putShort( epoch );
		// Rounds up to units of 8: a T_max of 100 is sent as 13 and read back as 104.
		b.putByte( ( T_max + 7 ) / 8 );
		b.putByte( T_min );
		b.putByte( T_hb );
	  }   
  	}  
  	
  	public static class
  	RequestSecurityScopes implements TRPRequest
  	{ 
	  /**
	   * The addressed domain, written after the block and before the op code.
	   */
	  private final DOFObjectID.Domain         domain;	  
  
	  private final SecurityScopesRequestBlock 		requestBlock;
  	
  		public RequestSecurityScopes( DOFObjectID.Domain domainID, KeyRequest initiator, DOFObjectID.Authentication node )
  		{
  			this.domain 		= domainID;
  			this.requestBlock	= new SecurityScopesRequestBlock( initiator, node );
  		}

  		public RequestSecurityScopes( 
				  	PacketData					data,
				  	DOFMarshalContext			context, Object master,
				  	BufferedPacket				buffer
  		)
  		throws DOFMarshalException
  		{
  			super();
    
  			// Accepts 0x04 and 0x0B; the block reads the extra security type and mode only for
  			// 0x0B.
  			int				opCode = buffer.getByte();
    
  			if ( opCode != 0x04 && opCode != 0x0B ) throw new DOFMarshalException( "Invalid Op Code.", null );	// -- set op-code
    
  			this.domain 	 = DOFObjectID.Domain.create( buffer.getOID() );	// -- set domain-identifier
			this.requestBlock= new SecurityScopesRequestBlock( opCode, context, master, buffer );
  		}

  
  
  		/**
  		 * A block with a mode is sent as 0x0B, and one without as 0x04, so the op code always
  		 * matches what the block writes.
  		 */
  		public byte getOpCode() { return ( requestBlock != null && requestBlock.getMode() != null ) ? (byte) 0x0B : (byte) 0x04; }

  		public DOFObjectID.Domain getDomain() { return domain; }
  
  		public SecurityScopesRequestBlock getRequestBlock() { return requestBlock; }
  
  		public void marshal ( 
						 DOFMarshalContext context, Object master,
						 DOFPacket buffer
  		)
  		throws DOFMarshalException
  		{
			// The op code is passed as master so the block knows whether to write the mode and
			// type.
			requestBlock.marshal( context, getOpCode(), buffer );
			
			BufferedPacket b = (BufferedPacket) buffer;    	
			b.putOID( domain );
    		b.putByte( getOpCode() ); 
  		}      
  	} 
  	
  	public static class
  	SecurityScopesRequestBlock implements Marshallable  
  	{ 
	  /**
	   * Held in full units, 8 times the wire byte.
	   */
	  private final short duration;
	  private final KeyRequest	auth;
	  private final DOFObjectID.Authentication  node;
	  
      private final DOFAuthenticator.SecurityType
							securityType;			// -- security type 
	  private final byte[]		  	mode;
	  private final byte[]			  I;
  
  	  public SecurityScopesRequestBlock ( KeyRequest auth, DOFObjectID.Authentication node )
  	  {
  		  // 255 * 8 requests the longest duration one byte can express.
  		  this.duration		= 255 * 8;
  		  this.auth			= auth;
  		  this.node			= node;
		  this.securityType	= DOFAuthenticator.SecurityType.UNDEFINED;
		  this.mode			= null;
		  this.I			= null;
  	  }

  	  /**
  	   * Parses duration, key request and node, then the type and mode for op code 0x0B, and keeps
  	   * the consumed bytes in I.
  	   */
  	  public SecurityScopesRequestBlock( int opCode, DOFMarshalContext context, Object master, BufferedPacket buffer )
  	  throws DOFMarshalException
  	  {
		  byte[]		packet		= buffer.readBuffer();
		  int			offset		= buffer.getFrontBufferSize();

  		  duration		= (short) ( buffer.getByte() * 8 ); 
  		  auth			= new KeyRequest( context, master, buffer );
  		  node			= DOFObjectID.Authentication.create( buffer.getOID() );
		  
		  if ( opCode == 0x0B )
		  {
			int sType	= buffer.getByte();
			// Only 1 to 3 are accepted; the value indexes the SecurityType constants in
			// declaration order.
			if ( sType == 0 || sType > 3 ) 
					throw new DOFMarshalException( "Invalid Security Type.", null );
			securityType= DOFAuthenticator.SecurityType.values()[sType];
			// The mode length follows the same rule as in the KEK response block.
			mode		= buffer.getByteArray( 1 + 3 + buffer.readByte( 3 ) );
		  }
		  else
		  {
			  securityType			= DOFAuthenticator.SecurityType.UNDEFINED;
			  mode					= null;
		  }
		  
		int			length		= buffer.getFrontBufferSize() - offset;

		I						= Arrays.copyOfRange( packet, offset, offset + length );
		  
  	  }

  
  	  public short getDuration() { return duration; }

  	  public KeyRequest getAuth() { return auth; }
  
  	  public DOFObjectID.Authentication getNode() { return node; }
  
	  public DOFAuthenticator.SecurityType getSecurityType() { return securityType; }
  
	  public byte[] getMode() { return mode; }
	  
	  /**
	   * Without a master, a freshly marshalled block omits the mode and type.
	   */
	  public byte[] getBytes() 
	  { 
		  if ( I != null ) return I;			// -- already set, return buffer
		  
		  BufferedPacket buffer = new BufferedPacket();
	  		
		  try { marshal( DOFMarshalContext.COMMAND, null, buffer ); }
		  catch ( DOFErrorException ex ) { return null; }
	
		  return buffer.readByteArray();
	  }

  	  public void marshal( DOFMarshalContext context, Object master, DOFPacket packet )
	  throws DOFMarshalException
	  {
		  BufferedPacket buffer = (BufferedPacket) packet;
		  
		  // -- set pre-calculated packet, if set
		  
		  if ( I != null ) { buffer.putByteArray( I ); return; }
		
			// master has to be a Byte or null here; any other type makes the cast throw.
			if ( master != null )
				if ( ((Byte) master) == 0x0B )
				{
					buffer.putByteArray( mode );
					buffer.putByte( securityType.ordinal() );			
				}
			
			buffer.putOID( node ) ;
			auth.marshal( context, master, packet );
  		    // Written in units of 8, truncated, so a duration of 100 is sent as 12.
  		    buffer.putByte( duration / 8 );
	  }
  	}  

  	public static class
  	RequestSecurityScopesResponse implements TRPRequest
  	{ 
	  /**
	   * Null for a response built locally; set from master or broadcast when parsed.
	   */
	  private final DOFObjectID.Domain         	domain;  
	  private OALSecurityTicket 				ticket;
	  private final SecurityScopesResponseBlock	responseBlock;
  		public RequestSecurityScopesResponse( OALSecurityTicket ticket, short duration, OALSecurityScope g_securityScope, OALSecurityScopeList i_securityScopes )
  		{
  			this.domain				= null;
  			this.ticket 			= ticket; 
  			this.responseBlock		= new SecurityScopesResponseBlock( duration, g_securityScope, i_securityScopes );
  		}

  		public RequestSecurityScopesResponse( 
				  		  PacketData	data,
				  		  DOFMarshalContext context, Object master, BufferedPacket buffer
  		)
  		throws DOFMarshalException
  		{
  			super();

  			if ( buffer.getByte() != getOpCode() ) throw new DOFMarshalException( "Invalid Op Code.", null );	// -- set op-code
    
  			if ( master != null && master instanceof DOFObjectID.Domain )
  				domain = (DOFObjectID.Domain) master; 
  			else
  				domain = DOFObjectID.DOMAIN_BROADCAST;  

  			// The ticket is parsed with a null master, unlike the KEK response, which passes
  			// master through.
  			ticket					= new OALSecurityTicket( context, null, buffer );  
			responseBlock			= new SecurityScopesResponseBlock( data, context, domain, buffer );
  		}
  
  
  		/**
  		 * Always 0x04, even when the request used 0x0B.
  		 */
  		public byte getOpCode() { return (byte) 0x04; }
  
  		public DOFObjectID.Domain getDomain() { return domain; }

	    public SecurityScopesResponseBlock getResponseBlock() { return responseBlock; }  

		public OALSecurityTicket getTicket() { return ticket; } 
	
		public void setTicket( OALSecurityTicket ticket ) { this.ticket = ticket; }
  
  		/**
  		 * Writes the block, then the ticket, then the op code; the ticket has to be set
  		 * beforehand.
  		 */
  		public void marshal ( 
						  DOFMarshalContext context, Object master,
						  DOFPacket buffer
  		)
  		throws DOFMarshalException
  		{
			responseBlock.marshal( context, master, buffer );    	
			ticket.marshal( context, master, buffer );    	
    		((BufferedPacket) buffer).putByte( getOpCode() );    	
  		}     
  	} 
  	
  	public static class
  	SecurityScopesResponseBlock implements Marshallable
  	{
	  /**
	   * Held in full units, 8 times the wire byte.
	   */
	  private final short duration;
	  private final OALSecurityScope securityScope;
	  private final OALSecurityScopeList  securityScopes;
	  private final byte[]			  A;
  	
		public SecurityScopesResponseBlock( short grantedDuration, OALSecurityScope g_securityScope, OALSecurityScopeList i_securityScopes )
  		{
  			this.duration				= grantedDuration;
  			this.securityScope			= g_securityScope;
  			this.securityScopes			= i_securityScopes;
  			this.A						= null;
  		}

		/**
		 * The scope list is decoded with a null domain alias, relative to the scope read just
		 * before it.
		 */
		public SecurityScopesResponseBlock( PacketData data, DOFMarshalContext context, Object master, BufferedPacket buffer )
  		throws DOFMarshalException
  		{
    		super();
			
			OALCore Core=data.opState.getCore();
			
			byte[]						packet			= buffer.readBuffer();
			int							offset			= buffer.getFrontBufferSize();
			
  			this.duration			= (short) ( buffer.getByte() * 8 ); 
  			this.securityScope		= Core.globalFactory.createSecurityScope( Core, null, context, null, buffer );
  			this.securityScopes	= new OALSecurityScopeList( Core, null,  context, securityScope,  buffer );

			int				a_length		= buffer.getFrontBufferSize() - offset;

			A								= Arrays.copyOfRange( packet, offset, offset + a_length );
			
  		}
  
  
  		public short getGrantedDuration() { return duration; }
  
  		public OALSecurityScope getSecurityScope() { return securityScope; }
    
		public OALSecurityScopeList getSecurityScopes() { return securityScopes; }  
  
		public byte[] getBytes() 
		{ 
			if ( A != null ) return A;			// -- already set, return buffer
			
			BufferedPacket buffer = new BufferedPacket();
			
			try { marshal( DOFMarshalContext.COMMAND, null, buffer ); }
			catch ( DOFErrorException ex ) { return null; }

			return buffer.readByteArray();
		}

		public void marshal ( 
						   DOFMarshalContext context, Object master,
						   DOFPacket buffer
  		)
  		throws DOFMarshalException
  		{
			BufferedPacket		b	= (BufferedPacket) buffer;
			
			if ( A != null ) { b.putByteArray( A ); return; }
			
			securityScopes.marshal( context, securityScope, buffer );
			securityScope.marshal( context, true, buffer );
			// A duration below 8 is still sent as 1, so 5 reads back as 8.
			b.putByte( Math.max( duration / 8, 1 ) );
  		}     
  	}   	


	/** Initialization Requests / Respones
	/*************************************/
  
  /** local-domain request block */
  public static class LocalDomainRequest
  {
	public byte[]						I;
	public int							i_offset;
	public int							i_length;
	public byte[]						A;
	public int							a_offset;
	public int							a_length;

	/**
	 * Selects the remote domain node and is the domain input when the remote ticket is checked.
	 */
	public DOFObjectID.Domain			remoteDomain;
	/**
	 * Names the local node and unlocks its secret, which keys the local ticket.
	 */
	public Identification				localCredentials;
	public KeyRequest					initiator;
	/**
	 * Holds the session key, which the remote secret decrypts, and the MAC checked against it.
	 */
	public OALSecurityTicket			remoteTicket;
	/**
	 * The A input of the remote ticket MAC check.
	 */
	public DOFObjectID.Authentication  relatedID;
	
  }
  
  /** local-domain respond block */
  public static class LocalDomainResponse
  {
	/**
	 * Filled by requestLocalDomain only after the remote ticket validates.
	 */
	public OALSecurityTicket			ticket;
	/**
	 * Also marshalled as a compressed long into A below.
	 */
	public int							remoteDomainIdentifier;
	public byte[]						A;
	public int							a_offset;
	public int							a_length;
  }
  
  /** remote-domain request block */
  public static class RemoteDomainRequest
  {
	public final byte[]				I;
	public final int					i_offset;
	public final int					i_length;	
	
	public final DOFObjectID.Domain    remoteDomainID;
	public final KeyRequest		    initiator;
	/**
	 * When true, the response also names this domain.
	 */
	public final boolean				isDiscover;	
	
	public RemoteDomainRequest( byte[] I, int i_offset, int i_length, DOFObjectID.Domain remoteDomain, KeyRequest initiator, boolean isDiscover )
	{
		this.I				= I;
		this.i_offset		= i_offset;
		this.i_length		= i_length;
		this.remoteDomainID	= remoteDomain;
		this.initiator		= initiator;
		this.isDiscover		= isDiscover;
	}
  }
  
  /** remote-domain respond block */
  public static class RemoteDomainResponse
  { 
	public final OALSecurityTicket 	ticket;	
	/**
	 * The local node's authentication ID, which is also the only content of A.
	 */
	public final DOFObjectID.Authentication	relatedID;
	public final byte[]				A;
	public final int					a_offset;
	public final int					a_length;
	public final boolean				isDiscover;
	/**
	 * Null unless the request was a discover request.
	 */
	public final DOFObjectID.Domain	discoveredDomain;
	
	public RemoteDomainResponse( OALSecurityTicket ticket, DOFObjectID.Authentication relatedID, byte[] A, int a_offset, int a_length, boolean isDiscover, DOFObjectID.Domain domain )
	{
		this.ticket				= ticket;
		this.relatedID			= relatedID;
		this.A					= A;
		this.a_offset			= a_offset;
		this.a_length			= a_length;
		this.isDiscover			= isDiscover;
		this.discoveredDomain	= domain;
	}
  }
  
  /** random request block */
  public static class RandomRequest
  { 
	/**
	 * Bytes and range MACed as I; a random ticket has no A.
	 */
	public final byte[]			  I;
	public final int                 i_offset;
	public final int                 i_length;
  
	public final KeyRequest		  auth;
    
	public RandomRequest( byte[] I, int i_offset, int i_length, KeyRequest auth )
	{
		this.I				= I;
		this.i_offset		= i_offset;
		this.i_length		= i_length;
		this.auth			= auth;
	}
  }
  
  /** random respond block */
  public static class RandomResponse
  { 
	/**
	 * Carries a fresh session key for the initiator, bound only to I.
	 */
	public final OALSecurityTicket 	ticket;
	
	public RandomResponse( OALSecurityTicket ticket )
	{
		this.ticket				= ticket;
	}
  }
  
  /** validate request block, credentials-provisioning. */
  public static class ValidateRequest
  {
	public final Identification identification;
	/**
	 * An 8-byte prefix followed by a 32-byte MAC of it; anything else fails validation.
	 */
	public final byte[]		VALID_A;         

	public ValidateRequest( Identification identification, byte[] VALID_A )
	{
		this.identification	= identification;
		this.VALID_A		= VALID_A;
	}
  }
  
  /** validate respond block, credentials-provisioning. */
  public static class ValidateResponse
  { 
	public final byte[]		VALID_B; 
	public final DOFObjectID.Source	sourceID;
	
	/**
	 * The ID is rewrapped as a Source ID.
	 */
	public ValidateResponse( byte[] VALID_B, DOFObjectID id )
	{
		this.VALID_B		= VALID_B;
		this.sourceID		= DOFObjectID.Source.create( id );
	}
  }
  
  /** session request block */
  public static class SessionRequest
  { 
	/**
	 * Capped at maxLifetimeGrant when granted.
	 */
	public short						duration;	
	public KeyRequest					initiator;
	public KeyRequest					responder;
	public byte[]						I;
	public int							i_offset;
	public int							i_length;
	public byte[]						R;
	public int							r_offset;
	public int							r_length;
	/**
	 * Passed to the storage lookup of both nodes.
	 */
	public byte[]						mode;
  }

  public static class SessionResponse
  { 
    public final OALSecurityTicket 	initiator;
    public final OALSecurityTicket 	responder; 
    
    /**
     * The grant in full units; A holds it in units of 8.
     */
    public final short					granted;
    public final OALSecurityScope		c_securityScope;
    public final OALSecurityScopeList  i_securityScopes, r_securityScopes;
	/**
	 * Salt bytes and range that both tickets MAC, holding both scope lists, the scope and the
	 * duration byte.
	 */
	public final byte[]			  	A;	
	public final int                 	a_offset;
	public final int                 	a_length; 
	
	public SessionResponse( OALSecurityTicket initiator, OALSecurityTicket responder, short granted, OALSecurityScope c_securityScope, OALSecurityScopeList i_securityScopes, OALSecurityScopeList r_securityScopes,  byte[] A,  int a_offset, int a_length )
	{
		this.initiator			= initiator;
		this.responder			= responder;
		this.granted			= granted; 
		this.c_securityScope	= c_securityScope; 
		this.i_securityScopes	= i_securityScopes; 
		this.r_securityScopes	= r_securityScopes; 
		this.A					= A; 
		this.a_offset			= a_offset; 
		this.a_length			= a_length;
	}
  }

  /** Recources **/

  public static class SourceIDGenerator
  {
    /**
     * Embedded in every issued ID; the constructor limits it to 0 to 63.
     */
    private final byte authServerID;
    private final SequenceMap map;

    public SourceIDGenerator( byte authServerID )
    {
      this.authServerID = authServerID;
      this.map = new SequenceMap();
    }

    /**
     * Takes a sequence and a time under one lock, so the two belong to the same second. When the
     * second's budget is used up, it sleeps 10 ms and retries until the second changes.
     */
    public DOFObjectID.Source getSourceID( int sourceIdentifier )
    {
      short sequence;
      long time;

      do
      {
        synchronized ( map.monitor )
        {
          map.update();
          sequence = map.getSequence( sourceIdentifier );
          time = map.getTime();
        }

        // An interrupt is swallowed and the loop simply retries.
        if ( sequence<0 ) try { Thread.sleep( 10 ); } catch ( InterruptedException ex ) {}
      }
      while ( sequence<0 );

      return DOFUtil.createAsAssignedOID( sourceIdentifier, authServerID, sequence, time );
    }

    private static class SequenceMap
    {
      /**
       * The current second, as whole seconds since the epoch; a change resets all counters.
       */
      private long time = 0;
      /**
       * Count of IDs issued per source identifier within the current second.
       */
      private final Map<Integer, Integer> sequences = new HashMap<Integer, Integer>();
      private final Object monitor = new Object();

      SequenceMap()
      {
        super();
      }

      long getTime()
      {
        synchronized ( monitor ) { return time; }
      }

      /**
       * Clears all counters when the second has changed and reports whether it did.
       */
      boolean update()
      {
        synchronized ( monitor )
        {
          long current = System.currentTimeMillis() / 1000;

          if ( current!=time ) { time = current; sequences.clear(); return true; }
          else return false;
        }
      }

      /**
       * Returns the next sequence, 0 to 1023, and increments the counter even once it is past the
       * limit. For example, the 1025th call in a second sees 1024 and returns -1.
       */
      short getSequence( int identifier )
      {
        synchronized( monitor )
        {
          if ( !sequences.containsKey( identifier ) ) sequences.put( identifier, 0 );

          int current = sequences.get( identifier );

          sequences.put( identifier, current + 1 );

          if ( current>0x03FF ) return -1; // will fail, because sequence number increments >1023 in one second => wait to get max 1023 next second
          else return (short) current;
        }
      }
    }
  } // end static class

  // -- convert [ scopeID : permissions ] to [ permission : scopeIDs ]
  private static Map<DOFPermission, List<Integer>> convert( Map<Integer, DOFPermissionSet> permissionSet )
  {
	// Inverts the map. For example, {3:{p1,p2}, 5:{p1}} gives {p1:[3,5], p2:[3]}.
	Map<DOFPermission, List<Integer>>	result	= new HashMap<DOFPermission, List<Integer>>();

	for ( Map.Entry<Integer, DOFPermissionSet> e : permissionSet.entrySet() )
		for ( DOFPermission p : e.getValue().getPermissions() )
		{
			if ( !result.containsKey( p ) )
				result.put( p, new ArrayList<Integer>() );

			// A scope ID appears at most once per permission.
			if ( !result.get( p ).contains( e.getKey() ) )
				result.get( p ).add( e.getKey() );
		}

	return result;
  }
}
