/*
 * Carries the media of one SIP call between the RTMP client and the peer. The constructor takes
 * two ports from a class-wide pool, binds an audio and a video UDP socket, and starts a receiving
 * thread for each. createSessionDescription writes this side's SDP. applyRemoteSdp reads the
 * peer's, setting the codecs, the addresses and the offer that the next SDP answers. writeAudio,
 * writeVideo and sendDtmf turn client media into RTP, and the receiving threads turn RTP into FLV
 * data for call.getRtmpClient(). Both directions lock this object because they run on different
 * threads; close stops the threads and returns the ports.
 */
package com.norvanix.media;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.MediaType;
import com.norvanix.media.codec.NullCodec;
import com.norvanix.media.codec.audio.TelephoneEventCodec;
import com.norvanix.media.format.FormatParameter;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.exception.PortsBusyException;
import com.norvanix.sip.call.SipCall;

import com.norvanix.license.LicenseValidator;
import com.norvanix.media.h263.H263Payload;
import com.norvanix.media.h264.H264Depacketizer;
import com.norvanix.media.h264.H264Packet;
import com.norvanix.media.h264.VideoTrack;
import com.norvanix.media.transcoder.audio.AudioTranscoder;
import com.norvanix.media.transcoder.video.Transcoder;
import com.norvanix.media.transcoder.video.TranscoderConfig;
import com.norvanix.media.transcoder.video.TranscoderResult;
import com.norvanix.media.transcoder.video.VideoTranscoderFactory;
import com.norvanix.media.transcoder.video.exception.TranscoderException;

import gov.nist.jrtp.RtpPacket;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;

/**
 * The media of one call: its RTP ports, the SDP offer or answer of this side, the codecs
 * negotiated with the peer's SDP, and the audio and video carried over RTP both ways.
 */
public class MediaSession {

	/**
	 * Each name must also be an SdpState constant, because direction looks it up with valueOf.
	 */
	private static final String[] DIRECTIONS = { "sendrecv", "sendonly", "recvonly", "inactive" };

	/**
	 * RTP ports (even numbers of the inclusive range media_port_from..media_port_to) free for calls.
	 */
	private static final List<Integer> freePorts = Collections.synchronizedList(new ArrayList<Integer>());

	static {
		// Parsed when the class loads, so both keys must hold integers. For example, 10001 to
		// 10010 gives 10002, 10004, ..., 10010, because an odd start is rounded up.
		int from = Integer.parseInt(Config.getInstance().getProperty("media_port_from"));
		int to = Integer.parseInt(Config.getInstance().getProperty("media_port_to"));
		for (int port = from + from % 2; port <= to; port += 2) {
			freePorts.add(port);
		}
	}

	public SdpState remoteSdpStateAudio;
	public SdpState remoteSdpStateVideo;

	private final String localHost;
	private final SipCall call;
	private final int audioPort;
	private final int videoPort;
	/**
	 * Session id and version for the o= line; the version goes up with every SDP created, offers
	 * and answers alike.
	 */
	private final long sessionId = System.currentTimeMillis();
	private long sessionVersion = 0;

	/**
	 * Null until applyRemoteSdp, and media is dropped while they are null. Identity matters: the
	 * audio transcoder and the video tracks are rebuilt only when these objects change.
	 */
	Codec audioCodec;
	Codec videoCodec;
	TelephoneEventCodec telephoneEventCodec;
	InetSocketAddress remoteAudioAddress;
	InetSocketAddress remoteVideoAddress;
	/**
	 * The media lines of the peer's last offer, and the two of them that were taken.
	 */
	private Vector<MediaDescription> remoteOffer;
	private MediaDescription offeredAudio;
	private MediaDescription offeredVideo;

	private static final int MTU = 1400;
	private static final int DTMF_PACKETS = 5;

	private DatagramSocket audioSocket;
	private DatagramSocket videoSocket;
	/**
	 * One random unsigned 32-bit source id shared by audio and video; each stream has its own
	 * sequence, starting at a random 16-bit value.
	 */
	private final long ssrc = new Random().nextInt() & 0xFFFFFFFFL;
	private int audioSequence = new Random().nextInt(0x10000);
	private int videoSequence = new Random().nextInt(0x10000);
	private AudioTranscoder audioTranscoder;
	/**
	 * Leftover 16-bit samples, two bytes each and less than one 20 ms frame: pcmOut at the
	 * negotiated rate for sending, pcmIn at the client codec's rate for playing.
	 */
	private final ByteArrayOutputStream pcmOut = new ByteArrayOutputStream();
	private final ByteArrayOutputStream pcmIn = new ByteArrayOutputStream();
	/**
	 * RTP clock of the next outgoing audio frame, in samples at the negotiated rate; -1 until
	 * audio is sent. sendDtmf also reads it.
	 */
	private long audioTimestampOut = -1;
	/**
	 * Byte count of the length that precedes each NAL in the client's AVC data; 4 until a
	 * configuration record sets it.
	 */
	private int nalLengthSize = 4;
	/**
	 * SPS and PPS from the last configuration record, waiting for the next key frame.
	 */
	private List<byte[]> parameterSets;
	private final H264Depacketizer depacketizer = new H264Depacketizer();
	private VideoTrack videoTrack;
	private VideoTrack clientTrack;
	private Transcoder videoTranscoderOut;
	private Transcoder videoTranscoderIn;
	/**
	 * Sorenson payloads of the frame in progress, joined until the marker packet.
	 */
	private final ByteArrayOutputStream videoIn = new ByteArrayOutputStream();
	private final H263Payload h263In = new H263Payload();

	public MediaSession(String localHost, SipCall call) throws PortsBusyException {
		this.localHost = localHost;
		this.call = call;
		// The list's own lock makes the size check and both removes one step, so two sessions
		// never get the same port.
		synchronized (freePorts) {
			if (freePorts.size() < 2) {
				throw new PortsBusyException("All media ports are busy");
			}
			// The pool starts in ascending order, so a fresh session gets consecutive even ports;
			// returned ports go to the end.
			audioPort = freePorts.remove(0);
			videoPort = freePorts.remove(0);
		}
		try {
			audioSocket = new DatagramSocket(audioPort);
			videoSocket = new DatagramSocket(videoPort);
		} catch (SocketException e) {
			// Only the audio socket can be open here: if it failed it is null, and if the video
			// one failed the audio one is bound.
			if (audioSocket != null) {
				audioSocket.close();
			}
			freePorts.add(audioPort);
			freePorts.add(videoPort);
			throw new PortsBusyException("Media port taken: " + e.getMessage());
		}
		// Receiving starts before any SDP; packets are dropped until a codec is negotiated.
		receive(audioSocket, true);
		receive(videoSocket, false);
	}

	/**
	 * SDP of this side: audio, and video while video is enabled, with the negotiated codecs once
	 * the peer's SDP is known, else every codec of the registry.
	 */
	public SessionDescription createSessionDescription(Boolean withCodecs, SdpState audioState, SdpState videoState,
			SdpState messageState) {
		SdpFactory factory = SdpFactory.getInstance();
		SessionDescription sd = null;
		try {
			sd = factory.createSessionDescription();
			sd.setOrigin(factory.createOrigin("-", sessionId, sessionVersion++, Connection.IN, Connection.IP4, localHost));
			sd.setSessionName(factory.createSessionName("-"));
			sd.setConnection(factory.createConnection(localHost));
			Vector<MediaDescription> media = new Vector<MediaDescription>();
			List<Codec> audio = new ArrayList<Codec>();
			// After negotiation, the audio line offers only the chosen codec and telephone-event;
			// before it, every registry codec.
			if (audioCodec != null) {
				audio.add(audioCodec);
				if (telephoneEventCodec != null) {
					audio.add(telephoneEventCodec);
				}
			} else {
				audio = Codecs.getInstance().getAudioCodecs();
			}
			List<Codec> video = videoCodec != null ? Collections.singletonList(videoCodec) : Codecs.getInstance().getVideoCodecs();
			// Video is included only when Config enables it, videoState is not null, and at least
			// one video codec exists.
			boolean withVideo = Config.VIDEO_ENABLED && videoState != null && !video.isEmpty();
			// With no pending peer offer, this SDP is an offer: audio first, then video.
			if (remoteOffer == null) {
				media.add(createMediaDescription("audio", audioPort, audio, audioState));
				if (withVideo) {
					media.add(createMediaDescription("video", videoPort, video, videoState));
				}
			} else {
				// the answer to the peer's offer has its media lines, in its order: the two taken, the
				// others with port 0 (RFC 3264); SDP of this side after it is an offer again
				for (MediaDescription offered : remoteOffer) {
					if (offered == offeredAudio) {
						media.add(createMediaDescription("audio", audioPort, audio, audioState));
					} else if (offered == offeredVideo && withVideo) {
						media.add(createMediaDescription("video", videoPort, video, videoState));
					} else {
						// A declined line repeats the peer's media type, protocol and formats with
						// port 0.
						Vector<?> formats = offered.getMedia().getMediaFormats(true);
						media.add(factory.createMediaDescription(offered.getMedia().getMediaType(), 0, 1,
								offered.getMedia().getProtocol(), formats.toArray(new String[formats.size()])));
					}
				}
			}
			// Cleared for offers too, so only the first SDP after a peer offer is built as an
			// answer.
			remoteOffer = null;
			sd.setMediaDescriptions(media);
		} catch (SdpException e) {
			// Logs the error and returns sd as far as it was built, or null if the first step
			// failed.
			Logger.logger.error("Can not create SDP", e);
		}
		return sd;
	}

	private MediaDescription createMediaDescription(String type, int port, List<Codec> codecs, SdpState state)
			throws SdpException {
		SdpFactory factory = SdpFactory.getInstance();
		int[] pts = new int[codecs.size()];
		for (int i = 0; i < pts.length; i++) {
			// Payload types follow the codec order, which is the preference order the peer sees.
			pts[i] = codecs.get(i).getPt();
		}
		MediaDescription md = factory.createMediaDescription(type, port, 1, "RTP/AVP", pts);
		Vector<Attribute> attributes = new Vector<Attribute>();
		for (Codec codec : codecs) {
			// Each codec gets "pt name/rate"; its parameters share one fmtp line such as "pt
			// a=1;b", where a name with no value stands alone.
			attributes.add(factory.createAttribute("rtpmap", codec.getPt() + " " + codec.getName() + "/" + codec.getSampleRate()));
			List<FormatParameter> formats = codec.getFormats();
			if (formats != null && !formats.isEmpty()) {
				StringBuffer fmtp = new StringBuffer();
				for (FormatParameter format : formats) {
					fmtp.append(fmtp.length() == 0 ? "" : ";").append(format.getName());
					if (format.getValue() != null) {
						fmtp.append("=").append(format.getValue());
					}
				}
				attributes.add(factory.createAttribute("fmtp", codec.getPt() + " " + fmtp));
			}
		}
		// The direction attribute comes last and has no value; a null state gives sendrecv.
		attributes.add(factory.createAttribute((state != null ? state : SdpState.sendrecv).name(), null));
		md.setAttributes(attributes);
		return md;
	}

	/**
	 * Takes the peer's SDP: the common audio codec (getPriorityCodec; the peer's order when this
	 * side made the offer), its telephone-event, the common video codec, addresses and directions.
	 *
	 * @throws SdpException when no audio codec is common
	 */
	@SuppressWarnings("unchecked")
	public void applyRemoteSdp(String remoteSdp, boolean isInitiator) throws SdpException {
		SessionDescription sd = SdpFactory.getInstance().createSessionDescription(remoteSdp);
		// The session-level direction applies to every media line that lacks its own; with
		// neither, sendrecv applies.
		SdpState sessionState = direction(sd.getAttributes(false), SdpState.sendrecv);
		Codec audio = null;
		Codec video = null;
		Vector<MediaDescription> offer = sd.getMediaDescriptions(true);
		for (MediaDescription md : offer) {
			String type = md.getMedia().getMediaType();
			int port = md.getMedia().getMediaPort();
			// Other media types are skipped here and declined with port 0 in the answer.
			if (!"audio".equals(type) && !"video".equals(type)) {
				continue;
			}
			// A media-level c= line takes precedence over the session's.
			Connection connection = md.getConnection() != null ? md.getConnection() : sd.getConnection();
			List<Codec> common = commonCodecs(md, "audio".equals(type) ? MediaType.AUDIO : MediaType.VIDEO);
			SdpState state = direction(md.getAttributes(false), sessionState);
			// Only the first audio line counts; later ones are answered with port 0.
			if ("audio".equals(type) && audio == null) {
				TelephoneEventCodec telephoneEvent = Codecs.getInstance().getTelephoneEventCodec(common);
				// Telephone-event is removed first so it cannot be picked as the audio codec.
				common.remove(telephoneEvent);
				audio = Codecs.getInstance().getPriorityCodec(common, isInitiator);
				// getPriorityCodec signals no choice with a NullCodec.
				if (audio instanceof NullCodec) {
					throw new SdpException("No common audio codec");
				}
				telephoneEventCodec = telephoneEvent;
				remoteAudioAddress = new InetSocketAddress(connection.getAddress(), port);
				remoteSdpStateAudio = state;
				// Recorded only when the peer's SDP is an offer; after this side's own offer, the
				// earlier values are kept.
				offeredAudio = isInitiator ? offeredAudio : md;
			} else if ("video".equals(type) && video == null && port != 0 && !common.isEmpty()) {
				video = Codecs.getInstance().getPriorityCodec(common, isInitiator);
				remoteVideoAddress = new InetSocketAddress(connection.getAddress(), port);
				remoteSdpStateVideo = state;
				offeredVideo = isInitiator ? offeredVideo : md;
			}
		}
		if (audio == null) {
			throw new SdpException("No audio in SDP");
		}
		// Keeping the offer makes the next createSessionDescription build an answer that mirrors
		// its lines.
		remoteOffer = isInitiator ? remoteOffer : offer;
		// the same codec again (a re-INVITE) keeps the one in use
		audioCodec = audio.equals(audioCodec) && audio.getPt() == audioCodec.getPt() ? audioCodec : audio;
		// Keeping the same objects means audioTranscoder and receiveVideo, which compare by
		// identity, rebuild nothing on a re-INVITE with the same codecs.
		videoCodec = video != null && video.equals(videoCodec) && video.getPt() == videoCodec.getPt() ? videoCodec : video;
		Logger.logger.info(4, "MediaSession negotiated audio: " + audioCodec + " video: " + videoCodec + " remote: "
				+ remoteAudioAddress + " " + remoteVideoAddress);
	}

	/**
	 * The codecs of the registry that the media line offers, in its order, with its payload types.
	 */
	private List<Codec> commonCodecs(MediaDescription md, MediaType type) throws SdpException {
		List<Codec> common = new ArrayList<Codec>();
		for (Object format : md.getMedia().getMediaFormats(true)) {
			// Each payload type on the m= line is looked up through its rtpmap, or else as a
			// static payload type.
			int pt = Integer.parseInt(format.toString().trim());
			String rtpmap = attribute(md, "rtpmap", pt);
			Codec codec = null;
			if (rtpmap != null) {
				// "H264/90000" splits into name and rate; a channel count after a second slash is
				// ignored.
				String[] nameRate = rtpmap.split("/");
				List<Codec> found = Codecs.getInstance().findCodecs(nameRate[0], Integer.parseInt(nameRate[1].trim()));
				String fmtp = attribute(md, "fmtp", pt);
				codec = found.isEmpty() ? null : found.get(0);
				for (Codec candidate : found) {
					// When several registry codecs share name and rate, the one whose
					// packetization-mode appears in the fmtp wins; otherwise the first is used.
					if (fmtp != null && fmtp.contains("packetization-mode=" + FormatParameter.getPacketizationMode(candidate.getFormats()))) {
						codec = candidate;
						break;
					}
				}
				// A clone, so the payload type and formats set below leave the registry's codec
				// unchanged.
				codec = codec != null ? codec.clone() : null;
				if (codec != null && fmtp != null && Codecs.H263.equals(codec.getName())) {
					// the picture sizes that the peer names, in its order
					List<FormatParameter> sizes = new ArrayList<FormatParameter>();
					// "CIF=1;QCIF=2" becomes CIF=1 then QCIF=2 and replaces the codec's formats;
					// videoTranscoder later takes the first CIF or QCIF.
					for (String size : fmtp.split("[;\\s]+")) {
						String[] pair = size.split("=", 2);
						sizes.add(new FormatParameter(pair[0], pair.length > 1 ? pair[1] : null));
					}
					codec.setFormats(sizes);
				}
			} else {
				codec = Codecs.getInstance().findCodecByPt(pt);
			}
			// A codec of the other media type is left out.
			if (codec != null && type.equals(codec.getType())) {
				// The peer's number is used, because dynamic payload types differ between ends.
				codec.setPt(pt);
				common.add(codec);
			}
		}
		return common;
	}

	/**
	 * Value of the media line's attribute for the payload type, without the payload type.
	 */
	@SuppressWarnings("unchecked")
	private String attribute(MediaDescription md, String name, int pt) throws SdpException {
		for (Attribute attribute : (Vector<Attribute>) md.getAttributes(true)) {
			String value = attribute.getValue();
			// The trailing space stops pt 9 from matching "96 H264/90000"; for pt 96 the result is
			// "H264/90000".
			if (name.equals(attribute.getName()) && value != null && value.startsWith(pt + " ")) {
				return value.substring(value.indexOf(' ') + 1).trim();
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private SdpState direction(Vector<Attribute> attributes, SdpState fallback) throws SdpException {
		if (attributes != null) {
			for (Attribute attribute : attributes) {
				// The first direction attribute found decides.
				for (String direction : DIRECTIONS) {
					if (direction.equals(attribute.getName())) {
						return SdpState.valueOf(direction);
					}
				}
			}
		}
		return fallback;
	}

	/**
	 * The client's FLV audio data (its first byte names the format) to the peer: through the
	 * transcoder, or as it is when both ends use the same codec, in RTP of the negotiated codec.
	 */
	public synchronized void writeAudio(byte[] buffer, int length, long audioTimestamp) {
		// Data that arrives before negotiation, or that holds only the header byte, is dropped.
		if (audioCodec == null || remoteAudioAddress == null || length < 2) {
			return;
		}
		// The sound format is the high nibble of the first byte; the mask removes the sign of a
		// negative byte.
		AudioTranscoder transcoder = audioTranscoder((buffer[0] >> 4) & 0x0F);
		byte[] data = Arrays.copyOfRange(buffer, 1, length);
		long rate = audioCodec.getSampleRate();
		try {
			if (transcoder.isAvoidTranscoding()) {
				// Sends the payload unchanged and only converts the timestamp from milliseconds to
				// the codec clock: 1000 ms at 8000 Hz is 8000.
				send(audioSocket, remoteAudioAddress, audioCodec.getPt(), 0, audioTimestamp * rate / 1000, data);
				// the clock of the next frame, 20 ms on, for RFC 2833 events
				audioTimestampOut = (audioTimestamp + 20) * rate / 1000;
				return;
			}
			// the client's clock where it jumps ahead by more than a frame, after a pause (RFC 3550 5.1)
			long next = audioTimestamp * rate / 1000 - pcmOut.size() / 2;
			// next is the clock of the oldest buffered sample. The output clock restarts from it
			// only when next is more than one frame ahead (160 samples at 8000 Hz); otherwise
			// frames stay back to back.
			if (audioTimestampOut < 0 || next - audioTimestampOut > rate / 50) {
				audioTimestampOut = next;
			}
			pcmOut.write(transcoder.resampleNearToFar(transcoder.decodeNearEnd(data)));
			// the far codec is fed whole 20 ms frames
			int frameBytes = (int) (rate / 50 * 2);
			byte[] pcm = pcmOut.toByteArray();
			int offset = 0;
			for (; offset + frameBytes <= pcm.length; offset += frameBytes) {
				byte[] frame = transcoder.encodeFarEnd(Arrays.copyOfRange(pcm, offset, offset + frameBytes));
				send(audioSocket, remoteAudioAddress, audioCodec.getPt(), 0, audioTimestampOut, frame);
				audioTimestampOut += frameBytes / 2;
			}
			pcmOut.reset();
			pcmOut.write(pcm, offset, pcm.length - offset);
		} catch (Exception e) {
			Logger.logger.error("Can not send audio", e);
		}
	}

	/**
	 * The transcoder between the client's codec (the registry codec of that FLV sound format) and
	 * the negotiated one, made again when either changes.
	 */
	private AudioTranscoder audioTranscoder(int soundFormat) {
		if (audioTranscoder == null || audioTranscoder.getFarEndCodec() != audioCodec
				|| audioTranscoder.getNearEndCodec().getSwfBitsAudioType() != soundFormat) {
			Codec near = null;
			for (Codec codec : Codecs.getInstance().getAudioCodecs()) {
				// Takes the first codec of that format, unless a later one equals the negotiated
				// codec, which then wins.
				if (codec.getSwfBitsAudioType() == soundFormat && (near == null || codec.equals(audioCodec))) {
					near = codec;
				}
			}
			if (near == null) {
				throw new IllegalArgumentException("No codec for FLV sound format " + soundFormat);
			}
			// The far codec is the negotiated object itself, so it is closed and initialised only
			// when that object has changed; the near one is always replaced.
			boolean newFar = audioTranscoder == null || audioTranscoder.getFarEndCodec() != audioCodec;
			if (audioTranscoder != null) {
				audioTranscoder.getNearEndCodec().close();
				if (newFar) {
					audioTranscoder.getFarEndCodec().close();
				}
			}
			if (newFar) {
				audioCodec.init();
			}
			near.init();
			audioTranscoder = new AudioTranscoder(near, audioCodec);
			// Leftover samples belong to the old rates, so both buffers start empty.
			pcmOut.reset();
			pcmIn.reset();
		}
		return audioTranscoder;
	}

	/**
	 * RTP audio of the negotiated codec from the peer to the client, as FLV audio data of the
	 * client's codec (the one it sends, else the first of the registry that Flash plays).
	 */
	private synchronized void receiveAudio(RtpPacket packet) {
		// Other payload types, telephone-event among them, are ignored.
		if (audioCodec == null || packet.getPT() != audioCodec.getPt()) {
			return;
		}
		try {
			// Plays in the codec the client sends, else the negotiated one; if that has no FLV
			// format (negative), the loop takes the first registry codec that has one.
			int format = audioTranscoder != null ? audioTranscoder.getNearEndCodec().getSwfBitsAudioType()
					: audioCodec.getSwfBitsAudioType();
			for (Codec codec : Codecs.getInstance().getAudioCodecs()) {
				if (format >= 0) {
					break;
				}
				format = codec.getSwfBitsAudioType();
			}
			// made again when a re-INVITE changed the negotiated codec
			audioTranscoder(format);
			byte[] data = packet.getPayload();
			// Converts the RTP clock to milliseconds: 16000 at 8000 Hz is 2000 ms.
			long timestamp = packet.getTS() * 1000 / audioCodec.getSampleRate();
			List<byte[]> frames = new ArrayList<byte[]>();
			if (audioTranscoder.isAvoidTranscoding()) {
				frames.add(data);
			} else {
				// the near codec is fed whole 20 ms frames, the first of which began before this packet
				int rate = audioTranscoder.getNearEndCodec().getSampleRate();
				int frameBytes = rate / 50 * 2;
				// Buffered samples began earlier: 40 samples at 8000 Hz move the timestamp back 5
				// ms.
				timestamp -= pcmIn.size() / 2 * 1000 / rate;
				pcmIn.write(audioTranscoder.resampleFarToNear(audioTranscoder.decodeFarEnd(data)));
				byte[] pcm = pcmIn.toByteArray();
				int offset = 0;
				for (; offset + frameBytes <= pcm.length; offset += frameBytes) {
					frames.add(audioTranscoder.encodeNearEnd(Arrays.copyOfRange(pcm, offset, offset + frameBytes)));
				}
				pcmIn.reset();
				pcmIn.write(pcm, offset, pcm.length - offset);
			}
			for (int i = 0; i < frames.size(); i++) {
				byte[] flv = new byte[frames.get(i).length + 1];
				flv[0] = (byte) (audioTranscoder.getNearEndCodec().getSwfBitsAudioType() << 4 | 0x02);
				System.arraycopy(frames.get(i), 0, flv, 1, frames.get(i).length);
				// Frames made from one packet are 20 ms apart.
				call.getRtmpClient().playAudio(call.getId(), flv, timestamp + i * 20);
			}
		} catch (Exception e) {
			Logger.logger.error("Can not play audio", e);
		}
	}

	/**
	 * The client's FLV video data (its first byte's low bits name the codec: 2 Sorenson, the
	 * registry's "FLV", 7 H.264) to the peer in RTP of the negotiated codec: as it is when the two
	 * are the same, else through the video transcoder while the licence allows transcoding.
	 */
	public synchronized void writeVideo(byte[] buffer, int length, long videoTimestamp) {
		// A length under 2 counts as codec 0 and is dropped.
		int codecId = length < 2 ? 0 : buffer[0] & 0x0F;
		String clientCodec = codecId == 7 ? Codecs.H264 : codecId == 2 ? Codecs.FLV : null;
		// AVC data needs its 5-byte header: the tag byte, the packet type and 3 bytes of
		// composition time.
		if (videoCodec == null || remoteVideoAddress == null || clientCodec == null || codecId == 7 && length < 5) {
			return;
		}
		try {
			// When both ends use the same codec, there is no transcoding and no licence check.
			if (clientCodec.equals(videoCodec.getName())) {
				if (codecId == 7) {
					writeH264(buffer, length, videoTimestamp);
				} else {
					sendFrame(Arrays.copyOfRange(buffer, 1, length), videoTimestamp);
				}
				return;
			}
			if (!LicenseValidator.getInstance().isTranscodingEnabled()) {
				return;
			}
			videoTranscoderOut = videoTranscoder(videoTranscoderOut, clientCodec, videoCodec.getName());
			// Packet type 0 is a configuration record, which only configures the transcoder.
			if (codecId == 7 && buffer[1] == 0) {
				videoTranscoderOut.setExtraData(Arrays.copyOfRange(buffer, 5, length));
				return;
			}
			// Media starts after the 5-byte AVC header, or after the single header byte otherwise.
			TranscoderResult result = videoTranscoderOut.transcode(Arrays.copyOfRange(buffer, codecId == 7 ? 5 : 1, length),
					videoTimestamp);
			for (byte[] frame : result.data) {
				sendFrame(frame, result.timestamp);
			}
		} catch (Exception e) {
			Logger.logger.error("Can not send video", e);
		}
	}

	/**
	 * The transcoder from one codec to another, made again when either changes; toward H.263 it
	 * encodes at the size that the negotiated format names, CIF or QCIF.
	 */
	private Transcoder videoTranscoder(Transcoder transcoder, String from, String to) throws TranscoderException {
		TranscoderConfig config = transcoder != null ? transcoder.getTranscoderConfig() : null;
		// Kept while the conversion pair is unchanged; otherwise the old transcoder is closed
		// first.
		if (config != null && config.getFrom().equals(from) && config.getTo().equals(to)) {
			return transcoder;
		}
		if (transcoder != null) {
			transcoder.close();
		}
		transcoder = VideoTranscoderFactory.create(new TranscoderConfig(from, to));
		// The negotiated formats follow the peer's fmtp order, so the peer's first CIF or QCIF
		// decides the size.
		for (FormatParameter format : Codecs.H263.equals(to) ? videoCodec.getFormats() : new ArrayList<FormatParameter>()) {
			if (FormatParameter.CIF.equals(format.getName()) || FormatParameter.QCIF.equals(format.getName())) {
				transcoder.setVideoResolutions(format.getWidth(), format.getHeight());
				break;
			}
		}
		return transcoder;
	}

	/**
	 * One frame of the negotiated codec (H.264 in Annex B) in RTP, the marker on its last packet:
	 * H.263 in RFC 2190 mode A packets, Sorenson split at the MTU.
	 */
	private void sendFrame(byte[] frame, long timestamp) throws IOException {
		List<byte[]> packets = new ArrayList<byte[]>();
		if (Codecs.H264.equals(videoCodec.getName())) {
			List<Integer> starts = new ArrayList<Integer>();
			for (int i = 0; i + 2 < frame.length; i++) {
				// Each 00 00 01 start code begins a NAL right after it.
				if (frame[i] == 0 && frame[i + 1] == 0 && frame[i + 2] == 1) {
					starts.add(i + 3);
				}
			}
			for (int n = 0; n < starts.size(); n++) {
				int end = n + 1 < starts.size() ? starts.get(n + 1) - 3 : frame.length;
				// Trailing zeros are cut, which also drops the first zero of a four-byte 00 00 00
				// 01 code from the NAL before it.
				while (end > starts.get(n) && frame[end - 1] == 0) {
					end--;
				}
				packets.add(Arrays.copyOfRange(frame, starts.get(n), end));
			}
			sendNals(packets, timestamp);
			return;
		}
		if (Codecs.H263.equals(videoCodec.getName())) {
			packets = H263Payload.packetize(frame, MTU);
		} else {
			for (int offset = 0; offset < frame.length; offset += MTU) {
				packets.add(Arrays.copyOfRange(frame, offset, Math.min(offset + MTU, frame.length)));
			}
		}
		for (int i = 0; i < packets.size(); i++) {
			// Converts milliseconds to the 90 kHz clock, so 40 ms is 3600.
			send(videoSocket, remoteVideoAddress, videoCodec.getPt(), i == packets.size() - 1 ? 1 : 0, timestamp * 90, packets.get(i));
		}
	}

	/**
	 * The client's FLV AVC data to the peer as H.264 RTP (RFC 6184): the SPS and PPS of the last
	 * configuration record before the next key frame.
	 */
	private void writeH264(byte[] buffer, int length, long videoTimestamp) throws IOException {
		List<byte[]> nals = new ArrayList<byte[]>();
		// Packet type 0 is the configuration record, which starts at buffer[5]. buffer[9] is its
		// fifth byte, and its low two bits plus one give the length size (0xFF gives 4); the set
		// counts start at 10.
		if (buffer[1] == 0) {
			// AVCDecoderConfigurationRecord: the NAL length size, then the SPS and PPS sets
			nalLengthSize = (buffer[9] & 0x03) + 1;
			int offset = 10;
			for (int set = 0; set < 2 && offset < length; set++) {
				// The SPS count is the low five bits and the PPS count a whole byte; each set is
				// preceded by a two-byte length.
				int count = buffer[offset++] & (set == 0 ? 0x1F : 0xFF);
				for (int i = 0; i < count; i++) {
					int size = (buffer[offset] & 0xFF) << 8 | (buffer[offset + 1] & 0xFF);
					nals.add(Arrays.copyOfRange(buffer, offset + 2, offset + 2 + size));
					offset += 2 + size;
				}
			}
			// Nothing is sent for the record; the sets wait for a key frame.
			parameterSets = nals;
			return;
		}
		// Frame type 1 in the high nibble marks a key frame, and the sets are sent once, ahead of
		// its NALs.
		if ((buffer[0] >> 4 & 0x0F) == 1 && parameterSets != null) {
			nals.addAll(parameterSets);
			parameterSets = null;
		}
		for (int offset = 5; offset + nalLengthSize <= length;) {
			int size = 0;
			for (int i = 0; i < nalLengthSize; i++) {
				size = size << 8 | (buffer[offset++] & 0xFF);
			}
			// A length that runs past the end of the data is cut there.
			nals.add(Arrays.copyOfRange(buffer, offset, Math.min(offset + size, length)));
			offset += size;
		}
		sendNals(nals, videoTimestamp);
	}

	/**
	 * NAL units of one frame as H.264 RTP: one a packet, FU-A above the MTU in packetization-mode 1
	 * (mode 0 sends each whole), the marker on the frame's last packet, 90 kHz timestamps.
	 */
	private void sendNals(List<byte[]> nals, long videoTimestamp) throws IOException {
		long timestamp = videoTimestamp * 90;
		boolean fuA = FormatParameter.getPacketizationMode(videoCodec.getFormats()) == 1;
		for (int n = 0; n < nals.size(); n++) {
			byte[] nal = nals.get(n);
			int last = n == nals.size() - 1 ? 1 : 0;
			// Small NALs, and every NAL in packetization-mode 0, go as single packets.
			if (nal.length <= MTU || !fuA) {
				send(videoSocket, remoteVideoAddress, videoCodec.getPt(), last, timestamp, nal);
				continue;
			}
			// The NAL header byte is not copied, because its bits go into the FU indicator and
			// header. A 3000-byte NAL gives 2999 bytes in fragments of 1400, 1400 and 199.
			for (int offset = 1; offset < nal.length; offset += MTU) {
				int end = Math.min(offset + MTU, nal.length);
				byte[] fu = new byte[end - offset + 2];
				// FU indicator: the NAL's F and NRI bits with type 28.
				fu[0] = (byte) (nal[0] & 0xE0 | 28);
				// FU header: the start bit on the first fragment, the end bit on the last, then
				// the NAL type.
				fu[1] = (byte) ((offset == 1 ? 0x80 : 0) | (end == nal.length ? 0x40 : 0) | nal[0] & 0x1F);
				System.arraycopy(nal, offset, fu, 2, end - offset);
				// The marker goes only on the last fragment of the frame's last NAL.
				send(videoSocket, remoteVideoAddress, videoCodec.getPt(), end == nal.length ? last : 0, timestamp, fu);
			}
		}
	}

	/**
	 * Video RTP from the peer to the client, a frame at a time: H.264 through the depacketizer,
	 * Sorenson joined up to the marker, H.263 joined and transcoded to Sorenson while the licence
	 * allows transcoding.
	 */
	private synchronized void receiveVideo(RtpPacket packet) throws TranscoderException {
		if (videoCodec == null || packet.getPT() != videoCodec.getPt()) {
			return;
		}
		if (Codecs.FLV.equals(videoCodec.getName())) {
			videoIn.write(packet.getPayload(), 0, packet.getPayload().length);
			if (packet.getM() == 1) {
				// The marker ends a frame; the RTP clock divided by 90 gives milliseconds.
				playSorenson(videoIn.toByteArray(), packet.getTS() / 90);
				videoIn.reset();
			}
			return;
		}
		if (Codecs.H263.equals(videoCodec.getName())) {
			// Returns null until the frame is complete.
			byte[] frame = h263In.depacketize(packet.getPayload(), packet.getM() == 1);
			// Without transcoding, H.263 frames are dropped.
			if (frame != null && LicenseValidator.getInstance().isTranscodingEnabled()) {
				videoTranscoderIn = videoTranscoder(videoTranscoderIn, Codecs.H263, Codecs.FLV);
				TranscoderResult result = videoTranscoderIn.transcode(frame, packet.getTS() / 90);
				for (byte[] sorenson : result.data) {
					playSorenson(sorenson, result.timestamp);
				}
			}
			return;
		}
		if (!Codecs.H264.equals(videoCodec.getName())) {
			return;
		}
		// Compared by identity, so a codec that applyRemoteSdp keeps also keeps both tracks.
		if (videoTrack == null || videoTrack.getTrackInfo() != videoCodec) {
			videoTrack = new VideoTrack(videoCodec);
			// the frames are written through a track of their own, which sends the client the
			// configuration that it finds in them
			clientTrack = new VideoTrack(videoCodec);
		}
		H264Packet frame = depacketizer.depacketize(videoTrack, packet);
		if (frame != null) {
			frame.write(clientTrack, call);
		}
	}

	/**
	 * A Sorenson frame to the client as FLV video data of codec id 2.
	 */
	private void playSorenson(byte[] frame, long timestamp) {
		byte[] flv = new byte[frame.length + 1];
		// Puts the frame type, read from the frame itself, in the high nibble and codec id 2 in
		// the low.
		flv[0] = (byte) (H263Payload.flvFrameType(frame) << 4 | 2);
		System.arraycopy(frame, 0, flv, 1, frame.length);
		call.getRtmpClient().playVideo(call.getId(), flv, timestamp);
	}

	/**
	 * RFC 2833 events of the negotiated telephone-event payload type: for each digit, event
	 * packets every 20 ms, then three end packets.
	 */
	public void sendDtmf(String tone) throws IOException, InterruptedException {
		if (telephoneEventCodec == null || remoteAudioAddress == null) {
			throw new IOException("The peer takes no telephone-event");
		}
		for (char digit : tone.toCharArray()) {
			// The event code is the index in this string: "#" gives 11, and "a" gives 12 after
			// upper-casing; other characters are skipped.
			int event = "0123456789*#ABCD".indexOf(Character.toUpperCase(digit));
			if (event < 0) {
				continue;
			}
			// the event starts at the audio's clock; the lock is held only while a packet is sent
			long timestamp;
			synchronized (this) {
				timestamp = audioTimestampOut < 0 ? 0 : audioTimestampOut;
			}
			for (int i = 1; i <= DTMF_PACKETS + 3; i++) {
				// Duration grows by 160 clock units each packet, up to 800; the three end packets
				// repeat 800.
				int duration = Math.min(i, DTMF_PACKETS) * 160;
				// Second byte: the end flag on the last three packets, plus volume 10.
				byte[] payload = { (byte) event, (byte) ((i > DTMF_PACKETS ? 0x80 : 0) | 10), (byte) (duration >> 8), (byte) duration };
				synchronized (this) {
					// All packets of one digit share its timestamp, and only the first carries the
					// marker.
					send(audioSocket, remoteAudioAddress, telephoneEventCodec.getPt(), i == 1 ? 1 : 0, timestamp, payload);
				}
				// Packets 1 to 5 are 20 ms apart; the end packets follow at once.
				if (i < DTMF_PACKETS) {
					Thread.sleep(20);
				}
			}
			synchronized (this) {
				// Outgoing audio then resumes after the event instead of inside it.
				audioTimestampOut = Math.max(audioTimestampOut, timestamp + DTMF_PACKETS * 160);
			}
		}
	}

	private void send(DatagramSocket socket, InetSocketAddress address, int pt, int marker, long timestamp, byte[] payload)
			throws IOException {
		RtpPacket packet = new RtpPacket();
		packet.setPT(pt);
		// Each socket has its own sequence; the SSRC is shared.
		packet.setSN(socket == audioSocket ? audioSequence++ : videoSequence++);
		packet.setTS(timestamp);
		packet.setM(marker);
		packet.setSSRC(ssrc);
		packet.setPayload(payload, payload.length);
		byte[] data = packet.getData();
		socket.send(new DatagramPacket(data, data.length, address));
	}

	/**
	 * Receives RTP on the socket until it is closed.
	 */
	private void receive(final DatagramSocket socket, final boolean audio) {
		Thread thread = new Thread("Norvanix-RTP-" + (audio ? "audio-" : "video-") + socket.getLocalPort()) {
			@Override
			public void run() {
				// One buffer is reused for every datagram on this socket.
				byte[] buffer = new byte[2048];
				while (!socket.isClosed()) {
					try {
						DatagramPacket datagram = new DatagramPacket(buffer, buffer.length);
						socket.receive(datagram);
						RtpPacket packet = new RtpPacket(datagram.getData(), datagram.getLength());
						if (audio) {
							receiveAudio(packet);
						} else {
							receiveVideo(packet);
						}
					} catch (Exception e) {
						// close makes receive throw; with the socket closed this is not logged and
						// the loop ends.
						if (!socket.isClosed()) {
							Logger.logger.error("Can not receive RTP", e);
						}
					}
				}
			}
		};
		// A daemon thread does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Stops the media, closes the transcoder and gives the ports back.
	 */
	public synchronized void close() {
		// A second close does nothing.
		if (audioSocket.isClosed()) {
			return;
		}
		// Closing the sockets ends both receiving threads.
		audioSocket.close();
		videoSocket.close();
		if (audioTranscoder != null) {
			audioTranscoder.close();
		}
		for (Transcoder transcoder : new Transcoder[] { videoTranscoderOut, videoTranscoderIn }) {
			if (transcoder != null) {
				transcoder.close();
			}
		}
		// Ports return to the pool only here, under the same lock the constructor uses.
		synchronized (freePorts) {
			freePorts.add(audioPort);
			freePorts.add(videoPort);
		}
	}
}
