/*
 * Speex codec at 16000 Hz on payload type 100, available by default and at the highest priority
 * constant; that rate makes both wrappers choose wideband mode. A clone copies pt and priority
 * into a fresh instance with its own Speex state.
 */
package com.norvanix.media.codec.audio.speex;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.MediaType;

public class WidebandSpeexCodec extends SpeexCodec {
    private static final int SAMPLE_RATE = 16000;

    public WidebandSpeexCodec() {
        super(SAMPLE_RATE);
        setAvailable(true);
        setType(MediaType.AUDIO);
        setPriority(Codecs.PRIORITY_100);
        setPt(100);
    }

    @Override
    public void init() {

    }

    @Override
    public Codec clone() {
        Codec copy = new WidebandSpeexCodec();
        copy.setPt(getPt());
        copy.setPriority(getPriority());
        return copy;
    }
}
