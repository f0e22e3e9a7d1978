/*
 * Keeps per-thread SIP logging context (user agent, call, local port) plus a response-event
 * timestamp in ThreadLocals, so log code on the same thread can read what request handling stored
 * earlier. The put methods cascade: storing a call also stores its user agent and that agent's
 * port. Storing a user agent also stores its port. The enabled switch gates every put and get
 * except the timestamp pair. Nothing here ever clears a value, so a reused thread keeps its last
 * context until it is overwritten.
 */
package com.norvanix.context;

import com.norvanix.sip.call.SipCall;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sdk.rtmp.Config;

/**
 * Per-thread SIP context for log messages
 */
public class LogContext {

	private static final ThreadLocal<Long> processResponseEventTimestamp = new ThreadLocal<Long>();
	public static final ThreadLocal<SipUserAgent> sipUserAgent = new ThreadLocal<SipUserAgent>();
	public static final ThreadLocal<SipCall> sipCall = new ThreadLocal<SipCall>();
	public static final ThreadLocal<Integer> sipPort = new ThreadLocal<Integer>();

	/**
	 * Read once at class load, after which anything but "true" (ignoring case) turns context off.
	 * It stays true only if reading the configuration throws.
	 */
	public static boolean enabled = true;

	static {
		try {
			enabled = Boolean.parseBoolean(Config.getInstance().getProperty("enable_context_logs"));
		} catch (Exception e) {
		}
	}

	/**
	 * Not gated by enabled, so the timestamp is always recorded and readable.
	 */
	public static void timestamp() {
		processResponseEventTimestamp.set(System.currentTimeMillis());
	}

	public static void putSipPort(Integer port) {
		if (enabled) {
			sipPort.set(port);
		}
	}

	/**
	 * A null agent is ignored rather than clearing the slot, so the previous agent and port stay
	 * in place.
	 */
	public static void putSipUserAgent(SipUserAgent ua) {
		if (enabled && ua != null) {
			sipUserAgent.set(ua);
			sipPort.set(ua.getLocalPort());
		}
	}

	/**
	 * When the call has no user agent, only the call is replaced; the agent and port from an
	 * earlier put stay as they were.
	 */
	public static void putSipCall(SipCall call) {
		if (enabled && call != null) {
			sipCall.set(call);
			if (call.getSipUserAgent() != null) {
				sipUserAgent.set(call.getSipUserAgent());
				sipPort.set(call.getSipUserAgent().getLocalPort());
			}
		}
	}

	/**
	 * Once enabled is switched off, the getters return null even for values stored while it was
	 * on.
	 */
	public static Integer getSipPort() {
		if (!enabled) {
			return null;
		}
		return sipPort.get();
	}

	public static SipUserAgent getSipUserAgent() {
		if (!enabled) {
			return null;
		}
		return sipUserAgent.get();
	}

	public static SipCall getSipCall() {
		if (!enabled) {
			return null;
		}
		return sipCall.get();
	}

	public static Long getProcessResponseEventTimestamp() {
		return processResponseEventTimestamp.get();
	}

}
