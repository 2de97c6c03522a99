/*
 * Tests customer records over HTTP: batch and single adds, duplicate checks on phone and unit,
 * updates that link call records, contacts, the combined customer view, and file import. Setup and
 * checks go straight to the database through the qo_fastsql and do_fastsql services.
 */
package com.valbetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.valbetro.WebTestSupport.Reply;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;

/** customers, contacts and the customer file (part 002) */
public class CustTest {

	static MyHashMap row(Reply r) {
		// Takes the first row of the first result list in the reply's "ArrayList" entry.
		return (MyHashMap) ((ArrayList) ((ArrayList) r.get("ArrayList")).get(0)).get(0);
	}

	static MyHashMap one(String sql) throws Exception {
		QueryRequestLocal q = new QueryRequestLocal("qo_fastsql");
		q.setParameter("_statement_", sql);
		// Returns the single row the statement selects, through the query service.
		return new QueryService().getOneRowValue(q);
	}

	static void exec(String sql) throws Exception {
		DoRequestLocal d = new DoRequestLocal("do_fastsql");
		d.setParameter("action", "fastSQL");
		d.setParameter("_statement_", sql);
		new DoService().execute(d, new DoResponse());
	}

	@Test
	void batchAddRefusesAnExistingPhoneOrUnit() throws Exception {
		// reqcnt 2 with _0 and _1 suffixes adds two customers. "自动" asks for a generated id,
		// returned as cust_id_0_generated.
		Reply r = WebTestSupport.post("custAdd", "do_id", "do_5006", "action", "batchInsert", "reqcnt", "2", "ifNoDup", "true",
				"cust_id", "自动", "contact_0", "甲", "unit_0", "玄武湖游船处", "phone1_0", "02581110001", "contact_1", "乙",
				"unit_1", "栖霞山索道站", "phone1_1", "02581110002");
		assertEquals(0, r.rcode, r.msg);
		assertEquals("2条记录被增加", r.msg);
		String id = (String) r.get("cust_id_0_generated");
		assertEquals("玄武湖游船处", one("select unit from cust where cust_id='" + id + "'").get("unit"));
		// The same phone in a new batch is refused with -1 while ifNoDup is true.
		r = WebTestSupport.post("custAdd", "do_id", "do_5006", "action", "batchInsert", "reqcnt", "1", "ifNoDup", "true",
				"contact_0", "丙", "phone1_0", "02581110002");
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("电话号码02581110002已经存在!"), r.msg);
		// cphone=false turns the phone check off, but the unit name is still checked and found
		// taken.
		r = WebTestSupport.post("custAdd", "do_id", "do_5006", "action", "batchInsert", "reqcnt", "1", "ifNoDup", "true",
				"cphone", "false", "contact_0", "丙", "phone1_0", "02581110002", "unit_0", "栖霞山索道站");
		assertTrue(r.msg.contains("单位名称：栖霞山索道站已经存在!"), r.msg);
	}

	@Test
	void updateChecksOthersAndLinksCallRecords() throws Exception {
		String a = row(WebTestSupport.post("custPopAdd", "cust_id", "自动", "contact", "赵", "phone1", "02582220001")).get("cust_id");
		String b = row(WebTestSupport.post("custPopAdd", "cust_id", "自动", "contact", "钱", "phone1", "02582220002")).get("cust_id");
		exec("insert into cust_call (ser_no, phone_cust, call_date) values (9001, '02582220009', '2024-01-02')");
		// Changing b's phone to a's phone is refused, because another customer already has it.
		Reply r = WebTestSupport.post("custUpdate", "do_id", "do_5006", "action", "updateByIndexField", "indexId", b,
				"ifNoDup", "true", "phone1", "02582220001");
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("已经存在!"), r.msg);
		// ifAssociateCustCall links the cust_call rows with the new phone to b. Here that is
		// ser_no 9001.
		r = WebTestSupport.post("custUpdate", "do_id", "do_5006", "action", "updateByIndexField", "indexId", b,
				"ifNoDup", "true", "contact", "钱二", "phone1", "02582220009", "ifAssociateCustCall", "true");
		assertEquals(0, r.rcode, r.msg);
		assertTrue(r.msg.startsWith("1条记录被修改,1条呼叫流水记录(电话=02582220009)被关联到客户信息表(联系人=钱二)"), r.msg);
		assertEquals(b, one("select cust_id from cust_call where ser_no=9001").get("cust_id"));
		// pop update of the same customer keeps its own phone
		r = WebTestSupport.post("custPopAdd", "cust_id", b, "ifNoDup", "true", "phone1", "02582220009", "unit", "钱庄");
		assertEquals(b, row(r).get("cust_id"));
		assertEquals("操作成功", row(r).get("msg"));
		assertEquals("钱庄", one("select unit from cust where cust_id='" + b + "'").get("unit"));
		// The pop add reports its error inside the returned row, not through the reply code.
		r = WebTestSupport.post("custPopAdd", "cust_id", "自动", "ifNoDup", "true", "phone1", "02582220001");
		assertTrue(row(r).get("error").contains("电话号码02582220001已经存在!"), row(r).toString());
		assertTrue(a.length() > 0);
	}

	@Test
	void contactsAndCustomerInfo() throws Exception {
		String id = row(WebTestSupport.post("custPopAdd", "cust_id", "自动", "contact", "孙", "unit", "鼓楼精工仪表所")).get("cust_id");
		// Two contacts are added under one customer. The message starts with a space.
		Reply r = WebTestSupport.post("custDetlAdd", "cust_id", id, "reqcnt", "2", "id_cust_detl", "自动", "contact_0", "孙一",
				"phone1_0", "13900001111", "contact_1", "孙二");
		assertEquals(0, r.rcode, r.msg);
		assertEquals(" 2条联系人被增加", r.msg);
		r = WebTestSupport.post("custDetlPopAdd", "cust_id", id, "cust_detl_contact", "孙三", "cust_detl_phone1", "13900003333");
		String detl = row(r).get("id_cust_detl");
		r = WebTestSupport.post("custDetlUpdate", "do_id", "do_cust_detl", "action", "updateByIndexField", "indexId", detl,
				"posit", "经理");
		assertEquals("1条记录被修改", r.msg);
		// custInfo returns two lists: the customer row, then its contacts. Empty fields come back
		// as _NA_, and each contact carries the customer's unit.
		r = WebTestSupport.post("custInfo", "cust_id", id);
		ArrayList all = (ArrayList) r.get("ArrayList");
		MyHashMap cust = (MyHashMap) ((ArrayList) all.get(0)).get(0);
		assertEquals("鼓楼精工仪表所", cust.get("unit"));
		assertEquals("_NA_", cust.get("email"));
		ArrayList contacts = (ArrayList) all.get(1);
		assertEquals(3, contacts.size());
		assertEquals("经理", ((MyHashMap) contacts.get(2)).get("posit"));
		assertEquals("鼓楼精工仪表所", ((MyHashMap) contacts.get(2)).get("unit"));
		// An unknown customer gives code 0 with an empty first list, not an error.
		r = WebTestSupport.post("custInfo", "cust_id", "999999");
		assertEquals(0, r.rcode, r.msg);
		assertEquals(0, ((ArrayList) ((ArrayList) r.get("ArrayList")).get(0)).size());
		// A partial unit name is enough to find the customer.
		r = WebTestSupport.post("custByUnit", "unit", "精工仪表");
		assertEquals(id, row(r).get("cust_id"));
	}

	@Test
	void uploadAndImportTheCustomerFile() throws Exception {
		// the third row brings a customer number that is taken
		byte[] file = "周,秦淮灯具厂,02583330001\n吴,江宁花木场,02583330002\n\n郑,雨花石坊,02583330003,,,,,1\n"
				.getBytes(StandardCharsets.UTF_8);
		// The blank line is skipped, leaving three parsed rows. Each row keeps its source line in
		// _oldstr_.
		Reply r = WebTestSupport.postFile("custUpload?fo_id=fo_cust", "file", "cust.txt", file);
		assertEquals(0, r.rcode, r.msg);
		ArrayList rows = (ArrayList) ((ArrayList) r.get("ArrayList")).get(0);
		assertEquals(3, rows.size());
		MyHashMap first = (MyHashMap) rows.get(0);
		assertEquals("秦淮灯具厂", first.get("unit"));
		assertEquals("周,秦淮灯具厂,02583330001", first.get("_oldstr_"));
		// With both checks on, the two new rows are imported. The third is reported as not
		// imported because of its taken customer number.
		r = WebTestSupport.postFile("custBoot?fo_id=fo_cust&cphone=true&cunit=true", "file", "cust.txt", file);
		assertEquals(0, r.rcode, r.msg);
		assertEquals("成功导入2条客户信息        未导入1条客户信息", r.msg);
		// the client fetches the report from /audio/<name>
		String report = new String(new java.net.URL("http://127.0.0.1:" + WebTestSupport.port + "/audio/" + r.get("name"))
				.openStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(report.startsWith("成功导入客户2条:\r\n0,"), report);
		assertTrue(report.contains("未导入客户1条:\r\n郑,"), report);
		assertEquals("秦淮灯具厂", one("select unit from cust where phone1='02583330001'").get("unit"));
		// a second import finds the phones already there and imports nothing
		r = WebTestSupport.postFile("custBoot?fo_id=fo_cust&cphone=true&cunit=false", "file", "cust.txt", file);
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("电话号码02583330001已经存在!"), r.msg);
		// without the check flags (boxes left unchecked) the rows go in unchecked
		r = WebTestSupport.postFile("custBoot?fo_id=fo_cust", "file", "cust.txt", "王,新街口商行,02583330009\n".getBytes(StandardCharsets.UTF_8));
		assertEquals("成功导入1条客户信息        未导入0条客户信息", r.msg);
		// An empty upload is refused, and the message gives the file name and size 0.
		r = WebTestSupport.postFile("custUpload?fo_id=fo_cust", "file", "empty.txt", new byte[0]);
		assertEquals(-1, r.rcode, r.xml);
		assertTrue(r.msg.contains("file empty.txt size=0"), r.msg);
	}
}
