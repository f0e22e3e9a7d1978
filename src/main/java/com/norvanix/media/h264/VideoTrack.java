/*
 * Holds a call's negotiated video codec and an optional codec config record. On every call, getSps
 * and getPpsList parse the codec's sprop-parameter-sets format again and pick NAL units by type,
 * which is the low five bits of the first byte.
 */
package com.norvanix.media.h264;

import com.norvanix.media.codec.Codec;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * The H.264 video of a call: its negotiated codec and the codec config record sent to the client.
 */
public class VideoTrack {

	private final Codec trackInfo;
	/**
	 * Null until setCodecConfig is called; hasCodecConfig tests exactly this.
	 */
	private byte[] codecConfig = null;

	/**
	 * @param trackInfo negotiated codec, whose formats are the peer's fmtp parameters
	 */
	public VideoTrack(Codec trackInfo) {
		this.trackInfo = trackInfo;
	}

	public Codec getTrackInfo() {
		return trackInfo;
	}

	/**
	 * Returns the AVCDecoderConfigurationRecord of the track.
	 *
	 * @return the record, or <b>null</b> when none is known yet
	 */
	public byte[] getCodecConfig() {
		return codecConfig;
	}

	public void setCodecConfig(byte[] codecConfig) {
		this.codecConfig = codecConfig;
	}

	public boolean hasCodecConfig() {
		return codecConfig != null;
	}

	/**
	 * Returns the SPS that the peer gave in sprop-parameter-sets.
	 *
	 * @return the SPS, or <b>null</b> when none was given
	 */
	public byte[] getSps() {
		for(byte[] nal : getParameterSets()) {
			// Type 7 is SPS; the first match is returned, so any later SPS in the list is ignored.
			if((nal[0] & 0x1F) == 7) {
				return nal;
			}
		}
		return null;
	}

	/**
	 * Returns the PPS that the peer gave in sprop-parameter-sets.
	 *
	 * @return the PPS, or <b>null</b> when none was given
	 */
	public List<byte[]> getPpsList() {
		// Stays null when no unit has type 8, so callers get null rather than an empty list.
		List<byte[]> ppsList = null;
		for(byte[] nal : getParameterSets()) {
			if((nal[0] & 0x1F) == 8) {
				if(ppsList == null) {
					ppsList = new ArrayList<byte[]>();
				}
				ppsList.add(nal);
			}
		}
		return ppsList;
	}

	/**
	 * The NAL units of sprop-parameter-sets: base64, separated by commas (RFC 6184).
	 */
	private List<byte[]> getParameterSets() {
		List<byte[]> sets = new ArrayList<byte[]>();
		String sprop = trackInfo.getFormatByName("sprop-parameter-sets");
		if(sprop != null) {
			for(String set : sprop.split(",")) {
				// Malformed base64 makes the decoder throw IllegalArgumentException to the caller.
				// An empty entry, such as one after a trailing comma, decodes to zero bytes and is
				// dropped, which keeps nal[0] valid for the type checks.
				byte[] nal = Base64.getDecoder().decode(set.trim());
				if(nal.length > 0) {
					sets.add(nal);
				}
			}
		}
		return sets;
	}
}
