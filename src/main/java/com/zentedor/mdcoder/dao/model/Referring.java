package com.zentedor.mdcoder.dao.model;

/**
 * Referring
 * 
 * Extends Entity for Referring Physician objects
 * 
 */
public class Referring extends Entity {

	/**
	 * Adds nothing to Entity; name parsing comes from there.
	 */
	public Referring( ) {
		super();
	}
}
