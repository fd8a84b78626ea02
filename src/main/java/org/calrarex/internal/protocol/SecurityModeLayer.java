package org.calrarex.internal.protocol;

import org.calrarex.oal.DOFAddress;
import org.calrarex.oal.DOFErrorException;
import org.calrarex.oal.security.DOFSecurityException;

public interface SecurityModeLayer extends ApplicationLayer, Marshallable
{
	/**
	 * Is the mode binary configured the same
	 * @param modeConfig
	 * @throws DOFSecurityException
	 */
	public boolean isConfiguredSame(byte[] modeConfig) throws DOFSecurityException;

	/**
	 * Can this mode be updated to the specified mode configuration
	 * @param modeConfig
	 * @throws DOFSecurityException
	 */
	public boolean isUpdatable(byte[] modeConfig) throws DOFSecurityException;
	
	/**
	 * 
	 * @param modeConfig
	 * @throws DOFSecurityException
	 */
	public void update(byte[] modeConfig) throws DOFSecurityException;
	/**
	 * Compares layer instances, unlike isConfiguredSame, which compares a binary configuration.
	 */
	public boolean isSameAs(SecurityModeLayer sml);
	
	public SecurityModeLayer create() throws DOFSecurityException;
	
	/**
	 * Counterpart of seal. length is the amount of sealed data in pd.
	 */
	public void unseal(PacketData pd, int length) throws DOFSecurityException;

	/**
	 * Seals the packet data.
	 * @param pd
	 * @param length length of the data that needs to be sealed
	 * @throws DOFSecurityException
	 */
	public void seal(PacketData pd, int length) throws DOFSecurityException;
	
	public boolean isMultipointSealValid(PacketData pd) throws DOFSecurityException;
	
	// get it in a binary DOF representation
	public byte[] getState(boolean isLocal) throws DOFSecurityException;
	/**
	 * Same as getState(boolean) but for a single node address. removeState and setNodeState also
	 * come in per-address forms.
	 */
	public byte[] getState(boolean isLocal, DOFAddress address) throws DOFSecurityException;
	public void removeState();
	public void removeState(DOFAddress address);
	public void setNodeState(DOFAddress address, byte[] modeState) throws DOFSecurityException;
	/**
	 * 
	 * @param isLocal - refers to local or remote
	 * @throws DOFSecurityException
	 */
	public byte[] getKey(boolean isLocal) throws DOFSecurityException;

	/**
	 * 
	 * @param key
	 * @throws DOFSecurityException
	 */
	public byte[] setKey(byte[] key) throws DOFSecurityException;

	/**
	 * Sets the key together with its period data and whether it is already validated.
	 */
	public void setKey(byte[] key, byte[] periodData, boolean isValidated) throws DOFSecurityException;

	public void setOwnKeyState(boolean isValidated);

	public void promoteKey(byte[] data, short payloadLength);
	
	public int getStateTimeExpiration();
	
	public int getStatePacketExpiration();
	
	/**
	 * timeout bounds the wait. Failure is reported as DOFErrorException.
	 */
	public void waitReady(int timeout) throws DOFErrorException;
	
	public boolean isReady();
	
	public void setManagerReady(boolean ready);
	
	public boolean providesEncryption();
	public boolean providesAuthentication();
	
	public byte getCurrentKeyPeriod();
	
	/**
	 * Key periods are single bytes, matching getCurrentKeyPeriod.
	 */
	public boolean isPeriodExpired(byte keyPeriod);
}
