package org.calrarex.internal.protocol;

import java.util.Map;

import org.calrarex.internal.core.Router;
import org.calrarex.oal.DOFConnectionStack;
import org.calrarex.oal.DOFPacket;

/**
 * This is an application-layer abstraction that objects implement in order to be used for
 * Application Layers.
 */
public interface ApplicationLayer extends ProtocolLayer {
  /**
   * Receive a packet and process it. At the end of the method, ApplicationLayer will either send
   * the packet further down the stack or provide a return value. This is what drives any of the
   * higher layer features such as asynchronous method callbacks, state synchronization, etc.
   *
   * @param appID the appID that this notification was sent to
   * @param packet the packet to process
   * @throws EPSException if there is any type of processing error
   */
  void recv(short appID, PacketData packet) throws EPSException;

  /**
   * Tells the ApplicationLayer that a new request packet is being sent or received so that it can
   * provide any additional information needed (such as a return invocation address and/or sequence
   * number).
   *
   * @param appID the appID that this notification was sent to
   * @param conStack the connection stack
   * @param newPacket new OAL packet being sent/received
   */
  void writeRequest(short appID, DOFConnectionStack conStack, DOFPacket newPacket);

  /**
   * Called on the receiving side of a exchange to check to see how the newly received request
   * corresponds to the applicaiton appID in the last sent request. Last sent request can be null.
   *
   * @param appID the appID that this notification was sent to
   * @param conStack the connection stack
   * @param lastPacket last OAL packet sent
   * @param newPacket new OAL packet being received
   */
  void checkRequest(
      short appID, DOFConnectionStack conStack, DOFPacket lastPacket, DOFPacket newPacket);

  /**
   * turn to do anything that modifies a request (or response) after it has been create by the
   * application but befoer it is transmitted. I.e. Add a clientcontext to a packet.
   *
   * @param appID the appID that this notification was sent to
   * @param conStack the connection stack
   * @param packet the packet about to be transmitted
   */
  void modifyRequest(short appID, DOFConnectionStack conStack, DOFPacket packet);

  /**
   * turn true if this AL makes use of types from TEP. This determines whether unwrapping an
   * operation removes the TypeMappingEntry.
   *
   * @param appID the appID that this notification was sent to
   */
  boolean isTEPFamily(short appID);

  /**
   * turn true if this AL makes use of types from OAP. This determines whether unwrapping an
   * operation removes the AttributeEntry.
   *
   * @param appID the appID that this notification was sent to
   */
  boolean isOAPFamily(short appID);

  /**
   * turn true if this AL makes use of types from CCM. This determines whether unwrapping a force
   * update removes the MapReturnAttributesEntry.
   *
   * @param appID the appID that this notification was sent to
   */
  boolean isCCMFamily(short appID);

  /**
   * turn true if this AL makes uses of types from TRP. This determines whether unwrapping a
   * StreamReceipt removes stream information from the stream state data structure.
   *
   * @param appID the appID that this notification was sent to
   */
  boolean isTRPFamily(short appID);

  /**
   * @return the attribute field code (e.g. A, B, C) for this appID.
   */
  int getAttributeCode();

  /**
   * Applications sometimes need to generate events and/or do other
   * sort of work in various locations on the protocol stack (i.e. Publisher client on top
   * of CCM client). This allows applications to provide access to various parts of the stack
   * layers while allowing other layers to utilize the functionality.
   * @return a Map containing Routers implemented by this application layer
   */
  Map<Class<? extends Router>, Object> getRouters();
}
