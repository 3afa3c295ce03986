/*
 * Gives the BLE channel the same sendData(order, seconds) call as the serial channel, delegating
 * to the inherited writeCharacteristic.
 */
package com.zenrebex.anf01.lib.bluetooth4;

import android.content.Context;

/**
 * BlueManager 的蓝牙4.0通道
 */
public class BleConnectDevice extends DcBleAPIImpl {

	public BleConnectDevice(Context context) {
		super(context);
	}

	/**
	 * 发送指令并等待应答
	 * 
	 * @param outTime
	 *            超时时间(秒)
	 */
	public byte[] sendData(byte[] order, int outTime) {
		return writeCharacteristic(order, outTime);
	}
}
