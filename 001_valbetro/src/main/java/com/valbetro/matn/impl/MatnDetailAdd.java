/*
 * Adds order detail rows, then recalculates the parent order's totals. addDetail binds the
 * request's connection to both services and runs batchInsert through the do_matn_detail
 * definition. It then calls updateOrderAmount, which sums amt_total in matn_detail for the id_matn
 * and writes amt_need and amt_owe through do_matn. The insert must run first so that the sum
 * includes the new rows.
 */
package com.valbetro.matn.impl;

import com.valbetro.qo.dbo.DoRequestHttp;
import com.valbetro.qo.dbo.DoRequestI;
import com.valbetro.qo.dbo.DoResponse;
import com.valbetro.qo.dbo.DoResponseI;
import com.valbetro.qo.dbo.DoService;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.ComUtil;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.sql.Connection;

import org.apache.log4j.Logger;

public class MatnDetailAdd {

    static Logger logger = Logger.getLogger(MatnDetailAdd.class.getName());
    /**
     * Shared by both steps; addDetail gives it the request connection before any execute call.
     */
    DoService doService = new DoService();
    QueryService queryService = new QueryService();
    MyHashMap params = new MyHashMap();
    DoResponseI doResponse = new DoResponse();
    String message = "";

    public MatnDetailAdd() {
    }

    public int addDetail(VRequest vRequest, VResponse vResponse) throws Exception {
        String message = "";
        logger.debug("add matn detail here................");
        try {
            // The connection is bound only when present; with none, the services keep whatever
            // connection they already had.
            Connection con = (Connection) vRequest.getData("_connection_");
            if (con != null) {
                doService.setCon(con);
            }
            if (con != null) {
                queryService.setCon(con);
            }
            vRequest.getReq().setAttribute("do_id", "do_matn_detail");
            DoRequestI doRequest = new DoRequestHttp(vRequest.getReq(), vRequest.getRes());
            doRequest.setParameter("action", "batchInsert");
            int count = doService.execute(doRequest, doResponse);
            message += count + "条订单明细记录被增加";
            int count2 = updateOrderAmount(vRequest, vResponse);
            // With 3 inserted rows and 1 updated order, the message reads 3条订单明细记录被增加,1条订单被修改.
            message += "," + count2 + "条订单被修改";
        } catch (Exception e) {
            vResponse.setRCode(-1);
            vResponse.setmsg(e.toString());
            return -1;
        }
        vResponse.setRCode(0);
        vResponse.setmsg(message);
        return 0;
    }

    private int updateOrderAmount(VRequest vRequest, VResponse vResponse)
            throws Exception {
        QueryRequestLocal request = new QueryRequestLocal("qo_fastsql");
        String idMatn = vRequest.getParameter("id_matn");
        if (idMatn != null) {
            // backslashes and quotes are doubled so the id cannot end the SQL literal
            idMatn = idMatn.replace("\\", "\\\\").replace("'", "''");
        }
        request.setParameter("_statement_", "select sum(amt_total) as amt_final_total from matn_detail "
                + " where id_matn= '" + idMatn + "'");
        String amt_final_total = queryService.getOneFieldValue(request, "amt_final_total");
        // A sum that fails ComUtil.isNumber counts as zero, so an order with no matching details
        // gets amt_need 0.00.
        if (!ComUtil.isNumber(amt_final_total)) {
            amt_final_total = "0.00";
        }
        QueryRequestLocal request2 = new QueryRequestLocal("qo_matn");
        request2.setParameter("id_matn", vRequest.getParameter("id_matn"));
        String allOldPay = queryService.getOneFieldValue(request2, "amt_real");
        if (!ComUtil.isNumber(allOldPay)) {
            allOldPay = "0.00";
        }
        // The owed amount is the detail total minus amt_real: for example 150.00 - 100.00 = 50.0,
        // which is sent as the string "50.0".
        double amt_owe = Double.valueOf(amt_final_total).doubleValue() - Double.valueOf(allOldPay).doubleValue();
        DoRequestI doRequest2 = null;
        int count = 0;
        // The do_id attribute is switched to do_matn before the second request is built, so this
        // update targets the order rather than its detail rows.
        vRequest.getReq().setAttribute("do_id", "do_matn");
        doRequest2 = new DoRequestHttp(vRequest.getReq(), vRequest.getRes());
        doRequest2.setParameter("action", "batchUpdate");
        doRequest2.setParameter("amt_need", amt_final_total);
        doRequest2.setParameter("amt_owe", amt_owe + "");
        // The unescaped id_matn is passed here; the escaped copy is used only in the SQL text.
        doRequest2.setParameter("id_matn", vRequest.getParameter("id_matn"));
        count = doService.execute(doRequest2, doResponse);
        return count;
    }
}
