/*
 * Checked exception type whose constructors pass an optional message and cause to Exception
 * unchanged.
 */
package com.norvanix.media.exception;

public class SdpNegotiationException extends Exception {

    public SdpNegotiationException() {
        super();
    }

    public SdpNegotiationException(String message, Throwable throwable) {
        super(message, throwable);
    }

    public SdpNegotiationException(String message) {
        super(message);
    }

    public SdpNegotiationException(Throwable throwable) {
        super(throwable);
    }

}
