/*
 * Holds one shared DcBleAPI: createDcTokenAPI stores a new one, and getInstance returns it, or
 * null before the first create.
 */
package com.zenrebex.anf01.lib.bluetooth4;

import android.content.Context;

public class DcBleSDK {
	
	private static DcBleAPI dcBleAPI =null;
	
	/**
	 * 创建蓝牙操作接口实现对象，线程安全
	 * @param context
	 */
	
	public static synchronized  DcBleAPI createDcTokenAPI(Context context){
		// Each call replaces the stored instance, and the DcBleAPIImpl constructor releases the
		// previous BlueService.
		dcBleAPI = new DcBleAPIImpl(context);
		return dcBleAPI;
	}
	
	
	public static synchronized DcBleAPI getInstance(){
		return dcBleAPI;
	}

}
