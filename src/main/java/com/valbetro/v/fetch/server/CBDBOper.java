// SKELETON: fill in
package com.valbetro.v.fetch.server;

import com.valbetro.v.web.VRequest;

public class CBDBOper {
	public CBDBOper() {
	}

	public void insertUncall(VRequest request) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void checkCallbackTimes(VRequest request) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
