/*
 * Contract for a video transcoder: set resolution and codec extra data, transcode timestamped
 * frames, and report its config, id and whether conversion is needed, then close.
 */
package com.norvanix.media.transcoder.video;

import com.norvanix.media.transcoder.video.exception.TranscoderException;

public interface Transcoder
{
    public void setVideoResolutions(int width, int height) throws TranscoderException;

    public void setExtraData(byte[] extra) throws TranscoderException;

    public TranscoderResult transcode(byte[] data, long timestamp) throws TranscoderException;

    public void close();

    public TranscoderConfig getTranscoderConfig();

    public long getId();

    public boolean needTranscoding();
}
