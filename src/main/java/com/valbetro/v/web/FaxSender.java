package com.valbetro.v.web;

import java.util.ArrayList;

import org.apache.log4j.Logger;

import com.valbetro.business.web.AP;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.MyHttpPost;

/**
 * 传真发送线程：每 faxInterval 秒（有新传真时立即）把 fax_out 中到了预约时间的待发传真（msg_state 0）
 * 交给电话服务器（vo_id=sendFax，file 为传真文件的路径），成功后 msg_state 为 1（已提交）；
 * 发送结果由电话服务器经 sndFaxsnd2V 报回
 */
public class FaxSender extends Thread {
	static Logger logger = Logger.getLogger(FaxSender.class.getName());
	static FaxSender sender = null;

	public static synchronized void startSender() {
		if (sender == null) {
			sender = new FaxSender();
			sender.setDaemon(true);
			sender.start();
		}
	}

	public static synchronized void wakeup() {
		if (sender != null)
			sender.interrupt();
	}

	FaxSender() {
		super("FaxSender");
	}

	public void run() {
		while (true) {
			try {
				sendDue();
			} catch (Exception e) {
				logger.error("fax send err " + e);
			}
			try {
				Thread.sleep(AP.faxInterval * 1000L);
			} catch (InterruptedException e) {
			}
		}
	}

	void sendDue() throws Exception {
		QueryRequestLocal query = new QueryRequestLocal("qo_fax_out");
		query.setParameter("msg_state", "0");
		ArrayList al = (ArrayList) new QueryService().getMultipleRows(query).get(0);
		String now = DateHelper.getCurDate() + " " + DateHelper.getCurTime();
		String path = SysPara.attachPath;
		if (!path.endsWith("\\"))
			path += "\\";
		path += "fax" + "\\";
		for (int i = 0; i < al.size(); i++) {
			MyHashMap fax = (MyHashMap) al.get(i);
			if ((fax.get2("date_schedule") + " " + fax.get2("time_schedule")).compareTo(now) > 0)
				continue;
			CRequest req = new CRequest();
			req.setParameter("vo_id", "sendFax");
			req.setParameter("_secs_", SysPara.secs);
			String[] keys = { "id_msg", "receiver", "title", "retry_cnt", "speed", "start_page", "end_page", "faxtype" };
			for (int k = 0; k < keys.length; k++)
				req.setParameter(keys[k], fax.get2(keys[k]));
			req.setParameter("file", path + fax.get2("file0") + (fax.get2("faxtype").equals("HFAX") ? ".tif" : ""));
			CResponse res = new MyHttpPost().sendRequest_XML_V1(req, SysPara.v2url);
			logger.debug("fax " + fax.get2("id_msg") + " sent rcode=" + res.getRCode() + " " + res.getmsg());
			DoRequestLocal upd = new DoRequestLocal("do_fax_out");
			upd.setParameter("action", "updateByIndexField");
			upd.setParameter("indexId", fax.get2("id_msg"));
			upd.setParameter("msg_state", res.getRCode() == 0 ? "1" : "9");
			upd.setParameter("memo", res.getmsg());
			new DoService().execute(upd, new DoResponse());
		}
	}
}
