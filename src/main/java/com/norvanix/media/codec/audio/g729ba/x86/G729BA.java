/*
 * G729BA variant chosen for the "X86" architecture string, keeping its native handle as an int.
 * The static block loads the codec library from the lib folder under Config.WOWZA_HOME and only
 * logs a failure. init() opens the handle, encode and decode pass it to native calls and throw
 * CodecException until opened is set, and terminate() frees it.
 */
package com.norvanix.media.codec.audio.g729ba.x86;

import com.norvanix.media.codec.CodecException;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.g729ba.G729BaseCodec;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;

public class G729BA extends G729BaseCodec {
	
	static {

		String fileName = Config.WOWZA_HOME + "/lib/libg729codec" + Config.getExtension();
		try {
			System.load(fileName);
		} catch (Throwable e) {
			Logger.logger.info(4, "Can not load lib: " + fileName);
		}
	}
	/**
	 * Set by init(); -1 means open() failed, and opened then stays false.
	 */
	private int pointer;
	
	public G729BA() {
		super();
	}
	
	public native int open();
	
	public native void close(int pointer);

	public native byte[] code(byte[] data, int pointer);
	
	public native byte[] decode(byte[] data, int pointer);

	public byte[] decode(byte[] data) throws CodecException {
		if (!opened) throw new CodecException();
		return decode(data, pointer);
	}

	/**
	 * Each half is data.length / 2 bytes, so 160 bytes give two 80-byte parts and an odd length of
	 * 161 drops its last byte; each native result must hold at least 10 bytes or arraycopy throws.
	 */
	public byte[] encode(byte[] data) throws CodecException {
		if (!opened) throw new CodecException();
		// each half of the input is encoded separately into a 10-byte frame
		byte[] res = new byte[20];
		byte[] part1 = new byte[data.length / 2];
		System.arraycopy(data, 0, part1, 0, part1.length);
		byte[] part2 = new byte[data.length / 2];
		System.arraycopy(data, part2.length, part2, 0, part2.length);
		byte[] frame1 = code(part1, pointer);
		byte[] frame2 = code(part2, pointer);
		System.arraycopy(frame1, 0, res, 0, 10);
		System.arraycopy(frame2, 0, res, 10, 10);
		return res;
	}
	
	public void init() {
		synchronized(this) {
			if (!opened) {
				pointer = open();
				if(pointer != -1) {
					opened = true;
				} else {
					Logger.logger.error("Error opening codec  ");
				}
			} else {
				Logger.logger.error("Codec G729BA already opened!");
				new Exception().printStackTrace();
			}
		}	
	}

	/**
	 * The copy is unopened and shares only the priority, so it needs its own init() to get a
	 * handle.
	 */
	public Codec clone() {
		G729BA copy = new G729BA();
		copy.setPriority(this.getPriority());
		return copy;
	}
	
	public void terminate() {
		close(pointer);
	}
	

}
