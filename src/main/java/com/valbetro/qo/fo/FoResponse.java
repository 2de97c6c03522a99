// SKELETON: fill in
package com.valbetro.qo.fo;

public class FoResponse implements FoResponseI {
	public FoResponse() {
	}

	public Object getParameter(String name) {
		throw new UnsupportedOperationException("TODO");
	}
}
