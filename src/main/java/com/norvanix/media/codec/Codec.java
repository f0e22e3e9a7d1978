package com.norvanix.media.codec;

import com.norvanix.media.format.FormatParameter;

import java.util.List;

/**
 * Codec
 */
public interface Codec extends Encoder, Decoder {
    /**
     * Format parameter names, meant to be looked up through getFormatByName.
     */
    String PARAM_PROFILE_LEVEL_ID = "profile-level-id";
    String PARAM_PACKETIZATION_MODE = "packetization-mode";

    /**
     * Get codec name
     *
     * @return name
     */
    String getName();

    /**
     * Get media type
     *
     * @return type
     */
    MediaType getType();

    /**
     * Get rtp payload type
     *
     * @return pt
     */
    int getPt();

    /**
     * Get rtp clock rate
     *
     * @return rate
     */
    int getSampleRate();

    /**
     * Get priority in constants
     *
     * @return priority
     */
    int getPriority();

    void setPriority(int priority);

    void setAvailable(boolean available);

    void setFormats(List<FormatParameter> formats);

    /**
     * Value of the named format parameter, or null when no parameter has that name.
     */
    String getFormatByName(String name);

    /**
     * Get format parameters
     *
     * @return formats params
     */
    List<FormatParameter> getFormats();
    
    /**
     * Close codec
     */
    void close();

    void init();

    /**
     * Make copy of codec
     *
     * @return copy o
     */
    Codec clone();

    /**
     * True when the payload type is one of the statically assigned RTP payload types.
     */
    boolean isStaticRtpPayloadType();


    void setPt(int pt);

    /**
     * Used for swf player
     * Get value of bits of audio type
     *
     * @return bits of audio type
     */
    int getSwfBitsAudioType();
}
