/*
 * Shared buffer logic for byte-to-text block codecs. Subclasses write output into buffer through
 * encodeChunk and decodeChunk. encode and decode reset the state, feed all input, send an end
 * marker, and then copy the buffered output out. Instances keep state between calls, so one object
 * must not be used by two threads at once.
 */
package com.elravo.crypto;

public abstract class StreamingCodec {
	/*
	 * Initial size of the internal buffer.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 8192;

	/**
	 * Output bytes produced by the subclass. Null means nothing is buffered.
	 */
	protected byte[] buffer;
	private int readPos;
	/**
	 * Next free index in buffer. readPos is the next unread index.
	 */
	protected int writePos;
	protected int pending;
	protected boolean eof;
	protected int modulus;
	private final int unencodedBlockSize;
	private final int encodedBlockSize;
	protected final int lineLength;
	private final int lineSeparatorSize;

	protected StreamingCodec(int unencodedSize, int encodedSize, int lineLength, int lineSeparatorSize)
	{
		this.unencodedBlockSize = unencodedSize;
		this.encodedBlockSize = encodedSize;
		// Line length is rounded down to a whole number of encoded blocks. With a block of 4, 78
		// becomes 76. It is 0 (no line breaks) unless both values are positive.
		this.lineLength = (lineLength > 0 && lineSeparatorSize > 0) ? (lineLength / encodedSize) * encodedSize : 0 ;
		this.lineSeparatorSize = lineSeparatorSize;
	}

	/**
	 * Resets this code as if just constructed ready to process new input.
	 */
	private void reset() {
		buffer = null;
		writePos = 0;
		readPos = 0;
		modulus = 0;
		pending = 0;
		eof = false;
	}

	/**
	 * Returns the number of buffered bytes available for reading.
	 */
	final int available() {
		// Gives 0 while no buffer exists, even if the positions are stale.
		return buffer != null ? writePos - readPos : 0;
	}

	/**
	 * Resize the internal buffer to the required capacity
	 */
	protected final void ensureCapacity(int minCapacity)
	{
		// A new buffer starts at 8192 bytes. An existing one is doubled at most once per call,
		// keeping the old contents and positions.
		if (buffer ==null || buffer.length < writePos + minCapacity)
		{
			if (buffer ==null)
			{
				buffer = new byte[DEFAULT_BUFFER_SIZE];
				writePos = 0;
				readPos = 0;
			}
			else
			{
				byte[] b = new byte[buffer.length * 2];
				System.arraycopy(buffer, 0, b, 0, buffer.length);
				buffer = b;
			}
		}
	}

	protected abstract boolean isInAlphabet(byte octet);
	abstract void decodeChunk(byte[] inAvail, int p, int i);
	abstract void encodeChunk(byte[] inAvail, int p, int i);

	final int drainBuffer(byte[] b, int offset, int chunkSize)
	{
		if (buffer == null)
		{
			// -1 is returned only once end of input has been marked and the output is drained;
			// otherwise 0.
			return eof ? -1 : 0;
		}
		else
		{
			int result = Math.min(available(), chunkSize);
			System.arraycopy(buffer, readPos, b, offset, result);
			readPos += result;
			// When everything is read, the buffer is dropped so the next write allocates a fresh
			// one with positions reset.
			if (readPos >= writePos)
			{
				buffer = null;
			}
			return result;
		}
	}

	public final byte[] encode(byte[] pArray) {
		// Reset first so that state from an earlier call cannot leak into this result.
		reset();
		if (null == pArray || pArray.length == 0) {
			// Null or empty input is returned as the same reference, not copied.
			return pArray;
		}
		encodeChunk(pArray, 0, pArray.length);
		// A negative length tells the subclass that input has ended, so it can flush a partial
		// block and padding.
		encodeChunk(pArray, 0, -1);
		byte[] b = new byte[writePos];
		drainBuffer(b,0,b.length);
		return b;
	}

	/**
	 * Decodes a byte[] containing characters in the Base-N alphabet.
	 *
	 * @param pArray
	 *            A byte array containing Base-N character data
	 * @return a byte array containing binary data
	 */
	public final byte[] decode(byte[] pArray) {
		reset();
		if (null == pArray || pArray.length == 0) {
			return pArray;
		}
		decodeChunk(pArray, 0, pArray.length);
		decodeChunk(pArray, 0, -1); // Notify decoder of EOF.
		// Sized from the unread bytes. Any prefix already drained is left out.
		final byte[] result = new byte[writePos - readPos];
		drainBuffer(result, 0, result.length);
		return result;
	}

	/**
	 * Returns whether any byte is the pad character or in the alphabet.
	 *
	 * @param arrayOctet
	 *            byte[] array of ascii data to test for PAD or isInAlphabet().
	 * @return <code>true</code> if any byte is a valid character in the
	 *         alphabet, <code>false</code> in no bytes are.
	 */
	protected final boolean containsAlphabetOrPad(byte[] arrayOctet) {
		if (arrayOctet == null) {
			return false;
		}
		for (byte element : arrayOctet) {
			// 61 is ASCII '=', the pad character.
			if (61 == element || isInAlphabet(element)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Calculates the amount of space needed to encode the supplied array.
	 *
	 * @param pArray
	 *            byte[] array which will later be encoded
	 *
	 * @return amount of space needed to encoded the supplied array. Returns a
	 *         long since a max-len array will require > Integer.MAX_VALUE
	 */
	public final long getEncodedLength(byte[] pArray) {
		// Calculate non-chunked size - rounded up to allow for padding
		// cast to long is needed to avoid possibility of overflow
		long len = ((pArray.length + unencodedBlockSize - 1) / unencodedBlockSize) * (long) encodedBlockSize;
		if (lineLength > 0) { // We're using chunking
			// Round up to nearest multiple
			len += ((len + lineLength - 1) / lineLength) * lineSeparatorSize;
		}
		return len;
	}

}
