package com.norvanix.sdk.media;

/**
 * RTP payload types.
 */
public interface IPayloadType {

	/**
	 * The payload types that RFC 3551 assigns statically (audio 0-18, video 25-34).
	 */
	int[] STATIC_RTP_PAYLOAD_TYPES = { 0, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18,
			25, 26, 28, 31, 32, 33, 34 };
}
