// SKELETON: fill in
package com.valbetro.v.web;

public class VBeanManager {
	public static Object getServerByName(String name) {
		throw new UnsupportedOperationException("TODO");
	}
}
