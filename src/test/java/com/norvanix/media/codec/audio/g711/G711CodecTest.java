/*
 * Checks that PcmaCodec and PcmuCodec give one byte per sample and decode back within the
 * quantisation error, both through assertRoundTrip.
 */
package com.norvanix.media.codec.audio.g711;

import com.norvanix.media.codec.AbstractCodec;
import com.norvanix.media.codec.PcmConverter;

import org.junit.Assert;
import org.junit.Test;

public class G711CodecTest {

	/**
	 * One second of a 1 kHz tone at 8000 Hz whose amplitude grows to full scale, so every
	 * segment is crossed; each decoded sample must lie within half a quantisation step
	 * (1/32 of the magnitude, at least 8 near zero).
	 */
	private void assertRoundTrip(AbstractCodec codec) throws Exception {
		short[] tone = new short[8000];
		for (int n = 0; n < tone.length; n++) {
			// Amplitude rises linearly with n from 0 to almost 32767; at 8 samples per cycle every
			// fourth sample would land on a zero of the sine, which the 0.3 rad shift avoids.
			tone[n] = (short) Math.round(32767.0 * n / tone.length * Math.sin(2 * Math.PI * 1000 * n / 8000 + 0.3));
		}
		byte[] encoded = codec.encode(PcmConverter.shortsToBytes(tone));
		Assert.assertEquals(tone.length, encoded.length);
		short[] decoded = PcmConverter.bytesToShorts(codec.decode(encoded));
		Assert.assertEquals(tone.length, decoded.length);
		for (int n = 0; n < tone.length; n++) {
			int error = Math.abs(decoded[n] - tone[n]);
			Assert.assertTrue(codec.getName() + " sample " + n + ": " + tone[n] + " -> " + decoded[n],
					error <= Math.max(8, (Math.abs(tone[n]) + 132) / 32 + 1));
		}
	}

	@Test
	public void testAlawRoundTrip() throws Exception {
		assertRoundTrip(new PcmaCodec());
	}

	@Test
	public void testUlawRoundTrip() throws Exception {
		assertRoundTrip(new PcmuCodec());
	}

}
