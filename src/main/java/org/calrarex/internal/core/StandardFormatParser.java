/*
 * Parses a text notation into object IDs and interface IDs. A value is either a braced hex form
 * such as {0A0B}, or a bracketed format form such as [1:abc(2:{FF})]. Each read method consumes
 * characters from a shared CharStack cursor, so nested readers pick up exactly where the previous
 * one stopped. readOID and readIID choose a form by peeking at the first character. readFormatOID
 * calls down through readValue, readOIDField and readAVPList, which rely on the private hex, ASCII
 * and number readers.
 */
package org.calrarex.internal.core;

import java.util.ArrayList;
import java.util.List;

import org.calrarex.oal.DOFInterfaceID;
import org.calrarex.oal.DOFObjectID;
import org.calrarex.oal.DOFObjectID.Attribute;
import org.calrarex.oal.DOFUtil;

public class StandardFormatParser
{
    /**
     * Upper bound for the class number of a format OID, checked before the value is narrowed to
     * int.
     */
    private static final int MAX_OID_CLASS = 0x3FFFFFFF;

    /**
     * Empty or null input is rejected here because CharStack.peek on an empty string would return
     * 0 and produce the less specific "not hex or a format OID" error.
     */
    public static DOFObjectID readOID(String format) throws StandardFormatException
    {
        if (format == null || format.length() == 0)
            throw new StandardFormatException("format == null || format.length() == 0");
        return readOID(new CharStack(format));
    }

    /**
     * Only peeks, so the chosen reader can still pop and check the opening character itself.
     */
    public static DOFObjectID readOID(CharStack stack) throws StandardFormatException
    {
        char ch = stack.peek();
        if (ch == '{')
            return readHexOID(stack);
        if (ch == '[')
            return readFormatOID(stack);

        throw new StandardFormatException("String is not hex or a format OID.");
    }

    public static DOFObjectID readHexOID(CharStack stack) throws StandardFormatException
    {
        return DOFObjectID.create(readHex(stack));
    }

    /**
     * Grammar is [class:field] or [class:field(avp|avp...)]. For example, [1:{0A0B}] gives class 1
     * with field bytes 0x0A 0x0B and no attributes, so attrs is passed as null.
     */
    public static DOFObjectID readFormatOID(CharStack stack) throws StandardFormatException
    {
        char ch = stack.pop();
        if (ch != '[')
            throw new StandardFormatException("Format OID must start with a [");
        long idClass = readValue(stack);
        // The check runs on the long before the (int) cast, so an out-of-range value such as
        // 0x40000000 is rejected instead of being wrapped.
        if (idClass > MAX_OID_CLASS || idClass < 0)
            throw new StandardFormatException("ID Class must be positive and less than DOFObjectID.MAX_CLASS");
        ch = stack.pop();
        if (ch != ':')
            throw new StandardFormatException("Format OID must be delimited with a :");
        byte[] fieldBytes = readOIDField(stack);
        ArrayList<Attribute> attrs = null;
        // The attribute list is optional; readOIDField stops at '(' or ']', so one of those is the
        // next character here.
        ch = stack.peek();
        if (ch == '(')
            attrs = readAVPList(stack);
        ch = stack.pop();
        if (ch != ']')
            throw new StandardFormatException("Format OID must end with a ]");
        return DOFObjectID.create((int) idClass, fieldBytes, attrs);
    }

    public static DOFInterfaceID readIID(String format) throws StandardFormatException
    {
        return readIID(new CharStack(format));
    }

    public static DOFInterfaceID readIID(CharStack stack) throws StandardFormatException
    {
        char ch = stack.peek();
        if (ch == '{')
            return readHexIID(stack);
        if (ch == '[')
            return readFormatIID(stack);

        throw new StandardFormatException("String is not hex or a format IID.");
    }

    public static DOFInterfaceID readHexIID(CharStack stack) throws StandardFormatException
    {
        return DOFInterfaceID.create(readHex(stack));
    }

    /**
     * Grammar is [registry:identifier]. For example, [{3F}:42] gives registry 63 and identifier
     * 42.
     */
    public static DOFInterfaceID readFormatIID(CharStack stack) throws StandardFormatException
    {
        char ch = stack.pop();
        if (ch != '[')
            throw new StandardFormatException("Format IID must start with a [");
        long registry = readValue(stack);
        // Registry must fit in 0..63 before the cast to byte.
        if (registry > 63 || registry < 0)
            throw new StandardFormatException("Registry must be positive and no more than DOFInterfaceID.MAX_REGISTRY");
        ch = stack.pop();
        if (ch != ':')
            throw new StandardFormatException("Format IID must be delimited with a :");
        long id = readValue(stack);
        // Identifier is kept in a long so the full unsigned 32-bit range up to 0xFFFFFFFF can be
        // accepted.
        if (id > 0xFFFFFFFFL || id < 0)
            throw new StandardFormatException("Identifier must be positive and no more than DOFInterfaceID.MAX_IDENTIFIER");
        ch = stack.pop();
        if (ch != ']')
            throw new StandardFormatException("Format IID must end with a ]");
        return DOFInterfaceID.create((byte) registry, id);
    }

    /**
     * A numeric value is hex when wrapped in braces, such as {1F} giving 31, and plain decimal
     * otherwise, such as 42.
     */
    private static long readValue(CharStack stack) throws StandardFormatException
    {
        if (stack.peek() == '{')
            return readHexNumber(stack);
        return readAsciiNumber(stack);
    }
    
    
    /**
     * An ASCII field runs until ']' (end of OID) or '(' (start of the attribute list), so those
     * characters must be escaped inside it.
     */
    public static byte[] readOIDField(CharStack stack) throws StandardFormatException
    {
        if (stack.peek() == '{')
            return readHex(stack);
        return readAscii(stack, new char[] {']', '('});
    }

    /**
     * An attribute value ends at ')' (end of list) or '|' (next attribute).
     */
    private static byte[] readAVPField(CharStack stack) throws StandardFormatException
    {
        if (stack.peek() == '{')
            return readHex(stack);
        return readAscii(stack, new char[] {')', '|'});
    }

    /**
     * The first readAvp consumes the opening '('. readAvp leaves a following '|' unconsumed, so
     * this loop sees it and the next readAvp pops it as its start. For example, (1:abc|2:{FF})
     * yields two attributes.
     */
    private static ArrayList<Attribute> readAVPList(CharStack stack) throws StandardFormatException
    {
        ArrayList<Attribute> attrs = new ArrayList<>();
        Attribute attr = readAvp(stack);
        attrs.add(attr);
        while (stack.peek() == '|')
        {
            attr = readAvp(stack);
            attrs.add(attr);
        }
        return attrs;
    }

    /**
     * Attribute identifier must be 0..127 (0x7F). The value may be a nested format OID, in which
     * case that OID's bytes are stored.
     */
    private static Attribute readAvp(CharStack stack) throws StandardFormatException
    {
        char ch = stack.pop();
        if (ch != '(' && ch != '|')
            throw new StandardFormatException("AVP must start with a ( or |");
        long id = readValue(stack);
        if (id > 0x7FL || id < 0)
            throw new StandardFormatException("Attribute identifier must be positive and no more than DOFObjectID.Attribute.MAX_IDENTIFIER");
        ch = stack.pop();
        if (ch != ':')
            throw new StandardFormatException("AVP must be delimited with a :");
        byte[] bytes;
        if (stack.peek() == '[')
            bytes = readFormatOID(stack).getBytes();
        else
            bytes = readAVPField(stack);
        // Only ')' is popped here; a '|' is left so readAVPList can detect another attribute.
        ch = stack.peek();
        if (ch != ')' && ch != '|')
            throw new StandardFormatException("AVP must end with a ) or |");
        if (ch == ')')
            stack.pop();
        return Attribute.create((byte) id, bytes);
    }

    /**
     * Collects consecutive decimal digits. If there are none, for example at end of input where
     * peek returns 0, Long.parseLong("") throws NumberFormatException, which is unchecked.
     */
    private static long readAsciiNumber(CharStack stack) throws StandardFormatException
    {
        StringBuilder sb = new StringBuilder();
        while (stack.peek() >= '0' && stack.peek() <= '9')
            sb.append(stack.pop());
        return Long.parseLong(sb.toString());
    }
    
    /**
     * Characters between the braces are not checked individually, so any non-hex content surfaces
     * as a NumberFormatException from Long.parseLong with radix 16. A missing '}' makes pop throw
     * "Unexpected end of string."
     */
    private static long readHexNumber(CharStack stack) throws StandardFormatException
    {
        char ch = stack.pop();
        if (ch != '{')
            throw new StandardFormatException("Hex number must start with a {");
        StringBuilder sb = new StringBuilder();
        while (stack.peek() != '}')
        {
            sb.append(stack.pop());
        }
        stack.pop();
        return Long.parseLong(sb.toString(), 16);
    }

    /**
     * Accepts hex digits plus '-', ' ' and ':' as separators inside the braces and hands the
     * collected text to DOFUtil.hexStringToBytes. Reaching the end without '}' fails on the next
     * pop.
     */
    private static byte[] readHex(CharStack stack) throws StandardFormatException
    {
        char ch = stack.pop();
        if (ch != '{')
            throw new StandardFormatException("Hex OID must start with a {");
        StringBuilder sb = new StringBuilder();
        while (stack.peek() != '}')
        {
            if (!isValidHex(stack.peek()) && !isValidHexSeparator(stack.peek()))
                throw new StandardFormatException("Illegal hex char: " + stack.peek());
            sb.append(stack.pop());
        }
        stack.pop();
        return DOFUtil.hexStringToBytes(sb.toString());
    }
    
    /**
     * Reads printable characters (0x20..0x7E) until one of the terminators is seen, without
     * consuming it. At end of input peek returns 0, which is not a terminator, so the next pop
     * throws StandardFormatException.
     */
    private static byte[] readAscii(CharStack stack, char[] terminators) throws StandardFormatException
    {
        List<Character> terms = new ArrayList<>();
        for (char c : terminators)
            terms.add(c);
        StringBuilder sb = new StringBuilder();
        char ch = stack.peek();
        while (!terms.contains(ch))
        {
            ch = stack.pop();
            if (!isValidAscii(ch))
                throw new IllegalArgumentException("Illegal ascii char: " + ch);
            // A backslash makes the following grammar character literal; for example \] adds ']'
            // to the field instead of ending it.
            if (ch == '\\')
            { // Also allowed an escaped ascii char.
                ch = stack.pop();
                if (!isEscapedAscii(ch))
                    throw new IllegalArgumentException("Illegal escaped ascii char: " + ch);
                sb.append(ch);
            }
            else
                sb.append(ch);
            ch = stack.peek();
        }
        return DOFUtil.asciiStringToBytes(sb.toString());
    }

    private static boolean isValidAscii(char ch)
    {
        if (ch < 0x20 || ch > 0x7E)
            return false;
        return true;
    }

    /**
     * Only the grammar characters and the backslash itself may follow a backslash.
     */
    private static boolean isEscapedAscii(char ch)
    {
        boolean valid;
        switch (ch)
        {
            case '[':
            case ']':
            case '{':
            case '}':
            case '(':
            case ')':
            case '|':
            case '\\':
                valid = true;
                break;
            default:
                valid = false;
                break;
        }
        return valid;
    }

    static boolean isValidHex(char ch)
    {
        if (ch >= '0' && ch <= '9')
            return true;
        if (ch >= 'A' && ch <= 'F')
            return true;
        if (ch >= 'a' && ch <= 'f')
            return true;
        return false;
    }

    static boolean isValidHexSeparator(char ch)
    {
        if (ch == '-')
            return true;
        if (ch == ' ')
            return true;
        if (ch == ':')
            return true;
        return false;
    }

    /**
     * Forward-only cursor over the input string; peek never advances and never throws, while pop
     * advances and throws at the end.
     */
    static class CharStack
    {
        private final String s;
        private int index = 0;

        public CharStack(String str)
        {
            this.s = str;
        }

        public char peek()
        {
            try
            {
                return s.charAt(index);
            }
            catch (Exception e)
            { /* Can occur when string has been overrun. */
            }
            // Returning 0 past the end lets callers peek freely; 0 matches none of the grammar
            // characters or digits, so loops stop or fall through to a pop that reports the end.
            return 0; // An illegal grammar character.
        }

        public char pop() throws StandardFormatException
        {
            if (isEnd())
                throw new StandardFormatException("Unexpected end of string.");
            char ch = s.charAt(index);
            index++;
            return ch;
        }

        public boolean isEnd()
        {
            return (index >= s.length());
        }
    }

    public static class StandardFormatException extends Exception
    {
        private static final long serialVersionUID = 4040955746913095982L;

        public StandardFormatException(String message)
        {
            super(message);
        }

        public StandardFormatException(Throwable thrown)
        {
            super("", thrown);
        }
        public StandardFormatException(String message, Throwable cause)
        {
            super(message, cause);
        }
    }
}
