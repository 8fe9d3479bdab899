/*
 * Holds an app id and source name for policy requests, with an optional parent whose source name
 * is copied and whose app id takes precedence in resolveAppId.
 */
package app.core;

public class BasePolicyClient {
	public BasePolicyClient parent;
	public String appId;
	public String sourceName;
	/** Module name and operation label shown in the logs of requests made for this client. */
	public String moduleName;
	public String logPrefix;

	public BasePolicyClient(String appId, String sourceName) {
		// A null app id becomes empty and a null source name becomes unknown, the same defaults
		// the no-argument constructor uses.
		this.appId = appId != null ? appId : "";
		if (sourceName == null) {
			this.sourceName = "unknown";
		} else {
			this.sourceName = sourceName;
		}
		parent = null;
	}

	public BasePolicyClient() {
		this.appId = "";
		this.sourceName = "unknown";
		parent = null;
	}

	public void setParent(BasePolicyClient parent) {
		this.parent = parent;
		// The parent's source name is copied once, so later changes on the parent are not seen
		// here.
		if (parent != null)
			this.sourceName = parent.getSourceName();
	}

	public void setModule(String moduleName) {
		this.moduleName = moduleName;
	}

	public void setOperation(String operation) {
		this.logPrefix = operation;
	}

	public void setSourceName(String sname) {
		sourceName = sname;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public String getSourceName() {
		return sourceName;
	}

	public String getAppId() {
		return appId;
	}

	// the parent's app id takes precedence when it is set
	public String resolveAppId() {
		String tmpRetAppID = null;
		if (parent != null) {
			String pAppID = parent.getAppId();
			if ((pAppID != null) && (pAppID.isEmpty() == false)) {
				tmpRetAppID = pAppID;
			}
		}
		// Falls back to this client's own app id, which can be null if setAppId was given null.
		if (tmpRetAppID == null || tmpRetAppID.isEmpty() == true) {
			tmpRetAppID = appId;
		}
		return tmpRetAppID;
	}

}
