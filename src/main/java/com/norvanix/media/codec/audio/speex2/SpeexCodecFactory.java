package com.norvanix.media.codec.audio.speex2;

import com.norvanix.media.codec.Codec;
import com.norvanix.sdk.rtmp.Config;

public class SpeexCodecFactory {
	
	public static Codec create() {
		Codec c = null;
		String os = Config.getOsArch();
		
		// Returns null for any architecture string other than these two exact, case-sensitive
		// values.
		if (os.equals("x8664")) {
			c = new com.norvanix.media.codec.audio.speex2.x8664.Speex16();
		} else if (os.equals("X86")) {
			c = new com.norvanix.media.codec.audio.speex2.x86.Speex16();
		}
		
		return c;
	}

}
