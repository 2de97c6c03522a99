// Stand-in for the net-fax provider's balance class (named by the nfaxBal setting, default
// fax.NFaxBal1): the sender stand-in's behaviour; a balance query answers zero.
package com.valbetro.v.msg.fax;

public class NFaxBal1 extends NFaxSend1 {
}
