/*
 * Checked exception that codec encode and decode methods declare, with constructors for no detail,
 * a message, a cause, or both.
 */
package com.norvanix.media.codec;

/**
 * Multimedia exeption
 */
public class CodecException extends Exception {

    public CodecException() {
    }

    public CodecException(String message, Throwable cause) {
        super(message, cause);
    }

    public CodecException(String message) {
        super(message);
    }

    public CodecException(Throwable cause) {
        super(cause);
    }
}
