/*
 * Adds a purchase order from the current HTTP request and then, when reqcnt is present and not 0,
 * its detail rows. It reports the row counts in ordmsg and the order key in id_puch_generated.
 * check should run first so both inserts share the request's connection.
 */
package com.valbetro.sale.impl;

import com.valbetro.qo.dbo.DoRequestHttp;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.sql.Connection;

import org.apache.log4j.Logger;

/**
 * 新增采购单：先增加采购单，再按 reqcnt 增加其明细
 */
public class PuchAddGuard {
	static Logger logger = Logger.getLogger(PuchAddGuard.class.getName());

	DoService doService = new DoService();

	DoResponseI doResponse = new DoResponse();

	public PuchAddGuard() {
	}

	/** 使用本次请求的连接 */
	public void check(VRequest request, VResponse response) throws Exception {
		Connection conn = (Connection) request.getData("_connection_");
		if (conn != null)
			doService.setCon(conn);
	}

	public void addPuch(VRequest request, VResponse response) throws Exception {
		request.setParameter("do_id", "do_puch");
		DoRequestI puchRequest = new DoRequestHttp(request.getReq(), request.getRes());
		puchRequest.setParameter("action", "Insert");
		int rows = doService.execute(puchRequest, doResponse);
		String msg = rows + "条采购单被增加";
		String puchId = doResponse.getParameter("id_puch_generated");
		// When the form supplied the key instead of 自动, nothing is generated, and the form's
		// id_puch is used.
		if (puchId == null)
			puchId = request.getParameter("id_puch");
		response.setData("id_puch_generated", puchId);
		String reqcnt = request.getParameter("reqcnt");
		if (reqcnt != null && !reqcnt.equals("0")) {
			// A non-numeric reqcnt throws here, after the order row has already been inserted.
			int n = Integer.valueOf(reqcnt).intValue();
			// Each id_puch_i is set to the order key, so DoService's per-row lookup ties every
			// detail to this order. For example, reqcnt 3 sets id_puch_0 through id_puch_2.
			for (int i = 0; i < n; i++)
				request.setParameter("id_puch_" + i, puchId);
			request.setParameter("id_puch", puchId);
			request.setParameter("do_id", "do_puch_detail");
			DoRequestI detailRequest = new DoRequestHttp(request.getReq(), request.getRes());
			detailRequest.setParameter("action", "batchInsert");
			rows = doService.execute(detailRequest, doResponse);
			msg += rows + "条采购明细记录被增加";
		}
		logger.debug(msg);
		response.setData("ordmsg", msg);
	}
}
