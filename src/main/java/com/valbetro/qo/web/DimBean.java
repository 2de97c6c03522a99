package com.valbetro.qo.web;

/**
 * 会话中的显示设置（会话属性 "ad"）
 */
public class DimBean {
}
