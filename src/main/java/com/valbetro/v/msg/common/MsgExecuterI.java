// SKELETON: fill in
package com.valbetro.v.msg.common;

public interface MsgExecuterI {
	public String getBal() throws Exception;
}
