package com.renvorio.mdcoder.dao.model;

/**
 * value starts as "" and description as null. toString returns value, so a list shows the value,
 * not the description.
 */
public class UdfValue
 {

	public boolean defaultValue = false;
	public String value = "";
	public String description = null;

	public String getDescription() {
		return description;
	}

	public String getValue() {
		return value;
	}

	public boolean isDefaultValue() {
		return defaultValue;
	}

	/**
	 * @param defaultValue The defaultValue to set.
	 */
	public void setDefaultValue(boolean defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * @param description The description to set.
	 */
	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param value The value to set.
	 */
	public void setValue(String value) {
		this.value = value;
	}

	/**
	* to string.
	* @return	String
	*/
	@Override
	public String toString() {
		return getValue();
	}

}
