// SKELETON: fill in
package com.valbetro.qo.fo;

public interface FoResponseI {
	public Object getParameter(String name);
}
