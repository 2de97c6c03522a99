// SKELETON: fill in
package com.valbetro.util;

public class SPrint {
	public static int print(String doc, String tif) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
