// SKELETON: fill in
package com.valbetro.qo.fo;

import javax.servlet.ServletConfig;

public class FoRequestLocal implements FoRequestI {
	public FoRequestLocal(String foId) {
	}

	public void setServletConfig(ServletConfig servletConfig) {
		throw new UnsupportedOperationException("TODO");
	}

	public void setParameter(String name, String value) {
		throw new UnsupportedOperationException("TODO");
	}
}
