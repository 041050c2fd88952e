/*
 * Carries the result status string of a destroy-login-session request, empty until set.
 */
package com.zentedor.mdcoder.dao.model;

/**
 * Result of the DestroyLoginSession request.
 */
public class DestroyLoginSession {
	public String resultStatus = "";
	
	public DestroyLoginSession() {
		
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public void setResultStatus(String resultStatus) {
		this.resultStatus = resultStatus;
	}	
}
