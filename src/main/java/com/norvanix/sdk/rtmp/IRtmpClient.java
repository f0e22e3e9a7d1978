/*
 * Callback contract from the SIP agent to one media-server client. It covers registration results,
 * each step of a call from ring to finish, the outcome of instant messages and the start and stop
 * of streams, passing the SIP headers involved where there are any. The media callbacks carry
 * FLV-tagged audio or video of a call, identified by its Call-ID, with a timestamp for each
 * packet.
 */
package com.norvanix.sdk.rtmp;

import com.norvanix.sdk.sip.SipHeader;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sip.SipUserAgent;

import javax.sip.RequestEvent;

/**
 * The media server's side of one client: the agent tells it what happens and plays the media of
 * the call to it.
 */
public interface IRtmpClient {

	String getLogin();

	SipUserAgent getSoftphone();

	/**
	 * False when the client needs no registration, so unregister does nothing.
	 */
	boolean isRegRequired();

	void registered(SipHeader header);

	void notifyBalance(String balance, SipHeader header);

	void fail(String reason, SipHeader header);

	void incommingCall(ISoftphoneCall call);

	void ring(ISoftphoneCall call, SipHeader header);

	void ringing(ISoftphoneCall call, SipHeader header);

	void sessionProgress(ISoftphoneCall call, SipHeader header);

	void talk(ISoftphoneCall call, SipHeader header);

	void notifyHold(ISoftphoneCall call, SipHeader header);

	void callbackHold(ISoftphoneCall call, boolean isHold);

	void busy(ISoftphoneCall call, SipHeader header);

	void finish(ISoftphoneCall call, SipHeader header);

	/**
	 * A request inside a call that the client handles itself (INFO).
	 */
	void notifyRequest(RequestEvent requestEvent);

	/**
	 * Stream callbacks name the call by its Call-ID string rather than by a call object.
	 */
	void streamStart(String callId);

	void streamAudioStop(String callId);

	void streamVideoStop(String callId);

	void messageReceived(InstantMessage message);

	void messageDelivered(InstantMessage message);

	void messageFailed(InstantMessage message, String reason);

	/**
	 * FLV audio data (its first byte names the format) from the far end.
	 */
	void playAudio(String callId, byte[] data, long timestamp);

	/**
	 * FLV video data (AVC) from the far end.
	 */
	void playVideo(String callId, byte[] data, long timestamp);
}
