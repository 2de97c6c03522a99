package com.valbetro.v.msg.common;

/**
 * 短信、网络传真服务商的接口：类名由设置 smsSender/smsBal/nfaxSender/nfaxBal 给出，VMsgFactory 创建
 */
public interface MsgExecuterI {
	/** 服务商参数（设置 smsSenderPara 等，如 "用户,密码"） */
	public void init(String para) throws Exception;

	/** 发送：receiver 为号码，title 为标题（短信为 null），content 为内容（传真为文件） */
	public void send(String receiver, String title, String content) throws Exception;

	public String getBal() throws Exception;
}
