package com.renvorio.mdcoder.vitalware.model;

import java.util.List;

/**
 * List of sherpa concepts
 */
public class SherpaConcepts {

	/**
	 * List of sherpa concept objects
	 */
	public List<SherpaConcept> concept;

	/**
	 * Null when no concept list is present. The list is returned by reference.
	 */
	public List<SherpaConcept> getConcept() {
		return concept;
	}

	public void setConcept(List<SherpaConcept> concept) {
		this.concept = concept;
	}

}
