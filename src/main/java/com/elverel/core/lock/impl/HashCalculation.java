package com.elverel.core.lock.impl;

public class HashCalculation {

	private static final long BYTETABLE[];
	private static final long HSTART = 0xBB40E64DA205B064L;
	private static final long HMULT = 7664345821815920749L;
	/**
	 * Fills the 256-entry table once at class load from a fixed seed, so hashes match across runs
	 * and JVMs.
	 */
	static
	{
		BYTETABLE = new long[256];
		long h = 6074001001750140548L;
		for (int i = 0; i < 256; i++) {
			for (int j = 0; j < 31; j++) {
				h = (h >>> 7) ^ h;
				h = (h << 11) ^ h;
				h = (h >>> 10) ^ h;
			}
			BYTETABLE[i] = h;
		}
	}

	/**
	 * This function produces a 64bit hash of unicode variable length strings.
	 *
	 * This algorithm sees the input as a series of 2 bytes per char of the passed in String.
	 */
	public static long getHash64(String stringToHash)
	{
		long h = HSTART;
		final long hmult = HMULT;
		final long[] ht = BYTETABLE;

		int len = stringToHash.length();
		for (int i = 0; i < len; i++) {
			char ch = stringToHash.charAt(i);
			// Mixes the low byte, then the high byte, of each char; an empty string returns HSTART
			// and null throws NullPointerException.
			h = (h * hmult) ^ ht[ch & 0xff];
			h = (h * hmult) ^ ht[(ch >>> 8) & 0xff];
		}
		return h;
	}
}
