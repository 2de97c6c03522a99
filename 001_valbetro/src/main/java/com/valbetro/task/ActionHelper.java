/*
 * Looks up the action row of a task detail through qo_task_detail_action, on the request's
 * connection when init has supplied one. A missing row is an error rather than null, so callers
 * can use the result directly.
 */
package com.valbetro.task;

import java.sql.Connection;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

/**
 * 任务明细行（task_detail）及其动作、流程名和操作后状态名
 */
public class ActionHelper {
	QueryService queryService = new QueryService();

	public void init(VRequest request, VResponse response) throws Exception {
		Connection con = (Connection) request.getData("_connection_");
		if (con != null)
			queryService.setCon(con);
	}

	/** idTaskDetail：任务明细号；行中有 id_wrk_action、sms2、mail2、mq2、wrk_name、name_wrk_state */
	public MyHashMap getActionInfo(String idTaskDetail) throws Exception {
		QueryRequestLocal qr = new QueryRequestLocal("qo_task_detail_action");
		qr.setParameter("id_task_detail", idTaskDetail);
		MyHashMap row = queryService.getOneRowValue(qr);
		if (row == null)
			throw new Exception("任务明细[" + idTaskDetail + "]不存在");
		return row;
	}
}
