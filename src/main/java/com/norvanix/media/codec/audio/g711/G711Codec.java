/*
 * Shared base for the G.711 audio codecs that fixes the clock rate at 8000 Hz and logs the codec
 * name when closed.
 */
package com.norvanix.media.codec.audio.g711;

import com.norvanix.media.codec.AbstractCodec;
import com.norvanix.sdk.softphone.Logger;

/**
 * G711Codec
 */
public abstract class G711Codec extends AbstractCodec {
    public G711Codec() {
        super();
        setSampleRate(8000);
    }

    public void close() {
        Logger.logger.info(4, "Close codec " + getName());
    }
}
