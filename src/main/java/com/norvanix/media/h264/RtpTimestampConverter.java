package com.norvanix.media.h264;

/**
 * Held by H264Depacketizer; it has no members, as timecodes are made by ByteChunk.toTimecode.
 */
public class RtpTimestampConverter {
}
