package com.renvorio.mdcoder.vitalware.model;

/**
 * Search result object to wrap the search request and response
 */
public class ConceptSearchResult {

	/**
	 * Request object
	 */
	public ConceptSearch request;

	/**
	 * Response object
	 */
	public SherpaSearchResult result;

	/**
	 * Pairs a search request with the result it produced. Either may be null until set.
	 */
	public ConceptSearch getRequest() {
		return request;
	}

	public SherpaSearchResult getResult() {
		return result;
	}

	public void setRequest(ConceptSearch request) {
		this.request = request;
	}

	public void setResult(SherpaSearchResult result) {
		this.result = result;
	}

}
