/*
 * Two byte helpers: lower-case hex encoding, and DES encryption in CBC mode with PKCS5 padding.
 */
package com.baidu.mobads.appoffers.remote;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

final class CipherUtil {

	/**
	 * Each byte is masked to 0..255 so that a negative byte still prints as two digits; for
	 * example, -1 becomes ff.
	 */
	static String toHex(byte[] bytes) {
		StringBuilder sb = new StringBuilder();
		for (byte b : bytes)
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	/**
	 * DES/CBC/PKCS5Padding with the key's first 8 bytes and an 8-byte iv
	 */
	static byte[] encrypt(byte[] data, String key, byte[] iv) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
		// DESKeySpec uses the first 8 bytes of the key in the default charset and throws if there
		// are fewer. The padding always adds 1 to 8 bytes, so 8 bytes in gives 16 out.
		cipher.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes())),
				new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
