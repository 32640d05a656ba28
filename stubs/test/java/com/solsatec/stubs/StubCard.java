/*
 * STAND-IN for an ID card (see README): the 1,280-byte record that a card reader hands over (the
 * 256-byte UTF-16LE text block at DataUtil's offsets, then the 1,024 photo bytes) and the card's
 * 32-byte DN, held plain. The card laid on the readers is what ShadowReaderSocket and ShadowCardNfcB
 * answer from.
 */
package com.solsatec.stubs;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StubCard {
	/** Characters of each text field in record order: name, sex code, nation code, birthday,
	 * address, number, issuer, validity start and end, pass number, issue count, a gap, the flag. */
	private static final int[] WIDTHS = {15, 1, 2, 8, 35, 18, 15, 8, 8, 9, 2, 3, 1};
	public static final int TEXT = 256;
	public static final int RECORD = TEXT + 1024;
	private static volatile StubCard laid = null;

	public final byte[] record = new byte[RECORD];
	public final byte[] dn;

	/** Fields missing or past the end of their width are left as spaces or cut. */
	public StubCard(byte[] photo, byte[] dn, String... fields) {
		this.dn = dn.clone();
		char[] text = new char[TEXT / 2];
		Arrays.fill(text, ' ');
		for (int i = 0, at = 0; i < WIDTHS.length; at += WIDTHS[i++]) {
			if (i < fields.length) {
				fields[i].getChars(0, Math.min(fields[i].length(), WIDTHS[i]), text, at);
			}
		}
		System.arraycopy(new String(text).getBytes(StandardCharsets.UTF_16LE), 0, record, 0, TEXT);
		System.arraycopy(photo, 0, record, TEXT, Math.min(photo.length, RECORD - TEXT));
	}

	/** Lays the card on the readers; null takes it away. */
	public static void lay(StubCard card) {
		laid = card;
	}

	public static StubCard laid() {
		return laid;
	}
}
