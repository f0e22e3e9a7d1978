/*
 * A checked exception that wraps the underlying failure with a message.
 */
package com.norvanix.licenser.error;

/**
 * Thrown when a licence key can not be built from its parts.
 */
public class LicenseCreationException extends Exception {

	public LicenseCreationException(String message, Throwable cause) {
		super(message, cause);
	}

}
