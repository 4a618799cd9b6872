/*
 * Converts between strings and bytes with a named charset. Null input returns null. An unknown
 * charset name becomes an unchecked IllegalStateException, so callers handle no checked exception.
 * The UTF-8 helpers fix the charset name.
 */
package util.codec;

import java.io.UnsupportedEncodingException;

public class StringBytesCodec {
    public static byte[] encode(String input, String charsetName){
        if (input == null) {
            return null;
        }
        try {
            // For example, "é" encodes to two bytes in UTF-8 and one in ISO-8859-1.
            return input.getBytes(charsetName);
        } catch (UnsupportedEncodingException e) {
            throw unsupportedEncoding(charsetName, e);
        }
    }
    public static String decode(byte[] bytes, String charsetName){
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, charsetName);
        } catch (UnsupportedEncodingException e) {
            throw unsupportedEncoding(charsetName, e);
        }
    }
    public static byte[] encodeUtf8(String input){
        // Goes through encode, so null still returns null.
        return encode(input, "UTF-8");
    }
    public static String decodeUtf8(byte[] bytes){
        return decode(bytes, "UTF-8");
    }
    private static IllegalStateException unsupportedEncoding(String charsetName,
            UnsupportedEncodingException e){
        // The message holds the charset name followed by the text of the caught exception.
        return new IllegalStateException(charsetName + ": " + e);
    }
}
