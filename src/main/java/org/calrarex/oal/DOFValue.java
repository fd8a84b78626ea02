package org.calrarex.oal;

import java.io.Serializable;

/**
 * A value that can be checked against a {@link DOFType} and marshalled with it. Values are
 * unmarshalled through {@link DOFType#getInstance(DOFPacket)}.
 */
public interface DOFValue extends Serializable {

    /**
     * @return the type this value was built with.
     */
    public DOFType getDOFType();

    /**
     * Check that this value can be marshalled with the given type.
     * 
     * @param type the type to check against
     * @throws DOFErrorException if the value does not fit the type.
     */
    public void isCompatibleWith(DOFType type) throws DOFErrorException;

    /**
     * Marshal this value into a packet using the given type.
     * 
     * @param type the type to marshal with
     * @param packet the packet to write to
     * @throws DOFMarshalException if the value cannot be written.
     * @throws DOFErrorException if the type does not match the value.
     */
    public void marshal(DOFType type, DOFPacket packet) throws DOFMarshalException, DOFErrorException;
}
