/*
 * Wraps a bound DeviceService for a single-link BLE serial exchange and reports every outcome as a
 * DcBle event to one DcBleListener. Construction binds the service and registers one broadcast
 * receiver per DeviceService action. The usual flow is StartScan, Connect, then service discovery,
 * which picks the SPP service and enables notifications. WriteCharacteristic then sends 20-byte
 * pieces and blocks until handleData assembles an "AF"-framed reply from notification chunks, or
 * until a timeout or an error wakes it. Scanning, connection and parsing state live in shared
 * fields, some of them static.
 */
package com.zenrebex.anf01.lib.bluetooth4;

import android.annotation.SuppressLint;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.zenrebex.anf01.lib.model.UUIDUtils;
import com.zenrebex.anf01.lib.util.AFCharUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("NewApi")
public class BlueService extends Service {
	private static final String TAG = BlueService.class.getSimpleName();
	/**
	 * Static, so it holds the application context of the most recently constructed instance.
	 */
	public static Context mContext = null;
	public IDeviceCommand mService; // 服务类对象
	// Bluetooth device list
	public static Map<String, BluetoothDevice> bluetoothDeviceMap = new HashMap<>();
	public DeviceServiceConnection mConnection;// 连接服务对象
	public DeviceDiscoveredReceiver mDeviceDiscoveredReceiver;// 扫描到设备的回调对象
	public ScanStopReceiver mScanStopReceiver;// 扫描停止回调
	public LocalServicesDiscoveredReceiver mServicesDiscoveredReceiver;// 连接服务后的回调对象
	public boolean mfScanning = false;// 是否正在扫描蓝牙
	/**
	 * Only onServicesDiscovered assigns it. Connect, WriteCharacteristic and ReadRemoteRSSI use
	 * its address, and it filters disconnect and characteristic-changed events.
	 */
	public BluetoothDevice mDevice;
	public RSSIReceiver mRSSIReceiver;
	public LocalConnectionStateReceiver mConnectionStateReceiver;
	public boolean mNotificationEnabled = false;
	public BTServiceProfile mServiceProfile;
	public BTCharacteristicProfile mCharacteristicProfile;
	public CharacteristicReadReceiver mCharacteristicReadReceiver;// 读特征的回调对象
	public CharacteristicWriteReceiver mCharacteristicWriteReceiver;// 写特征的回调对象
	public CharacteristicChangedReceiver mCharacteristicChangedReceiver;// 特征改变的回调对象
	public DeviceErrorRecevier mDeviceErrorRecevier;// 错误的回调对象
	/**
	 * Set when the first SPP service is chosen and cleared when mDevice disconnects. Connect and
	 * disConnect only issue a disconnect while it is true.
	 */
	public static boolean ISInitOk = false;// 是否初始化成功
	/**
	 * Every callback calls it without a null check, so it must be set before the binding or any
	 * broadcast delivers an event.
	 */
	private DcBleListener listener;

	public void setDcBleListener(DcBleListener listener) {

		this.listener = listener;

	}

	/**
	 * Binding and receiver registration happen at construction through the given context's
	 * application context, not in any Service lifecycle callback, so they outlive the screen that
	 * gave the context until release().
	 */
	public BlueService(Context context) {
		mContext = context.getApplicationContext();
		initializeDeviceService();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/** BIND OBJECT **/
	public class LocalBinder extends Binder {
		public BlueService getService() {
			return BlueService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Each receiver listens for exactly one action and is registered on the application context,
	 * so it stays active until release().
	 */
	protected void addReceiver(BroadcastReceiver mReceiver, String action) {
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter.addAction(action);
		mContext.registerReceiver(mReceiver, localIntentFilter);
	}

	/**
	 * 绑定service
	 */
	public void initializeDeviceService() {
		AFCharUtils.showLogD(TAG, "initializeDeviceService...");
		mConnection = new DeviceServiceConnection();
		Intent local = new Intent(mContext, DeviceService.class);
		// BIND_AUTO_CREATE starts DeviceService if needed. mService arrives later in
		// onServiceConnected, so a StartScan before that reports error 124.
		boolean ret = mContext.bindService(local, mConnection,
				Context.BIND_AUTO_CREATE);
		isBindSer = true;
		AFCharUtils.showLogD(TAG, "bindService ret::" + ret);
		mDeviceDiscoveredReceiver = new DeviceDiscoveredReceiver();
		addReceiver(mDeviceDiscoveredReceiver,
				DeviceService.ACTION_DEVICE_DISCOVERED);
		mScanStopReceiver = new ScanStopReceiver();
		addReceiver(mScanStopReceiver, DeviceService.ACTION_STOP_DEVICE_SCAN);

		mServicesDiscoveredReceiver = new LocalServicesDiscoveredReceiver();
		addReceiver(mServicesDiscoveredReceiver,
				DeviceService.ACTION_SERVICES_DISCOVERED);

		mConnectionStateReceiver = new LocalConnectionStateReceiver();
		addReceiver(mConnectionStateReceiver,
				DeviceService.ACTION_CONNECTION_STATE);
		mRSSIReceiver = new RSSIReceiver();
		addReceiver(mRSSIReceiver, DeviceService.ACTION_READ_RSSI);
		mCharacteristicChangedReceiver = new CharacteristicChangedReceiver();
		addReceiver(mCharacteristicChangedReceiver,
				DeviceService.ACTION_CHARACTERISTIC_CHANGED);
		mCharacteristicReadReceiver = new CharacteristicReadReceiver();
		addReceiver(mCharacteristicReadReceiver,
				DeviceService.ACTION_CHARACTERISTIC_READ);
		mCharacteristicWriteReceiver = new CharacteristicWriteReceiver();
		addReceiver(mCharacteristicWriteReceiver,
				DeviceService.ACTION_CHARACTERISTIC_WRITE);
		mDeviceErrorRecevier = new LocalDeviceErrorRecevier();
		addReceiver(mDeviceErrorRecevier, DeviceService.ACTION_ERROR);
	}

	/**
	 * 扫描到设备后的 回调
	 * 
	 * */
	private class DeviceDiscoveredReceiver extends DeviceDiscoveredRecevier {
		@Override
		public void onDeviceDiscovered(BluetoothDevice device, int rssi) {
			AFCharUtils.showLogD(TAG, "onDeviceDiscovered...");
			AFCharUtils.showLogD(TAG,
					"device address()::" + device.getAddress());
			// Since the map is cleared only by StartScan, each address is reported at most once
			// per scan.
			if (bluetoothDeviceMap.containsKey(device.getAddress()))
				return;
			bluetoothDeviceMap.put(device.getAddress(), device);
			DcBle dcBle = new DcBle();
			dcBle.setAction(DcBle.AddOk);
			AfBleDevice dcDevice = new AfBleDevice();
			dcDevice.setAddress(device.getAddress());
			dcDevice.setDeviceName(device.getName());
			dcDevice.setmRssi(rssi + "");
			dcBle.setBiz(dcDevice);
			dcBle.setMsg("AddOk...");
			listener.onComplete(dcBle);
		}
	}

	/**
	 * 蓝牙搜索停止后的回调处理
	 */
	private class ScanStopReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only a scan started here is reported as stopped, once.
			if (!mfScanning)
				return;
			mfScanning = false;
			DcBle dcBle = new DcBle();
			dcBle.setMsg("StopScan");
			dcBle.setAction(DcBle.StopScan);
			listener.onComplete(dcBle);
		}
	}

	private class DeviceServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder boundService) {
			AFCharUtils.showLogD(TAG, "onServiceConnected...");
			// Converts the binder into the IDeviceCommand interface that all later commands go
			// through.
			mService = IDeviceCommand.Stub.asInterface(boundService);
			DcBle dcBle = new DcBle();
			dcBle.setMsg("BleServiceOk");
			dcBle.setAction(DcBle.BleServiceOk);
			listener.onComplete(dcBle);
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Commands issued after this would fail until the service reconnects; IsServiceInitOk
			// reports false meanwhile.
			mService = null;
		}
	}

	/**
	 * 服务搜索完后的回调处理
	 * */
	private class LocalServicesDiscoveredReceiver extends
			ServicesDiscoveredReceiver {
		@Override
		public void onServicesDiscovered(String deviceAdress,
				List<BluetoothGattService> serviceList) {
			BluetoothGattService aService = null;
			mDevice = bluetoothDeviceMap.get(deviceAdress);
			if (mDevice == null) // 未经本次扫描而连接的设备
				mDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAdress);
			// Every service, characteristic and descriptor is logged. Only the service check at
			// the end affects the result.
			for (BluetoothGattService s : serviceList) {
				int type = s.getType();
				Log.e(TAG, "-->service type:" + UUIDUtils.getServiceType(type));
				Log.e(TAG, "-->includedServices size:"
						+ s.getIncludedServices().size());
				Log.e(TAG, "-->service uuid:" + s.getUuid());
				List<BluetoothGattCharacteristic> gattCharacteristics = s
						.getCharacteristics();
				for (BluetoothGattCharacteristic c : gattCharacteristics) {
					Log.e(TAG, "---->char uuid:" + c.getUuid());
					int permission = c.getPermissions();
					Log.e(TAG, "---->char permission:"
							+ UUIDUtils.getCharPermission(permission));
					int property = c.getProperties();
					Log.e(TAG, "---->char property:"
							+ UUIDUtils.getCharPropertie(property));
					byte[] data = c.getValue();
					if (data != null && data.length > 0) {
						Log.e(TAG, "---->char value:"
								+ new String(data));
					}
					List<BluetoothGattDescriptor> descriptors = c
							.getDescriptors();
					for (BluetoothGattDescriptor d : descriptors) {
						Log.e(TAG, "-------->desc uuid:" + d.getUuid());
						int descPermission = d.getPermissions();
						Log.e(TAG, "-------->desc permission:"
								+ UUIDUtils.getDescPermission(descPermission));
						byte[] desData = d.getValue();
						if (desData != null && desData.length > 0) {
							Log.e(TAG,
									"-------->desc value:"
											+ new String(desData));
						}
					}
				}
				// 蓝牙服务
				if (BleUuid.SPP_SERVICE.equalsIgnoreCase(s.getUuid().toString())) {
					// Only the first SPP match while ISInitOk is false is chosen. If ISInitOk is
					// already true, aService stays null and the error below is reported.
					if (!ISInitOk) {
						ISInitOk = true;
						aService = s;
					}
				}
			}
			// Reached when no SPP service was found or one was already initialized; the listener
			// receives error status 105.
			if (aService == null) {
				DcBle dcBle = new DcBle();
				dcBle.setAction(DcBle.Error);
				dcBle.setMsg("蓝牙服务启动失败");
				dcBle.setStatus(105);
				listener.onComplete(dcBle);
				return;
			}
			DcBle dcBle = new DcBle();
			dcBle.setAction(DcBle.InitOk);
			dcBle.setMsg("InitOk");
			AfBleDevice dcDevice = new AfBleDevice();
			dcDevice.setAddress(mDevice.getAddress());
			dcDevice.setDeviceName(mDevice.getName());
			dcBle.setBiz(dcDevice);
			listener.onComplete(dcBle);
			// Scanning stops once a usable device is set up.
			StopScan();
			try {
				// Turns on notifications for the SPP read characteristic, so device replies arrive
				// as characteristic-changed broadcasts that feed handleData.
				mService.setCharacteristicNotification(deviceAdress, aService
						.getUuid().toString(), BleUuid.SPP_READ_SERVICE, true);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}
	}

	private class RSSIReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Missing extras default to an RSSI of 0 and a status of GATT_SUCCESS.
			int rssi = intent.getIntExtra(DeviceService.EXTRA_RSSI, 0);
			int status = intent
					.getIntExtra(DeviceService.EXTRA_STATUS,
							BluetoothGatt.GATT_SUCCESS);
			DcBle dcBle = new DcBle();
			dcBle.setAction(DcBle.RssiOk);
			dcBle.setMsg("RssiOk");
			dcBle.setStatus(status);
			dcBle.setBiz(rssi);
			listener.onComplete(dcBle);
		}
	}

	/**
	 * Connection state receiver
	 * 
	 */
	private class LocalConnectionStateReceiver extends
			ConnectionStateReceiver {
		@Override
		public void onConnectionState(String deviceAdress, int state) {
			if (state == BluetoothProfile.STATE_CONNECTED) {
				try {
					// A connection triggers service discovery, whose result arrives in
					// LocalServicesDiscoveredReceiver.
					mService.discoverServices(deviceAdress);
				} catch (RemoteException rex) {
					rex.printStackTrace();
				}
			} else if (state == BluetoothProfile.STATE_DISCONNECTED) {
				AFCharUtils.showLogD(TAG, "onConnectionState>>>deviceAdress::"
						+ deviceAdress);

				// Only a loss of the current device is reported. Clearing ISInitOk lets the next
				// discovery choose the SPP service again.
				if (mDevice != null && deviceAdress.equals(mDevice.getAddress())) {
					Log.i(TAG, "蓝牙丢失:" + deviceAdress);
					ISInitOk = false;
					DcBle dcBle = new DcBle();
					dcBle.setMsg("DisConnect");
					dcBle.setAction(DcBle.DisConnect);
					dcBle.setBiz(deviceAdress);
					listener.onComplete(dcBle);
				}

			}
		}
	}

	private class CharacteristicReadReceiver extends CharacteristicReceiver {
		@Override
		public void onCharacteristic(String deviceAddress,
				BluetoothGattService service,
				BluetoothGattCharacteristic characteristic, byte[] chValue,
				int status) {
			Log.e(TAG, "------------CharacteristicReadReceiver-----------");
			Log.e(TAG,
					"chValue::" + AFCharUtils.showResult16Str(chValue));
		}
	}

	private Object sendLock = new Object();

	private class CharacteristicWriteReceiver extends CharacteristicReceiver {
		@Override
		public void onCharacteristic(String deviceAddress,
				BluetoothGattService service,
				BluetoothGattCharacteristic characteristic, byte[] chValue,
				int status) {
			Log.e(TAG, "------------CharacteristicWriteReceiver-----------");
			Log.e(TAG,
					"chValue::" + AFCharUtils.showResult16Str(chValue));
			synchronized (sendLock) {
				// Wakes the WriteCharacteristic loop waiting on this piece, so the next piece can
				// be sent.
				sendLock.notify();
			}
		}
	}

	private class CharacteristicChangedReceiver extends
			CharacteristicReceiver {
		@Override
		public void onCharacteristic(String deviceAddress,
				BluetoothGattService service,
				BluetoothGattCharacteristic characteristic, byte[] chValue,
				int status) {
			AFCharUtils.showLogD(TAG,
					"------------CharacteristicChangedReceiver-----------");
			AFCharUtils.showLogD(TAG,
					"chValue::" + AFCharUtils.showResult16Str(chValue));
			// Notifications from any other device are dropped and never reach the reply parser.
			if (mDevice != null && deviceAddress.equals(mDevice.getAddress())) {
				handleData(chValue);
			}
		}
	}

	private class LocalDeviceErrorRecevier extends DeviceErrorRecevier {
		@Override
		public void onDeviceError(int errorCode, String errorMsg,
				String deviceAddress) {
			Log.e(TAG, "------------LocalDeviceErrorRecevier-----------");
			AFCharUtils.showLogD(TAG, "errorCode::" + errorCode + ">>>errorMsg::"
					+ errorMsg + ">>>deviceAddress::" + deviceAddress);
			// Wakes a pending WriteCharacteristic so that an error does not leave it waiting for a
			// write confirmation that never comes, or for the reply until the timeout.
			synchronized (sendLock) {
				sendLock.notify();
			}
			// revLock is only notified when a WriteCharacteristic is waiting for a reply.
			if (isWait) {
				synchronized (revLock) {
					revLock.notifyAll();
				}
			}
			DcBle dcBle = new DcBle();
			dcBle.setAction(DcBle.Error);
			dcBle.setMsg(errorMsg);
			dcBle.setStatus(errorCode);
			dcBle.setBiz(deviceAddress);
			listener.onComplete(dcBle);

		}
	}

	public void StartScan(List<String> uuidList, long outTime) {
		try {
			// A second call while a scan is running does nothing.
			if (mfScanning)
				return;
			bluetoothDeviceMap.clear();
			if (mService == null) {
				AFCharUtils.showLogE(TAG, "mService is null...");
				DcBle dcBle = new DcBle();
				dcBle.setAction(DcBle.Error);
				dcBle.setMsg("绑定服务失败");
				dcBle.setStatus(124);
				listener.onComplete(dcBle);
				return;
			}
			mfScanning = true;
			String[] uuids = null;
			// A null or empty list is passed on as a null array.
			if (uuidList != null && !uuidList.isEmpty()) {
				int ul = uuidList.size();
				uuids = new String[ul];
				for (int i = 0; i < ul; i++) {
					uuids[i] = uuidList.get(i);
				}
			}
			// The long timeout is narrowed to int for the service call.
			mService.scanDevices(uuids, (int) outTime);
		} catch (RemoteException rex) {
			rex.printStackTrace();
		}
	}

	/**
	 * 
	 * 开始连接蓝牙
	 * 
	 * */
	public void Connect(String deviceAddress) {
		try {
			int state = mService.getConnectionState(deviceAddress);
			// Asking for a device that is already connected and current reports InitOk right away,
			// with no new discovery.
			if (state == BluetoothProfile.STATE_CONNECTED
					&& deviceAddress.equals(mDevice.getAddress())) {
				DcBle dcBle = new DcBle();
				dcBle.setAction(DcBle.InitOk);
				dcBle.setMsg("InitOk");
				AfBleDevice dcDevice = new AfBleDevice();
				dcDevice.setAddress(mDevice.getAddress());
				dcDevice.setDeviceName(mDevice.getName());
				dcBle.setBiz(dcDevice);
				listener.onComplete(dcBle);
				return;
			}
			// While a connection attempt is in progress, further calls are ignored.
			if (state != BluetoothProfile.STATE_CONNECTING) {
				AFCharUtils.showLogD(TAG, "mService.connectDevice...");
				// The current device is disconnected first, so only one link is set up at a time.
				if (ISInitOk)
					mService.disconnectDevice(mDevice.getAddress());
				// The service gets 30000 as its timeout argument.
				mService.connectDevice(deviceAddress, 1000 * 30);
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	public boolean IsConnected(String deviceAddress) {
		// A RemoteException leaves state at -1, so the method returns false.
		int state = -1;
		try {
			state = mService.getConnectionState(deviceAddress);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		if (state == BluetoothProfile.STATE_CONNECTED)
			return true;
		return false;
	}

	public void StopScan() {
		try {
			if (mfScanning) {
				// The flag is cleared before stopping, so the ScanStopReceiver broadcast that
				// follows sends no StopScan event for a stop requested here.
				mfScanning = false;
				mService.stopDeviceScan();
			}
		} catch (RemoteException rex) {
			rex.printStackTrace();
		}
	}
	public void disConnect(String addStr) {
		try {
			if (mfScanning) {
				mfScanning = false;
				mService.stopDeviceScan();
			}
			if (ISInitOk) {
				mService.disconnectDevice(addStr);
			}
			// Only the flag changes here; the binding itself is undone by release().
			if (mConnection != null&&isBindSer) {
				isBindSer = false;
			}
		} catch (RemoteException rex) {
			rex.printStackTrace();
		}
	}
	
	/**
	 * Unbinds DeviceService and unregisters the receivers of initializeDeviceService; called when
	 * a new DcBleAPIImpl replaces this instance.
	 */
	public void release() {
		mContext.unbindService(mConnection);
		mContext.unregisterReceiver(mDeviceDiscoveredReceiver);
		mContext.unregisterReceiver(mScanStopReceiver);
		mContext.unregisterReceiver(mServicesDiscoveredReceiver);
		mContext.unregisterReceiver(mConnectionStateReceiver);
		mContext.unregisterReceiver(mRSSIReceiver);
		mContext.unregisterReceiver(mCharacteristicChangedReceiver);
		mContext.unregisterReceiver(mCharacteristicReadReceiver);
		mContext.unregisterReceiver(mCharacteristicWriteReceiver);
		mContext.unregisterReceiver(mDeviceErrorRecevier);
	}

	public static boolean ISInitOk(){
		return ISInitOk;
	}
	
	/**
	 * True from onServiceConnected until onServiceDisconnected.
	 */
	public boolean IsServiceInitOk(){
		return mService != null;
	}

	private Object revLock = new Object();
	private byte[] revBytes = null;
	private boolean isWait = false;
	private long sendTime = 0;
	private long currentTimt = 0;
	private int outTime;// 超时时间(整数，单位，秒)
	private boolean isBindSer = false;

	public byte[] WriteCharacteristic(byte[] value, int oTime) {
		// Cleared first, so a timeout or an error makes the method return null instead of an
		// earlier reply.
		revBytes = null;
		try {
			outTime = oTime;
			synchronized (revLock) {
				sendTime = System.currentTimeMillis();
				int vl = value.length;
				int vt = vl / 20;
				int vc = 0;
				int endl = 0;
				// Rounds the piece count up: 40 bytes give 2 pieces, 41 give 3.
				if (vl % 20 != 0) {
					vt += 1;
				}
				byte[] t_value = null;
				// The payload goes out in 20-byte pieces with the last piece holding the
				// remainder; e.g. 45 bytes become 20, 20 and 5. Each write then waits on sendLock
				// until CharacteristicWriteReceiver signals that the write is done, so pieces
				// never overlap, but no longer than oTime seconds after sendTime.
				for (int i = 0; i < vt; i++) {
					if (i == vt - 1) {
						endl = vl - vc;
						t_value = new byte[endl];
						System.arraycopy(value, vc, t_value, 0, endl);
					} else {
						t_value = new byte[20];
						System.arraycopy(value, vc, t_value, 0, 20);
						vc += 20;
					}
					synchronized (sendLock) {
						mService
								.writeCharacteristicByteArray(mDevice.getAddress(),
										BleUuid.SPP_SERVICE,
										BleUuid.SPP_WRITE_SERVICE, t_value);
						// The remaining time is clamped to at least 1 ms. wait(0) would block with
						// no limit, and a negative value would throw IllegalArgumentException.
						sendLock.wait(Math.max(1, sendTime + oTime * 1000L - System.currentTimeMillis()));
					}
				}
				// Resets the parser after the last piece, so the reply is built from the start of
				// a fresh 3 KB buffer.
				readcount = 0;
				dataLen = 0;
				writeIndex = 0;
				iBUF_TOTAL = 3 * 1024;
				readBuffer = new byte[iBUF_TOTAL];
				// Starts the timeout thread only if none is already running. It wakes revLock once
				// oTime seconds have passed since sendTime.
				if (!isWait) {
					isWait = true;
					new Thread(timeRun).start();
				}
				// Releases revLock while waiting, so handleData, the timeout thread or the error
				// receiver can notify. The method returns whatever revBytes holds at that point.
				revLock.wait();
				isWait = false;
			}
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return revBytes;
	}

	private Runnable timeRun = new Runnable() {
		@Override
		public void run() {
			// The loop ends either when the waiter clears isWait or after it sends the timeout
			// notification.
			while (isWait) {
				currentTimt = System.currentTimeMillis();
				// Checked once per second, so with outTime 5 the wakeup comes after 5000 ms have
				// passed, up to about a second late.
				if (currentTimt - sendTime <= (outTime) * 1000) {
					SystemClock.sleep(1000);
				} else {
					AFCharUtils.showLogE(TAG, "receive data outTime...");
					synchronized (revLock) {
						revLock.notifyAll();
					}
					break;
				}

			}
		}
	};

	public void ReadRemoteRSSI() {
		try {
			// Relies on mDevice being set; the result comes back through RSSIReceiver as an RssiOk
			// event.
			mService.readRemoteRSSI(mDevice.getAddress());
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/** 本次收到的字节数 ****/
	private int readcount = 0;
	/** 数据的长度 **/
	private int dataLen = 0;
	/** 读取数据的索引 ***/
	private int writeIndex = 0;
	/*** 接收缓冲区大小 ***/
	private static int iBUF_TOTAL = 3 * 1024;
	/**
	 * iBUF_TOTAL is static, so growth here affects every instance until WriteCharacteristic resets
	 * it to 3 KB.
	 */
	private byte[] readBuffer = new byte[iBUF_TOTAL];

	public void handleData(byte[] value) {
		AFCharUtils.showLogD(TAG, "handleData>>>value::"
				+ AFCharUtils.showResult16Str(value));
		// writeIndex counts all bytes buffered for the current packet, and readcount is the size
		// of this chunk.
		readcount = value.length;
		if (readcount > 0) {
			writeIndex += readcount;
			// When the chunk would overrun the buffer, the buffer is copied into one 1024 bytes
			// larger.
			if (writeIndex > iBUF_TOTAL) {
				byte[] t_mbReceiveBufs = new byte[iBUF_TOTAL];
				System.arraycopy(readBuffer, 0, t_mbReceiveBufs, 0, iBUF_TOTAL);
				iBUF_TOTAL += 1024;
				readBuffer = new byte[iBUF_TOTAL];
				System.arraycopy(t_mbReceiveBufs, 0, readBuffer, 0,
						t_mbReceiveBufs.length);
			}
			// Appends the chunk right after the bytes already buffered.
			System.arraycopy(value, 0, readBuffer, writeIndex - readcount,
					readcount);
			// 处理头 4个字节
			if (writeIndex < 5) {
				return;
			}
			// The header is parsed once per packet; a nonzero dataLen means it has already been
			// read.
			if (dataLen == 0) {
				byte order_start_0 = readBuffer[0];
				byte order_start_1 = readBuffer[1];
				/**
				 * AF 完整数据包标志，
				 * AF标志占两个字节，后面跟数据的长度占两个字节，共四个字节
				 */
				if ((AFCharUtils.byte2char(order_start_0) == 'A') &&
						(AFCharUtils.byte2char(order_start_1) == 'F')) {
					byte lenH = readBuffer[2];
					byte lenL = readBuffer[3];
					AFCharUtils.showLogD(TAG, "lenH::"
							+ (int) AFCharUtils.byte2char(lenH) + ">>>lenL::"
							+ (int) AFCharUtils.byte2char(lenL));
					// Big-endian length: converted values 1 and 2 give 258.
					dataLen = (AFCharUtils.byte2char(lenH) << 8)
							+ AFCharUtils.byte2char(lenL);
					AFCharUtils.showLogD(TAG, "dataLen::" + dataLen);
				} else {
					// Without the "AF" marker, everything buffered is dropped, including this
					// chunk, and parsing restarts with the next chunk.
					dataLen = 0;
					writeIndex = 0;
				}
			}
			// A packet is complete at 4 header bytes plus dataLen plus 2 more, so dataLen 10
			// completes at 16. All buffered bytes are copied, header included.
			if (writeIndex >= dataLen + 6) {
				revBytes = new byte[writeIndex];
				System.arraycopy(readBuffer, 0, revBytes, 0, writeIndex);
				dataLen = 0;
				writeIndex = 0;
				synchronized (revLock) {
					revLock.notifyAll();
				}
			}
		}

	}

}
