// SKELETON: fill in
package com.valbetro.v.web;

public class ProductVersion {
	public static String getProductName() {
		throw new UnsupportedOperationException("TODO");
	}

	public static String getProductVersion() {
		throw new UnsupportedOperationException("TODO");
	}

	public static String getProductMarketVersion() {
		throw new UnsupportedOperationException("TODO");
	}

	public static String getLastNumber() {
		throw new UnsupportedOperationException("TODO");
	}

	public static String getAllSn3() {
		throw new UnsupportedOperationException("TODO");
	}

	public static String getCardIds() {
		throw new UnsupportedOperationException("TODO");
	}

	public static String getIdMeb() {
		throw new UnsupportedOperationException("TODO");
	}

	public static String getFirstCardId() {
		throw new UnsupportedOperationException("TODO");
	}
}
