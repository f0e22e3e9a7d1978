/*
 * A checked exception pairing a message with the failure that caused it.
 */
package com.norvanix.licenser.error;

/**
 * Thrown when an encoded part of a licence key can not be decoded for the server id.
 */
public class LicenseDecodeException extends Exception {

	public LicenseDecodeException(String message, Throwable cause) {
		super(message, cause);
	}

}
