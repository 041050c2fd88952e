package com.renvorio.mdcoder.dao.model;

/**
 * Visibility, required flag and default value for one named field. The no-argument constructor
 * leaves name and defaultValue null and both flags false.
 */
public class VisibleInfo {
	
	public String name;
	public boolean visible;
	public boolean required;
	public String defaultValue;

	
	public VisibleInfo(){
		
	}
	
	public VisibleInfo(String name, boolean visible, boolean required, String defaultValue) {
		this.name = name;
		this.visible = visible;
		this.required = required;
		this.defaultValue = defaultValue;
	}

	
	/**
	 * @return Returns the defaultValue.
	 */
	public String getDefaultValue() {
		return defaultValue;
	}


	/**
	 * @return Returns the name.
	 */
	public String getName() {
		return name;
	}


	/**
	 * @return Returns the required.
	 */
	public boolean isRequired() {
		return required;
	}


	/**
	 * @return Returns the visible.
	 */
	public boolean isVisible() {
		return visible;
	}


	/**
	 * @param defaultValue The defaultValue to set.
	 */
	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}


	/**
	 * @param name The name to set.
	 */
	public void setName(String name) {
		this.name = name;
	}


	/**
	 * @param required The required to set.
	 */
	public void setRequired(boolean required) {
		this.required = required;
	}


	/**
	 * @param visible The visible to set.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	
}
