/*
 * Plain holder for a reader found in a scan or currently connected: its name, its address and its
 * signal strength as text, the last with a setter but no getter here.
 */
package com.zenrebex.anf01.lib.bluetooth4;

/**
 * 扫描到或已连接的蓝牙设备
 */
public class AfBleDevice {

	private String deviceName;
	private String address;
	private String mRssi;

	public AfBleDevice() {
	}

	public AfBleDevice(String deviceName, String address, String mRssi) {
		this.deviceName = deviceName;
		this.address = address;
		this.mRssi = mRssi;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setmRssi(String mRssi) {
		this.mRssi = mRssi;
	}
}
