// SKELETON: fill in
package com.valbetro.v.web;

import com.valbetro.util.CRequest;

public class MSTW {
	public MSTW() {
	}

	public void addOutFax(CRequest request) {
		throw new UnsupportedOperationException("TODO");
	}

	public void addInFax(CRequest request) {
		throw new UnsupportedOperationException("TODO");
	}

	public void addMsgFile(String id, String memo) {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean sisActive() {
		throw new UnsupportedOperationException("TODO");
	}

	public void addS(String receivers, String text) {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean misActive() {
		throw new UnsupportedOperationException("TODO");
	}

	public void addM(String receivers, String title, String text) {
		throw new UnsupportedOperationException("TODO");
	}

	public void addMQ(CRequest request) {
		throw new UnsupportedOperationException("TODO");
	}

	public void addMq(CRequest request) {
		throw new UnsupportedOperationException("TODO");
	}
}
