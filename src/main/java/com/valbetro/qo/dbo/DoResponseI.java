/*
 * Name/value view of a write result, through which callers read keys that DoService generated.
 */
package com.valbetro.qo.dbo;

public interface DoResponseI {
	public String getParameter(String name);

	public void setParameter(String name, String value);
}
