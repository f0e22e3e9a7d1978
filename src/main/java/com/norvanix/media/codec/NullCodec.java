/*
 * Placeholder codec that Codecs.getPriorityCodec returns for an empty list: init and close do
 * nothing, the name is null, pt, sample rate and priority are 0, encode and decode return empty
 * arrays, and each clone is a fresh NullCodec.
 */
package com.norvanix.media.codec;

public class NullCodec extends AbstractCodec {

    @Override
    public void close() {
    }

    @Override
    public void init() {
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public int getPt() {
        return 0;
    }

    @Override
    public int getSampleRate() {
        return 0;
    }

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public byte[] decode(byte[] data) {
        return new byte[0];
    }

    @Override
    public byte[] encode(byte[] data) {
        return new byte[0];
    }

    @Override
    public Codec clone() {
        return new NullCodec();
    }

}
