/*
 * Dispatches a reminder request by its vo_id, accepting only "v_remind" and passing it to a
 * RemindSearch after that object has taken the request's connection. Any failure is reported by
 * setting return code -1 and the exception text on the response.
 */
package com.valbetro.reminder.impl;

import com.valbetro.b.rmd.rmd.web.RemindI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

public class RemindAction {
	String voId = null;
	RemindI remind = new RemindSearch();

	public RemindAction() {
	}

	public int execute(VRequest req, VResponse res) throws Exception {
		try {
			voId = req.req.getParameter("vo_id");
			// A missing vo_id, an unknown one or an exception from init or remind all end in the
			// catch block, so callers see -1 rather than an exception.
			if (voId == null) {
				throw new Exception("vo_id is null!");
			}
			this.remind.init(req, res);

			if (voId.equals("v_remind")) {
				this.doRemind(req, res);
			} else {
				throw new Exception("vo_id is invalid!");
			}

			return 0;
		} catch (Exception e) {
			res.setRCode(-1);
			res.setmsg(e.toString());
			return -1;
		}
	}

	public void doRemind(VRequest vRequest, VResponse vResponse)
			throws Exception {
		this.remind.remind(vRequest, vResponse);
	}

}
