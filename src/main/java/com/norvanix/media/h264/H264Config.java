/*
 * Holds the SPS unit and the list of PPS units found in a frame or taken from a track.
 */
package com.norvanix.media.h264;

import java.util.List;

public class H264Config {
	public byte[] sps = null;
	public List<byte[]> ppsList = null;
}
