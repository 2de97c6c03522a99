/*
 * Serves customer-maintenance requests: adding and updating customers and their contact rows,
 * moving customers to another area, importing customers from an uploaded file, and looking
 * customers up by unit or id. Each public handler reads parameters from the VRequest and may run
 * duplicate checks, which throw before anything is written. It then builds a DoRequest naming a
 * data object and an action such as Insert, updateByIndexField or batchInsert, and passes it to
 * DoService.execute, whose returned count becomes the message. After a customer or contact write,
 * call records can be linked to that customer by phone when ifAssociateCustCall is true. init
 * hands the request's connection to the shared DoService and QueryService fields. Results added by
 * the pop* methods pile up in the instance's resultList, which is never cleared here.
 */
package com.valbetro.cust.impl;

import com.jspsmart.upload.File;
import com.jspsmart.upload.SmartUpload;
import com.valbetro.core.rmd.cust.web.CustI;
import com.valbetro.core.rmd.mq.impl.MqAreaService;
import com.valbetro.qo.dbo.DoRequestHttp;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.fo.FoRequestI;
import com.valbetro.qo.fo.FoRequestLocal;
import com.valbetro.qo.fo.FoResponse;
import com.valbetro.qo.fo.FoResponseI;
import com.valbetro.qo.fo.FoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.ComUtil;
import com.valbetro.business.web.AP;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * Implements CustI. Handlers report in one of three ways: a returned message built from
 * affected-row counts, response.setData, or, for the pop* methods, an error entry in resultList in
 * place of a thrown exception.
 */
public class CustHandler implements CustI {
	/**
	 * Shared data-object service used by addCust, assign, popAssign and bootCust; init may give it
	 * a connection. popAdd, updateCust and the three contact handlers create their own DoService.
	 */
	DoService doService = new DoService();// dao
	/**
	 * Holds the last DoRequest built by addCust, popAdd, addCustDetl or popaddCustDetl; each of
	 * those calls overwrites it.
	 */
	DoRequestI currentRequest;
	/**
	 * Query service that init may give a connection; used by findCustomer, the qo* lookups and
	 * both *Except duplicate checks. checkPhoneExists and checkUnitExists create their own.
	 */
	QueryService queryService = new QueryService();// query dao
	/**
	 * Each call of popAssign, popAdd or popaddCustDetl appends one list holding a single result
	 * map. Nothing here clears it, so the ArrayList sent back also holds the entries from earlier
	 * calls on the same instance.
	 */
	private ArrayList resultList = new ArrayList();// will be the parameter of
	// response data ArrayList;
	QueryRequestI queryRequest = null;

	static Logger logger = Logger.getLogger(CustHandler.class.getName());
	/**
	 * Queues the notice that assign and popAssign send to the receiving area.
	 */
	MqAreaService mqService = new MqAreaService();

	/**
	 * Reads the connection stored under _connection_ in the request data. When it is present it is
	 * set on both shared services; when it is absent they keep whatever connection they already
	 * had.
	 */
	public void init(VRequest request, VResponse response) throws Exception {
		Connection con = (Connection) request.getData("_connection_");
		if (con != null) {
			doService.setCon(con);
		}
		if (con != null)
			queryService.setCon(con);
		return;
	}

	/**
	 * Inserts one or more customers from the posted form. With ifNoDup=true it first checks each
	 * of the reqcnt rows for phones and units already on file and throws on the first match, so
	 * nothing is inserted. It then hands the whole servlet request to DoService and links call
	 * records.
	 */
	public String addCust(VRequest request, VResponse response)
			throws Exception {
		String msg = "";
		int csize;
		String ifNoDup = request.req.getParameter("ifNoDup");
		String cphone = request.req.getParameter("cphone");
		String cunit = request.req.getParameter("cunit");
		// reqcnt must be an integer; a missing or non-numeric value makes parseInt throw before
		// any check or insert runs.
		int reqcnt = Integer.parseInt(request.req.getParameter("reqcnt"));
		if (ifNoDup != null && ifNoDup.equals("true")) {
			for (int ix = 0; ix < reqcnt; ix++) {
				String phone1 = request.req.getParameter("phone1_" + ix);
				String phone2 = request.req.getParameter("phone2_" + ix);
				String phone3 = request.req.getParameter("phone3_" + ix);
				String phone4 = request.req.getParameter("phone4_" + ix);
				String phone5 = request.req.getParameter("phone5_" + ix);
				String unit = request.req.getParameter("unit_" + ix);

				// Phone checks run when cphone is absent or exactly true, and only for values that
				// ComUtil.isPhoneStrict accepts.
				if (cphone == null || cphone.equals("true")) {
					if (ComUtil.isPhoneStrict(phone1))
						checkPhoneExists(phone1);
					if (ComUtil.isPhoneStrict(phone2))
						checkPhoneExists(phone2);
					if (ComUtil.isPhoneStrict(phone3))
						checkPhoneExists(phone3);
					if (ComUtil.isPhoneStrict(phone4))
						checkPhoneExists(phone4);
					if (ComUtil.isPhoneStrict(phone5))
						checkPhoneExists(phone5);
				}

				// Unit checks are skipped only when cunit is present and not true; continue moves
				// on to the next row.
				if (cunit != null && !cunit.equals("true")) {
					continue;
				}
				if (unit != null && unit.trim().length() > 0) {
					checkUnitExists(unit);
				}
			}
		}
		// The HTTP request is wrapped as it stands, so the data object and the action come from
		// the posted parameters, not from this method.
		currentRequest = new DoRequestHttp(request.req, request.res);
		DoResponseI doResponse = new DoResponse();

		// execute returns the affected-row count that the message reports.
		csize = doService.execute(currentRequest, doResponse);
		msg = csize + "条记录被增加";
		// Passes back the id generated for row 0; linkCallRecordsToCust falls back to the same key
		// when cust_id_generated is empty.
		response.setData("cust_id_0_generated", doResponse
				.getParameter("cust_id_0_generated"));
		// Appends any call-record link summary to the count message.
		msg += this.linkCallRecordsToCust(currentRequest, doResponse,
				doService);
		return msg;
	}

	/**
	 * Moves one or more comma-separated customers to area_owner. For each id it appends a dated
	 * note naming the old and new area to the existing memo text, spreads that text over the four
	 * memo columns and updates id_area. One queue message is then sent for the whole batch, and
	 * the ack string is echoed into the response.
	 */
	public void assign(VRequest request, VResponse response) throws Exception {
		String custId = request.getParameter("cust_id");
		String areaId = request.getParameter("area_owner");
		String areaName = request.getParameter("name_area_owner");
		// Example: cust_id "12,15" gives two ids, handled in order; an unknown id makes
		// findCustomer throw, which ends the method before any message is queued.
		String custIds[] = custId.split(",");
		DoResponse rs = new DoResponse();
		int upsize = -1;
		MyHashMap custInfo = null;
		if (custIds.length > 0) {
			for (int ix = 0; ix < custIds.length; ++ix) {
				String st = null;
				DoRequestLocal req = new DoRequestLocal("do_5006");
				custInfo = this.findCustomer(custIds[ix]);
				// Joins the four existing memo columns, so the new note comes after the full old
				// text.
				st = custInfo.get2("memo") + custInfo.get2("memo1")
						+ custInfo.get2("memo2") + custInfo.get2("memo3");
				st += "\n" + DateHelper.getCurDate();
				st += "从[" + custInfo.get("name_area") + "]分配给[" + areaName + "]";
				String tt = st;
				// Splits st into up to four chunks of at most 250 width units, written to memo,
				// memo1, memo2 and memo3. Example: 300 ASCII characters give 250 in memo, 50 in
				// memo1 and empty strings in memo2 and memo3; text past the fourth chunk is not
				// written.
				int memofiledcount = 4;
				for (int cx = 0; cx < memofiledcount; ++cx) {
					tt = truncateToLimit(st);
					if (cx == 0) {
						req.setParameter("memo", tt);
					} else {
						req.setParameter("memo" + cx, tt);
					}
					// Drops the part just stored, so the next pass starts where this chunk ended.
					st = st.substring(tt.length());
				}
				req.setParameter("action", "updateByIndexField");
				req.setParameter("cust_id", custIds[ix]);
				req.setParameter("indexId", custIds[ix]);
				req.setParameter("id_area", areaId);
				upsize = doService.execute(req, rs);
			}
		}

		String bu_msg_id = "8";// 分配
		String cust_id = "";
		// The queued message is tied to the first id only.
		if (custIds.length > 0)
			cust_id = custIds[0];
		String subject = "客户已分配!";
		String content = "客户[" + custId + "]已分配!";
		// Keeps the notice short: when the full id list makes content longer than 100 characters,
		// only the first ten ids are listed, followed by a trailing marker.
		if (content.length() > 100 && custIds.length > 0) {// 客户太多,显示太长;
			content = "客户[";
			for (int ix = 0; ix < 10 && ix < custIds.length; ++ix)
				content += custIds[ix] + ",";
			content += "].....已分配!";
		}
		String id_area_dlvr = areaId;
		String sentDate = DateHelper.getCurDate();
		String sentTime = DateHelper.getCurTime();
		String code_area = request.getParameter("current_code_area");

		// Sent once after all updates, addressed to the new area with message type 8 and the
		// caller's current_code_area.
		mqService.addMessage(id_area_dlvr, cust_id, bu_msg_id, sentDate,
				sentTime, subject, content, code_area);

		// Without ack the method ends here and sets no response data.
		String ack = request.getParameter("ack");
		if (ack == null) {
			return;
		}
		// ack is a list of key=value pairs separated by #. Each pair is copied into the response
		// except keys that are empty, vo_id, do_id or creat. Example: a=1#do_id=x#b= sets a to 1
		// and b to the empty string, since split with -1 keeps the trailing empty value.
		String[] pairs = ack.split("#");
		for (int ix = 0; ix < pairs.length; ++ix) {
			String pair[] = pairs[ix].split("=", -1);
			if (pair[0] == null || pair[0].equals("") || pair[0].equals("vo_id")
					|| pair[0].equals("do_id") || pair[0].equals("creat"))
				continue;
			logger.debug("条件   " + pair[0] + "  值   " + pair[1]);
			response.setData(pair[0], pair[1]);
		}
		response.setData("ack", ack);
		// Also returns the shared resultList, with whatever the pop* methods have added on this
		// instance.
		response.setData("ArrayList", this.resultList);
	}

	/**
	 * Single-customer form of assign for pop-up callers. It does the same memo handling and sends
	 * the same queue message, but it catches failures and returns them as an error entry.
	 */
	public void popAssign(VRequest request, VResponse response) {
		String custId = request.getParameter("cust_id");
		String areaId = request.getParameter("area_owner");
		String areaName = request.getParameter("name_area_owner");
		DoResponse rs = new DoResponse();
		MyHashMap vMap = new MyHashMap();
		ArrayList al = new ArrayList();
		try {
			String st = null;
			DoRequestLocal req = new DoRequestLocal("do_5006");
			MyHashMap custInfo = this.findCustomer(custId);
			st = custInfo.get2("memo") + custInfo.get2("memo1")
					+ custInfo.get2("memo2") + custInfo.get2("memo3");
			st += "\n" + DateHelper.getCurDate();
			st += "从[" + custInfo.get("name_area") + "]分配给[" + areaName + "]";
			// Keeps the whole combined memo before it is split into chunks, so the caller gets the
			// full text back.
			String fullMemo = st;
			String tt = st;
			int memofiledcount = 4;
			for (int cx = 0; cx < memofiledcount; ++cx) {
				tt = truncateToLimit(st);
				if (cx == 0) {
					req.setParameter("memo", tt);
				} else {
					req.setParameter("memo" + cx, tt);
				}
				st = st.substring(tt.length());
			}
			req.setParameter("action", "updateByIndexField");
			req.setParameter("cust_id", custId);
			req.setParameter("indexId", custId);
			req.setParameter("id_area", areaId);
			int upsize = doService.execute(req, rs);

			String bu_msg_id = "8";// 分配
			String cust_id = custId;
			String subject = "客户已分配!";
			String content = "客户[" + custId + "]已分配!";
			String id_area_dlvr = areaId;
			String sentDate = DateHelper.getCurDate();
			String sentTime = DateHelper.getCurTime();
			String code_area = request.getParameter("current_code_area");
			mqService.addMessage(id_area_dlvr, cust_id, bu_msg_id, sentDate,
					sentTime, subject, content, code_area);
			// Success entry holding the message, the new area id and the full memo, wrapped in a
			// one-element list that is appended to resultList.
			vMap.put("msg", "操作成功!");
			vMap.put("id_area", areaId);
			vMap.put("memo", fullMemo);
			al.add(vMap);
			resultList.add(al);
			response.setData("ArrayList", resultList);
		} catch (Exception ex) {
			vMap.put("error", ex.toString());
			al.add(vMap);
			resultList.add(al);
			response.setData("ArrayList", resultList);
		}

	}

	// takes the leading part of st that fits the memo field, counting
	// characters above 255 as two
	private String truncateToLimit(String st) throws Exception {
		int tlen = 0, cx = 0;
		String tt = "";
		// Width budget for each memo column, with characters above 255 counting as two units.
		int memolen = 250;
		// Stops once the budget is reached or the input runs out. Example: 200 characters, all
		// above 255, yield the first 125, which use exactly 250 units.
		while (tlen < memolen && cx < st.length()) {
			if (st.charAt(cx) > 255) {
				tt += st.substring(cx, cx + 1);
				tlen += 2;
				++cx;
			} else {
				tt += st.substring(cx, cx + 1);
				tlen += 1;
				++cx;
			}

		}
		return tt;
	}

	/**
	 * Fetches the first row of v_cust for custId and throws when no row comes back, so callers
	 * never receive null.
	 */
	private MyHashMap findCustomer(String custId) throws Exception {
		MyHashMap vMap = null;
		QueryRequestLocal reqto = new QueryRequestLocal("qo_fastsql");
		// The id is placed inside a quoted SQL literal after escapeSql has doubled any single
		// quote in it.
		reqto.setParameter("_statement_", "select * from v_cust where cust_id='"
				+ escapeSql(custId) + "'");
		vMap = queryService.getOneRowValue(reqto);
		if (vMap == null || vMap.size() <= 0) {
			throw new Exception("客户不存在!");
		}
		return vMap;
	}

	/**
	 * Inserts or updates a single customer from a pop-up form. A cust_id of 自动 means insert with a
	 * generated id; any other value updates that customer, and the duplicate checks then leave the
	 * customer itself out. The result, with the final id, goes into resultList; exceptions are
	 * caught there, so msg stays a single space on failure.
	 */
	public String popAdd(VRequest request, VResponse response) throws Exception {
		String msg = " ";
		MyHashMap vMap = new MyHashMap();
		ArrayList al = new ArrayList();
		// Read outside the try, so the catch block can still report the id that was requested.
		String custId = request.req.getParameter("cust_id");
		try {
			String ifNoDup = request.req.getParameter("ifNoDup");
			String unit = request.req.getParameter("unit");
			String ext1 = request.req.getParameter("ext1");
			String contact = request.req.getParameter("contact");
			String phone1 = request.req.getParameter("phone1");
			String phone2 = request.req.getParameter("phone2");
			String fax = request.req.getParameter("fax");
			String code_area3 = request.req.getParameter("code_area3");
			String code_location3 = request.req.getParameter("code_location3");
			String email = request.req.getParameter("email");
			String addr = request.req.getParameter("addr");
			String reg_date = request.req.getParameter("reg_date");
			String code_area = request.req.getParameter("code_area");
			String code_area2 = request.req.getParameter("code_area2");

			String code_location2 = request.req.getParameter("code_location2");
			String code_business = request.req.getParameter("code_business");
			String code_invoice = request.req.getParameter("code_invoice");
			String code_val = request.req.getParameter("code_val");
			String code_src = request.req.getParameter("code_src");
			String code_industry2 = request.req.getParameter("code_industry2");
			String memo = request.req.getParameter("memo");
			String memo1 = request.req.getParameter("memo1");
			String memo2 = request.req.getParameter("memo2");
			String memo3 = request.req.getParameter("memo3");

			String phone3 = request.req.getParameter("phone3");
			String phone4 = request.req.getParameter("phone4");
			String phone5 = request.req.getParameter("phone5");

			String s5_24 = request.req.getParameter("s5_24");

			String d1 = request.req.getParameter("d1");

			String score = request.req.getParameter("score");// 积分

			String acct_bank = request.req.getParameter("acct_bank");// 开户银行
			String acct_name = request.req.getParameter("acct_name");// 开户户名
			String acct_no = request.req.getParameter("acct_no");
			String date_birth = request.req.getParameter("date_birth");
			String postcode = request.req.getParameter("postcode");
			String s6_24 = request.req.getParameter("s6_24");
			String code_cust_ctg3 = request.req.getParameter("code_cust_ctg3");
			String code_cust_ctg2 = request.req.getParameter("code_cust_ctg2");
			String code_cust_ctg = request.req.getParameter("code_cust_ctg");

			String s1_8 = request.req.getParameter("s1_8");
			String s2_8 = request.req.getParameter("s2_8");
			String s3_16 = request.req.getParameter("s3_16");
			String s4_16 = request.req.getParameter("s4_16");
			String s7_50 = request.req.getParameter("s7_50");

			String id_oper = request.req.getParameter("id_oper");

			String ifAssociateCustCall = request.req
					.getParameter("ifAssociateCustCall");
			DoResponseI rs = new DoResponse();
			logger.debug("phone1=["
					+ request.req.getParameter("phone1_0")
					+ "]");
			// Each field below is copied onto a do_5006 request one by one rather than passing the
			// HTTP request through, so only these parameters reach the data object.
			currentRequest = new DoRequestLocal("do_5006");

			if (custId.equals("自动")) {
				// New customers are checked against every existing record; the first duplicate
				// throws and the insert never runs.
				if (ifNoDup != null && ifNoDup.equals("true")) {
					if (ComUtil.isPhoneStrict(phone1))
						checkPhoneExists(phone1);
					if (ComUtil.isPhoneStrict(phone2))
						checkPhoneExists(phone2);
					if (ComUtil.isPhoneStrict(phone3))
						checkPhoneExists(phone3);
					if (ComUtil.isPhoneStrict(phone4))
						checkPhoneExists(phone4);
					if (ComUtil.isPhoneStrict(phone5))
						checkPhoneExists(phone5);
					unit = request.req.getParameter("unit");
					if (unit != null && unit.trim().length() > 0) {
						checkUnitExists(unit);
					}
				}
				// For an insert the id stays the placeholder 自动; the generated id comes back in
				// cust_id_generated.
				currentRequest.setParameter("action", "Insert");
				custId = "自动";
				currentRequest.setParameter("cust_id", custId);
			} else {
				// For an update the customer's own phones and unit are left out of the duplicate
				// search, so unchanged values pass.
				if (ifNoDup != null && ifNoDup.equals("true")) {
					if (ComUtil.isPhoneStrict(phone1))
						checkPhoneExistsExcept(phone1, custId);
					if (ComUtil.isPhoneStrict(phone2))
						checkPhoneExistsExcept(phone2, custId);
					if (ComUtil.isPhoneStrict(phone3))
						checkPhoneExistsExcept(phone3, custId);
					if (ComUtil.isPhoneStrict(phone4))
						checkPhoneExistsExcept(phone4, custId);
					if (ComUtil.isPhoneStrict(phone5))
						checkPhoneExistsExcept(phone5, custId);
					unit = request.req.getParameter("unit");
					if (unit != null && unit.trim().length() > 0) {
						checkUnitExistsExcept(unit, custId);
					}
				}
				currentRequest.setParameter("action", "updateByIndexField");
				currentRequest.setParameter("indexId", custId);
				currentRequest.setParameter("cust_id", custId);

			}

			currentRequest.setParameter("contact", contact);
			currentRequest.setParameter("unit", unit);
			currentRequest.setParameter("ext1", ext1);
			currentRequest.setParameter("phone1", phone1);
			currentRequest.setParameter("phone2", phone2);
			currentRequest.setParameter("fax", fax);
			currentRequest.setParameter("email", email);
			currentRequest.setParameter("addr", addr);
			currentRequest.setParameter("reg_date", reg_date);
			currentRequest.setParameter("code_area", code_area);
			currentRequest.setParameter("code_area2", code_area2);

			currentRequest.setParameter("code_area3", code_area3);
			currentRequest.setParameter("code_location3", code_location3);
			currentRequest.setParameter("code_location2", code_location2);
			currentRequest.setParameter("code_business", code_business);
			currentRequest.setParameter("code_invoice", code_invoice);
			currentRequest.setParameter("code_val", code_val);
			currentRequest.setParameter("code_src", code_src);
			currentRequest.setParameter("code_industry2", code_industry2);
			currentRequest.setParameter("memo", memo);
			currentRequest.setParameter("memo1", memo1);
			currentRequest.setParameter("memo2", memo2);
			currentRequest.setParameter("memo3", memo3);
			currentRequest.setParameter("phone3", phone3);
			currentRequest.setParameter("phone4", phone4);
			currentRequest.setParameter("phone5", phone5);

			currentRequest.setParameter("s5_24", s5_24);

			currentRequest.setParameter("d1", d1);

			currentRequest.setParameter("score", score);// 积分

			currentRequest.setParameter("acct_bank", acct_bank);// 开户银行
			currentRequest.setParameter("acct_name", acct_name);// 开户户名
			currentRequest.setParameter("acct_no", acct_no);

			currentRequest.setParameter("date_birth", date_birth);
			currentRequest.setParameter("postcode", postcode);
			currentRequest.setParameter("s6_24", s6_24);

			currentRequest.setParameter("code_cust_ctg3", code_cust_ctg3);
			currentRequest.setParameter("code_cust_ctg2", code_cust_ctg2);
			currentRequest.setParameter("code_cust_ctg", code_cust_ctg);

			currentRequest.setParameter("s1_8", s1_8);
			currentRequest.setParameter("s2_8", s2_8);
			currentRequest.setParameter("s3_16", s3_16);
			currentRequest.setParameter("s4_16", s4_16);
			currentRequest.setParameter("s7_50", s7_50);

			currentRequest.setParameter("id_oper", id_oper);

			currentRequest.setParameter("ifAssociateCustCall",
					ifAssociateCustCall);

			// A local DoService is used here, not the shared field that init prepares.
			DoService doService = new DoService();
			int upsize = doService.execute(currentRequest, rs);

			msg = upsize + "条记录被修改";
			// For this request linkCallRecordsToCust picks up cust_id_generated after an insert
			// and indexId after an update.
			msg += this.linkCallRecordsToCust(currentRequest, rs, doService);
			// Replaces the placeholder with the generated id, so the caller learns which customer
			// was created.
			if (custId.equals("自动"))
				custId = rs.getParameter("cust_id_generated");
			vMap.put("cust_id", custId);
			vMap.put("msg", "操作成功");
			al.add(vMap);
			resultList.add(al);
			response.setData("ArrayList", resultList);
		} catch (Exception ex) {
			vMap.put("error", ex.toString());
			vMap.put("cust_id", custId);
			al.add(vMap);
			resultList.add(al);
			response.setData("ArrayList", resultList);
		}
		return msg;
	}

	/**
	 * Updates a customer straight from the posted parameters. With ifNoDup=true, each phone that
	 * passes isPhoneStrict and any non-blank unit are first checked against other customers, and
	 * the first clash throws.
	 */
	public String updateCust(VRequest request, VResponse response)
			throws Exception {
		String msg = " ";
		String ifNoDup = request.req.getParameter("ifNoDup");
		String custId = request.req.getParameter("cust_id");
		logger.debug("phone1=["
				+ request.req.getParameter("phone1_0") + "]");
		if (ifNoDup != null && ifNoDup.equals("true")) {
			String phone1 = request.req.getParameter("phone1");
			if (ComUtil.isPhoneStrict(phone1))
				checkPhoneExistsExcept(phone1, custId);
			String phone2 = request.req.getParameter("phone2");
			if (ComUtil.isPhoneStrict(phone2))
				checkPhoneExistsExcept(phone2, custId);
			String phone3 = request.req.getParameter("phone3");
			if (ComUtil.isPhoneStrict(phone3))
				checkPhoneExistsExcept(phone3, custId);
			String phone4 = request.req.getParameter("phone4");
			if (ComUtil.isPhoneStrict(phone4))
				checkPhoneExistsExcept(phone4, custId);
			String phone5 = request.req.getParameter("phone5");
			if (ComUtil.isPhoneStrict(phone5))
				checkPhoneExistsExcept(phone5, custId);
			String unit = request.req.getParameter("unit");
			if (unit != null && unit.trim().length() > 0) {
				checkUnitExistsExcept(unit, custId);
			}
		}

		// The data object and the action come from the HTTP parameters themselves.
		DoRequestI request2 = new DoRequestHttp(request.req, request.res);
		DoResponse rs = new DoResponse();
		DoService doService = new DoService();
		int upsize = doService.execute(request2, rs);
		msg = upsize + "条记录被修改";
		msg += this.linkCallRecordsToCust(request2, rs, doService);
		return msg;
	}

	/**
	 * Saves one uploaded file into the tmp folder and has the file object named by fo_id read it
	 * with batchRead. It returns the parsed rows and writes no customer.
	 */
	public void uploadCustFile(VRequest request, VResponse response)
			throws Exception {

		// The return code starts at -1 and becomes 0 only when every step succeeds; on failure the
		// exception text becomes the message.
		response.setRCode(-1);
		try {
			int count = 0;
			SmartUpload su1 = new SmartUpload();
			su1.initialize(request.servletConfig, request.req, request.res);
			// Caps the uploaded file at 40000000 bytes.
			su1.setMaxFileSize(40000000L);
			// 上传文件
			su1.upload();
			// Only the first uploaded file is used.
			File file = su1.getFiles().getFile(0);
			String fn = file.getFileName();
			// Rejects names that contain a path separator or equal . or .., so the name points
			// directly into the tmp folder.
			checkFileName(fn);
			if (file.getSize() == 0) {
				throw new Exception("file " + fn + " size=0");
			}
			String serverPath = SysPara.baseRealParentPath + "tmp\\";
			java.io.File svrFile = new java.io.File(serverPath + fn);
			// An older file with the same name is removed first, so the saved copy is the new
			// upload.
			if (svrFile.exists())
				ComUtil.delFile(serverPath + fn);

			// save returns how many files it wrote; any count other than one is treated as a
			// failure.
			int count2 = su1.save(serverPath);
			if (count2 != 1) {
				throw new Exception(" save file error count=" + count2);
			}

			// fo_id names the file object whose batchRead parses the saved file into an ArrayList.
			String foId = request.getParameter("fo_id");
			FoRequestI req = new FoRequestLocal(foId);
			req.setParameter("action", "batchRead");
			req.setParameter("_filename_", serverPath + fn);
			FoService fos = new FoService();

			FoResponseI fors = new FoResponse();
			fos.execute(req, fors);
			// Passes the parsed rows straight back; this method inserts nothing.
			response.setData("ArrayList", fors.getParameter("ArrayList"));
		} catch (Exception ex) {
			logger.error("uploadCustFile:" + ex);
			response.setmsg(ex.toString());
			return;
		}
		response.setRCode(0);
		response.setmsg("update successfully");
		return;
	}

	/**
	 * Imports customers in bulk from an uploaded file. The file is saved and parsed as in
	 * uploadCustFile, and every row is checked for duplicates before any insert. Each row is then
	 * inserted as a do_5006 record with default codes. A report listing imported and rejected rows
	 * goes to a text file whose name is returned under the key name.
	 */
	public String bootCust(VRequest request, VResponse response)
			throws Exception {
		String msg = null;
		DoResponseI rs = new DoResponse();
		ArrayList arline = new ArrayList();
		Calendar c = Calendar.getInstance();
		// The report name is batchAdd_, then the current date as yyyyMMdd, an underscore, the time
		// as HHmmss, and .txt.
		String fName = "batchAdd_"
				+ DateHelper.format(c.getTime(), "yyyyMMdd") + "_"
				+ DateHelper.format(c.getTime(), "HHmmss") + ".txt";
		// The report goes under WebRoot/audio below the base path, built with the platform
		// separator.
		String folderPath = SysPara.baseRealParentPath + "WebRoot" + java.io.File.separator + "audio" + java.io.File.separator;
		java.io.File txtFile = new java.io.File(folderPath + fName);
		StringBuffer errCust = new StringBuffer();
		StringBuffer succCust = new StringBuffer();
		String name = "";
		int failCount = 0;
		try {
			int count = 0;
			SmartUpload su1 = new SmartUpload();
			su1.initialize(request.servletConfig, request.req, request.res);
			su1.setMaxFileSize(40000000L);
			// 上传文件
			su1.upload();
			File file = su1.getFiles().getFile(0);
			String fn = file.getFileName();
			checkFileName(fn);
			if (file.getSize() == 0) {
				throw new Exception("file " + fn + " size=0");
			}
			String serverPath = SysPara.baseRealParentPath + "tmp\\";
			java.io.File svrFile = new java.io.File(serverPath + fn);
			if (svrFile.exists())
				ComUtil.delFile(serverPath + fn);

			int count2 = su1.save(serverPath);
			if (count2 != 1) {
				throw new Exception(" save file error count=" + count2);
			}
			String foId = request.getParameter("fo_id");
			FoRequestI req = new FoRequestLocal(foId);
			req.setParameter("action", "batchRead");
			req.setParameter("_filename_", serverPath + fn);
			FoService fos = new FoService();
			FoResponseI fors = new FoResponse();
			fos.execute(req, fors);
			ArrayList custInfoOfFile = (ArrayList) fors.getParameter("ArrayList");
			MyHashMap outMap = null;
			// batchRead returns a list whose first element is the list of row maps, one MyHashMap
			// per parsed row.
			ArrayList vCustInfoOfFile = (ArrayList) custInfoOfFile.get(0);
			logger.debug("cust_add_batch begin a1.."
					+ vCustInfoOfFile.size());
			int i = 0;
			String chkPhone = "";
			String chkUnit = "";
			// check every row for duplicate phones and units before inserting
			while (i < vCustInfoOfFile.size()) {
				// cphone and cunit are read again for every row but never change. The checks run
				// only when a flag is exactly true, and the first duplicate throws, ending the
				// import before any row is inserted.
				MyHashMap m = (MyHashMap) vCustInfoOfFile.get(i);
				chkPhone = request.getParameter("cphone");
				chkUnit = request.getParameter("cunit");
				if ("true".equals(chkPhone) || "true".equals(chkUnit)) {
					if ("true".equals(chkPhone)) {
						String phone1 = m.get("phone1");
						if (ComUtil.isPhoneStrict(phone1))
							checkPhoneExists(phone1);
						String phone2 = m.get("phone2");
						if (ComUtil.isPhoneStrict(phone2))
							checkPhoneExists(phone2);
						String phone3 = m.get("phone3");
						if (ComUtil.isPhoneStrict(phone3))
							checkPhoneExists(phone3);
						String phone4 = m.get("phone4");
						if (ComUtil.isPhoneStrict(phone4))
							checkPhoneExists(phone4);
						String phone5 = m.get("phone5");
						if (ComUtil.isPhoneStrict(phone5))
							checkPhoneExists(phone5);
					}
					if ("true".equals(chkUnit)) {
						String unit = m.get("unit");
						if (unit != null && unit.trim().length() > 0) {
							checkUnitExists(unit);
						}
					}
				}
				i++;
			}

			// call dao to insert each row of vCustInfoOfFile
			i = 0;
			while (i < vCustInfoOfFile.size()) {
				MyHashMap m = (MyHashMap) vCustInfoOfFile.get(i);
				logger.debug("插入第" + i + "条记录======");
				// Runs init again on rows 0, 500, 1000 and so on, reapplying the request's
				// connection to the shared services.
				if (i % 500 == 0) {
					this.init(request, response);
				}

				// Default codes are set first; any matching key from the row overrides them below.
				DoRequestLocal rp = new DoRequestLocal("do_5006");
				rp.setParameter("code_area3", "10010000");
				rp.setParameter("code_area2", "10010100");
				rp.setParameter("code_area", "10010101");
				rp.setParameter("code_business", "1");
				rp.setParameter("code_industry2", "1000");
				rp.setParameter("code_invoice", "1");
				rp.setParameter("code_location3", "100000");
				rp.setParameter("code_location2", "100100");

				rp.setParameter("code_cust_ctg3", "100000");
				rp.setParameter("code_cust_ctg2", "100100");
				rp.setParameter("code_cust_ctg", "100101");
				rp.setParameter("id_oper", "1000");

				rp.setParameter("code_src", "1");
				rp.setParameter("code_val", "1");
				rp.setParameter("d1", "0");
				rp.setParameter("score", "0");
				rp.setParameter("reg_date", DateHelper.getCurDate());

				Set s = m.keySet();
				Iterator iter = s.iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					String val = m.get(key);
					// A row value is copied unless it is null or &nbsp;. cust_id is copied only
					// when it is 自动 or passes ComUtil.isNumberStrict. Example: a cust_id of A12 is
					// skipped, so the request carries no cust_id from that row.
					if (val != null
							&& !val.equals("&nbsp;")
							&& (!key.equals("cust_id")
									|| val.equals("自动") || ComUtil
									.isNumberStrict(val))) {
						rp.setParameter(key, val);
					}
				}
				// Set after the row values, so a row column named action or do_id cannot change
				// the operation.
				rp.setParameter("action", "Insert");
				rp.setParameter("do_id", "do_5006");
				int csize = -1;
				// A failed insert is logged and leaves csize at -1, so the row counts as rejected
				// and the import goes on.
				try {
					csize = doService.execute(rp, rs);
				} catch (Exception ex) {
					logger.error("bootCust:" + ex);
				}
				// Each successful row gets the generated id stored back in its map for the report.
				if (csize > 0) {
					m.put("cust_id",
							rs.getParameter("cust_id_generated"));
					arline.add(m);
				} else {
					// Rejected rows are listed by their _oldstr_ value, one per line.
					errCust.append(m.get("_oldstr_")).append("\r\n");
					failCount++;
				}

				i++;
			}
			i = 0;
			// Builds one report line per imported row: index, id, contact, phone1, phone2 and
			// unit, separated by commas.
			while (i < arline.size()) {
				MyHashMap m = (MyHashMap) arline.get(i);
				succCust = succCust.append(i + "," + m.get("cust_id") + ","
						+ m.get("contact") + "," + m.get("phone1") + ","
						+ m.get("phone2") + "," + m.get("unit") + "\r\n");

				i++;
			}
			// Creates the report folder if needed; writeFileText then overwrites any existing file
			// with the same name.
			txtFile.getParentFile().mkdirs();
			ensureFileExists(txtFile);
			writeFileText(
					txtFile,
					"成功导入客户" + arline.size() + "条:\r\n" + succCust + "\r\n\r\n\r\n"
							+ "未导入客户" + failCount + "条:\r\n" + errCust);
			// The returned message gives the counts of imported and rejected rows.
			msg = "成功导入" + arline.size() + "条客户信息        未导入" + failCount + "条客户信息";
			response.setData("name", fName);
		} catch (Exception ex) {
			// Any error, including a duplicate found in the first pass, reaches the caller
			// unchanged.
			throw ex;
		}
		return msg;
	}

	/**
	 * Creates f when it does not exist and leaves an existing file as it is.
	 */
	public static void ensureFileExists(java.io.File f) throws IOException {
		if (!f.exists()) {
			f.createNewFile();
		}
	}

	/**
	 * Reads the file line by line using the platform's default charset and joins the lines with
	 * CRLF, so any non-empty result ends in CRLF. Read or open errors are printed; the text read
	 * so far is returned, and a file that cannot be opened yields the empty string.
	 */
	public static String readFileText(java.io.File file) {
		String fileContent = "";
		try {
			BufferedReader buff = new BufferedReader(new InputStreamReader(
					new FileInputStream(file)));
			try {
				String msg;
				while ((msg = buff.readLine()) != null) {
					fileContent = fileContent + msg + "\r\n";
				}
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				buff.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileContent;
	}

	/**
	 * Replaces the file's contents with value followed by CRLF; the writer is closed even when the
	 * write fails.
	 */
	public static void writeFileText(java.io.File f, String value)
			throws IOException {
		FileWriter fw = new FileWriter(f);
		try {
			fw.write(value + "\r\n");
		} finally {
			fw.close();
		}
	}

	/**
	 * Suggests customers whose unit contains the given text, returning up to ten distinct pairs of
	 * unit and cust_id from cust, matched with LIKE and the text wrapped in %.
	 */
	public void qoCustByUnit(VRequest request, VResponse response)
			throws Exception {
		String unit = request.getParameter("unit");
		QueryRequestLocal req = new QueryRequestLocal("qo_fastsql");
		req
				.setParameter(
						"_statement_",
						"select distinct top 10  unit ,cust_id from cust where unit like '%"
								+ escapeSql(unit) + "%'");
		ArrayList result = queryService.getMultipleRows(req);
		response.setData("ArrayList", result);
	}

	/**
	 * 客户内部管理，查看单条客户。
	 * 
	 * @param request
	 * @param response
	 * @throws Exception
	 */
	public void qoCustinfoByUnit(VRequest request, VResponse response)
			throws Exception {
		// Returns the customer row from cust followed by its contact rows from v_cust_detl. The
		// first element of the ArrayList is a one-element list holding the customer map, and each
		// element of the detail result follows it. When no customer row exists, the raw query
		// result is returned as it is.
		String cust_id = request.getParameter("cust_id");
		QueryRequestLocal req = new QueryRequestLocal("qo_fastsql");
		req.setParameter("_statement_", "select * from cust where cust_id='"
				+ escapeSql(cust_id) + "'");
		ArrayList result = queryService.getMultipleRows(req);

		QueryRequestLocal reqDetl = new QueryRequestLocal("qo_fastsql");
		reqDetl.setParameter("_statement_",
				"select * from v_cust_detl where cust_id='" + escapeSql(cust_id) + "'");
		ArrayList result_detl = queryService.getMultipleRows(reqDetl);

		// A null detail result is treated as no contacts.
		if (null == result_detl) {
			result_detl = new ArrayList();
		}
		ArrayList custInfoList = new ArrayList();

		ArrayList a1 = new ArrayList();

		// getMultipleRows returns a list whose first element is the row list; this branch runs
		// only when that row list is not empty.
		if (((ArrayList) result.get(0)).size() > 0) {
			ArrayList a = (ArrayList) result.get(0);
			if (null == a) {
				a = new ArrayList();
			}
			MyHashMap m = (MyHashMap) a.get(0);

			if (m != null && m.size() > 0) {
				Set s = m.keySet();
				Iterator iter = s.iterator();
				while (iter.hasNext()) {
					String key = (String) iter.next();
					// Empty values are replaced with _NA_ in the map that is returned.
					if (m.get2(key).equals("")) {
						m.put(key, "_NA_");
					}
				}
			}

			custInfoList.add(m);// 客户信息

			a1.add(custInfoList);

			// 客户详细信息
			for (int i = 0; i < result_detl.size(); i++) {

				a1.add(result_detl.get(i));
			}
			response.setData("ArrayList", a1);
		} else {
			response.setData("ArrayList", result);
		}

	}

	/**
	 * Batch-inserts contact rows for a customer from the posted form, then links call records to
	 * the contact by the request's phone1 and phone2.
	 */
	public String addCustDetl(VRequest request, VResponse response)
			throws Exception {
		String msg = " ";
		currentRequest = new DoRequestHttp(request.req, request.res);
		DoResponse rs = new DoResponse();
		DoService doService = new DoService();
		// Copies cust_id from the form and sets do_id to do_cust_detl on the VRequest; the request
		// is then wrapped again after both values are set.
		request.setParameter("cust_id", currentRequest.getParameter("cust_id"));
		request.setParameter("do_id", "do_cust_detl");
		currentRequest = new DoRequestHttp(request.getReq(), request.getRes());
		// batchInsert replaces whatever action the form sent.
		currentRequest.setParameter("action", "batchInsert");
		int upsize = doService.execute(currentRequest, rs);

		msg += upsize + "条联系人被增加";
		this.linkCallRecordsToContact(currentRequest.getParameter("cust_id"),
				currentRequest.getParameter("contact"), currentRequest
						.getParameter("phone1"), currentRequest
						.getParameter("phone2"), currentRequest, doService);

		return msg;
	}

	/**
	 * Updates contact rows straight from the posted parameters, then appends the call-record link
	 * summary for the request's phone1 and phone2.
	 */
	public String updateCustDetl(VRequest request, VResponse response)
			throws Exception {
		String msg = " ";

		DoRequestI request2 = new DoRequestHttp(request.req, request.res);
		DoResponse rs = new DoResponse();
		DoService doService = new DoService();
		logger.debug("here is here  is msg ");
		int upsize = doService.execute(request2, rs);
		msg = upsize + "条记录被修改";
		logger.debug("here is r " + upsize + "here  is msg " + msg);
		msg += this.linkCallRecordsToContact(request2
				.getParameter("cust_id"), request2.getParameter("contact"),
				request2.getParameter("phone1"), request2
						.getParameter("phone2"), request2, doService);
		return msg;
	}

	/**
	 * Inserts one contact from a pop-up form with a generated id and fixed default values for the
	 * fields the form does not carry. Success or the error text goes into resultList; nothing is
	 * thrown to the caller.
	 */
	public void popaddCustDetl(VRequest request, VResponse response)
			throws Exception {
		MyHashMap vMap = new MyHashMap();
		ArrayList al = new ArrayList();
		String id_cust_detl;
		try {
			// 联系人编号
			id_cust_detl = "自动";
			// The contact fields use form names prefixed with cust_detl_, while cust_id is read
			// through the VRequest.
			String contact = request.req.getParameter("cust_detl_contact");
			// 性别
			String id_sex = request.req.getParameter("id_sex");
			// 电话1
			String phone1 = request.req.getParameter("cust_detl_phone1");
			// 电话2
			String phone2 = request.req.getParameter("cust_detl_phone2");
			// 岗位
			String posit = request.req.getParameter("cust_detl_position");
			// 客户编号
			String cust_id = request.getParameter("cust_id");
			DoResponseI rs = new DoResponse();
			currentRequest = new DoRequestLocal("do_cust_detl");
			currentRequest.setParameter("id_cust_detl", id_cust_detl);
			currentRequest.setParameter("contact", contact);
			currentRequest.setParameter("id_sex", id_sex);
			currentRequest.setParameter("phone1", phone1);
			currentRequest.setParameter("phone2", phone2);
			currentRequest.setParameter("posit", posit);
			currentRequest.setParameter("cust_id", cust_id);
			currentRequest.setParameter("id_man", "1");
			currentRequest.setParameter("age", "0");
			currentRequest.setParameter("id_educ", "0");
			currentRequest.setParameter("height", "0");
			currentRequest.setParameter("weight", "0");
			currentRequest.setParameter("action", "Insert");
			DoService doService = new DoService();
			int upsize = doService.execute(currentRequest, rs);
			id_cust_detl = rs.getParameter("id_cust_detl_generated");
			vMap.put("msg", "操作成功!");
			vMap.put("id_cust_detl", id_cust_detl);
			al.add(vMap);
			resultList.add(al);
			response.setData("ArrayList", resultList);
		} catch (Exception ex) {
			vMap.put("error", ex.toString());
			al.add(vMap);
			resultList.add(al);
			response.setData("ArrayList", resultList);
		}
	}


	// assist functions;

	// an uploaded file name must name a file directly inside its folder
	private static void checkFileName(String fn) throws Exception {
		// A null name passes. Example: a.txt is accepted, while ../a.txt and dir\a.txt are
		// rejected.
		if (fn != null
				&& (fn.indexOf('/') >= 0 || fn.indexOf('\\') >= 0
						|| fn.equals("..") || fn.equals("."))) {
			throw new Exception("file name " + fn + " invalid");
		}
	}

	// doubles single quotes so a value cannot leave its SQL string literal
	private static String escapeSql(String value) {
		// Null stays null. Example: it's becomes it''s, which the SQL literal reads back as it's.
		if (value == null) {
			return null;
		}
		return value.replace("'", "''");
	}

	/**
	 * When ifAssociateCustCall is true in any letter case, runs an associateCustCall batchUpdate
	 * for phone1 and then phone2, each only when that phone is not blank and cust_id is not null.
	 * A DoService error whose text contains No rows are updated! counts as zero rows; any other
	 * error is rethrown. Returns one comma-prefixed sentence per phone that linked rows, or the
	 * empty string.
	 */
	private String linkCallRecordsToContact(String cust_id, String contact,
			String phone1, String phone2, DoRequestI request, DoService doService)
			throws Exception {
		String inform = "";
		int j = 0;
		String ifAssociateCustCall = request
				.getParameter("ifAssociateCustCall");

		if (ifAssociateCustCall != null
				&& ifAssociateCustCall.equalsIgnoreCase("true")) {

			if (phone1 != null && phone1.trim().length() > 0 && cust_id != null) {
				DoRequestI rPhoneCall = new DoRequestLocal("associateCustCall");
				DoResponse vPhoneCall = new DoResponse();
				rPhoneCall.setParameter("action", "batchUpdate");
				rPhoneCall.setParameter("cust_id", cust_id);
				rPhoneCall.setParameter("contact", request
						.getParameter("contact"));
				rPhoneCall.setParameter("phone_cust", phone1);
				try {
					j = doService.execute(rPhoneCall, vPhoneCall);
				} catch (Exception e) {
					if (e.toString().indexOf("No rows are updated!") != -1) {
						// do nothing;
					} else {
						throw e;
					}
				}
				// The summary is added only for a positive count; j stays 0 when the no-rows error
				// was ignored.
				if (j > 0) {
					inform += "," + j + "条呼叫流水记录(电话=" + phone1
							+ ")被关联到客户联系人信息表(联系人="
							+ request.getParameter("contact") + ")(客户号="
							+ cust_id + ")";
				}
			}
			if (phone2 != null && phone2.trim().length() > 0 && cust_id != null) {
				DoRequestI rPhoneCall = new DoRequestLocal("associateCustCall");
				DoResponse vPhoneCall = new DoResponse();
				rPhoneCall.setParameter("action", "batchUpdate");
				rPhoneCall.setParameter("cust_id", cust_id);
				rPhoneCall.setParameter("contact", request
						.getParameter("contact"));
				rPhoneCall.setParameter("phone_cust", phone2);
				int j2 = 0;
				try {
					j2 = doService.execute(rPhoneCall, vPhoneCall);
				} catch (Exception e) {
					if (e.toString().indexOf("No rows are updated!") != -1) {
						// do nothing;
					} else {
						throw e;
					}
				}
				if (j2 > 0) {
					inform += "," + j2 + "条呼叫流水记录(电话=" + phone2
							+ ")被关联到客户联系人信息表(联系人="
							+ request.getParameter("contact") + ")(客户号="
							+ cust_id + ")";
				}
			}
			return inform;
		} else
			return "";

	}

	/**
	 * Same linking as linkCallRecordsToContact, but for all five phone columns of a customer
	 * request, and the summary names the customer table.
	 */
	private String linkCallRecordsToCust(DoRequestI request,
			DoResponseI response, DoService doService) throws Exception {
		// The customer id is the first non-blank of cust_id_generated (popAdd insert),
		// cust_id_0_generated (addCust insert) and indexId (update).
		String cust_id = response.getParameter("cust_id_generated");
		if (cust_id == null || cust_id.trim().length() == 0)
			cust_id = response.getParameter("cust_id_0_generated");
		if (cust_id == null || cust_id.trim().length() == 0)
			cust_id = request.getParameter("indexId");
		String phone1 = request.getParameter("phone1");
		String phone2 = request.getParameter("phone2");
		String phone3 = request.getParameter("phone3");
		String phone4 = request.getParameter("phone4");
		String phone5 = request.getParameter("phone5");
		String inform = "";
		int j = 0;
		String ifAssociateCustCall = request
				.getParameter("ifAssociateCustCall");

		if (ifAssociateCustCall != null
				&& ifAssociateCustCall.equalsIgnoreCase("true")) {

			// Each phone is handled on its own; a blank phone is skipped without affecting the
			// others.
			if (phone1 != null && phone1.trim().length() > 0 && cust_id != null) {
				DoRequestI rPhoneCall = new DoRequestLocal("associateCustCall");
				DoResponse vPhoneCall = new DoResponse();
				rPhoneCall.setParameter("action", "batchUpdate");
				rPhoneCall.setParameter("cust_id", cust_id);
				rPhoneCall.setParameter("contact", request
						.getParameter("contact"));
				rPhoneCall.setParameter("phone_cust", phone1);
				try {
					j = doService.execute(rPhoneCall, vPhoneCall);
				} catch (Exception e) {
					// Only the no-rows error is tolerated; any other failure is rethrown, and the
					// remaining phones are not linked.
					if (e.toString().indexOf("No rows are updated!") != -1) {
						// do nothing;
					} else {
						throw e;
					}
				}
				if (j > 0) {
					inform += "," + j + "条呼叫流水记录(电话=" + phone1
							+ ")被关联到客户信息表(联系人="
							+ request.getParameter("contact") + ")(客户号="
							+ cust_id + ")";
				}
			}
			if (phone2 != null && phone2.trim().length() > 0 && cust_id != null) {
				DoRequestI rPhoneCall = new DoRequestLocal("associateCustCall");
				DoResponse vPhoneCall = new DoResponse();
				rPhoneCall.setParameter("action", "batchUpdate");
				rPhoneCall.setParameter("cust_id", cust_id);
				rPhoneCall.setParameter("contact", request
						.getParameter("contact"));
				rPhoneCall.setParameter("phone_cust", phone2);
				int j2 = 0;
				try {
					j2 = doService.execute(rPhoneCall, vPhoneCall);
				} catch (Exception e) {
					if (e.toString().indexOf("No rows are updated!") != -1) {
						// do nothing;
					} else {
						throw e;
					}
				}
				if (j2 > 0) {
					inform += "," + j2 + "条呼叫流水记录(电话=" + phone2
							+ ")被关联到客户信息表(联系人="
							+ request.getParameter("contact") + ")(客户号="
							+ cust_id + ")";
				}
			}
			if (phone3 != null && phone3.trim().length() > 0 && cust_id != null) {
				DoRequestI rPhoneCall = new DoRequestLocal("associateCustCall");
				DoResponse vPhoneCall = new DoResponse();
				rPhoneCall.setParameter("action", "batchUpdate");
				rPhoneCall.setParameter("cust_id", cust_id);
				rPhoneCall.setParameter("contact", request
						.getParameter("contact"));
				rPhoneCall.setParameter("phone_cust", phone3);
				int j3 = 0;
				try {
					j3 = doService.execute(rPhoneCall, vPhoneCall);
				} catch (Exception e) {
					if (e.toString().indexOf("No rows are updated!") != -1) {
						// do nothing;
					} else {
						throw e;
					}
				}
				if (j3 > 0) {
					inform += "," + j3 + "条呼叫流水记录(电话=" + phone3
							+ ")被关联到客户信息表(联系人="
							+ request.getParameter("contact") + ")(客户号="
							+ cust_id + ")";
				}
			}
			if (phone4 != null && phone4.trim().length() > 0 && cust_id != null) {
				DoRequestI rPhoneCall = new DoRequestLocal("associateCustCall");
				DoResponse vPhoneCall = new DoResponse();
				rPhoneCall.setParameter("action", "batchUpdate");
				rPhoneCall.setParameter("cust_id", cust_id);
				rPhoneCall.setParameter("contact", request
						.getParameter("contact"));
				rPhoneCall.setParameter("phone_cust", phone4);
				int j4 = 0;
				try {
					j4 = doService.execute(rPhoneCall, vPhoneCall);
				} catch (Exception e) {
					if (e.toString().indexOf("No rows are updated!") != -1) {
						// do nothing;
					} else {
						throw e;
					}
				}
				if (j4 > 0) {
					inform += "," + j4 + "条呼叫流水记录(电话=" + phone4
							+ ")被关联到客户信息表(联系人="
							+ request.getParameter("contact") + ")(客户号="
							+ cust_id + ")";
				}
			}
			if (phone5 != null && phone5.trim().length() > 0 && cust_id != null) {
				DoRequestI rPhoneCall = new DoRequestLocal("associateCustCall");
				DoResponse vPhoneCall = new DoResponse();
				rPhoneCall.setParameter("action", "batchUpdate");
				rPhoneCall.setParameter("cust_id", cust_id);
				rPhoneCall.setParameter("contact", request
						.getParameter("contact"));
				rPhoneCall.setParameter("phone_cust", phone5);
				int j5 = 0;
				try {
					j5 = doService.execute(rPhoneCall, vPhoneCall);
				} catch (Exception e) {
					if (e.toString().indexOf("No rows are updated!") != -1) {
						// do nothing;
					} else {
						throw e;
					}
				}
				if (j5 > 0) {
					inform += "," + j5 + "条呼叫流水记录(电话=" + phone5
							+ ")被关联到客户信息表(联系人="
							+ request.getParameter("contact") + ")(客户号="
							+ cust_id + ")";
				}
			}
		}

		return inform;
	}


	/**
	 * Throws if phone belongs to any customer other than cust_id_exception, or to any contact row
	 * at all. Query 5001 receives both the raw number and its ComUtil.getPhone11 form built with
	 * AP.areaCode. Contacts are searched only when no customer matches.
	 */
	private void checkPhoneExistsExcept(String phone, String cust_id_exception)
			throws Exception {
		// Stored in the queryRequest field, replacing whatever request an earlier check left
		// there.
		queryRequest = new QueryRequestLocal("5001");
		queryRequest.setParameter("phone1", phone);
		queryRequest.setParameter("cust_id_not", cust_id_exception);
		queryRequest.setParameter("phone11", ComUtil.getPhone11(phone, AP.areaCode));
		MyHashMap res = queryService.getFirstRowValue(queryRequest);
		if (res == null) {
			queryRequest = new QueryRequestLocal("qo_cust_detl");
			queryRequest.setParameter("phone1", phone);
			queryRequest.setParameter("phone11", ComUtil.getPhone11(phone, AP.areaCode));
			res = queryService.getFirstRowValue(queryRequest);
		}
		// A first row from either query means the phone is already taken.
		if (res != null) {
			throw new Exception("电话号码" + phone + "已经存在!");
		}
	}

	/**
	 * Throws when query 5001 finds any customer other than cust_id_exception with this unit.
	 */
	private void checkUnitExistsExcept(String unit, String cust_id_exception)
			throws Exception {
		queryRequest = new QueryRequestLocal("5001");
		queryRequest.setParameter("unit", unit);
		queryRequest.setParameter("cust_id_not", cust_id_exception);
		// The first element of the result is the row list; a non-empty list means a clash.
		ArrayList result = (ArrayList) queryService.getMultipleRows(
				queryRequest).get(0);
		if (result.size() > 0) {
			throw new Exception("单位名称：" + unit + "已经存在!");
		}
	}

	
	/**
	 * Throws when query 5001 returns any customer for phone1 set to phone. Unlike
	 * checkPhoneExistsExcept, it passes only the raw number and does not search contacts.
	 */
	private void checkPhoneExists(String phone)  throws Exception {
		QueryService queryService = null;
		// A new QueryService is created on each call, and no connection from init is set on it
		// here.
		queryService = new QueryService();
		QueryRequestI req = new QueryRequestLocal("5001");
		req.setParameter("phone1", phone);
		ArrayList result = (ArrayList) queryService.getMultipleRows(req).get(0);
		if (result.size() > 0) {
			throw new Exception("电话号码" + phone + "已经存在!");
		}
	}

	/**
	 * Throws when query 5001 returns any customer with this unit, with no customer left out; like
	 * checkPhoneExists, it uses its own QueryService.
	 */
	private void checkUnitExists(String unit) throws Exception {
		QueryService queryService = null;
		queryService = new QueryService();
		QueryRequestI req = new QueryRequestLocal("5001");
		req.setParameter("unit", unit);
		ArrayList result = (ArrayList) queryService.getMultipleRows(req).get(0);
		if (result.size() > 0) {
			throw new Exception("单位名称：" + unit + "已经存在!");
		}
	}

}
