/*
 * Contract for turning one encoded buffer into decoded bytes, failing with CodecException.
 */
package com.norvanix.media.codec;

public interface Decoder {

    byte[] decode(byte[] data) throws CodecException;

}
