/*
 * Runs a console softphone for one SIP account. main builds a SipUserAgent whose callback client
 * is this object, then passes each line from standard input to command. Each agent callback prints
 * one line that starts with "<". The last call placed or received is kept in call, and every
 * call-level command acts on it. The send command streams an FLV file into that call on its own
 * thread, while writeFlv records what the call plays back until finish or exit closes the
 * recording.
 */
package com.norvanix.example;

import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.sip.SipHeader;
import com.norvanix.sdk.sip.SipUserAgentConfig;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.CallStore;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;

import javax.sip.RequestEvent;

/**
 * The host's part, on a console: creates the agent of one SIP account for a client that prints
 * every callback on one line, and relays the commands typed for it.
 *
 * Usage: SoftphoneConsole user password domain proxyHost:port localIp
 */
public class SoftphoneConsole implements IRtmpClient {

	private final String login;
	/**
	 * Package-visible so main can set it after construction; every command reads it, so no command
	 * may run before main assigns it.
	 */
	SipUserAgent agent;
	/**
	 * Replaced by each "call" command and each incoming call, so an earlier call can no longer be
	 * reached from the console.
	 */
	private ISoftphoneCall call;
	/**
	 * Open only from a send until the next send, finish or exit; while it is null, writeFlv drops
	 * what the call plays.
	 */
	private DataOutputStream flvOut;
	/**
	 * First timestamp of audio (index 0) and video (index 1) in the recording, -1 until the first
	 * tag of that kind; send resets both.
	 */
	private final long[] flvStart = new long[2];

	public SoftphoneConsole(String login) {
		this.login = login;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			System.out.println("Usage: SoftphoneConsole user password domain proxyHost:port localIp");
			return;
		}
		// The proxy goes into the shared Config with a /udp suffix, so host:5060 becomes
		// host:5060/udp, and this happens before the agent is built.
		Config.getInstance().setProperty("outbound_proxy", args[3] + "/udp");
		SoftphoneConsole console = new SoftphoneConsole(args[0]);
		SipUserAgentConfig config = new SipUserAgentConfig(args[0], args[1], args[2], InetAddress.getByName(args[4]));
		console.agent = new SipUserAgent(config, console, new CallStore());
		System.out.println("agent on port " + console.agent.getLocalPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		// Input stops at end of stream or at a line that trims to "quit"; the agent is then shut
		// down, the recording closed and the process exits.
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			try {
				// Splits into at most three words, so a message keeps its spaces: "message bob
				// hello there" gives [message, bob, hello there]. Any exception, such as a call
				// command with no call yet, is printed as "error ..." and reading goes on.
				console.command(line.trim().split(" +", 3));
			} catch (Exception e) {
				System.out.println("error " + e);
			}
		}
		console.agent.shutdown();
		console.closeFlv();
		System.exit(0);
	}

	void command(String[] words) throws Exception {
		String arg = words.length > 1 ? words[1] : null;
		switch (words[0]) {
		case "register":
			agent.register();
			break;
		case "unregister":
			agent.unregister();
			break;
		case "call":
			// Only a third word equal to "video" asks for video.
			call = agent.makeCall(null, arg, null, words.length > 2 && words[2].equals("video"), null);
			break;
		case "answer":
			call.answer("video".equals(arg));
			break;
		case "hangup":
			call.hangup();
			break;
		case "hold":
			// Anything but "on", including no argument, takes the call off hold.
			call.hold("on".equals(arg));
			break;
		case "transfer":
			call.transfer(arg);
			break;
		case "dtmf":
			call.sendDtmf(arg);
			break;
		case "video":
			call.updateCallToVideo();
			break;
		case "message":
			agent.sendMessage(new InstantMessage(null, login, arg, words[2]));
			break;
		case "send":
			send(new File(arg));
			break;
		case "calls":
			for (String id : agent.getCallRegistry().getCallIds()) {
				System.out.println("call " + agent.getCall(id).toAMFDataObj());
			}
			break;
		default:
			// Unknown commands and empty lines print this list.
			System.out.println("commands: register, unregister, call <to> [video], answer [video], hangup, hold on|off,"
					+ " transfer <to>, dtmf <digits>, video, message <to> <text>, send <file.flv>, calls, quit");
		}
	}

	/**
	 * Streams the FLV file's audio and video tags into the active call at their own pace; what the
	 * client is sent meanwhile goes into callId.flv beside the file.
	 */
	private void send(final File file) throws IOException {
		// Captured once, so a call that replaces call during streaming does not take over the
		// stream.
		final ISoftphoneCall target = call;
		// Holds the same lock as writeFlv and closeFlv, so playback never writes to a stream that
		// is half opened or being closed.
		synchronized (this) {
			closeFlv();
			flvOut = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(
					new File(file.getAbsoluteFile().getParentFile(), target.getId() + ".flv"))));
			flvOut.write(new byte[] { 'F', 'L', 'V', 1, 5, 0, 0, 0, 9, 0, 0, 0, 0 });
			flvStart[0] = flvStart[1] = -1;
		}
		new Thread("Norvanix-FLV-" + file.getName()) {
			@Override
			public void run() {
				try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
					// Skips the 13-byte file header, the same length that is written above; each
					// loop pass then reads one tag until end of file.
					in.skipBytes(13);
					long start = System.currentTimeMillis();
					int type;
					while ((type = in.read()) >= 0) {
						// Reads a three-byte big-endian size: bytes 00 01 2C give 300.
						int size = in.readUnsignedShort() << 8 | in.readUnsignedByte();
						// The lower 24 bits come first, then a fourth byte supplies bits 24 to 31:
						// bytes 00 03 E8 00 give 1000 ms.
						long timestamp = (in.readUnsignedShort() << 8 | in.readUnsignedByte()) | (long) in.readUnsignedByte() << 24;
						in.skipBytes(3);
						byte[] data = new byte[size];
						in.readFully(data);
						in.skipBytes(4);
						// Paces playback in real time: a tag stamped 1000 ms waits until one
						// second after start, and a late tag goes at once.
						long wait = start + timestamp - System.currentTimeMillis();
						if (wait > 0) {
							Thread.sleep(wait);
						}
						// Tags of any other type are read and dropped.
						if (type == 8) {
							target.writeAudio(data, size, timestamp);
						} else if (type == 9) {
							target.writeVideo(data, size, timestamp);
						}
					}
					print("sent", target, file);
				} catch (Exception e) {
					print("sendFailed", target, e);
				}
			}
		}.start();
	}

	/**
	 * One FLV tag of what the client is sent, its timestamps counted from the first of its kind.
	 */
	private synchronized void writeFlv(int type, byte[] data, long timestamp) {
		if (flvOut == null) {
			return;
		}
		try {
			int kind = type - 8;
			flvStart[kind] = flvStart[kind] < 0 ? timestamp : flvStart[kind];
			// Counts time from the first tag of its kind and clamps it at 0: a first tag at 5000
			// and this one at 5040 give 40.
			long time = Math.max(0, timestamp - flvStart[kind]);
			flvOut.writeInt(type << 24 | data.length);
			// Writes the lower 24 bits and then the high byte, so time 0x01234567 becomes bytes 23
			// 45 67 01.
			flvOut.writeInt((int) (time & 0xFFFFFF) << 8 | (int) (time >> 24 & 0xFF));
			flvOut.write(new byte[3]);
			flvOut.write(data);
			// Previous-tag size: 11 header bytes plus the data.
			flvOut.writeInt(11 + data.length);
		} catch (IOException e) {
			// A write failure is printed and the stream stays open for the next tag.
			print("flvFailed", null, e);
		}
	}

	private synchronized void closeFlv() throws IOException {
		if (flvOut != null) {
			flvOut.close();
			// Nulling the field makes a later close, from finish and then main, do nothing.
			flvOut = null;
		}
	}

	void print(String callback, ISoftphoneCall call, Object detail) {
		System.out.println("< " + callback + (call != null ? " " + call.getId() + " " + call.getState() : "")
				+ (detail != null ? " " + detail : ""));
	}

	public String getLogin() {
		return login;
	}

	public SipUserAgent getSoftphone() {
		return agent;
	}

	public boolean isRegRequired() {
		return true;
	}

	public void registered(SipHeader header) {
		print("registered", null, header);
	}

	public void notifyBalance(String balance, SipHeader header) {
		print("notifyBalance", null, balance);
	}

	public void fail(String reason, SipHeader header) {
		print("fail", null, reason);
	}

	public void incommingCall(ISoftphoneCall call) {
		// The incoming call becomes the target of answer, hangup and the other call commands.
		this.call = call;
		print("incommingCall", call, null);
	}

	public void ring(ISoftphoneCall call, SipHeader header) {
		print("ring", call, header);
	}

	public void ringing(ISoftphoneCall call, SipHeader header) {
		print("ringing", call, header);
	}

	public void sessionProgress(ISoftphoneCall call, SipHeader header) {
		print("sessionProgress", call, header);
	}

	public void talk(ISoftphoneCall call, SipHeader header) {
		print("talk", call, header);
	}

	public void notifyHold(ISoftphoneCall call, SipHeader header) {
		print("notifyHold", call, header);
	}

	public void callbackHold(ISoftphoneCall call, boolean isHold) {
		print("callbackHold", call, isHold);
	}

	public void busy(ISoftphoneCall call, SipHeader header) {
		print("busy", call, header);
	}

	public void finish(ISoftphoneCall call, SipHeader header) {
		print("finish", call, header);
		try {
			// Any call that finishes ends the single recording.
			closeFlv();
		} catch (IOException e) {
			print("flvFailed", call, e);
		}
	}

	public void notifyRequest(RequestEvent requestEvent) {
		byte[] body = requestEvent.getRequest().getRawContent();
		// Trims the body and turns its CRLF breaks into spaces so the output stays on one line.
		print("notifyRequest", null, requestEvent.getRequest().getMethod() + (body != null ? " " + new String(body).trim().replace("\r\n", " ") : ""));
	}

	public void streamStart(String callId) {
		print("streamStart", null, callId);
	}

	public void streamAudioStop(String callId) {
		print("streamAudioStop", null, callId);
	}

	public void streamVideoStop(String callId) {
		print("streamVideoStop", null, callId);
	}

	public void messageReceived(InstantMessage message) {
		print("messageReceived", null, message);
	}

	public void messageDelivered(InstantMessage message) {
		print("messageDelivered", null, message);
	}

	public void messageFailed(InstantMessage message, String reason) {
		print("messageFailed", null, message + " " + reason);
	}

	public void playAudio(String callId, byte[] data, long timestamp) {
		writeFlv(8, data, timestamp);
	}

	public void playVideo(String callId, byte[] data, long timestamp) {
		writeFlv(9, data, timestamp);
	}
}
