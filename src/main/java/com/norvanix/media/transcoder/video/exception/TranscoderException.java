/*
 * Checked exception for transcoder failures; the four constructors mirror Exception's, taking a
 * message, a cause, both or neither.
 */
package com.norvanix.media.transcoder.video.exception;

public class TranscoderException extends Exception
{
    public TranscoderException()
    {
        super();
    }

    public TranscoderException(String message)
    {
        super(message);
    }

    public TranscoderException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public TranscoderException(Throwable cause)
    {
        super(cause);
    }
}
