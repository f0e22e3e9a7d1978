/*
 * Handles SIP requests for a FakeSipCall by rejecting them. An INVITE gets 488 Not Acceptable
 * Here, while INFO and BYE get 481 Call/Transaction Does Not Exist. Any other method receives no
 * response. Before answering an INVITE, the request and its server transaction are stored on the
 * call, and a server transaction is created if the event did not carry one. Each send failure is
 * wrapped in SipProcessException with the response it tried to send.
 */
package com.norvanix.sip.call;

import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sip.call.exception.SipProcessException;

import javax.sip.RequestEvent;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipCallFakeRequestProcessor extends SipCallRequestProcessor {
    public SipCallFakeRequestProcessor(final FakeSipCall sipCall, final RequestEvent reqEvent) {
        super(sipCall, reqEvent);
    }

    @Override
    public void process() throws SipProcessException {
        Logger.logger.info(4, "SipCallFakeRequestProcessor process");
        if (Request.INVITE.equals(requestEvent.getRequest().getMethod())) {
            // sendResponseOnInvite below takes no event, so the INVITE and its server
            // transaction are stored on the call first.
            sipCall.originalRequest = requestEvent;
            // The server transaction is null when the stack delivered the INVITE outside a
            // transaction, so one is created from the request so that a response can be sent on
            // it.
            if (requestEvent.getServerTransaction() == null) {
                try {
                    sipCall.inviteServerTransaction = sipCall.getSipUserAgent().getSipProvider().getNewServerTransaction(requestEvent.getRequest());
                } catch (Exception e) {
                    throw new SipProcessException("Can not create new server transaction", e);
                }
            } else {
                sipCall.inviteServerTransaction = requestEvent.getServerTransaction();
            }

            try {
                // A 488 response refuses the INVITE's session offer and leaves the fake call
                // unanswered.
                sendResponseOnInvite(Response.NOT_ACCEPTABLE_HERE);
            } catch (Exception e) {
                throw new SipProcessException("Can not send 488 NOT_ACCEPTABLE_HERE RESPONSE by SipCallFake", e);
            }

        } else if (Request.INFO.equals(requestEvent.getRequest().getMethod())) {
            try {
                // Replies on the event's own transaction; 481 tells the sender that no such call
                // or transaction exists here.
                sendResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, requestEvent);
            } catch (Exception e) {
                throw new SipProcessException("Can not send " + Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST + " response on SIP INFO", e);
            }

        } else if (Request.BYE.equals(requestEvent.getRequest().getMethod())) {
            try {
                sendResponse(Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST, requestEvent);
            } catch (Exception e) {
                throw new SipProcessException("Can not send " + Response.CALL_OR_TRANSACTION_DOES_NOT_EXIST + " response on SIP BYE", e);
            }
        }
    }
}
