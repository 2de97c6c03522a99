/*
 * Loads name/value pairs from the para elements of sa_config.xml under the base path into a shared
 * static map that the static getters read. The map is filled only when an SP is constructed, so a
 * getter called before any construction returns its default.
 */
package com.valbetro.b.sa.sale.web;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import com.valbetro.qo.util.SysPara;

/**
 * 销售部分参数：WebRoot/sa_config.xml 中的 &lt;para name=".." value=".."/&gt;，每次 new SP() 时重读
 */
public class SP {
	static Logger log = Logger.getLogger(SP.class.getName());
	static HashMap values = new HashMap();

	public SP() {
		try {
			HashMap m = new HashMap();
			NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(SysPara.baseRealPath, "sa_config.xml")).getElementsByTagName("para");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				m.put(e.getAttribute("name"), e.getAttribute("value"));
			}
			// The new map replaces the old one only after it is fully built, so readers never see
			// a half-read file. A failed parse is logged and keeps the previous values.
			values = m;
		} catch (Exception e) {
			log.error("sa_config.xml read err " + e);
		}
	}

	public static String getStringConfig(String key, String defaultValue) {
		String v = (String) values.get(key);
		return v == null ? defaultValue : v;
	}

	public static String getStringConfig(String key) {
		return getStringConfig(key, "");
	}

	public static boolean getBoolConfig(String key) {
		// A missing key, a blank value, or any value other than "true" (in any case, after
		// trimming) gives false.
		return "true".equalsIgnoreCase(getStringConfig(key).trim());
	}
}
