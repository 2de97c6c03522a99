// Stand-in for the SMS provider (the outside class named by the smsSender/smsBal settings):
// it records every message it is given, writes it to the server's log and answers a balance of zero.
package com.valbetro.v.msg.sms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Logger;

import com.valbetro.v.msg.common.MsgExecuterI;

public class SmsStandIn implements MsgExecuterI {
	static Logger logger = Logger.getLogger(SmsStandIn.class);
	/** what was sent: {receiver, content} */
	public static List sent = Collections.synchronizedList(new ArrayList());

	public void init(String para) {
	}

	public void send(String receiver, String title, String content) {
		sent.add(new String[] { receiver, content });
		logger.info("sms to " + receiver + ": " + content);
	}

	public String getBal() {
		return "0";
	}
}
