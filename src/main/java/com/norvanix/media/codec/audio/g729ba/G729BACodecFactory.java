/*
 * Picks the G729BA class for the architecture string from Config: only "x8664" and "X86" match,
 * case included, and any other string makes create() return null.
 */
package com.norvanix.media.codec.audio.g729ba;

import com.norvanix.media.codec.Codec;
import com.norvanix.sdk.rtmp.Config;

public class G729BACodecFactory {
	
	public static Codec create() {
		Codec codec = null;
		String arch = Config.getOsArch();
		
		if (arch.equals("x8664")) {
			codec = new com.norvanix.media.codec.audio.g729ba.x8664.G729BA();
		} else if (arch.equals("X86")) {
			codec = new com.norvanix.media.codec.audio.g729ba.x86.G729BA();
		}
		
		return codec;
	}

}
