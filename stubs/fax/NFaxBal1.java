// Stand-in for the net-fax provider's balance class (named by the nfaxBal setting).
// It reaches no provider; a balance query answers zero.
package fax;

import com.valbetro.v.msg.common.MsgExecuterI;

public class NFaxBal1 implements MsgExecuterI {
	public String getBal() {
		return "0";
	}
}
