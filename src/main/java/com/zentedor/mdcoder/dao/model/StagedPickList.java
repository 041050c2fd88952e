/*
 * Holds four strings: type, order, session and result status, all starting empty.
 */
package com.zentedor.mdcoder.dao.model;

public class StagedPickList {
	public String type = "";
	public String order = "";
	public String session = "";
	public String resultStatus = "";

	/**
	 * Three accessor pairs carry M_ in their names though the fields do not; getOrder and setOrder
	 * use the plain name.
	 */
	public String getM_resultStatus() {
		return resultStatus;
	}

	public String getM_session() {
		return session;
	}

	public String getM_type() {
		return type;
	}
	
	/**
	 * @return the order
	 */
	public String getOrder() {
		return order;
	}

	public void setM_resultStatus(String mResultStatus) {
		resultStatus = mResultStatus;
	}

	public void setM_session(String mSession) {
		session = mSession;
	}
	public void setM_type(String type) {
		this.type = type;
	}
	
	/**
	 * @param order the order to set
	 */
	public void setOrder(String order) {
		this.order = order;
	}
}
