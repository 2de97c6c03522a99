/*
 * Drives the sales features end to end, both by posting to web endpoints and by calling the query
 * and do services directly, then checks reply codes, messages and the database rows left behind.
 * Small helpers do the plumbing: one reads a single query row, insert and update run do-service
 * actions from alternating name/value pairs, meb posts member operations, and flow builds workflow
 * posts where the caller's pairs come before the defaults. Each test builds its own records
 * through addOrder, addPuch or insert and reads back balances, stock and states that earlier calls
 * in the same test wrote. Workflow notices need the mail server started before all tests.
 */
package com.valbetro;

import static com.valbetro.WebTestSupport.rows;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.valbetro.WebTestSupport.Reply;
import com.valbetro.b.sa.sale.web.SP;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.Crypt;
import com.valbetro.v.web.VersionManager;

/** sales jobs: members, orders and their details, purchases, stock, editions */
public class SaleTest {
	@BeforeAll
	static void startMail() {
		TaskWorkflowTest.startMail(); // the workflow notices' mails, which would otherwise hold up the SMS queue
	}

	@AfterAll
	static void stopMail() {
		// Stops the mail server held in TaskWorkflowTest's static field, the one startMail set up
		// for this class.
		TaskWorkflowTest.stopMail();
	}

	/**
	 * Returns the single row getOneRowValue finds for queryId filtered by one parameter; qty
	 * treats a null result as no matching row.
	 */
	static MyHashMap one(String queryId, String name, String value) throws Exception {
		QueryRequestLocal q = new QueryRequestLocal(queryId);
		q.setParameter(name, value);
		return new QueryService().getOneRowValue(q);
	}

	/**
	 * nameValues alternate name then value, so an odd count makes nameValues[i + 1] run past the
	 * end. The generated key is read from the response parameter named after the do definition's
	 * "index" column plus "_generated"; if that column were "id_meb", the key would come from
	 * "id_meb_generated".
	 */
	static String insert(String doId, String... nameValues) throws Exception {
		DoRequestLocal d = new DoRequestLocal(doId);
		d.setParameter("action", "Insert");
		for (int i = 0; i < nameValues.length; i += 2)
			d.setParameter(nameValues[i], nameValues[i + 1]);
		DoResponse res = new DoResponse();
		new DoService().execute(d, res);
		return res.getParameter(SysPara.qc.getSpecificRow(doId, "do", "id").get("index") + "_generated");
	}

	/**
	 * Selects the row through indexId; the response is thrown away, so this helper checks nothing
	 * about the outcome itself.
	 */
	static void update(String doId, String key, String... nameValues) throws Exception {
		DoRequestLocal d = new DoRequestLocal(doId);
		d.setParameter("action", "updateByIndexField");
		d.setParameter("indexId", key);
		for (int i = 0; i < nameValues.length; i += 2)
			d.setParameter(nameValues[i], nameValues[i + 1]);
		new DoService().execute(d, new DoResponse());
	}

	/**
	 * vo_id in nameValues picks the member operation the endpoint runs.
	 */
	static Reply meb(String... nameValues) throws Exception {
		return WebTestSupport.post("mebSale", nameValues);
	}

	/**
	 * rcode -1 marks a refused request; r.msg becomes the assertion message so a failure shows the
	 * server's text, and text only has to appear somewhere in it.
	 */
	static void fails(Reply r, String text) {
		assertEquals(-1, r.rcode, r.msg);
		assertTrue(r.msg.contains(text), r.msg);
	}

	@Test
	void memberRegisterAddDepositExchange() throws Exception {
		Reply r = meb("vo_id", "vo_meb_reg", "action", "Insert", "cust_id", "自动", "contact", "李四", "phone2", "13900001111", "id_meb", "自动",
				"pwd2", "123456", "code_area", "10010101");
		assertEquals(0, r.rcode, r.msg);
		assertEquals("1条会员记录被增加", r.msg);
		MyHashMap m = one("qo_meb", "contact", "李四");
		// The stored password is the plain one run through Crypt.encrypt with Crypt.getKey(), and
		// the next line confirms it is not kept as entered.
		assertEquals(Crypt.encrypt(Crypt.getKey(), "123456"), m.get("passwd"));
		assertNotEquals("123456", m.get("passwd"));
		// id_valid "0" is the active state; setting it to "1" later makes deposits and exchanges
		// refused.
		assertEquals("0", m.get("id_valid"));
		String idMeb = m.get("id_meb");

		// A customer is created first so vo_meb_add has an existing cust_id to attach the member
		// to.
		String cust = insert("do_5006", "cust_id", "自动", "contact", "赵六");
		r = meb("vo_id", "vo_meb_add", "do_id", "do_meb", "id_meb", "自动", "cust_id", cust, "id_valid", "0", "pwd2", "654321");
		assertEquals(0, r.rcode, r.msg);
		assertEquals(Crypt.encrypt(Crypt.getKey(), "654321"), one("qo_meb", "cust_id", cust).get("passwd"));
		// The same customer cannot get a second member, an existing member number is refused, and
		// an unknown customer is refused.
		fails(meb("vo_id", "vo_meb_add", "do_id", "do_meb", "id_meb", "自动", "cust_id", cust), "客户号:" + cust + "已使用!");
		fails(meb("vo_id", "vo_meb_add", "do_id", "do_meb", "id_meb", idMeb, "cust_id", cust), "会员号:" + idMeb + "已存在!");
		fails(meb("vo_id", "vo_meb_add", "do_id", "do_meb", "id_meb", "自动", "cust_id", "99999"), "客户号:99999不存在!");

		// ack carries a list filter "id_meb=<id>#" and pn a page number, so the reply also returns
		// the refreshed member list.
		r = meb("vo_id", "vo_meb_deposit", "id_meb", idMeb, "amt_cur", "100", "ack", "id_meb=" + idMeb + "#", "pn", "1");
		assertEquals(0, r.rcode, r.msg);
		assertEquals("1条会员记录被修改1条会员明细记录被增加", r.msg);
		// The first result set's first row is the member after the deposit: a new member plus 100
		// gives both bal and prepay 100.
		MyHashMap row = (MyHashMap) ((ArrayList) ((ArrayList) r.get("ArrayList")).get(0)).get(0);
		assertEquals(100.0, Double.parseDouble(row.get("bal")));
		assertEquals(100.0, Double.parseDouble(row.get("prepay")));
		assertEquals("1", r.get("_totalcnt_"));
		// no list filter, or a filter entry without a value: the deposit is kept
		assertEquals(0, meb("vo_id", "vo_meb_deposit", "id_meb", idMeb, "amt_cur", "1").rcode);
		assertEquals(0, meb("vo_id", "vo_meb_deposit", "id_meb", idMeb, "amt_cur", "1", "ack", "id_meb=#").rcode);
		// The two extra deposits of 1 raised the balance to 102; resetting it to 100 gives the
		// exchange checks round numbers.
		update("do_meb", idMeb, "bal", "100");

		update("do_meb", idMeb, "scr", "50");
		// With 50 points, exchanging 60 exceeds the balance and a negative count is invalid;
		// exchanging 20 points for 5 leaves 50 - 20 = 30 points and 100 + 5 = 105 balance.
		fails(meb("vo_id", "vo_meb_exchange", "id_meb", idMeb, "scr_cur", "60", "amt_cur", "6", "ack", "#"), "积分兑换超限!");
		fails(meb("vo_id", "vo_meb_exchange", "id_meb", idMeb, "scr_cur", "-1", "amt_cur", "0", "ack", "#"), "积分兑换数值无效!");
		r = meb("vo_id", "vo_meb_exchange", "id_meb", idMeb, "scr_cur", "20", "amt_cur", "5", "ack", "#");
		assertEquals(0, r.rcode, r.msg);
		m = one("qo_meb", "id_meb", idMeb);
		assertEquals(30.0, m.getDouble("scr", 0));
		assertEquals(105.0, m.getDouble("bal", 0));

		// Marks the member as deregistered, so both deposit and exchange are refused next.
		update("do_meb", idMeb, "id_valid", "1");
		fails(meb("vo_id", "vo_meb_deposit", "id_meb", idMeb, "amt_cur", "1", "ack", "#"), "会员已注销!");
		fails(meb("vo_id", "vo_meb_exchange", "id_meb", idMeb, "scr_cur", "1", "amt_cur", "1", "ack", "#"), "会员已注销!");
		fails(meb("vo_id", "vo_meb_deposit", "id_meb", "99999", "amt_cur", "1", "ack", "#"), "会员号:99999不存在!");
		fails(meb("vo_id", "vo_meb_none"), "vo_id is invalid!");
	}

	@Test
	void memberOperatorPasswordAndCustomerUpdate() throws Exception {
		// The empty old password matches the operator's starting password; the new one is read
		// back exactly as "abc".
		Reply r = meb("vo_id", "vo_meb_modifyPWD", "id_oper", "1001", "old_password", "", "new_password", "abc");
		assertEquals(0, r.rcode, r.msg);
		assertEquals("abc", one("qo_oper_passwd", "id_oper", "1001").get("passwd"));
		fails(meb("vo_id", "vo_meb_modifyPWD", "id_oper", "1001", "old_password", "x", "new_password", "y"), "原口令不正确!");
		// Sets the password back to empty, the state the first call started from.
		assertEquals(0, meb("vo_id", "vo_meb_modifyPWD", "id_oper", "1001", "old_password", "abc", "new_password", "").rcode);

		String cust = insert("do_5006", "cust_id", "自动", "contact", "孙七");
		// vo_meb_update writes id_valid onto the customer record, which query "5001" reads back.
		r = meb("vo_id", "vo_meb_update", "cust_id", cust, "id_valid", "1", "memo", "停用");
		assertEquals(0, r.rcode, r.msg);
		assertEquals("1", one("5001", "cust_id", cust).get("id_valid"));
	}

	/**
	 * Posts an order that also creates a new customer, with reqcnt 2 detail lines indexed _0 and
	 * _1 totalling 1200 + 600 = 1800. Returns the generated order id.
	 */
	static String addOrder() throws Exception {
		Reply r = WebTestSupport.post("orderAdd", "id_order", "自动", "cust_id", "自动", "contact_transport", "王五",
				"phone_transport", "13700001111", "unit", "王五商行", "addr_transport", "南京路1号", "code_area", "10010101",
				"ord_date", "2024-05-01", "reqcnt", "2", "id_goods_0", "1", "quantity_0", "1", "amt_total_0", "1200",
				"id_goods_1", "2", "quantity_1", "2", "amt_total_1", "600");
		assertEquals(0, r.rcode, r.msg);
		assertEquals("1条客户信息被增加1条订单被增加2条订单明细记录被增加,2条订单被修改", r.get("ordmsg"));
		return (String) r.get("id_order_generated");
	}

	@Test
	void orderAddCostLoadAndDetails() throws Exception {
		String id = addOrder();
		MyHashMap o = one("qo_order", "id_order", id);
		// Before any payment both the amount needed and the amount owed are the 1800 from
		// addOrder's two lines.
		assertEquals(1800.0, o.getDouble("amt_need", 0));
		assertEquals(1800.0, o.getDouble("amt_owe", 0));
		// The transport phone is copied into the new customer's phone2.
		assertEquals("13700001111", one("5001", "cust_id", o.get("cust_id")).get("phone2"));

		assertEquals(0, WebTestSupport.post("orderCostAdd", "id_order", id, "cost_amt_cur", "100", "code_cost_type", "1").rcode);
		// an unknown order: the cost row goes back with the refused request
		assertEquals(-1, WebTestSupport.post("orderCostAdd", "id_order", "999999", "cost_amt_cur", "1").rcode);
		assertEquals(0, rows("select * from ord_cost where id_order='999999'").size());
		o = one("qo_order", "id_order", id);
		// The cost of 100 shows as d1 100 and amt_cost -100.
		assertEquals(100.0, o.getDouble("d1", 0));
		assertEquals(-100.0, o.getDouble("amt_cost", 0));

		assertEquals(0, WebTestSupport.post("orderLoad", "id_order", id).rcode);

		// One more line of 300 raises the amount owed to 1800 + 300 = 2100.
		Reply r = WebTestSupport.post("orderDetailAdd", "id_order", id, "reqcnt", "1", "id_goods_0", "2", "quantity_0", "1",
				"amt_total_0", "300");
		assertEquals(0, r.rcode, r.msg);
		assertEquals("1条订单明细记录被增加,1条订单被修改", r.msg);
		assertEquals(2100.0, one("qo_order", "id_order", id).getDouble("amt_owe", 0));
		QueryRequestLocal q = new QueryRequestLocal("qo_ord_detail");
		q.setParameter("id_order", id);
		// The first result set holds the detail rows; index 2 is taken as the line just added, and
		// the s9_36 check below reads that same position.
		ArrayList details = (ArrayList) new QueryService().getMultipleRows(q).get(0);
		assertEquals(3, details.size());
		String last = ((MyHashMap) details.get(2)).get("id_order_detail");

		assertEquals(0, WebTestSupport.post("orderDetailUpdate", "id_order_detail", last, "s9_36", "已发货").rcode);
		assertEquals("已发货", ((MyHashMap) ((ArrayList) new QueryService().getMultipleRows(q).get(0)).get(2)).get("s9_36"));

		r = WebTestSupport.post("orderDetailDel", "id_order", id, "indexId", last);
		assertEquals(0, r.rcode, r.msg);
		assertEquals("1条订单明细记录被删除,1条订单被修改", r.msg);
		// Deleting the added line brings the amount needed back to 1800.
		assertEquals(1800.0, one("qo_order", "id_order", id).getDouble("amt_need", 0));
	}

	@Test
	void orderPayAndMemberBalance() throws Exception {
		String id = addOrder();
		// Paying 500 with pay type 2 against 1800 owed leaves amt_real 500 and amt_owe 1800 - 500
		// = 1300.
		Reply r = WebTestSupport.post("orderPay", "id_order", id, "pay_amt_cur", "500", "amt_owe", "1800", "code_pay_type", "2");
		assertEquals(0, r.rcode, r.msg);
		assertEquals("1条订单结算记录被增加,1条订单被修改", r.get("ordmsg"));
		assertEquals("500.0", ((MyHashMap) ((ArrayList) ((ArrayList) r.get("ArrayList")).get(0)).get(0)).get("amt_cur"));
		MyHashMap o = one("qo_order", "id_order", id);
		assertEquals(500.0, o.getDouble("amt_real", 0));
		assertEquals(1300.0, o.getDouble("amt_owe", 0));
		// 2000 is more than the 1300 still owed, so the payment is refused.
		fails(WebTestSupport.post("orderPay", "id_order", id, "pay_amt_cur", "2000", "amt_owe", "1300", "code_pay_type", "2"),
				"结算金额大于应收金额，不能结算!");

		String cust = o.get("cust_id");
		// Pay type 7 draws on the customer's member balance of 100: 200 is refused, 60 is
		// accepted, leaving 40 and raising amt_real to 500 + 60 = 560.
		String idMeb = insert("do_meb", "id_meb", "自动", "cust_id", cust, "id_valid", "0", "bal", "100");
		fails(WebTestSupport.post("orderPay", "id_order", id, "cust_id", cust, "pay_amt_cur", "200", "code_pay_type", "7"), "余额不足!");
		assertEquals(0, WebTestSupport.post("orderPay", "id_order", id, "cust_id", cust, "pay_amt_cur", "60", "code_pay_type", "7").rcode);
		assertEquals(40.0, one("qo_meb", "id_meb", idMeb).getDouble("bal", 0));
		assertEquals(560.0, one("qo_order", "id_order", id).getDouble("amt_real", 0));
	}

	static Reply flow(String biz, String wrk, String id, String action, String role, String... more) throws Exception {
		// Any wrk other than "order" uses id_puch as the record key.
		String key = wrk.equals("order") ? "id_order" : "id_puch";
		// Every post also carries do_id do_puch with updateByIndexField on the same id, whichever
		// endpoint biz names.
		String[] base = { "code_wrk", wrk, "code_wrk_action", action, "code_role", role, "code_operator", "1001", key, id,
				"code_area", "10010101", "date_deadline", "2030-01-31", "do_id", "do_puch", "action", "updateByIndexField",
				"indexId", id };
		String[] all = new String[base.length + more.length]; // the first value of a name wins
		System.arraycopy(more, 0, all, 0, more.length);
		System.arraycopy(base, 0, all, more.length, base.length);
		return WebTestSupport.post(biz, all);
	}

	static void ok(Reply r) {
		assertEquals(0, r.rcode, r.msg);
	}

	@Test
	void orderWorkflowPaysOnDoneAndSkipsStockWithoutLicence() throws Exception {
		String id = addOrder();
		// Create by role 2 sets state 1 and records the posting area as the creator area.
		ok(flow("OrderTW", "order", id, "create", "2"));
		MyHashMap o = one("qo_order", "id_order", id);
		assertEquals("1", o.get("id_wrk_state"));
		assertEquals("10010101", o.get("code_area_creator"));
		assertEquals("订单" + id + " 新建!", ((MyHashMap) rows("select * from mq where id_msg_type='7' and id_msg='" + id + "'").get(0)).get("title"));
		// Assigning needs role 1, closing needs a later state than 1, and done needs a pay type.
		fails(flow("OrderTW", "order", id, "assign", "2", "code_area_owner", "10010102"), "执行权限不足");
		fails(flow("OrderTW", "order", id, "close", "1"), "任务状态不匹配");
		ok(flow("OrderTW", "order", id, "assign", "1", "code_area_owner", "10010102"));
		fails(flow("OrderTW", "order", id, "done", "2"), "支付方式不存在");

		String cust = o.get("cust_id");
		// The member balance of 2000 pays the 1800 owed on done, leaving 2000 - 1800 = 200 and
		// nothing owed.
		String idMeb = insert("do_meb", "id_meb", "自动", "cust_id", cust, "id_valid", "0", "bal", "2000");
		Reply r = flow("OrderTW", "order", id, "done", "2", "code_pay_type", "7", "cust_id", cust);
		ok(r);
		assertTrue(r.msg.contains("1条订单结算记录被增加,1条订单被修改"), r.msg);
		// No stock text in the reply and no stk_inout rows: completing an order moves no stock
		// here.
		assertFalse(r.msg.contains("库存"), r.msg);
		o = one("qo_order", "id_order", id);
		assertEquals("3", o.get("id_wrk_state"));
		assertEquals(0.0, o.getDouble("amt_owe", -1));
		assertEquals(200.0, one("qo_meb", "id_meb", idMeb).getDouble("bal", 0));
		assertEquals(0, rows("select * from stk_inout where id_task='" + id + "'").size());
		ok(flow("OrderTW", "order", id, "close", "1"));
		assertEquals("5", one("qo_order", "id_order", id).get("id_wrk_state"));
		// Four log rows for create, assign, done and close; the refused calls logged nothing.
		assertEquals(4, rows("select * from task_detail where id_wrk='order' and id_task='" + id + "'").size());

		// create with immediate assign records the creator as plain create does
		String id2 = addOrder();
		// With ifAssign, create by role 1 goes straight to state 2.
		ok(flow("OrderTW", "order", id2, "create", "1", "ifAssign", "true", "code_area_owner", "10010102"));
		o = one("qo_order", "id_order", id2);
		assertEquals("2", o.get("id_wrk_state"));
		assertEquals("10010101", o.get("code_area_creator"));
	}

	/**
	 * Posts a purchase of 5 of goods 1 and 3 of goods 2, no amounts, and returns the generated id.
	 */
	static String addPuch() throws Exception {
		return (String) WebTestSupport.post("puchAdd", "vo_id", "vo_puch_add", "id_puch", "自动", "reqcnt", "2", "id_goods_0", "1",
				"quantity_0", "5", "id_goods_1", "2", "quantity_1", "3").get("id_puch_generated");
	}

	static double qty(String idGoods) throws Exception {
		MyHashMap s = one("qo_stk_goods", "id_goods", idGoods);
		// Goods with no stock row count as 0.
		return s == null ? 0 : s.getDouble("qty", 0);
	}

	@Test
	void purchaseWorkflowMovesStockWhenHasStk() throws Exception {
		String id = addPuch();
		// Current stock is read first, because other tests may already have moved these goods.
		double q1 = qty("1"), q2 = qty("2");
		ok(flow("PuchTW", "puch", id, "create", "2", "smsMemo", "采购create", "mailTitle", "采购create"));
		assertTrue(TaskWorkflowTest.smsSent("13900000101", "采购create"));
		assertTrue(TaskWorkflowTest.mailTo("kf1@example.com", "采购create") != null);
		ok(flow("PuchTW", "puch", id, "assign", "1", "code_area_owner", "10010102"));
		Reply r = flow("PuchTW", "puch", id, "done", "2");
		ok(r);
		// Done adds one in/out row and one stock update per line, raising stock by 5 and 3.
		assertTrue(r.msg.endsWith(",2条出入库记录被增加,2条库存记录被修改"), r.msg);
		assertEquals(q1 + 5, qty("1"));
		assertEquals(q2 + 3, qty("2"));
		assertEquals("3", one("qo_puch", "id_puch", id).get("id_wrk_state"));
		// Return moves the same quantities back, leaving four stk_inout rows for this purchase.
		ok(flow("PuchTW", "puch", id, "return", "2"));
		assertEquals(q1, qty("1"));
		assertEquals(q2, qty("2"));
		assertEquals(4, rows("select * from stk_inout where id_task='" + id + "'").size());
		String id3 = addPuch();
		ok(flow("PuchTW", "puch", id3, "create", "1", "ifAssign", "true", "code_area_owner", "10010102"));
		assertEquals("10010101", one("qo_puch", "id_puch", id3).get("code_area_creator"));

		// sa_config.xml is rewritten with hasStk false for the second purchase; the finally block
		// writes the original text back and constructs SP again even if an assertion fails.
		Path sa = WebTestSupport.webRoot.resolve("sa_config.xml");
		String conf = Files.readString(sa);
		String id2 = addPuch();
		try {
			Files.writeString(sa, conf.replace("\"hasStk\" value=\"true\"", "\"hasStk\" value=\"false\""));
			ok(flow("PuchTW", "puch", id2, "create", "2"));
			ok(flow("PuchTW", "puch", id2, "assign", "1", "code_area_owner", "10010102"));
			r = flow("PuchTW", "puch", id2, "done", "2");
			ok(r);
			assertFalse(r.msg.contains("库存"), r.msg);
			// With hasStk false, done leaves stock for goods 1 at its starting value.
			assertEquals(q1, qty("1"));
		} finally {
			Files.writeString(sa, conf);
			new SP();
		}
	}

	@Test
	void purchaseAdd() throws Exception {
		Reply r = WebTestSupport.post("puchAdd", "vo_id", "vo_puch_add", "id_puch", "自动", "supplier", "华东供应",
				"puch_date", "2024-05-02", "reqcnt", "1", "id_goods_0", "2", "quantity_0", "5", "amt_total_0", "1500");
		assertEquals(0, r.rcode, r.msg);
		assertEquals("1条采购单被增加1条采购明细记录被增加", r.msg);
		String id = (String) r.get("id_puch_generated");
		// The quantity comes back as the text "5.0".
		assertEquals("5.0", one("qo_puch_detail", "id_puch", id).get("quantity"));
		// A post without vo_id is refused.
		fails(WebTestSupport.post("puchAdd", "id_puch", "自动"), "vo_id is null!");
	}

	@Test
	void editionsStayOffWithoutLicence() throws Exception {
		WebTestSupport.start();
		// isE and ae are set to true, yet every listed feature still reads false, so these system
		// parameters alone do not turn the editions on.
		SysPara.setValue("isE", "true");
		SysPara.setValue("ae", "true");
		String[] features = { "ae", "ar", "as", "E", "D" };
		for (int i = 0; i < features.length; i++)
			assertFalse(VersionManager.val(features[i]), features[i]);
		assertFalse(VersionManager.isE() || VersionManager.isas() || VersionManager.isD() || VersionManager.isLOffice()
				|| VersionManager.isLBox());
		// The goods query still returns the matching row, but its qty column is null.
		Reply r = WebTestSupport.post("goodsQuery", "name_goods", "打印");
		assertEquals(0, r.rcode, r.msg);
		ArrayList rows = (ArrayList) ((ArrayList) r.get("ArrayList")).get(0);
		assertEquals(1, rows.size());
		assertEquals("P001", ((MyHashMap) rows.get(0)).get("code_goods"));
		assertNull(((MyHashMap) rows.get(0)).get("qty"));
	}
}
