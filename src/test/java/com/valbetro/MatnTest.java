package com.valbetro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import com.valbetro.WebTestSupport.Reply;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;

/** maintenance orders: MatnDispatcher, MatnDetailAdd/MatnDetailDelete, MatnTaskHandler */
public class MatnTest {

	static MyHashMap row(String queryId, String name, String value) throws Exception {
		QueryRequestLocal q = new QueryRequestLocal(queryId);
		q.setParameter(name, value);
		return new QueryService().getOneRowValue(q);
	}

	/** a new order for a new customer with two detail rows (3x10 + 5), 5 already paid */
	static String addMatn() throws Exception {
		Reply r = WebTestSupport.post("MatnDispatcher", "vo_id", "vo_matn", "cust_id", "自动", "contact", "赵六",
				"phone", "13912345678", "addr", "南京路1号", "unit", "某公司", "code_area", "10010101",
				"date_matn", "2024-05-06", "id_proj", "1", "memo", "打印机不进纸", "amt_real", "5", "reqcnt", "2",
				"code_goods_0", "G1", "name_goods_0", "搓纸轮", "quantity_0", "3", "price_0", "10", "amt_total_0", "30",
				"code_goods_1", "S1", "name_goods_1", "上门费", "quantity_1", "1", "price_1", "5", "amt_total_1", "5");
		assertEquals(0, r.rcode, r.msg);
		assertEquals("1条客户信息被增加1条维修单被增加2条维修单明细记录被增加,1条维修单被修改", r.get("ordmsg"));
		return (String) r.get("id_matn_generated");
	}

	@Test
	void dispatcherJobs() throws Exception {
		Reply r = WebTestSupport.post("MatnDispatcher", "vo_id", "vo_project");
		assertEquals(0, r.rcode, r.msg);
		ArrayList rows = (ArrayList) ((ArrayList) r.get("ArrayList")).get(0);
		assertEquals(2, rows.size());
		assertEquals("办公设备维护", ((MyHashMap) rows.get(0)).get("name_proj"));

		String id = addMatn();
		MyHashMap matn = row("qo_matn", "id_matn", id);
		assertEquals(35.0, Double.parseDouble(matn.get("amt_need")));
		assertEquals(30.0, Double.parseDouble(matn.get("amt_owe")));
		MyHashMap cust = row("5001", "cust_id", matn.get("cust_id"));
		assertEquals("赵六", cust.get("contact"));
		assertEquals("13912345678", cust.get("phone2"));
		assertEquals(id, row("qo_matn_detail", "id_matn", id).get("id_matn"));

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
		String ids = "";
		for (Object d : details)
			if (!((MyHashMap) d).get("code_goods").equals("G2"))
				ids += ((MyHashMap) d).get("id_matn_detail") + ",";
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
		assertEquals(null, row("qo_matn_detail", "id_matn", "999999"));
	}
}
