package com.renvorio.mdcoder.vitalware.model;

/**
 * Sherpa message object returned with a search result.
 */
public class SherpaMessage {

	/**
	 * Message
	 */
	public String message;

	/**
	 * One of the messages listed in SherpaSearchResult. It may be null.
	 */
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}


}
