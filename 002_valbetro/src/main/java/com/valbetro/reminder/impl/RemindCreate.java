/*
 * Creates reminder rows through DoService using the do_rmd object. addRemind picks the owner,
 * inserts the row and puts the generated id_rmd and the title into the response. updateCycle then
 * writes a cycle id onto that row with a batch update. Both methods share the doResponse field,
 * and only addRemind calls initConnection, so updateCycle relies on connections set by an earlier
 * call on the same instance.
 */
package com.valbetro.reminder.impl;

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

public class RemindCreate {

	DoService doService = new DoService();
	QueryService queryService = new QueryService();
	MyHashMap params = null;
	String generatedId = null;
	DoResponseI doResponse = new DoResponse();

	static Logger logger = Logger.getLogger(RemindCreate.class
			.getName());

	public RemindCreate() {

	}

	public void initConnection(VRequest req, VResponse res) throws Exception {
		Connection con = (Connection) req.getData("_connection_");
		if (con != null) {
			this.doService.setCon(con);
		}
		if (con != null) {
			this.queryService.setCon(con);
		}
	}

	public void addRemind(VRequest req, VResponse res) throws Exception {
		initConnection(req, res);//实例化doService
		int enforceRet = 0;

		String msg1 = "";
		// do_id is set on the request before the DoRequestHttp is built from the underlying
		// servlet request and response.
		req.setParameter( "do_id", "do_rmd" );
		DoRequestI updateRemind = new DoRequestHttp(req.getReq(), req.getRes());
		
		String ifAssign = req.req.getParameter("ifAssign");
		if (ifAssign!=null && ifAssign.equalsIgnoreCase("true")) { //如果分配任务
			String code_area_owner = req.req
					.getParameter("code_area_owner");
			String code_area2_owner = req.req
					.getParameter("code_area2_owner");
			String code_area3_owner = req.req
					.getParameter("code_area3_owner");
			// "%" means no owner chosen at that level; if all three levels are "%", the insert is
			// refused with an exception.
			if (code_area_owner.equals("%") && code_area2_owner.equals("%")
					&& code_area3_owner.equals("%")) {
				throw new Exception("请指定所有者（被分配任务的职员)");
			}

			String ownerCode;
			// The owner is the first value that is not "%", checked in the order code_area_owner,
			// code_area2_owner, code_area3_owner; e.g. "%", "D07", "%" gives D07.
			if (code_area_owner.equals("%") && code_area2_owner.equals("%")) {
				ownerCode = code_area3_owner;
			} else if (code_area_owner.equals("%")) {
				ownerCode = code_area2_owner; // 设置谁被分配这件任务
			} else { // 部门一
				ownerCode = code_area_owner;
			}
			updateRemind.setParameter("code_area_owner", ownerCode);// 设置所有者
			
		} else { //不有指定分配给别人，那被分配的就是创建者
			// Without ifAssign=true the reminder belongs to its creator, taken from
			// code_area_creator.
			updateRemind.setParameter("code_area_owner", req.req
					.getParameter("code_area_creator"));
		}
		
		updateRemind.setParameter("action", "Insert");
		// The returned count is built into the message "N条提醒记录被增加" and sent back under "rmdmsg".
		int result = doService.execute(updateRemind, doResponse);//真正插入rmd
		msg1 += result + "条提醒记录被增加";
		
		// The generated key is read from the shared doResponse after the insert and stored in
		// generatedId as well as in the response.
		generatedId = doResponse.getParameter("id_rmd_generated"); // 把已经产生的id_rmd返回去
		String titleText = req.req.getParameter("titleText");
		res.setData("titleText_generated", titleText ); // 主要部分则已经放入res中
		res.setData("id_rmd_generated", generatedId); // 主要部分则已经放入res中

		String reqcnt = req.getParameter("reqcnt");

		res.setData("rmdmsg", msg1);
	}

	// 如果是一次性的，周期id设为0,否则产生一个周期识别码
	public int updateCycle(VRequest req, VResponse res) throws Exception {
		int enforceRet = 0;

		// 先查看一下该提醒记录是否存在
		String querySql = "select sum(id_rmd) as rmd_real from rmd  where id_rmd= '"
				+ String.valueOf(req.getParameter("id_rmd_generated")).replaceAll("'", "''") + "'";
		QueryRequestLocal queryRequest = new QueryRequestLocal( "qo_fastsql" );// 本地取得实例
		queryRequest.setParameter( "_statement_", querySql );// 设置取得语句

		String rmd_real = queryService.getOneFieldValue( queryRequest, "rmd_real" );
		// If the sum is not a number, generatedId is reset to "0"; the update below still uses the
		// request's id_rmd_generated.
		if( !ComUtil.isNumber( rmd_real ) ){
			generatedId = "0";
		}
		String periodId = req.getParameter("id_cyc");
		// Unlike addRemind, do_id is set here as a servlet request attribute before the
		// DoRequestHttp is built.
		req.getReq().setAttribute( "do_id", "do_rmd" );
		DoRequestI updateRemind = new DoRequestHttp(req.getReq(), req.getRes());

		updateRemind.setParameter("action", "batchUpdate");
		updateRemind.setParameter("id_rmd", req
				.getParameter("id_rmd_generated"));
		updateRemind.setParameter("id_cyc", periodId);// 使每周的提醒具有相同id
														// cycle
		enforceRet = doService.execute(updateRemind, doResponse);//真正更新rmd

		// Returns the count reported by doService.execute for the batchUpdate.
		return enforceRet;
	}

}
