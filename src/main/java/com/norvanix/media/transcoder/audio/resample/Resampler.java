/*
 * Contract for converting blocks of audio bytes, with close to release resources.
 */
package com.norvanix.media.transcoder.audio.resample;

public interface Resampler {

    public static final int HIGH_QUALITY = 1;
    public static final int BUFFER = 4096;

    public byte[] resample(byte[] bytes);

    public void close();
}
