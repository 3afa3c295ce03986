package com.zenrebex.anf01.lib.bluetooth4;

/**
 * 读卡器的BLE串口服务及其特征
 */
public class BleUuid {

	/** 串口服务 */
	public static final String SPP_SERVICE = "0000fff0-0000-1000-8000-00805f9b34fb";
	/** 通知(读)特征 */
	public static final String SPP_READ_SERVICE = "0000fff1-0000-1000-8000-00805f9b34fb";
	/** 写特征 */
	public static final String SPP_WRITE_SERVICE = "0000fff2-0000-1000-8000-00805f9b34fb";
}
