/*
 * Checks LOGUtil's command interface. receiveDictate takes commands to open or close the record
 * log, read it, page it, or delete either log, and it returns page text or a negative code as a
 * string. The tests cover paging at 500 lines a page, that closing stops writes, that each delete
 * removes only its own file, and the size limit on reading.
 */
package com.solsatec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import com.solsatec.YSNfcCardReader.NfcCardReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.RandomAccessFile;

@RunWith(RobolectricTestRunner.class)
public class LOGUtilTest {

	private static void assertPage(String page, int first, int last) {
		// Pages are CRLF-separated lines. Only the line count and the first and last line numbers
		// are checked, so anything written before "line" on each line doesn't matter.
		String[] lines = page.split("\r\n");
		assertEquals(last - first + 1, lines.length);
		assertTrue(lines[0], lines[0].endsWith(" line " + first));
		assertTrue(lines[lines.length - 1], lines[lines.length - 1].endsWith(" line " + last));
	}

	@Test
	public void pagesARecordLogDownAndBackUp() {
		LOGUtil.receiveDictate(LOGUtil.OPEN_LOG);
		// 1200 lines at 500 a page give pages of 500, 500 and 200 lines.
		for (int i = 1; i <= 1200; i++) {
			LOGUtil.writeLOG("line " + i);
		}

		String page1 = LOGUtil.receiveDictate(LOGUtil.READ_RECORD_LOG);
		String page2 = LOGUtil.receiveDictate(LOGUtil.PAGE_DOWN);
		String page3 = LOGUtil.receiveDictate(LOGUtil.PAGE_DOWN);

		assertEquals(3, LOGUtil.getPages());
		assertPage(page1, 1, 500);
		assertPage(page2, 501, 1000);
		assertPage(page3, 1001, 1200);
		// Paging past the last page returns "-3", and before the first returns "-2". The checks
		// that follow fix which page each later move gives, including the move right after a
		// refused one.
		assertEquals("-3", LOGUtil.receiveDictate(LOGUtil.PAGE_DOWN));
		assertEquals(page3, LOGUtil.receiveDictate(LOGUtil.PAGE_UP));
		assertEquals(page2, LOGUtil.receiveDictate(LOGUtil.PAGE_UP));
		assertEquals(page3, LOGUtil.receiveDictate(LOGUtil.PAGE_DOWN));
		assertEquals(page2, LOGUtil.receiveDictate(LOGUtil.PAGE_UP));
		assertEquals(page1, LOGUtil.receiveDictate(LOGUtil.PAGE_UP));
		assertEquals("-2", LOGUtil.receiveDictate(LOGUtil.PAGE_UP));
		assertEquals(page1, LOGUtil.receiveDictate(LOGUtil.PAGE_DOWN));
		assertEquals(1, LOGUtil.getCurrPage());
	}

	@Test
	public void closeLogStopsTheRecordLog() {
		// LOGOperation has the same effect on the record log as passing the command to
		// receiveDictate.
		NfcCardReader.LOGOperation(LOGUtil.OPEN_LOG);
		LOGUtil.writeLOG("kept");
		NfcCardReader.LOGOperation(LOGUtil.CLOSE_LOG);
		LOGUtil.writeLOG("dropped");

		String log = LOGUtil.receiveDictate(LOGUtil.READ_RECORD_LOG);
		assertTrue(log.contains("kept"));
		assertFalse(log.contains("dropped"));
	}

	@Test
	public void eachDeleteRemovesItsOwnLog() {
		// The result log is deleted first, so its existence below can only come from this test's
		// write.
		LOGUtil.receiveDictate(LOGUtil.DELETE_RESULT_LOG);
		LOGUtil.receiveDictate(LOGUtil.OPEN_LOG);
		LOGUtil.writeLOG("record");
		LOGUtil.writeResultLog("result");
		File record = new File(LOGUtil.getFilePath());
		File result = new File(Environment.getExternalStorageDirectory(), "solsatec/solsatecReadResult.txt");
		assertTrue(record.exists() && result.exists());

		LOGUtil.receiveDictate(LOGUtil.DELETE_RECORD_LOG);
		assertFalse(record.exists());
		assertTrue(result.exists());

		LOGUtil.receiveDictate(LOGUtil.DELETE_RESULT_LOG);
		assertFalse(result.exists());
	}

	@Test
	public void logOver10MegabytesIsNotRead() throws Exception {
		LOGUtil.receiveDictate(LOGUtil.OPEN_LOG);
		LOGUtil.writeLOG("line 1");
		try (RandomAccessFile file = new RandomAccessFile(LOGUtil.getFilePath(), "rw")) {
			// 11L << 20 pads the file to 11,534,336 bytes, over the 10 MB the test's name gives,
			// so the read is refused with "-1".
			file.setLength(11L << 20);
		}

		assertEquals("-1", LOGUtil.receiveDictate(LOGUtil.READ_RECORD_LOG));
	}
}
