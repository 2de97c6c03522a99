/*
 * Exercises maintenance orders end to end over HTTP. MatnDispatcher adds an order, a new customer
 * and two detail rows in one request. MatnDetailAdd and MatnDetailDelete change the details, after
 * which the order's needed and owed amounts are recomputed. MatnTaskHandler moves an order through
 * create, assign, done, close and cancel. Mail capture runs once for the whole class through
 * TaskWorkflowTest, whose helpers also report the texts and mails the workflow sent. Each test
 * builds its own order with addMatn and reads rows back with row through QueryService, so no test
 * depends on another's data.
 */
package com.valbetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valbetro.WebTestSupport.Reply;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.v.msg.sms.SmsStandIn;

/** maintenance orders: MatnDispatcher, MatnDetailAdd/MatnDetailDelete, MatnTaskHandler */
public class MatnTest {
	@BeforeAll
	static void startMail() {
		TaskWorkflowTest.startMail();
	}

	@AfterAll
	static void stopMail() {
		TaskWorkflowTest.stopMail();
	}

	/** more first: the first value of a name wins */
	static String[] concat(String[] more, String[] base) {
		// Puts more in front of base in one array sized to both; pairs stay aligned only while
		// both arrays hold whole name/value pairs.
		String[] all = new String[base.length + more.length];
		System.arraycopy(more, 0, all, 0, more.length);
		System.arraycopy(base, 0, all, more.length, base.length);
		return all;
	}

	static MyHashMap row(String queryId, String name, String value) throws Exception {
		// Runs the named query with one parameter and returns its single row; the unknown-order
		// check relies on this being null when nothing matches.
		QueryRequestLocal q = new QueryRequestLocal(queryId);
		q.setParameter(name, value);
		return new QueryService().getOneRowValue(q);
	}

	/** a new order for a new customer with two detail rows (3x10 + 5), 5 already paid */
	static String addMatn(String... more) throws Exception {
		// The two detail rows total 3x10 + 5 = 35 needed; with amt_real 5 paid, 30 is owed. reqcnt
		// 2 matches the two suffixed groups _0 and _1.
		String[] base = { "vo_id", "vo_matn", "cust_id", "自动", "contact", "赵六",
				"phone", "13912345678", "addr", "南京路1号", "unit", "某公司", "code_area", "10010101",
				"date_matn", "2024-05-06", "id_proj", "1", "memo", "打印机不进纸", "amt_real", "5", "reqcnt", "2",
				"code_goods_0", "G1", "name_goods_0", "搓纸轮", "quantity_0", "3", "price_0", "10", "amt_total_0", "30",
				"code_goods_1", "S1", "name_goods_1", "上门费", "quantity_1", "1", "price_1", "5", "amt_total_1", "5" };
		Reply r = WebTestSupport.post("MatnDispatcher", concat(more, base));
		assertEquals(0, r.rcode, r.msg);
		// The combined message lists each step of the one request: customer add, order add, two
		// detail rows, then an order update.
		assertEquals("1条客户信息被增加1条维修单被增加2条维修单明细记录被增加,1条维修单被修改", r.get("ordmsg"));
		return (String) r.get("id_matn_generated");
	}

	@Test
	void dispatcherJobs() throws Exception {
		Reply r = WebTestSupport.post("MatnDispatcher", "vo_id", "vo_project");
		assertEquals(0, r.rcode, r.msg);
		// The project list comes nested: the reply's ArrayList holds one result set, and that
		// result set is a list of row maps.
		ArrayList rows = (ArrayList) ((ArrayList) r.get("ArrayList")).get(0);
		assertEquals(2, rows.size());
		assertEquals("办公设备维护", ((MyHashMap) rows.get(0)).get("name_proj"));

		String id = addMatn();
		MyHashMap matn = row("qo_matn", "id_matn", id);
		// Needed is 3x10 + 5 = 35; owed is 35 - 5 paid = 30.
		assertEquals(35.0, Double.parseDouble(matn.get("amt_need")));
		assertEquals(30.0, Double.parseDouble(matn.get("amt_owe")));
		// Query 5001 reads back the customer created through "自动"; the posted phone is stored in
		// phone2.
		MyHashMap cust = row("5001", "cust_id", matn.get("cust_id"));
		assertEquals("赵六", cust.get("contact"));
		assertEquals("13912345678", cust.get("phone2"));
		assertEquals(id, row("qo_matn_detail", "id_matn", id).get("id_matn"));

		// id_soper_0 and id_soper_1 with reqcnt 2 give two time records for the same work day.
		r = WebTestSupport.post("MatnDispatcher", "vo_id", "vo_sopertime_add", "reqcnt", "2", "id_matn", id,
				"id_soper_0", "1001", "id_soper_1", "1002", "date_work", "2024-05-07", "hours", "2.5");
		assertEquals(0, r.rcode, r.msg);
		assertEquals("2条服务人员工时记录被增加", r.msg);
	}

	@Test
	void dispatcherErrors() throws Exception {
		Reply r = WebTestSupport.post("MatnDispatcher", "id_matn", "1");
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("vo_id is null!"), r.msg);
		r = WebTestSupport.post("MatnDispatcher", "vo_id", "vo_nothing");
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("vo_id is invalid!"), r.msg);
	}

	@Test
	void detailsRecomputeAmounts() throws Exception {
		String id = addMatn();
		// Adding G2 at 2x20 = 40 lifts the needed amount from 35 to 75 and the owed amount from 30
		// to 70.
		Reply r = WebTestSupport.post("MatnDetailAdd", "id_matn", id, "reqcnt", "1", "code_goods_0", "G2",
				"quantity_0", "2", "price_0", "20", "amt_total_0", "40");
		assertEquals(0, r.rcode, r.msg);
		assertEquals("1条订单明细记录被增加,1条订单被修改", r.msg);
		MyHashMap matn = row("qo_matn", "id_matn", id);
		assertEquals(75.0, Double.parseDouble(matn.get("amt_need")));
		assertEquals(70.0, Double.parseDouble(matn.get("amt_owe")));

		QueryRequestLocal q = new QueryRequestLocal("qo_matn_detail");
		q.setParameter("id_matn", id);
		ArrayList details = (ArrayList) new QueryService().getMultipleRows(q).get(0);
		// Collects the ids of the two original rows into one comma list with a trailing comma, the
		// form indexId takes.
		String ids = "";
		for (Object d : details)
			if (!((MyHashMap) d).get("code_goods").equals("G2"))
				ids += ((MyHashMap) d).get("id_matn_detail") + ",";
		// Deleting both originals leaves only G2: needed 40, owed 40 - 5 = 35.
		r = WebTestSupport.post("MatnDetailDelete", "id_matn", id, "indexId", ids);
		assertEquals(0, r.rcode, r.msg);
		assertEquals("2条订单明细记录被删除,1条订单被修改", r.msg);
		matn = row("qo_matn", "id_matn", id);
		assertEquals(40.0, Double.parseDouble(matn.get("amt_need")));
		assertEquals(35.0, Double.parseDouble(matn.get("amt_owe")));

		// an unknown order: nothing to update, the whole request is rolled back
		r = WebTestSupport.post("MatnDetailAdd", "id_matn", "999999", "reqcnt", "1", "amt_total_0", "1");
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("No rows are updated!"), r.msg);
		// row answers null, so no detail row for the unknown order is left behind after the failed
		// update.
		assertEquals(null, row("qo_matn_detail", "id_matn", "999999"));
	}

	static Reply matn(String id, String action, String role, String... more) throws Exception {
		// Base task form: workflow matn, the given action and role, operator 1001, area 10010101
		// and a valid deadline. The sms and mail texts carry the action name so each notice can be
		// found afterwards. Pairs from more come first and override these.
		String[] base = { "code_wrk", "matn", "code_wrk_action", action, "code_role", role, "code_operator", "1001",
				"id_matn", id, "code_area", "10010101", "date_deadline", "2030-01-31", "smsMemo", "维修" + action,
				"mailTitle", "维修标题" + action, "mailMemo", "维修邮件" + action };
		return WebTestSupport.post("MatnTaskHandler", concat(more, base));
	}

	static boolean mailTo(String to, String subject) throws Exception {
		// True when a captured mail to that address has that subject.
		return TaskWorkflowTest.mailTo(to, subject) != null;
	}

	@Test
	void workflowNoticesGoThroughTheServiceOperator() throws Exception {
		String id = addMatn();
		// Create with role 2 puts the order in workflow state 1.
		assertEquals(0, matn(id, "create", "2").rcode);
		assertEquals("1", row("qo_matn", "id_matn", id).get("id_wrk_state"));
		// the notices read the order as the action left it: the creator's area on create, the new owner on assign
		assertTrue(TaskWorkflowTest.smsSent("13900000101", "维修create"));
		assertTrue(mailTo("kf1@example.com", "维修标题create"));
		// the order has the default operator 1000: the owner notices go to the request's operator
		Reply r = matn(id, "assign", "1", "code_area_owner", "10010102", "id_soper", "1001");
		assertEquals(0, r.rcode, r.msg);
		assertEquals(" 1服务单被修改1条明细记录被增加", r.msg);
		assertTrue(TaskWorkflowTest.smsSent("13800002001", "维修assign"));
		assertTrue(mailTo("li@example.com", "维修标题assign"));
		// After assign, the type 6 queue entries for this order cover both the creator's area and
		// the new owner's area.
		assertEquals("10010101 10010102", TaskWorkflowTest.mqAreas(id, "6"));
		// task-detail receivers are service operators too; the stock step stays behind the licence
		assertEquals(0, matn(id, "done", "2", "sms2", "1002", "mail2", "1002").rcode);
		assertTrue(TaskWorkflowTest.smsSent("13800002002", "维修done"));
		assertTrue(mailTo("wang@example.com", "维修标题done"));
		assertTrue(TaskWorkflowTest.smsSent("13900000101", "维修done"));
		assertEquals(0, matn(id, "close", "1").rcode);
		MyHashMap m = row("qo_matn", "id_matn", id);
		assertEquals("5", m.get("id_wrk_state"));
		assertEquals("10010102", m.get("code_area_owner"));
		// One task_detail row per action, sorted by action; the fourth row records close moving
		// the state from 3 to 5.
		ArrayList log = WebTestSupport.rows("select * from task_detail where id_wrk='matn' and id_task='" + id
				+ "' order by id_wrk_action");
		assertEquals(4, log.size());
		assertEquals("3", ((MyHashMap) log.get(3)).get("id_prestate"));
		assertEquals("5", ((MyHashMap) log.get(3)).get("id_wrk_state"));

		// an order with its own operator: the request's operator is not used
		String id2 = addMatn("id_soper", "1002");
		assertEquals(0, matn(id2, "create", "2").rcode);
		assertEquals(0, matn(id2, "assign", "1", "code_area_owner", "10010101", "id_soper", "1001", "smsMemo", "维修二").rcode);
		assertTrue(TaskWorkflowTest.smsSent("13800002002", "维修二"));
		// toArray scans a snapshot of the sent list; each entry is a phone followed by its text.
		for (Object o : SmsStandIn.sent.toArray())
			assertFalse(((String[]) o)[0].equals("13800002001") && ((String[]) o)[1].equals("维修二"));
	}

	@Test
	void workflowRefusals() throws Exception {
		String id = addMatn();
		// Each refusal answers -1: role 2 may not assign, 31 February is not a date, reopen has no
		// configured action, order 999999 does not exist, and close is refused while the order is
		// only created.
		fails(matn(id, "assign", "2"), "执行权限不足");
		fails(matn(id, "create", "1", "date_deadline", "2030-02-31"), "截止日期格式错误!");
		fails(matn(id, "reopen", "1"), "没有配置对应的动作");
		fails(matn("999999", "create", "1"), "记录999999不存在");
		assertEquals(0, matn(id, "create", "1").rcode);
		fails(matn(id, "close", "1"), "任务状态不匹配");
		// Cancel from the created state gives state 6, and task_detail then holds only the create
		// and cancel rows.
		assertEquals(0, matn(id, "cancel", "1").rcode);
		assertEquals("6", row("qo_matn", "id_matn", id).get("id_wrk_state"));
		assertEquals(2, WebTestSupport.rows("select * from task_detail where id_wrk='matn' and id_task='" + id + "'").size());

		// create with immediate assign: assigned at once, by a role that may assign
		String id2 = addMatn();
		// Create with ifAssign needs a role that may assign. With role 1 the order goes straight
		// to state 2, owned by 10010102, while the creator area stays 10010101.
		fails(matn(id2, "create", "2", "ifAssign", "true", "code_area_owner", "10010102"), "执行权限不足");
		assertEquals(0, matn(id2, "create", "1", "ifAssign", "true", "code_area_owner", "10010102").rcode);
		MyHashMap m = row("qo_matn", "id_matn", id2);
		assertEquals("2", m.get("id_wrk_state"));
		assertEquals("10010102", m.get("code_area_owner"));
		assertEquals("10010101", m.get("code_area_creator"));
	}

	static void fails(Reply r, String text) {
		// Every refusal has rcode -1, and the message must contain the given text.
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains(text), r.msg);
	}
}
