/*
 * Covers duplicate search with rmdCheck, reminder add and cycle with rmdAdd and rmdCycle, owner
 * choice, the scheduled sender RemindScheduler, the notepad with padAdd and padDel, and
 * PadAction.phoneLink. Reminders are created by posting rmdAdd, whose reply carries
 * id_rmd_generated for the later steps. Results are read back from table rmd through qo_fastsql
 * and from the message queue through qo_mq.
 */
package com.valbetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.valbetro.WebTestSupport.Reply;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.reminder.impl.PadAction;
import com.valbetro.reminder.impl.RemindScheduler;

/** duplicate search, reminders and notepad (part 002) */
public class RemindTest {

	static ArrayList rows(Reply r) {
		// Unwraps the first result set of the reply without checking rcode.
		return (ArrayList) ((ArrayList) r.get("ArrayList")).get(0);
	}

	static MyHashMap rmd(String id) throws Exception {
		QueryRequestLocal q = new QueryRequestLocal("qo_fastsql");
		// The id goes unquoted into the where clause, so it must be numeric.
		q.setParameter("_statement_", "select * from rmd where id_rmd=" + id);
		return new QueryService().getOneRowValue(q);
	}

	@Test
	void duplicateSearchJoinsTheQueryFields() throws Exception {
		Reply c = WebTestSupport.post("custPopAdd", "cust_id", "自动", "contact", "王五", "unit", "金陵精密机床厂", "phone1", "02566778899");
		String id = ((MyHashMap) rows(c).get(0)).get("cust_id");
		// check has the form query#field#text. The phone part 667788 finds the new customer, and
		// the tel field joins id, contact, unit and phone with #.
		Reply r = WebTestSupport.post("rmdCheck", "vo_id", "v_remind", "check", "qo_rmdperson#tel#667788");
		assertEquals(0, r.rcode, r.msg);
		ArrayList all = (ArrayList) r.get("ArrayList");
		assertEquals(1, all.size());
		assertEquals(id + "#王五#金陵精密机床厂#02566778899", ((MyHashMap) ((ArrayList) all.get(0)).get(0)).get("tel"));
		// A unit written as two words separated by a space still matches.
		r = WebTestSupport.post("rmdCheck", "vo_id", "v_remind", "check", "qo_rmdperson#unit#金陵 精密");
		assertEquals(1, ((ArrayList) r.get("ArrayList")).size());
		// short unit, a common word, fewer than three parts: empty
		for (String check : new String[] { "qo_rmdperson#unit#金陵", "qo_rmdperson#unit#金陵精密机床公司", "qo_rmdperson#tel" }) {
			r = WebTestSupport.post("rmdCheck", "vo_id", "v_remind", "check", check);
			assertEquals(0, r.rcode, r.msg);
			assertEquals(0, ((ArrayList) r.get("ArrayList")).size(), check);
		}
		r = WebTestSupport.post("rmdCheck", "vo_id", "v_nothing");
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("vo_id is invalid!"), r.msg);
	}

	@Test
	void addReminderAndSetItsCycle() throws Exception {
		Reply r = WebTestSupport.post("rmdAdd", "title", "回访", "titleText", "回访客户", "code_area_creator", "10010101",
				"id_cyc_type", "1", "cyc_value", "1,3");
		assertEquals(0, r.rcode, r.msg);
		assertEquals("1条提醒记录被增加", r.get("rmdmsg"));
		assertEquals("回访客户", r.get("titleText_generated"));
		String id = (String) r.get("id_rmd_generated");
		// Without ifAssign the owner is the creator area.
		assertEquals("10010101", rmd(id).get("code_area_owner"));
		// rmdCycle sets id_cyc on the reminder named by id_rmd_generated; an unknown id updates no
		// row and fails.
		r = WebTestSupport.post("rmdCycle", "id_rmd_generated", id, "id_cyc", id);
		assertEquals(0, r.rcode, r.msg);
		assertEquals(id, rmd(id).get("id_cyc"));
		r = WebTestSupport.post("rmdCycle", "id_rmd_generated", "99999", "id_cyc", "1");
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("No rows are updated!"), r.msg);
	}

	@Test
	void assignedReminderTakesTheFirstNamedOwner() throws Exception {
		// Each row holds the owner, area2 owner, area3 owner and the expected result; % means none
		// given. The first non-% value, taken in that order, wins. Example: { %, 10010100,
		// 10010000 } gives 10010100.
		String[][] owners = { { "%", "10010100", "10010000", "10010100" }, { "%", "%", "10010000", "10010000" },
				{ "10010102", "10010100", "%", "10010102" } };
		for (String[] o : owners) {
			Reply r = WebTestSupport.post("rmdAdd", "ifAssign", "true", "code_area_creator", "10010101", "code_area_owner", o[0],
					"code_area2_owner", o[1], "code_area3_owner", o[2]);
			assertEquals(0, r.rcode, r.msg);
			assertEquals(o[3], rmd((String) r.get("id_rmd_generated")).get("code_area_owner"));
		}
		// With ifAssign and all three owners set to %, the add is refused.
		Reply r = WebTestSupport.post("rmdAdd", "ifAssign", "true", "code_area_owner", "%", "code_area2_owner", "%",
				"code_area3_owner", "%");
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("请指定所有者"), r.msg);
	}

	@Test
	void scheduledRemindersPostToTheOwnerOnce() throws Exception {
		String d = DateHelper.getCurDate();
		// a monthly reminder looks at the day that now + interval falls on: day 1 of the next month
		String day1 = String.valueOf(java.time.Duration.between(java.time.LocalDateTime.now(),
				java.time.LocalDate.now().plusMonths(1).withDayOfMonth(1).atTime(12, 0)).getSeconds());
		// Type 0 with no value sends. Type 1 sends with all of 1 to 7 and never with an empty
		// value. Type 4 sends when starting in 2000 but not in 2099. Type 3 does not send, its
		// to_date being 2000-01-01. Type 2 sends with 1,11,21, which includes day 1, but not with
		// 10,21.
		String[][] cases = { // cycle type, cycle value, start date, interval, sent
				{ "0", "", d, "0", "1" }, { "1", "1,2,3,4,5,6,7", d, "0", "1" }, { "1", "", d, "0", "" },
				{ "4", "", "2099-01-01", "60", "" }, { "4", "", "2000-01-01", "60", "1" }, { "3", "0101", d, "0", "" },
				{ "2", "10,21", d, day1, "" }, { "2", "1,11,21", d, day1, "1" } };
		String[] ids = new String[cases.length];
		for (int i = 0; i < cases.length; i++)
			ids[i] = (String) WebTestSupport.post("rmdAdd", "title", "到期", "code_area_creator", "10010102", "id_cyc_type",
					cases[i][0], "cyc_value", cases[i][1], "start_date", cases[i][2], "start_time", "00:00:00", "interval_sec",
					cases[i][3], "from_date", d, "to_date", cases[i][0].equals("3") ? "2000-01-01" : "2099-01-01").get("id_rmd_generated");
		// Running check twice must still give exactly one queue message per sent reminder, so a
		// reminder already sent is not posted again.
		RemindScheduler.check();
		RemindScheduler.check();
		for (int i = 0; i < cases.length; i++) {
			MyHashMap r = rmd(ids[i]);
			assertEquals(cases[i][4], r.get("if_sent"), "case " + i);
			QueryRequestLocal q = new QueryRequestLocal("qo_mq");
			q.setParameter("id_msg_type", "2");
			q.setParameter("id_area", "10010102");
			int n = 0;
			for (Object o : (ArrayList) new QueryService().getMultipleRows(q).get(0))
				n += ((MyHashMap) o).get("id_msg").equals(ids[i]) ? 1 : 0;
			assertEquals(cases[i][4].equals("1") ? 1 : 0, n, "case " + i);
			// A sent reminder has last_date set to today.
			if (n > 0)
				assertEquals(d, r.get("last_date"));
		}
	}

	@Test
	void notepadAddAndDeleteAnswerTheLatestTen() throws Exception {
		Reply r = null;
		// Each add answers the latest ten notes, newest first, so after twelve adds the first row
		// holds the last note.
		for (int i = 0; i < 12; i++) {
			r = WebTestSupport.post("padAdd", "id_area", "10010102", "msg", "记事" + i);
			assertEquals(0, r.rcode, r.msg);
		}
		ArrayList notes = rows(r);
		assertEquals(10, notes.size());
		MyHashMap latest = (MyHashMap) notes.get(0);
		assertEquals("记事11", latest.get("msg"));
		r = WebTestSupport.post("padDel", "id_area", "10010102", "id_pad", latest.get("id_pad"));
		assertEquals(0, r.rcode, r.msg);
		assertEquals("记事10", ((MyHashMap) rows(r).get(0)).get("msg"));
		// An id_area that is not an area code answers an empty list.
		r = WebTestSupport.post("padDel", "id_area", "1 or 1=1", "id_pad", "0");
		assertEquals(0, r.rcode, r.msg);
		assertEquals(0, ((ArrayList) r.get("ArrayList")).size());
	}

	@Test
	void phoneLinkTurnsNumbersIntoCallLinks() throws Exception {
		// A bare number becomes a link calling ca with the number and area code, and the number
		// itself as the link text.
		assertEquals("<a href=\"javascript:ca('02588886666','10010101')\")\" title=\"点击呼叫\">02588886666</a>",
				PadAction.phoneLink("02588886666", "10010101"));
		String s = PadAction.phoneLink("请回电 13912345678", "10010101");
		// Text before a number stays as plain text; long text without a number is cut and ends
		// with …….
		assertTrue(s.startsWith("请回电 <a href=\"javascript:ca('13912345678','10010101')"), s);
		assertTrue(PadAction.phoneLink("这是一段很长很长很长的没有号码的文字内容超过了二十五个字", "1").endsWith("……</a>"));
		// the message's own text stays text, in the page and in the title
		s = PadAction.phoneLink("单价<5元,\"加急\" 13912345678 这是一段很长很长的没有号码的文字", "1");
		// < and " in the message become &lt; and &quot; both in the page text and in the title,
		// which holds the full text while the link shows only the cut start.
		assertTrue(s.startsWith("单价&lt;5元,&quot;加急&quot; <a"), s);
		assertTrue(s.endsWith("<a href=\"#\" title=\"单价&lt;5元,&quot;加急&quot; 13912345678 这是一段很长很长的没有号码的文字\">这是一段很……</a>"), s);
	}
}
