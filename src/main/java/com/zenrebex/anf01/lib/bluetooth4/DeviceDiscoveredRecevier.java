package com.zenrebex.anf01.lib.bluetooth4;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Convenience class to parse device discovered intents.
 */
public abstract class DeviceDiscoveredRecevier extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		// Device may be null if the extra is absent; subclasses should check it.
		BluetoothDevice device = intent.getParcelableExtra(DeviceService.EXTRA_DEVICE);
		// A missing RSSI extra is reported as 0, which cannot be told apart from a real reading of
		// 0.
		int rssi = intent.getIntExtra(DeviceService.EXTRA_RSSI, 0);
		onDeviceDiscovered(device, rssi);
	}

	/**
	 * Override this method to handle "device discovered" event
	 * 
	 * @param device
	 *            discovered device
	 * @param rssi
	 *            RSSI. 
	 */
	public abstract void onDeviceDiscovered(BluetoothDevice device, int rssi);

}
