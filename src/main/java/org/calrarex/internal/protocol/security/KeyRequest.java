package org.calrarex.internal.protocol.security;

import org.calrarex.internal.protocol.Marshallable;
import org.calrarex.internal.protocol.security.credentials.CredPDUFactory;
import org.calrarex.internal.protocol.security.credentials.Identification;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFPermissionSet;

/**
 * A request for a key.  Used during the lookup resolution process to specify certain characteristics
 * about the connection the lookup will be used to set up.
 */
public class KeyRequest implements Marshallable
{
    private final short flags;
    private final Identification identification;
    private final byte[] nonce;
    private volatile DOFPermissionSet permissions;

    /**
     * Creates a new KeyRequest with the specified protocol version, identification and permission set
     * @param nonce              The nonce used to generate the key for the connection this lookup will be used for
     * @param identification     The Identification used to describe this request
     * @param permissions        The permission set used to describe this confidentiality session
     * @param version            The protocol version of the passed in security policy
     * @param secondLetterMods   When false and the version is 17, fixed flags are used
     */
    public KeyRequest(byte[] nonce,
                      Identification identification,
                      DOFPermissionSet permissions,
                      short version,
                      boolean secondLetterMods)
    {
        if(!secondLetterMods && version == 17)
        {
            this.flags = 135;
        }
        else
        {
            this.flags = (short) (nonce.length-1);
        }
        this.identification = identification;
        this.nonce = nonce;
        this.permissions = permissions;
    }

    /**
     * Creates a new KeyRequest with no integrity/confidentiality options specified
     * @param nonce              The nonce used to generate the key for the connection this lookup will be used for
     * @param identification     The credentials used to describe this request
     * @param permissions        The permission set used to describe this confidentiality session
     */
    public KeyRequest(byte[] nonce,
                      Identification identification,
                      DOFPermissionSet permissions)
    {
        this.flags = (short) (nonce.length-1);
        this.identification = identification;
        this.nonce = nonce;
        this.permissions = permissions;
    }

    /**
     * Creates a new KeyRequest with no integrity/confidentiality options specified
     * @param nonce              The nonce used to generate the key for the connection this lookup will be used for
     * @param identification     The credentials used to describe this request
     * @param permissions        The permission set used to describe this confidentiality session
     * @param version            The protocol version of the passed in security policy
     */
    public KeyRequest(byte[] nonce,
                      Identification identification,
                      DOFPermissionSet permissions,
                      short version)
    {
        this(nonce, identification, permissions, version, false);
    }

    /**
     * Unmarshalls bytes received over the wire into a KeyRequest object
     *
     * @param context DOFMarshalContext instance.
     * @param data    The Protocol Version of the data being received.
     * @param buffer  The packet to read from.
     *
     * @throws DOFMarshalException If the bytes can not be unmarshalled into a KeyRequest object
     */
    public KeyRequest(DOFMarshalContext context, Object data, BufferedPacket buffer)
        throws DOFMarshalException
    {
        try
        {
            flags = (short) buffer.getByte();
            int nonceLen = ((flags)&0xf)+1;
            identification = CredPDUFactory.createIdentification(context, data, buffer);
            nonce = buffer.getByteArray(nonceLen);
            permissions = new DOFPermissionSet.Builder(context, null, buffer).build();
        }
        catch(DOFMarshalException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new DOFMarshalException("Internal exception", e);
        }
    }

    /**
     * @return DOFObjectID.Domain used to get a group membership certificate from an AS
     */
    public DOFObjectID.Domain getDomainID()
    {
        return identification.getDomainID();
    }

    public Identification getCredentials()
    {
        return identification;
    }

    public DOFPermissionSet getPermissions()
    {
        return permissions;
    }

    /**
     * @return The nonce used to generate the key for the connection this lookup will be used for
     */
    public byte[] getNonce()
    {
        return nonce;
    }

    /**
     * @see org.calrarex.internal.protocol.Marshallable#marshal(org.calrarex.oal.DOFMarshalContext, java.lang.Object, org.calrarex.oal.DOFPacket)
     */
    @Override
    public void marshal(final DOFMarshalContext context, final Object objectData, final DOFPacket packet)
        throws DOFMarshalException
    {

        BufferedPacket output = (BufferedPacket)packet;
        try
        {
            if (null == permissions)
            {
                permissions = new DOFPermissionSet.Builder().build();
            }
            permissions.marshal(context, null, output);
            output.putByteArray(nonce);
            identification.marshal(context, null, output);
            output.putByte(flags);
        }
        catch(DOFMarshalException e)
        {
            throw e;
        }
        catch(Exception e)
        {
            throw new DOFMarshalException("Internal exception", e);
        }
    }
}
