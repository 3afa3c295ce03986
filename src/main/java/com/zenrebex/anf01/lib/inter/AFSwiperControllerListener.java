/*
 * Callbacks that a card-swiper controller calls back through. They cover scan progress and the
 * refreshed device list, connect, connect-failure and disconnect events, and waits for the device
 * or a card swipe. Device and card details arrive as string maps, and failures arrive as a timeout
 * or an int error code.
 */
package com.zenrebex.anf01.lib.inter;

import com.zenrebex.anf01.lib.bluetooth4.AfBleDevice;

import java.util.List;
import java.util.Map;

public interface AFSwiperControllerListener {
    public void onDeviceScanning();
    public void onDeviceScanStopped();
    public void onDeviceListRefresh(List<AfBleDevice> deviceList);

    public void onDeviceConnected();
    public void onDeviceConnectedFailed();
    public void onDeviceDisconnected();

    public void onWaitingForDevice();
    public void onReturnDeviceInfo(Map<String, String> map);
    public void onWaitingForCardSwipe();
    public void onReturnCardInfo(Map<String, String> map);

    public void onTimeout();
    public void onError(int errorCode);
    public void onNeedInsertICCard();
}
