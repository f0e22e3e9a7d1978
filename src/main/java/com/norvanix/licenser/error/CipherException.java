/*
 * A checked exception carrying only a message.
 */
package com.norvanix.licenser.error;

/**
 * Thrown when a symbol of a key has no pair in the cipher map or a check symbol is wrong.
 */
public class CipherException extends Exception {

	public CipherException(String message) {
		super(message);
	}

}
