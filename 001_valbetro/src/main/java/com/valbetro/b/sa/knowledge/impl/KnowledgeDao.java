/*
 * Stores and reads knowledge records in table kme. insertKnowledge adds a record through DoService
 * using the do_kme definition. updateAccessCount bumps a record's browse count with direct SQL,
 * then reloads the record through QueryService. Both services take the JDBC connection stored in
 * the request under _connection_, and setupConnection passes it to them. Because
 * updateAccessCount's reload uses queryService, setupConnection must run before it. Results go
 * back in the response under kmemsg, kme_id_generated and _kmeAL_.
 */
package com.valbetro.b.sa.knowledge.impl;

import com.valbetro.qo.dbo.DoRequestHttp;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;

public class KnowledgeDao {
	/**
	 * These fields live with the DAO instance, so the response object and the last id, list and
	 * message carry over between calls on the same instance.
	 */
	String generatedId = null;
	ArrayList kmeList = null;
	DoService service = new DoService();
	String message = null;
	DoResponseI response = new DoResponse();
	QueryService queryService = new QueryService();
	
	/**
	 * Gives the request's connection to both services; when none is stored, each service keeps
	 * whatever connection it already had.
	 */
	public void setupConnection(VRequest request, VResponse res) throws Exception{
		Connection con = (Connection) request.getData("_connection_");
		if (con != null)
			service.setCon(con);
		if (con != null)
			queryService.setCon(con);
	}
	
	/**
	 * 新增一条知识信息
	 */
	public void insertKnowledge(VRequest request, VResponse res) throws Exception{
		setupConnection(request, res);
		
		//操作主表: kme
		request.setParameter("do_id", "do_kme");
		DoRequestI doRequest = new DoRequestHttp(request.getReq(), request.getRes());
		doRequest.setParameter("action", "Insert");
		int retCode = service.execute(doRequest, response);
		// The message starts with the count the service returns, for example 1 followed by the
		// text for records added.
		message = retCode + "条知识库信息被增加" ;
		res.setData("kmemsg", message);
		
		generatedId = response.getParameter("kme_id_generated");
		res.setData("kme_id_generated", generatedId);
	}
	
	/**
	 * 浏览一次知识信息，更新其浏览人数和最近浏览时间
	 */
	public void updateAccessCount(VRequest request, VResponse res) throws Exception{
		String kmeId = request.getParameter("kme_id");
		// The timestamp is the current date and the current time joined by a colon.
		String tmLastUpdate = DateHelper.getCurDate()+":"+DateHelper.getCurTime();
		// With no kme_id, nothing is updated and no kmemsg or list is set.
		if(kmeId != null){
			// 编号与时间作为参数传入SQL
			PreparedStatement ps = ((Connection) request.getData("_connection_")).prepareStatement("update kme set br_tms=br_tms+1,tm_last=? where kme_id=?");
			ps.setString(1, tmLastUpdate);
			ps.setString(2, kmeId);
			int retCode = ps.executeUpdate();
			ps.close();
			String message = retCode + "条知识库信息被修改" ;
			// The record is reloaded after the update, so an unknown id changes 0 rows and then
			// throws here.
			kmeList = loadKnowledgeList(kmeId);
			res.setData("_kmeAL_", kmeList);
			res.setData("kmemsg", message);
		}
	}
	
	/**
	 * Runs query qo_kme_search filtered by kme_id and takes the first element of the result as the
	 * row list; an empty list raises an exception naming the id.
	 */
	private ArrayList loadKnowledgeList(String kmeId) throws Exception{
		QueryRequestI req = new QueryRequestLocal("qo_kme_search");
		req.setParameter("kme_id", kmeId);
		ArrayList list = (ArrayList)queryService.getMultipleRows(req).get(0);
		if(list.size()==0)
			throw new Exception("记录"+kmeId+"不存在");
		return list;
	}
}
