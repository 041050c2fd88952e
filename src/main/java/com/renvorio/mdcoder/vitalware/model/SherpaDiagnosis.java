/*
 * Describes one diagnosis in Sherpa results: a code, an alternative code, a description and a key.
 * As in SherpaConcept the key binds to JSON "id", but here it is a String rather than a Long, so
 * the two id types differ.
 */
package com.renvorio.mdcoder.vitalware.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Sherpa diagnosis object
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SherpaDiagnosis {

	/**
	 * Code
	 */
	public String code;

	/**
	 * Alternative code
	 */
	public String codeAlt;

	/**
	 * Description
	 */
	public String desc;

	/**
	 * Key
	 */
	@JsonProperty(value = "id")
	public String key;

	public String getCode() {
		return code;
	}

	public String getCodeAlt() {
		return codeAlt;
	}

	public String getDesc() {
		return desc;
	}

	public String getKey() {
		return key;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setCodeAlt(String codeAlt) {
		this.codeAlt = codeAlt;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setKey(String key) {
		this.key = key;
	}
}
