/*
 * Returns the Speex16 class for the Config architecture string, matching "x8664" or "X86" exactly;
 * any other value gives null.
 */
package com.norvanix.media.codec.audio.speex2;

import com.norvanix.media.codec.Codec;
import com.norvanix.sdk.rtmp.Config;

public class SpeexCodecFactory {
	
	public static Codec create() {
		Codec codec = null;
		String arch = Config.getOsArch();
		
		if (arch.equals("x8664")) {
			codec = new com.norvanix.media.codec.audio.speex2.x8664.Speex16();
		} else if (arch.equals("X86")) {
			codec = new com.norvanix.media.codec.audio.speex2.x86.Speex16();
		}
		
		return codec;
	}

}
