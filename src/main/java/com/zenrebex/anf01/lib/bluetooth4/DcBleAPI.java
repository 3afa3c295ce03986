package com.zenrebex.anf01.lib.bluetooth4;

import java.util.List;

/**
 * Calls on this interface return no success flag; results arrive through the listener set by
 * setDcBleListener.
 */
public interface DcBleAPI {

	
	/**
	 * 扫描设备
	 * @param uuidList  提供了就扫描对应服务的设备，没有提供就扫描全部设备
	 * @param time 扫描时长，单位毫秒
	 */
	public void startScan(List<String> uuidList,long time);
	
	
	/**
	 * 停止扫描
	 */
	public void stopScan();
	
    /**
     * 根据MAC地址连接设备
     * @param addStr 
     */
    public void connect(String addStr);
    
    
    /**
     * 断开与指定地址设备的连接
     */
    public void disConnect(String addStr) ;
    
    
    
   /**
     * 写入特征值
     * @param value
     */
    public byte[] writeCharacteristic(byte[] value ,int time);
    
	/**
	 * Only one listener is held; a later call replaces the earlier one.
	 */
	public void setDcBleListener(DcBleListener l);
	

}
