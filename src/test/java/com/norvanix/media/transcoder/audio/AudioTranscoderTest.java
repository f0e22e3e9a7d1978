/*
 * Runs AudioTranscoder between PCMU at 8 kHz and Speex at 16 kHz. One way, PCM goes through
 * decodeNearEnd, resampleNearToFar and encodeFarEnd; the other way, it goes through decodeFarEnd,
 * resampleFarToNear and encodeNearEnd. A test tone must keep its pitch both ways. The other tests
 * check that equal codecs skip transcoding and that setCodecs moves resampling to the new codecs'
 * rates.
 */
package com.norvanix.media.transcoder.audio;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Tone;
import com.norvanix.media.codec.audio.g711.PcmuCodec;
import com.norvanix.media.codec.audio.speex2.SpeexCodecFactory;

import org.junit.Assert;
import org.junit.Test;

public class AudioTranscoderTest {

    @Test
    public void testPcmuToSpeexAndBack() throws Exception {
        PcmuCodec pcmu = new PcmuCodec();
        Codec speex = SpeexCodecFactory.create();
        speex.init();
        AudioTranscoder transcoder = new AudioTranscoder(pcmu, speex);
        Assert.assertFalse(transcoder.isAvoidTranscoding());
        byte[] far = null;
        byte[] near = null;
        // Ten consecutive 160-sample chunks of one tone pass through. Only the last result is
        // measured, after the earlier chunks have gone through the same codec and resampler state.
        for (int chunk = 0; chunk < 10; chunk++) {
            // near to far: 160 bytes of u-law at 8 kHz become one Speex frame at 16 kHz
            byte[] frame = transcoder.encodeFarEnd(transcoder.resampleNearToFar(
                    transcoder.decodeNearEnd(pcmu.encode(Tone.pcm(8000, chunk * 160, 160)))));
            // far to near: the Speex frame comes back as 160 bytes of u-law
            far = transcoder.decodeFarEnd(frame);
            near = transcoder.encodeNearEnd(transcoder.resampleFarToNear(far));
            Assert.assertEquals(160, near.length);
        }
        // The tone must be within 40 Hz both in the 16 kHz PCM and in the u-law decoded back at 8
        // kHz.
        Assert.assertEquals(Tone.HZ, Tone.frequency(far, 16000), 40);
        Assert.assertEquals(Tone.HZ, Tone.frequency(pcmu.decode(near), 8000), 40);
        transcoder.close();
    }

    @Test
    public void testEqualCodecsAvoidTranscoding() {
        Assert.assertTrue(new AudioTranscoder(new PcmuCodec(), new PcmuCodec()).isAvoidTranscoding());
    }

    @Test
    public void testNewCodecsResampleAtTheirRates() {
        AudioTranscoder transcoder = new AudioTranscoder(new PcmuCodec(), new PcmuCodec());
        transcoder.setCodecs(new PcmuCodec(), SpeexCodecFactory.create());
        Assert.assertFalse(transcoder.isAvoidTranscoding());
        // 160 samples at 8 kHz are 320 at 16 kHz, and back
        Assert.assertEquals(640, transcoder.resampleNearToFar(new byte[320]).length);
        Assert.assertEquals(320, transcoder.resampleFarToNear(new byte[640]).length);
    }
}
