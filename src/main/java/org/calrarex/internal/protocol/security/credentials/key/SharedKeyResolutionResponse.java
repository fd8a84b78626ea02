package org.calrarex.internal.protocol.security.credentials.key;

import org.calrarex.internal.protocol.security.credentials.ResolutionResponse;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;

/**
 * Shared key resolution response (stage 1): validB [40].
 * @exclude
 */
public final class SharedKeyResolutionResponse implements ResolutionResponse
{
	/**
	 * Holds a private copy; getValidB hands out copies too.
	 */
	private final byte[] validB;

	private final DOFObjectID.Domain domainID;


	public SharedKeyResolutionResponse(final DOFObjectID.Domain domainID, final byte[] validB)
	{
		this.domainID = domainID;

		this.validB = new byte[validB.length];
		System.arraycopy(validB, 0, this.validB, 0, validB.length);
	}


	public SharedKeyResolutionResponse(final DOFMarshalContext context, final Object optionalContext, final DOFPacket packet) throws DOFMarshalException
	{
		final BufferedPacket pb = BufferedPacket.getBufferedPacket(packet);
		// read what the credentials are for type and stage.
		final short type = pb.getCompressedShort();
		if (type != 1)
		{
			throw new DOFMarshalException("SharedKeyResolutionResponse: credential type is not key.", null);
		}
		final byte stage = (byte) pb.getByte();
		if (stage != 1)
		{
			throw new DOFMarshalException("SharedKeyResolutionResponse: stage is not 1.", null);
		}

		final int tmpLen = pb.getCompressed3Byte();
		// Only exactly 40 bytes is accepted, unlike the request, which carries a variable identity
		// ahead of its 40 bytes.
		if (tmpLen != 40)
		{
			throw new DOFMarshalException("SharedKeyResolutionResponse: validB must be 40 bytes.", null);
		}
		validB = pb.getByteArray(tmpLen);

		// The domain is not on the wire. It comes from the caller's context, or is broadcast when
		// none is given.
		if (optionalContext != null && optionalContext instanceof DOFObjectID.Domain)
		{
			domainID = (DOFObjectID.Domain) optionalContext;
		}
		else
		{
			domainID = DOFObjectID.DOMAIN_BROADCAST;
		}
	}


	/**
	 * Returns a fresh copy each call so callers cannot change the stored value.
	 */
	public byte[] getValidB()
	{
		final byte[] copy = new byte[validB.length];
		System.arraycopy(validB, 0, copy, 0, validB.length);
		return copy;
	}


	/**
	 * Gives an opaque representation of the ResolutionResponse.
	 *
	 * @return opaque encoded credentials, or null if marshalling fails.
	 */
	@Override
	public byte[] getBytes()
	{
		final BufferedPacket pb = new BufferedPacket();
		try
		{
			marshal(DOFMarshalContext.COMMAND, null, pb);
		}
		catch (final DOFErrorException e)
		{
			return null;
		}
		return pb.readByteArray();
	}


	/*
	 * Marshals the Object.
	 *
	 * @param context the context to marshal into.
	 * @param optionalContext an optional context value to deal with the
	 * marshalling of the specific object.
	 * @param packet the DOFPacket to marshal into.
	 *
	 * @throws DOFMarshalException if the object is unmarshallable.
	 *
	 * @exclude
	 */
	@Override
	public void marshal(final DOFMarshalContext context, final Object optionalContext, final DOFPacket packet) throws DOFMarshalException
	{
		// a more efficient marshalling variable.
		final BufferedPacket bp = BufferedPacket.getBufferedPacket(packet);

		// shared key resolution response:
		// stage 1
		//
		// validB [40];

		final int tmpLen = validB.length;
		// Written in reverse of read order: the reading constructor takes type, stage, length,
		// then validB.
		bp.putByteArray(validB);
		bp.putCompressed3Byte(tmpLen);

		bp.putByte(1); // stage 1.
		bp.putCompressedShort((short) 1); // shared key.
	}


	@Override
	public DOFObjectID.Domain getDomainID()
	{
		return domainID;
	}


	@Override
	public int getStage()
	{
		// Fixed at 1 to match the stage byte marshal writes.
		return 1;
	}
}
