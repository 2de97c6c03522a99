/*
 * Reads display names and type lists from the parsed configuration in SysPara.qc on each call, so
 * a configuration reload shows at once. Both methods look up an element by id: getTypeList returns
 * its items as an ordered map, and n falls back to the key itself.
 */
package com.valbetro.qo.web;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import com.valbetro.qo.util.SysPara;

/**
 * 显示名与类型列表，取自 WebRoot/v_mconf.xml：
 * &lt;module id=".."&gt;&lt;n key=".." value=".."/&gt;&lt;/module&gt;，&lt;typelist id=".."&gt;&lt;item key=".." value=".."/&gt;&lt;/typelist&gt;
 */
public class MBean {

	/** 类型列表：key -> value；无此列表时为 null */
	public Object getTypeList(String type) {
		HashMap list = SysPara.qc.getSpecificRow(type, "typelist", "id");
		if (list == null)
			return null;
		// LinkedHashMap keeps the items' document order; a list without items gives an empty map,
		// not null.
		LinkedHashMap m = new LinkedHashMap();
		ArrayList items = (ArrayList) list.get("item");
		for (int i = 0; items != null && i < items.size(); i++) {
			HashMap item = (HashMap) items.get(i);
			m.put(item.get("key"), item.get("value"));
		}
		return m;
	}

	/** 模块 module 中 key 的显示名；未配置时为 key */
	public String n(String module, String key) {
		HashMap m = SysPara.qc.getSpecificRow(module, "module", "id");
		ArrayList ns = m == null ? null : (ArrayList) m.get("n");
		for (int i = 0; ns != null && i < ns.size(); i++) {
			HashMap n = (HashMap) ns.get(i);
			// The first n entry with this key wins.
			if (key.equals(n.get("key")))
				return (String) n.get("value");
		}
		return key;
	}
}
