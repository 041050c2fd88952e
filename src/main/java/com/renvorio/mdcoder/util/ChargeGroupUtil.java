/*
 * Builds `ChargeGroup` objects from patients' nested case, visit and charge lists, and sorts them
 * by procedure date. Summary and clone lists interleave each `Patient` object with that patient's
 * charges in one charge list, and patients who contribute no charges are left out. Before a charge
 * is added, it is stamped with its case, visit and patient context. `createChargeGroupList` and
 * `getChargeGroupForCharge` merge loose charges into groups by procedure date and compatible ICD
 * code slots.
 */
package com.renvorio.mdcoder.util;

import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.CaseAndVisitInfo;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.ChargeGroup;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.TextUtil;

import java.util.HashMap;
import java.util.List;

public class ChargeGroupUtil {
    public static ChargeGroup buildChargeGroupForCloneList(
            List<Patient> patientList, HashMap<Long, List<Charge>> patientIdClonedChargesMap, boolean sortAscending) {

        ChargeGroup clonedChargeGroup = new ChargeGroup();

        for (Patient patient : patientList) {
            
            List<Charge> clonedCharges = patientIdClonedChargesMap.get(patient.getPatientId());

            // Patients with no entry in the map are skipped entirely and add no header row.
            if (clonedCharges == null) {
                continue;
            }
            
            ChargeGroup tempChargeGroup = new ChargeGroup();

            for (int i = 0; i < patient.getCases().size(); i++) {

                Case caseObj = ((Case) patient.getCases().get(i));

                for (int i2 = 0; i2 < caseObj.getVisits().size(); i2++) {

                    Visit visit = (Visit) caseObj.getVisits().get(i2);

                    for (int j = 0; j < visit.getCharges().size(); j++) {
                        
                        Charge charge = ((Charge) visit.getCharges().get(j));

                        // Every charge of a listed patient gets its context set, including charges
                        // that do not match any cloned id.
                        charge.setCaseAndVisitInfo(new CaseAndVisitInfo(caseObj, visit, patient));
                        
                        for (Charge clonedCharge : clonedCharges) {

                            // Matching is by charge id, using `Objects.equals` so that null ids
                            // compare without throwing. A charge is added once for each cloned
                            // entry that carries its id.
                            if (java.util.Objects.equals(clonedCharge.getChargeId(), charge.getChargeId())) {

                                tempChargeGroup.addCharge(charge);
                            }
                        }
                    }
                }
            }

            tempChargeGroup.sortCharges(sortAscending);

            if (tempChargeGroup.getCharges().isEmpty() == false) {

                // The `Patient` object itself is inserted ahead of its charges, so consumers of
                // this list must expect mixed element types.
                clonedChargeGroup.getCharges().add(patient);

                clonedChargeGroup.getCharges().addAll(tempChargeGroup.getCharges());
            }
        }

        return clonedChargeGroup;
    }

	public static ChargeGroup buildChargeGroupForPatient(Patient patient, boolean sortAscending, boolean applyDateFilter) {
		ChargeGroup chargeGroup = new ChargeGroup();
		
		SettingsManager settingsManager = AppSingleton.getInstance().getSettingsManager();
		
		for (int i = 0; i < patient.getCases().size(); i++) {
            
		    Case caseObj = (Case) patient.getCases().get(i);

			for (int i2 = 0; i2 < caseObj.getVisits().size(); i2++) {
                
			    Visit visit = (Visit) caseObj.getVisits().get(i2);
			    
				for (int j = 0; j < visit.getCharges().size(); j++) {
				    
				    Charge charge = ((Charge) visit.getCharges().get(j));
					
					charge.setCaseAndVisitInfo(new CaseAndVisitInfo(caseObj, visit, patient));
					charge.setVisit(visit);
					charge.getVisit().setCaseObj(caseObj);
					charge.getVisit().getCaseObj().setPatient(patient);
					
					boolean passDateFilter = true;
					
					if (applyDateFilter) {
					    
						// The date filter has an effect only when requested and the toolbar's
						// schedule option is selected. In that case a charge survives only if its
						// procedure date is the same date as the settings' sync date.
						if (settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected){
							passDateFilter = DateUtil.isDateSameOtherDate(charge.getProcedureDate(), settingsManager.getUseSyncDate());
						}
						
					}
					
					if (passDateFilter)
						chargeGroup.addCharge(charge);
				}
			}
		}
		
		chargeGroup.sortCharges(sortAscending);
		
		return chargeGroup;
	}

	public static ChargeGroup buildChargeGroupForPatientHistory(Patient historyPatient, boolean sortAscending) {
		return buildChargeGroupForPatientHistory(historyPatient.getChargeSummary(), false, sortAscending);
	}

	public static ChargeGroup buildChargeGroupForSummaryList(List<Patient> patientList, boolean sortAscending) {
		ChargeGroup clonedChargeGroup = new ChargeGroup();
		
		for (Patient patient : patientList) {
		    
			// No date filter is applied here, so a summary always includes all of each patient's
			// charges.
			ChargeGroup tempChargeGroup = buildChargeGroupForPatient(patient, sortAscending, false);

			if (tempChargeGroup.getCharges().isEmpty() == false) {
			    
				clonedChargeGroup.getCharges().add(patient);
				clonedChargeGroup.getCharges().addAll(tempChargeGroup.getCharges());
			}
		}
		
		return clonedChargeGroup;
	}

	public static BigVector createChargeGroupList(BigVector chargeList, boolean grouByProcedureDate) {
		BigVector chargeGroupList = new BigVector();
		if (chargeList != null && chargeList.size() > 0) {
			int len = chargeList.size();
			for (int i = 0; i < len; i++) {
			    Charge charge = (Charge) chargeList.elementAt(i);
				// The first charge always opens a new group. Every later charge joins the first
				// compatible group, or opens a new group when no existing group is compatible.
				if (i == 0) {
					chargeGroupList.addElement(new ChargeGroup(charge, grouByProcedureDate));
				} else {
				    ChargeGroup chargeGroup = getChargeGroupForCharge(chargeGroupList, charge, grouByProcedureDate);
					if (chargeGroup != null) {
					    
						chargeGroup.addCharge(charge);
					} else {
					    
						chargeGroupList.addElement(new ChargeGroup(charge, grouByProcedureDate));
					}
				}
			}
		}
		return chargeGroupList;
	}

	public static boolean emptyIcd(String icd9) {
		// A slot counts as empty when `StringUtil.isEmpty` says so or when it holds "0".
		return StringUtil.isEmpty(icd9) || StringUtil.isSame(icd9, "0");
	}

	public static ChargeGroup getChargeGroupForCharge(BigVector chargeGroupList, Charge charge, boolean checkExtraData) {
	    
		if (chargeGroupList != null) {
			int len = chargeGroupList.size();
			for (int i = 0; i < len; i++) {
			    ChargeGroup chargeGroup = (ChargeGroup) chargeGroupList.elementAt(i);
				// Without the extra check, the first existing group is returned, so every charge
				// lands in that one group.
				if (!checkExtraData)
					return chargeGroup;
				if (chargeGroup.getProcedureDateAsString().equals(charge.getProcedureDateAsString())) {
					boolean match = true;
					// Checks 12 slots: the charge's `getIcd9` is 1-based while the group's
					// `getIcd` is 0-based, hence `k + 1`. Two slots conflict only when both are
					// non-empty and differ.
					for (int k = 0; k < 12; k++) {
					    
						String licd9 = TextUtil.NullBlank(charge.getIcd9(k + 1));
						String ricd9 = TextUtil.NullBlank(chargeGroup.getIcd(k));
						if (!emptyIcd(ricd9) && !(ricd9.equals(licd9))
								&& !emptyIcd(licd9)) {
							match = false;
							break;
						}
					}
					if (match) {
						// After a match, the group takes every non-empty code from the charge. For
						// example, a group holding "A" in slot 0 and a charge holding "A" and "B"
						// leaves the group with "A" and "B".
						for (int j = 0; j < 12; j++) {
							String icd = TextUtil.NullBlank(charge
									.getIcd9(j + 1));
							if (!emptyIcd(icd))
								chargeGroup.setIcd(j, charge.getIcd9(j + 1));
						}
						return chargeGroup;
					}
				}
			}
		}
		return null;
	}

	public static String getCleanIcd(String icd9) {
		// Normalises every empty form to "0" and passes any other value through.
		return emptyIcd(icd9) ? "0" : icd9;
	}
	
	public static BigVector removeEmptySlots(BigVector icd9List) {
		BigVector list = new BigVector();
		
		for (int i = 0; i < icd9List.size(); i++) {
		    ICD9 icd9 = (ICD9) icd9List.elementAt(i);
			if (emptyIcd(icd9.getNumber()) == false) {
				list.addElement(icd9);
			}
		}
		
		return list;
	}

    public static ChargeGroup buildChargeGroupForPatientHistory(
            MDTVector charges, boolean rejectedCharges, boolean sortAscending) {
        ChargeGroup chargeGroup = new ChargeGroup();

        for (int i = 0; i < charges.size(); i++) {

            Charge charge = (Charge) charges.get(i);

            // The checked flag of every charge is overwritten with `rejectedCharges`; the
            // single-patient overload passes false.
            charge.setChecked(rejectedCharges);

            chargeGroup.addCharge(charge);
        }

        chargeGroup.sortCharges(sortAscending);

        return chargeGroup;
    }
}
