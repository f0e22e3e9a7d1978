/*
 * Shared state for the native video transcoders. It keeps the config, decides once whether the
 * source and target formats differ, and tracks whether a native codec is open. Closing passes this
 * object, as a PacketFlagSource, to a new PacketPollThread. The two flag methods expose the
 * new-packet flag through that interface.
 */
package com.norvanix.media.transcoder.video.libavcodec;

import com.norvanix.media.codec.PacketFlagSource;
import com.norvanix.media.codec.PacketPollThread;
import com.norvanix.media.transcoder.video.TranscoderConfig;
import com.norvanix.media.transcoder.video.Transcoder;

public abstract class AbstractVideoTranscoder implements Transcoder, PacketFlagSource
{
    protected TranscoderConfig transcoderConfig;
    protected boolean needTranscoding = false;
    protected boolean opened = false;

    /**
     * Subclasses set this when a frame arrives; resetGotNewPacketFlag clears it.
     */
    protected boolean gotNewPacket = false;

    public boolean needTranscoding()
    {
        return needTranscoding;
    }

    public AbstractVideoTranscoder(TranscoderConfig transcoderConfig)
    {
        this.transcoderConfig = transcoderConfig;

        // Formats are compared with equals, so a config whose source equals its target is
        // pass-through and no subclass opens a codec for it.
        if (transcoderConfig.getFrom().equals(transcoderConfig.getTo()))
        {
            this.needTranscoding = false;
        }
        else
        {
            this.needTranscoding = true;
        }
    }

    public TranscoderConfig getTranscoderConfig()
    {
        return transcoderConfig;
    }

    public synchronized void close()
    {
        // Only an open codec is terminated, and opened is cleared first, so repeated synchronized
        // close calls start at most one terminator thread.
        if (!opened || !needTranscoding) return;
        opened = false;
        // the native codec is terminated on a separate thread
        PacketPollThread thread = new PacketPollThread(this);
        thread.setName("Norvanix-Video-CodecTerminator-" + System.currentTimeMillis());
        thread.start();
    }

    public abstract long getId();

    public boolean gotNewPacketFlag()
    {
        return gotNewPacket;
    }

    public void resetGotNewPacketFlag()
    {
        gotNewPacket = false;
    }
}
