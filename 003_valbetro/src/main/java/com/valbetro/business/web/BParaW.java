/*
 * Implements VBizExecuterI by passing each request and response to the ParaService instance it
 * owns and returning that call's int unchanged.
 */
package com.valbetro.business.web;

import com.valbetro.ivr.server.ParaService;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import org.apache.log4j.Logger;

public class BParaW implements VBizExecuterI {
 	static Logger logger = Logger.getLogger(BParaW.class);
	 
 	ParaService paraService= new ParaService();
  	
	public int execute(VRequest req, VResponse res) throws Exception {
		return paraService.execute(req,res);		
	}

}
