/*
 * Seven states; SipCallActions allows a re-INVITE only in TALK and HOLD.
 */
package com.norvanix.sdk.softphone;

/**
 * State of a call as the client sees it.
 */
public enum SoftphoneCallState {
	RING, RINGING, SESSION_PROGRESS, TALK, HOLD, BUSY, FINISH
}
