/*
 * Round-trips a tone through the narrowband codec at 8 kHz and the wideband one at 16 kHz, one 20
 * ms frame per call, checking frame sizes and that the last decoded frame still carries the tone.
 */
package com.norvanix.media.codec.audio.speex;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Tone;

import org.junit.Assert;
import org.junit.Test;

public class SpeexCodecTest {

    @Test
    public void testNarrowbandRoundTrip() throws Exception {
        roundTrip(new NarrowbandSpeexCodec(), 8000);
    }

    @Test
    public void testWidebandRoundTrip() throws Exception {
        roundTrip(new WidebandSpeexCodec(), 16000);
    }

    /**
     * One 20 ms frame per call: 160 samples at 8 kHz, 320 at 16 kHz.
     */
    private void roundTrip(Codec codec, int rate) throws Exception {
        // rate / 50 samples is 20 ms: 160 at 8000 Hz, 320 at 16000 Hz.
        int samples = rate / 50;
        byte[] decoded = null;
        for (int chunk = 0; chunk < 10; chunk++) {
            byte[] frame = codec.encode(Tone.pcm(rate, chunk * samples, samples));
            // The frame must be shorter than the sample count, so under half of the 2 * samples
            // bytes that went in.
            Assert.assertTrue(frame.length > 0 && frame.length < samples);
            decoded = codec.decode(frame);
            // Decoding gives back 16-bit samples, two bytes each.
            Assert.assertEquals(2 * samples, decoded.length);
        }
        Assert.assertEquals(Tone.HZ, Tone.frequency(decoded, rate), 40);
        Assert.assertTrue(Tone.rms(decoded) > 2000);
    }
}
