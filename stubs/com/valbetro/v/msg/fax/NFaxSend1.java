// Stand-in for the net-fax provider's sender (the outside class named by the nfaxSender setting,
// default fax.NFaxSend1): it records every fax it is given and answers a balance of zero.
package com.valbetro.v.msg.fax;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.valbetro.v.msg.common.MsgExecuterI;

public class NFaxSend1 implements MsgExecuterI {
	/** what was sent: {receiver, title, file} */
	public static List sent = Collections.synchronizedList(new ArrayList());

	public void init(String para) {
	}

	public void send(String receiver, String title, String content) {
		sent.add(new String[] { receiver, title, content });
	}

	public String getBal() {
		return "0";
	}
}
