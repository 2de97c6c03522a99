/*
 * Compares a staff operator's stored password with the one supplied and, when they match, writes
 * the new one through the write service. A failed check throws before anything is written.
 */
package com.valbetro.b.sa.sale.web;

import com.valbetro.qo.dbo.DoRequestLocal;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;

import org.apache.log4j.Logger;

/**
 * 修改职员口令：原口令一致时写入新口令
 */
public class PasswordChanger {
	static Logger logger = Logger.getLogger(PasswordChanger.class.getName());

	public PasswordChanger() {
	}

	/**
	 * A null old or new password counts as the empty string. A null or empty idOper is rejected
	 * after the lookup, and so is an id that has no stored password.
	 */
	public void change(String idOper, String oldPassword, String newPassword) throws Exception {
		QueryRequestLocal queryReq = new QueryRequestLocal("qo_oper_passwd");
		queryReq.setParameter("id_oper", idOper);
		String passwd = new QueryService().getOneFieldValue(queryReq, "passwd");
		if (idOper == null || idOper.length() == 0 || passwd == null)
			throw new Exception("职员:" + idOper + "不存在!");
		if (!passwd.equals(oldPassword == null ? "" : oldPassword))
			throw new Exception("原口令不正确!");
		DoRequestLocal dore = new DoRequestLocal("do_oper_passwd");
		dore.setParameter("action", "updateByIndexField");
		dore.setParameter("indexId", idOper);
		dore.setParameter("passwd", newPassword == null ? "" : newPassword);
		// No connection is set on this DoService, so it takes its own connection from DBManager
		// and closes it after the update.
		new DoService().execute(dore, new DoResponse());
		logger.debug("passwd changed id_oper=" + idOper);
	}
}
