/*
 * startSender creates at most one daemon thread, guarded by the class lock. run loops forever:
 * each pass calls sendDue, then waits up to faxInterval seconds unless wakeup has already set due.
 * Because the flag is checked under the same monitor that wakeup notifies, a wakeup that arrives
 * while sendDue is running is not lost.
 */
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
import com.valbetro.v.msg.common.MsgExecuterI;

/**
 * 传真发送线程：每 faxInterval 秒（有新传真时立即）把 fax_out 中到了预约时间的待发传真（msg_state 0）
 * 发出：专业传真（HFAX）交给电话服务器（vo_id=sendFax，file 为 tif 文件的路径），网络传真交给设置
 * nfaxSender 所指的服务商类；交出后 msg_state 为 1，失败为 9。电话服务器经 sndFaxsnd2V 报回发送结果
 */
public class FaxSender extends Thread {
	static Logger logger = Logger.getLogger(FaxSender.class.getName());
	/**
	 * Null until startSender runs, so calling wakeup before then does nothing.
	 */
	static FaxSender sender = null;

	public static synchronized void startSender() {
		if (sender == null) {
			sender = new FaxSender();
			sender.setDaemon(true);
			sender.start();
		}
	}

	/** 唤醒发送线程；不用 interrupt，以免打断其正在进行的数据库文件读写 */
	public static synchronized void wakeup() {
		if (sender != null)
			synchronized (sender) {
				sender.due = true;
				sender.notify();
			}
	}

	boolean due = false;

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
			synchronized (this) {
				try {
					if (!due)
						wait(AP.faxInterval * 1000L);
				} catch (InterruptedException e) {
				}
				// Cleared after every wait, whether the wait timed out or was notified, so only a
				// fresh wakeup can skip the next wait.
				due = false;
			}
		}
	}

	void sendDue() throws Exception {
		QueryRequestLocal query = new QueryRequestLocal("qo_fax_out");
		query.setParameter("msg_state", "0");
		ArrayList al = (ArrayList) new QueryService().getMultipleRows(query).get(0);
		String now = DateHelper.getCurDate() + " " + DateHelper.getCurTime();
		String path = SysPara.attachPath;
		// Files live under attachPath followed by fax; a backslash is added first if attachPath
		// lacks one, e.g. D:\att becomes D:\att\fax\.
		if (!path.endsWith("\\"))
			path += "\\";
		path += "fax" + "\\";
		for (int i = 0; i < al.size(); i++) {
			MyHashMap fax = (MyHashMap) al.get(i);
			// A fax is due when its "date time" schedule string compares at or before now. Later
			// rows stay in state 0 for a later pass.
			if ((fax.get2("date_schedule") + " " + fax.get2("time_schedule")).compareTo(now) > 0)
				continue;
			String file = path + fax.get2("file0");
			String state = "1";
			String memo = "";
			if (fax.get2("faxtype").equals("HFAX")) {
				CRequest req = new CRequest();
				req.setParameter("vo_id", "sendFax");
				req.setParameter("_secs_", SysPara.secs);
				String[] keys = { "id_msg", "receiver", "title", "retry_cnt", "speed", "start_page", "end_page", "faxtype" };
				for (int k = 0; k < keys.length; k++)
					req.setParameter(keys[k], fax.get2(keys[k]));
				req.setParameter("file", file + ".tif");
				CResponse res = new MyHttpPost().sendRequest_XML_V1(req, SysPara.v2url);
				// A nonzero reply code marks the fax failed, and either way the reply message
				// becomes the memo. An HTTP or parse error here throws out of the loop instead,
				// leaving this row and later ones at state 0 for the next pass.
				if (res.getRCode() != 0)
					state = "9";
				memo = res.getmsg();
			} else {
				try {
					((MsgExecuterI) new VMsgFactory().createExecuter("NFAX_SEND")).send(fax.get2("receiver"), fax.get2("title"), file);
				} catch (Exception e) {
					state = "9";
					memo = e.toString();
				}
			}
			logger.debug("fax " + fax.get2("id_msg") + " sent state=" + state + " " + memo);
			DoRequestLocal upd = new DoRequestLocal("do_fax_out");
			upd.setParameter("action", "updateByIndexField");
			upd.setParameter("indexId", fax.get2("id_msg"));
			upd.setParameter("msg_state", state);
			upd.setParameter("memo", memo);
			new DoService().execute(upd, new DoResponse());
		}
	}
}
