/*
 * A checked exception that wraps the underlying failure with a message.
 */
package com.norvanix.licenser.error;

/**
 * Thrown when the server id can not be built.
 */
public class ServerIdException extends Exception {

	public ServerIdException(String message, Throwable cause) {
		super(message, cause);
	}

}
