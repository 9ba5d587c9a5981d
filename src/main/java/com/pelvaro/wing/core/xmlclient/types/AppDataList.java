package com.pelvaro.wing.core.xmlclient.types;

import java.util.Enumeration;
import java.util.Vector;

 /**
     Represents a collection of Apps.
   <br>Uses a Vector as a resizeable collection; enumeration is
   provided through an AppEnumerator obtained with synchronized access.<br>
*/
public class AppDataList
{

	/**
	 * Starts with a new empty list.
	 */
	public AppDataList() {
		this(null, true);
	}
    
    ///
    // Constructor: AppDataList
    //
    // <br>Constructs a new AppDataList backed by 'initialList', or by
    // a new empty Vector if 'initialList' is null.<br>
    ///
    public AppDataList(Vector initialList,boolean verify)
    {
        // A non-null Vector is used directly, not copied, so later changes to it by the caller
        // appear in this list. The verify flag is ignored.
        this.appList = initialList;
		if (this.appList == null) {
			this.appList = new Vector();
		}
    }
	
	///
    // Method: getAppEnumerator
    //
    // Synchronized access -- will block until it can enter the monitor.<br>
    ///
    public synchronized AppEnumerator getAppEnumerator()
    {
        // return a *NEW* AppEnumerator for each caller
        return new AppEnumerator(this.appList,true);
    }
	
	public void addAppList(AppDataList appListObj) {
		// Get the contents of the new list in a threadsafe manner.
		synchronized (appListObj) {
			// Holds the source list's monitor, the same one getAppEnumerator uses, while reading.
			// Elements that are not App are skipped.
			Vector newAppList = appListObj.getAppList();
			Enumeration appenum = newAppList.elements();
			while (appenum.hasMoreElements()) {
				Object tmpobj = appenum.nextElement();
				if (tmpobj instanceof App) {
					App app = (App) tmpobj;
					this.appList.addElement(app);
				}
			}
		}
	}
	
	private Vector getAppList() {
		return this.appList;
	}
	
	public boolean contains(String appname) {
		// Assumes every element is an App. A null appname never matches.
		for (int i = 0; i < this.appList.size(); i++) {
			App tmpapp = (App) appList.elementAt(i);
			if ( (tmpapp.getName()).equalsIgnoreCase(appname)) {
				return true;
			}
		}
		return false;
	}
    
    ///
    // Fields
    ///
    
    // Field: appList
    //
    // <br>Actual collection of App objects.<br>
    ///
    private Vector appList;
}
