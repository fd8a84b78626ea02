package org.calrarex.internal.protocol;

/**
 * Implemented by protocols whose version is set at runtime.
 */
public interface VersionedProtocol
{
	/**
	 * The version is a single byte. Rejecting it is reported through EPSException.
	 */
	public void setVersion(byte version) throws EPSException;
}
