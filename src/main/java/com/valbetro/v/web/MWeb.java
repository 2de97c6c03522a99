// SKELETON: fill in
package com.valbetro.v.web;

import com.valbetro.qo.util.MyHashMap;

public class MWeb {
	public static String getLocation(String areaCode, String phone) {
		throw new UnsupportedOperationException("TODO");
	}

	public static MyHashMap getLocInfo(String location) {
		throw new UnsupportedOperationException("TODO");
	}
}
