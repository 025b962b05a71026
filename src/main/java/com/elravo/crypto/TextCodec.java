/*
 * Turns each byte into two lowercase hex digits, high nibble first, so the output is twice as long
 * as the input.
 */
package com.elravo.crypto;

/**
 * Writes bytes as lowercase hexadecimal text.
 */
public final class TextCodec {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static char[] encode(byte[] data) {
        char[] out = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            // Masking with 0xF after the shift drops the sign bits of negative bytes, so -1 (0xFF)
            // gives "ff".
            out[2 * i] = DIGITS[(data[i] >> 4) & 0xF];
            out[2 * i + 1] = DIGITS[data[i] & 0xF];
        }
        return out;
    }
}
