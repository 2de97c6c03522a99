/*
 * Front controller for /v/<biz>. It looks up the business class and method in the "biz" rows of
 * SysPara.qc, then runs them inside one JDBC transaction. That transaction is committed when the
 * reply code is 0 and rolled back otherwise. init starts the shared services once, and doPost
 * serves each request. The reply is always written as XML, even after an exception.
 */
package com.valbetro.v.web;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.HashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import com.valbetro.b.sa.sale.web.SP;
import com.valbetro.business.web.AP;
import com.valbetro.qo.util.DBManager;
import com.valbetro.qo.util.SysPara;
import com.valbetro.reminder.impl.RemindScheduler;

/**
 * 控制器：/v/&lt;业务号&gt; 按 app_config.xml 的 &lt;biz id=".." class=".." method=".."/&gt; 调用业务类，
 * 返回码为 0 时提交事务，否则回滚，再写出应答
 */
public class VServlet extends HttpServlet {
	static Logger log = Logger.getLogger(VServlet.class.getName());

	public void init() throws ServletException {
		try {
			// Creating AP comes first because the lines below read SysPara.baseRealPath and the AP
			// settings.
			new AP(getServletContext());
			// 日志设置：WEB-INF/Log4J.lcf，改动（如基础参数的 logLevel）在 2 秒内生效
			PropertyConfigurator.configureAndWatch(SysPara.baseRealPath + "WEB-INF" + File.separator + "Log4J.lcf", 2000);
			AP.reloadLocal();
			new SP();
			// 消息服务：短信、邮件发送线程
			MSTW.start();
			// 002：提醒调度
			RemindScheduler.start();
			// 基础服务：IVR 呼叫服务、数据库服务与传真发送线程
			VBeanManager.register("IVRCallServerThread", new IVRCallServer().start());
			// This is the object BSerTest fetches by name and casts to VDBServerI.
			VBeanManager.register("VDBServerThread", new VDBServer());
			FaxSender.startSender();
		} catch (Exception e) {
			log.error("init err", e);
			// Rethrowing stops the servlet from being put into service.
			throw new ServletException(e);
		}
	}

	protected void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		doPost(req, res);
	}

	protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		req.setCharacterEncoding("UTF-8");
		// Drops the leading slash, so "/custAdd" becomes "custAdd". With no path the id is "",
		// which then fails the lookup.
		String bizId = req.getPathInfo() == null ? "" : req.getPathInfo().substring(1);
		VRequest vreq = new VRequest(req, res, getServletConfig());
		VResponse vres = new VResponse();
		Connection con = null;
		try {
			con = DBManager.getConnection();
			// Turning auto-commit off lets everything the business method does through
			// "_connection_" be committed or rolled back together.
			con.setAutoCommit(false);
			vreq.setData("_connection_", con);
			vreq.setData("qc", SysPara.qc);
			execute(bizId, vreq, vres);
			if (vres.getRCode() == 0)
				con.commit();
			else
				con.rollback();
		} catch (Exception e) {
			// Reflective calls wrap the business exception, so the cause is unwrapped to report
			// its own message.
			Throwable t = e instanceof InvocationTargetException ? e.getCause() : e;
			log.error("biz " + bizId + " err " + t, t);
			// Any exception becomes code -1 with the exception text as the message, and the
			// transaction is rolled back.
			vres.setRCode(-1);
			vres.setmsg(t.toString());
			try {
				if (con != null)
					con.rollback();
			} catch (Exception e2) {
				log.error("rollback err " + e2);
			}
		} finally {
			try {
				if (con != null)
					con.close();
			} catch (Exception e) {
			}
		}
		// This runs after the connection is closed, so the reply is written whether or not the
		// business call failed.
		String xml = ReplyXml.write(vres.getRCode(), vres.getmsg(), vres.getAllData());
		// The charset is taken from the generated XML, so the Content-Type header and the encoded
		// bytes always agree.
		String charset = ReplyXml.charset(xml);
		res.setContentType("text/xml;charset=" + charset);
		res.getOutputStream().write(xml.getBytes(charset));
	}

	static void execute(String bizId, VRequest vreq, VResponse vres) throws Exception {
		// Returns null when app_config.xml has no biz row whose id matches bizId.
		HashMap biz = SysPara.qc.getSpecificRow(bizId, "biz", "id");
		if (biz == null)
			throw new Exception("invalid biz id=" + bizId);
		Class cls = Class.forName((String) biz.get("class"));
		Object o = cls.getDeclaredConstructor().newInstance();
		String method = (String) biz.get("method");
		// Without a method attribute, the class must implement VBizExecuterI, or the cast throws
		// and the request fails with -1.
		if (method == null) {
			((VBizExecuterI) o).execute(vreq, vres);
			return;
		}
		try {
			// The init(VRequest, VResponse) hook is optional. Its absence is ignored, but an
			// exception it throws aborts the call.
			cls.getMethod("init", VRequest.class, VResponse.class).invoke(o, vreq, vres);
		} catch (NoSuchMethodException e) {
		}
		Method m = cls.getMethod(method, VRequest.class, VResponse.class);
		Object r = m.invoke(o, vreq, vres);
		// A negative Integer becomes the reply code; for example, returning -2 leads to a
		// rollback. A non-negative Integer, null or any other object leaves the code as the method
		// set it. A String sets code 0 and becomes the message.
		if (r instanceof Integer && ((Integer) r).intValue() < 0)
			vres.setRCode(((Integer) r).intValue());
		else if (r instanceof String) {
			vres.setRCode(0);
			vres.setmsg((String) r);
		}
	}
}
