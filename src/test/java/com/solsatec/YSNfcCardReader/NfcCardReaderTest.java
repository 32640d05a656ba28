package com.solsatec.YSNfcCardReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcB;
import android.os.Bundle;
import android.os.Message;

import com.renrazo.android.IDCReader.IdentityCard;
import com.solsatec.RecordingHandler;
import com.solsatec.stubs.DecodeServer;
import com.solsatec.stubs.StubCard;
import com.solsatec.util.ByteUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class NfcCardReaderTest {
	private Activity activity;
	private final RecordingHandler handler = new RecordingHandler();
	private DecodeServer server;
	private NfcCardReader reader;

	@Before
	public void setUp() throws Exception {
		// The shadow's hardware flag and FEATURE_NFC are both set before the activity is built and
		// getDefaultAdapter is first called, so an adapter exists to enable.
		ShadowNfcAdapter.setNfcHardwareExists(true);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
		server = new DecodeServer();
		reader = new NfcCardReader(handler, activity);
		reader.setTheServer("127.0.0.1", server.getPort());
	}

	@After
	public void tearDown() throws Exception {
		// The laid card is static; clearing it keeps the next test's no-card cases true.
		StubCard.lay(null);
		server.close();
	}

	/** Enables NFC for the activity, then hands it a card's tag as the system delivers it. */
	private Message read(int result) throws InterruptedException {
		assertTrue(reader.enabledNFCMessage());
		Bundle extras = new Bundle();
		// NfcB reads these two extras from the tag's bundle, and 2 in createMockTag is NfcB's
		// technology code, so the reader can open the tag as NfcB.
		extras.putByteArray("appdata", new byte[4]);
		extras.putByteArray("protinfo", new byte[3]);
		Tag tag = Tag.createMockTag(new byte[4], new int[] {2}, new Bundle[] {extras}, 0L);
		// isNFC accepts this action; the last test shows that ACTION_TAG_DISCOVERED is not
		// accepted.
		Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
		assertTrue(reader.isNFC(intent));
		reader.CreateCard(intent);
		return handler.expect(10000001, result);
	}

	@Test
	public void readsTheCardHeldToThePhone() throws Exception {
		byte[] dn = new byte[32];
		dn[0] = 0x11;
		dn[31] = (byte) 0xEE;
		StubCard.lay(new StubCard(new byte[1024], dn, "赵六", "2", "08", "19751231", "广西南宁市",
				"450102197512310022", "南宁市公安局", "20100601", "长期"));

		IdentityCard card = (IdentityCard) read(30000003).obj;

		ShadowNfcAdapter adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity));
		// enabledNFCMessage set up foreground dispatch for this activity, filtering on
		// ACTION_TAG_DISCOVERED with NfcB as the single tech list.
		assertSame(activity, adapter.getEnabledActivity());
		assertTrue(adapter.getFilters()[0].hasAction(NfcAdapter.ACTION_TAG_DISCOVERED));
		assertArrayEquals(new String[][] {{NfcB.class.getName()}}, adapter.getTechLists());
		assertEquals("赵六", card.getNameText());
		assertEquals("壮", card.getMingZuText());
		// An end date of 长期 is kept as text rather than dotted, while the start date is still
		// dotted.
		assertEquals("2010.06.01-长期", card.getEffectiveDate());
		assertEquals(ByteUtil.printHexString(dn), card.getDecodeText());
		assertEquals("读取成功", reader.getMessage());
	}

	@Test
	public void noCardEndsInFailureWithTagLost() throws Exception {
		// With no card laid, the shadow's transceive throws TagLostException, and the read ends in
		// code -7 with the reader's tag-lost text.
		Message message = read(90000009);

		assertEquals(-7, message.arg1);
		assertEquals("卡片丢失请重试", reader.getMessage());
	}

	@Test
	public void serverNotListeningEndsInConnectionFailed() throws Exception {
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// The port was just freed, so normally nothing listens there and the read ends in -11.
		reader.setTheServer("127.0.0.1", closedPort);

		assertEquals(-11, read(90000009).arg1);
	}

	@Test
	public void nfcOffIsReported() {
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(false);

		assertFalse(reader.enabledNFCMessage());
	}

	@Test
	public void onlyATechDiscoveredIntentIsACard() {
		// A tag-discovered intent is rejected even without a tag extra.
		assertFalse(reader.isNFC(new Intent(NfcAdapter.ACTION_TAG_DISCOVERED)));
	}
}
