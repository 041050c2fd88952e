/*
 * Holds the three parts of a Sherpa search's results: selected concepts grouped by type, a list of
 * diagnoses and a diagnosis count. Each part is a separate object that may be null, so reaching
 * the count means checking getSelectedDiagnosisTotal() for null before calling getCount(), which
 * can itself return null.
 */
package com.renvorio.mdcoder.vitalware.model;

/**
 * Results container for a Sherpa search result
 */
public class SherpaResults {

	/**
	 * Selected concepts
	 */
	public SelectedConcepts selectedConcepts;

	/**
	 * Selected diagnosis pageset
	 */
	public SelectedDiagnosisPageset selectedDiagnosisPageset;

	/**
	 * Selected diagnosis total
	 */
	public SelectedDiagnosisTotal selectedDiagnosisTotal;

	public SelectedConcepts getSelectedConcepts() {
		return selectedConcepts;
	}

	public SelectedDiagnosisPageset getSelectedDiagnosisPageset() {
		return selectedDiagnosisPageset;
	}

	public SelectedDiagnosisTotal getSelectedDiagnosisTotal() {
		return selectedDiagnosisTotal;
	}

	public void setSelectedConcepts(SelectedConcepts selectedConcepts) {
		this.selectedConcepts = selectedConcepts;
	}

	public void setSelectedDiagnosisPageset(SelectedDiagnosisPageset selectedDiagnosisPageset) {
		this.selectedDiagnosisPageset = selectedDiagnosisPageset;
	}

	public void setSelectedDiagnosisTotal(SelectedDiagnosisTotal selectedDiagnosisTotal) {
		this.selectedDiagnosisTotal = selectedDiagnosisTotal;
	}

}
