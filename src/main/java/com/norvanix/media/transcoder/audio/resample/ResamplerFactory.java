/*
 * Picks the native Speex resampler build that matches the reported OS architecture and returns it
 * as a Resampler.
 */
package com.norvanix.media.transcoder.audio.resample;

import com.norvanix.media.transcoder.audio.resample.speexresampler.x8664.SpeexResampler;
import com.norvanix.sdk.rtmp.Config;

public class ResamplerFactory
{

    public static Resampler create(float fromWithSpeedFactor, float toWithSpeedFactor)
    {
        Resampler resampler = null;
        String arch = Config.getOsArch();

        if (arch.equals("x8664"))
        {
            // Rates arrive as floats and are truncated to int, so 44100.7 becomes 44100.
            resampler = new SpeexResampler(
                    (int) fromWithSpeedFactor, (int) toWithSpeedFactor);
        }
        else if (arch.equals("X86"))
        {
            resampler = new com.norvanix.media.transcoder.audio.resample.speexresampler.x86.SpeexResampler(
                    (int) fromWithSpeedFactor, (int) toWithSpeedFactor);
        }

        // This is null for any architecture other than the two matched strings, so callers must
        // check it.
        return resampler;
    }
}
