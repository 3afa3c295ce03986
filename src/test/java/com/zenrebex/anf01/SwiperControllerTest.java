/*
 * Drives CAFSwiperController as an app would, against the card reader on the RFCOMM socket from
 * ReaderTestBase. The listener writes each callback into events as a short string and keeps the
 * last device list and returned map in fields the tests read. swipe starts a read and returns its
 * outcome, and des3 computes the expected 3DES results independently, so MAC and PIN outputs can
 * be checked.
 */
package com.zenrebex.anf01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import com.zenrebex.anf01.lib.bluetooth4.AfBleDevice;
import com.zenrebex.anf01.lib.inter.AFSwiperControllerListener;
import com.zenrebex.anf01.lib.inter.CAFSwiperController;
import com.zenrebex.anf01.lib.model.BlueManager;
import com.zenrebex.anf01.stubs.CardReaderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** CAFSwiperController, as an app calls it, against the reader stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SwiperControllerTest extends ReaderTestBase {

	private static final String PAN = "6222021234567890123";
	/**
	 * 40 hex digits each; des3 uses only the first 32, a 16-byte key.
	 */
	private static final String PIN_KEY = "1122334455667788990011223344556600000000";
	private static final String MAC_KEY = "A1A2A3A4A5A6A7A8B1B2B3B4B5B6B7B800000000";

	/**
	 * Synchronized, since callbacks may arrive on another thread while the test reads.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
	private List<AfBleDevice> devices;
	/**
	 * volatile so a map set from a callback thread is seen by the test thread.
	 */
	private volatile Map<String, String> info;
	private CAFSwiperController controller;

	@Before
	public void setUp() {
		controller = new CAFSwiperController(app, new AFSwiperControllerListener() {
			public void onDeviceScanning() { events.add("scanning"); }
			public void onDeviceScanStopped() { events.add("scanStopped"); }
			public void onDeviceListRefresh(List<AfBleDevice> list) { devices = new ArrayList<AfBleDevice>(list); }
			public void onDeviceConnected() { events.add("connected"); }
			public void onDeviceConnectedFailed() { events.add("connectFailed"); }
			public void onDeviceDisconnected() { events.add("disconnected"); }
			public void onWaitingForDevice() { events.add("waitingForDevice"); }
			public void onReturnDeviceInfo(Map<String, String> map) { info = map; }
			public void onWaitingForCardSwipe() { events.add("waitingForCard"); }
			public void onReturnCardInfo(Map<String, String> map) { info = map; events.add("card"); }
			public void onTimeout() { events.add("timeout"); }
			public void onError(int errorCode) { events.add("error " + errorCode); }
			public void onNeedInsertICCard() { events.add("insertIC"); }
		});
	}

	private void connect() throws Exception {
		controller.connectDevice(ADDRESS, 5);
		waitFor(() -> events.contains("connected"));
	}

	/** startSwiper and wait for its last callback */
	private String swipe(String amount, int timeout) throws Exception {
		// Cleared first so index 0 is the swiper's start callback and index 1 the outcome; waitFor
		// gives up after about 20 s.
		events.clear();
		controller.startSwiper(amount, timeout);
		waitFor(() -> events.size() > 1);
		return events.get(1);
	}

	private static String des3(String key, byte[] data) throws Exception {
		// 32 hex digits plus the first 16 again make a 24-byte K1K2K1 key, the same expansion
		// DES3Utils uses.
		byte[] k = CardReaderStub.hex(key.substring(0, 32) + key.substring(0, 16));
		Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
		c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
		return CardReaderStub.hexStr(c.doFinal(data));
	}

	@Test
	public void scanReportsReadersThatMatchTheNameFilter() {
		// HEADSET does not contain ANF01, so only the reader reaches the list.
		BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
		shadowOf(headset).setName("HEADSET");
		controller.startScan(new String[] { "ANF01" }, 15);
		radio(BluetoothDevice.ACTION_FOUND, headset);
		radio(BluetoothDevice.ACTION_FOUND, reader.device());
		controller.stopScan();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertEquals(1, devices.size());
		assertEquals("ANF01-0001", devices.get(0).getDeviceName());
		assertEquals(ADDRESS, devices.get(0).getAddress());
		assertEquals(List.of("scanning", "scanStopped"), events);
	}

	@Test
	public void scanWithBluetoothOffIsAnError() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		controller.startScan(null, 15);
		// The error comes synchronously, with no looper idle needed to see it.
		assertEquals(List.of("error 2003"), events);
	}

	@Test
	public void connectsAndLosesTheLink() throws Exception {
		connect();
		assertTrue(controller.isConnected());
		controller.disconnectDevice();
		// The ACL broadcast is sent before the assert, as Android would after disconnectDevice.
		radio(BluetoothDevice.ACTION_ACL_DISCONNECTED, reader.device());
		assertTrue(events.contains("disconnected"));
		assertFalse(controller.isConnected());
	}

	@Test
	public void connectFailsWhenTheReaderDoesNotAnswer() throws Exception {
		// The reader's RFCOMM connect is blocked, so connectDevice with limit 1 ends in
		// connectFailed.
		shadowOf(reader.device().createRfcommSocketToServiceRecord(UUID.randomUUID())).blockConnect();
		controller.connectDevice(ADDRESS, 1);
		waitFor(() -> events.contains("connectFailed"));
		assertFalse(controller.isConnected());
	}

	@Test
	public void returnsDeviceInfo() throws Exception {
		connect();
		controller.getDeviceInfo();
		assertEquals("AF01T0000123", info.get(CAFSwiperController.AFSWIPER_RETURN_MAP_KEY_TERMINALSN));
		assertEquals("FFFF9876543210E00001", info.get(CAFSwiperController.AFSWIPER_RETURN_MAP_KEY_KSN));
	}

	@Test
	public void readsAMagneticCard() throws Exception {
		connect();
		reader.swipeMagneticCard(PAN, "2812", "101", "99" + PAN);
		assertEquals("card", swipe("12.50", 20));
		assertEquals(PAN, info.get("CARDNUMBER"));
		assertEquals("2812", info.get("EXPIRED"));
		// 19 PAN digits, D, 2812, 101 and seven zeros make the reported length 34.
		assertEquals(PAN + "D28121010000000", info.get("TRACK2"));
		assertEquals("34", info.get("TRACK2LENGTH"));
		// Track 3 is 21 digits, "99" and the PAN, padded with F to 22; the length counts digits
		// only.
		assertEquals("99" + PAN + "F", info.get("TRACK3"));
		assertEquals("21", info.get("TRACK3LENGTH"));
		assertEquals("01", info.get("NEEDPIN"));
		assertNull(info.get("ICCARDFLAG"));
	}

	@Test
	public void readsAnIcCard() throws Exception {
		connect();
		reader.insertIcCard(PAN, "2812");
		controller.setSwiperParameters(1, 2);
		assertEquals("card", swipe("12.5", 20));
		assertEquals(PAN, info.get("CARDNUMBER"));
		assertEquals(PAN + "D28122010000000", info.get("TRACK2"));
		assertEquals("01", info.get("CRDSQN"));
		// Six digits for the chip card, against four for the magnetic one.
		assertEquals("281231", info.get("EXPIRED"));
		assertEquals("01", info.get("NEEDPIN"));
		assertEquals("01", info.get("ICCARDFLAG"));
		// 12.5 becomes tag 9F02, length 06, value 000000001250: the amount in hundredths over
		// twelve digits.
		assertTrue(info.get("ICDATA"), info.get("ICDATA").contains("9F0206000000001250"));
		assertTrue(info.get("ICDATA").contains("9F2608"));
	}

	@Test
	public void icRefusalsAreErrors() throws Exception {
		connect();
		reader.insertIcCard(PAN, "2812");
		controller.setSwiperParameters(1, 2);
		// Each DF75 value in the stub's chip answer maps to its own error code, one swipe per
		// case.
		String[][] cases = { { "02", "error 2000" }, { "05", "error 2001" }, { "01", "error 2002" } };
		for (String[] c : cases) {
			reader.setIcTag("DF75", c[0]);
			assertEquals(c[1], swipe("1", 20));
		}
		reader.setIcTag("DF75", "03");
		assertEquals("card", swipe("1", 20));
		// With "03" the read succeeds, but NEEDPIN becomes "00".
		assertEquals("00", info.get("NEEDPIN"));
	}

	@Test
	public void importsKeysThenCalculatesMacAndEncryptsPin() throws Exception {
		connect();
		assertTrue(controller.importWorkingKey(PIN_KEY, MAC_KEY));
		// Of the 20 key bytes passed in, the reader keeps 16.
		assertEquals(16, reader.macKey.length);

		// the reader's MAC: the 8-byte blocks XORed, under the MAC key
		String data = "0200F02406C020C09A11";
		// With 10 data bytes, bytes 8 and 9 fold back into block positions 0 and 1, and the rest
		// stay zero.
		byte[] block = new byte[8];
		byte[] bytes = CardReaderStub.hex(data);
		for (int i = 0; i < bytes.length; i++)
			block[i % 8] ^= bytes[i];
		assertEquals(des3(MAC_KEY, block), controller.calcMac(data));

		// Before any card read, encryptPin returns null and reports error 1008.
		assertEquals("error 1008", encryptPinError());
		reader.swipeMagneticCard(PAN, "2812", "101", null);
		swipe("1", 20);
		// The PIN block is length 06, the digits and F padding, with no PAN mixed in, encrypted
		// under the PIN key.
		assertEquals(des3(PIN_KEY, CardReaderStub.hex("06123456FFFFFFFF")), controller.encryptPin("123456"));
	}

	private String encryptPinError() {
		events.clear();
		assertNull(controller.encryptPin("123456"));
		return events.get(0);
	}

	@Test
	public void busyGuardAndReset() throws Exception {
		connect();
		// The delayed reply keeps the first swipe busy, so the second startSwiper and
		// getDeviceInfo both get 1007 at once; subList skips "connected" at index 0.
		reader.delayNext(300);
		controller.startSwiper("1", 20);
		controller.startSwiper("1", 20);
		controller.getDeviceInfo();
		assertEquals(List.of("waitingForCard", "error 1007", "error 1007"), events.subList(1, 4));
		waitFor(() -> events.contains("timeout"));

		controller.resetSwiperController();
		// Reset clears the static BlueManager; a new controller with a null listener starts
		// unconnected.
		assertNull(BlueManager.blueManager);
		controller = new CAFSwiperController(app, null);
		assertFalse(controller.isConnected());
	}

	@Test
	public void errorPaths() throws Exception {
		controller.getDeviceInfo();
		controller.startSwiper("1", 20);
		assertNull(controller.calcMac("00"));
		// Without a connection every call reports waitingForDevice, and calcMac returns null.
		assertEquals(List.of("waitingForDevice", "waitingForDevice", "waitingForDevice"), events);

		connect();
		assertFalse(controller.importWorkingKey(PIN_KEY.substring(1), MAC_KEY));
		assertNull(controller.calcMac("ABC"));
		assertNull(controller.calcMac(""));
		// A key one digit short, the odd-length "ABC" and the empty string each report 1001.
		assertEquals(List.of("error 1001", "error 1001", "error 1001"), events.subList(events.size() - 3, events.size()));

		assertEquals("timeout", swipe("1", 20)); // no card: the reader's own timeout
		reader.swipeMagneticCard(PAN, "2812", "101", null);
		// The stub fails the next 0xD121 command with "01", which surfaces as 1001, as does a
		// corrupted reply.
		reader.failNext(0xD121, "01");
		assertEquals("error 1001", swipe("1", 20));
		reader.corruptNext();
		assertEquals("error 1001", swipe("1", 20));
		// A failed 0xD122 with "06" surfaces as 1008 instead.
		reader.failNext(0xD122, "06");
		assertEquals("error 1008", swipe("1", 20));
		reader.swipeMagneticCard(PAN, "2812", "201", null);
		// With "201" in place of "101", the controller asks for the chip card.
		assertEquals("insertIC", swipe("1", 20));
	}

	@Test
	public void aLateReplyIsATimeout() throws Exception {
		connect();
		reader.swipeMagneticCard(PAN, "2812", "101", null);
		// The reply is held 10.5 s; with timeout 0 the controller stops waiting before it arrives
		// and reports a timeout.
		reader.delayNext(10500);
		assertEquals("timeout", swipe("1", 0));
	}
}
