/*
 * Immutable value of one text message with identifier, sender, recipient and body. toString prints
 * all four, so logging a message writes its text.
 */
package com.norvanix.sdk.softphone;

/**
 * A text message sent or received outside a call (SIP MESSAGE).
 */
public class InstantMessage {

	private String id;
	private String from;
	private String to;
	private String body;

	public InstantMessage(String id, String from, String to, String body) {
		this.id = id;
		this.from = from;
		this.to = to;
		this.body = body;
	}

	public String getId() {
		return id;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getBody() {
		return body;
	}

	@Override
	public String toString() {
		return "InstantMessage{id=" + id + ", from=" + from + ", to=" + to + ", body=" + body + "}";
	}
}
