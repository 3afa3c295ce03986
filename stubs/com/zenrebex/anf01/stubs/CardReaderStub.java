package com.zenrebex.anf01.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * STAND-IN for the Bluetooth card reader, a device these machines lack. It is not a rebuilt
 * reader: it sits on the far side of the link that the library opens under Robolectric (the
 * shared RFCOMM socket of ShadowBluetoothSocket, or a BluetoothGatt under ShadowBluetoothGatt),
 * checks each command frame's LRC and answers from its own state: terminal SN and KSN, the card
 * put on it, the keys loaded, the user info written. Tests and the example drive it.
 */
public class CardReaderStub {

	/** the transport key that the library's PIN blocks are encrypted under */
	private static final byte[] TRANSPORT_KEY = hex("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA");
	private static final UUID SPP_SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	private static final UUID SPP_NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	private static final UUID SPP_WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final String address;
	public int rssi = -52;
	public byte[] terminalSn = "AF01T0000123".getBytes();
	public byte[] ksn = "FFFF9876543210E00001".getBytes();
	public String btName;
	public byte[] pinKey, macKey, mainKey;
	public byte[] userInfo = new byte[0];
	public final Map<String, String> tradeInfo = new LinkedHashMap<String, String>();

	/** magnetic card: PAN, expiry YYMM, track 2 (PAN D YYMM service code ...), track 3 */
	private String pan, expiry, track2, track3;
	/** IC card: its EMV tags as hex */
	private Map<String, String> chip;
	private int atc;

	/** status to answer, once, to the next command of an id (id1 id2) */
	private final Map<Integer, String> failures = new LinkedHashMap<Integer, String>();
	private long nextDelayMs;
	private boolean nextBadLrc;
	/** when false, a GATT connection is never answered */
	public boolean answerGattConnect = true;

	private volatile boolean running;

	public CardReaderStub(String name, String address) {
		this.address = address;
		shadowOf(device()).setName(name);
	}

	public BluetoothDevice device() {
		return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
	}

	public synchronized void swipeMagneticCard(String pan, String expiry, String serviceCode, String track3) {
		this.chip = null;
		this.pan = pan;
		this.expiry = expiry;
		this.track2 = pan + "D" + expiry + serviceCode + "0000000";
		this.track3 = track3;
	}

	public synchronized void insertIcCard(String pan, String expiry) {
		this.pan = null;
		chip = new LinkedHashMap<String, String>();
		chip.put("5A", pad(pan));
		chip.put("57", pad(pan + "D" + expiry + "2010000000"));
		chip.put("5F24", expiry + "31");
		chip.put("5F34", "01");
		chip.put("82", "7C00");
		chip.put("84", "A000000333010101");
		chip.put("95", "0000000000");
		chip.put("9F10", "07010103A0A802010A010000000000");
		chip.put("9F27", "80");
		chip.put("9F33", "E0E1C8");
		chip.put("9F34", "420300");
		chip.put("9F35", "22");
		chip.put("9F1A", "0156");
		chip.put("5F2A", "0156");
		chip.put("9F41", "00000001");
		chip.put("DF75", "09");
	}

	/** sets one EMV tag of the inserted IC card, e.g. DF75 "02" for a refusal */
	public synchronized void setIcTag(String tag, String value) {
		chip.put(tag, value);
	}

	/** the next reply to command id (id1 id2, e.g. 0xD122) carries this status (sw1 sw2) instead */
	public synchronized void failNext(int id, String status) {
		failures.put(id, status);
	}

	/** the next reply is sent this many milliseconds late */
	public synchronized void delayNext(long ms) {
		nextDelayMs = ms;
	}

	/** the next reply carries a wrong LRC */
	public synchronized void corruptNext() {
		nextBadLrc = true;
	}

	// ---------------------------------------------------------------- RFCOMM side

	/** Answers on the shared RFCOMM socket from a thread of its own until stop(). */
	public void attachRfcomm() throws Exception {
		BluetoothSocket socket = device().createRfcommSocketToServiceRecord(UUID.randomUUID());
		final InputStream commands = shadowOf(socket).getOutputStreamSink();
		final OutputStream replies = shadowOf(socket).getInputStreamFeeder();
		running = true;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				ByteArrayOutputStream buf = new ByteArrayOutputStream();
				try {
					while (running) {
						int n = commands.available();
						if (n == 0) {
							Thread.sleep(5);
							continue;
						}
						byte[] b = new byte[n];
						buf.write(b, 0, commands.read(b));
						byte[] frame = takeFrame(buf);
						if (frame != null) {
							byte[] reply = answerDelayed(frame);
							if (reply != null) {
								replies.write(reply);
								replies.flush();
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "card-reader-stub");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		running = false;
	}

	// ---------------------------------------------------------------- GATT side

	/**
	 * Offers the serial service on every GATT connection to this device, takes the command pieces
	 * written to its write characteristic and answers through notifications of at most 20 bytes.
	 */
	public void attachGatt() {
		shadowOf(device()).setGattConnectionInterceptor(new ShadowBluetoothDevice.BluetoothGattConnectionInterceptor() {
			@Override
			public void onNewGattConnection(final BluetoothGatt gatt) {
				BluetoothGattService service = new BluetoothGattService(SPP_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
				final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(SPP_NOTIFY,
						BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
				notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
						BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
				service.addCharacteristic(new BluetoothGattCharacteristic(SPP_WRITE,
						BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
				service.addCharacteristic(notify);
				ShadowBluetoothGatt sg = shadowOf(gatt);
				sg.addDiscoverableService(service);
				sg.allowCharacteristicNotification(notify);
				sg.setRssi(rssi);
				final BluetoothGattCallback app = sg.getGattCallback();
				final ByteArrayOutputStream buf = new ByteArrayOutputStream();
				sg.setGattCallback(new BluetoothGattCallback() {
					public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
						app.onConnectionStateChange(g, status, state);
					}

					public void onServicesDiscovered(BluetoothGatt g, int status) {
						app.onServicesDiscovered(g, status);
					}

					public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
						app.onDescriptorWrite(g, d, status);
					}

					public void onReadRemoteRssi(BluetoothGatt g, int r, int status) {
						app.onReadRemoteRssi(g, r, status);
					}

					public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
						app.onCharacteristicWrite(g, c, status);
						if (!SPP_WRITE.equals(c.getUuid()))
							return;
						final byte[] frame;
						synchronized (buf) {
							buf.write(c.getValue(), 0, c.getValue().length);
							frame = takeFrame(buf);
						}
						if (frame != null)
							notifyLater(app, g, notify, frame);
					}
				});
				if (answerGattConnect) {
					new Thread(new Runnable() {
						@Override
						public void run() {
							sleep(20);
							gatt.connect();
						}
					}).start();
				}
			}
		});
	}

	private void notifyLater(final BluetoothGattCallback app, final BluetoothGatt gatt,
			final BluetoothGattCharacteristic notify, final byte[] frame) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				sleep(50);
				byte[] reply = answerDelayed(frame);
				for (int i = 0; reply != null && i < reply.length; i += 20) {
					notify.setValue(Arrays.copyOfRange(reply, i, Math.min(i + 20, reply.length)));
					app.onCharacteristicChanged(gatt, notify);
				}
			}
		}).start();
	}

	// ---------------------------------------------------------------- the protocol

	/** A whole command frame from the front of buf, or null while it is incomplete. */
	static byte[] takeFrame(ByteArrayOutputStream buf) {
		byte[] b = buf.toByteArray();
		if (b.length < 4)
			return null;
		int total = Integer.parseInt(String.format("%02X%02X", b[2], b[3])) + 6;
		if (b.length < total)
			return null;
		buf.reset();
		buf.write(b, total, b.length - total);
		return Arrays.copyOf(b, total);
	}

	private byte[] answerDelayed(byte[] frame) {
		long delay;
		synchronized (this) {
			delay = nextDelayMs;
			nextDelayMs = 0;
		}
		sleep(delay);
		return answer(frame);
	}

	/** The reply frame to one command frame. */
	public synchronized byte[] answer(byte[] f) {
		int n = f.length;
		int id = ((f[5] & 0xFF) << 8) | (f[6] & 0xFF);
		Map<String, byte[]> in = parseTlv(Arrays.copyOfRange(f, 8, n - 2));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		String sw = "00";
		if (f[n - 2] != 3 || xor(f, 2, n - 2) != (f[n - 1] & 0xFF)) {
			sw = "01";
		} else {
			sw = command(id, in == null ? new LinkedHashMap<String, byte[]>() : in, out);
		}
		if (failures.containsKey(id)) {
			sw = failures.remove(id);
			out.reset();
		}
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		data.write(f, 4, 4); // indicating, id1, id2, ssc
		data.write(sw.charAt(0));
		data.write(sw.charAt(1));
		byte[] tlvs = out.toByteArray();
		data.write(tlvs, 0, tlvs.length);
		byte[] d = data.toByteArray();
		byte[] r = new byte[d.length + 6];
		r[0] = 'A';
		r[1] = 'F';
		r[2] = (byte) (d.length >> 8);
		r[3] = (byte) d.length;
		System.arraycopy(d, 0, r, 4, d.length);
		r[r.length - 2] = 3;
		r[r.length - 1] = (byte) (xor(r, 2, r.length - 2) ^ (nextBadLrc ? 0x5A : 0));
		nextBadLrc = false;
		return r;
	}

	/** Runs one command; returns its status and writes its TLVs to out. */
	private String command(int id, Map<String, byte[]> in, ByteArrayOutputStream out) {
		byte[] v1 = in.get("01");
		switch (id) {
		case 0xF101: // device info
			tlv(out, "01", terminalSn);
			tlv(out, "06", concat(ksn, hex("FFFF")));
			return "00";
		case 0xF102: // Bluetooth name
			btName = new String(v1);
			return "00";
		case 0xF103: // write device info: 05 serial number, 07 KSN
			if (in.containsKey("05"))
				terminalSn = in.get("05");
			if (in.containsKey("07"))
				ksn = in.get("07");
			return "00";
		case 0xD121: // wait for a card
			if (pan == null && chip == null)
				return "07";
			tlv(out, "01", new byte[] { (byte) (chip != null ? 2 : 1) });
			if (macKey != null)
				tlv(out, "02", macKey);
			return "00";
		case 0xD122: // magnetic card data
			if (pan == null)
				return "07";
			String service = track2.substring(track2.indexOf('D') + 5);
			if (service.startsWith("2") || service.startsWith("6"))
				return "09"; // a chip card: insert it
			tlv(out, "01", new byte[] { 0 });
			tlv(out, "05", hex(pad(pan)));
			tlv(out, "06", hex(expiry));
			tlv(out, "08", new byte[] { (byte) track2.length() });
			tlv(out, "09", new byte[] { (byte) (track3 == null ? 0 : track3.length()) });
			tlv(out, "0A", hex(pad(track2)));
			if (track3 != null)
				tlv(out, "0B", hex(pad(track3)));
			return "00";
		case 0x1A21: // PIN block: from the transport key to the PIN key
			if (pinKey == null || v1 == null || v1.length != 8)
				return "01";
			tlv(out, "01", des3(Cipher.ENCRYPT_MODE, pinKey, des3(Cipher.DECRYPT_MODE, TRANSPORT_KEY, v1)));
			return "00";
		case 0x1C00: // PIN input state
		case 0x1C05: // standard PBOC transaction
			if (chip == null)
				return "06";
			Map<String, byte[]> terms = parseTlv(v1);
			if (terms == null)
				return "01";
			tlv(out, "01", emv(terms));
			return "00";
		case 0x1C06: // second step: approved (8A "00") gives a TC, else an AAC
			if (chip == null)
				return "06";
			ByteArrayOutputStream two = new ByteArrayOutputStream();
			Map<String, byte[]> issuer = v1 == null ? null : parseTlv(v1);
			byte[] arc = issuer == null ? null : issuer.get("8A");
			if (arc != null)
				tlv(two, "8A", arc);
			// Only 8A and 9F27 are returned from the second step. An EMV card's second GENERATE AC
			// also returns a fresh application cryptogram (9F26), and this stub never sends one.
			tlv(two, "9F27", new byte[] { (byte) (arc != null && "00".equals(new String(arc)) ? 0x40 : 0x00) });
			tlv(out, "01", two.toByteArray());
			return "00";
		case 0x1C07: // end of transaction
		case 0x1D08: // cancel
		case 0x1D09: // firmware update
			return "00";
		case 0x1C09: // reversal data of the last transaction
			if (v1 != null && v1[0] != 0) {
				if (chip == null)
					return "06";
				ByteArrayOutputStream rev = new ByteArrayOutputStream();
				for (String t : new String[] { "95", "9F10", "9F36" })
					if (chip.containsKey(t))
						tlv(rev, t, hex(chip.get(t)));
				tlv(out, "01", rev.toByteArray());
			}
			return "00";
		case 0x1C10: // TAC
		case 0x1C12: // trade info: 9F1A, 5F2A, 9F1E used in later transactions
			Map<String, byte[]> info = parseTlv(v1);
			if (info == null)
				return "01";
			for (Map.Entry<String, byte[]> e : info.entrySet())
				tradeInfo.put(e.getKey(), hexStr(e.getValue()));
			return "00";
		case 0x1C1A: // delete the personalisation
			terminalSn = new byte[0];
			ksn = new byte[0];
			return "00";
		case 0x1C5A: // IC card number
			if (chip == null)
				return "02";
			ByteArrayOutputStream num = new ByteArrayOutputStream();
			tlv(num, "5A", hex(chip.get("5A")));
			tlv(num, "5F34", hex(chip.get("5F34")));
			tlv(out, "01", num.toByteArray());
			return "00";
		case 0x1E03: // main key
			mainKey = v1;
			return "00";
		case 0x1E04: // working keys: PIN key then MAC key, 16 bytes + 4 check bytes each
			if (v1 == null || v1.length != 40)
				return "01";
			pinKey = Arrays.copyOfRange(v1, 0, 16);
			macKey = Arrays.copyOfRange(v1, 20, 36);
			return "00";
		case 0x1E05: // MAC: the 8-byte blocks XORed, encrypted under the MAC key
			if (macKey == null || v1 == null)
				return "01";
			byte[] block = new byte[8];
			for (int i = 0; i < v1.length; i++)
				block[i % 8] ^= v1[i];
			tlv(out, "01", des3(Cipher.ENCRYPT_MODE, macKey, block));
			return "00";
		case 0x1E06: { // user info: offset(2) length(2) data
			int off = ((v1[0] & 0xFF) << 8) | (v1[1] & 0xFF);
			int len = ((v1[2] & 0xFF) << 8) | (v1[3] & 0xFF);
			if (len != v1.length - 4)
				return "01";
			if (userInfo.length < off + len)
				userInfo = Arrays.copyOf(userInfo, off + len);
			System.arraycopy(v1, 4, userInfo, off, len);
			return "00";
		}
		case 0x1E08: { // read user info: offset(2) length(2)
			int off = ((v1[0] & 0xFF) << 8) | (v1[1] & 0xFF);
			int len = ((v1[2] & 0xFF) << 8) | (v1[3] & 0xFF);
			int end = Math.min(off + len, userInfo.length);
			tlv(out, "01", off < end ? Arrays.copyOfRange(userInfo, off, end) : new byte[0]);
			return "00";
		}
		default:
			return "01";
		}
	}

	/** The card's answer to the tags listed in DF35, with the terminal's values from the command. */
	private byte[] emv(Map<String, byte[]> terms) {
		chip.put("9F36", String.format("%04X", ++atc));
		Map<String, String> t = new LinkedHashMap<String, String>(chip);
		t.putAll(tradeInfo);
		for (String k : new String[] { "9F02", "9F03", "9A", "9C" })
			if (terms.containsKey(k))
				t.put(k, hexStr(terms.get(k)));
		byte[] un = new byte[4];
		new SecureRandom().nextBytes(un);
		t.put("9F37", hexStr(un));
		// the application cryptogram: a MAC of amount, date, type, UN and ATC under the card's key
		byte[] cardKey = hex((chip.get("5A") + "00000000000000000000000000000000").substring(0, 32));
		byte[] data = hex(t.get("9F02") + t.get("9A") + t.get("9C") + t.get("9F37") + t.get("9F36"));
		byte[] block = new byte[8];
		for (int i = 0; i < data.length; i++)
			block[i % 8] ^= data[i];
		t.put("9F26", hexStr(des3(Cipher.ENCRYPT_MODE, cardKey, block)));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] list = terms.get("DF35");
		for (int i = 0; list != null && i < list.length;) {
			int l = (list[i] & 0x1F) == 0x1F ? 2 : 1;
			String tag = hexStr(Arrays.copyOfRange(list, i, i + l));
			i += l;
			if (t.get(tag) != null)
				tlv(out, tag, hex(t.get(tag)));
		}
		return out.toByteArray();
	}

	// ---------------------------------------------------------------- helpers

	static Map<String, byte[]> parseTlv(byte[] b) {
		Map<String, byte[]> m = new LinkedHashMap<String, byte[]>();
		int i = 0;
		try {
			while (b != null && i < b.length) {
				int tl = (b[i] & 0x1F) == 0x1F ? 2 : 1;
				String tag = hexStr(Arrays.copyOfRange(b, i, i + tl));
				i += tl;
				int len = b[i++] & 0xFF;
				if (len == 0x81)
					len = b[i++] & 0xFF;
				else if (len == 0x82)
					len = ((b[i++] & 0xFF) << 8) | (b[i++] & 0xFF);
				if (i + len > b.length)
					return null;
				m.put(tag, Arrays.copyOfRange(b, i, i + len));
				i += len;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
		return m;
	}

	static void tlv(ByteArrayOutputStream out, String tag, byte[] v) {
		byte[] t = hex(tag);
		out.write(t, 0, t.length);
		if (v.length > 0xFF) {
			out.write(0x82);
			out.write(v.length >> 8);
		} else if (v.length > 0x7F) {
			out.write(0x81);
		}
		out.write(v.length);
		out.write(v, 0, v.length);
	}

	static int xor(byte[] b, int from, int to) {
		int x = 0;
		for (int i = from; i < to; i++)
			x ^= b[i] & 0xFF;
		return x;
	}

	static byte[] des3(int mode, byte[] key, byte[] data) {
		try {
			Cipher c = Cipher.getInstance("DESede/ECB/NoPadding");
			c.init(mode, new SecretKeySpec(concat(key, Arrays.copyOf(key, 8)), "DESede"));
			return c.doFinal(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String pad(String digits) {
		return digits.length() % 2 == 0 ? digits : digits + "F";
	}

	static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	public static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	public static String hexStr(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02X", x));
		return sb.toString();
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
