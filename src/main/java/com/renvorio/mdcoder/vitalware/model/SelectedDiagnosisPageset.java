/*
 * Holds a list of diagnoses from a search result; the setter stores the given list reference
 * itself rather than a copy.
 */
package com.renvorio.mdcoder.vitalware.model;

import java.util.List;

/**
 * Selected diagnosis pageset object
 */
public class SelectedDiagnosisPageset {

	/**
	 * List of diagnoses
	 */
	public List<SherpaDiagnosis> diagnosis;


	public List<SherpaDiagnosis> getDiagnosis() {
		return diagnosis;
	}


	public void setDiagnosis(List<SherpaDiagnosis> diagnosis) {
		this.diagnosis = diagnosis;
	}


}
