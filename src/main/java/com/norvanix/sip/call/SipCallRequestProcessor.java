/*
 * Handles one incoming request for a call, picking the work by SIP method. A first INVITE stores
 * the request and its server transaction, applies the SDP offer, reports the call and sends 180
 * Ringing. An INVITE on a confirmed dialog is answered with 200 and mirrored SDP. ACK settles the
 * call into TALK or HOLD. BYE and CANCEL are answered and then always terminate the call. REFER
 * and NOTIFY run a call transfer, and INFO is forwarded. Failures come out wrapped in
 * SipProcessException.
 */
package com.norvanix.sip.call;

import javax.sdp.SdpException;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.sip.SipHeader;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.exception.SipProcessException;

import gov.nist.javax.sip.Utils;
import gov.nist.javax.sip.header.ExtensionHeaderImpl;
import gov.nist.javax.sip.header.To;

import java.text.ParseException;

import javax.sip.DialogState;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.SipException;
import javax.sip.header.CSeqHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.Header;
import javax.sip.header.ReferToHeader;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipCallRequestProcessor extends SipCallProcessor {

    /**
     * The single request this instance handles; a new processor is built for each event.
     */
    protected RequestEvent requestEvent;

    public SipCallRequestProcessor(SipCall sipCall, RequestEvent requestEvent){
        this.sipCall = sipCall;
        this.requestEvent = requestEvent;
    }

    public void process() throws SipProcessException {
        Logger.logger.info(4, "SipCallRequestProcessor process " + requestEvent.getRequest().getMethod());
        // The dialog is stored before dispatch so later getDialog calls see this event's dialog.
        // An initial INVITE may have none, which the INVITE path checks for.
        sipCall.setDialog(requestEvent.getDialog());
        if (Request.INVITE.equals(requestEvent.getRequest().getMethod())){
            processInviteRequest();
        } else {
            processNonInviteRequest();
        }
    }

    /**
     * Methods other than ACK, BYE, CANCEL, REFER, NOTIFY and INFO get no response and no action.
     */
    private void processNonInviteRequest() throws SipProcessException {
        Logger.logger.info(4, "SipCallRequestProcessor processNonInviteRequest");

        if (Request.ACK.equals(requestEvent.getRequest().getMethod())){
            processAskRequest();
        } else if (Request.BYE.equals(requestEvent.getRequest().getMethod())){
            try {
                sendOkResponseOnBye();
            } catch (Exception e) {
                throw new SipProcessException("Can not send OK RESPONSE on BYE", e);
            } finally {
                // terminate runs in finally, so the call is torn down even when the 200 fails, and
                // the wrapped exception is thrown after that.
                terminate();
            }
        } else if (Request.CANCEL.equals(requestEvent.getRequest().getMethod())){
            try {
                sendOkResponseOnCancel();
            } catch (Exception e) {
                throw new SipProcessException("Can not send OK RESPONSE on CANCEL", e);
            } finally {
                terminate();
            }
        } else if (Request.REFER.equals(requestEvent.getRequest().getMethod())) {
            try {
                ReferToHeader referToHeader = (ReferToHeader) this.requestEvent.getRequest()
                        .getHeader("Refer-To");
                // The full Refer-To URI string is passed as the target of the new call. A missing
                // Refer-To header fails here and is wrapped below.
                sipCall.referTarget = referToHeader.getAddress().getURI().toString();
                // A transfer is accepted only on an established call (TALK or HOLD). In that case
                // 202 Accepted is followed by a NOTIFY carrying a 100 Trying sipfrag with an
                // active subscription, then by a call to the target, whose progress the peer
                // learns by NOTIFY. In any other state the answer is 406 Not Acceptable.
                if (sipCall.state == SoftphoneCallState.TALK || sipCall.state == SoftphoneCallState.HOLD) {
                    sendResponse(Response.ACCEPTED, this.requestEvent);
                    sendNotify(Response.TRYING, SubscriptionStateHeader.ACTIVE);
                    ((SipCall) sipCall.sipUserAgent.makeCall(null, sipCall.referTarget, null, false, null)).parentCall = sipCall;
                } else {
                    sendResponse(Response.NOT_ACCEPTABLE, this.requestEvent);
                }
            } catch (Exception e) {
                throw new SipProcessException("Can not send process REFER request", e);
            }
        } else if(Request.NOTIFY.equals(requestEvent.getRequest().getMethod())){
            try {
                // The 200 goes out before the body is looked at, and the raw body is decoded with
                // the platform default charset.
                sendResponse(Response.OK, this.requestEvent);
                processNotifyRequest((SubscriptionStateHeader)
                        this.requestEvent.getRequest().getHeader(SubscriptionStateHeader.NAME),
                        new String(this.requestEvent.getRequest().getRawContent()));
            } catch (Exception e) {
                throw new SipProcessException("Can not send OK RESPONSE on NOTIFY", e);
            }
        } else if (Request.INFO.equals(requestEvent.getRequest().getMethod())) {
            try {
                // The request reaches the rtmpClient before the 200. Unlike the other methods, a
                // failure here is only logged and not thrown.
                notifyRequest(this.requestEvent);
                sendResponse(Response.OK, this.requestEvent);
            } catch (Exception e) {
                Logger.logger.error("Can not send OK response on INFO request", e);
            }
        }
    }

    /**
     * Acts only on an ACK in a CONFIRMED dialog. An ACK with a body applies it as an SDP answer
     * (flag true) and mirrors the directions, but a bad SDP returns without changing state. The
     * state field is then assigned directly, TALK if audio is sendrecv and HOLD otherwise, and the
     * call is reported.
     */
    private void processAskRequest() {
        DialogState dialogState = sipCall.getDialog().getState();
        Logger.logger.info(4, "SipCallRequestProcessor processAskRequest check if dialog confirmed");
        if (DialogState.CONFIRMED.equals(dialogState)) {
            Logger.logger.info("processAskRequest for CONFIRMED dialog");
            byte[] data = requestEvent.getRequest().getRawContent();
            if (data != null) {
                Logger.logger.info("processAskRequest SDP is null. Negotiation OK - ACK");
                String remoteSdp = new String(data);
                try {
                    sipCall.mediaSession.applyRemoteSdp(remoteSdp, true);
                } catch (Exception e) {
                    Logger.logger.error("processAskRequest Can not create listRemoteCodecs", e);
                    return;
                }
                updateSdpStates();
            }
            // sdpStateAudio must be non-null here, even when the ACK had no body.
            if (sipCall.sdpStateAudio.equals(SdpState.sendrecv)) {
                sipCall.state = SoftphoneCallState.TALK;
            } else {
                sipCall.state = SoftphoneCallState.HOLD;
            }
            notifyCall(new SipHeader(requestEvent.getRequest()));
        }
    }

    /**
     * A deactivated or terminated subscription ends the transfer. A body such as "SIP/2.0 200 OK"
     * sends BYE on this call, while any other body, such as "SIP/2.0 486 Busy Here", resumes the
     * call if it is held. The substring test matches "200" anywhere in the body.
     */
    private void processNotifyRequest(SubscriptionStateHeader sstate, String body) throws SipProcessException {
        String subcriptionState = sstate.getState();
        Logger.logger.info(4, "SipCallRequestProcessor processNotifyRequest - subcriptionState - " + subcriptionState);
        if (subcriptionState.equalsIgnoreCase(SubscriptionStateHeader.DEACTIVATED) ||
                subcriptionState.equalsIgnoreCase(SubscriptionStateHeader.TERMINATED)) {
            // a final sipfrag with 200 means the transfer succeeded
            if (body.contains("200")) {
                sendBye();
            } else {
                try {
                    if (sipCall.state.equals(SoftphoneCallState.HOLD)) {
                        sipCall.hold(false);
                    }
                } catch (SoftphoneCallException e) {
                    Logger.logger.error("Can not hold call on notify request", e);
                }
            }
        } else if (subcriptionState.equals(SubscriptionStateHeader.ACTIVE)) {
        }
    }

    /**
     * Stores the request and its server transaction, which the 488, 487 and 200 answers depend on
     * later. Caller, callee and the remote SDP are set only when the INVITE has a body. A rejected
     * SDP (SdpException) sends 488 and terminates the call, while other errors are wrapped.
     */
    private void processInviteRequest() throws SipProcessException {
        Logger.logger.info(4, "SipCallRequestProcessor processInviteRequest");
        this.sipCall.originalRequest = this.requestEvent;
        if (requestEvent.getServerTransaction() == null) {
            try {
                sipCall.inviteServerTransaction = sipCall.getSipUserAgent().getSipProvider()
                        .getNewServerTransaction(requestEvent.getRequest());
            } catch (Exception e) {
                throw new SipProcessException("Can not create new server transaction", e);
            }
        } else {
            sipCall.inviteServerTransaction = requestEvent.getServerTransaction();
        }
        byte[] data = sipCall.originalRequest.getRequest().getRawContent();
        if (data != null) {
            String remoteSdp = new String(data);
            updateCallerAndCallee(
                    (FromHeader) this.requestEvent.getRequest().getHeader(FromHeader.NAME),
                    (ToHeader) this.requestEvent.getRequest().getHeader(ToHeader.NAME));
            try {
                sipCall.mediaSession.applyRemoteSdp(remoteSdp, false);
            } catch (SdpException sdpException) {
                try {
                    sendNotAcceptableHere();
                } catch (Exception e) {
                    throw new SipProcessException("Can not send NOT_ACCEPTABLE_HERE RESPONSE", e);
                } finally {
                    terminate();
                }
                return;
            } catch (Exception e) {
                throw new SipProcessException("Can not initialize media session by remote SDP", e);
            }
        }
        if (sipCall.getDialog() != null) {
            Logger.logger.info(4, "STATE ------------- " + sipCall.getDialog().getState());
        }
        // A confirmed dialog means a re-INVITE inside an existing call; for a first INVITE the
        // dialog is null or not yet confirmed.
        boolean dialogConfirmed = (sipCall.getDialog() != null && DialogState.CONFIRMED.equals(sipCall.getDialog().getState()));
        Logger.logger.info(4, "SipCallRequestProcessor process dialogConfirmed=" + dialogConfirmed);
        if (dialogConfirmed) {
            try {
                if (data != null) {
                    sendOkResponseOnInvite();
                } else {
                    // A re-INVITE without SDP is answered with a body built by setContent from the
                    // call's own state, which acts as our offer.
                    sendOkResponseOnReInviteWithoutSdp();
                }
            } catch (Exception e) {
                throw new SipProcessException("Can not send OK RESPONSE on INVITE", e);
            }
        } else {
            try {
                // For a new call, the balance is reported, then the incoming call, then the stream
                // start, and the 180 is sent last.
                updateBalanceAndCost();
                sipCall.rtmpClient.incommingCall(sipCall);
                sipCall.rtmpClient.streamStart(sipCall.getId());
                sendRingingResponse();
            } catch (Exception e) {
                throw new SipProcessException("Can not send 180 RINGING RESPONSE on INVITE", e);
            }
        }
    }

    /**
     * Answers CANCEL with 200 on its own transaction, waits 100 ms, then sends 487 for the
     * original INVITE on the stored INVITE transaction. Both responses take their To tag from the
     * dialog's local tag, so sipCall.dialog must be set.
     */
    private void sendOkResponseOnCancel() throws ParseException, InvalidArgumentException, InterruptedException, SipException {
        Logger.logger.info(4, "SipCallRequestProcessor sendOkResponseOnCancel");
        Response okResponse = sipCall.sipUserAgent.getMessageFactory().getMessageFactory()
                .createResponse(Response.OK, requestEvent.getRequest());
        To to = (To) okResponse.getHeader(To.NAME);
        to.setTag(sipCall.dialog.getLocalTag());
        okResponse.setHeader(to);
        Logger.logger.sipLog("RESPONSE >>>", requestEvent.getRequest().getMethod(), okResponse.toString());
        requestEvent.getServerTransaction().sendResponse(okResponse);
        Thread.sleep(100);
        Response terminatedResponse = sipCall.sipUserAgent.getMessageFactory().getMessageFactory().createResponse(Response.REQUEST_TERMINATED,
                sipCall.originalRequest.getRequest());
        to = (To) terminatedResponse.getHeader(To.NAME);
        to.setTag(sipCall.dialog.getLocalTag());
        terminatedResponse.setHeader(to);
        Logger.logger.sipLog("RESPONSE >>>", sipCall.originalRequest.getRequest().getMethod(), terminatedResponse.toString());
        sipCall.inviteServerTransaction.sendResponse(terminatedResponse);
    }

    /**
     * Sends the user agent's response for the BYE on the event's own server transaction, which
     * must exist, because no transaction is created here.
     */
    private void sendOkResponseOnBye() throws ParseException, InvalidArgumentException, SipException {
        Logger.logger.info(4, "SipCallRequestProcessor sendOkResponseOnBye");
        Response okResponse = sipCall.sipUserAgent.createResponse(requestEvent);
        okResponse.addHeader(sipCall.sipUserAgent.getContactHeader());
        Logger.logger.sipLog("RESPONSE >>> ", ((CSeqHeader) okResponse.getHeader(CSeqHeader.NAME)).getMethod(), okResponse.toString());
        requestEvent.getServerTransaction().sendResponse(okResponse);
    }

    /**
     * setContent is called without explicit directions, so the call chooses the SDP body of the
     * answer.
     */
    private void sendOkResponseOnReInviteWithoutSdp() throws ParseException, InvalidArgumentException, SipException {
        Logger.logger.info(4, "SipCallRequestProcessor sendOkResponseOnReInviteWithoutSdp");
        Response customResponse = sipCall.sipUserAgent.createResponse(this.requestEvent);
        customResponse.addHeader(sipCall.sipUserAgent.getContactHeader());
        sipCall.setContent(customResponse);
        Logger.logger.sipLog("RESPONSE >>> ", ((CSeqHeader) customResponse.getHeader(CSeqHeader.NAME)).getMethod(), customResponse.toString());
        sipCall.inviteServerTransaction.sendResponse(customResponse);
    }

    /**
     * Audio starts at sendrecv, and a remote sendrecv or null direction meets a locally inactive
     * audio with sendonly. Video changes only if the remote offered a direction. For example,
     * remote audio sendonly and remote video sendrecv, with local video recvonly and local audio
     * sendrecv, answers audio recvonly and video sendrecv.
     */
    private void sendOkResponseOnInvite() throws ParseException, InvalidArgumentException, SipException {
        Logger.logger.info(4, "SipCallRequestProcessor sendOkResponseOnInvite");
        Response customResponse = sipCall.sipUserAgent.createResponse(this.requestEvent);
        customResponse.addHeader(sipCall.sipUserAgent.getContactHeader());
        // answer each media with the direction mirrored from the remote offer
        SdpState videoState = sipCall.sdpStateVideo;
        SdpState audioState = SdpState.sendrecv;
        if (SdpState.sendonly.equals(sipCall.mediaSession.remoteSdpStateAudio)) {
            audioState = SdpState.recvonly;
        } else if (SdpState.recvonly.equals(sipCall.mediaSession.remoteSdpStateAudio)) {
            audioState = SdpState.sendonly;
        } else if (SdpState.inactive.equals(sipCall.mediaSession.remoteSdpStateAudio)) {
            audioState = SdpState.inactive;
        } else if (SdpState.inactive.equals(sipCall.sdpStateAudio))
            audioState = SdpState.sendonly;

        if (sipCall.mediaSession.remoteSdpStateVideo != null) {
            if (SdpState.sendonly.equals(sipCall.mediaSession.remoteSdpStateVideo)) {
                videoState = SdpState.recvonly;
            } else if (SdpState.recvonly.equals(sipCall.mediaSession.remoteSdpStateVideo)) {
                videoState = SdpState.sendonly;
            } else if (SdpState.inactive.equals(sipCall.mediaSession.remoteSdpStateVideo)) {
                videoState = SdpState.inactive;
            } else if (SdpState.inactive.equals(sipCall.sdpStateVideo) || SdpState.recvonly.equals(sipCall.sdpStateVideo)) {
                // Turning video from inactive or recvonly to sendrecv depends on the audio state
                // held before this answer: sendrecv or recvonly audio gives video sendrecv, and
                // anything else gives sendonly.
                if (SdpState.sendrecv.equals(sipCall.sdpStateAudio) || SdpState.recvonly.equals(sipCall.sdpStateAudio)) {
                    videoState = SdpState.sendrecv;
                } else {
                    videoState = SdpState.sendonly;
                }
            } else {
                videoState = SdpState.sendrecv;
            }
        }

        sipCall.setContent(customResponse, audioState, videoState, sipCall.sdpStateMessage);
        Logger.logger.sipLog("RESPONSE >>> ", ((CSeqHeader) customResponse.getHeader(CSeqHeader.NAME)).getMethod(), customResponse.toString());
        sipCall.inviteServerTransaction.sendResponse(customResponse);
        // The new directions are stored only after the response was sent, so a failed send leaves
        // the old states in place.
        sipCall.sdpStateAudio = audioState;
        // A video answered as inactive is stored as recvonly, not as inactive.
        if (SdpState.inactive.equals(videoState)) {
            sipCall.sdpStateVideo = SdpState.recvonly;
        } else {
            sipCall.sdpStateVideo = videoState;
        }
    }

    /**
     * Sends 180 with an empty body and a freshly generated To tag, then takes the dialog from the
     * INVITE transaction, sets RING and fires the ring callback. A null requestEvent returns
     * without doing anything.
     */
    private void sendRingingResponse() throws ParseException, InvalidArgumentException, SipException {
        Logger.logger.info(4, "SipCallRequestProcessor sendRingingResponse");
        if (requestEvent == null)
            return;

        Response ringing = sipCall.sipUserAgent.getMessageFactory().getMessageFactory()
                .createResponse(Response.RINGING, requestEvent.getRequest());

        ringing.addHeader(sipCall.sipUserAgent.getMessageFactory().getHeaderFactory().createContentLengthHeader(0));
        ringing.addHeader(sipCall.sipUserAgent.getContactHeader());

        ToHeader to = (ToHeader) requestEvent.getRequest().getHeader(To.NAME);
        // The tag is set on the request's own To header object, and that same object is then
        // placed into the response.
        to.setTag(Utils.getInstance().generateTag());
        ringing.setHeader(to);
        Logger.logger.info(4, "SipCallRequestProcessor sendRingingResponse toHeader tag: " + to.getTag());

        Logger.logger.sipLog("RESPONSE >>> ", ((CSeqHeader) ringing.getHeader(CSeqHeader.NAME)).getMethod(), ringing.toString());

        sipCall.inviteServerTransaction.sendResponse(ringing);

        sipCall.setDialog(sipCall.inviteServerTransaction.getDialog());

        sipCall.setState(SoftphoneCallState.RING);

        notifyCall(new SipHeader(requestEvent.getRequest(), ringing));
    }

    /**
     * The balance defaults to "0" when the header is missing, and cost is changed only when its
     * header is present. Both values are read as NIST extension headers.
     */
    private void updateBalanceAndCost() {
        Logger.logger.info(4, "SipCallRequestProcessor updateBalanceAndCost");
        Header balanceHeader = requestEvent.getRequest().getHeader(SipUserAgent.BALANCE_HEADER);
        Header costHeader = requestEvent.getRequest().getHeader(SipUserAgent.COST_HEADER);
        String balanceHeaderValue = "0";
        if (balanceHeader == null) {
            balanceHeader = requestEvent.getRequest().getHeader(SipUserAgent.BALANCE_HEADER);
        }
        if (balanceHeader != null) {
            balanceHeaderValue = ((ExtensionHeaderImpl) balanceHeader).getHeaderValue();
        }
        if (costHeader != null) {
            sipCall.cost = ((ExtensionHeaderImpl) costHeader).getHeaderValue();
        }
        sipCall.rtmpClient.notifyBalance(balanceHeaderValue, new SipHeader(requestEvent.getRequest()));
        notifyCall(new SipHeader(requestEvent.getRequest()));
    }

    /**
     * Rejects the stored INVITE with 488, which sendResponseOnInvite gives an incompatible-media
     * Warning.
     */
    private void sendNotAcceptableHere() throws InvalidArgumentException, ParseException, SipException {
        Logger.logger.info(4, "SipCallRequestProcessor sendNotAcceptableHere");
        sendResponseOnInvite(Response.NOT_ACCEPTABLE_HERE);
    }

    private void sendBusyResponse() throws InvalidArgumentException, ParseException, SipException {
        Logger.logger.info(4, "SipCallRequestProcessor busy");
        sendResponseOnInvite(Response.BUSY_HERE);
    }

}
