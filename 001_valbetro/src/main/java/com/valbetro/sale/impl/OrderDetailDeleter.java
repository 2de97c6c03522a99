/*
 * Deletes the detail rows of one order through the generic data-object service, then recomputes
 * that order's needed and owed amounts from the details that remain. deleteOrderDetails wires the
 * request's connection into both services, runs the delete and then calls updateOrderAmount.
 * updateOrderAmount sums the remaining detail totals, reads the amount already paid and writes
 * both values back to the order. Both database writes reuse the same doService and doResponse
 * fields. The outcome goes to the VResponse as code 0 with a summary, or -1 with the exception
 * text.
 */
package com.valbetro.sale.impl;

import com.valbetro.qo.dbo.DoRequestHttp;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.ComUtil;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class OrderDetailDeleter {
	static Logger logger = Logger.getLogger(OrderDetailDeleter.class.getName());

	
	/**
	 * When the request carries a connection, both services are pointed at it, so the delete and
	 * the amount update use the same connection.
	 */
	DoService doService=new DoService();
	QueryService queryService=new QueryService();
    
    MyHashMap resultMap=new MyHashMap();
    /**
     * Shared by both execute calls below; neither call reads it afterwards.
     */
    DoResponseI doResponse=new DoResponse();
    
    
    String message="";    

    
    /**
     * Deletes the order detail records and updates the amounts of the order.
     *
     * @param request
     * @param response
     * @return
     * @throws Exception
     */
    public int deleteOrderDetails(VRequest request,VResponse response)throws Exception{
    	 String result="";
    	 logger.debug("delete order detail here................");
         try{
             // The connection is looked up under "_connection_". If it is absent, each service
             // keeps whatever connection it already had.
             Connection con = (Connection) request.getData("_connection_");
             if(con!=null) doService.setCon(con);
             if(con!=null) queryService.setCon(con);
             
        	// The data object is chosen through a servlet-request attribute before the
        	// DoRequestHttp wrapper is built from that request. The action then deletes by the
        	// request's index fields.
        	request.getReq().setAttribute("do_id","do_order_detail");
			DoRequestI dorequest=new DoRequestHttp(request.getReq(), request.getRes());
			dorequest.setParameter("action","delByIndexFields");
			int affectedRows=doService.execute(dorequest, doResponse);
			result=result+affectedRows+"条订单明细记录被删除";
            
            //---------update order amt_need and amt_owe------------------------------------------
            affectedRows = updateOrderAmount(request,response);
            result=result+","+affectedRows+"条订单被修改";
          }
          catch(Exception e){
        	 // Any failure in either step lands here. The caller gets -1 and the exception text,
        	 // and the row counts gathered so far are dropped.
        	 response.setRCode(-1);
        	 response.setmsg(e.toString());
             return -1;
          }
          response.setRCode(0);          
          response.setmsg(result);
		  return 0;
    }


    private int updateOrderAmount(VRequest request,VResponse response)throws Exception{
    	int affectedRows=0;
        String amt_final_total=null;
        String amt_real="";
        // quotes are doubled because the id is put into a literal SQL statement
        String idOrder = request.getParameter("id_order");
        if (idOrder != null) idOrder = idOrder.replace("'", "''");
        // The sum runs as a literal SQL statement through the generic "qo_fastsql" query.
        QueryRequestLocal qReq = new QueryRequestLocal("qo_fastsql");
        qReq.setParameter("_statement_","select sum(amt_total) as amt_final_total from ord_detail "
                + " where id_order= '" + idOrder + "'");
        amt_final_total = queryService.getOneFieldValue(qReq, "amt_final_total");
        logger.debug("amt_final_total="+amt_final_total);
        // With no details left, SUM gives no number, so the need falls back to "0.00". The same
        // fallback applies to the paid amount below.
        if(!ComUtil.isNumber(amt_final_total)) amt_final_total="0.00";
        qReq = new QueryRequestLocal("qo_order");
        // The raw, unescaped id is used here because it is passed as a named parameter of the
        // qo_order query, not spliced into SQL.
        qReq.setParameter("id_order", request.getParameter("id_order"));
        amt_real = queryService.getOneFieldValue(qReq, "amt_real");
        if(!ComUtil.isNumber(amt_real)) amt_real="0.00";
        // Owed is need minus paid. For example, remaining details of 30 and 20 with 10 paid give
        // amt_need "50.00" (as the database returns it) and amt_owe "40.0".
        double amt_owed=Double.valueOf(amt_final_total)-Double.valueOf(amt_real);        
        // This overwrites the "do_order_detail" attribute set in deleteOrderDetails, so the new
        // wrapper targets the order table.
        request.getReq().setAttribute("do_id","do_order");
        DoRequestI dorequest=new DoRequestHttp(request.getReq(), request.getRes());
        dorequest.setParameter("action","batchUpdate");
        dorequest.setParameter("amt_need",amt_final_total);
        dorequest.setParameter("amt_owe",String.valueOf(amt_owed));
        dorequest.setParameter("id_order", request.getParameter("id_order"));
        affectedRows = doService.execute(dorequest,doResponse);
        return affectedRows;
    }
}
