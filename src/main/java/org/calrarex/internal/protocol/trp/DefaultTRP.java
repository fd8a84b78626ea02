/*
 * Handles the TRP application protocol on a connection stack. init stores the stack and its core.
 * recv(appVersion, pd) reads the first byte of each packet as an operation code, builds the
 * matching TRPOperation and hands it to the core for processing. Outgoing packets go straight to
 * the stack's sendApp. During negotiation, writeRequest appends a four-byte request carrying
 * APPID_V1, and checkRequest answers with that request when the peer's packet does not start with
 * 0. The protocol reports itself only as the TRP family and registers TRPRouter as its one router.
 */
package org.calrarex.internal.protocol.trp;

import java.util.HashMap;
import java.util.Map;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.Router;
import org.calrarex.internal.protocol.ConnectionStack;
import org.calrarex.internal.protocol.EPSException;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.protocol.oap.CancelOperation;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFConnectionStack;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFRequest;

public final class DefaultTRP implements TRP
{
  private volatile ConnectionStack stack;
  private volatile OALCore         core;

  // Operation IDs:
  // 0x01 KEK
  // 0x02 Random
  // 0x03 Session
  // 0x04 Scope
  // 0x05 Resolve
  // 0x06 Resolve
  // 0x07 LocalDomain
  // 0x08 RemoteDomain
  // 0x09 Validate
  // 0x0A RemoteDomain
  // 0x0B Scope
  // 0x00 Reject

  public static final short APPID_V1 = 129;

  @Override
  public void init(final ConnectionStack stack)
  {
    // init must run before send or recv, because both use the stack and core stored here.
    this.stack = stack;
    this.core = stack.core;
  }

  @Override
  public void destroy()
  {
  }

  @Override
  public void recv(final PacketData pd) throws EPSException
  {
  }

  @Override
  public void send(final PacketData pd) throws EPSException
  {
    this.stack.sendApp(pd);
  }

  @Override
  public void run()
  {
  }

  // Packet buffer:
  // op-id ...

  @Override
  public void recv(final short appVersion, final PacketData pd) throws EPSException
  {
    try {
      // Cancelled operations are passed on as a cancel operation
      if (pd.opState.isCancelled()) {
        final OALOperation op = new CancelOperation(pd.opState, pd.scope);
        if (DOF.Log.isLogTrace())
          DOF.Log.message("TRP", DOF.Log.Level.TRACE,
              "core=" + op.getState().getCore() + ", recv(): CANCEL");
        this.core.process(op);
      }
      // An empty payload has no operation code, so after any cancel handling there is nothing to
      // decode.
      if (pd.raw.length() == 0)
        return;
      // Byte 0 selects the operation and is read by index, so each constructor gets the whole
      // buffer; LocalDomainOperation skips that byte itself.
      final int op = pd.raw.readByte(0);
      // Commands and responses share opcodes, and the context tells each constructor which body
      // layout to parse.
      final DOFMarshalContext ctx = pd.opState.isCommand()
          ? DOFMarshalContext.COMMAND : DOFMarshalContext.RESPONSE;
      TRPOperation trpop = null;
      // A code outside the listed cases, such as 12, leaves trpop null, and the packet is dropped
      // without error.
      switch (op) {
      case 0:
        // A reject is accepted only as unicast; one arriving any other way is dropped silently.
        if (pd.requestType != DOFRequest.Type.UNICAST)
          return;
        trpop = new RejectOperation(pd, ctx, null, pd.raw);
        break;
      case 1:
        trpop = new KEKOperation(pd, ctx, null, pd.raw);
        break;
      case 2:
        trpop = new RandomOperation(pd, ctx, null, pd.raw);
        break;
      case 3:
        trpop = new SessionOperation(pd, ctx, null, pd.raw);
        break;
      case 4:
      case 11:
        trpop = new ScopeOperation(pd, ctx, null, pd.raw);
        break;
      case 5:
      case 6:
        // Only the resolve operation is given the stack; the others are built from the packet
        // alone.
        trpop = new ResolveOperation(pd, this.stack, ctx, null, pd.raw);
        break;
      case 7:
        trpop = new LocalDomainOperation(pd, ctx, null, pd.raw);
        break;
      case 8:
      case 10:
        trpop = new RemoteDomainOperation(pd, ctx, null, pd.raw);
        break;
      case 9:
        trpop = new ValidateOperation(pd, ctx, null, pd.raw);
        break;
      }
      // The raw buffer is released once an operation has parsed it, and also when the code was
      // unknown.
      pd.raw = null;
      if (trpop != null)
        this.core.process(trpop);
    }
    catch (final Exception mx) {
      // Any failure, including a marshal error thrown by a constructor, is wrapped so the caller
      // sees a single EPSException type.
      throw new EPSException("Exception handling TRP packet", mx);
    }
  }

  @Override
  public void writeRequest(final short appVersion, final DOFConnectionStack cs, final DOFPacket dp)
  {
    final BufferedPacket b = (BufferedPacket) dp;
    // Request layout is a zero byte, the two-byte application id 129, then the attribute code 3,
    // which getAttributeCode also returns.
    b.putByte(0);
    b.putShort(APPID_V1);
    b.putByte(0x03);
  }

  @Override
  public void checkRequest(final short appVersion, final DOFConnectionStack stack,
      final DOFPacket dp, final DOFPacket reason)
  {
    final BufferedPacket b = (BufferedPacket) dp;
    // When the peer's packet does not begin with 0, our own request is written into reason.
    if (b.readByte(0) != 0)
      writeRequest(appVersion, stack, reason);
  }

  @Override
  public int getAttributeCode()
  {
    return 0x03;
  }

  @Override
  public void modifyRequest(final short appVersion, final DOFConnectionStack stack,
      final DOFPacket dp)
  {
  }

  @Override
  public boolean isTEPFamily(final short appVersion)
  {
    return false;
  }

  @Override
  public boolean isOAPFamily(final short appVersion)
  {
    return false;
  }

  @Override
  public boolean isTRPFamily(final short appVersion)
  {
    return true;
  }

  @Override
  public boolean isCCMFamily(final short appVersion)
  {
    return false;
  }

  @Override
  public Map<Class<? extends Router>, Object> getRouters()
  {
    // A new map is built on each call, with TRPRouter as the only key and a null value.
    final Map<Class<? extends Router>, Object> table = new HashMap<Class<? extends Router>, Object>();
    table.put(TRPRouter.class, null);
    return table;
  }
}
