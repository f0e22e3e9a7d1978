/*
 * Describes a video payload named FLV on type 127 with a 90000 Hz clock, and does no media
 * processing: encode and decode return null, and init and close do nothing.
 */
package com.norvanix.media.codec.config;

import com.norvanix.media.codec.AbstractCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.MediaType;

/**
 * FlvCodec
  */
public class FlvCodec extends AbstractCodec {
    public static final int CLOCK_RATE = 90000;

    public FlvCodec() {
        super();
        setAvailable(true);
        setType(MediaType.VIDEO);
        // The priority is the literal 10001 rather than a Codecs constant, so how it ranks depends
        // on the values of those constants.
        setPriority(10001);
        setPt(127);
        setName("FLV");
        setSampleRate(CLOCK_RATE);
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
        // The clone copies pt and priority; its formats stay as the empty list the field starts
        // with.
        Codec copy = new FlvCodec();
        copy.setPt(getPt());
        copy.setPriority(getPriority());
        return copy;
    }
}
