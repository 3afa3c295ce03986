/*
 * Bound service that runs BLE scanning and GATT client work on request and reports every outcome,
 * success or failure, by broadcast rather than by return value. Calls arrive through the
 * IDeviceCommand binder. gatts and states, keyed by device address, hold the live GATT connection
 * and the last known connection state, and both the binder methods and the GATT callbacks read and
 * update them. The usual order is connectDevice, then a wait for a connected-state broadcast, then
 * discoverServices, then notification and write calls, whose results come back through
 * gattCallback.
 */
package com.zenrebex.anf01.lib.bluetooth4;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service behind BlueService: drives the BluetoothAdapter and BluetoothGatt through
 * IDeviceCommand and reports every result with sendBroadcast.
 */
public class DeviceService extends Service {

	private static final String PREFIX = "com.zenrebex.anf01.lib.bluetooth4.";
	public static final String ACTION_DEVICE_DISCOVERED = PREFIX + "DEVICE_DISCOVERED";
	public static final String ACTION_STOP_DEVICE_SCAN = PREFIX + "STOP_DEVICE_SCAN";
	public static final String ACTION_CONNECTION_STATE = PREFIX + "CONNECTION_STATE";
	public static final String ACTION_SERVICES_DISCOVERED = PREFIX + "SERVICES_DISCOVERED";
	public static final String ACTION_CHARACTERISTIC_LIST = PREFIX + "CHARACTERISTIC_LIST";
	public static final String ACTION_READ_RSSI = PREFIX + "READ_RSSI";
	public static final String ACTION_CHARACTERISTIC_CHANGED = PREFIX + "CHARACTERISTIC_CHANGED";
	public static final String ACTION_CHARACTERISTIC_READ = PREFIX + "CHARACTERISTIC_READ";
	public static final String ACTION_CHARACTERISTIC_WRITE = PREFIX + "CHARACTERISTIC_WRITE";
	public static final String ACTION_DESCRIPTOR_READ = PREFIX + "DESCRIPTOR_READ";
	public static final String ACTION_DESCRIPTOR_WRITE = PREFIX + "DESCRIPTOR_WRITE";
	public static final String ACTION_ERROR = PREFIX + "ERROR";

	public static final String EXTRA_DEVICE = PREFIX + "DEVICE";
	public static final String EXTRA_RSSI = PREFIX + "RSSI";
	public static final String EXTRA_STATUS = PREFIX + "STATUS";
	public static final String EXTRA_STATE = PREFIX + "STATE";
	public static final String EXTRA_VALUE = PREFIX + "VALUE";
	public static final String EXTRA_DEVICE_ADDRESS = PREFIX + "DEVICE_ADDRESS";
	public static final String EXTRA_SERVICE = PREFIX + "SERVICE";
	public static final String EXTRA_SERVICES = PREFIX + "SERVICES";
	public static final String EXTRA_CHARACTERISTIC = PREFIX + "CHARACTERISTIC";
	public static final String EXTRA_CHARACTERISTICS = PREFIX + "CHARACTERISTICS";
	public static final String EXTRA_DESCRIPTOR = PREFIX + "DESCRIPTOR";
	public static final String EXTRA_ERROR_CODE = PREFIX + "ERROR_CODE";
	public static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";

	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	/**
	 * Timeouts are posted here so they run on the main looper whichever thread made the binder
	 * call.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Concurrent maps because binder calls, GATT callbacks and handler tasks may touch them from
	 * different threads.
	 */
	private final Map<String, BluetoothGatt> gatts = new ConcurrentHashMap<String, BluetoothGatt>();
	private final Map<String, Integer> states = new ConcurrentHashMap<String, Integer>();
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// One broadcast per advertisement with no de-duplication, so the same device may be
			// reported many times during one scan.
			Intent intent = new Intent(ACTION_DEVICE_DISCOVERED);
			intent.putExtra(EXTRA_DEVICE, device);
			intent.putExtra(EXTRA_RSSI, rssi);
			sendBroadcast(intent);
		}
	};

	private final Runnable scanTimeout = new Runnable() {
		@Override
		public void run() {
			stopScan();
		}
	};

	private void stopScan() {
		// A manual stop cancels the pending timeout so it does not send a second stop broadcast
		// later.
		handler.removeCallbacks(scanTimeout);
		adapter.stopLeScan(scanCallback);
		sendBroadcast(new Intent(ACTION_STOP_DEVICE_SCAN));
	}

	/**
	 * Error codes: 101 Bluetooth is off, 102 no connection within the time given, 103 no
	 * connection to the address, 104 no such service or characteristic, 120 GATT refused the call.
	 */
	private void sendError(int code, String message, String address) {
		Intent intent = new Intent(ACTION_ERROR);
		intent.putExtra(EXTRA_ERROR_CODE, code);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
		sendBroadcast(intent);
	}

	/** The GATT of a device, or null after an error broadcast. */
	private BluetoothGatt gatt(String address) {
		BluetoothGatt gatt = gatts.get(address);
		// Broadcasts error 103 for an address with no live GATT, so callers only need to check for
		// null.
		if (gatt == null)
			sendError(103, "not connected", address);
		return gatt;
	}

	/** The characteristic of a connected device, or null after an error broadcast. */
	private BluetoothGattCharacteristic findCharacteristic(String address, String service, String characteristic) {
		BluetoothGatt gatt = gatt(address);
		if (gatt == null)
			return null;
		// A missing service and a missing characteristic both end in error 104. A malformed UUID
		// string instead throws IllegalArgumentException from UUID.fromString.
		BluetoothGattService s = gatt.getService(UUID.fromString(service));
		BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
		if (c == null)
			sendError(104, "no characteristic " + characteristic, address);
		return c;
	}

	private final IDeviceCommand.Stub binder = new IDeviceCommand.Stub() {

		@Override
		public void scanDevices(String[] uuids, int timeoutMs) {
			if (!adapter.isEnabled()) {
				sendError(101, "Bluetooth is off", null);
				return;
			}
			// A null uuids array leaves the filter null, so every advertising device is reported.
			UUID[] filter = null;
			if (uuids != null) {
				filter = new UUID[uuids.length];
				for (int i = 0; i < uuids.length; i++)
					filter[i] = UUID.fromString(uuids[i]);
			}
			// Restarts the timeout rather than stacking a second one. For example, a 15000 ms scan
			// started again 5000 ms in stops at 20000 ms, not at 15000 ms.
			handler.removeCallbacks(scanTimeout);
			adapter.startLeScan(filter, scanCallback);
			handler.postDelayed(scanTimeout, timeoutMs);
		}

		@Override
		public void stopDeviceScan() {
			stopScan();
		}

		@Override
		public int getConnectionState(String address) {
			Integer state = states.get(address);
			return state == null ? BluetoothProfile.STATE_DISCONNECTED : state;
		}

		@Override
		public void connectDevice(final String address, int timeoutMs) {
			if (!adapter.isEnabled()) {
				sendError(101, "Bluetooth is off", address);
				return;
			}
			// The state is recorded before connectGatt so getConnectionState reports connecting in
			// the meantime. The GATT is stored at once so its callbacks pass the identity check in
			// onConnectionStateChange.
			states.put(address, BluetoothProfile.STATE_CONNECTING);
			final BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(DeviceService.this, false, gattCallback);
			gatts.put(address, gatt);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The identity test keeps an old timer from tearing down a newer connection to
					// the same address. The state test lets a connection that has already moved
					// past connecting survive. Only when both hold is the GATT dropped and closed,
					// and error 102 sent.
					if (gatts.get(address) == gatt && states.get(address) == BluetoothProfile.STATE_CONNECTING) {
						gatts.remove(address);
						states.remove(address);
						gatt.close();
						sendError(102, "connect timeout", address);
					}
				}
			}, timeoutMs);
		}

		@Override
		public void disconnectDevice(String address) {
			BluetoothGatt gatt = gatt(address);
			// Closed when the disconnection is reported.
			if (gatt != null)
				gatt.disconnect();
		}

		@Override
		public void discoverServices(String address) {
			BluetoothGatt gatt = gatt(address);
			// A true return only means the request was accepted; the services arrive later through
			// onServicesDiscovered.
			if (gatt != null && !gatt.discoverServices())
				sendError(120, "discoverServices refused", address);
		}

		@Override
		public void setCharacteristicNotification(String address, String service, String characteristic, boolean enable) {
			BluetoothGattCharacteristic c = findCharacteristic(address, service, characteristic);
			if (c == null)
				return;
			// Present because findCharacteristic has just found the characteristic for this
			// address.
			BluetoothGatt gatt = gatts.get(address);
			if (!gatt.setCharacteristicNotification(c, enable)) {
				sendError(120, "setCharacteristicNotification refused", address);
				return;
			}
			// Enabling notification locally does not make the device send. Writing the client
			// configuration descriptor tells the remote side as well. Without that descriptor only
			// the local setting changes, and the write's outcome arrives as a descriptor-write
			// broadcast.
			BluetoothGattDescriptor d = c.getDescriptor(CLIENT_CONFIG);
			if (d != null) {
				d.setValue(enable ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
						: BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(d);
			}
		}

		@Override
		public void writeCharacteristicByteArray(String address, String service, String characteristic, byte[] value) {
			BluetoothGattCharacteristic c = findCharacteristic(address, service, characteristic);
			if (c == null)
				return;
			// The value is staged on the characteristic object and sent by writeCharacteristic.
			// Completion arrives later as a characteristic-write broadcast carrying its status.
			c.setValue(value);
			if (!gatts.get(address).writeCharacteristic(c))
				sendError(120, "writeCharacteristic refused", address);
		}

		@Override
		public void readRemoteRSSI(String address) {
			BluetoothGatt gatt = gatt(address);
			// The reading arrives later through onReadRemoteRssi as a read-RSSI broadcast.
			if (gatt != null && !gatt.readRemoteRssi())
				sendError(120, "readRemoteRssi refused", address);
		}
	};

	private Intent intent(String action, BluetoothGatt gatt) {
		Intent intent = new Intent(action);
		// Every callback broadcast carries the device address so receivers can tell connections
		// apart.
		intent.putExtra(EXTRA_DEVICE_ADDRESS, gatt.getDevice().getAddress());
		return intent;
	}

	/** A characteristic's or, when d is given, a descriptor's read, write or change. */
	private void sendCharacteristic(String action, BluetoothGatt gatt, BluetoothGattCharacteristic c,
			BluetoothGattDescriptor d, int status) {
		Intent intent = intent(action, gatt);
		intent.putExtra(EXTRA_SERVICE, new BTServiceProfile(c.getService()));
		// The cast picks the Parcelable overload, since the class is also Serializable and
		// putExtra would otherwise be ambiguous.
		intent.putExtra(EXTRA_CHARACTERISTIC, (Parcelable) new BTCharacteristicProfile(c));
		if (d != null)
			intent.putExtra(EXTRA_DESCRIPTOR, new BTDescriptorProfile(d));
		// For descriptor events the value is the descriptor's; otherwise it is the
		// characteristic's.
		intent.putExtra(EXTRA_VALUE, d == null ? c.getValue() : d.getValue());
		intent.putExtra(EXTRA_STATUS, status);
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String address = gatt.getDevice().getAddress();
			// Callbacks from a GATT that has timed out or been replaced for this address are
			// ignored.
			if (gatts.get(address) != gatt)
				return;
			states.put(address, newState);
			// On disconnection the GATT is removed and closed here, which completes
			// disconnectDevice, and the state stays recorded as disconnected. The callback's
			// status is not forwarded.
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				gatts.remove(address);
				gatt.close();
			}
			Intent intent = intent(ACTION_CONNECTION_STATE, gatt);
			intent.putExtra(EXTRA_STATE, newState);
			sendBroadcast(intent);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Sends one characteristic-list broadcast per service, then one services-discovered
			// broadcast, so three services give four broadcasts. The status is not checked. The
			// characteristic list is a Serializable ArrayList, so it is packed through
			// BTCharacteristicProfile's writeObject when the intent is parcelled.
			ArrayList<BTServiceProfile> services = new ArrayList<BTServiceProfile>();
			for (BluetoothGattService s : gatt.getServices()) {
				services.add(new BTServiceProfile(s));
				ArrayList<BTCharacteristicProfile> chars = new ArrayList<BTCharacteristicProfile>();
				for (BluetoothGattCharacteristic c : s.getCharacteristics())
					chars.add(new BTCharacteristicProfile(c));
				Intent list = intent(ACTION_CHARACTERISTIC_LIST, gatt);
				list.putExtra(EXTRA_SERVICE, new BTServiceProfile(s));
				list.putExtra(EXTRA_CHARACTERISTICS, chars);
				sendBroadcast(list);
			}
			Intent intent = intent(ACTION_SERVICES_DISCOVERED, gatt);
			intent.putParcelableArrayListExtra(EXTRA_SERVICES, services);
			sendBroadcast(intent);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			sendCharacteristic(ACTION_CHARACTERISTIC_READ, gatt, c, null, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			sendCharacteristic(ACTION_CHARACTERISTIC_WRITE, gatt, c, null, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			// This callback has no status, so success is sent.
			sendCharacteristic(ACTION_CHARACTERISTIC_CHANGED, gatt, c, null, BluetoothGatt.GATT_SUCCESS);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			sendCharacteristic(ACTION_DESCRIPTOR_READ, gatt, d.getCharacteristic(), d, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			sendCharacteristic(ACTION_DESCRIPTOR_WRITE, gatt, d.getCharacteristic(), d, status);
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
			Intent intent = intent(ACTION_READ_RSSI, gatt);
			intent.putExtra(EXTRA_RSSI, rssi);
			intent.putExtra(EXTRA_STATUS, status);
			sendBroadcast(intent);
		}
	};
}
