/*
 * A serializable result record handed to DcBleListener.onComplete. It carries a status code
 * (starting at -1), an action code that is meant to hold one of the constants 0 to 10 declared
 * below, a message (starting as a generic internal-error text) and an optional related object. The
 * action starts at 0, the same value as AddOk, until setAction changes it.
 */
package com.zenrebex.anf01.lib.bluetooth4;

import java.io.Serializable;

public class DcBle implements Serializable{
	
	
	/**
	 * A fixed serialVersionUID keeps serialized instances readable across builds while the field
	 * layout stays compatible.
	 */
	private static final long serialVersionUID = -6169690901799080326L;
	



	/**
	 * 完成
	 */

	private int status=-1;
	/**
	 * 执行操作
	 */
	private int action=0;
	/**
	 * 信息
	 */
	private String msg ="系统内部错误，请稍后重试！";
	/**
	 * 相关联的DC，可为空
	 */
	private Object biz;
	
	
	/**
	 * 添加蓝牙设备
	 */
	public static final int AddOk=0;
	
	/**
	 * 连接蓝牙设备
	 */
	public static final int ConnectOk=1;
	
	/**
	 * 蓝牙设备读取完毕
	 */
	public static final int ReadOk=2;
	
	/**
	 * 蓝牙设备发送写的消息
	 */
	public static final int WriteOk=3;
	
	/**
	 * 蓝牙设信息改变
	 */
	public static final int DataChange=4;
	/**
	 * 断开连接
	 */
	public static final int DisConnect=5;
	
	
	/**
	 * 阿夫设备初始化完毕
	 */
	public static final int InitOk=6;
	
	
	/**
	 * 蓝牙信号值获取成功
	 */
	public static final int RssiOk=7;
	
	/**
	 * 蓝牙连接信息返回为可操作
	 */
	public static final int BleServiceOk=8;
	/**
	 * 停止扫描
	 */
	public static final int StopScan=9;
	
	/**
	 * 失败
	 */
	public static final int Error=10;
	
	
	
	
	
	
	
	public int getAction() {
		return action;
	}
	/**
	 * Any int is accepted here; nothing limits it to the action constants above.
	 */
	public void setAction(int action) {
		this.action = action;
	}
	

	public String getMsg() {
		return msg;
	}
	public void setMsg(String msg) {
		this.msg = msg;
	}
	public Object getBiz() {
		return biz;
	}
	public void setBiz(Object biz) {
		this.biz = biz;
	}
	
	
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	
	

	
}
