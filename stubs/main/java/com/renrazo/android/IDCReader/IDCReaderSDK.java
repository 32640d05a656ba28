/*
 * STAND-IN for the maker's photo decoder library, which can't be had here (see README).
 * It can't decode the card's compressed photo format: wltGetBMP shows the 1,024 photo bytes as
 * grey levels in a 24-bit 102x126 BMP, written as zp.bmp into the folder given to wltInit.
 */
package com.renrazo.android.IDCReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class IDCReaderSDK {
	private static final int WIDTH = 102;
	private static final int HEIGHT = 126;
	private static String initDir = null;

	/** 0 when dir holds base.dat and license.lic, -1 otherwise. */
	public static int wltInit(String dir) {
		initDir = null;
		if (dir == null || !new File(dir + "base.dat").isFile() || !new File(dir + "license.lic").isFile()) {
			return -1;
		}
		initDir = dir;
		return 0;
	}

	/** 1 when zp.bmp was written; 0 without a successful wltInit, -1 for input not 1,024 bytes or a write failure. */
	public static int wltGetBMP(byte[] wlt, byte[] licence) {
		if (initDir == null) {
			return 0;
		}
		if (wlt == null || wlt.length != 1024) {
			return -1;
		}
		int rowSize = (WIDTH * 3 + 3) & ~3;
		int imageSize = rowSize * HEIGHT;
		byte[] bmp = new byte[54 + imageSize];
		bmp[0] = 'B';
		bmp[1] = 'M';
		putInt(bmp, 2, bmp.length);
		putInt(bmp, 10, 54);
		putInt(bmp, 14, 40);
		putInt(bmp, 18, WIDTH);
		putInt(bmp, 22, HEIGHT);
		bmp[26] = 1;
		bmp[28] = 24;
		putInt(bmp, 34, imageSize);
		for (int y = 0; y < HEIGHT; y++) {
			for (int x = 0; x < WIDTH; x++) {
				byte grey = wlt[(int) ((long) (y * WIDTH + x) * wlt.length / (WIDTH * HEIGHT))];
				int at = 54 + (HEIGHT - 1 - y) * rowSize + x * 3;
				bmp[at] = grey;
				bmp[at + 1] = grey;
				bmp[at + 2] = grey;
			}
		}
		try (FileOutputStream out = new FileOutputStream(initDir + "zp.bmp")) {
			out.write(bmp);
		} catch (IOException e) {
			return -1;
		}
		return 1;
	}

	private static void putInt(byte[] b, int at, int value) {
		for (int i = 0; i < 4; i++) {
			b[at + i] = (byte) (value >> (8 * i));
		}
	}
}
