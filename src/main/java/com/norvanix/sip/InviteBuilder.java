/*
 * Mutable holder of an INVITE's parts. Its fields are package-private so that
 * SipMessageFactory.createInviteRequest can read them directly, and nothing checks whether each
 * setter was called. to and from pass through createUri, so they may be full URIs, user@host or
 * bare user names.
 */
package com.norvanix.sip;

import javax.sip.address.Hop;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;

/**
 * What an INVITE of the agent is made of; SipMessageFactory.createInviteRequest builds it.
 */
public class InviteBuilder {

	Hop defaultRoute;
	String to;
	String from;
	String visibleName;
	CallIdHeader callId;
	/**
	 * Added to the INVITE as given, together with userAgentHeader.
	 */
	ContactHeader contactHeader;
	int port;
	boolean videoCall;
	UserAgentHeader userAgentHeader;
	/**
	 * Becomes the only Via header of the INVITE.
	 */
	ViaHeader viaHeader;

	/**
	 * The stack's outbound proxy, or null; when set, the INVITE carries it as a loose Route.
	 */
	public void setDefaultRoute(Hop defaultRoute) {
		this.defaultRoute = defaultRoute;
	}

	public void setTo(String to) {
		this.to = to;
	}

	public void setFrom(String from) {
		this.from = from;
	}

	public void setVisibleName(String visibleName) {
		this.visibleName = visibleName;
	}

	public void setCallId(CallIdHeader callId) {
		this.callId = callId;
	}

	public void setContactHeader(ContactHeader contactHeader) {
		this.contactHeader = contactHeader;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setVideoCall(boolean videoCall) {
		this.videoCall = videoCall;
	}

	public void setUserAgentHeader(UserAgentHeader userAgentHeader) {
		this.userAgentHeader = userAgentHeader;
	}

	public void setViaHeader(ViaHeader viaHeader) {
		this.viaHeader = viaHeader;
	}
}
