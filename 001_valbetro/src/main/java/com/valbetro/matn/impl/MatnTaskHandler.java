/*
 * Carries a maintenance record through one workflow step per request. execute reads the operator,
 * area, workflow code, action and record id from the request, checks the role and the record's
 * current state with WorkflowManager, and then sends the action to one handler. Each handler
 * optionally prepares a stock movement, updates the do_matn row with the next state, and calls
 * addTaskDetail. addTaskDetail logs the transition and sends SMS, mail and MQ notices. The
 * instance fields hold per-call state that execute sets and the handlers read, so execute must run
 * before any of them.
 */
package com.valbetro.matn.impl;

import com.valbetro.sale.impl.StockHandler;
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
import com.valbetro.qo.web.MBean;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.CRequest;
import com.valbetro.v.web.MSTW;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VDBOperWeb;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import com.valbetro.v.web.VersionManager;

import java.sql.Connection;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Plugged into the web layer as a VBizExecuterI, so execute is the only entry point, and its
 * return code mirrors the response code it sets.
 */
public class MatnTaskHandler implements VBizExecuterI {
    static Logger logger = Logger.getLogger(MatnTaskHandler.class.getName());

    DoService doService = new DoService();
    QueryService queryService = new QueryService();
    /**
     * Holds the record as loaded before the action; addTaskDetail reads the prior state from it
     * and then replaces it with a fresh reload.
     */
    MyHashMap matnRecord = null;
    ArrayList matnDetails = null;
    MyHashMap customer = null;
    WorkflowManager taskFlow = null;
    String wrkCode = null;
    String wrkAction = null;

    /**
     * True only for a "create" request that also carries ifAssign=true; it sends the call to
     * createAndAssignMatn instead of createMatn.
     */
    boolean assignOnCreate = false;

    String matnId = null;
    String operatorId = null;
    String areaCode = null;
    /**
     * Stays null unless VersionManager.isE() or the "ae" flag holds; every stock helper tests the
     * same condition before using it.
     */
    StockHandler stockHandler = null;
    MatnRequestSetup matnSetup = null;
    MBean mbean = null;

    MSTW messageSender = new MSTW();

    /**
     * Returns 0 with the built result text as the message, or -1 with the exception text; every
     * failure below is reported this way rather than thrown to the caller.
     */
    public int execute(com.valbetro.v.web.VRequest request,
                       com.valbetro.v.web.VResponse response) throws Exception {
        String jobResultDesc = " ";

        try {
            // The shared connection is optional; without it both services keep whatever connection
            // they get by default.
            Connection con = (Connection) request.getData("_connection_");
            if (con != null) {
                doService.setCon(con);
            }
            if (con != null) {
                queryService.setCon(con);
            }
            // Reuses the session's MBean under key "m", or creates and stores one, so the label
            // lookups in the result text always have a bean.
            mbean = (MBean) request.req.getSession().getAttribute("m");
            if (mbean == null) {
                mbean = new MBean();
                request.req.getSession().setAttribute("m", mbean);
            }
            new SP();
            operatorId = request.req.getParameter("code_operator");
            areaCode = request.getParameter("code_area");
            wrkCode = request.req.getParameter("code_wrk");
            wrkAction = request.req.getParameter("code_wrk_action");
            String roleCode = request.req.getParameter("code_role");
            matnId = request.req.getParameter("id_matn");

            taskFlow = new WorkflowManager(wrkCode, request, response);
            // A role check for the requested action comes first; a failed check throws and ends up
            // as the -1 response.
            taskFlow.checkRoleByCode(wrkAction, roleCode);
            String ifAssign = request.req.getParameter("ifAssign");
            // The matches ignore case, so "TRUE" and "Create" count; create-and-assign needs the
            // assign role as well as the create role.
            if (ifAssign != null && ifAssign.equalsIgnoreCase("true") && wrkAction != null && wrkAction.equalsIgnoreCase("create")) {
                assignOnCreate = true;
                taskFlow.checkRoleByCode("assign", roleCode);
            }
            // The record and its detail rows go into the response before the action runs, so a
            // page can show the pre-action data under "_ordhp_" and "_orddetailAL_".
            matnRecord = loadMatn(matnId);
            matnDetails = loadMatnDetails(matnId);
            response.setData("_ordhp_", matnRecord);
            response.setData("_orddetailAL_", matnDetails);
            // A blank state, as on a fresh record, skips the pre-state check; any other value must
            // be a valid starting state for the action.
            String preState = matnRecord.get2("id_wrk_state");
            if (preState.trim().length() != 0) {
                taskFlow.checkPreState(wrkAction, preState);
            }
            if (wrkAction == null) {
                throw new Exception("invalid code_wrk_action=" + wrkAction);
            }

            matnSetup = new MatnRequestSetup();
            matnSetup.init(request, response);
            if (VersionManager.isE() || VersionManager.val("ae")) {
                stockHandler = new StockHandler();
                stockHandler.init(request, response);
            }
            // Actions match ignoring case; any action not listed here goes to performAction, which
            // takes its next state from the workflow definition.
            if (!assignOnCreate && wrkAction.equalsIgnoreCase("create")) {
                jobResultDesc = createMatn(request, response);
            } else if (assignOnCreate && wrkAction.equalsIgnoreCase("create")) {
                jobResultDesc = createAndAssignMatn(request, response);
            } else if (wrkAction.equalsIgnoreCase("assign")) {
                jobResultDesc = assignMatn(request, response);
            } else if (wrkAction.equalsIgnoreCase("done")) {
                jobResultDesc = doneMatn(request, response);
            } else if (wrkAction.equalsIgnoreCase("close")) {
                jobResultDesc = closeMatn(request, response);
            } else if (wrkAction.equalsIgnoreCase("cancel")) {
                jobResultDesc = cancelMatn(request, response);
            }
            else {
                jobResultDesc = performAction(request, response);
            }
        } catch (Exception ex) {
            response.setRCode( -1);
            response.setmsg(ex.toString());
            return -1;
        }
        response.setRCode(0);
        response.setmsg(jobResultDesc);
        return 0;

    }

    /**
     * Builds a result text such as " 1" + label + "被修改" followed by the detail text: rt is the
     * updated row count and the label comes from mbean.n.
     */
    private String createMatn(VRequest request, VResponse response) throws
            Exception {
        String jobResultDesc = " ";

        // Stock preparation runs before the deadline check, so an invalid deadline still throws
        // after applyStockOut has run.
        applyStockOut(request, response);

        DoResponse doResponse = new DoResponse();
        // Selects the do_matn update-by-index operation keyed by matnId, set on the request before
        // DoRequestHttp wraps it.
        request.setParameter("do_id", "do_matn");
        request.setParameter("action", "updateByIndexField");
        request.setParameter("indexId", matnId);
        DoRequestI doRequest = new DoRequestHttp(request.req, request.res);
        // The creator area comes from the operator's code_area; owner and assignor get a fixed
        // area code.
        doRequest.setParameter("code_area_creator", doRequest.getParameter("code_area"));
        doRequest.setParameter("code_area_owner", "10010101");
        doRequest.setParameter("code_area_assignor", "10010101");
        // A deadline that DateHelper rejects aborts the call with a deadline-format error before
        // any record update.
        if (!DateHelper.isValidDate(doRequest.getParameter("date_deadline"))) {
            throw new Exception("截止日期格式错误!");
        }
        // The new state is the workflow's target for "create"; addTaskDetail asks for the same
        // target again, so the record and the log row agree.
        doRequest.setParameter("id_wrk_state", taskFlow.findNextState("create"));
        doRequest.setParameter("date_create", DateHelper.getCurDate());
        doRequest.setParameter("time_create", DateHelper.getCurTime());
        doRequest.setParameter("id_oper", operatorId);
        int rt = doService.execute(doRequest, doResponse);
        jobResultDesc = jobResultDesc + rt + mbean.n("matn", "matn") +
                "被修改";
        jobResultDesc = jobResultDesc + addTaskDetail("create", request, response);

        return jobResultDesc;
    }

    private String assignMatn(VRequest request, VResponse response) throws
            Exception {
        String jobResultDesc = " ";
        applyStockOut(request, response);

        DoResponse doResponse = new DoResponse();
        request.setParameter("do_id", "do_matn");
        request.setParameter("action", "updateByIndexField");
        request.setParameter("indexId", matnId);

        //设置表单中的其他字段
        DoRequestI doRequest = new DoRequestHttp(request.req, request.res);
        // The owner comes from the form's code_area_owner, and the assignor is the acting
        // operator's area.
        doRequest.setParameter("code_area_owner",
                               request.req.getParameter("code_area_owner"));
        doRequest.setParameter("code_area_assignor",
                               doRequest.getParameter("code_area"));
        if (!DateHelper.isValidDate(doRequest.getParameter("date_deadline"))) {
            throw new Exception("截止日期格式错误!");
        }
        // The state, the date_assign stamp and the logged action are all "assign".
        doRequest.setParameter("id_wrk_state", taskFlow.findNextState("assign"));
        doRequest.setParameter("date_assign", DateHelper.getCurDate());
        doRequest.setParameter("time_assign", DateHelper.getCurTime());
        doRequest.setParameter("id_oper", operatorId);
        int rt = doService.execute(doRequest, doResponse);
        jobResultDesc = jobResultDesc + rt + mbean.n("matn", "matn") +
                "被修改";

        jobResultDesc = jobResultDesc + addTaskDetail("assign", request, response);

        return jobResultDesc;
    }

    /**
     * Does create and assign in one update: it stamps both create and assign times, but takes the
     * next state from "assign" and logs the step as an assign.
     */
    private String createAndAssignMatn(VRequest request, VResponse response) throws
            Exception {
        String jobResultDesc = " ";
        applyStockOut(request, response);
        DoResponse doResponse = new DoResponse();
        request.setParameter("do_id", "do_matn");
        request.setParameter("action", "updateByIndexField");
        request.setParameter("indexId", matnId);

        DoRequestI doRequest = new DoRequestHttp(request.req, request.res);
        doRequest.setParameter("code_area_creator",
                               request.req.getParameter("code_area"));
        doRequest.setParameter("code_area_owner",
                               request.req.getParameter("code_area_owner"));
        doRequest.setParameter("code_area_assignor",
                               doRequest.getParameter("code_area"));
        if (!DateHelper.isValidDate(doRequest.getParameter("date_deadline"))) {
            throw new Exception("截止日期格式错误!");
        }
        // The record moves straight to the post-assign state; no separate create transition is
        // logged.
        doRequest.setParameter("id_wrk_state", taskFlow.findNextState("assign"));
        doRequest.setParameter("date_create", DateHelper.getCurDate());
        doRequest.setParameter("time_create", DateHelper.getCurTime());
        doRequest.setParameter("date_assign", DateHelper.getCurDate());
        doRequest.setParameter("time_assign", DateHelper.getCurTime());
        doRequest.setParameter("id_oper", operatorId);

        int rt = doService.execute(doRequest, doResponse);
        jobResultDesc = jobResultDesc + rt + mbean.n("matn", "matn") +
                "被修改";

        jobResultDesc = jobResultDesc + addTaskDetail("assign", request, response);
        return jobResultDesc;
    }

    /**
     * No deadline or area fields are set; only the state, the done timestamp and the operator
     * change.
     */
    private String doneMatn(VRequest request, VResponse response) throws
            Exception {
        String jobResultDesc = " ";
        applyStockOut(request, response);
        DoResponse doResponse = new DoResponse();
        request.setParameter("do_id", "do_matn");
        request.setParameter("action", "updateByIndexField");
        request.setParameter("indexId", matnId);
        DoRequestI doRequest = new DoRequestHttp(request.req, request.res);
        doRequest.setParameter("id_wrk_state", taskFlow.findNextState("done"));
        doRequest.setParameter("date_done", DateHelper.getCurDate());
        doRequest.setParameter("time_done", DateHelper.getCurTime());
        doRequest.setParameter("id_oper", operatorId);
        int rt = doService.execute(doRequest, doResponse);

        jobResultDesc = jobResultDesc + rt + mbean.n("matn", "matn") +
                "被修改";
        jobResultDesc = jobResultDesc + addTaskDetail("done", request, response);
        return jobResultDesc;
    }

    /**
     * Same shape as doneMatn, but it writes the close state and stamps date_close/time_close.
     */
    private String closeMatn(VRequest request, VResponse response) throws
            Exception {
        String jobResultDesc = " ";
        applyStockOut(request, response);
        DoResponse doResponse = new DoResponse();
        request.setParameter("do_id", "do_matn");
        request.setParameter("action", "updateByIndexField");
        request.setParameter("indexId", matnId);
        DoRequestI doRequest = new DoRequestHttp(request.req, request.res);
        doRequest.setParameter("id_wrk_state", taskFlow.findNextState("close"));
        doRequest.setParameter("date_close", DateHelper.getCurDate());
        doRequest.setParameter("time_close", DateHelper.getCurTime());
        doRequest.setParameter("id_oper", operatorId);
        int rt = doService.execute(doRequest, doResponse);

        jobResultDesc = jobResultDesc + rt + mbean.n("matn", "matn") +
                "被修改";
        jobResultDesc = jobResultDesc + addTaskDetail("close", request, response);
        return jobResultDesc;
    }

    /**
     * Cancel writes the same date_close/time_close fields as close, so the two differ only by the
     * target state and the logged action.
     */
    private String cancelMatn(VRequest request, VResponse response) throws
            Exception {
        String jobResultDesc = " ";
        applyStockOut(request, response);
        DoResponse doResponse = new DoResponse();
        request.setParameter("do_id", "do_matn");
        request.setParameter("action", "updateByIndexField");
        request.setParameter("indexId", matnId);
        DoRequestI doRequest = new DoRequestHttp(request.req, request.res);
        doRequest.setParameter("id_wrk_state", taskFlow.findNextState("cancel"));
        doRequest.setParameter("date_close", DateHelper.getCurDate());
        doRequest.setParameter("time_close", DateHelper.getCurTime());
        doRequest.setParameter("id_oper", operatorId);
        int rt = doService.execute(doRequest, doResponse);

        jobResultDesc = jobResultDesc + rt + mbean.n("matn", "matn") +
                "被修改";
        jobResultDesc = jobResultDesc + addTaskDetail("cancel", request, response);
        return jobResultDesc;
    }

    /**
     * Handles workflow actions without their own method; it stamps no dates and is the only path
     * that runs the stock processing through the two message helpers.
     */
    private String performAction(VRequest request, VResponse response) throws
            Exception {
        String jobResultDesc = " ";
        applyStockOut(request, response);
        DoResponse doResponse = new DoResponse();
        request.setParameter("do_id", "do_matn");
        request.setParameter("action", "updateByIndexField");
        request.setParameter("indexId", matnId);

        //设置表单中的其他字段
        DoRequestI doRequest = new DoRequestHttp(request.req, request.res);
        doRequest.setParameter("id_wrk_state", taskFlow.findNextState(wrkAction));
        doRequest.setParameter("id_oper", operatorId);
        int rt = doService.execute(doRequest, doResponse);
        jobResultDesc = jobResultDesc + rt + mbean.n("matn", "matn") +
                "被修改";
        jobResultDesc = jobResultDesc + addTaskDetail(wrkAction, request, response);
        // Each helper returns "" unless wrkAction matches its configured stock action, so at most
        // one adds text when the two configured names differ.
        jobResultDesc = jobResultDesc + stockOutMessage(request, response);
        jobResultDesc = jobResultDesc + stockReturnMessage(request, response);
        return jobResultDesc;
    }

    /**
     * Inserts one task-detail row for the transition and returns text like "1条明细记录被增加", where 1 is
     * the inserted row count.
     */
    private String addTaskDetail(String action,
                                 VRequest request, VResponse response) throws
            Exception {
        String detailMsg = " ";
        DoResponseI doResponse = new DoResponse();
        DoRequestI req = new DoRequestLocal("do_task_detail");
        req.setParameter("action", "Insert");
        req.setParameter("id_task_detail", "自动");
        // The task id comes from the id_matn parameter, the same one execute used for matnId.
        req.setParameter("id_task", request.getParameter("id_matn"));
        req.setParameter("id_wrk", wrkCode);
        // The prior state comes from matnRecord, which still holds the row as loaded before the
        // update.
        req.setParameter("id_prestate", matnRecord.get2("id_wrk_state"));
        req.setParameter("id_wrk_action", taskFlow.getActionId(action));
        req.setParameter("id_wrk_state", taskFlow.findNextState(action));
        req.setParameter("date_action", DateHelper.getCurDate());
        req.setParameter("time_action", DateHelper.getCurTime());
        req.setParameter("id_area", areaCode);
        req.setParameter("id_oper", operatorId);
        req.setParameter("memo", request.getParameter("memo_detail"));
        req.setParameter("sms2", request.getParameter("sms2"));
        req.setParameter("mail2", request.getParameter("mail2"));

        int rt = doService.execute(req, doResponse);
        detailMsg = rt + "条明细记录被增加";

        VDBOperWeb dbo = new VDBOperWeb();
        dbo.init(request, response);
        String customerId = request.req.getParameter("cust_id");
        // A customer is loaded only when cust_id is present and is not "1000"; otherwise the
        // customer field keeps its earlier value, null on a fresh handler.
        if (customerId != null && !customerId.trim().equalsIgnoreCase("1000")) {
            customer = dbo.getCustById(customerId);
        }
        // the notices read the order as the action left it, the service operator as it was before
        String soper = matnRecord.get2("id_soper");
        matnRecord = loadMatn(matnId);
        matnRecord.put("id_soper", soper);
        // All three notices get the id that the insert returned as id_task_detail_generated, so
        // they can point at the new log row.
        taskFlow.sendSmsNoticeById(matnRecord, customer,
                                   doResponse.getParameter("id_task_detail_generated"),
                                   request);
        taskFlow.sendMailNoticeById(matnRecord, customer,
                                    doResponse.getParameter("id_task_detail_generated"),
                                    request);
        taskFlow.sendMqNotice("6",request.getParameter("id_matn"),matnRecord, customer,
                                    doResponse.getParameter("id_task_detail_generated"),
                                    request);

        return detailMsg;
    }

    /**
     * Throws when qo_matn finds no row, so callers never get a null record.
     */
    private MyHashMap loadMatn(String matnId) throws Exception {
        QueryRequestI req = new QueryRequestLocal("qo_matn");
        req.setParameter("id_matn", matnId);
        MyHashMap matn = queryService.getOneRowValue(req);
        if (matn == null) {
            throw new Exception("记录" + matnId + "不存在");
        }
        return matn;
    }

    private ArrayList loadMatnDetails(String matnId) throws Exception {
        QueryRequestI req = new QueryRequestLocal("qo_matn_detail");
        req.setParameter("id_matn", matnId);

        ArrayList dal = queryService.getMultipleRows(req);
        // The query result is a list of result sets; the first entry holds the detail rows.
        return (ArrayList) dal.get(0);
    }

    /**
     * On the stock versions it prepares a movement only when wrkAction exactly equals a configured
     * action name (case-sensitive, unlike the dispatch in execute).
     */
    private void applyStockOut(VRequest request, VResponse response) throws
            Exception {
        if (!VersionManager.isE() && !VersionManager.val("ae")) {
            return;
        }

        // The outbound action is tested first and sets stock type "1", so if both settings name
        // the same action it is treated as outbound.
        if (SP.getStringConfig("actionStkMatnOut", "done").equals(
                wrkAction)) {
            request.setParameter("code_stkinottype", "1");
            stockHandler.prepare(request, response);
        } else if (SP.getStringConfig("actionStkMatnReturn",
                                      "return").equals(wrkAction)) {
            // A match with the return action sets stock type "2".
            request.setParameter("code_stkinottype", "2");
            stockHandler.prepare(request, response);
        }

    }

    /**
     * Runs the prepared outbound movement and returns the "stkmsg" text that stockHandler.process
     * left in the response.
     */
    private String stockOutMessage(VRequest request, VResponse response) throws
            Exception {
        if (!VersionManager.isE() && !VersionManager.val("ae")) {
            return "";
        }

        if (SP.getStringConfig("actionStkMatnOut", "done").equals(
                wrkAction)) {
            stockHandler.process(request, response);
            return (String) response.getData("stkmsg");
        }
        return "";
    }

    /**
     * Same as stockOutMessage, but for the configured return action.
     */
    private String stockReturnMessage(VRequest request, VResponse response) throws
            Exception {
        if (!VersionManager.isE() && !VersionManager.val("ae")) {
            return "";
        }

        if (SP.getStringConfig("actionStkMatnReturn",
                               "return").equals(wrkAction)) {
            stockHandler.process(request, response);
            return (String) response.getData("stkmsg");
        }
        return "";
    }

    /**
     * Queues a type "6" message to the owner area, using the title and memo text built from the
     * contact, customer id and memo of the loaded record.
     */
    private void sendAssignMessage(VRequest request) throws Exception {
        //生成邮件消息队列
        CRequest msg = new CRequest();
        msg.setParameter("dt_create", DateHelper.getCurDate());
        msg.setParameter("tm_create", DateHelper.getCurTime());
        String ownerArea = request.req.getParameter("code_area_owner");
        msg.setParameter("id_msg", matnId);
        msg.setParameter("id_area", ownerArea);
        msg.setParameter("id_msg_type", "6");
        msg.setParameter("title", "一个服务被分配" + "，服务号" + this.matnId + " " +
                         matnRecord.get2("contact"));
        msg.setParameter("memo", "一个服务被分配，服务号:" + this.matnId + "，客户:" +
                         matnRecord.get2("contact") + " 客户号:" +
                         matnRecord.get2("cust_id") + " 内容:" +
                         matnRecord.get2("memo"));

        msg.setParameter("id_area_creator", areaCode);
        messageSender.addMq(msg);

    }

}
