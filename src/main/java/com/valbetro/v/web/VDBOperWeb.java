// SKELETON: fill in
package com.valbetro.v.web;

import com.valbetro.qo.util.MyHashMap;

public class VDBOperWeb {
	public VDBOperWeb() {
	}

	public void init(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public MyHashMap getCustById(String custId) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
