/*
 * Holds the service layer's settings as public static fields that start with in-code defaults and
 * are then overwritten by loadConfig, which reads each key through the get*Config helpers
 * inherited from SysPara. reload refreshes the query, constant and SysPara layers in turn, then
 * runs loadConfig, then reloads the phone and short-phone managers; reloadLocal refreshes only
 * SysPara's local data before running loadConfig. refreshWanIP posts a member request to mebUrl
 * and reads an ip element from the XML reply. It then writes the remote-access URL, flag and time
 * back through setValue and saveToFile, keeping the static copies in step with the stored ones.
 * getJarInfo logs the name, date and size of selected library jars.
 */
package com.valbetro.business.web;

import com.valbetro.qo.util.ConstantUtil;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.util.QueryConfig;
import com.valbetro.qo.util.SysPara;
import com.valbetro.qo.web.MBean;
import com.valbetro.util.CRequest;
import com.valbetro.util.CResponse;
import com.valbetro.util.ComUtil;
import com.valbetro.util.MyHttpPost;
import com.valbetro.v.common.PhoneManager;
import com.valbetro.v.common.ShortPhoneManager;
import com.valbetro.v.web.ProductVersion;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;

import javax.servlet.ServletContext;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * 服务层通用配置
 */
public class AP extends SysPara {
    /**
     * Comma-separated leading digits for mobile numbers; loadConfig splits it into mobilePrefixAl,
     * which stays null until loadConfig has run once.
     */
    public static String mobilePrefix="13,15,18";
    public static ArrayList mobilePrefixAl=null;
    public static short integrateMode=0;
    public static boolean debug=false;
    public static String ser_no="0";
    public static String areaCode="025";
    /**
     * Starts true, and reload sets it false once both phone managers are reloaded; nothing in this
     * class sets it back.
     */
    static boolean loaded=true;
    /**
     * Both Windows paths are replaced in loadConfig by what ComUtil reports for this machine.
     */
    public static String winPath="c:\\windows" ;
    public static String winsystemPath="c:\\windows\\system32" ;
    /**
     * The remote-access URL and the time it was last set; refreshWanIP stores both in the
     * configuration and then reads them back into these fields.
     */
    public static String v2internetUrl="";
    public static String v2internetUrlTime="";
    /**
     * This initializer holds only until loadConfig runs, whose fallback for an absent key is 1800.
     */
    public static int v2internetInterval=600;
    public static boolean v2internetFlag=true;
    

    public static short informHours=24; //小时内的未接电话提示
    public static short taskDoneInformHours=24;
    public static short displayLeaveMsgDays=2; //日内留言
    public static short displayTaskDays=7;//日内任务
    public static boolean needPopCustCallUncall=true;
    
    /*smtp服务设置*/
    public static String smtpServer=null;
    public static boolean smtpAuth=false;
	public static String smtpUser=null;
	public static String smtpPassword=null;
	public static String mailFrom=null;
	public static String mailTo=null;
	public static boolean mailDebug=false;
	public static short mailInterval=10;
	public static short mailRetry=2;
	public static boolean mailBMailInServer=false;
	public static String mailSignor="";
	
	/*
	 * 短信设置
	 */
	public static short smsInterval=15;
    public static double smsSendInterval=0.5;
    public static short smsRetry=2;
	public static String smsComPort="COM1";
	public static String smsTo="";
	public static boolean smsBSMSInServer=false;
	public static String smsSignor="";
	public static String smsSender="";
	public static String smsSenderPara="";
	public static String smsReceiver="";
	public static String smsReceiverPara="";
	public static String smsBal="";
	public static String smsBalPara="";
	public static int smsMsgLen=120; 
	
	public static String smsRcvInform="1000";
	public static short faxInterval=30;
	
	public static String faxRcvInform="1000";
	
	/*
	 * nfax设置
	 */
	public static String nfaxSignor="";  
	/**
	 * When nfaxSenderPara is absent, loadConfig sets it to an empty string, not to the value
	 * declared here.
	 */
	public static String nfaxSender="fax.NFaxSend1";
    public static String nfaxSenderPara="sampleuser,000";
    public static String nfaxReceiver="";
    public static String nfaxReceiverPara="";
    /**
     * nfaxBal starts empty, but loadConfig's fallback is fax.NFaxBal1, so after loading an absent
     * key gives that name.
     */
    public static String nfaxBal="";
    public static String nfaxBalPara="";
    public static String nfaxQuery="";
    public static String nfaxQueryPara="";
    public static String nfaxPhone="";
	
	/*
	 * 语音呼叫通知设置
	 */
	public static String callInform="1000";
	public static String uncallSMSInform="138XXXXX";
	/**
	 * Built by loadConfig from uncallSMSInform, whose loadConfig fallback is empty rather than the
	 * placeholder declared above; null until then.
	 */
	public static ArrayList uncallSMSInformAL=null;	
	
	public static String msgfileTo="";
	/**
	 * The initializer 30 is replaced on load, where an absent key falls back to 15.
	 */
	public static short msgfileInterval=30;	
	public static short msgfileRetry=3;	
	public static short msgfileMode=0;
	public static short forSdk=0;
	
	public static String custURL="http://www.baidu.com/s?wd=示例通&";
	public static String custWinTitle="示例通";
	public static String custWinProp="height=800,width=850,top=100,left=100,toolbar=yes, menubar=yes, scrollbars=yes, resizable=yes,location=yes, status=yes";
	public static short custCloseLCall=0;
	
	public static short custNoShowLCall=0;
	
	public static boolean needMQ=true;
	public static int monitorCnt=16;
	public static boolean installDone=false;
	public static String popWinProp="height=700, width=600, top=0, left=400,toolbar=no,menubar=no,titlebar=no, location=no, status=no,scrollbars=yes,titlebar=no, resizable=yes";
	
	public static String pingCnt="60";
	public static int pingCntErr=3;
	public static int pingTimeOut=300;
	public static int pingCheckInterval=1800;
	public static boolean checkCh=false;
	
	public static long webPages=500;
	public static int maxWebCheckCnt=20;
	/**
	 * Filled by loadConfig from website, keeping only comma-separated entries that are longer than
	 * five characters once trimmed.
	 */
	public static ArrayList websitesAL=new ArrayList();
	public static String website="";
	
	public static short sitemapInterval=1;
	public static String sitemapTime=null;
	public static String sitemapPath="c:";
	public static String sitemapcharset=null;
	public static String sitemapchangefreq=null;
	public static String sitemappriority=null;
	public static String sitemaplastmod=null;
	public static String sitemapanchFilter=null;
	public static String sitemapparaFilter=null;
	public static String sitemapwebs="";
	/**
	 * Filled from sitemapwebs with the same more-than-five-character rule as websitesAL.
	 */
	public static ArrayList websitesmapAL=new ArrayList();
	
	public static int   billRule=60;
	public static int   billMinSec=30;
	public static double   billRuleLD=0.1;
	public static double   billRuleDDD=0.3;  /*国内异地*/
	public static String  billDDDPrefix="0";
	public static String mebUrl="http://www.vendor.example:8888/v/vack";
	public static String  popQueryIdNoCust= "5000";
	public static String  popQueryIdCust= "5007";
	public static boolean allowAgentLoginByCh=false;
	public static boolean useSplitQuery=true;
	
/******************************************************************************/
    public static MBean mbean = new MBean();
    
/******************************************************************************/
    static Logger log = Logger.getLogger(AP.class.getName());
    static MyHttpPost httpPost = null;
    static DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory
      .newInstance(); 
    static DocumentBuilder docBuilder = null;

    static {
    	// external entities in server responses are not resolved
    	try {
    		docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	} catch (ParserConfigurationException e) {
    		// A rejected feature is only logged, so the class still loads; the entity-expansion
    		// switch below is set either way.
    		log.error("xml parser config err "+e);
    	}
    	docBuilderFactory.setExpandEntityReferences(false);
    }
/******************************************************************************/
    public  static  void reload()throws Exception{
    	
    	if (lang==0)
			log.debug("AP qc 开始重载..");
    	
    	// The steps run in a fixed order: a new MBean and the query configuration, then constants,
    	// SysPara, loadConfig and the two phone managers; an exception from any step stops the
    	// rest.
    	mbean = new MBean();
    	QueryConfig.reload();
    	
    	if (lang==0)
			log.debug("AP ConstantUtil 开始重载..");
    	else
        	log.debug("ap constant reload..");
    	
    	ConstantUtil.reload();
    	
    	if (lang==0)
			log.debug("AP SP  开始重载..");
    	else
        	log.debug("ap syspara reload..");
    	
    	// Comes before loadConfig, whose get*Config reads go through SysPara.
    	SysPara.reload();
    	
    	
    	loadConfig();
    	
    	
        
	    if (lang==0)
			log.debug("工号信息读取..");
	    else
	     	log.debug("AP phonemanager reload...");
	    
	    PhoneManager.Reload();
    	
    	if (lang==0)
			log.debug("短号信息读取..");
    	else
    		log.debug("AP sphonemanager reload..");
    	
    	ShortPhoneManager.Reload();
    	
    	// Reached only after every step above succeeded, so a failed reload leaves the flag as it
    	// was.
    	loaded=false;
    	
    	if (lang==0)
    		log.debug("AP参数重载结束");
    	else
    		log.debug("ap  reload ok");
    	
    }
    
    /**
     * Lighter than reload: the MBean, query configuration, constants and phone managers are left
     * as they are.
     */
    public  static  void reloadLocal()throws Exception{
    	SysPara.reloadLocal();
    	loadConfig();
    }   

    /**
     * Both constructors only pass their argument to SysPara; every field here is static and is set
     * by reload, reloadLocal or loadConfig.
     */
    public AP(ServletContext sc) throws Exception
    {
    	   super(sc); 	   
    }
    
    public AP(String any) throws Exception
    {
    	   super(any); 	   

    }
    
    
    /**
     * Reads each setting by key in one pass, most with an inline fallback. Fields not read here,
     * such as ser_no, webPages, checkCh and nfaxQuery, keep their initial values. Each list is
     * rebuilt as a new ArrayList, so a reader still holding the previous list keeps its old
     * entries.
     */
    private static void  loadConfig() throws Exception    {
    	if (lang==0)
			log.debug("AP参数开始初始化...");
    	else
    		log.debug("AP init ...");
    	
    	
    	if (lang==0)
			log.debug("AP参数公共部分开始读取..");
    	else
    		log.debug("AP init .... common para begin");
    	
    	
    	
    	winPath=ComUtil.getWinPath();
    	winsystemPath=ComUtil.getWinSystemPath();
    	
    	if (lang==0)
			log.debug("本机Windows目录=["+winPath+"] System32目录=["+winsystemPath+"]");
    	else
    		log.debug("winpath=" +winPath+" winsystemPath="+winsystemPath);
    	
    	areaCode=getStringConfig("areaCode");
    	integrateMode=getShortConfig("integrateMode",(short)0);
    	mobilePrefix=getStringConfig("mobilePrefix","13,15,18");
    	String ms[]=MySplit.splitComma(mobilePrefix);
    	mobilePrefixAl=new ArrayList();
    	for(int i=0;i<ms.length;i++)
     	   	    mobilePrefixAl.add(ms[i]);
    	
    	if (lang==0)
			log.debug("AP参数公共部分读取结束");
    	else
    		log.debug("AP init .... common completed.");
    	
    	// Only info and debug, in any case, change anything: each sets its own flag true, and
    	// neither flag is cleared here.
    	String logLevel=getStringConfig("logLevel","info");
    	
    	if (logLevel.equalsIgnoreCase("info"))
    		isInfo=true;
    	if (logLevel.equalsIgnoreCase("debug"))
    		isDebug=true;
    	
    	informHours=getShortConfig("informHours",(short)24);
    	
		taskDoneInformHours=getShortConfig("taskDoneInformHours",(short)24);
		displayLeaveMsgDays=getShortConfig("displayLeaveMsgDays",(short)2);
		displayTaskDays=getShortConfig("displayTaskDays",(short)7);
		
		needPopCustCallUncall=getBoolConfig("needPopCustCallUncall");
		
		smtpServer=getStringConfig("smtpServer","");
		smtpAuth=getBoolConfig("smtpAuth");
		smtpUser=getStringConfig("smtpUser","");
		smtpPassword=getStringConfig("smtpPassword","");
		mailFrom=getStringConfig("mailFrom","");
		mailTo=getStringConfig("mailTo","");
		mailDebug=getBoolConfig("mailDebug");
		
		mailInterval=getShortConfig("mailInterval",(short)10);
		mailRetry=getShortConfig("mailRetry",(short)2);
		mailBMailInServer=getBoolConfig("mailBMailInServer");
		
		mailSignor=getStringConfig("mailSignor","");
		
		
		smsInterval=getShortConfig("smsInterval",(short)15);
		smsRetry=getShortConfig("smsRetry",(short)2);
		
		smsComPort=getStringConfig("smsComPort","COM1");
		smsTo=getStringConfig("smsTo","");
			
		
		smsBSMSInServer=getBoolConfig("smsBSMSInServer");
		
		smsSendInterval=getDoubleConfig("smsSendInterval",0.5);
		smsSignor=getStringConfig("smsSignor","");
		smsSender=getStringConfig("smsSender","");
		smsSenderPara=getStringConfig("smsSenderPara","");
		smsReceiver=getStringConfig("smsReceiver","");
		smsReceiverPara=getStringConfig("smsReceiverPara","");		
		smsMsgLen=getIntConfig("smsMsgLen",120);		
		
		smsBal=getStringConfig("smsBal","");
		smsBalPara=getStringConfig("smsBalPara","");
		
		smsRcvInform=getStringConfig("smsRcvInform","1000");
		faxInterval=getShortConfig("faxInterval",(short)30);		
		
		faxRcvInform=getStringConfig("faxRcvInform","1000");
				
		callInform=getStringConfig("callInform","1000");
		
		uncallSMSInform=getStringConfig("uncallSMSInform","");
		ms=MySplit.splitComma(uncallSMSInform);
    	uncallSMSInformAL=new ArrayList();
    	for(int i=0;i<ms.length;i++)
    		uncallSMSInformAL.add(ms[i]);
    	
    	msgfileTo=getStringConfig("msgfileTo","c:\\");
		msgfileInterval=getShortConfig("msgfileInterval",(short)15);		
		msgfileRetry=getShortConfig("msgfileRetry",(short)2);	
		msgfileMode=getShortConfig("msgfileMode",(short)0);	
		forSdk=getShortConfig("forSdk",(short)0);	
		
		// The URL and title fall back to different text from the field initializers, so an absent
		// key gives loadConfig's text, not the one declared above.
		custURL=getStringConfig("custURL","http://www.baidu.com/s?wd=中国&");
		custWinTitle=getStringConfig("custWinTitle","中国");
		
		custWinProp=getStringConfig("custWinProp","height=800,width=850,top=100,left=100,toolbar=yes, menubar=yes, scrollbars=yes, resizable=yes,location=yes, status=yes");
		custCloseLCall=getShortConfig("custCloseLCall",(short)0);
		custNoShowLCall=getShortConfig("custNoShowLCall",(short)0);
		needMQ=getBoolConfig("needMQ");
		
		
		
		popWinProp=getStringConfig("popWinProp","height=700, width=600, top=0, left=400,toolbar=no,menubar=no,titlebar=no, location=no, status=no,scrollbars=yes,titlebar=no, resizable=yes");
		
		v2internetUrl=getStringConfig("v2internetUrl","");
		
		v2internetUrlTime=getStringConfig("v2internetUrlTime","");
		mebUrl=getStringConfig("mebUrl","http://www.vendor.example:8888/v/vack");
		
		v2internetInterval=getIntConfig("v2internetInterval",1800);
		v2internetFlag=getBoolConfig("v2internetFlag");
		
		monitorCnt=getIntConfig("monitorCnt",16);
		
		installDone=getBoolConfig("installDone");
		
		
		website=getStringConfig("website","");
		pingCnt=getStringConfig("pingCnt","60");
		pingCntErr=getIntConfig("pingCntErr",3);
		pingTimeOut=getIntConfig("pingTimeOut",300);
		pingCheckInterval=getIntConfig("pingCheckInterval",1800);
		
		maxWebCheckCnt=getIntConfig("maxWebCheckCnt",20);
		
		// An entry is kept only if it has more than five characters after trimming, so a
		// four-character entry is dropped; a kept entry is added untrimmed.
		ms=MySplit.splitComma(website);
    	websitesAL=new ArrayList();
    	int cnt=0;
    	for(int i=0;i<ms.length;i++)
    	{
    		if (ms[i].trim().length()>5) {	
    		   websitesAL.add(ms[i]);	
    		   cnt++;
    		}
    	}
    	
    	sitemapTime=getStringConfig("sitemapTime","12:15:00");
    	sitemapPath=getStringConfig("sitemapPath","c:\\");
    	// Falls back to 0 here, while the initializer is 1.
    	sitemapInterval=getShortConfig("sitemapInterval",(short)0);
    	sitemapcharset=getStringConfig("sitemapcharset","utf-8");
    	sitemapchangefreq=getStringConfig("sitemapchangefreq","weekly");
    	sitemappriority=getStringConfig("sitemappriority","auto");
    	sitemaplastmod=getStringConfig("sitemaplastmod","auto");
    	
    	
    	sitemapanchFilter=getStringConfig("sitemapanchFilter","true");
    	sitemapparaFilter=getStringConfig("sitemapparaFilter","true");
    	
    	sitemapwebs=getStringConfig("sitemapwebs","");
    	
    	ms=MySplit.splitComma(sitemapwebs);
    	websitesmapAL=new ArrayList();
    	cnt=0;
    	for(int i=0;i<ms.length;i++)
    	{
    		if (ms[i].trim().length()>5) {	
    		   websitesmapAL.add(ms[i]);		   
    		}
    	}
    	
    	billMinSec=getIntConfig("billMinSec",30);
    	billRule=getIntConfig("billRule",60);
    	billRuleLD=getDoubleConfig("billRuleLD",0.1);
    	billRuleDDD=getDoubleConfig("billRuleDDD",0.3);    	
    	billDDDPrefix=getStringConfig("billDDDPrefix","0");
    	popQueryIdNoCust=getStringConfig("popQueryIdNoCust","5000");
    	popQueryIdCust=getStringConfig("popQueryIdCust","5007");
	    debug=getBoolConfig("debug");	
	    
	    allowAgentLoginByCh=getBoolConfig("allowAgentLoginByCh");
	    
	    // Only the text true, in any case, enables split queries; null or any other text disables
	    // them, although the initializer is true.
	    String temp=getStringConfig("useSplitQuery","true");
	    if (temp!=null && temp.equalsIgnoreCase("true"))
	    	useSplitQuery=true;
	    else
	    	useSplitQuery=false;
	    
	    nfaxPhone=getStringConfig("nfaxPhone","");
	    // Keeps the first 20 characters, so a 24-character number loses its last four; nfaxSignor
	    // below is cut the same way to 10.
	    if (nfaxPhone.length()>20) nfaxPhone=nfaxPhone.substring(0,20);
	    
	    nfaxSignor=getStringConfig("nfaxSignor","");
	    if (nfaxSignor.length()>10) nfaxSignor=nfaxSignor.substring(0,10);
	    
	    nfaxSender=getStringConfig("nfaxSender","fax.NFaxSend1");
	    nfaxSenderPara=getStringConfig("nfaxSenderPara","");
	    nfaxBal=getStringConfig("nfaxBal","fax.NFaxBal1");
	    nfaxBalPara=getStringConfig("nfaxBalPara","");
	    nfaxReceiver=getStringConfig("nfaxReceiver","");
	    nfaxReceiverPara=getStringConfig("nfaxReceiverPara","");		

    }    
    
   
    
	/**
	 * Asks the member service for this installation's current WAN address and returns a status
	 * message for display; without a member id it returns at once, before any network call.
	 */
	public static synchronized String  refreshWanIP() throws Exception {
		String strId = ProductVersion.getIdMeb();
		if (strId.trim().length() == 0){
			return "没有会员号";
		}
		CRequest cReq = new CRequest();

		cReq.setParameter("vo_id", "getWanIP");
		cReq.setParameter("_operlog_", "0");
		cReq.setParameter("vtype", "LC");
		cReq.setParameter("repType", "xml");
		cReq.setParameter("v1Port", String.valueOf(v1Port));	
		cReq.setParameter("_secs_", secs);
		
		cReq.setParameter("id_meb", strId);
		// The request also carries the first card id, the product name and version, and the local
		// v1Port and secs values.
		cReq.setParameter("card", ProductVersion.getFirstCardId());
		cReq.setParameter("productName", ProductVersion.getProductName());
		cReq.setParameter("productVer", ProductVersion.getProductVersion());
		// The poster and the document builder are created lazily and then shared by every caller,
		// one at a time (the method is synchronized).
		if (httpPost == null) httpPost = new MyHttpPost();		
		log.debug("mebUrl="+mebUrl);
		// The reply text is taken from the response's xml parameter and parsed with the shared
		// builder.
		CResponse cRes = httpPost.sendRequest_XML_V4(cReq, mebUrl);

		String strRsp = (String) cRes.getParameter("xml");
		StringReader strReader = new StringReader(strRsp);
		InputSource iSource = new InputSource(strReader);
		
		if (docBuilder == null) docBuilder = docBuilderFactory.newDocumentBuilder();
		Document doc = docBuilder.parse(iSource);

		Element element = doc.getDocumentElement();

		// Only the first ip element and its first child node are read.
		NodeList nl = element.getElementsByTagName("ip");

		// no ip element, or an empty one, gives the fallback message below
		if (nl != null && nl.getLength() > 0) {
			NodeList y = ((Element) nl.item(0)).getChildNodes();
			if (y != null && y.getLength() > 0) {
				String ip = y.item(0).getNodeValue(); //新的地址				
				log.debug("refreshed ip=" + ip +" oldV2InternetUrl="+v2internetUrl);
				// NO_EPDATE returns a message and changes no stored setting.
				if (ip.equals("NO_EPDATE"))  return "未设置远程登录有效期";				
				else if (ip.equals("EXPIRED")) {
					// EXPIRED turns remote access off both in the stored configuration, which is
					// saved at once, and in the static flag.
					setValue("v2internetFlag", "false");
					saveToFile();
					v2internetFlag=false;					
					return "示例通远程登录服务已过期";
				}
				else{
					// Only the stored URL of this very address counts as no change.
					if (!v2internetUrl.equals("http://"+ip+":"+v2Port)){
					   setValue("v2internetUrl", "http://"+ip+":"+v2Port);
					   setValue("v2internetFlag", "true");
					   setValue("v2internetUrlTime", DateHelper.getCurDate()+" "+DateHelper.getCurTime());
					   saveToFile();
					   v2internetUrl=getValue("v2internetUrl");
					   v2internetUrlTime=getValue("v2internetUrlTime");
					   v2internetFlag=true;
					   return "启用成功";
					}
					else return "执行成功";
				}
			}
		}
		return "系统故障";
	}
	
	/**
	 * Logs each jar in the server's common lib folder whose name starts with one of the listed
	 * prefixes, with its modification date, time and size in bytes; any exception, such as a null
	 * file list from a missing folder, is logged and not thrown.
	 */
	public static void getJarInfo(){
		try {
			String realParentPath=SysPara.baseRealParentPath;
			// Example: a parent path of d:\srv\cont\webapps\app puts ti at the start of cont; ti+4
			// keeps d:\srv\cont, so the jars are looked for in d:\srv\cont\common\lib.
			int ti=realParentPath.indexOf("cont\\webapps");
			String libJarPath=realParentPath.substring(0,ti+4)+"\\common\\lib";
			log.debug("运行库信息,路径="+libJarPath);			
			File f=new File(libJarPath);			
			File files[]=f.listFiles();
			
			for(int i=0;i<files.length;i++){				
				if (files[i].getName().endsWith(".jar") && 
					(files[i].getName().startsWith("vrg-") ||
					files[i].getName().startsWith("qorg-") || files[i].getName().startsWith("myUtil") ||
					files[i].getName().startsWith("sarg-") ||
					files[i].getName().startsWith("rmdrg-") ||
					files[i].getName().startsWith("brg-") ||
					files[i].getName().startsWith("lcallrg-") )){					
					log.debug("运行库:"+files[i].getName()+" "+DateHelper.formatDate( files[i].lastModified())+" "+DateHelper.formatTime( files[i].lastModified())+" "+files[i].length()+"字节");
				}
			}
		}catch(Exception e) {
			log.error("getJarinfo err "+e);
		}
	}
}
