// SKELETON: fill in
package com.valbetro.v.common;

public class PhoneManager {
	public static String getPhoneByArea(String idArea) {
		throw new UnsupportedOperationException("TODO");
	}

	public static String getPhoneByoper(String idOper) {
		throw new UnsupportedOperationException("TODO");
	}

	public static String getEmailByArea(String idArea) {
		throw new UnsupportedOperationException("TODO");
	}

	public static String getEmailByoper(String idOper) {
		throw new UnsupportedOperationException("TODO");
	}

	public static String getAreaByOper(String idOper) {
		throw new UnsupportedOperationException("TODO");
	}

	public static void Reload() throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
