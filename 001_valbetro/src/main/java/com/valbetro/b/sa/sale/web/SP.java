// SKELETON: fill in
package com.valbetro.b.sa.sale.web;

public class SP {
	public SP() {
	}

	public static String getStringConfig(String key, String defaultValue) {
		throw new UnsupportedOperationException("TODO");
	}

	public static String getStringConfig(String key) {
		throw new UnsupportedOperationException("TODO");
	}

	public static boolean getBoolConfig(String key) {
		throw new UnsupportedOperationException("TODO");
	}
}
