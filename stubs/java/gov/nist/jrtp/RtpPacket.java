package gov.nist.jrtp;

import java.util.Arrays;

/**
 * Stand-in for NIST jrtp's RtpPacket, which no package registry serves: only the members that
 * this project calls, written from those calls.
 *
 * An RTP packet (RFC 3550 5.1): a 12-byte header without CSRCs and the payload.
 */
public class RtpPacket {

	private int pt = 0;
	private int sn = 0;
	private long ts = 0;
	private long ssrc = 0;
	private int m = 0;
	private byte[] payload = new byte[0];

	public RtpPacket() {
	}

	/**
	 * Parses a received packet. CSRCs, a header extension and padding are skipped.
	 *
	 * @param data bytes received
	 * @param length number of bytes received
	 * @throws IllegalArgumentException if the bytes are not an RTP version 2 packet
	 */
	public RtpPacket(byte[] data, int length) {
		if (length < 12 || (data[0] & 0xC0) != 0x80) {
			throw new IllegalArgumentException("not an RTP packet");
		}
		m = (data[1] >> 7) & 1;
		pt = data[1] & 0x7F;
		sn = (data[2] & 0xFF) << 8 | (data[3] & 0xFF);
		ts = readUnsignedInt(data, 4);
		ssrc = readUnsignedInt(data, 8);
		int start = 12 + (data[0] & 0x0F) * 4;
		if ((data[0] & 0x10) != 0) {
			start += 4;
			if (start <= length) {
				start += ((data[start - 2] & 0xFF) << 8 | (data[start - 1] & 0xFF)) * 4;
			}
		}
		int end = length;
		if ((data[0] & 0x20) != 0) {
			end -= data[length - 1] & 0xFF;
		}
		if (start > end) {
			throw new IllegalArgumentException("RTP header longer than the packet");
		}
		payload = Arrays.copyOfRange(data, start, end);
	}

	/**
	 * Returns the packet as sent: the 12-byte header, then the payload.
	 */
	public byte[] getData() {
		byte[] data = new byte[12 + payload.length];
		data[0] = (byte) 0x80;
		data[1] = (byte) (m << 7 | pt & 0x7F);
		data[2] = (byte) (sn >> 8);
		data[3] = (byte) sn;
		writeUnsignedInt(data, 4, ts);
		writeUnsignedInt(data, 8, ssrc);
		System.arraycopy(payload, 0, data, 12, payload.length);
		return data;
	}

	public int getPT() {
		return pt;
	}

	public void setPT(int pt) {
		this.pt = pt;
	}

	public int getSN() {
		return sn;
	}

	public void setSN(int sn) {
		this.sn = sn & 0xFFFF;
	}

	public long getTS() {
		return ts;
	}

	public void setTS(long ts) {
		this.ts = ts & 0xFFFFFFFFL;
	}

	public long getSSRC() {
		return ssrc;
	}

	public void setSSRC(long ssrc) {
		this.ssrc = ssrc & 0xFFFFFFFFL;
	}

	/**
	 * @return 1 when the marker bit is set, else 0
	 */
	public int getM() {
		return m;
	}

	public void setM(int m) {
		this.m = m & 1;
	}

	public byte[] getPayload() {
		return payload;
	}

	/**
	 * Takes a copy of the first len bytes of buf as the payload.
	 */
	public void setPayload(byte[] buf, int len) {
		payload = Arrays.copyOf(buf, len);
	}

	private static long readUnsignedInt(byte[] data, int offset) {
		return (data[offset] & 0xFFL) << 24 | (data[offset + 1] & 0xFF) << 16
				| (data[offset + 2] & 0xFF) << 8 | (data[offset + 3] & 0xFF);
	}

	private static void writeUnsignedInt(byte[] data, int offset, long value) {
		data[offset] = (byte) (value >> 24);
		data[offset + 1] = (byte) (value >> 16);
		data[offset + 2] = (byte) (value >> 8);
		data[offset + 3] = (byte) value;
	}
}
