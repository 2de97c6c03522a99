/*
 * Starts, once per JVM, a Jetty server on loopback that serves a temporary copy of WebRoot, then
 * lets tests send form or multipart posts to /v/<biz id> and read the parsed reply. post and
 * postFile call start themselves, while url only gives a usable port after start has run and rows
 * does not call it. send carries out each exchange and turns the reply XML into a Reply.
 */
package com.valbetro;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.stream.Stream;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.v.web.ReplyXml;

/**
 * The webapp in-process: a copy of WebRoot in a temp folder (so a fresh database is created there),
 * served by Jetty with WEB-INF/web.xml; form posts to /v/&lt;biz id&gt; and the parsed reply.
 */
public class WebTestSupport {
	/**
	 * Stays null until start has run, so it also serves as the started flag.
	 */
	static Server server;
	static int port;
	public static Path webRoot;
	public static final String LOOP = System.getProperty("vtest.loop", "127.0.0.1");

	public static class Reply {
		public int rcode;
		public String msg;
		public String xml;
		public HashMap data;

		public Object get(String name) {
			return data.get(name);
		}
	}

	public static synchronized void start() throws Exception {
		// Together with synchronized, this check makes repeat or concurrent calls do nothing after
		// the first start.
		if (server != null)
			return;
		// one level down, so that the folders beside the install (cont/logs, cont2/logs) lie in the temp folder too
		webRoot = Files.createTempDirectory("vweb").resolve("app").resolve("WebRoot");
		Path src = Path.of("WebRoot").toAbsolutePath();
		try (Stream<Path> s = Files.walk(src)) {
			for (Path p : (Iterable<Path>) s::iterator) {
				// Leaves out any .accdb file, so the copy holds none of the source's database
				// files.
				if (p.toString().endsWith(".accdb"))
					continue;
				// Resolving the relative path as a string puts each copied entry at the same place
				// under the temporary WebRoot.
				Path to = webRoot.resolve(src.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(to);
				else
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// settings that point at this machine: -Dvtest.loop=127.0.0.N moves the stand-ins to another loopback address
		Path conf = webRoot.resolve("sys_config.xml");
		Files.writeString(conf, Files.readString(conf).replace("127.0.0.1", LOOP));
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		server.addConnector(connector);
		WebAppContext ctx = new WebAppContext();
		ctx.setResourceBase(webRoot.toString());
		ctx.setDescriptor(webRoot.resolve("WEB-INF/web.xml").toString());
		ctx.setContextPath("/");
		// Lets classes on the test classpath take precedence over the webapp's own.
		ctx.setParentLoaderPriority(true);
		// Makes server.start() throw when the webapp fails to start, rather than leaving it
		// unavailable.
		ctx.setThrowUnavailableOnStartupException(true);
		server.setHandler(ctx);
		server.start();
		// The connector gets no fixed port, so the port in use can only be read after start.
		port = connector.getLocalPort();
	}

	/** rows of a statement on the webapp's database */
	public static ArrayList rows(String sql) throws Exception {
		QueryRequestLocal q = new QueryRequestLocal("qo_fastsql");
		q.setParameter("_statement_", sql);
		// Only the first result set is returned.
		return (ArrayList) new QueryService().getMultipleRows(q).get(0);
	}

	public static String url(String bizId) {
		return "http://127.0.0.1:" + port + "/v/" + bizId;
	}

	/** form post of name/value pairs */
	public static Reply post(String bizId, String... nameValues) throws Exception {
		start();
		StringBuilder body = new StringBuilder();
		// The i + 1 < length test drops an unpaired last name; ("a","1","b") sends just a=1.
		for (int i = 0; i + 1 < nameValues.length; i += 2)
			body.append(i > 0 ? "&" : "").append(URLEncoder.encode(nameValues[i], "UTF-8")).append('=')
					.append(URLEncoder.encode(nameValues[i + 1], "UTF-8"));
		return send(bizId, "application/x-www-form-urlencoded", body.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** multipart post: the fields, then one file under fileField */
	public static Reply postFile(String bizId, String fileField, String fileName, byte[] content, String... nameValues)
			throws Exception {
		start();
		String b = "----vtest" + System.nanoTime();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Field names and values go in as raw UTF-8, without encoding.
		for (int i = 0; i + 1 < nameValues.length; i += 2)
			out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + nameValues[i] + "\"\r\n\r\n"
					+ nameValues[i + 1] + "\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + fileField + "\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		out.write(content);
		out.write(("\r\n--" + b + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return send(bizId, "multipart/form-data; boundary=" + b, out.toByteArray());
	}

	static Reply send(String bizId, String contentType, byte[] body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url(bizId)).openConnection();
		c.setRequestMethod("POST");
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", contentType);
		try (OutputStream os = c.getOutputStream()) {
			os.write(body);
		}
		byte[] bytes;
		// HttpURLConnection throws on an error status, so such replies reach the caller as an
		// IOException, not as a Reply.
		try (InputStream in = c.getInputStream()) {
			bytes = in.readAllBytes();
		}
		HashMap m = ReplyXml.read(bytes);
		Reply r = new Reply();
		// A missing or non-numeric rcode makes this throw.
		r.rcode = Integer.parseInt(((String) m.get("rcode")).trim());
		r.msg = (String) m.get("msg");
		r.xml = (String) m.get("xml");
		r.data = m;
		return r;
	}
}
