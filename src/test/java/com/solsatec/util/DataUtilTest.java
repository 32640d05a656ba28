package com.solsatec.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.renrazo.android.IDCReader.IdentityCard;
import com.solsatec.stubs.StubCard;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DataUtilTest {
	private String dir;

	@Before
	public void writeDecoderFiles() {
		// For the photo to decode, wltInit must find base.dat and license.lic by joining this
		// folder straight onto their names, hence the trailing slash.
		dir = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath() + "/";
		DataUtil.initImagePath(dir);
	}

	private static byte[] record(String... fields) {
		byte[] photo = new byte[1024];
		for (int i = 0; i < photo.length; i++) {
			photo[i] = (byte) i;
		}
		// The first two bytes are left as the header that the server's result puts before the
		// record.
		byte[] record = new byte[2 + StubCard.RECORD];
		System.arraycopy(new StubCard(photo, new byte[32], fields).record, 0, record, 2, StubCard.RECORD);
		return record;
	}

	@Test
	public void decodesEveryFieldAndThePhoto() {
		IdentityCard card = DataUtil.getData(record("张三", "1", "01", "19900115", "北京市东城区一号",
				"110101199001151234", "北京市公安局", "20200101", "20300101"), dir, "DN01");

		assertEquals("张三", card.getNameText());
		assertEquals("男", card.getSexText());
		assertEquals("汉", card.getMingZuText());
		assertEquals("1990年01月15日", card.getBirthdayText());
		assertEquals("北京市东城区一号", card.getAddressText());
		assertEquals("110101199001151234", card.getNumberText());
		assertEquals("北京市公安局", card.getQianfaText());
		assertEquals("2020.01.01-2030.01.01", card.getEffectiveDate());
		assertEquals("DN01", card.getDecodeText());
		assertFalse(card.isH_M_T());
		Bitmap photo = card.getImage();
		assertEquals(102, photo.getWidth());
		assertEquals(126, photo.getHeight());
	}

	@Test
	public void readsThePassLayoutAndALongTermEnd() {
		// Thirteen fields select the pass layout. After the nine ID-card fields come a pass number
		// and an issue count, which isH_M_T, getPassPortNumber and getQianfaCounts expose.
		IdentityCard card = DataUtil.getData(record("李四", "2", "57", "19800202", "", "810000198002020000",
				"", "20150505", "长期", "H12345678", "03", "", "J"), dir, "");

		assertEquals("女", card.getSexText());
		assertEquals("其它", card.getMingZuText());
		assertEquals("2015.05.05-长期", card.getEffectiveDate());
		assertTrue(card.isH_M_T());
		assertEquals("H12345678", card.getPassPortNumber());
		assertEquals("03", card.getQianfaCounts());
	}

	@Test
	public void shortRecordGivesNoCard() {
		// A record one byte short of 2 + 256 + 1024 gives null, and so does a null record.
		assertNull(DataUtil.getData(new byte[2 + 256 + 1023], dir, ""));
		assertNull(DataUtil.getData(null, dir, ""));
	}

	@Test
	public void unknownCodesGiveTheirDefaultNames() {
		// Code 9 has a name of its own, while any other unlisted or empty code falls back to 未知;
		// unlisted nation codes fall back to 未定义.
		assertEquals("未说明", DataUtil.getSex("9"));
		assertEquals("未知", DataUtil.getSex("5"));
		assertEquals("未知", DataUtil.getSex(""));
		assertEquals("未定义", DataUtil.getNation("58"));
		assertEquals("未定义", DataUtil.getNation(""));
	}
}
