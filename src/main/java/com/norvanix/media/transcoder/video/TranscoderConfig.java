/*
 * Pair of source and target codec names fixed in the constructor; toString gives "a -> b" for from
 * a and to b.
 */
package com.norvanix.media.transcoder.video;

/**
 * Source and target codec names of a video transcoder.
 */
public class TranscoderConfig
{
    private String from;
    private String to;

    public TranscoderConfig(String from, String to)
    {
        this.from = from;
        this.to = to;
    }

    public String getFrom()
    {
        return from;
    }

    public String getTo()
    {
        return to;
    }

    @Override
    public String toString()
    {
        return from + " -> " + to;
    }
}
