// SKELETON: fill in
package com.valbetro.v.msg.mail;

import javax.mail.Authenticator;

public class MyAuthenticator extends Authenticator {
	public MyAuthenticator(String user, String password) {
	}
}
