/*
 * Carries a concept search request: a code set, optional concept ids, a search string, an
 * include-index flag and a start and end row. Every field is a reference or boxed type, so an
 * unset value is null and, through NON_NULL, left out of the JSON rather than sent as zero or
 * false.
 */
package com.renvorio.mdcoder.vitalware.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Concept search parameters
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ConceptSearch {

	/**
	 * Codeset
	 */
	public String codeSet;

	/**
	 * List of concept ids
	 */
	public List<Long> conceptIdList;

	/**
	 * Determines whether to include index or not
	 */
	public Boolean includeIndex;

	/**
	 * End row
	 */
	public Long endRow;

	/**
	 * Search string
	 */
	public String search;

	/**
	 * Start row
	 */
	public Long startRow;

	public String getCodeSet() {
		return codeSet;
	}

	public List<Long> getConceptIdList() {
		return conceptIdList;
	}

	public Long getEndRow() {
		return endRow;
	}

	public Boolean getIncludeIndex() {
		return includeIndex;
	}

	public String getSearch() {
		return search;
	}

	public Long getStartRow() {
		return startRow;
	}

	public void setCodeSet(String codeSet) {
		this.codeSet = codeSet;
	}

	/**
	 * Stores the caller's list reference itself, so later changes to that list show through
	 * getConceptIdList.
	 */
	public void setConceptIdList(List<Long> conceptIdList) {
		this.conceptIdList = conceptIdList;
	}

	public void setEndRow(Long endRow) {
		this.endRow = endRow;
	}

	public void setIncludeIndex(Boolean includeIndex) {
		this.includeIndex = includeIndex;
	}

	public void setSearch(String search) {
		this.search = search;
	}

	public void setStartRow(Long startRow) {
		this.startRow = startRow;
	}


}
