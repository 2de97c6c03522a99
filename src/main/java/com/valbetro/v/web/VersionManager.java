// SKELETON: fill in
package com.valbetro.v.web;

public class VersionManager {
	public static boolean isas() {
		throw new UnsupportedOperationException("TODO");
	}

	public static boolean isD() {
		throw new UnsupportedOperationException("TODO");
	}

	public static boolean isLOffice() {
		throw new UnsupportedOperationException("TODO");
	}

	public static boolean isLBox() {
		throw new UnsupportedOperationException("TODO");
	}

	public static boolean isE() {
		throw new UnsupportedOperationException("TODO");
	}

	public static boolean val(String feature) {
		throw new UnsupportedOperationException("TODO");
	}
}
