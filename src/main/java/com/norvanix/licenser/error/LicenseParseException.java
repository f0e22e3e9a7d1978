/*
 * A checked exception carrying only a message.
 */
package com.norvanix.licenser.error;

/**
 * Thrown when a decrypted part of a licence key is not a valid type or date.
 */
public class LicenseParseException extends Exception {

	public LicenseParseException(String message) {
		super(message);
	}

}
