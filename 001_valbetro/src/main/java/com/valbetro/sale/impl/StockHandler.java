// SKELETON: fill in
package com.valbetro.sale.impl;

import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

public class StockHandler {
	public StockHandler() {
	}

	public void saveStockInOut(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void updateStockOut(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void checkStockOut(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void checkStockReturn(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void init(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void prepare(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void processStockOut(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void processStockReturn(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void initStock(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void prepareStock(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void prepareReturn(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void stockIn(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}

	public void stockReturn(VRequest request, VResponse response) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
