/*
 * Holds the four strings sent to a Vitalware endpoint to authenticate, as a Jackson bean with
 * public fields and matching accessors. The @JsonProperty names fix the JSON keys, so null fields
 * are omitted on output and unknown incoming keys are ignored.
 */
package com.renvorio.mdcoder.vitalware.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Credentials object for authenticating against a Vitalware endpoint.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class AuthenticationCredentials {

	/**
	 * OAuth token
	 */
	@JsonProperty(value = "oauth_token")
	public String oauthToken;

	/**
	 * OAuth verifier
	 */
	@JsonProperty(value = "oauth_verifier")
	public String oauthVerifier;

	/**
	 * Cnonce
	 */
	@JsonProperty(value = "cnonce")
	public String cnonce;

	/**
	 * Username
	 */
	@JsonProperty(value = "UserName")
	public String userName;


	public String getCnonce() {
		return cnonce;
	}


	public String getOauthToken() {
		return oauthToken;
	}


	public String getOauthVerifier() {
		return oauthVerifier;
	}


	public String getUserName() {
		return userName;
	}


	public void setCnonce(String cnonce) {
		this.cnonce = cnonce;
	}

	public void setOauthToken(String oauthToken) {
		this.oauthToken = oauthToken;
	}


	public void setOauthVerifier(String oauthVerifier) {
		this.oauthVerifier = oauthVerifier;
	}

	/**
	 * The JSON key is "UserName", capitalised unlike the other three; renaming the field leaves
	 * that key unchanged because the annotation sets it.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}


}
