/*
 * Owns the database location and one long-lived keeper connection. init must run before
 * getConnection, which opens further connections to the same URL. init opens the Access file
 * through UCanAccess, switches transaction control to MVCC, fills a newly created file from the
 * schema and seed scripts, and rebuilds the views on every open. runScript executes a UTF-8 SQL
 * file statement by statement, and adapt rewrites one query shape the driver rejects.
 */
package com.valbetro.qo.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.apache.log4j.Logger;

/**
 * 数据库：dbType=access，经 UCanAccess 打开 dbpath 指定的 Access 文件；
 * 文件不存在时新建，并执行 WEB-INF/schema.sql 与 WEB-INF/seed.sql
 */
public class DBManager {
	static Logger log = Logger.getLogger(DBManager.class.getName());
	/**
	 * JDBC URL of the open database; null until init succeeds.
	 */
	static String url = null;
	/** 保持数据库打开的连接 */
	static Connection keeper = null;

	public static synchronized void init() throws Exception {
		// dbpath defaults to WEB-INF/valbetro.accdb, and a relative path is resolved against the
		// web root.
		String path = SysPara.getStringConfig("dbpath", "WEB-INF/valbetro.accdb");
		File f = new File(path);
		if (!f.isAbsolute())
			f = new File(SysPara.baseRealPath, path);
		String newUrl = "jdbc:ucanaccess://" + f.getAbsolutePath() + ";memory=true";
		// Calling init again for the same file while the keeper is open does nothing.
		if (newUrl.equals(url) && keeper != null)
			return;
		// Existence is checked before connecting, because opening with newDatabaseVersion creates
		// the file.
		boolean create = !f.exists();
		// Switching to another file closes the old keeper before the new one replaces it.
		if (keeper != null)
			keeper.close();
		url = newUrl;
		// newDatabaseVersion=V2010 is appended only when the file is being created.
		keeper = DriverManager.getConnection(create ? url + ";newDatabaseVersion=V2010" : url);
		// 请求的事务未提交时，其它连接（服务自取的连接）仍可读写而不互相等待
		Statement mvcc = keeper.createStatement();
		mvcc.execute("SET DATABASE TRANSACTION CONTROL MVCC");
		mvcc.close();
		// Schema and seed scripts run only for a new file, schema first so the seed's tables
		// exist.
		if (create) {
			log.info("新建数据库 " + f);
			runScript(new File(SysPara.baseRealPath, "WEB-INF/schema.sql"));
			runScript(new File(SysPara.baseRealPath, "WEB-INF/seed.sql"));
		}
		// UCanAccess 不能建视图：每次打开时在其底层 HSQLDB 中建立 views.sql 的视图
		runScript(new File(SysPara.baseRealPath, "WEB-INF/views.sql"),
				((net.ucanaccess.jdbc.UcanaccessConnection) keeper).getHSQLDBConnection());
	}

	/**
	 * Runs the script on the keeper connection.
	 */
	static void runScript(File script) throws Exception {
		runScript(script, keeper);
	}

	static void runScript(File script, Connection con) throws Exception {
		// A missing script file is skipped without error.
		if (!script.exists())
			return;
		String text = new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8);
		// A statement ends at a semicolon followed by optional spaces and then a line break or the
		// end of the text, so a semicolon mid-line does not split. For example, "create table a(x
		// int);\n-- note\ninsert into a values(1);" yields two statements.
		String[] stmts = text.split(";\\s*(\\r?\\n|$)");
		Statement st = con.createStatement();
		try {
			for (int i = 0; i < stmts.length; i++) {
				// Whole-line -- comments are stripped per line before trimming, and pieces left
				// empty are not executed.
				String sql = stmts[i].replaceAll("(?m)^\\s*--.*$", "").trim();
				if (sql.length() > 0)
					st.execute(sql);
			}
		} finally {
			st.close();
		}
	}

	/** 新连接（自动提交） */
	public static Connection getConnection() throws Exception {
		// Each call opens a fresh connection that the caller owns and closes. url is set only by
		// init, so init must run first.
		return DriverManager.getConnection(url);
	}

	/** UCanAccess 不接受 select distinct top n：改写为 limit */
	public static String adapt(String sql) {
		// The match ignores case and spans lines, so "SELECT DISTINCT TOP 5 name FROM t" becomes
		// "select distinct name FROM t limit 5". Any other SQL is returned unchanged.
		java.util.regex.Matcher m = java.util.regex.Pattern
				.compile("(?is)^\\s*select\\s+distinct\\s+top\\s+(\\d+)\\s+(.*)$").matcher(sql);
		if (m.matches())
			return "select distinct " + m.group(2) + " limit " + m.group(1);
		return sql;
	}
}
