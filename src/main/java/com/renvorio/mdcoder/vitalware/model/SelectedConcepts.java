/*
 * Holds the list of concept types in a search result; the setter keeps the given list reference,
 * not a copy.
 */
package com.renvorio.mdcoder.vitalware.model;

import java.util.List;

/**
 * Selected concept object
 */
public class SelectedConcepts {

	/**
	 * Concept types
	 */
	public List<ConceptType> conceptType;

	public List<ConceptType> getConceptType() {
		return conceptType;
	}

	public void setConceptType(List<ConceptType> conceptType) {
		this.conceptType = conceptType;
	}


}
