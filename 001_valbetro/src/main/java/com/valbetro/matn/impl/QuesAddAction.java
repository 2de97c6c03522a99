/*
 * Dispatches a question-add request. handle validates vo_id and binds the connection through
 * MatnHelper. For vo_ques_add it calls addQues, which lets the helper do the work and returns the
 * text stored under ordmsg as the response message.
 */
package com.valbetro.matn.impl;

import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import org.apache.log4j.Logger;

public class QuesAddAction {

    static Logger logger = Logger.getLogger(QuesAddAction.class.getName());
    String codeOperator = null;
    String codeArea = null;
    String voId = null;
    MatnHelper matnHelper = new MatnHelper();

    public QuesAddAction() {
    }

    public int handle(VRequest vRequest, VResponse vResponse) throws Exception {
        String message;
        try {
            codeOperator = vRequest.req.getParameter("code_operator");
            codeArea = vRequest.getParameter("code_area");
            voId = vRequest.req.getParameter("vo_id");

            // vo_id is checked before the connection is bound, so a missing id fails with code -1
            // without calling the helper.
            if (voId == null) {
                throw new Exception("vo_id is null!");
            }
            matnHelper.bindConnection(vRequest, vResponse);
            // Only vo_ques_add is accepted; any other value returns -1 with the message "vo_id is
            // invalid!".
            if (voId.equals("vo_ques_add")) {
                message = addQues(vRequest, vResponse);
            } else {
                throw new Exception("vo_id is invalid!");
            }
        } catch (Exception e) {
            vResponse.setRCode(-1);
            vResponse.setmsg(e.toString());
            return -1;
        }
        vResponse.setRCode(0);
        vResponse.setmsg(message);
        return 0;
    }

    public String addQues(VRequest vRequest, VResponse vResponse)
            throws Exception {
        matnHelper.addQuesAndService(vRequest, vResponse);
        // The result is whatever the response data holds under ordmsg after the helper runs.
        return (String) vResponse.getData("ordmsg");
    }

}
