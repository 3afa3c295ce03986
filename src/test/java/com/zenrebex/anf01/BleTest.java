/*
 * Runs the BLE stack end to end under Robolectric: DcBleSDK and BlueService on one side, a
 * CardReaderStub answering GATT calls on the other, with DeviceService bound through the shadow
 * application. Each test feeds DcBle events from a listener into one list and pumps the main
 * looper until the newest event has the expected action. Blocking writes run on a worker thread
 * while the test thread keeps idling the main looper, because a write returns only after callbacks
 * delivered there arrive.
 */
package com.zenrebex.anf01;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.zenrebex.anf01.lib.bluetooth4.AfBleDevice;
import com.zenrebex.anf01.lib.bluetooth4.BleUuid;
import com.zenrebex.anf01.lib.bluetooth4.BlueService;
import com.zenrebex.anf01.lib.bluetooth4.CharactertisticListReceiver;
import com.zenrebex.anf01.lib.bluetooth4.DcBle;
import com.zenrebex.anf01.lib.bluetooth4.DcBleAPI;
import com.zenrebex.anf01.lib.bluetooth4.DcBleAPIImpl;
import com.zenrebex.anf01.lib.bluetooth4.DcBleSDK;
import com.zenrebex.anf01.lib.bluetooth4.DescriptorReceiver;
import com.zenrebex.anf01.lib.bluetooth4.DeviceDiscoveredRecevier;
import com.zenrebex.anf01.lib.bluetooth4.DeviceErrorRecevier;
import com.zenrebex.anf01.lib.bluetooth4.DeviceService;
import com.zenrebex.anf01.lib.util.AFPackageOrder;
import com.zenrebex.anf01.stubs.CardReaderStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/** The BLE API through BlueService and the bound DeviceService to the reader's GATT side. */
@RunWith(RobolectricTestRunner.class)
public class BleTest {

	private static final String ADDRESS = "00:11:22:33:AA:CC";
	/**
	 * One framed command, built with getLRCSendOrder, that the tests write and compare with the
	 * stub's own answer to it.
	 */
	private static final byte[] DEVICE_INFO = AFPackageOrder.getLRCSendOrder('A', 'F', '/', (char) 0xF1, (char) 1,
			(char) 1, null, (char) 3);

	/**
	 * Synchronized because listener calls may come from a thread other than the test thread that
	 * reads the list.
	 */
	private final List<DcBle> events = Collections.synchronizedList(new ArrayList<DcBle>());
	private Application app;
	private CardReaderStub reader;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Both are static, so without this reset the previous test's init flag and discovered
		// devices would still be seen.
		BlueService.ISInitOk = false;
		BlueService.bluetoothDeviceMap.clear();
		// each test has an Android of its own: the last test's service is not this one's to release
		Field service = DcBleAPIImpl.class.getDeclaredField("blueService");
		service.setAccessible(true);
		service.set(null, null);
		// With the adapter off, connect fails at once with status 101, as the timeout test shows.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// the host's part: binding reaches the real DeviceService
		DeviceService svc = Robolectric.setupService(DeviceService.class);
		// Registering the binder makes the API's bindService call end in this DeviceService
		// instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DeviceService.class),
				svc.onBind(null));
		reader = new CardReaderStub("ANF01-BLE", ADDRESS);
		reader.attachGatt();
	}

	private int last() {
		// Throws if no event has arrived yet, so callers check isEmpty first.
		return events.get(events.size() - 1).getAction();
	}

	private void waitFor(int action) throws Exception {
		// At most 1000 rounds with a 10 ms sleep each, about 10 s plus looper work; only the
		// newest event is checked, so an awaited action followed at once by another is missed and
		// the assert fails.
		for (int i = 0; i < 1000 && (events.isEmpty() || last() != action); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertEquals(action, last());
	}

	/** the radio reports the reader to the running LE scan */
	private void advertise() {
		// getSingleLeScanCallback needs the LE scan from startScan to be registered; the empty
		// array stands for the scan record.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).getSingleLeScanCallback().onLeScan(reader.device(), reader.rssi,
				new byte[0]);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** runs a blocking write on a worker thread, as an app must, while the main looper runs */
	private byte[] onWorker(Supplier<byte[]> write) throws Exception {
		final AtomicReference<byte[]> reply = new AtomicReference<byte[]>();
		Thread t = new Thread(() -> reply.set(write.get()));
		t.start();
		// Up to 2000 rounds of 5 ms, about 10 s; the reply stays null if the write itself returned
		// null.
		for (int i = 0; t.isAlive() && i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertFalse("the write still waits", t.isAlive());
		return reply.get();
	}

	/** the API, its service bound and an LE scan running that has seen the reader */
	private DcBleAPI scanning() throws Exception {
		DcBleAPI api = DcBleSDK.createDcTokenAPI(app);
		api.setDcBleListener(events::add);
		waitFor(DcBle.BleServiceOk);
		api.startScan(null, 15000);
		advertise();
		return api;
	}

	@Test
	public void roundTripThroughDcBleSdk() throws Exception {
		DcBleAPI api = scanning();
		waitFor(DcBle.AddOk);
		// The AddOk event carries the discovered device as its biz.
		AfBleDevice found = (AfBleDevice) last_biz();
		assertEquals("ANF01-BLE", found.getDeviceName());
		// Moves the clock 15 s, past the 15000 ms scan length, so the scan stops by itself and
		// StopScan follows.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
		waitFor(DcBle.StopScan);

		api.connect(ADDRESS);
		waitFor(DcBle.InitOk);
		// The second argument bounds how long the write waits, as the deadline case in the next
		// test shows.
		byte[] reply = onWorker(() -> api.writeCharacteristic(DEVICE_INFO, 5));
		assertEquals(CardReaderStub.hexStr(reader.answer(DEVICE_INFO)), CardReaderStub.hexStr(reply));

		api.disConnect(ADDRESS);
		waitFor(DcBle.DisConnect);
		assertEquals(ADDRESS, last_biz());
	}

	private Object last_biz() {
		return events.get(events.size() - 1).getBiz();
	}

	@Test
	public void handleDataAssemblesPiecesAndDropsDataWithoutTheMark() throws Exception {
		// BlueService is used without the SDK, so its own calls and public receiver fields can be
		// reached.
		BlueService service = new BlueService(app);
		service.setDcBleListener(events::add);
		waitFor(DcBle.BleServiceOk);
		service.StartScan(null, 15000);
		advertise();
		service.Connect(ADDRESS);
		waitFor(DcBle.InitOk);

		// the reply (longer than one notification) comes late; junk arrives first, on the main thread
		reader.delayNext(400);
		// The junk is posted 200 ms in while the reply is held for 400 ms, so the junk reaches
		// handleData first and must be dropped for the reply to come back whole.
		new Thread(() -> {
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				return;
			}
			// Posted to the main looper so handleData runs on the thread that delivers
			// notifications; onWorker's idling runs it.
			new Handler(Looper.getMainLooper()).post(() -> service.handleData(new byte[] { 1, 2, 3, 4, 5, 6 }));
		}).start();
		byte[] reply = onWorker(() -> service.WriteCharacteristic(DEVICE_INFO, 5));
		assertEquals(CardReaderStub.hexStr(reader.answer(DEVICE_INFO)), CardReaderStub.hexStr(reply));

		service.ReadRemoteRSSI();
		waitFor(DcBle.RssiOk);
		assertEquals(reader.rssi, last_biz());

		// neither the write confirmation nor the reply comes: the write gives up at its deadline
		app.unregisterReceiver(service.mCharacteristicWriteReceiver);
		// With both receivers removed the write sees no broadcast and returns null once its
		// deadline of 1 passes.
		app.unregisterReceiver(service.mCharacteristicChangedReceiver);
		assertNull(onWorker(() -> service.WriteCharacteristic(DEVICE_INFO, 1)));
	}

	@Test
	public void aNewApiReleasesTheOldOneAndConnectsToAKnownAddress() throws Exception {
		final List<DcBle> old = Collections.synchronizedList(new ArrayList<DcBle>());
		// The first API's events go to old, so the check below shows what it saw after being
		// replaced.
		DcBleSDK.createDcTokenAPI(app).setDcBleListener(old::add);
		DcBleAPI api = DcBleSDK.createDcTokenAPI(app);
		api.setDcBleListener(events::add);
		waitFor(DcBle.BleServiceOk);
		api.connect(ADDRESS); // kept from an earlier run: no scan has seen it
		waitFor(DcBle.InitOk);
		// The InitOk device carries the stub's name, found from the address alone.
		assertEquals("ANF01-BLE", ((AfBleDevice) last_biz()).getDeviceName());
		// allMatch also holds on an empty list, so this passes whether or not the old listener saw
		// BleServiceOk.
		assertTrue(old.stream().allMatch(e -> e.getAction() == DcBle.BleServiceOk));
	}

	@Test
	public void aNewScreenCreatesTheApiAgain() throws Exception {
		System.setProperty("robolectric.createActivityContexts", "true"); // each activity a context of its own
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		DcBleSDK.createDcTokenAPI(first.get()).setDcBleListener(events::add);
		waitFor(DcBle.BleServiceOk);
		// The base context is taken after destroy, to pick out the receivers that activity
		// registered.
		Context gone = first.pause().stop().destroy().get().getBaseContext();
		// as Android does, the destroyed activity's receivers are dropped
		for (ShadowApplication.Wrapper w : new ArrayList<>(shadowOf(app).getRegisteredReceivers()))
			if (w.getContext() == gone)
				gone.unregisterReceiver(w.getBroadcastReceiver());
		// Cleared so the wait below can match only the second API's BleServiceOk.
		events.clear();
		DcBleAPI api = DcBleSDK.createDcTokenAPI(Robolectric.buildActivity(Activity.class).setup().get());
		api.setDcBleListener(events::add);
		waitFor(DcBle.BleServiceOk);
		System.clearProperty("robolectric.createActivityContexts");
	}

	@Test
	public void connectTimeoutAndCommandsThatCannotStart() throws Exception {
		// The stub ignores the GATT connect, so only the connect timeout can end it.
		reader.answerGattConnect = false;
		DcBleAPI api = scanning();
		api.connect(ADDRESS);
		// 31 s of virtual time pass the connect timeout, after which the Error event carries
		// status 102.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
		waitFor(DcBle.Error);
		assertEquals(102, events.get(events.size() - 1).getStatus());

		events.clear();
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		api.connect(ADDRESS);
		waitFor(DcBle.Error);
		assertEquals(101, events.get(events.size() - 1).getStatus());
	}

	@Test
	public void receiverHelpersParseDeviceServiceBroadcasts() throws Exception {
		final List<String> got = Collections.synchronizedList(new ArrayList<String>());
		// Each helper subclass is registered for its DeviceService action, to check that it
		// unpacks that broadcast's extras.
		app.registerReceiver(new DeviceDiscoveredRecevier() {
			public void onDeviceDiscovered(BluetoothDevice device, int rssi) {
				got.add("discovered " + device.getAddress() + " " + rssi);
			}
		}, new IntentFilter(DeviceService.ACTION_DEVICE_DISCOVERED));
		app.registerReceiver(new CharactertisticListReceiver() {
			public void onCharacteristicList(String address, BluetoothGattService service,
					List<BluetoothGattCharacteristic> list) {
				got.add("characteristics " + address + " " + service.getUuid() + " " + list.size());
			}
		}, new IntentFilter(DeviceService.ACTION_CHARACTERISTIC_LIST));
		app.registerReceiver(new DescriptorReceiver() {
			public void onDescriptor(String address, BluetoothGattService service, BluetoothGattCharacteristic c,
					BluetoothGattDescriptor d, byte[] value, int status) {
				got.add("descriptor " + c.getUuid() + " " + CardReaderStub.hexStr(d.getValue()) + " " + status);
			}
		}, new IntentFilter(DeviceService.ACTION_DESCRIPTOR_WRITE));
		app.registerReceiver(new DeviceErrorRecevier() {
			public void onDeviceError(int code, String desc, String address) {
				got.add("error " + code + " " + address);
			}
		}, new IntentFilter(DeviceService.ACTION_ERROR));

		DcBleAPI api = scanning();
		api.connect(ADDRESS);
		waitFor(DcBle.InitOk);
		api.disConnect(ADDRESS);
		waitFor(DcBle.DisConnect);
		// After the disconnect the write returns null, and an ACTION_ERROR broadcast with code 103
		// for the address follows.
		assertNull(onWorker(() -> api.writeCharacteristic(DEVICE_INFO, 1))); // no connection: the write cannot start

		// Expected in order: one discovery with the stub's rssi, the SPP service with 2
		// characteristics, a descriptor write of 0100, the standard enable-notification value, on
		// the read characteristic with status 0, then the write's error.
		assertEquals(List.of("discovered " + ADDRESS + " " + reader.rssi,
				"characteristics " + ADDRESS + " " + BleUuid.SPP_SERVICE + " 2",
				"descriptor " + BleUuid.SPP_READ_SERVICE + " 0100 0",
				"error 103 " + ADDRESS), got);
	}
}
