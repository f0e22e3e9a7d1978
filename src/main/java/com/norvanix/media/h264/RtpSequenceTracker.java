/*
 * Passes each 16-bit RTP sequence number to a 16-bit RolloverLong, whose get returns the value
 * extended across wraparounds.
 */
package com.norvanix.media.h264;

import com.wowza.util.RolloverLong;

/**
 * Extends the 16-bit RTP sequence numbers of a stream into a running count.
 */
public class RtpSequenceTracker {

	private RolloverLong sequence = new RolloverLong(16);

	public void update(int sequenceNumber) {
		sequence.set(sequenceNumber);
	}

	/**
	 * Returns the extended sequence number of the last update.
	 *
	 * @return the extended sequence number
	 */
	public long getSequenceNumber() {
		return sequence.get();
	}
}
