package com.norvanix.example;

import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.sip.SipHeader;
import com.norvanix.sdk.sip.SipUserAgentConfig;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.CallStore;

import java.io.BufferedReader;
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
	SipUserAgent agent;
	private ISoftphoneCall call;

	public SoftphoneConsole(String login) {
		this.login = login;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 5) {
			System.out.println("Usage: SoftphoneConsole user password domain proxyHost:port localIp");
			return;
		}
		Config.getInstance().setProperty("outbound_proxy", args[3] + "/udp");
		SoftphoneConsole console = new SoftphoneConsole(args[0]);
		SipUserAgentConfig config = new SipUserAgentConfig(args[0], args[1], args[2], InetAddress.getByName(args[4]));
		console.agent = new SipUserAgent(config, console, new CallStore());
		System.out.println("agent on port " + console.agent.getLocalPort());
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("quit")) {
			try {
				console.command(line.trim().split(" +", 3));
			} catch (Exception e) {
				System.out.println("error " + e);
			}
		}
		console.agent.shutdown();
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
			call = agent.makeCall(null, arg, null, words.length > 2 && words[2].equals("video"), null);
			break;
		case "answer":
			call.answer("video".equals(arg));
			break;
		case "hangup":
			call.hangup();
			break;
		case "hold":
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
		case "calls":
			for (String id : agent.getCallRegistry().getCallIds()) {
				System.out.println("call " + agent.getCall(id).toAMFDataObj());
			}
			break;
		default:
			System.out.println("commands: register, unregister, call <to> [video], answer [video], hangup, hold on|off,"
					+ " transfer <to>, dtmf <digits>, video, message <to> <text>, calls, quit");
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
	}

	public void notifyRequest(RequestEvent requestEvent) {
		byte[] body = requestEvent.getRequest().getRawContent();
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
	}

	public void playVideo(String callId, byte[] data, long timestamp) {
	}
}
