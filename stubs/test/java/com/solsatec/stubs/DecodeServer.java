/*
 * STAND-IN for the maker's decoding server (see README), which can't be had here; tests and the
 * example start it on a loopback port. It decrypts nothing: the stand-in card holds its record
 * plain, and the server only has it read in pieces and hands it back.
 *
 * Each message is a type byte, a 4-byte big-endian length and that many bytes. A session: the
 * client greets with H, answered O, or B while another session runs; then L (kind 'B' or 'N', a
 * 2-byte licence length, the licence, the seed), answered O, or R for an empty licence; then the
 * server sends frames F for the reader or card, each answered A by the client, and ends with its
 * result E (or X when an NFC card exchange failed); the client reports the read with C.
 */
package com.solsatec.stubs;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class DecodeServer implements Closeable {
	private static final int PIECE = 128;
	private static final byte[][] SELECTS = {
			{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x3F, 0x00},
			{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, (byte) 0xDF, 0x01},
			{0x00, (byte) 0xA4, 0x00, 0x00, 0x02, 0x00, 0x01}};
	private static final byte[] GET_DN = {0x00, 0x36, 0x00, 0x00, 0x20};
	private final ServerSocket serverSocket;
	private final AtomicBoolean busy = new AtomicBoolean();

	public DecodeServer() throws IOException {
		serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread(this::accept, "stand-in decoding server");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	@Override
	public void close() throws IOException {
		serverSocket.close();
	}

	private void accept() {
		try {
			while (true) {
				Socket client = serverSocket.accept();
				new Thread(() -> serve(client), "stand-in decoding session").start();
			}
		} catch (IOException e) {
			// closed
		}
	}

	private void serve(Socket client) {
		boolean session = false;
		try (Socket socket = client) {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			if (read(in, 'H') == null) {
				return;
			}
			session = busy.compareAndSet(false, true);
			send(out, session ? 'O' : 'B', new byte[0]);
			byte[] licence = session ? read(in, 'L') : null;
			if (licence == null || licence.length < 3) {
				return;
			}
			if (((licence[1] & 0xFF) << 8 | (licence[2] & 0xFF)) == 0) {
				send(out, 'R', new byte[0]);
				return;
			}
			send(out, 'O', new byte[0]);
			byte[] result = licence[0] == 'B' ? bluetoothSession(in, out) : nfcSession(in, out);
			// the next session may start as soon as the client has the result
			busy.set(false);
			send(out, result == null ? 'X' : 'E', result == null ? new byte[0] : result);
			read(in, 'C');
		} catch (IOException e) {
			// the client is gone
		} finally {
			if (session) {
				busy.set(false);
			}
		}
	}

	/** 01 00 and the record; 04 00 when the reader finds no card; 00 00 on a wrong answer. */
	private byte[] bluetoothSession(DataInputStream in, DataOutputStream out) throws IOException {
		byte[] found = exchange(in, out, frame(0x20));
		if (found.length >= 6 && found[0] == 0x22 && found[3] == 0x02 && found[5] == 0x04) {
			return new byte[] {0x04, 0x00};
		}
		byte[] result = found.length == 56 ? readRecord(in, out, false) : null;
		return result == null ? new byte[2] : result;
	}

	/** 01 00 and the record; null when a reply is not the card's data and 90 00 (padded 00). */
	private byte[] nfcSession(DataInputStream in, DataOutputStream out) throws IOException {
		for (byte[] apdu : new byte[][] {SELECTS[0], SELECTS[1], SELECTS[2], GET_DN}) {
			if (cardData(exchange(in, out, apdu)) == null) {
				return null;
			}
		}
		return readRecord(in, out, true);
	}

	/** 01 00 and the record read in pieces, by reader frames or by APDUs; null on a wrong answer. */
	private static byte[] readRecord(DataInputStream in, DataOutputStream out, boolean nfc) throws IOException {
		byte[] result = new byte[2 + StubCard.RECORD];
		result[0] = 0x01;
		for (int offset = 0; offset < StubCard.RECORD; offset += PIECE) {
			byte[] apdu = {0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) PIECE};
			byte[] piece = nfc ? cardData(exchange(in, out, apdu))
					: exchange(in, out, frame(0x30, offset >> 8, offset, PIECE));
			if (piece == null || piece.length != PIECE) {
				return null;
			}
			System.arraycopy(piece, 0, result, 2 + offset, PIECE);
		}
		return result;
	}

	private static byte[] cardData(byte[] reply) {
		int n = reply.length;
		if (n < 3 || reply[n - 3] != (byte) 0x90 || reply[n - 2] != 0x00 || reply[n - 1] != 0x00) {
			return null;
		}
		return Arrays.copyOf(reply, n - 3);
	}

	private static byte[] frame(int... payload) {
		byte[] frame = new byte[4 + payload.length];
		frame[0] = (byte) 0xAA;
		frame[1] = (byte) 0x96;
		frame[2] = 0x69;
		frame[3] = (byte) payload.length;
		for (int i = 0; i < payload.length; i++) {
			frame[4 + i] = (byte) payload[i];
		}
		return frame;
	}

	private static byte[] exchange(DataInputStream in, DataOutputStream out, byte[] frame) throws IOException {
		send(out, 'F', frame);
		byte[] answer = read(in, 'A');
		if (answer == null) {
			throw new IOException("no answer");
		}
		return answer;
	}

	private static void send(DataOutputStream out, char type, byte[] data) throws IOException {
		out.writeByte(type);
		out.writeInt(data.length);
		out.write(data);
		out.flush();
	}

	/** The message's bytes; null when it is of another type. */
	private static byte[] read(DataInputStream in, char type) throws IOException {
		int got = in.readByte();
		byte[] data = new byte[in.readInt()];
		in.readFully(data);
		return got == type ? data : null;
	}
}
