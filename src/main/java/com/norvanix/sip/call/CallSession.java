/*
 * A client-facing call that also takes SIP responses; failures in handling them surface as
 * SipProcessException.
 */
package com.norvanix.sip.call;

import com.norvanix.sdk.softphone.ISoftphoneCall;
import com.norvanix.sip.call.exception.SipProcessException;

import javax.sip.ResponseEvent;

/**
 * A call of the agent that the SIP listener hands responses to.
 */
public interface CallSession extends ISoftphoneCall {

    void processResponse(ResponseEvent responseEvent) throws SipProcessException;
}
