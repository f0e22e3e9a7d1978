/*
 * Actions a client can take on one call, plus feeding it media and converting it to an AMF object.
 * Action failures are reported as SoftphoneCallException.
 */
package com.norvanix.sdk.softphone;

import com.norvanix.sdk.softphone.exception.SoftphoneCallException;
import com.wowza.wms.amf.AMFDataObj;

/**
 * A call as the client drives it.
 */
public interface ISoftphoneCall {

	String getId();

	SoftphoneCallState getState();

	/**
	 * True for the stand-in returned for an unknown Call-ID.
	 */
	boolean isFake();

	void answer(Boolean isVideoCall) throws SoftphoneCallException;

	void hangup() throws SoftphoneCallException;

	void transfer(String target) throws SoftphoneCallException;

	void hold(Boolean isHold) throws SoftphoneCallException;

	void sendDtmf(String tone) throws SoftphoneCallException;

	void updateCallToVideo() throws SoftphoneCallException;

	/**
	 * Only the first length bytes of buffer are meaningful.
	 */
	void writeAudio(byte[] buffer, int length, long audioTimestamp);

	void writeVideo(byte[] buffer, int length, long videoTimestamp);

	AMFDataObj toAMFDataObj();
}
