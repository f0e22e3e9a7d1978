package com.wowza.util;

/**
 * Stand-in for the media server's RolloverLong (the host is not rebuilt here): only the members
 * that this project calls, written from those calls.
 *
 * Extends a counter of a given number of bits that wraps (RTP timestamps, sequence numbers) into
 * a long that keeps counting past the wrap. Each value is taken as the one nearest the last, so a
 * value a little behind the last (a reordered packet) gives a smaller long.
 */
public class RolloverLong {

	private final int bits;
	private boolean isSet = false;
	private long value = 0;

	public RolloverLong(int bits) {
		this.bits = bits;
	}

	public void set(long counter) {
		long range = 1L << bits;
		counter &= range - 1;
		if (!isSet) {
			value = counter;
			isSet = true;
			return;
		}
		long step = (counter - value) & (range - 1);
		if (step >= range / 2) {
			step -= range;
		}
		value += step;
	}

	public long get() {
		return value;
	}
}
