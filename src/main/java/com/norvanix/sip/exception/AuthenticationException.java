/*
 * A checked exception with the four usual constructors. InstantMessageSupport throws it wrapping
 * any failure to build or send a MESSAGE.
 */
package com.norvanix.sip.exception;

/**
 * A request of the agent (REGISTER, INVITE, MESSAGE, a challenge) could not be made or sent.
 */
public class AuthenticationException extends Exception {

	public AuthenticationException() {
		super();
	}

	public AuthenticationException(String message) {
		super(message);
	}

	public AuthenticationException(String message, Throwable cause) {
		super(message, cause);
	}

	public AuthenticationException(Throwable cause) {
		super(cause);
	}
}
