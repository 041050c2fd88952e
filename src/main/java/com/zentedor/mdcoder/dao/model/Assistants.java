/*
 * Subclass of Entity that adds no fields or behavior.
 */
package com.zentedor.mdcoder.dao.model;

public class Assistants extends Entity {

	public Assistants() {
	}
}
