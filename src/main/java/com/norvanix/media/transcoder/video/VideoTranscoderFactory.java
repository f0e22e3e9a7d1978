/*
 * Chooses the native video transcoder build matching the reported OS architecture and returns it
 * as a Transcoder.
 */
package com.norvanix.media.transcoder.video;

import com.norvanix.media.transcoder.video.libavcodec.x8664.VideoTranscoder;
import com.norvanix.sdk.rtmp.Config;

public class VideoTranscoderFactory
{

    public static Transcoder create(TranscoderConfig transcoderConfig)
    {
        Transcoder transcoder = null;
        String arch = Config.getOsArch();

        if (arch.equals("x8664"))
        {
            transcoder = new VideoTranscoder(transcoderConfig);
        }
        else if (arch.equals("X86"))
        {
            transcoder = new com.norvanix.media.transcoder.video.libavcodec.x86.VideoTranscoder(transcoderConfig);
        }

        // This is null when the architecture matches neither string, so callers must handle a
        // missing transcoder.
        return transcoder;
    }
}
