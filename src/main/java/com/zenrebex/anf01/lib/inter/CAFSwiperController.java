/*
 * Drives a Bluetooth card reader through BlueManager and reports outcomes to an
 * AFSwiperControllerListener. Scan and connection events arrive through BlueStateListener, which
 * posts messages to mHandler, and the handler then calls the listener. A card read is a chain of
 * steps. startSwiper calls startCSwiper on a worker thread. dealOpenDevice reads the card type and
 * posts a second message, which reads the magnetic stripe or runs the IC (PBOC) transaction on
 * another worker. The parsed map then reaches onReturnCardInfo under the AFSWIPER_RETURN_MAP_KEY_*
 * keys. Worker threads and the handler share resMap, isTransfering refuses a new command while one
 * is running, and encryptPin needs a finished card read because it picks its mode from m_cardType.
 */
package com.zenrebex.anf01.lib.inter;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.zenrebex.anf01.lib.bluetooth4.AfBleDevice;
import com.zenrebex.anf01.lib.model.BlueManager;
import com.zenrebex.anf01.lib.util.AFCharUtils;
import com.zenrebex.anf01.lib.util.AFConstant;
import com.zenrebex.anf01.lib.util.AFPackageOrder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CAFSwiperController {
	private static final String TAG 							= "CAFSwiperController";
	/** 终端SN */
    public static final String AFSWIPER_RETURN_MAP_KEY_TERMINALSN        = "TERMINALSN";
    /** KSN */												
    public static final String AFSWIPER_RETURN_MAP_KEY_KSN               = "KSN";
    /** PAN */												
    public static final String AFSWIPER_RETURN_MAP_KEY_CARDNUMBER        = "CARDNUMBER";
    /** 磁道1数据 */
    public static final String AFSWIPER_RETURN_MAP_KEY_TRACK1            = "TRACK1";
    /** 磁道1数据长度 */
    public static final String AFSWIPER_RETURN_MAP_KEY_TRACK1LENGTH      = "TRACK1LENGTH";
    /** 磁道2数据 */
    public static final String AFSWIPER_RETURN_MAP_KEY_TRACK2            = "TRACK2";
    /** 磁道2数据长度 */
    public static final String AFSWIPER_RETURN_MAP_KEY_TRACK2LENGTH      = "TRACK2LENGTH";
    /** 磁道3数据 */
    public static final String AFSWIPER_RETURN_MAP_KEY_TRACK3            = "TRACK3";
    /** 磁道3数据长度  */
    public static final String AFSWIPER_RETURN_MAP_KEY_TRACK3LENGTH      = "TRACK3LENGTH";
    /** 是否IC卡 */
    public static final String AFSWIPER_RETURN_MAP_KEY_ICCARDFLAG        = "ICCARDFLAG";
    /** IC卡数据 */
    public static final String AFSWIPER_RETURN_MAP_KEY_ICDATA            = "ICDATA";
    /** 是否需要输入密码 */
    public static final String AFSWIPER_RETURN_MAP_KEY_NEEDPIN           = "NEEDPIN";
    /** IC卡卡序列号 */
    public static final String AFSWIPER_RETURN_MAP_KEY_CRDSQN  			 = "CRDSQN";
    /** 卡有效期 */
    public static final String AFSWIPER_RETURN_MAP_KEY_EXPIRED           = "EXPIRED";
    
    /**
     * Codes passed to the listener's onError. The 1001–1008 group covers device commands and card
     * reading. The 2000–2002 group reports a DF75 transaction result from dealPBOCTransTLV. 2003
     * means Bluetooth is off when startScan is called.
     */
    public static final int AFSWIPER_ERROR_OK             			  = 0;
    public static final int AFSWIPER_ERROR_FAILED                     = 1001;
    public static final int AFSWIPER_ERROR_READ_CARDNUMBER            = 1002;
    public static final int AFSWIPER_ERROR_READ_TRACK1                = 1003;
    public static final int AFSWIPER_ERROR_READ_TRACK2                = 1004;
    public static final int AFSWIPER_ERROR_READ_TRACK3                = 1005;
    public static final int AFSWIPER_ERROR_SWIPER_IC                  = 1006;
    public static final int AFSWIPER_ERROR_TRANSMITING                = 1007;
    public static final int AFSWIPER_ERROR_OPERATE_CARD               = 1008;
    
    public static final int AFSWIPER_ERROR_TRANS_REFUSE               = 2000;
    public static final int AFSWIPER_ERROR_TRANS_SERVICE_NOTALLOW     = 2001;
    public static final int AFSWIPER_ERROR_TRANS_EXCEPTION            = 2002;
    public static final int AFSWIPER_ERROR_BLT_SERVICE_DONT_USE       = 2003;
	
	/**
	 * Nulled by resetSwiperController together with m_blueManager and m_bluetoothAdapter.
	 */
	private Context m_ctx										= null;
	private CAFSwiperController m_swiperController				= null;
	private AFSwiperControllerListener m_swiperControllerListener	= null;
	private AfBleDevice m_btDevice								= null;
	
	private BlueManager m_blueManager = null;
	private BluetoothAdapter m_bluetoothAdapter = null;
	/**
	 * Copy of the manager's device list that changeList rebuilds after each scan hit; the same
	 * list object is passed to onDeviceListRefresh each time, so listeners see it cleared and
	 * refilled.
	 */
	private List<AfBleDevice> list = new ArrayList<AfBleDevice>();
	/**
	 * Raw tag-to-value map from the last BlueManager call. A worker thread writes it and then
	 * posts a message, and the handler reads it, so a new read started before the handler runs
	 * would overwrite it.
	 */
	private Map<String, String> resMap = null;
	private Map<String, String> cardInfos = null;
	/**
	 * Busy flag for device commands. startSwiper leaves it set across the whole async chain, and
	 * handler cases clear it when a result, failure or disconnect arrives. The synchronous
	 * commands set it only around their own BlueManager call.
	 */
	private boolean isTransfering = false;
	private int m_transType = 0;
	private String m_amount = "";
	/**
	 * Card type of the last completed read. Set to 0x01 by a magnetic read and to 0x02 by an IC
	 * read. It holds 0x03 after construction, after reset and while startSwiper runs, and
	 * encryptPin refuses to work in that state.
	 */
	private char m_cardType = 0x03;
	private String m_cardNumber = "";
	private boolean m_bNeedInputPin = true;
	
	/**
	 * 蓝牙状态监听
	 */
	private BlueStateListener listener = new BlueStateListener() {
		@Override
		public void scanDeviceState(int state, AfBleDevice devices) {
			AFCharUtils.showLogD(TAG, "state::" + state);
			// State 1 means a device was found and the list is copied before notifying. State 0
			// ends the scan, and any other value is ignored.
			if(state == 1){
				changeList();
				
				if(mHandler != null){
					mHandler.sendEmptyMessage(AFConstant.STATE_SCAN_SUCCESS);
				}
			}else if(state == 0){
				m_blueManager.stopDiscovery();
				if(mHandler != null){
					mHandler.sendEmptyMessage(AFConstant.STATE_SCAN_OVER);
				}
			}
		}

		@Override
		public void conDeviceState(int state, AfBleDevice devices) {
			AFCharUtils.showLogD(TAG, "state::" + state);
			
			// Stored before the state check, so m_btDevice also changes on failure and disconnect.
			m_btDevice = devices;
			// State 0 reports failure and 1 reports success. Any other value is treated as a
			// disconnect.
			if(state == 0){
				if(mHandler != null){
					mHandler.sendEmptyMessage(AFConstant.STATE_CONNECT_FAIL);
				}
			} else if (state == 1) {
				
				if(mHandler != null){
					mHandler.sendEmptyMessage(AFConstant.STATE_CONNECT_SUCCESS);
				}
			} else {
				if(mHandler != null){
					mHandler.sendEmptyMessage(AFConstant.STATE_DISCONNECTED);
				}
			}
		}

		@Override
		public void deviceNoConnect() {
			if(mHandler != null){
				mHandler.sendEmptyMessage(AFConstant.STATE_NO_CONNECTED);
			}
		}
	};
	
	/**
	 * Created with the no-argument constructor, so it is bound to the Looper of the thread that
	 * builds the controller, and every listener callback below runs there.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case AFConstant.STATE_SCAN_SUCCESS:
				// 扫描到设备
				AFCharUtils.showLogD(TAG, "DcConstant.STATE_SCAN_SUCCESS");
				m_swiperControllerListener.onDeviceListRefresh(list);
				break;
			case AFConstant.STATE_SCAN_OVER:
				// 扫描结束
				AFCharUtils.showLogD(TAG, "DcConstant.STATE_SCAN_OVER");
				m_swiperControllerListener.onDeviceScanStopped();
				break;
			case AFConstant.STATE_CONNECT_FAIL:
				// 连接失败
				isTransfering = false;
				m_swiperControllerListener.onDeviceConnectedFailed();
				break;
			case AFConstant.STATE_NO_CONNECTED:
				// 等待设备
				isTransfering = false;
				m_swiperControllerListener.onWaitingForDevice();
				break;
			case AFConstant.STATE_DISCONNECTED:
				// 连接断开
				isTransfering = false;
				AFCharUtils.showLogD(TAG, "DcConstant.STATE_DISCONNECTED");
				m_swiperControllerListener.onDeviceDisconnected();
				break;
			case AFConstant.STATE_CONNECT_SUCCESS:
				// 已连接
				m_swiperControllerListener.onDeviceConnected();
				break;
			case AFConstant.STATE_OPEN_DEVICE_ICORUP_RESULT:
				// 处理刷卡结果
				isTransfering = false;
				// resMap was written by the startSwiper worker just before it posted this message.
				// isTransfering is cleared first so dealOpenDevice can post the follow-up read.
				dealOpenDevice(resMap);
				
				break;
			case AFConstant.STATE_GET_UPCARD_NUMBER:
				// 读取磁条卡信息
				isTransfering = true;
				// The blocking read runs off the handler thread, and its result comes back as a
				// separate message so parsing and listener calls stay on the handler thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						resMap = m_blueManager.getCardNumber();
						
						mHandler.sendEmptyMessage(AFConstant.STATE_GET_UPCARD_NUMBER_RESULT);
					}
				}).start();
				break;
			case AFConstant.STATE_GET_UPCARD_NUMBER_RESULT:
				isTransfering = false;
				// getTrackInfoTLV has already reported errors itself when it returns null, so
				// nothing more is done here in that case.
				cardInfos = getTrackInfoTLV(resMap);
				if(cardInfos != null)
				{
					// Marks a magnetic read, which makes encryptPin use PIN mode 0x01.
					m_cardType = 0x01;
	                m_swiperControllerListener.onReturnCardInfo(cardInfos);
				}
				break;
				
			case AFConstant.STATE_DEAL_PBOC_TRANSMIT:
				// 读取IC卡信息
				isTransfering = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						AFCharUtils.showLogD(TAG, "dealPBOCStandTrans before..." + String.valueOf(m_transType));
						// m_transType comes from setSwiperParameters and m_amount from
						// startSwiper, so both must be set before the swipe that leads here.
						resMap = m_blueManager.dealPBOCStandTrans(m_transType, m_amount);
						
						mHandler.sendEmptyMessage(AFConstant.STATE_DEAL_PBOC_TRANSMIT_RESULT);
					}
				}).start();
				break;
			case AFConstant.STATE_DEAL_PBOC_TRANSMIT_RESULT:
				isTransfering = false;
				cardInfos = dealPBOCTransTLV(resMap);
				if(cardInfos != null)
				{
					// Marks an IC read, which makes encryptPin use PIN mode 0x00. ICCARDFLAG is
					// added only on this path, never for magnetic cards.
					m_cardType = 0x02;
					cardInfos.put(AFSWIPER_RETURN_MAP_KEY_ICCARDFLAG, "01");
	                m_swiperControllerListener.onReturnCardInfo(cardInfos);
				}
				break;
				
			default:
				break;
			}
		}
	};
	
	public CAFSwiperController(Context ctx, AFSwiperControllerListener cswiperControllerListener) {
		m_ctx = ctx;
		m_swiperControllerListener = cswiperControllerListener;
		// Registers listener with the manager, so scan and connection events flow into mHandler
		// from here on.
		m_blueManager = BlueManager.creatBlueManager(m_ctx, listener);
		m_bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * Returns the controller to its initial field values and destroys the manager. After this,
	 * startScan returns at once because the adapter is null, while stopScan, disconnectDevice and
	 * isConnected check for the null manager.
	 */
	public void resetSwiperController() {
		try {
			// Sleeps the calling thread for 1 ms before tearing down.
			Thread.currentThread().sleep(1);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		isTransfering = false;
		list.clear();
		resMap = null;
		cardInfos = null;
		m_transType = 0;
		m_amount = "";
		m_cardType = 0x03;
		m_cardNumber = "";
		m_bNeedInputPin = true;
		
		m_blueManager.onDestroy();
		m_blueManager = null;
		
		m_bluetoothAdapter = null;
		m_swiperController = null;
		m_ctx = null;
	}
	
	/**
	 * 搜索设备
	 * timeout: 超时时间(秒)
	 */
	public void startScan(String[] filterName, long timeout) {
		AFCharUtils.showLogD(TAG, "enter startScan ......");
		
		List<String> btNameFilter = null;
		int i = 0;
		
		// With no adapter there is no callback at all, so the caller is not told that the scan did
		// not start.
		if(m_bluetoothAdapter == null)
		{
			return;
		}
		
		if(!m_bluetoothAdapter.isEnabled()){
			AFCharUtils.showLogD(TAG, "请先打开蓝牙...");
			m_swiperControllerListener.onError(AFSWIPER_ERROR_BLT_SERVICE_DONT_USE);
        	return;
		}
		
		// A null or empty array becomes a null filter for setNameFilter; otherwise each name is
		// copied in order into a list.
		if(filterName == null || filterName.length == 0){
			btNameFilter = null;
		}
		else{
			btNameFilter = new ArrayList<String>();
			for(i = 0; i < filterName.length; i++)
			{
				btNameFilter.add(filterName[i]);
			}
		}
		
		m_swiperControllerListener.onDeviceScanning();
		
		m_blueManager.setNameFilter(btNameFilter);
		// The timeout is given in seconds and passed on in milliseconds, e.g. 15 becomes 15000.
		m_blueManager.startDiscovery(timeout * 1000);
	}
	
	/**
	 * 停止扫描
	 */
	public void stopScan() {
		AFCharUtils.showLogD(TAG, "enter stopScan ......");
		
		if(m_blueManager != null)
			m_blueManager.stopDiscovery();
	}
	
	/**
	 * 连接设备
	 */
	public void connectDevice(String devAddress, long timeout) {
		AFCharUtils.showLogD(TAG, "enter connectDevice ......");
		
		// Same seconds-to-milliseconds conversion as startScan. The outcome arrives later through
		// conDeviceState, not as a return value.
		m_blueManager.startConnect(devAddress, timeout * 1000);
	}
	
	/**
	 * 断开连接
	 */
	public void disconnectDevice() {
		AFCharUtils.showLogD(TAG, "enter disconnectDevice ......");
		
		if(m_blueManager != null)
		{
			// Cancels any running transaction before dropping the link.
			m_blueManager.cancleTrans();
			m_blueManager.disconnectDevice();
		}
	}
	
	/**
	 * 获取设备蓝牙通道连接状态
	 * @return true:设备已连接;false:设备未连接 
	 */
	public boolean isConnected(){
		boolean bResult = false;
		
		if(m_blueManager != null)
		{
			bResult = m_blueManager.isConnected();
		}
		
		return bResult;
	}

	/**
	 * 获取设备信息
	 */
	public void getDeviceInfo() {
		AFCharUtils.showLogD(TAG, "enter getDeviceInfo ......");
		
		if (!m_blueManager.isConnected()) {
			m_swiperControllerListener.onWaitingForDevice();
			return;
		}
		
		if(isTransfering)
		{
			m_swiperControllerListener.onError(AFSWIPER_ERROR_TRANSMITING);
			return;
		}
		
		isTransfering = true;
		// Runs synchronously on the calling thread. Only a map whose "0000" status equals "0000"
		// is reported, and any other status produces no callback.
		Map<String, String> devinfos = m_blueManager.getDeviceInfo();
		isTransfering = false;
		
		if(devinfos != null && devinfos.get("0000").equals("0000"))
		{
			Map<String, String> returnDevinfos = new HashMap<String, String>();
			
			// Tag 01 becomes the terminal SN and tag 06 becomes the KSN.
			returnDevinfos.put(AFSWIPER_RETURN_MAP_KEY_TERMINALSN, devinfos.get("01"));
			returnDevinfos.put(AFSWIPER_RETURN_MAP_KEY_KSN, devinfos.get("06"));
			
			m_swiperControllerListener.onReturnDeviceInfo(returnDevinfos);
		}
	}
	
	/**
	 * 设置刷卡参数，type为1时设置交易类型
	 */
	public void setSwiperParameters(int type, Object data) {
		AFCharUtils.showLogD(TAG, "enter setSwiperParameters ......");
		
		switch(type)
		{
		case 1:
			// Parses the string form of data, so both Integer 3 and "3" yield 3, while a
			// non-numeric value throws NumberFormatException. Other types are ignored.
			m_transType = Integer.parseInt(String.valueOf(data));
			break;
		default:
			break;
		}
	}
	
	/**
	 * 开始刷卡，金额为空时使用"0.01"
	 */
	public void startSwiper(String amount, long timeout) {
		AFCharUtils.showLogD(TAG, "enter startSwiper ......");
		
		if (!m_blueManager.isConnected()) {
			m_swiperControllerListener.onWaitingForDevice();
			return;
		}
		
		if(isTransfering)
		{
			m_swiperControllerListener.onError(AFSWIPER_ERROR_TRANSMITING);
			return;
		}
		
		// A null or empty amount becomes "0.01", and this is later passed to dealPBOCStandTrans if
		// the card turns out to be IC.
		if(amount == null || "".equals(amount))
		{
			m_amount = "0.01";
		}
		else
		{
			m_amount = amount;
		}
		
		// Set here and not cleared by the worker. The handler clears it on
		// STATE_OPEN_DEVICE_ICORUP_RESULT, or on a disconnect or connect failure.
		isTransfering = true;
		m_swiperControllerListener.onWaitingForCardSwipe();
		
		// 启动设备
		new Thread(new Runnable() {

			@Override
			public void run() {
				// Sets the "no card read yet" type 0x03 and passes it to startCSwiper, so a PIN
				// cannot be encrypted with a stale card type while a swipe is pending.
				m_cardType = 0x03;
				if(m_blueManager != null)
				{
					// The timeout is passed as given, only narrowed to int, unlike startScan and
					// connectDevice, which multiply by 1000.
					resMap = m_blueManager.startCSwiper(m_cardType, (int)timeout);
					AFCharUtils.showLogD(TAG, "startCSwiper end......");
					mHandler.sendEmptyMessage(AFConstant.STATE_OPEN_DEVICE_ICORUP_RESULT);
				} else {
					AFCharUtils.showLogE(TAG, "startCSwiper... m_blueManager is null");
					return;
				}
			}
		}).start();
		
	}
	
	/**
	 * 导入工作密钥，两个密钥均为40位十六进制字符串
	 * @return true:success;false:failed
	 */
	public boolean importWorkingKey(String pinKey, String desKey) {
		AFCharUtils.showLogD(TAG, "enter importWorkingKey ......");
		
		byte[] data = new byte[40];
		byte[] deskey, pinkey;
		boolean bRet = false;
		
		if (!m_blueManager.isConnected()) {
			m_swiperControllerListener.onWaitingForDevice();
			return false;
		}
		
		if(isTransfering)
		{
			m_swiperControllerListener.onError(AFSWIPER_ERROR_TRANSMITING);
			return false;
		}
		
		// Both keys must be exactly 40 characters, and otherwise onError(FAILED) is sent.
		if((desKey.length() != 40) || (pinKey.length() != 40))
		{
			m_swiperControllerListener.onError(AFSWIPER_ERROR_FAILED);
			return false;
		}
		
		deskey = AFCharUtils.hexString2ByteArray(desKey);
		pinkey = AFCharUtils.hexString2ByteArray(pinKey);
		
		// The buffer holds the PIN key bytes first and the DES key bytes right after them, and it
		// goes to loadWorkKey with index 1.
		System.arraycopy(pinkey, 0, data, 0, pinkey.length);
		System.arraycopy(deskey, 0, data, pinkey.length, deskey.length);
		
		isTransfering = true;
		bRet = m_blueManager.loadWorkKey(1, data, null);
		isTransfering = false;
		return bRet;
	}
	
	/**
	 * 计算MAC，macData为十六进制字符串
	 * @return MAC，失败时返回null
	 */
	public String calcMac(String macData) {
		AFCharUtils.showLogD(TAG, "enter calcMac ......");
		
		String retString = "";
		
		Map<String, String> macResMap;
		
		if (!m_blueManager.isConnected()) {
			m_swiperControllerListener.onWaitingForDevice();
			return null;
		}
		
		if(isTransfering)
		{
			m_swiperControllerListener.onError(AFSWIPER_ERROR_TRANSMITING);
			return null;
		}
		
		// Rejects null, empty or odd-length input, e.g. "ABC" (length 3) fails, while "ABCD" is
		// accepted and converted by hexString2ByteArray.
		if(macData == null || macData.length() == 0 || macData.length() % 2 != 0 )
		{
			m_swiperControllerListener.onError(AFSWIPER_ERROR_FAILED);
			return null;
		}
		
		isTransfering = true;
		macResMap = m_blueManager.calcMac(1, AFCharUtils.hexString2ByteArray(macData), true);
		isTransfering = false;
		
		retString = dealMacTLV(macResMap);
		
		return retString;
	}
	
	/**
	 * 加密密码
	 * @return PINBLOCK，失败时返回null
	 */
	public String encryptPin(String strPin) {
		AFCharUtils.showLogD(TAG, "enter encryptPin ......");
		
		String retString = "";
		Map<String, String> resMap = null;
		String pinBlockStr = null;
		
		int type = 0x00;
		
		if (!m_blueManager.isConnected()) {
			m_swiperControllerListener.onWaitingForDevice();
			return null;
		}
		
		if(isTransfering)
		{
			m_swiperControllerListener.onError(AFSWIPER_ERROR_TRANSMITING);
			return null;
		}
		
		// Maps the last card read to the device's PIN mode: magnetic (0x01) gives 0x01 and IC
		// (0x02) gives 0x00. Any other type means no card has been read since the last swipe or
		// reset.
		if(m_cardType == 0x01)
		{
			type = 0x01;
		}
		else if(m_cardType == 0x02)
		{
			type = 0x00;
		}
		else
		{
			m_swiperControllerListener.onError(AFSWIPER_ERROR_OPERATE_CARD);
			return null;
		}
		
		// Builds the PIN block string from the PIN alone, without the PAN, and it is converted
		// from hex before being sent.
		pinBlockStr = AFPackageOrder.getPinBlockNoPan(strPin);
		
		isTransfering = true;
		resMap = m_blueManager.getPinBlock(AFCharUtils.hexString2ByteArray(pinBlockStr), type);
		isTransfering = false;
		
		retString = dealPinBlock(resMap);
		
		return retString;
	}
	
	/**
	 * 遍历扫描列表
	 */
	private void changeList() {
		// Cleared first so that devices dropped from the manager's list also disappear here.
		list.clear();
		List<AfBleDevice> t_list = m_blueManager.getDeviceList();
		for (AfBleDevice t_device : t_list) {
			AFCharUtils.showLogE(TAG, "address::" + t_device.getAddress());
			list.add(t_device);
		}
	}
	
	/**
	 * 处理刷卡结果
	 * @param tMap
	 */
	private void dealOpenDevice(Map<String, String> tMap) {
		AFCharUtils.showLogD(TAG, "dealOpenDevice...");
		
		// Checks the resMap field, not the tMap argument. The two are the same object only because
		// STATE_OPEN_DEVICE_ICORUP_RESULT passes resMap in.
		if(resMap == null)
		{
			AFCharUtils.showLogD(TAG, "dealOpenDevice...resMap is null");
			m_swiperControllerListener.onError(AFSWIPER_ERROR_FAILED);
			return;
		}
		
		String state = tMap.get("0000");// 流程处理结果
		
    	// Status "0001" is a failure and "0002" is a timeout. Any other status, including a
    	// missing one, is read as a card result.
    	if("0001".equals(state)){
    		m_swiperControllerListener.onError(AFSWIPER_ERROR_FAILED);
    	} else if ("0002".equals(state)) {
    		m_swiperControllerListener.onTimeout();
    	} else {
    		String tag01Value = tMap.get("01");// 卡片类型
    		
            if(tag01Value != null)
            {
            	// Compares the first character of tag 01 with the numeric char values 2 (IC) and 1
            	// (magnetic). Any other value starts no follow-up read, so no card info is
            	// returned.
            	if (tag01Value.charAt(0) == 2) {
            		// IC卡刷卡
            		if(isTransfering != true)
                	{
                		// Starts the IC card read on the handler thread. STATE_DEAL_PBOC_TRANSMIT runs
                		// dealPBOCStandTrans in a worker thread, and its result comes back as
                		// STATE_DEAL_PBOC_TRANSMIT_RESULT.
                		mHandler.sendEmptyMessage(AFConstant.STATE_DEAL_PBOC_TRANSMIT);
                	}
    			} else if (tag01Value.charAt(0) == 1) {
    				// 磁条卡刷卡
    				if(isTransfering != true)
                	{
                		// Starts the magnetic card read. STATE_GET_UPCARD_NUMBER runs getCardNumber in a
                		// worker thread, and its result comes back as STATE_GET_UPCARD_NUMBER_RESULT.
                		mHandler.sendEmptyMessage(AFConstant.STATE_GET_UPCARD_NUMBER);
                	}
    			}
            }
            
            // MAC密钥
            String tag02Value = tMap.get("02");
            if(tag02Value != null)
            {
            	// Stored in the static AFConstant.MACKey, so it is shared by every controller
            	// instance and kept after reset.
            	AFConstant.MACKey = tag02Value;
            }
    	}
	}
	
	/**
	 * 获取磁道信息
	 * @param tMap
	 * @return
	 */
	private Map<String, String> getTrackInfoTLV(Map<String, String> tMap) {
		Map<String, String> upcardinfo = new HashMap<String, String>();
		int t2Len = 0;
		int t3Len = 0;
		
		AFCharUtils.showLogD(TAG, "getTrackInfoTLV...");
		
		String state = tMap.get("0000");// 0000，流程处理结果
		// Status checks run in order: "0001" failure, "0002" timeout, "0003" card operation error,
		// "0005" the card must be inserted as IC. Each of them returns null after notifying the
		// listener.
		if ("0001".equals(state)) {
			m_swiperControllerListener.onError(AFSWIPER_ERROR_FAILED);
			return null;
		} else if ("0002".equals(state)) {
			m_swiperControllerListener.onTimeout();
			return null;
		} else if ("0003".equals(state)) {
			m_swiperControllerListener.onError(AFSWIPER_ERROR_OPERATE_CARD);
			return null;
		}

		if("0005".equals(state))
		{
			m_swiperControllerListener.onNeedInsertICCard();
			return null;
		}
		
		// 读卡错误
		String tag01Value = tMap.get("01");// 01,读卡错误码
		if (tag01Value != null) {
			// A present tag 01 must be "00", and a missing tag 01 is not an error.
			if (!"00".equals(tag01Value)) {
				m_swiperControllerListener.onError(AFSWIPER_ERROR_READ_CARDNUMBER);
				return null;
			}
		}

		// 获取CARDNUMBER
		String tag05Value = tMap.get("05");// 05，卡号
		if (tag05Value != null) {
			// Removes every 'F' in the string, not only the trailing padding, e.g. "1234FF"
			// becomes "1234".
			m_cardNumber = tag05Value.replaceAll("F", "");
			if (m_cardNumber == null) {
				m_swiperControllerListener.onError(AFSWIPER_ERROR_READ_CARDNUMBER);
				return null;
			} else {
				upcardinfo.put(AFSWIPER_RETURN_MAP_KEY_CARDNUMBER, m_cardNumber);
			}
		}

		// 获取卡有效期
		String tag06Value = tMap.get("06");// 06，卡有效期
		// Tag 06 (expiry) is required: without it the read is reported as a card number error even
		// if tag 05 was found.
		if (tag06Value != null) {
			upcardinfo.put(AFSWIPER_RETURN_MAP_KEY_EXPIRED, tag06Value);

			// 获取TRACK2的长度
			String tag08Value = tMap.get("08");
			if (tag08Value != null) {
				// The track-2 length tag "00" or "FF" fails the read. Otherwise the numeric value
				// of the first char of its AFCharUtils conversion becomes t2Len.
				if (tag08Value == null
						|| "00".equals(tag08Value)
						|| "FF".equals(tag08Value)) {
					m_swiperControllerListener.onError(AFSWIPER_ERROR_READ_TRACK2);
					return null;
				} else {
					String ss = new String(AFCharUtils.ByteToCharArray(AFCharUtils
							.hexString2ByteArray(tag08Value)));
					t2Len = ss.charAt(0);
				}
			}

			// 获取TRACK3的长度
			String tag09Value = tMap.get("09");// 09,磁道3长度
			if (tag09Value != null) {
				// Unlike track 2, a track-3 length of "00" or "FF" is not an error: t3Len stays 0
				// and track 3 is simply left out.
				if (tag09Value == null
						|| "00".equals(tag09Value)
						|| "FF".equals(tag09Value)) {
					
				} else {
					String ss = new String(AFCharUtils.ByteToCharArray(AFCharUtils
							.hexString2ByteArray(tag09Value)));
					t3Len = ss.charAt(0);
				}
			}

			// 获取TRACK2
			String tag0AValue = tMap.get("0A");// 0A,磁道2
			if (tag0AValue != null) {
				// The length entry is added whenever the data tag exists, but the data itself only
				// when its length is above 0, so a result can carry TRACK2LENGTH "0" with no
				// TRACK2.
				if (t2Len > 0) {
					upcardinfo.put(AFSWIPER_RETURN_MAP_KEY_TRACK2, tag0AValue);
				}
				upcardinfo.put(AFSWIPER_RETURN_MAP_KEY_TRACK2LENGTH, String.valueOf(t2Len));
			}

			// 获取TRACK3
			String tag0BValue = tMap.get("0B");// 0B,磁道3
			if (tag0BValue != null) {
				if (t3Len > 0) {
					upcardinfo.put(AFSWIPER_RETURN_MAP_KEY_TRACK3, tag0BValue);
				}
				upcardinfo.put(AFSWIPER_RETURN_MAP_KEY_TRACK3LENGTH, String.valueOf(t3Len));
			}

			// 是否需要输入pin
			upcardinfo.put(AFSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");

		} else {
			m_swiperControllerListener.onError(AFSWIPER_ERROR_READ_CARDNUMBER);
			return null;
		}
		
		return upcardinfo;
	}
	
	/**
	 * 获取MAC
	 * @param tMap
	 * @return
	 */
	private String dealMacTLV(Map<String, String> tMap) {
		AFCharUtils.showLogD(TAG, "dealMacTLV...");
		
		String state = tMap.get("0000");// 0000，流程处理结果
		if ("0001".equals(state)) {
			m_swiperControllerListener.onError(AFSWIPER_ERROR_FAILED);
			return null;
		} else if ("0002".equals(state)) {
			m_swiperControllerListener.onTimeout();
			return null;
		}
		
		String strMac = tMap.get("01");// MAC
		// Hex-encodes the MAC chars taken from tag 01, one byte each. If the tag is missing this
		// throws NullPointerException.
		return AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray(strMac));
	}
	
	/**
	 * 获取PINBLOCK
	 * @param tMap
	 * @return
	 */
	private String dealPinBlock(Map<String, String> tMap) {
		AFCharUtils.showLogD(TAG, "dealPinBlock...");
		
		String state = tMap.get("0000");// 流程处理结果
		if ("0001".equals(state)) {
			m_swiperControllerListener.onError(AFSWIPER_ERROR_FAILED);
			return null;
		} else if ("0002".equals(state)) {
			m_swiperControllerListener.onTimeout();
			return null;
		}
		
		// Returns tag 01 as is, or null if the tag is missing, even when the status showed no
		// error.
		return tMap.get("01");
	}
	
	/***
	 * 处理PBOC返回数据
	 * 
	 * @param tMap
	 */
	public Map<String, String> dealPBOCTransTLV(Map<String, String> tMap) {
		AFCharUtils.showLogD(TAG, "dealPBOCTransTLV...");
		
		Map<String, String> iccardinfo = new HashMap<String, String>();
		
		String state = tMap.get("0000");// 流程处理结果
		
		// Same first three status checks as getTrackInfoTLV, but "0005" is not handled here.
		if ("0001".equals(state)) {
			m_swiperControllerListener.onError(AFSWIPER_ERROR_FAILED);
			return null;
		} else if ("0002".equals(state)) {
			m_swiperControllerListener.onTimeout();
			return null;
		} else if ("0003".equals(state)) {
			m_swiperControllerListener.onError(AFSWIPER_ERROR_OPERATE_CARD);
			return null;
		}

		// 57域
		String v_57 = tMap.get("57");
		// Tag 57 is required, and the reported track-2 length is its character count, e.g. a
		// 37-character value gives "37".
		if (v_57 != null) {
			String track2Info = v_57;// 57域值
			iccardinfo.put(AFSWIPER_RETURN_MAP_KEY_TRACK2LENGTH, String.valueOf(track2Info.length()));
			iccardinfo.put(AFSWIPER_RETURN_MAP_KEY_TRACK2, track2Info);
			
			// 卡号
			String reg_55_5A = tMap.get("5A");
			if (reg_55_5A != null) {
				// Same 'F' removal as the magnetic path, but here an empty result is also
				// rejected. A missing tag 5A leaves the card number out without error.
				m_cardNumber = reg_55_5A.replaceAll("F", "");
				if (m_cardNumber == null || "".equals(m_cardNumber)) {
					m_swiperControllerListener.onError(AFSWIPER_ERROR_READ_CARDNUMBER);
					return null;
				} else {
					iccardinfo.put(AFSWIPER_RETURN_MAP_KEY_CARDNUMBER, m_cardNumber);
				}
			}
			
			// 卡序列号
			String v_5F34 = tMap.get("5F34");
			// A missing or empty sequence number (5F34) or expiry (5F24) is reported as "00", not
			// omitted.
			if(v_5F34 != null && (!"".equals(v_5F34)))
			{
				iccardinfo.put(AFSWIPER_RETURN_MAP_KEY_CRDSQN, v_5F34);
			}
			else
			{
				iccardinfo.put(AFSWIPER_RETURN_MAP_KEY_CRDSQN, "00"); 
			}
			
			// 有效期
			String v_5F24 = tMap.get("5F24");
			if(v_5F24 != null && (!"".equals(v_5F24)))
			{
				iccardinfo.put(AFSWIPER_RETURN_MAP_KEY_EXPIRED, v_5F24);
			}
			else
			{
				iccardinfo.put(AFSWIPER_RETURN_MAP_KEY_EXPIRED, "00"); 
			}
			
			String v_DF75 = tMap.get("DF75");
            // Without DF75 the map is still returned, but with no ICDATA or NEEDPIN entry.
            if(v_DF75 != null)
            {
            	// DF75 "09" passes tag 55 through unchanged and requires a PIN. "03" converts tag
            	// 55 through hexString2ByteArray and ByteToCharArray and requires no PIN. "02",
            	// "05" and any other value end the read with an error.
            	if("09".equals(v_DF75)){
                    String region_55_Str = tMap.get("55");
                    AFCharUtils.showLogD(TAG, "region_55_Str::" + region_55_Str);
                    iccardinfo.put(AFSWIPER_RETURN_MAP_KEY_ICDATA, region_55_Str);
                    iccardinfo.put(AFSWIPER_RETURN_MAP_KEY_NEEDPIN, "01");
            	}else if("03".equals(v_DF75)){
                    String region_55_Str = tMap.get("55");
                    AFCharUtils.showLogD(TAG, "region_55_Str::" + region_55_Str);
                    region_55_Str = new String(AFCharUtils.ByteToCharArray(AFCharUtils.hexString2ByteArray(region_55_Str)));
                    iccardinfo.put(AFSWIPER_RETURN_MAP_KEY_ICDATA, region_55_Str);
                    iccardinfo.put(AFSWIPER_RETURN_MAP_KEY_NEEDPIN, "00");
                }else if ("02".equals(v_DF75)) {
                	// 拒绝
                	m_swiperControllerListener.onError(AFSWIPER_ERROR_TRANS_REFUSE);
            		return null;
				}else if ("05".equals(v_DF75)) {
					// 服务不允许
					m_swiperControllerListener.onError(AFSWIPER_ERROR_TRANS_SERVICE_NOTALLOW);
            		return null;
				}else{
					// 异常
					m_swiperControllerListener.onError(AFSWIPER_ERROR_TRANS_EXCEPTION);
            		return null;
				}
            }
		} else {
			m_swiperControllerListener.onError(AFSWIPER_ERROR_READ_TRACK2);
			return null;
		}
		
		return iccardinfo;
	}
}
