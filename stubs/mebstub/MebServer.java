// Stand-in for the maker's member server (mebUrl: remote-access subscription, getWanIP). A plain HTTP
// server on loopback that refuses every request: it answers that the member has no remote-access
// period set (ip NO_EPDATE), which AP.refreshWanIP reports as "未设置远程登录有效期".
package mebstub;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class MebServer {
	HttpServer server;

	/** java mebstub.MebServer [host] [port] */
	public static void main(String[] args) throws Exception {
		new MebServer().start(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8091);
	}

	public MebServer start(String host, int port) throws Exception {
		server = HttpServer.create(new InetSocketAddress(host, port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	void handle(HttpExchange ex) {
		try {
			ex.getRequestBody().readAllBytes();
			byte[] out = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><ip>NO_EPDATE</ip></result>".getBytes("UTF-8");
			ex.getResponseHeaders().set("Content-Type", "text/xml;charset=UTF-8");
			ex.sendResponseHeaders(200, out.length);
			OutputStream os = ex.getResponseBody();
			os.write(out);
			os.close();
		} catch (Exception e) {
			ex.close();
		}
	}
}
