// SKELETON: fill in
package com.valbetro.core.rmd.mq.impl;

import java.util.HashMap;

public class AreaCounter {
	public static HashMap records = new HashMap();

	public AreaCounter() {
	}

	public void increase(String idArea) {
		throw new UnsupportedOperationException("TODO");
	}

	public static void addRecord(String idMq, String title, String idArea, String dtCreate) {
		throw new UnsupportedOperationException("TODO");
	}

	public void addTotal(String idArea, String count) {
		throw new UnsupportedOperationException("TODO");
	}

	public void decrease(String idArea) {
		throw new UnsupportedOperationException("TODO");
	}

	public void removeRecord(String idMq, String idArea) {
		throw new UnsupportedOperationException("TODO");
	}
}
