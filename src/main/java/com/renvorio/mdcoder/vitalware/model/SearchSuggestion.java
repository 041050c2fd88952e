package com.renvorio.mdcoder.vitalware.model;

/**
 * Search suggestion object
 */
public class SearchSuggestion {

	/**
	 * Search string
	 */
	public String word;


	/**
	 * Search string. SearchSuggestionResult holds it as the request beside a Concept list.
	 */
	public String getWord() {
		return word;
	}


	public void setWord(String word) {
		this.word = word;
	}


}
