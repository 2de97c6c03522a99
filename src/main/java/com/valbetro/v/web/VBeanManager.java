/*
 * A static name-to-object registry guarded by the class lock. Registering a name again replaces
 * the earlier object, and an unknown name returns null.
 */
package com.valbetro.v.web;

import java.util.HashMap;

/**
 * 框架的服务线程，按名称登记（VServlet.init）与取用
 */
public class VBeanManager {
	static HashMap servers = new HashMap();

	public static synchronized void register(String name, Object server) {
		servers.put(name, server);
	}

	public static synchronized Object getServerByName(String name) {
		return servers.get(name);
	}
}
