/*
 * Binding to the libtranscoder native library that stores the codec as an int handle. A codec is
 * opened in the constructor only when the config needs transcoding. setVideoResolutions,
 * setExtraData and transcode then pass that handle to the matching native methods. Each of them is
 * synchronized and throws TranscoderException whenever the codec is not open. terminate releases
 * the native codec for the stored handle.
 */
package com.norvanix.media.transcoder.video.libavcodec.x86;

import com.norvanix.media.codec.PacketFlagSource;
import com.norvanix.media.transcoder.video.exception.TranscoderException;
import com.norvanix.media.transcoder.video.TranscoderConfig;
import com.norvanix.media.transcoder.video.TranscoderResult;
import com.norvanix.media.transcoder.video.libavcodec.AbstractVideoTranscoder;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;

public class VideoTranscoder extends AbstractVideoTranscoder implements PacketFlagSource
{
    /**
     * Native handle returned by open; it stays 0 for a pass-through config.
     */
    private int transcoder;

    static
    {
        try
        {
            // A load failure is only logged, so the first native call later fails with
            // UnsatisfiedLinkError.
            String fileName = Config.WOWZA_HOME + "/lib" + "/libtranscoder" + Config.getExtension();
            System.load(fileName);
            Logger.logger.info(4, "Loading library: " + fileName);
        }
        catch (Throwable e)
        {
            Logger.logger.error(e);
        }
    }


    public VideoTranscoder(TranscoderConfig transcoderConfig)
    {
        super(transcoderConfig);
        // A pass-through config skips open, so opened stays false.
        if (needTranscoding)
        {
            transcoder = open(transcoderConfig);
            opened = true;
            Logger.logger.info(4, "Init transcoder: " + transcoderConfig + " -> " + transcoder + " needTranscoding " + needTranscoding);
        }
    }

    public synchronized void setVideoResolutions(int width, int height) throws TranscoderException
    {
        if (!opened)
        {
            throw new TranscoderException();
        }
        VideoTranscoder.this.setVideoResolutions(transcoder, width, height);
    }

    public synchronized void setExtraData(byte[] extra) throws TranscoderException
    {
        if (!opened)
        {
            throw new TranscoderException();
        }
        VideoTranscoder.this.setExtraData(transcoder, extra);
    }

    /**
     * Unlike the long-handle build, this method leaves gotNewPacket untouched.
     */
    public synchronized TranscoderResult transcode(byte[] data, long timestamp) throws TranscoderException
    {

        // A pass-through transcoder is never opened, so it throws here just as a closed one does.
        if (!opened)
        {
            throw new TranscoderException();
        }
        if (!needTranscoding)
        {
            return new TranscoderResult();
        }
        // The timestamp is narrowed to int, keeping only its low 32 bits, e.g. 4294967296 becomes
        // 0.
        return transcode(transcoder, data, (int) timestamp);
    }

    public long getId()
    {
        return transcoder;
    }

    public synchronized native int open(TranscoderConfig transcoderConfig);

    public native void close(int transcoder);

    public native TranscoderResult transcode(int transcoder, byte[] data, int timestamp);

    public native void setExtraData(int transcoder, byte[] extra);

    public native void setVideoResolutions(int transcoder, int width, int height);

    @Override
    protected void finalize() throws Throwable
    {
        Logger.logger.info("Finalize video transcoder");
        // close starts the terminator thread only while a codec is open, so finalizing a closed or
        // pass-through transcoder does no native work.
        close();
        super.finalize();
    }

    public void terminate()
    {
        // Releases the native codec for the stored handle; it does not check or change opened.
        VideoTranscoder.this.close(transcoder);
    }
}
