/*
 * Encodes signed 16-bit samples to 8-bit u-law or A-law codes and decodes them back; both encoders
 * take the exponent from segment, the bit length of the shifted magnitude, and store it beside a
 * 4-bit mantissa.
 */
package com.norvanix.media.codec.audio.g711;

/**
 * G.711 (ITU-T) A-law and u-law companding of 16-bit linear samples.
 */
public class G711Companding {

    private static final int BIAS = 0x84;
    private static final int CLIP = 32635;

    public static int ulawToLinear(char ulaw) {
        int u = ~ulaw & 0xFF;
        int t = ((u & 0x0F) << 3) + BIAS;
        t <<= (u & 0x70) >> 4;
        // The code is stored inverted, so 0x80 in u marks a negative sample; for example 0xF2
        // gives u 13, t 236 and a result of 104.
        return (u & 0x80) != 0 ? BIAS - t : t - BIAS;
    }

    public static byte linearToUlaw(short pcm) {
        int sample = pcm;
        int sign = (sample >> 8) & 0x80;
        if (sign != 0) {
            sample = -sample;
        }
        if (sample > CLIP) {
            sample = CLIP;
        }
        sample += BIAS;
        // Example: 100 plus BIAS is 232, and 232 >> 7 is 1, whose segment is 1, so the exponent is
        // 0 and the mantissa 13, which encodes as 0xF2.
        int exponent = segment(sample >> 7) - 1;
        int mantissa = (sample >> (exponent + 3)) & 0x0F;
        return (byte) ~(sign | (exponent << 4) | mantissa);
    }

    public static int alawToLinear(char alaw) {
        int a = (alaw & 0xFF) ^ 0x55;
        int t = (a & 0x0F) << 4;
        int seg = (a & 0x70) >> 4;
        if (seg == 0) {
            t += 8;
        } else {
            t = (t + 0x108) << (seg - 1);
        }
        return (a & 0x80) != 0 ? t : -t;
    }

    public static int linearToAlaw(short pcm) {
        int sample = pcm;
        int mask = 0xD5;
        if (sample < 0) {
            mask = 0x55;
            // Negatives are taken as their ones' complement, so -1 maps to 0 and -32768 to 32767
            // without overflow.
            sample = -sample - 1;
        }
        int seg = segment(sample >> 8);
        int aval = seg == 0 ? (sample >> 4) & 0x0F : (sample >> (seg + 3)) & 0x0F;
        if (seg >= 8) {
            return 0x7F ^ mask;
        }
        return ((seg << 4) | aval) ^ mask;
    }

    /**
     * Number of the segment that holds value (the position of its highest bit, 0..8).
     */
    private static int segment(int value) {
        int seg = 0;
        while (value > 0 && seg < 8) {
            value >>= 1;
            seg++;
        }
        return seg;
    }
}
