package org.calrarex.internal.util;

/**
 * Adler-32 checksum: two sums modulo 65521 packed into one int, with the high half the sum of the
 * running low sums.
 */
public class HashCode
{
	/** largest prime number smaller than 2^16 */
	private static final int MOD_VALUE = 65521;
	
	/** The current checksum */
	private int hash;
	
	/**
	* Creates a new hashCode checksum.  Classes can get the checksum
	* by calling getValue.
	*/
	public HashCode() {
		// Starts with low sum 1 and high sum 0.
		hash = 1;
	}
	
	/**
	* Updates the checksum with the low byte of bValue.
	* @param bValue the data value to add.  The high bytes of the int are ignored.
	*/
	public void update( int bValue ) {

		int s1 = hash & 0xffff;
		int s2 = hash >>> 16;

		s1 = ( s1 + ( bValue & 0xff ) ) % MOD_VALUE;
		s2 = ( s2 + s1 ) % MOD_VALUE;
		hash = ( s2 << 16 ) + s1;
	}
	
	/**
	* Updates the checksum with the bytes taken from the array.
	* @param buf an array of bytes
	*/
	public void update( byte[] buf ) {
		
		int hashDigits;
		int hashComponent1  =  hash & 0xFFFF;
		int hashComponent2  =  hash >>> 16;
		int pointer    =  0;
		int toProcess  =  buf.length;

		int               n;
		while ( toProcess > 0 ) {
			// Taking at most 3800 bytes before the modulo keeps the high sum below int overflow,
			// even with 255 bytes and sums just under 65521.
			n  =  3800;
			if ( n > toProcess ) {
				n  =  toProcess;
			}
			toProcess  =  toProcess - n;
			while ( --n >= 0 ) {
				hashComponent1  =  hashComponent1 + ( ( int ) buf[pointer++] & 0xFF );
				hashComponent2  =  hashComponent2 + hashComponent1;
			}
			hashComponent1  =  hashComponent1 % MOD_VALUE;
			hashComponent2  =  hashComponent2 % MOD_VALUE;
		}
		hashDigits  =  ( hashComponent2 << 16 ) | hashComponent1;
		this.hash = hashDigits;
		
	}
	
	/**
	* Returns the current checksum value.
	*/
	public long getValue() {
		// Masks to the unsigned 32-bit value.
		return (long)hash & 0xffffffffL;
	}

}
