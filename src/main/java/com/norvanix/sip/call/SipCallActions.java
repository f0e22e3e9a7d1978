/*
 * Carries out the client's actions on one SipCall by reading and updating its fields directly: the
 * stored INVITE and its server transaction, the dialog, the state and the SDP directions. Answers
 * go out on the INVITE server transaction, while transfer, DTMF and re-INVITE are new client
 * transactions inside the dialog, sent through sendInDialog. Every failure is wrapped in
 * SipActionException, except the missing offer in answer, which throws SdpNegotiationException.
 */
package com.norvanix.sip.call;

import com.norvanix.media.exception.SdpNegotiationException;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.sip.call.exception.SipActionException;

import gov.nist.javax.sip.stack.SIPDialog;

import javax.sip.ClientTransaction;
import javax.sip.DialogState;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * What the client does on a call: answer, hang up, transfer, hold, video and DTMF.
 */
public class SipCallActions extends SipCallProcessor {

    /**
     * "rfc2833" sends DTMF as RTP events, anything else as SIP INFO (Config dtmf_mode).
     */
    public static String dtmfMode = Config.getInstance().getProperty("dtmf_mode");

    public SipCallActions(SipCall sipCall) {
        super(sipCall);
    }

    /**
     * 200 with the SDP answer on the stored INVITE transaction.
     */
    public void answer(Boolean isVideoCall) throws SipActionException, SdpNegotiationException {
        // Without the original INVITE and an audio direction parsed from its offer, there is
        // nothing to answer.
        if (sipCall.originalRequest == null || sipCall.mediaSession.remoteSdpStateAudio == null) {
            throw new SdpNegotiationException("No offer to answer");
        }
        // Video is sendrecv only for Boolean.TRUE; both false and null answer with video inactive.
        SdpState video = Boolean.TRUE.equals(isVideoCall) ? SdpState.sendrecv : SdpState.inactive;
        try {
            Response response = sipCall.sipUserAgent.createResponse(sipCall.originalRequest);
            response.addHeader(sipCall.sipUserAgent.getContactHeader());
            sipCall.setContent(response, SdpState.sendrecv, video, sipCall.sdpStateMessage);
            Logger.logger.sipLog("RESPONSE >>> ", Request.INVITE, response.toString());
            sipCall.inviteServerTransaction.sendResponse(response);
            // The local directions are recorded only after the 200 is sent, so a failed send
            // leaves them unchanged.
            sipCall.sdpStateAudio = SdpState.sendrecv;
            sipCall.sdpStateVideo = video;
        } catch (Exception e) {
            throw new SipActionException("Can not send 200 OK on INVITE", e);
        }
    }

    /**
     * 486 to an incoming call not yet answered, CANCEL to an outgoing one, BYE once established.
     */
    public void hangup() throws SipActionException {
        try {
            // A confirmed dialog takes precedence, so even an answered incoming call ends with
            // BYE.
            if (sipCall.dialog != null && DialogState.CONFIRMED.equals(sipCall.dialog.getState())) {
                sendBye();
            } else if (sipCall.isIncomming) {
                // An incoming call whose INVITE transaction is gone gets nothing sent.
                if (sipCall.inviteServerTransaction != null) {
                    sendResponseOnInvite(Response.BUSY_HERE);
                }
            } else if (sipCall.dialog != null) {
                // The dialog's first transaction is the outgoing INVITE, from which the CANCEL is
                // built. With neither a dialog nor an incoming call, hangup sends nothing.
                ClientTransaction invite = (ClientTransaction) ((SIPDialog) sipCall.dialog).getFirstTransactionInt();
                Request cancel = invite.createCancel();
                Logger.logger.sipLog("REQUEST >>> ", cancel.getMethod(), cancel.toString());
                sipCall.sipUserAgent.getSipProvider().getNewClientTransaction(cancel).sendRequest();
            }
        } catch (Exception e) {
            throw new SipActionException("Can not hang up", e);
        }
    }

    public void transfer(String target) throws SipActionException {
        try {
            // Needs an existing dialog; a null dialog raises NullPointerException, which is
            // reported as SipActionException.
            Request refer = sipCall.dialog.createRequest(Request.REFER);
            refer.addHeader(sipCall.sipUserAgent.createReferHeader(target));
            sendInDialog(refer);
        } catch (Exception e) {
            throw new SipActionException("Can not send REFER", e);
        }
    }

    /**
     * re-INVITE with audio sendonly to hold, sendrecv to resume.
     */
    public void hold(Boolean isHold) throws SipActionException {
        // The audio direction changes before the re-INVITE, so it stays changed even if reInvite
        // throws; video keeps its current direction.
        sipCall.sdpStateAudio = Boolean.TRUE.equals(isHold) ? SdpState.sendonly : SdpState.sendrecv;
        reInvite(sipCall.sdpStateVideo);
    }

    public void updateToVideo() throws SipActionException {
        reInvite(SdpState.sendrecv);
    }

    /**
     * One INFO (application/dtmf-relay) a digit.
     */
    public void sendDtmf(String tone) throws SipActionException {
        try {
            // A tone of several characters sends one INFO per character in order; for example,
            // "12" sends Signal=1 and then Signal=2. An empty tone sends nothing.
            for (char digit : tone.toCharArray()) {
                Request info = sipCall.dialog.createRequest(Request.INFO);
                ContentTypeHeader type = sipCall.sipUserAgent.getMessageFactory().getHeaderFactory()
                        .createContentTypeHeader("application", "dtmf-relay");
                info.setContent("Signal=" + digit + "\r\nDuration=160\r\n", type);
                sendInDialog(info);
            }
        } catch (Exception e) {
            throw new SipActionException("Can not send INFO", e);
        }
    }

    private void reInvite(SdpState videoState) throws SipActionException {
        // Only TALK or HOLD allows a re-INVITE; in any other state the call fails before anything
        // is built.
        if (sipCall.state != SoftphoneCallState.TALK && sipCall.state != SoftphoneCallState.HOLD) {
            throw new SipActionException("The call is not established");
        }
        try {
            Request invite = sipCall.dialog.createRequest(Request.INVITE);
            invite.setHeader(sipCall.sipUserAgent.getContactHeader());
            sipCall.setContent(invite, sipCall.sdpStateAudio, videoState, sipCall.sdpStateMessage);
            sendInDialog(invite);
        } catch (Exception e) {
            throw new SipActionException("Can not send re-INVITE", e);
        }
    }

    private void sendInDialog(Request request) throws Exception {
        // The request is completed before the transaction is created, so the transaction sends it
        // in full.
        sipCall.sipUserAgent.addUserAgentHeader(request);
        ClientTransaction transaction = sipCall.sipUserAgent.getSipProvider().getNewClientTransaction(request);
        Logger.logger.sipLog("REQUEST >>> ", ((CSeqHeader) request.getHeader(CSeqHeader.NAME)).getMethod(), request.toString());
        sipCall.dialog.sendRequest(transaction);
    }
}
