/*
 * Operations the call server offers: queue a call, read the call log, stop a worker.
 */
package com.valbetro.v.web;

import com.valbetro.util.CRequest;

public interface IVRCallServerI {
	public void addCR(CRequest request);

	public String logcr();

	public String stopThread(int idx);
}
