package com.renvorio.mdcoder.vitalware.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * An authentication token
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationToken {

	/**
	 * A header object (which may or may not be present)
	 */
	public Meta meta;


	/**
	 * This content object is used to convey error status information.
	 */
	public ResponseStatus responseStatus;


	/**
	 * The user's session Id.
	 */
	public String sessionId;

	/**
	 * Username
	 */
	public String userName;


	/**
	 * May be null when the response carries no meta header, so check it before reading the token.
	 */
	public Meta getMeta() {
		return meta;
	}


	/**
	 * Null when no status object came back. ResponseStatus declares no fields, so only its
	 * presence survives reading.
	 */
	public ResponseStatus getResponseStatus() {
		return responseStatus;
	}


	public String getSessionId() {
		return sessionId;
	}


	public String getUserName() {
		return userName;
	}


	public void setMeta(Meta meta) {
		this.meta = meta;
	}


	public void setResponseStatus(ResponseStatus responseStatus) {
		this.responseStatus = responseStatus;
	}


	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}


	public void setUserName(String userName) {
		this.userName = userName;
	}
}
