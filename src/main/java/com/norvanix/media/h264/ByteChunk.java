/*
 * Refers to a region of a shared byte array by offset and length, and converts RTP timestamps to
 * milliseconds.
 */
package com.norvanix.media.h264;

/**
 * A slice of a byte array, kept without copying.
 */
public class ByteChunk {

	private final byte[] data;
	private final int offset;
	private final int length;

	public ByteChunk(byte[] data, int offset, int length) {
		this.data = data;
		this.offset = offset;
		this.length = length;
	}

	public byte[] getData() {
		return data;
	}

	public int getOffset() {
		return offset;
	}

	public int getLength() {
		return length;
	}

	/**
	 * Returns the number of bytes the chunk adds to a packet, the same as getLength.
	 *
	 * @return the size of the chunk
	 */
	public int getSize() {
		return length;
	}

	/**
	 * Converts an RTP timestamp to milliseconds.
	 *
	 * @param timestamp RTP timestamp
	 * @param sampleRate RTP clock rate of the track
	 * @return the time in milliseconds
	 */
	public static long toTimecode(long timestamp, int sampleRate) {
		// Multiplies before dividing to keep precision, then truncates; 90000 at a 90000 Hz clock
		// gives 1000, and a rate of 0 throws ArithmeticException.
		return timestamp * 1000 / sampleRate;
	}
}
