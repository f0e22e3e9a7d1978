/*
 * Represents one SIP call that links a SIP user agent, its RTMP client and a MediaSession. The
 * constructor enforces license limits, builds the MediaSession on the configured external address,
 * and adds the call to the agent's call registry. Incoming SIP events are handed to a new request
 * or response processor for each event. User actions such as answer, hold, transfer, DTMF and
 * hangup go to a fresh SipCallActions built around this call. These helpers read and write the
 * package-private fields directly, so the call's fields carry all state between events.
 * toAMFDataObj turns that state into the object sent to the RTMP client.
 */
package com.norvanix.sip.call;

import com.norvanix.context.LogContext;
import com.norvanix.license.LicenseManager;
import com.norvanix.media.MediaSession;
import com.norvanix.media.exception.SdpNegotiationException;
import com.norvanix.sdk.media.SdpState;
import com.norvanix.sdk.rtmp.IRtmpClient;
import com.norvanix.sdk.sip.SipUserAgentConfig;
import com.norvanix.sdk.softphone.Logger;
import com.norvanix.sdk.softphone.SoftphoneCallState;
import com.norvanix.sdk.softphone.exception.LicenseRestictionException;
import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.norvanix.sip.SipUserAgent;
import com.norvanix.sip.call.exception.SipActionException;
import com.norvanix.sip.call.exception.SipProcessException;
import com.norvanix.sip.call.exception.SipResponseProcessException;
import com.wowza.wms.amf.AMFDataObj;

import java.text.ParseException;

import javax.sdp.SessionDescription;
import javax.sip.Dialog;
import javax.sip.DialogTerminatedEvent;
import javax.sip.IOExceptionEvent;
import javax.sip.RequestEvent;
import javax.sip.ResponseEvent;
import javax.sip.ServerTransaction;
import javax.sip.TimeoutEvent;
import javax.sip.TransactionTerminatedEvent;
import javax.sip.header.ContentLengthHeader;
import javax.sip.header.ContentTypeHeader;
import javax.sip.message.Message;
import javax.sip.message.Response;

public class SipCall implements CallSession {
    String id;
    String cost;
    String callee;
    String calleeVisibleName;
    String caller;
    String callerVisibleName;
    /**
     * These defaults hold only for the no-argument constructor, because the five-argument
     * constructor overwrites all three fields. A call built through the two-argument constructor
     * therefore holds null for audio, video and message.
     */
    SdpState sdpStateAudio = SdpState.sendrecv;
    SdpState sdpStateVideo = SdpState.recvonly;
    SdpState sdpStateMessage = null;
    String referTarget;
    SipCall parentCall;
    /**
     * Starts at 100 (Trying); this is a SIP response code, not a SoftphoneCallState.
     */
    int stateNotify = Response.TRYING;
    Boolean isIncomming = true;
    /**
     * Volatile so that a flag set on one thread is seen by others that read it without holding the
     * call's monitor.
     */
    volatile boolean terminated = false;
    SoftphoneCallState state = SoftphoneCallState.RINGING;
    /**
     * Stays -1 until a response code is recorded, and toAMFDataObj reports it as sip_state.
     */
    Integer lastResponseStatusCode = -1;
    MediaSession mediaSession;
    public SipUserAgent sipUserAgent;
    IRtmpClient rtmpClient;
    /**
     * Request processors store the INVITE event and its server transaction here, so that later
     * responses can be sent without the original event.
     */
    RequestEvent originalRequest;
    ServerTransaction inviteServerTransaction;
    Dialog dialog;
    Integer playerVideoWidth;
    Integer playerVideoHeight;
    Integer streamerVideoHeight;
    Integer streamerVideoWidth;




    /**
     * Leaves sipUserAgent, rtmpClient and mediaSession null, which is why writeAudio, writeVideo
     * and getPort check for null.
     */
    public SipCall() {
    }

    public SipCall(String id, SipUserAgent sipUserAgent) throws Exception {
        this(id, sipUserAgent, null, null, null);
    }

    public SipCall(String id, SipUserAgent sipUserAgent, SdpState sdpStateAudio, SdpState sdpStateVideo, SdpState sdpStateMessage) throws Exception {
        this.id = id;
        this.rtmpClient = sipUserAgent.getRtmpClient();
        this.sipUserAgent = sipUserAgent;
        this.cost = "";
        this.sdpStateAudio = sdpStateAudio;
        this.sdpStateVideo = sdpStateVideo;
        this.sdpStateMessage = sdpStateMessage;

        // If the license lacks call control, any call already in the registry blocks a new one, so
        // only one call at a time is allowed.
        if (!LicenseManager.getInstance().isCallControlAllowed() && this.sipUserAgent.getCallRegistry().size() > 0) {
            throw new LicenseRestictionException("MULTICALLS feature is not supported for this license!");
        }

        final int maxLines = LicenseManager.getInstance().getMaxLines();
        final int currentLines = this.sipUserAgent.getCallCount();

        // For example, with a maximum of 2 lines and 2 calls already counted, this check throws
        // and the call is never created.
        if (this.sipUserAgent.getCallCount() >= LicenseManager.getInstance().getMaxLines()) {
            throw new LicenseRestictionException("Max lines limit has been exceed: current: " + currentLines + " maximum for this license: " + maxLines);
        }

        SipUserAgentConfig config = rtmpClient.getSoftphone().getConfig();
        // The SDP this session builds advertises the host address of the external address from the
        // softphone config.
        this.mediaSession = new MediaSession(config.getExternalInetAddress().getHostAddress(), this);
        // Registration comes last, so a call rejected by either license check, or whose
        // MediaSession fails to build, is never added to the registry.
        this.sipUserAgent.getCallRegistry().add(this);
    }


    public void setContent(Message message) {
        // Uses the SDP states this call holds, which can be null if the two-argument constructor
        // was used.
        this.setContent(message, sdpStateAudio, sdpStateVideo, sdpStateMessage);
    }

    public void setContent(Message message, SdpState audioState, SdpState videoState, SdpState messageState) {
        Logger.logger.info(4, "SipCall setContent");
        ContentTypeHeader contentTypeHeader = null;
        ContentLengthHeader contentLengthHeader = null;
        // The SDP offer is built first because its string length sets the Content-Length header.
        SessionDescription sd = mediaSession.createSessionDescription(Boolean.TRUE, audioState, videoState, messageState);

        try {
            contentTypeHeader = sipUserAgent.getMessageFactory().getHeaderFactory().createContentTypeHeader("application", "sdp");
            contentLengthHeader = sipUserAgent.getMessageFactory().getHeaderFactory().createContentLengthHeader(sd.toString().length());
        } catch (Exception e) {
            // Failures are only logged here and below, so callers receive no error when the body
            // or its headers cannot be set.
            Logger.logger.error(e);
        }
        message.setHeader(contentLengthHeader);

        try {
            message.setContent(sd.toString(), contentTypeHeader);
        } catch (ParseException e) {
            Logger.logger.error(e);
        }

    }

    /**
     * Synchronized so that requests on this call are handled one at a time. The same monitor also
     * makes an answer wait until an INVITE has been handled.
     */
    public synchronized void processRequest(RequestEvent requestEvent) throws SipProcessException {
        LogContext.putSipCall(this);
        Logger.logger.info(4, "SipCall processRequest");
        // A new processor is made for each request and keeps no state afterwards; all lasting
        // state goes into this call's fields.
        new SipCallRequestProcessor(this, requestEvent).process();

    }

    @Override
    public void processResponse(ResponseEvent responseEvent) {
        LogContext.putSipCall(this);
        Logger.logger.info(4, "SipCall processResponse");
        // Not synchronized, unlike processRequest. Errors are logged and not thrown, so nothing
        // propagates back to the caller of this event handler.
        final SipResponseProcessor sipResponseProcessor = new SipResponseProcessor(this, responseEvent);
        try {
            sipResponseProcessor.process();
        } catch (SipResponseProcessException sipException) {
            Logger.logger.error("Error during RESPONSE processing", sipException);
        }
    }

    /**
     * This and the next three event handlers only log; none of them changes the call state or
     * terminates the call.
     */
    public void processDialogTerminated(DialogTerminatedEvent dialogTerminatedEvent) {
        LogContext.putSipCall(this);
        Logger.logger.info(4, "SipCall processDialogTerminated " + dialogTerminatedEvent.toString());
    }

    public void processIOException(IOExceptionEvent ioExceptionEvent) {
        LogContext.putSipCall(this);
        Logger.logger.error("SipCall processIOException " + ioExceptionEvent.toString());
    }

    public void processTimeout(TimeoutEvent timeoutEvent) {
        LogContext.putSipCall(this);
        Logger.logger.info(4, "SipCall processTimeout " + timeoutEvent.toString());
    }

    public void processTransactionTerminated(TransactionTerminatedEvent transactionTerminatedEvent) {
        LogContext.putSipCall(this);
        Logger.logger.info(4, "SipCall processTransactionTerminated " + transactionTerminatedEvent.toString());
    }

    // Synchronized with processRequest: an answer given while the INVITE is handled waits for
    // the 180 and so goes out with its To tag.
    @Override
    public synchronized void answer(final Boolean isVideoCall) throws SoftphoneCallException {
        Logger.logger.info(4, "SipCall answer isVideoCall=" + isVideoCall);
        try {
            new SipCallActions(this).answer(isVideoCall);
        } catch (SdpNegotiationException sdpNegotiationException) {
            // An SDP negotiation failure ends the call with hangup, which can throw
            // SoftphoneCallException, instead of reporting that the answer failed.
            this.hangup();
        } catch (SipActionException ex) {
            Logger.logger.error("Can not answer the call", ex);
            throw new SoftphoneCallException("Can not answer the call", ex);
        }
    }

    public void notify(int code, String body) {
        Logger.logger.info(4, "SipCall send notify");
        // Sends a NOTIFY with the given code and body through a new SipCallProcessor.
        new SipCallProcessor(this).sendNotify(code, body);
    }

    @Override
    public void updateCallToVideo() throws com.norvanix.sdk.softphone.exception.SoftphoneCallException {
        Logger.logger.info(4, "SipCall updateCallToVideo");
        try {
            new SipCallActions(this).updateToVideo();
        } catch (SipActionException sipException) {
            throw new SoftphoneCallException("Can not send re-INVITE and update call to video", sipException);
        }

    }

    @Override
    public void hangup() throws com.norvanix.sdk.softphone.exception.SoftphoneCallException {
        Logger.logger.info(4, "SipCall hangup");
        try {
            // Any failure from the BYE path, not only SIP action errors, is wrapped in
            // SoftphoneCallException.
            new SipCallActions(this).hangup();
        } catch (Exception ex) {
            throw new SoftphoneCallException("Can not hangup call", ex);
        } finally {
            // The finally block runs even when the hangup action throws. The call is therefore
            // always terminated and its audio and video streams stopped before the exception
            // reaches the caller.
            new SipCallProcessor(this).terminate();
            rtmpClient.streamAudioStop(id);
            rtmpClient.streamVideoStop(id);
        }
    }

    @Override
    public void transfer(String target) throws com.norvanix.sdk.softphone.exception.SoftphoneCallException {
        Logger.logger.info(4, "SipCall transfer");
        try {
            // Without call control in the license, the transfer is only logged and the method
            // returns normally, so the caller gets no error.
            if (LicenseManager.getInstance().isCallControlAllowed()) {
                new SipCallActions(this).transfer(target);
            } else {
                Logger.logger.info(4, "TRANSFER feature is not supported for this license!");
            }
        } catch (SipActionException sipException) {
            throw new SoftphoneCallException("Can not transfer call", sipException);
        }
    }

    @Override
    public void hold(Boolean isHold) throws com.norvanix.sdk.softphone.exception.SoftphoneCallException {
        Logger.logger.info(4, "SipCall hold");
        try {
            // As with transfer, a license without call control makes hold a logged no-op rather
            // than an error.
            if (LicenseManager.getInstance().isCallControlAllowed()) {
                new SipCallActions(this).hold(isHold);
            } else {
                Logger.logger.info(4, "HOLD feature is not supported for this license!");
            }
        } catch (SipActionException sipException) {
            throw new SoftphoneCallException("Can not send re-INVITE and update call to hold-" + isHold, sipException);
        }
    }

    @Override
    public void sendDtmf(String tone) throws SoftphoneCallException {
        Logger.logger.info(4, "SipCall.sendDtmf() " + tone);
        try {
            if (LicenseManager.getInstance().isDtmfAllowed()) {
                // dtmfMode is a static field of SipCallActions, so this choice applies to every
                // call. When it is "rfc2833", tones go into the media stream; otherwise they go
                // through SIP signalling.
                if ("rfc2833".equals(SipCallActions.dtmfMode)) {
                    mediaSession.sendDtmf(tone);
                } else {
                    new SipCallActions(this).sendDtmf(tone);
                }
            } else {
                // When the license forbids DTMF, the tone is dropped and no exception is thrown.
                Logger.logger.info(4, "DTMF feature is not supported for this license!");
            }

        } catch (Exception ex) {
            throw new SoftphoneCallException("Can not send DTMF", ex);
        }
    }


    @Override
    public void writeAudio(byte[] buffer, int length, long audioTimestamp) {
        // Media written to a call with no MediaSession is silently dropped.
        if (mediaSession == null) return;
        mediaSession.writeAudio(buffer, length, audioTimestamp);
    }

    @Override
    public void writeVideo(byte[] buffer, int length, long videoTimestamp) {
        if (mediaSession == null) return;
        mediaSession.writeVideo(buffer, length, videoTimestamp);
    }

    @Override
    public AMFDataObj toAMFDataObj() {
        Logger.logger.info(4, "SipCall toAMFDataObj");
        AMFDataObj amfDataObj = new AMFDataObj();

        Logger.logger.info(4, "call: id: " + id + " state: " + state + " callee: " + callee + " cost: " + cost + " sip_state: " + lastResponseStatusCode + " caller: " + caller + " calleeVisibleName: " + calleeVisibleName + " callerVisibleName: " + callerVisibleName + " playerVideoHeight: " + playerVideoHeight + " playerVideoWidth: " + playerVideoWidth + " streamerVideoHeight: " + streamerVideoHeight + " streamerVideoWidth: " + streamerVideoWidth);

        amfDataObj.put("id", this.id);
        // state and isIncomming are sent as strings, while sip_state is sent as an int.
        amfDataObj.put("state", state + "");
        amfDataObj.put("sip_state", lastResponseStatusCode.intValue());
        amfDataObj.put("isIncomming", isIncomming + "");

        // Each optional field is omitted from the object when it is null, rather than sent with an
        // empty value.
        if (callee != null) amfDataObj.put("callee", callee);
        if (caller != null) amfDataObj.put("caller", caller);
        if (calleeVisibleName != null) amfDataObj.put("visibleNameCallee", calleeVisibleName);
        if (callerVisibleName != null) amfDataObj.put("visibleNameCaller", callerVisibleName);
        if (this.playerVideoWidth != null) amfDataObj.put("playerVideoWidth", this.playerVideoWidth.intValue());
        if (this.playerVideoHeight != null) amfDataObj.put("playerVideoHeight", this.playerVideoHeight.intValue());
        if (this.streamerVideoWidth != null) amfDataObj.put("streamerVideoWidth", this.streamerVideoWidth.intValue());
        if (this.streamerVideoHeight != null) amfDataObj.put("streamerVideoHeight", this.streamerVideoHeight.intValue());

        // This is always "false", whatever the SDP video state is.
        amfDataObj.put("isVideoCall", "false");
        amfDataObj.put("cost", cost);

        return amfDataObj;
    }

    public String getPort() {
        // Returns the user agent's local port as a string, or the text "undefined port" for a call
        // built with the no-argument constructor.
        return sipUserAgent != null ? sipUserAgent.getLocalPort() + "" : "undefined port";
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public SoftphoneCallState getState() {
        return state;
    }

    @Override
    public boolean isFake() {
        return false;
    }

    public void setState(SoftphoneCallState state) {
        this.state = state;
    }

    public String getCost() {
        return cost;
    }

    public String getCallee() {
        return callee;
    }

    public void setCallee(final String callee) {
        this.callee = callee;
    }

    public String getCalleeVisibleName() {
        return calleeVisibleName;
    }

    public void setCalleeVisibleName(final String calleeVisibleName) {
        this.calleeVisibleName = calleeVisibleName;
    }

    public String getCaller() {
        return caller;
    }

    public void setCaller(final String caller) {
        this.caller = caller;
    }

    public String getCallerVisibleName() {
        return callerVisibleName;
    }

    public void setCallerVisibleName(final String callerVisibleName) {
        this.callerVisibleName = callerVisibleName;
    }

    public void setLastResponseStatusCode(final Integer lastResponseStatusCode) {
        this.lastResponseStatusCode = lastResponseStatusCode;
    }

    public void setIncomming(Boolean isIncomming) {
        this.isIncomming = isIncomming;
    }

    public IRtmpClient getRtmpClient() {
        return rtmpClient;
    }

    public Integer getPlayerVideoWidth() {
        return playerVideoWidth;
    }

    public void setPlayerVideoWidth(Integer playerVideoWidth) {
        this.playerVideoWidth = playerVideoWidth;
    }

    public Integer getPlayerVideoHeight() {
        return playerVideoHeight;
    }

    public void setPlayerVideoHeight(Integer playerVideoHeight) {
        this.playerVideoHeight = playerVideoHeight;
    }

    public Integer getStreamerVideoHeight() {
        return streamerVideoHeight;
    }

    public void setStreamerVideoHeight(Integer streamerVideoHeight) {
        this.streamerVideoHeight = streamerVideoHeight;
    }

    public Integer getStreamerVideoWidth() {
        return streamerVideoWidth;
    }

    public void setStreamerVideoWidth(final Integer streamerVideoWidth) {
        this.streamerVideoWidth = streamerVideoWidth;
    }

    public boolean isTerminated() {
        return terminated;
    }

    public void setTerminated(final boolean terminated) {
        this.terminated = terminated;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    public SipUserAgent getSipUserAgent() {
        return sipUserAgent;
    }

    public SdpState getSdpStateVideo() {
        return sdpStateVideo;
    }

    public SdpState getSdpStateAudio() {
        return sdpStateAudio;
    }
}
