/*
 * Holds the outcome of an RPC call as an error code, a message, and a flag telling whether it was
 * set.
 */
package com.zentedor.mdcoder.net;

public class RpcErrorStatus {

	public static final String SPECIALTY_MISSING = "noSpecialty";

	public static final String ACCESSDENIED = "E_ACCESSDENIED";
	public static final String EXCEPTION = "E_EXCEPTION";
	public static final String OK = "S_OK";

	public static final String RESULTSTATUS_CODE = "ResultStatus";

	public boolean valid;
	public int errorCode;
	public String errorMsg;

	public RpcErrorStatus() {
		errorCode = 0;
		errorMsg = "";
		valid = false;
	}

	public int getCode() {
		return errorCode;
	}

	public String getMessage() {
		return errorMsg;
	}

	/**
	 * A fresh, never-set status also has code 0, so use isValid to tell the two apart.
	 */
	public boolean isSuccess() {
		return errorCode == 0;
	}

	public boolean isValid() {
		return valid;
	}

	/**
	 * Any call marks the status valid, even with code 0.
	 */
	public void setErrorStatus(int code, String msg) {

		valid = true;
		errorCode = code;
		errorMsg = msg;
	}

}
