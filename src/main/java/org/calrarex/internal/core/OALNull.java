package org.calrarex.internal.core;

import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.DOFType;
import org.calrarex.oal.DOFValue;

/**
 * Marshals values of nullable types. The wire form is a flag byte followed, when the flag is
 * nonzero, by the value in its subtype's form; DOFType.Nullable.getInstance reads it back.
 */
public final class OALNull {

    private static final OALNull instance = new OALNull();

    private OALNull() {
    }

    /**
     * @return the single instance.
     */
    public static OALNull getInstance() {
        return instance;
    }

    /**
     * Marshal a value, or null, with a nullable type. Since the packet is built last field first,
     * the value goes in before its flag: a null value writes only the flag 0, any other value
     * writes itself with the subtype and then the flag 1.
     * 
     * @param type the nullable type
     * @param value the value, or null
     * @param packet the packet to write to
     * @throws DOFMarshalException if the value cannot be written.
     * @throws DOFErrorException if the type is not nullable or does not match the value.
     */
    public void marshal(final DOFType type, final DOFValue value, final DOFPacket packet)
        throws DOFMarshalException, DOFErrorException {
        if (type.getTypeID() != DOFType.NULLABLE)
            throw new DOFErrorException(3, "Type doesn't match data");

        final BufferedPacket buffer = BufferedPacket.getBufferedPacket(packet);
        if (value == null) {
            buffer.putByte(0x00);
        } else {
            DOFType.marshal(type.getSubtypes().get(0), value, buffer);
            buffer.putByte(0x01);
        }
    }
}
