package com.solsatec.YSBluetoothCardReader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Message;
import android.provider.Settings;

import com.renrazo.android.IDCReader.IdentityCard;
import com.solsatec.RecordingHandler;
import com.solsatec.stubs.DecodeServer;
import com.solsatec.stubs.StubCard;
import com.solsatec.util.ByteUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

@RunWith(RobolectricTestRunner.class)
public class BluetoothReaderTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private final Application app = RuntimeEnvironment.getApplication();
	private final RecordingHandler handler = new RecordingHandler();
	private DecodeServer server;
	private BluetoothReader reader;

	@Before
	public void setUp() throws Exception {
		// Bluetooth must be on for checkBltDevice, which connectAndRead asserts true;
		// bluetoothOffIsReported turns it off again.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		server = new DecodeServer();
		reader = new BluetoothReader(app, handler);
		reader.setTheServer("127.0.0.1", server.getPort());
	}

	@After
	public void tearDown() throws Exception {
		// StubCard.lay is static, so without this the next test would still find this test's card.
		StubCard.lay(null);
		reader.closeBlueTooth();
		server.close();
	}

	/** Connects by address, as an app does first, then reads; returns the last message. */
	private Message connectAndRead(int result) throws InterruptedException {
		assertTrue(reader.checkBltDevice(app));
		reader.blueToothConnection(ADDRESS);
		assertEquals(ADDRESS, ((BluetoothDevice) handler.expect(BluetoothReader.BLUETOOTH_CONNECTION_SUCCESS).obj).getAddress());
		assertEquals(ADDRESS, reader.getDeviceAddress());
		reader.readCard();
		// expect fails on any message missing, extra or out of order, waiting up to 20 seconds for
		// each.
		return handler.expect(BluetoothReader.BLUETOOTH_CONNECTION_SUCCESS, 10000001, 101, result);
	}

	@Test
	public void readsTheCardOnTheReader() throws Exception {
		byte[] dn = new byte[32];
		// Only the first and last DN bytes are set, so the hex compare checks both ends of all 32
		// bytes.
		dn[0] = 0x5A;
		dn[31] = (byte) 0xC3;
		StubCard.lay(new StubCard(new byte[1024], dn, "王五", "1", "03", "20010930", "上海市黄浦区",
				"310101200109300011", "上海市公安局", "20190101", "20290101"));

		IdentityCard card = (IdentityCard) connectAndRead(30000003).obj;

		assertEquals("王五", card.getNameText());
		assertEquals("回", card.getMingZuText());
		assertEquals("310101200109300011", card.getNumberText());
		// The yyyyMMdd start and end dates come back dotted and joined by a hyphen.
		assertEquals("2019.01.01-2029.01.01", card.getEffectiveDate());
		assertEquals(ByteUtil.printHexString(dn), card.getDecodeText());
		assertNotNull(card.getImage());
		assertTrue(reader.getTime().endsWith("ms"));
	}

	@Test
	public void noCardEndsInCardNotFound() throws Exception {
		// No card is laid, so the read ends in code -14 with the reader's not-found text.
		Message message = connectAndRead(90000009);

		assertEquals(-14, message.arg1);
		assertEquals("未找到身份证！", message.obj);
	}

	@Test
	public void readsInARowForLongerThanTheWatchdogEachEndOnce() throws Exception {
		connectAndRead(90000009);
		// Reads run back to back for 11 seconds. Each must post exactly its four messages, because
		// a late or doubled message from an earlier read would shift the queue and fail the next
		// expect.
		for (long end = System.currentTimeMillis() + 11000; System.currentTimeMillis() < end; ) {
			reader.readCard();
			assertEquals(-14, handler.expect(BluetoothReader.BLUETOOTH_CONNECTION_SUCCESS, 10000001, 101, 90000009).arg1);
		}
	}

	@Test
	public void aReadGivenUpOnLeavesTheNextReplyToTheNextRead() throws Exception {
		// A loopback socket pair stands for the Bluetooth link: Btread reads phone's side, and
		// device is the far end.
		try (ServerSocket listener = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket phone = new Socket(listener.getInetAddress(), listener.getLocalPort());
				Socket device = listener.accept()) {
			// Nothing has been sent yet, so Btread gives up with -1. The three bytes written after
			// that must reach the next call rather than be lost.
			assertEquals(-1, BluetoothReader.Btread(phone.getInputStream(), new byte[1200]));
			device.getOutputStream().write(new byte[] {1, 2, 3});
			byte[] reply = new byte[1200];

			assertEquals(3, BluetoothReader.Btread(phone.getInputStream(), reply));
			assertEquals(3, reply[2]);
		}
	}

	@Test
	public void serverNotListeningEndsInConnectionFailed() throws Exception {
		int closedPort;
		// Closing the socket frees its port, so normally nothing listens there and the server
		// connection fails with -11.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		reader.setTheServer("127.0.0.1", closedPort);

		Message message = connectAndRead(90000009);

		assertEquals(-11, message.arg1);
		assertEquals("服务器连接失败！", message.obj);
	}

	@Test
	public void bluetoothOffIsReported() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);

		assertFalse(reader.checkBltDevice(app));
	}

	@Test
	public void opensTheBluetoothSettings() {
		BluetoothReader.openSystemBlt();

		// The started intent is recorded on the application's shadow.
		assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
	}
}
