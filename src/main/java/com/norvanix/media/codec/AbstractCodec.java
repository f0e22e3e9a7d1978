package com.norvanix.media.codec;

import com.norvanix.media.format.FormatParameter;
import com.norvanix.sdk.media.IPayloadType;

import java.util.ArrayList;
import java.util.List;

/**
 * Abstract class for codec
 */
public abstract class AbstractCodec implements Codec {
    protected long id;
    protected boolean isAvailable;
    /**
     * Media type
     */
    protected MediaType type;
    /**
     * Codec priority
     */
    protected int priority;

    /**
     * List of the codec parameters
     */
    protected List<FormatParameter> formats = new ArrayList<FormatParameter>();

    /**
     * RTP payload type
     */
    protected int pt;
    
    /**
     * Codec name
     */
    protected String name;
    
    /**
     * RTP clock rate
     */
    protected int sampleRate;

    /**
     * Subclass constructors fill in every field.
     */
    protected AbstractCodec() {
    }

    /**
     * Get rtp clock rate
     *
     * @return rate
     */
    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * Set rtp clock rate
     *
     * @param sampleRate rate
     */
    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Get codec name
     *
     * @return name
     */
    public String getName() {
        return name;
    }

    /**
     * Set codec name
     *
     * @param name name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get media type
     *
     * @return type
     */
    public MediaType getType() {
        return type;
    }

    /**
     * Set media type
     *
     * @param type type
     */
    public void setType(MediaType type) {
        this.type = type;
    }

    /**
     * Set codec is available to use
     *
     * @param available is
     */
    public void setAvailable(boolean available) {
        isAvailable = available;
    }

    /**
     * Get format parameters
     *
     * @return formats params
     */
    public List<FormatParameter> getFormats() {
        // Returns the stored list itself, so changes made by the caller show up in this codec.
        return formats;
    }

    /**
     * Set format parameters
     *
     * @param formats params
     */
    public void setFormats(List<FormatParameter> formats) {
        // Keeps the given list reference as is.
        this.formats = formats;
    }

    /**
     * Returns the value of the first parameter whose name matches exactly, case included. Null
     * means no match or an empty list, and it also comes back when the matching parameter's own
     * value is null.
     */
    public String getFormatByName(String name) {
        for(FormatParameter formatParameter : formats) {
            if(formatParameter.getName().equals(name)) {
                return formatParameter.getValue();
            }
        }
        return null;
    }
    
    /**
     * Get id of codec
     *
     * @return id
     */
    public long getId() {
        return id;
    }

    /**
     * Set id of codec
     *
     * @param id id
     */
    public void setId(long id) {
        this.id = id;
    }

    /**
     * Get rtp payload type
     *
     * @return pt
     */
    public int getPt() {
        return pt;
    }

    public void setPt(int pt) {
        this.pt = pt;
    }

    /**
     * Decode byte array
     *
     * @param encodedData byte[]
     * @return byte[]
     * @throws com.norvanix.media.codec.CodecException
     *          fail
     */
    public abstract byte[] decode(byte[] encodedData) throws CodecException;

    /**
     * Initialize codec
     */
    public abstract void init();

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Close codec
     */
    public abstract void close();

    /**
     * Encode raw data to byte array
     *
     * @param rawData byte[]
     * @return byte[]
     * @throws com.norvanix.media.codec.CodecException
     *          fail
     */
    public byte[] encode(byte[] rawData) throws CodecException {
        return null;
    }

    public abstract Codec clone();

    /**
     * True only when the current payload type is listed in IPayloadType.STATIC_RTP_PAYLOAD_TYPES.
     * It reads getPt(), so a subclass override of it is honoured.
     */
    public boolean isStaticRtpPayloadType() {
        for (int staticPt : IPayloadType.STATIC_RTP_PAYLOAD_TYPES) {
            if (staticPt == getPt()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "AbstractCodec{" +
                "id=" + id +
                ", isAvailable=" + isAvailable +
                ", type=" + type +
                ", priority=" + priority +
                ", formats=" + formats +
                ", pt=" + pt +
                ", name='" + name + '\'' +
                ", sampleRate=" + sampleRate +
                '}';
    }

    /**
     * Two codecs are equal when their names match ignoring case and their clock rates are the
     * same. Payload type, priority and formats are not compared, so "PCMU"/8000 equals "pcmu"/8000
     * at any pt. A null or non-Codec argument, or a null name here, lands in the catch and gives
     * false.
     */
    @Override
    public boolean equals(Object obj) {
        try {
            String name = ((Codec) obj).getName();
            int sampleRate = ((Codec) obj).getSampleRate();
            if (!this.name.equalsIgnoreCase(name) || (this.sampleRate != sampleRate)) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * -1 is the default for codecs that have no swf audio type. The G711 codecs override it.
     */
    @Override
    public int getSwfBitsAudioType() {
        return -1;
    }
}
