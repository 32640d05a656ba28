/*
 * STAND-IN for an ID card held to the phone's NFC antenna (see README): a Robolectric shadow of
 * NfcB whose transceive answers from the card laid on the readers, each reply ending in 90 00.
 * SELECT (A4) answers 90 00 alone, GET DN (36) the DN, READ BINARY (B0, offset in P1 P2, length
 * in the last byte) those record bytes; any other instruction 6D 00. With no card laid it throws
 * TagLostException.
 */
package com.solsatec.stubs;

import android.nfc.TagLostException;
import android.nfc.tech.NfcB;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;
import java.util.Arrays;

@Implements(NfcB.class)
public class ShadowCardNfcB extends ShadowBasicTagTechnology {

	@Implementation
	protected byte[] transceive(byte[] apdu) throws IOException {
		// Answers even without connect(), unlike NfcB, which then throws IllegalStateException.
		StubCard card = StubCard.laid();
		if (card == null) {
			throw new TagLostException();
		}
		byte[] data;
		switch (apdu[1]) {
			case (byte) 0xA4:
				data = new byte[0];
				break;
			case 0x36:
				data = card.dn;
				break;
			case (byte) 0xB0:
				int offset = ((apdu[2] & 0xFF) << 8) | (apdu[3] & 0xFF);
				data = Arrays.copyOfRange(card.record, offset, offset + (apdu[apdu.length - 1] & 0xFF));
				break;
			default:
				return new byte[] {0x6D, 0x00};
		}
		byte[] reply = Arrays.copyOf(data, data.length + 2);
		reply[data.length] = (byte) 0x90;
		return reply;
	}
}
