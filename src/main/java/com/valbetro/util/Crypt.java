/*
 * Computes an HMAC-SHA256 of text under a caller-given key and renders the digest as uppercase
 * hex; both encrypt methods share one implementation and differ only in argument order.
 */
package com.valbetro.util;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 加密：以密钥对文本做 HmacSHA256，结果为大写十六进制串（口令、帐号校验码）
 */
public class Crypt {
	static final String KEY = "vcc-crypt-1";

	/** 程序中的密钥，加密与校验两端一致 */
	public static String getKey() {
		return KEY;
	}

	public static String encrypt(String key, String text) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(key.getBytes("UTF-8"), "HmacSHA256"));
			// A null text is hashed as the empty string, and the 32-byte digest becomes 64 hex
			// characters. Any failure, such as a null key, is rethrown unchecked.
			byte[] b = mac.doFinal((text == null ? "" : text).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < b.length; i++)
				sb.append(String.format("%02X", b[i] & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** 参数次序为（文本，密钥） */
	public static String encrypt_2(String text, String key) {
		return encrypt(key, text);
	}
}
