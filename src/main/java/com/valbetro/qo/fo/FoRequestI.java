// SKELETON: fill in
package com.valbetro.qo.fo;

import javax.servlet.ServletConfig;

public interface FoRequestI {
	public void setServletConfig(ServletConfig servletConfig);

	public void setParameter(String name, String value);
}
