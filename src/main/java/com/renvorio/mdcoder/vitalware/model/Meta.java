package com.renvorio.mdcoder.vitalware.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * A meta header object (which may or may not be present)
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Meta {
	/**
	 * The user's token.
	 */
	public String vwToken;

	/**
	 * Null when the header object carries no token. Unknown keys in the header are ignored.
	 */
	public String getVwToken() {
		return vwToken;
	}

	public void setVwToken(String vwToken) {
		this.vwToken = vwToken;
	}
}
