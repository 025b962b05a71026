/*
 * Keeps a Long only in XOR-scrambled text form, and also offers a static helper for decoding
 * Base64 strings with a fixed key.
 */
package com.elravo.crypto;

import com.elravo.fzmobile.fzsecurity.Signer;

public class ObfuscatedLong
{
    String encoded;

    public ObfuscatedLong(){}

    public ObfuscatedLong(Long value)
    {
        setValue(value);
    }

    public static String decrypt(String input)
    {
        // The key is the fully qualified name of Signer, so renaming or moving that class changes
        // every result.
        String key = Signer.class.getName();
        return XorCipher.xorWithKey(input, key);
    }

    public Long getValue()
    {
        if (encoded == null)
        {
            return null;
        }
        // The key is this instance's hashCode in decimal, so a value reads back only through the
        // object that stored it.
        String key = String.valueOf(hashCode());
        String decoded = XorCipher.xorPlain(String.valueOf(encoded), key);
        // Throws NumberFormatException if the unscrambled text is not a valid long.
        return Long.valueOf(decoded);
    }

    public void setValue(Long value)
    {
        // A null value becomes the text "null", which getValue cannot parse back.
        String text = String.valueOf(value);
        String key = String.valueOf(hashCode());
        byte[] xored = XorCipher.xorBytes(text.getBytes(), key.getBytes());
        encoded = new String(xored);
    }
}
