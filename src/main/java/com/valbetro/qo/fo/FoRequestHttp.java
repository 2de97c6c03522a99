/*
 * File request built from an HTTP request. Its fo_id comes from the request attribute fo_id, and a
 * missing attribute passes null as the id. Other lookups go from values set in code to string
 * attributes and then form parameters, using DoRequestHttp.fromRequest.
 */
package com.valbetro.qo.fo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 取 HTTP 请求的文件请求：文件号为请求属性 fo_id；代码设置的值优先于请求属性、表单值
 */
public class FoRequestHttp extends FoRequestLocal {
	HttpServletRequest req;
	HttpServletResponse res;

	public FoRequestHttp(HttpServletRequest req, HttpServletResponse res) {
		super((String) req.getAttribute("fo_id"));
		this.req = req;
		this.res = res;
	}

	public String getParameter(String name) {
		String v = super.getParameter(name);
		return v != null ? v : com.valbetro.qo.dbo.DoRequestHttp.fromRequest(req, name);
	}
}
