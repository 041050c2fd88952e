/*
 * Pairs a concept description with its numeric base id. The id is a boxed Long, so an absent value
 * stays null rather than zero, and null fields are left out of serialized JSON.
 */
package com.renvorio.mdcoder.vitalware.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * Concept object
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Concept {

	/**
	 * Concept description
	 */
	public String concept;


	/**
	 * Concept base id
	 */
	public Long conceptBaseId;


	public String getConcept() {
		return concept;
	}


	public Long getConceptBaseId() {
		return conceptBaseId;
	}


	public void setConcept(String concept) {
		this.concept = concept;
	}


	public void setConceptBaseId(Long conceptBaseId) {
		this.conceptBaseId = conceptBaseId;
	}
}
