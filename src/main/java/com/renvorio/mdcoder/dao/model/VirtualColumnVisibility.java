package com.renvorio.mdcoder.dao.model;

/**
 * A column starts hidden with an empty label until these are set.
 */
public class VirtualColumnVisibility extends VirtualColumn {

	public String label = "";

	/* data model column visible */
	public boolean visible = false;

	
	/**
	 * @return Returns the label.
	 */
	public String getLabel() {
		return label;
	}
	

	public boolean isVisible() {
		return visible;
	}

	
	/**
	 * @param label The label to set.
	 */
	public void setLabel(String label) {
		this.label = label;
	}

	
	/**
	 * @param visible The visible to set.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}

}
