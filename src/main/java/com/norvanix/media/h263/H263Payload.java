/*
 * Splits a frame at its byte-aligned start codes into mode A packets and rebuilds frames from
 * packets; the partial frame and last EBIT are carried across depacketize calls, so one instance
 * serves one stream fed in order.
 */
package com.norvanix.media.h263;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * H.263 over RTP (RFC 2190): a frame into mode A packets, and packets of any mode back into the
 * frame. Also reads the picture type of a Sorenson Spark frame, the H.263 of FLV.
 */
public class H263Payload {

	private byte[] frame = new byte[0];
	private int lastEbit = 0;

	/**
	 * Mode A packets of the frame, each starting at a picture or GOB start code (byte aligned, as
	 * the encoder writes them) and holding the whole GOBs that fit the MTU.
	 */
	public static List<byte[]> packetize(byte[] frame, int mtu) {
		List<Integer> starts = new ArrayList<Integer>();
		// A start code is two zero bytes and then a byte with its top bit set; with none found no
		// packets are made, and bytes before the first start code are dropped.
		for (int i = 0; i + 2 < frame.length; i++) {
			if (frame[i] == 0 && frame[i + 1] == 0 && (frame[i + 2] & 0x80) != 0) {
				starts.add(i);
			}
		}
		starts.add(frame.length);
		// bits 35 to 41 of the picture header: source format, picture coding type, UMV, SAC, AP
		int header = bits(frame, 35, 7) << 1;
		List<byte[]> packets = new ArrayList<byte[]>();
		for (int s = 0, start = starts.get(0); start < frame.length; start = starts.get(s)) {
			int end = starts.get(++s);
			// Each packet takes at least one segment even past the MTU, which counts payload bytes
			// only; starts 0, 300 and 700 with a length of 1000 and an MTU of 800 give payloads of
			// 700 and 300 bytes.
			while (s + 1 < starts.size() && starts.get(s + 1) - start <= mtu) {
				end = starts.get(++s);
			}
			byte[] packet = new byte[end - start + 4];
			packet[1] = (byte) header;
			System.arraycopy(frame, start, packet, 4, end - start);
			packets.add(packet);
		}
		return packets;
	}

	/**
	 * Takes the payload of one packet: its header stripped (mode A, B or C by the F and P bits),
	 * its first byte joined with the last of the packet before when SBIT says so.
	 *
	 * @return the frame at the marker, else null
	 */
	public byte[] depacketize(byte[] payload, boolean marker) {
		// F clear gives a 4-byte header, F alone gives 8, and F with P gives 12.
		int headerSize = (payload[0] & 0x80) == 0 ? 4 : (payload[0] & 0x40) == 0 ? 8 : 12;
		int sbit = payload[0] >> 3 & 0x07;
		int offset = frame.length;
		if (sbit != 0 && offset > 0) {
			// Keeps the held byte's bits above lastEbit and this byte's low 8 - SBIT bits; with no
			// bytes held yet, the first byte is copied whole.
			frame[offset - 1] = (byte) (frame[offset - 1] & (0xFF << lastEbit) | payload[headerSize] & (0xFF >> sbit));
			headerSize++;
		}
		frame = Arrays.copyOf(frame, offset + payload.length - headerSize);
		System.arraycopy(payload, headerSize, frame, offset, payload.length - headerSize);
		lastEbit = payload[0] & 0x07;
		if (!marker) {
			return null;
		}
		byte[] done = frame;
		frame = new byte[0];
		return done;
	}

	/**
	 * FLV frame type of a Sorenson Spark frame: 1 key, 2 inter, 3 disposable inter, from the
	 * picture type that follows the picture size.
	 */
	public static int flvFrameType(byte[] sorenson) {
		int size = bits(sorenson, 30, 3);
		// A size code of 0 is followed by 16 bits of custom size and a code of 1 by 32, and bits
		// past the array read as zero.
		return bits(sorenson, 33 + (size == 0 ? 16 : size == 1 ? 32 : 0), 2) + 1;
	}

	private static int bits(byte[] data, int position, int count) {
		int value = 0;
		for (int i = position; i < position + count; i++) {
			value = value << 1 | (i / 8 < data.length ? data[i / 8] >> (7 - i % 8) & 1 : 0);
		}
		return value;
	}
}
