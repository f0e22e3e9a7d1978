/*
 * Adapts the org.xiph.speex encoder to the Encoder interface, with encoder settings shared by all
 * instances. When the class loads, a static block reads the speex_in_policy property and maps a
 * policy name to its preset, or keeps the raw value. It parses that value into quality,
 * variable-bitrate flag, VBR quality and complexity. Each constructor then applies those static
 * values to a new encoder, and encode copies the produced bytes out of a reused buffer.
 */
package com.norvanix.media.codec.audio.speex;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Encoder;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;

import org.xiph.speex.SpeexEncoder;

/**
 * SpeexEncoderWrapper
 */
public class SpeexEncoderWrapper implements Encoder {
    private final Codec codec;
    private SpeexEncoder encoder;
    /**
     * The scratch output is reused by every encode call on this wrapper, so each result is copied
     * into a fresh array.
     */
    private final byte[] outputBuffer = new byte[44100];
    private int outputLength = 0;

    public static final int CHANNELS = 1;
    /**
     * This field is static and non-final so the policy block can overwrite it; the constructor
     * reads it once, so a later change affects only encoders built afterwards.
     */
    public static int quality = 10;   // see policy
    public static final int MONO = 1;
    public static int complexity = 4; // see policy
    public static boolean useVbr = false; // see policy
    public static float vbrQuality = 6.0f;  // see policy

    /**
     * Each policy lists quality, VBR flag, VBR quality and complexity in that order; for example,
     * NORMAL_POLICY gives quality 6, VBR on, VBR quality 6 and complexity 3.
     */
    private static final String NORMAL_POLICY = "6,true,6,3";
    private static final String GOOD_POLICY = "8,false,8,4";
    private static final String BEST_POLICY = "10,false,10,5";
    private static final String ULTIMATE_POLICY = "10,false,10,10";

    private static final String DEFAULT_POLICY = GOOD_POLICY;

    static {
        String policy = Config.getInstance().getProperty("speex_in_policy");
        if (policy == null) {
            policy = DEFAULT_POLICY;
        } else if (policy.equals("normal")) {
            policy = NORMAL_POLICY;
        } else if (policy.equals("good")) {
            policy = GOOD_POLICY;
        } else if (policy.equals("best")) {
            policy = BEST_POLICY;
        } else if (policy.equals("ultimate")) {
            policy = ULTIMATE_POLICY;
        }
        // applyPolicy assigns fields one by one, so a value that fails partway leaves the earlier
        // fields set until the default policy overwrites them.
        try {
            applyPolicy(policy);
        } catch (Exception e) {
            Logger.logger.info("Can not apply speex policy: " + policy + ". Default speex policy will be applied");
            try {
                applyPolicy(DEFAULT_POLICY);
            } catch (Exception e2) {
                Logger.logger.error("Can not apply default speex policy", e2);
            }
        }
        Logger.logger.info("Speex policy has been applied:\n" +
                "QUALITY: " + quality + ", USE_VARIABLE_BITRATE_ENCODING: " + useVbr
                + ", VARIABLE_BITRATE_QUALITY: " + vbrQuality + ", ALGORITHMIC_COMPLEXITY: " + complexity);
    }

    /**
     * Policy format: quality,vbr,vbrQuality,complexity
     */
    private static void applyPolicy(String policy) throws Exception {
        // Fewer than four parts throw ArrayIndexOutOfBoundsException, and a non-integer number
        // throws NumberFormatException; VBR quality is parsed as an integer, so "6.5" fails. The
        // VBR flag never throws, because any text other than "true" in any case parses as false.
        String[] params = policy.split(",");
        quality = Integer.parseInt(params[0]);
        useVbr = Boolean.parseBoolean(params[1]);
        vbrQuality = Integer.parseInt(params[2]);
        complexity = Integer.parseInt(params[3]);
    }

    /**
     * Sets up the encoder to receive data
     */
    public SpeexEncoderWrapper(Codec codec, int inputSampleRate) {
        this.codec = codec;
        encoder = new SpeexEncoder();
        // The first argument is the Speex mode: 0 narrowband (8000 Hz), 1 wideband (16000 Hz).
        encoder.init(inputSampleRate < 16000 ? 0 : 1, quality, inputSampleRate, CHANNELS);
        encoder.getEncoder().setComplexity(complexity);
        encoder.getEncoder().setVbr(useVbr);
        encoder.getEncoder().setVbrQuality(vbrQuality);
    }

    public byte[] encode(byte[] rawData) {
        encoder.processData(rawData, 0, rawData.length);
        // Only the bytes produced so far are returned, copied into an array of exactly the
        // processed length.
        int processed = encoder.getProcessedData(outputBuffer, 0);
        byte[] data = new byte[processed];

        System.arraycopy(outputBuffer, 0, data, 0, processed);
        return data;
    }
}
