/*
 * Holds one replaceable BigVector, favModifier; the getter returns the stored list itself, not a
 * copy.
 */
package com.zentedor.mdcoder.util;

public class PersistentFavModifier {

	public BigVector favModifier	= new BigVector();

	public BigVector getFavModifier() {
		return favModifier;
	}

	public void setFavModifier(BigVector favModifier) {
		this.favModifier = favModifier;
	}
}
