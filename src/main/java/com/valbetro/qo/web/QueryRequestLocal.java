/*
 * In-memory QueryRequestI: the query id is fixed at construction, and string parameters and object
 * attributes live in two separate HashMaps. An unset name reads as null. Local callers such as
 * ConstantUtil use it directly.
 */
package com.valbetro.qo.web;

import java.util.HashMap;

public class QueryRequestLocal implements QueryRequestI {
	String queryId;
	HashMap parameters = new HashMap();
	HashMap attributes = new HashMap();

	public QueryRequestLocal(String queryId) {
		this.queryId = queryId;
	}

	public String getQueryId() {
		return queryId;
	}

	public String getParameter(String name) {
		return (String) parameters.get(name);
	}

	public void setParameter(String name, String value) {
		parameters.put(name, value);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}
}
