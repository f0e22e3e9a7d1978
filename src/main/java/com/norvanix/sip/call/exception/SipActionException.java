/*
 * A checked exception with a message and, if given, the cause it wraps.
 */
package com.norvanix.sip.call.exception;

public class SipActionException extends Exception {

    public SipActionException(String message) {
        super(message);
    }

    public SipActionException(String message, Throwable cause) {
        super(message, cause);
    }
}
