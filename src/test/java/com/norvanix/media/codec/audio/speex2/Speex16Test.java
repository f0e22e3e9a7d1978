package com.norvanix.media.codec.audio.speex2;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Tone;

import org.junit.Assert;
import org.junit.Test;

public class Speex16Test {

    @Test
    public void testRoundTripCarriesTheTone() throws Exception {
        Codec codec = SpeexCodecFactory.create();
        codec.init();
        byte[] decoded = null;
        // 20 ms at 16 kHz: 640 bytes of PCM make one wideband frame.
        for (int chunk = 0; chunk < 10; chunk++) {
            byte[] frame = codec.encode(Tone.pcm(16000, chunk * 320, 320));
            Assert.assertTrue(frame.length > 0 && frame.length < 100);
            decoded = codec.decode(frame);
            Assert.assertEquals(640, decoded.length);
        }
        Assert.assertEquals(Tone.HZ, Tone.frequency(decoded, 16000), 40);
        Assert.assertTrue(Tone.rms(decoded) > 2000);
        codec.close();
    }

    @Test
    public void testEncodeBeforeInitGivesNothing() throws Exception {
        Assert.assertEquals(0, SpeexCodecFactory.create().encode(new byte[640]).length);
    }
}
