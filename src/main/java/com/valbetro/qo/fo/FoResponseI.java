/*
 * Contract for the results a file operation hands back, as named object values.
 */
package com.valbetro.qo.fo;

public interface FoResponseI {
	public Object getParameter(String name);

	public void setParameter(String name, Object value);
}
