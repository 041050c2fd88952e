/*
 * Holds the settings for one call that RestApiTask carries out: the action and URL, an optional
 * body, and the class to deserialize the reply into. It also holds headers to add to the outgoing
 * request and the names of response headers to copy back. Every field starts null, so a caller
 * sets only what its action needs.
 */
package com.meltenix.utils.rest.v1;

import com.renvorio.mdcoder.vitalware.ApiConstants;

import java.util.List;
import java.util.Map;

public class RestRequest {

	public Object objectToSend;
	public Class objectToSendType;
	public Class objectToReceiveType;
	public ApiConstants.HttpAction httpAction; // GET, POST or DELETE
	public String requestUrl;

	/**
	 * When non-empty, each entry is put onto the outgoing request, replacing any value already set
	 * under that name.
	 */
	public Map<String, List<String>> postHeaders;
	/**
	 * Read only for POST; other actions ignore it.
	 */
	public List<String> retrieveHeaders;

	public RestRequest() {
	}

	public ApiConstants.HttpAction getHttpAction() {
		return httpAction;
	}

	public Class getObjectToReceiveType() {
		return objectToReceiveType;
	}

	public Object getObjectToSend() {
		return objectToSend;
	}

	public Class getObjectToSendType() {
		return objectToSendType;
	}

	public Map<String, List<String>> getPostHeaders() {
		return postHeaders;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public List<String> getRetrieveHeaders() {
		return retrieveHeaders;
	}

	public void setHttpAction(ApiConstants.HttpAction httpAction) {
		this.httpAction = httpAction;
	}

	public void setObjectToReceiveType(Class objectToReceiveType) {
		this.objectToReceiveType = objectToReceiveType;
	}

	public void setObjectToSend(Object objectToSend) {
		this.objectToSend = objectToSend;
	}

	public void setObjectToSendType(Class objectToSendType) {
		this.objectToSendType = objectToSendType;
	}

	public void setPostHeaders(Map<String, List<String>> postHeaders) {
		this.postHeaders = postHeaders;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public void setRetrieveHeaders(List<String> retrieveHeaders) {
		this.retrieveHeaders = retrieveHeaders;
	}
}
