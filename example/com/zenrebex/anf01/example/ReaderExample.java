/*
 * Runs the swiper controller end to end under Robolectric, the way an app would. It turns the
 * shadow Bluetooth adapter on and prepares a card reader object. It then scans, injects a
 * discovery broadcast, connects and loads working keys. Next it runs a magnetic-stripe swipe and
 * an IC-card read, each followed by PIN encryption, and finally disconnects. Each asynchronous
 * step is moved along by idle(), and the listener's card-ending callbacks set cardDone to end each
 * swipe's wait.
 */
package com.zenrebex.anf01.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.zenrebex.anf01.lib.bluetooth4.AfBleDevice;
import com.zenrebex.anf01.lib.inter.AFSwiperControllerListener;
import com.zenrebex.anf01.lib.inter.CAFSwiperController;
import com.zenrebex.anf01.stubs.CardReaderStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/**
 * Uses the library as an app does, against the card reader stand-in in stubs/, under Robolectric.
 * Run: mvn -q test -Dtest=ReaderExample [-Dpan=...] [-Damount=...] [-Dpin=...]
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderExample {

	/**
	 * Set by the four callbacks that end a card read (card info, timeout, error, insert-IC
	 * request). It is volatile so the polling loop in swipe sees a write made on another thread.
	 */
	private volatile boolean cardDone;

	@Test
	public void run() throws Exception {
		String pan = System.getProperty("pan", "6222021234567890123");
		String amount = System.getProperty("amount", "12.50");
		String pin = System.getProperty("pin", "123456");
		Application app = RuntimeEnvironment.getApplication();

		// The host's part: Bluetooth on, and a reader within reach.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		CardReaderStub reader = new CardReaderStub("ANF01-0001", "00:11:22:33:AA:BB");
		reader.attachRfcomm();

		CAFSwiperController controller = new CAFSwiperController(app, new AFSwiperControllerListener() {
			public void onDeviceScanning() { print("onDeviceScanning"); }
			public void onDeviceScanStopped() { print("onDeviceScanStopped"); }
			public void onDeviceListRefresh(List<AfBleDevice> list) {
				for (AfBleDevice d : list)
					print("onDeviceListRefresh: " + d.getDeviceName() + " " + d.getAddress());
			}
			public void onDeviceConnected() { print("onDeviceConnected"); }
			public void onDeviceConnectedFailed() { print("onDeviceConnectedFailed"); }
			public void onDeviceDisconnected() { print("onDeviceDisconnected"); }
			public void onWaitingForDevice() { print("onWaitingForDevice"); }
			public void onReturnDeviceInfo(Map<String, String> map) { print("onReturnDeviceInfo: " + map); }
			public void onWaitingForCardSwipe() { print("onWaitingForCardSwipe"); }
			public void onReturnCardInfo(Map<String, String> map) { print("onReturnCardInfo: " + map); cardDone = true; }
			public void onTimeout() { print("onTimeout"); cardDone = true; }
			public void onError(int errorCode) { print("onError: " + errorCode); cardDone = true; }
			public void onNeedInsertICCard() { print("onNeedInsertICCard"); cardDone = true; }
		});

		controller.startScan(new String[] { "ANF01" }, 15);
		Intent found = new Intent(BluetoothDevice.ACTION_FOUND); // what the radio reports
		found.putExtra(BluetoothDevice.EXTRA_DEVICE, reader.device());
		// Broadcasts reach registered receivers only when the main looper runs, hence the idle()
		// before stopScan.
		app.sendBroadcast(found);
		idle();
		controller.stopScan();

		controller.connectDevice(reader.address, 10);
		// Polls up to 500 times, each at least 10 ms, so it waits about five seconds or more
		// before moving on without an error. The extra idle() afterwards flushes work queued by
		// the connection.
		for (int i = 0; i < 500 && !controller.isConnected(); i++)
			idle();
		idle();
		controller.getDeviceInfo();
		print("importWorkingKey: " + controller.importWorkingKey(
				"1122334455667788990011223344556600000000", "A1809A6E9219CDD5842CBDB2EEF0414C6DF31D2D"));

		reader.swipeMagneticCard(pan, "2812", "101", null);
		swipe(controller, amount);
		print("encryptPin: " + controller.encryptPin(pin));
		// The trailing twelve digits are fixed text, equal to the default 12.50 in cents, so they
		// do not follow -Damount.
		print("calcMac: " + controller.calcMac("0200702406C020C09A11" + CardReaderStub.pad(pan) + "000000001250"));

		reader.insertIcCard(pan, "2812");
		controller.setSwiperParameters(1, 2);
		swipe(controller, amount);
		print("encryptPin: " + controller.encryptPin(pin));

		controller.disconnectDevice();
		Intent lost = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED); // the link is gone
		lost.putExtra(BluetoothDevice.EXTRA_DEVICE, reader.device());
		// Reports the link loss as the radio would, after disconnectDevice. The idle() that
		// follows delivers it before the reader is stopped and the controller reset.
		app.sendBroadcast(lost);
		idle();
		reader.stop();
		controller.resetSwiperController();
	}

	private void swipe(CAFSwiperController controller, String amount) throws InterruptedException {
		// Cleared first so a flag left over from the previous card does not end this wait at once.
		// Up to 3000 polls of at least 10 ms give about thirty seconds or more.
		cardDone = false;
		controller.startSwiper(amount, 20);
		for (int i = 0; i < 3000 && !cardDone; i++)
			idle();
	}

	private static void idle() throws InterruptedException {
		// Runs the tasks now queued on the main looper, where posted work and broadcasts are
		// delivered, then sleeps so background reader threads can make progress.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(10);
	}

	private static void print(String s) {
		System.out.println(s);
	}
}
