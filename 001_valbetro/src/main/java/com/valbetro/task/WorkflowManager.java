/*
 * Answers questions about one workflow, chosen by a flow code, from two cached row lists: its
 * actions (query qo_v_wrk_action filtered by code_wrk) and its states (query wrk_state filtered by
 * id_wrk). The lookup methods get their answers by scanning these lists in order. They cover next
 * state, allowed pre-states, names, ids and role checks. Most single-row lookups throw an
 * Exception naming the flow code when nothing matches. The notice methods first read the
 * task-detail row from ActionHelper. They then read the workflow's own row for that action. From
 * these they build semicolon-joined receiver strings for SMS, mail or MQ and pass them to the
 * message service or MqAreaService.
 */
package com.valbetro.task;

import com.valbetro.core.rmd.mq.impl.MqAreaService;
import com.valbetro.matn.impl.SoperDirectory;
import com.valbetro.qo.util.AL;
import com.valbetro.qo.util.DateHelper;
import com.valbetro.qo.util.MyHashMap;
import com.valbetro.qo.util.MySplit;
import com.valbetro.qo.web.DimBean;
import com.valbetro.qo.web.MBean;
import com.valbetro.qo.web.QueryRequestI;
import com.valbetro.qo.web.QueryRequestLocal;
import com.valbetro.qo.web.QueryService;
import com.valbetro.util.ComUtil;
import com.valbetro.v.common.PhoneManager;
import com.valbetro.v.web.MSTW;
import com.valbetro.v.web.VRequest;
import com.valbetro.v.web.VResponse;

import java.sql.Connection;
import java.util.ArrayList;

import org.apache.log4j.Logger;

/**
 * Each instance caches one flow's rows until reload is called, so later changes to the tables are
 * not seen by an instance that has already loaded them.
 */
public class WorkflowManager {
    QueryService queryService = new QueryService();
    /**
     * Rows of the action query, each a MyHashMap; null means not loaded yet, which loadActions
     * uses as its cache flag.
     */
    ArrayList actionRows = null;
    /**
     * Rows of the state query, cached the same way by loadStates.
     */
    ArrayList stateRows = null;
    String flowCode = "";
    /**
     * Supplies the sisActive and misActive switches that gate the SMS and mail notices, and
     * receives the final receiver strings through addS and addM.
     */
    MSTW messageService = new MSTW();
    static Logger logger = Logger.getLogger(WorkflowManager.class);
    /**
     * Session objects kept under the keys "ad" and "m"; the request constructor creates and stores
     * them when the session has none, so later requests in that session get the same instances.
     */
    DimBean adBean = null;
    MBean mBean = null;
    /**
     * Set only by the three-argument constructor; the notice methods read smsMemo, mailTitle and
     * mailMemo from this field, not from their own request argument.
     */
    VRequest request = null;
    ActionHelper actionHelper = new ActionHelper();
    /**
     * Receives one addMessage call per receiver built by sendMqNotice.
     */
    MqAreaService mqSender = new MqAreaService();
    

    public WorkflowManager(String flowCode,VRequest request,VResponse response)
                    throws Exception {
        // When the caller stored a connection under "_connection_", the flow queries below run on
        // it.
        Connection con = (Connection)request.getData("_connection_");
        if(con != null){
            queryService.setCon(con);
        }
        // Only this constructor initialises actionHelper with the request and response; the
        // flowCode-only constructor skips it.
        actionHelper.init(request,response);
        this.flowCode = flowCode;
        // Rows load eagerly, so a query that yields no result list makes construction fail with
        // the loadActions or loadStates exception.
        reload(flowCode);
        
        // Fetch-or-create keeps one DimBean per session; the same pattern follows for the MBean
        // under "m".
        adBean = (DimBean)request.req.getSession().getAttribute("ad");
        if (adBean == null) {

            adBean = new DimBean();
            request.req.getSession().setAttribute("ad", adBean);
        }
        mBean = (MBean)request.req.getSession().getAttribute("m");
        if (mBean == null) {
            mBean = new MBean();
            request.req.getSession().setAttribute("m", mBean);
        }
        this.request = request;
    }

    /**
     * Lighter constructor: no connection, no session objects, and the request field stays null, so
     * the notice methods, which read this.request, need the other constructor.
     */
    public WorkflowManager(String flowCode) throws Exception {
        this.flowCode = flowCode;
        reload(flowCode);
    }

    /**
     * Clears both caches and queries again at once; the queries read the flowCode field set by the
     * constructor, not this argument.
     */
    public void reload(String flowCode) throws Exception {
    	actionRows = null;
        loadActions();
        stateRows = null;
        loadStates();
    }

    /**
     * Queries only while actionRows is null, so every lookup that calls it first costs one query
     * per instance. getMultipleRows returns a list whose first element is itself the list of rows,
     * and only that first list is kept.
     */
    private void loadActions() throws Exception {
        if (actionRows == null) {
            ArrayList mainal = null;

            QueryRequestI qr = new QueryRequestLocal("qo_v_wrk_action");
            ArrayList al1 = null;
            qr.setParameter("code_wrk", flowCode);
            mainal = queryService.getMultipleRows(qr);

            if (mainal == null) {
                throw new Exception("findwrkActionDB error: mainal==null");
            }
            al1 = (ArrayList)mainal.get(0);
            if (al1 == null) {
                throw new Exception("findwrkActionDB error: al==null");
            }
            actionRows = al1;
        }
    }

    /**
     * Same caching as loadActions, but the state query takes flowCode under the parameter name
     * id_wrk, where the action query uses code_wrk.
     */
    private void loadStates() throws Exception {
        if (stateRows == null) {
            ArrayList mainal = null;

            QueryRequestI qr = new QueryRequestLocal("wrk_state");
            ArrayList al1 = null;
            qr.setParameter("id_wrk", flowCode);
           
            mainal = queryService.getMultipleRows(qr);

            if (mainal == null) {
                throw new Exception("findwrkStateDB error: mainal==null");
            }
            al1 = (ArrayList)mainal.get(0);
            if (al1 == null) {
                throw new Exception("findwrkStateDB error: al==null");
            }
            stateRows = al1;
        }
    }
    /**
     * Maps a state's name to its code using the first row whose name matches exactly; any later
     * row with the same name is never reached.
     */
    public String getStateCode(String name) throws Exception {
        loadStates();
        String str = "";
        MyHashMap hash = null;
        for (int i = 0; i < stateRows.size(); i++) {
            hash = (MyHashMap)stateRows.get(i);
            if ( (hash.get2("name")).equals(name)) {
                str = hash.get2("code");
                return str;
            }
        }
        throw new Exception("流程号["+flowCode+"]状态名["+name+"]查找失败!");
    }

    /**
     * Returns id_wrk_state from the first action whose code_wrk_action matches, which is the
     * target state stored on that action row.
     */
    public String getNextState(String actionCode) throws Exception {
        loadActions();
        String str = "";
        MyHashMap hash = null;
        for (int i = 0; i < actionRows.size(); i++) {
            hash = (MyHashMap)actionRows.get(i);
            if ( (hash.get2("code_wrk_action")).equals(actionCode)) {
                str = hash.get2("id_wrk_state");
                return str;
            }
        }
        throw new Exception("流程号["+flowCode+"]动作["+actionCode+"]查找下一步状态失败!");
    }
    /**
     * Same lookup and same exception as getNextState.
     */
    public String findNextState(String actionCode) throws Exception {
        loadActions();
        String str = "";
        MyHashMap hash = null;
        for (int i = 0; i < actionRows.size(); i++) {
            hash = (MyHashMap)actionRows.get(i);
            if ( (hash.get2("code_wrk_action")).equals(actionCode)) {
                str = hash.get2("id_wrk_state");
                return str;
            }
        }
        throw new Exception("流程号["+flowCode+"]动作["+actionCode+"]查找下一步状态失败!");
    }

    /**
     * Unlike the other action lookups, this one compares its argument with id_wrk_action, so
     * callers must pass the action id, not its code, to get name_wrk_action.
     */
    public String getActionName(String actionCode) throws Exception {
        loadActions();
        String str = "";
        MyHashMap hash = null;
        for (int i = 0; i < actionRows.size(); i++) {
            hash = (MyHashMap)actionRows.get(i);
            if ( (hash.get2("id_wrk_action")).equals(actionCode)) {
            	str = hash.get2("name_wrk_action");
                return str;
            }
        }
        throw new Exception("流程号["+flowCode+"]动作["+actionCode+"]查找动作名称失败!");
    }

    /**
     * Returns the raw comma-separated ids_prestate text of the first matching action; it may be
     * blank, which checkPreState turns into an exception.
     */
    private String getPreStates(String actionCode) throws Exception {
        loadActions();
        String str = "";
        MyHashMap hash = null;
        for (int i = 0; i < actionRows.size(); i++) {
            hash = (MyHashMap)actionRows.get(i);
            if ( (hash.get2("code_wrk_action")).equals(actionCode)) {
                str = hash.get2("ids_prestate");
                return str;
            }
        }
        throw new Exception("流程号["+flowCode+"]动作["+actionCode+"]查找前状态失败!");
    }

    /**
     * Never returns false: the result is true or an Exception. Example: ids_prestate "10,20" with
     * preStateCode "20" returns true; with "30" it throws the state-mismatch exception. A blank
     * ids_prestate throws before any splitting.
     */
    public boolean checkPreState(String actionCode, String preStateCode) throws Exception {
    	loadActions();
    	String ids_prestate = getPreStates(actionCode);
        if (ids_prestate == null || ids_prestate.trim().length() == 0) {
            throw new Exception("流程号["+flowCode+"]动作["+actionCode+"]前状态为空!");
        }
        String split[] = MySplit.splitComma(ids_prestate);
        for (int i = 0; i < split.length; i++) {
            if (split[i].equals(preStateCode)) {
                return true;
            }
        }
        throw new Exception("任务状态不匹配,流程号["+flowCode+"]动作["+actionCode+"]无法操作!");

    }

    /**
     * Collects every action whose ids_prestate list contains preStateCode. Each hit becomes a new
     * map with two entries: the action code mapped to its name, and "index" holding the code so
     * callers can read the code without knowing the key. An action that lists the same state twice
     * is added twice.
     */
    private ArrayList findActionsByPreState( String preStateCode) throws
            Exception {
    	loadActions();
        ArrayList actionArray = new ArrayList();
        MyHashMap hash = null;
        for (int i = 0; i < actionRows.size(); i++) {
            hash = (MyHashMap)actionRows.get(i);
            String ids_prestate = hash.get2("ids_prestate");
            String split[] = MySplit.splitComma(ids_prestate);
            for (int j = 0; j < split.length; j++) {
                if (split[j].equals(preStateCode)) {

                    MyHashMap map = new MyHashMap();
                    map.put(hash.get2("code_wrk_action"), hash.get2("name_wrk_action"));
                    map.put("index",hash.get2("code_wrk_action"));
                    actionArray.add(map);

                }
            }
        }
        return actionArray;

    }
    /**
     * Keeps only the candidates whose ids_role includes roleCode. hasRole throws when a candidate
     * has no roles configured, so one such action aborts the whole result.
     */
    public AL getAccessibleActions( String preStateCode,
    	   String roleCode) throws
    Exception {
    	ArrayList aln = findActionsByPreState(preStateCode);
    	ArrayList aa = new ArrayList();
    	for(int i=0;i<aln.size();i++){
    		MyHashMap map = (MyHashMap)aln.get(i);
    		if(hasRole(map.get2("index"),roleCode)){
    			aa.add(map);
    		}
    	}
    	return new AL(aa);
    }

    /**
     * Applies the same role filter, then stops at the first permitted candidate whose code equals
     * actionCode ignoring case; the other lookups compare codes case-sensitively. Roles are
     * checked before codes are compared, so an earlier candidate with blank ids_role throws even
     * when the matching action is allowed. The method returns false rather than throwing when
     * nothing matches.
     */
    public boolean isActionAllowedFromState( String preStateCode,String actionCode,
    	   String roleCode) throws
    Exception {
    	ArrayList aln = findActionsByPreState(preStateCode);
    	for(int i=0;i<aln.size();i++){
    		MyHashMap map = (MyHashMap)aln.get(i);
    		String ac = map.get2("index");
    		if(hasRole(ac,roleCode)){
    			if(ac.equalsIgnoreCase(actionCode)){
    				return true;
    			}
    		}
    	}
    	return false;
    }

    /**
     * Translates an action code to its id, the form taken by getActionName and getActionById.
     */
    public String getActionId(String actionCode) throws Exception {
        loadActions();
        MyHashMap hash = null;
        for (int i = 0; i < actionRows.size(); i++) {
            hash = (MyHashMap)actionRows.get(i);
            if ( (hash.get2("code_wrk_action")).equals(actionCode)) {
                String str = hash.get2("id_wrk_action");
                return str;
            }
        }
        throw new Exception("流程号["+flowCode+"]动作["+actionCode+"]查找动作编号失败!");
    }
    /**
     * Returns the cached row itself, so changes made to the returned map are seen by later lookups
     * on this instance.
     */
    public MyHashMap getActionByName(String actionName) throws Exception {
        loadActions();
        MyHashMap hash = null;
        for (int i = 0; i < actionRows.size(); i++) {
            hash = (MyHashMap)actionRows.get(i);
            if ( (hash.get2("name_wrk_action")).equals(actionName)) {
            	return hash;
            }
        }
        throw new Exception("流程号["+flowCode+"]动作["+actionName+"]查找动作编号失败!");
    }
    /**
     * Returns null when roleCode is listed in the first action row with that name; every other
     * outcome throws: blank ids_role, role not listed, or no such action. Example: ids_role "A,B"
     * with roleCode "B" returns null; with "C" it throws the permission exception.
     */
    public String checkRoleByName(String actionName, String roleCode) throws Exception {
        loadActions();
        MyHashMap hash = null;
        for (int i = 0; i < actionRows.size(); i++) {
            hash = (MyHashMap)actionRows.get(i);
            if ( (hash.get2("name_wrk_action")).equals(actionName)) {
                String role = hash.get2("ids_role");
                if(role == null || role.trim().length()==0){
                	throw new Exception("流程号["+flowCode+"]动作["+actionName+"]未配置执行角色!");
                }
                String[] roles = MySplit.splitComma(role);
                for(int j=0;j<roles.length;j++){
                	if(roles[j].equals(roleCode)){
                		return null;
                	}
                }
                throw new Exception("流程号["+flowCode+"]动作["+actionName+"]执行权限不足!");
            }
        }
        throw new Exception("流程号["+flowCode+"]没有配置对应的动作["+actionName+"]");
    }

    /**
     * Same checks as checkRoleByName, keyed by code_wrk_action instead of the action name.
     */
    public String checkRoleByCode(String actionCode, String roleCode) throws Exception {
        loadActions();
        MyHashMap hash = null;
        for (int i = 0; i < actionRows.size(); i++) {
            hash = (MyHashMap)actionRows.get(i);
            if ( (hash.get2("code_wrk_action")).equals(actionCode)) {
                String role = hash.get2("ids_role");
                if(role == null || role.trim().length()==0){
                	throw new Exception("流程号["+flowCode+"]动作["+actionCode+"]未配置执行角色!");
                }
                String[] roles = MySplit.splitComma(role);
                for(int j=0;j<roles.length;j++){
                	if(roles[j].equals(roleCode)){
                		return null;
                	}
                }
                throw new Exception("流程号["+flowCode+"]动作["+actionCode+"]执行权限不足!");
            }
        }
        throw new Exception("流程号["+flowCode+"]没有配置对应的动作["+actionCode+"]");
    }
    /**
     * Boolean form of checkRoleByCode: false when the action code is unknown or the role is not
     * listed, but it still throws when the matched action has blank ids_role.
     */
    private boolean hasRole(String actionCode, String roleCode) throws Exception {
        loadActions();
        MyHashMap hash = null;
        for (int i = 0; i < actionRows.size(); i++) {
            hash = (MyHashMap)actionRows.get(i);
            if ( (hash.get2("code_wrk_action")).equals(actionCode)) {
                String role = hash.get2("ids_role");
                if(role == null || role.trim().length()==0){
                	throw new Exception("流程号["+flowCode+"]动作["+actionCode+"]未配置执行角色!");
                }
                String[] roles = MySplit.splitComma(role);
                for(int j=0;j<roles.length;j++){
                	if(roles[j].equals(roleCode)){
                		return true;
                	}
                }
                return false;
            }
        }
        return false;
    }
    /**
     * Lookup by id_wrk_action that, like getActionByName, returns the cached row object; the
     * notice methods use it to read an action's notification flags and fixed receivers.
     */
    public MyHashMap getActionById(String actionId) throws Exception {
    	loadActions();
        MyHashMap hash = null;
        for (int i = 0; i < actionRows.size(); i++) {
            hash = (MyHashMap)actionRows.get(i);
            if ( (hash.get2("id_wrk_action")).equals(actionId)) {
                return hash;
            }
        }
        throw new Exception("流程号["+flowCode+"]动作编号["+actionId+"]查找动作失败!");

    }
	/**
	 * Collects SMS receivers and passes them to addS with the smsMemo parameter. Returns "" on
	 * every path and does nothing while SMS is inactive. Receivers are added in this order:
	 * creator, owner and assignor phones looked up by area code when the action's flag is "1",
	 * then the action-level sms2 text, then the task-detail sms2 list. A candidate that fails
	 * ComUtil.isSMSs is skipped with an error log.
	 */
	public String sendSmsNotice(MyHashMap otask,MyHashMap customer,String taskDetailId, VRequest request) throws Exception{
		String res="";
		String receiver = "";
		if(!messageService.sisActive()){
			return res;
		}
		// action is the task-detail row from ActionHelper; anot is this workflow's configuration
		// row for that row's id_wrk_action, holding the per-role flags and fixed receivers.
		MyHashMap action = actionHelper.getActionInfo(taskDetailId);
		MyHashMap anot = getActionById(action.get2("id_wrk_action"));
		if (anot.get2("sms_creator").equals("1")) {
			String phone = PhoneManager
					.getPhoneByArea(otask.get2("code_area_creator"));
			if(!ComUtil.isSMSs(phone)){
				logger.error("no valid receiver, ignore sms receiver="+phone+" code_area_creator="+otask.get2("code_area_creator"));
			}else{
				receiver = receiver + phone + ";";
			}
		}

		if (anot.get2("sms_owner").equals("1")) {
			String phone = PhoneManager
					.getPhoneByArea(otask.get2("code_area_owner"));
			if(!ComUtil.isSMSs(phone)){
				logger.error("no valid receiver, ignore sms receiver="+phone+" code_area_owner="+otask.get2("code_area_owner"));
			}else{
				receiver = receiver + phone + ";";
			}
		}

		if (anot.get2("sms_assignor").equals("1")) {
			String phone = PhoneManager
					.getPhoneByArea(otask.get2("code_area_assignor"));
			if(!ComUtil.isSMSs(phone)){
				logger.error("no valid receiver, ignore sms receiver="+phone+" code_area_assignor="+otask.get2("code_area_assignor"));
			}else{
				receiver = receiver + phone + ";";
			}
		}
		// The action-level sms2 value is taken whole after trimming, not split into entries.
		if (anot.get2("sms2").trim().length() > 0) {
			String phone = anot.get2("sms2").trim();
			if(!ComUtil.isSMSs(phone)){
				logger.error("no valid receiver, ignore sms receiver="+phone+" for sms");
			}else{
				receiver = receiver + phone + ";";
			}
		}


		// entries: CU<cust_id> for the customer's phones, PH<phone#phone...> for literal numbers, otherwise an operator id
		if (action.get2("sms2").trim().length() > 0) {
			String[] phs = MySplit.splitComma(action.get2("sms2"));
			for (int i = 0; i < phs.length; i++) {
				String phone = "";
				// A CU entry adds numbers only when the passed customer's cust_id equals the text
				// after the prefix; each of phone1 to phone5 that passes isMobile is added.
				// Example: "CU42" with cust_id "42" and mobiles in phone1 and phone3 gives both
				// numbers, each followed by ";".
				if (phs[i].startsWith("CU")) {
					String cust_code = phs[i].substring(2);
				    if (customer != null && customer.get2("cust_id").
				        equals(cust_code)) {
				        if(ComUtil.isMobile(customer.get2("phone1"))){
				        	phone+=customer.get2("phone1")+";";
					    }
				        if(ComUtil.isMobile(customer.get2("phone2"))){
				        	phone+=customer.get2("phone2")+";";
				        }
				        if(ComUtil.isMobile(customer.get2("phone3"))){
				        	phone+=customer.get2("phone3")+";";
				        }
				        if(ComUtil.isMobile(customer.get2("phone4"))){
				        	phone+=customer.get2("phone4")+";";
				        }
				        if(ComUtil.isMobile(customer.get2("phone5"))){
				        	phone+=customer.get2("phone5")+";";
				        }

				     }
	     		 }
				 else if (phs[i].startsWith("PH")) {
					 // Numbers after PH are separated by '#', and only those passing isMobile are
					 // kept, so "PHa#b" where only b is a mobile number contributes "b;".
					 String phonestr = phs[i].substring( 2 );
				     String ph[] = phonestr.split("#");
				     for (int p = 0; p < ph.length;p++) {
				    	 if(ComUtil.isMobile(ph[p])){
				    		phone+=ph[p]+";";
				    	 }
				     }
				 }
				 else
				 {
				      phone = PhoneManager.getPhoneByoper(phs[i]);
				 }
				 // The entry's whole string, which may hold several numbers, is checked at once;
				 // because CU and PH strings already end in ";", an accepted one is followed by a
				 // second ";" in receiver.
				 if(!ComUtil.isSMSs(phone)){
						logger.error("no valid receiver, ignore sms receiver="+phone+" for sms2 in task detail");
					}else{
						receiver = receiver + phone + ";";
					}
			}
		}
		logger.debug("wrkManager sms receiver="+receiver);
		// Final gate on the full joined string: when it fails isSMSs nothing is sent.
		if(!ComUtil.isSMSs(receiver)){
			logger.debug("no valid sms receiver, neednt send sms"+receiver);
		  return "";
		}else{
		   // The message body comes from smsMemo on the request given to the constructor.
		   messageService.addS(receiver,this.request.getParameter("smsMemo"));
		}

		return "";
	}
	/**
	 * Mail counterpart of sendSmsNotice. It is gated by misActive and validates each candidate
	 * with isEmails. It collects creator, owner and assignor emails by area code, then the
	 * action's mailto, then the task-detail mail2 list. The joined list goes to addM with
	 * mailTitle and mailMemo from the constructor's request. Always returns "".
	 */
	public String sendMailNotice(MyHashMap otask,MyHashMap customer,String taskDetailId, VRequest request) throws Exception{
    	String res="";
    	String send="";
    	if(!messageService.misActive()){
			return res;
    	}
    	MyHashMap action = actionHelper.getActionInfo(taskDetailId);
    	MyHashMap anot = getActionById(action.get2("id_wrk_action"));
    	if(anot.get2("mail_creator").equals("1")){
    		String mail = PhoneManager.getEmailByArea(otask.get2("code_area_creator"));
  		  if(!ComUtil.isEmails(mail)){
    			logger.error("no valid receiver, ignore mail receiver="+mail+" code_area_creator="+otask.get2("code_area_creator"));
    		  }else{
   			   send = send + mail + ";";
    		  }
    	}
    	if(anot.get2("mail_owner").equals("1")){
    		String mail = PhoneManager.getEmailByArea(otask.get2("code_area_owner"));
    		if(!ComUtil.isEmails(mail)){
    			logger.error("no valid receiver, ignore mail receiver="+mail+" code_area_owner="+otask.get2("code_area_owner"));
    		}else{
    			  send = send + mail + ";";
    		}
    	}
    	if(anot.get2("mail_assignor").equals("1")){
    		String mail = PhoneManager.getEmailByArea(otask.get2("code_area_assignor"));
  		  if(!ComUtil.isEmails(mail)){
    			logger.error("no valid receiver, ignore mail receiver="+mail+" code_area_assignor="+otask.get2("code_area_assignor"));
    		  }else{
   			   send = send + mail + ";";
    		  }
    	}
		if(anot.get2("mailto").trim().length()>0){
			String mail = anot.get2("mailto").trim();
			if(!ComUtil.isEmails(mail)){
				logger.error("no valid receiver, ignore mail receiver="+mail+" for mailto");
			}else{
	  		   send = send +	mail + ";";
			}
		}
    	// mail2 entries are either CU<cust_id>, which takes the matching customer's single email
    	// field, or an operator id; there is no PH form here, so a PH-prefixed entry is looked up
    	// as an operator id.
    	if(action.get2("mail2").trim().length()>0){
    		String[] phs = MySplit.splitComma(action.get2("mail2"));
    		for(int i=0;i<phs.length;i++){
   		      String mail ="";
   		      if(phs[i].startsWith("CU")){
   		    	  String cust_code = phs[i].substring(2);
   		    	  if (customer != null && customer.get2("cust_id").
				  equals(cust_code)) {
      		      mail = customer.get2("email");
   		    	  }
   		      }
   		      else {
             mail = PhoneManager.getEmailByoper(phs[i]);
   		      }
      		  if(!ComUtil.isEmails(mail)){
      			logger.error("no valid receiver, ignore mail receiver="+mail+" for mail2");
      		  }else{
      		     send = send + mail + ";";
      		  }
    		}
    	}
		logger.debug("wrkManager mail receiver="+send);
		if(!ComUtil.isEmails(send)){
			logger.debug("no valid receiver, neednt send mail"+send);
		    return "";
		}
		else{
			 logger.debug("memo========"+this.request.getParameter("mailMemo"));
			 messageService.addM(send,this.request.getParameter("mailTitle"),this.request.getParameter("mailMemo"));
		}

		return "";
	}

	/**
	 * Builds a list of area codes rather than addresses and sends one MQ message per receiver
	 * through mqSender, gated by misActive, the same switch as mail. Area codes from the creator,
	 * owner and assignor flags are added without validation, so an empty area field still appends
	 * ";".
	 */
	public String sendMqNotice(String code,String taskId,MyHashMap otask,MyHashMap customer,String taskDetailId, VRequest request) throws Exception{
    	String res="";
    	String send="";
    	if(!messageService.misActive()){
			return res;
    	}
    	MyHashMap action = actionHelper.getActionInfo(taskDetailId);
    	MyHashMap anot = getActionById(action.get2("id_wrk_action"));
    	if (anot.get2("mq_creator").equals("1")) {
        	String area = otask.get2("code_area_creator");
          send += area + ";";
        }

        if (anot.get2("mq_owner").equals("1")) {
        	String area = otask.get2("code_area_owner");
          send += area + ";";
        }

        if (anot.get2("mq_assignor").equals("1")) {
        	String area = otask.get2("code_area_assignor");
          send += area + ";";
        }

        // mqto is split on ';' and each entry is treated as an operator id and resolved to its
        // area, while mq2 below is comma-separated.
        if (anot.get2("mqto").trim().length() > 0) {
        	String fls[] = anot.get2("mqto").split(";");
            for (int i = 0; i < fls.length; i++) {
      		  String area = PhoneManager.getAreaByOper(fls[i]);
      		  send += area + ";";
            }
      }
      logger.debug("wrkManager mq wrkManager mq wrkManager mq ="+send);


		if(action.get2("mq2").trim().length()>0){
			String[] phs = MySplit.splitComma(action.get2("mq2"));
			for(int i=0;i<phs.length;i++){
			    String area =  PhoneManager.getAreaByOper(phs[i]);
			    send = send + area + ";";
			}
		}
		if(send.trim().length()>0){
			// String.split drops trailing empty strings, so "A;B;" yields the two receivers A and
			// B.
			String[] receivers = send.split(";");
			for(int i=0;i<receivers.length;i++){
				// Title and text are identical, built from the task-detail row's wrk_name and
				// name_wrk_state around taskId; date, time and the request's code_area are read
				// again for each message.
				String title = action.get("wrk_name")+taskId+" "+action.get("name_wrk_state")+"!";
				String text = action.get("wrk_name")+taskId+" "+action.get("name_wrk_state")+"!";
				String receiver = receivers[i];
				String extdate = DateHelper.getCurDate();
				String exttime = DateHelper.getCurTime();
				String sid = request.getParameter("code_area");
				mqSender.addMessage(receiver,taskId,code,extdate,exttime,title,text,sid);

			}
		}
	    return "";
	}

	/**
	 * Variant of sendSmsNotice that resolves the owner and the operator entries of sms2 through
	 * SoperDirectory by operator id; creator and assignor still go by area code. Its sms2 handling
	 * is narrower: CU takes only phone2, and PH takes the rest of the entry as it stands, with no
	 * '#' splitting or isMobile filter, leaving the check to isSMSs.
	 */
	public String sendSmsNoticeById(MyHashMap otask,MyHashMap customer,String taskDetailId, VRequest request) throws Exception{
		String res="";
		String receiver = "";
		if(!messageService.sisActive()){
			return res;
		}
		MyHashMap action = actionHelper.getActionInfo(taskDetailId);
		MyHashMap anot = getActionById(action.get2("id_wrk_action"));
		if (anot.get2("sms_creator").equals("1")) {
			String phone = PhoneManager.
        		getPhoneByArea(otask.get2("code_area_creator"));
				if(!ComUtil.isSMSs(phone)){
	    			logger.error("no valid receiver, ignore sms receiver="+phone+" code_area_creator="+otask.get2("code_area_creator"));
	    		}else{
	    		    receiver = receiver + phone + ";";
	    		}
		}

		if (anot.get2("sms_owner").equals("1")) {
			// a default or empty owner falls back to the operator given in the request
			String soper = otask.get2("id_soper");
			if(soper.equals("1000") || soper.equals("")){
				// The fallback reads the request argument, while the memo sent at the end still
				// comes from this.request.
				soper = request.getParameter("id_soper");
			}
			String phone = SoperDirectory.getPhone(soper);
			if(!ComUtil.isSMSs(phone)){
    			logger.error("no valid receiver, ignore sms receiver="+phone+" code_area_owner="+otask.get2("code_area_owner"));
    		}else{
    			receiver = receiver + phone + ";";
    		}
		}

		if (anot.get2("sms_assignor").equals("1")) {
			String phone = PhoneManager.getPhoneByArea(otask.get2("code_area_assignor"));
			if(!ComUtil.isSMSs(phone)){
    			logger.error("no valid receiver, ignore sms receiver="+phone+" code_area_assignor="+otask.get2("code_area_assignor"));
    		}else{
    			receiver = receiver + phone + ";";
    		}
		}
		if (anot.get2("sms2").trim().length() > 0) {
			String phone = anot.get2("sms2").trim();
			if(!ComUtil.isSMSs(phone)){
    			logger.error("no valid receiver, ignore sms receiver="+phone+" for sms");
    		}else{
    			receiver = receiver + phone + ";";
    		}
		}

		if (action.get2("sms2").trim().length() > 0) {
			String[] phs = MySplit.splitComma(action.get2("sms2"));
			for (int i = 0; i < phs.length; i++) {
				String phone = "";
				if (phs[i].startsWith("CU")) {
					String cust_id = phs[i].substring(2);
					if (customer != null && customer.get2("cust_id").
						equals(cust_id)) {
						phone = customer.get2("phone2");
					}
				}
				else if (phs[i].startsWith("PH")) {
					phone = phs[i].substring(2);
				}
				else {
					phone = SoperDirectory.getPhone(phs[i]);
				}
				 if(!ComUtil.isSMSs(phone)){
						logger.error("no valid receiver, ignore sms receiver="+phone+" for sms2 in task detail");
					}else{
						receiver = receiver + phone + ";";
					}
			}
		}
		logger.debug("wrkManager sms receiver="+receiver);
		if(!ComUtil.isSMSs(receiver)){
			logger.debug("no valid sms receiver, neednt send sms"+receiver);
		  return "";
		}else{
		   messageService.addS(receiver,this.request.getParameter("smsMemo"));
		}

		return "";
	}

	/**
	 * Mail variant keyed by operator id. The owner's email comes from SoperDirectory using
	 * id_soper, with the same fallback to the request's id_soper when it is "1000" or empty.
	 * Non-CU mail2 entries are looked up with SoperDirectory.getEmail. Creator, assignor and
	 * mailto are handled as in sendMailNotice.
	 */
	public String sendMailNoticeById(MyHashMap otask,MyHashMap customer,String taskDetailId, VRequest request) throws Exception{
    	String res="";
    	String send="";
    	if(!messageService.misActive()){
			return res;
    	}
    	MyHashMap action = actionHelper.getActionInfo(taskDetailId);
    	MyHashMap anot = getActionById(action.get2("id_wrk_action"));
    	if(anot.get2("mail_creator").equals("1")){
    		    String mail = PhoneManager.getEmailByArea(otask.get2("code_area_creator"));
    		  if(!ComUtil.isEmails(mail)){
	    	    logger.error("no valid receiver, ignore mail receiver="+mail+" code_area_creator="+otask.get2("code_area_creator"));
	    	 }else{
	    		send = send + mail + ";";
	    	}
    	}
    	if(anot.get2("mail_owner").equals("1")){
    		String soper = otask.get2("id_soper");
			if(soper.equals("1000") || soper.equals("")){
				soper = request.getParameter("id_soper");
			}
			String mail = SoperDirectory.getEmail(soper);
			if(!ComUtil.isEmails(mail)){
    			logger.error("no valid receiver, ignore mail receiver="+mail+" code_area_owner="+otask.get2("code_area_owner"));
    		}else{
    		   send = send + mail + ";";
    		}
		}
    	if(anot.get2("mail_assignor").equals("1")){
    		String mail = PhoneManager.getEmailByArea(otask.get2("code_area_assignor"));
  		  if(!ComUtil.isEmails(mail)){
    			logger.error("no valid receiver, ignore mail receiver="+mail+" code_area_assignor="+otask.get2("code_area_assignor"));
    		  }else{
   			   send = send + mail + ";";
    		  }
    	}
		if(anot.get2("mailto").trim().length()>0){
			String mail = anot.get2("mailto").trim();
			if(!ComUtil.isEmails(mail)){
				logger.error("no valid receiver, ignore mail receiver="+mail+" for mailto");
			}else{
	  		   send = send +	mail + ";";
			}
		}
    	if(action.get2("mail2").trim().length()>0){
    		String[] phs = MySplit.splitComma(action.get2("mail2"));
    		for(int i=0;i<phs.length;i++){
   		      String mail ="";
   		      if(phs[i].startsWith("CU")){
   		    	  String cust_code = phs[i].substring(2);
   		    	  if (customer != null && customer.get2("cust_id").
				  equals(cust_code)) {
      		      mail = customer.get2("email");
   		    	  }
   		      }
   		      else {
             mail = SoperDirectory.getEmail(phs[i]);
   		      }
      		  if(!ComUtil.isEmails(mail)){
      			logger.error("no valid receiver, ignore mail receiver="+mail+" for mail2");
      		  }else{
      		     send = send + mail + ";";
      		  }
    		}
    	}
		logger.debug("wrkManager mail receiver="+send);
		if(!ComUtil.isEmails(send)){
			logger.debug("no valid receiver, neednt send mail"+send);
		    return "";
		}
		else{
			messageService.addM(send,this.request.getParameter("mailTitle"),this.request.getParameter("mailMemo"));
		}

		return "";

	}




}
