/*
 * Pairs a key string with a values string; both start null and are stored unchecked.
 */
package com.zentedor.mdcoder.dao.model;

public class Udfs {
	public String udfKey;
	public String udfValues;

	public String getUdfKey() {
		return udfKey;
	}

	public String getUdfValues() {
		return udfValues;
	}

	public void setUdfKey(String mUdfKey) {
		udfKey = mUdfKey;
	}

	public void setUdfValues(String mUdfValues) {
		udfValues = mUdfValues;
	}
}
