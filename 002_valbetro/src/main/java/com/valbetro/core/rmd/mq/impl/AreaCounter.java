/*
 * Keeps two static maps keyed by area: lists of message records and unread totals. Records are
 * guarded by locking the records map and totals by locking the totals map, so every AreaCounter
 * instance shares the same state. Totals change only through add, which treats a missing area as 0
 * and can go below zero.
 */
package com.valbetro.core.rmd.mq.impl;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * 各区域的未读消息总数，以及各区域新消息的记录（消息号、标题、日期）
 */
public class AreaCounter {
	/** 区域 -> 记录列表，记录为 {id_mq, title, dt_create} */
	public static HashMap records = new HashMap();
	/** 区域 -> 未读总数 */
	static HashMap totals = new HashMap();

	public void increase(String idArea) {
		add(idArea, 1);
	}

	public static void addRecord(String idMq, String title, String idArea, String dtCreate) {
		synchronized (records) {
			LinkedList l = (LinkedList) records.get(idArea);
			if (l == null) {
				l = new LinkedList();
				records.put(idArea, l);
			}
			l.add(new String[] { idMq, title, dtCreate });
		}
	}

	public void addTotal(String idArea, String count) {
		// The count is trimmed before parsing, so " 5 " adds 5. A null or non-integer count
		// throws.
		add(idArea, Integer.parseInt(count.trim()));
	}

	public void decrease(String idArea) {
		add(idArea, -1);
	}

	public void removeRecord(String idMq, String idArea) {
		synchronized (records) {
			LinkedList l = (LinkedList) records.get(idArea);
			// For an unknown area the iterator stays null and the loop does nothing. Every record
			// with a matching id is removed, not just the first.
			for (Iterator it = l == null ? null : l.iterator(); it != null && it.hasNext();)
				if (((String[]) it.next())[0].equals(idMq))
					it.remove();
		}
	}

	static void add(String idArea, int n) {
		synchronized (totals) {
			Integer c = (Integer) totals.get(idArea);
			totals.put(idArea, Integer.valueOf((c == null ? 0 : c.intValue()) + n));
		}
	}
}
