/*
 * Checked exception that always carries both a message and an underlying cause.
 */
package com.norvanix.sdk.softphone.exception;

public class SoftphoneCallException extends Exception {

	public SoftphoneCallException(String message, Throwable cause) {
		super(message, cause);
	}
}
