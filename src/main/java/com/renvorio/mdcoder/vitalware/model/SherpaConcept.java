/*
 * Describes one concept entry in a Sherpa result: a description, a count, a has-info flag and a
 * numeric key. The key is read from and written to the JSON property "id", not "key"; nulls are
 * dropped on output and unknown keys are ignored on input.
 */
package com.renvorio.mdcoder.vitalware.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Sherpa concept object
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SherpaConcept {

	/**
	 * Concept count
	 */
	public Long count;


	/**
	 * Concept description
	 */
	public String desc;


	/**
	 * Has info
	 */
	public Boolean hasInfo;

	/**
	 * Key, mapped from "id"
	 */
	@JsonProperty(value = "id")
	public Long key;

	public Long getCount() {
		return count;
	}

	public String getDesc() {
		return desc;
	}

	public Boolean getHasInfo() {
		return hasInfo;
	}

	public Long getKey() {
		return key;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setHasInfo(Boolean hasInfo) {
		this.hasInfo = hasInfo;
	}

	public void setKey(Long key) {
		this.key = key;
	}
}
