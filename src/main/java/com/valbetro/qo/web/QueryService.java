/*
 * Builds SQL for a query id from its definition, runs it through JDBC, and returns rows as
 * MyHashMaps keyed by lowercased column labels, with every value a string. run assembles the
 * statement and its bound values. select executes it and records column metadata as request
 * attributes. The public methods then shape the rows: all of them wrapped in a list, one page of
 * them, or only the first. A connection given through setCon is used and left open; otherwise each
 * query opens and closes its own.
 */
package com.valbetro.qo.web;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import com.valbetro.qo.util.DBManager;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;

/**
 * 查询服务。app_config.xml 中的定义：
 * &lt;query id=".." sql="select .. from .." where="固定条件" order="排序"&gt;&lt;cond name="参数" sql="字段=?"/&gt;&lt;/query&gt;；
 * 参数有值（非空）时条件生效，条件中的每个 ? 取该参数的值。qo_fastsql 执行 _statement_。
 */
public class QueryService {
	static Logger log = Logger.getLogger(QueryService.class.getName());
	/**
	 * Optional caller-owned connection; null means each select opens its own.
	 */
	Connection con = null;

	public void setCon(Connection con) {
		this.con = con;
	}

	/** 返回结果集列表，第 0 个为行（MyHashMap）列表 */
	public ArrayList getMultipleRows(QueryRequestI query) throws Exception {
		ArrayList rows = run(query);
		ArrayList al = new ArrayList();
		// Element 0 is the row list, matching callers that index with get(0).
		al.add(rows);
		return al;
	}

	/** 按 pn 与 pageRows 分页 */
	public ArrayList getMultipleRowsSplit(QueryRequestI query) throws Exception {
		ArrayList rows = run(query);
		// A page size of zero or less falls back to 20.
		int pageRows = SysPara.pageRows > 0 ? SysPara.pageRows : 20;
		int total = rows.size();
		// Ceiling division with at least one page: 45 rows at 20 per page give 3 pages, and 0 rows
		// give 1.
		int totalPn = Math.max(1, (total + pageRows - 1) / pageRows);
		int pn = 1;
		try {
			// A missing or non-numeric pn leaves page 1.
			pn = Integer.parseInt(query.getParameter("pn").trim());
		} catch (Exception e) {
		}
		// pn is clamped into 1..totalPn, so pn 5 with 3 pages shows page 3, which holds rows 40 to
		// 44.
		pn = Math.max(1, Math.min(pn, totalPn));
		// The rows are copied out of the subList view so the page does not depend on the full row
		// list.
		ArrayList page = new ArrayList(rows.subList((pn - 1) * pageRows, Math.min(total, pn * pageRows)));
		out(query, "_totalcnt_", String.valueOf(total));
		out(query, "_totalpn_", String.valueOf(totalPn));
		// Previous and next stay within 1..totalPn, so on the last page next equals the current
		// page.
		out(query, "_prepn_", String.valueOf(Math.max(1, pn - 1)));
		out(query, "_nextpn_", String.valueOf(Math.min(totalPn, pn + 1)));
		out(query, "_pn_", String.valueOf(pn));
		ArrayList al = new ArrayList();
		al.add(page);
		return al;
	}

	static void out(QueryRequestI query, String name, String value) {
		// Written as both parameter and attribute so string readers and object readers see the
		// same value.
		query.setParameter(name, value);
		query.setAttribute(name, value);
	}

	public MyHashMap getOneRowValue(QueryRequestI query) throws Exception {
		ArrayList rows = run(query);
		// null when no row comes back; otherwise the first row, and any others are discarded.
		return rows.size() == 0 ? null : (MyHashMap) rows.get(0);
	}

	public MyHashMap getFirstRowValue(QueryRequestI query) throws Exception {
		return getOneRowValue(query);
	}

	public String getOneFieldValue(QueryRequestI query, String field) throws Exception {
		MyHashMap row = getOneRowValue(query);
		// Lowercased because select stores column labels in lowercase.
		return row == null ? null : row.get(field.toLowerCase());
	}

	ArrayList run(QueryRequestI query) throws Exception {
		String id = query.getQueryId();
		ArrayList values = new ArrayList();
		String sql;
		// qo_fastsql runs the _statement_ text as given, with no bound values.
		if ("qo_fastsql".equals(id)) {
			sql = query.getParameter("_statement_");
		} else {
			HashMap def = SysPara.qc.getSpecificRow(id, "query", "id");
			if (def == null)
				throw new Exception("query_id=" + id + " 未定义");
			StringBuilder where = new StringBuilder();
			String fixed = (String) def.get("where");
			if (fixed != null && fixed.length() > 0)
				where.append(fixed);
			ArrayList conds = (ArrayList) def.get("cond");
			// A condition applies only when its parameter is non-empty, and each ? in its fragment
			// binds that same value.
			for (int i = 0; conds != null && i < conds.size(); i++) {
				HashMap cond = (HashMap) conds.get(i);
				String v = query.getParameter((String) cond.get("name"));
				if (v == null || v.length() == 0)
					continue;
				String frag = (String) cond.get("sql");
				if (where.length() > 0)
					where.append(" and ");
				where.append("(").append(frag).append(")");
				// With where status=1, a cond area with sql area_code=? or parent=?, and area=01,
				// the clause is where status=1 and (area_code=? or parent=?) with the values 01,
				// 01.
				for (int k = frag.indexOf('?'); k >= 0; k = frag.indexOf('?', k + 1))
					values.add(v);
			}
			sql = (String) def.get("sql");
			if (where.length() > 0)
				sql += " where " + where;
			String order = (String) def.get("order");
			if (order != null && order.length() > 0)
				sql += " order by " + order;
		}
		return select(sql, values, query);
	}

	ArrayList select(String sql, ArrayList values, QueryRequestI query) throws Exception {
		Connection c = con != null ? con : DBManager.getConnection();
		ArrayList rows = new ArrayList();
		try {
			// adapt rewrites select distinct top n before preparing, and values bind as strings in
			// the order run added them.
			PreparedStatement ps = c.prepareStatement(DBManager.adapt(sql));
			for (int i = 0; i < values.size(); i++)
				ps.setString(i + 1, (String) values.get(i));
			ResultSet rs = ps.executeQuery();
			ResultSetMetaData md = rs.getMetaData();
			ArrayList fields = new ArrayList();
			ArrayList types = new ArrayList();
			ArrayList widths = new ArrayList();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				// Labels are lowercased, so row keys and Field_AL are lowercase whatever case the
				// SQL used.
				fields.add(md.getColumnLabel(i).toLowerCase());
				types.add(md.getColumnTypeName(i));
				widths.add(String.valueOf(md.getColumnDisplaySize(i)));
			}
			while (rs.next()) {
				MyHashMap row = new MyHashMap();
				for (int i = 1; i <= fields.size(); i++) {
					Object o = rs.getObject(i);
					// SQL NULL becomes an empty string and other values their toString, so every
					// row holds every column.
					row.put(fields.get(i - 1), o == null ? "" : o.toString());
				}
				rows.add(row);
			}
			rs.close();
			ps.close();
			// Column metadata goes onto the request only after all rows are read. Field_AL and
			// Field_Name_AL share one list, and Tab_Width holds the column count.
			query.setAttribute("Field_AL", fields);
			query.setAttribute("Field_Name_AL", fields);
			query.setAttribute("Field_Type", types);
			query.setAttribute("Field_Width", widths);
			query.setAttribute("Tab_Width", String.valueOf(fields.size()));
			query.setAttribute("Field_Tab", query.getQueryId());
		} finally {
			// Only a connection opened here is closed; one supplied through setCon stays open for
			// its owner.
			if (c != con)
				c.close();
		}
		log.debug("query " + query.getQueryId() + " rows=" + rows.size());
		return rows;
	}
}
