/*
 * Row map whose get returns each value's toString, so rows holding non-string objects still read
 * as strings. get2 and getDouble add defaults for missing or blank values.
 */
package com.valbetro.qo.util;

import java.util.HashMap;

/**
 * 一行数据：字段名 -> 字符串值
 */
public class MyHashMap extends HashMap {

	public String get(Object key) {
		Object o = super.get(key);
		return o == null ? null : o.toString();
	}

	/** 取值，无值时为空串 */
	public String get2(String key) {
		String s = get(key);
		return s == null ? "" : s;
	}

	public double getDouble(String key, double def) {
		String s = get(key);
		// Null, blank or unparsable text returns def, and spaces are trimmed first, so " 3.5 "
		// gives 3.5 and "abc" gives def.
		if (s == null || s.trim().length() == 0)
			return def;
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
