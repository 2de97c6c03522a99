/*
 * Performs one workflow step on a sale order. It checks the caller's role and the order's current
 * state through WorkflowManager, loads the order and its detail rows, and then dispatches on
 * code_wrk_action to a handler. Each handler runs the same sequence: stock-type preparation,
 * payment, the update of the order row (new state, operator and action dates), insertion of a
 * task-detail record with notices, and finally stock-out and stock-return processing. Per-call
 * values such as the order map, ids, the action and the helpers live in instance fields. execute
 * sets these fields before any handler reads them. Stock handling only runs in the editions that
 * VersionManager reports.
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
import com.valbetro.v.web.VersionManager;

import java.sql.Connection;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Executes the workflow actions of a sale order.
 */
public class OrderWorkflowExecutor implements VBizExecuterI {
    static Logger logger = Logger.getLogger(OrderWorkflowExecutor.class.getName());

    DoService doService = new DoService();
    QueryService queryService = new QueryService();
    /**
     * Loaded in execute before the order is updated, then reloaded in recordTaskDetail so that the
     * notices see the updated row.
     */
    MyHashMap orderMap = null;
    ArrayList detailList = null;
    MyHashMap customMap = null;
    WorkflowManager taskHelper = null;
    String wrkId = null;
    String wrkAction = null;
    /**
     * Set when a create request carries ifAssign=true. It routes dispatch to createAndAssignOrder
     * instead of createOrder.
     */
    boolean assignedByCreate = false;

    String orderId = null;
    String operatorId = null;
    String areaCode = null;
    /**
     * Created only when the edition check in execute passes. Every method that uses it repeats
     * that check first.
     */
    StockHandler stockHandler = null;
    MemberSaleImpl membershipHandler = null;
    OrderSaleService paymentHandler = null;
    boolean hasMembership = false;

    /**
     * Checks the role and the current state for the requested workflow action,
     * then runs the action on the order.
     *
     * @param request  request with the order and action parameters
     * @param response receives the result code and message
     */
    public int execute(VRequest request, VResponse response) throws Exception {
        String message = " ";
        try {
            // A connection under "_connection_" is shared with both services, so all reads and
            // writes of this step use it.
            Connection con = (Connection) request.getData("_connection_");
            if (con != null) doService.setCon(con);
            if (con != null) queryService.setCon(con);
            new SP();
            operatorId = request.req.getParameter("code_operator");
            areaCode = request.getParameter("code_area");
            wrkId = request.req.getParameter("code_wrk");
            wrkAction = request.req.getParameter("code_wrk_action");

            String roleCode = request.req.getParameter("code_role");

            orderId = request.req.getParameter("id_order");
            taskHelper = new WorkflowManager(wrkId, request, response);
            // The role is checked for the requested action before anything is loaded or changed.
            taskHelper.checkRoleByCode(wrkAction, roleCode);
            
            String ifAssign=request.req.getParameter("ifAssign");            
            // A create that also assigns needs the assign role as well. It also needs a real
            // owner: a missing code_area_owner, "10010101" or "%" is rejected with "Please specify
            // the owner (the employee the task is assigned to)".
            if((ifAssign!=null)&&ifAssign.equalsIgnoreCase("true")&&(wrkAction!=null)&&wrkAction.equalsIgnoreCase("create")){
            	assignedByCreate=true;
            	taskHelper.checkRoleByCode("assign", roleCode);
            	String operableArea=request.req.getParameter("code_area_owner");
                if((operableArea==null) || ((operableArea!=null)&&(operableArea.equals("10010101")||operableArea.equals("%")))){
                	throw new Exception("请指定所有者（被分配任务的职员)");
                }            	 
            }            
            // A plain assign action has the same role and owner requirements as the
            // create-and-assign case above.
            if ((wrkAction != null) && wrkAction.equalsIgnoreCase("assign")) {
                taskHelper.checkRoleByCode("assign", roleCode);
                String operableArea=request.req.getParameter("code_area_owner");
                if((operableArea==null) || ((operableArea!=null)&&(operableArea.equals("10010101")||operableArea.equals("%")))) 
                	throw new Exception("请指定所有者（被分配任务的职员)");            	
            }            
            orderMap = loadOrder(orderId);
            detailList = loadOrderDetails(orderId);
            response.setData("_ordhp_", orderMap);
            response.setData("_orddetailAL_", detailList);

            // An empty stored state skips the pre-state check, so an order without a state accepts
            // any action.
            String curState = orderMap.get2("id_wrk_state");
            if (curState.trim().length() != 0) taskHelper.checkPreState(wrkAction, curState);
            // A null action is rejected before dispatch, since every branch below calls
            // equalsIgnoreCase on wrkAction.
            if (wrkAction == null)
                throw new Exception("invalid code_wrk_action=" + wrkAction);
            if (VersionManager.isE()||VersionManager.val("ae")) {
                stockHandler = new StockHandler();
                stockHandler.init(request, response);
            }
            hasMembership = SP.getBoolConfig("hasMeb");
            if (hasMembership) {
                membershipHandler = new MemberSaleImpl();
                membershipHandler.setConnection(request, response);
            }
            // Unlike the stock and membership helpers, the payment helper is created for every
            // action, because getPaymentMessage has no edition or config guard.
            paymentHandler = new OrderSaleService();
            paymentHandler.attachConnection(request, response);


            logger.debug("here here here hhhhh ");
            // Action names match case-insensitively. A create is split by assignedByCreate, and
            // any action not named here falls through to applyWorkAction, which only advances the
            // state.
            if (!assignedByCreate && wrkAction.equalsIgnoreCase("create")) message = createOrder(request, response);
            else if(assignedByCreate&&wrkAction.equalsIgnoreCase("create")) message=createAndAssignOrder(request,response);
            else if(wrkAction.equalsIgnoreCase("assign")) message = assignOrder(request, response);
            else if(wrkAction.equalsIgnoreCase("done")) message = completeOrder(request,response);
            else if(wrkAction.equalsIgnoreCase("close")) message=closeOrder(request,response);          
            else if(wrkAction.equalsIgnoreCase("cancel")) message=cancelOrder(request,response);		          
            else message = this.applyWorkAction(request, response);
        } catch (Exception e) {
            // Any exception from the checks or handlers ends the step with -1 and the exception
            // text. Work done by earlier steps of the handler is not undone here.
            response.setRCode(-1);
            response.setmsg(e.toString());
            return -1;
        }
        response.setRCode(0);
        response.setmsg(message);
        return 0;
    }

    /**
     * Handles a create without assignment. The order's creator area is taken from code_area, and
     * owner and assignor are both set to "10010101".
     */
    private String createOrder(VRequest request, VResponse response)
            throws Exception {
        String str = " ";
        // Stock preparation and payment run before the order row is updated. A bad deadline found
        // below therefore fails only after payment has been attempted.
        this.applyStockType(request, response);
        str += getPaymentMessage(request, response);
        
        DoResponse response1 = new DoResponse();
        
        // These select the do_order data object, an update by index field, and orderId as the
        // index. They are set before the wrapper on the next step is built from request.req.
        request.setParameter("do_id", "do_order");
        request.setParameter("action", "updateByIndexField");
        request.setParameter("indexId", orderId);

        DoRequestI dorequest = new DoRequestHttp(request.req, request.res);
        dorequest.setParameter("code_area_creator", dorequest.getParameter("code_area"));
        dorequest.setParameter("code_area_owner", "10010101");
        dorequest.setParameter("code_area_assignor", "10010101");
        // The deadline is checked just before the order update, so an invalid date stops the row
        // from being changed.
        if(!DateHelper.isValidDate(dorequest.getParameter("date_deadline"))) throw new Exception("截止日期格式错误!");
        
        dorequest.setParameter("id_wrk_state", taskHelper.findNextState("create"));
        dorequest.setParameter("date_create", DateHelper.getCurDate());
        dorequest.setParameter("time_create", DateHelper.getCurTime());
        dorequest.setParameter("id_oper", operatorId);

        int affectedRows = doService.execute(dorequest, response1);
        str += (affectedRows + "订单记录被修改");
        // The task detail is recorded after the order update. Its prestate still comes from the
        // orderMap loaded in execute, so it is the state before this action.
        str += this.recordTaskDetail("create", request, response);
        str+=getStockOutMessage(request,response);
        str+=getStockReturnMessage(request,response);
        return str;
    }

	/**
	 * Assigns the order: the owner comes from code_area_owner (already checked in execute) and the
	 * assignor is the acting code_area.
	 */
	private String assignOrder(VRequest request,VResponse response)throws Exception {        
		String str = " ";
        this.applyStockType(request, response);
        str +=getPaymentMessage(request,response);
        DoResponse response1 = new DoResponse();

        request.setParameter("do_id", "do_order");
        request.setParameter("action", "updateByIndexField");
        request.setParameter("indexId", orderId);

        DoRequestI dorequest = new DoRequestHttp(request.req, request.res);
        dorequest.setParameter("code_area_owner", request.req.getParameter("code_area_owner"));
        dorequest.setParameter("code_area_assignor", dorequest.getParameter("code_area"));
        if(!DateHelper.isValidDate(dorequest.getParameter("date_deadline"))) throw new Exception("截止日期格式错误!");
        
        // The next state for "assign" is stored together with the assignment date and time.
        dorequest.setParameter("id_wrk_state", taskHelper.findNextState("assign"));
        dorequest.setParameter("date_assign", DateHelper.getCurDate());
        dorequest.setParameter("time_assign", DateHelper.getCurTime());
        dorequest.setParameter("id_oper", operatorId);
        int affectedRows = doService.execute(dorequest, response1);
        str += (affectedRows + "订单记录被修改");
        str += this.recordTaskDetail("assign", request, response);
        str+=getStockOutMessage(request,response);
        str+=getStockReturnMessage(request,response);
        return str;
    }
	
	/**
	 * Creates and assigns in one update. It fills creator, owner and assignor and stamps both
	 * create and assign dates with the current date and time.
	 */
	private String createAndAssignOrder(VRequest request,VResponse response)throws Exception {        
		String str = " ";
        this.applyStockType(request, response);
        str +=getPaymentMessage(request,response);
        DoResponse response1 = new DoResponse();

        request.setParameter("do_id", "do_order");
        request.setParameter("action", "updateByIndexField");
        request.setParameter("indexId", orderId);

        DoRequestI dorequest = new DoRequestHttp(request.req, request.res);
        dorequest.setParameter("code_area_creator", request.req.getParameter("code_area"));
        dorequest.setParameter("code_area_owner", request.req.getParameter("code_area_owner"));
        dorequest.setParameter("code_area_assignor", dorequest.getParameter("code_area"));
        if(!DateHelper.isValidDate(dorequest.getParameter("date_deadline"))) throw new Exception("截止日期格式错误!");
        // The state is taken from the "assign" transition rather than "create", and the task
        // detail below is also recorded as "assign".
        dorequest.setParameter("id_wrk_state", taskHelper.findNextState("assign"));
        
        dorequest.setParameter("date_create", DateHelper.getCurDate());
        dorequest.setParameter("time_create", DateHelper.getCurTime());
        
        dorequest.setParameter("date_assign", DateHelper.getCurDate());
        dorequest.setParameter("time_assign", DateHelper.getCurTime());
        dorequest.setParameter("id_oper", operatorId);
        
        int affectedRows = doService.execute(dorequest, response1);
        str += (affectedRows + "订单记录被修改");
        str += this.recordTaskDetail("assign", request, response);
        str+=getStockOutMessage(request,response);
        str+=getStockReturnMessage(request,response);
        return str;
    }
	
    /**
     * Moves the order to the state after "done" and stamps date_done and time_done.
     */
    private String completeOrder(VRequest request,VResponse response)throws Exception {    	
		String str = " ";
        this.applyStockType(request, response);
        str +=getPaymentMessage(request,response);
        DoResponse response1 = new DoResponse();
        request.setParameter("do_id", "do_order");
        request.setParameter("action", "updateByIndexField");
        request.setParameter("indexId", orderId);
        DoRequestI dorequest = new DoRequestHttp(request.req, request.res);
        dorequest.setParameter("id_wrk_state", taskHelper.findNextState("done"));
        dorequest.setParameter("date_done", DateHelper.getCurDate());
        dorequest.setParameter("time_done", DateHelper.getCurTime());
        dorequest.setParameter("id_oper", operatorId);
        int affectedRows = doService.execute(dorequest, response1);
        str += (affectedRows + "订单记录被修改");
        str += this.recordTaskDetail("done", request, response);        
        str+=getStockOutMessage(request,response);
        str+=getStockReturnMessage(request,response);
        return str;    	
    }
	
    /**
     * Moves the order to the state after "close" and stamps date_close and time_close.
     */
    private String closeOrder(VRequest request,VResponse response)throws Exception{
		String str = " ";
        this.applyStockType(request, response);
        str +=getPaymentMessage(request,response);
        DoResponse response1 = new DoResponse();
        request.setParameter("do_id", "do_order");
        request.setParameter("action", "updateByIndexField");
        request.setParameter("indexId", orderId);
        DoRequestI dorequest = new DoRequestHttp(request.req, request.res);
        dorequest.setParameter("id_wrk_state", taskHelper.findNextState("close"));
        dorequest.setParameter("date_close", DateHelper.getCurDate());
        dorequest.setParameter("time_close", DateHelper.getCurTime());
        dorequest.setParameter("id_oper", operatorId);
        int affectedRows = doService.execute(dorequest, response1);
        str += (affectedRows + "订单记录被修改");
        str += this.recordTaskDetail("close", request, response);        
        str+=getStockOutMessage(request,response);
        str+=getStockReturnMessage(request,response);
        return str;    	
    }    
        
    /**
     * Moves the order to the state after "cancel"; the cancel time is stored in the same
     * date_close and time_close columns as a close.
     */
    private String cancelOrder(VRequest request,VResponse response)throws Exception{
		String str = " ";   
        this.applyStockType(request, response);
        str +=getPaymentMessage(request,response);
        DoResponse response1 = new DoResponse();
        request.setParameter("do_id", "do_order");
        request.setParameter("action", "updateByIndexField");
        request.setParameter("indexId", orderId);
        DoRequestI dorequest = new DoRequestHttp(request.req, request.res);
        dorequest.setParameter("id_wrk_state", taskHelper.findNextState("cancel"));
        dorequest.setParameter("date_close", DateHelper.getCurDate());
        dorequest.setParameter("time_close", DateHelper.getCurTime());
        dorequest.setParameter("id_oper", operatorId);
        int affectedRows = doService.execute(dorequest, response1);
        str += (affectedRows + "订单记录被修改");
        str += this.recordTaskDetail("cancel", request, response);        
        str+=getStockOutMessage(request,response);
        str+=getStockReturnMessage(request,response);    	
        return str;	    	
    }
	          
    /**
     * Runs any other workflow action, only moving the order to the next state.
     */
    private String applyWorkAction(VRequest request, VResponse response)
            throws Exception {
        String str = " ";
        this.applyStockType(request, response);
        str +=getPaymentMessage(request,response);
        DoResponse response1 = new DoResponse();

        request.setParameter("do_id", "do_order");
        request.setParameter("action", "updateByIndexField");
        request.setParameter("indexId", orderId);

        DoRequestI dorequest = new DoRequestHttp(request.req, request.res);
        // The state comes from the action name exactly as requested, and no action-specific dates
        // are written.
        dorequest.setParameter("id_wrk_state", taskHelper.findNextState(wrkAction));
        dorequest.setParameter("id_oper", operatorId);
        int affectedRows = doService.execute(dorequest, response1);
        str += (affectedRows + "订单记录被修改");
        str += this.recordTaskDetail(wrkAction, request, response);        
        str+=getStockOutMessage(request,response);
        str+=getStockReturnMessage(request,response);
        return str;
    }

    /**
     * Inserts a new task detail record and sends the notices.
     *
     * @param curAction the workflow action being performed
     * @return a info string with the number of inserted records
     * @throws Exception
     */
    private String recordTaskDetail(String curAction, VRequest request, VResponse response)
            throws Exception {
        String result = " ";
        DoResponseI response2 = new DoResponse();
        // One task-detail row is inserted per workflow step, linked to the order through id_task.
        DoRequestI dorequest2 = new DoRequestLocal("do_task_detail");
        dorequest2.setParameter("action", "Insert");
        // The literal "自动" is passed as the id. The id actually stored is read back from response2
        // under "id_task_detail_generated" for the notices below.
        dorequest2.setParameter("id_task_detail", "自动");
        dorequest2.setParameter("id_task", request.getParameter("id_order"));
        dorequest2.setParameter("id_wrk", wrkId);
        // This orderMap was loaded before the order update, so the prestate is the state the
        // action started from.
        dorequest2.setParameter("id_prestate", orderMap.get2("id_wrk_state"));
        dorequest2.setParameter("id_wrk_action", taskHelper.getActionId(curAction));
        dorequest2.setParameter("id_wrk_state", taskHelper.findNextState(curAction));
        dorequest2.setParameter("date_action", DateHelper.getCurDate());
        dorequest2.setParameter("time_action", DateHelper.getCurTime());
        dorequest2.setParameter("id_area", areaCode);
        dorequest2.setParameter("id_oper", operatorId);
        dorequest2.setParameter("memo", request.getParameter("memo_detail"));
        dorequest2.setParameter("sms2", request.getParameter("sms2"));
        dorequest2.setParameter("mail2", request.getParameter("mail2"));
        int rows = doService.execute(dorequest2, response2);
        result = (rows + "条任务明细记录被增加");

        VDBOperWeb helper=new VDBOperWeb();
        helper.init(request,response);
        String customerId=request.req.getParameter("cust_id");
        
        // The customer is looked up unless cust_id is null or "1000" after trimming. Otherwise
        // customMap keeps its previous value, which is null on the first call.
        if(customerId!=null&&!customerId.trim().equalsIgnoreCase("1000")) customMap=helper.getCustById(customerId);
        // The order is reloaded so that the SMS, mail and MQ notices carry the row as it is after
        // this step's update.
        orderMap=loadOrder(orderId);
        this.taskHelper.sendSmsNotice(orderMap,customMap,response2.getParameter("id_task_detail_generated"),request);
        this.taskHelper.sendMailNotice(orderMap,customMap,response2.getParameter("id_task_detail_generated"),request); 
        taskHelper.sendMqNotice("7", request.getParameter("id_order"), orderMap,customMap,response2.getParameter("id_task_detail_generated"),request);
        return result;
    }

    /**
     * @param id_order
     * @return the order row
     * @throws Exception if the order does not exist
     */
    private MyHashMap loadOrder(String id_order) throws Exception {
        QueryRequestI qReq = new QueryRequestLocal("qo_order");
        qReq.setParameter("id_order", id_order);
        MyHashMap map = queryService.getOneRowValue(qReq);
        // A missing order stops the step with "record <id> does not exist".
        if (map == null)
            throw new Exception("记录" + id_order + "不存在");
        return map;
    }

    /**
     * @param id_order query conditions
     * @return the detail rows of the order
     * @throws Exception
     */
    private ArrayList loadOrderDetails(String id_order) throws Exception {
        QueryRequestI qReq = new QueryRequestLocal("qo_ord_detail");
        qReq.setParameter("id_order", id_order);
        // Element 0 of getMultipleRows is taken as the list of detail rows.
        ArrayList alarray = (ArrayList) queryService.getMultipleRows(qReq).get(0);
        // An order without details is rejected only when the "hasGoodsB4OrdTask" config is on;
        // otherwise an empty list is returned.
        if (SP.getBoolConfig("hasGoodsB4OrdTask") && alarray.size() == 0)
            throw new Exception("记录" + id_order + "的明细不存在");
        return alarray;
    }

    private void applyStockType(VRequest request, VResponse response)
            throws Exception {
        // This is the same edition check that created stockHandler in execute, so stockHandler is
        // non-null past this point.
        if (!(VersionManager.isE()||VersionManager.val("ae"))) return;
        // The configured action names default to "done" and "return" and are compared
        // case-sensitively. For example, wrkAction "Done" dispatches to completeOrder but matches
        // neither here.
        if (SP.getStringConfig("actionStkSaleOut","done").equals(wrkAction)) {
            // code_stkinottype is "1" for a sale stock-out and "2" for a return. It is set before
            // prepare, which receives the request.
            request.setParameter("code_stkinottype", "1");
            stockHandler.prepare(request, response);
        } else if (SP.getStringConfig("actionStkSaleReturn","return").equals(wrkAction)) {
            request.setParameter("code_stkinottype", "2");
            stockHandler.prepare(request, response);
        }
    }

    /**
     * Processes the stock-out prepared earlier by applyStockType and returns the handler's
     * "stkmsg" text. It returns an empty string in other editions or for other actions.
     */
    private String getStockOutMessage(VRequest request, VResponse response)
            throws Exception {
        if (!(VersionManager.isE()||VersionManager.val("ae"))) return "";

        if (SP.getStringConfig("actionStkSaleOut","done").equals(wrkAction)) {
            stockHandler.process(request, response);
            return (String) response.getData("stkmsg");
        }
        return "";
    }

    /**
     * The return counterpart of getStockOutMessage, triggered by the configured return action,
     * default "return".
     */
    private String getStockReturnMessage(VRequest request, VResponse response)
            throws Exception {
        if (!(VersionManager.isE()||VersionManager.val("ae"))) return "";

        if (SP.getStringConfig("actionStkSaleReturn","return").equals(wrkAction)) {
            stockHandler.process(request, response);
            return (String) response.getData("stkmsg");
        }
        return "";
    }

    private String getPaymentMessage(VRequest request, VResponse response)
            throws Exception {
        // Payment runs only for the action configured as "actionOrdPay", default "done", and
        // unlike the stock steps it ignores the edition.
        if (SP.getStringConfig("actionOrdPay","done").equals(wrkAction)) {
            String paytypeid = request.getParameter("code_pay_type");
            if (paytypeid == null)
                throw new Exception("支付方式不存在");
            // A pay type of "1" or "8" skips the payment call and adds no message, but a missing
            // pay type is still an error.
            if (paytypeid.equals("1") || paytypeid.equals("8")) return "";
            if (request.getParameter("amt_cur") == null) {
                // When no amount is given, the order's full outstanding amt_owe from the
                // pre-update orderMap is paid.
                request.setParameter("amt_cur", orderMap.get2("amt_owe"));
            }
            request.setParameter("memo_ordfin", request.getParameter("memo_detail"));
            paymentHandler.payOrder(request, response);
            return (String) response.getData("ordmsg");
        }
        return "";
    }
}
