/*
 * Shared Java side of the Speex resamplers. It converts bytes to floats and sizes the output by
 * the rate ratio. The subclass's native process then fills the output, which is converted back to
 * bytes. Subclasses set ratio and closed and report readiness through ready().
 */
package com.norvanix.media.transcoder.audio.resample.speexresampler;

import com.norvanix.media.codec.PcmConverter;

public abstract class AbstractSpeexResampler
{
    protected final int quality = 10;
    protected final int channels = 1;
    protected final int channelId = 0;
    protected float ratio;
    protected boolean closed;

    public abstract boolean ready();

    public abstract void process(int channelId, float[] in, int in_len, float[] out, int out_len);

    public byte[] resample(byte[] in)
    {
        // Equal rates skip conversion and hand back the very same array.
        if (ratio == 1)
        {
            return in;
        }
        return resample(in, in.length);
    }

    protected boolean isClosed()
    {
        return closed;
    }


    public synchronized byte[] resample(byte[] in, int inlen)
    {
        // A closed or unopened resampler passes its input through unchanged.
        if (!ready())
        {
            return in;
        }

        float[] inF = PcmConverter.bytesToFloats(in);
        // Output length is the input sample count times ratio, truncated: 320 samples at 0.5 give
        // 160, and 3 samples at 0.5 give 1.
        int outLen = (int) (inF.length * ratio);
        float[] outF = new float[outLen];
        process(channelId, inF, inF.length, outF, outF.length);
        return PcmConverter.floatsToBytes(outF, outF.length);
    }
}
