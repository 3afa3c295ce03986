package com.zenrebex.anf01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.Environment;
import android.widget.Button;
import android.widget.TextView;

import com.zenrebex.anf01.lib.util.AFConstant;
import com.zenrebex.anf01.lib.util.AFPackageOrder;
import com.zenrebex.anf01.lib.util.LogWriter;
import com.zenrebex.anf01.lib.util.MyDialog;
import com.zenrebex.anf01.stubs.CardReaderStub;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The dialogs, the file log, and the frame and PIN helpers. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	private static byte[] bytes(String chars) {
		byte[] b = new byte[chars.length()];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) chars.charAt(i);
		return b;
	}

	@Test
	public void dialogsShowTheirLayouts() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		boolean[] okClicked = { false };

		Dialog two = MyDialog.showCustomMessageOkAndCancel(activity, "Pay", "12.50?", v -> okClicked[0] = true);
		two.show();
		assertEquals("Pay", text(two, R.id.title));
		assertEquals("12.50?", text(two, R.id.msg));
		assertEquals(activity.getString(R.string.cancel), text(two, R.id.cancel));
		two.findViewById(R.id.ok).performClick();
		assertTrue(okClicked[0]);
		assertTrue(two.isShowing()); // OK leaves closing to its listener
		two.findViewById(R.id.cancel).performClick();
		assertFalse(two.isShowing());

		MyDialog.showCustomMessageOK(activity, "Done", "Card read");
		Dialog ok = ShadowDialog.getLatestDialog();
		assertEquals("Card read", text(ok, R.id.msg));
		assertEquals(activity.getString(R.string.ok), ((Button) ok.findViewById(R.id.ok)).getText().toString());
		ok.findViewById(R.id.ok).performClick();
		assertFalse(ok.isShowing());

		Dialog okWithListener = MyDialog.showCustomMessageOK(activity, "Error", "No reader", v -> okClicked[0] = false);
		assertTrue(okWithListener.isShowing());
		assertEquals("Error", text(okWithListener, R.id.title));
		okWithListener.findViewById(R.id.ok).performClick();
		assertFalse(okClicked[0]);

		Dialog progress = MyDialog.showProgressDialog(activity, "Reading card...");
		assertTrue(progress.isShowing());
		assertEquals("Reading card...", text(progress, R.id.tv_mess));
	}

	@Test
	public void logWriterAppendsToTheDaysFileOnlyWhenOn() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File dir = new File(tmp.getRoot(), "log");
		File day = new File(dir, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + ".txt");
		try {
			AFConstant.isWriterLog = true;
			LogWriter log = LogWriter.open(dir.getPath(), "unused");
			log.print("swipe ok");
			log.print(UtilTest.class, "pin ok");
			log.close();
			String[] lines = new String(Files.readAllBytes(day.toPath())).split("\n");
			assertTrue(lines[0], lines[0].matches("\\[\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\]:  swipe ok"));
			assertTrue(lines[1], lines[1].endsWith("]: UtilTest pin ok"));

			AFConstant.isWriterLog = false;
			File off = new File(tmp.getRoot(), "off");
			LogWriter.open(off.getPath(), "unused").print("not written");
			assertFalse(off.exists());
		} finally {
			AFConstant.isWriterLog = false;
		}
	}

	@Test
	public void frameHasBcdLengthAndLrc() {
		byte[] payload = CardReaderStub.hex("0102030405060708090A0B0C");
		byte[] frame = AFPackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0xF1, (char) 0x01, (char) 0x07, payload,
				(char) 3);
		int lrc = 0;
		for (int i = 2; i < frame.length - 2; i++)
			lrc ^= frame[i] & 0xFF;
		assertEquals("4146" + "0016" + "2FF10107" + "0102030405060708090A0B0C" + "03" + String.format("%02X", lrc),
				CardReaderStub.hexStr(frame));
	}

	@Test
	public void tlvElementsAndTypes() {
		assertEquals("\u0081\u0003123", AFPackageOrder.packagingTLV(0x04, "123"));
		assertEquals("\u004c\u0001A", AFPackageOrder.packagingTLV(0x11, "A"));
		assertEquals("", AFPackageOrder.packagingTLV(0x07, "123"));
		assertEquals(4, AFPackageOrder.type2Element((char) 0x81));
		assertEquals(20, AFPackageOrder.type2Element((char) 0xCE));
		assertEquals(0, AFPackageOrder.type2Element((char) 0x3F));
	}

	@Test
	public void pinBlocks() throws Exception {
		assertEquals("06123456FFFFFFFF", CardReaderStub.hexStr(bytes(AFPackageOrder.getPinBlock("123456"))));
		String pan = "6222021234567890123";
		assertEquals("06123456FFFFFFFF", CardReaderStub.hexStr(bytes(AFPackageOrder.getPinBlock("123456", pan, 1))));
		// XOR with 0000 and the 12 PAN digits left of the check digit: 123456789012
		assertEquals("06122662A9876FED", CardReaderStub.hexStr(bytes(AFPackageOrder.getPinBlock("123456", pan, 0))));
		assertEquals("CardNumber Length Error", AFPackageOrder.getPinBlock("123456", "622202123456", 0));

		Cipher des3 = Cipher.getInstance("DESede/ECB/NoPadding");
		des3.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(CardReaderStub.hex("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"), "DESede"));
		assertEquals(CardReaderStub.hexStr(des3.doFinal(CardReaderStub.hex("041234FFFFFFFFFF"))),
				AFPackageOrder.getPinBlockNoPan("1234"));

		String r = AFPackageOrder.getRandom();
		assertEquals(16, r.length());
		assertTrue(r.chars().allMatch(c -> c <= 0xFF));
		assertNotEquals(r, AFPackageOrder.getRandom());
	}
}
