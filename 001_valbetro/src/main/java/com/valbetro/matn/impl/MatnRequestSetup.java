/*
 * Handles maintenance requests: it queries projects, adds a maintenance order (creating its
 * customer first when needed) with its detail rows and recalculated amounts, and batch-adds
 * operator working-time rows. Ids pass from step to step through the request's parameters, because
 * each DoRequestHttp reads them there. One shared DoResponse collects the generated keys. init
 * should run first so that every write uses the request's connection; without it, each execute
 * opens and closes its own connection.
 */
package com.valbetro.matn.impl;

import com.valbetro.b.sa.matn.web.MatnI;
import com.valbetro.qo.dbo.DoRequestHttp;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestHttp;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.ComUtil;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.sql.Connection;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class MatnRequestSetup implements MatnI {

	static Logger logger = Logger.getLogger(MatnRequestSetup.class.getName());
	DoService doService = new DoService();
	QueryService queryService = new QueryService();
	/**
	 * Shared by every execute in this object. Generated keys such as cust_id_generated are read
	 * from it right after their insert, before a later execute can overwrite the same key.
	 */
	DoResponseI doResponse = new DoResponse();

	public void init(VRequest request, VResponse response) throws Exception {
		Connection con = (Connection) request.getData("_connection_");
		if (con != null)
			doService.setCon(con);
		if (con != null)
			queryService.setCon(con);
	}

	/**
	 * answer the project rows (form parameters are the query's conditions).
	 */
	public void QoProj(VRequest request, VResponse response) throws Exception {
		// The HTTP query is built from the request, so query_id has to be set before it is
		// constructed.
		request.setParameter("query_id", "qo_project");
		QueryRequestHttp query = new QueryRequestHttp(request.getReq(), request.getRes());
		response.setData("ArrayList", queryService.getMultipleRows(query));
	}

	/**
	 * add a maintenance order, creating its customer first when the customer id
	 * is "自动", then add its detail rows and recalculate the order amounts.
	 */
	public void MatnAdd(VRequest request, VResponse response) throws Exception {
		int rows = 0;
		String addMsg = "";
		String custId = request.getParameter("cust_id");
		if (custId == null)
			throw new Exception("cust_id is null!");

		// A customer id of 自动 means no customer exists yet. One is inserted through do_5006 with
		// fixed codes, and because its key is 自动, DoService generates cust_id and reports it as
		// cust_id_generated.
		if (custId.equals("自动")) {
			DoRequestLocal doCust = new DoRequestLocal("do_5006");
			doCust.setParameter("action", "Insert");
			doCust.setParameter("cust_id", "自动");
			// The prefixes are matched literally, so 0135… counts as a mobile number while 10135…
			// goes to phone1. A null phone is stored as a null phone1, which DoService leaves out
			// of the insert.
			String phone = request.getParameter("phone");
			doCust.setParameter("contact", request.getParameter("contact"));
			// 手机号码存入phone2，其余存入phone1
			if (phone != null && (phone.startsWith("13") || phone.startsWith("15") || phone.startsWith("18")
					|| phone.startsWith("013") || phone.startsWith("015") || phone.startsWith("018")))
				doCust.setParameter("phone2", phone);
			else
				doCust.setParameter("phone1", phone);
			doCust.setParameter("unit", request.getParameter("unit"));
			doCust.setParameter("addr", request.getParameter("addr"));
			doCust.setParameter("id_area", request.getParameter("code_area"));
			doCust.setParameter("id_location", "100100");
			doCust.setParameter("reg_date", request.getParameter("date_matn"));
			doCust.setParameter("d1", "0");
			doCust.setParameter("score", "0");
			doCust.setParameter("code_val", "2");
			doCust.setParameter("code_src", "1");
			doCust.setParameter("code_business", "1");
			doCust.setParameter("code_invoice", "1");
			rows = doService.execute(doCust, doResponse);
			addMsg = rows + "条客户信息被增加";
			// Replacing cust_id on the request lets the do_matn request, built from the same
			// request below, see the generated key instead of 自动.
			request.setParameter("cust_id", doResponse.getParameter("cust_id_generated"));
		}

		// do_id goes on the request rather than on the DoRequestHttp, because DoRequestHttp
		// removes its own do_id entry and looks it up on the request.
		request.setParameter("do_id", "do_matn");
		DoRequestI doMatn = new DoRequestHttp(request.getReq(), request.getRes());
		doMatn.setParameter("action", "Insert");
		// 自动 makes DoService generate id_matn as the table's largest numeric key plus one.
		doMatn.setParameter("id_matn", "自动");
		rows = doService.execute(doMatn, doResponse);
		addMsg += rows + "条维修单被增加";
		String matnId = doResponse.getParameter("id_matn_generated");
		response.setData("id_matn_generated", matnId);
		// A detail row reads id_matn from here whenever the request has no row-specific id_matn_i.
		request.setParameter("id_matn", matnId);

		String reqcnt = request.getParameter("reqcnt");
		// reqcnt is the number of detail rows. When it is missing or 0, the order has no details,
		// and its amounts are not recalculated.
		if (reqcnt == null || reqcnt.equals("0")) {
			response.setData("ordmsg", addMsg);
			return;
		}

		request.setParameter("do_id", "do_matn_detail");
		// The date and time are set once, so all detail rows of one call share them.
		request.setParameter("date_matn_detail", DateHelper.getCurDate());
		request.setParameter("time_matn_detail", DateHelper.getCurTime());
		DoRequestI doDetail = new DoRequestHttp(request.getReq(), request.getRes());
		doDetail.setParameter("action", "batchInsert");
		rows = doService.execute(doDetail, doResponse);
		addMsg += rows + "条维修单明细记录被增加";

		rows = updateAmountNeed(matnId);
		addMsg += "," + rows + "条维修单被修改";
		response.setData("ordmsg", addMsg);
	}

	/**
	 * recalculate the amount needed and owed of an order from its detail rows.
	 */
	private int updateAmountNeed(String matnId) throws Exception {
		// Sums amt_total over the order's detail rows, skipping non-numeric values. The owed
		// amount is that sum minus amt_real, with a non-numeric amt_real taken as 0.00. For
		// example, details of 120 and 30.5 with amt_real 100 give amt_need 150.5 and amt_owe 50.5.
		QueryRequestLocal detailQuery = new QueryRequestLocal("qo_matn_detail");
		detailQuery.setParameter("id_matn", matnId);
		// The first element of the query result is taken as the list of rows.
		ArrayList details = (ArrayList) queryService.getMultipleRows(detailQuery).get(0);
		double amtNeed = 0.00;
		for (int i = 0; i < details.size(); i++) {
			String amt = ((MyHashMap) details.get(i)).get2("amt_total");
			if (ComUtil.isNumber(amt))
				amtNeed += Double.valueOf(amt).doubleValue();
		}
		QueryRequestLocal matnQuery = new QueryRequestLocal("qo_matn");
		matnQuery.setParameter("id_matn", matnId);
		String amtReal = queryService.getOneFieldValue(matnQuery, "amt_real");
		if (!ComUtil.isNumber(amtReal))
			amtReal = "0.00";
		double amtOwe = amtNeed - Double.valueOf(amtReal).doubleValue();

		DoRequestLocal doMatn = new DoRequestLocal("do_matn");
		doMatn.setParameter("action", "updateByIndexField");
		doMatn.setParameter("indexId", matnId);
		doMatn.setParameter("amt_need", String.valueOf(amtNeed));
		doMatn.setParameter("amt_owe", String.valueOf(amtOwe));
		return doService.execute(doMatn, doResponse);
	}

	/**
	 * record service operator's working time (reqcnt rows).
	 */
	public String SoperAdd(VRequest request, VResponse response) throws Exception {
		// Batch-inserts reqcnt rows (1 when reqcnt is missing or unparsable) from the form's
		// suffixed fields. Unlike MatnAdd, it returns its message instead of setting ordmsg.
		request.setParameter("do_id", "do_soper_time");
		DoRequestI doTime = new DoRequestHttp(request.getReq(), request.getRes());
		doTime.setParameter("action", "batchInsert");
		int rows = doService.execute(doTime, doResponse);
		return rows + "条服务人员工时记录被增加";
	}
}
