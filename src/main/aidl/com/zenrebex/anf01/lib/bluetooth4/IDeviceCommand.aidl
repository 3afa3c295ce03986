package com.zenrebex.anf01.lib.bluetooth4;

/** Commands that BlueService sends to DeviceService; results come back as broadcasts. */
interface IDeviceCommand {
	void scanDevices(in String[] uuids, int timeoutMs);
	void stopDeviceScan();
	int getConnectionState(String address);
	void connectDevice(String address, int timeoutMs);
	void disconnectDevice(String address);
	void discoverServices(String address);
	void setCharacteristicNotification(String address, String service, String characteristic, boolean enable);
	void writeCharacteristicByteArray(String address, String service, String characteristic, in byte[] value);
	void readRemoteRSSI(String address);
}
