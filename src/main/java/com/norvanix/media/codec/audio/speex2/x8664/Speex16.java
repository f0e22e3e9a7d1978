/*
 * Speex16 for the "x8664" architecture string; it matches the x86 class apart from storing the
 * native handle as a long. The static block loads the Speex library from Config.WOWZA_HOME and
 * only logs a failure. Packets set gotNewPacket, and the CodecTerminator started by close() waits
 * for a quiet interval before calling the native close.
 */
package com.norvanix.media.codec.audio.speex2.x8664;

import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.audio.speex2.SpeexBaseCodec;
import com.norvanix.sdk.rtmp.Config;
import com.norvanix.sdk.softphone.Logger;

public class Speex16 extends SpeexBaseCodec {

	/**
	 * Starts at -1 and is replaced by open() in init().
	 */
	protected long pointer = -1;

	static {
		String fileName = Config.WOWZA_HOME + "/lib/libspeexcodec"+ Config.getExtension();
		try {
			System.load(fileName);
		} catch (Throwable e) {
			Logger.logger.error("Can not load lib: " + fileName, e);
		}		
	}
	
	public Speex16() {
		super();
	}

	@Override
	public Codec clone() {
		Codec copy = new Speex16();
		copy.setPriority(getPriority());
		return copy;
	}


	@Override
	public byte[] encode(byte[] data) {
		// Returns an empty array while unopened, so callers get no data rather than an exception.
		if (!opened) return new byte[0];
		gotNewPacket = true;
		return (code(data, pointer));
	}


	@Override
	public byte[] decode(byte[] frame) {
		if (!opened) return new byte[0];
		gotNewPacket = true;
		return (decode(frame, pointer));
	}

	public native byte[] decode(byte[] frame, long pointer);

	public native byte[] code(byte[] data, long pointer);

	public native long open();

	public native void close(long pointer);

	@Override
	public void init() {
		if (!opened) {
			pointer = open();
			opened = true;
		} 
	}

	@Override
	public void close() {
		if (opened) {
			opened = false;
			CodecTerminator term = new CodecTerminator();
			term.setName("Norvanix-CodecTerminator-" + System.currentTimeMillis());
			term.start();
		}
	}

	/**
	 * Releases the handle if the object is collected without close(), using the same delayed
	 * terminator path.
	 */
	protected void finalize() throws Throwable {
		Logger.logger.info("Finalize " + getName());
		close();
		super.finalize();
	}

	class CodecTerminator extends Thread {

		public static final long CHECK_INTERVAL_MS = 1000l;

		// the handle of the close() that started this thread; an init() after it opens a new one
		private final long handle = pointer;

		// releases the native codec once no packet has arrived for a full interval
		public void run() {
			long startMs = System.currentTimeMillis();
			// Each pass waits one full CHECK_INTERVAL_MS. If the flag was never set, the loop is
			// skipped and the handle is freed immediately; a single set flag means one pass and
			// about a 1000 ms delay.
			while (gotNewPacket) {
				gotNewPacket = false;
				pause();
			}
			Speex16.this.close(handle);
			long time = System.currentTimeMillis() - startMs;
			Logger.logger.info(getName() + " terminated in " + time);
		}

		private void pause() {
			try {
				sleep(CHECK_INTERVAL_MS);
			} catch (InterruptedException e) {}
		}

	}

	
	@Override
	public int getSwfBitsAudioType() {
		return 11;
	}

}
