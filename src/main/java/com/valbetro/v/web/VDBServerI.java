/*
 * Contract that VServlet registers under the name "VDBServerThread" and that callers look up
 * through VBeanManager.
 */
package com.valbetro.v.web;

import com.valbetro.util.CRequest;

public interface VDBServerI {
	public void addPopModifyCustCall(CRequest request);
}
