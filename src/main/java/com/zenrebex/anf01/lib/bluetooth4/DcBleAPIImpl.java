package com.zenrebex.anf01.lib.bluetooth4;

import android.content.Context;

import java.util.List;

public class DcBleAPIImpl implements DcBleAPI {

	
	/**
	 * Static, so every new instance replaces the service used by all earlier instances as well,
	 * and releases the service it replaces.
	 */
	private static BlueService blueService;
	
	public DcBleAPIImpl(Context context){
			if (blueService != null)
				blueService.release();
			blueService = new BlueService(context);
	}
	@Override
	public void startScan(List<String> uuidList,long time) {
		blueService.StartScan(uuidList, time);
	}

	@Override
	public void stopScan() {
		blueService.StopScan();
	}

	@Override
	public void connect(String addStr) {
		blueService.Connect(addStr);
	}

	@Override
	public void disConnect(String addStr) {
		blueService.disConnect(addStr);
	}

	@Override
	public byte[] writeCharacteristic(byte[] value, int time) {
		return blueService.WriteCharacteristic(value,time);
	}

	@Override
	public void setDcBleListener(DcBleListener l) {
		blueService.setDcBleListener(l);
	}

}
