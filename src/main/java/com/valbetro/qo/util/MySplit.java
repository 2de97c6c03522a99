/*
 * Two splitters that keep empty items but differ on empty input: splitComma returns no items for
 * null or "", while splitBasicNull returns one empty item for "".
 */
package com.valbetro.qo.util;

import java.util.ArrayList;

/**
 * 字符串拆分
 */
public class MySplit {

	/** 按逗号拆分；空串为空数组 */
	public static String[] splitComma(String s) {
		if (s == null || s.length() == 0)
			return new String[0];
		// Limit -1 keeps trailing empty items: "a,,b," gives a, empty, b, empty.
		return s.split(",", -1);
	}

	/** 按分隔符拆分，保留空项 */
	public static String[] splitBasicNull(String s, char sep) {
		ArrayList al = new ArrayList();
		int start = 0;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == sep) {
				al.add(s.substring(start, i));
				start = i + 1;
			}
		// The text after the last separator is always added, so the result has one more item than
		// there are separators.
		al.add(s.substring(start));
		return (String[]) al.toArray(new String[0]);
	}
}
