/*
 * Moves a knowledge record through workflow actions. execute reads the workflow id, the action,
 * the role and the record id, checks the role through WorkflowManager and loads the current
 * record. It then calls one action method, chosen by the action and the ifAssign flag. Each action
 * method updates the kme row by kme_id through DoService, setting the next state WorkflowManager
 * gives for the action. logTaskDetail then inserts a task-detail row, reloads the record and sends
 * a notice. All per-request values sit in instance fields, so one instance should handle one
 * request at a time.
 */
package com.valbetro.b.sa.knowledge.impl;

import com.valbetro.b.sa.sale.web.SP;
import com.valbetro.task.WorkflowManager;
import com.valbetro.qo.dbo.DoRequestHttp;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VDBOperWeb;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class KnowledgeWorkflow implements VBizExecuterI {
	static Logger logger = Logger.getLogger(com.valbetro.b.sa.knowledge.impl.KnowledgeWorkflow.class.getName());
	DoService updateService = new DoService();
	QueryService queryService = new QueryService();
	/**
	 * Holds the record as loaded before the action; logTaskDetail reads its id_kmestate as the
	 * prior state and then replaces it with the reloaded record.
	 */
	MyHashMap kmeRecord = null;
	MyHashMap custRow = null;

	WorkflowManager taskHelper = null;
	String wrkId = null;
	String wrkAction = null;
	/**
	 * Set true only when a create request carries ifAssign=true; nothing in this class sets it
	 * back to false.
	 */
	boolean assignFlag = false;

	String kmeId = null;
	String operatorId = null;
	String areaCode = null;

	boolean tryFlag = false;
	boolean longFlag = false;
	MyHashMap detailRow = null;

	public int execute(VRequest request, VResponse res) throws Exception {
		String returnMessage = " ";
		try {
			Connection con = (Connection) request.getData("_connection_");
			if (con != null)
				updateService.setCon(con);
			if (con != null)
				queryService.setCon(con);
			new SP();

			operatorId = request.req.getParameter("code_operator");
			areaCode = request.getParameter("code_area");

			// get Parameters
			wrkId = request.req.getParameter("code_wrk");
			// The action decides which role is checked, which method runs and, in updateKme and
			// logTaskDetail, which next state is looked up.
			wrkAction = request.req.getParameter("code_wrk_action");
			String roleCode = request.req.getParameter("code_role");
			// Overwrites the code_operator value read above; id_oper is the operator the action
			// methods and the detail row record.
			operatorId = request.req.getParameter("id_oper");
			kmeId = request.req.getParameter("kme_id");
			// A new WorkflowManager is built per request around the workflow id; every role check
			// and state lookup goes through it.
			taskHelper = new WorkflowManager(wrkId, request, res);

			// The role check runs before any record is read or written.
			taskHelper.checkRoleByCode(wrkAction, roleCode);

			// 新增立即分配标志
			String ifAssign = request.req.getParameter("ifAssign");
			// Immediate assignment applies only when ifAssign is true (in any case) and the action
			// is create; the assign permission is then checked too.
			if (ifAssign != null && ifAssign.equalsIgnoreCase("true") && (wrkAction != null && wrkAction.equalsIgnoreCase("create"))) {
				assignFlag = true;
				taskHelper.checkRoleByCode("assign", roleCode);
				String codeAreaOwner = request.req.getParameter("code_area_owner");
				// An owner must be named: null, % or 10010101 (the owner value a plain create
				// writes) are all rejected.
				if (codeAreaOwner == null || ((codeAreaOwner != null) && (codeAreaOwner.equals("10010101") || codeAreaOwner.equals("%")))) {
					throw new Exception("请指定所有者（被分配任务的职员)");
				}
			}

			// A separate assign action needs the same assign permission and the same owner rule.
			if (wrkAction != null && wrkAction.equalsIgnoreCase("assign")) {
				taskHelper.checkRoleByCode("assign", roleCode); // 检查是否具有分配权限
				String codeAreaOwner = request.req.getParameter("code_area_owner");
				if (codeAreaOwner == null || ((codeAreaOwner != null) && (codeAreaOwner.equals("10010101") || codeAreaOwner.equals("%")))) {
					throw new Exception("请指定所有者（被分配任务的职员)");
				}
			}

			// 取出所关联的记录
			kmeRecord = loadKme(kmeId);

			// 执行工作
			if (!assignFlag && wrkAction.equalsIgnoreCase("create"))
				returnMessage = createKme(request, res); // 普通创建
			else if (assignFlag && wrkAction.equalsIgnoreCase("create"))
				returnMessage = createAndAssignKme(request, res); // 创建+分配
			else if (wrkAction.equalsIgnoreCase("assign"))
				returnMessage = assignKme(request, res);
			else if (wrkAction.equalsIgnoreCase("done"))
				returnMessage = doneKme(request, res);
			else if (wrkAction.equalsIgnoreCase("return"))
				returnMessage = returnKme(request, res);
			else if (wrkAction.equalsIgnoreCase("close"))
				returnMessage = closeKme(request, res);
			else
				returnMessage = updateKme(request, res);
		}
		catch (Exception e) {
			// Validation messages and every other exception are reported the same way, as -1 with
			// the exception's toString.
			res.setRCode(-1);
			res.setmsg(e.toString());
			return -1;
		}
		res.setRCode(0);
		res.setmsg(returnMessage);
		return 0;
	}

	/**
	 * A plain create updates the existing kme row by kme_id (updateByIndexField), not inserting
	 * one. It records the submitting area as creator and sets owner and assignor to 10010101, the
	 * value the assign checks refuse as an owner.
	 */
	private String createKme(VRequest request, VResponse res) throws Exception {
		String returnMessage = " ";
		int retCode;
		// Each action method uses a fresh DoResponse whose content is not read afterwards.
		DoResponse response = new DoResponse();

		// 记录创建者
		request.setParameter("do_id", "do_kme");
		request.setParameter("action", "updateByIndexField");
		request.setParameter("indexId", kmeId);
		DoRequestI doRequest = new DoRequestHttp(request.req, request.res);
		String codeArea = doRequest.getParameter("code_area");
		doRequest.setParameter("code_area_creator", codeArea);

		// 默认“创建任务”后的所有者
		doRequest.setParameter("code_area_owner", "10010101");
		doRequest.setParameter("code_area_assignor", "10010101");

		// 检查日期的合法性
		String deadline = doRequest.getParameter("date_deadline");
		// The deadline must pass DateHelper.isValidDate, or the method throws before the update.
		if (!DateHelper.isValidDate(deadline))
			throw new Exception("截止日期格式错误!");
		// The new state is whatever WorkflowManager reports as next after create.
		doRequest.setParameter("id_kmestatus", taskHelper.findNextState("create"));
		doRequest.setParameter("id_oper", this.operatorId);

		// retCode is the count DoService returns; a count of 0 still goes on to the detail insert.
		retCode = updateService.execute(doRequest, response);
		returnMessage += retCode + "服务咨询记录被修改";

		// 创建子表记录
		returnMessage += logTaskDetail("create", request, res);
		return returnMessage;
	}

	/**
	 * Writes the owner from code_area_owner, already checked in execute, records the submitting
	 * area as assignor and checks the deadline before moving to the assign state.
	 */
	private String assignKme(VRequest request, VResponse res) throws Exception {
		String returnMessage = " ";
		int retCode;
		DoResponse response = new DoResponse();
		// 修改记录
		request.setParameter("do_id", "do_kme");
		request.setParameter("action", "updateByIndexField");
		request.setParameter("indexId", kmeId);
		DoRequestI doRequest = new DoRequestHttp(request.req, request.res);

		String codeAreaOwner = request.req.getParameter("code_area_owner");
		doRequest.setParameter("code_area_owner", codeAreaOwner);
		String codeArea = doRequest.getParameter("code_area");
		doRequest.setParameter("code_area_assignor", codeArea);

		// 检查日期的合法性
		String deadline = doRequest.getParameter("date_deadline");
		if (!DateHelper.isValidDate(deadline))
			throw new Exception("截止日期格式错误!");

		// 设置新的状态
		doRequest.setParameter("id_kmestatus", taskHelper.findNextState("assign"));
		doRequest.setParameter("id_oper", this.operatorId);
		retCode = updateService.execute(doRequest, response);
		returnMessage += retCode + "服务咨询记录被修改";

		returnMessage += logTaskDetail("assign", request, res);
		return returnMessage;
	}

	/**
	 * Create and assign in one update: creator and assignor both come from code_area and the owner
	 * from code_area_owner. Both the state and the detail row use the assign action, not create.
	 */
	private String createAndAssignKme(VRequest request, VResponse res) throws Exception {
		String returnMessage = " ";
		int retCode;
		DoResponse response = new DoResponse();
		// 修改记录
		request.setParameter("do_id", "do_kme");
		request.setParameter("action", "updateByIndexField");
		request.setParameter("indexId", kmeId);
		DoRequestI doRequest = new DoRequestHttp(request.req, request.res);

		String codeArea = request.req.getParameter("code_area");
		doRequest.setParameter("code_area_creator", codeArea);
		String codeAreaOwner = request.req.getParameter("code_area_owner");
		doRequest.setParameter("code_area_owner", codeAreaOwner);
		String assignor = doRequest.getParameter("code_area");
		doRequest.setParameter("code_area_assignor", assignor);

		// 检查日期的合法性
		String deadline = doRequest.getParameter("date_deadline");
		if (!DateHelper.isValidDate(deadline))
			throw new Exception("截止日期格式错误!");

		// 设置新的状态
		doRequest.setParameter("id_kmestatus", taskHelper.findNextState("assign"));
		doRequest.setParameter("id_oper", this.operatorId);

		retCode = updateService.execute(doRequest, response);
		returnMessage += retCode + "服务咨询记录被修改";

		returnMessage += logTaskDetail("assign", request, res);
		return returnMessage;
	}

	/**
	 * Changes only the state and the operator, with no deadline or owner change; closeKme and
	 * returnKme follow the same steps for their actions.
	 */
	private String doneKme(VRequest request, VResponse res) throws Exception {
		String returnMessage = " ";
		int retCode;
		DoResponse response = new DoResponse();
		// 修改记录
		request.setParameter("do_id", "do_kme");
		request.setParameter("action", "updateByIndexField");
		request.setParameter("indexId", kmeId);
		DoRequestI doRequest = new DoRequestHttp(request.req, request.res);

		// 设置新的状态
		doRequest.setParameter("id_kmestatus", taskHelper.findNextState("done"));
		doRequest.setParameter("id_oper", this.operatorId);

		retCode = updateService.execute(doRequest, response);
		returnMessage += retCode + "服务咨询记录被修改";

		returnMessage += logTaskDetail("done", request, res);
		return returnMessage;
	}

	/**
	 * Same steps as doneKme with the close action.
	 */
	private String closeKme(VRequest request, VResponse res) throws Exception {
		String returnMessage = " ";
		int retCode;
		DoResponse response = new DoResponse();
		// 修改记录
		request.setParameter("do_id", "do_kme");
		request.setParameter("action", "updateByIndexField");
		request.setParameter("indexId", kmeId);
		DoRequestI doRequest = new DoRequestHttp(request.req, request.res);

		// 设置新的状态
		doRequest.setParameter("id_kmestatus", taskHelper.findNextState("close"));
		doRequest.setParameter("id_oper", this.operatorId);
		retCode = updateService.execute(doRequest, response);
		returnMessage += retCode + "服务咨询记录被修改";

		returnMessage += logTaskDetail("close", request, res);
		return returnMessage;
	}

	/**
	 * Same steps as doneKme with the return action.
	 */
	private String returnKme(VRequest request, VResponse res) throws Exception {
		String returnMessage = " ";
		int retCode;
		DoResponse response = new DoResponse();
		// 修改记录
		request.setParameter("do_id", "do_kme");
		request.setParameter("action", "updateByIndexField");
		request.setParameter("indexId", kmeId);
		DoRequestI doRequest = new DoRequestHttp(request.req, request.res);

		// 设置新的状态
		doRequest.setParameter("id_kmestatus", taskHelper.findNextState("return"));
		doRequest.setParameter("id_oper", this.operatorId);
		retCode = updateService.execute(doRequest, response);
		returnMessage += retCode + "服务咨询记录被修改";

		returnMessage += logTaskDetail("return", request, res);
		return returnMessage;
	}

	/**
	 * Fallback for any other action name; the next state and the detail's action id are looked up
	 * for that name exactly as given.
	 */
	private String updateKme(VRequest request, VResponse res) throws Exception {
		String returnMessage = " ";
		int retCode;
		DoResponse response = new DoResponse();
		// 修改记录
		request.setParameter("do_id", "do_kme");
		request.setParameter("action", "updateByIndexField");
		request.setParameter("indexId", kmeId);
		DoRequestI doRequest = new DoRequestHttp(request.req, request.res);

		// 设置新的状态
		doRequest.setParameter("id_kmestatus", taskHelper.findNextState(wrkAction));
		doRequest.setParameter("id_oper", this.operatorId);
		retCode = updateService.execute(doRequest, response);
		returnMessage += retCode + "服务咨询记录被修改";

		returnMessage += logTaskDetail(wrkAction, request, res);
		return returnMessage;
	}

	/**
	 * Runs after the kme update succeeded and inserts one do_task_detail row describing the
	 * transition. The prior state comes from kmeRecord, loaded before the update, and the new
	 * state from findNextState for the same action name. Afterwards it reloads the record and
	 * sends a notice.
	 */
	private String logTaskDetail(String wrkAction, VRequest request, VResponse res) throws Exception {
		String returnMessage = " ";
		int retCode;

		// 记录任务明细
		DoResponseI response = new DoResponse();
		DoRequestI doRequest = new DoRequestLocal("do_task_detail");
		doRequest.setParameter("action", "Insert");
		// A fixed text goes in as the detail id; the id actually generated is read back from the
		// response as id_task_detail_generated for the notice.
		doRequest.setParameter("id_task_detail", "自动");
		// The task id is the knowledge record id taken from the request.
		doRequest.setParameter("id_task", request.getParameter("kme_id")); // 任务编号
		doRequest.setParameter("id_wrk", this.wrkId); // 业务工作流编号
		doRequest.setParameter("id_prestate", kmeRecord.get2("id_kmestate")); // 操作前任务的状态取自任务本身的属性
		doRequest.setParameter("id_wrk_action", taskHelper.getActionId(wrkAction)); // 操作编号
		doRequest.setParameter("id_wrk_state", taskHelper.findNextState(wrkAction)); // 操作后的状态编号
		doRequest.setParameter("date_action", DateHelper.getCurDate()); // 操作日期
		doRequest.setParameter("time_action", DateHelper.getCurTime()); // 操作时间
		doRequest.setParameter("id_area", this.areaCode); // 责任机构
		doRequest.setParameter("id_oper", this.operatorId); // 操作者
		doRequest.setParameter("memo", request.getParameter("memo_detail")); // 备注信息,取自表单
		doRequest.setParameter("sms2", request.getParameter("sms2"));
		doRequest.setParameter("mail2", request.getParameter("mail2"));
		doRequest.setParameter("mq2", request.getParameter("mq2"));
		// The insert runs on the same connection the kme update used, set in execute.
		retCode = updateService.execute(doRequest, response); // 插入任务明细记录
		returnMessage = retCode + "条任务明细记录被增加";

		new VDBOperWeb().init(request, res);

		String cust_id = request.req.getParameter("cust_id");
		if (cust_id != null) {
			if (cust_id.trim().equalsIgnoreCase("1000") == false) {
				custRow = null;
			}
		}

		// Reloaded after the update so the notice carries the new state; this also replaces
		// kmeRecord.
		kmeRecord = loadKme(kmeId);
		// 发送MQ消息
		taskHelper.sendMqNotice("13", request.getParameter("kme_id"), kmeRecord, custRow, response.getParameter("id_task_detail_generated"), request);

		return returnMessage;
	}

	// 按编号取出知识记录，不存在时报错
	private MyHashMap loadKme(String kmeId) throws Exception {
		QueryRequestI req = new QueryRequestLocal("qo_kme");
		req.setParameter("kme_id", kmeId);

		MyHashMap map = queryService.getOneRowValue(req);
		if (map == null)
			throw new Exception("记录" + kmeId + "不存在");
		return map;
	}
}
