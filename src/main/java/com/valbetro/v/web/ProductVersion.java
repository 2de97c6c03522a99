/*
 * Every accessor returns a constant, so callers get the same values on every call and need no
 * setup.
 */
package com.valbetro.v.web;

/**
 * 产品名称、版本与授权资料（会员号、语音卡号、序列号）；本机没有授权，授权资料为空
 */
public class ProductVersion {
	public static String getProductName() {
		return "VCC";
	}

	public static String getProductVersion() {
		return "520";
	}

	public static String getProductMarketVersion() {
		return "5.2";
	}

	public static String getLastNumber() {
		return "";
	}

	/** 序列号，多个时以逗号分隔 */
	public static String getAllSn3() {
		return "";
	}

	public static String getCardIds() {
		return "";
	}

	public static String getIdMeb() {
		return "";
	}

	public static String getFirstCardId() {
		return "";
	}
}
