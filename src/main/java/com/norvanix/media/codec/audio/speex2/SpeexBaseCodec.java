/*
 * Shared settings for the Speex16 classes: audio type, payload type 100, name "speex", 16000 Hz
 * and PRIORITY_100, plus the volatile opened and gotNewPacket flags that subclasses share with
 * their terminator thread.
 */
package com.norvanix.media.codec.audio.speex2;

import com.norvanix.media.codec.MediaType;
import com.norvanix.media.codec.AbstractCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;

public abstract class SpeexBaseCodec extends AbstractCodec {
	
	public SpeexBaseCodec() {
		super();
		opened = false;
		this.setAvailable(true);
		this.setType(MediaType.AUDIO);
		this.setPriority(Codecs.PRIORITY_100);
		this.setPt(100);
		this.setName("speex");
		this.setSampleRate(16000);
	}
	
	protected volatile boolean opened = false;
	protected volatile boolean gotNewPacket = false;
	

	public abstract Codec clone();

}
