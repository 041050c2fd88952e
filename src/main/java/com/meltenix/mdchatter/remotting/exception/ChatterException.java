/*
 * Checked exception that carries only a text message; getMessage returns the superclass value
 * unchanged.
 */
package com.meltenix.mdchatter.remotting.exception;

public class ChatterException extends Exception {

	public ChatterException(String string) {
		super(string);
	}

	public static final long serialVersionUID = -3368634211109954259L;

	@Override
	public String getMessage() {
		return super.getMessage();
	}
}
