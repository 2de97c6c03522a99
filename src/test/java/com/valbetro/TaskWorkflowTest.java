/*
 * Exercises the knowledge and service-question task workflows and the question-add endpoint,
 * checking status columns, task_detail logs, mq rows, SMS and mail. A GreenMail SMTP server on the
 * loopback address captures mails and SmsStandIn.sent collects SMS, and SaleTest starts and stops
 * the same server through the static methods here. The kme and ques helpers build posts in which
 * the caller's pairs come before the defaults. smsSent and mailTo poll repeatedly because notices
 * arrive after the post has already replied.
 */
package com.valbetro;

import static com.valbetro.WebTestSupport.rows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.valbetro.WebTestSupport.Reply;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.task.WorkflowManager;
import com.valbetro.v.msg.sms.SmsStandIn;

import jakarta.mail.internet.MimeMessage;

/** task workflows (KmeTW, QuesTaskAction), service question add (QuesAddAction) and their notices */
public class TaskWorkflowTest {
	/**
	 * Shared between test classes through startMail and stopMail; each start makes a new instance.
	 */
	static GreenMail mail;

	@BeforeAll
	static void startMail() {
		// Listens on SMTP port 25 at WebTestSupport.LOOP, where the notices under test are
		// delivered.
		mail = new GreenMail(new ServerSetup(25, WebTestSupport.LOOP, "smtp"));
		mail.start();
	}

	@AfterAll
	static void stopMail() {
		mail.stop();
	}

	static String one(String sql) throws Exception {
		MyHashMap row = (MyHashMap) rows(sql).get(0);
		// Returns the first value of the first row, so it suits single-column selects; an empty
		// result throws.
		return (String) row.values().iterator().next();
	}

	/** areas of the mq rows for one message, in order */
	static String mqAreas(String idMsg, String type) throws Exception {
		// Sorting by area keeps repeated areas together and the joined text stable, for example
		// "10010101 10010101 10010102" for three rows.
		ArrayList rs = rows("select id_area from mq where id_msg='" + idMsg + "' and id_msg_type='" + type + "' order by id_area");
		StringBuilder sb = new StringBuilder();
		for (Object r : rs)
			sb.append(((MyHashMap) r).get("id_area")).append(' ');
		return sb.toString().trim();
	}

	/**
	 * Unlike SaleTest.flow, the operator goes in id_oper and the key in kme_id.
	 */
	static Reply kme(String id, String action, String role, String... more) throws Exception {
		String[] base = { "code_wrk", "kme", "code_wrk_action", action, "code_role", role, "id_oper", "1001", "kme_id", id,
				"code_area", "10010101", "date_deadline", "2030-01-31" };
		String[] all = new String[base.length + more.length]; // the first value of a name wins
		System.arraycopy(more, 0, all, 0, more.length);
		System.arraycopy(base, 0, all, more.length, base.length);
		return WebTestSupport.post("KmeTW", all);
	}

	static String newKme() throws Exception {
		return (String) WebTestSupport.post("KmeW", "vo_id", "vo_kme_add", "kme_id", "自动", "title", "t").get("kme_id_generated");
	}

	static void ok(Reply r) {
		assertEquals(0, r.rcode, r.msg);
	}

	static void fails(Reply r, String text) {
		// Only the message text is reported when the check fails; the rcode assertion carries no
		// message.
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains(text), r.msg);
	}

	@Test
	void knowledgeTaskMovesStatesLogsAndQueuesMq() throws Exception {
		String id = newKme();
		ok(kme(id, "create", "2"));
		// Create sets the status to 1 and queues one mq row in the creator's area.
		assertEquals("1", one("select id_kmestatus from kme where kme_id='" + id + "'"));
		assertEquals("10010101", mqAreas(id, "13"));
		MyHashMap mq = (MyHashMap) rows("select * from mq where id_msg_type='13' and id_msg='" + id + "'").get(0);
		assertEquals("知识任务" + id + " 新建!", mq.get("title"));
		// assign to a level-2 area: one row per level-1 area below it
		ok(kme(id, "assign", "1", "code_area_owner", "10010100"));
		assertEquals("2", one("select id_kmestatus from kme where kme_id='" + id + "'"));
		// After assign there are three rows: the one from create plus one for each of 10010101 and
		// 10010102.
		assertEquals("10010101 10010101 10010102", mqAreas(id, "13"));
		// The posting area is recorded as the assignor.
		assertEquals("10010101", one("select code_area_assignor from kme where kme_id='" + id + "'"));
		// The mq2 value given with done is stored in that step's log row.
		ok(kme(id, "done", "2", "mq2", "1000"));
		ok(kme(id, "return", "2"));
		ok(kme(id, "handle", "2"));
		// Handle moves the status to 7, and close then ends at 5.
		assertEquals("7", one("select id_kmestatus from kme where kme_id='" + id + "'"));
		ok(kme(id, "close", "1"));
		assertEquals("5", one("select id_kmestatus from kme where kme_id='" + id + "'"));
		ArrayList log = rows("select * from task_detail where id_wrk='kme' and id_task='" + id + "'");
		assertEquals(6, log.size()); // handle goes through updateKme and is logged too
		// The log row with action id 103 records the move from state 2 to 3 and keeps mq2.
		MyHashMap done = (MyHashMap) rows("select * from task_detail where id_task='" + id + "' and id_wrk_action='103'").get(0);
		assertEquals("2", done.get("id_prestate"));
		assertEquals("3", done.get("id_wrk_state"));
		assertEquals("1000", done.get("mq2"));
		// The log row with action id 105 records 7, the state handle left, as its previous state.
		assertEquals("7", one("select id_prestate from task_detail where id_task='" + id + "' and id_wrk_action='105'"));

		// create with immediate assign to the level-3 area, and mq2 naming the operators 1000 and 1001
		String id2 = newKme();
		ok(kme(id2, "create", "1", "ifAssign", "true", "code_area_owner", "10010000", "mq2", "1000,1001"));
		assertEquals("2", one("select id_kmestatus from kme where kme_id='" + id2 + "'"));
		// With mq2 naming two operators, each of the two areas gets two rows, four in all.
		assertEquals("10010101 10010101 10010102 10010102", mqAreas(id2, "13"));
		assertEquals("10010101", one("select code_area_creator from kme where kme_id='" + id2 + "'"));
	}

	@Test
	void knowledgeTaskRefusals() throws Exception {
		String id = newKme();
		fails(kme(id, "assign", "2", "code_area_owner", "10010102"), "执行权限不足");
		fails(kme(id, "create", "2", "ifAssign", "true", "code_area_owner", "10010102"), "执行权限不足");
		fails(kme(id, "reopen", "1"), "没有配置对应的动作");
		fails(kme(id, "assign", "1"), "请指定所有者（被分配任务的职员)");
		fails(kme(id, "assign", "1", "code_area_owner", "%"), "请指定所有者（被分配任务的职员)");
		fails(kme(id, "create", "1", "ifAssign", "true", "code_area_owner", "10010101"), "请指定所有者（被分配任务的职员)");
		// 2030-02-31 is not a real date, so it is refused as a badly formatted deadline.
		fails(kme(id, "create", "1", "date_deadline", "2030-02-31"), "截止日期格式错误!");
		// After every refusal the status is still empty and nothing is logged, so refused calls
		// wrote nothing.
		assertEquals("", one("select id_kmestatus from kme where kme_id='" + id + "'"));
		assertEquals(0, rows("select * from task_detail where id_wrk='kme' and id_task='" + id + "'").size());
	}

	@Test
	void questionAddWithNewCustomer() throws Exception {
		// ifAddCust creates the customer from contact and phone before the question is added, and
		// the question is linked to that customer.
		Reply r = WebTestSupport.post("QuesAddAction", "vo_id", "vo_ques_add", "ifAddCust", "true", "cust_id", "自动",
				"contact", "李四", "phone", "13912345678", "unit", "某公司", "code_area", "10010101", "dt_consult", "2024-05-06",
				"title", "无法开机");
		ok(r);
		assertEquals("1条客户信息被增加1条服务信息被增加", r.msg);
		String qid = (String) r.get("qid_generated");
		MyHashMap q = (MyHashMap) rows("select * from ques where qid='" + qid + "'").get(0);
		assertEquals("无法开机", q.get("title"));
		MyHashMap c = (MyHashMap) rows("select * from cust where cust_id='" + q.get("cust_id") + "'").get(0);
		// A mobile-style number is stored in phone2, while the landline-style number in the next
		// request goes to phone1.
		assertEquals("13912345678", c.get("phone2"));
		assertEquals("李四", c.get("contact"));

		r = WebTestSupport.post("QuesAddAction", "vo_id", "vo_ques_add", "ifAddCust", "true", "cust_id", "自动",
				"contact", "王五", "phone", "02584001234", "code_area", "10010101");
		ok(r);
		String cust = one("select cust_id from ques where qid='" + r.get("qid_generated") + "'");
		assertEquals("02584001234", one("select phone1 from cust where cust_id='" + cust + "'"));
		// without a new customer the question keeps the given customer, 自动 meaning none (1000)
		r = WebTestSupport.post("QuesAddAction", "vo_id", "vo_ques_add", "cust_id", "自动", "title", "x");
		assertEquals("1000", one("select cust_id from ques where qid='" + r.get("qid_generated") + "'"));
		// An unknown vo_id is refused.
		fails(WebTestSupport.post("QuesAddAction", "vo_id", "vo_ques_x"), "vo_id is invalid!");
	}

	static Reply ques(String qid, String action, String role, String... more) throws Exception {
		// smsMemo, mailTitle and mailMemo carry the action name, so each step's notices can be
		// told apart; create sends "短信create".
		String[] base = { "code_wrk", "ques", "code_wrk_action", action, "code_role", role, "id_oper", "1001", "qid", qid,
				"code_area", "10010101", "date_deadline", "2030-01-31", "smsMemo", "短信" + action, "mailTitle", "标题" + action,
				"mailMemo", "邮件" + action };
		String[] all = new String[base.length + more.length]; // the first value of a name wins
		System.arraycopy(more, 0, all, 0, more.length);
		System.arraycopy(base, 0, all, more.length, base.length);
		return WebTestSupport.post("QuesTaskAction", all);
	}

	static boolean smsSent(String phone, String text) throws Exception {
		for (int i = 0; i < 300; i++) { // one queue: a mail that failed holds it for mailInterval (10 s)
			// The list is locked while scanning because it may still be filling; each entry is a
			// String array of phone then text. 300 tries of 100 ms wait up to about 30 s.
			synchronized (SmsStandIn.sent) {
				for (Object o : SmsStandIn.sent)
					if (((String[]) o)[0].equals(phone) && text.equals(((String[]) o)[1]))
						return true;
			}
			Thread.sleep(100);
		}
		return false;
	}

	static MimeMessage mailTo(String to, String subject) throws Exception {
		// Up to 100 tries of 100 ms, about 10 s; only the first recipient of each message is
		// compared.
		for (int i = 0; i < 100; i++) {
			for (MimeMessage m : mail.getReceivedMessages())
				if (m.getAllRecipients()[0].toString().equals(to) && subject.equals(m.getSubject()))
					return m;
			Thread.sleep(100);
		}
		return null;
	}

	@Test
	void questionWorkflowSendsSmsMailAndMq() throws Exception {
		String qid = (String) WebTestSupport.post("QuesAddAction", "vo_id", "vo_ques_add", "cust_id", "1000", "title", "q")
				.get("qid_generated");
		ok(ques(qid, "create", "2"));
		assertEquals("1", one("select id_quesstatus from ques where qid='" + qid + "'"));
		assertTrue(smsSent("13900000101", "短信create"));
		MimeMessage m = mailTo("kf1@example.com", "标题create");
		// The mail body is the plain mailMemo text.
		assertEquals("邮件create", ((String) m.getContent()).trim());
		assertEquals("10010101", mqAreas(qid, "12"));

		ok(ques(qid, "assign", "1", "code_area_owner", "10010102"));
		assertTrue(smsSent("13900000102", "短信assign"));
		assertTrue(mailTo("kf2@example.com", "标题assign") != null);
		assertEquals("10010101 10010102", mqAreas(qid, "12"));
		// sms2 lists a literal phone with the PH prefix and operator 1000, and mail2 names
		// operator 1001; each gets the done notice.
		ok(ques(qid, "done", "2", "sms2", "PH13700000001#123,1000", "mail2", "1001"));
		assertTrue(smsSent("13700000001", "短信done"));
		assertTrue(smsSent("13800001000", "短信done"));
		assertTrue(mailTo("zhang@example.com", "标题done") != null);
		ok(ques(qid, "close", "1"));
		assertEquals("5", one("select id_quesstatus from ques where qid='" + qid + "'"));
		MyHashMap last = (MyHashMap) rows("select * from task_detail where id_wrk='ques' and id_task='" + qid
				+ "' and id_wrk_state='5'").get(0);
		// The close log row records 3, the state done left, as the previous state.
		assertEquals("3", last.get("id_prestate"));

		String qid2 = (String) WebTestSupport.post("QuesAddAction", "vo_id", "vo_ques_add", "cust_id", "1000").get("qid_generated");
		ok(ques(qid2, "create", "1", "ifAssign", "true", "code_area_owner", "10010102"));
		assertEquals("2", one("select id_quesstatus from ques where qid='" + qid2 + "'"));
		assertEquals("10010101", one("select id_area_creator from ques where qid='" + qid2 + "'"));
		// Cancel by role 1 gives status 6, and role 2 may not cancel.
		ok(ques(qid2, "cancel", "1"));
		assertEquals("6", one("select id_quesstatus from ques where qid='" + qid2 + "'"));
		fails(ques(qid2, "cancel", "2"), "执行权限不足");
		fails(ques(qid2, "assign", "1", "code_area_owner", "%"), "请指定所有者（被分配任务的职员)");
		fails(ques(qid2, "create", "1", "date_deadline", "31/01/2030"), "截止日期格式错误!");
		fails(ques(qid2, "reopen", "1"), "没有配置对应的动作");
		// A question id with no record is refused.
		fails(ques("999999", "done", "1"), "记录999999不存在");
	}

	@Test
	void workflowRules() throws Exception {
		WebTestSupport.start();
		WorkflowManager w = new WorkflowManager("ques");
		// Role 2 in state 2 gets done, return and handle in that order; each action map has its
		// code under "index" and its display name under the key named by that code.
		List acts = w.getAccessibleActions("2", "2");
		assertEquals("[done, return, handle]", acts.stream().map(a -> ((MyHashMap) a).get("index")).toList().toString());
		assertEquals("完成", ((MyHashMap) acts.get(0)).get("done"));
		// Role 1 in the same state gets five actions.
		assertEquals(5, w.getAccessibleActions("2", "1").size());
		// Assign is allowed from state 1 for role 1 only, and not from state 3.
		assertTrue(w.isActionAllowedFromState("1", "assign", "1"));
		assertFalse(w.isActionAllowedFromState("1", "assign", "2"));
		assertFalse(w.isActionAllowedFromState("3", "assign", "1"));
		assertEquals("2", w.getStateCode("已分配"));
		assertEquals("3", w.getNextState("done"));
		assertEquals("203", w.getActionId("done"));
		assertEquals("完成", w.getActionName("203"));
		assertEquals("return", w.getActionByName("退回").get("code_wrk_action"));
		assertEquals("1", w.getActionById("202").get("sms_owner"));
		// checkPreState returns true on a match and throws on a mismatch.
		assertTrue(w.checkPreState("close", "3"));
		Exception e = assertThrows(Exception.class, () -> w.checkPreState("close", "2"));
		assertTrue(e.getMessage().contains("任务状态不匹配"));
		// checkRoleByName returns null when the role may act and throws when it may not.
		assertEquals(null, w.checkRoleByName("分配", "1"));
		e = assertThrows(Exception.class, () -> w.checkRoleByName("分配", "2"));
		assertTrue(e.getMessage().contains("执行权限不足"));
		// An action with no configuration throws, and the message names that action.
		e = assertThrows(Exception.class, () -> w.checkRoleByCode("reopen", "1"));
		assertTrue(e.getMessage().contains("没有配置对应的动作[reopen]"));
		e = assertThrows(Exception.class, () -> w.getStateCode("不存在"));
		assertTrue(e.getMessage().contains("查找失败"));
	}
}
