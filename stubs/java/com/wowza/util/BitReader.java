package com.wowza.util;

/**
 * Stand-in for the media server's BitReader (the host is not rebuilt here): only the members
 * that this project calls, written from those calls.
 *
 * Reads bits most significant first.
 */
public class BitReader {

	private final byte[] data;
	private final int length;
	private int position = 0;

	/**
	 * @param data bytes to read
	 * @param length number of bytes of data to read
	 */
	public BitReader(byte[] data, int length) {
		this.data = data;
		this.length = length;
	}

	/**
	 * Unsigned Exp-Golomb code, ue(v) of ITU-T H.264 9.1: n zero bits, a one bit, then n bits.
	 */
	public int readExpGolomb() {
		int zeros = 0;
		while (readBit() == 0) {
			zeros++;
		}
		int value = 0;
		for (int i = 0; i < zeros; i++) {
			value = (value << 1) | readBit();
		}
		return (1 << zeros) - 1 + value;
	}

	private int readBit() {
		if (position >= length * 8) {
			throw new IndexOutOfBoundsException("no bits left");
		}
		int bit = (data[position >> 3] >> (7 - (position & 7))) & 1;
		position++;
		return bit;
	}
}
