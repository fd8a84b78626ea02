/*
 * Implements the ENP layer, which frames outgoing packets with a version byte plus optional length
 * and port fields, and on receipt checks and strips that header before passing the rest to the
 * next layer through the stack's recvEpp. init must run first: it binds the stack and, for stacks
 * with a shared connection, creates the version lock that recv and send consult. Version 0 packets
 * on datagram stacks carry version discovery. Unicast probes get a direct reply, while multicast
 * probes schedule delayed announcements kept in a static per-server map that run fires and clears.
 */
package org.calrarex.internal.protocol.enp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALNode;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.Resource;
import org.calrarex.internal.core.SharedConnection;
import org.calrarex.internal.core.SharedServer;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.DefaultTransportManager;
import org.calrarex.internal.protocol.EPSException;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.internal.util.ScheduledTask;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFConnection;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFRequest;
import org.calrarex.transport.Transport;

public final class DefaultENP implements ENP
{
	// Version management
	public static final int VERSION_0 = 0;
	public static final int VERSION_1 = 1;
	
	// definitions
	private static final int	RESERVED_FLAGS_MASK	= 0xf0;
	/**
	 * Bits in the flags byte announcing a compressed source or destination port field after the
	 * length bytes.
	 */
	private static final int	SRC_PORT_MASK		= 0x4;
	private static final int	DST_PORT_MASK		= 0x8;
	public static final int		LENGTH_MASK			= 0x3;		// low order 2-bits
	public static final int		ENP_INVALID_PORT	= -1;
	/**
	 * Smallest version 1 packet recv accepts: the version byte plus at least one more byte.
	 */
	private static final int	MIN_LEN				= 2;
	
	public static final int		FLAG_LEN			= 1;
	/**
	 * Up to three length bytes, matching the 0xFFFFFF payload ceiling checked in send.
	 */
	public static final int		MAX_LENGTH_LEN		= 3;
	
	/**
	 * Holds the ENP version a shared connection is locked to; -1 means not yet locked, and only
	 * the first setLockedToVersion call records a value.
	 */
	private static class State {
		private final Object monitor = new Object();
		private int version = -1;

		int getLockedToVersion()
		{
			int returnValue;
			synchronized (monitor)
			{
				returnValue = version;
			}
			return returnValue;
		}
		void setLockedToVersion(int version)
		{
			synchronized (monitor)
			{
				if (this.version == -1)
				{
					this.version = version;
				}
			}
		}
	}
	
	private ConnectionStack stack;
	
	/**
	 * Null when the stack has no shared connection; then no version lock applies and send takes
	 * the version from each packet.
	 */
	private State state;
	
	private final Object initMonitor = new Object();
	private boolean isInited = false;
	
	/**
	 * Only the first call takes effect; later calls return at once, so the stack and state are set
	 * a single time.
	 */
	public void init(ConnectionStack stack) throws EPSException
	{
		synchronized (initMonitor)
		{
			if (isInited)
			{
				return;
			}
			isInited = true;
		}
		
		// Cache connection fields
		this.stack = stack;
		if (stack.sharedConnection != null)
		{
			state = new State();
		}
	}
	
	public void destroy()
	{
		// The map is static, so only the entry of the server this stack belongs to is removed.
		synchronized (pendingVersionAnnouncements)
		{
			if (stack != null && stack.sharedServer != null && stack.sharedServer.getStack() == stack)
				pendingVersionAnnouncements.remove(stack.sharedServer);
		}
	}
	
	public void recv(PacketData data) throws EPSException
	{
		// The low seven bits of the first byte select the ENP version; the high bit is the
		// extended-flags marker checked in check_flags.
		final byte v = (byte)(0x7F & data.raw.readByte(0));
		
		// Switch protocol version (if applicable)
		if (state != null)
		{
			// Once locked, every received packet must carry the locked version.
			if (state.getLockedToVersion() >= 0 && v != state.getLockedToVersion())
			{
				throw new EPSException("ENP lockedToVersion mismatch.");
			}
		}
		
		if (DOF.Log.isLogTrace())
		{
			DOF.Log.message("ENP", DOF.Log.Level.TRACE, "Received " + data);
		}
		
		data.enpVersion = v;
		data.enp = this;
		
		// Versions other than 0 and 1 match no case, and the packet is dropped without error.
		switch (data.enpVersion)
		{
			case VERSION_0:
				// VERSION_0 management on datagram connections
				if (stack.isDatagram)
				{
					processVersionZero(data);
				}
				// Version discovery is not allowed on non-datagram connections
				else
				{
					throw new EPSException("ENP discovery on non-datagram or non-server");
				}
				break;
			case VERSION_1:
				
				synchronized (pendingVersionAnnouncements)
				{
					// A unicast version 1 packet removes that version from every pending
					// announcement, so later announcements leave it out.
					if (data.requestType == DOFRequest.Type.UNICAST && pendingVersionAnnouncements.size() > 0)
					{
						for (VersionAnnouncement v_a : pendingVersionAnnouncements.values())
						{
							v_a.remove(v);
						}
					}
				}
				
				if (data.raw.length() < MIN_LEN)
				{ throw new EPSException(Resource.NLP + " - " + Resource.InvalidPacket + ". "
						+ Resource.LessMinLength + "."); }
				
				
				switch (v)
				{
					case 0x30:
					case 0x31:
					{ throw new EPSException(Resource.NLP + " - " + Resource.UnsupportedVersion + "."); }
				}
				
				// check_flags strips the ENP header, so byte 0 then belongs to the next layer.
				check_flags(data);
				// The stack comes from the packet's channel rather than the field, since
				// check_flags may have re-targeted the node to another connection.
				ConnectionStack stack = data.getNode().getChannel()
						.getStack();
				if (data.raw.length() == 0)
					throw new EPSException(Resource.NLP + " - " + Resource.InvalidPacket + ".");
				// Do not check raw.length of next layer, it is the responsibility
				// of the next layer to do so.
				final byte next = (byte)(0x7F & data.raw.readByte(0));
				stack.recvEpp(next, data);
				break;
		}
	}
	
	// VERSION_0 management
	private static final Map<SharedServer, VersionAnnouncement> pendingVersionAnnouncements = new HashMap<SharedServer, VersionAnnouncement>();
	
	/**
	 * Pending announcement of this host's ENP versions to one server's multicast group;
	 * processVersionZero sets nextRunTS to now plus a random delay of 0 to 999 ms.
	 */
	private class VersionAnnouncement implements ScheduledTask
	{
		private final SharedServer		sharedServer;
		private final long				nextRunTS;
		private final List<Byte>	knownVersionSet;
		
		VersionAnnouncement(SharedServer s, long nextRunTS)
		{
			this.sharedServer = s;
			this.knownVersionSet = sharedServer.getStack().factory.getENPVersions();
			this.nextRunTS = nextRunTS;
		}
		
		/**
		 * Restores the full version list when a new multicast probe arrives for the same server.
		 */
		void reset()
		{
			knownVersionSet.clear();
			knownVersionSet.addAll(sharedServer.getStack().factory.getENPVersions());
		}
		
		void remove(byte v)
		{
			knownVersionSet.remove(Byte.valueOf(v));
		}
		
		public SharedServer getServer()
		{
			return sharedServer;
		}
		
		public final boolean isComplete()
		{
			return true;
		}
		
		public final long getNextTime()
		{
			return nextRunTS;
		}
		
		/**
		 * Builds a version 0 packet listing the remaining versions and multicasts it to the
		 * server's address. An empty list means others announced them all, so nothing is sent.
		 * Exceptions are logged, not thrown, so run goes on with other entries.
		 */
		public void runTask(Object ctx)
		{
			try
			{
				if (knownVersionSet.isEmpty()) return;
				BufferedPacket b = new BufferedPacket();
				// Versions are written from last index to first, followed by the 0 byte that marks
				// the packet as ENP version 0.
				for (int i = knownVersionSet.size() - 1; i >= 0; --i)
				{
					b.putByte(knownVersionSet.get(i).byteValue());
				}
				// Add version 0
				b.putByte((byte)0x0);
		
				PacketData data = new PacketData(stack.core, OALOperation.State.Type.COMMAND);
				data.setNode(OALNode.createOALNodeWithServer(sharedServer, sharedServer.getConfig().getAddress()));
				data.requestType = DOFRequest.Type.MULTICAST;
				data.raw = b;
				sharedServer.getStack().tm.send(data);
			}
			catch (Exception e)
			{
				if (DOF.Log.isLogWarn())
				{
					DOF.Log.message("ENP", DOF.Log.Level.WARN, "runTask() Exception: '" + e, e);
				}
			}
		}
	}
	
	/**
	 * A packet of only the version byte is a probe; a longer packet carries a list of versions.
	 */
	private void processVersionZero(PacketData data)
	{
		if (data.raw.length() == FLAG_LEN)
		{
			// Unicast probe: reply directly with a one-byte list naming VERSION_1; send errors are
			// only logged.
			if (data.requestType == DOFRequest.Type.UNICAST)
			{
				BufferedPacket b = new BufferedPacket(1, 1);
				b.putByte((byte) VERSION_1);
				PacketData d = data.createResponse(stack.core, b);
				try
				{
					classedSend(d);
				}
				catch (Exception e)
				{
					if (DOF.Log.isLogWarn())
					{
						DOF.Log.message("ENP", DOF.Log.Level.WARN, "processVersionZero() send error: " + e, e);
					}
				}
			}
			else
			{
				// Multicast probe: schedule one announcement per server, or restart the list of an
				// already pending one instead of adding a second.
				final SharedServer s = data.getNode().getServer();
				synchronized (pendingVersionAnnouncements)
				{
					// If marked as already in process
					if (pendingVersionAnnouncements.containsKey(s))
					{
						pendingVersionAnnouncements.get(s).reset();
					}
					else
					{
						pendingVersionAnnouncements.put(s, new VersionAnnouncement(s, OALCore.currentTimeMillis()
								+ EncryptionUtil.getRandom().nextInt(1000)));
					}
				}
			}
		}
		else if (data.requestType == DOFRequest.Type.UNICAST)
		{
			// Only an outbound datagram stack that has not negotiated yet takes a unicast list as
			// the answer to its probe; other stacks ignore it.
			if (stack.isDatagram && stack.isOutbound && !stack.state.isVersionNegotiated)
			{
				data.raw.removeFromFront(FLAG_LEN);
				
				// Trying the different versions supported in order
				while (data.raw.length() > 0)
				{
					Byte version = Byte.valueOf((byte) data.raw.getByte());
					try
					{
						stack.lockEnp(version);
						stack.sendDatagramVersionDiscovery();
						return;
					}
					catch (EPSException e)
					{
						// ignore
					}
				}
				// No listed version could be locked, so the connection is terminated with error
				// code 261.
				stack.sharedConnection.terminate(new DOFErrorException(261, "Failure to negotiate ENP."));
			}
		}
		else
		{
			// Multicast list from another host: the versions it announced are removed from the
			// pending announcement for that server, so they are not multicast twice.
			final SharedServer s = data.getNode().getServer();

			synchronized (pendingVersionAnnouncements)
			{
				if (pendingVersionAnnouncements.containsKey(s))
				{
					VersionAnnouncement v_a = pendingVersionAnnouncements.get(s);
					data.raw.removeFromFront(FLAG_LEN);
					// Drop the versions already announced by others, up to version 0
					while (data.raw.length() != 0)
					{
						byte nextByte = (byte) data.raw.readByte(0);
						if (nextByte == (byte) 0x0) { break; }
						v_a.remove((byte) data.raw.getByte());
					}
				}
			}
		}
	}
	
	/**
	 * Versions this class supports, only VERSION_1, as a new list on each call.
	 */
	public static List<Byte> getVersions()
	{
		List<Byte> v = new ArrayList<Byte>(1);
		v.add(Byte.valueOf((byte)VERSION_1));
		return v;
	}
	
	/**
	 * Locks the shared connection's version; any value other than VERSION_1 throws, and without
	 * state the call does nothing.
	 */
	public void setVersion(byte version) throws EPSException
	{
		// No-op without a shared connection
		if (state == null) { return; }
		
		if (version == (byte) VERSION_1)
		{
			// Nothing to do...
		}
		else
		{
			throw new EPSException(Resource.NLP + " - " + Resource.UnsupportedVersion + ".");
		}
		state.setLockedToVersion(version);
	}
	
	/**
	 * Fires every announcement whose time has passed while holding the map lock, then removes
	 * them. Removal is deferred because changing a HashMap while iterating its values throws
	 * ConcurrentModificationException.
	 */
	public void run()
	{
		long currentTimeMillis = System.currentTimeMillis();
		synchronized (pendingVersionAnnouncements)
		{
			if (!pendingVersionAnnouncements.isEmpty())
			{
				List<SharedServer> toRemove = new ArrayList<SharedServer>();
				if (!pendingVersionAnnouncements.isEmpty())
				{
					for (VersionAnnouncement v_a : pendingVersionAnnouncements.values())
					{
						if (currentTimeMillis >= v_a.getNextTime())
						{
							v_a.runTask(null);
							toRemove.add(v_a.getServer());
						}
					}
				}
				// doing cleanup
				for (SharedServer s : toRemove)
				{
					pendingVersionAnnouncements.remove(s);
				}
			}
		}
	}
	
	/**
	 * Marks the packet's opClass with this class before sending; used for the discovery reply.
	 */
	private void classedSend(PacketData data) throws EPSException
	{
		data.opClass = getClass();
		send(data);
	}
	
	public void send(PacketData data) throws EPSException
	{
		// The locked version overrides the packet's own; if neither is set (-1), VERSION_1 is
		// used.
		byte v = data.enpVersion; // used on multicast/datagram connections
		if (state != null)
		{
			v = (byte) state.getLockedToVersion();
		}
		if (v == (byte) -1) v = (byte) VERSION_1;
		switch (v)
		{
			// Version 0 packets get only a single zero version byte.
			case VERSION_0:
				data.raw.putByte(0x0);
				break;
			case VERSION_1:
				// ENP V(1)
				
				final int bytesLength = data.raw.length();
				
				if (data.raw == null || bytesLength > 0xFFFFFF)
				{ throw new EPSException(Resource.NLP + " - " + Resource.InvalidPacket + "."); }
				
				{
					DOFConnection.Config config = stack.sharedConnection != null
											? stack.sharedConnection.getConfig()
											: data.getNode().getChannel().getConfig();
					Transport transport = ((DefaultTransportManager)stack.core.getTransportManager()).getTransport(config.getAddress().getTransport());
					int min = transport.getMinSize(config.getConnectionType());
					int max = transport.getMaxSize(config.getConnectionType());
					byte[] localBuffer = new byte[11];
					
					localBuffer[0] = 0x01; // version 1
					short index = 0;
					// Non-streaming packets already large enough for the transport minimum need no
					// length. E.g. with min 8, a 20-byte payload gives the one-byte header 0x01.
					// Streams always carry the length, which check_flags requires.
					if (!stack.isStreaming && (bytesLength + 1) >= min)
					{
						// Packet already meets the transport minimum size, no length field needed
						index++;
					}
					else
					{
						// Fewest bytes that hold the payload length. E.g. 300 bytes (0x012C) gives
						// lengthLen 2, header 0x81 0x02 0x01 0x2C, and index 4.
						int lengthLen = bytesLength > 0x0000FFFF ? 3 : (bytesLength > 0xFF ? 2 : 1);
						localBuffer[0] |= 0x80; // Set = 1, more processing follows
						localBuffer[1] = (byte) lengthLen; // length length
						switch (lengthLen)
						{
							case 1:
								localBuffer[2] = (byte) bytesLength;
								break;
							case 2:
								localBuffer[2] = (byte) (bytesLength >> 8);
								localBuffer[3] = (byte) bytesLength;
								break;
							case 3:
								localBuffer[2] = (byte) (bytesLength >> 16);
								localBuffer[3] = (byte) (bytesLength >> 8);
								localBuffer[4] = (byte) bytesLength;
								break;
						}
						index += (2 + lengthLen);
					}
					
					// Port fields need the flags byte, so a one-byte header is first widened to
					// the version byte plus an empty flags byte.
					if (stack.sharedConnection != null && stack.sharedConnection.getENPPort() != ENP_INVALID_PORT)
					{
						if (index == 1)
						{
							// Switch to the extended flags form
							localBuffer[0] |= 0x80;
							localBuffer[1] = 0x00;
							index = 2;
						}
						localBuffer[1] |= SRC_PORT_MASK;
						
						BufferedPacket packet = new BufferedPacket();
						// The compressed port bytes are joined with the header built so far into a
						// new localBuffer; a port encoding outside 1 to 3 bytes is rejected.
						packet.putCompressed3Byte(stack.sharedConnection.getENPPort());
						
						int len = packet.length();
						packet.putByteArray(localBuffer, 0, (short) index);
						
						if (len == 0 || len > 3)
						{ throw new EPSException(Resource.NLP + " - " + Resource.InvalidPacket
								+ ". Greater than maximum length."); }
						localBuffer = packet.readByteArray();
						index += len;
					}
					
					// The destination port comes from the stack and is handled like the source
					// port, but flagged with DST_PORT_MASK.
					int port = stack.getEnpPort();
					if (port != ENP_INVALID_PORT)
					{
						if (index == 1)
						{
							// Switch to the extended flags form
							localBuffer[0] |= 0x80;
							localBuffer[1] = 0x00;
							index = 2;
						}
						localBuffer[1] |= DST_PORT_MASK;
						
						BufferedPacket packet = new BufferedPacket();
						packet.putCompressed3Byte(port);
						
						int len = packet.length();
						packet.putByteArray(localBuffer, 0, (short) index);
						
						if (len == 0 || len > 3)
						{ throw new EPSException(Resource.NLP + " - " + Resource.InvalidPacket
								+ ". Greater than maximum length."); }
						localBuffer = packet.readByteArray();
						index += len;
					}

					// Payload plus header must fit the transport's maximum for this connection
					// type.
					if (bytesLength + index > max)
					{
						if (DOF.Log.isLogError())
						{
							DOF.Log.message(DOF.Log.Level.ERROR, "ENP V1 send: Packet too large for transport.");
						}
						throw new EPSException(Resource.NLP + " - " + Resource.InvalidPacket + ". Packet too large for transport.");
					}
					data.raw.putByteArray(localBuffer, 0, index);
				}
				break;
		}
		
		// Packets without a node are addressed to the shared connection's address.
		if (data.getNode() == null && stack.sharedConnection != null)
		{
			data.setNode(new OALNode(stack.sharedConnection, stack.sharedConnection.getState().getConfig().getAddress()));
			data.isStream = stack.sharedConnection.getConfig().getConnectionType() == DOFConnection.Type.STREAM;
		}
		
		if (DOF.Log.isLogTrace())
		{
			DOF.Log.message("ENP", DOF.Log.Level.TRACE, "Sending " + data);
		}
		stack.tm.send(data);
	}
	
	/**
	 * Validates and strips the ENP header, leaving the next layer's data at the front; stream
	 * packets must use the extended flags form.
	 */
	private void check_flags(PacketData data) throws EPSException
	{
		BufferedPacket b = data.raw;
		
		boolean MSB = (b.readByte(0) & 0x80) == 0x80;
		
		if (data.isStream && !MSB)
			throw new EPSException(Resource.NLP + " - " + Resource.InvalidPacket + ".");
		
		if (MSB)
		{
			// The length field itself is skipped, not read
			int flag = b.readByte(1);
			
			if ((flag & RESERVED_FLAGS_MASK) != 0x00)
			{ throw new EPSException(Resource.NLP + " - " + Resource.InvalidPacket + "."); }
			
			// Removes the version byte, the flags byte and the 0 to 3 length bytes counted by the
			// flags' low bits; e.g. flags 0x02 removes 4 bytes.
			b.removeFromFront((short) (FLAG_LEN + 1 + (flag & 0x03))); // add one for the first(flag) byte
			
			// Source port
			if ((flag & SRC_PORT_MASK) != 0x00)
			{
				int port = b.getCompressed3Byte();
				// A source port must match any port the stack already knows; on unicast shared
				// connections it is recorded as the stack's port.
				if (stack.getEnpPort() != ENP_INVALID_PORT && stack.getEnpPort() != port)
				{ throw new EPSException(Resource.NLP + " - " + Resource.InvalidPacket
						+ ". received ENP port on wrong connection."); }
				if (stack.sharedConnection != null && stack.sharedConnection.getConfig().getAddress().getAddressType() == DOFAddress.Type.UNICAST )
				{
					stack.setEnpPort(port);
				}
			}
			
			// Resend across stacks
			if ((flag & DST_PORT_MASK) != 0x00)
			{
				// The destination port names another connection. The packet is re-targeted at it
				// and handed to that connection's stack, and a missing connection throws.
				int port = b.getCompressed3Byte();
				SharedConnection sc = stack.finalizeENPPortConnection(port);
				
				if (sc == null)
				{ throw new EPSException(Resource.NLP + " - " + Resource.InvalidPacket
						+ ". received ENP port, but connection not found."); }
				data.setNode(new OALNode(sc, data.getNode().getAddress()));
				sc.getStack().switchStack(data);
			}
		}
		else
		{
			// Only the first (flag) byte to skip
			b.removeFromFront(1);
		}
	}
}
