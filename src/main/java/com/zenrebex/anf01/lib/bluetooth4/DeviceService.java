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

	/** Bluetooth is off */
	public static final int ERROR_BLUETOOTH_OFF = 101;
	/** no connection within the time given */
	public static final int ERROR_CONNECT_TIMEOUT = 102;
	/** no connection to the address */
	public static final int ERROR_NOT_CONNECTED = 103;
	/** the device has no such service or characteristic */
	public static final int ERROR_NO_CHARACTERISTIC = 104;
	/** the GATT operation was refused */
	public static final int ERROR_GATT_REFUSED = 120;

	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private final Handler handler = new Handler(Looper.getMainLooper());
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
		handler.removeCallbacks(scanTimeout);
		adapter.stopLeScan(scanCallback);
		sendBroadcast(new Intent(ACTION_STOP_DEVICE_SCAN));
	}

	private void sendError(int code, String message, String address) {
		Intent intent = new Intent(ACTION_ERROR);
		intent.putExtra(EXTRA_ERROR_CODE, code);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_DEVICE_ADDRESS, address);
		sendBroadcast(intent);
	}

	/** The characteristic of a connected device, or null after an error broadcast. */
	private BluetoothGattCharacteristic findCharacteristic(String address, String service, String characteristic) {
		BluetoothGatt gatt = gatts.get(address);
		if (gatt == null || states.get(address) != BluetoothProfile.STATE_CONNECTED) {
			sendError(ERROR_NOT_CONNECTED, "not connected", address);
			return null;
		}
		BluetoothGattService s = gatt.getService(UUID.fromString(service));
		BluetoothGattCharacteristic c = s == null ? null : s.getCharacteristic(UUID.fromString(characteristic));
		if (c == null)
			sendError(ERROR_NO_CHARACTERISTIC, "no characteristic " + characteristic, address);
		return c;
	}

	private final IDeviceCommand.Stub binder = new IDeviceCommand.Stub() {

		@Override
		public void scanDevices(String[] uuids, int timeoutMs) {
			if (!adapter.isEnabled()) {
				sendError(ERROR_BLUETOOTH_OFF, "Bluetooth is off", null);
				return;
			}
			UUID[] filter = null;
			if (uuids != null) {
				filter = new UUID[uuids.length];
				for (int i = 0; i < uuids.length; i++)
					filter[i] = UUID.fromString(uuids[i]);
			}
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
				sendError(ERROR_BLUETOOTH_OFF, "Bluetooth is off", address);
				return;
			}
			states.put(address, BluetoothProfile.STATE_CONNECTING);
			final BluetoothGatt gatt = adapter.getRemoteDevice(address).connectGatt(DeviceService.this, false, gattCallback);
			gatts.put(address, gatt);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (gatts.get(address) == gatt && states.get(address) == BluetoothProfile.STATE_CONNECTING) {
						gatts.remove(address);
						states.remove(address);
						gatt.close();
						sendError(ERROR_CONNECT_TIMEOUT, "connect timeout", address);
					}
				}
			}, timeoutMs);
		}

		@Override
		public void disconnectDevice(String address) {
			BluetoothGatt gatt = gatts.get(address);
			if (gatt == null) {
				sendError(ERROR_NOT_CONNECTED, "not connected", address);
				return;
			}
			// Closed when the disconnection is reported.
			gatt.disconnect();
		}

		@Override
		public void discoverServices(String address) {
			BluetoothGatt gatt = gatts.get(address);
			if (gatt == null) {
				sendError(ERROR_NOT_CONNECTED, "not connected", address);
			} else if (!gatt.discoverServices()) {
				sendError(ERROR_GATT_REFUSED, "discoverServices refused", address);
			}
		}

		@Override
		public void setCharacteristicNotification(String address, String service, String characteristic, boolean enable) {
			BluetoothGattCharacteristic c = findCharacteristic(address, service, characteristic);
			if (c == null)
				return;
			BluetoothGatt gatt = gatts.get(address);
			if (!gatt.setCharacteristicNotification(c, enable)) {
				sendError(ERROR_GATT_REFUSED, "setCharacteristicNotification refused", address);
				return;
			}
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
			c.setValue(value);
			if (!gatts.get(address).writeCharacteristic(c))
				sendError(ERROR_GATT_REFUSED, "writeCharacteristic refused", address);
		}

		@Override
		public void readRemoteRSSI(String address) {
			BluetoothGatt gatt = gatts.get(address);
			if (gatt == null) {
				sendError(ERROR_NOT_CONNECTED, "not connected", address);
			} else if (!gatt.readRemoteRssi()) {
				sendError(ERROR_GATT_REFUSED, "readRemoteRssi refused", address);
			}
		}
	};

	private Intent intent(String action, BluetoothGatt gatt) {
		Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DEVICE_ADDRESS, gatt.getDevice().getAddress());
		return intent;
	}

	private void sendCharacteristic(String action, BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
		Intent intent = intent(action, gatt);
		intent.putExtra(EXTRA_SERVICE, new BTServiceProfile(c.getService()));
		intent.putExtra(EXTRA_CHARACTERISTIC, (Parcelable) new BTCharacteristicProfile(c));
		intent.putExtra(EXTRA_VALUE, c.getValue());
		intent.putExtra(EXTRA_STATUS, status);
		sendBroadcast(intent);
	}

	private void sendDescriptor(String action, BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
		BluetoothGattCharacteristic c = d.getCharacteristic();
		Intent intent = intent(action, gatt);
		intent.putExtra(EXTRA_SERVICE, new BTServiceProfile(c.getService()));
		intent.putExtra(EXTRA_CHARACTERISTIC, (Parcelable) new BTCharacteristicProfile(c));
		intent.putExtra(EXTRA_DESCRIPTOR, new BTDescriptorProfile(d));
		intent.putExtra(EXTRA_VALUE, d.getValue());
		intent.putExtra(EXTRA_STATUS, status);
		sendBroadcast(intent);
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			String address = gatt.getDevice().getAddress();
			if (gatts.get(address) != gatt)
				return;
			states.put(address, newState);
			if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				gatts.remove(address);
				gatt.close();
			}
			Intent intent = intent(ACTION_CONNECTION_STATE, gatt);
			intent.putExtra(EXTRA_STATE, newState);
			intent.putExtra(EXTRA_STATUS, status);
			sendBroadcast(intent);
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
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
			intent.putExtra(EXTRA_STATUS, status);
			sendBroadcast(intent);
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			sendCharacteristic(ACTION_CHARACTERISTIC_READ, gatt, c, status);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
			sendCharacteristic(ACTION_CHARACTERISTIC_WRITE, gatt, c, status);
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
			sendCharacteristic(ACTION_CHARACTERISTIC_CHANGED, gatt, c, BluetoothGatt.GATT_SUCCESS);
		}

		@Override
		public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			sendDescriptor(ACTION_DESCRIPTOR_READ, gatt, d, status);
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor d, int status) {
			sendDescriptor(ACTION_DESCRIPTOR_WRITE, gatt, d, status);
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
