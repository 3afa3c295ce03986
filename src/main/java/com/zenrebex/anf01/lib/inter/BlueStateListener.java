package com.zenrebex.anf01.lib.inter;

import com.zenrebex.anf01.lib.bluetooth4.AfBleDevice;

public interface BlueStateListener {

	//scanDeviceState 蓝牙扫描状态   扫描状态： 1 开始搜索2设备搜索结束3发现设备
    //conDeviceState  蓝牙连接状态   连接用状态： 1 连接中 2 连接失败 3 连接成功 4 发现蓝牙服务
	//参数 AfBleDevice
	void scanDeviceState(int status, AfBleDevice blue);
	/**
	 * Status uses 1 connecting, 2 failed, 3 connected, 4 services discovered.
	 */
	void conDeviceState(int status, AfBleDevice blue);
	void deviceNoConnect();
	
}
