/*
 * Contract of a per-client SIP agent: registering and unregistering, placing calls with per-medium
 * SDP directions, sending messages, looking up calls and shutting down. getCallRegistry exposes
 * the CallStore that holds its calls by Call-ID.
 */
package com.norvanix.sip;

import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sip.call.CallSession;
import com.norvanix.sip.call.CallStore;
import com.norvanix.sip.exception.AuthenticationException;

import java.util.Map;

/**
 * The SIP side of one client: registration, calls and messages.
 */
public interface SoftphoneAgent {

	void register() throws AuthenticationException;

	void unregister() throws AuthenticationException;

	boolean isRegistered();

	/**
	 * Older form with a single video flag; the SdpState overload sets the audio, video and screen
	 * directions separately.
	 */
	@Deprecated
	ISoftphoneCall makeCall(String from, String to, String visibleName, Boolean hasVideo,
			Map<String, String> params) throws AuthenticationException, LicenseRestictionException;

	ISoftphoneCall makeCall(String from, String to, String visibleName, SdpState audioState,
			SdpState videoState, SdpState screenState, Map<String, String> params)
			throws AuthenticationException, LicenseRestictionException;

	void sendMessage(InstantMessage message) throws AuthenticationException;

	CallSession getCall(String callId);

	CallStore getCallRegistry();

	int getCallCount();

	IRtmpClient getRtmpClient();

	void shutdown();
}
