/*
 * Base receiver for DeviceService's characteristic and descriptor broadcasts. It unpacks the
 * address, service, characteristic, value and status extras and hands them to onCharacteristic.
 */
package com.zenrebex.anf01.lib.bluetooth4;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Convenience class to parse characteristic read, write and changed intents.
 */
public abstract class CharacteristicReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		String address = intent.getStringExtra(DeviceService.EXTRA_DEVICE_ADDRESS);
		BTServiceProfile serviceProfile = intent.getParcelableExtra(DeviceService.EXTRA_SERVICE);
		BTCharacteristicProfile characteristicProfile = intent.getParcelableExtra(DeviceService.EXTRA_CHARACTERISTIC);
		byte[] value = intent.getByteArrayExtra(DeviceService.EXTRA_VALUE);
		// A missing status counts as success. The service and characteristic extras must be
		// present, as they are in every broadcast built by DeviceService.sendCharacteristic, or
		// the unwrapping below throws.
		int status = intent.getIntExtra(DeviceService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
		onCharacteristic(address, serviceProfile.getService(), characteristicProfile.getCharacteristic(), value, status);
	}

	public abstract void onCharacteristic(String deviceAddress, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic, byte[] value, int status);
}
