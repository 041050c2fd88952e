/*
 * A BaseCode subtype that adds no fields or behavior of its own.
 */
package com.zentedor.mdcoder.dao.model;

public class Modifier extends BaseCode {

	public Modifier( ) {
		super();
	}
}
