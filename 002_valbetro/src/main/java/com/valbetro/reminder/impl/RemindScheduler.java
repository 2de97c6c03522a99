/*
 * Runs reminders on a Timer: start creates at most one timer, which calls check every
 * remindInterval seconds after a first delay of the same length. start and check are static
 * synchronized, so a direct check and a timer run never overlap. A failing reminder is logged and
 * skipped so the others still run.
 */
package com.valbetro.reminder.impl;

import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;

/**
 * 提醒调度：每 remindInterval 秒把待检查的提醒逐条交给 RemindSchedule，
 * 到时的由它发出消息，再把它报告的发送标志和最后发送日期、时间记到提醒上
 */
public class RemindScheduler extends TimerTask {
	static Logger logger = Logger.getLogger(RemindScheduler.class.getName());
	static Timer timer = null;

	public static synchronized void start() {
		if (timer != null)
			return;
		// remindInterval defaults to 60, giving 60000 ms. Multiplying by 1000L keeps the product a
		// long.
		long period = SysPara.getIntConfig("remindInterval", 60) * 1000L;
		// A daemon timer does not keep the JVM alive.
		timer = new Timer("RemindScheduler", true);
		timer.schedule(new RemindScheduler(), period, period);
	}

	public void run() {
		try {
			check();
		} catch (Exception e) {
			logger.error("remind check: " + e);
		}
	}

	/** 检查一遍，返回发出提醒的条数 */
	public static synchronized int check() throws Exception {
		QueryRequestLocal query = new QueryRequestLocal("qo_rmd_due");
		// Today's date is passed as last_date_not, a condition of the due query.
		query.setParameter("last_date_not", DateHelper.getCurDate());
		ArrayList rows = (ArrayList) new QueryService().getMultipleRows(query).get(0);
		int sent = 0;
		for (int i = 0; i < rows.size(); i++) {
			MyHashMap row = (MyHashMap) rows.get(i);
			try {
				// RemindSchedule 把第 7 个参数作为消息标题发出：给它提醒的标题
				RemindSchedule schedule = new RemindSchedule(row.get2("id_rmd"), row.get2("interval_sec"),
						row.get2("start_time"), row.get2("start_date"), Integer.parseInt(row.get2("id_cyc_type")),
						row.get2("cyc_value"), row.get2("title"), row.get2("code_area_owner"), row.get2("last_date"),
						row.get2("from_date"), row.get2("to_date"), row.get2("code_area_creator"));
				schedule.trigger();
				// Only reminders that report a sent flag of 1 are written back and counted. The
				// rest are left untouched and checked again on the next run.
				if (schedule.getSent() != 1)
					continue;
				DoRequestLocal update = new DoRequestLocal("do_rmd");
				update.setParameter("action", "updateByIndexField");
				update.setParameter("indexId", row.get2("id_rmd"));
				update.setParameter("if_sent", String.valueOf(schedule.getSent()));
				update.setParameter("last_date", schedule.getLastDate());
				update.setParameter("last_time", schedule.getLastTime());
				// Runs without a set connection, so each update opens and closes its own.
				new DoService().execute(update, new DoResponse());
				sent++;
			} catch (Exception e) {
				logger.error("remind " + row.get2("id_rmd") + ": " + e);
			}
		}
		return sent;
	}
}
