// SKELETON: fill in
package com.valbetro.v.common;

public class ShortPhoneManager {
	public static void Reload() throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
