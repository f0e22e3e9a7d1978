/*
 * Checked exception that VideoResolution.parseList throws when a piece of its input is not a pair
 * of integers joined by x.
 */
package com.norvanix.media.format.exception;

public class ResolutionParseException extends Exception {
    public ResolutionParseException() {
    }

    public ResolutionParseException(String message) {
        super(message);
    }

    public ResolutionParseException(String message, Throwable cause) {
        super(message, cause);
    }

    public ResolutionParseException(Throwable cause) {
        super(cause);
    }
}
