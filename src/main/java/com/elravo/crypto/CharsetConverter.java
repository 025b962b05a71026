/*
 * Decodes byte arrays to Strings by charset name. A null array passes through as null. The checked
 * UnsupportedEncodingException is turned into an unchecked IllegalStateException, so callers need
 * no try block.
 */
package com.elravo.crypto;

import java.io.UnsupportedEncodingException;

public class CharsetConverter {

	/**
	 * Returns a new <code>IllegalStateException</code> for an unavailable encoding
	 *
	 * @param charsetName the charset
	 * @param e           the exception
	 * @return a new exception with a descriptive message
	 */
	private static IllegalStateException newEncodingException(String charsetName, UnsupportedEncodingException e) {
		// The message is the charset name followed by the original exception's toString, so the
		// failing name shows even when the cause is dropped.
		return new IllegalStateException(charsetName + ": " + e);
	}

	/**
	 * Construct a new <code>String</code> by decoding the specified array of bytes using the given charset.
	 *
	 * @param bytes       The bytes to be decoded into characters, may be <code>null</code>
	 * @param charsetName The name of a required {@link java.nio.charset.Charset charset}
	 * @return A new <code>String</code> decoded from the specified array of bytes using the given charset,
	 *         or <code>null</code> if the input byte array was <code>null</code>.
	 * @throws IllegalStateException Thrown when the named charset is not available
	 */
	public static String newString(byte[] bytes, String charsetName) {
		// Null input gives null output rather than an exception, as the Javadoc promises.
		if (bytes == null) {
			return null;
		}
		try {
			// An unknown charset name fails here at decode time, not earlier.
			return new String(bytes, charsetName);
		} catch (UnsupportedEncodingException e) {
			throw newEncodingException(charsetName, e);
		}
	}
}
