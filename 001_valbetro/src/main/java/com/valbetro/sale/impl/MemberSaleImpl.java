/*
 * Handles member accounts for the sales web layer: creating a member (alone or with a new
 * customer), recharging the balance, redeeming points, and charging a payment while adding points.
 * Each operation first looks a member up through QueryService; the lookup fills the shared fields
 * member and memberId, which the later update steps then read. Updates go through DoService, which
 * is chosen by the do_id request parameter. Balance and point changes then insert a finance detail
 * row. Because lookup results live in instance fields, an instance holds the state of its most
 * recent lookup between calls.
 */
package com.valbetro.sale.impl;

import com.valbetro.b.sa.sale.web.MemberHandler;
import com.valbetro.b.sa.sale.web.PasswordChanger;
import com.valbetro.b.sa.sale.web.SP;
import com.valbetro.qo.dbo.DoRequestHttp;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.Crypt;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.sql.Connection;
import java.util.ArrayList;

import org.apache.log4j.Logger;

public class MemberSaleImpl implements MemberHandler {
	DoService doService = new DoService();
	QueryService queryService = new QueryService();
	/**
	 * Last row found by a member lookup, or null after a miss; the recharge, redeem and payment
	 * methods read balance, points and status from it.
	 */
	MyHashMap member = null;
	MyHashMap customer = null;
	/**
	 * Set from the looked-up row and replaced by a generated id after an insert; later updates use
	 * it as the index key.
	 */
	String memberId = null;
	String customerHp = null;
	/**
	 * Result text, rebuilt by each operation and returned to the page as mebmsg.
	 */
	String message = "";
	static Logger logger = Logger.getLogger(MemberSaleImpl.class.getName());
	
	
	/**
	 * Takes the connection stored under _connection_ in the request data and gives it to both
	 * services. A null leaves whatever connection they already had.
	 */
	public void setConnection(VRequest request,VResponse response) throws Exception{
		Connection conn1= (Connection)request.getData("_connection_");
		if(conn1!=null) {			
			doService.setCon(conn1);
		}
		if(conn1 != null) {					
			queryService.setCon(conn1);			
		}
	}
	
	
	/**
	 * The checks run in order: the member id must be new, the customer must not already have a
	 * member, and the customer must exist. The second lookup overwrites member and memberId from
	 * the first.
	 */
	public void addMember(VRequest request,VResponse response) throws Exception
	{
		if(findMemberById(request,response) >= 1)
		{
			throw new Exception("会员号:"+request.getParameter("id_meb")+"已存在!");	
		}
		if(findMemberByCustomerId(request,response) >= 1)
		{
			throw new Exception("客户号:"+request.getParameter("cust_id")+"已使用!");	
		}
		if(findCustomerById(request,response) < 1)
		{
			throw new Exception("客户号:"+request.getParameter("cust_id")+"不存在!");	
		}
		DoResponseI dores = new DoResponse();	
		DoRequestI dore = new DoRequestHttp(request.req,request.res );
		dore.setParameter("action","Insert");		
		// The password is stored encrypted from the pwd2 field, not as entered.
		dore.setParameter("passwd", Crypt.encrypt(Crypt.getKey(), request.getParameter("pwd2")));		
		int retCode = doService.execute(dore,dores);
		message=retCode+"条会员记录被增加";
		// memberId changes only when the insert reports a generated id; otherwise it keeps the
		// value from the lookups.
		String id_meb_generated = dores.getParameter("id_meb_generated");	
		if(id_meb_generated != null)
			memberId = id_meb_generated;
		response.setData("mebmsg",message);
	}
	
	/**
	 * First inserts a customer through do_5006, then inserts a member linked to the generated
	 * customer id. Both inserts use a local DoService instance instead of the field.
	 */
	public void registerCustomerAndMember(VRequest request,VResponse response) throws Exception
	{
		if(findMemberById(request,response) >= 1)
		{
			throw new Exception("会员号:"+request.getParameter("id_meb")+"已存在!");	
		}
		// do_id is switched on the request before each DoRequestHttp is built, so the same request
		// object carries both inserts.
		request.setParameter("do_id","do_5006");
		DoRequestHttp dore = new DoRequestHttp(request.req,request.res);
		DoResponseI dores = new DoResponse();
		DoService custService = new DoService();
	  	int retCode = custService.execute(dore,dores );	
		message = retCode+"条客户记录被增加";	
		customerHp = dores.getParameter("cust_id_generated"); 
		request.setParameter("do_id","do_meb");
		request.setParameter("cust_id",customerHp);
		// A new member starts with id_valid "0"; the other methods refuse to act when it is "1".
		request.setParameter("id_valid","0");  		
		String password=request.getParameter("pwd2");
		request.setParameter("passwd", Crypt.encrypt(Crypt.getKey(),password ));
	
		DoResponseI dores2 = new DoResponse(); 		
		DoRequestI dore2 = new DoRequestHttp(request.req,request.res );
		dore2.setParameter("action","Insert");
		retCode = custService.execute(dore2,dores2  );	
		message = retCode+"条会员记录被增加";		
		String id_meb_generated = dores2.getParameter("id_meb_generated");
		if(id_meb_generated != null)
			memberId = id_meb_generated;	
		response.setData("mebmsg",message);
	}
		
	/**
	 * Adds amt_cur to both prepay and bal. For example, prepay 200 and bal 50 with amt_cur 30
	 * store prepay 230 and bal 80. A missing or non-numeric amt_cur throws before any write.
	 */
	public void rechargeMember(VRequest request,VResponse response) throws Exception
	{
		if(findMemberById(request,response) == 0)
		{
			throw new Exception("会员号:"+request.getParameter("id_meb")+"不存在!");	
		}
		// A status of "1" blocks the recharge before anything is written.
		if(member.get2("id_valid").equals("1")){
			throw new Exception("会员已注销!");
		}
		request.setParameter("do_id","do_meb");
		request.setParameter("id_meb",memberId);
		DoResponse dores=new DoResponse();
		DoRequestI dore=new DoRequestHttp(request.req,request.res);
		dore.setParameter("action","updateByIndexField");
		dore.setParameter("indexId",memberId);
		dore.setParameter("prepay",String.valueOf(member.getDouble("prepay",0)+Double.valueOf(request.getParameter("amt_cur")).doubleValue()));			
		double bal=member.getDouble("bal",0)+Double.valueOf(request.getParameter("amt_cur"));
		dore.setParameter("bal",String.valueOf(bal));
		int retCode = doService.execute(dore,dores);
		message=retCode+"条会员记录被修改";
		request.setParameter("do_id","do_mebfin_detl");
		DoRequestI dore2=new DoRequestHttp(request.req,request.res);	
		dore2.setParameter("id_mebfin_type","1");
		dore2.setParameter("action","Insert");
		// The detail row is type "1" and records the new balance with the current date and time.
		dore2.setParameter("id_mebfin_detl","_自动_");
		dore2.setParameter("dt_fin",DateHelper.getCurDate());
		dore2.setParameter("tm_fin",DateHelper.getCurTime());
		dore2.setParameter("bal",String.valueOf(bal));
		DoResponse dores2=new DoResponse();
		int retCode2 = doService.execute(dore2,dores2);
		message=message+retCode2+"条会员明细记录被增加";
		response.setData("mebmsg",message);
		// Reruns the member list query so the page can redisplay the same filtered, paged result
		// after the update.
		QueryRequestLocal queryReq = new QueryRequestLocal("qo_meb");
		String ack = request.getParameter("ack");
		String pn = request.getParameter("pn");
		// ack holds "#"-separated name=value filters. Pairs with no value, an empty name, or the
		// names vo_id, do_id, query_id or creat are skipped. For example, "name=Li#do_id=x#age"
		// keeps only name=Li. Each kept pair is passed to the query and echoed back to the page.
		String[] tms = ack == null ? new String[0] : ack.split("#");
		for(int k= 0;k < tms.length;k++){
			String[] tms2 = tms[k].split("=");
			if((tms2.length > 1)&&(tms2[0]!=null)&&(!tms2[0].equals(""))&&(!tms2[0].equals("vo_id"))&&
					(!tms2[0].equals("do_id"))&&(!tms2[0].equals("query_id"))&&(!tms2[0].equals("creat"))){
				logger.debug("条件   "+tms2[0]+"  值   "+tms2[1]);
				queryReq.setParameter(tms2[0],tms2[1]);	
				response.setData(tms2[0],tms2[1]);	
			}
			
		}
		response.setData("ack",ack);				
		queryReq.setParameter("pn",pn);	
		queryReq.setParameter("area_pattern",request.getParameter("area_pattern"));
		queryReq.setParameter("area_tbd",request.getParameter("area_tbd"));			
		// The split query sets layout and paging attributes on queryReq, and these are copied into
		// the response below.
		ArrayList finalResult=queryService.getMultipleRowsSplit(queryReq);
		response.setData("ArrayList",finalResult);
		response.setData("field_width_hp", queryReq.getAttribute("Field_Width"));
		response.setData("field_type_hp", queryReq.getAttribute("Field_Type"));		
		response.setData("tab_width", queryReq.getAttribute("Tab_Width")); 
		response.setData("field_tab_hp", queryReq.getAttribute("Field_Tab"));
		response.setData("field_name_al", queryReq.getAttribute("Field_Name_AL"));		
		response.setData("field_al", queryReq.getAttribute("Field_AL"));		
		response.setData("indexField", "id_meb");
		response.setData("_totalcnt_", queryReq.getParameter("_totalcnt_"));
		response.setData("_totalpn_", queryReq.getParameter("_totalpn_"));		
		response.setData("_prepn_",  queryReq.getAttribute("_prepn_"));
		response.setData("_nextpn_", queryReq.getAttribute("_nextpn_"));
		response.setData("_pn_", pn);
	}
	
	
	
	public void changePassword(VRequest request,VResponse response) throws Exception {
		String id_oper = request.req.getParameter("id_oper");
		String old_password = request.req.getParameter("old_password");
		String new_password = request.req.getParameter("new_password");
		PasswordChanger pc = new PasswordChanger();
		pc.change(id_oper,old_password,new_password);
	}
	
	public void resetCustomerStatus(VRequest request,VResponse response) throws Exception {
		String cust_id = request.req.getParameter("cust_id");
		request.setParameter("do_id","do_5006");
		DoRequestI dore = new DoRequestHttp(request.req,request.res);
		dore.setParameter("action","updateByIndexField");
		DoResponse dores=new DoResponse();
		DoService doService = new DoService();
		int retCode = doService.execute(dore,dores);
	}
	
	public void reserved(VRequest request,VResponse response) throws Exception
	{
		
	}
	
	/**
	 * Subtracts scr_cur points and adds amt_cur to the balance. For example, scr 500 and bal 10
	 * with scr_cur 200 and amt_cur 20 store scr 300 and bal 30. The detail row is type "2".
	 */
	public void redeemPoints(VRequest request,VResponse response) throws Exception
	{
		if(findMemberById(request,response) == 0)
		{
			throw new Exception("会员号:"+request.getParameter("id_meb")+"不存在!");	
		}	
		if(member.get2("id_valid").equals("1")){
			throw new Exception("会员已注销!");
		}
		request.setParameter("do_id","do_meb");
		request.setParameter("id_meb",memberId);
		DoResponse dores=new DoResponse();
		DoRequestI dore=new DoRequestHttp(request.req,request.res);
		dore.setParameter("action","updateByIndexField");
		dore.setParameter("indexId",memberId);
		double scr_redeem=Double.valueOf(request.getParameter("scr_cur"));
		double amt_redeem=Double.valueOf(request.getParameter("amt_cur"));
		// Written as !(x >= 0) so that NaN is rejected along with negatives; infinities are
		// rejected separately.
		if(!(scr_redeem >= 0) || !(amt_redeem >= 0) || Double.isInfinite(scr_redeem) || Double.isInfinite(amt_redeem))
		{
			throw new Exception("积分兑换数值无效!");
		}
		double scr=member.getDouble("scr",0)-scr_redeem;
		// Redeeming more points than the member holds, such as 600 out of 500, fails before the
		// update.
		if(scr < 0)
		{
			throw new Exception("积分兑换超限!");				
		}
		dore.setParameter("scr",String.valueOf(scr));
		double bal=member.getDouble("bal",0)+amt_redeem;
		dore.setParameter("bal",String.valueOf(bal));
		int retCode = doService.execute(dore,dores);
		message=retCode+"条会员记录被修改";
		request.setParameter("do_id","do_mebfin_detl");
		DoRequestI dore2=new DoRequestHttp(request.req,request.res);	
		dore2.setParameter("id_mebfin_type","2");
		dore2.setParameter("action","Insert");
		dore2.setParameter("id_mebfin_detl","_自动_");
		dore2.setParameter("dt_fin",DateHelper.getCurDate());
		dore2.setParameter("tm_fin",DateHelper.getCurTime());
		dore2.setParameter("scr",String.valueOf(scr));
		dore2.setParameter("bal",String.valueOf(bal));
		DoResponse dores2=new DoResponse();
		int retCode2 = doService.execute(dore2,dores2);
		message=message+retCode2+"条会员明细记录被增加";
		response.setData("mebmsg",message);
		QueryRequestLocal queryReq = new QueryRequestLocal("qo_meb");
		String ack = request.getParameter("ack");
		String pn = request.getParameter("pn");
		String[] tms = ack == null ? new String[0] : ack.split("#");
		for(int k= 0;k < tms.length;k++){
			String[] tms2 = tms[k].split("=");
			if((tms2.length > 1)&&(tms2[0]!=null)&&(!tms2[0].equals(""))&&(!tms2[0].equals("vo_id"))&&
					(!tms2[0].equals("do_id"))&&(!tms2[0].equals("query_id"))&&(!tms2[0].equals("creat"))){
				logger.debug("条件   "+tms2[0]+"  值   "+tms2[1]);
				queryReq.setParameter(tms2[0],tms2[1]);	
				response.setData(tms2[0],tms2[1]);	
			}
			
		}
		response.setData("ack",ack);				
		queryReq.setParameter("pn",pn);	
		queryReq.setParameter("area_pattern",request.getParameter("area_pattern"));
		queryReq.setParameter("area_tbd",request.getParameter("area_tbd"));			
		ArrayList finalResult=queryService.getMultipleRowsSplit(queryReq);
		response.setData("ArrayList",finalResult);
		response.setData("field_width_hp", queryReq.getAttribute("Field_Width"));
		response.setData("field_type_hp", queryReq.getAttribute("Field_Type"));		
		response.setData("tab_width", queryReq.getAttribute("Tab_Width")); 
		response.setData("field_tab_hp", queryReq.getAttribute("Field_Tab"));
		response.setData("field_name_al", queryReq.getAttribute("Field_Name_AL"));		
		response.setData("field_al", queryReq.getAttribute("Field_AL"));		
		response.setData("indexField", "id_meb");
		response.setData("_totalcnt_", queryReq.getParameter("_totalcnt_"));
		response.setData("_totalpn_", queryReq.getParameter("_totalpn_"));		
		response.setData("_prepn_",  queryReq.getAttribute("_prepn_"));
		response.setData("_nextpn_", queryReq.getAttribute("_nextpn_"));
		response.setData("_pn_", pn);	
	}
	
	/**
	 * Charges a payment to the member found by cust_id. The balance is drawn only when the payment
	 * type is "7", but points are added for any type.
	 */
	public void deductPayment(VRequest request,VResponse response) throws Exception
	{
		String code_pay_type = request.getParameter("code_pay_type");
		if(code_pay_type == null)
		{
			throw new Exception("支付方式不存在");	
		}
		int result = findMemberByCustomerId(request,response);
		if(result > 1)
		{
			throw new Exception("客户号:"+request.getParameter("cust_id")+"重复!");	
		}
		// A customer without a member record is an error only when the modeMebPay setting is "1";
		// otherwise the payment passes without member changes.
		if(result == 0)
		{
			if(SP.getStringConfig("modeMebPay","0").equals("1")){
				logger.debug("modeMebPay="+SP.getStringConfig("modeMebPay","0"));
				throw new Exception("客户号:"+request.getParameter("cust_id")+"不是会员!");	
			}else return;
		}
		String id_valid=member.get2("id_valid");
		if(id_valid.equals("1") && code_pay_type.equals("7")){
			throw new Exception("会员已注销,不能自动扣款!");
		}
		// An inactive member may still pay by other types, but gets no balance or point changes.
		if(id_valid.equals("1"))return;
		request.setParameter("do_id","do_meb");
		request.setParameter("id_meb",memberId);
		DoResponse dores=new DoResponse();
		DoRequestI dore=new DoRequestHttp(request.req,request.res);
		dore.setParameter("action","updateByIndexField");
		dore.setParameter("indexId",memberId);	
		String amt_cur=request.getParameter("amt_cur");
		// A missing amount counts as zero.
		if(amt_cur==null)amt_cur="0.00";
		double dou_amt_cur=Double.valueOf(amt_cur);
		if(code_pay_type.equals("7")){
			double bal=member.getDouble("bal",0)-dou_amt_cur;
			// Truncates the new balance down to whole cents before the sufficiency check. For
			// example, bal 50 with amt_cur 60 gives -10 and is refused.
			bal=Math.floor(bal*100.00)/100.00;
			if(bal < 0)
			{
				throw new Exception("余额不足!");					
			}
			dore.setParameter("bal",String.valueOf(bal));
		}		
		String id_scr_mod=member.get2("id_scr_mod");
		double add_scr=0.00;
		double scr_cur=0.00;
		// In mode "1", points are amt_cur times a rate, rounded half up by floor(x + 0.5). For
		// example, 99.6 at rate 1 gives floor(100.1) = 100. The scr_para_onsale rate applies only
		// when both sale dates are valid and ord_date falls between them; the comparison is on
		// strings, so the dates must share a sortable format.
		if(id_scr_mod.equals("1")){//按比例累计
			String ord_date=request.getParameter("ord_date");
			if(DateHelper.isValidDate(member.get2("dt_onsale_start")) &&  
				DateHelper.isValidDate(member.get2("dt_onsale_end")) && 
				(ord_date.compareTo(member.get2("dt_onsale_start")) >= 0 && 
				ord_date.compareTo(member.get2("dt_onsale_end")) <= 0)){
				add_scr=Math.floor(dou_amt_cur*member.getDouble("scr_para_onsale",1.00)+ 0.5);
			}else
				add_scr=Math.floor(dou_amt_cur*member.getDouble("scr_para",1.00)+ 0.5);
		}else if(id_scr_mod.equals("2")){//按常数累计
				add_scr=member.getDouble("scr_para",1.00);
		}
		// scr_cur records the points added by this payment, and scr the new total.
		dore.setParameter("scr_cur",String.valueOf(add_scr));
		double scr=member.getDouble("scr",0)+add_scr;
		dore.setParameter("scr",String.valueOf(scr));
		int retCode = doService.execute(dore,dores);
		message=retCode+"条会员记录被修改";
		request.setParameter("do_id","do_mebfin_detl");
		request.setParameter("id_meb",memberId);
		DoRequestI dore2=new DoRequestHttp(request.req,request.res);
		// When the payment did not draw on the balance, amt_cur on the request is set to 0.0.
		if(!code_pay_type.equals("7"))request.setParameter("amt_cur","0.0");
		dore2.setParameter("id_mebfin_type","3");
		dore2.setParameter("action","Insert");
		dore2.setParameter("id_mebfin_detl","_自动_");
		dore2.setParameter("dt_fin",DateHelper.getCurDate());
		dore2.setParameter("tm_fin",DateHelper.getCurTime());
		DoResponse dores2=new DoResponse();
		int retCode2 = doService.execute(dore2,dores2);
		message=message+retCode2+"条会员明细记录被增加";
		response.setData("mebmsg",message);		
	}
	
	/**
	 * Returns 1 when a qo_meb row matches id_meb and 0 otherwise, storing the row in member and
	 * its id in memberId. A miss leaves member null.
	 */
	private int findMemberById(VRequest request,VResponse response) throws Exception
	{
		QueryRequestI queryReq = new QueryRequestLocal("qo_meb");
		queryReq.setParameter("id_meb", request.getParameter("id_meb"));
		member = queryService.getOneRowValue(queryReq);
		if(member == null)
			return 0;
		memberId = member.get2("id_meb");
		return 1;
	}
	
	/**
	 * Looks the customer up through query 5001 by cust_id, keeping the row in customer and its
	 * custhp value in customerHp. Returns 1 if found, 0 if not.
	 */
	private int findCustomerById(VRequest request,VResponse response) throws Exception
	{
		QueryRequestI queryReq = new QueryRequestLocal("5001");
		queryReq.setParameter("cust_id", request.getParameter("cust_id"));
		customer = queryService.getOneRowValue(queryReq);
		if(customer == null)
			return 0;
		customerHp = customer.get2("custhp");
		return 1;
	}
	
	
	/**
	 * Same lookup as findMemberById but keyed by cust_id. It also overwrites member and memberId,
	 * and returns only 0 or 1.
	 */
	public int findMemberByCustomerId(VRequest request,VResponse response) throws Exception
	{
		QueryRequestI queryReq = new QueryRequestLocal("qo_meb");
		queryReq.setParameter("cust_id", request.getParameter("cust_id"));
		member = queryService.getOneRowValue(queryReq);
		if(member == null)
			return 0;
		memberId = member.get2("id_meb");
		return 1;
	}
	
	

}
