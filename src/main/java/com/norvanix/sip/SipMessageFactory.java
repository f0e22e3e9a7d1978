/*
 * Turns one account's settings into JAIN SIP objects. It owns the address, header and message
 * factories of the gov.nist implementation and uses them to build REGISTER, INVITE, 200 OK and
 * single headers. createUri normalises user targets, so callers may pass full URIs, user@host or
 * bare names. Contact headers always use the account's external address and local port, so
 * setLocalPort must be called on the config before any Contact is built.
 */
package com.norvanix.sip;

import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.sip.SipUserAgentConfig;

import gov.nist.javax.sip.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.sip.InvalidArgumentException;
import javax.sip.PeerUnavailableException;
import javax.sip.RequestEvent;
import javax.sip.SipFactory;
import javax.sip.address.Address;
import javax.sip.address.AddressFactory;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContactHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.ReferToHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.UserAgentHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.MessageFactory;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Builds the requests, responses and headers of one agent from its account.
 */
public class SipMessageFactory {

	/**
	 * Registration lifetime in seconds, used when register_expires is not set.
	 */
	private static final int DEFAULT_EXPIRES = 3600;

	private final SipUserAgentConfig config;
	private final AddressFactory addressFactory;
	private final HeaderFactory headerFactory;
	private final MessageFactory messageFactory;

	public SipMessageFactory(SipUserAgentConfig config) throws PeerUnavailableException {
		this.config = config;
		SipFactory sipFactory = SipFactory.getInstance();
		// Selects the NIST implementation before any factory is created, because the factories are
		// built from this path name.
		sipFactory.setPathName("gov.nist");
		addressFactory = sipFactory.createAddressFactory();
		headerFactory = sipFactory.createHeaderFactory();
		messageFactory = sipFactory.createMessageFactory();
	}

	public AddressFactory getAddressFactory() {
		return addressFactory;
	}

	public HeaderFactory getHeaderFactory() {
		return headerFactory;
	}

	public MessageFactory getMessageFactory() {
		return messageFactory;
	}

	/**
	 * "sip:..." is taken as it is, "user@host" gets "sip:", a bare user gets the account's domain.
	 */
	public URI createUri(String target) throws ParseException {
		if (target.startsWith("sip:") || target.startsWith("sips:")) {
			return addressFactory.createURI(target);
		}
		// For example, with domain d, "alice" becomes sip:alice@d and "alice@h" becomes
		// sip:alice@h. A null target throws NullPointerException at startsWith.
		return addressFactory.createURI("sip:" + (target.contains("@") ? target : target + "@" + config.getDomain()));
	}

	public ContactHeader createContactHeader() throws ParseException {
		// The host is the external address rather than localIp, and the port is the config's local
		// port, which stays 0 until setLocalPort is called.
		SipURI uri = addressFactory.createSipURI(config.getUserName(), config.getExternalInetAddress().getHostAddress());
		uri.setPort(config.getLocalPort());
		return headerFactory.createContactHeader(addressFactory.createAddress(uri));
	}

	public UserAgentHeader createUserAgentHeader(List<String> product) throws ParseException {
		return headerFactory.createUserAgentHeader(product);
	}

	public ReferToHeader createReferToHeader(String referTo) throws ParseException {
		return headerFactory.createReferToHeader(addressFactory.createAddress(createUri(referTo)));
	}

	public ViaHeader createViaHeader(String host, int port, String branch) throws ParseException, InvalidArgumentException {
		// The transport is always UDP.
		return headerFactory.createViaHeader(host, port, "udp", branch);
	}

	public CSeqHeader createCSeqHeader(long cseq, String method) throws ParseException, InvalidArgumentException {
		return headerFactory.createCSeqHeader(cseq, method);
	}

	/**
	 * 200 OK to the event's request.
	 */
	public Response createResponse(RequestEvent event, UserAgentHeader userAgentHeader) throws ParseException {
		Response response = messageFactory.createResponse(Response.OK, event.getRequest());
		response.setHeader(userAgentHeader);
		ToHeader to = (ToHeader) response.getHeader(ToHeader.NAME);
		// A To tag is added only when the request had none, as on an initial INVITE; requests that
		// already carry one keep it.
		if (to.getTag() == null) {
			to.setTag(Utils.getInstance().generateTag());
		}
		return response;
	}

	/**
	 * REGISTER of the account to its domain, for the Expires that Config's register_expires gives.
	 */
	public Request createRegisterRequest(ArrayList<ViaHeader> viaHeaders, CallIdHeader callIdHeader, long cseq)
			throws ParseException, InvalidArgumentException {
		Address address = addressFactory.createAddress(createUri(config.getUserName()));
		int expires = DEFAULT_EXPIRES;
		String value = Config.getInstance().getProperty("register_expires");
		if (value != null) {
			// A value that is not an integer makes parseInt throw NumberFormatException out of
			// this method; for example, "600" gives Expires: 600.
			expires = Integer.parseInt(value);
		}
		// The request URI is the bare domain. From and To are the same account address and only
		// From gets a tag; Max-Forwards is 70.
		Request request = messageFactory.createRequest(addressFactory.createURI("sip:" + config.getDomain()), Request.REGISTER,
				callIdHeader, createCSeqHeader(cseq, Request.REGISTER),
				headerFactory.createFromHeader(address, Utils.getInstance().generateTag()),
				headerFactory.createToHeader(address, null), viaHeaders, headerFactory.createMaxForwardsHeader(70));
		request.addHeader(createContactHeader());
		request.addHeader(headerFactory.createExpiresHeader(expires));
		return request;
	}

	/**
	 * INVITE from the builder's caller to its target, without a body.
	 */
	public Request createInviteRequest(InviteBuilder builder) throws ParseException, InvalidArgumentException {
		// The request URI also serves as the To address, and a new INVITE's CSeq starts at 1.
		URI requestUri = createUri(builder.to);
		Address from = addressFactory.createAddress(createUri(builder.from));
		from.setDisplayName(builder.visibleName);
		Request request = messageFactory.createRequest(requestUri, Request.INVITE, builder.callId,
				createCSeqHeader(1L, Request.INVITE),
				headerFactory.createFromHeader(from, Utils.getInstance().generateTag()),
				headerFactory.createToHeader(addressFactory.createAddress(requestUri), null),
				new ArrayList<ViaHeader>(Collections.singletonList(builder.viaHeader)), headerFactory.createMaxForwardsHeader(70));
		request.addHeader(builder.contactHeader);
		request.addHeader(builder.userAgentHeader);
		if (builder.defaultRoute != null) {
			SipURI route = addressFactory.createSipURI(null, builder.defaultRoute.getHost());
			route.setPort(builder.defaultRoute.getPort());
			route.setLrParam();
			request.addHeader(headerFactory.createRouteHeader(addressFactory.createAddress(route)));
		}
		return request;
	}

	/**
	 * Each entry of the map becomes a header of the request.
	 */
	public void setParameters(Request request, Map<String, String> params) throws ParseException {
		if (params == null) {
			return;
		}
		for (Map.Entry<String, String> param : params.entrySet()) {
			// setHeader replaces any header of the same name already present. A malformed value
			// throws ParseException, leaving the entries before it applied.
			request.setHeader(headerFactory.createHeader(param.getKey(), param.getValue()));
		}
	}

	/**
	 * A call offers video while video is enabled (the server licence may switch it off).
	 */
	public boolean isVideoCall(String to) {
		return Config.VIDEO_ENABLED;
	}
}
