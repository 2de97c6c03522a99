/*
 * Caches area and operator rows in two static maps, keyed by area code and operator id. The maps
 * are loaded on first lookup and replaced together by Reload. Lookups trim the key and return an
 * empty string for a null key or a missing row. If loading fails, the error is logged and an empty
 * map is used, so the next lookup tries to load again.
 */
package com.valbetro.v.common;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;

/**
 * 区域与职员的电话、邮件及职员所在区域（code_area、dm_oper），首次使用时读入，Reload 重读
 */
public class PhoneManager {
	static Logger log = Logger.getLogger(PhoneManager.class.getName());
	static HashMap areas = null;
	static HashMap opers = null;

	public static String getPhoneByArea(String idArea) {
		return field(areas(), idArea, "phone");
	}

	public static String getPhoneByoper(String idOper) {
		return field(opers(), idOper, "phone");
	}

	public static String getEmailByArea(String idArea) {
		return field(areas(), idArea, "email");
	}

	public static String getEmailByoper(String idOper) {
		return field(opers(), idOper, "email");
	}

	public static String getAreaByOper(String idOper) {
		return field(opers(), idOper, "code_area");
	}

	public static synchronized void Reload() throws Exception {
		areas = load("qo_phone_area", "code");
		opers = load("qo_phone_oper", "id_oper");
		log.debug("PhoneManager loaded areas=" + areas.size() + " opers=" + opers.size());
	}

	static String field(HashMap rows, String key, String field) {
		MyHashMap row = key == null ? null : (MyHashMap) rows.get(key.trim());
		return row == null ? "" : row.get2(field);
	}

	static synchronized HashMap areas() {
		ensureLoaded();
		return areas == null ? new HashMap() : areas;
	}

	static synchronized HashMap opers() {
		ensureLoaded();
		return opers == null ? new HashMap() : opers;
	}

	/**
	 * Not synchronized itself, but it is only reached from the synchronized areas() and opers().
	 * Those hold the same class lock that Reload takes.
	 */
	static void ensureLoaded() {
		if (areas != null && opers != null)
			return;
		try {
			Reload();
		} catch (Exception e) {
			log.error("PhoneManager load err " + e);
		}
	}

	/**
	 * Runs the named query and keys each row by the given column. A later row with the same key
	 * replaces the earlier one.
	 */
	static HashMap load(String queryId, String key) throws Exception {
		ArrayList rows = (ArrayList) new QueryService().getMultipleRows(new QueryRequestLocal(queryId)).get(0);
		HashMap m = new HashMap();
		for (int i = 0; i < rows.size(); i++) {
			MyHashMap row = (MyHashMap) rows.get(i);
			m.put(row.get2(key), row);
		}
		return m;
	}
}
