/*
 * Contract with two calls, init and remind, each taking the request and response.
 */
package com.valbetro.b.rmd.rmd.web;

import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

public interface RemindI {
	public void init(VRequest request, VResponse response) throws Exception;

	public void remind(VRequest request, VResponse response) throws Exception;
}
