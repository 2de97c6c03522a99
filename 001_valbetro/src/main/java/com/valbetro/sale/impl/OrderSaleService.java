/*
 * Records sales orders and their money movements, and keeps the order row's derived amounts in
 * step. addOrder, payOrder and addCost bind the request's shared connection, insert rows through
 * DoService, and then call a recalculation method. That method reads the related rows and writes
 * amt_need, amt_real, amt_owe, amt_cost or d1 back to the order with a "batchUpdate". The instance
 * keeps state between calls: doResponse carries generated ids from one execute to the next, and
 * orderId and orderRow are set by addOrder and loadOrder. Results for the caller go into the
 * response data under "ordmsg" and "ArrayList".
 */
package com.valbetro.sale.impl;

import com.valbetro.b.sa.sale.web.SP;
import com.valbetro.qo.dbo.DoRequestHttp;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.ComUtil;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import com.valbetro.v.web.VersionManager;

import java.sql.Connection;
import java.util.ArrayList;

public class OrderSaleService {

	DoService doService = new DoService();

	QueryService queryService = new QueryService();

	MyHashMap orderRow = null;

	MyHashMap orderValues = null;

	String orderId = null;

	/**
	 * Grows by one entry for each failed payOrder call on this instance and is never cleared here;
	 * the whole list is returned as "ArrayList" data.
	 */
	private ArrayList payResults = new ArrayList();

	/**
	 * Shared by every execute call; generated ids such as "cust_id_generated" and
	 * "id_order_generated" are read from it right after the execute that produced them.
	 */
	DoResponseI doResponse = new DoResponse();

	/**
	 * Reloaded from the "hasMeb" config on each payOrder call.
	 */
	boolean memberEnabled = false;

	MemberSaleImpl memberHandler = null;

	public void attachConnection(VRequest request, VResponse response)
			throws Exception {

		Connection conn = (Connection) request.getData("_connection_");

		if (conn != null) {

			doService.setCon(conn);
		}
		if (conn != null) {

			queryService.setCon(conn);
		}

	}

	/**
	 * add an order, creating its customer first when the customer id is
	 * "自动", then add its detail rows and recalculate the order amounts.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void addOrder(VRequest request, VResponse response) throws Exception {
		// Binds the connection first, so the customer, order and detail inserts all share one
		// connection.
		attachConnection(request, response);
		System.out.println("hhhh   "
				+ request.getData("_connection_"));

		int rows = 0;
		String addMsg = "";

		int orderRows = 0;

		String custId = request.getParameter("cust_id");
		String operdate = request.getParameter("ord_date");

		DoRequestLocal customerRequest = new DoRequestLocal("do_5006");

		String customerContact = request.getParameter("contact_transport");

		String customerTel = request.getParameter("phone_transport");

		String customerUnit = request.getParameter("unit");

		String customerAddr = request.getParameter("addr_transport");

		String areaCode = request.getParameter("code_area");

		// cust_id is required: without it this line throws before anything is written.
		if (custId.equals("自动")) {

			customerRequest.setParameter("action", "Insert");

			customerRequest.setParameter("cust_id", "自动");
			customerRequest.setParameter("id_area", areaCode);

			customerRequest.setParameter("id_location", "100100");

			customerRequest.setParameter("reg_date", operdate);
			customerRequest.setParameter("d1", "0");
			customerRequest.setParameter("score", "0");

			customerRequest.setParameter("code_val", "2");
			customerRequest.setParameter("code_src", "1");
			customerRequest.setParameter("code_business", "1");
			customerRequest.setParameter("code_invoice", "1");

			// phone_transport is required in this branch, because its prefix decides the field;
			// for example "138…" and "0138…" go to phone2, while "0101…" goes to phone1.
			customerRequest.setParameter("contact", customerContact);

			// mobile numbers go to phone2, everything else to phone1
			if (customerTel.startsWith("13") || customerTel.startsWith("15")
					|| customerTel.startsWith("18"))

				customerRequest.setParameter("phone2", customerTel);

			else if (customerTel.startsWith("013")
					|| customerTel.startsWith("015")
					|| customerTel.startsWith("018")) {

				customerRequest.setParameter("phone2", customerTel);

			}

			else
				customerRequest.setParameter("phone1", customerTel);

			customerRequest.setParameter("unit", customerUnit);

			customerRequest.setParameter("addr", customerAddr);

			rows = doService.execute(customerRequest, doResponse);

			addMsg = rows + "条客户信息被增加";

		}

		// For an auto-created customer, the id generated by the insert above replaces "自动", so the
		// order links to the new customer.
		if (custId.equals("自动"))
			request.setParameter("cust_id", doResponse
					.getParameter("cust_id_generated"));
		else
			request.setParameter("cust_id", custId);

		// Selects the order definition for the DoRequestHttp wrapped next.
		request.setParameter("do_id", "do_order");

		DoRequestI orderRequest = new DoRequestHttp(request.getReq(), request
				.getRes());

		orderRequest.setParameter("action", "Insert");
		orderRows = doService.execute(orderRequest, doResponse);

		addMsg += orderRows + "条订单被增加";

		// Kept in the field and in the response before the detail insert runs another execute on
		// the same doResponse.
		orderId = doResponse.getParameter("id_order_generated");

		response.setData("id_order_generated", orderId);
		int j = 0;

		String reqcnt = request.getParameter("reqcnt");

		// A reqcnt of "0" saves only the order and returns early. A missing reqcnt reaches
		// Integer.valueOf(null) and throws NumberFormatException after the order is already
		// inserted.
		if (reqcnt != null && reqcnt.equals("0")) {

			response.setData("ordmsg", addMsg);
			return;
		} else {
			j = Integer.valueOf(reqcnt).intValue();

			// Detail fields are indexed: with reqcnt "3", id_order_0, id_order_1 and id_order_2
			// all receive the new order id.
			for (int i = 0; i < j; i++) {

				request.setParameter("id_order_" + i, orderId);
			}

		}

		request.setParameter("do_id", "do_order_detail");
		// Every detail row in this batch gets the same current date and time.
		request.setParameter("date_ord_detail", DateHelper.getCurDate());
		request.setParameter("time_ord_detail", DateHelper.getCurTime());

		request.setParameter("id_order", doResponse
				.getParameter("id_order_generated"));
		DoRequestI orderDetailRequest = new DoRequestHttp(request.getReq(),
				request.getRes());

		orderDetailRequest.setParameter("action", "batchInsert");
		rows = doService.execute(orderDetailRequest, doResponse);

		addMsg += rows + "条订单明细记录被增加";

		// Runs after the batch insert, so the recalculation includes the new detail rows.
		rows = updateAmountNeed(request, response);

		addMsg += "," + rows + "条订单被修改";

		response.setData("ordmsg", addMsg);
		return;

	}

	/**
	 * add detail payment data here.
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void payOrder(VRequest request, VResponse response) throws Exception {

		MyHashMap row = new MyHashMap();

		ArrayList rows = new ArrayList();

		// pay_amt_cur takes precedence over amt_cur; when neither is sent, the payment is "0.00".
		String amt_cur = request.getParameter("pay_amt_cur");

		if (amt_cur == null)
			amt_cur = request.getParameter("amt_cur");

		if (amt_cur == null)
			amt_cur = "0.00";

		double curPayAmt = Double.valueOf(amt_cur).doubleValue();

		// The guard applies only when amt_owe is sent; for example 150.00 against amt_owe 120.00
		// is rejected, while exactly 120.00 passes.
		if (request.getParameter("amt_owe") != null
				&& curPayAmt > Double.valueOf(request.getParameter("amt_owe"))
						.doubleValue())

			throw new Exception("结算金额大于应收金额，不能结算!");

		memberEnabled = SP.getBoolConfig("hasMeb");

		String payMeth = request.req.getParameter("code_pay_type");

		if (payMeth == null)
			throw new Exception("支付方式不存在");

		if (memberEnabled) {

			memberHandler = new MemberSaleImpl();

			// For pay type "7" with members enabled, deductPayment runs before the payment record
			// is written. Because this is outside the try below, its exception propagates to the
			// caller instead of becoming an "ordmsg" error.
			if (payMeth.equals("7")) {

				if (request.getParameter("amt_cur") == null)
					request.setParameter("amt_cur", amt_cur);
				memberHandler.deductPayment(request, response);
			}
		}

		try {
			attachConnection(request, response);

			String msg = "";

			String reqCredit = request.req.getParameter("credt");
			String memo_ordfin = request.req.getParameter("memo_ordfin");

			String id_order = request.req.getParameter("id_order");

			DoRequestLocal orderFinRequest = new DoRequestLocal(
					"do_ordfin_detl");

			orderFinRequest.setParameter("action", "Insert");

			orderFinRequest.setParameter("id_ordfin_detl", "_自动_");
			orderFinRequest.setParameter("dt_ordfin", DateHelper.getCurDate());
			orderFinRequest.setParameter("tm_ordfin", DateHelper.getCurTime());

			orderFinRequest.setParameter("code_pay_type", payMeth);
			orderFinRequest.setParameter("amt_cur", amt_cur);
			orderFinRequest.setParameter("credt", reqCredit);
			orderFinRequest.setParameter("id_order", id_order);

			orderFinRequest.setParameter("memo", memo_ordfin);

			int count = doService.execute(orderFinRequest, doResponse);
			msg += count + "条订单结算记录被增加";

			// Runs after the insert, so the new payment is part of the sum.
			count = updateAmountPaid(request, response);

			msg += "," + count + "条订单被修改";
			response.setData("ordmsg", msg);

			QueryRequestLocal reqOrderfinRequest = new QueryRequestLocal(
					"qo_ordfin_detl");

			// Returns the newly inserted payment row, looked up by the id generated for it.
			reqOrderfinRequest.setParameter("id_ordfin_detl", doResponse
					.getParameter("id_ordfin_detl_generated"));

			response.setData("ArrayList", queryService
					.getMultipleRows(reqOrderfinRequest));
		} catch (Exception ex) {

			// On failure the error is returned as data rather than thrown: "ordmsg" holds the
			// exception text and "ArrayList" gets a row with an "error" entry.
			row.put("error", ex.toString());

			response.setData("ordmsg", ex.toString());

			rows.add(row);

			payResults.add(rows);
			response.setData("ArrayList", payResults);

		}
		return;

	}

	/**
	 * add cost data here, update additional in order.
	 * 
	 * @param request
	 *            VRequest
	 * @param response
	 *            VResponse
	 * @throws Exception
	 */
	public void addCost(VRequest request, VResponse response) throws Exception {
		attachConnection(request, response);
		String msg = "";

		// The "0.00" default only feeds the insert. updateCostTotal parses the raw cost_amt_cur
		// parameter itself, so the parameter must be sent for the total update to succeed.
		String cost_amt_cur = request.getParameter("cost_amt_cur");

		if (cost_amt_cur == null)
			cost_amt_cur = "0.00";

		String code_cost_type = request.req.getParameter("code_cost_type");

		String memo_cost = request.req.getParameter("memo_cost");

		String id_order = request.req.getParameter("id_order");

		DoRequestLocal orderCostRequest = new DoRequestLocal("do_cost");

		orderCostRequest.setParameter("action", "Insert");

		orderCostRequest.setParameter("id_cost", "_自动_");
		orderCostRequest.setParameter("dt_cost", DateHelper.getCurDate());
		orderCostRequest.setParameter("tm_cost", DateHelper.getCurTime());

		orderCostRequest.setParameter("code_cost_type", code_cost_type);

		orderCostRequest.setParameter("id_area", request.req
				.getParameter("code_area"));
		orderCostRequest.setParameter("cost_amt_cur", cost_amt_cur);
		orderCostRequest.setParameter("id_order", id_order);

		orderCostRequest.setParameter("memo_cost", memo_cost);

		int rows = doService.execute(orderCostRequest, doResponse);
		msg += rows + "条成本明细被增加!";

		// Runs after the cost insert.
		rows = updateCostTotal(request, response);

		msg += rows + "条订单信息被修改!";
		response.setData("ordmsg", msg);

		return;

	}

	/**
	 * load order info from database.
	 * 
	 * @param request
	 *            VRequest
	 * @param response
	 *            VResponse
	 * @throws Exception
	 * @return int
	 */
	public int loadOrder(VRequest request, VResponse response) throws Exception {
		// Returns 1 and stores the row in orderRow and its id in orderId when the order exists;
		// otherwise returns 0 and leaves orderId unchanged.
		QueryRequestI orderRequest = new QueryRequestLocal("qo_order");

		orderRequest.setParameter("id_order", request
				.getParameter("id_order"));

		orderRow = queryService.getOneRowValue(orderRequest);
		if (orderRow == null)
			return 0;
		orderId = orderRow.get2("id_order");
		return 1;
	}

	/**
	 * Adds the new cost to the order's running d1 total and sets amt_cost to amt_real minus that
	 * total. Example: amt_real 500.00, d1 40.00 and a cost of 10.00 write d1 "50.0" and amt_cost
	 * "450.0".
	 */
	public int updateCostTotal(VRequest request, VResponse response)
			throws Exception {

		MyHashMap rs = null;

		String amt_real_total = "", d1_total = "";

		double newDTotal = 0.00, newCost = 0.00;

		QueryRequestLocal costFinRequest = new QueryRequestLocal("qo_fastsql");

		costFinRequest
				.setParameter(
						"_statement_",
						"select amt_real,d1 from ord " + " where id_order= '"
								+ escapeSqlLiteral(request.getParameter("id_order")) + "'");
		ArrayList orderFins = queryService.getMultipleRows(costFinRequest);

		// getMultipleRows returns an outer list whose first element is the list of row maps; the
		// order must exist, or this lookup throws.
		rs = (MyHashMap) ((ArrayList) orderFins.get(0)).get(0);

		amt_real_total = rs.get("amt_real");
		d1_total = rs.get("d1");

		if (!ComUtil.isNumber(amt_real_total))
			amt_real_total = "0.00";
		if (!ComUtil.isNumber(d1_total))
			d1_total = "0.00";

		newDTotal = Double.valueOf(d1_total).doubleValue()
				+ Double.valueOf(request.getParameter("cost_amt_cur"))
						.doubleValue();
		newCost = Double.valueOf(amt_real_total).doubleValue() - newDTotal;

		request.setParameter("do_id", "do_order");

		DoRequestI orderRequest = new DoRequestHttp(request.getReq(), request
				.getRes());

		orderRequest.setParameter("action", "batchUpdate");
		orderRequest.setParameter("d1", String.valueOf(newDTotal));

		orderRequest.setParameter("amt_cost", String.valueOf(newCost));
		orderRequest.setParameter("id_order", request.getParameter("id_order"));

		return doService.execute(orderRequest, doResponse);

	}

	/**
	 * Sets amt_real to the sum of the order's payments, amt_owe to amt_need minus that sum, and
	 * amt_cost to the sum minus d1. Example: amt_need 300.00, payments totaling 120.50 and d1
	 * 20.00 give amt_owe 179.5 and amt_cost 100.5. Math.floor rounds toward negative infinity, so
	 * an overpayment of 0.005 becomes -0.01.
	 */
	public int updateAmountPaid(VRequest request, VResponse response)
			throws Exception {

		MyHashMap rs = null;

		String amt_real_total = "", amt_finance_total = "", d1_total = "";
		double newCost = 0.00;
		QueryRequestLocal costFinRequest = new QueryRequestLocal("qo_fastsql");
		costFinRequest.setParameter("_statement_",
				"select sum(amt_cur) as amt_real_total from ord_fin_detl "
						+ " where id_order= '"
						+ escapeSqlLiteral(request.getParameter("id_order")) + "'");

		amt_real_total = queryService.getOneFieldValue(costFinRequest,
				"amt_real_total");

		if (!ComUtil.isNumber(amt_real_total))
			amt_real_total = "0.00";

		QueryRequestLocal costFinRequest1 = new QueryRequestLocal("qo_order");
		costFinRequest1.setParameter("id_order", request
				.getParameter("id_order"));

		ArrayList orderFins = queryService.getMultipleRows(costFinRequest1);

		rs = (MyHashMap) ((ArrayList) orderFins.get(0)).get(0);

		amt_finance_total = rs.get("amt_need");

		d1_total = rs.get("d1");

		if (!ComUtil.isNumber(amt_finance_total))
			amt_finance_total = "0.00";

		if (!ComUtil.isNumber(d1_total))
			d1_total = "0.00";

		// amount still owed, truncated to cents
		double newOwe = Math
				.floor((Double.valueOf(amt_finance_total).doubleValue() - Double
						.valueOf(amt_real_total).doubleValue()) * 100)
				/ 100;

		newCost = Double.valueOf(amt_real_total).doubleValue()
				- Double.valueOf(d1_total).doubleValue();

		request.setParameter("do_id", "do_order");

		DoRequestI orderRequest = new DoRequestHttp(request.getReq(), request
				.getRes());

		orderRequest.setParameter("action", "batchUpdate");
		orderRequest.setParameter("amt_real", amt_real_total);
		orderRequest.setParameter("amt_owe", String.valueOf(newOwe));
		orderRequest.setParameter("amt_cost", String.valueOf(newCost));
		orderRequest.setParameter("id_order", request.getParameter("id_order"));

		return doService.execute(orderRequest, doResponse);

	}

	/**
	 * recalculate the amount needed and owed of an order from its detail rows.
	 * 
	 * @param request
	 *            VRequest
	 * @param response
	 *            VResponse
	 * @throws Exception
	 * @return int
	 */
	private int updateAmountNeed(VRequest request, VResponse response)
			throws Exception {

		QueryRequestLocal orderDetailRequest = new QueryRequestLocal(
				"qo_fastsql");

		orderDetailRequest.setParameter("_statement_",
				"select amt_total,quantity,per_deduct from ord_detail "
						+ " where id_order= '" + escapeSqlLiteral(request.getParameter("id_order"))
						+ "'");

		ArrayList orderDetailInfos = queryService
				.getMultipleRows(orderDetailRequest);

		double amt_total_final = 0.00;

		double newDTotal = 0.00;

		MyHashMap values = null;

		double newCost = 0.00;
		double newOwe = 0.00;

		// Sums amt_total over every detail row of the order; a non-numeric amt_total makes
		// Double.valueOf throw. Example: rows of 100.00 and 50.50 give amt_need "150.5".
		for (int i = 0; i < ((ArrayList) orderDetailInfos.get(0)).size(); i++) {

			values = (MyHashMap) ((ArrayList) orderDetailInfos.get(0)).get(i);

			amt_total_final += Double.valueOf(values.get("amt_total"))
					.doubleValue();

		}

		QueryRequestLocal orderRequest = new QueryRequestLocal("qo_order");

		orderRequest.setParameter("id_order", request.getParameter("id_order"));
		String amt_real = queryService.getOneFieldValue(orderRequest,
				"amt_real");
		if (!ComUtil.isNumber(amt_real))
			amt_real = "0.00";

		newOwe = amt_total_final - Double.valueOf(amt_real).doubleValue();

		request.getReq().setAttribute("do_id", "do_order");

		DoRequestI orderRequestF = new DoRequestHttp(request.getReq(), request
				.getRes());

		orderRequestF.setParameter("action", "batchUpdate");
		orderRequestF.setParameter("amt_need", String.valueOf(amt_total_final));

		// newCost and newDTotal keep their 0.00 start values, so this update writes amt_cost and
		// d1 as "0.0".
		orderRequestF.setParameter("amt_cost", String.valueOf(newCost));
		orderRequestF.setParameter("d1", String.valueOf(newDTotal));
		orderRequestF.setParameter("amt_owe", String.valueOf(newOwe));
		orderRequestF
				.setParameter("id_order", request.getParameter("id_order"));

		return doService.execute(orderRequestF, doResponse);

	}

	/**
	 * operator input goods info here, do query from database directly.
	 * 
	 * @param request
	 *            VRequest
	 * @param response
	 *            VResponse
	 * @throws Exception
	 */
	public void queryGoods(VRequest request, VResponse response)
			throws Exception {

		String code_goods = request.getParameter("code_goods");
		String name_goods = request.getParameter("name_goods");

		String queryId = "qo_goods";

		// Switches to "qo_stk" when VersionManager.isE() or val("ae") is true.
		if (VersionManager.isE() || VersionManager.val("ae"))
			queryId = "qo_stk";

		QueryRequestLocal query = new QueryRequestLocal(queryId);

		// Both filters match substrings, so "abc" becomes "%abc%"; filters left unsent are not
		// applied.
		if (code_goods != null)
			query.setParameter("code_goods", "%" + code_goods + "%");
		if (name_goods != null)
			query.setParameter("name_goods", "%" + name_goods + "%");

		response.setData("ArrayList", queryService.getMultipleRows(query));

		return;
	}

	/**
	 * Updates only the s9_36 field of the detail row selected by its index id. The row count is
	 * discarded, order totals are not recalculated, and the update uses whatever connection
	 * doService already holds.
	 */
	public void updateOrderDetail(VRequest request, VResponse response)
			throws Exception {

		String id_order_detail = request.getParameter("id_order_detail");

		String s936 = request.getParameter("s9_36");

		DoRequestLocal orderDetailRequest = new DoRequestLocal(
				"do_order_detail");

		orderDetailRequest.setParameter("action", "updateByIndexField");
		orderDetailRequest.setParameter("indexId", id_order_detail);
		orderDetailRequest.setParameter("s9_36", s936);

		int rows = doService.execute(orderDetailRequest, doResponse);
		return;

	}

	// doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSqlLiteral(String value) {
		// For example O'Brien becomes O''Brien; null passes through, and the concatenation then
		// embeds the text null between the quotes.
		return value == null ? null : value.replace("'", "''");
	}

}
