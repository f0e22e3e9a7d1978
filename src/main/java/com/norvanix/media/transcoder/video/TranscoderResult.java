/*
 * Output of one transcode call: an array of byte buffers plus a timestamp.
 */
package com.norvanix.media.transcoder.video;

public class TranscoderResult
{
    public byte[][] data;
    public long timestamp;
}
