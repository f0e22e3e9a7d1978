package com.norvanix.media.transcoder.audio.resample.speexresampler;

import com.norvanix.media.codec.PcmConverter;

public abstract class AbstractSpeexResampler
{
    protected final int quality = 10;
    protected final int channels = 1;
    protected final int channelId = 0;
    protected float rate;
    protected boolean closed;

    public abstract boolean ready();

    public abstract void process(int number, float[] in, int in_len, float[] out, int out_len);

    public byte[] resample(byte[] out)
    {
        // A ratio of exactly 1 means equal rates, so the bytes pass through without any native
        // work.
        if (rate == 1)
        {
            return out;
        }
        return resample(out, out.length);
    }

    protected boolean isClosed()
    {
        return closed;
    }


    public synchronized byte[] resample(byte[] in, int inlen)
    {
        byte[] ret;

        // A closed or failed-to-open native state returns the input unresampled.
        if (!ready())
        {
            return in;
        }

        float[] inF = PcmConverter.bytesToFloats(in);
        // Output sample count scales with the ratio and is truncated, e.g. 160 samples from 8000
        // to 16000 (ratio 2.0) give 320.
        int outLen = (int) (inF.length * rate);
        float[] outF = new float[outLen];
        process(channelId, inF, inF.length, outF, outF.length);
        ret = PcmConverter.floatsToBytes(outF, outF.length);
        return ret;
    }
}
