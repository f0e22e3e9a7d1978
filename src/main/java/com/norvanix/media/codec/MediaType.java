/*
 * Media kinds that Codecs.getAudioCodecs and getVideoCodecs filter on.
 */
package com.norvanix.media.codec;

public enum MediaType {

    AUDIO, VIDEO;

}
