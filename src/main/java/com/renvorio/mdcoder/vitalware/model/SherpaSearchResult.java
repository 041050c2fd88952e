package com.renvorio.mdcoder.vitalware.model;

import java.util.List;

/**
 * Top-level object for sherpa result returned in response to a search request
 */
public class SherpaSearchResult {

	/**
	 * Messages returned with this search
	 */
	public List<SherpaMessage> messages;

	/**
	 * Parameters of this search
	 */
	public SherpaParameters parameters;

	/**
	 * Results object for this search
	 */
	public SherpaResults results;

	/**
	 * Messages, parameters and results are filled independently. Any may be null, so check each
	 * before use.
	 */
	public List<SherpaMessage> getMessages() {
		return messages;
	}

	public SherpaParameters getParameters() {
		return parameters;
	}

	/**
	 * Reached from ConceptSearchResult.getResult(). This holds the concepts and diagnoses.
	 */
	public SherpaResults getResults() {
		return results;
	}

	public void setMessages(List<SherpaMessage> messages) {
		this.messages = messages;
	}

	public void setParameters(SherpaParameters parameters) {
		this.parameters = parameters;
	}

	public void setResults(SherpaResults results) {
		this.results = results;
	}

}
