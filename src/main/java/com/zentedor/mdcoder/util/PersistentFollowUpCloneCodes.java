/*
 * Holds one replaceable BigVector, followUpCloneCodes; the getter hands back the stored list
 * itself, so edits to it change this holder.
 */
package com.zentedor.mdcoder.util;

public class PersistentFollowUpCloneCodes {

	public BigVector followUpCloneCodes	= new BigVector();

	public BigVector getFollowUpCloneCodes() {
		return followUpCloneCodes;
	}

	public void setFollowUpCloneCodes(BigVector followUpCloneCodes) {
		this.followUpCloneCodes = followUpCloneCodes;
	}
}
