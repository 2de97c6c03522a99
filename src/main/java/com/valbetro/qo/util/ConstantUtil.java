// SKELETON: fill in
package com.valbetro.qo.util;

public class ConstantUtil {
	public static void reload() throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
