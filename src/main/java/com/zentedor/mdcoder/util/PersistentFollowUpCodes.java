/*
 * Holds one replaceable BigVector, followUpCodes; the getter returns the stored list itself, not a
 * copy.
 */
package com.zentedor.mdcoder.util;

public class PersistentFollowUpCodes {

	public BigVector followUpCodes	= new BigVector();

	public BigVector getFollowUpCodes() {
		return followUpCodes;
	}

	public void setFollowUpCodes(BigVector followUpCodes) {
		this.followUpCodes = followUpCodes;
	}
}
