/*
 * Base for the G729BA classes. The constructor fixes payload type 18, name "g729", 8000 Hz and a
 * single annexb=no format parameter. Subclasses open the native handle and set opened, and close()
 * starts a PacketPollThread given this object, whose PacketFlagSource methods read and reset
 * gotNewPacket.
 */
package com.norvanix.media.codec.audio.g729ba;

import com.norvanix.media.codec.PacketFlagSource;
import com.norvanix.media.codec.PacketPollThread;
import com.norvanix.media.codec.MediaType;
import com.norvanix.media.codec.AbstractCodec;
import com.norvanix.media.codec.Codec;
import com.norvanix.media.codec.Codecs;
import com.norvanix.media.format.FormatParameter;

import java.util.ArrayList;
import java.util.List;

public abstract class G729BaseCodec extends AbstractCodec implements PacketFlagSource {
	
	public G729BaseCodec() {
		super();
		this.setAvailable(true);
		this.setType(MediaType.AUDIO);
		this.setPriority(Codecs.PRIORITY_80);
		this.setPt(18);
		this.setName("g729");
		this.setSampleRate(8000);
		List<FormatParameter> list = new ArrayList<FormatParameter>();
		list.add(new FormatParameter("annexb", "no"));
		this.formats = list;
	}
	
	protected volatile boolean opened = false;
	protected volatile boolean gotNewPacket = false;
	

	public abstract Codec clone();
	
	/**
	 * Clearing opened first turns repeat calls into no-ops and makes subclass encode and decode
	 * throw at once; the monitor is the same one that subclass init() locks.
	 */
	public synchronized void close() {
		if (opened) {
			opened = false;
			PacketPollThread term = new PacketPollThread(this);
			term.setName("Norvanix-G729BA-CodecTerminator-" + System.currentTimeMillis());
			term.start();
		}
		
	}
	
	public boolean gotNewPacketFlag() {
		return gotNewPacket;
	}
	
	public void resetGotNewPacketFlag() {
		gotNewPacket = false;
	}

}
