/*
 * A-law G.711 codec on payload type 8, available by default. Decoding expands each encoded byte to
 * one linear sample through G711Companding and packs the samples with PcmConverter. Encoding reads
 * 16-bit samples from the input bytes and compresses each one to a single A-law byte.
 */
package com.norvanix.media.codec.audio.g711;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.MediaType;
import com.norvanix.media.codec.PcmConverter;

/**
 * PcmaCodec
 */
public class PcmaCodec extends G711Codec {
    public PcmaCodec() {
        super();
        setAvailable(true);
        setType(MediaType.AUDIO);
        setPriority(Codecs.PRIORITY_95);
        setPt(8);
        setName("pcma");
    }

    public void init() {

    }

    public byte[] decode(byte[] encodedData) {
        int[] pcm = new int[encodedData.length];

        /* decodes each sample */
        for (int i = 0; i < encodedData.length; i++) {
            pcm[i] = G711Companding.alawToLinear((char) encodedData[i]);
        }

        return PcmConverter.intsToBytes(pcm);
    }

    public byte[] encode(byte[] rawData) {
        short[] pcmlinear = PcmConverter.bytesToShorts(rawData);

        // Sized at one output byte per two input bytes, matching one byte per 16-bit sample; for
        // example, 320 input bytes give 160 encoded bytes.
        byte[] array = new byte[rawData.length / 2];

        for (int i = 0; i < pcmlinear.length; i++) {
            array[i] = (byte) G711Companding.linearToAlaw(pcmlinear[i]);
        }

        return array;
    }

    @Override
    public Codec clone() {
        // The clone keeps only the priority; everything else is reset by the constructor.
        Codec copy = new PcmaCodec();
        copy.setPriority(getPriority());
        return copy;
    }

    @Override
    public int getSwfBitsAudioType() {
        return 7;
    }
}
