/*
 * Two instance steps share state: prepare saves the stock type, the detail lines and the count of
 * stock in/out rows in fields, and process reads them. Both must therefore run on the same
 * instance, with prepare first. init hands the request's connection to both services. A missing
 * detail list becomes empty, so both steps write nothing, and process still reports zero counts.
 */
package com.valbetro.sale.impl;

import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.ComUtil;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.sql.Connection;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * 库存处理（销售、维修、采购工作流共用）：prepare 按 code_stkinottype 为单据明细（应答中的
 * _orddetailAL_）记出入库，process 再按出入库改库存数量，结果消息放在应答的 stkmsg 中。
 * code_stkinottype：1 销售/维修出库，2 销售/维修退货，3 采购入库，4 采购退货。
 */
public class StockHandler {
	static Logger logger = Logger.getLogger(StockHandler.class.getName());

	DoService doService = new DoService();

	QueryService queryService = new QueryService();

	/**
	 * Detail lines saved by prepare for process. An empty list until prepare runs.
	 */
	ArrayList lines = new ArrayList();

	String stkType = null;

	int inoutRows = 0;

	public StockHandler() {
	}

	/** 使用本次请求的连接 */
	public void init(VRequest request, VResponse response) throws Exception {
		Connection conn = (Connection) request.getData("_connection_");
		if (conn != null) {
			doService.setCon(conn);
			queryService.setCon(conn);
		}
	}

	/** 为单据的每条明细增加一条出入库记录 */
	public void prepare(VRequest request, VResponse response) throws Exception {
		stkType = request.getParameter("code_stkinottype");
		ArrayList details = (ArrayList) response.getData("_orddetailAL_");
		lines = details == null ? new ArrayList() : details;
		inoutRows = 0;
		for (int i = 0; i < lines.size(); i++) {
			MyHashMap line = (MyHashMap) lines.get(i);
			DoRequestLocal inout = new DoRequestLocal("do_stkinout");
			inout.setParameter("action", "Insert");
			inout.setParameter("id_stkinout", "_自动_");
			inout.setParameter("code_stkinottype", stkType);
			inout.setParameter("code_wrk", request.getParameter("code_wrk"));
			// 明细所属的单据：订单、采购单或维修单
			inout.setParameter("id_task", line.get2("id_order") + line.get2("id_puch") + line.get2("id_matn"));
			inout.setParameter("id_goods", line.get2("id_goods"));
			inout.setParameter("quantity", quantity(line));
			inout.setParameter("dt_stkinout", DateHelper.getCurDate());
			inout.setParameter("tm_stkinout", DateHelper.getCurTime());
			inout.setParameter("id_oper", request.getParameter("code_operator"));
			// Each insert gets a fresh DoResponse because the generated id_stkinout is not needed.
			inoutRows += doService.execute(inout, new DoResponse());
		}
	}

	/** 按出入库改库存数量：出库和采购退货减少，退货和采购入库增加 */
	public void process(VRequest request, VResponse response) throws Exception {
		// Types 1 and 4 subtract stock. Any other value, including null, adds.
		boolean out = "1".equals(stkType) || "4".equals(stkType);
		int rows = 0;
		for (int i = 0; i < lines.size(); i++) {
			MyHashMap line = (MyHashMap) lines.get(i);
			String idGoods = line.get2("id_goods");
			double qty = Double.valueOf(quantity(line)).doubleValue();
			QueryRequestLocal stkReq = new QueryRequestLocal("qo_stk_goods");
			stkReq.setParameter("id_goods", idGoods);
			MyHashMap stk = queryService.getOneRowValue(stkReq);
			DoRequestLocal stkDo = new DoRequestLocal("do_stk");
			stkDo.setParameter("id_goods", idGoods);
			// With stock 10 and a type-1 line of 3, the new qty is 7.0. With no stock row, a
			// type-3 line of 5 inserts 5.0.
			stkDo.setParameter("qty", String.valueOf((stk == null ? 0 : stk.getDouble("qty", 0)) + (out ? -qty : qty)));
			stkDo.setParameter("dt_last", DateHelper.getCurDate());
			// If the goods have no stock row yet, one is inserted; otherwise the row keyed by
			// id_goods is updated.
			if (stk == null) {
				stkDo.setParameter("action", "Insert");
			} else {
				stkDo.setParameter("action", "updateByIndexField");
				stkDo.setParameter("indexId", idGoods);
			}
			rows += doService.execute(stkDo, new DoResponse());
		}
		String msg = "," + inoutRows + "条出入库记录被增加," + rows + "条库存记录被修改";
		logger.debug(msg);
		response.setData("stkmsg", msg);
	}

	/**
	 * A missing or non-numeric quantity counts as "0". Such a line still writes a stock in/out row
	 * but leaves the stock unchanged.
	 */
	static String quantity(MyHashMap line) {
		String q = line.get2("quantity");
		return ComUtil.isNumber(q) ? q : "0";
	}
}
