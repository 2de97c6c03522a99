/*
 * Looks up records for a "table#field#value" check parameter through QueryService, matching the
 * field with a LIKE pattern built from the value. Matching rows are returned under "ArrayList",
 * each reduced to one "#"-joined string. Short company names, or ones containing common company
 * words, are refused with an empty list. init gives the services the connection from the request
 * data.
 */
package com.valbetro.reminder.impl;

import com.valbetro.b.rmd.rmd.web.RemindI;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.sql.Connection;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class RemindSearch implements RemindI {

	DoService doService = new DoService();
	DoRequestI doRequest;
	QueryService queryService = new QueryService();
	QueryRequestI queryRequest = null;

	static Logger logger = Logger.getLogger(PadAction.class.getName());

	// 单位名称中的常见词，查询unit字段时出现这些词则不查询
	static String[] unitWords = { "公司", "有限", "科技", "贸易", "发展", "工程", "技术",
			"管理", "实业", "服务", "物流", "物业", "文化", "餐饮", "咨询", "设备", "信息", "软件",
			"电器", "服饰", "置业" };

	public void init(VRequest req, VResponse res) throws Exception {
		Connection con = (Connection) req.getData("_connection_");
		if (con != null) {
			this.doService.setCon(con);
		}
		if (con != null) {
			this.queryService.setCon(con);
		}
	}

	/**
	 * 
	 * @param req
	 *            例如check=qo_rmdperson#tel#012345
	 * @param res
	 * @throws Exception
	 */
	public void remind(VRequest req, VResponse res) throws Exception {

		String check = req.getParameter("check");
		// item的形式如qo_rmdperson#tel#012345，其中qo_rmdperson即TABLE名,tel即要模糊查询的字段，后面是要查询的值
		ArrayList results = new ArrayList();
		String[] item = check.split("#");
		String tableName = "";
		String fieldName = "";
		String likeValue = "";

		// String.split drops trailing empty strings, so "qo_rmdperson#tel#" yields two parts and
		// an empty result.
		if (item.length < 3) {
			res.setData("ArrayList", results);
			return;
		} else {
			tableName = item[0];
			fieldName = item[1];
			if (fieldName.equals("unit")) {
				String tmp = item[2];
				tmp = tmp.replaceAll(" +", "");
				// Spaces are removed before the length check, so "a b c" counts as 3 characters
				// and is refused.
				if (tmp.length() < 4) { // 这么短的单位是不认可的
					res.setData("ArrayList", results);
					return;
				}
				for (int i = 0; i < unitWords.length; i++) {
					if (tmp.indexOf(unitWords[i]) != -1) {
						res.setData("ArrayList", results);
						return;
					}
				}
			}
			likeValue = item[2].trim();
			// Runs of spaces become "%" and the value is wrapped in "%", so " ab  cd" becomes
			// "%ab%cd%".
			likeValue = likeValue.replaceAll(" +", "%");
			likeValue = "%" + likeValue + "%";
		}
		queryRequest = new QueryRequestLocal(tableName);// 取得实例
		queryRequest.setParameter(fieldName, likeValue);
		setJoinedRows(queryRequest, fieldName, res);
	}

	void setJoinedRows(QueryRequestI queryRequest, String fieldNameSearched,
			VResponse res) throws Exception {
		ArrayList alAll = this.queryService.getMultipleRows(queryRequest);
		if (alAll.size() > 0) {
			// Element 0 of the query result holds the row maps; Field_AL, read back from the
			// request, gives the column order used for joining.
			ArrayList al = (ArrayList) alAll.get(0);
			ArrayList fieldNames = (ArrayList) queryRequest
					.getAttribute("Field_AL");

			String msgresult = "";
			alAll.clear(); // 结果列表被重用来存放拼接后的行
			for (int i = 0; i < al.size(); i++) {
				msgresult = "";
				MyHashMap al_add = new MyHashMap();
				MyHashMap mhm = (MyHashMap) al.get(i);
				// Every column value is joined with "#" in Field_AL order and stored under the
				// searched field name, each in its own single-entry list.
				msgresult += mhm.get(fieldNames.get(0));
				for (int ilimit = 1; ilimit < fieldNames.size(); ilimit++) {
					msgresult += "#"
							+ mhm.get(fieldNames.get(ilimit));
				}
				al_add.put(fieldNameSearched, msgresult);
				ArrayList al_tmp = new ArrayList();
				al_tmp.add(al_add);
				alAll.add(al_tmp);
			}
		}
		res.setData("ArrayList", alAll);
	}

}
