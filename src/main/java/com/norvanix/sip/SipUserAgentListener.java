/*
 * Routes JAIN-SIP events to the user agent registered for the provider that raised them. OPTIONS
 * requests are answered here. Other requests and responses are dispatched by Call-ID to the
 * agent's call objects, and MESSAGE traffic goes to instant-message support. 401 and 407
 * challenges are answered through the agent. A 200 to REGISTER either schedules the next refresh
 * or completes an unregister. Agents must be added with put before their provider delivers events.
 * The refresh timer and the authenticated flag are shared by all agents on one listener.
 */
package com.norvanix.sip;

import com.norvanix.context.LogContext;
import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sdk.softphone.exception.PortsBusyException;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.sip.exception.AuthenticationException;
import com.norvanix.sip.call.CallSession;
import com.norvanix.sip.call.FakeSipCall;
import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.call.exception.SipProcessException;

import gov.nist.javax.sip.header.Accept;
import gov.nist.javax.sip.header.AcceptLanguage;
import gov.nist.javax.sip.header.Allow;
import gov.nist.javax.sip.header.ContentLength;
import gov.nist.javax.sip.header.ExtensionHeaderImpl;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.Timer;

import javax.sip.ClientTransaction;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipListener;
import javax.sip.SipProvider;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.header.AcceptHeader;
import javax.sip.header.AcceptLanguageHeader;
import javax.sip.header.CSeqHeader;
import javax.sip.header.CallIdHeader;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ExpiresHeader;
import javax.sip.header.Header;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * <b>SipUserAgentListener</b> class that receives sip message and dispatch them
 * on according sip dialogs or handle them when dialog does not exists yet
 */
public class SipUserAgentListener implements SipListener {
	
	/**
	 * SIP request METHODs that recieved and response by uas.
	 */
	private static Set<String> allowedMethods = new HashSet<String>();
	/**
	 * Comma-separated list of the allowed methods, built once below for the Allow header of
	 * OPTIONS replies; its order follows HashSet iteration and is not fixed.
	 */
	private static String allowHeaderValue;
	/**
	 * One timer thread for every agent's registration refreshes. It is created on the first
	 * successful REGISTER and cancelled in cancelRegistrationRefresh.
	 */
	private Timer refreshTimer;
	
	static {
		// REGISTER, SUBSCRIBE and any other method not added here are logged and dropped in
		// processRequest without a response.
		allowedMethods.add(Request.INVITE);
		allowedMethods.add(Request.BYE);
		allowedMethods.add(Request.REFER);
		allowedMethods.add(Request.NOTIFY);
		allowedMethods.add(Request.CANCEL);
		allowedMethods.add(Request.OPTIONS);
		allowedMethods.add(Request.ACK);
		allowedMethods.add(Request.INFO);
		allowedMethods.add(Request.MESSAGE);
		
		// Each method is followed by a comma and the substring below strips the last one; this
		// relies on the set never being empty, which holds since nine methods are added above.
		StringBuffer sb = new StringBuffer();
		for (String s : allowedMethods) {
			sb.append(s);
			sb.append(",");
		}
		allowHeaderValue = sb.toString();
		allowHeaderValue = allowHeaderValue.substring(0, allowHeaderValue.length()-1);
	}
	
	/** Map of user agents by UAS SIP provider. */
	private Map<SipProvider, SipUserAgent> userAgents;
	/**
	 * Set after a challenge is answered and cleared by the next response that is neither a
	 * challenge nor a MESSAGE reply; it is one flag for all agents.
	 */
	private boolean authenticated;

	public SipUserAgentListener() {
		// The map is synchronized, and callers also lock it explicitly so that iteration in
		// getAllCalls cannot run during a put or remove.
		userAgents = Collections.synchronizedMap(new HashMap<SipProvider, SipUserAgent>());
		authenticated = false;
	}
	
	/**
	 * Until this runs for a provider, its events resolve to a null agent in findUserAgent.
	 */
	public void put(SipProvider sipProvider, SipUserAgent sipUserAgent) {
		synchronized (userAgents) {
			userAgents.put(sipProvider, sipUserAgent);
		}
	}
	
	public void remove(SipProvider sipProvider) {
		synchronized (userAgents) {
			userAgents.remove(sipProvider);
		}
	}

	/**
	 * Called by a {@link SipProvider} when a SIP request is received.
	 * 
	 * @param requestEvent Event object.
	 */
	public void processRequest(RequestEvent requestEvent) {
		// The agent is looked up first so the log context carries it for every log line of this
		// request.
		SipUserAgent sipUserAgent = findUserAgent(requestEvent);
		LogContext.putSipUserAgent(sipUserAgent);
		Logger.logger.sipLog("REQUEST <<< ", requestEvent.getRequest().getMethod(), requestEvent.getRequest().toString());
		
		String method = requestEvent.getRequest().getMethod();
		
		if (!allowedMethods.contains(method)) {
			Logger.logger.error("REQUEST method not supported: " + method);
			return;
		}
		
		// After the OPTIONS reply the request still goes on to Call-ID dispatch. A fake call
		// ignores it, while an existing call receives it.
		if (Request.OPTIONS.equals(method)) {
			sendOptionsResponse(requestEvent, sipUserAgent);
		}
		
		CallIdHeader header = (CallIdHeader) requestEvent.getRequest().getHeader(CallIdHeader.NAME);
		String callId = null;
		// Requests without a Call-ID header go no further than the checks above.
		if (header != null) {
			callId = header.getCallId();
			processCallRequest(requestEvent, callId, sipUserAgent);
		}
	}
	
	private void sendOptionsResponse(RequestEvent requestEvent, SipUserAgent sipUserAgent) {
		Logger.logger.info(4, "OPTIONS request recieved");
		try {
			Response response = sipUserAgent.createResponse(requestEvent);
			
			//Allow header
			Allow allow = new Allow(allowHeaderValue);
			// setHeader replaces any Allow header already on the response, while Accept and
			// Accept-Language below are added.
			response.setHeader(allow);
			
			//Accept header
			AcceptHeader acceptHeader = new Accept();
			acceptHeader.setContentType("application");
			acceptHeader.setContentSubType("sdp");
			
			response.addHeader(acceptHeader);
			
			//AccepLanguage
			AcceptLanguageHeader acceptLanguageHeader = new AcceptLanguage();
			acceptLanguageHeader.setAcceptLanguage(Locale.ENGLISH);
			response.addHeader(acceptLanguageHeader);
			
			//Content-length
			ContentLengthHeader contentLengthHeader = new ContentLength(0);
			response.setContentLength(contentLengthHeader);
			
			ServerTransaction st = requestEvent.getServerTransaction();
			// A request that arrived outside any transaction has none, so one is created from the
			// agent's provider before the reply can be sent.
			if (null == st) {
				st = sipUserAgent.getSipProvider().getNewServerTransaction(requestEvent.getRequest());
			}
			
			st.sendResponse(response);
			
		} catch (Exception ex) {
			// Any failure while building or sending the reply is only logged; the request still
			// continues to dispatch.
			Logger.logger.error("Can not create resonse for OPTIONS request", ex);
		}
	}

	private void processCallRequest(RequestEvent requestEvent, String callId, SipUserAgent sipUserAgent) {
		Logger.logger.info(4, "SipUserAgentListener processRequest callId="+callId);
		// An unknown Call-ID yields a fake call. It is given the agent so that, when it answers a
		// request itself, it can reach the provider.
		ISoftphoneCall call = sipUserAgent.getCall(callId);
		if (call.isFake()) {
			String method = requestEvent.getRequest().getMethod();
			((FakeSipCall)call).sipUserAgent = sipUserAgent;
			// For an INVITE a real SipCall replaces the fake one, and the request is then handled
			// by the dispatch at the end.
			if (Request.INVITE.equals(method)) {
				try {
					// On a license or port limit the fake call answers the INVITE itself and
					// dispatch stops; other creation errors are logged and fall through to the
					// dispatch below.
					call = new SipCall(callId, sipUserAgent);
				} catch (LicenseRestictionException lrEx) {
					Logger.logger.info(4, lrEx.getMessage());
					try {
						((FakeSipCall)call).processRequest(requestEvent);
					} catch (Exception fEx) {
						Logger.logger.error("Error during process SipCallFake REQUEST", fEx);
						sipUserAgent.notifyFail("INTERNAL_SIP_ERROR");
					}
					return;
				} catch (PortsBusyException pbEx) {
					Logger.logger.error("All local media ports is busy!");
					// Unlike the license case, a port shortage is also reported to the application
					// before the fake call answers.
					sipUserAgent.notifyFail("MEDIA_PORTS_BUSY");
					try {
						((FakeSipCall)call).processRequest(requestEvent);
					} catch (Exception fEx) {
						Logger.logger.error("Error during process SipCallFake REQUEST", fEx);
						sipUserAgent.notifyFail("INTERNAL_SIP_ERROR");
					}
					return;
				} catch (Exception e) {
					Logger.logger.error("Can not create SipCall", e);
				} 
			} else if (Request.INFO.equals(method)) {
				
				//Process out of SIP call INFO
				Logger.logger.info("INFO is out of SIP call");
				try {
					((FakeSipCall)call).processRequest(requestEvent);
				} catch (SipProcessException e) {
					Logger.logger.error("Can not process INFO request", e);
				}
				return;
				
			} else if (Request.MESSAGE.equals(method)) {
					
					try {
						// A MESSAGE outside a call goes to instant-message support, not to the
						// fake call.
						sipUserAgent.getInstantMessageSupport().processRequest(requestEvent);
					} catch (SipProcessException e) {
						Logger.logger.error("Can not handle MESSAGE request", e);
					}
					return;
			} else if (Request.BYE.equals(method)) {
				
				//Process out of SIP call BYE
				Logger.logger.info("BYE is out of SIP call");
				try {
					((FakeSipCall)call).processRequest(requestEvent);
				} catch (SipProcessException e) {
					Logger.logger.error("Can not process BYE request", e);
				}
				return;			
			} else {
				// requests of other methods arriving before INVITE are ignored
				return;
			}
		}
		
		// This is reached for every request on an existing call, and for an INVITE once its
		// SipCall is built. If creating the SipCall failed with another error, the cast fails
		// inside this try and is reported as INTERNAL_SIP_ERROR.
		try {
			((SipCall)call).processRequest(requestEvent);
		} catch (Exception e) {
			Logger.logger.error("Error during process REQUEST", e);
			sipUserAgent.notifyFail("INTERNAL_SIP_ERROR");
		}
	}
	

	/**
	 * Called by a {@link SipProvider} when a SIP response is received.
	 * 
	 * @param responseEvent Event object.
	 */
	public void processResponse(ResponseEvent responseEvent) {
		SipUserAgent sipUserAgent = findUserAgent(responseEvent);
		LogContext.putSipUserAgent(sipUserAgent);
		// The log timestamp is set before any of this response's log lines.
		LogContext.timestamp();
		int statusCode = responseEvent.getResponse().getStatusCode();
		Logger.logger.info(4, "SipUserAgentListener processResponse statusCode=" + statusCode);
		// The CSeq header is assumed present; it selects the MESSAGE and REGISTER branches below.
		Logger.logger.sipLog("RESPONSE <<< ", ((CSeqHeader) responseEvent.getResponse().getHeader(CSeqHeader.NAME)).getMethod(), responseEvent.getResponse().toString());
		
		CSeqHeader cseqHeader = (CSeqHeader) responseEvent.getResponse().getHeader(CSeqHeader.NAME);
		// 401 and 407 are answered through the agent and are not passed to any call. A failed
		// answer reports AUTHENTICATION_FAIL and shuts the agent down.
		if (statusCode == Response.PROXY_AUTHENTICATION_REQUIRED || statusCode == Response.UNAUTHORIZED) {
			try {
				sipUserAgent.handleChallenge(responseEvent);
			} catch (AuthenticationException e) {
				Logger.logger.error("SipUserAgentListener processResponse error during authentication ");
				sipUserAgent.notifyFail("AUTHENTICATION_FAIL");
				sipUserAgent.shutdown();
				return;
			}
			authenticated = true;
		} else if (cseqHeader.getMethod().equals(Request.MESSAGE)) {
			
			try {
				// MESSAGE replies go only to instant-message support, never to a call, and leave
				// the authenticated flag untouched.
				sipUserAgent.getInstantMessageSupport().processResponse(responseEvent);
			} catch (SipProcessException e) {
				Logger.logger.error("Can not serve response on MESSAGE", e);
			}
			
		} else {
			// A 403 to any non-MESSAGE request, an INVITE as well as a REGISTER, ends the agent as
			// an authentication failure.
			if (statusCode == Response.FORBIDDEN) {
				Logger.logger.error("SipUserAgentListener processResponse Request FORBIDDEN");
				sipUserAgent.notifyFail("AUTHENTICATION_FAIL");
				sipUserAgent.shutdown();
				
				return;
			}
			if (statusCode == Response.OK && cseqHeader.getMethod().equals(Request.REGISTER)) {
				Logger.logger.info(4, "SipUserAgentListener processResponse REGISTER REQUEST");
				Request request = responseEvent.getClientTransaction().getRequest();
				ExpiresHeader requestExpireHeader = request.getExpires();
				// A 200 to a REGISTER sent with Expires 0 confirms an unregister, so calls are
				// cleared, the agent is shut down and its refreshes stop.
				if (requestExpireHeader != null && requestExpireHeader.getExpires() == 0) {
					Logger.logger.info(4, "SipUserAgentListener processResponse REGISTER REQUEST expires==0, process UNREGISTER");
					try {
						sipUserAgent.getCallRegistry().clearCalls();
					} catch (SoftphoneCallException e) {
						Logger.logger.error("SipUserAgentListener processResponse can not clear calls", e);
					}
					sipUserAgent.auditStack();
					sipUserAgent.shutdown();
					cancelRegistrationRefresh();
				} else {
					// The response's Expires header is used first, then the request's, then 3600
					// seconds. For example, a request with Expires 600 and a reply without one
					// gives 600, while a reply with Expires 300 gives 300.
					int responseRegisteredTime = 3600;
					ExpiresHeader expiresHeader = responseEvent.getResponse().getExpires();
					if (expiresHeader == null) {
					    if (requestExpireHeader != null) {
					        responseRegisteredTime = requestExpireHeader.getExpires();    
					    }
					} else {
						responseRegisteredTime =  expiresHeader.getExpires();
					}
					Logger.logger.info("SipUserAgentListener scheduleRegistrationRefresh " + expiresHeader);
					scheduleRegistrationRefresh(responseRegisteredTime, sipUserAgent);
					// The refresh is scheduled before listeners are told of the registration.
					notifyRegistered(responseEvent.getResponse(), sipUserAgent);
				}
			}
			// REGISTER replies also continue to Call-ID dispatch, where a Call-ID with no call
			// yields a fake entry that is ignored.
			authenticated = false;
			CallIdHeader callId = (CallIdHeader) responseEvent.getResponse().getHeader(CallIdHeader.NAME);
			String callIdValue = null;
			if (callId != null) {
				callIdValue = callId.getCallId();
			}
			if (callIdValue != null) {
				processCallResponse(responseEvent, callIdValue, sipUserAgent);
			}
		}
	}

	private void cancelRegistrationRefresh() {
		// Other agents' refreshes share the timer; the task of a shut-down agent does nothing.
		if (refreshTimer != null && userAgents.isEmpty()) {
			Logger.logger.info("Cancel registration refresh timer");
			refreshTimer.cancel();
			refreshTimer = null;
		}
	}
	
	/**
	 * schedule registration refresh task
	 * 
	 * @param registeredTime
	 */
	private void scheduleRegistrationRefresh(int registeredTime, SipUserAgent sipUserAgent) {
		if (refreshTimer == null) {
			// The timer is named after the login of the agent that first needed it, and later
			// agents reuse it.
			refreshTimer = new Timer("Norvanix-RegistrationRefreshTimer-" + sipUserAgent.getRtmpClient().getLogin());
		}
		
		RegistrationRefreshTask registrationRefreshTask = new RegistrationRefreshTask(sipUserAgent);
		// The refresh fires at 95% of the granted lifetime in milliseconds: 3600 s gives 3,420,000
		// ms (57 minutes), and 0 gives an immediate run.
		long refreshTimeout = (long) (registeredTime * 1000 * 0.95);
		// This is a one-shot task, so the chain of refreshes continues only as each 200 to
		// REGISTER schedules the next.
		refreshTimer.schedule(registrationRefreshTask, refreshTimeout);
		Logger.logger.info("Schedule registration refresh on: " + refreshTimeout);
	}

	private void notifyRegistered(Response response, SipUserAgent sipUserAgent) {
		Logger.logger.info(4, "SipUserAgentListener notifyRegistered response " + response.getStatusCode());
		// The balance reported is "0" when the reply has no balance header.
		String sipHeaderValue = "0";
		Header header = response.getHeader(SipUserAgent.BALANCE_HEADER);
		if (header == null) {
			header = response.getHeader(SipUserAgent.BALANCE_HEADER);
		}
		if (header != null) {
			// The header is read through the NIST extension class, so it must be a generic
			// extension header.
			sipHeaderValue = ((ExtensionHeaderImpl) header).getHeaderValue();
		}
		sipUserAgent.notifyBalance(sipHeaderValue);
		// Listeners hear notifyRegistered only on the first successful REGISTER, while every
		// refresh re-reports the balance.
		if (!sipUserAgent.isRegistered()) {
			sipUserAgent.notifyRegistered();
		}
		sipUserAgent.setRegistered(true);
	}

	private void processCallResponse(ResponseEvent responseEvent, String callIdValue, SipUserAgent sipUserAgent) {
		Logger.logger.debug("SipUserAgentListener processResponse callId=" + callIdValue);
		CallSession sipCall = sipUserAgent.getCallRegistry().getCall(callIdValue);
		// Responses whose Call-ID matches no real call are dropped without a log line.
		if (!sipCall.isFake()) {
			try {
				sipCall.processResponse(responseEvent);
			} catch (SipProcessException e) {
				Logger.logger.error("Error during process RESPONSE", e);
				sipUserAgent.notifyFail("INTERNAL_SIP_ERROR");
			}
		}
	}

	public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
		// Dialog termination only sets the log context; calls are not told.
		SipUserAgent sipUserAgent = findUserAgent(dialogTerminatedEvent);
		LogContext.putSipUserAgent(sipUserAgent);
	}

	/**
	 * Occurs on IOException on transaction
	 * 
	 * @param exceptionEvent
	 *            IOException event
	 */
	public void processIOException(IOExceptionEvent exceptionEvent) {
		Logger.logger.info(4, "SipUserAgentListener processIOException");
		// IO errors are only logged, with transport, host and port; no agent is looked up or
		// notified.
		Logger.logger.error(exceptionEvent.getTransport()+"://"+exceptionEvent.getHost()+":"+exceptionEvent.getPort());
	}

	/**
	 * Occurs on Request timeout
	 * 
	 * @param timeoutEvent
	 *            Timeout event
	 */
	public void processTimeout(TimeoutEvent timeoutEvent) {
		SipUserAgent sipUserAgent = findUserAgent(timeoutEvent);
		LogContext.putSipUserAgent(sipUserAgent);
		Logger.logger.info(4, "SipUserAgentListener processTimeout");
		// Server-side timeouts are only logged.
		if (timeoutEvent.isServerTransaction()) {
			ServerTransaction serverTransaction = timeoutEvent.getServerTransaction();
			Logger.logger.info(4, "SipUserAgentListener processTimeout SERVER transaction: " + serverTransaction.getBranchId());
		} else {
			ClientTransaction clientTransaction = timeoutEvent.getClientTransaction();
			Logger.logger.info(4, "SipUserAgentListener processTimeout CLIENT transaction: " + clientTransaction.getBranchId());
			Request sipRequest = clientTransaction.getRequest();
			String method = sipRequest.getMethod();
			Logger.logger.info(4, "SipUserAgentListener processTimeout CT request method=" + method); 
			// A timed-out MESSAGE is left to instant-message support.
			if (Request.MESSAGE.equals(method)) {
				sipUserAgent.getInstantMessageSupport().processTimeout(timeoutEvent);
			} else if (Request.REGISTER.equals(method)) {
				ExpiresHeader expireHeader = sipRequest.getExpires();
				if (expireHeader != null) {
					// An unregister that got no answer shuts the agent down as if confirmed, but
					// without clearing calls or touching the refresh timer.
					if (expireHeader.getExpires() == 0) {
						Logger.logger.info(4, "SipUserAgentListener processTimeout  REQUEST, expires=" + expireHeader);
						sipUserAgent.auditStack();
						sipUserAgent.shutdown();
					}
				}
			}
		}
		
	}

	/**
	 * Occurs on Transaction terminate
	 * 
	 * @param transactionTerminatedEvent
	 *            Transaction terminate event
	 */
	public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
		SipUserAgent sipUserAgent = findUserAgent(transactionTerminatedEvent);
		
		// Only client MESSAGE transactions are forwarded on termination; the log context is set
		// afterwards.
		if (!transactionTerminatedEvent.isServerTransaction()) {
			ClientTransaction ctx = transactionTerminatedEvent.getClientTransaction();
			if (ctx.getRequest().getMethod().equals(Request.MESSAGE)) {
				sipUserAgent.getInstantMessageSupport().processTransactionTerminated(transactionTerminatedEvent);
			}
		}
		
		LogContext.putSipUserAgent(sipUserAgent);
	}

	/**
	 * Find SipUserAgent owner of event caused by specified sip provider
	 * 
	 * @param event
	 *            event object
	 * @return SipUserAgent registered for the event source
	 */
	private SipUserAgent findUserAgent(EventObject event) {
		SipProvider sipProvider = null;
		try {
			sipProvider = (SipProvider) event.getSource();
		} catch (Exception e) {
			// If the source is not a SipProvider, the lookup below runs with null and finds no
			// agent unless one was put under a null key.
			Logger.logger.error("Can not cast event source: " + event.getSource() + " to SipProvider", e);
		}
		SipUserAgent sipUserAgent;
		synchronized (userAgents) {
			Logger.logger.debug("Get SipUserAgent by SipProvider from sipUserAgents map: " + userAgents);
			sipUserAgent = userAgents.get(sipProvider);
		}
		return sipUserAgent;
	}
	
	/**
	 * Returns the union of Call-IDs over all agents; the set merges duplicates, and put and remove
	 * wait while the map lock is held.
	 */
	public Set<String> getAllCalls() {
		Logger.logger.info(4, "synchronized SipUserAgent.getAllCalls"); 
		Set<String> calls = new HashSet<String>();
		synchronized (userAgents) {
			for (SipUserAgent userAgent : userAgents.values()) {
				calls.addAll(userAgent.getCallRegistry().getCallIds());
			}
		}
		return calls;
	}

}
