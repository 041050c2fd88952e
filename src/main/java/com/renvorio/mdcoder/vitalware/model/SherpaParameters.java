package com.renvorio.mdcoder.vitalware.model;

import java.util.List;

/**
 * Parameters object for the Sherpa search: contains the list of SherpaParam objects
 */
public class SherpaParameters {

	/**
	 * List of SherpaParam objects
	 */
	public List<SherpaParam> param;

	/**
	 * Null when the result carries no parameters. The list is held by reference.
	 */
	public List<SherpaParam> getParam() {
		return param;
	}

	public void setParam(List<SherpaParam> param) {
		this.param = param;
	}

}
