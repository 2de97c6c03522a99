/*
 * Holds one area's unread count for one message type as strings, stamped with the current date
 * when it is built. Only count has a setter, and idMq starts empty.
 */
package com.valbetro.core.rmd.mq.impl;

import com.valbetro.qo.util.DateHelper;

/**
 * 一个区域一种消息类型的未读消息数
 */
public class AreaMsgCount {
	String idArea;
	String msgType;
	String count;
	String dtCreate;
	String idMq = "";

	public AreaMsgCount(String idArea, String msgType, String count) {
		this.idArea = idArea;
		this.msgType = msgType;
		this.count = count;
		this.dtCreate = DateHelper.getCurDate();
	}

	public String getIdArea() {
		return idArea;
	}

	public String getMsgType() {
		return msgType;
	}

	public String getCount() {
		return count;
	}

	public void setCount(String count) {
		this.count = count;
	}

	public String getDtCreate() {
		return dtCreate;
	}

	public String getIdMq() {
		return idMq;
	}
}
