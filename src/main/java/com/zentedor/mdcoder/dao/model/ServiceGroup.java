package com.zentedor.mdcoder.dao.model;

/**
 * ServiceGroup
 * 
 * Represents an entry in the service group picklist
 * 
 */
public class ServiceGroup extends Picklist {
	
	/**
	 * Holds only id and desc from Picklist; both start as empty strings.
	 */
	public ServiceGroup() {
		super();
	}
}
