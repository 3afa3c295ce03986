/*
 * Base receiver for DeviceService's services-discovered broadcast. It unwraps the parcelled
 * service list and passes the address and services to onServicesDiscovered.
 */
package com.zenrebex.anf01.lib.bluetooth4;

import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * Convenience class to parse services discovered intents.
 */
public abstract class ServicesDiscoveredReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		String address = intent.getStringExtra(DeviceService.EXTRA_DEVICE_ADDRESS);
		// Keeps the order of the broadcast list; an intent without the services extra throws in
		// the loop below.
		ArrayList<BTServiceProfile> profiles = intent.getParcelableArrayListExtra(DeviceService.EXTRA_SERVICES);
		List<BluetoothGattService> services = new ArrayList<BluetoothGattService>();
		for (BTServiceProfile p : profiles) {
			services.add(p.getService());
		}
		onServicesDiscovered(address, services);
	}

	public abstract void onServicesDiscovered(String deviceAddress, List<BluetoothGattService> services);
}
