package com.zenrebex.anf01;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import com.zenrebex.anf01.lib.model.BlueManager;
import com.zenrebex.anf01.stubs.CardReaderStub;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.Callable;

/** Bluetooth on, the reader stand-in on the RFCOMM socket, and the host's radio broadcasts. */
public abstract class ReaderTestBase {

	protected static final String ADDRESS = "00:11:22:33:AA:BB";
	protected Application app;
	protected CardReaderStub reader;

	@Before
	public void setUpReader() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The static manager survives between tests. Clearing it makes creatBlueManager build a
		// new one for this test's context and reader.
		BlueManager.blueManager = null;
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		reader = new CardReaderStub("ANF01-0001", ADDRESS);
		reader.attachRfcomm();
	}

	@After
	public void stopReader() {
		reader.stop();
	}

	/** what the radio broadcasts: ACTION_FOUND or ACTION_ACL_DISCONNECTED */
	protected void radio(String action, BluetoothDevice device) {
		Intent intent = new Intent(action);
		intent.putExtra(BluetoothDevice.EXTRA_DEVICE, device);
		app.sendBroadcast(intent);
		// The receivers run before this returns, so assertions see their effects.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	protected static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 2000 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// One more pass lets callbacks queued along with the condition's change run before the
		// test reads their results.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("timed out", condition.call());
	}
}
