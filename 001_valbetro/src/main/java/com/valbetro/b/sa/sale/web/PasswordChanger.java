// SKELETON: fill in
package com.valbetro.b.sa.sale.web;

public class PasswordChanger {
	public PasswordChanger() {
	}

	public void change(String idOper, String oldPassword, String newPassword) throws Exception {
		throw new UnsupportedOperationException("TODO");
	}
}
