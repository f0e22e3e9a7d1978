/*
 * Describes the H263 video payload on type 34 with a 90000 Hz clock, advertising QCIF and CIF
 * format parameters that are each set to "1". Encode and decode return empty arrays and init and
 * close do nothing, so the codec serves negotiation only.
 */
package com.norvanix.media.codec.config;

import com.norvanix.media.codec.AbstractCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.codec.MediaType;
import com.norvanix.media.format.FormatParameter;

import java.util.ArrayList;
import java.util.List;

/**
 * H263Codec
  */
public class H263Codec extends AbstractCodec {
    public static final int CLOCK_RATE = 90000;

    public H263Codec() {
        super();
        setAvailable(true);
        setType(MediaType.VIDEO);
        setPriority(Codecs.PRIORITY_80);
        setPt(34);
        setName("H263");
        setSampleRate(CLOCK_RATE);
        List<FormatParameter> formatParameters = new ArrayList<FormatParameter>();
        // With these entries, getFormatByName("QCIF") returns "1"; the lookup uses an exact,
        // case-sensitive name and returns the first match.
        formatParameters.add(new FormatParameter("QCIF", "1"));
        formatParameters.add(new FormatParameter("CIF", "1"));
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
        // The copy shares this instance's format list, so parameters added through either codec
        // appear in both.
        Codec copy = new H263Codec();
        copy.setFormats(formats);
        copy.setPriority(getPriority());
        return copy;
    }
}
