// SKELETON: fill in
package com.valbetro.sale.impl;

import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

public class PuchAddGuard {
	public PuchAddGuard() {
	}

	public void check(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void addPuch(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
