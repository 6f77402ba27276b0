/*
 * Static helpers that convert between bytes and uppercase hex, between ints and four little-endian
 * bytes, and from track-1 character values to text.
 */
package com.seldelia.utils;

public class Utils {

	public static String toHexString(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data)
			sb.append(toHexString(b));
		return sb.toString();
	}

	public static String toHexString(byte b) {
		// Masking with 0xff keeps a negative byte to two digits, so (byte) 0xFF gives "FF" and not
		// a sign-extended value.
		return String.format("%02X", b & 0xff);
	}

	// hex pairs, spaces skipped: "A0 00 00 00 03 10 10"
	public static byte[] fromHexString(String s) {
		String hex = s.replace(" ", "");
		// An odd digit count drops the last digit, so "ABC" yields the single byte 0xAB.
		byte[] r = new byte[hex.length() / 2];
		for (int i = 0; i < r.length; i++)
			r[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		return r;
	}

	// 4 bytes, little-endian
	public static byte[] toBytes(int v) {
		return new byte[] { (byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24) };
	}

	// the int whose 4 little-endian bytes end at index i
	public static int toIntR(byte[] b, int i) {
		// Needs i >= 3, and toIntR(toBytes(v), 3) returns v.
		return (b[i - 3] & 0xff) | (b[i - 2] & 0xff) << 8 | (b[i - 1] & 0xff) << 16 | (b[i] & 0xff) << 24;
	}

	// track-1 character values to text
	public static String toIATA(byte[] data) {
		char[] c = new char[data.length];
		for (int i = 0; i < data.length; i++)
			c[i] = (char) ((data[i] & 0xff) + 0x20);
		return new String(c);
	}
}
