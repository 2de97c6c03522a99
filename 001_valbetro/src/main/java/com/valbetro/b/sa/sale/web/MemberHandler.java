/*
 * Declares seven void handler methods, each taking a VRequest and VResponse and free to throw any
 * Exception. No method returns a value, so any result has to travel through the response or the
 * request.
 */
package com.valbetro.b.sa.sale.web;

import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

public interface MemberHandler {
	public void setConnection(VRequest request, VResponse response) throws Exception;

	public void registerCustomerAndMember(VRequest request, VResponse response) throws Exception;

	public void addMember(VRequest request, VResponse response) throws Exception;

	public void rechargeMember(VRequest request, VResponse response) throws Exception;

	public void redeemPoints(VRequest request, VResponse response) throws Exception;

	public void changePassword(VRequest request, VResponse response) throws Exception;

	public void resetCustomerStatus(VRequest request, VResponse response) throws Exception;
}
