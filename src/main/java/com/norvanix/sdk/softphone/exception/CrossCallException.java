/*
 * Deprecated exception that adds no state or behaviour of its own to AuthenticationException, so
 * handlers catching AuthenticationException also catch it.
 */
package com.norvanix.sdk.softphone.exception;

import com.norvanix.sip.exception.AuthenticationException;

@Deprecated
public class CrossCallException extends AuthenticationException {

    /**
     * Implicitly invokes the superclass's no-argument constructor.
     */
    public CrossCallException() {
    }

    public CrossCallException(String detailMessage) {
        super(detailMessage);
    }

    public CrossCallException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public CrossCallException(Throwable throwable) {
        super(throwable);
    }
}
