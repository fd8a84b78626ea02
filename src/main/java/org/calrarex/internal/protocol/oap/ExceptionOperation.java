/*
 * Represents an OAP exception reply, opcode 9, that carries either an internal numeric error code
 * or a provider-defined exception encoded with an item ID. The receiving constructor decodes a
 * flags byte, then an optional provider object ID, then one of the two payloads. getException
 * turns the decoded fields into a DOFException. marshal writes the same fields in reverse order,
 * with the flags byte last. update sends the operation as a response when it is created and marks
 * it complete on timeout.
 */
package org.calrarex.internal.protocol.oap;

import org.calrarex.internal.core.OALErrorException;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OALProviderInfo;
import org.calrarex.internal.protocol.PacketData;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOF;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFException;
import org.calrarex.oal.DOFInterface;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFOperation;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFProviderException;

/**
 * Exception Operation
 */
public class ExceptionOperation extends OAPOperation {
    /**
     * Opcode kept in the low bits of the flags byte by marshal; the three high bits are the flags
     * decoded below.
     */
    public final static short OPCODE = 9;
    private final int errorCode;
    private final int itemID;
    private final boolean isInternal;
    private final boolean isFinal;
    private final DOFObjectID providerID;
    private final BufferedPacket values_wire;
    private final BufferedPacket packet;
    private final PacketData pData;

    /**
     * Internal constructor for extracting this operation from received byte stream
     *
     * @param pData   PacketData
     * @param context DOFMarshalContext
     * @param channel Object
     * @param packet  BufferedPacket
     * @throws org.calrarex.oal.DOFMarshalException
     */
    public ExceptionOperation(final PacketData pData, final DOFMarshalContext context, final Object channel, final BufferedPacket packet)
            throws DOFMarshalException {
        super(pData.opState, pData.scope, null);
        if (DOF.Log.isLogTrace())
            DOF.Log.message("OAP.Exception", DOF.Log.Level.TRACE,
                    "core=" + getState().getCore() + ", " + this + ": Unmarshalling");
        // packet data
        this.pData = pData;
        // The copy is taken before the flags byte is read; getException hands this buffer, not
        // values_wire, to the provider exception factory, and getBuffer returns it.
        this.packet = new BufferedPacket(packet);
        // flags
        final int flags = packet.getByte();
        // Bit 0x80 selects an internal error code over a provider exception payload, 0x40 marks
        // the reply final, and 0x20 says a provider object ID follows.
        isInternal = (flags & 0x80) != 0;
        isFinal = (flags & 0x40) != 0;
        if ((flags & 0x20) != 0)
            providerID = packet.getOID();
        else
            providerID = null;
        // values
        if (isInternal) {
            itemID = 0;
            values_wire = null;
            errorCode = packet.getCompressedShort();
        } else {
            itemID = packet.getCompressedShort();
            // Taken after the item ID has been read, so it holds the encoded exception values that
            // marshal writes back before the item ID.
            values_wire = new BufferedPacket(packet);
            errorCode = 0;
        }
    }

    public PacketData getPacketData() {
        return pData;
    }

    /**
     * DOFException returned from this exception operation
     *
     * @param dofi DOFInterface
     * @return DOFException
     */
    public DOFException getException(final DOFInterface dofi) {
        // Internal codes need no packet decoding: they become an OALErrorException with provider
        // info when a provider ID was sent, else a plain DOFErrorException.
        if (isInternal) {
            if (providerID != null) {
                final OALProviderInfo pInfo;
                if (pData != null)
                    pInfo = new OALProviderInfo(providerID, pData.getNode());
                else
                    pInfo = new OALProviderInfo(providerID, null);
                return new OALErrorException(errorCode, pInfo);
            } else {
                return new DOFErrorException(errorCode);
            }
        } else {
            DOFException e = null;
            if (packet != null) {
                try {
                    // Without packet data the provider info gets no node.
                    OALProviderInfo pInfo;
                    if (pData != null)
                        pInfo = new OALProviderInfo(providerID, pData.getNode());
                    else
                        pInfo = new OALProviderInfo(providerID, null);
                    e = getState().getCore().globalFactory.createProviderException(DOFMarshalContext.RESPONSE,
                            dofi, packet, pInfo);
                    try {
                        // The session is resolved before the receive-side data transform is
                        // applied to the exception's values; a DOFErrorException from the
                        // transform replaces the provider exception as the result.
                        resolveSession(providerID);
                        getState().getCore().globalFactory.getProviderExceptionValueList((DOFProviderException) e)
                                .applyTransformToReceiveData(getDataTransform(), dofi.getInterfaceID());
                    } catch (DOFErrorException exception) {
                        e = exception;
                    }
                } catch (DOFMarshalException ignored) {
                }
            }
            // When decoding throws DOFMarshalException, e stays null and null is returned.
            return e;
        }
    }

    /**
     * implements OALOperation, exception operation is never timed
     *
     * @return 0
     */
    public int getTimeRemaining() {
        return 0;
    }

    /**
     * Implements OALOperation, this operation is sent in response to another operation
     *
     * @param context DOFMarshalContext
     * @param outScope Object
     * @param channel  DOFPacket
     */
    public void marshal(final DOFMarshalContext context, final Object outScope, final DOFPacket channel)
            throws DOFMarshalException {
        // Fields go out in the reverse of the unmarshal order: payload, then the optional provider
        // ID, then the flags byte.
        final BufferedPacket packet = (BufferedPacket) channel;
        if (DOF.Log.isLogTrace())
            DOF.Log.message("OAP.Exception", DOF.Log.Level.TRACE,
                    "core=" + getState().getCore() + ", " + this + ": Marshalling");
        // exception
        if (!isInternal) {
            packet.putByteArray(values_wire);
            packet.putCompressedShort((short) itemID);
        } else {
            packet.putCompressedShort((short) errorCode);
        }
        // objectID
        if (providerID != null)
            packet.putOID(providerID);
        // flags
        int flags = OPCODE;
        if (isInternal)
            flags |= 0x80;
        if (isFinal)
            flags |= 0x40;
        if (providerID != null)
            flags |= 0x20;
        packet.putByte(flags);
    }

    /**
     * Implements OALOperation
     *
     * @param reason    OALOperation.UpdateType
     * @param operation DOFOperation
     */
    public void update(final OALOperation.UpdateType reason, final DOFOperation operation) {
        if (DOF.Log.isLogTrace())
            DOF.Log.message("OAP.Exception", DOF.Log.Level.TRACE,
                    "core=" + getState().getCore() + ", " + this + ": update reason: " + reason);
        // The session is resolved for every reason; CREATED sends the reply through the source,
        // TIMEOUT completes it, and any other reason does nothing more.
        resolveSession(providerID);
        if (reason == OALOperation.UpdateType.CREATED) {
            getSource().sendResponse(this);
        } else if (reason == OALOperation.UpdateType.TIMEOUT) {
            setComplete();
        }
    }

    public BufferedPacket getBuffer() {
        return packet;
    }
}
