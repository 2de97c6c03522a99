/*
 * In-memory FoRequestI: the fo id is fixed at construction, and getParameter returns only what
 * setParameter stored, or null. The servlet configuration is only held.
 */
package com.valbetro.qo.fo;

import java.util.HashMap;

import javax.servlet.ServletConfig;

public class FoRequestLocal implements FoRequestI {
	String foId;
	ServletConfig servletConfig;
	HashMap parameters = new HashMap();

	public FoRequestLocal(String foId) {
		this.foId = foId;
	}

	public String getFoId() {
		return foId;
	}

	public void setServletConfig(ServletConfig servletConfig) {
		this.servletConfig = servletConfig;
	}

	public String getParameter(String name) {
		return (String) parameters.get(name);
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}
}
