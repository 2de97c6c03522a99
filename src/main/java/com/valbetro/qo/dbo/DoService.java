/*
 * Turns a DoRequestI into SQL against the table named in its do definition. It looks up the table,
 * index column and field list, caches the table's column types, runs the insert, update or delete
 * statements the action calls for, and binds each value by column type. A connection given to
 * setCon is shared and left open; otherwise each execute takes one from DBManager and closes it in
 * finally. Keys generated for 自动 index values are written to the DoResponse. fastSQL skips the
 * definition and runs _statement_ after DBManager.adapt.
 */
package com.valbetro.qo.dbo;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import com.valbetro.qo.util.DBManager;
import com.valbetro.qo.util.SysPara;

/**
 * 写库服务。app_config.xml 中的定义：&lt;do id=".." table=".." index="主键字段" fields="a,b,c"/&gt;，只写所列字段。
 * action：Insert、updateByIndexField、batchInsert、batchUpdate、delByIndexFields、fastSQL。
 */
public class DoService {
	static Logger log = Logger.getLogger(DoService.class.getName());
	/**
	 * Static cache mapping each table to its lower-cased column names and their java.sql.Types
	 * codes. It is filled once per table and shared by all instances.
	 */
	static HashMap columnTypes = new HashMap();
	Connection con = null;

	public void setCon(Connection con) {
		this.con = con;
	}

	public int execute(DoRequestI req, DoResponseI res) throws Exception {
		String doId = req.getParameter("do_id");
		String action = req.getParameter("action");
		Connection c = con != null ? con : DBManager.getConnection();
		try {
			if ("fastSQL".equals(action)) {
				Statement st = c.createStatement();
				int n = st.executeUpdate(DBManager.adapt(req.getParameter("_statement_")));
				st.close();
				return n;
			}
			HashMap def = SysPara.qc.getSpecificRow(doId, "do", "id");
			if (def == null)
				throw new Exception("do_id=" + doId + " 未定义");
			String table = (String) def.get("table");
			String index = (String) def.get("index");
			// Only the listed fields are written; request values for other columns are ignored.
			String[] fields = ((String) def.get("fields")).split(",");
			HashMap types = types(c, table);
			int count = 0;
			if ("Insert".equals(action)) {
				count = insert(c, req, res, table, index, fields, types, "");
			} else if ("batchInsert".equals(action)) {
				// Inserts rows 0 to reqcnt-1 with the suffix _i. For example, reqcnt 2 reads qty_0
				// and then qty_1, each falling back to plain qty.
				int n = rowCount(req, index);
				for (int i = 0; i < n; i++)
					count += insert(c, req, res, table, index, fields, types, "_" + i);
			} else if ("updateByIndexField".equals(action)) {
				// The key is taken from indexId, else from the index field's own value. A null key
				// updates 0 rows without an error, unlike batchUpdate.
				String key = req.getParameter("indexId");
				if (key == null)
					key = req.getParameter(index);
				count = update(c, req, table, index, key, fields, types, "");
			} else if ("batchUpdate".equals(action)) {
				// When index_0 is absent, one unsuffixed update runs. When it is present, rows
				// whose index_i is missing fall back to the unsuffixed values.
				int n = req.getParameter(index + "_0") != null ? rowCount(req, index) : 1;
				for (int i = 0; i < n; i++) {
					String suffix = req.getParameter(index + "_" + i) != null ? "_" + i : "";
					count += update(c, req, table, index, req.getParameter(index + suffix), fields, types, suffix);
				}
				if (count == 0)
					throw new Exception("No rows are updated!");
			} else if ("delByIndexFields".equals(action)) {
				// Each indexId value may be a comma list: "3,5" and "7" delete keys 3, 5 and 7.
				// Blank entries are skipped.
				String[] ids = req.getParameterValues("indexId");
				PreparedStatement ps = c.prepareStatement("delete from " + table + " where " + index + "=?");
				for (int i = 0; ids != null && i < ids.length; i++) {
					String[] split = ids[i].split(",");
					for (int k = 0; k < split.length; k++) {
						if (split[k].trim().length() == 0)
							continue;
						bind(ps, 1, types, index, split[k].trim());
						count += ps.executeUpdate();
					}
				}
				ps.close();
			} else
				throw new Exception("action=" + action + " 无效");
			log.debug(doId + " " + action + " rows=" + count);
			return count;
		} finally {
			// Only a connection borrowed from DBManager is closed; one given to setCon stays open
			// for the caller.
			if (c != con)
				c.close();
		}
	}

	static int rowCount(DoRequestI req, String index) {
		try {
			// A missing or unparsable reqcnt gives 1 row.
			return Integer.parseInt(req.getParameter("reqcnt").trim());
		} catch (Exception e) {
			return 1;
		}
	}

	/** 取行的字段值：先 field_i，再 field */
	static String value(DoRequestI req, String field, String suffix) {
		// For suffix _1 and field qty, qty_1 wins over qty. With an empty suffix, only qty is
		// read.
		String v = suffix.length() > 0 ? req.getParameter(field + suffix) : null;
		return v != null ? v : req.getParameter(field);
	}

	int insert(Connection c, DoRequestI req, DoResponseI res, String table, String index, String[] fields,
			HashMap types, String suffix) throws Exception {
		ArrayList names = new ArrayList();
		ArrayList values = new ArrayList();
		for (int i = 0; i < fields.length; i++) {
			String v = value(req, fields[i], suffix);
			// A null, 自动 or _自动_ index value triggers a generated key, reported as, for example,
			// id_matn_generated, or id_matn_0_generated in a batch.
			if (fields[i].equals(index) && (v == null || v.equals("自动") || v.equals("_自动_"))) {
				v = nextIndex(c, table, index);
				res.setParameter(index + suffix + "_generated", v);
			}
			// Null values are left out of the column list, so those columns get their default.
			if (v != null) {
				names.add(fields[i]);
				values.add(v);
			}
		}
		StringBuilder sql = new StringBuilder("insert into ").append(table).append(" (");
		StringBuilder marks = new StringBuilder();
		for (int i = 0; i < names.size(); i++) {
			sql.append(i > 0 ? "," : "").append(names.get(i));
			marks.append(i > 0 ? ",?" : "?");
		}
		sql.append(") values (").append(marks).append(")");
		PreparedStatement ps = c.prepareStatement(sql.toString());
		for (int i = 0; i < names.size(); i++)
			bind(ps, i + 1, types, (String) names.get(i), (String) values.get(i));
		int n = ps.executeUpdate();
		ps.close();
		return n;
	}

	int update(Connection c, DoRequestI req, String table, String index, String key, String[] fields, HashMap types,
			String suffix) throws Exception {
		if (key == null)
			return 0;
		ArrayList names = new ArrayList();
		ArrayList values = new ArrayList();
		for (int i = 0; i < fields.length; i++) {
			String v = value(req, fields[i], suffix);
			// The index column is never put in SET; it is bound only in WHERE.
			if (v != null && !fields[i].equals(index)) {
				names.add(fields[i]);
				values.add(v);
			}
		}
		// With no fields to set, no statement runs and 0 is returned.
		if (names.size() == 0)
			return 0;
		StringBuilder sql = new StringBuilder("update ").append(table).append(" set ");
		for (int i = 0; i < names.size(); i++)
			sql.append(i > 0 ? "," : "").append(names.get(i)).append("=?");
		sql.append(" where ").append(index).append("=?");
		PreparedStatement ps = c.prepareStatement(sql.toString());
		for (int i = 0; i < names.size(); i++)
			bind(ps, i + 1, types, (String) names.get(i), (String) values.get(i));
		bind(ps, names.size() + 1, types, index, key);
		int n = ps.executeUpdate();
		ps.close();
		return n;
	}

	/** 新主键：表中最大数值加一 */
	static String nextIndex(Connection c, String table, String index) throws Exception {
		Statement st = c.createStatement();
		ResultSet rs = st.executeQuery("select " + index + " from " + table);
		long max = 0;
		while (rs.next()) {
			String s = rs.getString(1);
			try {
				max = Math.max(max, new BigDecimal(s.trim()).longValue());
			} catch (Exception e) {
			}
		}
		rs.close();
		st.close();
		return String.valueOf(max + 1);
	}

	static synchronized HashMap types(Connection c, String table) throws Exception {
		HashMap t = (HashMap) columnTypes.get(table);
		if (t == null) {
			t = new HashMap();
			Statement st = c.createStatement();
			// A WHERE clause of 1=0 returns no rows but still yields the column metadata.
			ResultSet rs = st.executeQuery("select * from " + table + " where 1=0");
			ResultSetMetaData md = rs.getMetaData();
			for (int i = 1; i <= md.getColumnCount(); i++)
				t.put(md.getColumnName(i).toLowerCase(), Integer.valueOf(md.getColumnType(i)));
			rs.close();
			st.close();
			columnTypes.put(table, t);
		}
		return t;
	}

	/** 按字段类型绑定：数值字段的空串为 NULL */
	static void bind(PreparedStatement ps, int i, HashMap types, String field, String v) throws Exception {
		Integer type = (Integer) types.get(field.toLowerCase());
		int t = type == null ? Types.VARCHAR : type.intValue();
		switch (t) {
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
		case Types.BIGINT:
		case Types.DECIMAL:
		case Types.NUMERIC:
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			if (v.trim().length() == 0)
				ps.setNull(i, t);
			else if (t == Types.DECIMAL || t == Types.NUMERIC || t == Types.DOUBLE || t == Types.FLOAT || t == Types.REAL)
				ps.setBigDecimal(i, new BigDecimal(v.trim()));
			else
				ps.setLong(i, new BigDecimal(v.trim()).longValue());
			break;
		default:
			ps.setString(i, v);
		}
	}
}
