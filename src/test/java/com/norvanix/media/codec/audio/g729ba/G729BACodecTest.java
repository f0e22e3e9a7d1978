/*
 * Tests the G729BA codec from its factory and the x8664 build directly: a tone must survive encode
 * and decode, encoding before init must throw, and close must run terminate on the codec's
 * terminator thread, after which decode throws.
 */
package com.norvanix.media.codec.audio.g729ba;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.Tone;
import com.norvanix.media.codec.audio.g729ba.x8664.G729BA;

import org.junit.Assert;
import org.junit.Test;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class G729BACodecTest {

    @Test
    public void testRoundTripCarriesTheTone() throws Exception {
        Codec codec = G729BACodecFactory.create();
        codec.init();
        byte[] decoded = null;
        // 20 ms chunks of one tone: 320 bytes in, two 10-byte frames out, 320 bytes back.
        for (int chunk = 0; chunk < 10; chunk++) {
            // 160 samples, 320 bytes, continuing the tone from the previous chunk.
            byte[] frames = codec.encode(Tone.pcm(8000, chunk * 160, 160));
            Assert.assertEquals(20, frames.length);
            decoded = codec.decode(frames);
            Assert.assertEquals(320, decoded.length);
        }
        // Only the last decoded chunk is measured: within 40 Hz of 400 and with RMS above 2000.
        Assert.assertEquals(Tone.HZ, Tone.frequency(decoded, 8000), 40);
        Assert.assertTrue(Tone.rms(decoded) > 2000);
        codec.close();
    }

    @Test(expected = CodecException.class)
    public void testEncodeBeforeInitThrows() throws Exception {
        G729BACodecFactory.create().encode(new byte[320]);
    }

    @Test
    public void testCloseReleasesOnPollThread() throws Exception {
        final CountDownLatch terminated = new CountDownLatch(1);
        // Checks which thread calls terminate and counts the latch down only once the parent's
        // terminate has returned.
        G729BA codec = new G729BA() {
            @Override
            public void terminate() {
                Assert.assertTrue(Thread.currentThread().getName().startsWith("Norvanix-G729BA-CodecTerminator-"));
                super.terminate();
                terminated.countDown();
            }
        };
        codec.init();
        codec.encode(Tone.pcm(8000, 0, 160));
        codec.close();
        // terminate runs on another thread, so the test waits up to 5 s for it.
        Assert.assertTrue(terminated.await(5, TimeUnit.SECONDS));
        try {
            // A closed codec must refuse even a 10-byte frame, the size encode gives per frame.
            codec.decode(new byte[10]);
            Assert.fail("decode after close");
        } catch (CodecException expected) {
        }
    }
}
