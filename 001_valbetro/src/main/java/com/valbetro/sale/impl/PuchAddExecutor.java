/*
 * Adds a purchase record through PuchAddGuard, but only when the request's vo_id is "vo_puch_add".
 * It reads the operator, area and vo_id parameters, then runs the guard's check and the guard's
 * addPuch in that order. The message the guard leaves in the response under "ordmsg" is returned
 * to the caller. Success is reported as rCode 0 with that message, and any exception as rCode -1
 * with the exception text.
 */
package com.valbetro.sale.impl;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import org.apache.log4j.Logger;

public class PuchAddExecutor {
  static Logger logger = Logger.getLogger(PuchAddExecutor.class.
                                          getName());
  MyHashMap orderRow = null;
  MyHashMap puchMap = null;
  String operatorCode = null;
  String areaCode=null;
  PuchAddGuard guard=new PuchAddGuard();
  String voId=null;
  public  PuchAddExecutor() {
  }

  public int execute(VRequest request, VResponse response) throws Exception {
    String msg;
    try {
       operatorCode = request.req.getParameter("code_operator");
       areaCode=request.getParameter("code_area");
       voId=request.req.getParameter("vo_id");
       // A missing vo_id fails before the guard is called at all.
       if(voId==null)
          throw new Exception("vo_id is null!");
       // The guard check runs before vo_id's value is tested, so a request with a wrong vo_id
       // still goes through check and is rejected afterwards.
       guard.check(request,response);
       if(voId.equals("vo_puch_add"))
        msg =buildMessage(request,response);
       else
          throw new Exception("vo_id is invalid!");
    } catch (Exception ex) {
      // Any exception from the guard or from the vo_id tests ends up here, so the caller sees -1
      // with the exception text rather than a thrown exception.
      response.setRCode( -1);
      response.setmsg(ex.toString());
      return -1;
    }
    response.setRCode(0);
    response.setmsg(msg);
    return 0;
  }

  public String buildMessage(VRequest request, VResponse response) throws
      Exception {
        guard.addPuch(request,response);
        // The message is whatever addPuch stored under "ordmsg". It is null if addPuch stored
        // nothing there.
        return (String)response.getData("ordmsg");
  }

}
