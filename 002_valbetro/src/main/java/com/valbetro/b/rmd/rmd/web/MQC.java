package com.valbetro.b.rmd.rmd.web;

/**
 * 消息队列的客户端设置（MqAreaService 只创建它）
 */
public class MQC {
}
