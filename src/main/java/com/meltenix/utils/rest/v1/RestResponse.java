/*
 * Holds what a RestApiTask call returns: the deserialized body and, for POST only, the requested
 * response headers.
 */
package com.meltenix.utils.rest.v1;

import java.util.List;
import java.util.Map;

public class RestResponse<T> {
	public T object;
	public Map<String, List<String>> responseHeaders;

	public RestResponse() {
	}

	public T getObject() {
		return object;
	}

	public Map<String, List<String>> getResponseHeaders() {
		return responseHeaders;
	}

	public void setObject(T object) {
		this.object = object;
	}

	public void setResponseHeaders(Map<String, List<String>> responseHeaders) {
		this.responseHeaders = responseHeaders;
	}
}
