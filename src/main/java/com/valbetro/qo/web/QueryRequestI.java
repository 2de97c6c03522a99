/*
 * Contract QueryService reads the query id and parameters from and writes results back into.
 */
package com.valbetro.qo.web;

/**
 * 查询请求：查询号、条件参数，查询后的分页参数与 Field_* 属性
 */
public interface QueryRequestI {
	public String getQueryId();

	public String getParameter(String name);

	public void setParameter(String name, String value);

	public Object getAttribute(String name);

	public void setAttribute(String name, Object value);
}
