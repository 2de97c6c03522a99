/*
 * Routes a member request to one member handler operation chosen by the "vo_id" parameter, then
 * turns the outcome into a result code and message on the response. process reads the request
 * fields, binds the handler to the request's connection and dispatches. Each dispatch method calls
 * one handler method and returns the text that the handler left in the response data under
 * "mebmsg". Any exception, including a missing or unknown vo_id, gives rcode -1 with the exception
 * text. Success gives rcode 0 with the handler's message.
 */
package com.valbetro.sale.impl;

import com.valbetro.b.sa.sale.web.MemberHandler;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import org.apache.log4j.Logger;

public class MemberSaleAction {

	static Logger LOG = Logger
			.getLogger(MemberSaleAction.class.getName());

	MyHashMap orderMap = null;

	MyHashMap depositMap = null;

	String addMemberType = null;

	String operatorCode = null;

	String areaCode = null;

	/**
	 * Created once with the action, so repeated calls to process on the same instance share this
	 * handler; setConnection rebinds it on each call.
	 */
	MemberHandler memberHandler = new MemberSaleImpl();

	String voId = null;

	/**
	 * Returns 0 on success and -1 on any exception, matching the rcode written to the response.
	 */
	public int process(VRequest request, VResponse response) throws Exception {
		String msg = " ";
		try {
	

			operatorCode = request.req.getParameter("code_operator");
			areaCode = request.getParameter("code_area");
			voId = request.req.getParameter("vo_id");
			// Checked before setConnection, so a request without vo_id fails before the handler is
			// touched.
			if (voId == null)
				throw new Exception("vo_id is null!");
		    // Must run before dispatch, because the handler call below works against the
		    // connection bound here.
		    memberHandler.setConnection(request, response);
		
			// Matching is exact and case-sensitive; for example "VO_MEB_ADD" falls through to the
			// invalid branch.
			if (voId.equals("vo_meb_add")) {
				msg = addMember(request, response);
			} else if (voId.equals("vo_meb_reg")) {
				msg = registerMember(request, response);
			} else if (voId.equals("vo_meb_deposit"))
				msg = depositMember(request, response);
			else if (voId.equals("vo_meb_exchange"))
				msg = exchangeMember(request, response);
			else if (voId.equals("vo_meb_modifyPWD"))
				msg = modifyMemberPassword(request, response);
			else if (voId.equals("vo_meb_update"))
				msg = updateMember(request, response);
			else
				throw new Exception("vo_id is invalid!");
			
		} catch (Exception ex) {
			response.setRCode(-1);
			// ex.toString() prefixes the class name, for example "java.lang.Exception: vo_id is
			// invalid!".
			response.setmsg(ex.toString());
			return -1;
		}
		response.setRCode(0);
		response.setmsg(msg);
		return 0;
	}

	/**
	 * Every dispatch method uses the same contract: the handler writes its result text under
	 * "mebmsg", and that value replaces the " " default.
	 */
	public String registerMember(VRequest request, VResponse response)
			throws Exception {

		String msg = " ";
		memberHandler.registerCustomerAndMember(request, response);
		msg = (String) response.getData("mebmsg");
		return msg;
	}

	public String addMember(VRequest request, VResponse response)
			throws Exception {

		String msg = " ";
		memberHandler.addMember(request, response);

		msg = (String) response.getData("mebmsg");
		return msg;
	}

	public String depositMember(VRequest request, VResponse response)
			throws Exception {
		String msg = " ";
		memberHandler.rechargeMember(request, response);
		msg = (String) response.getData("mebmsg");
		return msg;

	}

	public String exchangeMember(VRequest request, VResponse response)
			throws Exception {

		String msg = " ";

		memberHandler.redeemPoints(request, response);

		msg = (String) response.getData("mebmsg");
		return msg;

	}

	public String modifyMemberPassword(VRequest request, VResponse response)
			throws Exception {

		String msg = " ";

		memberHandler.changePassword(request, response);

		msg = (String) response.getData("mebmsg");
		return msg;

	}

	public String updateMember(VRequest request, VResponse response)
			throws Exception {

		String msg = " ";

		memberHandler.resetCustomerStatus(request, response);

		msg = (String) response.getData("mebmsg");
		return msg;

	}

}
