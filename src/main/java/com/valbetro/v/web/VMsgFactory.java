/*
 * Builds and initialises a message provider (MsgExecuterI) chosen by type and the class names held
 * in AP. A class name is first tried as given, then under com.valbetro.v.msg.
 */
package com.valbetro.v.web;

import com.valbetro.business.web.AP;
import com.valbetro.v.msg.common.MsgExecuterI;

/**
 * 创建服务商类（MsgExecuterI）：SMS、NFAX 用于查余额（设置 smsBal、nfaxBal，空时用发送类），
 * SMS_SEND、NFAX_SEND 用于发送（设置 smsSender、nfaxSender）；类名不带包名时在 com.valbetro.v.msg 下
 */
public class VMsgFactory {

	public Object createExecuter(String type) throws Exception {
		// Any type not starting with "SMS" is treated as fax. For example, "NFAX" selects
		// AP.nfaxBal, and "SMS_SEND" skips the balance class entirely.
		boolean sms = type.startsWith("SMS");
		String name = type.endsWith("_SEND") ? "" : (sms ? AP.smsBal : AP.nfaxBal);
		String para = sms ? AP.smsBalPara : AP.nfaxBalPara;
		// A null or empty balance class, which is always the case for "_SEND" types, falls back to
		// the sender class and its parameters.
		if (name == null || name.length() == 0) {
			name = sms ? AP.smsSender : AP.nfaxSender;
			para = sms ? AP.smsSenderPara : AP.nfaxSenderPara;
		}
		Class cls;
		try {
			cls = Class.forName(name);
		} catch (ClassNotFoundException e) {
			cls = Class.forName("com.valbetro.v.msg." + name);
		}
		MsgExecuterI executer = (MsgExecuterI) cls.getDeclaredConstructor().newInstance();
		// init receives the parameter string paired with whichever class was chosen.
		executer.init(para);
		return executer;
	}
}
