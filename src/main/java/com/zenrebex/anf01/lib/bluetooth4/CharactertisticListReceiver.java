/*
 * Unpacks a characteristic-list broadcast from DeviceService and passes the device address, the
 * GATT service and the characteristics to a subclass. The profile list is converted to
 * BluetoothGattCharacteristic objects through BTCharacteristicProfile. The intent must carry
 * EXTRA_SERVICE.
 */
package com.zenrebex.anf01.lib.bluetooth4;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public abstract class CharactertisticListReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String deviceAddress = intent
				.getStringExtra(DeviceService.EXTRA_DEVICE_ADDRESS);
		// Unchecked cast: the extra is expected to be an ArrayList of BTCharacteristicProfile.
		ArrayList<BTCharacteristicProfile> charProfileList = (ArrayList<BTCharacteristicProfile>) intent
				.getSerializableExtra(DeviceService.EXTRA_CHARACTERISTICS);
		List<BluetoothGattCharacteristic> charList = BTCharacteristicProfile
				.getCharacteristicList(charProfileList);
		BTServiceProfile serviceProfile = intent
				.getParcelableExtra(DeviceService.EXTRA_SERVICE);
		onCharacteristicList(deviceAddress, serviceProfile.getService(),
				charList);

	}

	/**
	 * Subclasses handle the list here; it runs on the thread that delivers the broadcast.
	 */
	public abstract void onCharacteristicList(String deviceAddress,
			BluetoothGattService service,
			List<BluetoothGattCharacteristic> charList);
}
