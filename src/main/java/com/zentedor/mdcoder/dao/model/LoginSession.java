/*
 * Plain holder of seven strings, each read and written through a getter and setter that do no
 * checks.
 */
package com.zentedor.mdcoder.dao.model;

public class LoginSession {
    /**
     * Only name starts as null; the other six fields start as empty strings, so getName can return
     * null on a fresh object where the other getters return "".
     */
    public String name = null;
    public String id = "";
    public String syncFeatures = "";
    public String session = "";
    public String resultStatus = "";
    public String entityKey = "";
    public String version = "";

    public String getEntityKey() {
	return entityKey;
    }

    public String getId() {
	return id;
    }

    public String getName() {
	return name;
    }

    public String getResultStatus() {
	return resultStatus;
    }

    public String getSession() {
	return session;
    }

    public String getSyncFeatures() {
	return syncFeatures;
    }

    public String getVersion() {
	return version;
    }

    public void setEntityKey(String entityKey) {
	this.entityKey = entityKey;
    }

    public void setId(String id) {
	this.id = id;
    }
    /**
     * Setters accept null, so after a call such as setId(null) that field no longer keeps its
     * empty-string default.
     */
    public void setName(String name) {
	this.name = name;
    }
    public void setResultStatus(String resultStatus) {
	this.resultStatus = resultStatus;
    }
    public void setSession(String session) {
	this.session = session;
    }
    public void setSyncFeatures(String syncFeatures) {
	this.syncFeatures = syncFeatures;
    }
    public void setVersion(String version) {
	this.version = version;
    }
}
