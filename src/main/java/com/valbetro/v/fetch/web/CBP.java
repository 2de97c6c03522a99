// SKELETON: fill in
package com.valbetro.v.fetch.web;

public class CBP {
	public static String v2url;

	public static boolean isCallbackBlackPhone(String phone) {
		throw new UnsupportedOperationException("TODO");
	}
}
