/*
 * Describes one criterion of a Sherpa search: its type and value, a position and three flags. The
 * flags are boxed Booleans, so each can be null as well as true or false, and a caller must check
 * for null before unboxing.
 */
package com.renvorio.mdcoder.vitalware.model;

/**
 * Sherpa parameter object which describes search criteria of a Sherpa search
 */
public class SherpaParam {

	/**
	 * HasInfo
	 */
	public Boolean hasInfo;


	/**
	 * IsAlias
	 */
	public Boolean isAlias;


	/**
	 * IsDIndex
	 */
	public Boolean isDIndex;


	/**
	 * Position
	 */
	public Long position;


	/**
	 * Type
	 */
	public String type;


	/**
	 * Value
	 */
	public String value;


	public Boolean getHasInfo() {
		return hasInfo;
	}


	/**
	 * The accessors keep the Is prefix (getIsAlias, getIsDIndex), so bean tools derive the
	 * property names isAlias and isDIndex, matching the fields.
	 */
	public Boolean getIsAlias() {
		return isAlias;
	}


	public Boolean getIsDIndex() {
		return isDIndex;
	}


	public Long getPosition() {
		return position;
	}


	public String getType() {
		return type;
	}


	public String getValue() {
		return value;
	}


	public void setHasInfo(Boolean hasInfo) {
		this.hasInfo = hasInfo;
	}


	public void setIsAlias(Boolean isAlias) {
		this.isAlias = isAlias;
	}


	public void setIsDIndex(Boolean isDIndex) {
		this.isDIndex = isDIndex;
	}


	public void setPosition(Long position) {
		this.position = position;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setValue(String value) {
		this.value = value;
	}


}
