package com.norvanix.media.codec;

/**
 * Класс для преобразования PCM данных в float и обратно
 */
public class PcmConverter {

    // -1.0 maps to 0x8000; when converting from float to PCM, values are
    // clamped to the signed 16-bit range.
    public static final float PCM16_SCALE = 32768.0f;

    // Reciprocal of the scale, used when converting PCM to floats.
    private static final float PCM16_INV_SCALE = 1.0f / PCM16_SCALE;

    /**
     * Преобразует двухбайтовое PCM данное в значения с плавающей точкой.
     * Диапазон значений - [-1.0, 1.0]
     *
     * @param pcm входные данные
     * @return преобразованные значения
     */
    public static float[] bytesToFloats(byte[] pcm) {
        // An odd trailing byte is ignored.
        int samples = pcm.length / 2;
        float[] floats = new float[samples];
        int pcmIndex = 0;
        for (int sampleIndex = 0; sampleIndex < samples; sampleIndex++) {
            // Little-endian signed 16-bit: the high byte keeps its sign and the low byte is
            // masked. Bytes 0x00,0x80 give -1.0; 0xff,0x7f give about 0.99997.
            int sample = (pcm[pcmIndex + 1] << 8) | (pcm[pcmIndex] & 0xff);
            floats[sampleIndex] = PCM16_INV_SCALE * sample;
            pcmIndex += 2;
        }
        return floats;
    }

    /**
     * Преобразует float[] в byte[]. Только для 16 бит.
     * 1. Масштабируем значения в диапазон [-32768, 32767]
     * 2. Округляем
     * 3. Кодируем в 2 байты со смещением по индексу 0..n
     */
    public static byte[] floatsToBytes(float[] in, int samples) {
        int pos = 0;
        // samples must not exceed in.length; it may be smaller.
        byte[] out = new byte[2 * samples];
        for (int n = 0; n < samples; n++) {
            int sample = roundAndClamp(in[n] * PCM16_SCALE);
            int lo = sample & 0xff;
            // The arithmetic shift keeps the sign: -1 gives lo 0xff and hi 0xff.
            int hi = sample >> 8;
            out[pos + 1] = (byte) hi;
            out[pos] = (byte) lo;
            pos += 2;
        }
        return out;
    }

    /**
     * Округляет число к ближайшему целому и обрезает его до диапазона
     * знаковых 16-битных значений [-32768, 32767].
     *
     * @param v входные данные
     */
    private static int roundAndClamp(float v) {
        // Bounds are 32767 and -32768.
        if (v >= Short.MAX_VALUE) return Short.MAX_VALUE;
        if (v <= Short.MIN_VALUE) return Short.MIN_VALUE;
        // Rounds half away from zero: 2.5 gives 3 and -2.5 gives -3.
        return (int) ((v < 0) ? (v - 0.5f) : (v + 0.5f));
    }

    /**
     * Записывает младшие 16 бит каждого значения в два байта (младший байт первым).
     *
     * @param data данные для преобразования
     */
    public static byte[] intsToBytes(int[] data) {
        final int shortMask = 0xffff;
        byte[] bytes = new byte[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            int bytesIndex = i << 1;
            bytes[bytesIndex] = (byte) ((data[i + 0] & shortMask) >> 0);
            bytesIndex++;
            // Bits above 16 are dropped: 65541 is written as 5, 0.
            bytes[bytesIndex] = (byte) ((data[i + 0] & (shortMask << 8)) >> 8);
        }
        return bytes;
    }

    /**
     * Читает 2 байта от указанной позиции как целое и интерпретирует его биты как float.
     *
     * @param data   входные данные
     * @param offset смещение от начала
     */
    @Deprecated
    public static float readFloatAt(byte[] data, int offset) {
        int i = data[offset + 1] << 8 | data[offset] & 0xff;
        return Float.intBitsToFloat(i);
    }

    /**
     * Converts input data to short values every 2 bytes.
     * Returns the array of short values.
     */
    public static short[] bytesToShorts(byte[] bytes) {
        short[] shorts = new short[bytes.length / 2];
        int shortsIndex = 0;
        // Same byte layout as bytesToFloats; an odd trailing byte is skipped.
        for (int i = 0; i < bytes.length - 1; i += 2, shortsIndex++) {
            int higherByte = bytes[i + 1];
            int lowerByte = bytes[i];
            shorts[shortsIndex] = (short) ((higherByte << 8) | ((lowerByte << 0) & 0x00ff));
        }
        return shorts;
    }

    /**
     * Converts array of short values to byte array.
     * In the output array each two sequential bytes hold the short value.
     */
    public static byte[] shortsToBytes(final short[] shorts) {
        byte[] bytes = new byte[2 * shorts.length];
        for (int i = 0; i < shorts.length; i++) {
            int bytesIndex = i * 2;
            byte lowerByte = (byte) (shorts[i] & 0x00ff);
            byte higherByte = (byte) ((shorts[i] >> 8) & 0x00ff);
            bytes[bytesIndex] = lowerByte;
            bytes[bytesIndex + 1] = higherByte;
        }
        return bytes;
    }

    /**
     * Reads exactly two characters, high nibble first.
     */
    public static int parseHexByte(String data) {
        int high = Character.digit(data.charAt(0), 16);
        int low = Character.digit(data.charAt(1), 16);
        return (high << 4) | low;
    }

    /**
     * Length must be even; pairs are high nibble first, so "42e0" gives 0x42, 0xe0.
     */
    public static byte[] hexToBytes(String input) {
        int len = input.length();
        byte[] b = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            b[i / 2] = (byte) ((Character.digit(input.charAt(i), 16) << 4) + Character.digit(input.charAt(i + 1), 16));
        }
        return b;
    }
}
