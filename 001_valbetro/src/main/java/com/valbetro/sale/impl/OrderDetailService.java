/*
 * Inserts a batch of order detail rows, then recomputes the owning order's needed and owed amounts
 * from them. addOrderDetail binds the request's shared connection to both the write service and
 * the query service. It runs a "batchInsert" through "do_order_detail" and then calls
 * updateOrderAmount. updateOrderAmount sums the detail totals, reads the order's amt_real and
 * writes amt_need and amt_owe with a "batchUpdate" through "do_order". Both row counts go into the
 * response message; any exception gives rcode -1 with the exception text.
 */
package com.valbetro.sale.impl;

import com.valbetro.qo.dbo.DoRequestHttp;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.ComUtil;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class OrderDetailService {

	static Logger LOG = Logger.getLogger(OrderDetailService.class.getName());

	DoService doService = new DoService();

	QueryService queryService = new QueryService();

	MyHashMap orderMap = new MyHashMap();

	DoResponseI doResponse = new DoResponse();

	String text = "";

	public int addOrderDetail(VRequest request, VResponse response)
			throws Exception {
		String msg = "";
		int rows = 0;
		LOG.debug("add order detail here................");
		try {
			// The connection travels in the request data under "_connection_"; when it is absent,
			// both services keep whatever connection they already hold.
			Connection conn = (Connection) request.getData("_connection_");

			if (conn != null) {

				doService.setCon(conn);
			}
			if (conn != null) {

				queryService.setCon(conn);
			}

			// Set on the servlet request before wrapping, so the DoRequestHttp built next sees
			// "do_order_detail".
			request.getReq().setAttribute("do_id", "do_order_detail");
			DoRequestI orderDetailRequest = new DoRequestHttp(request.getReq(),
					request.getRes());

			orderDetailRequest.setParameter("action", "batchInsert");
			rows = doService.execute(orderDetailRequest, doResponse);

			msg += rows + "条订单明细记录被增加";

			// Runs after the insert, so the sum in updateOrderAmount already includes the new
			// detail rows.
			rows = updateOrderAmount(request, response);

			msg += "," + rows + "条订单被修改";
		} catch (Exception e) {
			// If either step throws, the message built so far is dropped and the response carries
			// only the exception text.
			response.setRCode(-1);
			response.setmsg(e.toString());
			return -1;
		}

		response.setRCode(0);
		response.setmsg(msg);
		return 0;
	}

	/**
	 * Example: detail totals summing to 300.00 against an order amt_real of 120.00 write amt_need
	 * "300.00" and amt_owe "180.0"; the batch update's row count is returned.
	 */
	private int updateOrderAmount(VRequest request, VResponse response)
			throws Exception {

		QueryRequestLocal orderDetailRequest = new QueryRequestLocal(
				"qo_fastsql");

		orderDetailRequest.setParameter("_statement_",
				"select sum(amt_total) as amt_final_total from ord_detail "
						+ " where id_order= '"
						+ escapeSqlLiteral(request.getParameter("id_order")) + "'");

		String amt_final_total = queryService.getOneFieldValue(
				orderDetailRequest, "amt_final_total");

		// A sum that ComUtil.isNumber rejects, such as the SQL NULL returned when the order has no
		// detail rows, is replaced by "0.00" so Double.valueOf below can parse it.
		if (!ComUtil.isNumber(amt_final_total))
			amt_final_total = "0.00";

		QueryRequestLocal orderRequest = new QueryRequestLocal("qo_order");

		orderRequest.setParameter("id_order", request.getParameter("id_order"));
		String amt_real = queryService.getOneFieldValue(orderRequest,
				"amt_real");
		if (!ComUtil.isNumber(amt_real))
			amt_real = "0.00";

		double newOwe = Double.valueOf(amt_final_total).doubleValue()
				- Double.valueOf(amt_real).doubleValue();

		// Switches the same servlet request to "do_order", so the second wrapper targets the order
		// instead of its detail rows.
		request.getReq().setAttribute("do_id", "do_order");

		DoRequestI orderRequestF = new DoRequestHttp(request.getReq(), request
				.getRes());

		orderRequestF.setParameter("action", "batchUpdate");
		orderRequestF.setParameter("amt_need", amt_final_total);

		orderRequestF.setParameter("amt_owe", String.valueOf(newOwe));
		orderRequestF
				.setParameter("id_order", request.getParameter("id_order"));

		return doService.execute(orderRequestF, doResponse);

	}

	// doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSqlLiteral(String value) {
		// For example O'Brien becomes O''Brien; null passes through, and the concatenation then
		// embeds the text null between the quotes.
		return value == null ? null : value.replace("'", "''");
	}

}
