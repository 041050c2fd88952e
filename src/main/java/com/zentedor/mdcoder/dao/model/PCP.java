/*
 * An Entity subtype that adds nothing; name parsing comes from Entity.
 */
package com.zentedor.mdcoder.dao.model;

/**
 * PCP
 * 
 * 
 */
public class PCP extends Entity {

	public PCP( ) {
		super();
	}
}
