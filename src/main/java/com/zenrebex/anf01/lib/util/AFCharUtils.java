/*
 * Byte helpers for the reader protocol: hex conversion, byte-to-char mapping, XOR check values,
 * TLV parsing and amount formatting. The log wrappers print only when AFConstant.isDebug is set.
 */
package com.zenrebex.anf01.lib.util;

import android.util.Log;

import com.zenrebex.anf01.lib.model.TLVModel;

import java.math.BigDecimal;
import java.util.ArrayList;

/**
 * 字符、字节与TLV的处理工具
 */
public class AFCharUtils {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	public static void showLogD(String tag, String msg) {
		if (AFConstant.isDebug)
			Log.d(tag, msg);
	}

	public static void showLogE(String tag, String msg) {
		if (AFConstant.isDebug)
			Log.e(tag, msg);
	}

	public static void showLogW(String tag, String msg) {
		if (AFConstant.isDebug)
			Log.w(tag, msg);
	}

	public static void showLogI(String tag, String msg) {
		if (AFConstant.isDebug)
			Log.i(tag, msg);
	}

	public static void showLog(String tag, String msg) {
		showLogD(tag, msg);
	}

	/**
	 * 字节数组转为大写的十六进制字符串，null时返回空串
	 */
	public static String showResult16Str(byte[] b) {
		if (b == null)
			return "";
		StringBuilder sb = new StringBuilder(b.length * 2);
		for (byte v : b) {
			// Masking after the shift undoes sign extension, so byte 0xAB gives "AB" rather than a
			// negative index.
			sb.append(HEX[(v >> 4) & 0x0F]).append(HEX[v & 0x0F]);
		}
		return sb.toString();
	}

	public static char byte2char(byte b) {
		return (char) (b & 0xFF);
	}

	/**
	 * 十六进制字符串转为字节数组
	 */
	public static byte[] hexString2ByteArray(String hex) {
		// An odd-length string drops its last digit, and a non-hex pair throws
		// NumberFormatException. For example, "0A1B" gives bytes 0x0A, 0x1B.
		int l = hex.length() / 2;
		byte[] b = new byte[l];
		for (int i = 0; i < l; i++) {
			b[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return b;
	}

	/**
	 * 每个字节转为一个字符
	 */
	public static char[] ByteToCharArray(byte[] b) {
		char[] c = new char[b.length];
		for (int i = 0; i < b.length; i++) {
			c[i] = byte2char(b[i]);
		}
		return c;
	}

	/**
	 * 每个字符取低8位转为一个字节
	 */
	public static byte[] StringToByteArray(String s) {
		byte[] b = new byte[s.length()];
		for (int i = 0; i < b.length; i++) {
			b[i] = (byte) s.charAt(i);
		}
		return b;
	}

	/**
	 * 所有字节的异或值
	 */
	public static char encXORInt(byte[] b) {
		int x = 0;
		for (byte v : b) {
			x ^= v & 0xFF;
		}
		return (char) x;
	}

	/**
	 * 校验LRC：最后一个字符等于尾码之前所有字符的异或值
	 */
	public static boolean checkOutStr_XOR(String s) {
		if (s == null || s.length() < 2)
			return false;
		int x = 0;
		// Stops two characters before the end, leaving out the tail code and the check character
		// itself. For the characters 0x01 0x02 0x03 0x03, the XOR is 0x03 and the check passes.
		for (int i = 0; i < s.length() - 2; i++) {
			x ^= s.charAt(i) & 0xFF;
		}
		return x == (s.charAt(s.length() - 1) & 0xFF);
	}

	/**
	 * 解析TLV数据，数据不符合TLV格式时返回null
	 */
	public static ArrayList<TLVModel> praseTLVStr(byte[] b) {
		if (b == null)
			return null;
		ArrayList<TLVModel> list = new ArrayList<TLVModel>();
		int i = 0;
		while (i < b.length) {
			char tag = byte2char(b[i++]);
			char tag2 = 0;
			int tLen = 1;
			// A first tag byte whose low five bits are all set announces a second tag byte, so 9F
			// 02 06 gives tag 9F02 with length 6.
			if ((tag & 0x1F) == 0x1F) {
				if (i >= b.length)
					return null;
				tag2 = byte2char(b[i++]);
				tLen = 2;
			}
			if (i >= b.length)
				return null;
			int len = byte2char(b[i++]);
			// 0x81 and 0x82 mean the length follows in one or two big-endian bytes, so 82 01 00 is
			// 256. A length byte of 0x83 or above, or any field running past the array, makes the
			// whole parse return null.
			if (len == 0x81 || len == 0x82) {
				int n = len - 0x80;
				if (i + n > b.length)
					return null;
				len = 0;
				for (int k = 0; k < n; k++) {
					len = (len << 8) + byte2char(b[i++]);
				}
			} else if (len > 0x80) {
				return null;
			}
			if (i + len > b.length)
				return null;
			byte[] v = new byte[len];
			System.arraycopy(b, i, v, 0, len);
			i += len;
			list.add(new TLVModel(tLen, tag, tag2, len, showResult16Str(v)));
		}
		return list;
	}

	/**
	 * 金额(元)转为12位的分，如 "12.5" 为 "000000001250"
	 */
	public static String dealMoneyStr(String money) {
		// Digits past the cents are truncated, so "1.005" gives 100. Null or non-numeric input
		// throws.
		long cents = new BigDecimal(money.trim()).movePointRight(2).longValue();
		return String.format("%012d", cents);
	}
}
