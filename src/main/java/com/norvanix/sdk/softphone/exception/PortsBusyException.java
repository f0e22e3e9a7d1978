/*
 * Checked exception that carries a message only, with no cause.
 */
package com.norvanix.sdk.softphone.exception;

public class PortsBusyException extends Exception {

	public PortsBusyException(String message) {
		super(message);
	}
}
