package com.pelvaro.wing.core.xmlclient.transactions.nfuse;

import com.pelvaro.wing.core.mpssource.MPSService;
import com.pelvaro.wing.core.xmlclient.IOConfig;
import com.pelvaro.wing.core.xmlclient.types.WireException;
import com.pelvaro.xml.NFuseProtocol.SessionContext;
import com.pelvaro.xml.NFuseProtocol.SessionContextEntry;

/**
 * Abstract base class for transactions that need access conditions.
 * Holds the session ID, the conditions and the farm name and ID, and
 * provides a helper to build the SessionContext from them.
 */
public abstract class AccessConditionTransaction extends NFuseProtocolTransaction {
    //PAM Member Data
    protected String ageSessionId = null;
    protected String[] conditions = null;
    protected String farmId = null;
    protected String farmName = null;
    
    /**
     * Main constructor for the class.
     * @param ioConfig IOConfig object for the transaction
     * @param connection Connection which owns the transaction
     * @throws WireException on instance creation failure
     */
    public AccessConditionTransaction(IOConfig ioConfig, MPSService connection) throws WireException {
        super(ioConfig, connection);
    }
    
    /**
     * Method to set the session ID used by the access conditions
     * @param ageSessionId session ID to use
     */
    public void setAgeSessionId(String ageSessionId) {
        this.ageSessionId = ageSessionId;
    }
        
    /**
     * Method to set the access conditions
     * @param conditions String array of conditions
     */
    public void setConditions(String [] conditions) {
    	// Only the reference is stored, so later changes the caller makes to the array appear in
    	// any context built from this field.
    	this.conditions = conditions;
    }
    
    /**
     * Method to set the PS farm name used by the access conditions
     * @param farmName PS farm name string to be used
     */
    public void setFarmName(String farmName) {
        this.farmName = farmName;
    }
    
    /**
     * Method to set the PS farm ID used by the access conditions
     * @param farmId PS farm id string to be used
     */
    public void setFarmId(String farmId) {
    	this.farmId = farmId;
    }
    
    /**
     * Convenience method to construct the SessionContext
     * for the access conditions
     * @param conditions String list of conditions to be used 
     * @param farmName PS farm name used to construct the context
     * @param farmId PS farm id used to construct the context
     * @param id session id  used to construct the context
     * @return the constructed SessionContext containing the given
     * parameters (null if the conditions or the session id are null)
     */
    public static SessionContext buildSessionContext(String[] conditions, String farmName, String farmId, String id) {
        SessionContext ctx = null;
        
        // Both the session id and the conditions are required, or null is returned. An empty
        // conditions array still yields a context holding only the five fixed entries. A null farm
        // name or id is stored as the entry value unchanged.
        if (id != null && conditions != null) {
       		// Indices 0 to 4 hold the five fixed entries, and conditions start at index 5. For
       		// example, 3 conditions give an array of 8 with conditions at indices 5, 6 and 7.
       		int extrasize = 5;		//There are five entries needed at least
       		SessionContextEntry[] ctxList = new SessionContextEntry[conditions.length+extrasize];
       		ctxList[0] = new SessionContextEntry();
       		ctxList[0].name = "Citrix.SessionProductType";
       		ctxList[0].SessionContextEntry = "MSAM";
       		ctxList[1] = new SessionContextEntry();
       		ctxList[1].name = "Citrix.SessionProductVersion";
       		ctxList[1].SessionContextEntry = "1";
       		ctxList[2] = new SessionContextEntry();
       		ctxList[2].name = "Citrix.FarmName";
       		ctxList[2].SessionContextEntry = farmName;
       		ctxList[3] = new SessionContextEntry();
       		ctxList[3].name = "Citrix.FarmID";
       		ctxList[3].SessionContextEntry = farmId;
       		ctxList[4] = new SessionContextEntry();
       		ctxList[4].name = "Citrix.SessionID"; 
       		ctxList[4].SessionContextEntry = id;
       		// Every condition becomes its own entry under the same name "Citrix.Condition", in
       		// array order.
       		for(int i = 0; i < conditions.length; i++) {
       			ctxList[i+extrasize] = new SessionContextEntry();
       			ctxList[i+extrasize].name = "Citrix.Condition";
       			ctxList[i+extrasize].SessionContextEntry = conditions[i];
       		}
       		
       		 ctx = new SessionContext();
       		 ctx.SessionContextEntry = ctxList;
        }

       return ctx;
    }
    
}
