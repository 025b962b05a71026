/*
 * XORs bytes with a repeating key. It can first Base64-decode the input, or work on the plain
 * bytes of a String.
 */
package com.elravo.crypto;

public class XorCipher
{
	public static String xorWithKey(String input, String key)
	{
		// Input is Base64-decoded before XOR, and the result is read in the platform default
		// charset.
		byte[] xored = xorBytes(Base64Codec.decode(input.getBytes()), key.getBytes());
		return new String(xored);
	}

	static byte[] xorBytes(byte[] input, byte[] key)
	{
		byte[] out = new byte[input.length];
		for (int i = 0; i < input.length; i++)
		{
			// The key repeats cyclically. With a 3-byte key, input byte 4 uses key[1]. An empty
			// key throws ArithmeticException.
			out[i] = (byte) (input[i] ^ key[i % key.length]);
		}
		return out;
	}


	public static String xorPlain(String input, String key)
	{
		byte[] xored = xorBytes(input.getBytes(), key.getBytes());
		return new String(xored);
	}

}
