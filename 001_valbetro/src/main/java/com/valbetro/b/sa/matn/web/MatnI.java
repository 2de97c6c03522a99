/*
 * Contract for maintenance handlers that take a VRequest and VResponse. MatnRequestSetup
 * implements it, and only SoperAdd returns a value, a String.
 */
package com.valbetro.b.sa.matn.web;

import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

public interface MatnI {
	public void init(VRequest request, VResponse response) throws Exception;

	public void QoProj(VRequest request, VResponse response) throws Exception;

	public void MatnAdd(VRequest request, VResponse response) throws Exception;

	public String SoperAdd(VRequest request, VResponse response) throws Exception;
}
