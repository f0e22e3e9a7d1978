/*
 * Checks H264Packet on frames built from byte chunks. extractConfig takes the SPS and PPS from the
 * frame's own NAL units, and it takes the SPS from the track's sprop-parameter-sets when the frame
 * lacks one. parseNalUnits reads start-code data from an offset into a buffer and flags key
 * frames. The parameter-set and slice bytes, and the avc and track helpers, come from
 * H264DepacketizerTest, so these tests share its fixtures.
 */
package com.norvanix.media.h264;

import static com.norvanix.media.h264.H264DepacketizerTest.IDR;
import static com.norvanix.media.h264.H264DepacketizerTest.PPS;
import static com.norvanix.media.h264.H264DepacketizerTest.SPS;
import static com.norvanix.media.h264.H264DepacketizerTest.avc;
import static com.norvanix.media.h264.H264DepacketizerTest.track;

import com.norvanix.media.codec.config.H264Codec;
import com.norvanix.media.format.FormatParameter;
import com.norvanix.sip.call.SipCall;

import org.junit.Assert;
import org.junit.Test;

import java.util.Base64;

public class H264PacketTest {

	/** A frame of the given bytes, cut into chunks at the given places. */
	static H264Packet frame(byte[] data, int... cuts) {
		// Each cut ends one chunk and starts the next, so cuts must ascend and stay within
		// data.length or a negative length is passed on. For example, cuts 3, 7 and 15 on 40 bytes
		// give chunks of 3, 4, 8 and 25 bytes, and no cuts give a single chunk.
		H264Packet packet = new H264Packet();
		int start = 0;
		for(int cut : cuts) {
			packet.addChunk(new ByteChunk(data, start, cut - start));
			start = cut;
		}
		packet.addChunk(new ByteChunk(data, start, data.length - start));
		return packet;
	}

	@Test
	public void configFromFrame() {
		// The same bytes arrive as four chunks, so extraction has to work on a chunked frame
		// rather than on one array.
		H264Config config = frame(avc(SPS, PPS, IDR), 3, 7, 15).extractConfig(null);
		Assert.assertArrayEquals(SPS, config.sps);
		Assert.assertEquals(1, config.ppsList.size());
		Assert.assertArrayEquals(PPS, config.ppsList.get(0));
		// The frame holds no parameter set and there is no track to fall back on, so the result is
		// null.
		Assert.assertNull(frame(avc(IDR)).extractConfig(null));
	}

	@Test
	public void spsFromTrack() {
		H264Codec codec = new H264Codec();
		codec.getFormats().add(new FormatParameter("sprop-parameter-sets",
				Base64.getEncoder().encodeToString(SPS) + "," + Base64.getEncoder().encodeToString(PPS)));
		VideoTrack track = new VideoTrack(codec);
		// The frame holds only a PPS and the IDR slice, so the SPS can only come from the Base64
		// list in the track codec's format parameters.
		H264Config config = frame(avc(PPS, IDR), 6).extractConfig(track);
		Assert.assertArrayEquals(SPS, config.sps);
		Assert.assertArrayEquals(PPS, config.ppsList.get(0));
		Assert.assertNull(frame(avc(PPS, IDR)).extractConfig(track()));
	}

	/** Annex B data (start codes) at offset 3 of a buffer: an SPS, then the given NAL unit. */
	static H264Packet.ParseResult parse(byte[] nal) {
		// The buffer holds three filler bytes, then a start code 00 00 01 at 3, the SPS from 6, a
		// second start code, then nal. Parsing begins at offset 3, so the filler lies outside the
		// range. With a 10-byte SPS, the second start code fills bytes 16 to 18 and nal begins at
		// 19.
		byte[] data = new byte[3 + 3 + SPS.length + 3 + nal.length];
		data[0] = 0x11;
		data[1] = 0x22;
		data[2] = 0x33;
		data[5] = 1;
		System.arraycopy(SPS, 0, data, 6, SPS.length);
		data[8 + SPS.length] = 1;
		System.arraycopy(nal, 0, data, 9 + SPS.length, nal.length);
		return new H264Packet().parseNalUnits(data, 3, data.length - 3);
	}

	@Test
	public void keyFrames() {
		H264Packet.ParseResult idr = parse(IDR);
		Assert.assertTrue(idr.keyFrame);
		// The config is read from the SPS that precedes the slice in the same start-code data.
		Assert.assertArrayEquals(SPS, idr.config.sps);
		// non-IDR slices: slice_type 7 (I) is a key frame, 5 (P) is not
		Assert.assertTrue(parse(new byte[] {0x41, (byte)0x88, (byte)0x80}).keyFrame);
		Assert.assertFalse(parse(new byte[] {0x41, (byte)0x9a, 0x02}).keyFrame);
	}

	@Test
	public void writeWithoutClient() {
		// a call that has no RTMP client is played nothing, and the caller gets no exception
		frame(avc(IDR)).write(track(), new SipCall());
	}
}
