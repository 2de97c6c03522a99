/*
 * Immutable code-and-name pair: both strings are set once by the constructor and only read
 * afterwards.
 */
package com.valbetro.qo.util;

/**
 * 代码与名称（如通道号与电压）
 */
public class CodeName {
	String code;
	String name;

	public CodeName(String code, String name) {
		this.code = code;
		this.name = name;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}
}
