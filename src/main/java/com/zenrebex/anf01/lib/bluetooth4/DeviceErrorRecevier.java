package com.zenrebex.anf01.lib.bluetooth4;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Convenience class to parse error intents.
 */
public abstract class DeviceErrorRecevier extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {
		// A missing code extra is reported as 100; message and address may be null.
		int code = intent.getIntExtra(DeviceService.EXTRA_ERROR_CODE, 100);
		String desc = intent.getStringExtra(DeviceService.EXTRA_ERROR_MESSAGE);
		String address = intent.getStringExtra(DeviceService.EXTRA_DEVICE_ADDRESS);
		onDeviceError(code, desc,address);
	}

	/**
	 * Override this method to handle "error" event
	 * 
	 * @param code error code
	 * @param desc error message
	 * @param deviceAddress 
	 */
	public abstract void onDeviceError(int code, String desc,String deviceAddress);


}
