// Stand-in for the maker's member server (mebUrl: remote-access subscription, getWanIP). A plain HTTP
// server on loopback that refuses every request: it answers that the member has no remote-access
// period set (ip NO_EPDATE), which AP.refreshWanIP reports as "未设置远程登录有效期".
package mebstub;

import com.sun.net.httpserver.HttpExchange;

import v2stub.V2Server;

public class MebServer extends V2Server {

	/** java mebstub.MebServer [host] [port] */
	public static void main(String[] args) throws Exception {
		new MebServer().start(args.length > 0 ? args[0] : "127.0.0.1", args.length > 1 ? Integer.parseInt(args[1]) : 8091);
	}

	protected void handle(HttpExchange ex) {
		try {
			ex.getRequestBody().readAllBytes();
		} catch (Exception e) {
		}
		send(ex, "<?xml version=\"1.0\" encoding=\"UTF-8\"?><result><ip>NO_EPDATE</ip></result>");
	}
}
