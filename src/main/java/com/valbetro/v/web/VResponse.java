/*
 * Collects what a business method returns: a code, a message and named data. VServlet passes all
 * three to ReplyXml to build the reply. A code of 0 makes VServlet commit.
 */
package com.valbetro.v.web;

import java.util.LinkedHashMap;

/**
 * 业务应答：返回码、消息和应答数据
 */
public class VResponse {
	/**
	 * 0 is the default; VServlet commits only while it stays 0.
	 */
	int rcode = 0;
	String msg = "";
	/**
	 * A LinkedHashMap keeps the data in insertion order when the reply is written.
	 */
	LinkedHashMap data = new LinkedHashMap();

	public void setRCode(int rcode) {
		this.rcode = rcode;
	}

	public int getRCode() {
		return rcode;
	}

	public void setmsg(String msg) {
		this.msg = msg;
	}

	public String getmsg() {
		return msg;
	}

	/** 消息本身为 XML 文档 */
	public void setXMLmsg(String msg) {
		// Replaces msg with a complete UTF-8 XML document, so any earlier message is lost.
		this.msg = xml("msg", msg);
	}

	public void setXMLerror(String err) {
		this.msg = xml("error", err);
	}

	static String xml(String tag, String text) {
		// The text is escaped through ReplyXml.esc before it is placed between the tags.
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><" + tag + ">" + ReplyXml.esc(text) + "</" + tag + "></result>";
	}

	public void setData(String name, Object value) {
		data.put(name, value);
	}

	public Object getData(String name) {
		return data.get(name);
	}

	public LinkedHashMap getAllData() {
		return data;
	}
}
