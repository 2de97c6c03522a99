/*
 * The single method takes the request and response and returns an int to its caller.
 */
package com.valbetro.v.web;

/**
 * 业务执行接口：控制器为每个请求新建实现类并调用 execute
 */
public interface VBizExecuterI {
	public int execute(VRequest request, VResponse response) throws Exception;
}
