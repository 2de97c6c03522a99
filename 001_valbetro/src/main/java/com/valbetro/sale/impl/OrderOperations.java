/*
 * Declares the order operations a sale handler offers: loading and adding orders, recording costs
 * and payments, recalculating totals and attaching the request's connection.
 */
package com.valbetro.sale.impl;

import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

public interface OrderOperations {
	void loadOrder(VRequest request, VResponse response) throws Exception;

	void addCost(VRequest request, VResponse response) throws Exception;

	void payOrder(VRequest request, VResponse response) throws Exception;

	void updateOrderTotals(VRequest request, VResponse response) throws Exception;

	void attachConnection(VRequest request, VResponse response) throws Exception;

	void addOrder(VRequest request, VResponse response) throws Exception;
}
