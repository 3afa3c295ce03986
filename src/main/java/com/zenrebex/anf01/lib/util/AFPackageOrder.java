/*
 * Builds the byte frames sent to the device and the TLV and PIN-block strings carried inside them.
 * getLRCSendOrder frames a payload in this order: start chars, a BCD length, indicator, two order
 * ids, sequence char, payload, tail char and a check value computed over the length through the
 * payload. packagingTLV and type2Element convert between element numbers and one-char types whose
 * top two bits carry flags; element2Type is the private lookup between them. The getPinBlock
 * variants build 8-byte PIN blocks, either plain, mixed with part of the card number, or
 * 3DES-encrypted under AFConstant.PIN_ENCKey. getRandom returns 16 random bytes drawn from
 * SecureRandom.
 */
package com.zenrebex.anf01.lib.util;

import java.security.SecureRandom;
import java.util.Random;

public class AFPackageOrder {

	private static final String TAG = "AFPackageOrder";

	/**
	 * 2 起始符 char <BR>
	 * 2 长度 char <BR>
	 * 1 指示位 char <BR>
	 * 2 指令号 char <BR>
	 * 1 流水号 char<BR>
	 * 0-N 发送数据 byte[] <BR>
	 * 1 尾码 char <BR>
	 * 1 异或校验码 char <BR>
	 */
	public static byte[] getLRCSendOrder(char start_bit_1, char start_bit_2, char indicating_bit, char orderId_1,
			char orderId_2, char ssc, byte[] apduByte, char etx) {
		byte[] retBytes = null;

		String rs = "";
		// 获得要发送字节的长度
		int order_leng = 0;
		// A null payload counts as zero bytes, giving a frame with only the header, tail and check
		// value.
		if (apduByte != null) {
			order_leng = apduByte.length;
		}

		// 长度包括整个信息，不管是在发送方还是在接收方
		order_leng += 4;

		// The 4 added above covers the indicator, both order ids and the sequence char. The total
		// is written as decimal digits, left-padded to four and then read as hex, so each digit
		// becomes a BCD nibble: a 10-byte payload gives 14, then "0014", then bytes 0x00 0x14
		// rather than 0x00 0x0E. Four digits hold totals up to 9999, meaning payloads up to 9995
		// bytes.
		String ol = order_leng + "";
		int sol = ol.length();
		for (int i = sol; i < 4; i++) {
			ol = "0" + ol;
		}

		// tol[0] is the high and tol[1] the low byte of the BCD length.
		char[] tol = AFCharUtils.ByteToCharArray(AFCharUtils.hexString2ByteArray(ol));
		char ol1 = tol[0];
		char ol2 = tol[1];

		// 异或校验位
		rs = ol1 + "" + ol2 + "" + indicating_bit + "" + orderId_1 + "" + orderId_2 + "" + ssc;

		// tb1, the header from the length through the sequence char, goes into both the check
		// input and the frame, so both carry identical bytes.
		byte[] tb1 = AFCharUtils.StringToByteArray(rs);
		int tl1 = tb1.length;
		int tl2 = 0;
		if (apduByte != null) {
			tl2 = apduByte.length;
		}

		/******** 校验数据组成 *********/
		byte[] tbXor = new byte[tl1 + tl2];

		// The check input is the header plus the payload; start chars and tail are left out, so a
		// receiver must XOR the same span to verify the frame.
		System.arraycopy(tb1, 0, tbXor, 0, tl1); // 联合自己
		if (apduByte != null) {
			System.arraycopy(apduByte, 0, tbXor, tl1, tl2); // 联合数据
		}
		/******** 校验数据组成:END *********/

		char cLrc = AFCharUtils.encXORInt(tbXor); // 异或校验位

		AFCharUtils.showLog(TAG, "cLrc::" + cLrc + ">>>(int) cLrc::" + (int) cLrc);

		// The start chars lead the frame but are built only after the check is computed, because
		// they are not part of it.
		String rss = start_bit_1 + "" + start_bit_2; // 起始符
		byte[] tb0 = AFCharUtils.StringToByteArray(rss);
		int tl0 = tb0.length;

		// etx goes just before the check value in the last two positions and is not covered by the
		// check.
		rss = etx + "" + cLrc; // 尾码

		byte[] tb3 = AFCharUtils.StringToByteArray(rss);
		int tl3 = tb3.length;
		// Final layout is start chars, header, payload, tail and check; with one byte per char, a
		// 10-byte payload gives 2 + 6 + 10 + 2 = 20 bytes.
		retBytes = new byte[tl0 + tl1 + tl2 + tl3];
		System.arraycopy(tb0, 0, retBytes, 0, tl0);
		System.arraycopy(tb1, 0, retBytes, tl0, tl1);
		if (apduByte != null) {
			System.arraycopy(apduByte, 0, retBytes, tl0 + tl1, tl2);
		}
		System.arraycopy(tb3, 0, retBytes, tl0 + tl1 + tl2, tl3);

		return retBytes;
	}

	/**
	 * 将元素 Element 转换为指定格式字符串 TLV
	 * 
	 * @param element
	 * @param nValue
	 * @return
	 */
	public static String packagingTLV(int element, String nValue) {
		// Unknown elements map to 0xFF00 and produce an empty string instead of a TLV.
		char nType = element2Type(element);
		if (nType == 0xFF00) {
			return "";
		}

		// Adds the flag bits to the six-bit type: 0x80, 0x40, or both as 0xC0; element 0x04 gives
		// 0x01 + 0x80 = 0x81. Element 255 has no case and keeps type 0x19 without flags.
		switch (element) {
		case 0x04:
			nType += 0x80;// 卡号
			break;

		case 0x05:
			nType += 0xC0;// PBOC35（添加IC卡数据共多少信息域）
			break;

		case 0x08:
			nType += 0xC0;// Tag 9F26 Application Cryptogram
			break;

		case 0x09:
			nType += 0xC0;// Tag 9F10 Issuer Application Data
			break;

		case 0x0A:
			nType += 0x80;// AAA 系统中心预留接口
			break;

		case 0x0B:
			nType += 0xC0;// Tag 9F37 Unpredictable Number
			break;

		case 0x0C:
			nType += 0xC0;// Tag 9F39 应用交易计数器(ATC)
			break;

		case 0x0D:
			nType += 0xC0;// Tag 9F36 Application Transaction Counter (ATC)
							// 终端交易序列号 Tag 9F36 Application
			break;

		case 0x0E:
			nType += 0xC0;// Tag 9F33 终端功能
			break;

		case 0x0F:
			nType += 0xC0;// Tag 9F1E 接口设备（IFD）序列号
			break;

		case 0x10:
			nType += 0xC0;// 流水号
			break;

		case 0x11:
			nType += 0x40;// 交易结果
			break;

		case 0x13:
			nType += 0x80;//
			break;

		case 0x14:
			nType += 0x80;// Track2 数据
			break;

		case 0x18:
			nType += 0x80;// PIN密文
			break;

		case 0x19:
			nType += 0xC0;// 终端发送的交易金额
			break;

		case 0x1A:
			nType += 0xC0;// 交易参考号码
			break;

		case 0x1C:
			nType += 0x80;//
			break;

		case 0x21:
			nType += 0xC0;//
			break;

		case 0x22:
			nType += 0xC0;//
			break;

		case 0x27:
			nType += 0x80;//
			break;

		case 0xFB:
			nType += 0x80;//
			break;

		case 0xFC:
			nType += 0x80;//
			break;

		default:
			break;
		}

		// The length is the value's char count stored in a single char, so "1234" under element
		// 0x04 becomes the chars 0x81, 0x04 and then "1234".
		int nLength = nValue.length();

		String str = nType + "" + ((char) nLength) + nValue;
		return str;
	}

	/**
	 * Types run from 0x01 to 0x19, skipping 0x15, so they fit the low six bits that type2Element
	 * keeps; the sentinel 0xFF00 lies outside that range.
	 */
	private static char element2Type(int element) {
		switch (element) {
		case 4:
			return 0x01;
		case 5:
			return 0x02;
		case 8:
			return 0x03;
		case 9:
			return 0x04;
		case 10:
			return 0x05;
		case 11:
			return 0x06;
		case 12:
			return 0x07;
		case 13:
			return 0x08;
		case 14:
			return 0x09;
		case 15:
			return 0x0A;
		case 16:
			return 0x0B;
		case 17:
			return 0x0C;
		case 19:
			return 0x0D;
		case 20:
			return 0x0E;
		case 24:
			return 0x0F;
		case 25:
			return 0x10;
		case 26:
			return 0x11;
		case 28:
			return 0x12;
		case 33:
			return 0x13;
		case 34:
			return 0x14;
		case 39:
			return 0x16;
		case 251:
			return 0x17;
		case 252:
			return 0x18;
		case 255:
			return 0x19;
		default:
			return 0xff00;
		}
	}

	/**
	 * 将TLV类型转换为ELEMENT
	 * 
	 * @param retType
	 * @return
	 */
	public static int type2Element(char retType) {
		// Flags are ignored here, so 0x81 and 0xC1 both map back to element 4.
		retType = (char) (retType & 0x3F); // 去掉前面的二位，保留后6位；

		switch (retType) {
		case 0x01:
			return 4;// 卡号
		case 0x02:
			return 5;// PBOC35（添加IC卡数据共多少信息域）
		case 0x03:
			return 8;// Tag 9F26 Application Cryptogram
		case 0x04:
			return 9;// Tag 9F10 Issuer Application Data
		case 0x05:
			return 10;// AAA 系统中心预留接口
		case 0x06:
			return 11;// Tag 9F37 Unpredictable Number
		case 0x07:
			return 12;// Tag 9F39 应用交易计数器(ATC)
		case 0x08:
			return 13;// Tag 9F36 Application Transaction Counter (ATC) 终端交易序列号
						// Tag 9F36 Application
		case 0x09:
			return 14;// Tag 9F33 终端功能
		case 0x0A:
			return 15;// Tag 9F1E 接口设备（IFD）序列号
		case 0x0B:
			return 16;// 流水号
		case 0x0C:
			return 17;// 交易结果
		case 0x0D:
			return 19;//
		case 0x0E:
			return 20;// Track2 数据
		case 0x0F:
			return 24;// PIN密文
		case 0x10:
			return 25;// 终端发送的交易金额
		case 0x11:
			return 26;// 交易参考号码
		case 0x12:
			return 28;//
		case 0x13:
			return 33;//
		case 0x14:
			return 34;//
		case 0x15:
			return 36;//
		case 0x16:
			return 39;//
		case 0x17:
			// 28 + 223 = 251, 28 + 224 = 252 and 28 + 227 = 255, the elements that element2Type
			// maps to 0x17, 0x18 and 0x19.
			return 28 + 223;//
		case 0x18:
			return 28 + 224;//
		case 0x19:
			return 28 + 227;//
		}

		// Unmatched types return 0, which packagingTLV does not accept as an element.
		return 0;
	}

	/**
	 * Byte 0 is set to 6, the first six PIN characters are parsed as three hex pairs into bytes 1
	 * to 3, and the rest stays 0xFF: "123456" gives 06 12 34 56 FF FF FF FF. A PIN shorter than
	 * six characters makes substring throw, non-hex characters make Integer.valueOf throw
	 * NumberFormatException, and characters past the sixth are ignored.
	 */
	public static String getPinBlock(String pin) {

		char[] pinCh = { 0x06, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF };

		for (int i = 0; i < 6; i += 2) {
			String s1 = pin.substring(i, i + 2);
			int i1 = Integer.valueOf(s1, 16);
			pinCh[i / 2 + 1] = (char) i1;
		}

		byte[] iOA = new byte[8];
		for (int i = 0; i < 8; i++) {
			iOA[i] = (byte) (pinCh[i] & 0XFF);
		}

		return new String(AFCharUtils.ByteToCharArray(iOA));
	}

	/**
	 * 获得PINBLOCK
	 * 
	 * @param pin
	 *            密码
	 * @param pan
	 *            有效主账号
	 * @param type
	 *            1 不与主账号异或，其他值与主账号异或
	 * @return
	 */
	public static String getPinBlock(String pin, String pan, int type) {
		/** type != 1 需要处理 */
		// 处理方法：与主账号的最右13位去掉校验位，共计12位的主账号，最前面补4个0，得到16位数据。与PIN相异或
		/** type == 1 不需处理 */
		int panLen = pan.length();
		// A PAN under 13 digits returns this text instead of a block, so callers must check for
		// it; the check runs before the type test, so it applies to type 1 as well.
		if (panLen < 13) {
			return "CardNumber Length Error";
		}

		int start = panLen - 13;
		// Example: PAN 1234567890123456 gives start 3 and panSub 456789012345, filling panCh as 00
		// 00 45 67 89 01 23 45, where bytes 0 and 1 keep their default 0.
		String panSub = pan.substring(start, panLen - 1);

		char[] panCh = new char[8];
		for (int i = 0; i < 12; i += 2) {
			String s1 = panSub.substring(i, i + 2);
			int i1 = Integer.valueOf(s1, 16);
			panCh[i / 2 + 2] = (char) i1;
		}

		char[] pinCh = { 0x06, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF };

		for (int i = 0; i < 6; i += 2) {
			String s1 = pin.substring(i, i + 2);
			int i1 = Integer.valueOf(s1, 16);
			pinCh[i / 2 + 1] = (char) i1;
		}

		// Type 1 returns the PIN block built above without mixing in the PAN.
		if (type == 0x01) {
			return new String(pinCh);
		}

		// Continuing the example with PIN 123456: 06 12 34 56 FF FF FF FF XOR 00 00 45 67 89 01 23
		// 45 gives 06 12 71 31 76 FE DC BA.
		byte[] iOA = new byte[8];
		for (int i = 0; i < 8; i++) {
			iOA[i] = (byte) (pinCh[i] ^ panCh[i]);
		}

		return new String(AFCharUtils.ByteToCharArray(iOA));
	}

	// 不需要Pan的算方式，有些银行需要
	public static String getPinBlockNoPan(String pin) {
		// Pads with F up to 14 characters, so "123456" becomes 123456FFFFFFFF; a PIN of 14 or more
		// characters gets no padding.
		int pinLen = pin.length();
		for (int i = 0; i < 14 - pinLen; i++) {
			pin += "F";
		}
		// The PIN length, stored as a single char, is rendered as hex text and put in front; with
		// a two-digit prefix the text reaches 16 hex digits, the 8 bytes of one DES block.
		String pinLenHex = AFCharUtils.showResult16Str(AFCharUtils.StringToByteArray((char) pinLen + ""));

		pin = pinLenHex + pin;

		byte[] iOA = AFCharUtils.hexString2ByteArray(pin);

		// Unlike getPinBlock, the encrypted block is returned as hex text rather than raw chars.
		byte[] encbs = DES3Utils.encryptMode(AFCharUtils.StringToByteArray(AFConstant.PIN_ENCKey), iOA);

		AFCharUtils.showLogD(TAG, "PinBlock_Enc::" + AFCharUtils.showResult16Str(encbs));

		return AFCharUtils.showResult16Str(encbs);
	}

	public static String getRandom() {
		StringBuffer sbf = new StringBuffer();
		String[] tss = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F", };

		int rt = 0;
		Random ran = new SecureRandom();
		// nextInt(16) picks an index from 0 to 15 into tss; the 32 hex digits decode to 16 bytes,
		// which pass through the same byte-to-char conversion as the key fields in AFConstant.
		for (int i = 0; i < 32; i++) {
			rt = ran.nextInt(16);
			sbf.append(tss[rt]);
		}
		return new String(AFCharUtils.ByteToCharArray(AFCharUtils.hexString2ByteArray(sbf.toString())));
	}
}
