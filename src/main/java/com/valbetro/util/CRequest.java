/*
 * Insertion-ordered parameter map for an outgoing request. getParameters hands out the live map,
 * so changes made through it show in later reads, and toString prints {name=value, ...}.
 */
package com.valbetro.util;

import java.util.LinkedHashMap;

/**
 * 发给其它服务器（或本机服务线程）的请求参数
 */
public class CRequest {
	LinkedHashMap parameters = new LinkedHashMap();

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}

	public LinkedHashMap getParameters() {
		return parameters;
	}

	public String toString() {
		return parameters.toString();
	}
}
