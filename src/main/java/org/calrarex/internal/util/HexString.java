package org.calrarex.internal.util;

/**
 * This class provides various methods to easily format any sequence of bytes into a hex string.
 * Common applications would be to display the bytes of a key, or key fingerprint. Hex strings are
 * also commonly used to display the bytes of IP v6 addresses.
 */
public class HexString
{
    /**
     * Indexed by a nibble value 0 to 15, so output is always uppercase; for example 0xA gives "A".
     */
    private static final String[] HEX_DIGITS =
        { "0", "1", "2", "3",
          "4", "5", "6", "7",
          "8", "9", "A", "B",
          "C", "D", "E", "F" };

    /**
     * This method will construct a byte array from the given hex string. This method is useful for
     * reversing a bytesToHexString method call, or for inputting data into a computational
     * algorithm from a hex string. The valid formats for strings are documented in the
     * {@link #getValidHexString} method.
     * 
     * @param hexString  is a String of hexadecimal digits to be converted.
     * @return  a byte array representing the hex string.
     */
    public static byte[] hexStringToBytes(final String hexString)
    {
        // The input is dereferenced, so a null string throws NullPointerException, not
        // IllegalArgumentException.
        final String validHexString = getValidHexString(hexString);

        if(validHexString == null)
            throw new IllegalArgumentException("Invalid hex string.");

        // Digits are appended only in pairs, so the length is always even; for example "0A:FF"
        // becomes "0AFF", which gives 2 bytes.
        final byte[] bytes = new byte[validHexString.length() / 2];
        for(int byteIdx = 0; byteIdx < bytes.length; byteIdx++)
        {
            bytes[byteIdx] = hexCharsToByte(validHexString.charAt(2 * byteIdx),
                                            validHexString.charAt(2 * byteIdx + 1));
        }

        return bytes;
    }

    /*
     * This helper method will do the by-hand conversion and *assumes* that the hex characters are
     * valid. If they are not, the results could be indeterminate.
     * 
     * @param highNibble  is the character of the high nibble of the byte.
     * @param lowNibble   is the character of the low nibble of the byte.
     * @return  the byte representation of the two hex characters.
     */
    private static byte hexCharsToByte(final char highNibble, final char lowNibble)
    {
        // Both characters have passed isValidHexChar, so each digit is 0 to 15. For example 'A'
        // and 'F' give (10 << 4) | 15 = 0xAF, which the cast stores as -81.
        return (byte)((Character.digit(highNibble, 16) << 4) |
                       Character.digit(lowNibble, 16));
    }

    /**
     * This method will convert one byte to its hex string representation.
     * 
     * @param b  is the actual single byte to be converted to a hex string.
     * @return    the double digit hexadecimal equivalent of the byte.
     */
    public static String byteToHexString(final byte b)
    {
        // The int and with 0xff is required to convert negative hex digits
        // correctly.
        final int bInt = b & 0xff;
        // After the mask bInt is 0 to 255, so both indexes stay within 0 to 15; for example byte
        // -1 becomes 255, which gives "FF".
        return HEX_DIGITS[bInt >> 4] + HEX_DIGITS[bInt & 0xf];
    }

    /**
     * This method will convert an array of bytes into its hex string representation.  This method
     * is useful for presenting data such as intermediate calculations, encryption keys, etc.
     * 
     * @param data  is a byte array to be converted.
     * @return      an uppercase, two-wide format for each byte, in the order of most significant
     *              to least significant bytes.
     */
    public static String bytesToHexString(final byte[] data)
    {
        return bytesToHexString(data, 0, data.length);
    }

    /**
     * This method will convert a range from an array of bytes into its hex string representation
     * for the byte length specified by the caller.
     * 
     * @param data    is a byte array to be converted.
     * @param offset  is the offset into the byte array if identifying that is more convenient than
     *                a sub-array.
     * @param length  is the length of the sub-array hex string desired.
     * @return        as documented in bytesToHexString(byte[] data), except for the sub-array specified.
     */
    static public String bytesToHexString(final byte[] data, final int offset, final int length)
    {
        // Two characters are produced per byte.
        StringBuilder sBuf = new StringBuilder(length * 2);
        
        // Rejects a range running past the end; for example a 4-byte array with offset 2 and
        // length 3 throws.
        if(data.length - offset < length)
            throw new IllegalArgumentException("byteArrayToHexString: length > data.length - offset");
        for(int i = offset; i < length + offset; i++)
        {
            // mask to the unsigned value, the byte to int cast keeps the sign
            final int byteValue = ((int) data[i]) & 0xff;
            sBuf.append(HEX_DIGITS[byteValue >> 4]);
            sBuf.append(HEX_DIGITS[byteValue & 0xf]);
        }

        return sBuf.toString();
    }

    /**
     * This method will search the provided hex string input for valid hex character pairs.
     * If the beginning or end of the string is not a valid pair, then null is returned.  If the
     * hex string does not consist of only hex digit pairs and optional single separators (space,
     * colon or dash) between them, then null is returned.  Otherwise, the String value returned
     * will contain only the pure hex digits.
     * 
     * @param hexString  is the hex string that maybe valid (such as colon-delimited format).
     * @return           a valid string of only hex digits if valid; null if invalid.
     */
    public static String getValidHexString(final String hexString)
    {
        final StringBuilder cleanString = new StringBuilder();
        char high;
        char low;
        int digit = 0;

        /*
         * Since the beginning and end can't be a separator, we have to check
         * them one at a time.  We also require the whole string to have at
         * least one byte.
         */
        if(hexString.length() < 2)
            return null;

        /*
         * Start with the first two, making sure that they are non-separators
         * and are numeric values.
         */
        high = hexString.charAt(digit++);
        // The first pair must be two hex digits, so a leading separator makes the whole string
        // invalid.
        low  = hexString.charAt(digit++);
        if(!isValidHexChar(high))
            return null;
        if(!isValidHexChar(low))
            return null;

        cleanString.append(high);
        cleanString.append(low);

        /*
         * Now continue, each pair optionally preceded by a single separator.
         */
        while(digit < hexString.length())
        {
            // Only one separator is consumed per pair. In "AB::CD" the second colon lands in high
            // and fails the digit check.
            high = hexString.charAt(digit++);
            if(isValidHexSeparator(high))
            {
                // A trailing separator, as in "AB:", is rejected.
                if(digit >= hexString.length())
                    return null;
                high = hexString.charAt(digit++);
            }

            // A lone digit at the end, as in "ABC", is rejected, so odd digit counts never pass.
            if(digit >= hexString.length())
                return null;

            low  = hexString.charAt(digit++);
            if(!isValidHexChar(high))
                return null;
            if(!isValidHexChar(low))
                return null;

            cleanString.append(high);
            cleanString.append(low);
        }

        return cleanString.toString();
    }

    /**
     * Both cases are accepted, and the original case is kept in the cleaned string;
     * Character.digit reads both.
     */
    private static boolean isValidHexChar(final char c)
    {
        if((c >= '0') && (c <= '9'))
            return true;
        if(((c >= 'a') && (c <= 'f')) ||
           ((c >= 'A') && (c <= 'F')))
        {
            return true;
        }

        return false;
    }

    /**
     * Separators can be mixed within one string, so "01:02-03 04" is valid.
     */
    private static boolean isValidHexSeparator(final char c)
    {
        if((c != ' ') && (c != ':') && (c != '-'))
            return false;

        return true;
    }
}
