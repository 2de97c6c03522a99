// SKELETON: fill in
package com.valbetro.qo.util;

public class CodeName {
	public CodeName(String code, String name) {
	}

	public String getCode() {
		throw new UnsupportedOperationException("TODO");
	}

	public String getName() {
		throw new UnsupportedOperationException("TODO");
	}
}
