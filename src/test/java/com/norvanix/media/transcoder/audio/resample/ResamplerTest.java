/*
 * Checks that ResamplerFactory gives a resampler that doubles 8 kHz to 16 kHz while keeping the
 * tone's pitch and level. For equal rates, it must give one that hands back its input array
 * itself.
 */
package com.norvanix.media.transcoder.audio.resample;

import com.norvanix.media.codec.Tone;

import org.junit.Assert;
import org.junit.Test;

public class ResamplerTest {

    @Test
    public void testUpsamplingDoublesSamplesAndKeepsTheTone() {
        Resampler resampler = ResamplerFactory.create(8000, 16000);
        byte[] out = null;
        for (int chunk = 0; chunk < 5; chunk++) {
            out = resampler.resample(Tone.pcm(8000, chunk * 160, 160));
            Assert.assertEquals(640, out.length);
        }
        Assert.assertEquals(Tone.HZ, Tone.frequency(out, 16000), 40);
        // The RMS bound checks that the signal level was not lost in resampling.
        Assert.assertTrue(Tone.rms(out) > 4000);
        resampler.close();
    }

    @Test
    public void testEqualRatesPassBytesThrough() {
        Resampler resampler = ResamplerFactory.create(8000, 8000);
        byte[] in = Tone.pcm(8000, 0, 160);
        Assert.assertSame(in, resampler.resample(in));
        resampler.close();
    }
}
