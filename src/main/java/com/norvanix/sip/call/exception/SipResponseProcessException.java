/*
 * Thrown by SipResponseProcessor when applying a 2xx answer fails; it always wraps a cause.
 */
package com.norvanix.sip.call.exception;

public class SipResponseProcessException extends Exception {

    public SipResponseProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
