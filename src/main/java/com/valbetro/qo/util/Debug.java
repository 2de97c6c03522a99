/*
 * Sends debug text to this class's log4j logger.
 */
package com.valbetro.qo.util;

import org.apache.log4j.Logger;

public class Debug {
	static Logger logger = Logger.getLogger(Debug.class.getName());

	public static void print2(String s) {
		logger.debug(s);
	}
}
