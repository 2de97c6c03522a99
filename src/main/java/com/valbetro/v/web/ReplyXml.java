/*
 * write builds a reply document by string concatenation, escaping text and nesting values
 * recursively. read parses such a document into a map holding rcode, msg, each named data item,
 * and the decoded full text under xml. A body that fails to parse, or whose root is not response,
 * yields rcode 0 with the whole text as msg. Lists become ArrayList, rows become MyHashMap, and
 * text stays String.
 */
package com.valbetro.v.web;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.valbetro.qo.util.MyHashMap;

/**
 * 框架服务器之间的应答格式：
 * &lt;response&gt;&lt;rcode&gt;0&lt;/rcode&gt;&lt;msg&gt;..&lt;/msg&gt;&lt;data name=".."&gt;值&lt;/data&gt;&lt;/response&gt;，
 * 值为文本，或 &lt;list&gt;（元素依次为 list/row/s），&lt;row&gt; 为一行（&lt;f name=".."&gt;值&lt;/f&gt;）。
 * 已是 XML 文档的消息原样发出。
 */
public class ReplyXml {

	public static String write(int rcode, String msg, Map data) {
		// A msg that is already an XML document is returned as the whole reply, so rcode and data
		// are not sent in that case.
		if (msg != null && msg.startsWith("<?xml"))
			return msg;
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<response><rcode>");
		sb.append(rcode).append("</rcode><msg>").append(esc(msg)).append("</msg>");
		if (data != null)
			for (Iterator it = data.entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				sb.append("<data name=\"").append(esc(String.valueOf(e.getKey()))).append("\">");
				value(sb, e.getValue());
				sb.append("</data>");
			}
		return sb.append("</response>").toString();
	}

	static void value(StringBuilder sb, Object v) {
		if (v instanceof List) {
			sb.append("<list>");
			for (Iterator it = ((List) v).iterator(); it.hasNext();) {
				Object o = it.next();
				// Nested lists and maps recurse. Anything else, null included, becomes an s
				// element, with null written as empty text.
				if (o instanceof List || o instanceof Map)
					value(sb, o);
				else
					sb.append("<s>").append(esc(o == null ? "" : o.toString())).append("</s>");
			}
			sb.append("</list>");
		} else if (v instanceof Map) {
			sb.append("<row>");
			for (Iterator it = ((Map) v).entrySet().iterator(); it.hasNext();) {
				Map.Entry e = (Map.Entry) it.next();
				sb.append("<f name=\"").append(esc(String.valueOf(e.getKey()))).append("\">")
						.append(esc(e.getValue() == null ? "" : e.getValue().toString())).append("</f>");
			}
			sb.append("</row>");
		} else if (v != null)
			sb.append(esc(v.toString()));
	}

	/**
	 * Escapes <, >, & and the double quote. Apostrophes pass through, which is enough for the
	 * double-quoted attributes used here.
	 */
	public static String esc(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '<') sb.append("&lt;");
			else if (c == '>') sb.append("&gt;");
			else if (c == '&') sb.append("&amp;");
			else if (c == '"') sb.append("&quot;");
			else sb.append(c);
		}
		return sb.toString();
	}

	/**
	 * Anchored at the start, so only a leading XML declaration counts, e.g. encoding="GBK" yields
	 * GBK when the JVM supports it.
	 */
	static final Pattern DECLARED_CHARSET = Pattern.compile("^<\\?xml[^>]*encoding=\"([\\w.:+-]+)\"");

	/** XML 文档声明的字符集（本机不支持或未声明时为 UTF-8） */
	public static String charset(String xml) {
		Matcher m = DECLARED_CHARSET.matcher(xml);
		return m.find() && Charset.isSupported(m.group(1)) ? m.group(1) : "UTF-8";
	}

	/** 读应答：返回 rcode、msg 和各 data 项；非本格式的文档 rcode 为 0、msg 为全文 */
	public static HashMap read(byte[] body) throws Exception {
		HashMap m = new HashMap();
		// The body is first read as ISO-8859-1, which maps each byte to one char, only to find the
		// declared charset; it is then decoded again with that charset.
		String text = new String(body, charset(new String(body, "ISO-8859-1")));
		m.put("xml", text);
		m.put("rcode", "0");
		m.put("msg", text);
		Document doc;
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setExpandEntityReferences(false);
			// The parser gets the raw bytes and applies the declared encoding itself.
			doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		} catch (Exception e) {
			return m;
		}
		Element root = doc.getDocumentElement();
		if (!root.getTagName().equals("response"))
			return m;
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (!(n instanceof Element))
				continue;
			Element e = (Element) n;
			if (e.getTagName().equals("rcode"))
				m.put("rcode", e.getTextContent().trim());
			else if (e.getTagName().equals("msg"))
				m.put("msg", e.getTextContent());
			else if (e.getTagName().equals("data"))
				m.put(e.getAttribute("name"), readValue(e));
		}
		return m;
	}

	static Object readValue(Element e) {
		Element child = firstElement(e);
		// Only the first child element decides the value. Text around it is ignored, and a data
		// element with no child element yields its text.
		if (child == null)
			return e.getTextContent();
		return readElement(child);
	}

	static Object readElement(Element e) {
		if (e.getTagName().equals("row")) {
			MyHashMap row = new MyHashMap();
			// Collects f elements at any depth below the row, in document order.
			NodeList fs = e.getElementsByTagName("f");
			for (int i = 0; i < fs.getLength(); i++) {
				Element f = (Element) fs.item(i);
				row.put(f.getAttribute("name"), f.getTextContent());
			}
			return row;
		}
		if (e.getTagName().equals("list")) {
			ArrayList al = new ArrayList();
			for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
				if (n instanceof Element)
					al.add(((Element) n).getTagName().equals("s") ? n.getTextContent() : readElement((Element) n));
			return al;
		}
		// Any other tag yields its text content.
		return e.getTextContent();
	}

	static Element firstElement(Element e) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				return (Element) n;
		return null;
	}
}
