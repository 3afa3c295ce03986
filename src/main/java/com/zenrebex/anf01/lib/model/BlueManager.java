/*
 * Drives a card-reader device over Bluetooth as a single shared instance. It scans for devices,
 * connects to them and reports scan and connection events to a BlueStateListener. It also offers
 * one blocking method per device command. The command methods share one pattern: check
 * isConnected, pack hex TLV fields with packSendTLV, and build a frame with
 * AFPackageOrder.getLRCSendOrder from the fixed 'A','F','/' prefix, a two-part command ID,
 * orderSSC and the payload into the shared sendMsg. They then send it through sendOrder and turn
 * the reply into a boolean with praseRes2Bool, or into a map whose "0000" key holds a status code.
 * sendOrder uses the classic ConnectDevice or the BLE BleConnectDevice according to isBLE, and
 * verifyReVBytes strips and XOR-checks the reply. Call creatBlueManager first and connect before
 * any command, because every command refuses to run while disconnected; call onDestroy last to
 * drop the receiver and the singleton.
 */
package com.zenrebex.anf01.lib.model;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelUuid;
import android.util.Log;

import com.zenrebex.anf01.lib.bluetooth3.ConnectDevice;
import com.zenrebex.anf01.lib.bluetooth4.AfBleDevice;
import com.zenrebex.anf01.lib.bluetooth4.BleConnectDevice;
import com.zenrebex.anf01.lib.bluetooth4.DcBle;
import com.zenrebex.anf01.lib.bluetooth4.DcBleListener;
import com.zenrebex.anf01.lib.inter.BlueStateListener;
import com.zenrebex.anf01.lib.util.AFCharUtils;
import com.zenrebex.anf01.lib.util.AFConstant;
import com.zenrebex.anf01.lib.util.AFPackageOrder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 蓝牙管理类
 */
public class BlueManager
{
	private static final String TAG = "BlueManager";

	/** 停止蓝牙扫描消息 */
	private static final int STOP_BTH_DISCOVERY = 0x01;
	
	/**
	 * Formats the current date and time for tags 9A and 9F21 in getPINInputState and
	 * dealPBOCStandTrans. yyMMdd and HHmmss each yield six digits, which packSendTLV sends as
	 * three bytes, giving tag 9A followed by length 03 and the digits.
	 */
	private static SimpleDateFormat sdf_Tag_9A = new SimpleDateFormat("yyMMdd");
	private static SimpleDateFormat sdf_Tag_9F21 = new SimpleDateFormat("HHmmss");

	/** blueManager的实例 */
	public static BlueManager blueManager;

	/** 全局的context */
	private static Context mContext;

	/** 搜寻符合UUID的设备过滤 */
	private List<String> uuidList = null;

	/** 蓝牙名称过滤关键字，为空时不过滤 */
	private List<String> m_btNameFilter = null;

	/** 判断使用的是传通蓝牙还是蓝牙4.0 true使用的蓝牙4.0，false使用的传统蓝牙 传统的蓝牙3.0 */
	private boolean isBLE = false;

	/** 函数调用类 */
	private BlueStateListener blueStateListener;

	/** 设备列表 */
	private List<AfBleDevice> devices = new ArrayList<AfBleDevice>();

	/** 手机本地的蓝牙适配器 */
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

	/** 传统3.0蓝牙设备对象 */
	private ConnectDevice connectDevice;

	/** 表明是否正在扫描 */
	private boolean isScanning = false;

	/** 表明是否已经连接上的设备 */
	private boolean isConnected = false;
	/** 已经连接的设备对象 */
	private AfBleDevice conDevice;

	/** 当前SSC数字 */
	private char orderSSC = 0x00;

	/** 需要发送的指令数据 */
	private Map<Integer, String> sendDataMap = new HashMap<Integer, String>();

	/** 发送报文包数量 */
	private int packCount = 0;

	/** 当前发送的是第几包 */
	private int packCurrent = 0;

	/** 发送的指令 */
	private byte[] sendMsg = null;

	/** 蓝牙4的设备对象 */
	private BleConnectDevice bleConDevice;

	/** 构造函数 */
	private BlueManager() // 屏蔽默认的构造方法
	{

	};

	/**
	 * 获取BlueManager对象的实例方法 <br/>
	 * 如果实例已经存在，则复用该实例并更新监听器
	 * */
	public static BlueManager creatBlueManager(Context mCtx, BlueStateListener listener)
	{
		// The instance is built only once. Later calls skip this block and only replace the
		// listener, so mContext stays the context given on the first call. The mHandler field is
		// created with the no-argument Handler constructor during construction, so the first call
		// must come from a thread that has a Looper.
		if (blueManager == null)
		{
			mContext = mCtx;
			AFCharUtils.showLogD(TAG, "blueManager is null...");
			blueManager = new BlueManager();

			// isBLE is only ever assigned here, so the BLE branch below and every isBLE test in
			// the class take the classic path while this stays false.
			blueManager.isBLE = false;

			AFCharUtils.showLogD(TAG, "isBLE::" + blueManager.isBLE);

			if (blueManager.isBLE)
			{
				// 使用蓝牙4.0
				blueManager.bleConDevice = new BleConnectDevice(mCtx);
				// blelis is an instance field, so its initializer has already run inside new
				// BlueManager() and it is non-null when handed to BleConnectDevice.
				blueManager.bleConDevice.setDcBleListener(blueManager.blelis);
			}
			else
			{
				// 使用传统蓝牙
				blueManager.connectDevice = new ConnectDevice();
				
				// 解注册接受器
				if (blueManager.isRegist)
					blueManager.unRegistReceive();
				// 注册蓝牙筛选器
				blueManager.regisitBluetoothReceiver();
			}

		}

		// Runs on every call, so the most recently passed listener receives all scan, connection
		// and no-device callbacks from the single instance.
		blueManager.blueStateListener = listener;

		return blueManager;
	}

	/**
	 * 蓝牙4.0接口类
	 * */
	DcBleListener blelis = new DcBleListener() // 蓝牙4.0的回调函数
	{
		// Maps BLE events onto the same listener codes the classic path uses. conDeviceState gets
		// 1 on InitOk, 2 on DisConnect and 0 on connection errors. scanDeviceState gets 1 for each
		// found device that passes the name filter and 0 when scanning ends.
		@Override
		public void onComplete(DcBle dcBle)
		{
			AFCharUtils.showLogD(TAG, " DcBleListener onComplete  dcBle.getMsg()");
			if (dcBle != null)
			{
				AFCharUtils.showLogD(TAG, "dcBle.getMsg() >>>>> " + dcBle.getMsg());
				
				int action = dcBle.getAction();
				
				switch (action)
				{
					case DcBle.InitOk: // 初始化成功
						AFCharUtils.showLogD(TAG, " 初始化成功 ");
						// In BLE mode the connection counts as open only at InitOk, not at
						// ConnectOk. The command methods check isConnected, so they keep returning
						// their not-connected results until this event. getBiz() is cast to
						// AfBleDevice here.
						isConnected = true;
						conDevice = (AfBleDevice) dcBle.getBiz();
						blueStateListener.conDeviceState(1, conDevice);
						break;
	
					case DcBle.AddOk: // 发现设备
						AFCharUtils.showLogD(TAG, " AddOk");
						// A found device is kept only when its name passes isMatchFilter. This
						// path does not check whether the address is already in devices.
						AfBleDevice dcDevice = (AfBleDevice) dcBle.getBiz();
						if (dcDevice != null)
						{
							if(isMatchFilter(dcDevice.getDeviceName()))
							{
								// 将获得的device保存入列表中
								devices.add(dcDevice);
								blueStateListener.scanDeviceState(1, dcDevice);
							}
						}
						break;
	
					case DcBle.ConnectOk: // 连接成功
						AFCharUtils.showLogD(TAG, " ConnectOk");

						break;
	
					case DcBle.DisConnect: // 断开连接
						AFCharUtils.showLogD(TAG, " 断开蓝牙连接 ");
						// A disconnect is reported only after some device has been connected,
						// because conDevice is set only on InitOk or a successful classic connect.
						if (conDevice != null)
						{
							isConnected = false;
							blueStateListener.conDeviceState(2, conDevice);
						}
						break;
	
					case DcBle.ReadOk: // 读取数据成功
						AFCharUtils.showLogD(TAG, " 读取数据成功 ");
	
						// The data is only logged here. Command replies reach the command methods
						// through the return value of bleConDevice.sendData in sendOrder.
						String data = dcBle.getMsg();
						AFCharUtils.showLogD(TAG, " ReadOk get the hexString is >>>>> " + data);
	
						break;
	
					case DcBle.WriteOk: // 写入数据成功
						AFCharUtils.showLogD(TAG, " 写入数据成功 ");
						break;
	
					case DcBle.RssiOk: // 读取距离成功
						AFCharUtils.showLogD(TAG, "读取距离成功");
						break;
	
					case DcBle.BleServiceOk: // 启动蓝牙service成功
						AFCharUtils.showLogD(TAG, "成功启动蓝牙service");
						break;
	
					case DcBle.StopScan: // 停止扫描
						AFCharUtils.showLogD(TAG, "回调函数中的。。。停止扫描");
						// The isScanning test means a scan end that stopDiscovery has already
						// reported does not produce a second scanDeviceState(0, null).
						if (isScanning)
						{
							isScanning = false;
							blueStateListener.scanDeviceState(0, null);
						}
						break;
					case DcBle.Error: // 出错
						final int errorCode = dcBle.getStatus();
						final String errorMsg = dcBle.getMsg();
						// For Error events getBiz() carries the device address as a String, unlike
						// the AfBleDevice it carries for InitOk and AddOk.
						final String deviceAddress = (String) dcBle.getBiz();
						AFCharUtils.showLogD(TAG, "errorCode::" + errorCode + ">>>errorMsg::" + errorMsg
								+ ">>>deviceAddress::" + deviceAddress);
	
						// Codes 101, 103, 104 and 120 produce no callback. Code 124 is reported as
						// scan end, and 105 and 102 as connection failure with the current
						// conDevice, which may still be null. Any other code is only logged.
						if (errorCode == 101 || errorCode == 103 || errorCode == 104 || errorCode == 120)
						{
							// 这些错误不做处理
						}
						else if (errorCode == 124)
						{
							// 连接不可用
							AFCharUtils.showLogD(TAG, "ERROR_BIND_SERVICES");
							blueStateListener.scanDeviceState(0, null);
						}
						else if (errorCode == 105)
						{
							blueStateListener.conDeviceState(0, conDevice);
						}
						else if (errorCode == 102)
						{
							blueStateListener.conDeviceState(0, conDevice);
						}
						break;
						
				}// End switch
				
			}// End if(dcBle != null)
			
		}// End onComplete()

	};

	/**
	 * 开始扫描蓝牙 <br/>
	 * 如果不停止, 那么扫描在outTime毫秒后，程序会主动停止扫描 <br/>
	 * 如果outTime小于15秒，那么扫描至少持续15秒
	 * 
	 * @param outTime
	 *            调用该函数后，扫描多少毫秒后自动停止
	 * */
	public void startDiscovery(long outTime)
	{
		// Clears earlier results so the list and the listener callbacks describe only this scan.
		if (devices != null)
		{
			devices.clear();
		}

		// Applies the 15-second minimum: an outTime of 5000 becomes 15000, while 20000 is kept as
		// given.
		if (outTime < 15 * 1000)
		{
			outTime = 15 * 1000;
		}

		isScanning = true;

		if (isBLE)
			bleConDevice.startScan(uuidList, outTime);
		else
		{
			// The classic discovery is stopped by a delayed STOP_BTH_DISCOVERY message that calls
			// stopDiscovery. Pending messages are removed first so that a repeated call restarts
			// the timer, instead of an older message ending the new scan early.
			bluetoothAdapter.startDiscovery();
			mHandler.removeMessages(STOP_BTH_DISCOVERY);
			mHandler.sendEmptyMessageDelayed(STOP_BTH_DISCOVERY, outTime);
		}
	}

	/**
	 * 手动停止蓝牙扫描
	 * */
	public void stopDiscovery()
	{
		AFCharUtils.showLogD(TAG, "stopDiscovery...");
		// The isScanning flag makes repeated calls harmless. The timeout message, a manual call
		// and startConnect can all arrive, but only the first one per scan cancels discovery and
		// reports scanDeviceState(0, null).
		if (isScanning)
		{
			isScanning = false;
			if (isBLE)
			{
				bleConDevice.stopScan();
			}
			else
				bluetoothAdapter.cancelDiscovery(); // 取消搜索

			blueStateListener.scanDeviceState(0, null);
		}
	}

	/**
	 * 调用该方法后，程序会根据地址连接扫描到的蓝牙设备 <br/>
	 * 调用该方法时会调用stopDiscovery方法，将正在进行的扫描停止。 <br/>
	 * 连接结果通过BlueStateListener接口中的conDeviceState方法返回
	 * 
	 * @param addStr
	 *            需要连接的蓝牙设备蓝牙地址
	 * @param timeout
	 *            超时设置 连接超时设置 只针对3.0蓝牙有效
	 * */
	public void startConnect(final String addStr, final long timeout)
	{
		// Any scan is stopped before connecting. isConnected is cleared so that commands refuse to
		// run until the new connection reports success.
		stopDiscovery();

		isConnected = false;

		AFCharUtils.showLogD(TAG, "开始连接>>>addStr::" + addStr);
		// The connect runs on a new thread, because the classic connectDevice call takes a timeout
		// and its result is read only after it returns. The listener is therefore called from this
		// worker thread, not the caller's. In BLE mode the thread only starts the connect, and the
		// result arrives later through blelis.
		new Thread(new Runnable()
		{

			@Override
			public void run()
			{
				try
				{
					if (!isBLE)
					{
						connectDevice.connectDevice(addStr, mContext, timeout);
						if (connectDevice.isDeviceConnected())
						{
							AFCharUtils.showLogD(TAG, "连接" + addStr + "成功");
							isConnected = true;
							conDevice = connectDevice.getConnDevice();
							blueStateListener.conDeviceState(1, conDevice);
						}
						else
						{
							isConnected = false;
							AFCharUtils.showLogD(TAG, "连接" + addStr + "失败");
							blueStateListener.conDeviceState(0, conDevice);
						}
					}
					else
					{
						bleConDevice.connect(addStr);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Any exception is reported as a failed connection. conDevice may then still
					// hold the previously connected device, or null.
					blueStateListener.conDeviceState(0, conDevice);
				}
			}
		}).start();

	}

	/**
	 * 内部连接设备，获取设备名称后断开连接
	 * 
	 * @param addStr
	 *            需要连接的蓝牙设备蓝牙地址
	 * @param timeout
	 *            超时设置 连接超时设置 只针对3.0蓝牙有效
	 * @return 连接成功时返回设备名称，否则返回null
	 * */
	private String connectNoneNameDevice(String addStr , long timeout)
	{
		// Connects, reads the name from the connected AfBleDevice, then disconnects through
		// disconnectNoneNameDevice, including after an exception. In BLE mode connect only starts
		// the attempt, so the returned name stays null.
		String specialDeviceName = null;
		isConnected = false;

		AFCharUtils.showLogD(TAG, "开始内部连接>>>addStr::" + addStr);
		try
		{
			if (!isBLE)
			{
				connectDevice.connectDevice(addStr, mContext, timeout);
				if (connectDevice.isDeviceConnected())
				{
					AFCharUtils.showLogD(TAG, "内部连接" + addStr + "成功");
					isConnected = true;
					conDevice = connectDevice.getConnDevice();
					specialDeviceName = conDevice.getDeviceName();
				}
				else
				{
					isConnected = false;
					AFCharUtils.showLogD(TAG, "连接" + addStr + "失败");
					specialDeviceName = null;
				}
			}
			else
			{
				bleConDevice.connect(addStr);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		// Runs after success and failure alike. After a failure isConnected is false, so the
		// disconnect returns at once.
		disconnectNoneNameDevice();
		
		return specialDeviceName;
	}

	/**
	 * 没有设备连接时提示没有设备连接
	 * */
	private void toastNoDeviceCon()
	{
		// Notifies the listener only when nothing is connected.
		if (!isConnected)
			blueStateListener.deviceNoConnect();
	}

	/**
	 * 个人化初始化，写入设备基本信息
	 * */
	public boolean initDevice(String[] writeInfos)
	{
		AFCharUtils.showLogD(TAG, "initDevice...");
		// Returns false without sending anything when not connected. An exception thrown by
		// writeDeviceInfo also leads to false.
		if (!isConnected)
		{
			return false;
		}

		// 个人化写设备基本信息
		boolean writeState = false;
		try
		{
			writeState = writeDeviceInfo(writeInfos);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return writeState;
	}

	/**
	 * 个人化的过程
	 * */
	private boolean initDeviceStep(String[] ss,int t) throws Exception
	{
		// Runs the entries of ss in order, recursing with t+1 after each accepted reply; t is
		// 1-based. Each entry is hex text: the first four characters are the two command ID bytes
		// and the rest is the payload, so entries shorter than six characters end the chain with
		// false. For three entries the steps run with t = 1, 2, 3 and return true when t reaches
		// 4.
		if (ss == null) return false;
		
		int ssl = ss.length;

		AFCharUtils.showLogW(TAG, "================================================");
		AFCharUtils.showLogW(TAG, "个人化第" + t + "步开始");
		String tlvStr = ss[t - 1]; // T ID
		if (tlvStr.length() < 6) return false;

		// dealSSC runs before each frame is built, so each step carries a newly advanced orderSSC.
		dealSSC();
		String tlvIdStr = tlvStr.substring(0, 4);// ID
		String tlvData = tlvStr.substring(4);// 实际的APDU指令

		byte[] apduStr = AFCharUtils.hexString2ByteArray(tlvData);

		byte[] idBytes = AFCharUtils.hexString2ByteArray(tlvIdStr);

		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/',
				AFCharUtils.byte2char(idBytes[0]), AFCharUtils.byte2char(idBytes[1]), orderSSC, apduStr, AFConstant.OrderEndTAG);


		// 调用发卡流程执行该步骤
		byte[] revBytes = sendOrder(sendMsg, 0);

		AFCharUtils.showLogD(TAG, "个人化第" + t + "步>>>revBytes::" + AFCharUtils.showResult16Str(revBytes));

		// 判断接收到的信息是否正确
		boolean resBool = praseRes2Bool(revBytes, AFCharUtils.byte2char(idBytes[0]), AFCharUtils.byte2char(idBytes[1]));

		// A reply counts only when it echoes the same two ID bytes and both status bytes are '0'.
		// The first mismatch ends the chain with false, and earlier steps stay applied on the
		// device.
		if (resBool)
		{
			AFCharUtils.showLogI(TAG, "个人化第" + t + "步接收数据成功...");
			t++;
			if (t == ssl + 1)
			{
				return true;
			}
			else
			{
				return initDeviceStep(ss, t);
			}

		}
		else
		{
			AFCharUtils.showLogE(TAG, "个人化第" + t + "步接收数据错误！！！");
			return false;
		}

	}

	/**
	 * 写入设备信息
	 * */
	private boolean writeDeviceInfo(String[] strs)
	{
		AFCharUtils.showLogD(TAG, "writeDeviceInfo...");
		// Expects exactly eleven fields in a fixed order, mapped to tags 01 through 0B. Any other
		// count fails before anything is sent. Null or empty fields are left out of the payload.
		if (strs.length != 11) return false;
		dealSSC();

		final String vStr0 = strs[0];// 蓝牙名称
		final String vStr1 = strs[1];// 销售商名称
		final String vStr2 = strs[2];// 销售商电话
		final String vStr3 = strs[3];// 销售商Ic编号
		final String vStr4 = strs[4];// 设备系列号
		String vStr5 = strs[5];// 设备编号
		final String vStr6 = strs[6];// 设备KSN
		final String vStr7 = strs[7];// 密匙信息
		final String vStr8 = strs[8];// 应用类型
		final String vStr9 = strs[9];// 下载日期
		final String vStr10 = strs[10];// 批次号

		String tlvStr0 = "";
		if (vStr0 != null && !"".equals(vStr0))
			tlvStr0 = packSendTLV("01", vStr0);

		String tlvStr1 = "";
		if (vStr1 != null && !"".equals(vStr1))
			tlvStr1 = packSendTLV("02", vStr1);

		String tlvStr2 = "";
		if (vStr2 != null && !"".equals(vStr2))
			tlvStr2 = packSendTLV("03", vStr2);

		String tlvStr3 = "";
		if (vStr3 != null && !"".equals(vStr3))
			tlvStr3 = packSendTLV("04", vStr3);

		String tlvStr4 = "";
		if (vStr4 != null && !"".equals(vStr4))
			tlvStr4 = packSendTLV("05", vStr4);

		String tlvStr5 = "";
		if (vStr5 != null && !"".equals(vStr5))
		{
			// 设备编号不足32位时补F
			int vl5 = vStr5.length();
			// Pads the device number with F characters up to 32 hex digits (16 bytes): a 20-digit
			// value gets twelve F's, and a value of 32 or more digits is sent unchanged.
			for (int i = vl5; i < 32; i++)
			{
				vStr5 += "F";
			}
			tlvStr5 = packSendTLV("06", vStr5);
		}

		String tlvStr6 = "";
		if (vStr6 != null && !"".equals(vStr6))
			tlvStr6 = packSendTLV("07", vStr6);

		String tlvStr7 = "";
		if (vStr7 != null && !"".equals(vStr7))
			tlvStr7 = packSendTLV("08", vStr7);

		String tlvStr8 = "";
		if (vStr8 != null && !"".equals(vStr8))
			tlvStr8 = packSendTLV("09", vStr8);

		String tlvStr9 = "";
		if (vStr9 != null && !"".equals(vStr9))
			tlvStr9 = packSendTLV("0A", vStr9);

		String tlvStr10 = "";
		if (vStr10 != null && !"".equals(vStr10))
			tlvStr10 = packSendTLV("0B", vStr10);

		// The tags are joined in tag order and sent as one frame with command ID F1/03. The reply
		// is checked by praseRes2Bool against that same ID.
		String tlvStr = tlvStr0 + tlvStr1 + tlvStr2 + tlvStr3 + tlvStr4 + tlvStr5 + tlvStr6 + tlvStr7 + tlvStr8 + tlvStr9 + tlvStr10;

		byte[] apduStr = AFCharUtils.hexString2ByteArray(tlvStr);
		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_F1, AFConstant.OrderId_2_03,
				orderSSC, apduStr, AFConstant.OrderEndTAG);
		AFCharUtils.showLogD(TAG, "sendMsg::" + sendMsg);
		byte[] revBytes = sendOrder(sendMsg, 0);
		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(revBytes));
		return praseRes2Bool(revBytes, AFConstant.OrderId_1_F1, AFConstant.OrderId_2_03);
	}

	/**
	 * 刷新固件
	 * @return true刷新固件成功，false失败
	 * */
	public boolean updateHardware()
	{
		AFCharUtils.showLogD(TAG, "updateHardware...");
		if (!isConnected)
		{
			return false;
		}

		dealSSC();
		// Sends three fixed TLVs: tag 01 with 01, tag 02 with four zero bytes, and tag 03 with an
		// empty value, which packSendTLV encodes as the tag followed by a zero length.
		String t1 = packSendTLV("01", "01");// 是否刷新固件
		String t2 = packSendTLV("02", "00000000");// 保留字段
		String t3 = packSendTLV("03", ""); // 固件内容
		String tlvStr = t1 + t2 + t3;
		byte[] apduStr = AFCharUtils.hexString2ByteArray(tlvStr);
		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1D, AFConstant.OrderId_2_09,
				orderSSC, apduStr, AFConstant.OrderEndTAG);

		byte[] res = sendOrder(sendMsg, 0);
		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));
		return praseRes2Bool(res, AFConstant.OrderId_1_1D, AFConstant.OrderId_2_09);
	}

	/**
	 * 删除初始化数据
	 */
	public boolean deleteInitData()
	{
		AFCharUtils.showLogD(TAG, "deleteInitData...");
		if (!isConnected)
		{
			return false;
		}

		dealSSC();
		// Command 1C/1A goes out with no payload at all.
		byte[] apduStr = null;
		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1C, AFConstant.OrderId_2_1A,
				orderSSC, apduStr, AFConstant.OrderEndTAG);

		byte[] res = sendOrder(sendMsg, 0);
		AFCharUtils.showLogD(TAG, "receiveRes::" + res);
		return praseRes2Bool(res, AFConstant.OrderId_1_1C, AFConstant.OrderId_2_1A);
	}

	
	/*
	 * 写入用户信息
	 * 拆包的长度（字节）
	 */
	private int packLen = AFConstant.PARTPAKAGELEN;
	/**
	 * 写操作员、操作信息接口

	 * @param str
	 *            需要写入的信息
	 * @return true写入成功，false失败
	 */
	public boolean writeUserInfo(String str)
	{
		AFCharUtils.showLogD(TAG, "writeUserInfo...");
		if (!isConnected)
		{
			return false;
		}

		// A null or empty string fails before any I/O. The empty test uses the character count,
		// and il is recomputed below as the UTF-8 byte count.
		if (str == null)
			return false;

		int il = str.length();
		 AFCharUtils.showLogD(TAG, "il::" + il);
		if (il == 0)
			return false;

		// 开始拆分

		try
		{
			int cpl = packLen;

			// 数据前加两个字节的长度(UTF-8字节数)，每个字节一个字符
			String utf8Str = new String(AFCharUtils.ByteToCharArray(str.getBytes("UTF-8")));
			// Each UTF-8 byte becomes one char, so il is the byte count; three CJK characters, for
			// example, give 9. A two-char big-endian length prefix is then added: for 300 bytes,
			// il1 = 300 >> 8 = 1 and il2 = 300 - 256 = 44.
			il = utf8Str.length();
			char il1 = (char) (il >> 8);
			char il2 = (char) (il - (il1 << 8));

			String inStr = il1 + "" + il2 + "" + utf8Str;
			byte[] inStrBytes = AFCharUtils.StringToByteArray(inStr);

			AFCharUtils.showLogD(TAG, "inStr::" + inStr);

			il = inStrBytes.length;

			// pc is the number of packets, rounded up. With a packLen of 100 and 250 bytes
			// including the prefix, pc = 3; exactly 200 bytes gives pc = 2.
			int pc = il % cpl == 0 ? il / cpl : (il / cpl) + 1;
			int cp = 1;

			// 当前索引
			int cIndex = 0;

			byte[] tempBytes = null;
			byte[] apduStr = null;
			char ci1 = 0x00;
			char ci2 = 0x00;
			char l1 = 0x00;
			char l2 = 0x00;

			// 循环发送数据
			while (cp < pc)
			{
				// 从inStrBuilder中拆分数据
				tempBytes = new byte[cpl];
				// Every packet except the last is a full packLen slice. cIndex is the slice's byte
				// offset, so with packLen 100 the first two packets start at 0 and 100.
				System.arraycopy(inStrBytes, cIndex, tempBytes, 0, cpl);
				// --- 结束

				ci1 = (char) (cIndex >> 8);
				// The offset and the slice length are each sent as two big-endian bytes ahead of
				// the data inside tag 01. For example, offset 256 gives 01 00 and length 100 gives
				// 00 64.
				ci2 = (char) (cIndex - (ci1 << 8));

				l1 = (char) (cpl >> 8);
				l2 = (char) (cpl - (l1 << 8));

				dealSSC();

				// 创建发送的指令串并发送
				apduStr = AFCharUtils.hexString2ByteArray(packSendTLV("01",
						AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray(ci1 + "" + ci2 + "" + l1 + "" + l2))
								+ AFCharUtils.showResult16Str(tempBytes)));

				AFCharUtils.showLogD(TAG, "apduStr::" + apduStr);
				sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1E,
						AFConstant.OrderId_2_06, orderSSC, apduStr, AFConstant.OrderEndTAG);
				byte[] res = sendOrder(sendMsg, 0);
				AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));

				// 判断每一次发送后的接收
				boolean resBool = praseRes2Bool(res, AFConstant.OrderId_1_1E, AFConstant.OrderId_2_06);

				// A rejected packet stops the transfer with false. Packets already accepted stay
				// written on the device.
				if (!resBool)
				{
					return false;
				}

				// The next offset is derived from cp, so after packet k it is k * packLen.
				cp++;
				// 当前索引
				cIndex = (cp - 1) * cpl;
			}

			// 发送最后一次剩余的字节数据
			if (cp == pc)
			{
				// The final packet carries what remains, il - cIndex. In the 250-byte example that
				// is 50 bytes at offset 200. When pc is 1 the loop never runs, and all bytes go
				// out at offset 0. Its reply decides the result.
				cpl = il - cIndex;
				// 从inStrBuilder中拆分数据
				tempBytes = new byte[cpl];
				System.arraycopy(inStrBytes, cIndex, tempBytes, 0, cpl);

				ci1 = (char) (cIndex >> 8);
				ci2 = (char) (cIndex - (ci1 << 8));

				l1 = (char) (cpl >> 8);
				l2 = (char) (cpl - (l1 << 8));

				dealSSC();

				// 创建发送的指令串并发送
				apduStr = AFCharUtils.hexString2ByteArray(packSendTLV("01",
						AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray(ci1 + "" + ci2 + "" + l1 + "" + l2))
								+ AFCharUtils.showResult16Str(tempBytes)));

				AFCharUtils.showLogD(TAG, "apduStr::" + apduStr);

				sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1E,
						AFConstant.OrderId_2_06, orderSSC, apduStr, AFConstant.OrderEndTAG);

				byte[] res = sendOrder(sendMsg, 0);
				AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));

				// 判断每一次发送后的接收
				return praseRes2Bool(res, AFConstant.OrderId_1_1E, AFConstant.OrderId_2_06);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * These fields hold state across the recursive readUserInfo(pa, cl) calls. curPack counts
	 * packets and countLen is the total length including the two-byte prefix. pyAddress and dLen
	 * are the next read's offset and length, and curLen is the number of bytes requested so far.
	 * infoMap collects the raw text under 01 and the status under 0000. The public readUserInfo()
	 * resets all of them, so two reads must not run at the same time.
	 */
	private int curPack = 1;
	private int countLen = 0;
	private int pyAddress = 0;
	private int curLen = 0;
	private int dLen = 0;
	private Map<String, String> infoMap = new HashMap<String, String>();

	/**
	 * 读取用户信息接口
	 * @return 结果集合，键"0000"为状态码，键"01"为读取到的用户信息
	 */
	public Map<String, String> readUserInfo()
	{
		// The first read asks for one full packLen chunk at offset 0, because the total length is
		// known only once the prefix has arrived.
		curPack = 1;
		countLen = 0;
		pyAddress = 0;
		dLen = packLen;
		curLen = dLen;
		infoMap = new HashMap<String, String>();
		return readUserInfo(pyAddress, dLen);
	}

	/**
	 * 分包读取用户信息
	 * 
	 * @param pa
	 *            读取的偏移地址
	 * @param cl
	 *            读取的长度
	 * @return
	 */
	private Map<String, String> readUserInfo(int pa, int cl)
	{
		AFCharUtils.showLogD(TAG, "readUserInfo");

		// Status is 0004 when not connected. Below, 0001 covers no reply or an unrecognised reply,
		// 0002 covers a bare '0''7' reply or status '0''7', and 0000 means success.
		if (!isConnected)
		{
			infoMap.clear();
			infoMap.put("0000", "0004");
			return infoMap;
		}
		try
		{
			// The offset and length are each sent as two big-endian bytes inside tag 01, the same
			// header writeUserInfo uses.
			char ci1 = (char) (pa >> 8);
			char ci2 = (char) (pa - (ci1 << 8));

			char l1 = (char) (cl >> 8);
			char l2 = (char) (cl - (l1 << 8));

			dealSSC();

			// 创建发送的指令串并发送
			byte[] apduStr = AFCharUtils.hexString2ByteArray(packSendTLV("01",
					AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray(ci1 + "" + ci2 + "" + l1 + "" + l2))));
			sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1E,
					AFConstant.OrderId_2_08, orderSSC, apduStr, AFConstant.OrderEndTAG);
			byte[] res = sendOrder(sendMsg, 0);
			AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));

			if (res == null)
			{
				infoMap.clear();
				infoMap.put("0000", "0001");

				return infoMap;
			}

			if (res.length == 2 && res[0] == '0' && res[1] == '7')
			{
				infoMap.clear();
				infoMap.put("0000", "0002");
				return infoMap;
			}
			else if (res.length > 5)
			{
				byte sw1 = res[4];
				byte sw2 = res[5];
				if (sw1 == '0' && sw2 == '0')
				{
					infoMap.put("0000", "0000");
					// Reply bytes from index 6 on are TLV data; indexes 4 and 5 hold the status
					// that was just checked.
					int resLen = res.length - 6;
					byte[] rb = new byte[resLen];
					System.arraycopy(res, 6, rb, 0, resLen);
					ArrayList<TLVModel> tList = AFCharUtils.praseTLVStr(rb);
					// list2Map with vType 1 converts the hex value through ByteToCharArray, so the
					// two prefix characters can be read as numbers with charAt.
					Map<String, String> tm = list2Map(tList, 1);
					String ts = tm.get("01");
					if (ts == null)
					{
						infoMap.clear();
						infoMap.put("0000", "0001");
						return infoMap;
					}
					AFCharUtils.showLogD(TAG, "revStr::" + ts);

					String ims = infoMap.get("01");

					// Text from earlier packets is put in front, so ts always holds everything
					// read so far, starting with the prefix.
					if (ims != null && !"".equals(ims))
					{
						ts = ims + ts;
					}

					AFCharUtils.showLogD(TAG, "curPack::" + curPack);
					// 第一包时从前两个字节获取数据总长度
					if (curPack == 1)
					{
						l1 = ts.charAt(0);
						l2 = ts.charAt(1);
						// When the high length byte exceeds 8, meaning a stored length of 2304 or
						// more, reading stops and the result keeps status 0000 with an empty 01
						// value. Otherwise countLen adds 2 for the prefix itself, so a 150-byte
						// payload gives countLen 152.
						if (l1 > 8)
						{
							infoMap.put("01", "");
							return infoMap;
						}
						countLen = (l1 << 8) + l2;
						countLen += 2;
					}
					AFCharUtils.showLogD(TAG, "curLen::" + curLen);
					AFCharUtils.showLogD(TAG, "countLen::" + countLen);
					AFCharUtils.showLogD(TAG, "ts.length::" + ts.length());
					// Once everything has been requested, substring(2, countLen) drops the prefix
					// and the rest is decoded as UTF-8. Otherwise the next read covers the
					// remainder, at most packLen bytes. With packLen 100 and countLen 152, the
					// second read starts at offset 100 with length 52 and curLen becomes 152, so
					// the following pass decodes.
					if (countLen <= curLen)
					{
						ts = new String(AFCharUtils.StringToByteArray(ts.substring(2, countLen)), "UTF-8");
						infoMap.put("01", ts);
						return infoMap;
					}
					else
					{
						infoMap.put("01", ts);
						++curPack;

						dLen = countLen - curLen;

						pyAddress = curLen;

						if (dLen >= packLen)
						{
							curLen += packLen;
							dLen = packLen;
						}
						else
						{
							curLen += dLen;
						}
						AFCharUtils.showLogD(TAG, "curLen::" + curLen);
						AFCharUtils.showLogD(TAG, "pyAddress::" + pyAddress);

						// Each further packet adds one recursion level, so the call depth grows
						// with the stored length divided by packLen.
						return readUserInfo(pyAddress, dLen);
					}

				}
				else if (sw1 == '0' && sw2 == '7')
				{
					infoMap.clear();
					infoMap.put("0000", "0002");
					return infoMap;
				}
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Reached after an exception or an unrecognised reply. Any partial text is discarded and
		// 0001 is returned.
		infoMap.clear();
		infoMap.put("0000", "0001");
		return infoMap;
	}

	/**
	 * 依次发送指定的指令
	 * 
	 * @param strs
	 *            需要发送的指令集合 TLV
	 * @return 全部发送成功返回0，否则返回失败的指令序号
	 */
	public int sendFileOrder(final String[] strs)
	{
		AFCharUtils.showLogD(TAG, "sendFileOrder...");
		// Starts at command 1. The result is 0 when all commands succeed; otherwise it is the
		// 1-based index of the command that failed or was too short. For example, it returns 2
		// when the second of three commands is rejected.
		return sendOrderStep(strs, 1);
	}

	/**
	 * 发送指定的APDU指令
	 * */
	private int sendOrderStep(String[] strs, int t)
	{
		AFCharUtils.showLogW(TAG, "================================================");
		AFCharUtils.showLogW(TAG, "开始发送第 " + t + " 条指令");

		// A lost connection partway through returns the current index, so the commands before it
		// have already run.
		if (!isConnected)
			return t;

		int ssl = strs.length;

		String tlvStr = strs[t - 1]; // T ID

		// 如果发送的字符串长度小于4位，那么返回当前序号
		if (tlvStr.length() < 4)
			return t;
		// The first four hex characters are the two ID bytes and the rest is the payload, so a
		// four-character entry sends an empty payload.
		String tlvIdStr = tlvStr.substring(0, 4);// ID
		String tlvData = tlvStr.substring(4);// 实际的APDU指令

		dealSSC();

		byte[] idBytes = AFCharUtils.hexString2ByteArray(tlvIdStr);

		byte[] apduStr = AFCharUtils.hexString2ByteArray(tlvData);
		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/',
				AFCharUtils.byte2char(idBytes[0]), AFCharUtils.byte2char(idBytes[1]), orderSSC, apduStr, AFConstant.OrderEndTAG);

		byte[] revBytes = sendOrder(sendMsg, 0);

		AFCharUtils.showLogD(TAG, "发送第 " + t + " 条指令结果>>>revBytes::" + AFCharUtils.showResult16Str(revBytes));

		// 判断接收到的信息是否正确
		boolean resBool = praseRes2Bool(revBytes, AFCharUtils.byte2char(idBytes[0]), AFCharUtils.byte2char(idBytes[1]));

		if (resBool)
		{
			AFCharUtils.showLogI(TAG, "发送第 " + t + " 条指令成功...");
			t++;
			// After the last entry succeeds, t equals length + 1 and 0 is returned. Otherwise the
			// method recurses, one level per command.
			if (t == ssl + 1)
			{
				return 0;
			}
			else
			{
				return sendOrderStep(strs, t);
			}

		}
		else
		{
			AFCharUtils.showLogE(TAG, "发送第" + t + "条指令接收数据错误...");
			return t;
		}
	}

	/**
	 * 导入主密钥
	 * 
	 * @param keyIndex
	 *            密钥索引
	 * @param data
	 *            主密钥密文
	 * @param checkValue
	 *            校验值
	 * @return
	 */
	public boolean loadMainKey(int keyIndex, byte[] data, byte[] checkValue)
	{
		if (!isConnected)
		{
			return false;
		}

		if (data == null)
			return false;

		dealSSC();

		// 创建发送的指令串并发送
		String tlv1 = packSendTLV("01", AFCharUtils.showResult16Str(data));
		// The payload is tag 01 with the key data as hex, followed by tag 02 with keyIndex as a
		// single byte; keyIndex 3, for example, becomes 03.
		String tlv2 = packSendTLV("02", AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray((char) keyIndex + "")));
		String apduStr = tlv1 + tlv2;
		byte[] apduByte = AFCharUtils.hexString2ByteArray(apduStr);
		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1E,
				AFConstant.OrderId_2_03, orderSSC, apduByte, AFConstant.OrderEndTAG);
		byte[] revBytes = sendOrder(sendMsg, 0);
		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(revBytes));
		return praseRes2Bool(revBytes, AFConstant.OrderId_1_1E, AFConstant.OrderId_2_03);

	}

	/**
	 * 更新Pin和Mac密钥
	 * 
	 * @param keyIndex
	 *            密钥索引
	 * @param data
	 *            密钥密文
	 * @param checkValue
	 *            密钥的校验码
	 * @return
	 */
	public boolean loadWorkKey(int keyIndex, byte[] data, byte[] checkValue)
	{
		if (!isConnected)
		{
			return false;
		}

		if (data == null)
			return false;

		String apduStr = null;

		dealSSC();

		// 创建发送的指令串并发送
		String tlv1 = packSendTLV("01", AFCharUtils.showResult16Str(data));
		// The payload is the key data as tag 01, sent under command 1E/04.
		apduStr = tlv1;
		byte[] apduByte = AFCharUtils.hexString2ByteArray(apduStr);
		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1E,
				AFConstant.OrderId_2_04, orderSSC, apduByte, AFConstant.OrderEndTAG);
		byte[] revBytes = sendOrder(sendMsg, 0);
		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(revBytes));
		return praseRes2Bool(revBytes, AFConstant.OrderId_1_1E, AFConstant.OrderId_2_04);

	}

	/**
	 * mac计算接口
	 * 
	 * @param macIndex
	 *            密钥索引
	 * @param eData
	 *            数据
	 * @param isReversal
	 *            是否为冲正
	 * @return
	 */
	public Map<String, String> calcMac(int macIndex, byte[] eData, boolean isReversal)
	{
		AFCharUtils.showLogD(TAG, "calcMac...");

		// The result map follows the same convention as the other query methods. Key 0000 holds
		// 0000 on success, 0001 on no reply or an unrecognised reply, 0002 for a '0''7' reply and
		// 0004 when not connected. The reply tags are merged in under their hex tag names.
		Map<String, String> resMap = new HashMap<String, String>();

		if (!isConnected)
		{
			resMap.put("0000", "0004");
			return resMap;
		}

		// eData goes out as hex in tag 01. Tag 02 is the single character Z when isReversal is
		// true and a backslash otherwise, one byte each.
		String data_16 = AFCharUtils.showResult16Str(eData);

		dealSSC();

		// 创建发送的指令串并发送
		String tlv1 = packSendTLV("01", data_16);
		String tlv3 = "";
		if (isReversal)
			tlv3 = packSendTLV("02", AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray("Z")));
		else
			tlv3 = packSendTLV("02", AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray("\\")));
		String apduStr = tlv1 + tlv3;
		byte[] apduByte = AFCharUtils.hexString2ByteArray(apduStr);
		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1E,
				AFConstant.OrderId_2_05, orderSSC, apduByte, AFConstant.OrderEndTAG);
		byte[] res = sendOrder(sendMsg, 0);
		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));

		if (res == null)
		{
			resMap.put("0000", "0001");
			return resMap;
		}

		// sendOrder passes a bare two-byte '0''7' reply through without the frame check, so it is
		// tested before the status bytes at indexes 4 and 5 are read.
		if (res.length == 2 && res[0] == '0' && res[1] == '7')
		{
			resMap.put("0000", "0002");
			return resMap;

		}
		else if (res.length > 5)
		{
			byte sw1 = res[4];
			byte sw2 = res[5];
			if (sw1 == '0' && sw2 == '0')
			{
				resMap.put("0000", "0000");
				int resLen = res.length - 6;
				byte[] rb = new byte[resLen];
				System.arraycopy(res, 6, rb, 0, resLen);
				ArrayList<TLVModel> tList = AFCharUtils.praseTLVStr(rb);
				// Values are converted with vType 1 and merged next to status 0000, so a tag 01 in
				// the reply appears under key 01.
				Map<String, String> tm = list2Map(tList, 1);
				resMap.putAll(tm);
				return resMap;
			}
			else if (sw1 == '0' && sw2 == '7')
			{
				resMap.put("0000", "0002");
				return resMap;
			}
		}
		resMap.put("0000", "0001");
		return resMap;

	}

	/**
	 * mac校验接口
	 * 
	 * @param macIndex
	 *            密钥索引
	 * @param eData
	 *            需要被校验Mac的数据，最后8字节为收到的MAC
	 * @param isReversal
	 *            是否为冲正
	 * @return true校验成功，false失败
	 */
	public boolean verifyMac(int macIndex, byte[] eData, boolean isReversal)
	{
		AFCharUtils.showLogD(TAG, "calcMac...");
		if (!isConnected)
		{
			return false;
		}

		String data_16 = AFCharUtils.showResult16Str(eData);

		// At least 20 hex characters (10 bytes) are needed before the 20th digit can be rewritten.
		if (data_16.length() < 20)
			return false;

		String r_64_s = data_16.substring(19, 20);

		int r_64_i = Integer.parseInt(r_64_s, 16);

		// The 20th hex digit, the low nibble of byte 10, gets its lowest bit forced to 1. A digit
		// A (1010) becomes (1010 & 1110) + 1 = 1011 and is written back as b, because toHexString
		// yields lowercase. An odd digit such as 5 stays 5.
		r_64_i = (r_64_i & 0xe) + 1;

		data_16 = data_16.substring(0, 19) + Integer.toHexString(r_64_i) + data_16.substring(20);

		// 最后8字节为收到的MAC，其前的数据由设备计算MAC后与之比对
		String recvMac = data_16.substring(data_16.length() - 16);

		// The last 16 hex digits (8 bytes) are held back as recvMac. Everything before them goes
		// to the device under command 1E/05, the same command calcMac uses.
		dealSSC();

		// 创建发送的指令串并发送
		String tlv1 = packSendTLV("01", data_16.substring(0, data_16.length() - 16));

		String tlv3 = "";
		if (isReversal)
			tlv3 = packSendTLV("02", AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray("Z")));
		else
			tlv3 = packSendTLV("02", AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray("\\")));

		String apduStr = tlv1 + tlv3;
		byte[] apduByte = AFCharUtils.hexString2ByteArray(apduStr);

		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1E,
				AFConstant.OrderId_2_05, orderSSC, apduByte, AFConstant.OrderEndTAG);

		byte[] res = sendOrder(sendMsg, 0);

		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));

		if (!praseRes2Bool(res, AFConstant.OrderId_1_1E, AFConstant.OrderId_2_05))
			return false;
		// The reply is parsed with vType 2 so that the device's tag 01 stays hex text and can be
		// compared with recvMac ignoring case. A missing tag 01 compares as false.
		Map<String, String> macMap = list2Map(AFCharUtils.praseTLVStr(Arrays.copyOfRange(res, 6, res.length)), 2);
		return macMap != null && recvMac.equalsIgnoreCase(macMap.get("01"));

	}

	/**
	 * 获取设备的信息
	 * */
	public Map<String, String> getDeviceInfo()
	{
		AFCharUtils.showLogD(TAG, "getDeviceInfo...");

		Map<String, String> resMap = new HashMap<String, String>();

		if (!isConnected)
		{
			resMap.put("0000", "0004");
			return resMap;
		}

		dealSSC();

		byte[] apduByte = null;
		// Command F1/01 goes out with no payload. The reply tags come back under their hex names,
		// with values converted by vType 1.
		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_F1, AFConstant.OrderId_2_01,
				orderSSC, apduByte, AFConstant.OrderEndTAG);
		AFCharUtils.showLogD(TAG, "sendMsg::" + AFCharUtils.showResult16Str(sendMsg));
		byte[] res = sendOrder(sendMsg, 0);
		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));

		if (res == null)
		{
			resMap.put("0000", "0001");
			return resMap;
		}

		// 别的返回状态
		if (res.length == 2 && res[0] == '0' && res[1] == '7')
		{
			resMap.put("0000", "0002");
			return resMap;

		}
		else if (res.length > 5)
		{
			byte sw1 = res[4];
			byte sw2 = res[5];
			if (sw1 == '0' && sw2 == '0')// 执行成功
			{
				resMap.put("0000", "0000");
				int resLen = res.length - 6;
				byte[] rb = new byte[resLen];
				System.arraycopy(res, 6, rb, 0, resLen);
				ArrayList<TLVModel> tList = AFCharUtils.praseTLVStr(rb);
				Map<String, String> tm = list2Map(tList, 1);

				// 处理Tag 06的值，去掉其中的0xFF
				String tm6 = tm.get("06");
				// Removes every 0xFF character from the tag 06 value. writeDeviceInfo pads the
				// same tag with F digits, so a padded number comes back with only its original
				// characters.
				int tml6 = tm6.length();
				StringBuffer sbf = new StringBuffer();
				char tmc6 = 0x00;
				for (int i = 0; i < tml6; i++)
				{
					tmc6 = tm6.charAt(i);
					if (tmc6 != 0xFF)
					{
						sbf.append(tmc6 + "");
					}
				}
				tm.put("06", sbf.toString());
				// -- End

				resMap.putAll(tm);
				return resMap;
			}
			else if (sw1 == '0' && sw2 == '7')
			{
				resMap.put("0000", "0002");
				return resMap;
			}
		}
		resMap.put("0000", "0001");
		return resMap;
	}

	/**
	 * 开始银行卡刷卡
	 * 
	 * @param type
	 *            应用类型
	 * @param outTime
	 *            超时时间
	 * */
	public Map<String, String> startCSwiper(char type, int outTime)
	{
		AFCharUtils.showLogD(TAG, "startCSwiper...");

		Map<String, String> resMap = new HashMap<String, String>();

		if (!isConnected)
		{
			resMap.put("0000", "0004");
			return resMap;
		}

		dealSSC();

		// 创建发送的指令串并发送

		// 开始创建Tag 01
		String tt = Integer.toString(type);
		int ttl = tt.length();

		// type is written in decimal and forced to two digits: 6 becomes "06" and 123 becomes
		// "23". The two digits are then sent as one byte.
		if (ttl == 1)
		{
			tt = "0" + tt;
		}
		else if (ttl > 2)
		{
			tt = tt.substring(ttl - 2);
		}

		String tlvStr1 = packSendTLV("01", tt);// 应用类型
		// -- End

		// 开始创建Tag 02
		String tot = Integer.toHexString(outTime);
		int totl = tot.length();

		// outTime goes out in hex, also forced to two digits: 60 gives "3c", while 300 ("12c") is
		// cut to "2c", so values above 255 wrap.
		if (totl == 1)
		{
			tot = "0" + tot;
		}
		else if (totl > 2)
		{
			tot = tot.substring(totl - 2);
		}

		String tlvStr2 = packSendTLV("02", tot);// 超时
		// -- End

		String tlvStr = tlvStr1 + tlvStr2;

		byte[] apduStr = AFCharUtils.hexString2ByteArray(tlvStr);
		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_D1, AFConstant.OrderId_2_21,
				orderSSC, apduStr, AFConstant.OrderEndTAG);
		// sendOrder is given outTime + 10 as its wait, rather than the default AFConstant.TOTime
		// used when 0 is passed.
		byte[] res = sendOrder(sendMsg, outTime + 10);
		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));

		if (res == null)
		{
			resMap.put("0000", "0001");
			return resMap;
		}

		if (res.length == 2 && res[0] == '0' && res[1] == '7')
		{
			resMap.put("0000", "0002");
			return resMap;

		}
		else if (res.length > 5)
		{
			byte sw1 = res[4];
			byte sw2 = res[5];
			if (sw1 == '0' && sw2 == '0')
			{
				resMap.put("0000", "0000");
				int resLen = res.length - 6;
				byte[] rb = new byte[resLen];
				System.arraycopy(res, 6, rb, 0, resLen);
				ArrayList<TLVModel> tList = AFCharUtils.praseTLVStr(rb);
				// A null tList or map leaves the result at status 0000 with no data, rather than
				// reporting an error.
				if (tList == null)
					return resMap;

				Map<String, String> tm = list2Map(tList, 1);

				if (tm == null)
					return resMap;

				resMap.putAll(tm);

				return resMap;
			}
			else if (sw1 == '0' && sw2 == '7')
			{
				resMap.put("0000", "0002");
				return resMap;
			}
		}
		resMap.put("0000", "0001");
		return resMap;
	}

	/**
	 * 本接口用来获取卡号,本接口不依赖前驱接口，只依赖于上电功能，如果上电失败或者检测到未插卡，则会有返回错误，所以在使用前先要进行上电操作。
	 * 没有密钥依赖，
	 * 
	 * @return
	 */
	public Map<String, String> getCardNumber()
	{
		AFCharUtils.showLogD(TAG, "getCardNumber...");

		Map<String, String> resMap = new HashMap<String, String>();

		if (!isConnected)
		{
			resMap.put("0000", "0004");
			return resMap;
		}

		dealSSC();

		String tlvStr = "";
		// 创建发送的指令串并发送
		String tlvStr1 = packSendTLV("01", "06");// 应用类型

		// Tag 01 is fixed at 06, and tag 02 carries a fixed ten-byte pattern.
		String tag2Data = "00000000ffffff000000";
		String tlvStr2 = packSendTLV("02", tag2Data);// 刷卡标识
		tlvStr = tlvStr1 + tlvStr2;
		byte[] apduStr = AFCharUtils.hexString2ByteArray(tlvStr);
		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_D1, AFConstant.OrderId_2_22,
				orderSSC, apduStr, AFConstant.OrderEndTAG);
		byte[] res = sendOrder(sendMsg, 0);
		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));
		if (res == null)
		{
			resMap.put("0000", "0001");
			return resMap;
		}

		if (res.length == 2 && res[0] == '0' && res[1] == '7')
		{
			resMap.put("0000", "0002");
			return resMap;

		}
		else if (res.length > 5)
		{
			byte sw1 = res[4];
			byte sw2 = res[5];
			if (sw1 == '0' && sw2 == '0')
			{
				resMap.put("0000", "0000");

				int resLen = res.length - 6;
				byte[] rb = new byte[resLen];
				System.arraycopy(res, 6, rb, 0, resLen);
				ArrayList<TLVModel> tList = AFCharUtils.praseTLVStr(rb);
				// vType 2 keeps the returned values as hex strings.
				Map<String, String> tm = list2Map(tList, 2);

				resMap.putAll(tm);

				return resMap;
			}
			else if (sw1 == '0' && sw2 == '7')
			{
				resMap.put("0000", "0002");
				return resMap;
			}
			else if (sw1 == '0' && sw2 == '6')
			{
				// Besides the shared codes, status '0''6' maps to 0003 and '0''9' maps to 0005 in
				// this method.
				resMap.put("0000", "0003");
				return resMap;
			}
			else if (sw1 == '0' && sw2 == '9')
				/*
				 * 检测到在用卡
				 */
			{
				resMap.put("0000", "0005");
				return resMap;
			}
		}
		resMap.put("0000", "0001");
		return resMap;
	}

	/**
	 * 本接口用来获取IC卡卡号,本接口不依赖前驱接口，只依赖于上电功能，如果上电失败或者检测到未插卡，则会有返回错误，所以在使用前先要进行上电操作。
	 * 
	 * @return
	 */
	public Map<String, String> getICCardNum()
	{
		AFCharUtils.showLogD(TAG, "getICCardNum...");

		Map<String, String> resMap = new HashMap<String, String>();

		if (!isConnected)
		{
			resMap.put("0000", "0004");
			return resMap;
		}

		dealSSC();

		byte[] apduStr = null;
		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1C, AFConstant.OrderId_2_5A, orderSSC,
				apduStr, AFConstant.OrderEndTAG);
		byte[] res = sendOrder(sendMsg, 0);
		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));

		if (res == null)
		{
			resMap.put("0000", "0001");
			return resMap;
		}

		if (res.length == 2 && res[0] == '0' && res[1] == '7')
		{
			resMap.put("0000", "0002");
			return resMap;

		}
		else if (res.length > 5)
		{
			byte sw1 = res[4];
			byte sw2 = res[5];
			if (sw1 == '0' && sw2 == '0')
			{
				resMap.put("0000", "0000");

				int resLen = res.length - 6;
				byte[] rb = new byte[resLen];
				System.arraycopy(res, 6, rb, 0, resLen);

				ArrayList<TLVModel> tList = AFCharUtils.praseTLVStr(rb);
				if (tList == null)
				{
					resMap.put("0000", "0001");
					return resMap;
				}

				// The reply nests TLVs: the value of the first outer element is hex text that is
				// parsed again, and the inner tags become the result with hex values. An empty or
				// missing inner value counts as failure 0001.
				String conStr = tList.get(0).getValue();

				if (conStr == null || "".equals(conStr))
				{
					resMap.put("0000", "0001");
					return resMap;
				}

				tList = AFCharUtils.praseTLVStr(AFCharUtils.hexString2ByteArray(conStr));

				Map<String, String> tm = list2Map(tList, 2);

				resMap.putAll(tm);

				return resMap;
			}
			else if (sw1 == '0' && sw2 == '7')
			{
				resMap.put("0000", "0002");
				return resMap;
			}
			else if (sw1 == '0' && sw2 == '2')
			{
				// In this method status '0''2' maps to 0003.
				resMap.put("0000", "0003");
				return resMap;
			}
		}
		resMap.put("0000", "0001");
		return resMap;

	}

	/**
	 * 密码获取
	 * 
	 * @param PinByte
	 *            PIN数据
	 * @param type
	 *            PIN密文类型
	 * @return
	 */
	public Map<String, String> getPinBlock(byte[] PinByte, int type)
	{
		AFCharUtils.showLogD(TAG, "getPinBlock...");

		Map<String, String> resMap = new HashMap<String, String>();

		if (!isConnected)
		{
			resMap.put("0000", "0004");
			return resMap;
		}

		dealSSC();

		String tlvStr = "";
		// 创建发送的指令串并发送
		String tlvStr1 = packSendTLV("01", AFCharUtils.showResult16Str(PinByte));
		// PinByte goes in tag 01 as hex, and type goes as one byte in tag 02.
		String tlvStr2 = packSendTLV("02", AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray((char) type + ""))); // PIN密文类型
		tlvStr = tlvStr1 + tlvStr2;
		byte[] apduStr = AFCharUtils.hexString2ByteArray(tlvStr);
		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1A, AFConstant.OrderId_2_21,
				orderSSC, apduStr, AFConstant.OrderEndTAG);
		byte[] res = sendOrder(sendMsg, 0);
		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));
		if (res == null)
		{
			resMap.put("0000", "0001");
			return resMap;
		}

		if (res.length == 2 && res[0] == '0' && res[1] == '7')
		{
			resMap.put("0000", "0002");
			return resMap;

		}
		else if (res.length > 5)
		{
			byte sw1 = res[4];
			byte sw2 = res[5];
			if (sw1 == '0' && sw2 == '0')
			{
				resMap.put("0000", "0000");

				int resLen = res.length - 6;
				byte[] rb = new byte[resLen];
				System.arraycopy(res, 6, rb, 0, resLen);
				ArrayList<TLVModel> tList = AFCharUtils.praseTLVStr(rb);
				Map<String, String> tm = list2Map(tList, 2);

				resMap.putAll(tm);
				return resMap;
			}
			else if (sw1 == '0' && sw2 == '7')
			{
				resMap.put("0000", "0002");
				return resMap;
			}
		}
		resMap.put("0000", "0001");
		return resMap;

	}

	/**
	 * 获取密码按键状态
	 * 
	 * @return
	 */
	public Map<String, String> getPINInputState()
	{

		AFCharUtils.showLogD(TAG, "getPINInputState...");

		Map<String, String> resMap = new HashMap<String, String>();

		if (!isConnected)
		{
			resMap.put("0000", "0004");
			return resMap;
		}

		String v0 = "";// 交易日期
		String v1 = "";// 交易时间
		String v2 = ""; // 金额
		String v3 = "";// 其他金额
		String v4 = "";// 交易类型
		String v5 = "";// 终端国家代码
		String v6 = "";// 读卡器Tag超时时间
		String v7 = "";// 转卡间隔时间
		String v8 = "";// PIN输入次数上限
		String v9 = "";// 顾客验证次数上限
		String v10 = "";// 需要输入PIN的最小值
		String v11 = "";// 交易相关Tag的tag

		// 创建发送的指令串并发送
		v0 = sdf_Tag_9A.format(new Date()); // 交易日期
		v1 = sdf_Tag_9F21.format(new Date());// 交易时间
		v2 = "000000000000";// 金额数
		v3 = "000000000000";// 其他金额
		v4 = "31";// 交易类型
		v5 = "01";// 终端国家代码
		v6 = "00";// 读卡器Tag超时时间
		v7 = "06";// 转卡间隔时间
		v8 = "01";// PIN输入次数上限
		v9 = "00";// 顾客验证次数上限
		v10 = "";// 需要输入PIN的最小值
		v11 = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F24995F34";// 交易相关Tag的tag

		// 各分支字段的处理
		if (v0 != null && !"".equals(v0))// 交易日期
			v0 = packSendTLV("9A", v0);
		else
			v0 = "";
		// --- v0 End

		if (v1 != null && !"".equals(v1))// 交易时间
			v1 = packSendTLV("9F21", v1);
		else
			v1 = "";

		if (v2 != null && !"".equals(v2))// 金额数
			v2 = packSendTLV("9F02", v2);
		else
			v2 = "";

		if (v3 != null && !"".equals(v3))// 其他金额
			v3 = packSendTLV("9F03", v3);
		else
			v3 = "";

		if (v4 != null && !"".equals(v4))// 交易类型
			v4 = packSendTLV("9C", v4);
		else
			v4 = "";

		if (v5 != null && !"".equals(v5))// 终端国家代码
			v5 = packSendTLV("DF7C", v5);
		else
			v5 = "";

		if (v6 != null && !"".equals(v6))// 读卡器Tag超时时间
			v6 = packSendTLV("DF70", v6);
		else
			v6 = "";
		// --- v6 End

		if (v7 != null && !"".equals(v7))// 转卡间隔时间
			v7 = packSendTLV("DF71", v7);
		else
			v7 = "";

		if (v8 != null && !"".equals(v8))// PIN输入次数上限
			v8 = packSendTLV("DF72", v8);
		else
			v8 = "";

		if (v9 != null && !"".equals(v9))// 顾客验证次数上限
			v9 = packSendTLV("DF73", v9);
		else
			v9 = "";

		if (v10 != null && !"".equals(v10))// 需要输入PIN的最小值
			v10 = packSendTLV("DF74", v10);
		else
			v10 = "";

		if (v11 != null && !"".equals(v11))// 交易相关Tag的tag
			v11 = packSendTLV("DF35", v11);
		else
			v11 = "";
		// --- v11 End

		String tlvStr = v0 + v1 + v2 + v3 + v4 + v5 + v6 + v7 + v8 + v9 + v10 + v11;
		AFCharUtils.showLogD(TAG, "tlvStr::" + tlvStr);
		// The inner TLVs are wrapped again in tag 01, so the frame holds a single TLV whose value
		// is the whole field list. packSendTLV switches to the 81 or 82 length form once the list
		// passes 254 hex characters.
		tlvStr = packSendTLV("01", tlvStr);
		byte[] apduStr = AFCharUtils.hexString2ByteArray(tlvStr);
		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1C, AFConstant.OrderId_2_00,
				orderSSC, apduStr, AFConstant.OrderEndTAG);
		byte[] res = sendOrder(sendMsg, 0);
		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));
		if (res == null)
		{
			resMap.put("0000", "0001");
			return resMap;
		}

		if (res.length == 2 && res[0] == '0' && res[1] == '7')
		{
			resMap.put("0000", "0002");
			return resMap;

		}
		else if (res.length > 5)
		{
			byte sw1 = res[4];
			byte sw2 = res[5];
			if (sw1 == '0' && sw2 == '0')
			{
				resMap.put("0000", "0000");

				int resLen = res.length - 6;
				byte[] rb = new byte[resLen];
				System.arraycopy(res, 6, rb, 0, resLen);

				ArrayList<TLVModel> tList = AFCharUtils.praseTLVStr(rb);
				if (tList == null)
				{
					resMap.put("0000", "0001");
					return resMap;
				}

				// As in getICCardNum the reply nests TLVs, but here the inner values use vType 1
				// conversion instead of staying hex.
				String conStr = tList.get(0).getValue();

				if (conStr == null || "".equals(conStr))
				{
					resMap.put("0000", "0001");
					return resMap;
				}

				tList = AFCharUtils.praseTLVStr(AFCharUtils.hexString2ByteArray(conStr));

				Map<String, String> tm = list2Map(tList, 1);

				resMap.putAll(tm);

				return resMap;
			}
			else if (sw1 == '0' && sw2 == '7')
			{
				resMap.put("0000", "0002");
				return resMap;
			}
			else if (sw1 == '0' && sw2 == '6')
			{
				resMap.put("0000", "0003");
				return resMap;
			}
		}
		resMap.put("0000", "0001");
		return resMap;

	}

	/**
	 * PBOC标准交易接口
	 * 
	 * @param tradeType
	 *            交易类型 <br/>
	 *            = 2 消费 <br/>
	 *            = 3 余额查询 <br/>
	 *            = 4 账户查询
	 * 
	 * @param money
	 *            交易金额
	 * 
	 * @return
	 */
	public Map<String, String> dealPBOCStandTrans(int tradeType, String money)
	{
		AFCharUtils.showLogD(TAG, "dealPBOCStandTrans...");

		Map<String, String> resMap = new HashMap<String, String>();

		if (!isConnected)
		{
			resMap.put("0000", "0004");
			return resMap;
		}

		String v0 = "";// 交易日期
		String v1 = "";// 交易时间
		String v2 = "";// 金额数
		String v3 = "";// 其他金额
		String v4 = "";// 交易类型
		String v5 = "";// 终端国家代码
		String v6 = "";// 读卡器Tag超时时间
		String v7 = "";// 转卡间隔时间
		String v8 = "";// PIN输入次数上限
		String v9 = "";// 顾客验证次数上限
		String v10 = "";// 需要输入PIN的最小值
		String v11 = "";// 交易相关Tag的tag

		// 创建发送的指令串并发送
		v0 = sdf_Tag_9A.format(new Date()); // 交易日期
		v1 = sdf_Tag_9F21.format(new Date());// 交易时间
		v3 = "000000000000";// 其他金额
		v5 = "01";// 终端国家代码
		v6 = "00";// 读卡器Tag超时时间
		v7 = "06";// 转卡间隔时间
		v8 = "01";// PIN输入次数上限
		v9 = "00";// 顾客验证次数上限
		v10 = "";// 需要输入PIN的最小值

		// tradeType selects the amount, the tag 9C value and the requested tag list: 4 sends a
		// zero amount with 31, 2 sends the formatted money with 00, and 3 sends the formatted
		// money with 20. Any other value leaves tags 9F02, 9C and DF35 out of the request and
		// yields an empty field 55 in the result.
		if (tradeType == 4) // 账户查询
		{
			v2 = "000000000000";// 金额数
			v4 = "31";// 交易类型
			v11 = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F41";// 交易相关Tag的tag
		}
		else if (tradeType == 2) // 消费
		{
			v2 = AFCharUtils.dealMoneyStr(money);// 金额数
			v4 = "00";// 交易类型
			v11 = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F349F359F41";// 交易相关Tag的tag
		}
		else if (tradeType == 3) // 余额查询
		{
			v2 = AFCharUtils.dealMoneyStr(money);// 金额数
			v4 = "20";// 交易类型
			v11 = "9F33959F1A9A9F37829F369F269F109C9F025F2A9F039F349F27849F74DF75DF785A575F245F34";// 交易相关Tag的tag
		}

		// 各分支字段的处理
		if (v0 != null && !"".equals(v0))// 交易日期
			v0 = packSendTLV("9A", v0);
		else
			v0 = "";
		// --- v0 End

		if (v1 != null && !"".equals(v1))// 交易时间
			v1 = packSendTLV("9F21", v1);
		else
			v1 = "";

		if (v2 != null && !"".equals(v2))// 金额数
			v2 = packSendTLV("9F02", v2);
		else
			v2 = "";

		if (v3 != null && !"".equals(v3))// 其他金额
			v3 = packSendTLV("9F03", v3);
		else
			v3 = "";

		if (v4 != null && !"".equals(v4))// 交易类型
			v4 = packSendTLV("9C", v4);
		else
			v4 = "";

		if (v5 != null && !"".equals(v5))// 终端国家代码
			v5 = packSendTLV("DF7C", v5);
		else
			v5 = "";

		if (v6 != null && !"".equals(v6))// 读卡器Tag超时时间
			v6 = packSendTLV("DF70", v6);
		else
			v6 = "";
		// --- v6 End

		if (v7 != null && !"".equals(v7))// 转卡间隔时间
			v7 = packSendTLV("DF71", v7);
		else
			v7 = "";

		if (v8 != null && !"".equals(v8))// PIN输入次数上限
			v8 = packSendTLV("DF72", v8);
		else
			v8 = "";

		if (v9 != null && !"".equals(v9))// 顾客验证次数上限
			v9 = packSendTLV("DF73", v9);
		else
			v9 = "";

		if (v10 != null && !"".equals(v10))// 需要输入PIN的最小值
			v10 = packSendTLV("DF74", v10);
		else
			v10 = "";

		if (v11 != null && !"".equals(v11))// 交易相关Tag的tag
			v11 = packSendTLV("DF35", v11);
		else
			v11 = "";
		// --- v11 End

		String tlvStr = v0 + v1 + v2 + v3 + v4 + v5 + v6 + v7 + v8 + v9 + v10 + v11;
		AFCharUtils.showLogD(TAG, "tlvStr::" + tlvStr);
		// Wrapped in tag 01 as in getPINInputState, but sent as command 1C/05.
		tlvStr = packSendTLV("01", tlvStr);
		byte[] apduStr = AFCharUtils.hexString2ByteArray(tlvStr);
		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1C, AFConstant.OrderId_2_05,
				orderSSC, apduStr, AFConstant.OrderEndTAG);
		byte[] res = sendOrder(sendMsg, 0);
		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));
		if (res == null)
		{
			resMap.put("0000", "0001");
			return resMap;
		}

		if (res.length == 2 && res[0] == '0' && res[1] == '7')
		{
			resMap.put("0000", "0002");
			return resMap;

		}
		else if (res.length > 5)
		{
			byte sw1 = res[4];
			byte sw2 = res[5];
			if (sw1 == '0' && sw2 == '0')
			{
				resMap.put("0000", "0000");

				int resLen = res.length - 6;
				byte[] rb = new byte[resLen];
				System.arraycopy(res, 6, rb, 0, resLen);

				ArrayList<TLVModel> tList = AFCharUtils.praseTLVStr(rb);
				if (tList == null)
				{
					resMap.put("0000", "0001");
					return resMap;
				}

				String conStr = tList.get(0).getValue();

				if (conStr == null || "".equals(conStr))
				{
					resMap.put("0000", "0001");
					return resMap;
				}

				tList = AFCharUtils.praseTLVStr(AFCharUtils.hexString2ByteArray(conStr));

				// The inner reply is kept as hex text (vType 2), so its tags can be re-encoded
				// below without conversion.
				Map<String, String> tm = list2Map(tList, 2);

				if (tm == null)
				{
					resMap.put("0000", "0001");
					return resMap;
				}

				String reg_5F24 = "";
				String region_55_Str = "";
				if (tradeType == 4)
				{
					String reg_55_82 = tm.get("82") == null ? "" : tm.get("82"); // 应用交互特征

					String reg_55_84 = tm.get("84") == null ? "" : tm.get("84");// DF名
					String reg_55_95 = tm.get("95") == null ? "" : tm.get("95");// 终端验证结果
					String reg_55_9A = tm.get("9A") == null ? "" : tm.get("9A");// 交易日期
					String reg_55_9C = tm.get("9C") == null ? "" : tm.get("9C");// 交易类型

					String reg_55_5F2A = tm.get("5F2A") == null ? "" : tm.get("5F2A"); // 交易货币号

					String reg_55_9F02 = tm.get("9F02") == null ? "" : tm.get("9F02"); // 授权金额（数字）

					String reg_55_9F03 = tm.get("9F03") == null ? "" : tm.get("9F03"); // 其他金额（数字）

					String reg_55_9F10 = tm.get("9F10") == null ? "" : tm.get("9F10"); // 发卡行应用数据

					String reg_55_9F1A = tm.get("9F1A") == null ? "" : tm.get("9F1A"); // 终端国家代码

					String reg_55_9F26 = tm.get("9F26") == null ? "" : tm.get("9F26"); // 应用密文

					String reg_55_9F27 = tm.get("9F27") == null ? "" : tm.get("9F27"); // 密文信息数据

					String reg_55_9F33 = tm.get("9F33") == null ? "" : tm.get("9F33");// 终端性能

					String reg_55_9F34 = tm.get("9F34") == null ? "" : tm.get("9F34"); // 顾客验证方法结果/使用的顾客验证方法

					String reg_55_9F36 = tm.get("9F36") == null ? "" : tm.get("9F36");// 应用交易计数器

					String reg_55_9F37 = tm.get("9F37") == null ? "" : tm.get("9F37");// 不可预知数

					String reg_55_9F35 = tm.get("9F35") == null ? "" : tm.get("9F35");// 终端类型

					String reg_55_9F41 = tm.get("9F41") == null ? "" : tm.get("9F41");// 交易序列计数器 4 bytes

					// 9F41 is left-padded with four zeros before packing, so 0012 becomes
					// 00000012. If the tag is missing, the value is just 0000.
					reg_55_9F41 = "0000" + reg_55_9F41;

					reg_5F24 = tm.get("5F24") == null ? "" : tm.get("5F24"); // 应用失效日期
					// Field 55 is rebuilt by joining the tags in this fixed order with
					// pack55PartTlv, then appending a constant hex block. A tag missing from the
					// reply still appears, with length 00.
					region_55_Str = pack55PartTlv("9F33", reg_55_9F33) + pack55PartTlv("95", reg_55_95) + pack55PartTlv("9F1A", reg_55_9F1A)
							+ pack55PartTlv("9A", reg_55_9A) + pack55PartTlv("9F37", reg_55_9F37) + pack55PartTlv("82", reg_55_82)
							+ pack55PartTlv("9F36", reg_55_9F36) + pack55PartTlv("9F26", reg_55_9F26) + pack55PartTlv("9F10", reg_55_9F10)
							+ pack55PartTlv("9C", reg_55_9C) + pack55PartTlv("9F02", reg_55_9F02) + pack55PartTlv("5F2A", reg_55_5F2A)
							+ pack55PartTlv("9F03", reg_55_9F03) + pack55PartTlv("9F34", reg_55_9F34) + pack55PartTlv("9F27", reg_55_9F27)
							+ pack55PartTlv("84", reg_55_84) + pack55PartTlv("9F35", reg_55_9F35) + pack55PartTlv("9F41", reg_55_9F41)
							+ "9F090200019F1E083132333435363738";
				}
				else if (tradeType == 2)
				{
					String reg_55_82 = tm.get("82") == null ? "" : tm.get("82"); // 应用交互特征

					String reg_55_84 = tm.get("84") == null ? "" : tm.get("84");// DF名
					String reg_55_95 = tm.get("95") == null ? "" : tm.get("95");// 终端验证结果
					String reg_55_9A = tm.get("9A") == null ? "" : tm.get("9A");// 交易日期
					String reg_55_9C = tm.get("9C") == null ? "" : tm.get("9C");// 交易类型

					String reg_55_5F2A = tm.get("5F2A") == null ? "" : tm.get("5F2A"); // 交易货币号

					String reg_55_9F02 = tm.get("9F02") == null ? "" : tm.get("9F02"); // 授权金额（数字）

					String reg_55_9F03 = tm.get("9F03") == null ? "" : tm.get("9F03"); // 其他金额（数字）

					String reg_55_9F10 = tm.get("9F10") == null ? "" : tm.get("9F10"); // 发卡行应用数据

					String reg_55_9F1A = tm.get("9F1A") == null ? "" : tm.get("9F1A"); // 终端国家代码

					String reg_55_9F26 = tm.get("9F26") == null ? "" : tm.get("9F26"); // 应用密文

					String reg_55_9F27 = tm.get("9F27") == null ? "" : tm.get("9F27"); // 密文信息数据

					String reg_55_9F33 = tm.get("9F33") == null ? "" : tm.get("9F33");// 终端性能

					String reg_55_9F34 = tm.get("9F34") == null ? "" : tm.get("9F34"); // 顾客验证方法结果/使用的顾客验证方法

					String reg_55_9F36 = tm.get("9F36") == null ? "" : tm.get("9F36");// 应用交易计数器

					String reg_55_9F37 = tm.get("9F37") == null ? "" : tm.get("9F37");// 不可预知数

					String reg_55_9F35 = tm.get("9F35") == null ? "" : tm.get("9F35");// 终端类型

					String reg_55_9F41 = tm.get("9F41") == null ? "" : tm.get("9F41");// 交易序列计数器 4 bytes

					reg_5F24 = tm.get("5F24") == null ? "" : tm.get("5F24"); // 应用失效日期
					reg_55_9F41 = "0000" + reg_55_9F41;

					region_55_Str = pack55PartTlv("9F33", reg_55_9F33) + pack55PartTlv("95", reg_55_95) + pack55PartTlv("9F1A", reg_55_9F1A)
							+ pack55PartTlv("9A", reg_55_9A) + pack55PartTlv("9F37", reg_55_9F37) + pack55PartTlv("82", reg_55_82)
							+ pack55PartTlv("9F36", reg_55_9F36) + pack55PartTlv("9F26", reg_55_9F26) + pack55PartTlv("9F10", reg_55_9F10)
							+ pack55PartTlv("9C", reg_55_9C) + pack55PartTlv("9F02", reg_55_9F02) + pack55PartTlv("5F2A", reg_55_5F2A)
							+ pack55PartTlv("9F03", reg_55_9F03) + pack55PartTlv("9F34", reg_55_9F34) + pack55PartTlv("9F27", reg_55_9F27)
							+ pack55PartTlv("84", reg_55_84) + pack55PartTlv("9F35", reg_55_9F35) + pack55PartTlv("9F41", reg_55_9F41)
							+ "9F090200019F1E083132333435363738";
				}
				else if (tradeType == 3)
				{
					String reg_55_9F33 = tm.get("9F33") == null ? "" : tm.get("9F33");// 终端能力
					String reg_55_95 = tm.get("95") == null ? "" : tm.get("95");// 终端验证结果
					String reg_55_9F1A = tm.get("9F1A") == null ? "" : tm.get("9F1A"); // 终端国家代码
					String reg_55_9A = tm.get("9A") == null ? "" : tm.get("9A");// 交易日期
					String reg_55_9F37 = tm.get("9F37") == null ? "" : tm.get("9F37");// 不可预知数
					String reg_55_82 = tm.get("82") == null ? "" : tm.get("82"); // 应用交互特征
					String reg_55_9F36 = tm.get("9F36") == null ? "" : tm.get("9F36");// 应用交易计数器
					String reg_55_9F26 = tm.get("9F26") == null ? "" : tm.get("9F26"); // 应用密文
					String reg_55_9F10 = tm.get("9F10") == null ? "" : tm.get("9F10"); // 发卡行应用数据
					String reg_55_9C = tm.get("9C") == null ? "" : tm.get("9C");// 交易类型
					String reg_55_9F02 = tm.get("9F02") == null ? "" : tm.get("9F02"); // 授权金额（数字）
					String reg_55_5F2A = tm.get("5F2A") == null ? "" : tm.get("5F2A"); // 交易货币号
					String reg_55_9F03 = tm.get("9F03") == null ? "" : tm.get("9F03"); // 其他金额（数字）
					String reg_55_9F34 = tm.get("9F34") == null ? "" : tm.get("9F34"); // 顾客验证方法结果/使用的顾客验证方法
					String reg_55_9F27 = tm.get("9F27") == null ? "" : tm.get("9F27"); // 密文信息数据
					String reg_55_84 = tm.get("84") == null ? "" : tm.get("84");// DF名
					String reg_55_9F74 = tm.get("9F74") == null ? "" : tm.get("9F74");// 电子现金发卡行授权码

					// The tradeType 3 variant leaves out 9F35, 9F41 and the constant block, adds
					// 9F74, and leaves 5F24 empty.
					region_55_Str = pack55PartTlv("9F33", reg_55_9F33) + pack55PartTlv("95", reg_55_95) + pack55PartTlv("9F1A", reg_55_9F1A)
							+ pack55PartTlv("9A", reg_55_9A) + pack55PartTlv("9F37", reg_55_9F37) + pack55PartTlv("82", reg_55_82)
							+ pack55PartTlv("9F36", reg_55_9F36) + pack55PartTlv("9F26", reg_55_9F26) + pack55PartTlv("9F10", reg_55_9F10)
							+ pack55PartTlv("9C", reg_55_9C) + pack55PartTlv("9F02", reg_55_9F02) + pack55PartTlv("5F2A", reg_55_5F2A)
							+ pack55PartTlv("9F03", reg_55_9F03) + pack55PartTlv("9F34", reg_55_9F34) + pack55PartTlv("9F27", reg_55_9F27)
							+ pack55PartTlv("84", reg_55_84) + pack55PartTlv("9F74", reg_55_9F74);
				}
				// Field 55 and 5F24 overwrite any keys of the same name from the reply before tm
				// is merged into resMap.
				tm.put("55", region_55_Str);
				tm.put("5F24", reg_5F24);
				resMap.putAll(tm);
				return resMap;
			}
			else if (sw1 == '0' && sw2 == '7')
			{
				resMap.put("0000", "0002");
				return resMap;
			}
			else if (sw1 == '0' && sw2 == '2' || sw1 == '0' && sw2 == '6')
			{
				// Status '0''2' or '0''6' maps to 0003. && binds tighter than ||, so each pair is
				// tested as a whole.
				resMap.put("0000", "0003");
				return resMap;
			}
		}
		resMap.put("0000", "0001");
		return resMap;
	}

	/**
	 * Unlike packSendTLV, this always writes a single length byte of v.length()/2, with no 81 or
	 * 82 forms, so each value must stay below 256 bytes. For example, "9F36" with "0012" gives
	 * "9F3602" followed by "0012", and an empty value gives the tag plus 00.
	 */
	private String pack55PartTlv(String t, String v)
	{
		return t + AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray((char) ((v.length()) / 2) + ""))
				+ v;
	}

	/**
	 * dealPBOCStandTrans的第二次交易
	 * 
	 * @param result
	 *            Tag 8A的数据
	 * 
	 * @param data
	 *            TLV数据，取其中的Tag 71、72、91
	 * 
	 * @return
	 */
	public Map<String, String> dealPBOCStandTrans_Two(byte[] result, byte[] data)
	{
		AFCharUtils.showLogD(TAG, "dealPBOCStandTrans_Two...");

		Map<String, String> resMap = new HashMap<String, String>();

		if (!isConnected)
		{
			resMap.put("0000", "0004");
			return resMap;
		}

		// When both arguments are null, the frame goes out with no payload. Otherwise result
		// becomes tag 8A, and tags 71, 72 and 91 are copied as hex from the TLVs in data.
		if (result == null && data == null)
			sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1C, AFConstant.OrderId_2_06,
					orderSSC, null, AFConstant.OrderEndTAG);
		else
		{
			String v1 = AFCharUtils.showResult16Str(result);
			String v2 = "";
			String v3 = "";
			String v4 = "";
			String v5 = "";
			if (data != null)
			{
				ArrayList<TLVModel> tmList = AFCharUtils.praseTLVStr(data);

				Map<String, String> tMap = list2Map(tmList, 2);

				// Tags absent from data, or with empty values, are left out of the request.
				String reg_55_71 = tMap.get("71");
				if (reg_55_71 != null && !"".equals(reg_55_71))
					v3 = reg_55_71;

				String reg_55_72 = tMap.get("72");
				if (reg_55_72 != null && !"".equals(reg_55_72))
					v4 = reg_55_72;

				String reg_55_91 = tMap.get("91");
				if (reg_55_91 != null && !"".equals(reg_55_91))
					v5 = reg_55_91;
			}

			// 各分支字段的处理
			if (v1 != null && !"".equals(v1))
				v1 = packSendTLV("8A", v1);
			else
				v1 = "";
			// --- v1 End

			if (v2 != null && !"".equals(v2))
				v2 = packSendTLV("89", v2);
			else
				v2 = "";

			if (v3 != null && !"".equals(v3))
				v3 = packSendTLV("71", v3);
			else
				v3 = "";

			if (v4 != null && !"".equals(v4))
				v4 = packSendTLV("72", v4);
			else
				v4 = "";

			if (v5 != null && !"".equals(v5))
				v5 = packSendTLV("91", v5);
			else
				v5 = "";
			// --- v5 End

			String tlvStr = v1 + v2 + v3 + v4 + v5;

			AFCharUtils.showLogD(TAG, "tlvStr::" + tlvStr);
			// The list is wrapped in tag 01 and sent as command 1C/06.
			tlvStr = packSendTLV("01", tlvStr);
			byte[] apduStr = AFCharUtils.hexString2ByteArray(tlvStr);
			sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1C, AFConstant.OrderId_2_06,
					orderSSC, apduStr, AFConstant.OrderEndTAG);
		}

		byte[] res = sendOrder(sendMsg, 0);

		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));

		if (res == null)
		{
			resMap.put("0000", "0001");
			return resMap;
		}

		if (res.length == 2 && res[0] == '0' && res[1] == '7')
		{
			resMap.put("0000", "0002");
			return resMap;

		}
		else if (res.length > 5)
		{
			byte sw1 = res[4];
			byte sw2 = res[5];
			if (sw1 == '0' && sw2 == '0')
			{
				resMap.put("0000", "0000");

				int resLen = res.length - 6;
				byte[] rb = new byte[resLen];
				System.arraycopy(res, 6, rb, 0, resLen);

				ArrayList<TLVModel> tList = AFCharUtils.praseTLVStr(rb);
				if (tList == null)
				{
					resMap.put("0000", "0001");
					return resMap;
				}

				// The reply is nested as in getICCardNum, but the inner values use vType 1.
				String conStr = tList.get(0).getValue();

				if (conStr == null || "".equals(conStr))
				{
					resMap.put("0000", "0001");
					return resMap;
				}

				tList = AFCharUtils.praseTLVStr(AFCharUtils.hexString2ByteArray(conStr));

				Map<String, String> tm = list2Map(tList, 1);

				resMap.putAll(tm);

				return resMap;
			}
			else if (sw1 == '0' && sw2 == '7')
			{
				resMap.put("0000", "0002");
				return resMap;
			}
		}
		resMap.put("0000", "0001");
		return resMap;

	}

	/**
	 * PBOC结束功能
	 * 该函数的应用场景在PBOC标准交易脚本方面、PBOC电子现金脚本-双脚本机制方面 若终端处理完脚本结果通知后，进行此函数操作。
	 * 
	 * @param type
	 *            结束类型
	 *            
	 * @return
	 */
	public Map<String, String> pbocTransEnd(int type)
	{
		AFCharUtils.showLogD(TAG, "pbocTransEnd...");

		Map<String, String> resMap = new HashMap<String, String>();

		if (!isConnected)
		{
			resMap.put("0000", "0004");
			return resMap;
		}

		// 创建发送的指令串并发送
		String ts = Integer.toHexString(type);
		// type is sent as hex padded to two digits, so 1 gives "01" and 26 gives "1a". Unlike the
		// fields of startCSwiper, it is not truncated.
		if (ts.length() == 1)
			ts = "0" + ts;

		String tlvStr = packSendTLV("01", ts);
		byte[] apduStr = AFCharUtils.hexString2ByteArray(tlvStr);

		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1C, AFConstant.OrderId_2_07,
				orderSSC, apduStr, AFConstant.OrderEndTAG);
		byte[] res = sendOrder(sendMsg, 0);
		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));

		if (res == null)
		{
			resMap.put("0000", "0001");
			return resMap;
		}

		if (res.length == 2 && res[0] == '0' && res[1] == '7')
		{
			resMap.put("0000", "0002");
			return resMap;

		}
		else if (res.length > 5)
		{
			byte sw1 = res[4];
			byte sw2 = res[5];
			if (sw1 == '0' && sw2 == '0')
			{
				resMap.put("0000", "0000");

				int resLen = res.length - 6;
				byte[] rb = new byte[resLen];
				System.arraycopy(res, 6, rb, 0, resLen);
				ArrayList<TLVModel> tList = AFCharUtils.praseTLVStr(rb);

				Map<String, String> tm = list2Map(tList, 1);

				resMap.putAll(tm);

				return resMap;
			}
			else if (sw1 == '0' && sw2 == '7')
			{
				resMap.put("0000", "0002");
				return resMap;
			}
		}
		resMap.put("0000", "0001");
		return resMap;
	}

	/**
	 * 撤销/预授权撤销功能<br/>
	 * 注意:当用户输入密码时，调用取消功能后，需要取消该操作，调用接口：取消功能（CancelTrans） 预授权撤销是撤销上一次的预授权。<br/>
	 *
	 * @param type
	 *            不为0即为撤销：预授权撤销<br/>
	 *           
	 * 
	 * @return
	 */
	public Map<String, String> dealReversalTrans(int type)
	{
		AFCharUtils.showLogD(TAG, "reversalTrans...");

		Map<String, String> resMap = new HashMap<String, String>();

		if (!isConnected)
		{
			resMap.put("0000", "0004");
			return resMap;
		}
		// 创建发送的指令串并发送
		String ts = Integer.toHexString(type);

		// type is encoded in hex exactly as in pbocTransEnd and sent as command 1C/09.
		if (ts.length() == 1)
			ts = "0" + ts;

		String tlvStr = packSendTLV("01", ts);

		byte[] apduStr = AFCharUtils.hexString2ByteArray(tlvStr);

		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1C, AFConstant.OrderId_2_09,
				orderSSC, apduStr, AFConstant.OrderEndTAG);
		byte[] res = sendOrder(sendMsg, 0);
		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));

		if (res == null)
		{
			resMap.put("0000", "0001");
			return resMap;
		}

		if (res.length == 2 && res[0] == '0' && res[1] == '7')
		{
			resMap.put("0000", "0002");
			return resMap;

		}
		else if (res.length > 5)
		{
			byte sw1 = res[4];
			byte sw2 = res[5];
			if (sw1 == '0' && sw2 == '0')
			{
				// With type 0 the result stops at status 0000 without parsing any reply data.
				// Other types parse a nested TLV reply as getICCardNum does.
				resMap.put("0000", "0000");

				// 取消撤销的反馈为0
				if (type == 0)
					return resMap;

				int resLen = res.length - 6;
				byte[] rb = new byte[resLen];
				System.arraycopy(res, 6, rb, 0, resLen);

				ArrayList<TLVModel> tList = AFCharUtils.praseTLVStr(rb);
				if (tList == null)
				{
					resMap.put("0000", "0001");
					return resMap;
				}

				String conStr = tList.get(0).getValue();

				if (conStr == null || "".equals(conStr))
				{
					resMap.put("0000", "0001");
					return resMap;
				}

				tList = AFCharUtils.praseTLVStr(AFCharUtils.hexString2ByteArray(conStr));

				Map<String, String> tm = list2Map(tList, 1);

				resMap.putAll(tm);

				return resMap;
			}
			else if (sw1 == '0' && sw2 == '7')
			{
				resMap.put("0000", "0002");
				return resMap;
			}
		}
		resMap.put("0000", "0001");
		return resMap;

	}

	/**
	 * 位置与Tag ：9F06,9F09，DF11,DF12,DF13 的一些预设
	 * 
	 * @param data
	 *            下标0～4，示例 {”0xA000000003”，”0x0008”，”0xDC4000A800”，
	 *            "0x0010000000"，"0x0010000000"}
	 * @return
	 */
	public boolean setTACInfo(String[] data)
	{

		AFCharUtils.showLogD(TAG, "setTACInfo...");

		if (!isConnected)
		{
			return false;
		}

		// Exactly five values are required. Each non-empty one is sent as hex text under tags
		// 9F06, 9F09, DF11, DF12 and DF13 in that order, and empty ones are left out.
		if (data.length != 5)
			return false;

		String v1 = data[0];
		String v2 = data[1];
		String v3 = data[2];
		String v4 = data[3];
		String v5 = data[4];

		// 各分支字段的处理
		if (v1 != null && !"".equals(v1))
			v1 = packSendTLV("9F06", v1);
		else
			v1 = "";
		// --- v1 End

		if (v2 != null && !"".equals(v2))
			v2 = packSendTLV("9F09", v2);
		else
			v2 = "";

		if (v3 != null && !"".equals(v3))
			v3 = packSendTLV("DF11", v3);
		else
			v3 = "";

		if (v4 != null && !"".equals(v4))
			v4 = packSendTLV("DF12", v4);
		else
			v4 = "";

		if (v5 != null && !"".equals(v5))
			v5 = packSendTLV("DF13", v5);
		else
			v5 = "";
		// --- v5 End

		String tlvStr = v1 + v2 + v3 + v4 + v5;
		AFCharUtils.showLogD(TAG, "tlvStr::" + tlvStr);
		// The list is wrapped in tag 01 and sent as command 1C/10. Only whether the device
		// accepted it is reported.
		tlvStr = packSendTLV("01", tlvStr);
		byte[] apduStr = AFCharUtils.hexString2ByteArray(tlvStr);
		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1C, AFConstant.OrderId_2_10,
				orderSSC, apduStr, AFConstant.OrderEndTAG);
		byte[] res = sendOrder(sendMsg, 0);
		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));

		return praseRes2Bool(res, AFConstant.OrderId_1_1C, AFConstant.OrderId_2_10);
	}

	/**
	 * 位置与Tag ：9F1A,5F2A,9F1E 的一些预设
	 * 
	 * @param data
	 *            下标0～2
	 * 
	 * @return
	 */
	public boolean setTradeInfo(String[] data)
	{

		AFCharUtils.showLogD(TAG, "setTradeInfo...");

		if (!isConnected)
		{
			return false;
		}

		// Uses the same scheme with three values under tags 9F1A, 5F2A and 9F1E, sent as command
		// 1C/12.
		if (data.length != 3)
			return false;

		String v1 = data[0];
		String v2 = data[1];
		String v3 = data[2];

		// 各分支字段的处理
		if (v1 != null && !"".equals(v1))
			v1 = packSendTLV("9F1A", v1);
		else
			v1 = "";
		// --- v1 End

		if (v2 != null && !"".equals(v2))
			v2 = packSendTLV("5F2A", v2);
		else
			v2 = "";

		if (v3 != null && !"".equals(v3))
			v3 = packSendTLV("9F1E", v3);
		else
			v3 = "";
		// --- v3 End

		String tlvStr = v1 + v2 + v3;
		AFCharUtils.showLogD(TAG, "tlvStr::" + tlvStr);
		tlvStr = packSendTLV("01", tlvStr);
		byte[] apduStr = AFCharUtils.hexString2ByteArray(tlvStr);
		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1C, AFConstant.OrderId_2_12,
				orderSSC, apduStr, AFConstant.OrderEndTAG);
		byte[] res = sendOrder(sendMsg, 0);
		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));

		return praseRes2Bool(res, AFConstant.OrderId_1_1C, AFConstant.OrderId_2_12);
	}

	/**
	 * 取消功能,取消正在执行的操作
	 * 取消当前操作。
	 * 本命令只能在读卡器正在进行另外一个阻塞性命令(如正在等待用户输入PIN等)时被发送
	 * @return
	 */
	public boolean cancleTrans()
	{
		if (!isConnected)
		{
			return false;
		}

		dealSSC();

		String tlvStr = "00";// 是否保存

		byte[] apduStr = AFCharUtils.hexString2ByteArray(tlvStr);
		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_1D, AFConstant.OrderId_2_08,
				orderSSC, apduStr, AFConstant.OrderEndTAG);
		// The payload is a single zero byte, and sendOrder is given a fixed wait of 5 instead of
		// the default.
		byte[] res = sendOrder(sendMsg, 5);
		AFCharUtils.showLogD(TAG, "receiveRes::" + AFCharUtils.showResult16Str(res));

		return praseRes2Bool(res, AFConstant.OrderId_1_1D, AFConstant.OrderId_2_08);
	}

	/**
	 * 修改设备蓝牙名称
	 * 
	 * @param btName
	 *            设备蓝牙名称 a）仅支持英文字母、数字和字符，不支持中文
	 * @return
	     */
	public boolean modifyBTName(String btName)
	{
		if (!isConnected)
		{
			return false;
		}

		if (btName == null)
			return false;

		dealSSC();

		// 创建发送的指令串并发送
		String tlv1 = packSendTLV("01", AFCharUtils.showResult16Str(btName.getBytes()));
		String apduStr = tlv1;
		byte[] apduByte = AFCharUtils.hexString2ByteArray(apduStr);
		sendMsg = AFPackageOrder.getLRCSendOrder('A', 'F', '/', AFConstant.OrderId_1_F1, AFConstant.OrderId_2_02,
				orderSSC, apduByte, AFConstant.OrderEndTAG);
		// The reply is not examined; the method returns true whenever it reaches this point.
		sendOrder(sendMsg, 0);
		return true;
	}

	/**
	 * 
	 * 断开蓝牙连接
	 * 
	 * @return true断开成功 false断开失败
	 */
	public boolean disconnectDevice()
	{
		// Being already disconnected counts as success. Classic mode returns ConnectDevice's own
		// result. BLE mode starts the disconnect and returns true at once, and the outcome arrives
		// as a DisConnect event in blelis. isConnected is cleared by the events in mReceiver or
		// blelis, not here.
		if (!isConnected)
		{
			return true;
		}

		if (!isBLE)
		{
			return connectDevice.disconnectDevice();
		}
		else
		{
			if (conDevice == null)
				return true;

			bleConDevice.disConnect(conDevice.getAddress());
			return true;
		}
	}
	
	/**
	 * 内部断开蓝牙连接
	 * 
	 * @return true断开成功
	 */
	private boolean disconnectNoneNameDevice()
	{
		// Performs the same steps as disconnectDevice and is used by connectNoneNameDevice.
		if (!isConnected)
		{
			return true;
		}

		if (!isBLE)
		{
			return connectDevice.disconnectDevice();
		}
		else
		{
			if (conDevice == null)
				return true;

			bleConDevice.disConnect(conDevice.getAddress());
			return true;
		}
	}

	/**
	 * Getter
	 * */
	public boolean isConnected()
	{
		return isConnected;
	}

	/**
	 * 设置UUID的过滤
	 * */
	public void setUUIDFilterList(String... uidStr)
	{
		// Replaces any earlier filter. Once a filter is set, the classic receiver drops devices
		// whose getUuids() is null or shares no entry with the list, compared ignoring case.
		// Calling with no arguments leaves an empty list that rejects every device. BLE passes the
		// list to startScan.
		uuidList = new ArrayList<String>();
		int usl = uidStr.length;
		for (int i = 0; i < usl; i++)
		{
			uuidList.add(uidStr[i]);
		}
	}

	/**
	 * 检验设备列表中是否包含这个address地址的蓝牙
	 * */
	private boolean ifAddressExist(String addr)
	{
		// Matches addresses linearly over devices, ignoring case. It is used to ignore repeated
		// ACTION_FOUND broadcasts for the same device.
		for (AfBleDevice d : devices)
		{
			if (addr.equalsIgnoreCase(d.getAddress()))
				return true;
		}
		return false;
	}

	/**
	 * 用来保存是否注册了蓝牙接收，后期用来判断是否要注销蓝牙接收器
	 * */
	private boolean isRegist;

	/**
	 * 注册蓝牙接受器
	 * */
	private void regisitBluetoothReceiver()
	{
		AFCharUtils.showLogD(TAG, "regisitBluetoothReceiver...");
		// isRegist is set so that unRegistReceive knows the receiver must be removed. The receiver
		// is bound to the context from the first creatBlueManager call.
		isRegist = true;
		// 寻找蓝牙设备 Intent
		IntentFilter intent = new IntentFilter();
		intent.addAction(BluetoothDevice.ACTION_FOUND);
		intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intent.addAction(BluetoothAdapter.ACTION_SCAN_MODE_CHANGED);
		intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		intent.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
		intent.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		mContext.registerReceiver(mReceiver, intent);
	}

	/**
	 * 蓝牙接受器
	 * */
	private BroadcastReceiver mReceiver = new BroadcastReceiver()
	{
		// device is reused across broadcasts and only holds meaning while one ACTION_FOUND is
		// being handled.
		private BluetoothDevice device;

		@SuppressLint("NewApi")
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			Log.e("actionOnReceive", action);
			if (BluetoothDevice.ACTION_FOUND.equals(action))
			{
				device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// An address that is already listed returns early, so each device is reported once
				// per scan.
				if (ifAddressExist(device.getAddress()))
				{
					// 该设备已经获得
					return;
				}
				AFCharUtils.showLogD(TAG, "搜寻到>>>Name::" + device.getName() + ">>>Address::" + "getAddress::"
						+ device.getAddress());
				boolean fFilterMatch = true;
				// Without a UUID filter, every device goes on to the name filter. With a filter, a
				// device that reports no UUIDs is dropped outright; otherwise at least one of its
				// UUIDs must equal a filter entry, compared as strings ignoring case.
				if (uuidList != null)
				{
					// 用于获得设备的UUID
					ParcelUuid[] pus = device.getUuids();
					if (pus == null)
					{
						return;
					}

					for (int i = 0; i < pus.length; ++i)
					{
						AFCharUtils.showLogD(TAG, "i::" + i + ">>>Uuid::" + pus[i]);// 打印这个获得的UUId
					}

					// 判断获得UUID是否属于可接卡设备，不是则不考虑该设备
					fFilterMatch = false;
					String puStr = "";
					for (int i = 0; i < pus.length; ++i)
					{
						puStr = pus[i].toString();
						for (String uuidCand : uuidList)
						{
							if (puStr.equalsIgnoreCase(uuidCand))
							{
								fFilterMatch = true;
								break;
							}
						}
						if (fFilterMatch)
						{
							break;
						}
					}
				}

				AFCharUtils.showLogD(TAG, "fFilterMatch::" + fFilterMatch);

				if (fFilterMatch && !ifAddressExist(device.getAddress()))
				{
					AFCharUtils.showLogD(TAG, "onDeviceDiscovered...");
					String deviceName = device.getName();
					// A device without a name is listed under its address minus the colons, so
					// AA:BB:CC:DD:EE:FF becomes AABBCCDDEEFF. That text is what isMatchFilter
					// tests.
					if (deviceName == null)
					{
						AFCharUtils.showLogE(TAG, "设备名称为空...地址::" + device.getAddress());
						deviceName = device.getAddress().replace(":", "");
						AFCharUtils.showLogD(TAG, "获得设备名称::" + deviceName);
					}

					AfBleDevice tempDevice = new AfBleDevice(deviceName, device.getAddress(), "");

					if(isMatchFilter(tempDevice.getDeviceName()))
					{
						devices.add(tempDevice);
						blueStateListener.scanDeviceState(1, tempDevice);
					}

				}

			}
			else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) // 连接断开
			{
				AFCharUtils.showLogD(TAG, "蓝牙连接断开");

				// Once a device has been connected, a disconnect broadcast clears isConnected and
				// reports conDeviceState 2.
				if (conDevice != null)
				{
					isConnected = false;

					blueStateListener.conDeviceState(2, conDevice);
				}

			}
			else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action))
			{
				AFCharUtils.showLogD(TAG, "ACTION_BOND_STATE_CHANGED。。。");
			}
			else if (BluetoothAdapter.ACTION_SCAN_MODE_CHANGED.equals(action))
			{
				AFCharUtils.showLogD(TAG, "ACTION_SCAN_MODE_CHANGED");
			}
			else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action))
			{
				// The remaining actions are only logged; the adapter state read here is not acted
				// on.
				int bleState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				AFCharUtils.showLogD(TAG, "ACTION_STATE_CHANGED>>>bleState::" + bleState);
			}
			else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(action))
			{
				AFCharUtils.showLogD(TAG, "PAIRING_REQUEST...");
			}
		}
	};

	/**
	 * 注销蓝牙接收器
	 * */
	private void unRegistReceive()
	{
		AFCharUtils.showLogD(TAG, "unRegistReceive...isRegist::" + isRegist);
		// Guarded by isRegist, so calling it twice, or before registration, reaches
		// unregisterReceiver at most once per registration.
		if (isRegist) mContext.unregisterReceiver(mReceiver);

		isRegist = false;

	}

	/**
	 * Created with the no-argument Handler constructor, so it delivers on the Looper of the thread
	 * that built the manager. The scan timeout therefore calls stopDiscovery on that thread.
	 */
	Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(final Message msg)
		{
			switch (msg.what)
			{
			case STOP_BTH_DISCOVERY: // 超时停止扫描

				AFCharUtils.showLogD(TAG, "TIME_OUT_STOP_BTH_DISCOVERY");

				stopDiscovery();
				break;

			}
		}
	};

	/** 该对象不再使用的时候，调用此方法销毁对象 */
	public void onDestroy()
	{
		AFCharUtils.showLogD(TAG, "blueManager is onDestroy...");

		// The receiver is removed first. Then a running scan is stopped, or else an open
		// connection is closed, never both. Clearing blueManager makes the next creatBlueManager
		// build a fresh instance and register again.
		unRegistReceive();

		if (isScanning) // 正在扫描
			stopDiscovery();
		else if (isConnected) // 已经与设备处于连接状态
			disconnectDevice();

		blueManager = null;

	}

	/**
	 * SSC的处理，每调用一次加2
	 * */
	private void dealSSC()
	{
		// Advances the sequence value before a frame is built. It adds 2, and resets to 0x01 only
		// when the value equals 0xFF. Starting from 0x00, the first frames carry 2, 4 and 6.
		if (orderSSC == 0xFF)
		{
			orderSSC = 0x01;
		}
		else
		{
			orderSSC += 2;
		}
	}

	/**
	 * 发送指令接口 此接口会检查LRC，并且返回正确的应用数据
	 * 
	 * @param order
	 *            发送的指令
	 * @param outTime
	 *            指令发送的超时时间设置
     * @return
	 */
	private byte[] sendOrder(byte[] order, int outTime)
	{
		byte[] revBytes = null;

		// A timeout of 0 or less means the default AFConstant.TOTime. Every caller passes 0 except
		// startCSwiper and cancleTrans.
		if (outTime <= 0)
			outTime = AFConstant.TOTime;

		if (order != null)
		{
			AFCharUtils.showLogD(TAG, "sendBytes::" + AFCharUtils.showResult16Str(order));
		}
		else
		{
			AFCharUtils.showLogE(TAG, "sendBytes is null...");
		}

		// isBLE chooses the transport, and a null from either one is returned as null.
		if (!isBLE)
			revBytes = connectDevice.sendData(order, outTime);
		else
			revBytes = bleConDevice.sendData(order, outTime);

		if (revBytes == null)
			return null;

		// A bare two-byte '0''7' reply skips frame validation and is returned as it is, which is
		// why callers test for it first.
		if (revBytes.length == 2 && revBytes[0] == '0' && revBytes[1] == '7') return revBytes;

		AFCharUtils.showLogD(TAG, "revBytes::" + AFCharUtils.showResult16Str(revBytes));

		// Any other reply is validated and cut down to its data part, or becomes null when its
		// length or XOR check fails.
		revBytes = verifyReVBytes(revBytes);

		AFCharUtils.showLogD(TAG, "verifyReVBytes>>>revBytes::" + AFCharUtils.showResult16Str(revBytes));

		return revBytes;
	}

	/**
	 * 验证获取的数据是否合法
	 * */
	private byte[] verifyReVBytes(byte[] rev)
	{
		// rev[2] and rev[3] form a big-endian data length, and the frame must hold at least two
		// bytes beyond the length and data. With 12 bytes, for example, a length of 6 passes
		// because 6 + 4 <= 10, but 7 fails.
		if (rev == null || rev.length < 4) return null;

		byte lenH = rev[2];
		byte lenL = rev[3];
		AFCharUtils.showLogD(TAG, "lenH::" + (int) AFCharUtils.byte2char(lenH) + ">>>lenL::" + (int) AFCharUtils.byte2char(lenL));
		// dataLen is the high byte times 256 plus the low byte, so the bytes 0x01 and 0x2C give
		// 300.
		int dataLen = (AFCharUtils.byte2char(lenH) << 8) + AFCharUtils.byte2char(lenL);
		AFCharUtils.showLogD(TAG, "dataLen::" + dataLen);

		if (dataLen + 4 > rev.length - 2)
		{
			AFCharUtils.showLogD(TAG, "数据长度错误...");
			return null;
		}

		// The XOR check covers rev[2] through rev[dataLen + 5]: the length bytes, the data and the
		// two bytes after it. Only rev[4] through rev[dataLen + 3] are returned, and callers read
		// the ID at indexes 1–2 and the status at indexes 4–5 of that data.
		byte[] tb = new byte[dataLen + 4];
		System.arraycopy(rev, 2, tb, 0, dataLen + 4);

		String xorStr = new String(AFCharUtils.ByteToCharArray(tb));
		if (!AFCharUtils.checkOutStr_XOR(xorStr))
		{
			AFCharUtils.showLogD(TAG, "LRC 校验失败...");
			return null;
		}

		byte[] revValue = new byte[dataLen];

		System.arraycopy(rev, 4, revValue, 0, dataLen);

		return revValue;
	}

	/**
	 * 获取已经连接上的设备
	 * */
	public AfBleDevice getConnectedDevice()
	{
		// Returns null while disconnected, even though conDevice may still refer to the last
		// device.
		if (isConnected)
			return conDevice;
		else
			return null;
	}

	/**
	 * 返回当前的设备列表,如果只需要连接上的设备请调用
	 * getConnectedDevice
	 * 
	 * */
	public List<AfBleDevice> getDeviceList()
	{
		// Returns the live devices list itself. The next startDiscovery clears it, and scan
		// callbacks append to it.
		return devices;
	}

	/**
	 * 进行指令拼接,此处写的是拼接TLV的方法
	 * */
	private String packSendTLV(String t, String v)
	{
		// v is hex text, so l is twice the byte count. Up to 254 characters the length is a single
		// byte, l/2, so tag 01 with "0102" gives 01, then 02, then 0102. From 256 to 510
		// characters an 81 marker comes before the one-byte length. Other lengths use 82 and two
		// bytes, so 1000 characters give 82 01 F4.
		int l = v.length();
		String tlvStr = "";
		if (l <= 0xFE)
		{
			tlvStr = t + AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray((char) (l / 2) + "")) + v;
		}

		else if (0x100 <= l && l <= 0x01FE)
		{
			tlvStr = t + "81" + AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray((char) (l / 2) + "")) + v;
		}

		else
		{
			// 两个字节表示的数据字节长度
			int l1 = (l / 2) >> 8;
			int l2 = (l / 2) - (l1 << 8);
			tlvStr = t + "82" + AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray((char) l1 + ""))
					+ AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray((char) l2 + "")) + v;
		}
		return tlvStr;
	}

	/**
	 * 判断接收到的字符串中是ID和状态码是否正确，
	 * 
	 * @param id1
	 *            比对的id1
	 * @param id2
	 *            比对的id2
	 * 
	 * */
	private boolean praseRes2Bool(byte[] b, char id1, char id2)
	{
		// Needs at least six bytes. Bytes 1 and 2 must equal the command ID that was sent, and
		// bytes 4 and 5 must both be the character '0'. A null reply, a bare '0''7' reply or any
		// other status gives false.
		if (b == null || b.length < 6) return false;

		byte oId1 = b[1];
		byte oId2 = b[2];

		AFCharUtils.showLogD(TAG, "id::" + AFCharUtils.showResult16Str(new byte[]
		{ oId1, oId2 }));

		if (!(AFCharUtils.byte2char(oId1) == id1 && AFCharUtils.byte2char(oId2) == id2)) { return false; }

		byte sw1 = b[4];
		byte sw2 = b[5];

		AFCharUtils.showLogD(TAG, "id::" + AFCharUtils.showResult16Str(new byte[]
		{ sw1, sw2 }));

		if (AFCharUtils.byte2char(sw1) == '0' && AFCharUtils.byte2char(sw2) == '0') { return true; }

		return false;
	}

	/**
	 * 获得需要的资源
	 * 
	 * @param list
	 *            解析出来的TLV
	 * @param vType
	 *            用于确定是用什么标准进行V的封装， <br/>
	 *            0 TLV文件的传送 <br/>
	 *            1 PBOC库文件的传送 <br/>
	 *            其他读DOC文件 <br/>
	 */
	private Map<String, String> list2Map(ArrayList<TLVModel> list, int vType)
	{
		// A null list gives null. Keys are the tag bytes as hex text for one- and two-byte tags;
		// entries with any other tag length are dropped, and a repeated tag keeps its last value.
		if (list == null) return null;
		Map<String, String> resMap = new HashMap<String, String>();

		TLVModel tlvModel = null;
		int tLen;
		char t;
		char t2;
		int l;
		String v;
		int ll = list.size();
		for (int i = 0; i < ll; ++i)
		{
			tlvModel = list.get(i);
			tLen = tlvModel.getTLen();
			t = tlvModel.getTag();
			t2 = tlvModel.getTag2();
			l = tlvModel.getLen();
			// vType 0 decodes the bytes with the default charset, 1 converts them through
			// ByteToCharArray, and any other value keeps the hex text.
			if (vType == 0)
				v = new String(AFCharUtils.hexString2ByteArray(tlvModel.getValue()));
			else if (vType == 1)
				v = new String(AFCharUtils.ByteToCharArray(AFCharUtils.hexString2ByteArray(tlvModel.getValue())));
			else
				v = tlvModel.getValue();

			AFCharUtils
					.showLogD(TAG, "tLen::" + tLen + ">>>T::" + Integer.toHexString(t) + ">>>T2::" + Integer.toHexString(t2) + ">>>L::" + l + ">>>V::" + v);

			if (tLen == 1)
			{
				resMap.put(AFCharUtils.showResult16Str(AFCharUtils
						.StringToByteArray(t + "")), v);
			}
			else if (tLen == 2)
			{
				// A two-byte tag such as 9F 02 becomes the key "9F02", which is how callers look
				// up tags like 9F26 and 5F24.
				resMap.put(AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray(t + "" + t2)), v);
			}
		}
		return resMap;
	}

	/**
	 * 设置蓝牙名字过滤器
	 */
	public void setNameFilter(List<String> btNameFilter)
	{
		// The list is stored as given, so later changes made by the caller affect filtering. Null
		// turns name filtering off.
		m_btNameFilter = btNameFilter;
	}

	/**
	 * 判断是否符合名字过滤器
	 * 
	 * @param name
	 * @return
	 */
	private boolean isMatchFilter(String name)
	{
		// A name passes when it contains any keyword as a case-sensitive substring. A null filter
		// passes every name, and an empty list passes none. With the keyword "AF", "AF-01" passes
		// and "af-01" does not.
		if (null == m_btNameFilter)
			return true;

		boolean bRet = false;
		for (int i = 0; i < m_btNameFilter.size(); i++)
		{
			if (name.indexOf(m_btNameFilter.get(i)) != -1)
			{
				bRet = true;
				break;
			}
		}
		return bRet;
	}
}// 类主体
