/*
 * Tests the base-service servlet BSerW end to end over HTTP against the shared test web app. A
 * V2Server on port 8090 records the telephony requests it receives. Tests post name/value pairs
 * through ser, change the database directly through sql, and read rows back through
 * WebTestSupport.rows. Some tests change static AP settings and set them back in finally blocks.
 */
package com.valbetro;

import static com.valbetro.WebTestSupport.rows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import com.valbetro.WebTestSupport.Reply;
import com.valbetro.business.web.AP;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.util.CRequest;
import com.valbetro.v.msg.fax.NFaxSend1;
import com.valbetro.v.web.VBeanManager;
import com.valbetro.v.web.VDBServerI;

import v2stub.V2Server;

/** base services through BSerW, with the telephony-server stand-in */
public class BSerTest {
	/**
	 * Requests received on port 8090 are appended to v2.calls by another thread, which is why
	 * reads of that list are synchronized.
	 */
	static V2Server v2;

	@BeforeAll
	static void start() throws Exception {
		WebTestSupport.start();
		// The web app must be up before the server on port 8090 starts, since both are bound to
		// WebTestSupport.LOOP.
		v2 = new V2Server().start(WebTestSupport.LOOP, 8090);
	}

	@AfterAll
	static void stop() {
		v2.stop();
	}

	/**
	 * Sends name/value pairs in order, for example ("vo_id", "checkP"), to the BSerW servlet.
	 */
	static Reply ser(String... nv) throws Exception {
		return WebTestSupport.post("BSerW", nv);
	}

	static void sql(String statement) throws Exception {
		// Runs the raw statement through the do_fastsql service rather than the web layer, which
		// avoids HTTP for setup and cleanup.
		DoRequestLocal req = new DoRequestLocal("do_fastsql");
		req.setParameter("action", "fastSQL");
		req.setParameter("_statement_", statement);
		new DoService().execute(req, new DoResponse());
	}

	/** the stand-in's received request with the given vo_id and phone */
	static HashMap received(String voId, String phone) throws Exception {
		// Polls up to 50 times at 100 ms, about 5 s, because the call reaches port 8090
		// asynchronously. Returns null if nothing matches in that time.
		for (int i = 0; i < 50; i++) {
			synchronized (v2.calls) {
				for (Object o : v2.calls) {
					HashMap p = (HashMap) o;
					if (voId.equals(p.get("vo_id")) && phone.equals(p.get("phone")))
						return p;
				}
			}
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	void ivrCallsLogAndStop() throws Exception {
		Reply r = ser("vo_id", "sendIVR", "phone", "13900005555", "flow_id", "f1");
		assertEquals(0, r.rcode);
		assertTrue(r.msg.contains("<msg>执行成功</msg>"), r.msg);
		// A null here, after a timeout, makes the next line throw.
		HashMap call = received("sendIVR", "13900005555");
		assertEquals("f1", call.get("flow_id"));
		// Gives the call thread time to record its result before logIVRcr lists it.
		Thread.sleep(200);
		r = ser("vo_id", "logIVRcr");
		assertTrue(r.msg.contains("phone=13900005555") && r.msg.contains("rcode=0 执行成功"), r.msg);
		// Index 1 names a running call thread, while index 5 is out of range.
		assertTrue(ser("vo_id", "stopIVRthread", "idx", "1").msg.contains("线程1已停止"));
		assertTrue(ser("vo_id", "stopIVRthread", "idx", "5").msg.contains("无此线程:5"));
	}

	@Test
	void msgFile() throws Exception {
		Path dir = Files.createTempDirectory("msgfile");
		// The target ends in "/" so the service can append "7.txt" directly. The setting is not
		// restored afterwards.
		AP.msgfileTo = dir + "/";
		assertTrue(ser("vo_id", "sendMsgFile", "id", "7", "memo", "客户来电").msg.contains("<msg>执行成功</msg>"));
		assertEquals("客户来电", Files.readString(dir.resolve("7.txt")));
		// Without id the request is rejected before anything is written. Without memo it is
		// rejected as having no content.
		assertTrue(ser("vo_id", "sendMsgFile", "memo", "x").msg.contains("<error>无id!</error>"));
		assertTrue(ser("vo_id", "sendMsgFile", "id", "8").msg.contains("<error>无内容!</error>"));
	}

	@Test
	void checkAndUnknownVoId() throws Exception {
		assertTrue(ser("vo_id", "checkP").msg.contains("<msg>执行成功</msg>"));
		Reply r = ser("vo_id", "nothing");
		assertEquals(-1, r.rcode);
		// The whole message is the exception's toString, not an XML document.
		assertEquals("java.lang.Exception: invalid vo_id=nothing", r.msg);
	}

	@Test
	void voltagesSortedByChannel() throws Exception {
		Reply r = ser("vo_id", "getVoltageB");
		assertEquals(0, r.rcode);
		// With no charset parameter the reply declares gb2312.
		assertTrue(r.msg.startsWith("<?xml version=\"1.0\" encoding=\"gb2312\"?><result generated=\""), r.msg);
		// Channels come back in ascending ch order, 1 to 4.
		assertTrue(r.msg.endsWith("vo_id=\"getVoltageB\"><chStatus><ch>1</ch><vol>48</vol></chStatus><chStatus><ch>2</ch><vol>8</vol>"
				+ "</chStatus><chStatus><ch>3</ch><vol>0</vol></chStatus><chStatus><ch>4</ch><vol>48</vol></chStatus></result>"), r.msg);
	}

	@Test
	void custCallPagedAndEmpty() throws Exception {
		// Three calls, ser_no 90001 to 90003, are dated 2024-05-01 to 05-03. Only the first has a
		// recording file.
		for (int i = 1; i <= 3; i++)
			sql("insert into cust_call (ser_no, s1_16, ch, direction, voice_type, phone_cust, call_date, start_time, end_time, id_oper, filename)"
					+ " values (" + (90000 + i) + ", 'id" + i + "', '2', '0', '1', '02588880000', '2024-05-0" + i + "', '10:00:00', '10:01:00', '1000', '"
					+ (i == 1 ? "rec1.wav" : "") + "')");
		try {
			// With 2 rows per page, 3 matching rows give totalPn 2. Page 2 holds only id1, so the
			// earliest row sorts last.
			AP.pageRows = 2;
			Reply r = ser("vo_id", "getCustCall", "phone_cust", "02588880000", "pn", "2");
			assertTrue(r.msg.contains(" totalCnt=\"3\" totalPn=\"2\" curPn=\"2\" prePn=\"1\" nextPn=\"2\" vo_id=\"getCustCall\">"
					+ "<CustCall><id>id1</id><sn>90001</sn><ch>2</ch><dir>0</dir><vt>1</vt><ph>02588880000</ph><dt>2024-05-01</dt>"
					+ "<tms>10:00:00</tms><tme>10:01:00</tme><oper>1000</oper><file>rec1.wav</file></CustCall></result>"), r.msg);
			// A call_date1 of 2024-05-02 keeps id3 and drops id1. An empty filename is reported as
			// _NA_.
			r = ser("vo_id", "getCustCall", "phone_cust", "02588880000", "call_date1", "2024-05-02");
			assertTrue(r.msg.contains("<id>id3</id>") && r.msg.contains("<file>_NA_</file>") && !r.msg.contains("id1"), r.msg);
			// With no match, every page counter is 0 and the requested utf-8 charset is declared.
			r = ser("vo_id", "getCustCall", "phone_cust", "000", "charset", "utf-8");
			assertTrue(r.msg.matches("<\\?xml version=\"1.0\" encoding=\"utf-8\"\\?><result generated=\"\\d+\" totalCnt=\"0\" curPn=\"0\""
					+ " totalPn=\"0\" prePn=\"0\" nextPn=\"0\" vo_id=\"getCustCall\"></result>"), r.msg);
			// the monitor's change of a call's reason goes through the registered database server
			CRequest c = new CRequest();
			c.setParameter("ch", "2");
			c.setParameter("phone_cust", "02588880000");
			c.setParameter("startTime", "2024-05-02 10:00:00");
			c.setParameter("code_reason", "3");
			c.setParameter("memo", "咨询");
			((VDBServerI) VBeanManager.getServerByName("VDBServerThread")).addPopModifyCustCall(c);
			MyHashMap row = (MyHashMap) rows("select * from cust_call where ser_no=90002").get(0);
			assertEquals("3", row.get("code_reason"));
			assertEquals("咨询", row.get("memo"));
		} finally {
			// Restores the page size before deleting the rows, even when an assertion fails.
			AP.pageRows = 20;
			sql("delete from cust_call where phone_cust='02588880000'");
		}
	}

	@Test
	void location() throws Exception {
		Reply r = ser("vo_id", "getLoc", "phone", "13907710001");
		assertTrue(r.msg.contains("<loc><phone>13907710001</phone><location>广西南宁移动0771</location><city>南宁</city>"
				+ "<province>广西</province></loc>"), r.msg);
		// a parser that follows the document's declared encoding reads it as written
		HttpURLConnection c = (HttpURLConnection) new URL(WebTestSupport.url("BSerW") + "?vo_id=getLoc&phone=84001234").openConnection();
		assertTrue(c.getContentType().endsWith("charset=gb2312"), c.getContentType());
		Document d = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(c.getInputStream());
		assertEquals("江苏南京025 南京 江苏", d.getElementsByTagName("location").item(0).getTextContent() + " "
				+ d.getElementsByTagName("city").item(0).getTextContent() + " " + d.getElementsByTagName("province").item(0).getTextContent());
		// A number with no known area still returns the element, with an empty location and
		// placeholder city and province.
		r = ser("vo_id", "getLoc", "phone", "09991234567");
		assertTrue(r.msg.contains("<location></location><city>待定</city><province>待定</province>"), r.msg);
		assertTrue(ser("vo_id", "getLoc").msg.contains("<error>电话号码</error>"));
	}

	@Test
	void callbackChecksCallsAndRecords() throws Exception {
		Reply r = ser("vo_id", "callback", "phone", "13900001111");
		assertTrue(r.msg.contains("<msg>执行成功</msg>"), r.msg);
		assertEquals("V", received("callusByFetcher", "13900001111").get("vtype"));
		// With refuse set, the server on port 8090 rejects the call. The reply still reports
		// success, but the refusal is recorded in uncall.
		v2.refuse = "线路忙";
		try {
			assertTrue(ser("vo_id", "callback", "phone", "13900001111").msg.contains("<msg>执行成功</msg>"));
		} finally {
			v2.refuse = null;
		}
		// The first row records the successful callback and the second the refused one, with the
		// exception text as memo.
		ArrayList al = rows("select * from uncall where phone_cust='13900001111' order by id_uncall");
		assertEquals(2, al.size());
		assertEquals("1", ((MyHashMap) al.get(0)).get("if_callback"));
		assertEquals("1", ((MyHashMap) al.get(0)).get("id_timetype"));
		assertEquals("3", ((MyHashMap) al.get(1)).get("if_callback"));
		assertEquals("java.lang.Exception: 线路忙", ((MyHashMap) al.get(1)).get("memo"));

		assertTrue(ser("vo_id", "callback", "phone", "Infinity").msg.contains("<error>java.lang.Exception: 无效号码:Infinity</error>"));
		// An invalid area code is rejected and quoted in the error. A valid area joined to a
		// restricted number is refused as a whole.
		assertTrue(ser("vo_id", "callback", "phone", "66668888", "phone_area", "0x").msg.contains("区号:0x"));
		r = ser("vo_id", "callback", "phone", "66668888", "phone_area", "025");
		assertTrue(r.msg.contains("<error>java.lang.Exception: 限制号码!02566668888</error>"), r.msg);
		// three callbacks a day at most (callbackTimes)
		ser("vo_id", "callback", "phone", "13900001111");
		ser("vo_id", "callback", "phone", "13900001111");
		// This is the fifth callback request for this number. It is refused for the daily limit,
		// and uncall then holds five rows for it.
		r = ser("vo_id", "callback", "phone", "13900001111");
		assertTrue(r.msg.contains("当天回呼次数已满:13900001111"), r.msg);
		assertEquals(5, rows("select * from uncall where phone_cust='13900001111'").size());
	}

	@Test
	void migrateLocations() throws Exception {
		// m1 holds the short code '25' and m2 already holds the six-digit '450100'. Only m1 is
		// expected to change.
		sql("insert into cust (cust_id, contact, id_location) values ('m1', 'a', '25')");
		sql("insert into cust (cust_id, contact, id_location) values ('m2', 'b', '450100')");
		try {
			Reply r = ser("vo_id", "mig4To5", "migtype", "dm_location");
			assertTrue(r.msg.matches("<\\?xml version=\"1.0\" encoding=\"gb2312\" \\?><result generated=\"\\d+\" vo_id=\"mig4To5\">"
					+ "<loc>总记录数\\d+，实际\\d+个记录更新成功</loc></result>"), r.msg);
			assertEquals("320100", ((MyHashMap) rows("select id_location from cust where cust_id='m1'").get(0)).get("id_location"));
			assertEquals("450100", ((MyHashMap) rows("select id_location from cust where cust_id='m2'").get(0)).get("id_location"));
		} finally {
			sql("delete from cust where cust_id in ('m1','m2')");
		}
		// After migration s9_36 reads 'bab', built from the old s1_8 'a' and s9_36 'b'.
		sql("insert into ord_detail (id_order_detail, id_order, s1_8, s9_36) values ('od9001', 'o9001', 'a', 'b')");
		try {
			Reply r = ser("vo_id", "mig4To5", "migtype", "ord_detail");
			assertTrue(r.msg.matches(".*<loc>\\d+个订单明细记录更新成功</loc></result>"), r.msg);
			assertEquals("bab", ((MyHashMap) rows("select s9_36 from ord_detail where id_order_detail='od9001'").get(0)).get("s9_36"));
		} finally {
			sql("delete from ord_detail where id_order_detail='od9001'");
		}
		// Missing and unknown migtype values are reported inside the loc element, not as an error
		// reply.
		assertTrue(ser("vo_id", "mig4To5").msg.contains("<loc>java.lang.Exception: migtype升级类型为空</loc>"));
		assertTrue(ser("vo_id", "mig4To5", "migtype", "x").msg.contains("<loc>java.lang.Exception: migtype升级类型非法</loc>"));
	}

	@Test
	void faxSendStateAndReceive() throws Exception {
		// Multipart upload of a .txt fax for the net-fax provider. d1 is expected to end up as the
		// speed column.
		Reply r = WebTestSupport.postFile("BSerW?vo_id=fastFax", "file0", "a.txt", "传真内容".getBytes("UTF-8"), "faxtype", "NFAX",
				"time_type", "1", "receiver", "13900001234", "title", "报价", "retry_cnt", "2", "id_area", "10010101", "id_oper", "1000",
				"d1", "9600", "s1_8", "0", "s2_8", "0");
		assertEquals(0, r.rcode, r.msg);
		assertEquals("信息已被提交", r.msg);
		MyHashMap fax = (MyHashMap) rows("select * from fax_out where receiver='13900001234'").get(0);
		assertEquals("报价", fax.get("title"));
		assertEquals("9600", fax.get("speed"));
		assertEquals(com.valbetro.qo.util.DateHelper.getCurDate(), fax.get("date_schedule"));
		String id = fax.get("id_msg");
		// the fax sender hands it to the net-fax provider at once
		for (int i = 0; i < 50 && !"1".equals(fax.get("msg_state")); i++, Thread.sleep(100))
			fax = (MyHashMap) rows("select * from fax_out where id_msg=" + id).get(0);
		assertEquals("1", fax.get("msg_state"));
		// The last entry in NFaxSend1.sent holds the receiver, the title and the stored file path.
		String[] sent = (String[]) NFaxSend1.sent.get(NFaxSend1.sent.size() - 1);
		assertEquals("13900001234", sent[0]);
		assertEquals("报价", sent[1]);
		assertTrue(sent[2].endsWith(fax.get("file0")));

		// A status report for the fax sets msg_state 2 and copies msg into memo. An unknown id_msg
		// is reported as an error.
		r = ser("vo_id", "sndFaxsnd2V", "inUse", "1", "id_msg", id, "id_result", "0", "msg_state", "2", "msg", "发送完成");
		assertTrue(r.msg.contains("<msg>执行成功</msg>"), r.msg);
		fax = (MyHashMap) rows("select * from fax_out where id_msg=" + id).get(0);
		assertEquals("2", fax.get("msg_state"));
		assertEquals("发送完成", fax.get("memo"));
		assertTrue(ser("vo_id", "sndFaxsnd2V", "id_msg", "999999").msg.contains("<error>java.lang.Exception: 无此传真:999999</error>"));

		// An incoming fax is stored as a fax_in row keyed by getid, with the upload saved under
		// file0.
		r = WebTestSupport.postFile("BSerW?vo_id=sndFaxrcv2V", "file0", "in.tif", new byte[] { 1, 2 }, "sender", "02588881234",
				"getid", "g7", "inUse", "1");
		assertTrue(r.msg.contains("<msg>执行成功</msg>"), r.msg);
		MyHashMap in = (MyHashMap) rows("select * from fax_in where getid='g7'").get(0);
		assertEquals("02588881234", in.get("sender"));
		assertTrue(in.get("file0").length() > 0);
	}

	@Test
	void faxChecks() throws Exception {
		// The extension is checked first, so a one-byte .exe is refused before the receiver is
		// looked at.
		Reply r = WebTestSupport.postFile("BSerW?vo_id=fastFax", "file0", "a.exe", new byte[] { 1 }, "faxtype", "NFAX",
				"receiver", "13900001234");
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("文件必须是RTF、TXT、DOC、TIF、PDF、XLS、JPG格式之一"), r.msg);
		r = WebTestSupport.postFile("BSerW?vo_id=fastFax", "file0", "a.pdf", new byte[] { 1 }, "faxtype", "NFAX", "receiver", "abc");
		assertTrue(r.msg.contains("非法接收者电话号码abc"), r.msg);
		// the hardware fax stays behind the licence
		r = WebTestSupport.postFile("BSerW?vo_id=fastFax", "file0", "a.tif", new byte[] { 1 }, "faxtype", "HFAX",
				"receiver", "13900001234");
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("本版本不支持该操作"), r.msg);
	}

	@Test
	void balances() throws Exception {
		// With no provider balance, 0 is reported. The default gb2312 and the requested utf-8 both
		// produce the same element.
		Reply r = ser("vo_id", "getSmsBal");
		assertTrue(r.msg.matches("<\\?xml version=\"1.0\" encoding=\"gb2312\"\\?><result generated=\"\\d+\" vo_id=\"getSmsBal\">"
				+ "<smsBal><balance>0</balance></smsBal></result>"), r.msg);
		r = ser("vo_id", "getFaxBal", "charset", "utf-8");
		assertTrue(r.msg.endsWith("vo_id=\"getFaxBal\"><faxBal><balance>0</balance></faxBal></result>"), r.msg);
	}

	@Test
	void refreshWanIpWithoutMemberId() throws Exception {
		// Without a configured member number, the reply is a plain message rather than an error.
		assertTrue(ser("vo_id", "refreshWanIP").msg.contains("<msg>没有会员号</msg>"));
	}

	@Test
	void sendLogMailsTwoArchives() throws Exception {
		// A local SMTP server on port 25 with authentication disabled receives the log mail.
		GreenMail mail = new GreenMail(new ServerSetup(25, WebTestSupport.LOOP, "smtp"))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		mail.start();
		try {
			Reply r = ser("vo_id", "sendLog", "logid", "9", "unit", "某公司", "memo", "无法外呼");
			assertEquals("发送成功", r.msg);
			// Two zip archives are made, one from each log directory, and their names are returned
			// as log1 and log2.
			assertTrue(((String) r.get("log1")).matches("v_log_\\d+\\.zip") && ((String) r.get("log2")).matches("v2_log_\\d+\\.zip"));
			// the archives stay beside the logs, out of the served WebRoot
			Path base = WebTestSupport.webRoot.getParent().getParent();
			assertTrue(Files.exists(base.resolve("cont/logs/" + r.get("log1"))) && Files.exists(base.resolve("cont2/logs/" + r.get("log2"))));
			assertFalse(Files.exists(WebTestSupport.webRoot.resolve("audio/" + r.get("log1"))));
			MimeMessage m = mail.getReceivedMessages()[0];
			assertEquals("logs@vendor.example", m.getAllRecipients()[0].toString());
			// The subject ends with "|logid|unit|" taken from the request.
			assertTrue(m.getSubject().endsWith("|9|某公司|"), m.getSubject());
			MimeMultipart mp = (MimeMultipart) m.getContent();
			assertEquals(2, mp.getCount());
			assertEquals(r.get("log2"), mp.getBodyPart(1).getFileName());
			ArrayList names = new ArrayList();
			// The first attachment must contain the run information and both configuration files.
			try (ZipInputStream z = new ZipInputStream(mp.getBodyPart(0).getInputStream())) {
				for (ZipEntry e; (e = z.getNextEntry()) != null;)
					names.add(e.getName());
			}
			assertTrue(names.contains("runinfo.txt") && names.contains("sys_config.xml") && names.contains("app_config.xml"), names.toString());
			// With SMTP stopped the send fails, and the reply message starts with the failure
			// prefix.
			mail.stop();
			r = ser("vo_id", "sendLog");
			assertTrue(r.msg.startsWith("发送失败:"), r.msg);
		} finally {
			mail.stop();
		}
	}

	@Test
	void testMains() throws Exception {
		// Captures System.out as UTF-8 so the expected Chinese lines compare byte for byte.
		PrintStream out = System.out;
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bo, true, "UTF-8"));
		try {
			com.valbetro.ivr.server.test.main(new String[0]);
			com.valbetro.b.sa.kme.web.test.main(new String[0]);
			com.valbetro.b.sa.knowledge.impl.test.main(new String[0]);
			com.valbetro.core.rmd.mq.impl.test.main(new String[0]);
			com.valbetro.sale.impl.test.main(new String[0]);
		} finally {
			System.setOut(out);
			// Removes tt.txt, which one of these main methods may leave in the working directory.
			Files.deleteIfExists(Path.of("tt.txt"));
		}
		// Carriage returns are stripped so the comparison holds for both line-ending styles.
		assertEquals("false\n你好\nabc\n示例\n通公\n司\nfalse\nfalse\nfalse\n", bo.toString("UTF-8").replace("\r", ""));
	}
}
