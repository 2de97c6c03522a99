/*
 * Covers moving customers between areas and the area message queue stored in table mq. custAssign
 * and custPopAssign set a customer's new area, append a dated line to the memo and queue a type 8
 * message for the new area. MqAreaService adds messages spread out by area level, counts them per
 * area and removes them. mqQuery deletes the posted ids before answering a page. Queue rows are
 * read straight from mq through the qo_fastsql query.
 */
package com.valbetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.valbetro.WebTestSupport.Reply;
import com.valbetro.core.rmd.mq.impl.MqAreaService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;

/** customer assignment and the area message queue (part 002) */
public class MqTest {

	static ArrayList mq(String where) throws Exception {
		QueryRequestLocal q = new QueryRequestLocal("qo_fastsql");
		// The where text is pasted into the statement as given; ordering by id_mq makes the first
		// row the earliest one added.
		q.setParameter("_statement_", "select * from mq where " + where + " order by id_mq");
		return (ArrayList) new QueryService().getMultipleRows(q).get(0);
	}

	static String addCust(String contact) throws Exception {
		Reply r = WebTestSupport.post("custPopAdd", "cust_id", "自动", "contact", contact);
		String id = CustTest.row(r).get("cust_id");
		// Each new customer gets area 10010101 and memo 老客户, so the memo history line has a known
		// start.
		CustTest.exec("update cust set id_area='10010101', memo='老客户' where cust_id='" + id + "'");
		return id;
	}

	@Test
	void assignWritesTheMemoHistoryAndTellsTheNewArea() throws Exception {
		String a = addCust("李"), b = addCust("周");
		Reply r = WebTestSupport.post("custAssign", "cust_id", a + "," + b, "area_owner", "10010102", "name_area_owner", "客服二组",
				"current_code_area", "10010101", "ack", "pn=2#vo_id=x#title=#cust_id=" + a);
		assertEquals(0, r.rcode, r.msg);
		assertEquals("2", r.get("pn"));
		assertEquals(null, r.get("vo_id"));
		MyHashMap cust = CustTest.one("select * from cust where cust_id='" + b + "'");
		assertEquals("10010102", cust.get("id_area"));
		// The memo grows by a newline, today's date and the old and new group names.
		assertEquals("老客户\n" + DateHelper.getCurDate() + "从[客服一组]分配给[客服二组]", cust.get("memo"));
		// One type 8 message per assignment, keyed by the first customer id, lists both ids and
		// records the old area as its creator.
		MyHashMap m = (MyHashMap) mq("id_msg='" + a + "' and id_msg_type='8'").get(0);
		assertEquals("10010102", m.get("id_area"));
		assertEquals("客户[" + a + "," + b + "]已分配!", m.get("memo"));
		assertEquals("10010101", m.get("id_area_creator"));

		r = WebTestSupport.post("custPopAssign", "cust_id", a, "area_owner", "10010101", "name_area_owner", "客服一组");
		MyHashMap row = CustTest.row(r);
		assertEquals("操作成功!", row.get("msg"));
		assertTrue(row.get("memo").endsWith("从[客服二组]分配给[客服一组]"), row.get("memo"));
		assertEquals(1, mq("id_msg='" + a + "' and id_area='10010101'").size());
		r = WebTestSupport.post("custPopAssign", "cust_id", "99999", "area_owner", "10010101");
		// An unknown customer comes back as an error field in the answered row.
		assertTrue(CustTest.row(r).get("error").contains("客户不存在!"), r.xml);
	}

	@Test
	void messagesByAreaLevelCountsAndRemoval() throws Exception {
		MqAreaService mqs = new MqAreaService();
		// Other tests add to the same areas, so the checks compare counts taken before and after.
		int before1 = mqs.countByType("10010101", "11"), before2 = mqs.countByType("10010102", "11");
		String d = DateHelper.getCurDate(), t = DateHelper.getCurTime();
		// A message for 10010101 stays one row with if_proc 0. Messages for 10010100 and 10010000
		// become two rows each, one per lower area, marked if_proc 1.
		mqs.addMessage("10010101", "L1", "11", d, t, "一级", "", "10010000");
		mqs.addMessage("10010100", "L2", "11", d, t, "二级", "", "10010000");
		mqs.addMessage("10010000", "L3", "11", d, t, "三级", "", "10010000");
		assertEquals(1, mq("id_msg='L1'").size());
		assertEquals("0", ((MyHashMap) mq("id_msg='L1'").get(0)).get("if_proc"));
		ArrayList l2 = mq("id_msg='L2'");
		assertEquals(2, l2.size()); // every level-1 area under the level-2 area
		assertEquals("10010101", ((MyHashMap) l2.get(0)).get("id_area"));
		assertEquals("1", ((MyHashMap) l2.get(0)).get("if_proc"));
		assertEquals(2, mq("id_msg='L3'").size());
		// 10010101 receives all three messages; 10010102 receives only the two that were spread
		// out.
		assertEquals(before1 + 3, mqs.countByType("10010101", "11"));
		assertEquals(before2 + 2, mqs.countByType("10010102", "11"));
		assertTrue(mqs.listCountsByArea("10010101").size() > 0);

		String idMq = ((MyHashMap) mq("id_msg='L1'").get(0)).get("id_mq");
		assertEquals("11", mqs.getMsgType(idMq));
		// removeMq returns the removed row and sets id_valid to 1 instead of deleting it, so the
		// count drops by one.
		assertEquals("一级", mqs.removeMq(idMq, "10010101").get("title"));
		assertEquals("1", ((MyHashMap) mq("id_mq='" + idMq + "'").get(0)).get("id_valid"));
		assertEquals(before1 + 2, mqs.countByType("10010101", "11"));
		// An empty area code classifies as 0.
		assertEquals(0, new MqAreaService().classifyArea(""));
	}

	@Test
	void pagedQueryDeletesThePostedMessagesFirst() throws Exception {
		String d = DateHelper.getCurDate();
		new MqAreaService().addMessage("10010102", "P1", "5", d, "08:00:00", "甲消息", "", "10010101");
		new MqAreaService().addMessage("10010102", "P2", "5", d, "09:00:00", "乙消息", "", "10010101");
		String gone = ((MyHashMap) mq("id_msg='P1'").get(0)).get("id_mq");
		// indexId names P1 for deletion; the title filter matches both messages, yet only P2
		// remains, so the total and the page number are both 1.
		Reply r = WebTestSupport.post("mqQuery", "id_area", "10010102", "id_msg_type", "5", "indexId", gone, "title", "消息");
		assertEquals(0, r.rcode, r.msg);
		ArrayList rows = (ArrayList) r.get("ArrayList");
		assertEquals(1, rows.size());
		assertEquals("P2", ((MyHashMap) rows.get(0)).get("id_msg"));
		assertEquals("1", r.get("_totalcnt_"));
		assertEquals("1", r.get("_pn_"));
		assertEquals(0, mq("id_mq='" + gone + "'").size());
	}
}
