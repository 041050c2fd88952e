/*
 * Holds one replaceable BigVector, favCPT, which the getter returns by reference.
 */
package com.zentedor.mdcoder.util;

public class PersistentFavCPT {

	public BigVector favCPT	= new BigVector();

	public BigVector getFavCPT() {
		return favCPT;
	}

	public void setFavCPT(BigVector favCPT) {
		this.favCPT = favCPT;
	}
}
