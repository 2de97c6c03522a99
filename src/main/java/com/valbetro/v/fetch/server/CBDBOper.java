/*
 * Records callback requests and limits how many one phone may make per day. Both methods use the
 * database connection carried in the request under _connection_. checkCallbackTimes counts today's
 * records for the caller's phone and throws once the count reaches the limit. insertUncall adds a
 * record stamped with the current date and time.
 */
package com.valbetro.v.fetch.server;

import java.sql.Connection;

import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.v.web.VRequest;

/**
 * 回呼请求的记录（表 uncall）与同号码当天回呼次数（设置 callbackTimes，缺省 3 次）的检查
 */
public class CBDBOper {

	public void insertUncall(VRequest request) throws Exception {
		DoRequestLocal req = new DoRequestLocal("do_uncall");
		req.setParameter("action", "Insert");
		req.setParameter("id_uncall", "自动");
		req.setParameter("phone_cust", request.getParameter("phone_cust"));
		req.setParameter("call_date", DateHelper.getCurDate());
		req.setParameter("call_time", DateHelper.getCurTime());
		req.setParameter("if_callback", request.getParameter("if_callback"));
		req.setParameter("id_timetype", request.getParameter("id_timetype"));
		req.setParameter("memo", request.getParameter("memo"));
		DoService service = new DoService();
		service.setCon((Connection) request.getData("_connection_"));
		service.execute(req, new DoResponse());
	}

	public void checkCallbackTimes(VRequest request) throws Exception {
		String phone = request.getParameter("phone_cust");
		QueryRequestLocal query = new QueryRequestLocal("qo_uncall_cnt");
		query.setParameter("phone_cust", phone);
		query.setParameter("call_date", DateHelper.getCurDate());
		QueryService service = new QueryService();
		service.setCon((Connection) request.getData("_connection_"));
		String cnt = service.getOneFieldValue(query, "cnt");
		// With the default limit of 3, counts 0 to 2 pass and a count of 3 or more fails. A null
		// count always passes.
		if (cnt != null && Integer.parseInt(cnt) >= SysPara.getIntConfig("callbackTimes", 3)) {
			// The request is marked with if_callback 5 before the throw, so it carries that value
			// afterwards.
			request.setParameter("if_callback", "5"); // 当天回呼次数已满
			throw new Exception("当天回呼次数已满:" + phone);
		}
	}
}
