/*
 * Handles one response received on a SipCall and chooses what to do by the method in its CSeq
 * header. INVITE responses drive the call: a referring parent call is notified first, then the
 * call's state is updated, along with its dialog and media where the response calls for it. A BYE
 * response ends the call only when it is a 2xx; any other BYE result is only logged and recorded.
 */
package com.norvanix.sip.call;

import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.sip.SipHeader;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.sip.call.exception.SipResponseProcessException;

import javax.sip.ClientTransaction;
import javax.sip.ResponseEvent;
import javax.sip.header.CSeqHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * Handles one response on a call: progress and answer of its INVITEs, failures and the end of
 * its BYE.
 */
public class SipResponseProcessor extends SipCallProcessor {

    private final ResponseEvent responseEvent;

    public SipResponseProcessor(SipCall sipCall, ResponseEvent responseEvent) {
        super(sipCall);
        this.responseEvent = responseEvent;
    }

    public void process() throws SipResponseProcessException {
        Response response = responseEvent.getResponse();
        int status = response.getStatusCode();
        CSeqHeader cseq = (CSeqHeader) response.getHeader(CSeqHeader.NAME);
        Logger.logger.info(4, "SipResponseProcessor process " + status + " " + cseq.getMethod());
        // The code is stored before dispatch, so the call keeps even codes that change nothing
        // else, such as 100 or a failed BYE.
        sipCall.setLastResponseStatusCode(status);
        if (Request.INVITE.equals(cseq.getMethod())) {
            processInviteResponse(response, status, cseq);
        } else if (Request.BYE.equals(cseq.getMethod()) && status >= 200 && status < 300) {
            terminate();
        }
    }

    private void processInviteResponse(Response response, int status, CSeqHeader cseq) throws SipResponseProcessException {
        ClientTransaction transaction = responseEvent.getClientTransaction();
        Request request = transaction != null ? transaction.getRequest() : null;
        // Without a client transaction the header object is built empty, and notifyCall still
        // receives it.
        SipHeader header = request != null ? new SipHeader(request, response) : new SipHeader();
        // a call made for the peer's REFER reports its progress to the referred call (RFC 3515)
        if (sipCall.parentCall != null && status >= Response.RINGING) {
            sipCall.parentCall.notify(status, status < 200 ? SubscriptionStateHeader.ACTIVE : SubscriptionStateHeader.TERMINATED);
            sipCall.parentCall = status < 200 ? sipCall.parentCall : null;
        }
        if (status == Response.RINGING || status == Response.SESSION_PROGRESS) {
            sipCall.setState(status == Response.RINGING ? SoftphoneCallState.RINGING : SoftphoneCallState.SESSION_PROGRESS);
            notifyCall(header);
        } else if (status >= 200 && status < 300) {
            if (responseEvent.getDialog() != null) {
                sipCall.setDialog(responseEvent.getDialog());
            }
            try {
                byte[] sdp = response.getRawContent();
                if (sdp != null) {
                    sipCall.mediaSession.applyRemoteSdp(new String(sdp), true);
                }
                // The ACK reuses the INVITE's CSeq number and is sent even when the 2xx has no
                // body. A failure here or in applyRemoteSdp is rethrown before the call's state
                // changes.
                sipCall.getDialog().sendAck(sipCall.getDialog().createAck(cseq.getSeqNumber()));
            } catch (Exception e) {
                throw new SipResponseProcessException("Can not apply the answer of " + status, e);
            }
            updateSdpStates();
            // The call is TALK only when the audio state is sendrecv after updateSdpStates; any
            // other audio state gives HOLD.
            sipCall.setState(SdpState.sendrecv.equals(sipCall.sdpStateAudio) ? SoftphoneCallState.TALK : SoftphoneCallState.HOLD);
            notifyCall(header);
        } else if (status == Response.BUSY_HERE || status == Response.BUSY_EVERYWHERE || status == Response.DECLINE) {
            sipCall.setState(SoftphoneCallState.BUSY);
            notifyCall(header);
            terminate();
        } else if (status >= 300) {
            terminate();
        }
    }
}
