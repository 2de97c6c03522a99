/*
 * Forwards each request and response pair to a per-instance ServiceDispatcher and returns its int
 * result; a static initializer sets up the class logger.
 */
package com.valbetro.b.b.web;

import com.valbetro.ivr.server.ServiceDispatcher;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import org.apache.log4j.Logger;

public class BSerW implements VBizExecuterI{

	static Class cachedClass;
	static {
		Class clazz = cachedClass;
		if (clazz == null) {
			try {
				// A missing class becomes a NoClassDefFoundError, which fails class
				// initialization.
				clazz = Class.forName("com.valbetro.b.b.web.BSerW");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}

			cachedClass = clazz;
		}
		logger = Logger.getLogger(clazz.getName());
	}
	static Logger logger;
	
	 ServiceDispatcher server = new ServiceDispatcher();
	 
	 public int execute(VRequest req, VResponse res) throws Exception
	 {
		 // Any exception from the dispatcher reaches the caller unchanged.
		 return server.execute(req, res);
	 }
}
