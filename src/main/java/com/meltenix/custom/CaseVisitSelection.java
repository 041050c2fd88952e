/*
 * Mutable holder that pairs one Case with one Visit so both can be passed around as a single
 * selection. Both fields are public and can also be replaced through the setters.
 */
package com.meltenix.custom;

import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Visit;

public class CaseVisitSelection {

	public Case caseObj;
	public Visit visit;
	
	public CaseVisitSelection(Case theCase, Visit visit) {
		this.caseObj = theCase;
		this.visit = visit;
	}

	public Case getCaseObj() {
		return caseObj;
	}

	public Visit getVisit() {
		return visit;
	}

	public void setCaseObj(Case caseObj) {
		this.caseObj = caseObj;
	}

	public void setVisit(Visit visit) {
		this.visit = visit;
	}	
}
