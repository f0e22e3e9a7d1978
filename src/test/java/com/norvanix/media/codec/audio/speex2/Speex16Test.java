/*
 * Tests the speex2 codec from SpeexCodecFactory and both its builds, x8664 with long handles and
 * x86 with int handles. A tone must survive a round trip, encode before init must give an empty
 * array, and a handle released late must not be mixed up with the one a later init opened.
 */
package com.norvanix.media.codec.audio.speex2;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Tone;

import org.junit.Assert;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class Speex16Test {

    @Test
    public void testRoundTripCarriesTheTone() throws Exception {
        Codec codec = SpeexCodecFactory.create();
        codec.init();
        byte[] decoded = null;
        // 20 ms at 16 kHz: 640 bytes of PCM make one wideband frame.
        for (int chunk = 0; chunk < 10; chunk++) {
            byte[] frame = codec.encode(Tone.pcm(16000, chunk * 320, 320));
            // A wideband frame under 100 bytes, against 640 bytes of PCM.
            Assert.assertTrue(frame.length > 0 && frame.length < 100);
            decoded = codec.decode(frame);
            Assert.assertEquals(640, decoded.length);
        }
        Assert.assertEquals(Tone.HZ, Tone.frequency(decoded, 16000), 40);
        Assert.assertTrue(Tone.rms(decoded) > 2000);
        codec.close();
    }

    @Test
    public void testInitBeforeTheReleaseKeepsTheNewHandle() throws Exception {
        // The native calls record the handles, for both builds
        final List<Long> closed = Collections.synchronizedList(new ArrayList<Long>());
        // A one-element array, so both anonymous classes can count up one shared variable.
        final long[] next = { 1 };
        Codec[] codecs = {
            new com.norvanix.media.codec.audio.speex2.x8664.Speex16() {
                // Handles come out as 1 and 2 for the first codec's two inits, 3 and 4 for the
                // second's.
                public long open() { return next[0]++; }
                public void close(long pointer) { closed.add(pointer); }
                public byte[] code(byte[] data, long pointer) { return new byte[0]; }
            },
            new com.norvanix.media.codec.audio.speex2.x86.Speex16() {
                public int open() { return (int) next[0]++; }
                public void close(int pointer) { closed.add((long) pointer); }
                public byte[] code(byte[] data, int pointer) { return new byte[0]; }
            } };
        for (Codec codec : codecs) {
            codec.init();
            // a packet, so the release waits an interval
            codec.encode(new byte[640]);
            codec.close();
            // Initialised again before the delayed release, so a second handle is open when the
            // first one is released.
            codec.init();
        }
        // each release comes after an interval without packets
        for (int i = 0; i < 100 && closed.size() < 2; i++) {
            Thread.sleep(50);
        }
        // Iterating a synchronized list needs its lock; sorting removes the order in which the two
        // codecs' releases came.
        synchronized (closed) {
            Collections.sort(closed);
            // Only the first handle of each codec, 1 and 3, is closed; 2 and 4, from the second
            // init, stay open.
            Assert.assertEquals(Arrays.asList(1L, 3L), closed);
        }
    }

    @Test
    public void testEncodeBeforeInitGivesNothing() throws Exception {
        // Without init encode gives an empty array, where the G729BA codec throws.
        Assert.assertEquals(0, SpeexCodecFactory.create().encode(new byte[640]).length);
    }
}
