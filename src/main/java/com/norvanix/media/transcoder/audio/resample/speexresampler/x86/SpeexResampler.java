/*
 * Binds the Speex resampler to its native library with an int state handle. The constructor opens
 * a mono, quality-10 state and records the rate ratio. process forwards each buffer with that
 * handle. close frees the handle once and zeroes it, so ready() turns false and resample passes
 * data through.
 */
package com.norvanix.media.transcoder.audio.resample.speexresampler.x86;

import com.norvanix.media.transcoder.audio.resample.Resampler;
import com.norvanix.media.transcoder.audio.resample.speexresampler.AbstractSpeexResampler;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;

public class SpeexResampler extends AbstractSpeexResampler implements Resampler
{
    private int resamplerState;

    static
    {
        // Load errors are only logged, so a missing library shows up later as an
        // UnsatisfiedLinkError on the first native call.
        try
        {
            String fileName = Config.WOWZA_HOME + "/lib" + "/libSpeexResamplerNative" + Config.getExtension();
            System.load(fileName);
            Logger.logger.info(4, "Loading library: " + fileName);
        }
        catch (Throwable e)
        {
            Logger.logger.error(e);
        }
    }


    public SpeexResampler(int samplerate, int rate)
    {
        super();
        this.resamplerState = open(channels, samplerate, rate, quality);
        // Ratio is output rate over input rate, e.g. 8000 to 16000 gives 2.0, which the base class
        // uses to size each output buffer.
        this.ratio = (float) rate / samplerate;
    }

    public void process(int channelId, float[] in, int inlen, float[] out, int olen)
    {
        SpeexResampler.this.process(resamplerState, channelId, in, inlen, out, olen);
    }

    public synchronized void close()
    {
        Logger.logger.info(4, "Close resampler: " + resamplerState);
        // The closed flag means repeated close calls, including the one from finalize, free the
        // native state at most once.
        if (closed) return;
        closed = true;
        close(resamplerState);
        resamplerState = 0;
    }

    @Override
    public boolean ready()
    {
        return !closed && (resamplerState != 0);
    }

    public native int open(int channels, int sampleRate, int rate, int quality);

    public native void close(int state);

    public native void process(int state, int channelId, float[] in, int inlen, float[] out, int olen);

    @Override
    protected void finalize() throws Throwable
    {
        Logger.logger.info("Finalize resampler");
        close();
        super.finalize();
    }
}
