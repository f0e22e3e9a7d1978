package com.wowza.wms.util;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Stand-in for the media server's RTPUtils (the host is not rebuilt here): only the members that
 * this project calls, written from those calls.
 */
public class RTPUtils {

	/**
	 * Builds an AVCDecoderConfigurationRecord (ISO/IEC 14496-15 5.2.4.1) with 4-byte NAL unit
	 * lengths, as FLV AVC data carries them. Profile, compatibility and level come from the SPS;
	 * profileBytes (profile-level-id) stands in for them only when the SPS is too short to hold
	 * them.
	 *
	 * @return the record, or null when neither gives the profile
	 */
	public static byte[] formatH264CodecConfig(byte[] sps, List<byte[]> ppsList, byte[] profileBytes) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(1); // configurationVersion
		if (sps.length >= 4) {
			out.write(sps, 1, 3);
		} else if (profileBytes != null && profileBytes.length >= 3) {
			out.write(profileBytes, 0, 3);
		} else {
			return null;
		}
		out.write(0xFF); // 6 reserved bits, lengthSizeMinusOne = 3
		out.write(0xE1); // 3 reserved bits, numOfSequenceParameterSets = 1
		writeParameterSet(out, sps);
		out.write(ppsList.size());
		for (byte[] pps : ppsList) {
			writeParameterSet(out, pps);
		}
		return out.toByteArray();
	}

	private static void writeParameterSet(ByteArrayOutputStream out, byte[] nal) {
		out.write(nal.length >> 8);
		out.write(nal.length);
		out.write(nal, 0, nal.length);
	}
}
