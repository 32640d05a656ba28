/*
 * STAND-IN for the Bluetooth ID card reader (see README): a Robolectric shadow of BluetoothSocket
 * whose connect() starts the reader on the far end of the socket's streams. Each frame is
 * AA 96 69, a length byte and that many bytes: 20 asks for the card, answered with a 56-byte reply
 * carrying the DN at bytes 21 to 52; 30 hi lo n reads n record bytes from offset hi lo; E8 49 xx
 * is the buzzer, taken without an answer. With no card laid the answer is 22 01 00 02 00 04.
 */
package com.solsatec.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.util.Arrays;

@Implements(BluetoothSocket.class)
public class ShadowReaderSocket extends ShadowBluetoothSocket {
	private static final byte[] NO_CARD = {0x22, 0x01, 0x00, 0x02, 0x00, 0x04};
	private Thread reader;

	@Implementation
	protected void connect() throws IOException {
		super.connect();
		reader = new Thread(this::answerFrames, "stand-in reader");
		reader.setDaemon(true);
		reader.start();
	}

	@Implementation
	protected void close() throws IOException {
		super.close();
		if (reader != null) {
			reader.interrupt();
		}
	}

	/** Runs until the socket closes. */
	private void answerFrames() {
		try {
			while (true) {
				byte[] head = take(4);
				byte[] answer = answer(take(head[3] & 0xFF), StubCard.laid());
				if (answer != null) {
					send(answer);
				}
			}
		} catch (IOException | InterruptedException e) {
			// the socket is closed: the reader stops
		}
	}

	/**
	 * The next n bytes the app wrote. The app writes without flushing, which leaves a pipe's
	 * reader asleep for up to a second, so the reader looks for the bytes itself.
	 */
	private byte[] take(int n) throws IOException, InterruptedException {
		PipedInputStream frames = getOutputStreamSink();
		while (frames.available() < n) {
			Thread.sleep(1);
		}
		byte[] bytes = new byte[n];
		new DataInputStream(frames).readFully(bytes);
		return bytes;
	}

	private static byte[] answer(byte[] payload, StubCard card) {
		if (payload.length == 0 || (payload[0] & 0xFF) == 0xE8) {
			return null;
		}
		if (card == null) {
			return NO_CARD;
		}
		if (payload[0] == 0x20) {
			byte[] reply = Arrays.copyOf(new byte[] {0x22, 0x01, 0x00, 0x02, 0x00, 0x01}, 56);
			System.arraycopy(card.dn, 0, reply, 21, 32);
			return reply;
		}
		if (payload[0] == 0x30 && payload.length == 4) {
			int offset = ((payload[1] & 0xFF) << 8) | (payload[2] & 0xFF);
			return Arrays.copyOfRange(card.record, offset, offset + (payload[3] & 0xFF));
		}
		return null;
	}

	/**
	 * One write of the whole answer. The app reads each answer on a new thread, and a pipe refuses
	 * a write while the thread that last read it is gone, so the write waits for the next read.
	 */
	private void send(byte[] answer) throws IOException, InterruptedException {
		for (int tries = 0; ; tries++) {
			try {
				getInputStreamFeeder().write(answer);
				getInputStreamFeeder().flush();
				return;
			} catch (IOException e) {
				if (tries == 200 || !isConnected()) {
					throw e;
				}
				Thread.sleep(5);
			}
		}
	}
}
