/*
 * Records a service consultation, first creating or updating the customer when asked.
 * addQuesAndService binds the shared database connection and runs the customer change through
 * do_5006 when ifAddCust is "true". It then settles cust_id on the request, inserts the question
 * through do_ques, and puts a combined count message and the generated question id on the
 * response. One DoResponse field serves both executes, so qid_generated is read after the question
 * insert.
 */
package com.valbetro.matn.impl;

import com.valbetro.qo.dbo.DoRequestHttp;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryService;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.sql.Connection;

public class MatnHelper 
{
  DoService doService=new DoService();
  QueryService queryService=new QueryService();
  MyHashMap custRow=null;
  String qidGenerated=null;
  DoResponseI doResponse=new DoResponse();

  /**
   * Takes the connection stored under "_connection_" in the request data and gives it to both
   * services; when it is absent, neither service is changed.
   */
  public void bindConnection(VRequest request,VResponse response) throws Exception
  {
    Connection con=(Connection)request.getData("_connection_");
    if(con!=null)  doService.setCon(con);
    if(con!=null)  queryService.setCon(con);
    
  }  

  public void addQuesAndService(VRequest request,VResponse response) throws Exception
  {
  	bindConnection(request,response);
  	int i=0;
  	String msg="";
  	
    String custId=request.getParameter("cust_id"); 
    String dtConsult=request.getParameter("dt_consult");
    DoRequestLocal doCust=new DoRequestLocal("do_5006");    
    String ifAddCust=request.getParameter("ifAddCust");
    if(ifAddCust!=null && ifAddCust.equals("true"))
    {
    	
    	
    	// The "自动" value selects an insert with a generated id; any other cust_id updates the
    	// existing customer keyed by that id. custId and phone must be present on this path, since
    	// equals and startsWith are called on them directly.
    	if(custId.equals("自动"))
    	{
    		doCust.setParameter("action", "Insert");
    		doCust.setParameter("cust_id", "自动");
    	} 
    	else
    	{
    		doCust.setParameter("action", "updateByIndexField");
    		doCust.setParameter("indexId", custId);
    		doCust.setParameter("cust_id", custId);    		
    	}   
    	
    	String contact=request.getParameter("contact");
    	String phone=request.getParameter("phone");
    	String unit=request.getParameter("unit");
    	String addr=request.getParameter("addr");
    	String areaCode=request.getParameter("code_area");
    	doCust.setParameter("contact", contact);
      // 手机号码存入phone2，其余存入phone1
      if(phone.startsWith("13") || phone.startsWith("15") || phone.startsWith("18") || phone.startsWith("013") || phone.startsWith("015") || phone.startsWith("018") )
      	doCust.setParameter("phone2", phone);
      else doCust.setParameter("phone1",phone);
      doCust.setParameter("unit", unit);
      doCust.setParameter("addr", addr);
      doCust.setParameter("id_area", areaCode);
      doCust.setParameter("id_location", "100100");
      doCust.setParameter("reg_date", dtConsult);
      doCust.setParameter("d1", "0");
      doCust.setParameter("score", "0");
      doCust.setParameter("code_val", "2");
      doCust.setParameter("code_src", "1");
      doCust.setParameter("code_business", "1");
      doCust.setParameter("code_invoice", "1");
    	
    	
     i=doService.execute(doCust,doResponse);    	
    	
    	msg=i+"条客户信息被增加";
    	// For an inserted customer the generated id replaces "自动" on the request before the
    	// question request is built from it.
    	if(custId.equals("自动")) 
    		request.setParameter("cust_id",doResponse.getParameter("cust_id_generated"));
    	else
    		request.setParameter("cust_id",custId);
    }
    
    
    else if(custId.equals("自动")) 
    	request.setParameter("cust_id","1000");
    else
    	request.setParameter("cust_id",custId);
    
    request.setParameter("do_id", "do_ques");
    DoRequestI doQues=new DoRequestHttp(request.getReq(),request.getRes());
    doQues.setParameter("action", "Insert");

    i=doService.execute(doQues,doResponse);    

    // With no customer step msg stays empty, so ordmsg holds only the question count.
    response.setData("ordmsg",msg+i+"条服务信息被增加");
    qidGenerated=doResponse.getParameter("qid_generated");
    response.setData("qid_generated",qidGenerated);
  }



}
