/*
 * Mutable holder pairing a Udf value, which is null until set, with its UdfInfo.
 */
package com.renvorio.mdcoder.ui.component;

import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfInfo;

public class UdfField {

	public Udf udf = null;

	public UdfInfo udfInfo;

	public UdfField() {
		super();
	}

	public Udf getUdf() {
		return udf;
	}

	public UdfInfo getUdfInfo() {
		return udfInfo;
	}

	public void setUdf(Udf udf) {
		this.udf = udf;
	}

	public void setUdfInfo(UdfInfo udfInfo) {
		this.udfInfo = udfInfo;
	}
}
