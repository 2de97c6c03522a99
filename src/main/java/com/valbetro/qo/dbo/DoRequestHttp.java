/*
 * Wraps an HTTP request as a write request. Values set in code win, then string request
 * attributes, then form parameters. The constructor drops the do_id entry, so do_id is also looked
 * up on the request.
 */
package com.valbetro.qo.dbo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 取 HTTP 请求的写库请求：代码设置的值、请求属性优先于表单值
 */
public class DoRequestHttp extends DoRequestLocal {
	HttpServletRequest req;

	public DoRequestHttp(HttpServletRequest req, HttpServletResponse res) {
		super(null);
		parameters.remove("do_id");
		this.req = req;
	}

	public String getParameter(String name) {
		String v = super.getParameter(name);
		return v != null ? v : fromRequest(req, name);
	}

	/** 请求属性（代码设置的值）优先于表单值 */
	public static String fromRequest(HttpServletRequest req, String name) {
		// Attributes that are not Strings are ignored, and lookup falls through to the form.
		Object o = req.getAttribute(name);
		if (o instanceof String)
			return (String) o;
		return req.getParameter(name);
	}

	public String[] getParameterValues(String name) {
		// Returns one value when code or an attribute supplied it; otherwise it returns all form
		// values, which is how a multi-valued indexId reaches deletes.
		if (super.getParameter(name) != null || req.getAttribute(name) instanceof String)
			return new String[] { getParameter(name) };
		return req.getParameterValues(name);
	}
}
