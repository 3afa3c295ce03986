/*
 * Opens a classic Bluetooth serial (SPP) socket to a reader and exchanges framed commands over it.
 * connectDevice runs the blocking connect on a helper thread limited by join(timeout), then starts
 * a reader thread that appends all received bytes to revBuffer. sendData clears revBuffer, writes
 * the command and waits on that buffer until a whole frame has arrived, the reader thread has
 * ended, or the deadline passes. revBuffer holds the shared data and is also the lock and
 * wait/notify condition.
 */
package com.zenrebex.anf01.lib.bluetooth3;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.zenrebex.anf01.lib.bluetooth4.AfBleDevice;
import com.zenrebex.anf01.lib.util.AFCharUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * 传统蓝牙(RFCOMM 串口)连接
 */
public class ConnectDevice {

	private static final String TAG = "ConnectDevice";

	/** 串口服务UUID */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private BluetoothDevice device;
	private BluetoothSocket socket;

	/** 接收缓冲区，由读线程写入 */
	private final ByteArrayOutputStream revBuffer = new ByteArrayOutputStream();
	/** 读线程已结束(连接断开或出错) */
	private boolean readEnd = false;
	/** connect() 已返回 */
	private volatile boolean linked = false;

	/**
	 * 连接设备，timeout毫秒内未连上则放弃
	 */
	public void connectDevice(String address, Context context, long timeout) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// Discovery is cancelled first because an ongoing inquiry slows or disrupts RFCOMM
		// connects.
		adapter.cancelDiscovery();
		try {
			device = adapter.getRemoteDevice(address);
			final BluetoothSocket s = device.createRfcommSocketToServiceRecord(SPP_UUID);
			socket = s;
			linked = false;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						s.connect();
						linked = true;
					} catch (IOException e) {
						AFCharUtils.showLogE(TAG, "connect::" + e.getMessage());
					}
				}
			});
			t.start();
			t.join(timeout);
			// If connect() is still blocked after the wait, closing the socket makes it fail so
			// the helper thread ends. The method then returns with socket set but not connected.
			if (!linked) {
				s.close();
				return;
			}
			startRead(s.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startRead(final InputStream in) {
		synchronized (revBuffer) {
			readEnd = false;
			revBuffer.reset();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] b = new byte[1024];
				try {
					int n;
					// read returns -1 at end of stream and throws once the socket is closed;
					// either ends the loop. readEnd then wakes any waiting sendData so it returns
					// null instead of waiting out its timeout.
					while ((n = in.read(b)) > 0) {
						synchronized (revBuffer) {
							revBuffer.write(b, 0, n);
							revBuffer.notifyAll();
						}
					}
				} catch (IOException e) {
					AFCharUtils.showLogE(TAG, "read::" + e.getMessage());
				}
				synchronized (revBuffer) {
					readEnd = true;
					revBuffer.notifyAll();
				}
			}
		}).start();
	}

	public boolean isDeviceConnected() {
		return socket != null && socket.isConnected();
	}

	/**
	 * 已连接的设备，名称为空时使用地址
	 */
	public AfBleDevice getConnDevice() {
		// Requires an earlier connectDevice, since device is null until then.
		String name = device.getName();
		return new AfBleDevice(name == null ? device.getAddress() : name, device.getAddress(), "");
	}

	/**
	 * @return true 已断开
	 */
	public boolean disconnectDevice() {
		try {
			if (socket != null)
				socket.close();
			// Also returns true when no socket was ever opened. Closing the socket ends the reader
			// thread through its IOException.
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * 发送指令并等待一个完整的应答包 ('A' 'F' 长度2字节 数据 尾码 校验)
	 * 
	 * @param outTime
	 *            超时时间(秒)
	 * @return 应答包；超时返回 "07"；读写出错返回null
	 */
	public byte[] sendData(byte[] order, int outTime) {
		try {
			synchronized (revBuffer) {
				// 丢弃上一条指令迟到的应答
				revBuffer.reset();
			}
			OutputStream out = socket.getOutputStream();
			out.write(order);
			out.flush();
			long end = System.currentTimeMillis() + outTime * 1000L;
			synchronized (revBuffer) {
				while (true) {
					byte[] r = revBuffer.toByteArray();
					if (r.length >= 4) {
						// The frame length is the two length bytes read as a big-endian count,
						// plus six for the two header bytes, the two length bytes, the tail code
						// and the check byte. For example, length bytes 0x00 0x05 mean 11 bytes in
						// all, and any extra bytes are dropped.
						int len = (AFCharUtils.byte2char(r[2]) << 8) + AFCharUtils.byte2char(r[3]) + 6;
						if (r.length >= len)
							return Arrays.copyOf(r, len);
					}
					long wait = end - System.currentTimeMillis();
					// Checked after the completeness test, so a frame that fully arrived before
					// the link closed is still returned.
					if (readEnd)
						return null;
					if (wait <= 0)
						return "07".getBytes();
					revBuffer.wait(wait);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
