/*
 * A checked exception carrying a message and, when one is given, a wrapped cause.
 */
package com.norvanix.sip.call.exception;

public class SipProcessException extends Exception {

    public SipProcessException(String message) {
        super(message);
    }

    public SipProcessException(String message, Throwable cause) {
        super(message, cause);
    }
}
