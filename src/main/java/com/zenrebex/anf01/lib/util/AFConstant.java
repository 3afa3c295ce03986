/*
 * Holds the static settings and protocol values shared by the card-reader library. These include
 * mutable flags such as isWriterLog, which LogWriter.open checks, and key strings, one of which
 * getPinBlockNoPan uses. The rest are preference names, frame characters and command codes of the
 * kinds AFPackageOrder.getLRCSendOrder takes as parameters, trade result codes, handler message
 * codes and card status bytes. Fields that are not final are process-wide state: any caller can
 * change them, and every later reader sees the change.
 */
package com.zenrebex.anf01.lib.util;

public class AFConstant {

	public static boolean isDebug = true; // debug mode on or off
	/**
	 * Read by LogWriter.open: while this is false, open returns the shared instance without
	 * opening a file, so every print call does nothing.
	 */
	public static boolean isWriterLog = false;
	public static final String AUDIOSTATEPREFERENCES = "com.zenrebex.cswiperapi.audiopreferences"; // 存储status

	public static String MACKey = "12345678";
	/**
	 * Decoded from hex text through AFCharUtils into a String, the same way as PIN_ENCKey below;
	 * it is not final, so it can be replaced at run time.
	 */
	public static String REGION_55_ENCKey = new String(AFCharUtils
			.ByteToCharArray(AFCharUtils.hexString2ByteArray("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")));
	/**
	 * getPinBlockNoPan turns this String back into bytes with StringToByteArray and uses them as
	 * the DES3 key, so a replacement must be built through the same conversions for the key bytes
	 * to come out as intended.
	 */
	public static String PIN_ENCKey = new String(
			AFCharUtils.ByteToCharArray(AFCharUtils.hexString2ByteArray("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA")));
	public static String SYSPREFERENCE = "com.zenrebex.anf01";
	public static String SYSPREFERENCE_TIME = "signtime";
	public static String SYSPREFERENCE_60_2 = "region_60_2";

	public static final int TOTime = 30; // s
	public static final int PARTPAKAGELEN = 256; // byte

	// 1: START1 >> 起始符 字符;
	public static final char START_CHAR_1_4C = 'A';
	// 1: START2 >> 起始符 字符；命令包：‘F’ 回应包：‘K’
	public static final char START_CHAR_2_4B = 'F';

	// 1: IndicatingBit >> 指示位：‘/’、 ‘?’、 ‘O’
	// 2F：表示应用发送包（最后一包）,这一位必须将4F的应答补全。
	// 3F：表示应用在前面的基础上继续发送数据，设备不作应答补全，并等待应用发送数据。
	// 4F：表示在无应用发送情况下设备之间的补全作用。
	public static final char IndicatingBit_2F = '/';// 0x2F;
	public static final char IndicatingBit_3F = '?';// 0x3F;
	public static final char IndicatingBit_4F = 'O';// 0x4F;
	// 2：order >> 代表指令类型 1 参照 asii对照表
	public static final char OrderId_1_1A = 26;
	/**
	 * Each name ends in the hex form of its value: 26 is 0x1A, 28 is 0x1C, 241 is 0xF1 and 209 is
	 * 0xD1.
	 */
	public static final char OrderId_1_1C = 28;
	public static final char OrderId_1_1D = 29;
	public static final char OrderId_1_1E = 30;
	public static final char OrderId_1_F1 = 241;
	public static final char OrderId_1_D1 = 209;
	// 3: order >> 代表指令类型 2
	// 初始化指令
	public static final char OrderId_2_00 = 0;
	// ，通信协商指令
	public static final char OrderId_2_01 = 1;

	public static final char OrderId_2_02 = 2;

	public static final char OrderId_2_03 = 3;

	public static final char OrderId_2_04 = 4;

	public static final char OrderId_2_05 = 5;

	public static final char OrderId_2_06 = 6;

	public static final char OrderId_2_07 = 7;

	public static final char OrderId_2_08 = 8;

	public static final char OrderId_2_09 = 9;

	/**
	 * Written as decimal sums that land on the hex in the name: 10 + 6 = 16 = 0x10 and 12 + 6 = 18
	 * = 0x12; the plain decimal 10 or 12 would be a different command byte.
	 */
	public static final char OrderId_2_10 = 10 + 6;

	public static final char OrderId_2_12 = 12 + 6;

	/**
	 * Same scheme: 16 + 10 = 26 = 0x1A, 16 + 17 = 33 = 0x21 and 16 + 18 = 34 = 0x22, so
	 * OrderId_2_1A holds the same value as OrderId_1_1A.
	 */
	public static final char OrderId_2_1A = 16 + 10;
	public static final char OrderId_2_21 = 16 + 17;
	public static final char OrderId_2_22 = 16 + 18;

	/**
	 * 90 is 0x5A.
	 */
	public static final char OrderId_2_5A = 90;

	/**
	 * 尾码
	 */
	public static final char OrderEndTAG = 3;

	/**
	 * 第一位：接口:0系统接口（如读序列号、蓝牙改名、刷卡、IC卡等） 第二位 数据加密:0不加密、1截符加密 第三位：刷卡头:
	 * 长度为4位的16进制字符串
	 */
	public static final String TRADE_STATE_TAG = "0000";
	/**
	 * 成功
	 */
	public static final String TRADE_VALUE_SUCCESS = "0000";
	/**
	 * 交易异常
	 */
	public static final String TRADE_VALUE_EXCEPTION_ERROR = "0001";
	/**
	 * 超时
	 */
	public static final String TRADE_VALUE_EXCEPTION_OUTTIME = "0002";
	/**
	 * 卡片不兼容
	 */
	public static final String TRADE_VALUE_EXCEPTION_CARD = "0003";
	/**
	 * 未连接
	 */
	public static final String TRADE_VALUE_EXCEPTION_NOCONNECT = "0004";
	/**
	 * 设置IC刷卡头值
	 */
	public static final String TRADE_VALUE_EXCEPTION_SWIPER_IC = "0005";

	/* TAG MAC运算数据类型标记 */
	public static final char TAG_DEAL_MAC = 0x80;
	/**
	 * 0x80 and 0x40 occupy separate bits, so both marks can be set in one byte and tested on their
	 * own; they are also the two top bits that packagingTLV adds to TLV types and type2Element
	 * masks off.
	 */
	public static final char TAG_DEAL_PSW = 0x40;

	public static boolean PosIsNotInit = false; // Pos 是否初始化成功

	// Pos 初始化状态 会在主界面出现按钮Reset
	public static char PosInitStateFF = 0xff;// 未初始化
	public static char PosInitState00 = 0x00;// 一次通信协商
	public static char PosInitState01 = 0x01;// 二次通信协商

	public static int MESSAGE_SSC = 0;

	/*******************************************************************************************/
	/** Handler STATE **/

	public static final int STATE_CONNECT_SUCCESS = 1001;

	/**
	 * Handler codes run from 1001 to 1064 without gaps or repeats; 1001 to 1006 are single
	 * connection and traffic codes without a result partner, and a new code must take a value
	 * outside this range to stay distinct.
	 */
	public static final int STATE_CONNECT_FAIL = 1002;

	public static final int STATE_NO_CONNECTED = 1003;

	public static final int STATE_DISCONNECTED = 1004;

	public static final int STATE_SEND_ORDER = 1005;

	public static final int STATE_RECEIVE_MSG = 1006;

	/**
	 * From here to 1062, each request code is odd and its _RESULT partner is the next even value,
	 * so a new pair would take 1065 and 1066 to keep that pattern.
	 */
	public static final int STATE_ENC_DATA = 1007;

	public static final int STATE_ENC_RESULT = 1008;

	public static final int STATE_DEC_DATA = 1009;

	public static final int STATE_DEC_RESULT = 1010;

	public static final int STATE_GET_DEVICEINFO = 1011;

	public static final int STATE_GET_DEVICEINFO_RESULT = 1012;

	public static final int STATE_OPEN_DEVICE_ICORUP = 1013;

	public static final int STATE_OPEN_DEVICE_ICORUP_RESULT = 1014;

	public static final int STATE_OPEN_DEVICE_IC = 1015;

	public static final int STATE_OPEN_DEVICE_IC_RESULT = 1016;

	public static final int STATE_OPEN_DEVICE_UP = 1017;

	public static final int STATE_OPEN_DEVICE_UP_RESULT = 1018;

	public static final int STATE_GET_ICCARD_NUMBER = 1019;

	public static final int STATE_GET_ICCARD_NUMBER_RESULT = 1020;

	public static final int STATE_GET_UPCARD_NUMBER = 1021;

	public static final int STATE_GET_UPCARD_NUMBER_RESULT = 1022;

	public static final int STATE_CANCLE_OPER = 1023;

	public static final int STATE_CANCLE_OPER_RESULT = 1024;

	public static final int STATE_DEAL_PBOC_TRANSMIT = 1025;

	public static final int STATE_DEAL_PBOC_TRANSMIT_RESULT = 1026;

	public static final int STATE_DEAL_PBOC_TWO_TRANSMIT = 1027;

	public static final int STATE_DEAL_PBOC_TWO_TRANSMIT_RESULT = 1028;

	public static final int STATE_DELETE_INITDATA_TRANSMIT = 1029;

	public static final int STATE_DELETE_INITDATA_TRANSMIT_RESULT = 1030;

	public static final int STATE_ENC_PINBLOCK_TRANSMIT = 1031;

	public static final int STATE_ENC_PINBLOCK_TRANSMIT_RESULT = 1032;

	public static final int STATE_PBOC_END_TRANSMIT = 1033;

	public static final int STATE_PBOC_END_TRANSMIT_RESULT = 1034;

	public static final int STATE_GET_REVERSAL_TRANSMIT = 1035;

	public static final int STATE_GET_REVERSAL_TRANSMIT_RESULT = 1036;

	public static final int STATE_DEL_REVERSAL_TRANSMIT = 1037;

	public static final int STATE_DEL_REVERSAL_TRANSMIT_RESULT = 1038;

	public static final int STATE_SET_TAC_TRANSMIT = 1039;

	public static final int STATE_SET_TAC_TRANSMIT_RESULT = 1040;

	public static final int STATE_SET_TRADEINFO_TRANSMIT = 1041;

	public static final int STATE_SET_TRADEINFO_TRANSMIT_RESULT = 1042;

	public static final int STATE_GET_PIN_STATE_TRANSMIT = 1043;

	public static final int STATE_GET_PIN_STATE_TRANSMIT_RESULT = 1044;

	public static final int STATE_LOAD_MAINKEY_TRANSMIT = 1045;

	public static final int STATE_LOAD_MAINKEY_TRANSMIT_RESULT = 1046;

	public static final int STATE_LOAD_WORKKEY_TRANSMIT = 1047;

	public static final int STATE_LOAD_WORKKEY_TRANSMIT_RESULT = 1048;

	public static final int STATE_CALCMAC_TRANSMIT = 1049;

	public static final int STATE_CALCMAC_TRANSMIT_RESULT = 1050;

	public static final int STATE_VERIFYMAC_TRANSMIT = 1051;

	public static final int STATE_VERIFYMAC_TRANSMIT_RESULT = 1052;

	public static final int STATE_WRITE_USERINFO = 1053;

	public static final int STATE_WRITE_USERINFO_RESULT = 1054;

	public static final int STATE_READ_USERINFO = 1055;

	public static final int STATE_READ_USERINFO_RESULT = 1056;

	public static final int STATE_GET_IC_CARDNUM = 1057;

	public static final int STATE_GET_IC_CARDNUM_RESULT = 1058;

	public static final int STATE_WRITE_DEVICEINFO = 1059;

	public static final int STATE_WRITE_DEVICEINFO_RESULT = 1060;

	public static final int STATE_UPDATE_HARDWARE = 1061;

	public static final int STATE_UPDATE_HARDWARE_RESULT = 1062;

	/**
	 * The two scan codes end the list as a success/over pair rather than a request/result pair.
	 */
	public static final int STATE_SCAN_SUCCESS = 1063;

	public static final int STATE_SCAN_OVER = 1064;

	/**
	 * First status byte of a card response; together with APDU_SW2_00 it forms the ISO 7816
	 * success status 9000.
	 */
	public static final char APDU_SW1_90 = 0x90;// 正确
	/**
	 * The 0x6x bytes are written as ASCII letters whose codes equal the hex in the name: 'm' is
	 * 0x6D, 'n' is 0x6E and 'j' is 0x6A.
	 */
	public static final char APDU_SW1_6D = 'm';// 不支持的指令
	public static final char APDU_SW1_6E = 'n';// 不支持的类型
	public static final char APDU_SW1_6A = 'j';// 卡不兼容

	/**
	 * Same letter-for-hex form: 'i' is 0x69, 'e' is 0x65 and 'g' is 0x67, and below, 'b' is 0x62,
	 * 'c' is 0x63 and 'o' is 0x6F.
	 */
	public static final char APDU_SW1_69 = 'i';
	public static final char APDU_SW1_65 = 'e';
	public static final char APDU_SW1_67 = 'g';

	public static final char APDU_SW1_62 = 'b';
	public static final char APDU_SW1_63 = 'c';
	public static final char APDU_SW1_6F = 'o';

	/**
	 * These bytes and the SW2 codes below use hex literals, since values above 0x7F and 0x03 have
	 * no printable ASCII letter.
	 */
	public static final char APDU_SW1_93 = (char) 0x93; // 应用锁定
	public static final char APDU_SW1_94 = (char) 0x94; // 余额不足

	/**
	 * Second status byte, read together with an SW1 byte above; 0x00 completes the success word,
	 * while the 0x8x group and 0x03 give the failure reasons noted on each line.
	 */
	public static final char APDU_SW2_00 = 0x00;
	public static final char APDU_SW2_86 = (char) 0x86; // 无效密钥索引
	public static final char APDU_SW2_85 = (char) 0x85; // 没有找到密钥
	public static final char APDU_SW2_81 = (char) 0x81; // PIN输入超时
	public static final char APDU_SW2_83 = (char) 0x83; // 输入PIN方式无效
	public static final char APDU_SW2_82 = (char) 0x82; // PIN密文包无效
	public static final char APDU_SW2_87 = (char) 0x87; // 根据密钥算法加密的数据包无效
	public static final char APDU_SW2_03 = (char) 0x03; // 用户取消操作

	/**
	 * Each list is one string with a comma before every entry and after the last, so every model
	 * name sits between two commas.
	 */
	private static final String rValue0Str = ",GT-N7000,SCH-I699,GT-S5831i,HUAWEI G700-T00,HTC T329t,Lenovo K860i,ZTE N5,8720,Lenovo S898t,K-Touch U86,8150D,HTC 606w,GT-I9308,SCH-N719,SM-N9008V,";
	private static final String rValue1Str = ",HUAWEI D2-2010,ZTE U950,HUAWEI A199,HUAWEI P6-U06,";

	private static final String playNeedStop = ",ZTE N881E,CoolPad8020+,HUAWEI D2-2010,";

}
