/*
 * Checked exception that carries a message only, with no cause.
 */
package com.norvanix.sdk.softphone.exception;

public class LicenseRestictionException extends Exception {

	public LicenseRestictionException(String message) {
		super(message);
	}
}
