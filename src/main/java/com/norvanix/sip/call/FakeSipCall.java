/*
 * A SipCall holding only an ID, which passes every request to SipCallFakeRequestProcessor;
 * CallStore creates a new one for each lookup of an unknown Call-ID.
 */
package com.norvanix.sip.call;

import com.norvanix.sip.call.exception.SipProcessException;

import javax.sip.RequestEvent;

/**
 * Stands for a Call-ID that has no call: it answers requests with rejections through
 * SipCallFakeRequestProcessor.
 */
public class FakeSipCall extends SipCall {

    public FakeSipCall(String id) {
        this.id = id;
    }

    @Override
    public void processRequest(RequestEvent requestEvent) throws SipProcessException {
        new SipCallFakeRequestProcessor(this, requestEvent).process();
    }

    @Override
    public boolean isFake() {
        return true;
    }
}
