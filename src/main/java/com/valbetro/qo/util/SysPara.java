/*
 * Holds the application's settings as static fields shared by the whole program. The constructor
 * fixes the web root, loads sys_config.xml, then builds the QueryConfig and opens the database.
 * This order is needed because both read the root path and DBManager reads dbpath from the loaded
 * values. reloadLocal rereads the file into a fresh map and rederives the typed fields, and the
 * typed getters fall back to their defaults on missing or unparsable text. setValue and saveToFile
 * change and write back the raw map, leaving the typed fields as they are until the next reload.
 */
package com.valbetro.qo.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * 系统参数：WebRoot/sys_config.xml 中的 &lt;para name=".." value=".."/&gt;
 */
public class SysPara {
	static Logger log = Logger.getLogger(SysPara.class.getName());

	/**
	 * Web root with a trailing separator; relative file names are joined onto it.
	 */
	public static String baseRealPath = "";
	public static String baseRealParentPath = "";
	public static String attachPath = "";
	/**
	 * Parsed as a short, so a configured value above 32767 falls back to the default.
	 */
	public static short maxRows = 1000;
	public static int pageRows = 20;
	public static int lang = 0;
	public static boolean isInfo = false;
	public static boolean isDebug = false;
	public static int v1Port = 8080;
	public static int v2Port = 8090;
	public static String secs = "";
	public static String v2url = "";
	public static String dbType = "access";
	/**
	 * Current parsed configuration, replaced whole by QueryConfig.reload.
	 */
	public static QueryConfig qc = null;

	/**
	 * Raw name-to-value pairs in file order, which saveToFile writes back in the same order.
	 */
	static LinkedHashMap values = new LinkedHashMap();

	public SysPara(ServletContext sc) throws Exception {
		this(sc.getRealPath("/"));
	}

	/** webRoot：WebRoot 目录 */
	public SysPara(String webRoot) throws Exception {
		// Canonicalising resolves . and .. so both derived paths are absolute, and each gets a
		// trailing separator.
		File root = new File(webRoot).getCanonicalFile();
		baseRealPath = root.getPath() + File.separator;
		baseRealParentPath = root.getParent() + File.separator;
		reloadLocal();
		qc = new QueryConfig();
		DBManager.init();
	}

	static File configFile() {
		return new File(baseRealPath, "sys_config.xml");
	}

	public static void reload() throws Exception {
		reloadLocal();
	}

	public static synchronized void reloadLocal() throws Exception {
		LinkedHashMap m = new LinkedHashMap();
		// Every para element anywhere in the file counts. A repeated name keeps the last value,
		// and an absent value attribute reads as an empty string.
		NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(configFile())
				.getElementsByTagName("para");
		for (int i = 0; i < nl.getLength(); i++) {
			Element e = (Element) nl.item(i);
			m.put(e.getAttribute("name"), e.getAttribute("value"));
		}
		// The whole map is swapped in at once, before the typed fields are derived from it.
		values = m;
		String path = getStringConfig("attachPath", "");
		// An empty or missing attachPath means the attach folder under the web root.
		attachPath = path.length() == 0 ? baseRealPath + "attach" + File.separator : path;
		pageRows = getIntConfig("pageRows", 20);
		maxRows = getShortConfig("maxRows", (short) 1000);
		lang = getIntConfig("lang", 0);
		v1Port = getIntConfig("v1Port", 8080);
		v2Port = getIntConfig("v2Port", 8090);
		secs = getStringConfig("secs", "");
		v2url = getStringConfig("v2url", "");
		dbType = getStringConfig("dbType", "access");
	}

	public static String getValue(String key) {
		return (String) values.get(key);
	}

	public static String getStringConfig(String key) {
		return getStringConfig(key, "");
	}

	public static String getStringConfig(String key, String def) {
		String v = getValue(key);
		return v == null ? def : v;
	}

	public static boolean getBoolConfig(String key) {
		// Only the text true, in any case and with spaces trimmed, is true. A missing key reads as
		// empty and is false.
		return "true".equalsIgnoreCase(getStringConfig(key).trim());
	}

	public static short getShortConfig(String key, short def) {
		try {
			// A missing key reads as "" and fails to parse, returning def; 40000 is outside the
			// short range and also returns def.
			return Short.parseShort(getStringConfig(key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static int getIntConfig(String key, int def) {
		try {
			return Integer.parseInt(getStringConfig(key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static double getDoubleConfig(String key, double def) {
		try {
			return Double.parseDouble(getStringConfig(key).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static synchronized void setValue(String key, String value) {
		// null is stored as an empty string, so saveToFile never writes a null value.
		values.put(key, value == null ? "" : value);
	}

	public static synchronized void saveToFile() throws Exception {
		// The file is overwritten with every pair in values, including pairs set since the last
		// load.
		Writer w = new OutputStreamWriter(new FileOutputStream(configFile()), "UTF-8");
		try {
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<config>\n");
			for (Iterator it = values.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				w.write("  <para name=\"" + esc((String) e.getKey()) + "\" value=\"" + esc((String) e.getValue()) + "\"/>\n");
			}
			w.write("</config>\n");
		} finally {
			w.close();
		}
	}

	public static String esc(String s) {
		// & is replaced first so the entities added by the later replacements are not escaped
		// again: a<"b" becomes a&lt;&quot;b&quot;.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
