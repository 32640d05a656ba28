/*
 * The library's example: an app reads a card by Bluetooth and then by NFC. Robolectric is the
 * Android host, and the stand-ins in stubs/ play the reader, the card and the decoding server
 * (see README). Run it with: mvn -B test -Dtest=ReadCardExample
 */
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.renrazo.android.IDCReader.IdentityCard;
import com.solsatec.YSBluetoothCardReader.BluetoothReader;
import com.solsatec.YSNfcCardReader.NfcCardReader;
import com.solsatec.stubs.DecodeServer;
import com.solsatec.stubs.StubCard;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The test thread only starts reads and waits; each result is printed by a handler on a thread of
 * its own.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {

	/** The app's Handler: prints the card, or the error, that a read ends with. */
	private static class CardHandler extends Handler {
		/**
		 * One count: the first result or failure ends the wait, and any message after it is not
		 * waited for.
		 */
		private final CountDownLatch done = new CountDownLatch(1);
		private final String how;

		CardHandler(Looper looper, String how) {
			super(looper);
			this.how = how;
		}

		@Override
		public void handleMessage(Message msg) {
			// Only these two end a read: 30000003 carries the IdentityCard in obj, 90000009 a code
			// in arg1 and a text in obj. Other messages, which a read also sends before its
			// result, return without counting down.
			if (msg.what == 30000003) {
				IdentityCard card = (IdentityCard) msg.obj;
				Bitmap photo = card.getImage();
				System.out.println(how + " card:\n  " + card.getNameText() + ", " + card.getSexText() + ", "
						+ card.getMingZuText() + ", born " + card.getBirthdayText() + "\n  " + card.getAddressText()
						+ "\n  number " + card.getNumberText() + ", issued by " + card.getQianfaText()
						+ ", valid " + card.getEffectiveDate() + "\n  DN " + card.getDecodeText()
						+ "\n  photo " + photo.getWidth() + "x" + photo.getHeight());
			} else if (msg.what == 90000009) {
				System.out.println(how + " read failed: " + msg.arg1 + " " + msg.obj);
			} else {
				return;
			}
			done.countDown();
		}

		void awaitRead() throws InterruptedException {
			// A read that never sends a result makes the test fail after 30 seconds instead of
			// hanging.
			assertTrue(how + " read did not end", done.await(30, TimeUnit.SECONDS));
		}
	}

	@Test
	public void readCardByBluetoothAndByNfc() throws Exception {
		// The host's part: Bluetooth and NFC on, a card on the reader and held to the phone.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		ShadowNfcAdapter.setNfcHardwareExists(true);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		shadowOf(NfcAdapter.getDefaultAdapter(activity)).setEnabled(true);
		// The photo is 1,024 bytes, the only size the photo decoder takes; the DN is 32 bytes. The
		// casts wrap, so at i = 100 the photo byte is 300 - 256 = 44.
		byte[] photo = new byte[1024];
		byte[] dn = new byte[32];
		for (int i = 0; i < photo.length; i++) {
			photo[i] = (byte) (i * 3);
		}
		for (int i = 0; i < dn.length; i++) {
			dn[i] = (byte) (i * 37 + 11);
		}
		StubCard.lay(new StubCard(photo, dn, "陈小明", "1", "01", "19880808", "广东省广州市天河区体育西路1号",
				"440106198808080031", "广州市公安局天河分局", "20180808", "20380808"));
		// The handlers get their messages on this thread, so they keep running while the test
		// thread blocks in awaitRead.
		HandlerThread appThread = new HandlerThread("app");
		appThread.start();

		try (DecodeServer server = new DecodeServer()) {
			// By Bluetooth: check, connect to the paired reader by its address, read.
			CardHandler bluetooth = new CardHandler(appThread.getLooper(), "Bluetooth");
			BluetoothReader btReader = new BluetoothReader(activity, bluetooth);
			btReader.setTheServer("127.0.0.1", server.getPort());
			// When Bluetooth is off, no read starts, and awaitRead fails after 30 seconds.
			if (btReader.checkBltDevice(activity)) {
				btReader.blueToothConnection("00:11:22:33:44:55");
				btReader.readCard();
			}
			// The NFC read starts only after this one ends, since the server takes one session at
			// a time.
			bluetooth.awaitRead();

			// By NFC: listen for the activity, then hand on the tag's intent as the system delivers it.
			CardHandler nfc = new CardHandler(appThread.getLooper(), "NFC");
			NfcCardReader nfcReader = new NfcCardReader(nfc, activity);
			nfcReader.setTheServer("127.0.0.1", server.getPort());
			assertTrue(nfcReader.enabledNFCMessage());
			Bundle extras = new Bundle();
			extras.putByteArray("appdata", new byte[4]);
			extras.putByteArray("protinfo", new byte[3]);
			// Tech 2 is NfcB, which reads its appdata and protinfo from these extras, so the tag
			// carries both.
			Tag tag = Tag.createMockTag(new byte[4], new int[] {2}, new Bundle[] {extras}, 0L);
			Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
			// isNFC accepts a tech-discovered intent, not a tag-discovered one.
			if (nfcReader.isNFC(intent)) {
				nfcReader.CreateCard(intent);
			}
			nfc.awaitRead();
			nfcReader.endNFCListener();
		} finally {
			// The laid card is static, so it is cleared to keep later tests in the same JVM from
			// finding it.
			StubCard.lay(null);
			appThread.quit();
		}
	}
}
