/*
 * Flattens the headers of a request, and optionally its response, into an insertion-ordered map
 * from header name to value text.
 */
package com.norvanix.sdk.sip;

import java.util.LinkedHashMap;
import java.util.ListIterator;
import java.util.Map;

import javax.sip.header.Header;
import javax.sip.message.Message;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The SIP headers handed to the client with a callback: name to value, the response's after the
 * request's.
 */
public class SipHeader extends LinkedHashMap<String, String> {

	public SipHeader() {
	}

	public SipHeader(Request request) {
		add(request);
	}

	public SipHeader(Request request, Response response) {
		add(request);
		add(response);
	}

	private void add(Message message) {
		ListIterator<String> names = message.getHeaderNames();
		while (names.hasNext()) {
			String name = names.next();
			Header header = message.getHeader(name);
			String text = header.toString();
			// Keeps the text after the first colon. A name present in both messages stays at its
			// first position but takes the response's value, and getHeader yields only the first
			// header of a repeated name.
			put(name, text.substring(text.indexOf(':') + 1).trim());
		}
	}
}
