/*
 * Makes chunks of a 400 Hz sine as PCM bytes and measures PCM by its frequency and RMS level,
 * which the codec tests use to check that a round trip still carries the tone.
 */
package com.norvanix.media.codec;

/**
 * Test helper: a sine tone as 16-bit little-endian PCM, and what a stretch of PCM carries.
 */
public class Tone {

    public static final int HZ = 400;

    /**
     * Samples from..from+count of a 400 Hz tone at the given rate, so that chunks join up.
     */
    public static byte[] pcm(int rate, int from, int count) {
        short[] s = new short[count];
        for (int i = 0; i < count; i++) {
            // Amplitude 8000 of 32767; the phase uses the absolute sample index from + i, so
            // pcm(8000, 160, 160) continues where pcm(8000, 0, 160) stopped.
            s[i] = (short) (8000 * Math.sin(2 * Math.PI * HZ * (from + i) / rate));
        }
        return PcmConverter.shortsToBytes(s);
    }

    /**
     * Frequency from the zero crossings.
     */
    public static double frequency(byte[] pcm, int rate) {
        short[] s = PcmConverter.bytesToShorts(pcm);
        int crossings = 0;
        for (int i = 1; i < s.length; i++) {
            if ((s[i - 1] < 0) != (s[i] < 0)) crossings++;
        }
        // A sine crosses zero twice per cycle: 1600 samples at 8000 Hz hold 80 cycles of 400 Hz,
        // about 160 crossings, and 160 * 8000 / 2 / 1600 = 400.
        return crossings * rate / 2.0 / s.length;
    }

    public static double rms(byte[] pcm) {
        short[] s = PcmConverter.bytesToShorts(pcm);
        double sum = 0;
        for (short v : s) sum += (double) v * v;
        // About 8000 / √2, near 5657, for a clean tone from pcm; an empty array gives NaN.
        return Math.sqrt(sum / s.length);
    }
}
