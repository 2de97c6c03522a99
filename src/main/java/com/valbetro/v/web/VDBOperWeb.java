/*
 * Reads rows through one query service, which init binds to the connection carried in the request.
 */
package com.valbetro.v.web;

import java.sql.Connection;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;

/**
 * 业务中常用的数据库读取（在请求的连接上）
 */
public class VDBOperWeb {
	QueryService queryService = new QueryService();

	public void init(VRequest request, VResponse response) throws Exception {
		Connection con = (Connection) request.getData("_connection_");
		// Only a non-null connection is set; otherwise the service stays as constructed, the same
		// state it has before init runs.
		if (con != null)
			queryService.setCon(con);
	}

	/** 客户行（查询 5001）；无此客户时为 null */
	public MyHashMap getCustById(String custId) throws Exception {
		QueryRequestLocal qr = new QueryRequestLocal("5001");
		qr.setParameter("cust_id", custId);
		return queryService.getOneRowValue(qr);
	}
}
