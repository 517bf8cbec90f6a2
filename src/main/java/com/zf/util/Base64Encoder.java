/*
 * Encodes bytes to standard Base64 with the '+' and '/' alphabet and '=' padding, in plain Java. A
 * static block fills the 64-character alphabet, and encode walks the input three bytes at a time,
 * writing four characters for each group.
 */
package com.zf.util;

/**
 * A pure java class for Base64 encoding.
 */
public class Base64Encoder {

    private static final char ENCODE_CHARS[] = new char[64];
    private static final byte[] DECODE_TABLE = new byte[128];
    static final private String lineSeparator = System.getProperty("line.separator");

    static {
        // The fill order A-Z, a-z, 0-9, '+', '/' gives the characters the indices 0 to 63 that the
        // encode loop looks up.
        char c = 0;
        for (char ch = 'A'; ch <= 'Z'; ch = (char) (ch + 1)) {
            ENCODE_CHARS[c++] = ch;
        }
        for (char ch = 'a'; ch <= 'z'; ch = (char) (ch + 1)) {
            ENCODE_CHARS[c++] = ch;
        }
        for (char ch = '0'; ch <= '9'; ch = (char) (ch + 1)) {
            ENCODE_CHARS[c++] = ch;
        }
        ENCODE_CHARS[c++] = '+';
        ENCODE_CHARS[c++] = '/';

        for (int i = 0; i < DECODE_TABLE.length; i++) {
            DECODE_TABLE[i] = -1;
        }
        for (int i = 0; i < 64; i++) {
            DECODE_TABLE[ENCODE_CHARS[i]] = (byte)i;
        }
    }

    /**
     * getBytes uses the platform's default charset, so non-ASCII text may encode differently on
     * different devices.
     */
    public static String encodeString(String data) {
        return new String(encode(data.getBytes()));
    }

    public static char[] encode(byte[] data) {
        return encode(data, 0, data.length);
    }

    /**
     * Encodes all of the provided data, starting at offset, and continuing for numBytes bytes.
     */
    public static char[] encode(byte[] data, int offset, int numBytes) {
        // number of output characters that carry data; the rest of the last quad is '=' padding
        int encodedLen = (numBytes * 4 + 2) / 3;
        // The output is rounded up to whole four-character groups: 5 bytes gives 8 characters, of
        // which encodedLen = 22/3 = 7 carry data, so there is one '='. Empty input gives an empty
        // array.
        char[] result = new char[(numBytes + 2) / 3 * 4];
        int end = offset + numBytes;
        int i = offset;
        int pos = 0;

        while (i < end)
        {
            int b0 = data[i++] & 0xff;
            // Bytes missing at the end count as zero, so the last group still splits into four
            // 6-bit values; positions past encodedLen then become '='.
            int b1 = i < end ? data[i++] & 0xff : 0;
            int b2 = i < end ? data[i++] & 0xff : 0;
            int o0 = b0 >>> 2;
            int o1 = ((b0 & 3) << 4) | (b1 >>> 4);
            int o2 = ((b1 & 0xf) << 2) | (b2 >>> 6);
            int o3 = b2 & 0x3f;
            result[pos++] = ENCODE_CHARS[o0];
            result[pos++] = ENCODE_CHARS[o1];
            // The check uses pos before it is incremented. For the single byte 'M', encodedLen is
            // 2, o0 is 19 and o1 is 16, which gives "TQ==".
            result[pos] = pos < encodedLen ? ENCODE_CHARS[o2] : '=';
            pos++;
            result[pos] = pos < encodedLen ? ENCODE_CHARS[o3] : '=';
            pos++;
        }

        return result;
    }

}
