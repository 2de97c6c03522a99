package com.valbetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.BindException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Logger;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valbetro.WebTestSupport.Reply;
import com.valbetro.business.web.AP;
import com.valbetro.qo.util.DBManager;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;

import v2stub.V2Server;

/** parameter jobs through BParaW (ParaService) and the settings reload */
public class ParaTest {
	static V2Server v2;
	/**
	 * Original text of sys_config.xml, written back in stop.
	 */
	static String sysConfig;
	/**
	 * Original text of v_flow.xml; callFlowCheck appends flows to it, and stop writes it back.
	 */
	static String flows;
	/**
	 * Temp folder behind the drive link; folders the settings create through the link show up
	 * here.
	 */
	static Path tmp;
	static Path drive;

	@BeforeAll
	static void start() throws Exception {
		WebTestSupport.start();
		try {
			v2 = new V2Server().start(WebTestSupport.LOOP, 8090);
		} catch (BindException e) {
			// another test class's telephony stand-in is serving
		}
		sysConfig = Files.readString(WebTestSupport.webRoot.resolve("sys_config.xml"));
		flows = Files.readString(WebTestSupport.webRoot.resolve("v_flow.xml"));
		// a path with a drive ("t:...") is relative here: a link in the working folder leads to a temp folder
		tmp = Files.createTempDirectory("vpara");
		// The nanoTime suffix gives each run its own link name in the working folder.
		drive = Path.of("t:vpara" + System.nanoTime());
		// Needs a system that allows symbolic links; stop removes the link but not the temp
		// folder.
		Files.createSymbolicLink(drive, tmp);
	}

	@AfterAll
	static void stop() throws Exception {
		if (v2 != null)
			v2.stop();
		Files.deleteIfExists(drive);
		Files.writeString(WebTestSupport.webRoot.resolve("sys_config.xml"), sysConfig);
		Files.writeString(WebTestSupport.webRoot.resolve("v_flow.xml"), flows);
		// Reloading after the restore makes AP and SysPara hold the original settings again.
		AP.reload();
	}

	static Reply para(String... nameValues) throws Exception {
		return WebTestSupport.post("BParaW", nameValues);
	}

	static ArrayList rows(Reply r) {
		// Checks success, then unwraps the first result set from the reply's list of result sets.
		assertEquals(0, r.rcode, r.msg);
		return (ArrayList) ((ArrayList) r.get("ArrayList")).get(0);
	}

	static String find(ArrayList rows, String key, String keyValue, String field) {
		// Linear scan for the first row whose key column equals keyValue, returning that row's
		// field, or null when no row matches. Calling equals on keyValue copes with rows that lack
		// the key.
		for (Object o : rows)
			if (keyValue.equals(((MyHashMap) o).get(key)))
				return ((MyHashMap) o).get(field);
		return null;
	}

	@Test
	void forwardsToTelephonyServer() throws Exception {
		assertEquals("8", find(rows(para("vflag", "getData", "vo_id", "getPara")), "name", "chCount", "value"));
		Reply r = para("vflag", "saveData", "vo_id", "savePara", "ringTimeout", "45");
		assertEquals(0, r.rcode, r.msg);
		assertEquals("OK", r.msg);
		assertEquals("45", find(rows(para("vflag", "getData", "vo_id", "getPara")), "name", "ringTimeout", "value"));
		// A form whose only field is unknown is refused with "no parameter to save".
		r = para("vflag", "saveData", "vo_id", "savePara", "nothing", "1");
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("no parameter to save"), r.msg);
		// a request that fails on the telephony server fails here too
		r = para("vflag", "getData", "vo_id", "getParaX");
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("invalid vo_id=getParaX"), r.msg);

		// getCommonXML returns the file as text under QueryConfig, with or without vflag, and the
		// text includes the ringTimeout saved above; an unknown file name is refused.
		r = para("vflag", "getXML", "vo_id", "getCommonXML", "xmlfile", "v2_config.xml");
		assertEquals(0, r.rcode, r.msg);
		assertTrue(((String) r.get("QueryConfig")).contains("<para name=\"ringTimeout\" value=\"45\"/>"));
		r = para("vo_id", "getCommonXML", "xmlfile", "v2_config.xml");
		assertTrue(((String) r.get("QueryConfig")).contains("name=\"chCount\""));
		r = para("vo_id", "getCommonXML", "xmlfile", "none.xml");
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("no such xmlfile none.xml"), r.msg);
	}

	@Test
	void listsFromDatabaseAndConfig() throws Exception {
		ArrayList opers = rows(para("vo_id", "getDBOper"));
		assertEquals("管理员", find(opers, "id_oper", "1000", "name_oper"));
		// Every listed operator has id_valid 0.
		opers.forEach(o -> assertEquals("0", ((MyHashMap) o).get("id_valid")));
		assertEquals("客服热线", find(rows(para("vo_id", "getRuleAcd")), "id_rule", "1", "name_rule"));
		ArrayList sp = rows(para("vo_id", "getShortPhone"));
		assertEquals("13900000101", find(sp, "sphone", "601", "phone"));
		// Short number 901 has no row, so find answers null.
		assertEquals(null, find(sp, "sphone", "901", "phone"));
		assertEquals("02580000001", find(rows(para("vo_id", "getChPhone")), "ch", "1", "phone"));
	}

	@Test
	void serialNumber() throws Exception {
		// try-with-resources closes the connection, and the statements opened on it close with it.
		try (Connection c = DBManager.getConnection()) {
			ResultSet rs = c.createStatement().executeQuery("select max(ser_no) from cust_call");
			rs.next();
			long max = rs.getLong(1);
			// getSerNo answers the largest ser_no in cust_call, or 1000 when there is none; JDBC
			// reads a NULL max as 0. Example: with max 0 it answers "1000", and after inserting
			// max + 5000 it answers that value.
			assertEquals(max == 0 ? "1000" : String.valueOf(max), ((MyHashMap) rows(para("vo_id", "getSerNo")).get(0)).get("ser_no"));
			PreparedStatement ps = c.prepareStatement("insert into cust_call (s1_16, ser_no, phone_cust) values (?, ?, ?)");
			// A time-based value, so repeated runs insert different s1_16 values.
			ps.setString(1, "p" + System.nanoTime() % 100000000);
			ps.setLong(2, max + 5000);
			ps.setString(3, "13800000000");
			ps.executeUpdate();
			assertEquals(String.valueOf(max + 5000), ((MyHashMap) rows(para("vo_id", "getSerNo")).get(0)).get("ser_no"));
		}
	}

	@Test
	void baseSettings() throws Exception {
		assertEquals("access", ((MyHashMap) rows(para("vo_id", "getBPara")).get(0)).get("dbType"));
		Files.writeString(tmp.resolve("file"), "x");
		// form is a complete, valid save; each check below changes one field of it through with.
		String[] form = { "vo_id", "saveBPara", "pageRows", "15", "dbType", "access", "dbpath", "WEB-INF/valbetro.accdb",
				"dbBackupInterval", "1", "dbBackupTime", "02:30:00", "dbBackupPath", drive + "/bak", "logLevel", "info",
				"attachPath", drive + "/attach", "areaCode", "010", "if_reload", "true" };
		// An hour of 25 is refused, so is a drive other than the linked one, and so is a path with
		// no drive.
		Reply r = para(with(form, "dbBackupTime", "25:00:00"));
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("invalid dbBackupTime configured! 25:00:00"), r.msg);
		r = para(with(form, "dbBackupPath", "tt:/bak"));
		assertTrue(r.msg.contains("no valid dbBackupPath drive configured!"), r.msg);
		r = para(with(form, "dbBackupPath", "bak"));
		assertTrue(r.msg.contains("invalid dbBackupPath configured!"), r.msg);
		// An attach folder under a plain file cannot be created, so the drive counts as not
		// writable.
		r = para(with(form, "attachPath", drive + "/file/attach"));
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("attachPath drive not writable!"), r.msg);

		// backup off (-1) needs no backup path
		assertEquals("ok", para(with(with(form, "dbBackupInterval", "-1"), "dbBackupPath", "")).msg);
		r = para(form);
		assertEquals(0, r.rcode, r.msg);
		assertEquals("ok", r.msg);
		// Saving creates the bak and attach folders through the link, inside tmp.
		assertTrue(Files.isDirectory(tmp.resolve("bak")) && Files.isDirectory(tmp.resolve("attach")));
		String saved = Files.readString(WebTestSupport.webRoot.resolve("sys_config.xml"));
		assertTrue(saved.contains("<para name=\"dbBackupTime\" value=\"02:30:00\"/>"), saved);
		// With if_reload true the new values take effect at once, in AP.areaCode and
		// SysPara.pageRows.
		assertEquals("010", AP.areaCode);
		assertEquals(15, SysPara.pageRows);

		// the webapp's logging follows WEB-INF/Log4J.lcf, which a new logLevel replaces
		assertEquals("ok", para(with(form, "logLevel", "debug")).msg);
		assertEquals("debug", ((MyHashMap) rows(para("vo_id", "getBPara")).get(0)).get("logLevel"));
		// The root logger may take up the new level later, so rootDebug waits for it.
		assertTrue(rootDebug(true));
		assertEquals("ok", para(form).msg);
		assertTrue(rootDebug(false));
	}

	static boolean rootDebug(boolean on) throws InterruptedException {
		// Polls up to 100 times, 100 ms apart (about ten seconds), until the root logger's debug
		// state equals on, and reports whether it finally does.
		for (int i = 0; i < 100 && Logger.getRootLogger().isDebugEnabled() != on; i++)
			Thread.sleep(100);
		return Logger.getRootLogger().isDebugEnabled() == on;
	}

	static String[] with(String[] form, String name, String value) {
		// Works on a clone, so form itself stays unchanged. Names sit at even indexes with their
		// values right after; every matching pair gets the new value, and an absent name changes
		// nothing.
		String[] f = form.clone();
		for (int i = 0; i < f.length; i += 2)
			if (f[i].equals(name))
				f[i + 1] = value;
		return f;
	}

	@Test
	void messageSettings() throws Exception {
		// The default smtpServer is the loop address the tests run on.
		assertEquals(WebTestSupport.LOOP, ((MyHashMap) rows(para("vo_id", "getMsgPara")).get(0)).get("smtpServer"));
		// The sms account user12345zzz fails the check. The next save splits into three parts,
		// sets smtpServer and mailRetry in AP through if_reload, and writes them to
		// sys_config.xml.
		Reply r = para("vo_id", "saveMsgPara", "smtpServer", "mail.test", "smsBalPara", "user12345zzz,pw");
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("invalid user user12345zzz"), r.msg);
		r = para("vo_id", "saveMsgPara", "smtpServer", "mail.test", "mailRetry", "5", "smsBalPara", "a,b,c", "if_reload", "true");
		assertEquals(0, r.rcode, r.msg);
		assertEquals("update successfully", r.msg);
		assertEquals("mail.test", AP.smtpServer);
		assertEquals(5, AP.mailRetry);
		assertTrue(Files.readString(WebTestSupport.webRoot.resolve("sys_config.xml")).contains("value=\"mail.test\""));
	}

	@Test
	void callFlowCheck() throws Exception {
		Reply r = para("vo_id", "checkVFlow", "flow_id", "welcome");
		assertEquals(0, r.rcode, r.msg);
		assertEquals("update successfully", r.msg);
		// Appends three flows to v_flow.xml; QueryConfig.reload makes them visible to checkVFlow.
		Files.writeString(WebTestSupport.webRoot.resolve("v_flow.xml"), flows.replace("</config>",
				"<flow flow_id=\"f1\" if_input=\"false\" if_exec=\"true\"><action input=\"1\"/></flow>"
						+ "<flow flow_id=\"f2\" if_input=\"true\" if_exec=\"true\"><action input=\"1\" busy=\"f2\"/></flow>"
						+ "<flow flow_id=\"f3\" if_input=\"true\" if_exec=\"true\"><action input=\"1\" no_answer=\"F3\"/></flow></config>"));
		QueryConfig.reload();
		r = para("vo_id", "checkVFlow", "flow_id", "f1");
		// f1 has no input and no step for the "other" input, which is an error with rcode -1. The
		// busy flow of f2 and the no-answer flow of f3 name their own flow, which gives warnings;
		// F3 counts as the same name as f3.
		assertEquals(-1, r.rcode);
		assertEquals("配置错误：本呼叫流程的“输入项”为无，没有配置输入值为“其它”的执行步骤", r.msg);
		assertEquals("配置警告：遇忙处理流程和本流程名(f2)相同", para("vo_id", "checkVFlow", "flow_id", "f2").msg);
		assertEquals("配置警告：未接听处理流程和本流程名(f3)相同", para("vo_id", "checkVFlow", "flow_id", "f3").msg);
	}

	@Test
	void voiceIndexUpload() throws Exception {
		String[] form = { "vo_id", "saveShIndex", "SegNo", "3", "Alias", "welcome", "CodecFormat", "pcm", "StartOffset", "0",
				"Length", "5", "Comment", "c" };
		// postFile sends the form with file0 named sh.idx; the second upload keeps the first file
		// as sh.idx.bak.
		Reply r = WebTestSupport.postFile("BParaW?vo_id=saveShIndex", "file0", "sh.idx", "first".getBytes(), form);
		assertEquals(0, r.rcode, r.msg);
		assertEquals("update successfully", r.msg);
		r = WebTestSupport.postFile("BParaW?vo_id=saveShIndex", "file0", "sh.idx", "second".getBytes(), form);
		assertEquals(0, r.rcode, r.msg);
		// Uploads land in tmp under the web parent path, joined with a backslash.
		String dir = SysPara.baseRealParentPath + "tmp\\";
		assertEquals("first", Files.readString(Path.of(dir + "sh.idx.bak")));
		assertEquals("second", Files.readString(Path.of(dir + "sh.idx")));
		ArrayList idx = rows(para("vflag", "getData", "vo_id", "getShIndex"));
		// The last index row describes the latest upload: alias welcome, size 6, the byte count of
		// "second".
		MyHashMap last = (MyHashMap) idx.get(idx.size() - 1);
		assertEquals("welcome", last.get("Alias"));
		assertEquals("6", last.get("size"));
		assertTrue(last.get("file").endsWith("sh.idx"), last.get("file"));
		// A file name ".." is refused.
		r = WebTestSupport.postFile("BParaW?vo_id=saveShIndex", "file0", "..", "x".getBytes(), form);
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("invalid file name .."), r.msg);
	}

	@Test
	void installDoneAndUnknown() throws Exception {
		// instDone sets AP.installDone and writes installDone true to sys_config.xml.
		Reply r = para("vo_id", "instDone");
		assertEquals(0, r.rcode, r.msg);
		assertTrue(r.xml.contains("<msg>执行成功</msg>"), r.xml);
		assertTrue(AP.installDone);
		assertTrue(Files.readString(WebTestSupport.webRoot.resolve("sys_config.xml")).contains("<para name=\"installDone\" value=\"true\"/>"));
		// An unknown or missing vo_id comes back with the exception text itself as msg.
		r = para("vo_id", "nothing");
		assertEquals(-1, r.rcode);
		assertEquals("java.lang.Exception: invalid vo_id=nothing", r.msg);
		assertEquals("java.lang.Exception: invalid vo_id=null", para("x", "1").msg);
	}

	@Test
	void reloadAndJarInfo() throws Exception {
		Path conf = WebTestSupport.webRoot.resolve("sys_config.xml");
		String before = Files.readString(conf);
		Object qc = SysPara.qc;
		Files.writeString(conf, before.replace("</config>", "<para name=\"mobilePrefix\" value=\"13,19\"/></config>"));
		// reloadLocal reads sys_config.xml again, turning mobilePrefix 13,19 into a list, but
		// keeps the same SysPara.qc; only reload replaces that object.
		AP.reloadLocal();
		assertEquals("[13, 19]", AP.mobilePrefixAl.toString());
		assertEquals(qc, SysPara.qc);
		AP.reload();
		assertNotSame(qc, SysPara.qc);
		// Puts back the config text as it was before the mobilePrefix line was added.
		Files.writeString(conf, before);

		// jars under <install>\common\lib beside cont\webapps; on this machine the backslashes name one folder
		Path lib = Files.createDirectories(tmp.resolve("cont\\common\\lib"));
		Files.writeString(lib.resolve("vrg-1.0.jar"), "j");
		Files.writeString(lib.resolve("other.jar"), "j");
		// A capturing appender collects AP's log messages. The appender, the level and the parent
		// path are restored in finally, so later tests log and resolve paths as before.
		StringBuilder log = new StringBuilder();
		org.apache.log4j.Logger l = org.apache.log4j.Logger.getLogger(AP.class.getName());
		org.apache.log4j.AppenderSkeleton a = new org.apache.log4j.AppenderSkeleton() {
			protected void append(org.apache.log4j.spi.LoggingEvent e) {
				log.append(e.getMessage()).append('\n');
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		String parent = SysPara.baseRealParentPath;
		org.apache.log4j.Level level = l.getLevel();
		l.setLevel(org.apache.log4j.Level.DEBUG);
		l.addAppender(a);
		try {
			// Points the parent path into tmp, so getJarInfo looks in cont\common\lib there.
			SysPara.baseRealParentPath = tmp + "/cont\\webapps\\ROOT\\";
			AP.getJarInfo();
		} finally {
			SysPara.baseRealParentPath = parent;
			l.removeAppender(a);
			l.setLevel(level);
		}
		// vrg-1.0.jar is reported, and other.jar is not.
		assertTrue(log.toString().contains("运行库:vrg-1.0.jar "), log.toString());
		assertFalse(log.toString().contains("other.jar"), log.toString());
	}
}
