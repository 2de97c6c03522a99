/*
 * Stores area messages in the mq table and keeps a shared in-memory tally of valid messages per
 * area code and message type. Area codes are 8-character strings whose trailing zeros set their
 * level. For a level-1 code, addMessage writes one row; for levels 2 and 3 it writes one row per
 * child code that code_area returns. Each write then bumps the tally, updates areaCounter and
 * queues a notice on mqSender. The static counters list is guarded by synchronizing on itself, and
 * listCountsByArea rebuilds it from the table whenever loaded is false; pageQuery clears that
 * flag. bindConnection hands the request's JDBC connection to both services before they run
 * statements.
 */
package com.valbetro.core.rmd.mq.impl;

import com.valbetro.b.rmd.rmd.web.MQC;
import com.valbetro.b.sa.sale.web.SP;
import com.valbetro.qo.dbo.DoRequestHttp;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.CRequest;
import com.valbetro.v.web.MSTW;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedList;

import org.apache.log4j.Logger;

public class MqAreaService {
	static Logger logger;
	/**
	 * Shared by all instances. Each element is an AreaMsgCount holding an area, a type and a count
	 * kept as a string. Every method that reads or changes this list synchronizes on it.
	 */
	private static LinkedList counters;
	/**
	 * While false, the next listCountsByArea call discards counters and AreaCounter.records and
	 * reloads them from the database.
	 */
	static boolean loaded;
	/**
	 * Overwritten by each write call, so it holds only the most recent request.
	 */
	private DoRequestI doRequest;
	DoService doService = new DoService();//创建了do服务
	QueryService queryService = new QueryService();//创建了查询服务接口
	/**
	 * Counts removeMq calls since the class loaded; every 30th call triggers cleanExpired.
	 */
	static long removeCount;

	private AreaCounter areaCounter = new AreaCounter();
	static MSTW mqSender;
	MQC mqc = new MQC();//定义时先初始化了
    //定义一个查询的（内部的方法区查询）
    QueryRequestI statQuery = null;
	static {
		logger = Logger.getLogger(MqAreaService.class.getName());

		counters = new LinkedList();
		loaded = false;
		removeCount = 0L;

		mqSender = new MSTW();
	}

	//绑定连接
	public void bindConnection(VRequest req, VResponse res) throws Exception {
		// A null connection leaves both services untouched.
		Connection con = (Connection) req.getData("_connection_");//连接用的是getData的东西
		if (con != null)
			doService.setCon(con);//插入和执行语句的连接
		if (con != null)
			queryService.setCon(con);//查询的语句的连接
	}

	/**
	 * The level comes from classifyArea, and level 0 (a null or empty code) writes nothing. Level
	 * 1 inserts one row with if_proc "0". Levels 2 and 3 query code_area by code_area2 or
	 * code_area3 and insert one row per returned code with if_proc "1". Each of those rows is also
	 * recorded through AreaCounter.addRecord with its generated id. For example, "12340000" is
	 * level 3 and fans out to every code that query returns.
	 */
	public void addMessage(String idArea, String idMsg, String msgType,
			String dtCreate, String tmCreate, String title, String memo,
			String idAreaCreator) throws Exception {
		MyHashMap hm;
		String idMq;
		DoResponseI response2;//定义了第二个进行响应
		int kind = classifyArea(idArea);//先按区域编码判断区域级别（1-3）
		int i;
		if (kind == 1) {
			DoResponseI response = new DoResponse();
			this.doRequest = new DoRequestLocal("do_mq");
			this.doRequest.setParameter("action", "Insert");
			this.doRequest.setParameter("id_valid", "0");
			this.doRequest.setParameter("if_proc", "0");
			this.doRequest.setParameter("id_mq", "自动");
			this.doRequest.setParameter("id_area", idArea);
			
			this.doRequest.setParameter("id_msg", idMsg);
			this.doRequest.setParameter("id_msg_type", msgType);
			this.doRequest.setParameter("id_area_creator", idAreaCreator);
			
			this.doRequest.setParameter("dt_create", dtCreate);
			this.doRequest.setParameter("tm_create", tmCreate);
			this.doRequest.setParameter("title", title);
			this.doRequest.setParameter("memo", memo);
			this.doService.execute(this.doRequest, response);//用的是do_service
			response.getParameter("id_mq_generated");
			// Level-1 rows bump the tally and areaCounter but add no AreaCounter record.
			adjustCount(msgType, idArea, 1);
			this.areaCounter.increase(idArea);
			CRequest mr = new CRequest();
			mr.setParameter("id_area", idArea);
			mr.setParameter("msg", msgType);
			mqSender.addMQ(mr);
		} else {
			if (kind == 2) {
				QueryRequestLocal qr = new QueryRequestLocal("code_area");

				qr.setParameter("code_area2", idArea);
				// Element 0 of the result is the row list. Each row is a MyHashMap whose "code"
				// value becomes the child row's id_area.
				ArrayList ar = (ArrayList) this.queryService.getMultipleRows(qr).get(0);//在code_area表中查询
				for (i = 0; i < ar.size(); ++i) {
					hm = (MyHashMap) ar.get(i);
					response2 = new DoResponse();//有个do的响应
					this.doRequest = new DoRequestLocal("do_mq");
					this.doRequest.setParameter("action", "Insert");//操作为插入
					this.doRequest.setParameter("id_valid", "0");
					this.doRequest.setParameter("if_proc", "1");
					this.doRequest.setParameter("id_mq", "自动");
					this.doRequest.setParameter("id_area", hm.get("code"));
					this.doRequest.setParameter("id_msg", idMsg);
					this.doRequest.setParameter("id_msg_type", msgType);
					this.doRequest.setParameter("id_area_creator", idAreaCreator);
					this.doRequest.setParameter("dt_create", dtCreate);
					this.doRequest.setParameter("tm_create", tmCreate);
					this.doRequest.setParameter("title", title);
					this.doRequest.setParameter("memo", memo);
					doService.execute(doRequest, response2);
					// The generated key is read back from the response so the per-message record
					// can reference it.
					idMq = response2.getParameter("id_mq_generated");
					adjustCount(msgType, hm.get("code"), 1);
					areaCounter.increase(hm.get("code"));
					AreaCounter.addRecord(idMq, title, hm.get("code"),
							dtCreate);
					CRequest mr = new CRequest();
					// The notice carries the original idArea, not the child code, so a fan-out to
					// n children queues n identical notices.
					mr.setParameter("id_area", idArea);
					mr.setParameter("msg", msgType);
					mqSender.addMQ(mr);
				}
			} else if (kind == 3) {
				QueryRequestLocal qr = new QueryRequestLocal("code_area");

				qr.setParameter("code_area3", idArea);
				ArrayList ar = (ArrayList) this.queryService.getMultipleRows(qr).get(0);
				for (i = 0; i < ar.size(); ++i) {
					hm = (MyHashMap) ar.get(i);
					response2 = new DoResponse();
					this.doRequest = new DoRequestLocal("do_mq");
					this.doRequest.setParameter("action", "Insert");
					this.doRequest.setParameter("id_valid", "0");
					this.doRequest.setParameter("if_proc", "1");
					this.doRequest.setParameter("id_mq", "自动");
					this.doRequest.setParameter("id_area", hm.get("code"));
					this.doRequest.setParameter("id_msg", idMsg);
					this.doRequest.setParameter("id_msg_type", msgType);
					this.doRequest.setParameter("id_area_creator", idAreaCreator);
					this.doRequest.setParameter("dt_create", dtCreate);
					this.doRequest.setParameter("tm_create", tmCreate);
					this.doRequest.setParameter("title", title);
					this.doRequest.setParameter("memo", memo);
					this.doService.execute(this.doRequest, response2);
					idMq = response2.getParameter("id_mq_generated");
					adjustCount(msgType, hm.get("code"), 1);
					this.areaCounter.increase(hm.get("code"));
					AreaCounter.addRecord(idMq, title, hm
							.get("code"), dtCreate);
					CRequest mr = new CRequest();
					mr.setParameter("id_area", idArea);
					mr.setParameter("msg", msgType);
					mqSender.addMQ(mr);
				}
			}
		}
	}

	/**
	 * A missing id_msg becomes an empty string; every other field is passed on as read, possibly
	 * null.
	 */
	public void addMessageFromRequest(CRequest rq) throws Exception {//专门用来创建mq信息的
		String idMsg = (String) rq.getParameter("id_msg");
		if (idMsg == null)
			idMsg = "";
		String idArea = (String) rq.getParameter("id_area");
		String msgType = (String) rq.getParameter("id_msg_type");
		String dtCreate = (String) rq.getParameter("dt_create");
		String tmCreate = (String) rq.getParameter("tm_create");
		String title = (String) rq.getParameter("title");
		
		String memo = (String) rq.getParameter("memo");
		String idAreaCreator = (String) rq.getParameter("id_area_creator");
		addMessage(idArea, idMsg, msgType, dtCreate, tmCreate, title, memo,
				idAreaCreator);
	}

	/**
	 * Returns the entries whose area equals idArea exactly, and a null idArea throws before
	 * anything else. On reload, the cutoff is today plus beforeDay days. With the default -30, it
	 * counts rows created in the last 30 days with id_valid '0', grouped by area and type, and
	 * each group's total is also added to areaCounter.
	 */
	public ArrayList listCountsByArea(String idArea) throws Exception {//这个可以用来统计mq的
		synchronized (counters) {//给了一个同步锁
			ArrayList ret = new ArrayList();

			if (idArea == null)
				throw new Exception("id_area is null!");
			if (!loaded) {
				counters.clear();
				AreaCounter.records.clear();
				new SP();
				String beforeDay = SP.getStringConfig("beforeDay", "-30");
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, Integer.parseInt(beforeDay));

				this.statQuery = new QueryRequestLocal("qo_fastsql");

				this.statQuery.setParameter("id_valid", "0");
				this.statQuery.setParameter("dt_create_start", DateHelper
						.format(cal.getTime(), "yyyy-MM-dd"));

				this.statQuery.setParameter(
						"_statement_",
						"select count(*) as totle,id_area,id_msg_type from mq where id_valid='0' and dt_create>='"
								+ DateHelper.format(cal.getTime(), "yyyy-MM-dd") + "'"
								+ " group by id_area,id_msg_type");

				ArrayList al = (ArrayList) this.queryService.getMultipleRows(
						this.statQuery).get(0);
				// A null row list is treated as empty, which leaves counters empty but still
				// marked loaded.
				if (al == null)
					al = new ArrayList();

				MyHashMap row = new MyHashMap();
				for (int i = 0; i < al.size(); ++i) {
					row = (MyHashMap) al.get(i);
					AreaMsgCount ac = new AreaMsgCount(row
							.get("id_area"), row.get("id_msg_type"),
							row.get("totle"));
					counters.add(ac);
					this.areaCounter.addTotal(row.get("id_area"),
							row.get("totle"));
				}
				loaded = true;
			}
			// Parent codes are not summed; only entries with the identical code match.
			for (int i = 0; i < counters.size(); ++i) {
				AreaMsgCount tmp = (AreaMsgCount) counters.get(i);
				if (idArea.equals(tmp.getIdArea()))
					ret.add(tmp);
			}
			return ret;
		}
	}

	/**
	 * Reads the row before marking it id_valid "1", so the returned map shows the state before
	 * removal; it is an empty map if no row matched. The update runs whether or not a row was
	 * found.
	 */
	public MyHashMap removeMq(String idMq, String idArea) throws Exception {
		QueryRequestLocal qr = new QueryRequestLocal("qo_mq");

		qr.setParameter("id_mq", idMq);

		ArrayList result = (ArrayList) this.queryService
				.getMultipleRows(qr).get(0);
		if (result == null)
			result = new ArrayList();
		MyHashMap mq = result.size() > 0 ? (MyHashMap) result.get(0) : null;
		if (mq == null) {
			mq = new MyHashMap();
		}
		DoResponseI response = new DoResponse();

		this.doRequest = new DoRequestLocal("do_mq");
		this.doRequest.setParameter("action", "updateByIndexField");
		this.doRequest.setParameter("id_valid", "1");
		this.doRequest.setParameter("indexId", idMq);

		this.doService.execute(this.doRequest, response);

		++removeCount;
		// Counts drop only when the row was still valid and belongs to idArea. Removing an already
		// removed row, whose id_valid is "1", leaves the tally unchanged.
		if ((mq.get2("id_valid").equals("0")) && (mq.get2("id_area").equals(idArea))){
			adjustCount(mq.get2("id_msg_type"), idArea, -1);
			this.areaCounter.decrease(idArea);
		}
		// When the counter reaches 30, 60, 90 and so on, expired entries are purged.
		if (removeCount % 30L == 0L)
			cleanExpired();
		return mq;
	}

	/**
	 * Adds offset to every entry with both the same type and the same area. If none exists, a new
	 * entry starts at offset, so a first call with -1 creates a count of "-1". A count that is not
	 * a number makes parseInt throw.
	 */
	public void adjustCount(String msgType, String idArea, int offset)
			throws Exception {
		synchronized (counters) {//加了同步锁
			int found = 1;
			for (int i = 0; i < counters.size(); ++i) {
				AreaMsgCount c = (AreaMsgCount) counters.get(i);
				if ((c.getMsgType().equals(msgType))
						&& (c.getIdArea().equals(idArea))) {
					found = 0;
					int counter = (Integer.parseInt(c.getCount())) + offset;
					//Integer.parseInt是将字符变成对应的数字
					c.setCount(String.valueOf(counter));

				}
			}
			if (found == 1) {
				AreaMsgCount c = new AreaMsgCount(idArea, msgType, String.valueOf(offset));
				counters.add(c);
			}
		}
	}

	/**
	 * Returns 1 if the codes are equal, or if area_id ends in "00" and the first six characters
	 * match, or if area_id ends in "0000" and the first four match; otherwise 0. For example,
	 * comparing id "12345678" with "12340000": the six-character prefixes differ but the
	 * four-character ones agree, so the result is 1. Unequal codes shorter than eight characters
	 * throw.
	 */
	public int matchAreaCode(String id, String area_id) {
		int r = 0;
		
		if (id.equals(area_id))
			r = 1;
		else if (area_id.substring(6, 8).equals("00")) {
			if (id.substring(0, 6).equals(area_id.substring(0, 6)))
				r = 1;
			else if (area_id.substring(4, 8).equals("0000")) {
				if (id.substring(0, 4).equals(area_id.substring(0, 4)))
					r = 1;
			} else
				r = 0;
		} else
			r = 0;
		return r;
	}

	/**
	 * Returns 0 for null or empty, 3 when characters 5-8 are "0000", 2 when only characters 7-8
	 * are "00", and 1 otherwise; for example, "12345600" gives 2. Non-empty codes under eight
	 * characters throw.
	 */
	public int classifyArea(String id_area) {
		int kind_of_area = 0;
		
		System.out.println("进入kindArea()程序" + id_area + "了");
		if ((id_area == null) || (id_area.equals("")))
			return kind_of_area;
		if (id_area.substring(6, 8).equals("00"))
			if (id_area.substring(4, 8).equals("0000"))//编码第5至8位为0000
				kind_of_area = 3;
			else
				kind_of_area = 2;
		else {
			kind_of_area = 1;
		}
		return kind_of_area;
	}

	private void cleanExpired() throws Exception {
		synchronized (counters) {
			// The index advances only when nothing was removed, because a removal shifts the next
			// entry into slot i.
			for (int i = 0; i < counters.size();) {
				AreaMsgCount c = (AreaMsgCount) counters.get(i);
				long seconds = DateHelper.getTimeDiffByLongestStr(DateHelper
						.getCurDate()
						+ "00:00:01", c.getDtCreate() + "00:00:01");
				// The difference is divided by 86,400,000, the milliseconds in a day, and one is
				// added, so a zero difference counts as day 1.
				long days = seconds / 86400000L + 1L;
				// Entries past 30 days leave the tally, and their row is set to id_valid "2".
				if (days > 30L) {
					counters.remove(i);
					DoResponse response = new DoResponse();
					this.doRequest = new DoRequestLocal("do_mq");
					this.doRequest.setParameter("action",
							"updateByIndexField");
					this.doRequest.setParameter("id_valid", "2");
					this.doRequest.setParameter("indexId", c.getIdMq());
					this.doService.execute(this.doRequest, response);
				} else {
					++i;
				}
			}
		}
	}

	/**
	 * Locks counters and then calls listCountsByArea, which takes the same lock again; Java
	 * monitors are reentrant, so this does not block. Types "0" to "11" are summed into their
	 * matching slots and other types are skipped. A viewType of 12 or 13 returns 0, and any value
	 * outside 0-13 throws.
	 */
	public int countByType(String idArea, String viewType) throws Exception {
		synchronized (counters) {//同步锁住
			ArrayList al = listCountsByArea(idArea);
			int[] counts = new int[14];

			for (int i = 0; i < al.size(); ++i) {
				AreaMsgCount ac = (AreaMsgCount) al.get(i);
				String idMsgTemp = ac.getMsgType();
				if (idMsgTemp.equals("0")) {
					counts[0] += Integer.parseInt(ac.getCount());
				}
				else if (idMsgTemp.equals("1")) {
					counts[1] += Integer.parseInt(ac.getCount());
				}
				else if (idMsgTemp.equals("2")) {
					counts[2] += Integer.parseInt(ac.getCount());
				}
				else if (idMsgTemp.equals("3")) {
					counts[3] += Integer.parseInt(ac.getCount());
				}
				else if (idMsgTemp.equals("4")) {
					counts[4] += Integer.parseInt(ac.getCount());
				}
				else if (idMsgTemp.equals("5")) {
					counts[5] += Integer.parseInt(ac.getCount());
				}
				else if (idMsgTemp.equals("6")) {
					counts[6] += Integer.parseInt(ac.getCount());
				}
				else if (idMsgTemp.equals("7")) {
					counts[7] += Integer.parseInt(ac.getCount());
				}
				else if (idMsgTemp.equals("8")) {
					counts[8] += Integer.parseInt(ac.getCount());
				}
				else if (idMsgTemp.equals("9")) {
					counts[9] += Integer.parseInt(ac.getCount());
				}
				else if (idMsgTemp.equals("10")) {
					counts[10] += Integer.parseInt(ac.getCount());
				}
				else {
					if (!(idMsgTemp.equals("11")))
						continue;
					counts[11] += Integer.parseInt(ac.getCount());
				}
			}
			return counts[Integer.parseInt(viewType)];
		}
	}

	public String getMsgType(String id_mq) throws Exception {
		// Uses a new QueryService that bindConnection never configures. Throws if the query yields
		// no id_msg_type.
		QueryService qs2 = new QueryService();
		QueryRequestI request = null;
		request = new QueryRequestLocal("qo_mq");

		request.setParameter("id_mq", id_mq);

		String id_msg_type = null;
		id_msg_type = qs2.getOneFieldValue(request, "id_msg_type");
		if (id_msg_type == null) {
			throw new Exception("get id_msg_type error: mainal==null");
		}
		return id_msg_type;
	}

	/**
	 * Synchronized on this instance, not on counters. It first runs delByIndexFields for do_mq on
	 * the raw HTTP request. It then forces a recount and drops the AreaCounter records of each
	 * posted indexId. Finally it runs a paged qo_mq query whose rows and paging values go into
	 * res.
	 */
	public synchronized VResponse pageQuery(VRequest req, VResponse res)
			throws Exception {
		DoResponse response = new DoResponse();
		req.setParameter("do_id", "do_mq");

		DoRequestI request = new DoRequestHttp(req.getReq(), req.getRes());
		request.setParameter("action", "delByIndexFields");
		this.doService.execute(request, response);

		String id_valid = req.getParameter("id_valid");
		if (id_valid == null)
			id_valid = "";

		String id_msg_type = req.getParameter("id_msg_type");
		if (id_msg_type == null)
			id_msg_type = "";
		String dt_create_start = req.getParameter("dt_create_start");
		if (dt_create_start == null)
			dt_create_start = "";
		String dt_create_end = req.getParameter("dt_create_end");
		if (dt_create_end == null)
			dt_create_end = "";
		String title = req.getParameter("title");
		if (title == null)
			title = "";
		String memo = req.getParameter("memo");
		if (memo == null)
			memo = "";
		String id_area_creator = req.getParameter("id_area_creator");
		if (id_area_creator == null)
			id_area_creator = "";
		// Not defaulted, so a missing id_area makes listCountsByArea throw.
		String id_area = req.getParameter("id_area");

		String pn = req.getParameter("pn");
		if (pn == null) {
			pn = "1";
		}	
		// Forces the counts to be rebuilt from the table after the deletion above.
		loaded = false;
		ArrayList list = listCountsByArea(id_area);

		String[] indexIds = req.req.getParameterValues("indexId");
		if (indexIds != null)
			for (int i = 0; i < indexIds.length; ++i)
				this.areaCounter.removeRecord(indexIds[i], id_area);
		
		//do是个删除，mq是个查询

		QueryRequestI qr = new QueryRequestLocal("qo_mq");
		qr.setParameter("id_valid", id_valid);
		
		// The area filter applies only when no creator filter is given.
		if ("".equals(id_area_creator))
			qr.setParameter("id_area", id_area);//查询id_area
		
		qr.setParameter("pn", pn);
		qr.setParameter("id_area_creator", id_area_creator);
		qr.setParameter("id_msg_type", id_msg_type);
		qr.setParameter("title",title);
		qr.setParameter("memo",memo);
		qr.setParameter("dt_create_start", dt_create_start);
		qr.setParameter("dt_create_end", dt_create_end);

		//上面设置好了method 和参数  以下是正式的去查询
		res.setData("ArrayList", this.queryService.getMultipleRowsSplit(qr).get(0));//设置arraylists
		
		String totalcnt = null;
		String totalpn = null;
		String prepn = null;
		String nextpn = null;
		String pn4do = null;

        // The paging values are read from qr after getMultipleRowsSplit has run.
        totalcnt = qr.getParameter("_totalcnt_");
		totalpn = qr.getParameter("_totalpn_");
		prepn = qr.getParameter("_prepn_");
		nextpn = qr.getParameter("_nextpn_");
		pn4do = qr.getParameter("_pn_");

		res.setData("_totalcnt_", totalcnt);
		res.setData("_totalpn_", totalpn);
		res.setData("_prepn_", prepn);
		res.setData("_nextpn_", nextpn);
		res.setData("_pn_", pn4do);
			
		return res;//返回继续响应
	}
}
