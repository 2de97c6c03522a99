// SKELETON: fill in
package com.valbetro.task;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

public class ActionHelper {
	public ActionHelper() {
	}

	public void init(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public MyHashMap getActionInfo(String actionCode) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
