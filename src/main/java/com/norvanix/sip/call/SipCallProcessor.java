/*
 * Builds and sends SIP messages for one call and relays its state to the call's rtmpClient.
 * Responses go either to a given request event or to the call's stored original INVITE and its
 * server transaction. NOTIFY messages carry a sipfrag status for a REFER subscription, and BYE
 * goes out in the call's dialog. terminate tears the call down once, under the call's monitor,
 * then wakes any thread blocked in waitAndTerminate. updateSdpStates turns the remote SDP
 * directions into the local ones and reports hold changes.
 */
package com.norvanix.sip.call;

import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.sip.SipHeader;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.SoftphoneCallState;

import gov.nist.javax.sip.message.SIPResponse;

import java.text.ParseException;

import javax.sip.ClientTransaction;
import javax.sip.InvalidArgumentException;
import javax.sip.RequestEvent;
import javax.sip.ServerTransaction;
import javax.sip.SipException;
import javax.sip.header.CSeqHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.header.EventHeader;
import javax.sip.header.FromHeader;
import javax.sip.header.HeaderFactory;
import javax.sip.header.SubscriptionStateHeader;
import javax.sip.header.ToHeader;
import javax.sip.header.WarningHeader;
import javax.sip.message.Request;
import javax.sip.message.Response;

public class SipCallProcessor {
    /**
     * Shared with subclasses and read by every method, so it must be set before any of them runs;
     * the no-argument constructor leaves it null.
     */
    protected SipCall sipCall;
    /**
     * Monitor used only for the wait/notify handshake between terminate and waitAndTerminate,
     * separate from the call's own monitor.
     */
    private Object termLock = new Object();

    public SipCallProcessor() {
    }

    public SipCallProcessor(SipCall sipCall) {
        this.sipCall = sipCall;
    }

    /**
     * Answers the event's request with the given status code and an empty body, and returns the
     * sent response. If the stack delivered the request without a server transaction, one is
     * created from the request first. A null from the message factory returns null and sends
     * nothing.
     */
    Response sendResponse(int responseType, RequestEvent requestEvent) throws ParseException, InvalidArgumentException, SipException {
        Logger.logger.info(4, "SipCallProcessor sendResponse responseType=" + responseType);
        Logger.logger.info("sipCall: " + sipCall);
        Logger.logger.info("sipCall.sipUserAgent: " + sipCall.sipUserAgent);
        Logger.logger.info("sipCall.sipUserAgent.getSipFactoryHelper(): " + sipCall.sipUserAgent.getMessageFactory());
        Logger.logger.info("sipCall.sipUserAgent.getSipFactoryHelper().getMessageFactory(): " +
                sipCall.sipUserAgent.getMessageFactory().getMessageFactory());
        Response rejectResponse = sipCall.sipUserAgent.getMessageFactory().getMessageFactory()
                .createResponse(responseType, requestEvent.getRequest());

        if (rejectResponse == null) {
            Logger.logger.info(4, "rejectResponse=NULL");
            return null;
        }

        // The response never carries a body, so its Content-Length is always 0.
        rejectResponse.addHeader(sipCall.sipUserAgent.getMessageFactory().getHeaderFactory().createContentLengthHeader(0));
        rejectResponse.addHeader(sipCall.sipUserAgent.getContactHeader());

        // Only a 488 gets a Warning header, with the JAIN SIP incompatible-media-format code.
        if (responseType == Response.NOT_ACCEPTABLE_HERE) {
            rejectResponse.addHeader(sipCall.sipUserAgent.getMessageFactory().getHeaderFactory().createWarningHeader("Norvanix", WarningHeader.INCOMPATIBLE_MEDIA_FORMAT, "No mommon codecs"));
        }

        // A response has no method line, so the log takes the method from its CSeq header.
        Logger.logger.sipLog("RESPONSE >>> ", ((CSeqHeader) rejectResponse.getHeader(CSeqHeader.NAME)).getMethod(), rejectResponse.toString());

        Logger.logger.info("requestEvent.getServerTransaction(): " + requestEvent.getServerTransaction());
        // A request that arrived outside a transaction has no server transaction, so one is
        // created here before the response can be sent.
        if (requestEvent.getServerTransaction() == null) {
            ServerTransaction transaction = sipCall.sipUserAgent.getSipProvider().getNewServerTransaction(requestEvent.getRequest());
            transaction.sendResponse(rejectResponse);
        } else {
            requestEvent.getServerTransaction().sendResponse(rejectResponse);
        }

        return rejectResponse;
    }

    /**
     * Works like sendResponse, but always answers the call's stored INVITE on its stored server
     * transaction. processInviteRequest must have set originalRequest and inviteServerTransaction
     * before this is called.
     */
    Response sendResponseOnInvite(int responseType) throws ParseException, InvalidArgumentException, SipException {
        Logger.logger.info(4, "SipCallProcessor sendResponseOnInvite responseType=" + responseType);
        Response rejectResponse = sipCall.sipUserAgent.getMessageFactory().getMessageFactory()
                .createResponse(responseType, sipCall.originalRequest.getRequest());

        if (rejectResponse == null) {
            Logger.logger.info(4, "rejectResponse=NULL");
            return null;
        }

        rejectResponse.addHeader(sipCall.sipUserAgent.getMessageFactory().getHeaderFactory().createContentLengthHeader(0));
        rejectResponse.addHeader(sipCall.sipUserAgent.getContactHeader());

        if (responseType == Response.NOT_ACCEPTABLE_HERE) {
            rejectResponse.addHeader(sipCall.sipUserAgent.getMessageFactory().getHeaderFactory().createWarningHeader("Norvanix", WarningHeader.INCOMPATIBLE_MEDIA_FORMAT, "No mommon codecs"));
        }

        Logger.logger.sipLog("RESPONSE >>> ", ((CSeqHeader) rejectResponse.getHeader(CSeqHeader.NAME)).getMethod(), rejectResponse.toString());

        sipCall.inviteServerTransaction.sendResponse(rejectResponse);
        return rejectResponse;
    }

    /**
     * Sends an in-dialog NOTIFY for the refer event whose message/sipfrag body is a status line.
     * For example, 100 gives "SIP/2.0 100 Trying", and its Content-Length is set to that string's
     * 18 characters.
     */
    void sendNotify(int stateNotify, String subscriptionState) {
        try {
            Request notifyRequest = sipCall.dialog.createRequest("NOTIFY");
            HeaderFactory mssHeaderFactory = sipCall.sipUserAgent.getMessageFactory().getHeaderFactory();
            notifyRequest.addHeader(sipCall.sipUserAgent.getUserAgentHeader());
            String sipFrag = "SIP/2.0 " + stateNotify + " " + SIPResponse.getReasonPhrase(stateNotify);
            ContentTypeHeader contentTypeHeader = (sipCall.sipUserAgent.getMessageFactory()).getHeaderFactory()
                    .createContentTypeHeader("message", "sipfrag");
            SubscriptionStateHeader subscriptionStateHeader = mssHeaderFactory.createSubscriptionStateHeader(subscriptionState);
            notifyRequest.addHeader(subscriptionStateHeader);
            EventHeader eventHeader = mssHeaderFactory.createEventHeader("refer");
            notifyRequest.addHeader(eventHeader);
            notifyRequest.setHeader(sipCall.sipUserAgent.getMessageFactory().getHeaderFactory().createContentLengthHeader(sipFrag.length()));
            notifyRequest.setContent(sipFrag, contentTypeHeader);
            ClientTransaction notifyTransaction = sipCall.sipUserAgent.getSipProvider().getNewClientTransaction(notifyRequest);
            try {
                sipCall.dialog.sendRequest(notifyTransaction);
                // stateNotify is recorded only after the dialog accepted the request. A
                // SipException is logged and leaves the previous value unchanged.
                sipCall.stateNotify = stateNotify;
            } catch (SipException e) {
                Logger.logger.error(e);
            }
            Logger.logger.sipLog("REQUEST >>> ", notifyRequest.getMethod(), notifyRequest.toString());
        } catch (Throwable e) {
            Logger.logger.error(e);
        }
    }

    /**
     * Sends BYE in the call's dialog on a new client transaction. Errors are logged and swallowed,
     * and the call is not terminated here.
     */
    void sendBye() {
        try {
            Logger.logger.info(4, "SipCallProcessor bye");
            Request byeRequest = sipCall.getDialog().createRequest(Request.BYE);
            byeRequest.addHeader(sipCall.sipUserAgent.getUserAgentHeader());
            ClientTransaction byeTid = sipCall.sipUserAgent.getSipProvider().getNewClientTransaction(byeRequest);
            sipCall.getDialog().sendRequest(byeTid);
            Logger.logger.sipLog("REQUEST >>> ", byeRequest.getMethod(), byeRequest.toString());
        } catch (Throwable e) {
            Logger.logger.error(e);
        }
    }

    /**
     * Sets caller and callee to the user part of a plain "sip:" URI. For example, "sip:1001@host"
     * gives "1001", while "sips:1001@host" or a URI without "@" is kept whole.
     */
    void updateCallerAndCallee(FromHeader fromHeader, ToHeader toHeader) {
        String originalFromSIPAddressString = fromHeader.getAddress().getURI().toString();
        sipCall.setCallerVisibleName(fromHeader.getAddress().getDisplayName());
        int indexOfAt = originalFromSIPAddressString.indexOf("@");
        if (originalFromSIPAddressString.indexOf("sip:") == 0 && -1 != indexOfAt) {
            sipCall.caller = originalFromSIPAddressString.substring(4, indexOfAt);
        } else {
            sipCall.caller = originalFromSIPAddressString;
        }
        String originalToSIPAddressString = toHeader.getAddress().getURI().toString();
        String originalToVisibleName = toHeader.getAddress().getDisplayName();
        // The callee's visible name falls back to the whole To address when there is no display
        // name; the caller's display name is stored even when it is null.
        String calleeVisibleName = (originalToVisibleName != null) ? originalToVisibleName : toHeader.getAddress().toString();
        sipCall.setCalleeVisibleName(calleeVisibleName);
        indexOfAt = originalToSIPAddressString.indexOf("@");
        if (originalToSIPAddressString.indexOf("sip:") == 0 && -1 != indexOfAt) {
            sipCall.callee = originalToSIPAddressString.substring(4, indexOfAt);
        } else {
            sipCall.callee = originalToSIPAddressString;
        }
    }

    /**
     * Calls the rtmpClient callback that matches the current state, passing an empty SipHeader
     * when none is given. The state is read again before each check, so a callback that changes
     * the state can trigger a second callback in the same pass.
     */
    void notifyCall(SipHeader data) {
        Logger.logger.info(4, "SipCallProcessor notifyCall");
        if (data == null) {
            data = new SipHeader();
        }
        if (sipCall.getState().equals(SoftphoneCallState.RING)) {
            sipCall.rtmpClient.ring(sipCall, data);
        }
        if (sipCall.getState().equals(SoftphoneCallState.RINGING)) {
            sipCall.rtmpClient.ringing(sipCall, data);
        }
        if (sipCall.getState().equals(SoftphoneCallState.SESSION_PROGRESS)) {
            sipCall.rtmpClient.sessionProgress(sipCall, data);
        }
        if (sipCall.getState().equals(SoftphoneCallState.TALK)) {
            sipCall.rtmpClient.talk(sipCall, data);
        }
        if (sipCall.getState().equals(SoftphoneCallState.HOLD)) {
            sipCall.rtmpClient.notifyHold(sipCall, data);
        }
        if (sipCall.getState().equals(SoftphoneCallState.BUSY)) {
            sipCall.rtmpClient.busy(sipCall, data);
        }
        if (sipCall.getState().equals(SoftphoneCallState.FINISH)) {
            sipCall.rtmpClient.finish(sipCall, data);
        }
    }

    void notifyRequest(RequestEvent requestEvent) {
        sipCall.rtmpClient.notifyRequest(requestEvent);
    }

    /**
     * The terminated flag, read and set under the call's monitor, makes the teardown run only
     * once: close media, set FINISH, fire the finish callback, remove the call from the registry,
     * then audit. Later calls only log, but still signal termLock.
     */
    public void terminate() {
        Logger.logger.info(4, "SipCallProcessor terminate: sipCall.id=" + sipCall.getId());
        synchronized (sipCall) {
            if (!sipCall.terminated) {
                sipCall.terminated = true;
                sipCall.mediaSession.close();
                sipCall.setState(SoftphoneCallState.FINISH);
                notifyCall(null);
                sipCall.sipUserAgent.getCallRegistry().remove(sipCall.getId());
                sipCall.sipUserAgent.auditStack();
            } else {
                Logger.logger.info(4, "SipCallProcessor terminate: call already terminated sipCall.id=" + sipCall.getId());
            }
        }

        // wakes up a pending waitAndTerminate
        synchronized (termLock) {
            Logger.logger.info("Teriminate notify");
            // notify wakes at most one waiter. If no thread is waiting yet, the signal is lost,
            // and a later waitAndTerminate sleeps its full 500 ms.
            termLock.notify();
        }
    }

    /**
     * Gives another thread up to 500 ms to terminate the call, then calls terminate itself. That
     * call only logs if the teardown already happened. An interrupt is printed and does not stop
     * termination.
     */
    public void waitAndTerminate() {

        Logger.logger.info("Terminate CANCEL");
        try {
            synchronized (termLock) {
                termLock.wait(500);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        terminate();
    }

    /**
     * Mirrors the remote directions into the local ones: remote sendonly becomes recvonly,
     * recvonly becomes sendonly, and sendrecv and inactive stay the same. An unknown or null
     * remote audio direction keeps the old local audio state and fires no hold callback.
     */
    protected void updateSdpStates() {
        SdpState sdpStateAudio = sipCall.sdpStateAudio;
        SdpState sdpStateVideo = null;
        if (SdpState.sendonly.equals(sipCall.mediaSession.remoteSdpStateAudio)) {
            sdpStateAudio = SdpState.recvonly;
            // The hold flag is true when the remote side will not send to us (recvonly or
            // inactive), and false when it does send.
            sipCall.rtmpClient.callbackHold(sipCall, false);
        } else if (SdpState.recvonly.equals(sipCall.mediaSession.remoteSdpStateAudio)) {
            sdpStateAudio = SdpState.sendonly;
            sipCall.rtmpClient.callbackHold(sipCall, true);
        } else if (SdpState.sendrecv.equals(sipCall.mediaSession.remoteSdpStateAudio)) {
            sdpStateAudio = SdpState.sendrecv;
            sipCall.rtmpClient.callbackHold(sipCall, false);
        } else if (SdpState.inactive.equals(sipCall.mediaSession.remoteSdpStateAudio)) {
            sdpStateAudio = SdpState.inactive;
            sipCall.rtmpClient.callbackHold(sipCall, true);
        }

        if (SdpState.sendonly.equals(sipCall.mediaSession.remoteSdpStateVideo)) {
            sdpStateVideo = SdpState.recvonly;
        } else if (SdpState.recvonly.equals(sipCall.mediaSession.remoteSdpStateVideo)) {
            sdpStateVideo = SdpState.sendonly;
        } else if (SdpState.inactive.equals(sipCall.mediaSession.remoteSdpStateVideo)) {
            sdpStateVideo = SdpState.inactive;
        } else if (SdpState.sendrecv.equals(sipCall.mediaSession.remoteSdpStateVideo)) {
            sdpStateVideo = SdpState.sendrecv;
        }

        sipCall.sdpStateAudio = sdpStateAudio;

        // A null or unknown remote video direction leaves sdpStateVideo unchanged.
        if (sdpStateVideo != null) {
            sipCall.sdpStateVideo = sdpStateVideo;
        }
    }

}
