/*
 * Tests for BitWriter, BitReader and HexUtils. It covers the round trip of mixed-width fields,
 * non-consuming aligned peeks, what happens at the end of a buffer, and hex formatting and parsing
 * rules.
 */
package com.norvanix.bitcodec;

import org.junit.Assert;
import org.junit.Test;

public class BitCodecTest {

	@Test
	public void testBitsRoundTrip() {
		int[] values = { 5, 0, 1023, 1, 0x1ABCD, 7 };
		// The widths add up to 36 bits, which fits in the 5-byte buffer of 40 bits. 0x1ABCD is
		// 109517, below 2^17 = 131072, so it fits its 17 bits, and 1023 exactly fills 10.
		int[] widths = { 3, 1, 10, 1, 17, 4 };
		BitWriter writer = new BitWriter(new byte[5]);
		for (int i = 0; i < values.length; i++) {
			writer.writeBits(values[i], widths[i]);
		}
		BitReader reader = new BitReader(writer.getBuffer());
		for (int i = 0; i < values.length; i++) {
			Assert.assertEquals(values[i], reader.readBits(widths[i]));
		}
	}

	@Test
	public void testReadBitsAlignedPeeks() {
		// 0xA5 is 1010 0101 and 0xC3 is 1100 0011. Reading four bits at a time gives A, 5, C and
		// then 3.
		BitReader reader = new BitReader(new byte[] { (byte) 0xA5, (byte) 0xC3 });
		// Bits up to position 4, moved to the top of the int
		Assert.assertEquals(0xA0000000, reader.readBitsAligned(4));
		Assert.assertEquals(0, reader.getBitPosition());
		reader.skipBits(8);
		// The length is a count of bits from the current position
		Assert.assertEquals(0xC0000000, reader.readBitsAligned(4));
		Assert.assertEquals(0xC, reader.readBits(4));
		// A peek up to the last bit comes back to where it started
		Assert.assertEquals(0x30000000, reader.readBitsAligned(4));
		Assert.assertEquals(12, reader.getBitPosition());
		Assert.assertEquals(3, reader.readBits(4));
	}

	@Test
	public void testLastBitIsNotPassed() {
		BitWriter writer = new BitWriter(new byte[1]);
		writer.writeBits(0xFF, 8);
		// Past the end the writer rewrites the last bit
		writer.writeBits(0, 1);
		Assert.assertEquals((byte) 0xFE, writer.getBuffer()[0]);
		// The only set bit of 1 is its last one. Reading two bits past the end repeats it twice,
		// giving binary 11, which is 3.
		BitReader reader = new BitReader(new byte[] { 1 });
		reader.skipBits(8);
		// and the reader keeps giving it
		Assert.assertEquals(3, reader.readBits(2));
	}

	@Test
	public void testHexRoundTrip() {
		byte[] bytes = { 0, -1, 0x7F, -128, 0x0A };
		Assert.assertEquals("00FF7F800A", HexUtils.toHex(bytes));
		Assert.assertArrayEquals(bytes, HexUtils.parseHex("00ff7F800a"));
		Assert.assertNull(HexUtils.toHex(null));
	}

	@Test
	public void testHexEdgeRules() {
		// Each byte gives two characters, so 50 bytes give exactly 100 characters and are not cut.
		Assert.assertEquals(100, HexUtils.toHex(new byte[50]).length());
		// Over 100 characters the output is cut and marked
		String cut = HexUtils.toHex(new byte[51]);
		// 51 bytes would give 102 characters. The output is cut to 100 and then "..." is added,
		// making 103.
		Assert.assertEquals(103, cut.length());
		Assert.assertTrue(cut.endsWith("..."));
		// An odd last character is dropped
		Assert.assertArrayEquals(new byte[] { (byte) 0xAB }, HexUtils.fromHex("ABC".toCharArray()));
	}

}
