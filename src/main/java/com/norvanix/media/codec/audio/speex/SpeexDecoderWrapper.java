/*
 * Adapts the org.xiph.speex decoder to the Decoder interface. Each decode call feeds one encoded
 * packet to the decoder, copies the decoded bytes out of a reused scratch buffer into an array of
 * exactly that length, and returns it.
 */
package com.norvanix.media.codec.audio.speex;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Decoder;
import com.norvanix.sdk.softphone.Logger;

import org.xiph.speex.SpeexDecoder;

/**
 * SpeexDecoderWrapper
 */
public class SpeexDecoderWrapper implements Decoder {
    private final Codec codec;

    private SpeexDecoder decoder;

    private byte[] outputBuffer;

    public static final int CHANNELS = 1;
    public static final int MONO = 1;
    public static final boolean ENHANCED = true;

    /**
     * Sets up the decoder to receive data
     */
    public SpeexDecoderWrapper(Codec codec, int outputSampleRate) {
        this.codec = codec;
        // The 176400-byte scratch buffer is shared by all decode calls on this wrapper, which is
        // why each result is copied out before it is returned.
        outputBuffer = new byte[44100 * 4];
        decoder = new SpeexDecoder();
        // The first argument is the Speex mode: 0 narrowband (8000 Hz), 1 wideband (16000 Hz).
        decoder.init(outputSampleRate < 16000 ? 0 : 1, outputSampleRate, CHANNELS, ENHANCED);
    }

    public byte[] decode(byte[] encodedData) {
        try {
            decoder.processData(encodedData, 0, encodedData.length);
            int processed = decoder.getProcessedData(outputBuffer, 0);

            byte[] data = new byte[processed];

            System.arraycopy(outputBuffer, 0, data, 0, processed);
            return data;
        } catch (Exception e) {
            Logger.logger.error(e);
        }
        return null;
    }
}
