// SKELETON: fill in
package com.valbetro.v.web;

public class VMsgFactory {
	public VMsgFactory() {
	}

	public Object createExecuter(String type) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
