/*
 * Queues call requests and hands them to two daemon worker threads, which post each request to the
 * phone server and record the outcome. Workers block on the queue's monitor until addCR adds a
 * request and notifies them. Each result line goes into a list capped at the 100 most recent,
 * which logcr prints oldest first. start must run before any request is processed.
 */
package com.valbetro.v.web;

import java.util.LinkedList;

import org.apache.log4j.Logger;

import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.SysPara;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.MyHttpPost;

/**
 * IVR 呼叫服务（IVRCallServerThread）：addCR 排队的呼叫由工作线程经电话服务器（v2url）发出，
 * logcr 为最近的呼叫记录，stopThread 停止一个工作线程
 */
public class IVRCallServer implements IVRCallServerI {
	static Logger logger = Logger.getLogger(IVRCallServer.class.getName());
	static final int THREADS = 2;
	static final int LOG_SIZE = 100;

	LinkedList queue = new LinkedList();
	LinkedList records = new LinkedList();
	Worker[] workers = new Worker[THREADS];

	public IVRCallServer start() {
		for (int i = 0; i < workers.length; i++) {
			workers[i] = new Worker(i);
			workers[i].start();
		}
		return this;
	}

	public void addCR(CRequest request) {
		synchronized (queue) {
			queue.add(request);
			// notifyAll wakes both workers; a worker that finds the queue already empty goes back
			// to waiting.
			queue.notifyAll();
		}
	}

	public String logcr() {
		StringBuffer sb = new StringBuffer();
		synchronized (records) {
			for (int i = 0; i < records.size(); i++)
				sb.append(records.get(i)).append("\r\n");
		}
		return sb.length() == 0 ? "无呼叫记录" : sb.toString();
	}

	public String stopThread(int idx) {
		if (idx < 0 || idx >= workers.length)
			return "无此线程:" + idx;
		workers[idx].running = false;
		// Clearing running and interrupting together make an idle worker leave its wait, see the
		// flag and exit. A worker busy with a call finishes that call first. A stopped worker is
		// not replaced, so the remaining worker handles the queue alone.
		workers[idx].interrupt();
		return "线程" + idx + "已停止";
	}

	void call(int idx, CRequest req) {
		String result;
		try {
			req.setParameter("_secs_", SysPara.secs);
			CResponse res = new MyHttpPost().sendRequest(req, SysPara.v2url);
			result = "rcode=" + res.getRCode() + " " + res.getmsg();
		} catch (Exception e) {
			// Any failure, network errors included, becomes the result text instead of
			// propagating, so one bad call never ends a worker.
			result = e.toString();
		}
		logger.debug("ivr call " + req + " " + result);
		synchronized (records) {
			records.add(DateHelper.getCurDate() + " " + DateHelper.getCurTime() + " 线程" + idx + " " + req + " " + result);
			// Keeps at most LOG_SIZE lines by dropping the oldest once the 101st is added.
			if (records.size() > LOG_SIZE)
				records.removeFirst();
		}
	}

	class Worker extends Thread {
		int idx;
		volatile boolean running = true;

		Worker(int idx) {
			super("IVRCallServerThread-" + idx);
			this.idx = idx;
			setDaemon(true);
		}

		public void run() {
			while (running) {
				CRequest req = null;
				synchronized (queue) {
					while (running && queue.isEmpty()) {
						try {
							queue.wait();
						} catch (InterruptedException e) {
						}
					}
					if (!running)
						break;
					req = (CRequest) queue.removeFirst();
				}
				call(idx, req);
			}
			logger.info("IVR call thread " + idx + " stopped");
		}
	}
}
