// SKELETON: fill in
package com.valbetro.core.rmd.mq.impl;

public class AreaMsgCount {
	public AreaMsgCount(String idArea, String msgType, String count) {
	}

	public String getIdArea() {
		throw new UnsupportedOperationException("TODO");
	}

	public String getMsgType() {
		throw new UnsupportedOperationException("TODO");
	}

	public String getCount() {
		throw new UnsupportedOperationException("TODO");
	}

	public void setCount(String count) {
		throw new UnsupportedOperationException("TODO");
	}

	public String getDtCreate() {
		throw new UnsupportedOperationException("TODO");
	}

	public String getIdMq() {
		throw new UnsupportedOperationException("TODO");
	}
}
