// Stand-in for the telephony server ("V2": voice cards, channels, calls, its own parameter data).
// A plain HTTP server on loopback that answers form posts in the framework's reply format; the
// setting v2url points at it. It keeps what it is given in memory; it places no real calls.
package v2stub;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.v.web.ReplyXml;

public class V2Server {
	HttpServer server;

	/** java v2stub.V2Server [host] [port] */
	public static void main(String[] args) throws Exception {
		new V2Server().start(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8090);
	}

	public V2Server start(String host, int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	protected void handle(HttpExchange ex) {
		int rcode = 0;
		String msg = "";
		LinkedHashMap data = new LinkedHashMap();
		try {
			HashMap p = form(ex);
			String voId = (String) p.get("vo_id");
			if (isBaseService(voId))
				msg = baseService(voId, p, data);
			else
				msg = para(voId, p, data);
			if (msg == null)
				throw new Exception("invalid vo_id=" + voId);
		} catch (Exception e) {
			rcode = -1;
			msg = e.toString();
		}
		send(ex, ReplyXml.write(rcode, msg, data));
	}

	protected static void send(HttpExchange ex, String body) {
		try {
			byte[] out = body.getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			ex.close();
		}
	}

	/* base services: line voltages, IVR calls, callbacks, faxes */

	/** every IVR call, callback and fax request received, in order */
	public ArrayList calls = new ArrayList();
	/** when set, callback requests are refused with this message */
	public String refuse = null;

	static boolean isBaseService(String voId) {
		return "getVoltage".equals(voId) || "sendIVR".equals(voId) || "callusByFetcher".equals(voId) || "sendFax".equals(voId);
	}

	String baseService(String voId, HashMap p, LinkedHashMap data) throws Exception {
		if (voId.equals("getVoltage")) {
			// one row: channel "c<n>" -> line voltage
			MyHashMap row = new MyHashMap();
			row.put("c1", "48");
			row.put("c2", "8");
			row.put("c3", "0");
			row.put("c4", "48");
			ArrayList rows = new ArrayList();
			rows.add(row);
			ArrayList al = new ArrayList();
			al.add(rows);
			data.put("ArrayList", al);
			return "执行成功";
		}
		if (voId.equals("callusByFetcher") && refuse != null)
			throw new Exception(refuse);
		synchronized (calls) {
			calls.add(p);
		}
		return "执行成功";
	}

	/** form fields, url-encoded or multipart */
	static HashMap form(HttpExchange ex) throws Exception {
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.startsWith("multipart/form-data"))
			return multipart(ex, ct);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		in.transferTo(bo);
		HashMap p = new HashMap();
		String body = bo.toString("UTF-8");
		String[] pairs = body.split("&");
		for (int i = 0; i < pairs.length; i++) {
			int k = pairs[i].indexOf('=');
			if (k > 0)
				p.put(URLDecoder.decode(pairs[i].substring(0, k), "UTF-8"), URLDecoder.decode(pairs[i].substring(k + 1), "UTF-8"));
		}
		return p;
	}

	// ---- parameter data (ParaService): getPara/savePara rows, getCommonXML, saveShIndex/getShIndex ----

	/** the stand-in's own parameters, name -> value */
	LinkedHashMap paras = new LinkedHashMap();
	/** voice index entries received by saveShIndex */
	ArrayList shIndex = new ArrayList();

	{
		paras.put("chCount", "8");
		paras.put("recordPath", "record");
		paras.put("ringTimeout", "30");
	}

	/** the reply message for a parameter vo_id, or null when voId is not one of them */
	synchronized String para(String voId, HashMap p, LinkedHashMap data) throws Exception {
		if ("getPara".equals(voId) || "getShIndex".equals(voId)) {
			ArrayList rows = new ArrayList();
			if ("getShIndex".equals(voId))
				rows.addAll(shIndex);
			else
				for (Object k : paras.keySet()) {
					LinkedHashMap row = new LinkedHashMap();
					row.put("name", k);
					row.put("value", paras.get(k));
					rows.add(row);
				}
			ArrayList sets = new ArrayList();
			sets.add(rows);
			data.put("ArrayList", sets);
			return "OK";
		}
		if ("savePara".equals(voId)) {
			int n = 0;
			for (Object k : new ArrayList(paras.keySet()))
				if (p.get(k) != null) {
					paras.put(k, p.get(k));
					n++;
				}
			if (n == 0)
				throw new Exception("no parameter to save");
			return n + " saved";
		}
		if ("getCommonXML".equals(voId)) {
			if (!"v2_config.xml".equals(p.get("xmlfile")))
				throw new Exception("no such xmlfile " + p.get("xmlfile"));
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><config>");
			for (Object k : paras.keySet())
				sb.append("<para name=\"").append(k).append("\" value=\"").append(ReplyXml.esc((String) paras.get(k))).append("\"/>");
			data.put("QueryConfig", sb.append("</config>").toString());
			return "OK";
		}
		if ("saveShIndex".equals(voId)) {
			byte[] file = (byte[]) p.get("file0");
			if (file == null)
				throw new Exception("no file");
			LinkedHashMap row = new LinkedHashMap();
			String[] fields = { "SegNo", "Alias", "CodecFormat", "StartOffset", "Length", "Comment" };
			for (int i = 0; i < fields.length; i++)
				row.put(fields[i], p.get(fields[i]));
			row.put("file", p.get("file0_name"));
			row.put("size", String.valueOf(file.length));
			shIndex.add(row);
			return "OK";
		}
		return null;
	}

	/** multipart fields; a file field gives its bytes, and its name under &lt;field&gt;_name */
	static HashMap multipart(HttpExchange ex, String ct) throws Exception {
		String b = "--" + ct.substring(ct.indexOf("boundary=") + 9).split(";")[0].replace("\"", "");
		// ISO-8859-1 keeps one char per byte
		String[] parts = new String(ex.getRequestBody().readAllBytes(), "ISO-8859-1").split(Pattern.quote(b));
		HashMap p = new HashMap();
		for (int i = 0; i < parts.length; i++) {
			int h = parts[i].indexOf("\r\n\r\n");
			if (h < 0)
				continue;
			String head = parts[i].substring(0, h);
			byte[] value = parts[i].substring(h + 4, parts[i].length() - 2).getBytes("ISO-8859-1");
			Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(head);
			Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
			if (!name.find())
				continue;
			if (file.find()) {
				p.put(name.group(1), value);
				p.put(name.group(1) + "_name", new String(file.group(1).getBytes("ISO-8859-1"), "UTF-8"));
			} else
				p.put(name.group(1), new String(value, "UTF-8"));
		}
		return p;
	}
}
