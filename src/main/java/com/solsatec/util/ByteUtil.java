package com.solsatec.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.Arrays;

/**
 * Byte helpers for the card readers: photo decoding, hex text for logs and data files, and the
 * failure mark on buffers handed back to native code.
 */
public class ByteUtil {

	/**
	 * Decodes a photo file held in bytes. An empty array, as DataUtil gives when no photo could be
	 * decoded, returns null.
	 */
	public static Bitmap Bytes2Bimap(byte[] b) {
		// A null array throws here. Bytes that are no image also give null, from decodeByteArray.
		if (b.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(b, 0, b.length);
	}

	/**
	 * Upper-case hex, two digits a byte, no separators; for example {0x29, 0x4E} gives "294E".
	 */
	public static String printHexString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte value : b) {
			// The mask keeps a negative byte from being sign-extended: 0xC3 gives "C3", not
			// "FFFFFFC3".
			sb.append(String.format("%02X", value & 0xFF));
		}
		return sb.toString();
	}

	/**
	 * The inverse of printHexString; either case of digit is read.
	 */
	public static byte[] hexStringToBytes(String hexString) {
		// An odd length drops the last digit, so "ABC" gives {0xAB}. A character that is not a hex
		// digit throws NumberFormatException.
		byte[] bytes = new byte[hexString.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hexString.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}

	/**
	 * Marks a buffer as a failed exchange by filling every byte with 0xFF.
	 */
	public static void setByteValue(byte[] b) {
		Arrays.fill(b, (byte) 0xFF);
	}
}
