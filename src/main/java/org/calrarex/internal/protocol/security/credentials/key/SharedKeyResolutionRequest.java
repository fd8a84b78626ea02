package org.calrarex.internal.protocol.security.credentials.key;

import org.calrarex.internal.protocol.security.credentials.AuthenticatorCredentialStorage;
import org.calrarex.internal.protocol.security.credentials.ResolutionRequest;
import org.calrarex.internal.util.BufferedPacket;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;

/**
 * Shared key resolution request (stage 1): identity followed by validA [40].
 * @exclude
 */
public final class SharedKeyResolutionRequest implements ResolutionRequest
{
	/**
	 * Identity is kept as given; only validA is copied in.
	 */
	private final DOFObjectID.Authentication identity;
	private final byte[] validA;


	public SharedKeyResolutionRequest(final DOFObjectID.Authentication identity, final byte[] validA)
	{
		this.identity = identity;
		// Copies the caller's array, so later changes to it do not alter this request.
		this.validA = new byte[validA.length];
		System.arraycopy(validA, 0, this.validA, 0, validA.length);
	}


	/**
	 * Reads the layout that marshal writes: type, stage, a length covering identity plus validA,
	 * the identity bytes, then the 40 validA bytes.
	 */
	public SharedKeyResolutionRequest(final DOFMarshalContext context, final Object optionalContext, final DOFPacket packet) throws DOFMarshalException
	{
		final BufferedPacket pb = BufferedPacket.getBufferedPacket(packet);

		// read what the credentials are for type and stage.
		final short type = pb.getCompressedShort();
		if (type != 1) {
			throw new DOFMarshalException("SharedKeyResolutionRequest: credential type is not key.", null);
		}
		final byte stage = (byte) pb.getByte();
		if (stage != 1) {
			throw new DOFMarshalException("SharedKeyResolutionRequest: stage is not 1.", null);
		}

		final int tmpLen = pb.getCompressed3Byte();
		// A length of exactly 40 is accepted and gives an empty identity.
		if (tmpLen < 40) {
			throw new DOFMarshalException("SharedKeyResolutionRequest: length is shorter than validA.", null);
		}

		// the length covers the identity and the 40 byte validA.
		identity = DOFObjectID.Authentication.create(pb.getByteArray(tmpLen - 40));
		validA = pb.getByteArray(40);
	}


	@Override
	public byte[] getSecurityNodeIdentifier()
	{
		return identity.getBytes();
	}


	public DOFObjectID.Authentication getIdentity()
	{
		return identity;
	}


	public byte[] getValidA()
	{
		return validA;
	}


	/**
	 * Gives an opaque representation of the ResolutionRequest.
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

		// shared key resolution stage initial:
		// stage 1
		//
		// identity; // reference name
		// validA [40];

		final byte[] authId = identity.getBytes();
		// The length counts validA and the identity together, matching the reading constructor's
		// split of length minus 40.
		final int tmpLen = validA.length + authId.length;
		// Puts happen in the reverse of the order the reading constructor consumes them, so
		// reordering these lines breaks decoding.
		bp.putByteArray(validA);
		bp.putByteArray(authId);

		bp.putCompressed3Byte(tmpLen);
		bp.putByte(1); // stage 1.
		bp.putCompressedShort((short) 1); // shared key.
	}


	@Override
	public AuthenticatorCredentialStorage getCredentialStorage()
	{
		// Each call builds a new storage, which takes its own copy of validA.
		return new SharedKeyStorage(identity, validA);
	}


	@Override
	public boolean isInitial()
	{
		// Shared key has a single stage, so every request is the initial one.
		return true;
	}
}
