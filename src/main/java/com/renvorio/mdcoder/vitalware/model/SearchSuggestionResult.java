package com.renvorio.mdcoder.vitalware.model;

import java.util.List;

/**
 * Result container for search suggestion object
 */
public class SearchSuggestionResult {

	/**
	 * The search suggestion object
	 */
	public SearchSuggestion request;

	/**
	 * Concept response list
	 */
	public List<Concept> result;

	/**
	 * Request and result are set independently. The result may be null or empty, and the list is
	 * held by reference.
	 */
	public SearchSuggestion getRequest() {
		return request;
	}

	public List<Concept> getResult() {
		return result;
	}

	public void setRequest(SearchSuggestion request) {
		this.request = request;
	}

	public void setResult(List<Concept> result) {
		this.result = result;
	}

}
