/*
 * Keeps a reference to the SipUserAgent it was built with, and nothing more.
 */
package com.norvanix.sip.dialog;

import com.norvanix.sip.SipUserAgent;

/**
 * Dialog handling of one agent.
 */
public class SipDialogHandler {

	private final SipUserAgent sipUserAgent;

	public SipDialogHandler(SipUserAgent sipUserAgent) {
		this.sipUserAgent = sipUserAgent;
	}
}
