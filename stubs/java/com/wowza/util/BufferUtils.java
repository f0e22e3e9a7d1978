package com.wowza.util;

/**
 * Stand-in for the media server's BufferUtils (the host is not rebuilt here): only the members
 * that this project calls, written from those calls.
 */
public class BufferUtils {

	/**
	 * "42e00a" gives the bytes 0x42, 0xe0, 0x0a.
	 */
	public static byte[] decodeHexString(String hex) {
		byte[] result = new byte[hex.length() / 2];
		for (int i = 0; i < result.length; i++) {
			result[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return result;
	}

	/**
	 * Big-endian unsigned value of len bytes starting at offset.
	 */
	public static int byteArrayToInt(byte[] data, int offset, int len) {
		int value = 0;
		for (int i = 0; i < len; i++) {
			value = (value << 8) | (data[offset + i] & 0xFF);
		}
		return value;
	}
}
