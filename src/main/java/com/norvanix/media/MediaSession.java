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

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import javax.sdp.Attribute;
import javax.sdp.Connection;
import javax.sdp.MediaDescription;
import javax.sdp.SdpException;
import javax.sdp.SdpFactory;
import javax.sdp.SessionDescription;

/**
 * The media of one call: its RTP ports, the SDP offer or answer of this side, and the codecs
 * negotiated with the peer's SDP.
 */
public class MediaSession {

	private static final String[] DIRECTIONS = { "sendrecv", "sendonly", "recvonly", "inactive" };

	/**
	 * RTP ports (even numbers of the inclusive range media_port_from..media_port_to) free for calls.
	 */
	private static final List<Integer> freePorts = Collections.synchronizedList(new ArrayList<Integer>());

	static {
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
	private final long sessionId = System.currentTimeMillis();
	private long sessionVersion = 0;

	Codec audioCodec;
	Codec videoCodec;
	TelephoneEventCodec telephoneEventCodec;
	InetSocketAddress remoteAudioAddress;
	InetSocketAddress remoteVideoAddress;

	public MediaSession(String localHost, SipCall call) throws PortsBusyException {
		this.localHost = localHost;
		this.call = call;
		synchronized (freePorts) {
			if (freePorts.size() < 2) {
				throw new PortsBusyException("All media ports are busy");
			}
			audioPort = freePorts.remove(0);
			videoPort = freePorts.remove(0);
		}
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
			if (audioCodec != null) {
				audio.add(audioCodec);
				if (telephoneEventCodec != null) {
					audio.add(telephoneEventCodec);
				}
			} else {
				audio = Codecs.getInstance().getAudioCodecs();
			}
			media.add(createMediaDescription("audio", audioPort, audio, audioState));
			List<Codec> video = videoCodec != null ? Collections.singletonList(videoCodec) : Codecs.getInstance().getVideoCodecs();
			if (Config.VIDEO_ENABLED && videoState != null && !video.isEmpty()) {
				media.add(createMediaDescription("video", videoPort, video, videoState));
			}
			sd.setMediaDescriptions(media);
		} catch (SdpException e) {
			Logger.logger.error("Can not create SDP", e);
		}
		return sd;
	}

	private MediaDescription createMediaDescription(String type, int port, List<Codec> codecs, SdpState state)
			throws SdpException {
		SdpFactory factory = SdpFactory.getInstance();
		int[] pts = new int[codecs.size()];
		for (int i = 0; i < pts.length; i++) {
			pts[i] = codecs.get(i).getPt();
		}
		MediaDescription md = factory.createMediaDescription(type, port, 1, "RTP/AVP", pts);
		Vector<Attribute> attributes = new Vector<Attribute>();
		for (Codec codec : codecs) {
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
		SdpState sessionState = direction(sd.getAttributes(false), SdpState.sendrecv);
		Codec audio = null;
		Codec video = null;
		for (MediaDescription md : (Vector<MediaDescription>) sd.getMediaDescriptions(false)) {
			String type = md.getMedia().getMediaType();
			int port = md.getMedia().getMediaPort();
			Connection connection = md.getConnection() != null ? md.getConnection() : sd.getConnection();
			List<Codec> common = commonCodecs(md, "audio".equals(type) ? MediaType.AUDIO : MediaType.VIDEO);
			SdpState state = direction(md.getAttributes(false), sessionState);
			if ("audio".equals(type) && audio == null) {
				TelephoneEventCodec telephoneEvent = Codecs.getInstance().getTelephoneEventCodec(common);
				common.remove(telephoneEvent);
				audio = Codecs.getInstance().getPriorityCodec(common, isInitiator);
				if (audio instanceof NullCodec) {
					throw new SdpException("No common audio codec");
				}
				telephoneEventCodec = telephoneEvent;
				remoteAudioAddress = new InetSocketAddress(connection.getAddress(), port);
				remoteSdpStateAudio = state;
			} else if ("video".equals(type) && video == null && port != 0 && !common.isEmpty()) {
				video = Codecs.getInstance().getPriorityCodec(common, isInitiator);
				remoteVideoAddress = new InetSocketAddress(connection.getAddress(), port);
				remoteSdpStateVideo = state;
			}
		}
		if (audio == null) {
			throw new SdpException("No audio in SDP");
		}
		audioCodec = audio;
		videoCodec = video;
		Logger.logger.info(4, "MediaSession negotiated audio: " + audioCodec + " video: " + videoCodec + " remote: "
				+ remoteAudioAddress + " " + remoteVideoAddress);
	}

	/**
	 * The codecs of the registry that the media line offers, in its order, with its payload types.
	 */
	private List<Codec> commonCodecs(MediaDescription md, MediaType type) throws SdpException {
		List<Codec> common = new ArrayList<Codec>();
		for (Object format : md.getMedia().getMediaFormats(true)) {
			int pt = Integer.parseInt(format.toString().trim());
			String rtpmap = attribute(md, "rtpmap", pt);
			Codec codec = null;
			if (rtpmap != null) {
				String[] nameRate = rtpmap.split("/");
				List<Codec> found = Codecs.getInstance().findCodecs(nameRate[0], Integer.parseInt(nameRate[1].trim()));
				String fmtp = attribute(md, "fmtp", pt);
				codec = found.isEmpty() ? null : found.get(0);
				for (Codec candidate : found) {
					if (fmtp != null && fmtp.contains("packetization-mode=" + FormatParameter.getPacketizationMode(candidate.getFormats()))) {
						codec = candidate;
						break;
					}
				}
				codec = codec != null ? codec.clone() : null;
			} else {
				codec = Codecs.getInstance().findCodecByPt(pt);
			}
			if (codec != null && type.equals(codec.getType())) {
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
				for (String direction : DIRECTIONS) {
					if (direction.equals(attribute.getName())) {
						return SdpState.valueOf(direction);
					}
				}
			}
		}
		return fallback;
	}

	public void writeAudio(byte[] buffer, int length, long audioTimestamp) {
	}

	public void writeVideo(byte[] buffer, int length, long videoTimestamp) {
	}

	public void sendDtmf(String tone) {
	}

	/**
	 * Gives the ports back.
	 */
	public void close() {
		synchronized (freePorts) {
			if (!freePorts.contains(audioPort)) {
				freePorts.add(audioPort);
				freePorts.add(videoPort);
			}
		}
	}
}
