/*
 * Describes the audio telephone-event payload on RTP type 101 at 8000 Hz, with one format
 * parameter named "0-15" whose value is null. It starts unavailable. Encode and decode return
 * empty arrays and init and close do nothing, so the class only supplies negotiation data.
 */
package com.norvanix.media.codec.audio;

import com.norvanix.media.codec.AbstractCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.MediaType;
import com.norvanix.media.format.FormatParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * TelephoneEventCodec
 */
public class TelephoneEventCodec extends AbstractCodec {
    public static final int SAMPLE_RATE = 8000;

    public TelephoneEventCodec() {
        super();
        setAvailable(false);
        setType(MediaType.AUDIO);
        setPriority(Codecs.PRIORITY_75);
        setPt(101);
        setName("telephone-event");
        setSampleRate(SAMPLE_RATE);
        List<FormatParameter> formatParameters = new ArrayList<FormatParameter>();
        formatParameters.add(new FormatParameter("0-15", null));
        setFormats(formatParameters);
    }

    public void init() {

    }

    public void close() {

    }

    public byte[] decode(byte[] encodedData) {
        return new byte[0];
    }

    public byte[] encode(byte[] rawData) {
        return new byte[0];
    }

    @Override
    public Codec clone() {
        // The copy shares this codec's format list object and takes over its priority; type, pt,
        // name and rate come from the constructor.
        Codec copy = new TelephoneEventCodec();
        copy.setFormats(formats);
        copy.setPriority(getPriority());
        return copy;
    }
}
