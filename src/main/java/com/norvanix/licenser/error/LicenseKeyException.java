/*
 * A checked exception carrying only its cause, whose text becomes the message.
 */
package com.norvanix.licenser.error;

/**
 * Thrown when a licence key can not be decrypted; the cause tells why.
 */
public class LicenseKeyException extends Exception {

	public LicenseKeyException(Throwable cause) {
		super(cause);
	}

}
