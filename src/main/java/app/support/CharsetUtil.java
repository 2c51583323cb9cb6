/*
 * Converts between strings and bytes by charset name. The ASCII and UTF-8 shortcuts route through
 * the general getBytes and newString methods. Null input passes through as null instead of
 * failing. An unknown charset name turns the checked UnsupportedEncodingException into an
 * unchecked IllegalStateException, built by one shared helper.
 */
package app.support;

import java.io.UnsupportedEncodingException;

/**
 * Charset utility class used in work with streams or byte arrays.
 * 
 */
public class CharsetUtil
{
    /**
     * Returns ASCII bytes from the specified string.
     * 
     * @param s
     *            string for conversion
     * @return ASCII bytes from the specified string
     */
    public static byte[] getAsciiBytes(String s) {
        return getBytes(s, "US-ASCII");
    }

    /**
     * Returns UTF-8 bytes from the specified string.
     * 
     * @param s
     *            string for conversion
     * @return UTF-8 bytes from the specified string
     */
    public static byte[] getUtf8Bytes(String s) {
        return getBytes(s, "UTF-8");
    }

    /**
     * Returns bytes in the specified character set from the specified string.
     * 
     * @param s
     *            string for conversion
     * @param encoding
     *            encoding to use
     * @return bytes in the specified character set
     * @throws IllegalStateException
     *            in case when specified encoding is not supported
     */
    public static byte[] getBytes(String s, String encoding) {
        try {
            // The charset name is looked up only for a non-null string, so getBytes(null, "bogus")
            // returns null without any exception.
            return s == null ? null : s.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            throw unsupportedCharset(encoding);
        }
    }

    /**
     * Returns the exception instead of throwing it, so callers write "throw
     * unsupportedCharset(...)" and the compiler sees that the catch block needs no return.
     */
    private static IllegalStateException unsupportedCharset(String charset) {
        return new IllegalStateException("Unknown or unsupported character set name: " + charset);
    }

    /**
     * Returns string for UTF-8 encoded bytes.
     * 
     * @param bytes
     *            bytes for conversion
     * @return string for UTF-8 encoded bytes
     */
    public static String newUtf8String(byte[] bytes) {
        return newString(bytes, "UTF-8");
    }

    /**
     * Returns string for bytes in the specified encoding.
     * 
     * @param bytes
     *            bytes for conversion
     * @param encoding
     *            encoding to use
     * @return string for bytes in the specified encoding
     * @throws IllegalStateException
     *            in case when specified encoding is not supported
     */
    public static String newString(byte[] bytes, String encoding) {
        try {
            // Same null pass-through as getBytes: a null array returns null whatever the encoding
            // name is.
            return bytes == null ? null : new String(bytes, encoding);
        } catch (UnsupportedEncodingException e) {
            throw unsupportedCharset(encoding);
        }
    }
}
