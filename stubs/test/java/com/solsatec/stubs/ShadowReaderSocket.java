/*
 * STAND-IN for the Bluetooth ID card reader (see README): a Robolectric shadow of BluetoothSocket
 * whose connect() starts the reader on the far end of a loopback socket, whose reads, like those
 * of the RFCOMM socket, go on through an interrupt. Each frame is AA 96 69, a length byte and that
 * many bytes: 20 asks for the card, answered with a 56-byte reply carrying the DN at bytes 21 to
 * 52; 30 hi lo n reads n record bytes from offset hi lo; E8 49 xx is the buzzer, taken without an
 * answer. With no card laid the answer is 22 01 00 02 00 04.
 */
package com.solsatec.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

@Implements(BluetoothSocket.class)
public class ShadowReaderSocket extends ShadowBluetoothSocket {
	private static final byte[] NO_CARD = {0x22, 0x01, 0x00, 0x02, 0x00, 0x04};
	private Socket phoneSide;
	private Socket readerSide;
	private InputStream input;
	private OutputStream output;

	@Implementation
	protected void connect() throws IOException {
		super.connect();
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			phoneSide = new Socket(listener.getInetAddress(), listener.getLocalPort());
			readerSide = listener.accept();
		}
		input = phoneSide.getInputStream();
		output = phoneSide.getOutputStream();
		Thread reader = new Thread(this::answerFrames, "stand-in reader");
		reader.setDaemon(true);
		reader.start();
	}

	/**
	 * Both streams are null until connect() in this stub, unlike BluetoothSocket, which creates
	 * its input and output streams when the socket is constructed.
	 */
	@Implementation
	protected InputStream getInputStream() {
		return input;
	}

	@Implementation
	protected OutputStream getOutputStream() {
		return output;
	}

	@Implementation
	protected void close() throws IOException {
		super.close();
		if (phoneSide != null) {
			phoneSide.close();
			readerSide.close();
		}
	}

	/** Runs until the socket closes. */
	private void answerFrames() {
		try {
			DataInputStream frames = new DataInputStream(readerSide.getInputStream());
			while (true) {
				byte[] head = new byte[4];
				frames.readFully(head);
				byte[] payload = new byte[head[3] & 0xFF];
				frames.readFully(payload);
				byte[] answer = answer(payload, StubCard.laid());
				if (answer != null) {
					readerSide.getOutputStream().write(answer);
				}
			}
		} catch (IOException e) {
			// the socket is closed: the reader stops
		}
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
}
