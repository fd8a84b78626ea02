/*
 * Holds only a domain ID, an authentication identity and a credential type, all fixed at
 * construction, and implements Credentials without any key material. Simple getters return these
 * values, while every operation that would need a secret, resolution or wire form either throws,
 * returns null, or does nothing. It reports stage 0 and is never resolved. Equality and hashing
 * fall back to Object, so two instances with the same values are still distinct.
 */
package org.calrarex.internal.protocol.security.credentials.neutered;

import org.calrarex.internal.core.OALCore;
import org.calrarex.internal.core.OALOperation;
import org.calrarex.internal.core.OperationProcessor;
import org.calrarex.internal.protocol.security.credentials.Credentials;
import org.calrarex.internal.protocol.security.credentials.Identification;
import org.calrarex.internal.protocol.security.credentials.ResolutionRequest;
import org.calrarex.internal.protocol.security.credentials.ResolutionResponse;
import org.calrarex.oal.DOFMarshalContext;
import org.calrarex.oal.DOFMarshalException;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFPacket;
import org.calrarex.oal.security.DOFSecurityException;

/**
 * A class used to store a minimal set of information the user has provided about a domain.
 *
 */
public final class NeuteredCredentials implements Credentials
{
	private final DOFObjectID.Domain domainID;
	private final DOFObjectID.Authentication identity;
	private final short credentialType;

	private static final long serialVersionUID = 5120042089858759218L;

	public NeuteredCredentials(final DOFObjectID.Domain domainID, final DOFObjectID.Authentication identity, final short type)
	{
		this.domainID = domainID;
		this.identity = identity;
		credentialType = type;
	}


	@Override
	public short getType()
	{
		return credentialType;
	}


	@Override
	public DOFObjectID.Authentication getIdentity()
	{
		return identity;
	}


	@Override
	public DOFObjectID.Domain getDomainID()
	{
		return domainID;
	}


	@Override
	public DOFObjectID.Domain getTargetDomainID()
	{
		// No separate target is stored, so the target domain is the same domain passed to the
		// constructor.
		return domainID;
	}


	@Override
	public int getStage()
	{
		return 0;
	}


	@Override
	public byte[] getSharedSecret() throws DOFSecurityException
	{
		// Nothing secret is kept, so asking for the shared secret is treated as misuse.
		throw new DOFSecurityException("Illegal use of Default Credential");
	}


	@Override
	public boolean isResolved()
	{
		return false;
	}


	@Override
	public byte[] getPrivateStorage()
	{
		return null;
	}


	@Override
	public void reset()
	{
	}


	@Override
	public ResolutionRequest getResolutionRequest()
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public void resolutionResponse(final ResolutionResponse rr) throws DOFSecurityException
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public Identification getIdentification()
	{
		throw new UnsupportedOperationException();
	}


	@Override
	public void resolve(final OALCore core, final OperationProcessor processor, final int timeout) throws DOFSecurityException
	{
		throw new DOFSecurityException("Illegal use of Default Credential");
	}


	/**
	 * Does nothing, so the listener passed in receives no completion callback from this method.
	 */
	@Override
	public void beginResolve(final OALCore core, final OperationProcessor processor, final int timeout, final OALOperation.CompleteListener listener)
	{
	}


	@Override
	public int getRdid()
	{
		// A fixed -1, which also appears as the last field of toString.
		return -1;
	}


	@Override
	public byte[] getStorageKey()
	{
		return null;
	}


	@Override
	public void marshal(final DOFMarshalContext context, final Object optionalContext, final DOFPacket packet) throws DOFMarshalException
	{
		throw new DOFMarshalException("Illegal use of neutered credentials", null);
	}


	@Override
	public byte[] getBytes()
	{
		return null;
	}


	@Override
	public String toString()
	{
		String typeStr = "unknown";
		// Type 1 reads as "key", 2 as "password" and any other value as "unknown"; for example,
		// type 1 yields identity|domain|key|-1.
		if (credentialType == 1)
		{
			typeStr = "key";
		}
		else if (credentialType == 2)
		{
			typeStr = "password";
		}
		return identity + "|" + domainID + "|" + typeStr + "|" + getRdid();
	}


	@Override
	public int hashCode()
	{
		// Kept consistent with equals, which compares by reference.
		return super.hashCode();
	}


	@Override
	public boolean equals(final Object obj)
	{
		return super.equals(obj);
	}
}
