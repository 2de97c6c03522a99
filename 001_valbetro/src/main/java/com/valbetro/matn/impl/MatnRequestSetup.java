// SKELETON: fill in
package com.valbetro.matn.impl;

import com.valbetro.b.sa.matn.web.MatnI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

public class MatnRequestSetup implements MatnI {
	public MatnRequestSetup() {
	}

	public void init(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void QoProj(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void MatnAdd(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public String SoperAdd(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
