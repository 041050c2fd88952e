/*
 * Mutable pair of an error flag and a message, set and read through plain accessors with no
 * checks; both start as false and null.
 */
package com.renvorio.mdcoder.util;

public class GenericErrorStatus {
	
	public String message;
	
	public boolean error;

	public String getMessage() {
		return message;
	}

	public boolean isError() {
		return error;
	}

	public void setError(boolean error) {
		this.error = error;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	
	
}
