/*
 * Holds one replaceable BigVector in the field favCPT; getDischargeCPT returns that stored list
 * itself.
 */
package com.zentedor.mdcoder.util;

public class PersistentDischargeCPT {

	public BigVector favCPT	= new BigVector();

	public BigVector getDischargeCPT() {
		return favCPT;
	}

	public void setDischargeCPT(BigVector favCPT) {
		this.favCPT = favCPT;
	}
}
