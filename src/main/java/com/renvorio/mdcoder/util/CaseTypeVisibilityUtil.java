/*
 * Parses per-case-type visibility text, written as one `name=value` line per field, into
 * `VisibleInfo` lists. It then answers case-insensitive questions against those lists: whether a
 * field is visible or required, and what its default value is. It also filters case types by their
 * effective and expiration dates, which `promoteCaseTypeToValidCaseType` uses to pick a
 * replacement case type. `hasRequiredFieldsForCaseTypeString` combines the parsing and the queries
 * to decide whether a case type demands any input on its case or visit form.
 */
package com.renvorio.mdcoder.util;

import com.renvorio.mdcoder.dao.model.CaseType;
import com.renvorio.mdcoder.dao.model.VisibleInfo;
import com.renvorio.mdcoder.ui.screen.EditCaseScreen;
import com.renvorio.mdcoder.ui.screen.EditVisitScreen;
import com.zentedor.mdcoder.util.BigVector;

import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class CaseTypeVisibilityUtil {

	public static boolean convertToRequired(String value) {
		if (value == null) {
			return false;
		}else if (StringUtil.equalToIgnoreCase(value, "required")) {
			return true;
		}else {
			return false;
		}
	}
	/**
	 * Both "true" and "required" count as visible, compared case-insensitively. So "Required"
	 * gives true, while null, "false" or any other text gives false.
	 */
	public static boolean convertToVisible(String value) {
		if (value == null) {
			return false;
		}else if (StringUtil.equalToIgnoreCase(value, "true")) {
			return true;
		}else if (StringUtil.equalToIgnoreCase(value, "required")) {
			return true;
		}else {
			return false;
		}
	}
	
	/**
	 * 
	 * Filter out expired and non effective CaseType
	 * @param list to be filtered
	 * @param include  a description of CaseType to be included 
	 * @param except  a description of CaseType to be excluded
	 * @return the filtered list
	 */
	public static BigVector filterExpiredAndNonEffectiveCases(BigVector list, String include, String except) {
		BigVector listToShow = new BigVector();
		Date now = new Date();
		for (int i = 0; i < list.size(); i++) {
			CaseType caseType = (CaseType) list.elementAt(i); 

			//not expired?//effective?// Or const CaseType
			boolean realCaseList = ((caseType.getExpirationDate() == null || 
									(caseType.getExpirationDate() != null && DateUtil.isDateBeforeOtherDate(now, caseType.getExpirationDate())))
			                        && (caseType.getEffectiveDate() == null || 
			                           (caseType.getEffectiveDate() != null && DateUtil.isDateAfterOrEqualToOtherDate(now, caseType.getEffectiveDate()))) ||
			                            (StringUtils.isEmpty(include) == false && include.equalsIgnoreCase(caseType.getDesc())));
			
			// `except` is applied after `include`, so a description equal to both is dropped; a
			// null `except` excludes nothing.
			if (realCaseList && (except == null || except.equalsIgnoreCase(caseType.getDesc()) == false)) {
				listToShow.addElement(caseType);
			}			
		}
		
		return listToShow;
	}
	public static String getDefaultValue(Vector visibleInfoList, String key) {
		for (int i = 0; i < visibleInfoList.size(); i++) {
			VisibleInfo visibleInfo = (VisibleInfo) visibleInfoList.elementAt(i);
			if (StringUtil.equalToIgnoreCase(visibleInfo.getName(), key) == true) {
				return visibleInfo.getDefaultValue();
			}
		}
		// Returns an empty string when no entry's name matches the key.
		return "";
	}
	public static boolean hasAnyRequiredFields(Vector visibleInfoList, HashMap fieldsToIgnoreMap) {

		for (int i = 0; i < visibleInfoList.size(); i++) {
			VisibleInfo visibleInfo = (VisibleInfo) visibleInfoList.elementAt(i);
			// An entry counts only if it is required and its exact name is not a key in the ignore
			// map; the map's values are not read.
			if (visibleInfo.isRequired() == true && fieldsToIgnoreMap.containsKey(visibleInfo.getName()) == false) {
				return true;
			}
		}
		return false;
	}

	//It is only used to find if the input case type has at least one required field on case or visit.
	public static boolean hasRequiredFieldsForCaseTypeString(String caseTypeString, boolean checkRequiredForCase, boolean checkRequiredForVisit) {
		boolean fieldsRequired = false;

		CaseType caseType = PicklistUtil.getCaseType(caseTypeString);
		if (caseType != null) {
			boolean hasAnyRequiredForCase = false;
			boolean hasAnyRequiredForVisit = false;

			// Asking for the case check turns on the visit check below as well, so passing (true,
			// false) still inspects the visit fields.
			if (checkRequiredForCase == true) {
				//Look for any required field on the case, ignoring some fields
				Vector visibleInfoForCase = parseVisibility(caseType.getCaseVisibility());
				if (visibleInfoForCase != null && visibleInfoForCase.isEmpty() == false) {
					HashMap fieldsToIgnoreMap = new HashMap();
					fieldsToIgnoreMap.put(EditCaseScreen.getCaseFieldMapping(0), "1");		
					fieldsToIgnoreMap.put(EditCaseScreen.getCaseFieldMapping(27), "1");
					fieldsToIgnoreMap.put(EditCaseScreen.getCaseFieldMapping(28), "1");		
					fieldsToIgnoreMap.put(EditCaseScreen.getCaseFieldMapping(29), "1");

					hasAnyRequiredForCase = hasAnyRequiredFields(visibleInfoForCase, fieldsToIgnoreMap);
				}					
				
				checkRequiredForVisit = true;
			}


			//Look for any required field on the visit, ignoring some fields
			if (checkRequiredForVisit == true) {
				Vector visibleInfoForVisit = parseVisibility(caseType.getVisitVisibility());
				if (visibleInfoForVisit != null && visibleInfoForVisit.isEmpty() == false) {

					HashMap fieldsToIgnoreMap = new HashMap();
					fieldsToIgnoreMap.put(EditVisitScreen.getFieldMapping(6), "1");
					fieldsToIgnoreMap.put(EditVisitScreen.getFieldMapping(0), "1");
					fieldsToIgnoreMap.put(EditVisitScreen.getFieldMapping(1), "1");
					hasAnyRequiredForVisit = hasAnyRequiredFields(visibleInfoForVisit, fieldsToIgnoreMap);				
				}
			}

			// An unknown case type, or visibility text with no required entries outside the
			// ignored fields, yields false.
			if (hasAnyRequiredForCase == true || hasAnyRequiredForVisit == true) {
				fieldsRequired = true;
			}
		}
		return fieldsRequired;
	}

	public static boolean isRequired(Vector visibleInfoList, String key) {
		boolean required = false;
		for (int i = 0; i < visibleInfoList.size(); i++) {
			VisibleInfo visibleInfo = (VisibleInfo) visibleInfoList.elementAt(i);
			if (StringUtil.equalToIgnoreCase(visibleInfo.getName(), key) == true) {			
				return visibleInfo.isRequired();
			}
		}
		return required;
	}

	public static boolean isVisible(Vector visibleInfoList, String key) {
		boolean visible = false;

		for (int i = 0; i < visibleInfoList.size(); i++) {
			VisibleInfo visibleInfo = (VisibleInfo) visibleInfoList.elementAt(i);
			if (StringUtil.equalToIgnoreCase(visibleInfo.getName(), key) == true) {
				// Returns true when the first matching entry is either visible or required;
				// `visible` is still false at this point and adds nothing. Later duplicates of the
				// same name are never consulted.
				boolean visibleForKey = (visibleInfo.isVisible() == true) || visibleInfo.isRequired() == true || visible;
				return visibleForKey;
			}
		}
		
		return false;
	}
	
	public static Vector parseVisibility(String visibilityString) {
		Vector visibilityInfoList = new Vector();

		if (visibilityString != null) {
			// Carriage returns are stripped first so that both CRLF and LF line endings split into
			// the same lines.
			visibilityString = StringUtil.replace(visibilityString, "\r", "");

			String[] lines = StringUtil.split(visibilityString, "\n");
			int linesLength = lines.length;
			for (int i = 0; i < linesLength; i++) {
				VisibleInfo visibleInfo = parseVisibleInfo(lines[i]);
				if (visibleInfo != null) {
					visibilityInfoList.addElement(visibleInfo);
				}
			}
		}
		return visibilityInfoList;
	}

	public static VisibleInfo parseVisibleInfo(String fieldInfo) {
		try {
			String[] tempInfoList =  StringUtil.split(fieldInfo, "=");
			// For "Notes=required" this builds the name "Notes" with visible true, required true
			// and the raw value "required". A line without "=" makes `tempInfoList[1]` throw, and
			// the catch turns that line into null, so `parseVisibility` skips it.
			VisibleInfo visibleInfo =  new VisibleInfo(tempInfoList[0], convertToVisible(tempInfoList[1]), convertToRequired(tempInfoList[1]), tempInfoList[1]);

			return visibleInfo;
		} catch (Exception error) {}
		
		return null;
	}

	
	public static String promoteCaseTypeToValidCaseType(String caseTypeDescription) {
		CaseType ct = PicklistUtil.getCaseType(caseTypeDescription);
		// Triggers when the description does not resolve to a case type or resolves to the one
		// described as "Not assigned".
		if (ct == null || ct.getDesc().equals("Not assigned")) {
			BigVector cts = AppSingleton.getInstance().getPicklistManager().getCaseType();			
			cts = filterExpiredAndNonEffectiveCases(cts, null, null);
			if (cts.isEmpty() == false) {
				// Takes the first currently valid case type in picklist order. If none is valid,
				// the original description is returned unchanged.
				caseTypeDescription = ((CaseType) cts.get(0)).getDesc();
			}
		}		
		return caseTypeDescription;
	}

}
