/*
 * Carries out one workflow action on a purchase record identified by id_puch. execute reads the
 * request parameters, checks the role's permissions through WorkflowManager, loads the header and
 * detail rows and publishes them on the response, and checks the prior state. It then creates a
 * StockHandler when stock is enabled and dispatches on code_wrk_action to one handler. Each
 * handler calls checkStock, updates the record through DoService with the next state, a timestamp
 * and the operator, and then calls recordTaskDetail. recordTaskDetail writes a history row and
 * sends SMS and mail notices, after which the stock-in and return steps run. The messages from
 * these steps are concatenated into the result. Handlers read instance fields that execute sets,
 * so they only work after execute has filled them.
 */
package com.valbetro.sale.impl;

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
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class WorkOrderExecutor
    implements VBizExecuterI {
  static Logger logger = Logger.getLogger(WorkOrderExecutor.class.
                                          getName());

  DoService orderService = new DoService();
  QueryService queryService = new QueryService();

  MyHashMap orderRow = null;
  ArrayList detailRows = null;
  MyHashMap customerRow = null;

  WorkflowManager taskHelper = null;

  String workCode = null;
  String workAction = null;
  boolean assigned = false;

  String puchId = null;
  String operatorCode = null;
  String areaCode = null;

  StockHandler stockHelper = null;

  public WorkOrderExecutor() {
  }

  public int execute(VRequest request, VResponse response) throws Exception {
    String msg;
    try {
      // When the caller supplies a Connection under "_connection_", the update service and the
      // query service both use it. When no Connection is supplied, setCon is not called.
      Connection con = (Connection) request.getData("_connection_");
      if (con != null) {
        orderService.setCon(con);
        queryService.setCon(con);
      }
      new SP();

      operatorCode = request.req.getParameter("code_operator");
      areaCode=request.getParameter("code_area");
      workCode = request.req.getParameter("code_wrk");
      workAction = request.req.getParameter("code_wrk_action");
      String roleCode = request.req.getParameter("code_role");
      puchId = request.req.getParameter("id_puch");
      taskHelper = new WorkflowManager(workCode, request, response);
      // The role must be allowed the requested action in workflow code_wrk before anything is
      // loaded or written.
      taskHelper.checkRoleByCode(workAction, roleCode);
      //判断是否分配任务
      String ifAssign = request.req.getParameter("ifAssign");
      // A create request with ifAssign=true becomes create-and-assign. It also needs the assign
      // permission and a real owner. The owner value "10010101" is the same value handleCreate
      // writes for an unassigned record, so it is rejected, as are "%" and a missing owner.
      if(ifAssign!=null&&ifAssign.equalsIgnoreCase("true")&&workAction!=null&&workAction.equalsIgnoreCase("create")){
         assigned = true;
         taskHelper.checkRoleByCode("assign", roleCode);
         String owner=request.req.getParameter("code_area_owner");
         if(owner==null||(owner!=null&&(owner.equals("10010101")||owner.equals("%")))){
               throw new Exception("请指定所有者（被分配任务的职员)");
         }
      }
      // A plain assign action has the same permission and owner checks.
      if (workAction != null && workAction.equalsIgnoreCase("assign")) {
        taskHelper.checkRoleByCode("assign", roleCode);
        String owner=request.req.getParameter("code_area_owner");
        if(owner==null||(owner!=null&&(owner.equals("10010101")||owner.equals("%")))){
          throw new Exception("请指定所有者（被分配任务的职员)");
        }
      }

      // loadPuch throws if the record is missing, and loadPuchDetails throws if the record has no
      // detail rows. Either way, the action aborts before any write.
      orderRow = loadPuch(puchId);
      detailRows = loadPuchDetails(puchId);
      response.setData("_ordhp_", orderRow);
      response.setData("_orddetailAL_", detailRows);

      String prestate = orderRow.get2("id_wrk_state");
      // The transition is checked only when the record already has a non-blank state.
      if (prestate.trim().length() != 0) {
        taskHelper.checkPreState(workAction, prestate);
      }

      // Every comparison above guards against null, so a missing action is rejected only here,
      // after the role check and the record loads.
      if (workAction == null) {
        throw new Exception("invalid code_wrk_action=" + workAction);
      }
      // 启用库存时初始化库存处理
      if (SP.getBoolConfig("hasStk")) {
        stockHelper = new StockHandler();
        stockHelper.init(request, response);
      }
      // A create action is split on assigned. Any action name not matched here goes to
      // handleOther, which asks the workflow for that name's next state.
      if (!assigned && workAction.equalsIgnoreCase("create")) {
        msg = handleCreate(request, response);
      }
      else if (assigned && workAction.equalsIgnoreCase("create")) {
        msg = handleCreateAssign(request, response);
      }
      else if (workAction.equalsIgnoreCase("assign")) {
        msg = handleAssign(request, response);
      }
      else if (workAction.equalsIgnoreCase("done")) {
        msg = handleDone(request, response);
      }
      else if (workAction.equalsIgnoreCase("close")) {
        msg = handleClose(request, response);
      }
      else if (workAction.equalsIgnoreCase("cancel")) {
        msg = handleCancel(request, response);
      }
      else {
        msg = handleOther(request, response);
      }

    }
    catch (Exception ex) {
      // Every failure, including the validation exceptions above, becomes rCode -1 with the
      // exception text. Nothing written before the failure is rolled back here.
      response.setRCode( -1);
      response.setmsg(ex.toString());
      return -1;
    }
    response.setRCode(0);
    response.setmsg(msg);
    return 0;
  }

  /**
   * 新建任务
   * @param request VRequest
   * @param response VResponse
   * @return String
   */
  private String handleCreate(VRequest request, VResponse response) throws
      Exception {
    String msg = "";

    // checkStock runs before the order update so that the stock in/out type is set on the request
    // before the stock processing that follows the update.
    this.checkStock(request, response);

    DoResponse resp = new DoResponse();

    DoRequestI doreq = new DoRequestHttp(request.req, request.res);
    // The creator is the caller's area. Owner and assignor are both set to "10010101" because a
    // record created this way is not yet assigned.
    doreq.setParameter("code_area_creator", doreq.getParameter(
        "code_area"));
    doreq.setParameter("code_area_owner", "10010101");
    doreq.setParameter("code_area_assignor", "10010101");
    String dateDeadline=doreq.getParameter("date_deadline");
    // The deadline is validated before orderService.execute, so a bad date writes nothing.
    if(!DateHelper.isValidDate(dateDeadline)){
       throw new Exception("截止日期格式错误!");
    }
    doreq.setParameter("id_wrk_state", taskHelper.findNextState("create"));

    doreq.setParameter("date_create", DateHelper.getCurDate());
    doreq.setParameter("time_create", DateHelper.getCurTime());
    doreq.setParameter("id_oper", operatorCode);

    int ret = orderService.execute(doreq, resp);
    msg += ret + "订单记录被修改";

    // The message is made of the update count, then the history and notice result, then the
    // stock-in message, then the return message.
    msg += recordTaskDetail("create", request, response);
    msg += stockMessageIn(request, response);
    msg += stockMessageReturn(request, response);
    return msg;
  }

  /**
   * 分配任务
   * @param request VRequest
   * @param response VResponse
   * @return String
   */
  private String handleAssign(VRequest request, VResponse response) throws
      Exception {
    String msg = "";

    this.checkStock(request, response);

    DoResponse resp = new DoResponse();
    DoRequestI dr = new DoRequestHttp(request.req, request.res);
    // The owner comes from the request, and it was already checked in execute. The assignor is the
    // caller's own area.
    dr.setParameter("code_area_owner", request.req.getParameter(
        "code_area_owner"));
    dr.setParameter("code_area_assignor", dr.getParameter(
        "code_area"));
    String dateDeadline=dr.getParameter("date_deadline");
    if(!DateHelper.isValidDate(dateDeadline)){
       throw new Exception("截止日期格式错误!");
    }

    // The new state is the workflow's target state for "assign", whatever the record's current
    // state is.
    dr.setParameter("id_wrk_state", taskHelper.findNextState("assign"));

    dr.setParameter("date_assign", DateHelper.getCurDate());
    dr.setParameter("time_assign", DateHelper.getCurTime());
    dr.setParameter("id_oper", operatorCode);
    int ret = orderService.execute(dr, resp);
    msg += ret + "订单记录被修改";
    msg += recordTaskDetail("assign", request, response);

    msg += stockMessageIn(request, response);
    msg += stockMessageReturn(request, response);
    return msg;
  }
/**
 * 新建并分配任务
 * @param request VRequest
 * @param response VResponse
 * @return String
 * @throws Exception
 */
  private String handleCreateAssign(VRequest request, VResponse response) throws
      Exception {
    String msg = "";

    this.checkStock(request, response);

    DoResponse resp = new DoResponse();
    DoRequestI dr = new DoRequestHttp(request.req, request.res);
    dr.setParameter("code_area_creator", request.req.getParameter(
        "code_area"));
    dr.setParameter("code_area_owner", request.req.getParameter(
       "code_area_owner"));
    dr.setParameter("code_area_assignor", dr.getParameter(
        "code_area"));
    String dateDeadline=dr.getParameter("date_deadline");
    if(!DateHelper.isValidDate(dateDeadline)){
       throw new Exception("截止日期格式错误!");
    }

    // Create-and-assign stores the state reached by "assign", not "create", and records the
    // history under "assign" below. It also sets both the create and the assign timestamps.
    dr.setParameter("id_wrk_state", taskHelper.findNextState("assign"));
    dr.setParameter("date_create", DateHelper.getCurDate());
    dr.setParameter("time_create", DateHelper.getCurTime());

    dr.setParameter("date_assign", DateHelper.getCurDate());
    dr.setParameter("time_assign", DateHelper.getCurTime());
    dr.setParameter("id_oper", operatorCode);
    int ret = orderService.execute(dr, resp);
    msg += ret + "订单记录被修改";
    msg += recordTaskDetail("assign", request, response);

    msg += stockMessageIn(request, response);
    msg += stockMessageReturn(request, response);
    return msg;
  }
    /**
     * 完成任务
     * @param request VRequest
     * @param response VResponse
     * @return String
     * @throws Exception
     */
  private String handleDone(VRequest request, VResponse response) throws
      Exception {
    String msg = "";

    this.checkStock(request, response);

    DoResponse resp = new DoResponse();
    DoRequestI dr = new DoRequestHttp(request.req, request.res);
    // Completion only changes the state, the done timestamp and the operator. Other columns come
    // from whatever the request carries.
    dr.setParameter("id_wrk_state", taskHelper.findNextState("done"));
    dr.setParameter("date_done", DateHelper.getCurDate());
    dr.setParameter("time_done", DateHelper.getCurTime());
    dr.setParameter("id_oper", operatorCode);

    int ret = orderService.execute(dr, resp);
    msg += ret + "订单记录被修改";
    msg += recordTaskDetail("done", request, response);
    msg += stockMessageIn(request, response);
    msg += stockMessageReturn(request, response);

    return msg;
  }
  /**
   * 关闭任务
   * @param request VRequest
   * @param response VResponse
   * @return String
   * @throws Exception
   */
  private String handleClose(VRequest request, VResponse response) throws
      Exception {
    String msg = "";

    this.checkStock(request, response);

    DoResponse resp = new DoResponse();
    DoRequestI dr = new DoRequestHttp(request.req, request.res);
    dr.setParameter("id_wrk_state", taskHelper.findNextState("close"));
    dr.setParameter("date_close", DateHelper.getCurDate());
    dr.setParameter("time_close", DateHelper.getCurTime());
    dr.setParameter("id_oper", operatorCode);

    int ret = orderService.execute(dr, resp);
    msg += ret + "订单记录被修改";
    msg += recordTaskDetail("close", request, response);
    msg += stockMessageIn(request, response);
    msg += stockMessageReturn(request, response);

    return msg;
  }
  /**
   * 取消任务
   * @param request VRequest
   * @param response VResponse
   * @return String
   * @throws Exception
   */
  private String handleCancel(VRequest request, VResponse response) throws
      Exception {
    String msg = "";

    this.checkStock(request, response);

    DoResponse resp = new DoResponse();

    DoRequestI dr = new DoRequestHttp(request.req, request.res);
    dr.setParameter("id_wrk_state", taskHelper.findNextState("cancel"));
    // Cancel writes the same close date and time columns that handleClose writes, so the state is
    // what tells the two apart.
    dr.setParameter("date_close", DateHelper.getCurDate());
    dr.setParameter("time_close", DateHelper.getCurTime());
    dr.setParameter("id_oper", operatorCode);
    int ret = orderService.execute(dr, resp);
    msg += ret + "订单记录被修改";
    msg += recordTaskDetail("cancel", request, response);
    msg += stockMessageIn(request, response);
    msg += stockMessageReturn(request, response);

    return msg;
  }
  /**
   * 其它任务
   * @param request VRequest
   * @param response VResponse
   * @return String
   * @throws Exception
   */
  private String handleOther(VRequest request, VResponse response) throws
      Exception {
    String msg = "";

    this.checkStock(request, response);

    DoResponse resp = new DoResponse();
    DoRequestI dr = new DoRequestHttp(request.req, request.res);
    // The workflow is asked for the next state using the raw action name, so an action the
    // workflow does not know fails or yields whatever findNextState returns for it.
    dr.setParameter("id_wrk_state", taskHelper.findNextState(this.workAction));
    dr.setParameter("id_oper", operatorCode);
    int ret = orderService.execute(dr, resp);
    msg += ret + "订单记录被修改";
    msg += recordTaskDetail(workAction, request, response);
    msg += stockMessageIn(request, response);
    msg += stockMessageReturn(request, response);

    return msg;
  }

  /**
   * 记载信息，发送SMS,Mail
   * @param actionName String
   * @param request VRequest
   * @param response VResponse
   * @throws Exception
   */
  private String recordTaskDetail(String actionName, VRequest request,
                                  VResponse response) throws Exception {
    String msg = "";

    DoResponseI resp = new DoResponse();
     //记入任务历史
    DoRequestI dr2 = new DoRequestLocal(
        "do_task_detail");
    // The history row is an insert, with the id parameter set to "自动".
    dr2.setParameter("action", "Insert");
    dr2.setParameter("id_task_detail", "自动");
    dr2.setParameter("id_task", request.getParameter("id_puch"));
    dr2.setParameter("id_wrk", this.workCode);
    // orderRow was loaded before this action's update, so id_prestate records the state the record
    // had before the transition.
    dr2.setParameter("id_prestate", orderRow.get2(
        "id_wrk_state"));

    dr2.setParameter("id_wrk_action", this.taskHelper.getActionId(
        actionName));
    dr2.setParameter("id_wrk_state", this.taskHelper.findNextState(
        actionName));

    dr2.setParameter("date_action", DateHelper.getCurDate());
    dr2.setParameter("time_action", DateHelper.getCurTime());
    dr2.setParameter("id_area", areaCode);
    dr2.setParameter("id_oper",operatorCode);
    dr2.setParameter("memo", request.getParameter( "memo_detail"));

    dr2.setParameter("sms2", request.getParameter( "sms2"));
    dr2.setParameter("mail2", request.getParameter( "mail2"));
    // After execute, resp carries "id_task_detail_generated", and both notices below pass it on.
    int ret = orderService.execute(dr2, resp);
    msg += ret + "条任务明细记录被增加";

    VDBOperWeb dbOper = new VDBOperWeb();
    dbOper.init(request, response);
    String cid = request.req.getParameter("cust_id");
    //得到客户记录
    if (cid != null && !cid.trim().equalsIgnoreCase("1000")) {
      this.customerRow = dbOper.getCustById(cid);
    }
    // The record is reloaded so that the notices see the state and fields written by this action's
    // update.
    this.orderRow = loadPuch(puchId);
    // 根据订单的记录、客户的记录和工作流任务明细的id来发送SMS
    this.taskHelper.sendSmsNotice(this.orderRow, this.customerRow,
                                  resp.getParameter("id_task_detail_generated"),
                                  request);
    // 根据订单的记录、客户的记录和工作流任务明细的id来发送mail
    this.taskHelper.sendMailNotice(this.orderRow, this.customerRow,
                                   resp.getParameter("id_task_detail_generated"),
                                   request);
    return msg;
  }

  /**
   * 装入订单头的记录
   * @return HashMap
   */
  private MyHashMap loadPuch(String puchid) throws Exception {
    QueryRequestI req = new QueryRequestLocal("qo_puch");
    req.setParameter("id_puch",puchid);
    // A null row means no record matched id_puch, and that aborts the action.
    MyHashMap hr = queryService.getOneRowValue(req);
    if (hr == null) {
      throw new Exception("记录" + puchid + "不存在");
    }
    return hr;
  }

  /**
   * 装入订单明细的记录
   * @return ArrayList
   */
  private ArrayList loadPuchDetails(String puchid) throws Exception {
    QueryRequestI req = new QueryRequestLocal("qo_puch_detail");
    req.setParameter("id_puch", puchid);

    // getMultipleRows returns a list whose first element is the list of detail rows. An empty list
    // counts as a missing record.
    ArrayList ald = (ArrayList) queryService.getMultipleRows(req).get(0);
    if (ald.size() == 0) {
      throw new Exception("记录" + puchid + "的明细不存在");
    }
    return ald;
  }

  //每次执行之前判断库存是否正常

  /**
   * 按当前动作（退货或入库）准备库存处理
   *
   * @param request VRequest
   * @param response VResponse
   */

  private void checkStock(VRequest request, VResponse response) throws
      Exception{
    if(!SP.getBoolConfig("hasStk")) return;

    // The configured return action sets stock type "4", and the configured stock-in action sets
    // type "3". Any other action leaves stock untouched. For example, when the action equals
    // actionStkPuchIn, code_stkinottype becomes "3" and prepare runs.
    if(SP.getStringConfig("actionStkPuchReturn").equals(this.workAction)){
      request.setParameter("code_stkinottype","4");
      stockHelper.prepare(request,response);
    }else if(SP.getStringConfig("actionStkPuchIn").equals(this.workAction)){
      request.setParameter("code_stkinottype","3");
      stockHelper.prepare(request,response);
    }
  }

  /**
   * 入库动作时执行入库并返回库存消息
   *
   * @param request VRequest
   * @param response VResponse
   * @return String
   */
  private String stockMessageIn(VRequest request, VResponse response) throws
      Exception {
    if(!SP.getBoolConfig("hasStk")) return "";

    // Stock-in processing runs only after the order update and the history row. The message it
    // leaves under "stkmsg" is returned.
    if(SP.getStringConfig("actionStkPuchIn").equals(this.workAction)){
      stockHelper.process(request,response);
      return   (String)response.getData("stkmsg");
    }
    return "";
  }

  /**
   * 退货动作时执行退货出库并返回库存消息
   *
   * @param request VRequest
   * @param response VResponse
   * @return String
   */
  private String stockMessageReturn(VRequest request, VResponse response) throws
      Exception {
    if(!SP.getBoolConfig("hasStk")) return "";

    // This mirrors stockMessageIn for the return action. Every handler calls both methods, so each
    // one does work only when its own configured action name matches.
    if(SP.getStringConfig("actionStkPuchReturn").equals(this.workAction)){
      stockHelper.process(request,response);
      return (String)response.getData("stkmsg");
    }
    return "";
  }
}
