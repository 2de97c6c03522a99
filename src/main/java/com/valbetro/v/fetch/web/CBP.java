/*
 * Exposes the phone server address from settings and checks phones against the callback blacklist
 * query.
 */
package com.valbetro.v.fetch.web;

import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;

/**
 * 回呼参数：电话服务器地址与回呼黑名单（表 cb_black）
 */
public class CBP {
	public static String v2url = SysPara.v2url;

	public static boolean isCallbackBlackPhone(String phone) throws Exception {
		// A null or blank phone is never blacklisted. Otherwise, any matching row counts as
		// blacklisted.
		if (phone == null || phone.trim().length() == 0)
			return false;
		QueryRequestLocal query = new QueryRequestLocal("qo_cb_black");
		query.setParameter("phone", phone.trim());
		return new QueryService().getOneRowValue(query) != null;
	}
}
