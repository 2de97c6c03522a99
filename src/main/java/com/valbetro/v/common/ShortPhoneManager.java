/*
 * Holds a static map from short number to full phone number, rebuilt by Reload from the shortphone
 * query.
 */
package com.valbetro.v.common;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;

/**
 * 短号：短号 -> 电话（shortphone 表），随 AP.reload 重读
 */
public class ShortPhoneManager {
	static Logger log = Logger.getLogger(ShortPhoneManager.class.getName());
	static HashMap phones = new HashMap();

	public static synchronized void Reload() throws Exception {
		ArrayList rows = (ArrayList) new QueryService().getMultipleRows(new QueryRequestLocal("qo_shortphone")).get(0);
		HashMap m = new HashMap();
		for (int i = 0; i < rows.size(); i++) {
			MyHashMap row = (MyHashMap) rows.get(i);
			m.put(row.get("sphone"), row.get("phone"));
		}
		// The new map is built separately and swapped in with one assignment, so a failed query
		// leaves the previous map in place. When a short number appears twice, the last row wins.
		phones = m;
		log.debug("ShortPhoneManager reload cnt=" + m.size());
	}
}
