/*
 * Map-backed response. DoService fills it with keys made of the index name, an optional row suffix
 * and _generated; a later put overwrites an earlier one.
 */
package com.valbetro.qo.dbo;

import java.util.HashMap;

public class DoResponse implements DoResponseI {
	HashMap parameters = new HashMap();

	public String getParameter(String name) {
		return (String) parameters.get(name);
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}
}
