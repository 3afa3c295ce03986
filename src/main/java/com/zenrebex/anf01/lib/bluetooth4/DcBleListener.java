/*
 * Callback that receives each DcBle result; the result's action code tells which event is
 * reported.
 */
package com.zenrebex.anf01.lib.bluetooth4;

public interface DcBleListener {

	/**
	 * 回调函数
	 */
	public void onComplete(DcBle dcBle);
}
