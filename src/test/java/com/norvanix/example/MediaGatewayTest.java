package com.norvanix.example;

import static com.norvanix.media.h264.H264DepacketizerTest.PPS;
import static com.norvanix.media.h264.H264DepacketizerTest.SPS;
import static com.norvanix.media.h264.H264DepacketizerTest.avc;
import static com.norvanix.media.h264.H264DepacketizerTest.pSlice;
import static com.norvanix.media.transcoder.video.VideoTranscoderTest.bits;

import com.norvanix.license.TestLicenses;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Tone;
import com.norvanix.media.codec.audio.g711.PcmuCodec;
import com.norvanix.media.codec.audio.speex2.SpeexCodecFactory;
import com.norvanix.media.transcoder.video.Transcoder;
import com.norvanix.media.transcoder.video.TranscoderConfig;
import com.norvanix.media.transcoder.video.VideoTranscoderFactory;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sip.call.SipCallActions;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Media of calls over RTP, against SIPp that echoes the RTP it gets (-rtp_echo), behind the
 * licence checks.
 */
public class MediaGatewayTest extends SipTestSupport {

	/**
	 * The folder holds the FLV files the tests send. testConsoleSendsFlvFile also expects the
	 * call's recording there, named after the call's id.
	 */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@Before
	public void installLicenses() throws Exception {
		TestLicenses.install();
		startConsole();
	}

	@After
	public void removeLicenses() throws Exception {
		TestLicenses.remove();
	}

	/**
	 * An answered call to SIPp whose audio is pt/map on the port (6000 echoes), with H.264 video
	 * in packetization-mode 1 on 6002, which echoes.
	 */
	private ISoftphoneCall call(String pt, String map, String audioPort) throws Exception {
		return call(pt, map, audioPort, "6002", "111", "H264/90000", "a=fmtp:111 profile-level-id=42001e;packetization-mode=1");
	}

	private ISoftphoneCall call(String pt, String map, String audioPort, String videoPort, String videoPt, String videoMap,
			String videoAttr) throws Exception {
		// -mp 6000 is where SIPp echoes RTP. audio_port may name a different port, and 6010 sends
		// the call's audio to the test's own socket instead.
		startSipp("uas_media.xml", false, "-rtp_echo", "-mp", "6000", "-key", "audio_pt", pt, "-key", "audio_map", map,
				"-key", "audio_port", audioPort, "-key", "video_port", videoPort, "-key", "video_pt", videoPt, "-key",
				"video_map", videoMap, "-key", "video_attr", videoAttr);
		console.command(new String[] { "call", "bob" });
		console.await("talk TALK");
		// This assumes the registry holds exactly this one call and takes the first id.
		String id = console.agent.getCallRegistry().getCallIds().iterator().next();
		return console.agent.getCall(id);
	}

	private void hangup() throws Exception {
		console.command(new String[] { "hangup" });
		// The hangup must let the SIPp scenario finish successfully, so every test ends here.
		assertSippPassed();
	}

	/**
	 * What the client is played once at least count pieces have come, within 5 s.
	 */
	private List<byte[]> played(List<byte[]> list, int count) throws InterruptedException {
		// The loop polls 250 times at 20 ms, which gives up after 5 s. The assertion below then
		// reports how many pieces did arrive.
		for (int i = 0; i < 250 && list.size() < count; i++) {
			Thread.sleep(20);
		}
		Assert.assertTrue("played " + list.size(), list.size() >= count);
		// The copy is taken under the list's monitor, so the caller's snapshot does not change as
		// playback continues.
		synchronized (list) {
			return new ArrayList<byte[]>(list);
		}
	}

	/**
	 * The first byte is the FLV audio header byte. These tests use 0x82 with PCMU payload and 0xB2
	 * with Speex.
	 */
	private static byte[] flvAudio(int first, byte[] data) {
		byte[] flv = new byte[data.length + 1];
		flv[0] = (byte) first;
		System.arraycopy(data, 0, flv, 1, data.length);
		return flv;
	}

	@Test
	public void testUlawPassesThroughUnchanged() throws Exception {
		ISoftphoneCall call = call("0", "PCMU/8000", "6000");
		// The buffer is one header byte plus 160 PCMU bytes, which is 20 ms at 8 kHz. Both sides
		// use PCMU, so the first echoed piece must match byte for byte, header included.
		byte[] sent = new byte[161];
		sent[0] = (byte) 0x82;
		for (int i = 1; i < sent.length; i++) {
			sent[i] = (byte) (i * 7);
		}
		for (int i = 0; i < 5; i++) {
			call.writeAudio(sent, sent.length, i * 20);
			Thread.sleep(20);
		}
		Assert.assertArrayEquals(sent, played(console.audio, 5).get(0));
		hangup();
	}

	@Test
	public void testSpeexToPcmuCallAndBack() throws Exception {
		ISoftphoneCall call = call("0", "PCMU/8000", "6000");
		Codec speex = SpeexCodecFactory.create();
		speex.init();
		// There are 25 Speex frames of 320 samples at 16 kHz, 20 ms each, 500 ms in all. They are
		// transcoded to PCMU for the call, echoed, and converted back to Speex for the client.
		for (int i = 0; i < 25; i++) {
			byte[] frame = flvAudio(0xB2, speex.encode(Tone.pcm(16000, i * 320, 320)));
			call.writeAudio(frame, frame.length, i * 20);
			Thread.sleep(20);
		}
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		for (byte[] flv : played(console.audio, 20)) {
			Assert.assertEquals((byte) 0xB2, flv[0]);
			pcm.write(speex.decode(Arrays.copyOfRange(flv, 1, flv.length)));
		}
		// the start carries the codecs' delay
		byte[] tail = Arrays.copyOfRange(pcm.toByteArray(), pcm.size() / 2, pcm.size());
		// Half of the decoded audio is skipped, and the tone must be recovered within 40 Hz.
		Assert.assertEquals(Tone.HZ, Tone.frequency(tail, 16000), 40);
		speex.close();
		hangup();
	}

	@Test
	public void testG729Negotiated() throws Exception {
		// The call negotiates payload type 18 while the client sends PCMU. Decoding the played
		// audio as PCMU shows the client gets back the format it sent, after a round trip through
		// G.729.
		ISoftphoneCall call = call("18", "G729/8000", "6000");
		Codec pcmu = new PcmuCodec();
		for (int i = 0; i < 25; i++) {
			byte[] chunk = flvAudio(0x82, pcmu.encode(Tone.pcm(8000, i * 160, 160)));
			call.writeAudio(chunk, chunk.length, i * 20);
			Thread.sleep(20);
		}
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		for (byte[] flv : played(console.audio, 20)) {
			pcm.write(pcmu.decode(Arrays.copyOfRange(flv, 1, flv.length)));
		}
		byte[] tail = Arrays.copyOfRange(pcm.toByteArray(), pcm.size() / 2, pcm.size());
		Assert.assertEquals(Tone.HZ, Tone.frequency(tail, 8000), 40);
		hangup();
	}

	@Test
	public void testRfc2833Digit() throws Exception {
		// dtmfMode is static and shared by all calls, so it is restored in finally even when an
		// assertion fails.
		String mode = SipCallActions.dtmfMode;
		try (DatagramSocket peer = new DatagramSocket(6010, InetAddress.getByName("127.0.0.1"))) {
			// A 3 s timeout makes a missing packet fail the test with an exception instead of
			// hanging it.
			peer.setSoTimeout(3000);
			ISoftphoneCall call = call("0", "PCMU/8000", "6010");
			// the client's audio up to 1080 ms, passed through: the event starts at the next frame's clock
			byte[] chunk = flvAudio(0x82, new byte[160]);
			// The last frame is stamped 1080 ms, so the next frame starts at 1100 ms. At 8 kHz
			// that is 8800, the timestamp every event packet must carry.
			for (int i = 0; i < 5; i++) {
				call.writeAudio(chunk, chunk.length, 1000 + i * 20);
			}
			SipCallActions.dtmfMode = "rfc2833";
			call.sendDtmf("5");
			int events = 0;
			int ends = 0;
			while (events < 8) {
				DatagramPacket datagram = new DatagramPacket(new byte[200], 200);
				peer.receive(datagram);
				ByteBuffer rtp = ByteBuffer.wrap(datagram.getData());
				// The low seven bits of byte 1 are the RTP payload type. Only packets with payload
				// type 101 are counted, so the audio passed through is skipped.
				if ((rtp.get(1) & 0x7F) != 101) {
					continue;
				}
				Assert.assertEquals(8800, rtp.getInt(4));
				// Byte 12 is the event code, 5 for the digit "5". The high bit of byte 13 is the
				// end bit.
				Assert.assertEquals(5, rtp.get(12));
				events++;
				ends += (rtp.get(13) & 0x80) != 0 ? 1 : 0;
			}
			Assert.assertEquals(8, events);
			// Eight event packets are expected, three of them with the end bit set.
			Assert.assertEquals(3, ends);
		} finally {
			SipCallActions.dtmfMode = mode;
		}
		hangup();
	}

	@Test
	public void testPcmu30msPacketsReachSpeexClientWhole() throws Exception {
		try (DatagramSocket peer = new DatagramSocket(6010, InetAddress.getByName("127.0.0.1"))) {
			peer.setSoTimeout(3000);
			ISoftphoneCall call = call("0", "PCMU/8000", "6010");
			Codec speex = SpeexCodecFactory.create();
			speex.init();
			// the client speaks Speex, so it is played Speex
			byte[] frame = flvAudio(0xB2, speex.encode(Tone.pcm(16000, 0, 320)));
			call.writeAudio(frame, frame.length, 0);
			DatagramPacket datagram = new DatagramPacket(new byte[200], 200);
			peer.receive(datagram);
			Codec pcmu = new PcmuCodec();
			for (int i = 0; i < 10; i++) {
				// The header is 0x80 (RTP version 2) followed by payload type 0 and sequence i,
				// then timestamp i*240 and SSRC 1, which makes a fixed 12-byte header. 240 PCMU
				// samples are 30 ms at 8 kHz.
				ByteBuffer rtp = ByteBuffer.allocate(12 + 240).put((byte) 0x80).put((byte) 0).putShort((short) i).putInt(i * 240)
						.putInt(1).put(pcmu.encode(Tone.pcm(8000, i * 240, 240)));
				peer.send(new DatagramPacket(rtp.array(), rtp.capacity(), datagram.getSocketAddress()));
			}
			// 300 ms in 30 ms packets: 15 Speex frames of 20 ms, less the resampler's delay
			played(console.audio, 14);
			speex.close();
		}
		hangup();
	}

	@Test
	public void testTranscodedTimestampsFollowClientAfterPause() throws Exception {
		try (DatagramSocket peer = new DatagramSocket(6010, InetAddress.getByName("127.0.0.1"))) {
			peer.setSoTimeout(3000);
			ISoftphoneCall call = call("0", "PCMU/8000", "6010");
			Codec speex = SpeexCodecFactory.create();
			speex.init();
			for (int i = 0; i < 20; i++) {
				byte[] frame = flvAudio(0xB2, speex.encode(Tone.pcm(16000, i * 320, 320)));
				// a pause of 1 s after the tenth frame
				call.writeAudio(frame, frame.length, i * 20 + (i < 10 ? 0 : 1000));
			}
			long last = -1;
			long jump = 0;
			for (int i = 0; i < 18; i++) {
				DatagramPacket datagram = new DatagramPacket(new byte[200], 200);
				peer.receive(datagram);
				// The 32-bit RTP timestamp is masked to read it as unsigned. jump keeps the
				// largest gap between two consecutive packets, and the first packet only sets
				// last.
				long timestamp = ByteBuffer.wrap(datagram.getData()).getInt(4) & 0xFFFFFFFFL;
				jump = last < 0 ? 0 : Math.max(jump, timestamp - last);
				last = timestamp;
			}
			// a frame of 160 and the pause's 8000
			Assert.assertEquals(8160, jump, 160);
			speex.close();
		}
		hangup();
	}

	/**
	 * FLV AVC video data: frame type and AVCPacketType, no composition time.
	 */
	private static byte[] flvVideo(int first, int type, byte[] data) {
		byte[] flv = new byte[data.length + 5];
		flv[0] = (byte) first;
		flv[1] = (byte) type;
		System.arraycopy(data, 0, flv, 5, data.length);
		return flv;
	}

	/**
	 * Builds an AVC decoder configuration record of version 1. Profile, compatibility and level
	 * are copied from SPS bytes 1 to 3, then come one SPS and one PPS, each with a two-byte
	 * length. Only the low length byte is written, so each must be under 256 bytes. The array is
	 * allocated 3 bytes longer than needed, and copyOf trims it to 11 + SPS.length + PPS.length.
	 */
	private static byte[] configRecord() {
		byte[] record = new byte[11 + SPS.length + 3 + PPS.length];
		record[0] = 1;
		record[1] = SPS[1];
		record[2] = SPS[2];
		record[3] = SPS[3];
		record[4] = (byte) 0xFF;
		record[5] = (byte) 0xE1;
		record[7] = (byte) SPS.length;
		System.arraycopy(SPS, 0, record, 8, SPS.length);
		record[8 + SPS.length] = 1;
		record[10 + SPS.length] = (byte) PPS.length;
		System.arraycopy(PPS, 0, record, 11 + SPS.length, PPS.length);
		return Arrays.copyOf(record, 11 + SPS.length + PPS.length);
	}

	/**
	 * A key frame larger than the MTU, so that it goes out as FU-A.
	 */
	private static byte[] idr() {
		byte[] idr = new byte[3000];
		// 0x65 is an H.264 NAL header of type 5, an IDR slice. At 3000 bytes, the slice has to be
		// fragmented in packetization mode 1.
		idr[0] = 0x65;
		idr[1] = (byte) 0x88;
		for (int i = 2; i < idr.length; i++) {
			idr[i] = (byte) (i * 13 + 1);
		}
		return idr;
	}

	private static boolean contains(byte[] data, byte[] part) {
		// A plain scan that copies every window. It returns false when part is longer than data.
		for (int i = 0; i + part.length <= data.length; i++) {
			if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void testH264BothWays() throws Exception {
		ISoftphoneCall call = call("0", "PCMU/8000", "6000");
		List<byte[]> tags = new ArrayList<byte[]>();
		tags.add(flvVideo(0x17, 0, configRecord()));
		tags.add(flvVideo(0x17, 1, avc(idr())));
		for (int i = 1; i <= 3; i++) {
			tags.add(flvVideo(0x27, 1, avc(pSlice(i))));
		}
		for (int i = 0; i < tags.size(); i++) {
			call.writeVideo(tags.get(i), tags.get(i).length, i * 40);
			Thread.sleep(40);
		}
		// Only 3 of the 5 tags are awaited because the depacketizer holds back the last frames.
		// That is why, later, index 5 is the new configuration and indexes 3 and 4 are P slices 2
		// and 3.
		List<byte[]> played = played(console.video, 3);
		Assert.assertEquals(0x17, played.get(0)[0]);
		Assert.assertEquals(0, played.get(0)[1]);
		Assert.assertTrue(contains(played.get(0), SPS) && contains(played.get(0), PPS));
		Assert.assertTrue(contains(played.get(1), avc(idr())));
		Assert.assertTrue(contains(played.get(2), avc(pSlice(1))));
		// the client's encoder starts again with another PPS: the client is sent the new config
		byte[] config = configRecord();
		// Flipping the record's last byte changes the PPS. That makes the call treat it as a new
		// configuration to send on.
		config[config.length - 1] ^= 1;
		byte[][] again = { flvVideo(0x17, 0, config), flvVideo(0x17, 1, avc(idr())), flvVideo(0x27, 1, avc(pSlice(4))),
				flvVideo(0x27, 1, avc(pSlice(5))), flvVideo(0x27, 1, avc(pSlice(6))) };
		for (int i = 0; i < again.length; i++) {
			call.writeVideo(again[i], again[i].length, (tags.size() + i) * 40);
			Thread.sleep(40);
		}
		played = played(console.video, 7);
		Assert.assertEquals(0, played.get(5)[1]);
		Assert.assertTrue(contains(played.get(5), Arrays.copyOfRange(config, config.length - PPS.length, config.length)));
		Assert.assertTrue(contains(played.get(6), avc(idr())));
		hangup();
	}

	@Test
	public void testConsoleSendsFlvFile() throws Exception {
		ISoftphoneCall call = call("0", "PCMU/8000", "6000");
		File file = folder.newFile("in.flv");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream flv = new DataOutputStream(bytes);
		// The FLV header has version 1 and flags 5 (audio and video), a 9-byte header size, and a
		// zero previous-tag size.
		flv.write(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 });
		byte[] audio = flvAudio(0x82, new byte[160]);
		for (int i = 0; i < 10; i++) {
			// The tags, 40 ms apart, are: index 0 the configuration, 1 the IDR, 2 to 4 P slices,
			// and 5 to 9 audio. That gives five video and five audio tags.
			byte[] data = i == 0 ? flvVideo(0x17, 0, configRecord()) : i == 1 ? flvVideo(0x17, 1, avc(idr()))
					: i < 5 ? flvVideo(0x27, 1, avc(pSlice(i))) : audio;
			// The tag type (8 for audio, 9 for video) goes in the high byte above the 24-bit data
			// size. The timestamp is shifted into three bytes, with the extended byte zero. The
			// three zero bytes are the stream id, and each tag ends with its size, 11 +
			// data.length.
			flv.writeInt((data == audio ? 8 : 9) << 24 | data.length);
			flv.writeInt(i * 40 << 8);
			flv.write(new byte[3]);
			flv.write(data);
			flv.writeInt(11 + data.length);
		}
		Files.write(file.toPath(), bytes.toByteArray());
		console.command(new String[] { "send", file.getPath() });
		console.await("sent");
		// Three video pieces are awaited because the last two frames are held back; all five audio
		// pieces are awaited.
		played(console.video, 3);
		played(console.audio, 5);
		hangup();
		byte[] written = Files.readAllBytes(new File(folder.getRoot(), call.getId() + ".flv").toPath());
		Assert.assertEquals("FLV", new String(written, 0, 3, "US-ASCII"));
		Assert.assertTrue(contains(written, audio));
		Assert.assertTrue(contains(written, avc(idr())));
	}

	/**
	 * The video tags of sorenson.flv, five QCIF pictures of Sorenson Spark, made with
	 * ffmpeg -f lavfi -i testsrc=size=176x144:rate=10 -frames:v 5 -c:v flv1 -q:v 10 -an -f flv sorenson.flv
	 */
	private File sorenson(List<byte[]> tags) throws Exception {
		File file = folder.newFile("sorenson.flv");
		try (InputStream in = getClass().getResourceAsStream("sorenson.flv")) {
			Files.write(file.toPath(), in.readAllBytes());
		}
		byte[] flv = Files.readAllBytes(file.toPath());
		// Tags start at offset 13, after the 9-byte header and the first previous-tag size. Each
		// tag takes 11 header bytes plus its 24-bit size plus the 4-byte trailing size. Only
		// bodies of type-9 video tags are collected.
		for (int offset = 13; offset + 11 < flv.length;) {
			int size = (flv[offset + 1] & 0xFF) << 16 | (flv[offset + 2] & 0xFF) << 8 | flv[offset + 3] & 0xFF;
			if (flv[offset] == 9) {
				tags.add(Arrays.copyOfRange(flv, offset + 11, offset + 11 + size));
			}
			offset += 11 + size + 4;
		}
		return file;
	}

	/**
	 * The payloads of the RTP that the peer's socket gets until the marker of the count-th frame,
	 * each echoed to its sender.
	 */
	private static List<byte[]> receive(DatagramSocket peer, int frames) throws Exception {
		List<byte[]> payloads = new ArrayList<byte[]>();
		while (frames > 0) {
			DatagramPacket datagram = new DatagramPacket(new byte[4096], 4096);
			peer.receive(datagram);
			// This assumes a 12-byte fixed RTP header with no CSRC or extension.
			payloads.add(Arrays.copyOfRange(datagram.getData(), 12, datagram.getLength()));
			// The marker bit, the high bit of byte 1, counts one frame as complete.
			frames -= (datagram.getData()[1] & 0x80) != 0 ? 1 : 0;
			// Every packet is echoed back to its sender, so the call still receives video to play.
			peer.send(new DatagramPacket(datagram.getData(), datagram.getLength(), datagram.getSocketAddress()));
		}
		return payloads;
	}

	@Test
	public void testSorensonIntoH264CallIsTranscoded() throws Exception {
		call("0", "PCMU/8000", "6000");
		console.command(new String[] { "send", sorenson(new ArrayList<byte[]>()).getPath() });
		console.await("sent");
		// the echoed H.264 decodes (into Sorenson again, at the picture's size); the depacketizer
		// holds back the last two frames
		List<byte[]> played = played(console.video, 4);
		Assert.assertEquals(0x17, played.get(0)[0]);
		Assert.assertEquals(0, played.get(0)[1]);
		Transcoder decoder = VideoTranscoderFactory.create(new TranscoderConfig("H264", "FLV"));
		// The sequence-header body after its 5-byte FLV video header becomes the decoder's extra
		// data.
		decoder.setExtraData(Arrays.copyOfRange(played.get(0), 5, played.get(0).length));
		for (byte[] frame : played.subList(1, played.size())) {
			// The low nibble of the first byte is the FLV codec id, 7 for AVC.
			Assert.assertEquals(7, frame[0] & 0x0F);
			byte[] picture = decoder.transcode(Arrays.copyOfRange(frame, 5, frame.length), 0).data[0];
			Assert.assertEquals(3, bits(picture, 30, 3));
		}
		decoder.close();
		hangup();
	}

	@Test
	public void testSorensonIntoH263CallAsRfc2190() throws Exception {
		try (DatagramSocket peer = new DatagramSocket(6012, InetAddress.getByName("127.0.0.1"))) {
			peer.setSoTimeout(3000);
			call("0", "PCMU/8000", "6000", "6012", "34", "H263/90000", "a=fmtp:34 CIF=1;QCIF=1");
			console.command(new String[] { "send", sorenson(new ArrayList<byte[]>()).getPath() });
			// In RFC 2190 mode A the payload header is 4 bytes. So bytes 4 to 6 are the start of
			// the H.263 data itself.
			for (byte[] payload : receive(peer, 5)) {
				// mode A, CIF, at a picture or GOB start code
				Assert.assertEquals(0, payload[0] & 0x80);
				Assert.assertEquals(3, (payload[1] & 0xFF) >> 5);
				Assert.assertEquals(0, payload[4] | payload[5]);
				Assert.assertEquals(0x80, payload[6] & 0x80);
			}
			List<byte[]> played = played(console.video, 5);
			// 0x12 marks a Sorenson key frame; each later tag's low nibble must be the Sorenson
			// codec id, 2.
			Assert.assertEquals(0x12, played.get(0)[0]);
			Transcoder decoder = VideoTranscoderFactory.create(new TranscoderConfig("FLV", "H263"));
			for (byte[] tag : played) {
				Assert.assertEquals(2, tag[0] & 0x0F);
				// Sorenson size code 2 is 352x288, which the decoded picture keeps in H.263 (CIF)
				Assert.assertEquals(2, bits(tag, 38, 3));
				byte[] picture = decoder.transcode(Arrays.copyOfRange(tag, 1, tag.length), 0).data[0];
				Assert.assertEquals(3, bits(picture, 35, 3));
			}
			decoder.close();
		}
		hangup();
	}

	@Test
	public void testFlvCallCarriesFramesUnchanged() throws Exception {
		// Payload type 127 carries FLV/90000. Here the tags go through untouched and must come
		// back byte for byte.
		call("0", "PCMU/8000", "6000", "6002", "127", "FLV/90000", "a=sendrecv");
		List<byte[]> tags = new ArrayList<byte[]>();
		console.command(new String[] { "send", sorenson(tags).getPath() });
		List<byte[]> played = played(console.video, 5);
		for (int i = 0; i < tags.size(); i++) {
			Assert.assertArrayEquals(tags.get(i), played.get(i));
		}
		hangup();
	}

	@Test
	public void testPacketizationMode0SendsNoFuA() throws Exception {
		try (DatagramSocket peer = new DatagramSocket(6012, InetAddress.getByName("127.0.0.1"))) {
			peer.setSoTimeout(3000);
			ISoftphoneCall call = call("0", "PCMU/8000", "6000", "6012", "111", "H264/90000",
					"a=fmtp:111 profile-level-id=42001e;packetization-mode=0");
			byte[] config = flvVideo(0x17, 0, configRecord());
			byte[] key = flvVideo(0x17, 1, avc(idr()));
			call.writeVideo(config, config.length, 0);
			call.writeVideo(key, key.length, 40);
			// Packets are read until the first marker.
			List<byte[]> nals = receive(peer, 1);
			// Mode 0 sends only single NAL unit packets. So the 3000-byte IDR must arrive whole as
			// the third packet, after the two the configuration produced.
			Assert.assertEquals(3, nals.size());
			Assert.assertArrayEquals(idr(), nals.get(2));
		}
		hangup();
	}

	@Test
	public void testNoSorensonIntoH264CallWithoutTranscodingLicence() throws Exception {
		// With transcoding switched off, a Sorenson tag cannot reach an H.264 call.
		TestLicenses.info.transcodingAllowed = false;
		try (DatagramSocket peer = new DatagramSocket(6012, InetAddress.getByName("127.0.0.1"))) {
			peer.setSoTimeout(1000);
			ISoftphoneCall call = call("0", "PCMU/8000", "6000", "6012", "111", "H264/90000",
					"a=fmtp:111 profile-level-id=42001e;packetization-mode=1");
			List<byte[]> tags = new ArrayList<byte[]>();
			sorenson(tags);
			call.writeVideo(tags.get(0), tags.get(0).length, 0);
			try {
				// The pass condition is a SocketTimeoutException after the 1 s timeout; any packet
				// reaching 6012 fails the test.
				peer.receive(new DatagramPacket(new byte[2048], 2048));
				Assert.fail("video sent without the transcoding licence");
			} catch (SocketTimeoutException expected) {
			}
		}
		hangup();
	}
}
