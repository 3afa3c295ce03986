package com.zenrebex.anf01.lib.bluetooth4;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Convenience class to parse descriptor read and descriptor write intents.
 */
public abstract class DescriptorReceiver extends BroadcastReceiver {

	/**
	 * The profile extras must be present; a missing service, characteristic or descriptor extra
	 * ends in a NullPointerException here.
	 */
	public void onReceive(Context context, Intent intent) {
		String address = intent.getStringExtra(DeviceService.EXTRA_DEVICE_ADDRESS);

		BTServiceProfile serviceProfile = intent.getParcelableExtra(DeviceService.EXTRA_SERVICE);
		BTCharacteristicProfile characteristicProfile = intent
				.getParcelableExtra(DeviceService.EXTRA_CHARACTERISTIC);
		BTDescriptorProfile descriptorProfile = intent.getParcelableExtra(DeviceService.EXTRA_DESCRIPTOR);
		// A missing status extra is taken as success.
		int status = intent.getIntExtra(DeviceService.EXTRA_STATUS, BluetoothGatt.GATT_SUCCESS);
		// This result is discarded; the value passed on comes from the characteristic profile
		// instead.
		intent.getByteArrayExtra(DeviceService.EXTRA_VALUE);

		// The value handed to onDescriptor is the characteristic's current value, not the
		// descriptor's, so subclasses reading descriptor bytes must use the descriptor argument.
		onDescriptor(address, serviceProfile.getService(), characteristicProfile.getCharacteristic(),
				descriptorProfile.getDescriptor(), characteristicProfile.getCharacteristic().getValue(), status);
	}

	/**
	 * Override this method to handle "descriptor read"/"descriptor write" events.
	 * 
	 * @param address
	 *            the device address
	 * @param service
	 *            the service
	 * @param characteristic
	 *            the characteristic
	 * @param descriptor
	 *            the descriptor
	 * @param value
	 *            characteristic's value.
	 * @param status
	 *            {@link BluetoothGatt#GATT_SUCCESS} if descriptor was read/write succeeded. See
	 *            {@link BluetoothGatt} for other codes.
	 */
	public abstract void onDescriptor(String address, BluetoothGattService service,
			BluetoothGattCharacteristic characteristic, BluetoothGattDescriptor descriptor, byte[] value, int status);

}
