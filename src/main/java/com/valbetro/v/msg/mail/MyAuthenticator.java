/*
 * Supplies the stored user name and password to JavaMail whenever a session asks for
 * authentication.
 */
package com.valbetro.v.msg.mail;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * SMTP 认证：用户名与口令
 */
public class MyAuthenticator extends Authenticator {
	String user;
	String password;

	public MyAuthenticator(String user, String password) {
		this.user = user;
		this.password = password;
	}

	protected PasswordAuthentication getPasswordAuthentication() {
		return new PasswordAuthentication(user, password);
	}
}
