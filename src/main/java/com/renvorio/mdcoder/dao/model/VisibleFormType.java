/*
 * Adds a single formVisibility string, read and written through its getter and setter, to a
 * Picklist entry.
 */
package com.renvorio.mdcoder.dao.model;

import com.zentedor.mdcoder.dao.model.Picklist;

public class VisibleFormType extends Picklist{

	public String formVisibility;

	public String getFormVisibility() {
		return formVisibility;
	}

	public void setFormVisibility(String formVisibility) {
		this.formVisibility = formVisibility;
	}

}
