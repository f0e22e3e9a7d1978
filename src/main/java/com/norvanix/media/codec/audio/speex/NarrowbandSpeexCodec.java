/*
 * Speex codec on dynamic payload type 98 that starts unavailable. It passes 8000 Hz to SpeexCodec,
 * and because that rate is below 16000, both wrappers select narrowband mode.
 */
package com.norvanix.media.codec.audio.speex;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.MediaType;

public class NarrowbandSpeexCodec extends SpeexCodec {
    @Override
    public void init() {

    }

    private static final int SAMPLE_RATE = 8000;

    public NarrowbandSpeexCodec() {
        super(SAMPLE_RATE);
        setAvailable(false);
        setType(MediaType.AUDIO);
        setPriority(Codecs.PRIORITY_85);
        setPt(98);
    }

    @Override
    public Codec clone() {
        Codec copy = new NarrowbandSpeexCodec();
        copy.setPt(getPt());
        copy.setPriority(getPriority());
        return copy;
    }
}
