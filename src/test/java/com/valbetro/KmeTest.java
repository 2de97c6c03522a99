/*
 * Drives the KmeW servlet through WebTestSupport.post. It checks that an add answers a generated
 * id and that repeated view updates count the views and stamp today's date. It also checks that a
 * missing or unknown vo_id, or a record that does not exist, comes back with rcode -1 and a
 * message naming the cause.
 */
package com.valbetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.valbetro.WebTestSupport.Reply;
import com.valbetro.qo.util.MyHashMap;

/** knowledge base jobs through KmeW */
public class KmeTest {

	@Test
	void addEntryGeneratesId() throws Exception {
		// "自动" as kme_id asks for a generated id, which the reply carries as kme_id_generated.
		Reply r = WebTestSupport.post("KmeW", "vo_id", "vo_kme_add", "kme_id", "自动", "title", "打印机卡纸", "content", "关机后取出");
		assertEquals(0, r.rcode, r.msg);
		assertEquals("1条知识库信息被增加", r.msg);
		String id = (String) r.get("kme_id_generated");
		assertTrue(Integer.parseInt(id) > 0);
		// A second add with the marker wrapped in underscores still gets a generated id, exactly
		// one above the first.
		Reply r2 = WebTestSupport.post("KmeW", "vo_id", "vo_kme_add", "kme_id", "_自动_", "title", "b");
		assertEquals(Integer.parseInt(id) + 1, Integer.parseInt((String) r2.get("kme_id_generated")));
	}

	@Test
	void viewCountsAndAnswersRows() throws Exception {
		String id = (String) WebTestSupport.post("KmeW", "vo_id", "vo_kme_add", "kme_id", "自动", "title", "t").get("kme_id_generated");
		// Two uptm posts on a fresh entry leave br_tms at 2, and the second reply lists the row
		// with tm_last starting with today's date.
		WebTestSupport.post("KmeW", "vo_id", "vo_kme_uptm", "kme_id", id);
		Reply r = WebTestSupport.post("KmeW", "vo_id", "vo_kme_uptm", "kme_id", id);
		assertEquals(0, r.rcode, r.msg);
		assertEquals("1条知识库信息被修改", r.msg);
		MyHashMap row = (MyHashMap) ((ArrayList) r.get("_kmeAL_")).get(0);
		assertEquals("2", row.get("br_tms"));
		assertTrue(row.get("tm_last").startsWith(com.valbetro.qo.util.DateHelper.getCurDate()));
	}

	@Test
	void errors() throws Exception {
		Reply r = WebTestSupport.post("KmeW", "title", "x");
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("vo_id is null!"), r.msg);
		r = WebTestSupport.post("KmeW", "vo_id", "vo_kme_nothing");
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("vo_id is invalid!"), r.msg);
		r = WebTestSupport.post("KmeW", "vo_id", "vo_kme_uptm", "kme_id", "999999");
		assertEquals(-1, r.rcode);
		assertTrue(r.msg.contains("记录999999不存在"), r.msg);
	}
}
