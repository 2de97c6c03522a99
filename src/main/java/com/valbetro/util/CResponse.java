/*
 * Reply wrapper that parses rcode and reads msg from the raw map when built; only code in
 * com.valbetro.util can construct one.
 */
package com.valbetro.util;

import java.util.HashMap;

/**
 * 其它服务器的应答：返回码、消息和应答数据（原文在 xml 项）
 */
public class CResponse {
	int rcode;
	String msg;
	HashMap parameters;

	CResponse(HashMap parameters) {
		this.parameters = parameters;
		// rcode is trimmed and parsed. A missing entry throws NullPointerException and non-numeric
		// text throws NumberFormatException, so no object is made.
		this.rcode = Integer.parseInt(((String) parameters.get("rcode")).trim());
		this.msg = (String) parameters.get("msg");
	}

	public int getRCode() {
		return rcode;
	}

	public String getmsg() {
		return msg;
	}

	public Object getParameter(String name) {
		return parameters.get(name);
	}
}
