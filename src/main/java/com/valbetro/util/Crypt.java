// SKELETON: fill in
package com.valbetro.util;

public class Crypt {
	public static String getKey() {
		throw new UnsupportedOperationException("TODO");
	}

	public static String encrypt_2(String text, String key) {
		throw new UnsupportedOperationException("TODO");
	}

	public static String encrypt(String key, String text) {
		throw new UnsupportedOperationException("TODO");
	}
}
