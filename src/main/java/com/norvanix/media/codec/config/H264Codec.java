/*
 * Describes the H264 video payload on type 119 with a 90000 Hz clock and an empty format list. It
 * does no media processing: encode and decode return null.
 */
package com.norvanix.media.codec.config;

import com.norvanix.media.codec.AbstractCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.MediaType;

import java.util.ArrayList;

/**
 * H264Codec
  */
public class H264Codec extends AbstractCodec {
    public static final int CLOCK_RATE = 90000;

    public H264Codec() {
        super();
        setAvailable(true);
        setType(MediaType.VIDEO);
        setPriority(Codecs.PRIORITY_90);
        setPt(119);
        setName("H264");
        setSampleRate(CLOCK_RATE);
        setFormats(new ArrayList<>());
    }

    public void init() {

    }

    public void close() {

    }

    public byte[] decode(byte[] encodedData) {
        return null;
    }

    public byte[] encode(byte[] rawData) {
        return null;
    }

    @Override
    public Codec clone() {
        // Besides priority, this clone copies pt and sample rate; the format list is shared, not
        // duplicated, so parameters added through either codec appear in both.
        H264Codec copy = new H264Codec();
        copy.setPt(getPt());
        copy.setFormats(getFormats());
        copy.setSampleRate(getSampleRate());
        copy.setPriority(getPriority());
        return copy;
    }
}
