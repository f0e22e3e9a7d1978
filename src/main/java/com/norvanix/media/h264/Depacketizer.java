package com.norvanix.media.h264;

import gov.nist.jrtp.RtpPacket;

/**
 * Turns the RTP packets of a video track into frames.
 */
public interface Depacketizer {

	/**
	 * Takes the next RTP packet of the track.
	 *
	 * @param track video track the packet belongs to
	 * @param packet received RTP packet
	 * @return a complete frame, or <b>null</b> when none is ready yet
	 */
	H264Packet depacketize(VideoTrack track, RtpPacket packet);
}
