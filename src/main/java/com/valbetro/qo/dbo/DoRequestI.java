/*
 * DoService reads each request only through these calls, so map-backed and HTTP-backed requests
 * work alike.
 */
package com.valbetro.qo.dbo;

/**
 * 写库请求：do_id、action、indexId 与字段值
 */
public interface DoRequestI {
	public String getParameter(String name);

	public void setParameter(String name, String value);

	/** 同名的多个值（如多个 indexId） */
	public String[] getParameterValues(String name);
}
