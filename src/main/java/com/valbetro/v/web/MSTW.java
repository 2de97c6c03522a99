/*
 * Queues SMS and mail items on a static blocking queue consumed by one daemon thread. add splits a
 * receiver list on ';' or ',' and queues one item per non-blank receiver. When an item fails, its
 * try count goes up, the thread sleeps for the retry interval and puts the item back at the tail.
 * The item is dropped once its tries exceed the retry setting. The instance methods also record
 * outgoing and incoming faxes in the database, wake FaxSender for new outgoing faxes, and write
 * message files.
 */
package com.valbetro.v.web;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Date;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

import com.valbetro.business.web.AP;
import com.valbetro.core.rmd.mq.impl.MqAreaService;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.util.CRequest;
import com.valbetro.v.msg.common.MsgExecuterI;

/**
 * 消息服务：短信、邮件排队后由发送线程（start，VServlet.init 启动）发出——邮件经 SMTP（smtp* 设置），
 * 短信经设置 smsSender 所指的服务商类；失败时隔 smsInterval/mailInterval 秒重试 smsRetry/mailRetry 次
 */
public class MSTW {
	static Logger log = Logger.getLogger(MSTW.class.getName());
	/** 待发项：{"S"|"M", 接收者, 标题, 内容, 已试次数} */
	static LinkedBlockingQueue queue = new LinkedBlockingQueue();
	/**
	 * Null until start runs. start is synchronized, so repeated calls create only one thread.
	 */
	static Thread sender = null;

	public static synchronized void start() {
		if (sender != null)
			return;
		sender = new Thread("MSTW") {
			public void run() {
				while (true) {
					try {
						// send handles sending failures itself, so the thread ends only on an
						// interrupt, whether during take or during send's retry sleep or put.
						send((Object[]) queue.take());
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		};
		sender.setDaemon(true);
		sender.start();
	}

	static void send(Object[] item) throws InterruptedException {
		boolean sms = item[0].equals("S");
		try {
			if (sms)
				((MsgExecuterI) new VMsgFactory().createExecuter("SMS_SEND")).send((String) item[1], null, (String) item[3]);
			else
				sendMail((String) item[1], (String) item[2], (String) item[3]);
			log.debug((sms ? "sms" : "mail") + " sent to " + item[1]);
		} catch (Exception e) {
			// Example with smsRetry 3: after failures 1 to 3 the item is requeued, and after the
			// fourth failure it is dropped, so it is tried four times in all.
			int tries = ((Integer) item[4]).intValue() + 1;
			log.error((sms ? "sms" : "mail") + " to " + item[1] + " failed (" + tries + ") " + e);
			if (tries > (sms ? AP.smsRetry : AP.mailRetry))
				return;
			item[4] = Integer.valueOf(tries);
			// The sleep runs on the single sender thread, so every other queued message also waits
			// out the interval.
			Thread.sleep((sms ? AP.smsInterval : AP.mailInterval) * 1000L);
			queue.put(item);
		}
	}

	static void sendMail(String receiver, String title, String text) throws Exception {
		Properties p = new Properties();
		p.put("mail.smtp.host", AP.smtpServer);
		p.put("mail.smtp.auth", String.valueOf(AP.smtpAuth));
		Session session = Session.getInstance(p);
		session.setDebug(AP.mailDebug);
		MimeMessage m = new MimeMessage(session);
		// Without a configured sender address, no From header is set here.
		if (AP.mailFrom != null && AP.mailFrom.length() > 0)
			m.setFrom(new InternetAddress(AP.mailFrom));
		// add has already split receiver lists, so receiver is normally a single address.
		m.setRecipients(Message.RecipientType.TO, InternetAddress.parse(receiver));
		m.setSubject(title == null ? "" : title, "UTF-8");
		m.setText(text == null ? "" : text, "UTF-8");
		m.setSentDate(new Date());
		Transport t = session.getTransport("smtp");
		try {
			// With auth off, connect gets a null user and password.
			t.connect(AP.smtpServer, AP.smtpAuth ? AP.smtpUser : null, AP.smtpAuth ? AP.smtpPassword : null);
			t.sendMessage(m, m.getAllRecipients());
		} finally {
			// The transport is closed even when connect or send fails.
			t.close();
		}
	}

	static void add(String kind, String receivers, String title, String text) {
		// Example: "a@x; b@y,," yields items for a@x and b@y, and a null list adds nothing. All
		// items from one call share the same title and text.
		String[] rs = receivers == null ? new String[0] : receivers.split("[;,]");
		for (int i = 0; i < rs.length; i++)
			if (rs[i].trim().length() > 0)
				queue.add(new Object[] { kind, rs[i].trim(), title, text, Integer.valueOf(0) });
	}

	/** 本服务器发短信（设置 smsBSMSInServer） */
	public boolean sisActive() {
		return AP.smsBSMSInServer;
	}

	/** receivers 以 ; 分隔 */
	public void addS(String receivers, String text) {
		add("S", receivers, null, text);
	}

	/** 本服务器发邮件（设置 mailBMailInServer） */
	public boolean misActive() {
		return AP.mailBMailInServer;
	}

	/** receivers 以 ; 分隔 */
	public void addM(String receivers, String title, String text) {
		add("M", receivers, title, text);
	}

	/** 区域 id_area 有新的 msg 类消息 */
	public void addMQ(CRequest request) {
		log.debug("mq notice id_area=" + request.getParameter("id_area") + " msg=" + request.getParameter("msg"));
	}

	/** 新的区域消息（dt_create, tm_create, id_msg, id_area, id_msg_type, title, memo, id_area_creator） */
	public void addMq(CRequest request) throws Exception {
		new MqAreaService().addMessageFromRequest(request);
	}

	/* 传真与消息文件（基础服务） */

	/** 待发传真：记入 fax_out（msg_state 0 待发），由传真发送线程（FaxSender）发出 */
	public void addOutFax(CRequest request) throws Exception {
		DoRequestLocal req = new DoRequestLocal("do_fax_out");
		req.setParameter("action", "Insert");
		req.setParameter("id_msg", "自动");
		String[] keys = { "date_schedule", "time_schedule", "receiver", "title", "retry_cnt", "id_area", "id_oper", "speed",
				"file0", "faxtype" };
		for (int i = 0; i < keys.length; i++)
			req.setParameter(keys[i], (String) request.getParameter(keys[i]));
		// The page range arrives as startPage and endPage and is stored as start_page and
		// end_page, which FaxSender forwards to the phone server.
		req.setParameter("start_page", (String) request.getParameter("startPage"));
		req.setParameter("end_page", (String) request.getParameter("endPage"));
		req.setParameter("msg_state", "0");
		req.setParameter("dt_create", DateHelper.getCurDate());
		req.setParameter("tm_create", DateHelper.getCurTime());
		new DoService().execute(req, new DoResponse());
		// Wakes the sender only after the insert, so a fax that is already due goes out without
		// waiting for the poll interval.
		FaxSender.wakeup();
	}

	/** 带 id_msg 时为已发传真的状态（写回 fax_out），否则为收到的传真（记入 fax_in） */
	public void addInFax(CRequest request) throws Exception {
		DoRequestLocal req;
		// The presence of the id_msg key, not its value, selects the update branch, even when the
		// value is null.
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
		// inUse is stored as in_use on both branches.
		req.setParameter("in_use", (String) request.getParameter("inUse"));
		// A zero result from execute is reported as an unknown fax naming id_msg, on either
		// branch.
		if (new DoService().execute(req, new DoResponse()) == 0)
			throw new Exception("无此传真:" + request.getParameter("id_msg"));
	}

	/** 消息文件：把 memo 写为 msgfileTo 目录下的 id.txt */
	public void addMsgFile(String id, String memo) throws Exception {
		// msgfileTo is concatenated directly, so it must end with a path separator. An existing
		// file with the same id is overwritten.
		Writer w = new OutputStreamWriter(new FileOutputStream(AP.msgfileTo + id + ".txt"), "UTF-8");
		try {
			w.write(memo);
		} finally {
			w.close();
		}
	}
}
