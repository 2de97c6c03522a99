/*
 * Serves a single admin endpoint for the telephony server's settings, with execute choosing one
 * handler per request from vflag or vo_id. Some handlers read or write local configuration through
 * SysPara and AP, some query local tables through QueryService, and some forward the whole request
 * over HTTP to AP.v2url. execute stores the request's vo_id in an instance field first, and the
 * forwarding handlers and saveShIndex read that field, so handlers must run only through execute.
 * Results go back in the VResponse as a list of row sets, each a list of MyHashMap rows, with
 * RCode 0 meaning success.
 */
package com.valbetro.ivr.server;

import com.jspsmart.upload.SmartUpload;
import com.valbetro.business.web.AP;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.MBean;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.ComUtil;
import com.valbetro.util.Crypt;
import com.valbetro.util.DriveInfo;
import com.valbetro.util.MyHttpPost;
import com.valbetro.v.web.VBizExecuterI;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;
import com.valbetro.v.web.VersionManager;
import com.valbetro.v.web.ProductVersion;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.apache.commons.httpclient.HttpClient;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class ParaService implements VBizExecuterI
{
  /**
   * Shared by every instance, so the level set in execute applies to all later log calls from this
   * class, not just the current request.
   */
  static Logger logger;
  /**
   * Per-session bean kept under the session attribute "m"; execute creates it on the first request
   * of a session.
   */
  MBean mbean = null;

  String logParam = null;
  /**
   * Set by execute from the request and read by getData, getCommonXML and saveData when they
   * forward; saveShIndex replaces it with the vo_id found in the multipart body.
   */
  String voId = null;
  String vflag = null;
  /**
   * Return code of the last handler, which execute passes back when no exception escapes.
   */
  int result = 0;

  /**
   * One DriveInfo shared by all instances, used by saveBPara to check that backup and attachment
   * paths are writable and have enough free space.
   */
  static DriveInfo driveInfo;

  static
  {
    logger = Logger.getLogger(ParaService.class.getName());

    driveInfo = new DriveInfo();
  }

  public int execute(VRequest req, VResponse res) throws Exception
  {
    try
    {
      // Reuses the session's bean when there is one, so later requests in the same session see the
      // same MBean.
      mbean = (MBean) req.req.getSession().getAttribute("m");
      if (mbean == null)
      {
        mbean = new MBean();
        req.req.getSession().setAttribute("m", mbean);
      }

      vflag = req.getParameter("vflag");
      logParam = req.getParameter("_log_");
      // Debug logging is on unless _log_ is exactly "0"; a missing _log_ also turns it on.
      if (logParam == null || !logParam.equals("0"))
      {
        logger.setLevel(Level.DEBUG);
      }
      else
      {
        logger.setLevel(Level.INFO);
      }

      voId = req.getParameter("vo_id");
      if (logger.isDebugEnabled())
      {
        logger.debug("BParaService vo_id=" + voId);
      }
      if (voId != null)
      {
        // vflag is checked before vo_id, so a request with vflag getData, getXML or saveData is
        // forwarded whatever its vo_id is; vo_id is only matched against the fixed names when
        // vflag is missing or has another value.
        if (vflag != null && this.vflag.equals("getData"))
        {
          // 转发到V2取数
          result = getData(req, res);
        }
        else if (vflag != null && vflag.equals("getXML"))
        {
          // 转发到V2取初始化xml
          result = getCommonXML(req, res);
        }
        else if (vflag != null && vflag.equals("saveData"))
        {
          // 转发到V2保存
          result = saveData(req, res);
        }
        else if (voId.equals("getCommonXML"))
        {
          result = getCommonXML(req, res);
        }
        else if (voId.equals("getDBOper"))
        {
          result = getDbOper(req, res);
        }
        else if (voId.equals("getRuleAcd"))
        {
          result = getRuleAcd(req, res);
        }
        else if (voId.equals("getBPara"))
        {
          result = getBPara(req, res);
        }
        else if (voId.equals("saveBPara"))
        {
          result = saveBPara(req, res);
        }
        else if (voId.equals("getMsgPara"))
        {
          result = getMsgPara(req, res);
        }
        else if (voId.equals("saveMsgPara"))
        {
          result = saveMsgPara(req, res);
        }
        else if (voId.equals("checkVFlow"))
        {
          result = checkVFlow(req, res);
        }
        else if (voId.equals("saveShIndex"))
        {
          result = saveShIndex(req, res);
        }
        else if (voId.equals("instDone"))
        {
          result = markInstallDone(req, res);
        }
        else if (voId.equals("getShortPhone"))
        {
          result = getShortPhone(req, res);
        }
        else if (voId.equals("getChPhone"))
        {
          result = getChPhone(req, res);
        }
        else if (voId.equals("getSerNo"))
        {
          result = getSerNo(req, res);
        }
        else
        {
          // An unknown vo_id, or a missing one below, throws so the catch turns it into RCode -1
          // with the exception text as the message.
          throw new Exception("invalid vo_id=" + voId);
        }
      } /* end ifvoId!=null*/
      else
      {
        throw new Exception("invalid vo_id=" + voId);
      }
    } /* try */
    catch (Exception e)
    {
      // Only exceptions that escape a handler reach here; saveBPara, saveData, saveMsgPara and
      // checkVFlow catch their own and return 0 with RCode -1, and saveShIndex catches its own and
      // returns -1.
      res.setRCode(-1);
      res.setmsg(e.toString());
      return -1;
    }

    return result;
  }

  /**
   * Reloads AP only when the if_reload parameter is exactly "true"; any other value or no value
   * leaves AP as it is, and the method always returns 0.
   */
  private int reloadAp(VRequest req, VResponse res) throws Exception
  {
    if (req.getParameter("if_reload") != null)
    {
      if (req.getParameter("if_reload").equals("true"))
      {
        logger.debug("AP.reload .....");
        AP.reload();
      }
    }
    return 0;

  }

  private int markInstallDone(VRequest req, VResponse res) throws Exception
  {
    // Writes the flag to the stored AP configuration and also sets the in-memory field, so the new
    // state is seen both after a restart and at once.
    AP.setValue("installDone", "true");
    AP.saveToFile();
    AP.installDone = true;
    res.setRCode(0);
    res.setXMLmsg("执行成功");
    return 0;
  }

  /**
   * Loads dm_oper rows with id_valid "0" and returns the whole result; it throws if the result or
   * its first row set is null.
   */
  public int getDbOper(VRequest req, VResponse res)
    throws Exception
  {
    res.setRCode(0);
    QueryService qs = new QueryService();
    QueryRequestI qi = null;
    qi = new QueryRequestLocal("dm_oper");
    qi.setParameter("id_valid", "0");
    ArrayList mainal = null;

    mainal = qs.getMultipleRows(qi);
    if (mainal == null)
    {
      throw new Exception("getChByExt error: mainal==null");
    }
    // Throws IndexOutOfBoundsException if the query returned an empty outer list, which execute
    // turns into RCode -1.
    ArrayList al = (ArrayList) mainal.get(0);
    if (al == null)
    {
      throw new Exception("getChByExt error: al==null");
    }
    res.setData("ArrayList", mainal);
    res.setmsg("OK");
    return 0;
  }

  /**
   * Returns the largest ser_no in cust_call as a one-row result; the SQL has one form for mssql
   * and one for access, and any other AP.dbType throws.
   */
  public int getSerNo(VRequest req, VResponse res)
    throws Exception
  {
    res.setRCode(0);
    QueryService qs = new QueryService();
    QueryRequestLocal qi = new QueryRequestLocal("qo_fastsql");
    if (AP.dbType.equals("mssql"))
    {
      qi.setParameter("_statement_",
                      "select  max(convert(int,ser_no)) as ser_no1  from cust_call  ");
    }
    else if (AP.dbType.equals("access"))
    {
      qi.setParameter("_statement_",
                      "select Max( int(ser_no)) as ser_no1  from cust_call ");
    }
    else
    {
      throw new Exception("不支持的数据库类型");
    }
    String serNo = qs.getOneFieldValue(qi, "ser_no1");
    // The database can return the maximum as a decimal; text after the last dot is dropped, so
    // "1005.0" becomes "1005".
    if (serNo != null && serNo.indexOf(".") != -1)
    {
      serNo = serNo.substring(0, serNo.lastIndexOf("."));
    }
    logger.debug("get cust call ser_no=[" + serNo + "]");
    // An empty table gives no value, so the number starts at "1000"; the value sent back is the
    // current maximum itself and is not incremented here.
    if (serNo == null || serNo.trim().length() == 0)
    {
      serNo = "1000";
      logger.debug("cust call reset ser_no=" + serNo);
    }

    logger.debug("getSerNo inited! ser_no=" + serNo);
    ArrayList ds = new ArrayList();
    ArrayList set = new ArrayList();
    MyHashMap hm = new MyHashMap();
    hm.put("ser_no", serNo);
    set.add(hm);
    ds.add(set);
    res.setData("ArrayList", ds);

    res.setmsg("OK");
    return 0;
  }

  /**
   * Turns the "chphone" type list, a map from a key to a phone, into one row per entry with fields
   * ch and phone.
   */
  public int getChPhone(VRequest req, VResponse res)
    throws Exception
  {
    res.setRCode(0);
    HashMap hm = (HashMap) AP.mbean.getTypeList("chphone");
    ArrayList al = new ArrayList();
    MyHashMap hm1 = new MyHashMap();
    if (hm != null)
    {
      Set set = hm.keySet();
      for (Iterator it = set.iterator(); it.hasNext(); )
      {
        String key = (String) it.next();
        String phone = (String) hm.get(key);
        hm1.put("ch", key);
        hm1.put("phone", phone);
        al.add(hm1);
        // A new map is made after each add so that every row in the list is a separate object and
        // not the same map overwritten.
        hm1 = new MyHashMap();
      }
    }
    else
    {
      // With no chphone list the result still holds one empty row rather than an empty row set.
      al.add(hm1);
    }

    ArrayList mainal = new ArrayList();
    mainal.add(al);

    res.setData("ArrayList", mainal);
    res.setmsg("OK");
    return 0;
  }

  /**
   * Returns every shortphone row with id_type 0 through a raw SQL statement; a null result or null
   * first row set throws.
   */
  public int getShortPhone(VRequest req, VResponse res)
    throws Exception
  {
    res.setRCode(0);
    QueryService qs = new QueryService();
    QueryRequestI qi = null;
    qi = new QueryRequestLocal("qo_fastsql");
    qi.setParameter("_statement_", "select * from shortphone  where id_type=0");
    ArrayList mainal = null;
    mainal = qs.getMultipleRows(qi);
    if (mainal == null)
    {
      throw new Exception("getshortphone error: mainal==null");
    }
    ArrayList al = (ArrayList) mainal.get(0);
    if (al == null)
    {
      throw new Exception("getshortphone error: al==null");
    }
    res.setData("ArrayList", mainal);
    res.setmsg("OK");
    return 0;
  }

  /**
   * Returns all rule_acd rows; only a null result is treated as an error, and an empty one is
   * passed back as it is.
   */
  public int getRuleAcd(VRequest req, VResponse res) throws Exception
  {
    logger.debug("BPara getRuleAcd..");
    res.setRCode(0);
    QueryService qs = new QueryService();

    QueryRequestI qi = null;
    qi = new QueryRequestLocal("rule_acd");
    ArrayList mainal = null;

    mainal = qs.getMultipleRows(qi);
    if (mainal == null)
    {
      throw new Exception("findRuleDB error: mainal==null");
    }

    res.setData("ArrayList", mainal);
    res.setmsg("OK");
    return 0;
  }

  /**
   * Builds one row of settings: database, backup, log and attachment values come from SysPara, and
   * integration and notice values come from AP, so the client sees both stores as one form.
   */
  public int getBPara(VRequest req, VResponse res)
    throws Exception
  {
    res.setRCode(0);

    ArrayList mainal = new ArrayList();

    ArrayList al = new ArrayList();
    MyHashMap hm = new MyHashMap();
    hm.put("pageRows", SysPara.getStringConfig("pageRows"));
    hm.put("dbType", SysPara.getStringConfig("dbType"));
    hm.put("maxDBConnection", SysPara.getStringConfig("maxDBConnection"));
    hm.put("disableTransaction", SysPara.getStringConfig("disableTransaction"));
    hm.put("dbuser", SysPara.getStringConfig("dbuser"));
    hm.put("dbpwd", SysPara.getStringConfig("dbpwd"));
    hm.put("dbpath", SysPara.getStringConfig("dbpath"));
    hm.put("dbBackupInterval", SysPara.getStringConfig("dbBackupInterval"));
    hm.put("dbBackupTime", SysPara.getStringConfig("dbBackupTime"));
    hm.put("dbBackupPath", SysPara.getStringConfig("dbBackupPath"));
    hm.put("logLevel", SysPara.getStringConfig("logLevel"));
    hm.put("attachPath", SysPara.getStringConfig("attachPath"));

    hm.put("needPopCustCallUncall",
           AP.getStringConfig("needPopCustCallUncall"));
    hm.put("integrateMode", AP.getStringConfig("integrateMode"));
    hm.put("monitorCnt", AP.getStringConfig("monitorCnt"));
    hm.put("areaCode", AP.getStringConfig("areaCode"));
    hm.put("needMQ", AP.getStringConfig("needMQ"));
    hm.put("smsRcvInform", AP.getStringConfig("smsRcvInform"));
    hm.put("faxRcvInform", AP.getStringConfig("faxRcvInform"));
    hm.put("callInform", AP.getStringConfig("callInform"));

    al.add(hm);
    mainal.add(al);
    res.setData("ArrayList", mainal);

    res.setmsg("OK");
    return 0;
  }

  /**
   * RCode stays -1 until every check passes and the values are saved; any failed check throws, the
   * catch puts its text in the message, and the method still returns 0, so callers must read
   * RCode.
   */
  public int saveBPara(VRequest req, VResponse res)
    throws Exception
  {
    res.setRCode(-1);
    try
    {
      String dbuser = "";
      String dbpwd = "";
      String dbpath = "";
      String maxDBConnection = "";
      String disableTransaction = "";
      String logLevel = null;
      String pageRows = req.getParameter("pageRows");

      // A pageRows that is not a number becomes "10", and a non-number maxDBConnection becomes
      // "3"; a missing dbType becomes "access" and a missing disableTransaction becomes "true".
      if (!ComUtil.isNumber(pageRows))
      {
        pageRows = "10";
      }

      String dbType = req.getParameter("dbType");
      if (dbType == null)
      {
        dbType = "access";
      }
      dbpath = req.getParameter("dbpath");
      dbuser = req.getParameter("dbuser");

      dbpwd = req.getParameter("dbpwd");
      maxDBConnection = req.getParameter("maxDBConnection");
      if (!ComUtil.isNumber(maxDBConnection))
      {
        maxDBConnection = "3";
      }

      disableTransaction = req.getParameter("disableTransaction");
      if (disableTransaction == null)
      {
        disableTransaction = "true";
      }

      String dbInterval = req.getParameter("dbBackupInterval");
      String dbBackupTime = req.getParameter("dbBackupTime");
      String dbBackupPath = req.getParameter("dbBackupPath");
      // The backup time is checked with DateHelper.checkTime against "23:59:59" before anything
      // else is written.
      if (!DateHelper.checkTime(dbBackupTime, "23:59:59"))
      {
        throw new Exception("invalid dbBackupTime configured! " + dbBackupTime);
      }

      // Any interval other than "-1" needs a non-blank backup path; dbBackupInterval must be
      // present, since calling equals on null throws and aborts the save.
      if (!dbInterval.equals("-1"))
      {
        if (dbBackupPath == null || dbBackupPath.length() == 0 ||
            dbBackupPath.trim().length() == 0)
        {
          throw new Exception("invalid dbBackupPath configured!");
        }
      }
      // a backup path is checked when one is given; backup off (-1) needs none
      if (dbBackupPath != null && dbBackupPath.trim().length() != 0)
      {
        // A path must hold a colon, and the text before the first colon must be one character:
        // "D:\backup" gives drive "D", while a path without a colon is rejected.
        if (dbBackupPath.indexOf(":") == -1)
          throw new Exception("invalid dbBackupPath configured!");
        dbBackupPath = dbBackupPath.trim();
        String drive = dbBackupPath.substring(0, dbBackupPath.indexOf(":"));
        if (drive == null || drive.length() != 1)
        {
          throw new Exception("no valid dbBackupPath drive configured!" +
                              dbBackupPath);
        }

        if (!driveInfo.checkIfWritable(dbBackupPath))
        {
          throw new Exception("dbBackupPath drive not writable!" + dbBackupPath);
        }
        // The second argument is the free-space threshold the messages call 100M; the path must
        // also be writable and free of GBK characters.
        if (!driveInfo.checkFreeSpace(dbBackupPath, 100L))
        {
          throw new Exception("dbBackupPath drive lower than dbBackupPath threshold!(100M)" +
                              drive);
        }

        if (ComUtil.hasGbk(dbBackupPath))
          throw new Exception("" + dbBackupPath + ",不能使用中文!");

        // 可以自动创建
        File f = new File(dbBackupPath);
        // mkdir creates only the last folder of the path, so a missing parent folder leaves no
        // directory and the isDirectory check that follows throws.
        if (!f.exists())
        {
          f.mkdir();
        }
        if (!ComUtil.isDirectory(dbBackupPath))
          throw new Exception("" + dbBackupPath + " not directory!");
      }

      logLevel = req.getParameter("logLevel");
      // The log4j file is replaced only when the level changes: Log4J.lcf.info or Log4J.lcf.debug
      // under WEB-INF is copied over Log4J.lcf, and any other level copies nothing but is still
      // stored below.
      if (logLevel != null &&
          !logLevel.equalsIgnoreCase(SysPara.getStringConfig("logLevel")))
      {
        String parentPath = SysPara.baseRealPath + "WEB-INF" + File.separator;
        if (logLevel.equalsIgnoreCase("info"))
        {
          ComUtil.copyFile(parentPath + "Log4J.lcf.info",
                           parentPath + "Log4J.lcf");
        }
        else if (logLevel.equalsIgnoreCase("debug"))
        {
          ComUtil.copyFile(parentPath + "Log4J.lcf.debug",
                           parentPath + "Log4J.lcf");
        }
      }

      // The attachment path is required and goes through the same drive, writable, free-space, GBK
      // and directory checks as the backup path.
      String attachPath = req.getParameter("attachPath");
      if (attachPath == null || attachPath.length() == 0 ||
          attachPath.trim().length() == 0)
      {
        throw new Exception("invalid attachPath configured!");
      }
      if (attachPath.indexOf(":") == -1)
        throw new Exception("invalid attachPath configured!");
      attachPath = attachPath.trim();
      String drive = attachPath.substring(0, attachPath.indexOf(":"));
      if (drive == null || drive.length() != 1)
      {
        throw new Exception("no valid attachPath drive configured!" +
                            attachPath);
      }
      if (!driveInfo.checkIfWritable(attachPath))
      {
        throw new Exception("attachPath drive not writable!" + attachPath);
      }
      if (!driveInfo.checkFreeSpace(attachPath, 100L))
      {
        throw new Exception("attachPath drive lower than attachPath threshold!(100M)" +
                            drive);
      }
      if (ComUtil.hasGbk(attachPath))
        throw new Exception("" + attachPath + ",不能使用中文!");
      File f = new File(attachPath);
      if (!f.exists())
      {
        f.mkdir();
      }
      if (!ComUtil.isDirectory(attachPath))
        throw new Exception("" + attachPath + " not directory!");

      // Values are written to SysPara only after every check above has passed, so a failed check
      // leaves the stored settings unchanged.
      SysPara.setValue("attachPath", attachPath);
      SysPara.setValue("logLevel", logLevel);
      SysPara.setValue("pageRows", pageRows);
      SysPara.setValue("dbType", dbType);
      SysPara.setValue("maxDBConnection", maxDBConnection);
      SysPara.setValue("disableTransaction", disableTransaction);
      SysPara.setValue("dbpath", dbpath);
      SysPara.setValue("dbuser", dbuser);
      SysPara.setValue("dbpwd", dbpwd);
      SysPara.setValue("dbBackupInterval", dbInterval);
      SysPara.setValue("dbBackupTime", dbBackupTime);
      SysPara.setValue("dbBackupPath", dbBackupPath);

      SysPara.setValue("integrateMode", req.getParameter("integrateMode"));
      SysPara.setValue("monitorCnt", req.getParameter("monitorCnt"));

      SysPara.setValue("areaCode", req.getParameter("areaCode"));

      SysPara.setValue("needMQ", req.getParameter("needMQ"));

      SysPara.setValue("smsRcvInform", req.getParameter("smsRcvInform"));
      SysPara.setValue("faxRcvInform", req.getParameter("faxRcvInform"));
      SysPara.setValue("callInform", req.getParameter("callInform"));

      // needPopCustCallUncall is stored only for these product versions; for other versions the
      // stored value is kept.
      if ( (VersionManager.isas() && !VersionManager.isD()) || VersionManager.isLOffice() || VersionManager.isLBox())
      {
        	SysPara.setValue("needPopCustCallUncall",
                         req.getParameter("needPopCustCallUncall"));
      }

      boolean needReboot = false;
      if (SysPara.qc == null)
      {
        needReboot = true;
      }

      // Writes SysPara to its file, then reloads AP only if if_reload is "true".
      SysPara.saveToFile();
      reloadAp(req, res);

    }
    catch (Exception e)
    {
      res.setmsg(e.toString());
      return 0;
    }

    res.setRCode(0);
    res.setmsg("ok");
    return 0;
  }



  // 把请求参数连同xmlfile转发到V2，取回QueryConfig
  public int getCommonXML(VRequest req, VResponse res)
    throws Exception
  {
    // Every incoming parameter is copied first, so the fixed values set below replace any a client
    // sent under the same names.
    CRequest cReq = new CRequest();
    Enumeration pnames = req.req.getParameterNames();
    while (pnames.hasMoreElements())
    {
      String pname = (String) pnames.nextElement();
      cReq.setParameter(pname, req.req.getParameter(pname));
    }
    cReq.setParameter("vo_id", this.voId);
    cReq.setParameter("_secs_", AP.secs);
    cReq.setParameter("vtype", "");
    cReq.setParameter("repType", "");
    cReq.setParameter("xmlfile", req.getParameter("xmlfile"));
    MyHttpPost s = new MyHttpPost();

    logger.debug("getCommonXML send post xml=" + req.getParameter("xmlfile") +
                 " url=" + AP.v2url);
    // The reply's QueryConfig, RCode and message are passed through unchanged; the method returns
    // 0 even when V2 reports an error.
    CResponse crep = s.sendRequest_XML_V3(cReq, AP.v2url);

    res.setRCode(crep.getRCode());
    res.setData("QueryConfig", crep.getParameter(
      "QueryConfig"));
    res.setmsg(crep.getmsg());

    return 0;
  }

  // 把请求参数转发到V2，取回ArrayList
  public int getData(VRequest req, VResponse res)
    throws Exception
  {
    // Forwards the same way as getCommonXML but with sendRequest, keeps the reply's ArrayList, and
    // sets the message to "OK" whenever V2 returns RCode 0.
    CRequest cReq = new CRequest();
    Enumeration pnames = req.req.getParameterNames();
    while (pnames.hasMoreElements())
    {
      String pname = (String) pnames.nextElement();
      cReq.setParameter(pname, req.req.getParameter(pname));
    }
    cReq.setParameter("vo_id", this.voId);
    cReq.setParameter("_secs_", AP.secs);
    cReq.setParameter("vtype", "");
    cReq.setParameter("repType", "");

    MyHttpPost s = new MyHttpPost();

    logger.debug("justTransferForGet send post vo_id=" + this.voId + " url=" +
                 AP.v2url);
    CResponse crep = s.sendRequest(cReq, AP.v2url);
    res.setRCode(crep.getRCode());
    res.setData("ArrayList", crep.getParameter("ArrayList"));
    res.setmsg(crep.getRCode() == 0 ? "OK" : crep.getmsg());

    return 0;
  }

  /**
   * Forwards a save to V2 with repType rep2xml; on V2 success it reloads AP when asked, and on
   * failure or exception it keeps RCode -1 and passes the message back.
   */
  public int saveData(VRequest req, VResponse res)
    throws Exception
  {
    res.setRCode(-1);
    try
    {
      CRequest cReq = new CRequest();
      logger.debug("justTransferForSave vo_id=" + this.voId);
      Enumeration pnames = req.req.getParameterNames();
      while (pnames.hasMoreElements())
      {
        String pname = (String) pnames.nextElement();
        cReq.setParameter(pname, req.req.getParameter(pname));
      }
      cReq.setParameter("vo_id", this.voId);
      cReq.setParameter("_secs_", AP.secs);
      cReq.setParameter("repType", "rep2xml");
      cReq.setParameter("vtype", "");
      MyHttpPost s = new MyHttpPost();
      logger.debug("justTransferForSave send...");
      CResponse crep = s.sendRequest_XML_V1(cReq, AP.v2url);
      logger.debug("justTransferForSave crep..." + crep.getRCode() + " " +
                   crep.getmsg());
      int rcode = crep.getRCode();
      if (rcode == 0)
      {
        reloadAp(req, res);
      }
      else
      {
        res.setmsg(crep.getmsg());
        return 0;
      }
      logger.debug("after send REquest rcode=" + rcode);
    }
    catch (Exception e)
    {
      res.setmsg(e.toString());
      return 0;
    }
    res.setRCode(0);
    res.setmsg("OK");
    return 0;
  }

  public int saveShIndex(VRequest req, VResponse res)
    throws Exception
  {
    res.setRCode(-1);
    try
    {

      // A multipart upload is read through SmartUpload with a size limit of 40,000,000 bytes;
      // after upload() the form fields must be read from su.getRequest().
      SmartUpload su = new SmartUpload();
      su.initialize(req.servletConfig, req.req, req.res);
      su.setMaxFileSize(40000000L);

      su.upload();

      //保存至服务器的文件
      com.jspsmart.upload.File file = su.getFiles().getFile(0);
      String fileName = file.getFileName();
      logger.debug("file name=" + fileName + "  " + file.getSize());

      if (file.getSize() == 0)
        throw new Exception("file " + fileName + " size=0");

      // The vo_id sent to V2 comes from the multipart form, replacing the value execute read.
      voId = su.getRequest().getParameter("vo_id");
      logger.debug("file vo_id=" + voId);

      String dir = SysPara.baseRealParentPath + "tmp\\"; // 保存路径

      // Every file that is present must resolve to a name directly inside the tmp folder before
      // anything is saved, so a name with a path part such as "..\x" stops the upload.
      for (int i = 0; i < su.getFiles().getCount(); i++)
      {
        com.jspsmart.upload.File upFile = su.getFiles().getFile(i);
        if (!upFile.isMissing() && !isDirectChild(dir, upFile.getFileName()))
          throw new Exception("invalid file name " + upFile.getFileName());
      }

      // An existing file of the same name is copied to name.bak first, because su.save writes over
      // it.
      if (new File(dir + fileName).exists())
        ComUtil.copyFile(dir + fileName, dir + fileName + ".bak");

      int count = su.save(dir);
      // Exactly one saved file is required; more or none throws.
      if (count != 1)
        throw new Exception(" save file error count=" + count);

      logger.debug("file count=" + count);

      // send request to v2
      HttpClient s = new HttpClient();

      CRequest cReq = new CRequest();
      cReq.setParameter("vo_id", voId);
      cReq.setParameter("_secs_", AP.secs);
      cReq.setParameter("repType", "rep2xml");
      cReq.setParameter("_filename_", dir + fileName);

      // Segment fields from the form go in a second request, and the saved file's full path goes
      // in the first as _filename_, for sendFileRequest_XML_V1.
      CRequest cReqNew = new CRequest();
      cReqNew.setParameter("SegNo", su.getRequest().getParameter("SegNo"));
      cReqNew.setParameter("Alias", su.getRequest().getParameter("Alias"));
      cReqNew.setParameter("CodecFormat",
                           su.getRequest().getParameter("CodecFormat"));
      cReqNew.setParameter("StartOffset",
                           su.getRequest().getParameter("StartOffset"));
      cReqNew.setParameter("Length", su.getRequest().getParameter("Length"));
      cReqNew.setParameter("Comment", su.getRequest().getParameter("Comment"));
      MyHttpPost mp = new MyHttpPost();
      CResponse crep = mp.sendFileRequest_XML_V1(cReq, cReqNew, AP.v2url);

      int rcode = crep.getRCode();
      if (rcode != 0)
      {
        res.setmsg(crep.getmsg());
        return 0;
      }
      logger.debug("after send REquest rcode=" + rcode);
    }
    catch (Exception e)
    {
      logger.error("saveShIndex:" + e);
      res.setmsg(e.toString());
      return -1;
    }

     res.setRCode(0);

     res.setmsg("update successfully");
     return 0;
  }

  /**
   * Returns true only when name, resolved against dir, lands directly in dir: with dir
   * "C:\app\tmp\", "a.wav" passes, while "sub\a.wav" and "..\a.wav" fail because their canonical
   * parent is not dir; an empty or null name fails too.
   */
  private static boolean isDirectChild(String dir, String name)
    throws java.io.IOException
  {
    if (name == null || name.length() == 0)
      return false;
    File base = new File(dir).getCanonicalFile();
    File target = new File(base, name).getCanonicalFile();
    return base.equals(target.getParentFile());
  }

  /**
   * Returns one row of mail, SMS and fax settings from AP; the four msgfile values are added only
   * when VersionManager.isas() is true.
   */
  public int getMsgPara(VRequest req, VResponse res)
    throws Exception
  {
    res.setRCode(0);
    ArrayList mainal = new ArrayList();

    ArrayList al = new ArrayList();
    MyHashMap hm = null;

    hm = new MyHashMap();
    hm.put("smtpServer", AP.getStringConfig("smtpServer"));
    hm.put("smtpAuth", AP.getStringConfig("smtpAuth"));
    hm.put("smtpUser", AP.getStringConfig("smtpUser"));
    hm.put("smtpPassword", AP.getStringConfig("smtpPassword"));
    hm.put("mailFrom", AP.getStringConfig("mailFrom"));
    hm.put("mailTo", AP.getStringConfig("mailTo"));
    hm.put("mailDebug", AP.getStringConfig("mailDebug"));
    hm.put("mailInterval", AP.getStringConfig("mailInterval"));
    hm.put("mailRetry", AP.getStringConfig("mailRetry"));
    hm.put("smsInterval", AP.getStringConfig("smsInterval"));
    hm.put("smsComPort", AP.getStringConfig("smsComPort"));
    hm.put("smsRetry", AP.getStringConfig("smsRetry"));

    hm.put("smsSender", AP.getStringConfig("smsSender"));
    logger.debug("smsSender=" + AP.getStringConfig("smsSender"));
    logger.debug("smsSender=" + hm.get2("smsSender"));

    hm.put("smsSenderPara", AP.getStringConfig("smsSenderPara"));
    hm.put("smsReceiver", AP.getStringConfig("smsReceiver"));
    hm.put("smsReceiverPara", AP.getStringConfig("smsReceiverPara"));
    hm.put("smsBal", AP.getStringConfig("smsBal"));
    hm.put("smsBalPara", AP.getStringConfig("smsBalPara"));
    hm.put("smsSignor", AP.getStringConfig("smsSignor"));
    hm.put("uncallSMSInform", AP.getStringConfig("uncallSMSInform"));
    hm.put("nfaxPhone", AP.getStringConfig("nfaxPhone"));
    hm.put("faxInterval", AP.getStringConfig("faxInterval"));
    hm.put("nfaxSignor", AP.getStringConfig("nfaxSignor"));
    hm.put("nfaxSender", AP.getStringConfig("nfaxSender"));
    hm.put("nfaxSenderPara", AP.getStringConfig("nfaxSenderPara"));
    hm.put("nfaxReceiver", AP.getStringConfig("nfaxReceiver"));
    hm.put("nfaxReceiverPara", AP.getStringConfig("nfaxReceiverPara"));
    hm.put("nfaxBal", AP.getStringConfig("nfaxBal"));
    hm.put("nfaxBalPara", AP.getStringConfig("nfaxBalPara"));

    // 语音文件参数
    if (VersionManager.isas())
    {

      hm.put("msgfileInterval", AP.getStringConfig("msgfileInterval"));
      hm.put("msgfileMode", AP.getStringConfig("msgfileMode"));
      hm.put("msgfileRetry", AP.getStringConfig("msgfileRetry"));

      hm.put("msgfileTo", AP.getStringConfig("msgfileTo"));
    }
    al.add(hm);
    mainal.add(al);
    res.setData("ArrayList", mainal);
    res.setmsg("OK");

    return 0;
  }

  /**
   * Each value is set in AP before its checkUserCode call, so a failed check stops the method
   * before AP.saveToFile, and the catch returns 0 with RCode -1 and the error text.
   */
  public int saveMsgPara(VRequest req, VResponse res)
    throws Exception
  {

    res.setRCode(-1);

    try
    {
      AP.setValue("smtpServer", req.getParameter("smtpServer"));
      AP.setValue("smtpAuth", req.getParameter("smtpAuth"));
      AP.setValue("smtpUser", req.getParameter("smtpUser"));
      AP.setValue("smtpPassword", req.getParameter("smtpPassword"));
      AP.setValue("mailFrom", req.getParameter("mailFrom"));
      AP.setValue("mailTo", req.getParameter("mailTo"));

      AP.setValue("mailDebug", req.getParameter("mailDebug"));
      AP.setValue("mailInterval", req.getParameter("mailInterval"));
      AP.setValue("mailRetry", req.getParameter("mailRetry"));
      AP.setValue("smsInterval", req.getParameter("smsInterval"));
      AP.setValue("smsRetry", req.getParameter("smsRetry"));
      AP.setValue("smsComPort", req.getParameter("smsComPort"));
      AP.setValue("smsSender", req.getParameter("smsSender"));

      //多个帐号时不需要检查
      checkUserCode(req.getParameter("nfaxSenderPara"));
      AP.setValue("smsSenderPara", req.getParameter("smsSenderPara"));

      AP.setValue("smsReceiver", req.getParameter("smsReceiver"));
      checkUserCode(req.getParameter("smsReceiverPara"));
      AP.setValue("smsReceiverPara", req.getParameter("smsReceiverPara"));

      AP.setValue("smsBal", req.getParameter("smsBal"));
      checkUserCode(req.getParameter("smsBalPara"));
      AP.setValue("smsBalPara", req.getParameter("smsBalPara"));

      AP.setValue("smsSignor", req.getParameter("smsSignor"));
      AP.setValue("uncallSMSInform",
                         req.getParameter("uncallSMSInform"));

      AP.setValue("nfaxPhone", req.getParameter("nfaxPhone"));
      AP.setValue("faxInterval", req.getParameter("faxInterval"));
      AP.setValue("nfaxSignor", req.getParameter("nfaxSignor"));
      AP.setValue("nfaxSender", req.getParameter("nfaxSender"));
      checkUserCode(req.getParameter("nfaxSenderPara"));
      AP.setValue("nfaxSenderPara", req.getParameter("nfaxSenderPara"));

      AP.setValue("nfaxReceiver", req.getParameter("nfaxReceiver"));
      checkUserCode(req.getParameter("nfaxReceiverPara"));
      AP.setValue("nfaxReceiverPara", req.getParameter("nfaxReceiverPara"));

      AP.setValue("nfaxBal", req.getParameter("nfaxBal"));
      checkUserCode(req.getParameter("nfaxBalPara"));
      AP.setValue("nfaxBalPara", req.getParameter("nfaxBalPara"));

      // 语音文件参数
      if (VersionManager.isas())
      {

        AP.setValue("msgfileInterval",
                           req.getParameter("msgfileInterval"));
        AP.setValue("msgfileRetry", req.getParameter("msgfileRetry"));
        AP.setValue("msgfileMode", req.getParameter("msgfileMode"));
        AP.setValue("msgfileTo", req.getParameter("msgfileTo"));

        // msgfileTo is stored first and checked after; it must exist and be a directory or the
        // save is abandoned before saveToFile.
        if (!ComUtil.checkFileExisted(req.getParameter("msgfileTo"), ""))
          throw new Exception(req.getParameter("msgfileTo") + " not exists!");
        if (!ComUtil.isDirectory(req.getParameter("msgfileTo")))
          throw new Exception(req.getParameter("msgfileTo") +
                              " not directory!");
      }

      AP.saveToFile();
      // With if_reload "true" QueryConfig is reloaded before AP.
      if (req.getParameter("if_reload") != null)
      {
        if (req.getParameter("if_reload").equals("true"))
        {
          logger.debug("savemsgPara reload...");
          QueryConfig.reload();
          AP.reload();
        }
      }
    }
    catch (Exception e)
    {
      res.setmsg(e.toString());
      return 0;
    }
     res.setRCode(0);

     res.setmsg("update successfully");
     return 0;
  }

  /**
   * Checks a call flow from the QueryConfig passed in as "qc"; RCode becomes 0 only when no rule
   * below is broken, and a broken rule keeps RCode -1 with a message.
   */
  public int checkVFlow(VRequest req, VResponse res)
    throws Exception
  {
    res.setRCode(-1);

    try
    {
      QueryConfig qc = (QueryConfig) req.getData("qc");
      String flowId = req.getParameter("flow_id");

      // A missing if_input or if_exec value causes a NullPointerException, which the catch reports
      // as the message.
      HashMap flowData = qc.getSpecificRow(flowId, "flow", "flow_id");
      ArrayList al = (ArrayList) flowData.get("action");
      if (al == null)
      {
        al = new ArrayList();
      }
      String ifInput = (String) flowData.get("if_input");
      String ifExec = (String) flowData.get("if_exec");

      // A flow that takes no input but executes must have an action whose input is "_other_";
      // without one the flow is reported as misconfigured.
      if (ifInput.equalsIgnoreCase("false") && ifExec.equals("true"))
      {
        boolean isOtherFound = false;
        for (int i = 0; i < al.size(); i++)
        {
          HashMap parsedHm = (HashMap) al.get(i);
          String input = (String) parsedHm.get("input");
          if (input.equalsIgnoreCase("_other_"))
          {
            isOtherFound = true;
          }

          String busy = (String) parsedHm.get("busy");
          String no_answer = (String) parsedHm.get("no_answer");
        }

        if (!isOtherFound)
        {
          res.setmsg("配置错误：本呼叫流程的“输入项”为无，没有配置输入值为“其它”的执行步骤");

          return 0;
        }
      }

      // Any action whose busy or no_answer target names this same flow, ignoring case, gives a
      // warning: for flow_id "main", busy "MAIN" stops at the first match.
      for (int i = 0; i < al.size(); i++)
      {
        HashMap parsedHm = (HashMap) al.get(i);

        String busy = (String) parsedHm.get("busy");
        String no_answer = (String) parsedHm.get("no_answer");

        if (busy != null && busy.equalsIgnoreCase(flowId))
        {
          res.setmsg("配置警告：遇忙处理流程和本流程名(" + flowId + ")相同");
          return 0;
        }

        if (no_answer != null && no_answer.equalsIgnoreCase(flowId))
        {
          res.setmsg("配置警告：未接听处理流程和本流程名(" + flowId + ")相同");
          return 0;
        }
      }
    }
    catch (Exception e)
    {
      res.setmsg(e.toString());
      return 0;
    }

    res.setRCode(0);

    res.setmsg("update successfully");
    return 0;
  }

  /**
   * Checks only values that split by comma into exactly two parts; any other count passes
   * unchecked, and on product versions below "502", by string comparison, two-part values pass as
   * well.
   */
  public void checkUserCode(String userCode) throws Exception
  {
    String user2[] = MySplit.splitComma(userCode);
    //多个帐号时不进行检验
    if (user2.length == 2)
    {
      String user = user2[0];

      if (ProductVersion.getProductVersion().compareTo("502") >= 0)
      {
        // The last three characters of the first part are the check code and the rest is the user:
        // "12345678ABC" gives user "12345678", cut to its last five characters "45678", and code
        // "ABC". A first part shorter than three characters throws.
        String realuser = user.substring(0, user.length() - 3);
        String mac = user.substring(user.length() - 3);
        if (realuser.length() > 5)
        {
          realuser = realuser.substring(realuser.length() - 5);
        }
        logger.debug("userid=" + user + " realuser=" + realuser + " mac=" + mac);
        String result = Crypt.getKey(); // 只要保持程序中的key和发送时一致就可以了
        result = Crypt.encrypt_2(result, realuser);
        logger.debug("realuser=" + realuser);
        // The user is valid only when the last three characters of the encrypted value match the
        // check code, ignoring case; otherwise an exception names the user.
        if (result.substring(result.length() - 3).equalsIgnoreCase(mac))
        {

        }
        else
        {
          throw new Exception("invalid user " + user);
        }
      }
    }
  }

}
