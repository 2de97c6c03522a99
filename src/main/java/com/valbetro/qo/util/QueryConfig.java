/*
 * Loads the three configuration files, each only if present, into plain maps and indexes every
 * element of every file by tag name. toRow turns an element into a map of its attributes plus one
 * list of child maps per child tag, recursing depth first, and appends each element to byName
 * after its descendants. getSpecificRow and getRows read that index, and reload swaps a new
 * instance into SysPara.qc. The constructor reads SysPara.baseRealPath, so that path must be set
 * first.
 */
package com.valbetro.qo.util;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * WebRoot 下 app_config.xml、v_flow.xml、v_mconf.xml 的通用读取：
 * 元素为一行（属性的 HashMap），子元素按名字放成行的 ArrayList
 */
public class QueryConfig {
	static Logger log = Logger.getLogger(QueryConfig.class.getName());
	static final String[] FILES = { "app_config.xml", "v_flow.xml", "v_mconf.xml" };

	/** 元素名 -> 该名字的所有行 */
	HashMap byName = new HashMap();

	public QueryConfig() throws Exception {
		for (int i = 0; i < FILES.length; i++) {
			// Files are read in the listed order, so an element in app_config.xml is found before
			// one with the same key in a later file.
			File f = new File(SysPara.baseRealPath, FILES[i]);
			if (f.exists())
				toRow(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement());
		}
	}

	public static void reload() throws Exception {
		// The new configuration is built completely before the shared reference is replaced.
		SysPara.qc = new QueryConfig();
	}

	HashMap toRow(Element e) {
		HashMap row = new HashMap();
		NamedNodeMap attrs = e.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++)
			row.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			// Text, comment and other non-element nodes are skipped.
			if (!(n instanceof Element))
				continue;
			String name = ((Element) n).getTagName();
			// Children with the same tag collect in one list in document order, so two <cond>
			// children give cond -> [row, row].
			ArrayList children = (ArrayList) row.get(name);
			if (children == null) {
				children = new ArrayList();
				row.put(name, children);
			}
			children.add(toRow((Element) n));
		}
		// Every element, root and nested alike, is indexed under its tag name.
		ArrayList all = (ArrayList) byName.get(e.getTagName());
		if (all == null) {
			all = new ArrayList();
			byName.put(e.getTagName(), all);
		}
		all.add(row);
		return row;
	}

	/** 名为 element、属性 keyName 等于 keyValue 的行；无则 null */
	public HashMap getSpecificRow(String keyValue, String element, String keyName) {
		ArrayList all = getRows(element);
		for (int i = 0; i < all.size(); i++) {
			HashMap row = (HashMap) all.get(i);
			// A null keyValue matches nothing, and the first matching row in index order wins.
			if (keyValue != null && keyValue.equals(row.get(keyName)))
				return row;
		}
		return null;
	}

	public ArrayList getRows(String element) {
		ArrayList all = (ArrayList) byName.get(element);
		// The index's own list is returned; an unknown name gets a fresh empty list, never null.
		return all == null ? new ArrayList() : all;
	}
}
