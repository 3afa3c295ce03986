/*
 * Turns GATT service types and permission or property bit masks into readable names for logs. The
 * three mask methods share flagNames, each passing its own flag and name tables, which are matched
 * by index.
 */
package com.zenrebex.anf01.lib.model;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

/**
 * GATT 标志位转为可读的名称，用于日志
 */
public class UUIDUtils {

	public static String getServiceType(int type) {
		// Any type other than primary is reported as SECONDARY.
		return type == BluetoothGattService.SERVICE_TYPE_PRIMARY ? "PRIMARY" : "SECONDARY";
	}

	public static String getCharPermission(int permission) {
		return flagNames(permission, new int[] { BluetoothGattCharacteristic.PERMISSION_READ,
				BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED,
				BluetoothGattCharacteristic.PERMISSION_WRITE,
				BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED },
				new String[] { "READ", "READ_ENCRYPTED", "WRITE", "WRITE_ENCRYPTED" });
	}

	public static String getCharPropertie(int property) {
		return flagNames(property, new int[] { BluetoothGattCharacteristic.PROPERTY_BROADCAST,
				BluetoothGattCharacteristic.PROPERTY_READ,
				BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
				BluetoothGattCharacteristic.PROPERTY_WRITE,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY,
				BluetoothGattCharacteristic.PROPERTY_INDICATE },
				new String[] { "BROADCAST", "READ", "WRITE_NO_RESPONSE", "WRITE", "NOTIFY", "INDICATE" });
	}

	public static String getDescPermission(int permission) {
		return flagNames(permission, new int[] { BluetoothGattDescriptor.PERMISSION_READ,
				BluetoothGattDescriptor.PERMISSION_WRITE },
				new String[] { "READ", "WRITE" });
	}

	/**
	 * Joins with "|" the names of the set flags in table order and ignores bits not in the table.
	 * For example, property 0x12 (READ 0x02 and NOTIFY 0x10) gives READ|NOTIFY, and zero gives
	 * NONE.
	 */
	private static String flagNames(int value, int[] flags, String[] names) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < flags.length; i++) {
			if ((value & flags[i]) != 0)
				sb.append(sb.length() == 0 ? "" : "|").append(names[i]);
		}
		return sb.length() == 0 ? "NONE" : sb.toString();
	}
}
