package com.zentedor.mdcoder.dao.model;

import com.renvorio.mdcoder.dao.model.BaseAudit;

/**
 * Picklist
 * 
 * Represents an entry in a picklist, a combination of the id and a human readable desc
 * 
 */
public class Picklist extends BaseAudit {
	
	// The base type picklist fields
	public String desc = "";		// Name for picklist entity, human readable
	/**
	 * id and desc start as empty strings, not null.
	 */
	public String id = "";			// Unique identifier for picklist entity
	
	public Picklist() {
		super();
	}
	
	/**
	 * @return the desc
	 */
	public String getDesc() {
		return desc;
	}
	
	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}
	
	/**
	 * Basic pass through to <code>getDesc()</code>
	 */
	@Override
	public String toString() {
		// Lists and other string uses show desc, so an empty desc shows as blank.
		return getDesc();
	}
	
	/**
	 * @param pDesc the desc to set
	 */
	public void setDesc(String pDesc) {
		this.desc = pDesc;
	}
	
	/**
	 * @param pId the id to set
	 */
	public void setId(String pId) {
		this.id = pId;
	}
}
