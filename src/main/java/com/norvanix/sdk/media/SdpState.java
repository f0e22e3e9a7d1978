/*
 * The constant names match the SDP direction tokens, so name() yields the attribute text.
 */
package com.norvanix.sdk.media;

/**
 * Direction attribute of an SDP media line.
 */
public enum SdpState {
	sendrecv, sendonly, recvonly, inactive
}
