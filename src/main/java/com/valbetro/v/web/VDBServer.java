/*
 * Changes the reason code and memo of one incoming-call row in cust_call, for requests passed in
 * as a CRequest. The call is located by channel, customer phone, call date and start time. The row
 * is changed in its own connection, taken from DBManager and closed on every path. Any failure is
 * logged and swallowed, so the caller never learns whether a row was changed.
 */
package com.valbetro.v.web;

import java.sql.Connection;
import java.sql.PreparedStatement;

import org.apache.log4j.Logger;

import com.valbetro.qo.util.DBManager;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.util.CRequest;

/**
 * 数据库服务（VDBServerThread）：按监控数据修改来电记录（cust_call）的原因与备注
 */
public class VDBServer implements VDBServerI {
	/**
	 * Receives the SQL error text and, at debug level, the number of rows changed.
	 */
	static Logger logger = Logger.getLogger(VDBServer.class.getName());

	/** ch、phone_cust、startTime（yyyy-MM-dd HH:mm:ss，或当天的 HH:mm:ss）定位来电，写 code_reason、memo */
	public void addPopModifyCustCall(CRequest request) {
		String start = (String) request.getParameter("startTime");
		String date = DateHelper.getCurDate();
		// Splits a "date time" value at the first space, so "2024-05-02 10:00:00" gives date
		// "2024-05-02" and start "10:00:00". Without a space, the date stays today's and start is
		// used as passed, untrimmed.
		if (start != null && start.trim().indexOf(' ') > 0) {
			date = start.trim().substring(0, start.trim().indexOf(' '));
			start = start.trim().substring(start.trim().indexOf(' ') + 1);
		}
		try {
			Connection con = DBManager.getConnection();
			try {
				PreparedStatement ps = con.prepareStatement(
						"update cust_call set code_reason=?, memo=? where ch=? and phone_cust=? and call_date=? and start_time=?");
				ps.setString(1, (String) request.getParameter("code_reason"));
				ps.setString(2, (String) request.getParameter("memo"));
				ps.setString(3, (String) request.getParameter("ch"));
				ps.setString(4, (String) request.getParameter("phone_cust"));
				ps.setString(5, date);
				ps.setString(6, start);
				// A count of 0 means no call matched the four keys. It is only logged, not
				// reported.
				int n = ps.executeUpdate();
				ps.close();
				logger.debug("pop modify cust_call " + request + " n=" + n);
			} finally {
				// Closes the connection even when the update throws. The outer catch then logs the
				// exception.
				con.close();
			}
		} catch (Exception e) {
			logger.error("pop modify cust_call err " + request + " " + e);
		}
	}
}
