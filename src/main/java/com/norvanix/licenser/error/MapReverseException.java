/*
 * A checked exception carrying only a message.
 */
package com.norvanix.licenser.error;

/**
 * Thrown when the cipher map can not be reversed one to one.
 */
public class MapReverseException extends Exception {

	public MapReverseException(String message) {
		super(message);
	}

}
