/*
 * Keeps a process-wide cache of the qo_soper rows keyed by id_soper and answers phone and email
 * lookups from it. The cache loads once under a lock. Lookups give "" for a blank id or an unknown
 * id.
 */
package com.valbetro.matn.impl;

import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;

import java.util.ArrayList;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class SoperDirectory {

    /**
     * Maps id_soper to its full row; if two rows share an id, the later row replaces the earlier
     * one.
     */
    static HashMap soperById = null;
    static HashMap soperIndex = null;

    /**
     * Set to 1 only after the map is built, so a load that throws leaves it at 0 and the next call
     * tries again.
     */
    static int loaded = 0;
    static Logger logger = Logger.getLogger(SoperDirectory.class.getName());

    /**
     * Skips the locked call once the flag is set; loadSoper checks the flag again under the lock.
     */
    public static void ensureLoaded() throws Exception {
        if (loaded == 0) {
            loadSoper();
        }
    }

    /**
     * Loads on first use, then returns the row's phone, or "" for a blank or unknown id.
     */
    public static String getPhone(String soperId) throws Exception {

        loadSoper();
        if (soperId == null || soperId.trim().length() == 0) {
            return "";
        }

        MyHashMap hp = (MyHashMap) soperById.get(soperId);
        if (hp == null) {
            return "";
        }
        return hp.get2("phone");
    }

    public static String getEmail(String soperId) throws Exception {

        loadSoper();
        if (soperId == null || soperId.trim().length() == 0) {
            return "";
        }

        MyHashMap hp = (MyHashMap) soperById.get(soperId);
        if (hp == null) {
            return "";
        }
        return hp.get2("email");
    }

    /**
     * Synchronized, so concurrent first calls build the map only once.
     */
    private static synchronized void loadSoper() throws Exception {
        if (loaded != 0) {
            return;
        }
        QueryService qs = new QueryService();
        ArrayList mainal = null;
        QueryRequestLocal req = new QueryRequestLocal(
                "qo_soper");
        ArrayList al = null;
        mainal = qs.getMultipleRows(req);
        if (mainal == null) {
            throw new Exception("getSoper error: mainal==null");
        }
        // The first result set holds the rows; a null list or a null first set throws and leaves
        // the cache unloaded.
        al = (ArrayList) mainal.get(0);
        if (al == null) {
            throw new Exception("getSoper error: al==null");
        }
        ArrayList soper = al;
        soperById = new HashMap();
        soperIndex = new HashMap();
        for (int i = 0; i < soper.size(); i++) {
            MyHashMap hp = (MyHashMap) soper.get(i);
            soperById.put(hp.get2("id_soper"), hp);
        }

        logger.debug("soperHP inited! ");
        loaded = 1;
    }
}
