/*
 * Groups a set of Sherpa concepts under one type, with its name, numeric type id, a count and an
 * expanded value, as a plain bean with public fields and accessors.
 */
package com.renvorio.mdcoder.vitalware.model;

/**
 * Concept type object
 */
public class ConceptType {

	/**
	 * Sherpa concepts object
	 */
	public SherpaConcepts concepts;

	/**
	 * Count
	 */
	public Long count;


	/**
	 * Expanded
	 */
	public Long expanded;

	/**
	 * Type
	 */
	public String type;


	/**
	 * Type id
	 */
	public Long typeId;

	public SherpaConcepts getConcepts() {
		return concepts;
	}

	public Long getCount() {
		return count;
	}

	public Long getExpanded() {
		return expanded;
	}

	public String getType() {
		return type;
	}

	/**
	 * The accessors use "TypeID" while the field is typeId, so a bean property derived from these
	 * accessors differs in case from the field name.
	 */
	public Long getTypeID() {
		return typeId;
	}

	public void setConcepts(SherpaConcepts concept) {
		this.concepts = concept;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	public void setExpanded(Long expanded) {
		this.expanded = expanded;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setTypeID(Long typeId) {
		this.typeId = typeId;
	}
}
