/*
 * Routes knowledge requests by vo_id to KnowledgeDao: vo_kme_add inserts a record and vo_kme_uptm
 * records one view. dispatch reads the operator and area codes and hands the request's connection
 * to the DAO first. Any exception becomes return code -1 with the exception text as the message.
 * Success sets 0 and the kmemsg text the DAO left in the response.
 */
package com.valbetro.b.sa.knowledge.impl;

import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import org.apache.log4j.Logger;

public class KnowledgeEditor {
	/**
	 * Logs under KnowledgeWorkflow's class name, not this class's.
	 */
	static Logger logger = Logger.getLogger(com.valbetro.b.sa.knowledge.impl.KnowledgeWorkflow.class.getName());
	String operatorId = null;
	String areaCode = null;
	String voId = null;
	
	KnowledgeDao dao = new KnowledgeDao();
	DoResponseI response = new DoResponse();
	
	/**
	 * Returns 0 on success and -1 on any failure, matching the code set on res.
	 */
	public int dispatch(VRequest request, VResponse res) throws Exception {
		String returnMessage = " ";
		try {
			// 取得操作员和代理商
			operatorId = request.req.getParameter("code_operator");
			areaCode = request.getParameter("code_area");
			voId = request.req.getParameter("vo_id");
			// A missing vo_id and an unknown vo_id both end in the catch with -1.
			if(voId == null)
				throw new Exception("vo_id is null!");
			dao.setupConnection(request, res);
			
			if (voId.equals("vo_kme_add") ){
					returnMessage = addKme(request, res); 
			}
			else if (voId .equals("vo_kme_uptm")){
				returnMessage = updateKme(request, res);
			}
			else {
				throw new Exception("vo_id is invalid!");
			}
			
		}
		catch (Exception e) {
			res.setRCode(-1);
			res.setmsg(e.toString());
			return -1;
		}
		res.setRCode(0);
		res.setmsg(returnMessage);
		return 0;
	}

	
	public String addKme(VRequest request, VResponse res) throws Exception {
		dao.insertKnowledge(request, res);
		// Reads back the message insertKnowledge put into res under kmemsg.
		return (String) res.getData("kmemsg");
	}
	
	public String updateKme(VRequest request, VResponse res) throws Exception {
		dao.updateAccessCount(request, res);
		return (String) res.getData("kmemsg");
	}
}
