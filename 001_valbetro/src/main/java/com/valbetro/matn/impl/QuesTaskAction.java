/*
 * Moves a service consultation record through its workflow. execute checks the caller's role for
 * the requested action, loads the record, and picks one transition method by code_wrk_action and
 * ifAssign. Each transition updates the do_ques row keyed by qid with the next state from
 * WorkflowManager, action timestamps and the operator. logTaskDetail then inserts a do_task_detail
 * row and sends SMS, mail and MQ notices. Request values live in instance fields filled by
 * execute, so the transition methods and logTaskDetail rely on execute running first. Every
 * exception ends as rCode -1 with the exception text.
 */
package com.valbetro.matn.impl;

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

/**服务咨询记录任务变迁控制类
 */
public class QuesTaskAction implements VBizExecuterI
{
  
	static Logger logger=Logger.getLogger(QuesTaskAction.class.getName());
  DoService doService=new DoService();
  QueryService queryService=new QueryService();
  /**
   * Holds the record as loaded before the transition so logTaskDetail can record its prior state;
   * logTaskDetail replaces it with the reloaded row afterwards.
   */
  MyHashMap quesRow=null;
  /**
   * Customer row passed to the notices; it is replaced only when cust_id is present and not
   * "1000", otherwise it keeps its previous value, null on a fresh instance.
   */
  MyHashMap custRow=null;
  WorkflowManager workflow=null;
  String wrkCode=null;
  String wrkAction=null;
  /**
   * Set true only for a create request with ifAssign "true", which routes to createAndAssignQues
   * instead of createQues.
   */
  boolean ifAssign=false;
  String qid=null;
  String operatorId=null;
  String codeArea=null;
  MatnHelper helper=null;
  boolean newFlag=false;
  boolean gotoFlag=false;
  
  
  public int execute(VRequest request,VResponse response) throws Exception
	{
  	
  	String msg=" ";
  	
    try
    {	
    	
    	   // The shared connection from the request data, when present, is given to both services,
    	   // so the updates and the record queries run on it.
    	   Connection con=(Connection)request.getData("_connection_");
    	   if(con!=null)  doService.setCon(con);
         if(con!=null)  queryService.setCon(con);    	   
      
      new SP();    
      
      // operatorId is read twice: the id_oper value read below replaces code_operator, so id_oper
      // is what gets written and logged.
      operatorId=request.req.getParameter("code_operator");
      codeArea=request.getParameter("code_area");
      wrkCode=request.req.getParameter("code_wrk");
      wrkAction=request.req.getParameter("code_wrk_action");
          
      String codeRole=request.req.getParameter("code_role");
      operatorId=request.req.getParameter("id_oper");
      qid=request.req.getParameter("qid");
      // The workflow for code_wrk must exist before any role check or state lookup; the role is
      // first checked against the requested action.
      workflow=new WorkflowManager(wrkCode,request,response);
      
      workflow.checkRoleByCode(wrkAction,codeRole);      
      String ifAssignValue=request.req.getParameter("ifAssign");
      // Creating with assignment also needs the assign role and a concrete owner: a null owner,
      // "10010101" or "%" throws before anything is written.
      if(ifAssignValue!=null && ifAssignValue.equalsIgnoreCase("true") && wrkAction!=null && wrkAction.equalsIgnoreCase("create"))
      {
      	ifAssign=true;
        workflow.checkRoleByCode("assign",codeRole);      	
      	String codeAreaOwner=request.req.getParameter("code_area_owner");
      	if(codeAreaOwner==null || (codeAreaOwner!=null && (codeAreaOwner.equals("10010101") || codeAreaOwner.equals("%"))))
      		throw new Exception("请指定所有者（被分配任务的职员)");
      }
      
      // A plain assign action applies the same role and owner checks as create-with-assign.
      if(wrkAction!=null && wrkAction.equalsIgnoreCase("assign"))
      {
        workflow.checkRoleByCode("assign",codeRole);      	
      	String codeAreaOwner=request.req.getParameter("code_area_owner");
      	if(codeAreaOwner==null || (codeAreaOwner!=null && (codeAreaOwner.equals("10010101") || codeAreaOwner.equals("%"))))
      		throw new Exception("请指定所有者（被分配任务的职员)");
      }
      
      // Loaded before any update so the prior state is still available to logTaskDetail; a missing
      // record throws here and no transition runs.
      quesRow=loadQues(qid);
      helper=new MatnHelper();
      helper.bindConnection(request, response);
      
      // Matching ignores case. For example, "create" with ifAssign "true" goes to
      // createAndAssignQues and "assign" goes to assignQues, while any action other than create,
      // assign, done, close or cancel falls through to updateQuesState.
      if(ifAssign==false && wrkAction.equalsIgnoreCase("create"))
      {
      	msg=createQues(request,response);
      }
      else if(ifAssign==true && wrkAction.equalsIgnoreCase("create"))
      {
      	msg=createAndAssignQues(request,response);      	
      }
      else if(wrkAction.equalsIgnoreCase("assign"))
      {
      	msg=assignQues(request,response);        
      }      
      else if(wrkAction.equalsIgnoreCase("done"))
      {
      	msg=doneQues(request,response);        
      }
      else if(wrkAction.equalsIgnoreCase("close"))
      {
      	msg=closeQues(request,response);        
      } 
      else if(wrkAction.equalsIgnoreCase("cancel"))
      {
      	msg=cancelQues(request,response);        
      }       
      else 
      {
      	msg=updateQuesState(request,response);        
      }

      
    }
    catch(Exception e)
    {
      response.setRCode(-1);
      response.setmsg(e.toString());
      return -1;
      
    }

    response.setRCode(0);
    response.setmsg(msg);
     
    return 0;

  }

  
  /**
   * Writes the create transition: creator area from code_area, the next state for "create", and
   * the creation date and time. date_deadline must pass DateHelper.isValidDate, or the method
   * throws before the update runs.
   */
  private String createQues(VRequest request,VResponse response) throws Exception
  {
     int i=0;
     String msg=" ";
     DoResponse doRes=new DoResponse();
     
     // These three parameters are placed on the request before DoRequestHttp wraps it, so the
     // update targets the do_ques row whose id is qid.
     request.setParameter("do_id","do_ques");     
     request.setParameter("action","updateByIndexField");     
     request.setParameter("indexId",qid);     
     
     
     
     DoRequestI quesDo =new DoRequestHttp(request.req,request.res);
     quesDo.setParameter("id_area_creator",quesDo.getParameter("code_area"));
     
    if(!DateHelper.isValidDate(quesDo.getParameter("date_deadline")))
       throw new Exception("截止日期格式错误!");     

     quesDo.setParameter("id_quesstatus", workflow.findNextState("create"));
     quesDo.setParameter("date_create",DateHelper.getCurDate());
     quesDo.setParameter("time_create",DateHelper.getCurTime());
     quesDo.setParameter("id_oper",operatorId);
     i=doService.execute(quesDo,doRes);

     // msg starts with a space and gathers the update count, then the detail log's own count text.
     msg+=i+"服务咨询记录被修改";     

     msg+=logTaskDetail("create",request,response);
     
     return msg;
  	
  }
  
  /**
   * Writes the owner from code_area_owner and the assignor from code_area, validates
   * date_deadline, and stores the next state for "assign" with the assignment date and time.
   */
  private String assignQues(VRequest request,VResponse response) throws Exception
  {
     int i=0;
     String msg=" ";
     DoResponse doRes=new DoResponse();
     
     request.setParameter("do_id","do_ques");     
     request.setParameter("action","updateByIndexField");     
     request.setParameter("indexId",qid);     
     
     
     DoRequestI quesDo =new DoRequestHttp(request.req,request.res);
     quesDo.setParameter("id_area_owner",request.req.getParameter("code_area_owner"));
     quesDo.setParameter("id_area_assignor",quesDo.getParameter("code_area"));
     
    if(!DateHelper.isValidDate(quesDo.getParameter("date_deadline")))
       throw new Exception("截止日期格式错误!");     

     quesDo.setParameter("id_quesstatus", workflow.findNextState("assign"));
     quesDo.setParameter("date_assign",DateHelper.getCurDate());
     quesDo.setParameter("time_assign",DateHelper.getCurTime());
     quesDo.setParameter("id_oper",operatorId);
     i=doService.execute(quesDo,doRes);

     msg+=i+"服务咨询记录被修改";     

     msg+=logTaskDetail("assign",request,response);
     
     return msg;
	
  }
  
  /**
   * Does create and assign in one update: creator, owner and assignor areas, the "assign" next
   * state, and both creation and assignment timestamps; the log entry also uses the "assign"
   * action.
   */
  private String createAndAssignQues(VRequest request,VResponse response) throws Exception
  {
     int i=0;
     String msg=" ";
     DoResponse doRes=new DoResponse();
     
     request.setParameter("do_id","do_ques");     
     request.setParameter("action","updateByIndexField");     
     request.setParameter("indexId",qid);     
     
     DoRequestI quesDo =new DoRequestHttp(request.req,request.res);
     quesDo.setParameter("id_area_creator",request.req.getParameter("code_area"));
     quesDo.setParameter("id_area_owner",request.req.getParameter("code_area_owner"));
     quesDo.setParameter("id_area_assignor",quesDo.getParameter("code_area"));
     
    if(!DateHelper.isValidDate(quesDo.getParameter("date_deadline")))
       throw new Exception("截止日期格式错误!");     

     quesDo.setParameter("id_quesstatus", workflow.findNextState("assign"));
     quesDo.setParameter("date_create",DateHelper.getCurDate());
     quesDo.setParameter("time_create",DateHelper.getCurTime());     
     quesDo.setParameter("date_assign",DateHelper.getCurDate());
     quesDo.setParameter("time_assign",DateHelper.getCurTime());
     quesDo.setParameter("id_oper",operatorId);
     i=doService.execute(quesDo,doRes);

     msg+=i+"服务咨询记录被修改";     

     msg+=logTaskDetail("assign",request,response);
     
     return msg;
  	
  }
  
  /**
   * Marks the record done with the next state for "done" and the done timestamps; no deadline
   * check applies here.
   */
  private String doneQues(VRequest request,VResponse response) throws Exception
  {
     int i=0;
     String msg=" ";
     DoResponse doRes=new DoResponse();
     
     request.setParameter("do_id","do_ques");     
     request.setParameter("action","updateByIndexField");     
     request.setParameter("indexId",qid);     
     
     
     DoRequestI quesDo =new DoRequestHttp(request.req,request.res);
     
     quesDo.setParameter("id_quesstatus", workflow.findNextState("done"));
     quesDo.setParameter("date_done",DateHelper.getCurDate());
     quesDo.setParameter("time_done",DateHelper.getCurTime());
     quesDo.setParameter("id_oper",operatorId);
     i=doService.execute(quesDo,doRes);

     msg+=i+"服务咨询记录被修改";     

     msg+=logTaskDetail("done",request,response);
     
     return msg;
	
  }
  
  /**
   * Closes the record with the "close" next state and the close timestamps.
   */
  private String closeQues(VRequest request,VResponse response) throws Exception
  {
     int i=0;
     String msg=" ";
     DoResponse doRes=new DoResponse();
     
     request.setParameter("do_id","do_ques");     
     request.setParameter("action","updateByIndexField");     
     request.setParameter("indexId",qid);     
     
     
     DoRequestI quesDo =new DoRequestHttp(request.req,request.res);
     
     quesDo.setParameter("id_quesstatus", workflow.findNextState("close"));
     quesDo.setParameter("date_close",DateHelper.getCurDate());
     quesDo.setParameter("time_close",DateHelper.getCurTime());
     quesDo.setParameter("id_oper",operatorId);
     i=doService.execute(quesDo,doRes);

     msg+=i+"服务咨询记录被修改";     

     msg+=logTaskDetail("close",request,response);
     
     return msg;
	
  }  

  /**
   * Cancellation reuses the date_close and time_close columns, with the next state for "cancel".
   */
  private String cancelQues(VRequest request,VResponse response) throws Exception
  {
     int i=0;
     String msg=" ";
     DoResponse doRes=new DoResponse();
     
     request.setParameter("do_id","do_ques");     
     request.setParameter("action","updateByIndexField");     
     request.setParameter("indexId",qid);     
     
     
     DoRequestI quesDo =new DoRequestHttp(request.req,request.res);
     
     quesDo.setParameter("id_quesstatus", workflow.findNextState("cancel"));
     quesDo.setParameter("date_close",DateHelper.getCurDate());
     quesDo.setParameter("time_close",DateHelper.getCurTime());
     quesDo.setParameter("id_oper",operatorId);
     i=doService.execute(quesDo,doRes);

     msg+=i+"服务咨询记录被修改";     

     msg+=logTaskDetail("cancel",request,response);
     
     return msg;
	
  } 
    
  
  /**
   * Generic transition for any other action: only the next state for wrkAction and the operator
   * are written, with no timestamps, and the log text comes before the update count in msg.
   */
  private String updateQuesState(VRequest request,VResponse response) throws Exception
  {
     int i=0;
     String msg=" ";
     DoResponse doRes=new DoResponse();
     
     request.setParameter("do_id","do_ques");     
     request.setParameter("action","updateByIndexField");     
     request.setParameter("indexId",qid);     
     
     
     DoRequestI quesDo =new DoRequestHttp(request.req,request.res);
     
     quesDo.setParameter("id_quesstatus", workflow.findNextState(wrkAction));
     quesDo.setParameter("id_oper",operatorId);
     i=doService.execute(quesDo,doRes);

     msg+=logTaskDetail(wrkAction,request,response);
     msg+=i+"服务咨询记录被修改";     
     
     return msg;
	
  }   
  
  
  
 /**
  * Inserts one do_task_detail row describing the transition, then reloads the record and sends
  * SMS, mail and MQ notices that carry the detail id generated by this insert.
  */
 private String logTaskDetail(String actionName,VRequest request,VResponse response) throws Exception
 {
 	  String msg=" ";
    DoResponseI doResponse=new DoResponse();
 	  // id_task_detail "自动" lets the insert generate the id, which the notices read back as
 	  // id_task_detail_generated.
 	  DoRequestI doRequest=new DoRequestLocal("do_task_detail");
    doRequest.setParameter("action","Insert");
    doRequest.setParameter("id_task_detail","自动");
    doRequest.setParameter("id_task",request.getParameter("qid"));
    doRequest.setParameter("id_wrk",wrkCode);
    // The previous state comes from quesRow as loaded in execute, before this transition's update,
    // so it must be read ahead of the reload below.
    doRequest.setParameter("id_prestate", quesRow.get2("id_quesstate"));    
    doRequest.setParameter("id_wrk_action", workflow.getActionId(actionName));
    // findNextState is asked with the same action the caller used, so this matches the state the
    // transition just wrote.
    doRequest.setParameter("id_wrk_state", workflow.findNextState(actionName));
    doRequest.setParameter("date_action", DateHelper.getCurDate());
    doRequest.setParameter("time_action", DateHelper.getCurTime());
    doRequest.setParameter("id_area", codeArea);
    doRequest.setParameter("id_oper", operatorId);
    doRequest.setParameter("memo", request.getParameter("memo_detail"));
    doRequest.setParameter("sms2",request.getParameter("sms2"));
    doRequest.setParameter("mail2", request.getParameter("mail2"));
 	  
    int doCnt=doService.execute(doRequest,doResponse);
    msg=doCnt+"条任务明细记录被增加";    
    
    VDBOperWeb opWeb=new VDBOperWeb();
    opWeb.init(request, response);
    
    
    String cust_id=request.req.getParameter("cust_id");
    // A missing cust_id or "1000" (trimmed, in any case) leaves custRow unchanged.
    if(cust_id!=null && !cust_id.trim().equalsIgnoreCase("1000")) custRow=opWeb.getCustById(cust_id);
   
    // Reloaded so the notices see the record after this transition's update.
    quesRow=loadQues(qid);
    
    workflow.sendSmsNotice(quesRow,custRow, doResponse.getParameter("id_task_detail_generated"), request);
    workflow.sendMailNotice(quesRow,custRow, doResponse.getParameter("id_task_detail_generated"), request);
   
    workflow.sendMqNotice("12", request.getParameter("qid"),quesRow,custRow, doResponse.getParameter("id_task_detail_generated"), request);
    
 	  return msg;
 	
 }
 
 /**
  * Runs query qo_ques_info with the given qid and returns its single row; when no row is found it
  * throws with the qid in the message.
  */
 private MyHashMap loadQues(String qid) throws Exception
 {
     QueryRequestI qreq=new QueryRequestLocal("qo_ques_info");
     
     qreq.setParameter("qid",qid);
    
     MyHashMap quesRow=queryService.getOneRowValue(qreq);
     
    if(quesRow==null) throw new Exception("记录"+qid+"不存在");
     
    return quesRow;	
 	
 }
 

}
