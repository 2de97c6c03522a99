/*
 * Caches area code to name pairs loaded through the qo_const_area query. reload fills a complete
 * new map first and then replaces areaNames in one assignment, so the field never points at a map
 * still being filled.
 */
package com.valbetro.qo.util;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;

/**
 * 常量：区域编码与名称（code_area），随 AP.reload 重读
 */
public class ConstantUtil {
	static Logger log = Logger.getLogger(ConstantUtil.class.getName());
	static HashMap areaNames = new HashMap();

	public static synchronized void reload() throws Exception {
		// The query's first result set is its row list. Each row must carry columns labelled code
		// and name, since column labels arrive lowercased.
		ArrayList rows = (ArrayList) new QueryService().getMultipleRows(new QueryRequestLocal("qo_const_area")).get(0);
		HashMap m = new HashMap();
		for (int i = 0; i < rows.size(); i++) {
			MyHashMap row = (MyHashMap) rows.get(i);
			// A repeated code keeps the name from its last row.
			m.put(row.get("code"), row.get("name"));
		}
		areaNames = m;
		log.debug("ConstantUtil reload areas=" + m.size());
	}
}
