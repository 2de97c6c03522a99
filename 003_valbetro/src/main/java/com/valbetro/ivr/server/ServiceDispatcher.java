/*
 * Routes IVR, fax, messaging and maintenance requests to one handler method each, chosen by the
 * vo_id parameter. Each handler fills a VResponse and returns a status code. execute stores vo_id
 * and the log level before dispatching, and the handlers that build XML by hand copy that stored
 * voId into their vo_id attribute, so they expect execute to have run first on the same instance.
 * Handlers do one of four things: hand work to named server threads and MSTW queues, forward
 * requests over HTTP with MyHttpPost, run local SQL through QueryService and DoService, or bundle
 * log files and mail them with JavaMail. paginate, writeLogs, backupV2Logs, getJarList and
 * checkCallbackPhone are helpers for getCustCall, sendLog and requestCallback. voId, result and
 * dbServer are per-instance state, while logger and msgFileSender are static and shared by all
 * instances.
 */
package com.valbetro.ivr.server;

import com.valbetro.business.web.AP;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.fo.FoRequestHttp;
import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoResponse;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.fo.FoService;
import com.valbetro.qo.util.CodeName;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.MBean;
import com.valbetro.qo.web.QueryRequestHttp;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.ComUtil;
import com.valbetro.util.MyHttpPost;
import com.valbetro.util.SPrint;
import com.valbetro.v.fetch.server.CBDBOper;
import com.valbetro.v.fetch.web.CBP;
import com.valbetro.v.msg.common.MsgExecuterI;
import com.valbetro.v.msg.mail.MyAuthenticator;
import com.valbetro.v.web.IVRCallServerI;
import com.valbetro.v.web.MSTW;
import com.valbetro.v.web.MWeb;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VDBServerI;
import com.valbetro.v.web.VMsgFactory;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import com.valbetro.v.web.VersionManager;
import com.valbetro.v.web.ProductVersion;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ServiceDispatcher implements VBizExecuterI {

	/**
	 * Static, so the level execute sets for one request applies to every instance and thread
	 * logging through it until a later request changes it.
	 */
	static Logger logger = Logger.getLogger(ServiceDispatcher.class.getName());
	/**
	 * Created by sendMsgFile on its first call and then reused by every instance, since the field
	 * is static.
	 */
	static MSTW msgFileSender = null;

	/** 控制台Bean */
	MBean mBean = null;

	/** 日志标志位 */
	String logFlag = null;

	/** 服务id */
	String voId = null;

	/** 返回结果 */
	int result = 0;

	/**
	 * Looked up by name from VBeanManager the first time addPopModifyCustCalls runs, then kept for
	 * later calls on this instance.
	 */
	VDBServerI dbServer = null;

	/**
	 * Reads _log_ and vo_id, calls the handler whose name matches vo_id, and returns that
	 * handler's code. A _log_ of "0" lowers the shared logger to INFO; any other value, or none,
	 * sets DEBUG. voId is stored in the field before dispatch because several handlers write it
	 * into their XML replies. An exception that escapes a handler becomes RCode -1, with the
	 * exception text as message, and a return of -1. Handlers that catch their own errors return
	 * normally instead.
	 */
	public int execute(VRequest request, VResponse response) throws Exception {
		try {
			logFlag = request.getParameter("_log_");
			if (logFlag != null && logFlag.equals("0")) {
				logger.setLevel(Level.INFO);
			} else {
				logger.setLevel(Level.DEBUG);
			}

			voId = request.getParameter("vo_id");
			if (logger.isDebugEnabled()) {
				logger.debug("BService vo_id=" + voId);
			}

			// A null vo_id and an unmatched one both throw, so both end in the catch below as
			// RCode -1.
			if (voId == null)
				throw new Exception("invalid vo_id=" + voId);
			else if (voId.equals("sendIVR")) {
				result = sendIvrCall(request, response);
			} else if (voId.equals("sendMsgFile")) {
				result = sendMsgFile(request, response);
			} else if (voId.equals("checkP")) {
				result = checkStatus(request, response);
			} else if (voId.equals("getVoltageB")) {
				result = getVoltage(request, response);
			}
			else if (voId.equals("fastFax"))
				result = fastFax(request, response); // "本地大文件传送"
			else if (voId.equals("sndFaxsnd2V"))
				result = sendFaxStatus(request, response); // 发送的传真状态上传
			else if (voId.equals("sndFaxrcv2V"))
				result = receiveFax(request, response); // 接收传真
			else if (voId.equals("getCustCall"))
				result = getCustCall(request, response); // 取来电日志
			else if (voId.equals("sendLog"))
				result = sendLog(request, response);
			else if (voId.equals("getSmsBal"))
				result = getSmsBalance(request, response);
			else if (voId.equals("getFaxBal"))
				result = getFaxBalance(request, response);
			else if (voId.equals("refreshWanIP"))
				result = refreshWanIp(request, response);
			else if (voId.equals("logIVRcr"))
				result = logIvrCallRecord(request, response);
			else if (voId.equals("stopIVRthread"))
				result = stopIvrThread(request, response);
			else if (voId.equals("getLoc"))
				result = getLocation(request, response);
			else if (voId.equals("callback"))
				result = requestCallback(request, response);
			else if (voId.equals("mig4To5"))
				result = migrate(request, response);
			else
				throw new Exception("invalid vo_id=" + voId);

		} catch (Exception e) {
			response.setRCode(-1);
			response.setmsg(e.toString());
			return -1;
		}

		return result;
	}

	/** 空操作 */
	private int noop(VRequest request, VResponse response) throws Exception {

		// Returns 0 and leaves the response untouched, so RCode keeps whatever value it already
		// had.
		return 0;
	}

	/**
	 * Parses monitoring rows from the data parameter and passes each valid row to
	 * dbServer.addPopModifyCustCall as a CRequest. A missing data parameter is answered with RCode
	 * 0 and an XML error rather than an exception.
	 */
	private int addPopModifyCustCalls(VRequest request, VResponse response) throws Exception {
		if (dbServer == null)
			dbServer = (VDBServerI) VBeanManager.getServerByName("VDBServerThread");

		String dbString = request.getParameter("data");
		if (dbString == null) {
			response.setRCode(0);
			response.setXMLerror("无数据!");
			return 0;
		}

		// String.split takes a regular expression, but this separator has no special characters,
		// so it matches literally. Trailing empty rows are dropped by split, so a trailing
		// separator adds no row.
		String[] rows = dbString.split("XITLC900Y"); // 行(记录)的分隔符为
																									// XITLC900Y
		for (int i = 0; i < rows.length; i++) {
			// A row must split into exactly five columns: "a|b|c|d|e" is passed on, while
			// "a|b|c|d" is logged with its length and skipped. Note that the start time goes out
			// under the key startTime.
			String[] cols = MySplit.splitBasicNull(rows[i], '|');

			if (cols.length != 5) {
				logger.error("监控数据非法!" + rows[i] + " len=" + cols.length);
			} else {
				CRequest req = new CRequest();
				// 1-ch 2-phone_cust 3-start_time 4-code_reason 5-memo
				req.setParameter("ch", cols[0]);
				req.setParameter("phone_cust", cols[1]);
				req.setParameter("startTime", cols[2]);
				req.setParameter("code_reason", cols[3]);
				req.setParameter("memo", cols[4]);
				dbServer.addPopModifyCustCall(req);
			}
		}

		// Success is reported even when every row was malformed and skipped.
		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return 0;

	}

	/**
	 * Copies every parameter of the underlying servlet request, including vo_id and _log_, into a
	 * CRequest. It then queues that request with addCR on the server registered as
	 * IVRCallServerThread. The reply reports success as soon as addCR returns.
	 */
	private int sendIvrCall(VRequest request, VResponse response) throws Exception {
		IVRCallServerI server = (IVRCallServerI) VBeanManager.getServerByName("IVRCallServerThread");

		String s = null;
		CRequest req = new CRequest();
		for (Enumeration enum1 = request.req.getParameterNames(); enum1.hasMoreElements();) {
			// 取参数放入C中
			s = (String) enum1.nextElement();
			req.setParameter(s, request.req.getParameter(s));
		}
		server.addCR(req);

		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return 0;
	}

	/**
	 * Returns whatever text logcr produces on the IVR call server as the XML message.
	 */
	private int logIvrCallRecord(VRequest request, VResponse response) throws Exception {
		IVRCallServerI server = (IVRCallServerI) VBeanManager.getServerByName("IVRCallServerThread");
		String s = server.logcr();

		response.setRCode(0);
		response.setXMLmsg(s);
		return 0;
	}

	/**
	 * idx is parsed with Integer.valueOf, so a missing or non-numeric idx throws
	 * NumberFormatException, which execute turns into RCode -1.
	 */
	private int stopIvrThread(VRequest request, VResponse response) throws Exception {
		IVRCallServerI server = (IVRCallServerI) VBeanManager.getServerByName("IVRCallServerThread");
		String s = server.stopThread(Integer.valueOf(request.getParameter("idx")));

		response.setRCode(0);
		response.setXMLmsg(s);
		return 0;
	}

	/**
	 * Asks the remote service at AP.v2url for channel voltages and rewrites the reply as gb2312
	 * XML, with one chStatus element per channel. RCode stays -1 until the XML is complete, so a
	 * failed post or an unexpected reply shape leaves through execute as an error.
	 */
	private int getVoltage(VRequest request, VResponse response) throws Exception {
		response.setRCode(-1);

		CRequest req = new CRequest();
		req.setParameter("vo_id", "getVoltage");
		req.setParameter("_secs_", AP.secs);
		req.setParameter("_log_", "0");

		req.setParameter("vtype", "");
		req.setParameter("repType", ""); // 用列表形式返回

		MyHttpPost sender = new MyHttpPost();

		logger.debug("send post cr=" + req + " url=" + AP.v2url);
		
		CResponse res = sender.sendRequest(req, AP.v2url);

		// Only the first map of the first result list is read. Each key, minus its first
		// character, is used as the channel number (a key "c12" gives channel "12"), and each
		// value is that channel's voltage.
		ArrayList als = (ArrayList) res.getParameter("ArrayList");
		ArrayList al = (ArrayList) als.get(0);
		MyHashMap hm = (MyHashMap) al.get(0); // used just only one

		StringBuffer sb = new StringBuffer(256);
		long millis = System.currentTimeMillis();

		sb.append("<?xml version=\"1.0\" encoding=\"gb2312\"?><result generated=\"").append(millis);
		sb.append("\"").append(" vo_id=\"").append(voId).append("\"").append(">");

		// The entries are gathered as CodeName pairs so CodeNameComparator can sort them as
		// integers. Channels 2, 10, 9 come out as 2, 9, 10, where string order would give 10, 2,
		// 9. A channel that is not an integer makes the sort throw.
		ArrayList volAl = new ArrayList();
		Iterator iter = hm.keySet().iterator();

		while (iter.hasNext()) {
			String key = (String) iter.next();
			String vol = hm.get(key);
			String ch = key.substring(1);

			volAl.add(new CodeName(ch, vol));
		}

		// 排序：根据通道号
		Collections.sort(volAl, new CodeNameComparator());

		// 直接拼出返回的Xml
		CodeName cn = null;
		for (int i = 0; i < volAl.size(); i++) {
			cn = (CodeName) (volAl.get(i));
			sb.append("<chStatus>");
			sb.append("<ch>").append(cn.getCode()).append("</ch>");
			sb.append("<vol>").append(cn.getName()).append("</vol>");
			sb.append("</chStatus>");
		}

		sb.append("</result>");

		response.setRCode(0);
		response.setmsg(sb.toString());
		return 0;
	}

	/**
	 * Accepts an uploaded fax document, checks its type and fields, stages a copy with the right
	 * suffix in the fax attachment folder, and queues an outgoing fax with MSTW.addOutFax. The
	 * upload itself is done by FoService with action uploadFile in module fax. Its first result
	 * row supplies both the form fields and the stored file id. Any step that throws is caught
	 * here, logged and returned as -1 with the exception text, and RCode becomes 0 only after
	 * addOutFax.
	 */
	public int fastFax(VRequest request, VResponse response) throws Exception {

		response.setRCode(-1);

		try {
			MSTW smMgr = new MSTW();

			request.req.setAttribute("fo_id", "uploadFile"); // 设置对应的业务号
			FoRequestI foreq = new FoRequestHttp(request.req, request.res);
			foreq.setServletConfig(request.servletConfig);
			foreq.setParameter("action", "uploadFile"); // uploadFile Implemented
																									// in FoService
			foreq.setParameter("_module_", "fax");// Implemented in FoService
			String wstr = DateHelper.getCurDateLongestString();
			// The module id is the date string from getCurDateLongestString followed by one digit,
			// the current milliseconds modulo 9, so 0 to 8. For example, millis of 1000 gives 1000
			// % 9 = 1 and appends "1".
			long lwstr = System.currentTimeMillis() % 9;
			foreq.setParameter("_id_module_", wstr + lwstr);
			FoService fo = new FoService();
			FoResponseI foResponse = new FoResponse();
			fo.execute(foreq, foResponse);
			ArrayList al = (ArrayList) foResponse.getParameter("ArrayList");
			logger.debug("fax info al=" + al);
			MyHashMap hm = (MyHashMap) al.get(0);
			String faxType = hm.get2("faxtype");
			// The type HFAX needs both VersionManager checks to pass; every other fax type skips
			// them.
			if (faxType.equals("HFAX")) {
				if (!VersionManager.isas() || !VersionManager.val("ar")) // 要求授权有效
					throw new Exception("本版本不支持该操作");
			}

			String _filename_ = hm.get2("_filename_");
			String suffix = ComUtil.getFileSuffix(_filename_);
			// HFAX accepts DOC, TIF or TIFF; other types accept DOC, TIF, RTF, TXT, PDF, XLS or
			// JPG. Suffixes are compared without regard to case, and a file name with no suffix
			// fails both checks.
			if (faxType.equals("HFAX")) {
				if (suffix == null || (!suffix.equalsIgnoreCase("DOC") && !suffix.equalsIgnoreCase("TIF") && !suffix.equalsIgnoreCase("TIFF")))
					throw new Exception("文件必须是tif格式");
			} else {
				if (suffix == null || (!suffix.equalsIgnoreCase("DOC") && !suffix.equalsIgnoreCase("TIF")
						&& !suffix.equalsIgnoreCase("RTF") && !suffix.equalsIgnoreCase("TXT")
						&& !suffix.equalsIgnoreCase("PDF") && !suffix.equalsIgnoreCase("XLS") && !suffix.equalsIgnoreCase("JPG")))
					throw new Exception("文件必须是RTF、TXT、DOC、TIF、PDF、XLS、JPG格式之一");
			}

			String id_file = hm.get2("_id_file_");
			// The stored upload lies under attachPath plus a fax folder, joined with backslashes.
			// A separator is added only when attachPath lacks a trailing one, so D:\att and
			// D:\att\ both give D:\att\fax\.
			String path = SysPara.attachPath;
			if (!path.endsWith("\\"))
				path += "\\";
			path += "fax" + "\\";

			id_file = path + id_file;
			// For HFAX the staged copy must be a .tif. A DOC is first copied to .doc and converted
			// by SPrint.print into .tif, and the temporary .doc is deleted before the return code
			// is checked. TIF and TIFF inputs are copied straight to .tif. Other types keep their
			// own suffix: id abc with suffix pdf gives abc.pdf beside abc.
			if (faxType.equals("HFAX")) {
				if (suffix.equalsIgnoreCase("DOC")) {
					ComUtil.copyFile(id_file, id_file + ".doc");
					logger.error("fastFax:sprint..");
					int iret = SPrint.print(id_file + ".doc", id_file + ".tif");
					ComUtil.delFile(id_file + ".doc");
					if (iret != 0) // errorOccurred
						throw new Exception("doc文件转换错!");
				} else
					ComUtil.copyFile(id_file, id_file + ".tif");
			} else {
				logger.debug("id_file_fullpath=" + id_file);
				ComUtil.copyFile(id_file, id_file + "." + suffix);
			}

			CRequest req = new CRequest();
			String time_type = hm.get2("time_type");
			// A time_type of "1" means send now, using the current date and time. Any other value,
			// null included, takes the scheduled date and time from the form.
			if (time_type != null && time_type.equals("1")) {
				req.setParameter("date_schedule", DateHelper.getCurDate());
				req.setParameter("time_schedule", DateHelper.getCurTime());
			} else {
				req.setParameter("date_schedule", hm.get2("date_schedule"));
				req.setParameter("time_schedule", hm.get2("time_schedule"));
			}

			String receiver = hm.get2("receiver"); // 接收者的电话号码
			// This check runs after the file has been staged, but throwing here still stops the
			// request before addOutFax, so nothing is queued.
			if (!ComUtil.isSMSs(receiver)) {
				// 数字｜,逗号分隔的发送号码串
				throw new Exception("非法接收者电话号码" + receiver);
			}
			req.setParameter("receiver", receiver);

			req.setParameter("title", hm.get2("title")); // 传真标题
			req.setParameter("retry_cnt", hm.get2("retry_cnt")); // 重拨次数
			req.setParameter("id_area", hm.get2("id_area"));
			req.setParameter("id_oper", hm.get2("id_oper"));
			req.setParameter("speed", hm.get2("d1")); // 传真速度
			req.setParameter("startPage", hm.get2("s1_8")); // 扩展字段：开始发送页
			req.setParameter("endPage", hm.get2("s2_8")); // 扩展字段：结束发送页
			// For HFAX both page fields must be strict numbers. The parameters are already set by
			// this point, but the throw skips addOutFax.
			if (faxType.equals("HFAX")) {
				if (!ComUtil.isNumberStrict(hm.get2("s1_8"))
						|| !ComUtil.isNumberStrict(hm.get2("s2_8")))
					throw new Exception("开始或结束页设置错,[0为缺省全部发送]");
			}
			// file0 gets the bare stored file id, without the fax folder or the suffix added to
			// the staged copy.
			req.setParameter("file0", hm.get2("_id_file_")); // 扩展字段：文件目录名
			req.setParameter("faxtype", hm.get2("faxtype")); // 扩展字段：是专业传真否
			smMgr.addOutFax(req);
		} catch (Exception e) {
			logger.error("fastFax:" + e);
			response.setmsg(e.toString());
			return -1;
		}

		response.setRCode(0);
		response.setmsg("信息已被提交");
		return 0;
	}

	/**
	 * Handles an incoming fax. The file is stored through FoService as in fastFax, then its
	 * sender, getid, inUse flag and stored file id are queued with MSTW.addInFax. A failure
	 * becomes an XML error while the method still returns 0, so execute reports 0 even though
	 * RCode in the response stays -1.
	 */
	public int receiveFax(VRequest request, VResponse response) throws Exception {

		response.setRCode(-1);

		try {
			MSTW smMgr = new MSTW();

			request.req.setAttribute("fo_id", "uploadFile"); // 设置对应的业务号
			FoRequestI foreq = new FoRequestHttp(request.req, request.res);
			foreq.setServletConfig(request.servletConfig);
			foreq.setParameter("action", "uploadFile"); // uploadFile Implemented
																									// in FoService
			foreq.setParameter("_module_", "fax");// Implemented in FoService
			String wstr = DateHelper.getCurDateLongestString();
			long lwstr = System.currentTimeMillis() % 9;
			foreq.setParameter("_id_module_", wstr + lwstr);
			FoService fo = new FoService();
			FoResponseI foResponse = new FoResponse();
			fo.execute(foreq, foResponse);
			ArrayList al = (ArrayList) foResponse.getParameter("ArrayList");
			logger.debug("fo al=" + al);
			MyHashMap hm = (MyHashMap) al.get(0);
			String sender = hm.get2("sender");
			String getid = hm.get2("getid");

			CRequest req = new CRequest();
			req.setParameter("inUse", hm.get2("inUse"));
			req.setParameter("sender", sender);
			req.setParameter("getid", getid);
			req.setParameter("file0", hm.get2("_id_file_")); // 扩展字段：文件目录名
			smMgr.addInFax(req);
		} catch (Exception e) {
			logger.error("sndFaxrcv2V:" + e);
			response.setXMLerror(e.toString());
			return 0;
		}

		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return 0;
	}

	/**
	 * Queues a status report for a fax sent earlier. It copies inUse, id_msg, id_result and
	 * msg_state, and stores the msg parameter as memo, through the same addInFax call used for
	 * received faxes. Errors are handled as in receiveFax: XML error, RCode -1, return 0.
	 */
	public int sendFaxStatus(VRequest request, VResponse response) throws Exception {
		response.setRCode(-1);

		try {
			MSTW smMgr = new MSTW();

			CRequest req = new CRequest();
			req.setParameter("inUse", request.getParameter("inUse"));
			req.setParameter("id_msg", request.getParameter("id_msg"));
			req.setParameter("id_result", request.getParameter("id_result"));
			req.setParameter("msg_state", request.getParameter("msg_state"));
			req.setParameter("memo", request.getParameter("msg")); // 返回信息
			smMgr.addInFax(req);
		} catch (Exception e) {
			logger.error("sndFaxsnd2V:" + e);
			response.setXMLerror(e.toString());
			return 0;
		}

		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return 0;
	}

	/**
	 * Orders CodeName entries by their code parsed as an integer. Integer.compareTo is used rather
	 * than subtraction, so extreme values cannot overflow the comparison. It is an inner,
	 * non-static class, so it is created through the current dispatcher instance.
	 */
	public class CodeNameComparator implements Comparator {

		public int compare(Object obj1, Object obj2) {
			CodeName cn1 = (CodeName) obj1;
			CodeName cn2 = (CodeName) obj2;

			return Integer.valueOf(cn1.getCode()).compareTo(Integer.valueOf(cn2.getCode()));
		}

	}

	/**
	 * 从已获取的数据中分页
	 * 
	 * @param al
	 *          所有的数据
	 * @return 分页段
	 * @throws Exception
	 */
	private ArrayList paginate(ArrayList al, QueryRequestI query) throws Exception {

		// The pn parameter picks one of three modes. When pn is absent, each result list is
		// trimmed to a row cap; "-1" returns everything; any other value is a 1-based page number.
		// Every mode writes _totalpn_, _prepn_, _nextpn_ and _pn_ back into query for the caller
		// to read. A pn that is not an integer makes Integer.valueOf throw.
		String pn = query.getParameter("pn");
		int ipn = 1;

		// 无须分页
		if (pn == null) {
			// A SysPara.maxRows of 0 means the default cap of 200. The loop removes entries from
			// the end of each inner list down to index maxRows: 250 rows with a cap of 200 loses
			// indices 249 to 200 and keeps 200. Unlike paged mode, this trims every list in al,
			// not only the first.
			short maxRows = SysPara.maxRows;
			if (maxRows == 0)
				maxRows = 200;

			for (int ij = 0; ij < al.size(); ij++) {
				ArrayList detail = (ArrayList) al.get(ij);
				for (int con = detail.size() - 1; con > maxRows - 1; con--)
					detail.remove(con);
			}
			query.setParameter("_totalpn_", "1");
			query.setParameter("_prepn_", "1");
			query.setParameter("_nextpn_", "1");
			query.setParameter("_pn_", "1");
			return al;
		}
		// 返回全部数据
		else if (pn.equals("-1")) {
			query.setParameter("_totalpn_", "1");
			query.setParameter("_prepn_", "1");
			query.setParameter("_nextpn_", "1");
			query.setParameter("_pn_", "1");
			return al;
		}
		// 分页
		else {
			ipn = Integer.valueOf(pn); // at this point,pn!=null
		}

		// 拿出总记录
		ArrayList sum = (ArrayList) al.get(0);

		// set:total counts
		int total = sum.size();
		// Only the first list in al is paged, and _totalcnt_ is set only in this paged mode.
		query.setParameter("_totalcnt_", String.valueOf(total));

		// set:total pages
		int filledRecords = SysPara.pageRows;
		// A SysPara.pageRows of 0 falls back to 10 rows per page.
		if (filledRecords == 0)
			filledRecords = 10;

		int rowsPerPage = filledRecords;

		int totalpn = 0;
		// Page count rounds up. With 10 rows per page, 23 rows give 23/10 = 2 plus one for the
		// remainder, so 3 pages; 20 rows give exactly 2; 0 rows give 0.
		if ((total % rowsPerPage) == 0) {
			// 工整的分页
			totalpn = total / rowsPerPage;
		} else {
			// 有填充的分页
			totalpn = total / rowsPerPage + 1; // 因为直接的整数除法，结果为整
																					// 而填充记录，所以至少多一页
		}
		query.setParameter("_totalpn_", String.valueOf(totalpn));

		// set:previous page
		int prepn = (ipn - 1 == 0) ? 1 : ipn - 1;
		// The previous page is pn-1, floored at 1 and capped at the last page. The next page is
		// pn+1, capped at the last page. With 3 pages: pn 1 gives prev 1, next 2; pn 2 gives prev
		// 1, next 3; pn 3 gives prev 2, next 3; pn 7 gives prev 3, next 3.
		query.setParameter("_prepn_",
				String.valueOf(prepn >= totalpn ? totalpn : prepn));

		// set:next page
		int nextpn = (ipn + 1 >= totalpn) ? totalpn : (ipn + 1);
		query.setParameter("_nextpn_", String.valueOf(nextpn));

		int notFilledPageIdx = 1; // 序号为1的页不填充
		if (sum.size() <= filledRecords) // 序号为1的页无填充
			notFilledPageIdx = 1;
		// 确定实际的页值
		int pagepn = 0;
		// A page number past the end shows the last page, so pn 7 with 3 pages returns page 3.
		if (ipn > totalpn) // 超出范围，取最后一页
			pagepn = totalpn;
		else
			pagepn = ipn;

		// _pn_ reports the page actually returned. With no rows, totalpn and pagepn are both 0 and
		// al comes back unchanged.
		query.setParameter("_pn_", String.valueOf(pagepn));

		// 空的记录集，快速返回
		if (pagepn == 0)
			return al;

		// 取得实际的页所有记录 集
		int nowIdx = (pagepn - 1) * filledRecords;
		// Page p covers rows (p-1)*rowsPerPage through p*rowsPerPage-1, cut at the total, so page
		// 3 of 23 rows copies rows 20, 21 and 22. The page replaces the first list inside al,
		// which changes the caller's al in place as well as returning it.
		ArrayList pagesum = new ArrayList();

		for (int i = 0, j = nowIdx; j < (pagepn * rowsPerPage); j++, i++) {
			if (j >= total)
				break;

			pagesum.add(i, sum.get(j));
		}

		al.set(0, pagesum);
		return al;
	}

	/**
	 * Returns the customer call log as hand-built XML. Rows come from query 5000 run through
	 * QueryService, are paged by paginate, and each becomes one CustCall element. The charset
	 * parameter, gb2312 by default, is only written into the XML declaration. A query failure
	 * throws out to execute.
	 */
	private int getCustCall(VRequest request, VResponse response) throws Exception {
		response.setRCode(0);

		String charset = request.getParameter("charset");
		if (charset == null)
			charset = "gb2312";

		// 参数预处理
		int allPn = 1; // 总页数
		int allCount = 0; // 所有结果
		long millis = System.currentTimeMillis();

		QueryService service = new QueryService();
		QueryRequestI query = null;

		// The query to run is chosen by setting query_id as an attribute on the servlet request
		// before QueryRequestHttp wraps it.
		request.req.setAttribute("query_id", "5000");
		query = new QueryRequestHttp(request.req, null);
		ArrayList al = service.getMultipleRows(query); // 同步执行
		ArrayList sum = (ArrayList) al.get(0);

		// set:total counts
		allCount = sum.size();
		// With no rows, the reply carries zero counts and zero page numbers, has no CustCall
		// elements, and skips paginate.
		if (sum.size() == 0) { // 无记录
			StringBuffer sb = new StringBuffer(512);
			sb.append("<?xml version=\"1.0\" encoding=\"").append(charset).append("\"?>" + "<result generated=\"").append(millis)
					.append("\"");
			sb.append(" totalCnt=\"").append(allCount).append("\"");
			sb.append(" curPn=\"").append("0").append("\"");
			sb.append(" totalPn=\"").append("0").append("\"");
			sb.append(" prePn=\"").append("0").append("\"");
			sb.append(" nextPn=\"").append("0").append("\"");
			sb.append(" vo_id=\"").append(voId).append("\"").append(">");
			sb.append("</result>");

			response.setRCode(0);
			response.setmsg(sb.toString());
			return 0;
		}

		// paginate writes the paging figures into query, and the attributes below read them back.
		// allCount was taken before paging, so totalCnt is the full row count even though only one
		// page is listed.
		al = paginate(al, query); // 执行分页算法

		al = (ArrayList) al.get(0); // 找回真实的记录集合
		StringBuffer sb = new StringBuffer(2048);
		sb.append("<?xml version=\"1.0\" encoding=\"").append(charset).append("\"?>" + "<result generated=\"").append(millis)
				.append("\"");
		sb.append(" totalCnt=\"").append(allCount).append("\"");
		sb.append(" totalPn=\"").append(query.getParameter("_totalpn_")).append("\"");
		sb.append(" curPn=\"").append(query.getParameter("_pn_")).append("\"");
		sb.append(" prePn=\"").append(query.getParameter("_prepn_")).append("\"");
		sb.append(" nextPn=\"").append(query.getParameter("_nextpn_")).append("\"");
		sb.append(" vo_id=\"").append(voId).append("\"").append(">");

		MyHashMap hm = null;

		for (int con = 0; con < al.size(); con++) {
			hm = (MyHashMap) al.get(con);
			sb.append("<CustCall>");
			sb.append("<id>").append(hm.get2("s1_16")).append("</id>");
			sb.append("<sn>").append(hm.get2("ser_no")).append("</sn>");
			sb.append("<ch>").append(hm.get2("ch")).append("</ch>");
			sb.append("<dir>").append(hm.get2("direction")).append("</dir>");
			sb.append("<vt>").append(hm.get2("voice_type")).append("</vt>");
			sb.append("<ph>").append(hm.get2("phone_cust")).append("</ph>");
			sb.append("<dt>").append(hm.get2("call_date")).append("</dt>");
			sb.append("<tms>").append(hm.get2("start_time")).append("</tms>");
			sb.append("<tme>").append(hm.get2("end_time")).append("</tme>");
			sb.append("<oper>").append(hm.get2("id_oper")).append("</oper>");

			// A blank file name is sent as the placeholder _NA_, so every CustCall has a file
			// element.
			String filename = hm.get2("filename");
			if (filename.trim().length() > 0)
				sb.append("<file>").append(filename).append("</file>");
			else
				sb.append("<file>_NA_</file>");

			sb.append("</CustCall>");
		}

		sb.append("</result>");

		response.setRCode(0);
		response.setmsg(sb.toString());
		return 0;
	}

	/**
	 * Sends a support mail over SMTP whose body holds the caller's report fields, product version
	 * details and installed jar names, with two zipped log bundles attached. The SMTP host, user,
	 * password and recipient come from AP.getStringConfig, with built-in defaults, and SMTP
	 * authentication is on. Both bundles are built by writeLogs and backupV2Logs before sending,
	 * and their file names are also put in the response as log1 and log2. Any failure inside the
	 * try ends with RCode 0 and a message beginning 发送失败, so only the message tells failure from
	 * success.
	 */
	private int sendLog(VRequest request, VResponse response) throws Exception {

		response.setRCode(-1);
		String domain = "vendor";
		String postfix = ".example";
		Properties props = new Properties();

		Session session = null;
		Vector files = new Vector();
		logger.debug("MailSender sendMail start...");
		try {
			// Each absent report field becomes an empty string, so the subject and body never
			// contain the text null.
			String logid = request.getParameter("logid"); // 客户维护的发送序号,可编号
			if (logid == null)
				logid = "";
			String company = request.getParameter("unit"); // 公司
			if (company == null)
				company = "";
			String contact = request.getParameter("contact"); // 联系人
			if (contact == null)
				contact = "";
			String date = request.getParameter("date"); // 发生日期
			if (date == null)
				date = "";
			String time = request.getParameter("time"); // 发生时间
			if (time == null)
				time = "";
			String mob = request.getParameter("phone"); // 电话
			if (mob == null)
				mob = "";
			String situation = request.getParameter("situation"); // 情景
			if (situation == null)
				situation = "";
			String oper = request.getParameter("oper"); // 出现故障分机号
			if (oper == null)
				oper = "";
			String memo = request.getParameter("memo"); // 简要描述
			if (memo == null)
				memo = "";

			logger.debug("MailSender init ...");
			props.put("mail.smtp.host", AP.getStringConfig("logSmtpServer", "mail." + domain + postfix));
			props.put("mail.debug", "false");
			props.put("mail.smtp.auth", "true");

			session = Session.getInstance(props, new MyAuthenticator(AP
					.getStringConfig("logSmtpUser", "support@" + domain + postfix),
					AP.getStringConfig("logSmtpPwd", "SMTP_PASSWORD")));

			session.setDebug(false);
			logger.debug("MailSender init ...ok");

			MimeMessage message = new MimeMessage(session);
			InternetAddress from = null;

			from = new InternetAddress(AP.getStringConfig("logSmtpUser", "support@" + domain
					+ postfix));
			message.setFrom(from);

			InternetAddress to = new InternetAddress(AP.getStringConfig("logSmtpRcv",
					"logs@vendor.example"));
			message.addRecipient(Message.RecipientType.TO, to);

			// subject
			String title = ProductVersion.getProductName() + ProductVersion.getProductVersion()
					+ ProductVersion.getProductMarketVersion() + "|" + logid + "|" + company + "|" + contact;
			// The subject joins product name, version and market version, then logid, company and
			// contact separated by '|', for example ...|12|unit|contact.
			message.setSubject(title);
			logger.debug("MailSender init ...subject=" + title);

			String mailTxt = "lastnum=" + ProductVersion.getLastNumber() + "  sn3="
					+ ProductVersion.getAllSn3() + " cardIds=" + ProductVersion.getCardIds() + "\r\n";
			mailTxt += "Jar:" + getJarList() + "\r\n";

			mailTxt += "发送序号:" + logid + " 公司:" + company + " 联系方式:" + contact + "\r\n";
			mailTxt += "发生时间:" + date + " " + time + " 情景:" + situation + " 来电或外呼号码:" + mob + " 当时分机号:"
					+ oper + "\r\n";
			mailTxt += "简要描述:" + memo + "\r\n";

			message.setSentDate(new Date());
			message.setText(mailTxt);
			logger.debug("MailSender init ...body=" + mailTxt);

			String log1 = writeLogs(title, mailTxt);
			String log2 = backupV2Logs();
			response.setData("log1", log1);
			response.setData("log2", log2);

			// The attachments are found two path levels above baseRealParentPath. With D:\app\web\
			// the two cuts give D:\app\web and then D:\app. log1 is then read from
			// D:\app\cont\logs and log2 from D:\app\cont2\logs, the folders writeLogs and
			// backupV2Logs write to.
			String abspath = SysPara.baseRealParentPath;
			abspath = abspath.substring(0, abspath.lastIndexOf(File.separator));
			abspath = abspath.substring(0, abspath.lastIndexOf(File.separator));
			String filename = abspath + File.separator + "cont" + File.separator + "logs" + File.separator + log1;
			String filename2 = abspath + File.separator + "cont2" + File.separator + "logs" + File.separator + log2;
			logger.debug(filename);
			logger.debug(filename2);
			files.addElement(filename);
			files.addElement(filename2);

			// 收件人地址添加附件
			Multipart mp = new MimeMultipart();

			// Each path becomes one attachment named after its file. A missing zip makes the send
			// throw, and the catch below reports it.
			Enumeration efile = files.elements();
			while (efile.hasMoreElements()) {
				MimeBodyPart mbp = new MimeBodyPart();
				filename = efile.nextElement().toString();
				FileDataSource fds = new FileDataSource(filename);
				mbp.setDataHandler(new DataHandler(fds));
				mbp.setFileName(fds.getName());
				mp.addBodyPart(mbp);
			}

			files.removeAllElements();
			message.setContent(mp);

			// 将对message 的修改保存
			message.saveChanges();

			// Send message
			logger.debug("MailSender sendMail ...");
			// Transport.send connects using the session's properties and authenticator set up
			// above.
			Transport.send(message);
			logger.debug("MailSender sendMail ...ok");
		} catch (Exception e) {
			response.setRCode(0);
			logger.debug("MailSender sendMail ...failed");
			response.setmsg("发送失败:" + e.toString());
			return 0;
		}

		response.setRCode(0);
		response.setmsg("发送成功");
		return 0;
	}

	/**
	 * Lists the file names in cont/common/lib, two levels above baseRealParentPath as in sendLog,
	 * and keeps those containing any of the listed prefixes, each followed by a space. A missing
	 * or unreadable directory makes File.list return null, which is treated as empty and gives "".
	 */
	private String getJarList() throws Exception {

		String webpath = SysPara.baseRealParentPath;
		webpath = webpath.substring(0, webpath.lastIndexOf(File.separator));
		webpath = webpath.substring(0, webpath.lastIndexOf(File.separator));

		webpath = webpath + File.separator + "cont" + File.separator + "common" + File.separator + "lib";

		String sumnames = "";
		String filenames[] = new File(webpath).list();
		if (filenames == null)
			filenames = new String[0];
		for (int i = 0; i < filenames.length; i++) {
			if (filenames[i].indexOf("vrg-") != -1 || filenames[i].indexOf("vrg-") != -1
					|| filenames[i].indexOf("brg-") != -1 || filenames[i].indexOf("qorg-") != -1
					|| filenames[i].indexOf("myUtilrg-") != -1 || filenames[i].indexOf("rmdrg-") != -1
					|| filenames[i].indexOf("lcallrg-") != -1 || filenames[i].indexOf("sarg-") != -1)
				sumnames += filenames[i] + " ";
		}

		return sumnames;
	}

	/**
	 * Builds the first log bundle. A fresh folder v_<date0> under cont/logs receives runinfo.txt
	 * (holding the mail subject and body), recent log files and five configuration files. The
	 * folder is zipped, and only the zip is kept, renamed to v_log_<date0>.zip in cont/logs; that
	 * name is returned for sendLog to attach. Errors while writing runinfo.txt or copying a
	 * configuration file are ignored; failing to create the folder, copy a log or zip throws.
	 */
	private String writeLogs(String subject, String mailTxt) throws Exception {

		String filePath = SysPara.baseRealParentPath;
		// Configuration files are read from WebRoot directly under baseRealParentPath. It is
		// appended without a separator, so baseRealParentPath has to end with one for this path to
		// resolve.
		String filePath3 = filePath + "WebRoot" + File.separator;

		String abspath = filePath;
		abspath = abspath.substring(0, abspath.lastIndexOf(File.separator));
		abspath = abspath.substring(0, abspath.lastIndexOf(File.separator));

		String date0 = DateHelper.getCurDateLongestString();

		String dirname = abspath + File.separator + "cont" + File.separator + "logs";
		String dirname2 = dirname + File.separator + "v_" + date0;
		String filename = dirname2 + File.separator + "runinfo.txt";

		String dirname3 = abspath + File.separator + "cont2" + File.separator + "logs";
		String dirname4 = dirname3 + File.separator + "v2_" + date0;

		// The working folder is made fresh, deleted and recreated if it already exists. If it
		// cannot be created, the method throws before anything is copied.
		File file2 = new File(dirname2);
		if (!file2.exists()) {
			if (!file2.mkdirs())
				throw new Exception("目录不存在，创建失败！");
		} else {
			file2.delete();
			if (!file2.mkdirs())
				throw new Exception("目录存在，创建失败！");
		}

		try {
			File writeFile = new File(filename);
			if (writeFile.exists()) {
				writeFile.delete();
			}

			FileWriter writer = new FileWriter(filename);
			writer.write("\r\n" + subject + "\r\n");
			writer.write("\r\n" + mailTxt + "\r\n");
			writer.close();

		} catch (Exception e) {
		}

		// Files whose names contain localhost_v_log are copied only if dated within the last ten
		// days. Their date is read from characters 16 to 26 of a name like
		// localhost_v_log.yyyy-MM-dd.log. Other names starting with v.log are copied whatever
		// their age, and any other file is left out.
		String files[] = new File(dirname).list();
		if (files == null)
			files = new String[0];
		for (int i = 0; i < files.length; i++) {
			{
				if (files[i].indexOf("localhost_v_log") != -1) {
					String filei = files[i].substring(16, 26); // localhost_v_log.yyyy-MM-dd.log
					String curi = DateHelper.getCurDate() + "23:23:00";
					filei = filei + "12:23:00";

					// Today is taken at 23:23:00 and the file's day at 12:23:00, then whole days
					// are counted. A file from nine days ago gives 9 days 11 hours, truncated to
					// 9, and is copied; one from ten days ago gives 10 and is skipped.
					long diff = DateHelper.getTimeDiffByLongestStr(curi, filei);
					long ldiff = diff / (3600 * 1000 * 24); // day
					if (ldiff < 10) {
						ComUtil.copyFile(dirname + File.separator + files[i], dirname2 + File.separator + files[i]);
					}
				} else if (files[i].startsWith("v.log")) {
					ComUtil.copyFile(dirname + File.separator + files[i], dirname2 + File.separator + files[i]);
				}
			}
		}

		try {
			ComUtil.copyFile(filePath3 + "app_config.xml", dirname2 + File.separator + "app_config.xml");
		} catch (Exception e) {
		}
		try {
			ComUtil.copyFile(filePath3 + "sys_config.xml", dirname2 + File.separator + "sys_config.xml");
		} catch (Exception e) {
		}
		try {
			ComUtil.copyFile(filePath3 + "v_flow.xml", dirname2 + File.separator + "v_flow.xml");
		} catch (Exception e) {
		}
		try {
			ComUtil.copyFile(filePath3 + "sa_config.xml", dirname2 + File.separator + "sa_config.xml");
		} catch (Exception e) {
		}
		try {
			ComUtil.copyFile(filePath3 + "v_mconf.xml", dirname2 + File.separator + "v_mconf.xml");
		} catch (Exception e) {
		}

		logger.debug("zip...");
		// After zipping, the working folder is removed. The zip is then copied to its final name
		// in cont/logs and the temporary zip deleted.
		ComUtil.ZipDir(dirname2, dirname2 + "_log.zip");
		File file3 = new File(dirname2);
		ComUtil.delDir(dirname2);
		file3.delete();

		ComUtil.copyFile(dirname2 + "_log.zip", dirname + File.separator + "v_log_" + date0 + ".zip");
		ComUtil.delFile(dirname2 + "_log.zip");

		return "v_log_" + date0 + ".zip";
	}

	/**
	 * Builds the second bundle from cont2/logs. Recent localhost_v_log files and v.log files are
	 * copied into v2_<date0>, zipped, and kept only as v2_log_<date0>.zip in cont2/logs, whose
	 * name is returned. Unlike writeLogs, it adds no runinfo.txt or configuration files. date0 is
	 * read from the clock again here, so it can differ from the value writeLogs used.
	 */
	private String backupV2Logs() throws Exception {
		/* 备份v2的 */
		String filePath = SysPara.baseRealParentPath;
		String filePath3 = filePath + "WebRoot" + File.separator;

		String abspath = filePath;
		abspath = abspath.substring(0, abspath.lastIndexOf(File.separator));
		abspath = abspath.substring(0, abspath.lastIndexOf(File.separator));

		String date0 = DateHelper.getCurDateLongestString();

		String dirname = abspath + File.separator + "cont" + File.separator + "logs";
		String dirname2 = dirname + File.separator + "v_" + date0;

		// v2 common
		String dirname3 = abspath + File.separator + "cont2" + File.separator + "logs";
		String dirname4 = dirname3 + File.separator + "v2_" + date0;

		File file2 = new File(dirname4);
		if (!file2.exists()) {
			if (!file2.mkdirs())
				throw new Exception("目录不存在，创建失败！");
		} else {
			file2.delete();
			if (!file2.mkdirs())
				throw new Exception("目录存在，创建失败！");
		}

		// Uses the same ten-day rule as writeLogs, taking characters 16 to 26 of each
		// localhost_v_log name as the file's date.
		String files[] = new File(dirname3).list();
		if (files == null)
			files = new String[0];
		for (int i = 0; i < files.length; i++) {
			{
				if (files[i].indexOf("localhost_v_log") != -1) {
					String filei = files[i].substring(16, 26);
					String curi = DateHelper.getCurDate() + "23:23:00";
					filei = filei + "12:23:00";

					long diff = DateHelper.getTimeDiffByLongestStr(curi, filei);
					long ldiff = diff / (3600 * 1000 * 24); // day
					if (ldiff < 10) {
						ComUtil.copyFile(dirname3 + File.separator + files[i], dirname4 + File.separator + files[i]);
					}
				} else if (files[i].startsWith("v.log")) {
					ComUtil.copyFile(dirname3 + File.separator + files[i], dirname4 + File.separator + files[i]);
				}
			}
		}

		logger.debug("zip..v2.");
		ComUtil.ZipDir(dirname4, dirname4 + "_log.zip");
		File file21 = new File(dirname4);
		ComUtil.delDir(dirname4);
		file21.delete();

		ComUtil.copyFile(dirname4 + "_log.zip", dirname3 + File.separator + "v2_log_" + date0 + ".zip");
		ComUtil.delFile(dirname4 + "_log.zip");

		return "v2_log_" + date0 + ".zip";
	}

	/**
	 * Gets the balance from the executer VMsgFactory creates for "SMS" and returns it in an smsBal
	 * element. A null balance is logged as a failure but still written out as the text null, since
	 * string concatenation turns null into "null". The charset parameter only sets the encoding in
	 * the XML declaration.
	 */
	private int getSmsBalance(VRequest request, VResponse response) throws Exception {
		response.setRCode(0);

		String charset = request.getParameter("charset");
		if (charset == null)
			charset = "gb2312";

		// 参数预处理
		int allPn = 1; // 总页数
		int allCount = 0; // 所有结果
		long millis = System.currentTimeMillis();

		String bal = null;

		MsgExecuterI msgExecuter = (MsgExecuterI) (new VMsgFactory().createExecuter("SMS"));
		bal = msgExecuter.getBal();

		if (bal != null)
			logger.debug("取短信余额 bal=" + bal);
		else
			logger.debug("取短信余额失败 msg=" + bal);

		StringBuffer sb = new StringBuffer(512);
		sb.append("<?xml version=\"1.0\" encoding=\"").append(charset).append("\"?>" + "<result generated=\"").append(millis)
				.append("\"");
		sb.append(" vo_id=\"").append(voId).append("\"").append(">");

		sb.append("<smsBal>");
		sb.append("<balance>" + bal + "</balance>");
		sb.append("</smsBal>");

		sb.append("</result>");

		response.setRCode(0);
		response.setmsg(sb.toString());
		return 0;
	}

	/**
	 * Works like getSmsBalance, but uses the executer created for "NFAX" and a faxBal element.
	 */
	private int getFaxBalance(VRequest request, VResponse response) throws Exception {
		response.setRCode(0);

		String charset = request.getParameter("charset");
		if (charset == null)
			charset = "gb2312";

		// 参数预处理
		int allPn = 1; // 总页数
		int allCount = 0; // 所有结果
		long millis = System.currentTimeMillis();

		String bal = null;

		MsgExecuterI msgExecuter = (MsgExecuterI) (new VMsgFactory().createExecuter("NFAX"));
		bal = msgExecuter.getBal();

		if (bal != null)
			logger.debug("取FAX余额 bal=" + bal);
		else
			logger.debug("取Fax余额失败 msg=" + bal);

		StringBuffer sb = new StringBuffer(512);
		sb.append("<?xml version=\"1.0\" encoding=\"").append(charset).append("\"?>" + "<result generated=\"").append(millis)
				.append("\"");
		sb.append(" vo_id=\"").append(voId).append("\"").append(">");

		sb.append("<faxBal>");
		sb.append("<balance>" + bal + "</balance>");
		sb.append("</faxBal>");

		sb.append("</result>");

		response.setRCode(0);
		response.setmsg(sb.toString());
		return 0;
	}

	/**
	 * Returns the text from AP.refreshWanIP, or 失败 followed by the exception. RCode is 0 either
	 * way, so only the message shows a failure.
	 */
	private int refreshWanIp(VRequest request, VResponse response) throws Exception {
		try {
			String ui = AP.refreshWanIP();
			response.setXMLmsg(ui);
			response.setRCode(0);
		} catch (Exception e) {
			response.setXMLmsg("失败" + e);
			response.setRCode(0);
		}

		return 0;
	}

	/**
	 * Only answers success, letting a client confirm that requests reach the dispatcher.
	 */
	private int checkStatus(VRequest request, VResponse response) throws Exception {
		response.setXMLmsg("执行成功");
		response.setRCode(0);

		return 0;
	}

	/**
	 * Queues a message file with addMsgFile on the shared static sender. Both id and memo are
	 * required; a missing one gives an XML error with RCode 0.
	 */
	private int sendMsgFile(VRequest request, VResponse response) throws Exception {
		String id = request.getParameter("id");
		if (id == null) {
			response.setRCode(0);
			response.setXMLerror("无id!");
			return 0;
		}
		String memo = request.getParameter("memo");
		if (memo == null) {
			response.setRCode(0);
			response.setXMLerror("无内容!");
			return 0;
		}

		// The sender is created on the first call and kept in the static field, so every later
		// call, from any instance, queues into the same object.
		if (msgFileSender == null)
			msgFileSender = new MSTW();

		msgFileSender.addMsgFile(id, memo);

		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return 0;
	}

	/**
	 * Looks up where a phone number belongs and returns phone, location text, city and province as
	 * XML. MWeb.getLocation receives AP.areaCode along with the number. MWeb.getLocInfo maps the
	 * location text to a row whose name_location2 and name_location3 give city and province;
	 * without that row, both stay 待定. A missing phone gives an XML error with RCode 0.
	 */
	private int getLocation(VRequest request, VResponse response) throws Exception {
		response.setRCode(0);

		String charset = request.getParameter("charset");
		if (charset == null)
			charset = "gb2312";

		// 参数预处理
		int allPn = 1; // 总页数
		int allCount = 0; // 所有结果
		long millis = System.currentTimeMillis();

		String bal = null;

		String phone = request.getParameter("phone");
		if (phone == null) {
			response.setRCode(0);
			response.setXMLerror("电话号码");
			return 0;
		}

		String location = MWeb.getLocation(AP.areaCode, phone); // 如：广西中国移动0771
		MyHashMap mhm = MWeb.getLocInfo(location);
		String city = "待定";
		String province = "待定";
		if (mhm != null) {
			city = mhm.get2("name_location2");
			province = mhm.get2("name_location3");
		}

		StringBuffer sb = new StringBuffer(512);
		sb.append("<?xml version=\"1.0\" encoding=\"").append(charset).append("\"?>" + "<result generated=\"").append(millis)
				.append("\"");
		sb.append(" vo_id=\"").append(voId).append("\"").append(">");

		sb.append("<loc>");
		sb.append("<phone>" + phone + "</phone>");
		sb.append("<location>" + location + "</location>");
		sb.append("<city>" + city + "</city>");
		sb.append("<province>" + province + "</province>");
		sb.append("</loc>");

		sb.append("</result>");

		response.setRCode(0);
		response.setmsg(sb.toString());
		return 0;
	}

	/**
	 * Records a customer callback request and, if the number passes checkCallbackPhone, asks the
	 * remote service at AP.v2url to place the call. The outcome is stored on the request as
	 * if_callback: 1 when the remote reply has RCode 0, otherwise 3 with the reply's message as
	 * memo. Each path writes one row through dbo.insertUncall, including refused numbers, and the
	 * response always has RCode 0; failures show only as an XML error.
	 */
	private int requestCallback(VRequest request, VResponse response) throws Exception {
		try {
			String memo = "";
			CBDBOper dbo = new CBDBOper();

			try {
				// 对用户的回呼请求检测一下
				checkCallbackPhone(request, dbo);

				String v2Url = AP.v2url;
				logger.debug("sendServerRequest " + CBP.v2url);
				// The remote call asks for an XML reply and marks the normal time period with
				// id_timetype 1, and carries _secs_ from AP.secs as getVoltage does.
				CRequest req2 = new CRequest();
				req2.setParameter("vo_id", "callusByFetcher");
				req2.setParameter("vtype", "V");
				req2.setParameter("repType", "xml"); // 返回的格式
				req2.setParameter("_secs_", AP.secs);
				req2.setParameter("id_timetype", "1"); // 正常时段
				req2.setParameter("phone", request.getParameter("phone"));

				MyHttpPost sender = new MyHttpPost();
				CResponse res2 = sender.sendRequest_XML_V1(req2, v2Url);

				if (res2.getRCode() == 0)
					request.setParameter("if_callback", "1"); // 已成功回呼
				else {
					request.setParameter("if_callback", "3");
					memo = res2.getmsg();
				}
			} catch (Exception e) {
				// The exception text has java.lang.Exception stripped before it becomes memo, so
				// java.lang.Exception: 限制号码!123 is stored as : 限制号码!123. if_callback keeps any
				// code set earlier, such as 2 or 4 from checkCallbackPhone. The exception is text
				// containing PostMethod failed:, which sets 7.
				logger.error("CBExecutor err:" + e.getMessage());
				String eMessage = e.toString();
				if (eMessage != null)
					eMessage = eMessage.replaceAll("java.lang.Exception", "");

				// 区别错误类型：请求有误（ 电话号的本身的问题），还是请求的下级出现的问题
				if (eMessage == null)
					request.setParameter("if_callback", "7");
				else if (eMessage.indexOf("PostMethod failed:") != -1)
					request.setParameter("if_callback", "7"); // 回呼失败原因未知

				response.setRCode(0);
				response.setXMLerror(e.toString());

				// the refused request is recorded too, with its if_callback
				request.setParameter("memo", eMessage);
				// If insertUncall itself throws here, the outer catch reports that error in place
				// of the original one.
				dbo.insertUncall(request);
				return 0;
			}

			/* 写数据库表 */
			request.setParameter("memo", memo);
			// On the remote-call path, memo is empty on success or holds the remote message for
			// code 3.
			dbo.insertUncall(request);
		} catch (Exception e) {
			response.setRCode(0);
			response.setXMLerror(e.toString());
			return 0;
		}

		response.setRCode(0);
		response.setXMLmsg("执行成功");
		return 0;
	}

	/** 抽出一些共性常用的 */
	public void checkCallbackPhone(VRequest request, CBDBOper dbo) throws Exception {

		// Checks run in order, and the first failure throws with its code left in if_callback. The
		// phone must pass ComUtil.isNumber (code 2). A non-blank phone_area must pass
		// isNumberStrict (code 2). Area plus phone must not be on the callback black list (code
		// 4). When these pass, phone_cust holds the joined number before dbo.checkCallbackTimes
		// examines the request, and id_timetype is then set to 1.
		String errMsg = "";
		String phone_cust = request.getParameter("phone");
		if (!ComUtil.isNumber(phone_cust)) {
			errMsg = "无效号码:" + phone_cust;
			request.setParameter("if_callback", "2"); // 无效号码
			throw new Exception(errMsg);
		}

		String phone_area = request.getParameter("phone_area"); // 区号
		if (phone_area != null && phone_area.trim().length() != 0) {
			if (!ComUtil.isNumberStrict(phone_area)) {
				errMsg = "区号:" + phone_area;
				request.setParameter("if_callback", "2"); // 无效号码
				throw new Exception(errMsg);
			}
		} else
			phone_area = "";

		// 只判断非黑号码
		phone_cust = phone_area + phone_cust;
		// 向local发来的设置的号码请求
		if (CBP.isCallbackBlackPhone(phone_cust)) {
			errMsg = "限制号码!" + phone_cust;
			request.setParameter("if_callback", "4"); // 限制号码
			logger.error(errMsg);
			throw new Exception(errMsg);
		}
		// The black list and the daily count both see the area code joined to the number. Area
		// 0771 with phone 1234567 gives 07711234567, while a blank area leaves the number
		// unchanged.
		request.setParameter("phone_cust", phone_cust);

		dbo.checkCallbackTimes(request); // 检查同号码的当天回呼次数
		request.setParameter("id_timetype", "1");
	}

	/**
	 * Runs a one-off data upgrade chosen by migtype: dm_location reassigns customer location ids,
	 * and ord_detail rewrites an order detail field. A missing or unknown migtype, or any
	 * exception from the chosen upgrade, comes back as XML with the exception text inside a loc
	 * element and RCode 0.
	 */
	private int migrate(VRequest request, VResponse response) throws Exception {
		String migtype = request.getParameter("migtype");
		long millis = System.currentTimeMillis();

		StringBuffer sb = new StringBuffer(512);

		try {
			if (migtype == null)
				throw new Exception("migtype升级类型为空");
			else if (migtype.equals("dm_location")) {
				return migrateDmLocation(request, response); // 归属地升级
			} else if (migtype.equals("ord_detail")) {
				return migrateOrdDetail(request, response); // 订单明细s9_36升级
			} else
				throw new Exception("migtype升级类型非法");
		} catch (Exception e) {
			sb.append("<?xml version=\"1.0\"  encoding=\"gb2312\"  ?><result generated=\"").append(millis)
					.append("\"");
			sb.append(" vo_id=\"").append(voId).append("\"").append(">");
			sb.append("<loc>");
			logger.error("升级错误" + e);
			sb.append(e);
			sb.append("</loc>");
			sb.append("</result>");

			response.setRCode(0);
			response.setmsg(sb.toString());

			return 0;
		}
	}

	/**
	 * Reassigns customer location ids. It reads every row of v_cust_location4, works out a new id
	 * for each customer whose id_location does not already end in 00, then updates cust one
	 * customer at a time. Ids ending in 00 are taken as already upgraded and left alone. The reply
	 * gives the number of rows read and the number of updates issued.
	 */
	private int migrateDmLocation(VRequest request, VResponse response) throws Exception {
		response.setRCode(0);

		long millis = System.currentTimeMillis();
		int all_done = 0;

		/* 取出旧表中的记录 */
		QueryService service = new QueryService();
		QueryRequestI query = null;

		query = new QueryRequestLocal("qo_fastsql"); // 设置对应的业务号
		HashMap hm = new HashMap(); // custId-id_location的映射
		int con = 0;

		DoService pushService = new DoService();
		DoResponse pushResponse = new DoResponse();
		DoRequestI pushRequest = new DoRequestLocal("do_fastsql"); // 设置对应的业务号

		pushRequest.setParameter("action", "fastSQL");
		String s3 = "";
		String sql = "select cust_id,contact,unit,id_location,name_location from v_cust_location4";
		query.setParameter("_statement_", sql);
		query.setParameter("_log_", "0");
		ArrayList al = service.getMultipleRows(query); // 同步执行
		al = (ArrayList) al.get(0);

		int ipcon = al.size();

		for (int i = 0; i < al.size(); i++) {
			// cust_id,contact,unit,id_location,name_location
			MyHashMap iphm = (MyHashMap) al.get(i);

			String v2_name_location = iphm.get2("name_location");
			String id_location = iphm.get2("id_location");
			String cust_id = iphm.get2("cust_id");

			String loc = null;
			if (id_location.endsWith("00")) {
				loc = "已经升级";
				logger.debug("客户号" + cust_id + " id_location=" + id_location + "已经升级");
			} else {
				con++;
				String new_id_location = "100100";
				// A blank id_location gets the default 100100. Otherwise the old location name is
				// searched in dm_location as a substring, limited to codes whose fifth and sixth
				// characters are 00, and the first match wins; no match also falls back to 100100.
				// Single quotes in the name are doubled, so x'y is searched as '%x''y%'.
				if (id_location.trim().length() == 0) {
					new_id_location = "100100";
					hm.put(cust_id, new_id_location);
				} else {
					query = new QueryRequestLocal("qo_fastsql"); // 设置对应的业务号
					query.setParameter("_log_", "0");

					sql = "select id_location from dm_location where name_location2 like '%"
							+ v2_name_location.trim().replace("'", "''") + "%' and mid(code_location,5,2)='00' ";
					query.setParameter("_statement_", sql);
					ArrayList al2 = service.getMultipleRows(query); // 同步执行
					al2 = (ArrayList) al2.get(0);
					if (al2.size() == 0) {
						new_id_location = "100100"; // 缺省值
						hm.put(cust_id, new_id_location);
					} else {
						MyHashMap mm = (MyHashMap) al2.get(0); // 只取一个
						new_id_location = mm.get2("id_location");
						hm.put(cust_id, new_id_location);
					}
					s3 = "cnt=" + con + "\u3000cust_id=" + cust_id + " find new id_location=" + new_id_location;
					logger.debug(s3);
				}
			}
		}

		// The new id goes into the SQL unquoted, so a value that is null or not strictly numeric
		// is logged and skipped. cust_id is quoted with its single quotes doubled. ccon counts
		// updates issued, not their outcome, since r is only logged.
		Iterator it = hm.keySet().iterator();
		int ccon = 0;
		while (it.hasNext()) {
			String cust_id = (String) it.next();
			String id_location = (String) hm.get(cust_id);
			if (id_location == null || !ComUtil.isNumberStrict(id_location.trim())) {
				logger.error("客户号" + cust_id + " id_location=" + id_location + "非法,不更新");
				continue;
			}
			id_location = id_location.trim();
			ccon++;
			pushRequest.setParameter("_statement_",
					"update cust set id_location=" + id_location + " where cust_id='"
							+ String.valueOf(cust_id).replace("'", "''") + "'");
			pushRequest.setParameter("_log_", "0");
			int r = pushService.execute(pushRequest, pushResponse);
			if (logger.isDebugEnabled()) {
				s3 = "cnt=" + ccon + " update cust_id=" + cust_id + " id_location=" + id_location
						+ " r=" + r;
				logger.debug(s3);
			}
		}
		hm.clear(); // gc
		all_done = ccon;

		StringBuffer sb = new StringBuffer(512);
		sb.append("<?xml version=\"1.0\" encoding=\"gb2312\" ?><result generated=\"").append(millis)
				.append("\"");
		sb.append(" vo_id=\"").append(voId).append("\"").append(">");
		sb.append("<loc>");
		sb.append("" + "总记录数" + ipcon + "，实际" + all_done + "个记录更新成功");
		sb.append("</loc>");
		sb.append("</result>");

		response.setRCode(0);
		response.setmsg(sb.toString());

		return 0;
	}

	/**
	 * Rewrites s9_36 of every ord_detail row with one joined string: its old s9_36, then s1_8,
	 * s2_8, s3_16, s4_16, s5_16, s8_24, then s9_36 again. Single quotes are doubled for the SQL,
	 * so s9_36 "5" with the others "a" to "f" becomes "5abcdef5". Each row is updated by
	 * id_order_detail through its own DoService call. The count reported is the number of rows
	 * read, whatever each update returned.
	 */
	private int migrateOrdDetail(VRequest request, VResponse response) throws Exception {
		response.setRCode(0);

		long millis = System.currentTimeMillis();
		int all_done = 0;

		// 取出订单
		QueryService service = new QueryService();
		QueryRequestI query = null;

		query = new QueryRequestLocal("qo_fastsql"); // 设置对应的业务号

		HashMap hm = new HashMap();
		int con = 0;

		DoService pushService = new DoService();
		DoResponse pushResponse = new DoResponse();
		DoRequestI pushRequest = new DoRequestLocal("do_fastsql"); // 设置对应的业务号

		pushRequest.setParameter("action", "fastSQL");
		String s3 = "";
		String sql = "select * from ord_detail";
		query.setParameter("_statement_", sql);
		query.setParameter("_log_", "0");
		ArrayList al = service.getMultipleRows(query); // 同步执行
		al = (ArrayList) al.get(0);

		for (int i = 0; i < al.size(); i++) {
			MyHashMap iphm = (MyHashMap) al.get(i);

			con++;
			String id_order_detail = iphm.get2("id_order_detail");
			String dura = iphm.get2("s1_8");
			String servMode = iphm.get2("s2_8");
			String endTime = iphm.get2("s3_16");
			String orderSpeed = iphm.get2("s4_16");
			String count2 = iphm.get2("s5_16");
			String serverType = iphm.get2("s8_24");
			String fee_sum = iphm.get2("s9_36");

			pushRequest.setParameter("_statement_", "update ord_detail set s9_36 = '" + (fee_sum + dura
					+ servMode + endTime + orderSpeed + count2 + serverType + fee_sum).replace("'", "''")
					+ "' where id_order_detail='" + String.valueOf(id_order_detail).replace("'", "''") + "' ");
			int r = pushService.execute(pushRequest, pushResponse);
		}

		hm.clear(); // gc
		all_done = con;

		StringBuffer sb = new StringBuffer(512);
		sb.append("<?xml version=\"1.0\" encoding=\"gb2312\" ?><result generated=\"").append(millis)
				.append("\"");
		sb.append(" vo_id=\"").append(voId).append("\"").append(">");
		sb.append("<loc>");
		sb.append("" + con + "个订单明细记录更新成功");
		sb.append("</loc>");
		sb.append("</result>");

		response.setRCode(0);
		response.setmsg(sb.toString());

		return 0;
	}

}
