package com.renvorio.mdcoder.vitalware;

import com.renvorio.mdcoder.vitalware.model.AuthenticationToken;
import com.renvorio.mdcoder.vitalware.model.ConceptSearchResult;
import com.renvorio.mdcoder.vitalware.model.SearchSuggestionResult;

/**
 * Callers override only the callbacks for the request they start. A success callback left at its
 * default throws UnsupportedOperationException. receivedError must always be implemented and
 * receives both request failures and responses without a body.
 */
public abstract class VitalwareApiListener {

	/**
	 * Method that should receive the authentication token object 
	 * when authentication was processed correctly by the vitalware server
	 * @param authenticationToken
	 */
	public void receivedApiAuhorization(
			AuthenticationToken authenticationToken) {
		throw new UnsupportedOperationException(
				"Method receivedApiAuhorization not implemented.");

	}

	/**
	 * Method that receives the ConceptSearchResult object when
	 * the search was processed correctly by the vitalware server
	 * @param conceptSearchResult
	 */
	public void receivedSherpaSearch(ConceptSearchResult conceptSearchResult) {
		throw new UnsupportedOperationException(
				"Method receivedSherpaSearch not implemented.");
	}
	
	/**
	 * Method that should receive the SearchSuggestionResult when
	 * search suggestion was processed correctly by the vitalware server
	 * @param searchSuggestionResult
	 */
	public void receivedSherpaSuggestion(SearchSuggestionResult searchSuggestionResult) {
		throw new UnsupportedOperationException(
				"Method receivedSherpaSuggestion not implemented.");
	}

	/**
	 * Method that receives the exception found during the processing of the request
	 * @param exp
	 */
	public abstract void receivedError(Exception exp);
}
