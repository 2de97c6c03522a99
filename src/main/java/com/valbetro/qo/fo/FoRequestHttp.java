// SKELETON: fill in
package com.valbetro.qo.fo;

import javax.servlet.ServletConfig;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FoRequestHttp implements FoRequestI {
	public FoRequestHttp(HttpServletRequest req, HttpServletResponse res) {
	}

	public void setServletConfig(ServletConfig servletConfig) {
		throw new UnsupportedOperationException("TODO");
	}

	public void setParameter(String name, String value) {
		throw new UnsupportedOperationException("TODO");
	}
}
