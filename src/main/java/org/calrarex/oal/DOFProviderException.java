package org.calrarex.oal;

import java.util.Arrays;
import java.util.List;

import org.calrarex.internal.core.OALValueList;
import org.calrarex.internal.util.BufferedPacket;

/**
 * An exception defined by an interface and raised by a provider. It names one of the
 * interface's exceptions and carries a value for each of its parameters.
 */
public class DOFProviderException extends DOFException {

    private static final long serialVersionUID = -2304875014813283722L;

    private final DOFInterface.Exception exception;
    private final OALValueList valueList;

    /**
     * Creates the exception a provider responds with. The values are marshalled at once, with the
     * parameter types of the exception, in their order.
     *
     * @param exception the interface exception raised
     * @param values one value for each parameter of the exception
     * @throws IllegalArgumentException if the values do not fit the parameters.
     */
    public DOFProviderException(DOFInterface.Exception exception, List<DOFValue> values) {
        super("Provider exception", null);
        if (exception == null || values == null)
            throw new IllegalArgumentException("DOFProviderException: exception == null || values == null");
        this.exception = exception;
        try {
            this.valueList = new OALValueList(true, exception.getParameters(), values);
        } catch (DOFErrorException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Creates the exception a provider responds with.
     *
     * @param exception the interface exception raised
     * @param values one value for each parameter of the exception
     * @throws IllegalArgumentException if the values do not fit the parameters.
     */
    public DOFProviderException(DOFInterface.Exception exception, DOFValue... values) {
        this(exception, values == null ? null : Arrays.asList(values));
    }

    /**
     * Unmarshals a received exception. The packet holds the body of the exception operation: the
     * flags byte, the provider object identifier when flag 0x20 is set, the item identifier and
     * the values. The packet itself is not advanced.
     */
    DOFProviderException(DOFMarshalContext ctx, DOFInterface iface, DOFPacket packet, DOFProviderInfo providerInfo)
        throws DOFMarshalException {
        super("Provider exception", providerInfo);
        if (iface == null || packet == null)
            throw new IllegalArgumentException("DOFProviderException: iface == null || packet == null");
        final BufferedPacket buffer = new BufferedPacket(BufferedPacket.getBufferedPacket(packet));
        final int flags = buffer.getByte();
        if ((flags & 0x80) != 0)
            throw new DOFMarshalException("DOFProviderException: internal error, not a provider exception", null);
        if ((flags & 0x20) != 0)
            buffer.getOID();
        final int itemID = buffer.getCompressedShort();
        this.exception = iface.getException(itemID);
        if (this.exception == null)
            throw new DOFMarshalException("DOFProviderException: unknown exception " + itemID, null);
        this.valueList = new OALValueList(ctx, null, buffer);
    }

    /**
     * @return the interface exception raised.
     */
    public DOFInterface.Exception getException() {
        return exception;
    }

    /**
     * @return the values of the exception's parameters, in their order.
     */
    public List<DOFValue> getValues() {
        return valueList.getList(exception.getParameters());
    }

    /**
     * The marshalled values, for the protocol code.
     */
    OALValueList getValueList() {
        return valueList;
    }

    /** 
     * Returns the message prefixed with the exception name.
     * 
     * {@inheritDoc}
     */
    @Override
    public String toString(){
        return "DOFProviderException: " + getMessage() + " " + exception;
    }

    /**
     * Marshals, last field first:
     * <ul>
     * <li>the values</li>
     * <li>the item identifier</li>
     * <li>obj, the provider object identifier, if present</li>
     * <li>the flags byte</li>
     * </ul>
     *
     * {@inheritDoc}
     */
    @Override
    public void marshal(final DOFMarshalContext ctx, final Object obj, final DOFPacket pkt)
        throws DOFMarshalException {
        final BufferedPacket packet = (BufferedPacket) pkt;

        valueList.marshal(ctx, null, packet);
        packet.putCompressedShort((short) exception.getItemID());

        // The exception opcode 0x09 with the final flag 0x40; 0x20 marks a provider OID.
        byte type = 0x09;
        if(obj != null) {
            packet.putOID((DOFObjectID)obj);
            type = (byte) (type | 0x20);
        }
        type = (byte) (type | 0x40);
        packet.putByte(type);
    }
}
