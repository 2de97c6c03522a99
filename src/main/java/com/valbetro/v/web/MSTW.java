// SKELETON: fill in
package com.valbetro.v.web;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import com.valbetro.business.web.AP;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.util.CRequest;

public class MSTW {
	public MSTW() {
	}

	public boolean sisActive() {
		throw new UnsupportedOperationException("TODO");
	}

	public void addS(String receivers, String text) {
		throw new UnsupportedOperationException("TODO");
	}

	public boolean misActive() {
		throw new UnsupportedOperationException("TODO");
	}

	public void addM(String receivers, String title, String text) {
		throw new UnsupportedOperationException("TODO");
	}

	public void addMQ(CRequest request) {
		throw new UnsupportedOperationException("TODO");
	}

	public void addMq(CRequest request) {
		throw new UnsupportedOperationException("TODO");
	}

	/* 传真与消息文件（基础服务） */

	/** 待发传真：记入 fax_out（msg_state 0 待发），由传真发送线程（FaxSender）交给电话服务器 */
	public void addOutFax(CRequest request) throws Exception {
		DoRequestLocal req = new DoRequestLocal("do_fax_out");
		req.setParameter("action", "Insert");
		req.setParameter("id_msg", "自动");
		String[] keys = { "date_schedule", "time_schedule", "receiver", "title", "retry_cnt", "id_area", "id_oper", "speed",
				"file0", "faxtype" };
		for (int i = 0; i < keys.length; i++)
			req.setParameter(keys[i], (String) request.getParameter(keys[i]));
		req.setParameter("start_page", (String) request.getParameter("startPage"));
		req.setParameter("end_page", (String) request.getParameter("endPage"));
		req.setParameter("msg_state", "0");
		req.setParameter("dt_create", DateHelper.getCurDate());
		req.setParameter("tm_create", DateHelper.getCurTime());
		new DoService().execute(req, new DoResponse());
		FaxSender.wakeup();
	}

	/** 带 id_msg 时为已发传真的状态（写回 fax_out），否则为收到的传真（记入 fax_in） */
	public void addInFax(CRequest request) throws Exception {
		DoRequestLocal req;
		if (request.getParameters().containsKey("id_msg")) {
			req = new DoRequestLocal("do_fax_out");
			req.setParameter("action", "updateByIndexField");
			req.setParameter("indexId", (String) request.getParameter("id_msg"));
			req.setParameter("id_result", (String) request.getParameter("id_result"));
			req.setParameter("msg_state", (String) request.getParameter("msg_state"));
			req.setParameter("memo", (String) request.getParameter("memo"));
		} else {
			req = new DoRequestLocal("do_fax_in");
			req.setParameter("action", "Insert");
			req.setParameter("id_fax", "自动");
			req.setParameter("sender", (String) request.getParameter("sender"));
			req.setParameter("getid", (String) request.getParameter("getid"));
			req.setParameter("file0", (String) request.getParameter("file0"));
			req.setParameter("dt_create", DateHelper.getCurDate());
			req.setParameter("tm_create", DateHelper.getCurTime());
		}
		req.setParameter("in_use", (String) request.getParameter("inUse"));
		if (new DoService().execute(req, new DoResponse()) == 0)
			throw new Exception("无此传真:" + request.getParameter("id_msg"));
	}

	/** 消息文件：把 memo 写为 msgfileTo 目录下的 id.txt */
	public void addMsgFile(String id, String memo) throws Exception {
		Writer w = new OutputStreamWriter(new FileOutputStream(AP.msgfileTo + id + ".txt"), "UTF-8");
		try {
			w.write(memo);
		} finally {
			w.close();
		}
	}
}
