/*
 * Contract for a file-operation request: the fo definition id, string parameters and the servlet
 * configuration.
 */
package com.valbetro.qo.fo;

import javax.servlet.ServletConfig;

public interface FoRequestI {
	public String getFoId();

	public void setServletConfig(ServletConfig servletConfig);

	public String getParameter(String name);

	public void setParameter(String name, String value);
}
