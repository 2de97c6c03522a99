/*
 * Handles the pad notes of an area: add inserts one note and del removes one, each through a
 * do_pad request to DoService. Both then read back that area's ten rows with the highest numeric
 * id_pad and place them in the response under "ArrayList". init gives both services the JDBC
 * connection found in the request data. The static phoneLink turns a message into HTML, making
 * phone numbers into call links and cutting the visible text at about 25 characters.
 */
package com.valbetro.reminder.impl;

import com.valbetro.b.rmd.rmd.web.PadI;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.ComUtil;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.sql.Connection;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class PadAction implements PadI {
	DoService doService = new DoService();
	DoRequestI doRequest;
	QueryService queryService = new QueryService();

	/**
	 * results and areaId are overwritten by each add or del, so an instance reused across requests
	 * keeps the values of its last call.
	 */
	private ArrayList results;
	private String areaId;
	static Logger logger = Logger.getLogger(PadAction.class.getName());

	public PadAction() {
	}

	public void init(VRequest req, VResponse res) throws Exception {
		// If the request carries no "_connection_" entry, neither service is touched and each
		// keeps whatever connection it already had.
		Connection con = (Connection) req.getData("_connection_");
		if (con != null) {
			this.doService.setCon(con);
		}
		if (con != null) {
			this.queryService.setCon(con);
		}
	}

	public void add(VRequest req, VResponse res) throws Exception {
		areaId = req.getParameter("id_area");
		String msg = req.getParameter("msg");

		results = new ArrayList();
		DoResponse doRes = new DoResponse();

		doRequest = new DoRequestLocal("do_pad");
		doRequest.setParameter("action", "Insert");
		// id_pad is sent as a fixed literal rather than a request value; only the area and message
		// come from the caller.
		doRequest.setParameter("id_pad", "自动");
		doRequest.setParameter("id_area", areaId);
		doRequest.setParameter("msg", msg);
		doService.execute(doRequest, doRes);

		QueryRequestLocal queryRequest = new QueryRequestLocal("qo_fastsql");
		// The regex accepts an optional minus sign followed by digits only, so "12" and "-3" are
		// queried while "12a" or a missing id_area fall through to an empty list.
		if (areaId != null && areaId.matches("-?\\d+")) { // 只接受数字，防止SQL注入
			queryRequest.setParameter("_statement_",
					"select TOP 10 * from pad  where id_area=" + areaId
							+ " order by int(id_pad) desc");
			results = this.queryService.getMultipleRows(queryRequest);
		} else {
			results = new ArrayList();
		}
		res.setData("ArrayList", results);
	}

	public void del(VRequest req, VResponse res) throws Exception {
		String id_pad = req.getParameter("id_pad");
		areaId = req.getParameter("id_area");
		DoResponse doRes = new DoResponse();

		doRequest = new DoRequestLocal("do_pad");
		doRequest.setParameter("id_pad", id_pad);
		// The same id_pad value is passed both as the key and as indexId, which the
		// delByIndexFields action receives.
		doRequest.setParameter("indexId", id_pad);
		doRequest.setParameter("action", "delByIndexFields");
		doService.execute(doRequest, doRes);

		QueryRequestLocal queryRequest = new QueryRequestLocal("qo_fastsql");
		if (areaId != null && areaId.matches("-?\\d+")) { // 只接受数字，防止SQL注入
			queryRequest.setParameter("_statement_",
					"select TOP 10 * from pad  where id_area=" + areaId
							+ " order by int(id_pad) desc");
			results = this.queryService.getMultipleRows(queryRequest);
		} else {
			results = new ArrayList();
		}
		res.setData("ArrayList", results);
	}

	public static String phoneLink(String tel_msg, String areaId)
			throws Exception {
		String return_msg = "";
		String disp_tmp = "";
		if (ComUtil.isPhoneStrict(tel_msg)) { // tel_msg全是tel的情况，如010-98765432
			// A whole-phone message longer than 25 characters shows its first 25 characters plus
			// "...", while the href still carries the full number.
			if (tel_msg != null && tel_msg.length() > 25) {
				disp_tmp = tel_msg.substring(0, 25) + "...";
			} else {
				disp_tmp = tel_msg;
			}
			return_msg = "<a href=\"javascript:ca('" + tel_msg + "','"
					+ areaId + "')\")\" title=\"点击呼叫\">" + disp_tmp
					+ "</a>";
			return return_msg; // 退出
		}

		// Otherwise the message is split on whitespace runs and each token is handled on its own,
		// phone tokens becoming links and others escaped text.
		String[] splits = tel_msg.split("\\s+");
		String msg_tmp_one_line = ""; // 判断信息是否超过25字符
		for (int i = 0; i < splits.length; i++) {
			if (ComUtil.isPhoneStrict(splits[i])) {
				disp_tmp = ""; // cleared

				// msg_tmp_one_line holds the earlier tokens joined without spaces; e.g. with 20
				// characters so far and an 11-digit number (31 > 25), the link shows the first 6
				// characters (25 - 20 + 1) plus "...", and output stops there.
				if ((msg_tmp_one_line + splits[i]).length() > 25) {
					disp_tmp = splits[i].substring(0, 25
							- msg_tmp_one_line.length()
							+ 1);
					disp_tmp += "...";
					return_msg += " <a href=\"javascript:ca('" + splits[i]
							+ "','" + areaId + "')\")\" title=\""
							+ SysPara.esc(tel_msg) + "\">" + disp_tmp + "</a> ";
					return return_msg;
				}
				disp_tmp = splits[i];

				return_msg += " <a href=\"javascript:ca('" + splits[i]
						+ "','" + areaId
						+ "')\")\" title=\"点击呼叫\">" + disp_tmp
						+ "</a> ";
			} else {
				// A plain token that brings the running length to 25 or more ends the output with
				// a "#" link whose title is the escaped full message and whose text is the escaped
				// cut token plus "……".
				if ((msg_tmp_one_line + splits[i]).length() >= 25) { // 正好25，也会出...
					return return_msg
							+ "<a href=\"#\" title=\""
							+ SysPara.esc(tel_msg)
							+ "\">"
							+ SysPara.esc(splits[i].substring(0, Math.min(25
									- msg_tmp_one_line.trim().length() + 1,
									splits[i].length())))
							+ "……</a>";
				} else {
					return_msg += SysPara.esc(splits[i]);
				}
			}
			// Only tokens that did not end the output reach this line, so the running length
			// counts exactly what has been shown.
			msg_tmp_one_line += splits[i]; // 二次加，用于判断输入长度
		}
		return return_msg;
	}
}
