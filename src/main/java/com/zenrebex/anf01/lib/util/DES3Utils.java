/*
 * Encrypts data with triple DES in ECB mode without padding, printing any failure and returning
 * null, for example when the data is not a multiple of 8 bytes.
 */
package com.zenrebex.anf01.lib.util;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 3DES 加密 (ECB, 不填充)
 */
public class DES3Utils {

	/**
	 * @param key
	 *            16字节(双倍长)或24字节密钥
	 * @param data
	 *            8字节整数倍的数据
	 * @return 密文，失败时返回null
	 */
	public static byte[] encryptMode(byte[] key, byte[] data) {
		try {
			byte[] k = new byte[24];
			System.arraycopy(key, 0, k, 0, 16);
			// A 16-byte key K1K2 becomes K1K2K1 here.
			System.arraycopy(key, key.length == 24 ? 16 : 0, k, 16, 8);
			Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, "DESede"));
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
