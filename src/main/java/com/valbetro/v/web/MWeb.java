/*
 * Normalizes a number through ComUtil.getPhone11, then tries prefix lookups in order and returns
 * the first location found, or an empty string. getLocInfo fetches the region row for a location.
 */
package com.valbetro.v.web;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.ComUtil;

/**
 * 电话归属地：号段表 dm_phone_loc（手机前 7 位、固话区号）与地区表 dm_location
 */
public class MWeb {

	/** 号码的归属地（如 广西南宁移动0771）；本地号先加区号；查不到为空串 */
	public static String getLocation(String areaCode, String phone) throws Exception {
		String p = ComUtil.getPhone11(phone, areaCode);
		// If the rest after a leading 0 passes isMobile, the 0 is dropped so the number is looked
		// up as a mobile.
		if (p.startsWith("0") && ComUtil.isMobile(p.substring(1)))
			p = p.substring(1);
		// Mobiles try their first 7 characters. Other numbers try 4 and then 3 leading characters,
		// e.g. 0771 then 077, so a four-digit area code wins when it is listed. Prefixes that are
		// too short are skipped.
		String[] prefixes = ComUtil.isMobile(p) ? new String[] { p.substring(0, 7) } : new String[] {
				p.length() >= 4 ? p.substring(0, 4) : "", p.length() >= 3 ? p.substring(0, 3) : "" };
		for (int i = 0; i < prefixes.length; i++) {
			if (prefixes[i].length() == 0)
				continue;
			QueryRequestLocal query = new QueryRequestLocal("qo_phone_loc");
			query.setParameter("prefix", prefixes[i]);
			String location = new QueryService().getOneFieldValue(query, "location");
			if (location != null)
				return location;
		}
		return "";
	}

	/** 归属地所在的地区行（name_location2 城市，name_location3 省）；无则 null */
	public static MyHashMap getLocInfo(String location) throws Exception {
		if (location == null || location.length() == 0)
			return null;
		QueryRequestLocal query = new QueryRequestLocal("qo_loc_info");
		query.setParameter("location", location);
		return new QueryService().getOneRowValue(query);
	}
}
