// Stand-in for the net-fax provider's sender class (named by the nfaxSender setting).
// It reaches no provider; a balance query answers zero.
package fax;

import com.valbetro.v.msg.common.MsgExecuterI;

public class NFaxSend1 implements MsgExecuterI {
	public String getBal() {
		return "0";
	}
}
