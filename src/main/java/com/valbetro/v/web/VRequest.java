/*
 * Wraps one servlet call for business classes. It carries the HTTP request and response, the
 * servlet config, and a per-request map of framework objects. VServlet stores the transaction
 * connection under "_connection_" and the configuration under "qc".
 */
package com.valbetro.v.web;

import java.util.HashMap;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 一次业务请求：HTTP 请求、应答和框架数据（_connection_、qc）
 */
public class VRequest {
	public HttpServletRequest req;
	public HttpServletResponse res;
	public ServletConfig servletConfig;
	/**
	 * Holds per-request objects, not form values. It lives only as long as this VRequest.
	 */
	HashMap data = new HashMap();

	public VRequest(HttpServletRequest req, HttpServletResponse res, ServletConfig servletConfig) {
		this.req = req;
		this.res = res;
		this.servletConfig = servletConfig;
	}

	/** 代码设置的值（请求属性）优先于表单值 */
	public String getParameter(String name) {
		// Only a String attribute overrides the form value. An attribute of any other type falls
		// through to req.getParameter.
		Object o = req.getAttribute(name);
		if (o instanceof String)
			return (String) o;
		return req.getParameter(name);
	}

	public void setParameter(String name, String value) {
		// Stored as a request attribute, so a later getParameter with the same name returns this
		// value instead of the submitted one.
		req.setAttribute(name, value);
	}

	public Object getData(String name) {
		return data.get(name);
	}

	public void setData(String name, Object value) {
		data.put(name, value);
	}

	public HttpServletRequest getReq() {
		return req;
	}

	public HttpServletResponse getRes() {
		return res;
	}
}
