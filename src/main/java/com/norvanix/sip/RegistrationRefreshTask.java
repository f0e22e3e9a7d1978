/*
 * Timer task that re-registers its agent each time it fires, unless the agent has shut down.
 */
package com.norvanix.sip;

import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sip.exception.AuthenticationException;

import java.util.TimerTask;

/**
 * Sends the agent's REGISTER again before the registration expires.
 */
public class RegistrationRefreshTask extends TimerTask {

	private final SipUserAgent sipUserAgent;

	public RegistrationRefreshTask(SipUserAgent sipUserAgent) {
		this.sipUserAgent = sipUserAgent;
	}

	@Override
	public void run() {
		if (sipUserAgent.isShutdown()) {
			return;
		}
		try {
			sipUserAgent.register();
		} catch (AuthenticationException e) {
			// An authentication failure is only logged and does not reach the timer thread, so the
			// next run tries again.
			Logger.logger.error("Can not refresh registration", e);
		}
	}
}
