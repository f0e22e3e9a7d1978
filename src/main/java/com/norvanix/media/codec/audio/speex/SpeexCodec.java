/*
 * Base for the Speex codecs. The constructor builds one encoder wrapper and one decoder wrapper at
 * the given rate and names the codec speex, and encode and decode forward each call straight to
 * those wrappers.
 */
package com.norvanix.media.codec.audio.speex;

import com.norvanix.media.codec.AbstractCodec;
import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.Decoder;
import com.norvanix.media.codec.Encoder;

public abstract class SpeexCodec extends AbstractCodec {
    protected final Encoder encoder;
    protected final Decoder decoder;

    public SpeexCodec(int sampleRate) {
        // The wrappers are built once per instance, so every clone made through a subclass
        // constructor gets its own Speex state.
        decoder = new SpeexDecoderWrapper(this, sampleRate);
        encoder = new SpeexEncoderWrapper(this, sampleRate);
        this.sampleRate = sampleRate;

        setName("speex");
    }

    @Override
    public byte[] decode(byte[] encodedData) throws CodecException {
        return decoder.decode(encodedData);
    }

    @Override
    public byte[] encode(byte[] rawData) throws CodecException {
        return encoder.encode(rawData);
    }

    @Override
    public void close() {

    }
}
