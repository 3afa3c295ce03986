/*
 * Tests BlueManager's reader administration, user-info storage and chip-transaction calls over the
 * RFCOMM reader that ReaderTestBase attaches. The state listener is empty, so connecting is
 * confirmed by polling isConnected. Results come back as maps keyed by tag, with "0000" holding
 * the status.
 */
package com.zenrebex.anf01;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zenrebex.anf01.lib.bluetooth4.AfBleDevice;
import com.zenrebex.anf01.lib.inter.BlueStateListener;
import com.zenrebex.anf01.lib.model.BlueManager;
import com.zenrebex.anf01.stubs.CardReaderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** BlueManager's public calls, against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BlueManagerTest extends ReaderTestBase {

	private static final String PAN = "6222021234567890123";
	private BlueManager manager;

	@Before
	public void setUp() {
		// ReaderTestBase clears BlueManager.blueManager before this runs, so each test creates a
		// fresh manager.
		manager = BlueManager.creatBlueManager(app, new BlueStateListener() {
			public void scanDeviceState(int status, AfBleDevice blue) {
			}

			public void conDeviceState(int status, AfBleDevice blue) {
			}

			public void deviceNoConnect() {
			}
		});
	}

	private void connect() throws Exception {
		manager.startConnect(ADDRESS, 5000);
		waitFor(() -> manager.isConnected());
	}

	private static String hex(String text) {
		// initDevice takes its fields as hex, so text is turned into bytes in the platform charset
		// and then into hex.
		return CardReaderStub.hexStr(text.getBytes());
	}

	@Test
	public void administersTheReader() throws Exception {
		// Before any connection, initDevice fails even with eleven null fields.
		assertFalse(manager.initDevice(new String[11]));
		connect();

		// Of the eleven fields only positions 4 and 6 are filled; they read back under keys "01"
		// and "06".
		String[] info = { "", "", "", "", hex("SN-7788"), "", hex("KSN-0042"), "", "", "", "" };
		assertTrue(manager.initDevice(info));
		Map<String, String> device = manager.getDeviceInfo();
		assertEquals("SN-7788", device.get("01"));
		assertEquals("KSN-0042", device.get("06"));
		assertTrue(manager.deleteInitData());
		// After deleteInitData the serial number reads back empty.
		assertEquals("", manager.getDeviceInfo().get("01"));

		assertTrue(manager.modifyBTName("ANF01-SHOP"));
		assertEquals("ANF01-SHOP", reader.btName);
		assertTrue(manager.updateHardware());
		assertTrue(manager.setTACInfo(new String[] { "A000000333", "0020", "D84000A800", "0010000000", "D84004F800" }));
		assertTrue(manager.setTradeInfo(new String[] { "0840", "0840", "3132333435363738" }));
		assertEquals("0840", reader.tradeInfo.get("5F2A"));
		assertTrue(manager.loadMainKey(1, CardReaderStub.hex("0123456789ABCDEFFEDCBA9876543210"), null));
		assertArrayEquals(CardReaderStub.hex("0123456789ABCDEFFEDCBA9876543210"), reader.mainKey);
		assertTrue(manager.cancleTrans());

		// 0 when every order is accepted; 2 here, where the second order is replaced by 7F0001.
		assertEquals(0, manager.sendFileOrder(new String[] { "1C1001059F09020020", "1D0901010101" }));
		assertEquals(2, manager.sendFileOrder(new String[] { "1C1001059F09020020", "7F0001" }));
		// The stub fails its next 0x1D09 command with "01", and updateHardware reports that as
		// false.
		reader.failNext(0x1D09, "01");
		assertFalse(manager.updateHardware());
	}

	@Test
	public void storesUserInfoOverSeveralPackets() throws Exception {
		connect();
		StringBuilder text = new StringBuilder();
		// 70 copies of a 10-character word give 700 characters, sent over several packets.
		for (int i = 0; i < 70; i++)
			text.append("operator-").append(i % 10);
		assertTrue(manager.writeUserInfo(text.toString()));
		// The stub stores a two-byte length before the text.
		assertEquals(text.length() + 2, reader.userInfo.length);
		assertEquals(0x02, reader.userInfo[0]); // 700 = 0x02BC, high byte then low byte
		assertEquals((byte) 0xBC, reader.userInfo[1]);
		Map<String, String> read = manager.readUserInfo();
		assertEquals("0000", read.get("0000"));
		assertEquals(text.toString(), read.get("01"));

		String chinese = "\u6536".repeat(100); // 300 UTF-8 bytes
		assertTrue(manager.writeUserInfo(chinese));
		// The 300 UTF-8 bytes read back as the same 100 characters.
		assertEquals(chinese, manager.readUserInfo().get("01"));
	}

	@Test
	public void chipFollowUps() throws Exception {
		// Status "0004" without a connection, "0003" once connected but with no card inserted.
		assertEquals("0004", manager.getICCardNum().get("0000"));
		connect();
		assertEquals("0003", manager.getICCardNum().get("0000"));
		reader.insertIcCard(PAN, "2812");

		Map<String, String> num = manager.getICCardNum();
		// The 19-digit PAN is padded with F to an even 20 digits.
		assertEquals(PAN + "F", num.get("5A"));
		assertEquals("01", num.get("5F34"));

		Map<String, String> state = manager.getPINInputState();
		assertEquals("0000", state.get("0000"));
		// Tag 57 holds raw bytes in an ISO-8859-1 string; in hex they read PAN, D, expiry 2812,
		// then the stub's further digits.
		assertEquals(PAN + "D2812201" + "0000000", CardReaderStub.hexStr(state.get("57").getBytes("ISO-8859-1")));

		Map<String, String> two = manager.dealPBOCStandTrans_Two("00".getBytes(), null);
		assertEquals("00", two.get("8A"));
		assertEquals("@", two.get("9F27")); // 0x40: approved, a TC
		// A reply of "05" instead gives 9F27 as the zero character.
		assertEquals(String.valueOf((char) 0), manager.dealPBOCStandTrans_Two("05".getBytes(), null).get("9F27"));

		assertEquals("0000", manager.pbocTransEnd(1).get("0000"));
		Map<String, String> reversal = manager.dealReversalTrans(1);
		assertEquals("0000", reversal.get("0000"));
		assertTrue(reversal.containsKey("9F36"));
		assertEquals(1, manager.dealReversalTrans(0).size());

		String message = "0200702406C020C09A11FF00000000000080";
		assertFalse(manager.verifyMac(1, CardReaderStub.hex(message + "0000000000000000"), false)); // no MAC key
		assertTrue(manager.loadWorkKey(1, CardReaderStub.hex("11223344556677889900112233445566000000005566778899001122334455667788990000000000"), null));
		// calcMac returns the MAC as raw bytes under "01"; in hex it is appended to the message,
		// the form verifyMac checks.
		String mac = CardReaderStub.hexStr(manager.calcMac(1, CardReaderStub.hex(message), false).get("01").getBytes("ISO-8859-1"));
		assertTrue(manager.verifyMac(1, CardReaderStub.hex(message + mac), false));
		assertFalse(manager.verifyMac(1, CardReaderStub.hex(message + mac.substring(0, 14) + "00"), false)); // altered MAC
		// Two bytes, with no room for an 8-byte MAC, fail as well.
		assertFalse(manager.verifyMac(1, CardReaderStub.hex("0200"), false));
	}
}
