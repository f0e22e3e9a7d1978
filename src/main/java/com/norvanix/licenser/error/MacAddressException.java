/*
 * A checked exception with a message, and optionally the failure that caused it.
 */
package com.norvanix.licenser.error;

/**
 * Thrown when no hardware address of a network interface can be read.
 */
public class MacAddressException extends Exception {

	public MacAddressException(String message) {
		super(message);
	}

	public MacAddressException(String message, Throwable cause) {
		super(message, cause);
	}

}
