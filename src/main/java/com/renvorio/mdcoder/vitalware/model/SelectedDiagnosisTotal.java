package com.renvorio.mdcoder.vitalware.model;

/**
 * Selected diagnosis total field
 */
public class SelectedDiagnosisTotal {

	/**
	 * Diagnosis count
	 */
	public Long count;

	/**
	 * Boxed Long: null when absent, so check it before unboxing.
	 */
	public Long getCount() {
		return count;
	}

	public void setCount(Long count) {
		this.count = count;
	}

}
