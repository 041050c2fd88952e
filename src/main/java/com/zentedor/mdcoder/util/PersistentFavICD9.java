/*
 * Holds one replaceable BigVector, favICD9, which the getter returns by reference.
 */
package com.zentedor.mdcoder.util;

public class PersistentFavICD9 {

	public BigVector favICD9	= new BigVector();

	public BigVector getFavICD9() {
		return favICD9;
	}

	public void setFavICD9(BigVector favICD9) {
		this.favICD9 = favICD9;
	}
}
