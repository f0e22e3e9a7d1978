/*
 * Contract for turning one raw buffer into encoded bytes, failing with CodecException.
 */
package com.norvanix.media.codec;

public interface Encoder {

    byte[] encode(byte [] data) throws CodecException;

}
