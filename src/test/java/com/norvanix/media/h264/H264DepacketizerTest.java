/*
 * Feeds RTP packets through one H264Depacketizer into a VideoTrack and checks the frames it gives
 * out as AVC data with 4-byte lengths. Packets are built with RtpPacket and parsed back so the
 * depacketizer sees received packets, and feed keeps a single depacketizer for the whole sequence,
 * as frames depend on packets that come later. The tests cover aggregated and single NAL units
 * across sequence and timestamp wraps, fragment reassembly, and recovery after a lost packet.
 */
package com.norvanix.media.h264;

import com.norvanix.media.codec.config.H264Codec;

import gov.nist.jrtp.RtpPacket;

import org.junit.Assert;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

public class H264DepacketizerTest {

	public static final byte[] SPS = {0x67, 0x42, (byte)0xe0, 0x0a, (byte)0x96, 0x54, 0x0a, 0x0f, (byte)0xc8};
	public static final byte[] PPS = {0x68, (byte)0xce, 0x06, (byte)0xe2};
	static final byte[] IDR = {0x65, (byte)0x88, (byte)0x84, 0x21, 0x43, 0x07, 0x11, 0x22, 0x33, 0x44};

	/** A P slice: first_mb_in_slice 0, slice_type 5; tag tells frames apart. */
	public static byte[] pSlice(int tag) {
		// The last byte is the tag, so slices of equal shape differ in content.
		return new byte[] {0x41, (byte)0x9a, 0x02, (byte)tag};
	}

	/** NAL units with 4-byte lengths, as FLV AVC data carries them. */
	public static byte[] avc(byte[]... nals) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for(byte[] nal : nals) {
			// write keeps only the low 8 bits of its argument, so these four calls give the length
			// big-endian: 9 gives 0, 0, 0, 9.
			out.write(nal.length >> 24);
			out.write(nal.length >> 16);
			out.write(nal.length >> 8);
			out.write(nal.length);
			out.write(nal, 0, nal.length);
		}
		return out.toByteArray();
	}

	static byte[] concat(int first, byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// One header byte, then the parts as they are.
		out.write(first);
		for(byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	/** An RTP packet as received: built, sent as bytes and parsed back. */
	static RtpPacket rtp(int sn, long ts, int m, byte[] payload) {
		RtpPacket sent = new RtpPacket();
		sent.setPT(96);
		sent.setSSRC(0xcafebabeL);
		sent.setSN(sn);
		sent.setTS(ts);
		sent.setM(m);
		sent.setPayload(payload, payload.length);
		byte[] data = sent.getData();
		// 12 is the fixed RTP header with no CSRC list or extension, so the payload follows it
		// directly.
		Assert.assertEquals(12 + payload.length, data.length);
		RtpPacket received = new RtpPacket(data, data.length);
		Assert.assertEquals(96, received.getPT());
		Assert.assertEquals(0xcafebabeL, received.getSSRC());
		return received;
	}

	static VideoTrack track() {
		return new VideoTrack(new H264Codec());
	}

	static List<H264Packet> feed(VideoTrack track, RtpPacket... packets) {
		H264Depacketizer depacketizer = new H264Depacketizer();
		List<H264Packet> frames = new ArrayList<H264Packet>();
		for(RtpPacket packet : packets) {
			// null while no frame is ready to go out.
			H264Packet frame = depacketizer.depacketize(track, packet);
			if(frame != null) {
				frames.add(frame);
			}
		}
		return frames;
	}

	@Test
	public void singleNalAndStapA() {
		VideoTrack track = track();
		// Two NAL units, each after a 2-byte length whose high byte is 0, as both are under 256
		// bytes.
		byte[] stapA = concat(0x78, new byte[] {0, (byte)SPS.length}, SPS, new byte[] {0, (byte)PPS.length}, PPS);
		// A frame is given out once the frame after it is complete.
		List<H264Packet> frames = feed(track,
				rtp(65534, 4294964296L, 0, stapA), rtp(65535, 4294964296L, 1, IDR),
				rtp(0, 704, 1, pSlice(1)),
				rtp(1, 3704, 1, pSlice(2)),
				rtp(2, 6704, 1, pSlice(3)));
		// Four frames go in, the aggregate and IDR at one timestamp and then three P slices, with
		// sequence numbers wrapping from 65535 to 0; only the first two come out, the last two are
		// still held.
		Assert.assertEquals(2, frames.size());
		// The aggregated units and the IDR that follows join into one frame.
		Assert.assertArrayEquals(avc(SPS, PPS, IDR), frames.get(0).toBytes());
		Assert.assertArrayEquals(avc(pSlice(1)), frames.get(1).toBytes());
		// 4294964296 ticks of the 90 kHz clock in ms: 4294964296 * 1000 / 90000 = 47721825.
		Assert.assertEquals(4294964296L * 1000 / 90000, frames.get(0).getTimecode());
		// the timestamp wraps: the second frame comes 3000 ticks (33 ms) later
		Assert.assertEquals(4294967296L + 704, frames.get(1).getStartTime());
		// The record starts with byte 1, then three bytes equal to SPS bytes 1 to 3, and carries
		// SPS and PPS after their lengths 9 and 4.
		byte[] record = concat(1, new byte[] {0x42, (byte)0xe0, 0x0a, (byte)0xff, (byte)0xe1, 0, 9}, SPS,
				new byte[] {1, 0, 4}, PPS);
		// Built from the SPS and PPS the depacketizer saw, and kept on the track.
		Assert.assertArrayEquals(record, track.getCodecConfig());
	}

	@Test
	public void fuAReassembly() {
		// i * 7 makes each byte depend on its position, so a fragment joined in the wrong place
		// would show.
		byte[] idr = new byte[3000];
		idr[0] = 0x65;
		for(int i=1;i<idr.length;++i) {
			idr[i] = (byte)(i * 7);
		}
		// The first byte is in no fragment: 1200 + 1200 + 599 = 2999 bytes follow it, and
		// reassembly must rebuild it for the frame to equal avc(idr).
		byte[] a = new byte[1200], b = new byte[1200], c = new byte[idr.length - 1 - 2400];
		System.arraycopy(idr, 1, a, 0, a.length);
		System.arraycopy(idr, 1 + 1200, b, 0, b.length);
		System.arraycopy(idr, 1 + 2400, c, 0, c.length);
		List<H264Packet> frames = feed(track(),
				rtp(10, 9000, 0, concat(0x7c, new byte[] {(byte)0x85}, a)),
				rtp(11, 9000, 0, concat(0x7c, new byte[] {0x05}, b)),
				rtp(12, 9000, 1, concat(0x7c, new byte[] {0x45}, c)),
				rtp(13, 12000, 1, pSlice(1)),
				rtp(14, 15000, 1, pSlice(2)));
		// Three frames in, at 9000, 12000 and 15000; only the reassembled IDR comes out.
		Assert.assertEquals(1, frames.size());
		Assert.assertArrayEquals(avc(idr), frames.get(0).toBytes());
		// 9000 * 1000 / 90000 = 100 ms.
		Assert.assertEquals(100, frames.get(0).getTimecode());
	}

	@Test
	public void lostPacketResyncs() {
		// The frame at 3000 is an FU-A whose middle packet (sequence 3) is lost.
		List<H264Packet> frames = feed(track(),
				rtp(1, 0, 1, IDR),
				rtp(2, 3000, 0, new byte[] {0x7c, (byte)0x81, 1, 2}),
				rtp(4, 3000, 1, new byte[] {0x7c, 0x41, 5, 6}),
				rtp(5, 6000, 1, pSlice(5)),
				rtp(6, 9000, 1, pSlice(6)),
				rtp(7, 12000, 1, pSlice(7)),
				rtp(8, 15000, 1, pSlice(8)),
				rtp(9, 18000, 1, pSlice(9)));
		// Nothing of the broken frame goes out; the frame after the loss is dropped too, while
		// the depacketizer waits for a frame end; then frames flow again.
		Assert.assertEquals(3, frames.size());
		// The IDR, then slices 6 and 7; slices 8 and 9 are still held, as in the other tests.
		Assert.assertArrayEquals(avc(IDR), frames.get(0).toBytes());
		Assert.assertArrayEquals(avc(pSlice(6)), frames.get(1).toBytes());
		Assert.assertArrayEquals(avc(pSlice(7)), frames.get(2).toBytes());
	}
}
