// SKELETON: fill in
package com.valbetro.qo.web;

public class MBean {
	public MBean() {
	}

	public Object getTypeList(String type) {
		throw new UnsupportedOperationException("TODO");
	}

	public String n(String module, String key) {
		throw new UnsupportedOperationException("TODO");
	}
}
