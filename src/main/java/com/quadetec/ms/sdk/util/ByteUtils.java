/*
 * Small byte-array helpers: concat joins two arrays into a new one, and swapPairs returns a copy
 * with each byte pair swapped.
 */
package com.quadetec.ms.sdk.util;

public final class ByteUtils {

	/** a 与 b 首尾相接 */
	public static byte[] concat(byte[] a, byte[] b) {
		byte[] result = new byte[a.length + b.length];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, b.length);
		return result;
	}

	/** 交换每两个字节的顺序（UTF-16 大端转小端）；奇数长度时最后一个字节不变 */
	public static byte[] swapPairs(byte[] data) {
		// Cloning keeps an odd trailing byte and leaves the input untouched: {1,2,3} gives
		// {2,1,3}.
		byte[] result = data.clone();
		for (int i = 0; i + 1 < result.length; i += 2) {
			result[i] = data[i + 1];
			result[i + 1] = data[i];
		}
		return result;
	}
}
