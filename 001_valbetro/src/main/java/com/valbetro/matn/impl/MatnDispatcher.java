/*
 * Routes a request by its vo_id parameter to one of three MatnI operations and reports the outcome
 * on the response. dispatch initialises the service before choosing vo_project, vo_matn or
 * vo_sopertime_add. Any exception, including a missing or unknown vo_id, yields rCode -1 with the
 * exception text; otherwise the result is rCode 0.
 */
package com.valbetro.matn.impl;

import com.valbetro.b.sa.matn.web.MatnI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import org.apache.log4j.Logger;

public class MatnDispatcher 
{
	String voId=null;
	/**
	 * Set only by the vo_sopertime_add path; as an instance field it carries over between calls,
	 * so the other paths report its previous value, which is empty on a fresh instance.
	 */
	String resultMsg="";
  static Logger logger=Logger.getLogger(MatnDispatcher.class.getName());

  MatnI matnService=new MatnRequestSetup();


  public int dispatch(VRequest request,VResponse response) throws Exception

	{

     try
     {
     	voId=request.req.getParameter("vo_id");
     	if(voId==null)
    		throw new Exception("vo_id is null!");

    	matnService.init(request, response);
    	if(voId.equals("vo_project")) project(request,response);

    	else if(voId.equals("vo_matn")) matnAdd(request,response);
    	else if(voId.equals("vo_sopertime_add")) resultMsg=soperTimeAdd(request,response);
    	else
    		throw new Exception("vo_id is invalid!");

     }
     catch(Exception e)
     {
    	 response.setRCode(-1);
    	 response.setmsg(e.toString());
    	 return -1;
     }

     response.setRCode(0);
     response.setmsg(resultMsg);

     return 0;

	}

	public void project(VRequest request,VResponse response) throws Exception
	{

		matnService.QoProj(request,response);


	}
	public void matnAdd(VRequest request,VResponse response) throws Exception
	{

		matnService.MatnAdd(request,response);


	}
	public String soperTimeAdd(VRequest request,VResponse response) throws Exception
	{                                   
     return  matnService.SoperAdd(request,response);
	}


}
