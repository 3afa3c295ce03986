package com.zenrebex.anf01.lib.bluetooth4;

import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Convenience class to parse connection state intents.
 */
public abstract class ConnectionStateReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		String address = intent.getStringExtra(DeviceService.EXTRA_DEVICE_ADDRESS);
		// A missing state reads as disconnected. The address is that of the GATT's device.
		int state = intent.getIntExtra(DeviceService.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);
		onConnectionState(address, state);
	}

	/**
	 * @param state
	 *            one of the BluetoothProfile.STATE_* values
	 */
	public abstract void onConnectionState(String deviceAddress, int state);
}
