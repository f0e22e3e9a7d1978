/*
 * Sends and receives SIP MESSAGE requests for one user agent and reports the outcome to the RTMP
 * client. sendMessage registers each outgoing message under its fresh Call-ID. Exactly one of
 * processResponse, processTimeout or close later removes that entry and reports delivery or
 * failure, so the client hears about each message at most once. Incoming requests are answered
 * before their content is passed to the client. processTransactionTerminated only logs.
 */
package com.norvanix.sip.dialog;

import com.norvanix.sdk.softphone.InstantMessage;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sip.SipMessageFactory;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.exception.SipProcessException;
import com.norvanix.sip.exception.AuthenticationException;

import gov.nist.javax.sip.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.ClientTransaction;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.address.Address;
import javax.sip.address.URI;
import javax.sip.header.CallIdHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.ViaHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * SIP MESSAGE of one agent: sends the client's messages and tells it their fate, and hands
 * received messages to it. A sent message is kept by its Call-ID until its final response.
 */
public class InstantMessageSupport {

	private final SipUserAgent sipUserAgent;
	/**
	 * Entries are only taken out with remove(). Its return value decides which of response,
	 * timeout or close reports a message, so a message is never reported twice.
	 */
	private final Map<String, InstantMessage> pending = new ConcurrentHashMap<String, InstantMessage>();

	public InstantMessageSupport(SipUserAgent sipUserAgent) {
		this.sipUserAgent = sipUserAgent;
	}

	public void sendMessage(InstantMessage message) throws AuthenticationException {
		SipMessageFactory factory = sipUserAgent.getMessageFactory();
		try {
			URI target = factory.createUri(message.getTo());
			Address from = factory.getAddressFactory().createAddress(factory.createUri(sipUserAgent.getConfig().getUserName()));
			// Every message gets its own Call-ID. That ID is the only key that links the later
			// response or timeout back to it.
			CallIdHeader callId = sipUserAgent.getSipProvider().getNewCallId();
			// The request is built with CSeq 1, a fresh From tag and a To header without a tag,
			// because each message starts a new exchange. Max-Forwards is set to 70 and the
			// content type is text/plain.
			Request request = factory.getMessageFactory().createRequest(target, Request.MESSAGE, callId,
					factory.createCSeqHeader(1L, Request.MESSAGE),
					factory.getHeaderFactory().createFromHeader(from, Utils.getInstance().generateTag()),
					factory.getHeaderFactory().createToHeader(factory.getAddressFactory().createAddress(target), null),
					new ArrayList<ViaHeader>(Collections.singletonList(sipUserAgent.createViaHeader())),
					factory.getHeaderFactory().createMaxForwardsHeader(70),
					factory.getHeaderFactory().createContentTypeHeader("text", "plain"), message.getBody());
			sipUserAgent.addUserAgentHeader(request);
			ClientTransaction transaction = sipUserAgent.getSipProvider().getNewClientTransaction(request);
			// The message is registered before sendRequest, so a response that arrives quickly
			// still finds its entry.
			pending.put(callId.getCallId(), message);
			Logger.logger.sipLog("REQUEST >>> ", Request.MESSAGE, request.toString());
			transaction.sendRequest();
		} catch (Exception e) {
			// Every failure is wrapped in this one exception type, including URI parsing and
			// creating the transaction.
			throw new AuthenticationException("Can not send MESSAGE", e);
		}
	}

	/**
	 * A MESSAGE from the peer: answered 200, then handed to the client.
	 */
	public void processRequest(RequestEvent requestEvent) throws SipProcessException {
		Request request = requestEvent.getRequest();
		try {
			ServerTransaction transaction = requestEvent.getServerTransaction();
			// A server transaction is created here when the stack did not supply one with the
			// event.
			if (transaction == null) {
				transaction = sipUserAgent.getSipProvider().getNewServerTransaction(request);
			}
			Response response = sipUserAgent.createResponse(requestEvent);
			Logger.logger.sipLog("RESPONSE >>> ", Request.MESSAGE, response.toString());
			transaction.sendResponse(response);
		} catch (Exception e) {
			throw new SipProcessException("Can not answer MESSAGE", e);
		}
		// The client is given the message only after the response has been sent. If answering
		// fails, the exception above ends the method first and nothing is delivered.
		byte[] body = request.getRawContent();
		// A missing body is passed as the empty string. new String uses the platform's default
		// charset.
		sipUserAgent.getRtmpClient().messageReceived(new InstantMessage(
				((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId(),
				((FromHeader) request.getHeader(FromHeader.NAME)).getAddress().getURI().toString(),
				((ToHeader) request.getHeader(ToHeader.NAME)).getAddress().getURI().toString(),
				body != null ? new String(body) : ""));
	}

	/**
	 * A final response to a sent MESSAGE: 2xx is delivery, anything else failure.
	 */
	public void processResponse(ResponseEvent responseEvent) throws SipProcessException {
		Response response = responseEvent.getResponse();
		// Provisional responses are ignored and the entry stays pending until a final response or
		// timeout arrives.
		if (response.getStatusCode() < 200) {
			return;
		}
		// No entry is found when the final response is for an unknown Call-ID or the message was
		// already reported.
		InstantMessage message = pending.remove(((CallIdHeader) response.getHeader(CallIdHeader.NAME)).getCallId());
		if (message == null) {
			throw new SipProcessException("No message waits for " + response.getStatusCode());
		}
		if (response.getStatusCode() < 300) {
			sipUserAgent.getRtmpClient().messageDelivered(message);
		} else {
			// The failure text is the code and reason phrase, for example "486 Busy Here".
			sipUserAgent.getRtmpClient().messageFailed(message, response.getStatusCode() + " " + response.getReasonPhrase());
		}
	}

	public void processTimeout(TimeoutEvent timeoutEvent) {
		Request request = timeoutEvent.getClientTransaction().getRequest();
		// Unlike processResponse, an unknown Call-ID is ignored quietly here.
		InstantMessage message = pending.remove(((CallIdHeader) request.getHeader(CallIdHeader.NAME)).getCallId());
		if (message != null) {
			sipUserAgent.getRtmpClient().messageFailed(message, "TIMEOUT");
		}
	}

	public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
		Logger.logger.info(4, "MESSAGE transaction terminated: " + transactionTerminatedEvent.getClientTransaction().getBranchId());
	}

	/**
	 * Messages still waiting are told to the client as failed.
	 */
	public void close() throws IOException {
		// Removing entries while iterating over a ConcurrentHashMap's key set is allowed. A null
		// result means a response or timeout took the entry first.
		for (String callId : pending.keySet()) {
			InstantMessage message = pending.remove(callId);
			if (message != null) {
				sipUserAgent.getRtmpClient().messageFailed(message, "CLOSED");
			}
		}
	}
}
