/*
 * Map-backed write request whose do_id is fixed at construction. A later setParameter overwrites
 * an earlier value, and getParameterValues wraps the single value in an array or returns null.
 */
package com.valbetro.qo.dbo;

import java.util.HashMap;

public class DoRequestLocal implements DoRequestI {
	HashMap parameters = new HashMap();

	public DoRequestLocal(String doId) {
		parameters.put("do_id", doId);
	}

	public String getParameter(String name) {
		return (String) parameters.get(name);
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public String[] getParameterValues(String name) {
		String v = getParameter(name);
		return v == null ? null : new String[] { v };
	}
}
