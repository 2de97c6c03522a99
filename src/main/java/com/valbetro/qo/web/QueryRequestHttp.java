/*
 * Adds the HTTP request as a fallback source of parameters to the in-memory query request.
 */
package com.valbetro.qo.web;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 取 HTTP 请求的查询：查询号为请求属性 query_id，参数为请求参数
 */
public class QueryRequestHttp extends QueryRequestLocal {
	HttpServletRequest req;

	public QueryRequestHttp(HttpServletRequest req, HttpServletResponse res) {
		super((String) req.getAttribute("query_id"));
		this.req = req;
	}

	public String getParameter(String name) {
		String v = super.getParameter(name);
		// Values set with setParameter, such as the paging outputs QueryService writes, take
		// precedence over HTTP parameters with the same name.
		return v != null ? v : req.getParameter(name);
	}
}
