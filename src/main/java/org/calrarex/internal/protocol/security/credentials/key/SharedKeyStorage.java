package org.calrarex.internal.protocol.security.credentials.key;

import java.util.Arrays;

import org.calrarex.internal.protocol.security.AuthenticationException;
import org.calrarex.internal.protocol.security.EncryptionUtil;
import org.calrarex.internal.protocol.security.credentials.AuthenticatorCredentialStorage;
import org.calrarex.internal.protocol.security.credentials.ResolutionRequest;
import org.calrarex.internal.protocol.security.credentials.ResolutionResponse;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * The storage required for encoding a shared key.
 *
 */
public final class SharedKeyStorage implements AuthenticatorCredentialStorage
{

	private final DOFObjectID.Authentication identity;
	/**
	 * Filled only by the constructor copy and never changed afterward.
	 */
	private final byte[] validA;

	/**
	 * These stay null until setPrivateStorage runs; getResponse and getDomainID throw while they
	 * are null.
	 */
	private DOFObjectID.Domain domainID = null;
	private byte[] validB = null;


	public SharedKeyStorage(final DOFObjectID.Authentication identity, final byte[] validA)
	{
		this.identity = identity;

		this.validA = new byte[validA.length];
		System.arraycopy(validA, 0, this.validA, 0, validA.length);
	}


	@Override
	public short getType()
	{
		// 1 is the shared key credential type, the same value written on the wire by the request
		// and response.
		return 1;
	}


	/**
	 * The identity associated with this credential.
	 *
	 * @return the identity of this credential
	 */
	@Override
	public DOFObjectID.Authentication getIdentity()
	{
		return identity;
	}


	/**
	 * The key which can be used for this credential instance.
	 *
	 * @return the bytes of the identity.
	 */
	@Override
	public byte[] getStorageKey()
	{
		return identity.getBytes();
	}


	@Override
	public void setPrivateStorage(final DOFObjectID.Domain domainID, final DOFObjectID.Authentication securityNodeIdentifier, final byte[] privateStorage)
			throws DOFSecurityException
	{
		// The shared key must be exactly 32 bytes.
		if (privateStorage == null || privateStorage.length != 32)
		{
			throw new IllegalArgumentException("key == null || key.length != 32");
		}

		// A null securityNodeIdentifier skips the identity check.
		if (securityNodeIdentifier != null && !identity.equals(securityNodeIdentifier))
		{
			throw new IllegalArgumentException("identity does not match");
		}

		// Stored before the key is checked, so after a failed check getDomainID returns this
		// domain while getResponse still throws.
		this.domainID = domainID;

		// the initial nonce is the first 8 bytes of validA.
		final byte[] nonce = new byte[8];
		// The key is proven by recomputing all of validA from its own first 8 bytes.
		System.arraycopy(validA, 0, nonce, 0, nonce.length);
		// generate the validation field from the key and nonce.
		final byte[] tmp = SharedKeyAlgorithm.computeValidA(privateStorage, nonce);
		// make sure keys match.
		if (!Arrays.equals(tmp, validA))
		{
			// keys don't match.
			throw new AuthenticationException(805306370, "SharedKey: Failure validating shared key");
		}

		// generate a new nonce.
		final byte[] newNonce = EncryptionUtil.createRandomNonce(8);

		// generate the validation field from the key and nonce.
		this.validB = SharedKeyAlgorithm.computeValidB(privateStorage, nonce, newNonce, domainID);
	}


	@Override
	public ResolutionResponse getResponse() throws DOFSecurityException
	{
		if (validB == null)
		{
			throw new AuthenticationException(805306370, "Key not resolved");
		}
		return new SharedKeyResolutionResponse(domainID, validB);
	}


	@Override
	public DOFObjectID.Domain getDomainID() throws DOFSecurityException
	{
		if (domainID == null)
		{
			throw new AuthenticationException(805306370, "Key not resolved");
		}
		return domainID;
	}


	@Override
	public void update(final ResolutionRequest rr) throws DOFSecurityException
	{
		// shared key only has 1 stage.
		throw new DOFSecurityException(402, "Key is 1 stage and cannot be updated.");
	}


	@Override
	public byte[] getSharedSecret(final byte[] privateStorage) throws DOFSecurityException
	{
		// A null key raises IllegalArgumentException, but a key of the wrong length raises
		// DOFSecurityException.
		if (privateStorage == null)
		{
			throw new IllegalArgumentException("privateStorage == null");
		}

		if (privateStorage.length != 32)
		{
			throw new DOFSecurityException("SharedKeyStorage: Private storage invalid.");
		}

		// The caller's array is returned itself, and no derivation is applied.
		return privateStorage;
	}
}
