package com.zentedor.mdcoder.dao.model;

/**
 * NoteTemplate
 * 
 * Represents an entry in the note templates picklist
 * 
 */
public class NoteTemplate extends Picklist {
	// The note template value
	public String value;
	
	/**
	 * Return the desc field [Same as desc].
	 */
	public String getLabel() { 
		// Label and desc are one field, so setLabel also changes what toString returns.
		return getDesc();
	}
	
	/**
	 * @return the value
	 */
	public String getValue() {
		return value;
	}

	/**
	 * Pass label input to desc field
	 * 
	 * @param pLabel
	 *            the label to set
	 */
	public void setLabel(String pLabel) {
		setDesc(pLabel);
	}
	
	/**
	 * @param pValue
	 *            the note template actual value to set
	 */
	public void setValue(String pValue) {
		this.value = pValue;
	}
}
