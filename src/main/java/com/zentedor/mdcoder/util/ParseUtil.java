/*
 * Turns search results, which are maps of raw collections, into a BigVector of code and keyword
 * objects, and finds or removes patients by id in a MDTVector. Each convert method pulls one
 * Vector from the map, "Codes" or "Keywords". It then passes that Vector to addConvertedObjects,
 * which builds a CPT or ICD9 from each map element according to codeType and a Keyword from each
 * string.
 */
package com.zentedor.mdcoder.util;

import com.renvorio.mdcoder.dao.model.Keyword;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Patient;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public final class ParseUtil {

	/**
	 * Map elements become CPT for "CPT4" or ICD9 for "ICD9CM" and are skipped for any other
	 * codeType; String elements become Keyword whatever the codeType; elements of other types are
	 * dropped.
	 */
	@SuppressWarnings("rawtypes")
	public static void addConvertedObjects(Vector codes, String codeType, BigVector retVal) {
		for (int i = 0; i < codes.size(); i++) {
			Object obj = codes.elementAt(i);
			if (obj instanceof HashMap) {
				HashMap elem = (HashMap) obj;
				if (elem != null) {
					if (codeType.equals("CPT4")) {
						CPT cpt = new CPT();
						cpt.setDesc((String) elem.get("Desc"));
						cpt.setNumber((String) elem.get("Num"));
						cpt.setId((String) elem.get("Key"));
						cpt.setTransFacRvu((String) elem.get("TFRvu"));
						cpt.setTransNonFacRvu((String) elem.get("TNFRvu"));
						cpt.setPeriod((String) elem.get("Period"));
						retVal.addElement(cpt);
					}
					else if (codeType.equals("ICD9CM")) {
						ICD9 icd9 = new ICD9();
						icd9.setDesc((String) elem.get("Desc"));
						icd9.setNumber((String) elem.get("Num"));
						icd9.setId((String) elem.get("Key"));
						retVal.addElement(icd9);
					}
				}
			}
			else if (obj instanceof String) {
				Keyword elem = new Keyword((String) obj);
				retVal.addElement(elem);
			}
		}
	}

	/**
	 * Converts the search result to business objects.
	 */
	@SuppressWarnings("rawtypes")
	public static BigVector convertSearchCPTICDToObjects(Map searchResult, String codeType) {
		Object obj = searchResult.get("Codes");
		BigVector retVal = new BigVector();

		// A missing or non-Vector "Codes" entry yields an empty BigVector, never null.
		if (obj instanceof Vector) {
			addConvertedObjects((Vector) obj, codeType, retVal);
		}

		return retVal;
	}

	/**
	 * Converts the search result to business objects.
	 */
	@SuppressWarnings("rawtypes")
	public static BigVector convertSearchKeywordToObjects(Map searchResult, String codeType) {
		Object obj = searchResult.get("Keywords");
		BigVector retVal = new BigVector();

		if (obj instanceof Vector) {
			addConvertedObjects((Vector) obj, codeType, retVal);
		}

		return retVal;
	}

	public static Patient findPatient(MDTVector patientVector, Long patientId) {
		Patient patient = null;
		// Ids are compared as long values, so equal ids held in different Long objects match; the
		// first match is returned, and null when none does.
		for (int i = 0; i < patientVector.size(); i++) {
			patient = (Patient) patientVector.elementAt(i);
			if (patientId.longValue() == patient.getPatientId().longValue()) {
				return patient;
			}
		}
		return null;
	}

	public static void removePatient(MDTVector patientVector, Long patientId) {		
		Patient patient = null;
		for (int i = 0; i < patientVector.size(); i++) {
			patient = (Patient) patientVector.elementAt(i);
			if (patientId.longValue() == patient.getPatientId().longValue()) {
				patientVector.removeElementAt(i);
			}
		}
	}

}
