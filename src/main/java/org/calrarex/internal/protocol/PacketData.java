package org.calrarex.internal.protocol;

import org.calrarex.internal.core.DirectedSharedConnection;
import org.calrarex.internal.core.OALBridge;
import org.calrarex.internal.core.OALChannel;
import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALNode;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALSecurityScope;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.core.OperationSource;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.core.SharedServer;
import org.calrarex.internal.protocol.enp.ENP;
import org.calrarex.internal.protocol.epp.EPP;
import org.calrarex.internal.protocol.epp.EPPSendListener;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFRequest;
import org.calrarex.oal.DOFServer;
import org.calrarex.oal.security.DOFPermission;

/**
 * 
 * This is the object used throughout the protocol stack to track which
 * connection the packet is being sent over and the operation that it is
 * associated with.
 * 
 */
public class PacketData implements OperationSource
{
	public BufferedPacket raw; 
	
	private OALNode node;
	public DOFRequest.Type requestType;
	
	public boolean isStream;
	
	public byte enpVersion = -1;
	public ENP enp;
	
	public byte eppVersion = -1;
	public EPP epp;
	
	public OALSecurityScope scope;
	public OALSecurityScope remoteScope;
	
	public OALOperation.State opState;
	
	public int ssid = -1;
	
	/**
	 * The class of the operation that the packet is associated with
	 */
	public Class opClass;

	public Object ism_state;

	public Object osm_state;

	/**
	 * Information required to complete sealing of the packet
	 */
	public Object securityModeSealInfo;

	public OALSecurityScope pointScope;
	
	public Object pointContext;
	
	public SecurityModeLayer pointMode;

	/**
	 * Security header flags; always zero.
	 */
	public final int security_header_flags = 0;
	

	/**
	 * The version of the application associated with the packet
	 */
	public short appVersion = -1;

	/**
	 * Flag which indicates the packet is being sent over the transport as a
	 * unicast packet
	 */
	private boolean transportUnicast = false;
	
	/**
	 * Flag which indicates that the behavioral part of sending out a unicast message 
	 * has already occurred and it doesn't need to occur again 
	 */	
	private boolean unicastBehaviorMarked = false;

	private boolean denyPacketReplayProtectionIfSecureUnicastSend = false;
	
	/**
	 * Contains the id of the secure marking once the unicast operation is marked secure
	 */
	private int secureMarkingID = -1;	

	public boolean ifProperPlaceSecurityModeInfo = false;	
	
	/**
	 * Runnable which is called to perform a task after the sending of the PacketData is complete
	 */
	private volatile Runnable postSendRunnable = null;

	public ConnectionStack receiving_stack;


	/**
	 * Notified about a completed or failed send
	 */
	public EPPSendListener sendListener;

	/**
	 * Cached directed shared connection created by getOperationProcessor
	 */
	private volatile DirectedSharedConnection directedSharedConnectionCache = null;

	/*
	 * ===========================================
	 * Constructors
	 * ===========================================
	 */
	public PacketData(PacketData p, DOFAddress a)
	{
		// Copies the operation state and packet bytes, and targets address a on the same channel.
		// Of the other fields only appVersion, opClass and securityModeSealInfo carry over. enp,
		// epp, scopes and the send listener start at their defaults.
		this(new OALOperation.State(p.opState), new BufferedPacket(p.raw),
				 new OALNode(p.getNode().getChannel(), a), p.requestType);
		this.appVersion = p.appVersion;
		this.opClass = p.opClass;
		this.securityModeSealInfo = p.securityModeSealInfo;
	}

	/**
	 * raw starts as an empty buffer and node stays unset, so methods that read the node need
	 * setNode first.
	 */
	public PacketData(OALOperation.State state)
	{
		this.opState = state;
		this.raw = new BufferedPacket();
	}
	
	/**
	 * Like the state constructor, this leaves node unset.
	 */
	public PacketData(OALCore core, OALOperation.State.Type opType)
	{
		opState = new OALOperation.State(core, opType);
		this.raw = new BufferedPacket();
	}
	
	/**
	 * node must have a channel or a server. isStream comes from the channel's connection type,
	 * else from the server type.
	 */
	public PacketData(OALOperation.State state, BufferedPacket bytes,
			OALNode node, DOFRequest.Type t)
	{
		this.raw = bytes;
		this.setNode(node);
		this.requestType = t;
		this.opState = state;
		if (node.getChannel() != null)
			this.isStream = node.getChannel().getConfig().getConnectionType() ==
			DOFConnection.Type.STREAM;
		else
		{
			this.isStream = node.getServer().getConfig().getServerType() ==
			DOFServer.Type.STREAM;
		}
	}
	
	/*
	 * ===========================================
	 * Methods
	 * ===========================================
	 */
	/**
	 * Create a response PacketData using the information retrieved from the original PacketData
	 * and a BufferedPacket which has already been marshaled so that it can be sent
	 * @param core
	 * @param bp
	 * @return the response PacketData
	 */
	public PacketData createResponse(OALCore core, BufferedPacket bp)
	{
		// Responses always go UNICAST back over the requesting node and reuse its protocol
		// versions, receiving stack and operation class.
		PacketData packetData = new PacketData(null, bp, this.getNode(),
				DOFRequest.Type.UNICAST);
		packetData.enpVersion = this.enpVersion;
		packetData.enp = this.enp;
		packetData.eppVersion = this.eppVersion;
		packetData.epp = this.epp;
		packetData.appVersion = this.appVersion;
		packetData.receiving_stack = this.receiving_stack;
		packetData.opClass = this.opClass;
		// The operation ID is reversed so the reply pairs with the request. With no state or no
		// ID, null is passed on.
		OperationID opID = null;
		if ((opState != null) && (opState.getOperationID() != null))
			opID = opState.getOperationID().createReverse();
		// The null state given to the constructor is replaced here by one built from this request.
		packetData.opState = new OALOperation.State(core, this, opID);
		return packetData;
	}
	
	/**
	 * Same as createResponse(core, bp), but the new state also carries the required security rs.
	 */
	public PacketData createResponse(OALCore core, BufferedPacket bp, OALOperation.State.RequiredSecurity rs)
	{
		PacketData packetData = new PacketData(null, bp, this.getNode(),
				DOFRequest.Type.UNICAST);
		packetData.enpVersion = this.enpVersion;
		packetData.enp = this.enp;
		packetData.eppVersion = this.eppVersion;
		packetData.epp = this.epp;
		packetData.appVersion = this.appVersion;
		packetData.receiving_stack = this.receiving_stack;
		packetData.opClass = this.opClass;
		OperationID opID = null;
		if ((opState != null) && (opState.getOperationID() != null))
			opID = opState.getOperationID().createReverse();
		packetData.opState = new OALOperation.State(core, this, opID, rs);
		return packetData;
	}

	/*
	 * ===========================================
	 * OperationSource methods
	 * ===========================================
	 */
	@Override
	public void sendResponse(OALOperation op)
	{
		// A cancelled operation sends nothing.
		if (op.isCancelled())
			return;
		try
		{
			// Locked on this because raw is replaced and the directed connection cache may be
			// filled.
			synchronized (this)
			{
				if (this.getOperationProcessor() != null)
					this.getOperationProcessor().process(op);
				else if (this.getNode().getServer() != null)
				{
					// A fresh buffer keeps the request bytes out of the marshaled response.
					// Afterwards raw holds the response.
					this.raw = new BufferedPacket();
					op.marshal(DOFMarshalContext.RESPONSE, null, this.raw);

					this.getNode().getServer().getStack().sendApp(
						this.createResponse(opState.getCore(), this.raw));
				}
			}
		}
		catch (Exception e)
		{
			// failures while sending the response are ignored
		}
	}

	@Override
	public OALSecurityScope getInboundScope(DOFPermission p)
	{
		OALBridge b = this.getBridge();
		ConnectionStack s = this.getStack();

		OALSecurityScope scope = b.getScope(p);

		if (s == null)
			return scope;

		AuthenticationLayer al = s.getAuthenticationLayer();

		// Without a pass-through bridge, a null bridge scope yields null. A scope with IDs is
		// narrowed by the authentication layer for the operation's key period. Otherwise the
		// bridge scope stands.
		if (!b.isPassThrough())
		{
			if (scope == null)
				return null;
			else if (scope.hasIDs() && (al != null))
				return al.getInboundScope(opState.getKeyPeriod(), p);
			else
				return scope;
		}
		else
		{
			// Pass-through bridges defer to the authentication layer whenever there is one.
			if (al == null)
				return scope;
			else
				return al.getInboundScope(p);
		}
	}

	@Override
	public DOFObjectID.Source getInboundSourceID()
	{
		OALBridge b = this.getBridge();
		ConnectionStack s = this.getStack();
		AuthenticationLayer al = s.getAuthenticationLayer();
		// Priority: the ID of a non-pass-through bridge, then the stack's secure ID when
		// authenticated, then the core's ID.
		if ((b != null) && !b.isPassThrough())
			return b.getSourceID();
		else if (al != null)
			return s.getSecureSID();
		else
			return opState.getCore().getSourceID();
	}

	@Override
	public boolean equals(Object o)
	{
		// Equality means the same operation source as decided by isSameAs, not field equality.
		if (!(o instanceof OperationSource))
			return false;
		return this.isSameAs((OperationSource) o);
	}

	@Override
	public int hashCode()
	{
		// Requires node to be set.
		return this.node.getAddress().hashCode();
	}

	public ConnectionStack getStack()
	{
		// The channel's stack takes precedence over the server's. Null when the node has neither.
		if (this.getNode().getChannel() != null)
			return this.getNode().getChannel().getStack();
		else if (this.getNode().getServer() != null)
			return this.getNode().getServer().getStack();
		else
			return null;
	}

	private OALBridge getBridge()
	{
		ConnectionStack s = this.getStack();
		if (s == null)
			return null;
		return s.bridge;
	}

	@Override
	public boolean isSameAs(OperationProcessor p)
	{
		// Matches the exact processor first, including a cached directed connection.
		if (this.getOperationProcessor() == p)
			return true;

		// Being the node's channel is enough, except for HUB connections, which never match here.
		if (p == this.getNode().getChannel())
		{
			if ((this.getNode().getChannel() == null)
					|| (this.getNode().getChannel().getConfig()
							.getConnectionType() != DOFConnection.Type.HUB))
				return true;
			else
				return false;
		}

		// Other channels decide the match themselves.
		if (p instanceof OALChannel)
			return ((OALChannel) p).isSameAs(this);
		return false;
	}

	@Override
	public boolean isSameAs(OperationSource os)
	{
		if (os == this)
			return true;
		return this.isSameAs(os.getOperationProcessor());
	}

	@Override
	public boolean isBetter(OperationSource os)
	{
		// first check that it is actually a PacketData
		if (os.getClass() != PacketData.class)
			return false;

		// First rule that applies: a missing or destroyed own stack loses, a missing or destroyed
		// other stack wins, and streaming beats non-streaming. After that the lower sequence wins.
		ConnectionStack myConnection = this.getStack();
		if ((myConnection == null) || myConnection.isDestroyed())
			return false;

		PacketData otherPD = (PacketData) os;
		ConnectionStack otherConnection = otherPD.getStack();
		if ((otherConnection == null) || otherConnection.isDestroyed())
			return true;

		if (myConnection.isStreaming && !otherConnection.isStreaming)
			return true;
		if (otherConnection.isStreaming && !myConnection.isStreaming)
			return false;

		// a missing operation state counts as sequence 255
		int mySeq;
		if (this.opState == null)
		{
			mySeq = 255;
		}
		else
		{
			mySeq = this.opState.getSequence();
		}

		int otherSeq;
		if (otherPD.opState == null)
		{
			otherSeq = 255;
		}
		else
		{
			otherSeq = otherPD.opState.getSequence();
		}

		// Example: own sequence 3 against a source with no state (255) gives true. Equal sequences
		// give false for both sides.
		boolean myBetterBySeq =  mySeq < otherSeq;

		// if both are streams, then we have to go by sequence number
		if (myConnection.isStreaming && otherConnection.isStreaming)
		{
			return myBetterBySeq;
		}

		// either shared connection may be missing
		if ((myConnection.sharedConnection == null)
				|| (otherConnection.sharedConnection == null))
			return myBetterBySeq;
		
		// get the connection types
		DOFConnection.Type myConnType = myConnection.sharedConnection
				.getConfig().getConnectionType();
		DOFConnection.Type otherConnType = otherConnection.sharedConnection
				.getConfig().getConnectionType();

		// if the other packet is over a stateless datagram connection and this one isn't, then I'm better
		if ((otherConnType == DOFConnection.Type.DATAGRAM_STATELESS)
				&& (myConnType != DOFConnection.Type.DATAGRAM_STATELESS))
			return true;
		else if ((myConnType == DOFConnection.Type.DATAGRAM_STATELESS)
				&& (otherConnType != DOFConnection.Type.DATAGRAM_STATELESS))
			return false;
		else
			return myBetterBySeq;
	}

	@Override
	public boolean isCompatible(OALSecurityScope scope)
	{
		return this.getOperationProcessor().isCompatible(scope);
	}

	@Override
	public OperationProcessor getOperationProcessor()
	{
		OALChannel ch = this.getNode().getChannel();

		// A cached connection skips the channel checks. setNode clears it.
		if (this.directedSharedConnectionCache != null)
			return this.directedSharedConnectionCache;

		// if the channel is directed specifically to a node, then it is used directly
		if ((ch != null) && !ch.isDirected())
		{
			// otherwise a directed shared connection is created and cached for
			// this packet, unless the channel is a SharedServer.Connection
			if (!(ch instanceof SharedServer.Connection))
			{
				// Cached on this packet and registered with the shared connection as its
				// point-directed connection.
				this.directedSharedConnectionCache = new DirectedSharedConnection(
						(SharedConnection) ch, this.getNode());
				((SharedConnection) ch)
						.setPointDirectedConnection(this.directedSharedConnectionCache);
				return this.directedSharedConnectionCache;
			}
			else
			{
				// get the actual shared connection
				SharedConnection sharedConnection = ch.getStack().getActualSharedConnection();

				// Only a non-unicast shared connection gets wrapped. A unicast one falls through,
				// and the channel itself is returned.
				if (sharedConnection.getConfig().getAddress().getAddressType() != DOFAddress.Type.UNICAST)
				{
					this.directedSharedConnectionCache = new DirectedSharedConnection(
							sharedConnection, this
									.getNode());
					return this.directedSharedConnectionCache;
				}
			}
		}

		return ch;
	}
	
	
	
	public void setTransportUnicast(boolean isUnicast)
	{
		this.transportUnicast = isUnicast;
	}
	
	public boolean isTransportUnicast()
	{
		return this.transportUnicast;
	}
	
	
	public void setDenyPacketReplayProtectionIfSecureUnicastSend(boolean denyReplay)
	{
		this.denyPacketReplayProtectionIfSecureUnicastSend = denyReplay;
	}
	
	public boolean getDenyPacketReplayProtectionIfSecureUnicastSend()
	{
		return this.denyPacketReplayProtectionIfSecureUnicastSend;
	}
	
	public void setSecureMarkingID(int smid)
	{
		this.secureMarkingID = smid;
	}

	public int getSecureMarkingID()
	{
		return this.secureMarkingID;
	}	
	
	public void setUnicastBehaviorMarked(boolean marked)
	{
		this.unicastBehaviorMarked = marked;
	}
	
	public boolean getUnicastBehaviorMarked()
	{
		return this.unicastBehaviorMarked;
	}
	
	public void setPostSendRunnable(Runnable r)
	{
		this.postSendRunnable = r;
	}

	public Runnable getPostSendRunnable()
	{
		return this.postSendRunnable;
	}

	public OALNode getNode()
	{
		return node;
	}

	public void setNode(OALNode n)
	{
		this.node = n;
		// The cache depends on the node, so it is dropped whenever the node changes.
		this.directedSharedConnectionCache = null;
	}

	@Override
	public String getName()
	{
		// Gives "<core name>'PacketData", or "?'PacketData" when no node or no channel is set.
		return (this.getNode() != null && this.getNode().getChannel() != null ? this.getNode().getChannel().getCore()
				.getName() : "?")
				+ "'" + "PacketData";
	}

	@Override
	public String toString()
	{
		return "PacketData{appVersion=" + appVersion + ", enpVersion=" + enpVersion
				+ ", eppVersion=" + eppVersion + ", isStream=" + isStream
				+ ", opClass=" + opClass + ", raw=" + raw + '}';
	}
}
