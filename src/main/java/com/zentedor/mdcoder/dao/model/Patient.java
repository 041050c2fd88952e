/*
 * Models one patient's chart: demographics, place-of-service locations, user-defined field values,
 * attachments, notes, MIPS measures and two separate charge sources, the charges nested under
 * cases and visits and a flat historical charge summary. Several queries walk both sources and
 * keep the first charge found when procedure dates tie, so the scan order decides ties. merge
 * folds a server copy into this object, copyObject builds a detached copy of the scalar fields and
 * UDFs, and setNewPatientKeyToChildren and propagatePrimaryKey push a patient id down into
 * children. Some results are cached and derived on demand: doChargeScan recounts containsCharges
 * and chargeCount, computeChargingPhysianForLastServiceDate sets lastServiceDateComputed, its
 * physician and recentCharge, and buildMostRecentlyUsedCodes fills the recently used code lists.
 * The first two do nothing until fullyLoaded is true, and the third runs once until its flag is
 * reset.
 */
package com.zentedor.mdcoder.dao.model;

import com.google.gson.Gson;
import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.dao.CodeManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.SpecialtyManager;
import com.renvorio.mdcoder.dao.UdfManager;
import com.renvorio.mdcoder.dao.model.Attachment;
import com.renvorio.mdcoder.dao.model.BaseAudit;
import com.renvorio.mdcoder.dao.model.BaseUdf;
import com.renvorio.mdcoder.dao.model.CaseType;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.MipsMeasure;
import com.renvorio.mdcoder.dao.model.Note;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.ChargeGroupUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PicklistUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.Log;
import com.zentedor.mdcoder.util.TextUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements BaseUdf through getUdfInfoForKey, which looks up this patient's entries in udfs by
 * UDF key; the audit calls used throughout (setCacheChanged, setUpdateRemote, isUpdateRemote,
 * setInDatabase, isServerUpdated) are not declared in this class.
 */
public class Patient extends BaseAudit implements BaseUdf {

	public String firstName;
	public String lastName;
	public String account;
	public String mrn;
	public String ssn;
	public Date dob;
	public String pcp;
	public String phone;
	public String xcover;
	public String ownerPhysician;
	public String consultingProviders;

	public String middleName;
	public String suffix;
	public String prefix;
	public String phone2;
	public String phone3;
	public String email;
	/**
	 * Starts as an empty Address because merge and copyObject write into the existing address
	 * field by field instead of replacing the object; the same holds for employerAddress below,
	 * and a null value in either would make those calls throw.
	 */
	public Address address = new Address();
	public String emergencyPhone;
	public String emergencyContact;
	public String emergencyRelationship;
	public boolean employed;
	public boolean fullTimeStudent;
	public boolean partTimeStudent;
	public boolean deceased;
	public Date dateOfDeath;
	public String maritalStatus;
	public String employer;
	public Address employerAddress = new Address();
	public String notes;
	public Date lastServiceDate;
	public Date lastSeenDate;
	public String referring;
	public String serviceGroups;
	public Long previousPatientId;

	/**
	 * Cached flag kept in step with the case charges by doChargeScan; setContainsCharges(true) and
	 * setChargeCount with a positive count both trigger a rescan, and removeCharges sets it to
	 * false.
	 */
	public boolean containsCharges;
	public boolean recentUsedCodesBuilt;

	/**
	 * Historical charges held as a flat list, separate from the charges nested under cases and
	 * visits; merge swaps the whole list by reference when replaceChargeSummary is true.
	 */
	public MDTVector chargeSummary = new MDTVector();
	public MDTVector keepChargeSummaryKeys = new MDTVector();
	/**
	 * These three lists stay null until buildMostRecentlyUsedCodes fills them with CPT, ICD and
	 * modifier entries, sorted by the comparators declared at the end of this class.
	 */
	public MDTVector mostRecentlyUsedCpt;
	public MDTVector mostRecentlyUsedIcd;
	public MDTVector mostRecentlyUsedMod;
	/**
	 * Holds UdfInfo entries that getUdfInfoForKey, mergeUdfs and the UDF loop in copyObject match
	 * by UDF key.
	 */
	public MDTVector udfs = new MDTVector();
	public MDTVector attachments = new MDTVector();
	public List<Note> patientNotes = new ArrayList<Note>();
	public MDTVector cases = new MDTVector();

	public String colorFlag;
	public Long undischargeVisitCount;
	public String serviceLocation;
	public String serviceRoom;
	public String pos;
	public String posDesc;
	public String locationTransferReason;
	public Date locationTransferDate;
	public Date lastCopdAsked;

	public String dialysisStartReason;
	public Date dialysisStartDate;
	public Date dialysisInitialDate;
	public Date admitDate;
	public String guestLocation; // this is the hospital or dialysis, because dialysis sometimes occurs in hospital
	public String guestPos;
	public String guestPosDesc;

	public Long dialysisVisitCount;
	// derived
	public String dialysisLocation;
	/**
	 * Filled from the primary and guest locations by copyToDialysisLocations and copied back into
	 * them by copyFromDialysisLocations; merge and copyObject carry them over as plain values.
	 */
	public String dialysisPos;
	public String dialysisPosDesc;
	public String hospitalLocation;
	public String hospitalPos;
	public String hospitalPosDesc;

	public boolean searchResult;
	public boolean stagePatient;
	public boolean fullyLoaded;
	public boolean serverHasCharges = false;
	// determines whether a deep copy of this object is up to date with remote server
	public boolean updateFromRemote = false;
	public boolean highlightPatient = false;
	// indicates that someone is in this patient's chart
	public boolean lockedInUse = false;
	public boolean removeAfterSubmit = false;
	public boolean delayedDropOff = false;
	public boolean dropOffNow = false;
	// indicates this is the patient was marked as new
	public boolean markedAsNew = false;
	public boolean capturedFacesheet = false;
	// caches the most recent procedure date of all charges in the case/visits and charge summary fields
	public Date lastServiceDateComputed = null;
	// the charging physician of lastServiceDateComputed
	public String lastServiceDateComputedChargingPhysician = null;

	/**
	 * Minus one marks a patient that has no server record yet; isNotSync treats any negative or
	 * null id that way, and isSame only compares ids once this id is zero or more.
	 */
	public Long patientId = new Long(-1);

	public boolean deleted = false;

	/**
	 * Starts as "U" so getGender returns a value before any load or merge sets one.
	 */
	public String gender="U";

	/**
	 * Set by computeChargingPhysianForLastServiceDate to the latest charge dated up to the moment
	 * of that call; stays null until that method runs on a fully loaded patient.
	 */
	public Charge recentCharge = null;

	/**
	 * mipsInfo and mipsStatus hold the same measures in two forms: setMipsStatus parses the JSON
	 * text into this list, and renderMipsInfoToString serialises the list back into mipsStatus.
	 */
	public List<MipsMeasure> mipsInfo = null;

	public String mipsStatus = null;

	/**
	 * May be null; getChargeCount replaces null with zero, and doChargeScan recounts it from the
	 * cases.
	 */
	public Long chargeCount;

	// recounts the charges of all cases
	public void doChargeScan()	{
		// Before the patient is fully loaded the cases may be incomplete, so the cached
		// containsCharges and chargeCount are left as they are instead of being recounted from a
		// partial list.
		if(!fullyLoaded)
			return;

		// Both values are reset before the loop so they reflect only the cases that report charges
		// now; e.g. cases holding 2 and 0 charges give chargeCount 2 and containsCharges true,
		// while no cases give 0 and false.
		containsCharges=false;
		this.chargeCount=0L;

		if (this.cases != null && !this.cases.isEmpty() ) {
			for (int i = 0; i < this.cases.size(); i++) {
				Case c = (Case) this.cases.elementAt(i);
				if (c.hasCharges()) {
					containsCharges = true;
					this.chargeCount+=c.getChargeCount();
				}
			}
		}


	}



	public String getHospitalLocation() {
		return hospitalLocation;
	}


	public void setHospitalLocation(String hospitalLocation) {
		this.hospitalLocation = hospitalLocation;
	}


	public String getHospitalPos() {
		return hospitalPos;
	}


	public void setHospitalPos(String hospitalPos) {
		this.hospitalPos = hospitalPos;
	}


	public String getHospitalPosDesc() {
		return hospitalPosDesc;
	}


	public void setHospitalPosDesc(String hospitalPosDesc) {
		this.hospitalPosDesc = hospitalPosDesc;
	}


	public String getAccount() {
		return account;
	}

	public Address getAddress() {
		return address;
	}

	public Date getAdmitDate() {
		return admitDate;
	}

	/**
	 * Returns the age as text from DateUtil.getAge applied to a Calendar set to the date of birth,
	 * or "0" when dob is null, so callers get a string in both cases.
	 */
	public String getAge() {
		String age = "0";
		Date dob = getDob();
		if (dob != null) {
			// calculate age
			Calendar cal = Calendar.getInstance();
			cal.setTime(dob);
			age = new Integer(DateUtil.getAge(cal)).toString();
		}
		return age;
	}

	public MDTVector getAttachments() {
		return attachments;
	}

	public MDTVector getCases() {
		return cases;
	}

	public Long getChargeCount() {
		// Replaces a null count with zero in the field itself, so callers can unbox the result
		// without a null check.
		if(this.chargeCount==null)
			this.chargeCount=0L;
		return chargeCount;
	}

	/**
	 * Returns the most recent charge up to the given date that carries one of the given ICD codes
	 */
	public Charge getChargeRecentChargeWithIcdCodes(List<String> icdCodes, Date maxDate) {
		// Scans the charge summary first and then every charge nested in cases and visits, keeping
		// a charge only when one of its ICD numbers is in icdCodes and its procedure date is on or
		// before maxDate. A later charge replaces the candidate only with a strictly later date,
		// so a summary charge and a visit charge on the same matching day resolve to the summary
		// charge, while a visit charge one day later replaces it. Returns null when nothing
		// qualifies.
		Charge foundCharge = null;
		ArrayList currentCharges = this.getChargeSummary();
		for (int i = 0; i < currentCharges.size(); i++) {
			Charge currentCharge = (Charge) currentCharges.get(i);
			ArrayList icd9s = currentCharge.getIcd9sVector();
			boolean hasCode = false;
			for (int j = 0; j < icd9s.size(); j++) {
				ICD9 icd = (ICD9) icd9s.get(j);
				// Numbers that ChargeGroupUtil.emptyIcd reports as empty are skipped before the
				// list lookup, and the loop stops at the first matching code because one match
				// qualifies the charge.
				if (!ChargeGroupUtil.emptyIcd(icd.getNumber()) && icdCodes.contains(icd.getNumber())) {
					hasCode = true;
					break;
				}
			}
			if (hasCode && DateUtil.isDateBeforeOrEqualToOtherDate(currentCharge.getProcedureDate(), maxDate)
				&& (foundCharge == null || DateUtil.isDateBeforeOtherDate(foundCharge.getProcedureDate(), currentCharge.getProcedureDate()))) {
				foundCharge = currentCharge;
			}
		}
		for (int i = 0; i < cases.size(); i++) {
			Case kase = (Case) cases.get(i);
			for (int j = 0; j < kase.getVisits().size(); j++) {
				Visit visit = (Visit) kase.getVisits().get(j);
				for (int k = 0; k < visit.getCharges().size(); k++) {
					Charge currentCharge = (Charge) visit.getCharges().get(k);
					ArrayList icd9s = currentCharge.getIcd9sVector();
					boolean hasCode = false;
					for (int m = 0; m < icd9s.size(); m++) {
						ICD9 icd = (ICD9) icd9s.get(m);
						if (!ChargeGroupUtil.emptyIcd(icd.getNumber()) && icdCodes.contains(icd.getNumber())) {
							hasCode = true;
							break;
						}
					}
					if (hasCode && DateUtil.isDateBeforeOrEqualToOtherDate(currentCharge.getProcedureDate(), maxDate)
						&& (foundCharge == null || DateUtil.isDateBeforeOtherDate(foundCharge.getProcedureDate(), currentCharge.getProcedureDate()))) {
						foundCharge = currentCharge;
					}
				}
			}
		}
		return foundCharge;
	}

	public MDTVector getChargeSummary() {
		return this.chargeSummary;
	}

	/**
	 * Collects every case charge on the same day as date, then summary charges on that day. When
	 * the setting isAddMyPrevIcdOnly is on and ignoreOwner is false, summary charges must also
	 * have the settings owner physician as charging physician; that owner test is not applied to
	 * the case charges.
	 */
	public MDTVector getChargesWithProcedureDate(Date date, boolean ignoreOwner) {
		MDTVector result = new MDTVector();
		for (int i = 0; i < getCases().size(); i++) {
			Case currentCase = (Case) getCases().get(i);
			for (int k = 0; k < currentCase.getVisits().size(); k++) {
				Visit currentVisit = (Visit) currentCase.getVisits().get(k);
				for (int j = 0; j < currentVisit.getCharges().size(); j++) {
					Charge currentCharge = (Charge) currentVisit.getCharges().get(j);
					if (DateUtil.isDateSameOtherDate(currentCharge.getProcedureDate(), date)) {
						result.add(currentCharge);
					}
				}
			}
		}
		for (int i = 0; i < getChargeSummary().size(); i++) {
			Charge currentCharge = (Charge) getChargeSummary().get(i);
			// does the charge belong to the owning physician?
			if(AppSingleton.getInstance().getSettingsManager().isAddMyPrevIcdOnly() && !ignoreOwner) {
				if((currentCharge.getChargingPhysician().equals(AppSingleton.getInstance().getSettingsManager().getOwnerPhysician()))&&(DateUtil.isDateSameOtherDate(currentCharge.getProcedureDate(), date))) {
					result.add(currentCharge);
				}
			}
			else if (DateUtil.isDateSameOtherDate(currentCharge.getProcedureDate(), date)) {
				result.add(currentCharge);
			}
		}
		return result;
	}

	public String getColorFlag() {
		return colorFlag;
	}

	public String getConsultingProviders() {
		return consultingProviders;
	}

	/**
	 * Splits the semicolon-separated consultingProviders text and drops empty pieces; e.g. "A;;B;"
	 * yields [A, B], and null or empty text yields an empty list.
	 */
	public MDTVector getConsultingProvidersValues() {
		MDTVector result = new MDTVector();
		if (StringUtils.isEmpty(this.consultingProviders)) {
			return result;
		}
		String[] steps = this.consultingProviders.split(";");
		for (String step : steps) {
			if (!StringUtils.isEmpty(step)) {
				result.add(step);
			}
		}
		return result;
	}

	public Date getDateOfDeath() {
		return dateOfDeath;
	}



	public Date getDialysisInitialDate() {
		return dialysisInitialDate;
	}


	public String getDialysisLocation() {
		return dialysisLocation;
	}

	public String getDialysisPos() {
		return dialysisPos;
	}

	public String getDialysisPosDesc() {
		return dialysisPosDesc;
	}

	public Date getDialysisStartDate() {
		return dialysisStartDate;
	}

	public String getDialysisStartReason() {
		return dialysisStartReason;
	}

	public Long getDialysisVisitCount() {
		return dialysisVisitCount;
	}

	public Date getDob() {
		return dob;
	}

	public String getEmail() {
		return email;
	}

	public String getEmergencyContact() {
		return emergencyContact;
	}

	public String getEmergencyPhone() {
		return emergencyPhone;
	}

	public String getEmergencyRelationship() {
		return emergencyRelationship;
	}

	public String getEmployer() {
		return employer;
	}

	public Address getEmployerAddress() {
		return employerAddress;
	}

	public String getFirstName() {
		return firstName;
	}

	/**
	 * Concatenates the raw fields, so a null name appears as the text "null"; getName instead
	 * passes each part through TextUtil.NullBlank.
	 */
	public String getFullName() {
		return getLastName() + ", " + getFirstName();
	}

	public String getGender() {
		return gender;
	}

	public String getGuestLocation() {
		return guestLocation;
	}

	public String getGuestPos() {
		return guestPos;
	}

	public String getGuestPosDesc() {
		return guestPosDesc;
	}

	public MDTVector getKeepChargeSummaryKeys() {
		return this.keepChargeSummaryKeys;
	}

	public Date getLastCopdAsked() {
		return lastCopdAsked;
	}

	public String getLastName() {
		return lastName;
	}

	public Date getLastSeenDate() {
		return lastSeenDate;
	}

	public Date getLastServiceDate() {
		return lastServiceDate;
	}
	
	public Date getLastServiceDateComputed() {
		// Falls back to the stored lastServiceDate until computeChargingPhysianForLastServiceDate
		// has cached a value.
		if (this.lastServiceDateComputed == null) {
			return this.getLastServiceDate();
		} else {
			return this.lastServiceDateComputed;			
		}	
	}

	public String getLastServiceDateComputedChargingPhysician() {
		if (this.lastServiceDateComputedChargingPhysician == null) {
			return null;
		} else {
			return this.lastServiceDateComputedChargingPhysician;			
		}	
	}
	
	public Date getLocationTransferDate() {
		return locationTransferDate;
	}

	public String getLocationTransferReason() {
		return locationTransferReason;
	}

	public String getMaritalStatus() {
		return maritalStatus;
	}

	public String getMiddleName() {
		return middleName;
	}

	/* return status of a patient: complete if all measures are complete, partial if only some are */
	public Constants.MipStatusType getMipsCurrentStatusForDisplay() {
		// Starts from all=true and any=false, so a null or empty mipsInfo reports eMipsComplete. A
		// measure counts as done when its completed flag is set or hasChargeWithMeasure finds a
		// charge carrying its measure code; e.g. three measures with one done give all=false,
		// any=true and so eMipsPartial, and none done gives eMipsIncomplete.
		boolean all = true, any = false;
		if (mipsInfo != null) {
			for (MipsMeasure measure : mipsInfo) {
				boolean isComplete = measure.isCompleted();
				isComplete = isComplete == true ? true : hasChargeWithMeasure(measure.getMeasure());
				all = all == true && isComplete == true ? true : false;
				any = any == true ? true : isComplete == true ? true : false;
			}
		}
		return all == true ? Constants.MipStatusType.eMipsComplete : any == true ? Constants.MipStatusType.eMipsPartial : Constants.MipStatusType.eMipsIncomplete;
	}

	public List<MipsMeasure> getMipsInfo() {
		return mipsInfo;
	}

	public String getMipsStatus() {
		return mipsStatus;
	}

	/**
	 * Returns whatever case sits at index 0 of cases; no dates are compared here, so the result
	 * depends on the order in which cases were stored. Returns null for a null or empty list.
	 */
	public Case getMostRecentCase() {
		if ((getCases() != null) && (!getCases().isEmpty())) {
			return (Case) getCases().elementAt(0);
		} else {
			return null;
		}
	}

	/**
	 * Finds the charge with the latest procedure date on or before maxDate, scanning case charges
	 * first and then the summary. A candidate is replaced only by a strictly later date, so the
	 * first charge seen on a tied date stays. Summary charges are limited to the settings owner
	 * physician when isAddMyPrevIcdOnly is on and ignoreOwner is false, while case charges are not
	 * filtered by owner. Returns null when nothing qualifies.
	 */
	public Charge getMostRecentCharge(Date maxDate, boolean ignoreOwner) {
		Charge recentCharge = null;
		for (int i = 0; i < getCases().size(); i++) {
			Case currentCase = (Case) getCases().get(i);
			for (int k = 0; k < currentCase.getVisits().size(); k++) {
				Visit currentVisit = (Visit) currentCase.getVisits().get(k);
				for (int j = 0; j < currentVisit.getCharges().size(); j++) {
					Charge currentCharge = (Charge) currentVisit.getCharges().get(j);
					if (DateUtil.isDateBeforeOrEqualToOtherDate(currentCharge.getProcedureDate(), maxDate)) {
						if (recentCharge == null) {
							recentCharge = currentCharge;
						} else if (DateUtil.isDateAfterOtherDate(
							currentCharge.getProcedureDate(),
							recentCharge.getProcedureDate())) {
							recentCharge = currentCharge;
						}
					}
				}
			}
		}
		for (int i = 0; i < getChargeSummary().size(); i++) {
			Charge currentCharge = (Charge) getChargeSummary().get(i);
			// does the charge belong to the owning physician?

			if(AppSingleton.getInstance().getSettingsManager().isAddMyPrevIcdOnly() && !ignoreOwner) {
				if((currentCharge.getChargingPhysician().equals(AppSingleton.getInstance().getSettingsManager().getOwnerPhysician()))&&(DateUtil.isDateBeforeOrEqualToOtherDate(currentCharge.getProcedureDate(), maxDate))) {
					if (recentCharge == null) {
						recentCharge = currentCharge;
					} else if (DateUtil.isDateAfterOtherDate(
							currentCharge.getProcedureDate(),
							recentCharge.getProcedureDate())) {
						recentCharge = currentCharge;
					}
				}
			}
			else {
				if (DateUtil.isDateBeforeOrEqualToOtherDate(currentCharge.getProcedureDate(), maxDate)) {
					if (recentCharge == null) {
						recentCharge = currentCharge;
					} else if (DateUtil.isDateAfterOtherDate(
							currentCharge.getProcedureDate(),
							recentCharge.getProcedureDate())) {
						recentCharge = currentCharge;
					}
				}
			}
		}
		return recentCharge;
	}

	public MDTVector getMostRecentlyUsedCpt() {
		return mostRecentlyUsedCpt;
	}

	public MDTVector getMostRecentlyUsedIcd() {
		return mostRecentlyUsedIcd;
	}

	public MDTVector getMostRecentlyUsedMod() {
		return mostRecentlyUsedMod;
	}

	public String getMrn() {
		return mrn;
	}

	public String getName() {
		return TextUtil.NullBlank(this.lastName) + ", " + TextUtil.NullBlank(this.firstName);
	}

	/**
	* gets this patient's new Charges
	* @return a MDTVector list of new Charge objects
	*/
	public MDTVector getNewCharges() {
		// Flattens each charge under each visit of each case into a new list in case, visit,
		// charge order, without looking at charge status; the list holds the same Charge objects,
		// so changes made through it change the chart.
		MDTVector charges = new MDTVector();
		for (int i = 0; i < this.getCases().size(); i++) {
			Case t_case = (Case) this.getCases().elementAt(i);
			for (int j = 0; j < t_case.getVisits().size(); j++) {
				Visit t_visit = (Visit) t_case.getVisits().elementAt(j);
				for (int k = 0; k < t_visit.getCharges().size(); k++) {
					Charge charg = (Charge) t_visit.getCharges().elementAt(k);
					charges.addElement(charg);
				}
			}
		}
		return charges;
	}

	/**
	 * Matches uniqueId ignoring case and returns the first match; mergeNotes uses this to choose
	 * between merging and appending. Returns null when patientNotes is null or no note matches.
	 */
	public Note getNoteKey(String id) {
		if( this.patientNotes != null ) {
			for( Note note : this.patientNotes ) {
				if( note.getUniqueId().equalsIgnoreCase(id) )
					return note;
			}
		}
		return( (Note)null );
	}

	public String getNotes() {
		return notes;
	}

	public String getOwnerPhysician() {
		return ownerPhysician;
	}

	public Long getPatientId() {
		return patientId;
	}
	
	public List<Note> getPatientNotes() {
		return this.patientNotes;
	}

	public String getPcp() {
		return pcp;
	}

	public String getPhone() {
		return phone;
	}

	public String getPhone2() {
		return phone2;
	}

	public String getPhone3() {
		return phone3;
	}

	public String getPos() {
		return pos;
	}

	public String getPosDesc() {
		return posDesc;
	}

	public String getPrefix() {
		return prefix;
	}

	public Long getPreviousPatientId() {
		return previousPatientId;
	}

	public Charge getRecentCharge() {
		return recentCharge;
	}

	public String getReferring() {
		return referring;
	}

	public String getServiceGroups() {
		return serviceGroups;
	}

	public String getServiceLocation() {
		return serviceLocation;
	}

	public String getServiceRoom() {
		return serviceRoom;
	}

	public String getSsn() {
		return ssn;
	}

	public int getSubmittableChargesCount() {
		// Counts case charges whose status is blank or equals SUBMIT ignoring case; summary
		// charges are not counted. Example: statuses null, "submit" and "SENT" give 2.
		int count = 0;
		for (int i = 0; i < cases.size(); i++) {
			Case kase = (Case) cases.get(i);
			for (int j = 0; j < kase.getVisits().size(); j++) {
				Visit visit = (Visit) kase.getVisits().get(j);
				for (int k = 0; k < visit.getCharges().size(); k++) {
					Charge charge = (Charge) visit.getCharges().get(k);
					if (StringUtils.isBlank(charge.getChargeStatus())
						|| "SUBMIT".equalsIgnoreCase(charge.getChargeStatus())) {
						// found a submittable charge
						count++;
					}
				}
			}
		}
		return count;
	}

	public String getSuffix() {
		return suffix;
	}

	@Override
	public UdfInfo getUdfInfoForKey(Long key) {
		// Linear search returning the first UdfInfo whose key equals the given key, or null for a
		// null or empty list; setColorUdfWithCharge, setPatientUdfColorForChargeModifications and
		// clearUdfWithLabel create or edit values based on this result.
		if( (udfs != null) && (!udfs.isEmpty()) ) {
			for( int i=0; i<udfs.size(); i++ ) {
				UdfInfo info = (UdfInfo) udfs.get(i);
				if( info.getUdfKey().equals(key) ) {
					return info; // it was found
				}
			}
		}
		return null; // not found
	}

	public MDTVector getUdfs() {
		return udfs;
	}

	public Long getUndischargeVisitCount() {
		// Same lazy zeroing as getChargeCount, which means merge and copyObject, reading through
		// this getter, pass a non-null count on.
		if (this.undischargeVisitCount == null) {
			this.undischargeVisitCount = 0L;
		}
		return undischargeVisitCount;
	}

	public MDTVector getUnsubmittedCharges() {
		// Builds the same flattened case, visit, charge list as getNewCharges, again without
		// checking charge status.
		MDTVector tCharges = new MDTVector();
		for (int i = 0; i < this.getCases().size(); i++) {
			Case t_case = (Case) this.getCases().get(i);
			for (int j = 0; j < t_case.getVisits().size(); j++) {
				Visit t_visit = (Visit) t_case.getVisits().get(j);
				for (int k = 0; k < t_visit.getCharges().size(); k++) {
					Charge charg = (Charge) t_visit.getCharges().get(k);
					tCharges.add(charg);
				}
			}
		}
		return tCharges;
	}

	public Visit getVisit(Long visitId) {
		// Searches the visits of each case in order and returns the first visit whose id equals
		// visitId, or null when none matches.
		for (int i = 0; i < this.getCases().size(); i++) {
			Case t_case = (Case) this.getCases().get(i);
			for (int j = 0; j < t_case.getVisits().size(); j++) {
				Visit t_visit = (Visit) t_case.getVisits().get(j);
				if (t_visit.getVisitId().equals(visitId)) {
					return t_visit;	
				}
			}
		}		
		return null;
	}

	public String getXcover() {
		return xcover;
	}

	public boolean hasCases() {
		return (cases != null) && (!cases.isEmpty());
	}

	/**
	 * Returns whether the patient has a charge with the specified CPT code on the given date
	 *
	 * @param date a date to compare
	 * @param cpt CPT code to check
	 * @return boolean if there's such a charge
	 */
	public boolean hasChargeWithDate(final Date date, final String cpt) {
		// Looks only at charges nested in cases; hasHistoricalChargeWithDate runs the same test
		// against the summary. The CPT must match exactly, letter case included, while the date
		// only has to fall on the same day as judged by DateUtil.isDateSameOtherDate.
		for (int i = 0; i < this.cases.size(); i++) {
			Case kase = (Case) this.cases.get(i);
			for (int j = 0; j < kase.getVisits().size(); j++) {
				Visit visit = (Visit) kase.getVisits().get(j);
				for (int k = 0; k < visit.getCharges().size(); k++) {
					Charge charge = (Charge) visit.getCharges().get(k);
					if (DateUtil.isDateSameOtherDate(charge.getProcedureDate(), date) && charge.getCpt().equals(cpt)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Returns whether the patient has a charge with the specified MIPS Quality measure code
	 * both on local and remote charges
	 *
	 * @param mipsMeasure mips quality measure code to check
	 * @return boolean if there's such a charge
	 */
	public boolean hasChargeWithMeasure(final String mipsMeasure) {
		// Empty measures are skipped and codes are compared ignoring case; nested charges are
		// tried before the summary and the first hit returns.
		for (int i = 0; i < this.cases.size(); i++) {
			Case kase = (Case) this.cases.get(i);
			for (int j = 0; j < kase.getVisits().size(); j++) {
				Visit visit = (Visit) kase.getVisits().get(j);
				for (int k = 0; k < visit.getCharges().size(); k++) {
					Charge charge = (Charge) visit.getCharges().get(k);
					if (!StringUtil.isEmpty(charge.getMeasure()) && charge.getMeasure().equalsIgnoreCase(mipsMeasure) ) {
						return true;
					}
				}
			}
		}
		for (int j = 0; j < chargeSummary.size(); j++) {
			Charge currentCharge = (Charge) chargeSummary.get(j);
			if (!StringUtil.isEmpty(currentCharge.getMeasure()) && currentCharge.getMeasure().equalsIgnoreCase(mipsMeasure)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasCharges() {
		return this.containsCharges;
	}

	/**
	 * Returns whether the patient has any charges between the given dates
	 *
	 * @param startDate start date
	 * @param endDate end date
	 * @return boolean if there's such a charge
	 */
	public boolean hasChargesWithinDateRange(final Date startDate, final Date endDate) {
		// A null code means any charge inside the range counts.
		return this.hasChargesWithinDateRange(startDate, endDate, null);
	}

	/**
	 * return true if the patient has any followup 99xxx charges
	 **/
	public boolean hasFollowupCharge() {
		// Checks the summary first, then the case charges from getNewCharges, returning on the
		// first CPT that begins with "99".
		MDTVector currentCharges = this.getChargeSummary();
		MDTVector newCharges = this.getNewCharges();
		if( currentCharges != null ) {
			for( int i=0; i<currentCharges.size(); i++ ) {
				Charge chg = (Charge) currentCharges.elementAt(i);
				if( chg.getCpt().startsWith("99") ) {
					return true;
				}
			}
		}
		if( newCharges != null ) {
			for( int i=0; i<newCharges.size(); i++ ) {
				Charge chg = (Charge) newCharges.elementAt(i);
				if( chg.getCpt().startsWith("99") ) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasHistoricalChargeWithDate(final Date date, final String cpt) {
		for (int i = 0; i < this.chargeSummary.size(); i++) {
			Charge charge = (Charge) this.chargeSummary.get(i);
			if (DateUtil.isDateSameOtherDate(charge.getProcedureDate(), date) && charge.getCpt().equals(cpt)) {
				return true;
			}
		}
		return false;
	}

	public boolean hasHistoricalChargesWithinDateRange(final Date startDate, final Date endDate) {
		return this.hasHistoricalChargesWithinDateRange(startDate, endDate, null);
	}

	public boolean hasLocalCacheCharges() {
		// True as soon as one case reports local cache charges; the test for each case is left to
		// Case.
		if( (cases != null) && (!cases.isEmpty()) ) {
			for( int i=0; i<cases.size(); i++ ) {
				Case kase = (Case) cases.elementAt(i);
				if( kase.hasLocalCacheCharges() ) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasPcp() {
		// A PCP recorded as "Not Assigned" in any letter case is treated the same as an empty
		// value.
		if ( StringUtil.isEmpty(this.getPcp()) || ("Not Assigned".equalsIgnoreCase(this.getPcp()))) {
			return false;
		}
		return true;
	}

	public boolean hasPendingAttachments() {
		// True when any attachment has not finished uploading; a null list counts as nothing
		// pending.
		if (this.attachments != null) {
			for (int i = 0; i < this.attachments.size(); i++){
				Attachment currentAttachment = (Attachment) this.attachments.get(i);
				if (!currentAttachment.isUploadComplete()){
					return true;
				}
			}
		}
		return false;
	}

	public boolean hasSubmittableCharges() {
		// Leaves the submittable test to each case, whereas getSubmittableChargesCount applies its
		// own status rule to each charge.
		for(int i=0; i<cases.size(); i++) {
			Case kase = (Case) cases.get(i);
			if (kase.hasSubmittableCharges()) {
				return true;
			}
		}
		return false;
	}

	public boolean isBuiltRecentUsedCodes() {
		return recentUsedCodesBuilt;
	}

	public boolean isCapturedFacesheet() {
		return this.capturedFacesheet;
	}

	public boolean isContainsCharges() {
		return containsCharges;
	}

	public boolean isDeceased() {
		return deceased;
	}

	public boolean isDelayedDropOff() {
		return delayedDropOff;
	}

	public boolean isDeleted() {
		return this.deleted;
	}

	public boolean isDialysisLocationValid() {
		// Each location check in this class first requires the dialysis features setting, so with
		// it off they all return false. A location is valid when it is non-empty and not "Not
		// assigned" in any letter case, which is the text the clear and copy methods write.
		if (AppSingleton.getInstance().getSettingsManager().isEnableDialysisFeatures() && (!StringUtils.isEmpty(this.getDialysisLocation())) &&
				(!"Not assigned".equalsIgnoreCase(this.getDialysisLocation())) )
			return true;
		return false;
	}

	public boolean isDirty(boolean checkChildren, boolean strict) {

		// Without checkChildren only this record's update-remote flag counts. With it, that flag
		// is still checked first, then each case is asked with checkChildren true and strict
		// passed through unchanged, and the first dirty case ends the search.
		if( !checkChildren ) // top-level record, check first record
			return( isUpdateRemote() );

		if( isUpdateRemote() )	// short-circuit more expensive operation
			return( true );

		if( (cases != null) && (!cases.isEmpty()) ) { // spawn to children if needed
			for( int i=0; i<cases.size(); i++ ) {
				Case kase = (Case) cases.elementAt(i);
				if( kase.isDirty(true, strict) ) {
					return( true ); // short-circuit testing
				}
			}
		}

		return( false ); // everything checked, it is clean...
	}

	public boolean isDropOffNow() {
		return dropOffNow;
	}

	public boolean isEmployed() {
		return employed;
	}

	public boolean isExactMatch(String fname, String lname, Date DOB) {
		// Requires first name, last name and date of birth to match through StringUtil.isSame and
		// DateUtil.isDateSameOtherDate; unlike isSame it ignores patient id, middle name and SSN.
		if(StringUtil.isSame(fname, this.firstName)
			&& StringUtil.isSame(lname, this.lastName) && DateUtil.isDateSameOtherDate(DOB, this.dob))
			return true;
		return false;
	}
	/**
	 *
	 * @param lnameFilter  Filter last name, also matched against account, mrn and dob
	 * @param fnameFilter  Filter first  name
	 * @return boolean     True if this matches the filter name else false.
	 */
	public boolean isFilterNameMatch(String lnameFilter, String fnameFilter)	{
    	// An empty filter matches any value; both filters are lower-cased and matched as prefixes.
    	// The last-name filter alone is also tried as a prefix of account, MRN and date of birth.
    	// Both filters and the first and last name must be non-null, since toLowerCase and equals
    	// are called on them directly.
    	if( (getLastName().toLowerCase().startsWith(lnameFilter.toLowerCase())||(lnameFilter.equals("")))
           &&( getFirstName().toLowerCase().startsWith(fnameFilter.toLowerCase()) || (fnameFilter.equals(""))) ) {
               return true;
           }

    	//search by account and mrn too
    	if( getAccount() != null && getAccount().toLowerCase().startsWith(lnameFilter.toLowerCase()) ) {
    		return true;
    	}

    	if( getMrn() != null && getMrn().toLowerCase().startsWith(lnameFilter.toLowerCase()) ) {
    		return true;
    	}

    	//search by dob TOO!
    	if (getDob() != null) {
    		// Dashes become slashes so "3-5" and "3/5" search alike, and the birth date is
    		// rendered six ways with one or two digit month and day and four or two digit year.
    		// Example: a birth date in month 3 on day 5 renders as 03/05/yyyy, 3/05/yyyy,
    		// 03/5/yyyy, 3/5/yyyy, 3/5/yy and 03/5/yy, so the filter "3-5" matches through the
    		// 3/5/yyyy form.
    		String tempLnmaeFilter = lnameFilter.replaceAll("-", "/");
    		String dobShort=new SimpleDateFormat("MM/dd/yyyy").format(getDob());
    		String dobShort2=new SimpleDateFormat("M/dd/yyyy").format(getDob());
    		String dobShort3=new SimpleDateFormat("MM/d/yyyy").format(getDob());
    		String dobShort4=new SimpleDateFormat("M/d/yyyy").format(getDob());
    		// find matches on 1 or 2 digit month/day, two-digit year
    		String dobShort5=new SimpleDateFormat("M/d/yy").format(getDob());
    		String dobShort6=new SimpleDateFormat("MM/d/yy").format(getDob());

    		if(
    				(dobShort!=null && dobShort.startsWith(tempLnmaeFilter))||
    				(dobShort2!=null && dobShort2.startsWith(tempLnmaeFilter))||
    				(dobShort3!=null && dobShort3.startsWith(tempLnmaeFilter))||
    				(dobShort4!=null && dobShort4.startsWith(tempLnmaeFilter))||
    				(dobShort5!=null && dobShort5.startsWith(tempLnmaeFilter))||
    				(dobShort6!=null && dobShort6.startsWith(tempLnmaeFilter))

    		){
    			return true;
    		}
    	}

		return( false );
	}

	public boolean isFullTimeStudent() {
		return fullTimeStudent;
	}

	public boolean isFullyLoaded() {
		return this.fullyLoaded;
	}

	public boolean isGuestLocationAdmitted() {
		// Guest POS 21, 22 or 23 counts as admitted; isPrimaryLocationAdmitted applies the same
		// three values to the primary POS, and isLocationHospital accepts either one.
		if (AppSingleton.getInstance().getSettingsManager().isEnableDialysisFeatures() && (!StringUtils.isEmpty(this.getGuestPos())) &&
				( ("21".equalsIgnoreCase(this.getGuestPos()) ) ||
						("22".equalsIgnoreCase(this.getGuestPos())) ||
						("23".equalsIgnoreCase(this.getGuestPos()))) )
			return true;
		return false;
	}

	public boolean isGuestLocationDialysis() {
		// Guest POS 65 is the one value treated as a dialysis guest location, matching the test
		// isLocationDialysis applies to the primary POS.
		if (AppSingleton.getInstance().getSettingsManager().isEnableDialysisFeatures() && (!StringUtils.isEmpty(this.getGuestPos())) &&
				( "65".equalsIgnoreCase(this.getGuestPos()) ) )
			return true;
		return false;
	}

	public boolean isGuestLocationValid() {
		if (AppSingleton.getInstance().getSettingsManager().isEnableDialysisFeatures() && (!StringUtils.isEmpty(this.getGuestLocation())) &&
				(!"Not assigned".equalsIgnoreCase(this.getGuestLocation())) )
			return true;
		return false;
	}

	public boolean isGuestLocationVisible() {
		// guest location is visible when the primary location is dialysis
		if (AppSingleton.getInstance().getSettingsManager().isEnableDialysisFeatures() && "65".equalsIgnoreCase(this.getPos()))
			return true;
		return false;
	}

	public boolean isHighlightPatient() {
		return highlightPatient;
	}

	public boolean isHospitalLocationValid() {
		if (AppSingleton.getInstance().getSettingsManager().isEnableDialysisFeatures() && (!StringUtils.isEmpty(this.getHospitalLocation())) &&
				(!"Not assigned".equalsIgnoreCase(this.getHospitalLocation())) )
			return true;
		return false;
	}

	public boolean isLocationDialysis() {
		if (AppSingleton.getInstance().getSettingsManager().isEnableDialysisFeatures() && (!StringUtils.isEmpty(this.getPos())) &&
				( "65".equalsIgnoreCase(this.getPos()) ) )
			return true;
		return false;
	}

	public boolean isLocationHospital() {
		if(isPrimaryLocationAdmitted())
			return true;
		if(isGuestLocationAdmitted() )
			return true;
		return false;
	}

	public boolean isLockedInUse() {
		return lockedInUse;
	}

	public boolean isMarkedAsNew() {
		return markedAsNew;
	}

	/**
	 * whether this object exists in the server or not
	 * @return boolean of if the patient exists on the server
	 */
	public boolean isNotSync() {
		// The default id of minus one makes a new patient report as not synced; any id from zero
		// up counts as existing on the server.
		if ((this.patientId==null)||(this.patientId<0)) {
			return true;
		}
		return false;
	}

	public boolean isPartTimeStudent() {
		return partTimeStudent;
	}

	public boolean isPrimaryLocationAdmitted() {
		if (AppSingleton.getInstance().getSettingsManager().isEnableDialysisFeatures() && (!StringUtils.isEmpty(this.getPos())) &&
				( ("21".equalsIgnoreCase(this.getPos()) ) ||
						("22".equalsIgnoreCase(this.getPos())) ||
						("23".equalsIgnoreCase(this.getPos()))) )
			return true;

		return false;
	}

	public boolean isRemoveAfterSubmit() {
		return removeAfterSubmit;
	}

	public boolean isSame(Patient pat) {
		// patient id trumps all
		if(!this.isNotSync() && this.getPatientId().longValue() == pat.getPatientId().longValue()){
			return true;
		}

		boolean isFacilityPatient;
		boolean isMobilePatient;


		// isFacilityPatient is true when pat has no middle name and isMobilePatient when this
		// patient has none; the checks below use nothing else about them.
		isFacilityPatient = StringUtil.isEmpty(pat.getMiddleName());
		isMobilePatient = StringUtil.isEmpty(this.getMiddleName());

		// safety check, must match first and last name and dob
		if (StringUtil.isSame(this.getLastName(), pat.getLastName()) &&
				StringUtil.isSame(this.getFirstName(), pat.getFirstName()) &&
				DateUtil.isDateSameOtherDate(this.getDob(), pat.getDob())) {

			// first check for blank middle name
			if( isFacilityPatient && isMobilePatient ) // both blank
				return( true );
			// Once names and birth date agree, the only way to fall through is for both middle
			// names to be present and differ; e.g. "Ann" against a blank matches here, while "Ann"
			// against "Lee" moves on to the SSN test.
			if( !isFacilityPatient && isMobilePatient ) // xfer facility->mobile
				return( true );
			if( isFacilityPatient && !isMobilePatient ) // xfer mobile->facility
				return( true );
			// both middle names must match for equality
			if (!isFacilityPatient && !isMobilePatient && StringUtil.isSame(pat.getMiddleName(), this.getMiddleName()))
				return( true );

		}

		// last and first names not required if the SSN matches
		if (!StringUtil.isEmpty(this.getSsn()) && !StringUtil.isEmpty(pat.getSsn())) {
			// The SSN test runs only when both SSNs are non-empty, so two patients with blank SSNs
			// do not match on this step.
			if( StringUtil.isSame(pat.getSsn(), this.getSsn()) )
				return( true );
		}

		// not same
		return false;
	}

	public boolean isSearchResult() {
		return searchResult;
	}

	public boolean isServerHasCharges() {
		return serverHasCharges;
	}

	public boolean isStagePatient() {
		return stagePatient;
	}

	public boolean isUpdateFromRemote() {
		return this.updateFromRemote;
	}

	public void cleanUpGuestLocation() {
		// The guest location is shown only when dialysis features are on and the primary POS is
		// 65; otherwise it is reset through clearGuestLocation, which also flags the record as
		// changed.
		if (!isGuestLocationVisible()) {
			clearGuestLocation();
		}
	}

	public void clearGuestLocation() {
		// Resets to the same "Not assigned", "99", "Other Place of Service" values used throughout
		// this class, then flags the record with setCacheChanged and setUpdateRemote.
		this.setGuestLocation("Not assigned");
		this.setGuestPos("99");
		this.setGuestPosDesc("Other Place of Service");
		setCacheChanged(true);
		setUpdateRemote(true);
	}

	public void clearPrimaryLocation() {
		// Same reset as clearGuestLocation, applied to the primary location fields.
		this.setServiceLocation("Not assigned");
		this.setPos("99");
		this.setPosDesc("Other Place of Service");
		setCacheChanged(true);
		setUpdateRemote(true);
	}

	/* clears the text of the patient udf with the given label */
	public void clearUdfWithLabel(String label) {
		AppSingleton.getInstance().getUdfManager();
		// Walks the patient UDF definitions from UdfManager, takes the first whose label matches
		// ignoring case, and blanks this patient's value for that key. The method returns after
		// that first label match whether or not a value exists, so later definitions with the same
		// label are not visited, and the record is flagged as changed only when a value was
		// cleared.
		if (UdfManager.getPatientUdfs() != null && UdfManager.getPatientUdfs().size() > 0) {
			for (Integer i = 0; i < UdfManager.getPatientUdfs().size(); i++) {
				Udf udf = (Udf) UdfManager.getPatientUdfs().get(i);
				if (StringUtil.equalToIgnoreCase(label, udf.getLabel())) {
					UdfInfo udfInfo = getUdfInfoForKey(udf.getKey());
					if (udfInfo != null) {
						udfInfo.setText("");
						setCacheChanged(true);
						setUpdateRemote(true);
					}
					return;
				}
			}
		}
	}

	/* determines the latest procedure date of all charges and its charging physician */
	public void computeChargingPhysianForLastServiceDate() {
		// Does nothing until the patient is fully loaded, leaving any earlier cached values in
		// place.
		if(!fullyLoaded)
			return;
		List<Charge> currentCharges = this.getChargeSummary();
		List<Charge> newCharges = this.getNewCharges();
		Date maxLastServiceDate = null;
		String maxChargingPhysician = null;

		// Each pass uses before-or-equal, so on a tied date the later charge in list order wins;
		// because new case charges are scanned after the summary, a new charge on the same day as
		// a summary charge supplies the physician.
		for( int i=0; i<currentCharges.size(); i++ ) {
			Charge chg = (Charge) currentCharges.get(i);
			if (maxLastServiceDate == null) {
				maxLastServiceDate = chg.getProcedureDate();
				maxChargingPhysician = chg.getChargingPhysician();
			} else {
			if ( (DateUtil.isDateBeforeOrEqualToOtherDate(maxLastServiceDate, chg.getProcedureDate())) ) {
				maxLastServiceDate = chg.getProcedureDate();
				maxChargingPhysician = chg.getChargingPhysician();
			}
		}
		}

		for( int i=0; i<newCharges.size(); i++ ) {
			Charge chg = (Charge) newCharges.get(i);
			if (maxLastServiceDate == null) {
				maxLastServiceDate = chg.getProcedureDate();
				maxChargingPhysician = chg.getChargingPhysician();
			} else {
			if ( (DateUtil.isDateBeforeOrEqualToOtherDate(maxLastServiceDate, chg.getProcedureDate())) ) {
				maxLastServiceDate = chg.getProcedureDate();
				maxChargingPhysician = chg.getChargingPhysician();
			}
		}
		}

		// The stored lastServiceDate is the baseline: the charge date replaces it only when on or
		// after it, and only then is a physician recorded. Example: a stored date on day 1 and a
		// latest charge on day 10 by physician A give day 10 and A; a stored date on day 20 keeps
		// day 20 with a null physician.
		this.lastServiceDateComputed = this.getLastServiceDate();
		this.lastServiceDateComputedChargingPhysician = null;

		//locate the lastServiceDateComputed
		if ( (maxLastServiceDate != null && lastServiceDateComputed == null) ||
			(maxLastServiceDate != null && DateUtil.isDateAfterOrEqualToOtherDate(maxLastServiceDate, lastServiceDateComputed))){
			lastServiceDateComputedChargingPhysician = maxChargingPhysician;
			this.lastServiceDateComputed = maxLastServiceDate;
		}
		//the most recent charge in the patient's chart
		recentCharge = this.getMostRecentCharge(new Date(), false);
	}

	/* moves the dialysis/hospital locations into the primary and guest locations */
	public void copyFromDialysisLocations() {

		// initialize
		this.setServiceLocation("Not assigned");
		// Primary and guest fields are reset before copying, so a location that is no longer valid
		// is not kept, and with neither location valid both end as "Not assigned" with POS 99.
		// Unlike the clear methods, nothing here flags the record as changed.
		this.setPos("99");
		this.setPosDesc("Other Place of Service");
		this.setGuestLocation("Not assigned");
		this.setGuestPos("99");
		this.setGuestPosDesc("Other Place of Service");
		// fill in dialysis/hospital
		if(this.isDialysisLocationValid() && this.isHospitalLocationValid()){
			// With both valid, dialysis goes to the primary slot and hospital to the guest slot;
			// with only one valid, that one becomes the primary location and the guest stays
			// unassigned.
			this.setServiceLocation(this.getDialysisLocation());
			this.setPos(this.getDialysisPos());
			this.setPosDesc(this.getDialysisPosDesc());
			this.setGuestLocation(this.getHospitalLocation());
			this.setGuestPos(this.getHospitalPos());
			this.setGuestPosDesc(this.getHospitalPosDesc());
		}
		else if(!this.isDialysisLocationValid() && this.isHospitalLocationValid()){
			this.setServiceLocation(this.getHospitalLocation());
			this.setPos(this.getHospitalPos());
			this.setPosDesc(this.getHospitalPosDesc());
		}

		else if(this.isDialysisLocationValid() && !this.isHospitalLocationValid()){
			this.setServiceLocation(this.getDialysisLocation());
			this.setPos(this.getDialysisPos());
			this.setPosDesc(this.getDialysisPosDesc());
		}
	}

	/* derives the dialysis/hospital locations from the primary and guest locations */
	public void copyToDialysisLocations() {
		// initialize
		this.setDialysisLocation("Not assigned");
		// Dialysis fields take the primary location when its POS is 65, else the guest location
		// when the guest POS is 65; hospital fields take the primary location when its POS is 21,
		// 22 or 23, else the guest under the same rule. Each test needs the dialysis features
		// setting, so with it off all six fields stay "Not assigned" with POS 99.
		this.setDialysisPos("99");
		this.setDialysisPosDesc("Other Place of Service");
		this.setHospitalLocation("Not assigned");
		this.setHospitalPos("99");
		this.setHospitalPosDesc("Other Place of Service");
		if(this.isLocationDialysis()){
			this.setDialysisLocation(this.getServiceLocation());
			this.setDialysisPos(this.getPos());
			this.setDialysisPosDesc(this.getPosDesc());
		}
		else if(this.isGuestLocationDialysis()){
			this.setDialysisLocation(this.getGuestLocation());
			this.setDialysisPos(this.getGuestPos());
			this.setDialysisPosDesc(this.getGuestPosDesc());
		}
		if(this.isPrimaryLocationAdmitted()){
			this.setHospitalLocation(this.getServiceLocation());
			this.setHospitalPos(this.getPos());
			this.setHospitalPosDesc(this.getPosDesc());
		}
		else if(this.isGuestLocationAdmitted()){
			this.setHospitalLocation(this.getGuestLocation());
			this.setHospitalPos(this.getGuestPos());
			this.setHospitalPosDesc(this.getGuestPosDesc());
		}
	}

	public void setNewPatientKeyToChildren(Long newKey) {

		// Setting inDatabase false and cacheChanged true makes the record look unsaved under its
		// new key. The key then passes to cases, summary charges and attachments through their own
		// setNewPatientKeyToChildren, and each UDF value has its save status reset and its object
		// key replaced.
		this.setCacheChanged(true);
		this.setInDatabase( false );
		this.setPatientId( newKey);

		if( (cases != null) && (!cases.isEmpty()) ) { // spawn to case records
			for( int i=0; i<cases.size(); i++ ) {
				Case kase = (Case) cases.elementAt(i);
				kase.setNewPatientKeyToChildren( newKey );
			}
		}

		if( (chargeSummary != null) && (!chargeSummary.isEmpty()) ) { // spawn to charge summary records
			for( int i=0; i<chargeSummary.size(); i++ ) {
				Charge charge = (Charge) chargeSummary.elementAt(i);
				charge.setNewPatientKeyToChildren( newKey );
			}
		}

		if( (attachments != null) && (!attachments.isEmpty()) ) { // spawn to patient attachment records
			for( int i=0; i<attachments.size(); i++ ) {
				Attachment attach = (Attachment) attachments.elementAt(i);
				attach.setNewPatientKeyToChildren( newKey );
			}
		}

		if( (udfs != null) && (!udfs.isEmpty()) ) { // spawn to patient udf records
			for( int i=0; i<udfs.size(); i++ ) {
				UdfInfo udf = (UdfInfo) udfs.get(i);
				udf.resetSaveStatus();
				udf.setObjectKey( newKey );
			}
		}

	}

	/**
	 * Demographic and location fields are overwritten from newParent only when newParent reports
	 * isServerUpdated, while cacheChanged is set and UDFs, attachments and notes are merged in
	 * every call. The charge summary is replaced by reference only when replaceChargeSummary is
	 * true, after which both objects share one list.
	 */
	public void merge(final Patient newParent, boolean replaceChargeSummary) {
		if (newParent.isServerUpdated()) {
			this.setPatientId(newParent.getPatientId());
			this.setFirstName(newParent.getFirstName());
			this.setLastName(newParent.getLastName());
			this.setAccount(newParent.getAccount());
			this.setMrn(newParent.getMrn());
			this.setSsn(newParent.getSsn());
			this.setDob(newParent.getDob());
			this.setAge(newParent.getAge());
			this.setPcp(newParent.getPcp());
			this.setGender(newParent.getGender());
			this.setPhone(newParent.getPhone());
			this.setXcover(newParent.getXcover());
			this.setOwnerPhysician(newParent.getOwnerPhysician());
			this.setConsultingProviders(newParent.getConsultingProviders());

			this.setMiddleName(newParent.getMiddleName());
			this.setSuffix(newParent.getSuffix());
			this.setPrefix(newParent.getPrefix());
			this.setPhone2(newParent.getPhone2());
			this.setPhone3(newParent.getPhone3());
			this.setEmail(newParent.getEmail());
			this.getAddress().setAddress1(newParent.getAddress().getAddress1());
			this.getAddress().setAddress2(newParent.getAddress().getAddress2());
			this.getAddress().setCity(newParent.getAddress().getCity());
			this.getAddress().setState(newParent.getAddress().getState());
			this.getAddress().setZip(newParent.getAddress().getZip());
			this.setEmergencyPhone(newParent.getEmergencyPhone());
			this.setEmergencyContact(newParent.getEmergencyContact());
			this.setEmergencyRelationship(newParent.getEmergencyRelationship());
			this.setEmployed(newParent.isEmployed());
			this.setFullTimeStudent(newParent.isFullTimeStudent());
			this.setPartTimeStudent(newParent.isPartTimeStudent());
			this.setDeceased(newParent.isDeceased());
			this.setDateOfDeath(newParent.getDateOfDeath());
			this.setMaritalStatus(newParent.getMaritalStatus());
			this.setEmployer(newParent.getEmployer());
			this.getEmployerAddress().setAddress1(newParent.getEmployerAddress().getAddress1());
			this.getEmployerAddress().setAddress2(newParent.getEmployerAddress().getAddress2());
			this.getEmployerAddress().setCity(newParent.getEmployerAddress().getCity());
			this.getEmployerAddress().setState(newParent.getEmployerAddress().getState());
			this.getEmployerAddress().setZip(newParent.getEmployerAddress().getZip());
			this.setNotes(newParent.getNotes());
			this.setLastServiceDate(newParent.getLastServiceDate());
			this.setLastSeenDate(newParent.getLastSeenDate());
			this.setReferring(newParent.getReferring());
			this.setServiceGroups(newParent.getServiceGroups());
			this.setColorFlag(newParent.getColorFlag());
			this.setDialysisVisitCount(newParent.getDialysisVisitCount());
			this.setGuestLocation(newParent.getGuestLocation());
			this.setGuestPos(newParent.getGuestPos());
			this.setGuestPosDesc(newParent.getGuestPosDesc());
			this.setLocationTransferReason(newParent.getLocationTransferReason());
			this.setDialysisStartReason(newParent.getDialysisStartReason());
			this.setDialysisStartDate(newParent.getDialysisStartDate());
			this.setDialysisInitialDate(newParent.getDialysisInitialDate());
			this.setAdmitDate(newParent.getAdmitDate());
			this.setLocationTransferDate(newParent.getLocationTransferDate());
			this.setDialysisLocation(newParent.getDialysisLocation());
			this.setDialysisPos(newParent.getDialysisPos());
			this.setDialysisPosDesc(newParent.getDialysisPosDesc());
			this.setHospitalLocation(newParent.getHospitalLocation());
			this.setHospitalPos(newParent.getHospitalPos());
			this.setHospitalPosDesc(newParent.getHospitalPosDesc());
			// lastCopdAsked only moves forward: it is taken from newParent when the local value is
			// null, even if the incoming one is also null, or when the incoming date is strictly
			// later. Example: local day 10 and incoming day 5 keeps day 10.
			if (this.getLastCopdAsked() == null || (this.getLastCopdAsked() != null && newParent.getLastCopdAsked() != null && DateUtil.isDateBeforeOtherDate(this.getLastCopdAsked(), newParent.getLastCopdAsked())))
				this.setLastCopdAsked(newParent.getLastCopdAsked());
			// Going through setMipsStatus also rebuilds mipsInfo from the incoming JSON, replacing
			// local list edits not yet written back by renderMipsInfoToString.
			this.setMipsStatus(newParent.getMipsStatus());		}
		if (replaceChargeSummary) {
		this.setChargeSummary(newParent.getChargeSummary());
		}
		this.setCacheChanged(true);
		mergeUdfs(newParent.udfs);
		// attachments
		if (newParent.attachments != null && !newParent.attachments.isEmpty()) {
			// An incoming attachment is added, as the same object rather than a copy, only when no
			// local attachment has the same server attachment key; local attachments are not
			// removed or changed here.
			for (int i = 0; i < newParent.attachments.size(); i++) {
				Attachment theirAttachment = (Attachment) newParent.attachments.elementAt(i);
				boolean found = false;
				if (this.attachments != null && !this.attachments.isEmpty()) {
					for (int j = 0; j < this.attachments.size(); j++) {
						Attachment attachment = (Attachment) this.attachments.elementAt(j);
						if (attachment.getServerAttachmentKey().longValue() == theirAttachment.getServerAttachmentKey().longValue()) {
							found = true;
							break;
						}
					}
				}
				if (!found) {
					this.attachments.addElement(theirAttachment);
				}
			}
		}

		mergeNotes(newParent.getPatientNotes());
		// The service location block runs after the UDF, attachment and note merges and is again
		// gated on isServerUpdated; the visit count is read through the lazy getter, so a null
		// arrives as 0.
		if (newParent.isServerUpdated()) {
			this.setServiceLocation(newParent.getServiceLocation());
			this.setServiceRoom(newParent.getServiceRoom());
			this.setPos(newParent.getPos());
			this.setPosDesc(newParent.getPosDesc());
			this.setUndischargeVisitCount(newParent.getUndischargeVisitCount());
		}
	}

	public void mergeNotes(List<Note> theirNotes) {
		// Incoming notes are matched by unique id ignoring case; a match is passed to the existing
		// note's merge and anything new is appended by reference. Local notes with no incoming
		// counterpart stay as they are.
		if( theirNotes != null && !theirNotes.isEmpty() )  {
			for( Note op : theirNotes ) {
				// see if we can merge it with existing note
				Note note = getNoteKey(op.getUniqueId());
				if( note != null )
					note.merge( op );
				else
					this.patientNotes.add(op);
			}
		}
	}

	public void mergeUdfs(MDTVector newUdfs) {
		// For each incoming value, an existing entry with the same UDF key takes the incoming
		// serialized value; otherwise theirUdf.copyObject() is appended rather than theirUdf
		// itself. Entries present only locally are left unchanged.
		if( (newUdfs != null) && (!newUdfs.isEmpty()) ) {
			for( int i=0; i<newUdfs.size(); i++ ) {
				UdfInfo theirUdf = (UdfInfo) newUdfs.elementAt(i);
				boolean found = false;
				if( (udfs != null) && (!udfs.isEmpty()) ) {
					for( int j=0; j<udfs.size(); j++ ) {
						UdfInfo udf = (UdfInfo) udfs.elementAt(j);
						if( udf.getUdfKey().longValue() == theirUdf.getUdfKey().longValue() ) {
							udf.setSerializedValue( theirUdf.getSerializedValue() );
							found = true;
							break;
						}
					}
				}
				if( !found ) {
					udfs.addElement( theirUdf.copyObject() );
				}
			}
		}
	}

	public void propagatePrimaryKey() {
		// Writes the current patientId into each case, visit and charge and flags each one as
		// changed; unlike setNewPatientKeyToChildren it leaves the summary, attachments, UDF
		// values and this record's own flags untouched.
		if( (cases != null) && (!cases.isEmpty()) ) { // spawn to visit charges
			for( int i=0; i<cases.size(); i++ ) {
				Case cs = (Case) cases.elementAt(i);
				cs.setCacheChanged(true);
				cs.setPatientId( patientId );
				MDTVector visits = cs.getVisits();
				if( (visits != null) && (!visits.isEmpty()) ) { // spawn to visit charges
					for( int j=0; j<visits.size(); j++ ) {
						Visit visit = (Visit) visits.elementAt(j);
						visit.setCacheChanged(true);
						visit.setPatientId( patientId );
						MDTVector charges = visit.getCharges();
						if( (charges != null) && (!charges.isEmpty()) ) {
							for( int k=0; k<charges.size(); k++ ) {
								Charge charge = (Charge) charges.elementAt(k);
								charge.setCacheChanged( true );
								charge.setPatientId( patientId );
							}
						}
					}
				}
			}
		}

	}

	public void removeCharges() {

		// Empties each visit's charge list but keeps the cases and visits, then sets
		// containsCharges false directly instead of rescanning.
		if( (cases != null) && (!cases.isEmpty()) ) { // spawn to visit charges
			for( int i=0; i<cases.size(); i++ ) {
				Case cs = (Case) cases.elementAt(i);
				MDTVector visits = cs.getVisits();
				if( (visits != null) && (!visits.isEmpty()) ) { // spawn to visit charges
					for( int j=0; j<visits.size(); j++ ) {
						Visit visit = (Visit) visits.elementAt(j);
						MDTVector charges = visit.getCharges();
						charges.removeAll();		// remove charges, keep visit
					}
				}
			}
		}
		this.containsCharges = false;
	}

	public void renderMipsInfoToString() {
		// json string
		if (mipsInfo == null) {
			mipsStatus = null;
		} else {
			MipsMeasure[] measures = mipsInfo.toArray(new MipsMeasure[0]);
			if (measures != null) {
				String json = new Gson().toJson(measures);
				if (!StringUtil.isEmpty(json)) {
					mipsStatus = json;
				}
			}
		}

	}

	public void setAccount(String account) {
		this.account = account;
	}

	public void setAddress(Address address) {
		this.address = address;
	}

	public void setAdmitDate(Date admitDate) {
		this.admitDate = admitDate;
	}

	public void setAge(String age) {

	}

	public void setAttachments(MDTVector attachments) {
		this.attachments = attachments;
	}

	public void setBuiltRecentUsedCodes(boolean recentUsedCodesBuilt) {
		this.recentUsedCodesBuilt = recentUsedCodesBuilt;
	}

	public void setCapturedFacesheet(boolean isCaptured) {
		this.capturedFacesheet = isCaptured;
	}

	public void setCases(MDTVector cases) {
		this.cases = cases;
	}

	public void setChargeCount(Long chargeCount) {
		// A positive count also calls setContainsCharges(true), which rescans a fully loaded
		// patient and overwrites this count with the case total; e.g. setChargeCount(5) on a
		// loaded patient whose cases hold 2 charges ends with 2. The argument is unboxed, so it
		// must not be null, and zero or less leaves containsCharges as it was.
		this.chargeCount = chargeCount;
		if(chargeCount>0)
			this.setContainsCharges(true);
	}

	public void setChargeSummary(MDTVector chargeSummary) {
		this.chargeSummary = chargeSummary;
	}

	public void setColorFlag(String colorFlag) {
		this.colorFlag = colorFlag;
	}

	/* sets the patient's color flag UDF when the given charge has the CKD5 diagnosis */
	public void setColorUdfWithCharge(Charge newCharge) {
		// Acts only when dialysis features are on, a color UDF id is configured and the charge
		// carries the DIALYSIS_CKD5_ICD_N18_dot_5 code. It creates this patient's value for that
		// UDF if missing, then sets it to Constants.purpleHexColor unless already equal ignoring
		// case, flagging the record only when something changed. This method sets the color but
		// does not remove it; setPatientUdfColorForChargeModifications handles clearing.
		SettingsManager settingsManager = AppSingleton.getInstance().getSettingsManager();
		if (settingsManager.isEnableDialysisFeatures() && settingsManager.getDialysisN18dot5ColorUdfId() != null &&
			newCharge.hasIcdCode(AppConstants.DIALYSIS_CKD5_ICD_N18_dot_5)) {
			UdfInfo colorFlagUdf = getUdfInfoForKey(settingsManager.getDialysisN18dot5ColorUdfId());
			if( colorFlagUdf == null )
			{
				colorFlagUdf = buildNewUdfInfo();
				if (colorFlagUdf != null) {
					colorFlagUdf.setUdfKey(settingsManager.getDialysisN18dot5ColorUdfId());
					getUdfs().add( colorFlagUdf );
					setCacheChanged(true);
					setUpdateRemote(true);
				}
			}
			if (colorFlagUdf != null) {
				String colorFlagText = colorFlagUdf.getTextUdfValue();
				if (!Constants.purpleHexColor.equalsIgnoreCase(colorFlagText)) {
					colorFlagUdf.setTextUdfValue(Constants.purpleHexColor);
					setCacheChanged(true);
					setUpdateRemote(true);
				}
			}
		}
	}

	public void setConsultingProviders(String consultingProviders) {
		this.consultingProviders = consultingProviders;
	}

	public void setConsultingProvidersValues(String[] list) {
		// Rebuilds the semicolon-joined text from the array, skipping empty entries, so it pairs
		// with getConsultingProvidersValues; e.g. [A, "", B] gives "A;B", and a null or empty
		// array gives an empty string.
		this.consultingProviders = "";
		if (list != null && list.length > 0) {
			for (String l : list) {
				if (!StringUtils.isEmpty(l)) {
					if (this.consultingProviders != null && this.consultingProviders.length() > 0) {
						this.consultingProviders = this.consultingProviders + ";" + l;
					} else {
						this.consultingProviders = l;
					}
				}
			}
		} else {
			this.consultingProviders = "";
		}
	}

	public void setContainsCharges(boolean containsCharges) {
		// Setting true starts a rescan, which on a fully loaded patient recomputes the flag from
		// the cases; e.g. setting true on a loaded patient with no case charges leaves it false.
		// Setting false skips the rescan.
		this.containsCharges = containsCharges;
		if ( this.containsCharges == true ) {
			doChargeScan();
		}
	}

	public void setDateOfDeath(Date dateOfDeath) {
		this.dateOfDeath = dateOfDeath;
	}

	public void setDeceased(boolean deceased) {
		this.deceased = deceased;
	}

	public void setDelayedDropOff(boolean b) {
		this.delayedDropOff = b;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public void setDialysisInitialDate(Date dialysisInitialDate) {
		this.dialysisInitialDate = dialysisInitialDate;
	}

	public void setDialysisLocation(String dialysisLocation) {
		this.dialysisLocation = dialysisLocation;
	}

	public void setDialysisPos(String dialysisPos) {
		this.dialysisPos = dialysisPos;
	}

	public void setDialysisPosDesc(String dialysisPosDesc) {
		this.dialysisPosDesc = dialysisPosDesc;
	}

	public void setDialysisStartDate(Date dialysisStartDate) {
		this.dialysisStartDate = dialysisStartDate;
	}

	public void setDialysisStartReason(String dialysisStartReason) {
		this.dialysisStartReason = dialysisStartReason;
	}

	public void setDialysisVisitCount(Long dialysisVisitCount) {
		this.dialysisVisitCount = dialysisVisitCount;
	}

	public void setDob(Date DOB) {
		this.dob = DOB;
	}

	public void setDropOffNow(boolean b) {
		this.dropOffNow = b;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setEmergencyContact(String emergencyContact) {
		this.emergencyContact = emergencyContact;
	}

	public void setEmergencyPhone(String emergencyPhone) {
		this.emergencyPhone = emergencyPhone;
	}

	public void setEmergencyRelationship(String emergencyRelationship) {
		this.emergencyRelationship = emergencyRelationship;
	}

	public void setEmployed(boolean employed) {
		this.employed = employed;
	}

	public void setEmployer(String employer) {
		this.employer = employer;
	}

	public void setEmployerAddress(Address employerAddress) {
		this.employerAddress = employerAddress;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setFullTimeStudent(boolean fullTimeStudent) {
		this.fullTimeStudent = fullTimeStudent;
	}

	public void setFullyLoaded(boolean fullyLoaded) {
		this.fullyLoaded = fullyLoaded;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setGuestLocation(String guestLocation) {
		this.guestLocation = guestLocation;
	}

	public void setGuestPos(String guestPos) {
		this.guestPos = guestPos;
	}

	public void setGuestPosDesc(String guestPosDesc) {
		this.guestPosDesc = guestPosDesc;
	}

	public void setHighlightPatient (boolean hilite) {
		this.highlightPatient=hilite;
	}

	public void setKeepChargeSummaryKeys(MDTVector keepChargeSummaryKeys) {
		this.keepChargeSummaryKeys = keepChargeSummaryKeys;
	}

	public void setLastCopdAsked(Date lastCopdAsked) {
		this.lastCopdAsked = lastCopdAsked;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setLastSeenDate(Date lastSeenDate) {
		this.lastSeenDate = lastSeenDate;
	}

	public void setLastServiceDate(Date lastServiceDate) {
		this.lastServiceDate = lastServiceDate;
	}

	public void setLocationTransferDate(Date locationTransferDate) {
		this.locationTransferDate = locationTransferDate;
	}

	public void setLocationTransferReason(String locationTransferReason) {
		this.locationTransferReason = locationTransferReason;
	}

	public void setLockedInUse (boolean lockedInUse) {
		this.lockedInUse=lockedInUse;
	}

	public void setMaritalStatus(String maritalStatus) {
		this.maritalStatus = maritalStatus;
	}

	public void setMarkedAsNew (boolean markedAsNew) {
		this.markedAsNew=markedAsNew;
	}

	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}

	public void setMipsInfo(List<MipsMeasure> mipsInfo) {
		this.mipsInfo = mipsInfo;
	}

	public void setMipsStatus(String mipsInfo) {
		// Keeps the text and rebuilds mipsInfo as a new list parsed by Gson from a JSON array of
		// measures; empty text, or JSON that parses to null, leaves mipsInfo null, and Gson raises
		// an exception for malformed JSON.
		this.mipsStatus = mipsInfo;
		if (!StringUtil.isEmpty(mipsStatus)) {
			MipsMeasure[] measures = new Gson().fromJson(mipsInfo, MipsMeasure[].class);
			if (measures != null) {
				this.mipsInfo = new ArrayList<MipsMeasure>();
				for (MipsMeasure mips : measures) {
					this.mipsInfo.add(mips);
				}
			} else {
				this.mipsInfo = null;
			}
		} else {
			this.mipsInfo = null;
		}
	}

	public void setMostRecentlyUsedCpt(MDTVector mostRecentlyUsedCpt) {
		this.mostRecentlyUsedCpt = mostRecentlyUsedCpt;
	}

	public void setMostRecentlyUsedIcd(MDTVector mostRecentlyUsedIcd) {
		this.mostRecentlyUsedIcd = mostRecentlyUsedIcd;
	}

	public void setMostRecentlyUsedMod(MDTVector mostRecentlyUsedMod) {
		this.mostRecentlyUsedMod = mostRecentlyUsedMod;
	}

	public void setMrn(String mrn) {
		this.mrn = mrn;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public void setOwnerPhysician(String ownerPhysician) {
		this.ownerPhysician = ownerPhysician;
	}

	public void setPartTimeStudent(boolean partTimeStudent) {
		this.partTimeStudent = partTimeStudent;
	}

	public void setPatientId(Long patientId) {
		this.patientId = patientId;
	}

	public void setPatientNotes(List<Note> notes) {
		this.patientNotes = notes;
	}

	/* based on the current date, if the most recent charge is within the last 30 days
	 * then we inspect for CKD5 diagnosis.  If positive we set the patient UDF for dialysis
	 * If negative, we clear the patient UDF for dialysis
	 **/
	public void setPatientUdfColorForChargeModifications() {
		// The window runs from now back 30 calendar days, and the latest charge up to now must
		// fall strictly after that instant. All charges on that charge's day are then checked,
		// stopping at the first one with the code. Example: a latest charge 15 days old carrying
		// the code sets purple; one 40 days old leaves hasCKD5 false and blanks a purple value.
		// The UDF value is created whenever the feature is on, even if it stays blank.
		SettingsManager settingsManager = AppSingleton.getInstance().getSettingsManager();
		if (settingsManager.isEnableDialysisFeatures() && settingsManager.getDialysisN18dot5ColorUdfId() != null) {
			boolean hasCKD5 = false;
			Date currentDate = new Date();
			Calendar instance = Calendar.getInstance();
			instance.setTime(currentDate);
			instance.add(Calendar.DAY_OF_MONTH, -30);
			Date lastAllowableDate = instance.getTime();
			Charge mostRecentCharge = this.getMostRecentCharge(currentDate, false);
			if (mostRecentCharge != null && DateUtil.isDateAfterOtherDate(mostRecentCharge.getProcedureDate(), lastAllowableDate)) {
				//analyze as ckd5
				ArrayList recentCharges = this.getChargesWithProcedureDate(mostRecentCharge.getProcedureDate(), false);
				if (recentCharges != null) {
					for(Iterator iterator = recentCharges.iterator(); iterator.hasNext() && hasCKD5 == false; ) {
						Charge recentCharge = (Charge)iterator.next();
						hasCKD5 = recentCharge.hasIcdCode(AppConstants.DIALYSIS_CKD5_ICD_N18_dot_5);
					}
				}
			}
			UdfInfo colorFlagUdf = getUdfInfoForKey(settingsManager.getDialysisN18dot5ColorUdfId());
			if( colorFlagUdf == null )
			{
				colorFlagUdf = buildNewUdfInfo();
				if (colorFlagUdf != null) {
					colorFlagUdf.setUdfKey(settingsManager.getDialysisN18dot5ColorUdfId());
					getUdfs().add( colorFlagUdf );
					setCacheChanged(true);
					setUpdateRemote(true);
				}
			}
			if (colorFlagUdf != null) {
				String colorFlagText = colorFlagUdf.getTextUdfValue();
				if (hasCKD5 && !Constants.purpleHexColor.equalsIgnoreCase(colorFlagText)) {
					colorFlagUdf.setTextUdfValue(Constants.purpleHexColor);
					setCacheChanged(true);
					setUpdateRemote(true);
				} else if (!hasCKD5 && Constants.purpleHexColor.equalsIgnoreCase(colorFlagText)) {
					colorFlagUdf.setTextUdfValue("");
					setCacheChanged(true);
					setUpdateRemote(true);
				}
			}
		}
	}

	public void setPcp(String pcp) {
		this.pcp = pcp;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public void setPhone2(String phone2) {
		this.phone2 = phone2;
	}

	public void setPhone3(String phone3) {
		this.phone3 = phone3;
	}

	public void setPos(String pos) {
		this.pos = pos;
	}

	public void setPosDesc(String posDesc) {
		this.posDesc = posDesc;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public void setPreviousPatientId(Long ppid) {
		this.previousPatientId = ppid;
	}

	public void setReferring(String referring) {
		this.referring = referring;
	}

	public void setRemoveAfterSubmit(boolean value) {
		if (removeAfterSubmit && !removeAfterSubmit) {
			Log.debug("traceIt!!!!");
		}
		this.removeAfterSubmit = value;

	}

	public void setSearchResult(boolean searchResult) {
		this.searchResult = searchResult;
	}

	public void setServerHasCharges(boolean serverHasCharges) {
		this.serverHasCharges = serverHasCharges;
	}

	public void setServiceGroups(String serviceGroups) {
		this.serviceGroups = serviceGroups;
	}

	public void setServiceLocation(String serviceLocation) {
		this.serviceLocation = serviceLocation;
	}

	public void setServiceRoom(String serviceRoom) {
		this.serviceRoom = serviceRoom;
	}

	public void setSsn(String ssn) {
		this.ssn = ssn;
	}

	public void setStagePatient (boolean stagePatient) {
		this.stagePatient=stagePatient;
	}

	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	public void setUdfs(MDTVector udfs) {
		this.udfs = udfs;
	}

	public void setUndischargeVisitCount(Long countUndischargedvisits) {
		this.undischargeVisitCount = countUndischargedvisits;
	}

	public void setUpdateFromRemote(boolean updateFromRemote) {
		this.updateFromRemote = updateFromRemote;
	}

	public void setXcover(String xcover) {
		this.xcover = xcover;
	}

	/**
	 * Orders charges by newest procedure date first with missing dates last, and two missing dates
	 * compare equal; buildMostRecentlyUsedCodes sorts with it so collectCodes meets the newest
	 * charges first.
	 */
	public class ChargeDateComparator implements Comparator {
		@Override
		public int compare( Object o1, Object o2 ) {
			Charge ch1 = (Charge) o1;
			Charge ch2 = (Charge) o2;
			Date d1 = ch1.getProcedureDate();
			Date d2 = ch2.getProcedureDate();
			if( d1 != null || d2 != null )
			{
				if( d1 == null && d2 != null )
					return( 1 ); // missing dates go to bottom of list
				if( d2 == null )
					return( -1 );
				if( d2.getTime() == d1.getTime() )
					return( 0 );
				if( d1.getTime() >= d2.getTime() )
					return( -1 );
				return( 1 );
			}
			return( 0 );
		}
	}

	/**
	 * Sorts CPT entries with null numbers last, default codes ahead of the rest, and String order
	 * inside each group; e.g. a default "B1" comes before a non-default "A2", and "100" sorts
	 * before "99" because the comparison is textual.
	 */
	public class CptComparator implements Comparator {
		@Override
		public int compare( Object obj1, Object obj2 )
		{
			int result = -1;
			CPT cpt1 = (CPT) obj1;
			CPT cpt2 = (CPT) obj2;
			String num1 = cpt1.getNumber();
			String num2 = cpt2.getNumber();
			if( num1 == null && num2 == null )
				return( 0 );
			if( num1 == null && num2 != null )
				return( 1 );
			if( num1 != null && num2 == null )
				return( -1 );
			if( cpt1.isDefaultCode() == cpt2.isDefaultCode() )
				return( num1.compareTo(num2) ); // alphabetical
			if( cpt1.isDefaultCode() == true && cpt2.isDefaultCode() == false )
				return( result );
			if( cpt1.isDefaultCode() == false && cpt2.isDefaultCode() == true )
				return( 1 );
			return( num1.compareTo(num2) );
		}
	}
	/**
	 * Same ordering as CptComparator, applied to ICD entries: null numbers last, default codes
	 * first, then String order.
	 */
	public class Icd9Comparator implements Comparator {
		@Override
		public int compare( Object obj1, Object obj2 )
		{
			int result = -1;
			ICD9 icd1 = (ICD9) obj1;
			ICD9 icd2 = (ICD9) obj2;
			String num1 = icd1.getNumber();
			String num2 = icd2.getNumber();
			if( num1 == null && num2 == null )
				return( 0 );
			if( num1 == null && num2 != null )
				return( 1 );
			if( num1 != null && num2 == null )
				return( -1 );
			if( icd1.isDefaultCode() == icd2.isDefaultCode() )
				return( num1.compareTo(num2) ); // alphabetical
			if( icd1.isDefaultCode() == true && icd2.isDefaultCode() == false )
				return( result );
			if( icd1.isDefaultCode() == false && icd2.isDefaultCode() == true )
				return( 1 );
			return( num1.compareTo(num2) );
	}
	}
	/**
	 * Modifiers carry no default flag here, so they sort by number in String order with null
	 * numbers last.
	 */
	public class ModifierComparator implements Comparator {

		@Override
		public int compare( Object obj1, Object obj2 )
		{
			Modifier mod1 = (Modifier) obj1;
			Modifier mod2 = (Modifier) obj2;
			String num1 = mod1.getNumber();
			String num2 = mod2.getNumber();
			if( num1 == null && num2 == null )
				return( 0 );
			if( num1 == null && num2 != null )
				return( 1 );
			if( num1 != null && num2 == null )
				return( -1 );
			return( num1.compareTo(num2) );
		}
	}
	public void buildMostRecentlyUsedCodes() {
		// The flag is set before the work, so later calls return at once, even after charges
		// change, until setBuiltRecentUsedCodes(false) is called.
		if (!this.recentUsedCodesBuilt) {
			this.recentUsedCodesBuilt = true;
			HashMap cpts = new HashMap();
			HashMap icds = new HashMap();
			HashMap mods = new HashMap();
			// get most recently used codes for the patient
			// this requires going through all charges and collecting a list of
			// the distinct CPT codes, ICD-9 codes and modifiers used on the
			// patient
			MDTVector chargeSummary = getNewCharges();
			// The local chargeSummary above shadows the field and holds the new case charges,
			// while chargeHistory is the field's own list; sortTheList is called on the patient's
			// summary list itself, not on a copy.
			MDTVector chargeHistory = getChargeSummary();
			// sort charges latest procedure date first
			ChargeDateComparator chargeDateComparator = new ChargeDateComparator();
			chargeSummary.sortTheList(chargeDateComparator);
			chargeHistory.sortTheList(chargeDateComparator);
			// now collect the charges into a collection
			collectCodes(chargeSummary, cpts, icds, mods);
			// New charges are collected before history and collectCodes adds a code only when it
			// is absent, so a code found in both keeps the description from the case charge; the
			// 20-entry size checks see entries from both calls.
			collectCodes(chargeHistory, cpts, icds, mods);
			Case currentCase = null;
			if (this.getCases() != null && !this.getCases().isEmpty()) {
				// The case and visit used for defaults come from each list's current object, not
				// from any date comparison.
				currentCase = (Case) this.getCases().getCurrentObject();
			}
			Visit currentVisit = null;
			if (currentCase != null && currentCase.getVisits() != null && !currentCase.getVisits().isEmpty()) {
				currentVisit = (Visit) currentCase.getVisits().getCurrentObject();
			}
			if (currentCase != null) {
				SpecialtyManager specialtyManager = AppSingleton.getInstance().getSpecialtyManager();
				CodeManager codeManager = AppSingleton.getInstance().getCodeManager();
				boolean useSpecialty = specialtyManager.hasSpecialtyDatabase("MASTERCPT", SpecialtyManager.DEFAULT_LOCATION);
				CaseType caseTypeObj = PicklistUtil.getCaseType(currentCase.getCaseType());
				// use default case cpt if found
				if (caseTypeObj != null && !StringUtil.isEmpty(caseTypeObj.getDefaultCpt())) {
					// Default CPT codes of the case type are split on commas and stored with
					// setDefaultCode(true), overwriting any entry already collected for the same
					// code; descriptions and RVU fields come from CodeManager favorites, then the
					// specialty master list, else "No description" and empty text.
					String[] caseCptCodes = caseTypeObj.getDefaultCpt().split(",");
					for (int i = 0; i < caseCptCodes.length; i++) {
						CPT temp = new CPT();
						temp.setNumber(caseCptCodes[i]);
						CPT myCPtCode = codeManager.getCPTFavoriteForCode(caseCptCodes[i]);
						if (myCPtCode == null && useSpecialty) {
							myCPtCode = (CPT) specialtyManager.getCptMasterCodes(null).getDescriptionForCode(caseCptCodes[i], "CPT4");
						}
						temp.setDesc(myCPtCode != null ? myCPtCode.getDesc() : "No description");
						temp.setTransFacRvu(myCPtCode != null ? myCPtCode.getTransFacRvu() : "");
						temp.setTransNonFacRvu(myCPtCode != null ? myCPtCode.getTransNonFacRvu() : "");
						temp.setPeriod(myCPtCode != null ? myCPtCode.getPeriod() : "");

						temp.setDefaultCode(true);
						cpts.put(caseCptCodes[i], temp);
					}
				}
				if (currentCase.getIcd9Count() > 0) {
					// Case ICDs are also stored as defaults, overwriting collected entries with
					// the same number.
					ArrayList icd9s = currentCase.getIcd9s();
					// an icd defaults in case
					for (int i = 0; i < icd9s.size(); i++) {
						ICD9 currentIcd = (ICD9) icd9s.get(i);
						ICD9 temp = new ICD9();
						temp.setNumber(currentIcd.getNumber());
						temp.setDesc(currentIcd.getDesc());
						temp.setDefaultCode(true);
						icds.put(currentIcd.getNumber(), temp);
					}
				}
			}
			if (currentVisit != null && currentVisit.getIcd9Count() > 0) {
				// Visit ICDs are added without the default flag and replace any entry with the
				// same number.
				ArrayList icd9s = currentVisit.getIcd9s();
				for (int i = 0; i < icd9s.size(); i++) {
					ICD9 currentIcd = (ICD9) icd9s.get(i);
					ICD9 temp = new ICD9();
					temp.setNumber(currentIcd.getNumber());
					temp.setDesc(currentIcd.getDesc());
					icds.put(currentIcd.getNumber(), temp);
				}
			}
			this.mostRecentlyUsedCpt = new MDTVector(cpts);
			this.mostRecentlyUsedIcd = new MDTVector(icds);
			this.mostRecentlyUsedMod = new MDTVector(mods);

			// filter these codes for valid CPT and ICD9 codes for this procedure date

			// get and validate first
			MDTVector cptcodes = mostRecentlyUsedCpt;
			// Each code survives only if it is found in CodeManager favorites or, when present,
			// the specialty master list, and its effective and expire values bracket the procedure
			// date held by CodeManager, or now when that is null; a code found in neither place is
			// dropped.
			Date procedureDate = AppSingleton.getInstance().getCodeManager().getProcedureDate();
			MDTVector verifiedCPTCodes = new MDTVector();
			Date toDate = null;
			if (procedureDate == null) {
				toDate = new Date();
			} else {
				toDate = procedureDate;
			}

			SpecialtyManager specialtyManager = AppSingleton.getInstance().getSpecialtyManager();
			CodeManager codeManager = AppSingleton.getInstance().getCodeManager();
			boolean useSpecialty = specialtyManager.hasSpecialtyDatabase("MASTERCPT", SpecialtyManager.DEFAULT_LOCATION);
			for (int i = 0; i < cptcodes.size(); i++) {
				CPT temp = (CPT) cptcodes.get(i);
				CPT myCPtCode = codeManager.getCPTFavoriteForCode(temp.getNumber());
				if (myCPtCode == null && useSpecialty) {
					myCPtCode = (CPT) specialtyManager.getCptMasterCodes(null).getDescriptionForCode(temp.getNumber(), "CPT4");
				}
				// Effective and expire are read as epoch milliseconds and an empty bound is open.
				// Example: effective 1000, empty expire and a date of 5000 ms keep the code, while
				// an expire of 4000 drops it; Long.valueOf throws NumberFormatException for text
				// that is not a whole number.
				if (myCPtCode != null && (StringUtils.isEmpty(myCPtCode.getEffective()) || (Long.valueOf(myCPtCode.getEffective()) <= toDate.getTime())) &&
					(StringUtils.isEmpty(myCPtCode.getExpire()) || (Long.valueOf(myCPtCode.getExpire()) >= toDate.getTime()))) {
					verifiedCPTCodes.add(temp);
				}
			}
			this.mostRecentlyUsedCpt = verifiedCPTCodes;

			// cpt codes are verified - now verify icd codes
			cptcodes = mostRecentlyUsedIcd;
			procedureDate = AppSingleton.getInstance().getCodeManager().getProcedureDate();
			verifiedCPTCodes = new MDTVector();
			toDate = null;
			if (procedureDate == null) {
				toDate = new Date();
			} else {
				toDate = procedureDate;
			}

			AppSingleton.getInstance().getSettingsManager().getIcd10EffectiveDate();
			AppSingleton.getInstance().getSettingsManager().getIcd9ExpireDate();

			specialtyManager = AppSingleton.getInstance().getSpecialtyManager();
			codeManager = AppSingleton.getInstance().getCodeManager();
			// ICD lookups fall back from favorites to the master list under ICD9CM, then ICD10CM;
			// the results reuse the CPT-named variables.
			useSpecialty = specialtyManager.hasSpecialtyDatabase("MASTERICD", SpecialtyManager.DEFAULT_LOCATION);
			for (int i = 0; i < cptcodes.size(); i++) {
				ICD9 temp = (ICD9) cptcodes.get(i);
				ICD9 myIcdCode = codeManager.getICD9FavoriteForCode(temp.getNumber());
				if (myIcdCode == null && useSpecialty) {
					myIcdCode = (ICD9) specialtyManager.getIcdMasterCodes(null).getDescriptionForCode(temp.getNumber(), "ICD9CM");
					if (myIcdCode == null) {
						myIcdCode = (ICD9) specialtyManager.getIcdMasterCodes(null).getDescriptionForCode(temp.getNumber(), "ICD10CM");
					}
				}
				if (myIcdCode != null && (StringUtils.isEmpty(myIcdCode.getEffective()) || (Long.valueOf(myIcdCode.getEffective()) <= toDate.getTime())) &&
					(StringUtils.isEmpty(myIcdCode.getExpire()) || (Long.valueOf(myIcdCode.getExpire()) >= toDate.getTime()))) {
					verifiedCPTCodes.add(temp);
				}
			}
			this.mostRecentlyUsedIcd = verifiedCPTCodes;

			// icd codes are verified - now verify modifiers
			cptcodes = mostRecentlyUsedMod;
			procedureDate = AppSingleton.getInstance().getCodeManager().getProcedureDate();
			verifiedCPTCodes = new MDTVector();
			toDate = null;
			if (procedureDate == null) {
				toDate = new Date();
			} else {
				toDate = procedureDate;
			}

			specialtyManager = AppSingleton.getInstance().getSpecialtyManager();
			codeManager = AppSingleton.getInstance().getCodeManager();
			// The modifier fallback uses the MODIFIER specialty, found by a non-null lookup
			// instead of hasSpecialtyDatabase.
			useSpecialty = specialtyManager.getSpecialtyForTypeAndLocation("MODIFIER", null) != null;
			for (int i = 0; i < cptcodes.size(); i++) {
				Modifier temp = (Modifier) cptcodes.get(i);
				Modifier myModCode = codeManager.getModifierFavoriteForCode(temp.getNumber());
				if (myModCode == null && useSpecialty) {
					myModCode = (Modifier) specialtyManager.getSpecialtyForTypeAndLocation("MODIFIER", null).getDescriptionForCode(temp.getNumber(), "MODIFIER");
				}
				if (myModCode != null && (StringUtils.isEmpty(myModCode.getEffective()) || (Long.valueOf(myModCode.getEffective()) <= toDate.getTime())) &&
					(StringUtils.isEmpty(myModCode.getExpire()) || (Long.valueOf(myModCode.getExpire()) >= toDate.getTime()))) {
					verifiedCPTCodes.add(temp);
				}
			}
			this.mostRecentlyUsedMod = verifiedCPTCodes;

			// at the bottom, we sort each list - we set flag for case/visit codes
			// so they appear at top.
			CptComparator cmp1 = new CptComparator();
			Icd9Comparator cmp2 = new Icd9Comparator();
			ModifierComparator cmp3 = new ModifierComparator();
			// Sorting last puts the default case codes at the head of the CPT and ICD lists, with
			// the remaining codes in String order.
			mostRecentlyUsedCpt.sortTheList(cmp1);
			mostRecentlyUsedIcd.sortTheList(cmp2);
			mostRecentlyUsedMod.sortTheList(cmp3);
		}
	}
	// collects the distinct CPT, ICD and modifier codes of the given charges,
	// at most 20 of each
	public final void collectCodes(MDTVector dt, HashMap cpts, HashMap icds,
			HashMap mods) {
		// method variables
		Charge chg = null;
		// The size checks run once per charge, before its codes are added, so a charge can push a
		// map past 20: with 19 ICDs stored, one charge may add up to 12 more, reaching 31. Charges
		// earlier in the list take the slots and supply the stored descriptions.
		String code = null;
		CPT cpt = null;
		ICD9 icd = null;
		Modifier mod = null;

		// iterate through the list of charges and pick apart the codes
		for( int i=0; i<dt.size(); i++ ) {
			chg = (Charge) dt.elementAt(i);

			// capture the CPT code
			if( cpts.size() < 20 ) { // don't store more than 20
				// A CPT already in the map keeps the description from the first charge that
				// supplied it.
				if( cpts.get(chg.getCpt()) == null ) {
					cpt = new CPT();
					cpt.setNumber( chg.getCpt() );
					cpt.setDesc( chg.getCptDesc() );
					cpt.setTransFacRvu(chg.getTransFacRvu());
					cpt.setTransNonFacRvu(chg.getTransNonFacRvu());
					cpt.setPeriod(chg.getPeriod());
					cpts.put( chg.getCpt(), cpt );
				}
			}

			// capture up to twelve ICD-9 codes
			if( icds.size() < 20 ) { // don't store more than 20

				// create an add the records
				for( int j=0; j<12; ) {
					// j is incremented before use, so getIcd9 is called with 1 through 12 and
					// getModifier below with 1 through 3; empty values and the text "0" are
					// skipped.
					j++;
					code = chg.getIcd9( j );
					if( !StringUtil.isEmpty(code) && !code.equalsIgnoreCase("0") ) {
						if( icds.get(code) == null ) {	 // if not already present
							icd = new ICD9();
							icd.setNumber( code );
							icd.setDesc( chg.getIcd9Desc(j) );
							icds.put( code, icd );
						}
					}
				}
			} // limit

			// and modifiers also have three entries
			if( mods.size() < 20 ) { // don't store more than 20
				// create an add the records
				for( int j=0; j<3; ) {
					j++;
					code = chg.getModifier( j );
					if( !StringUtil.isEmpty(code) && !code.equalsIgnoreCase("0") ) {
						if( mods.get(code) == null ) {	 // if not already present
							mod = new Modifier();
							mod.setNumber( code );
							mod.setDesc( chg.getModifierDesc(j) );
							mods.put( code, mod );
						}
					}
				}
			} // limit
		} // for loop
	}


	public UdfInfo buildNewUdfInfo() {
		UdfInfo udfInfo = new UdfInfo();
		// The new value is keyed to the current patientId, which is minus one for a patient not
		// yet on the server, and setNewPatientKeyToChildren rewrites the object key of each UDF
		// value when a new key is assigned. The caller sets the UDF key and adds the value to
		// udfs.
		udfInfo.setObjectKey(this.getPatientId());			// new object
		udfInfo.setObjectType(1);
		return udfInfo;
	}

	/**
	 * Both bounds are inclusive and a null bound is open, so two nulls accept any case charge;
	 * with a code, the CPT must equal it ignoring case. Example: a range from day 1 to day 31 with
	 * code "X1" is true for a day-31 charge with CPT "x1".
	 */
	public boolean hasChargesWithinDateRange(final Date startDate, final Date endDate, String code) {
		AppSingleton.getInstance().getSettingsManager().getOwnerPhysician();
		for (int i = 0; i < this.getCases().size(); i++) {
			Case currentCase = (Case) this.getCases().get(i);
			for (int k = 0; k < currentCase.getVisits().size(); k++) {
				Visit currentVisit = (Visit) currentCase.getVisits().get(k);
				for (int j = 0; j < currentVisit.getCharges().size(); j++) {
					Charge currentCharge = (Charge) currentVisit.getCharges().get(j);
					Date procedureDate = currentCharge.getProcedureDate();
					if ( ((startDate == null) || DateUtil.isDateAfterOtherDate(procedureDate, startDate) || DateUtil.isDateSameOtherDate(procedureDate, startDate)) &&
						((endDate == null) || DateUtil.isDateBeforeOtherDate(procedureDate, endDate) || DateUtil.isDateSameOtherDate(procedureDate, endDate)))  {
						if( code == null )
							return true;
						if (code.equalsIgnoreCase(currentCharge.getCpt())) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * Same date and code rules as hasChargesWithinDateRange, applied to the charge summary instead
	 * of the case charges.
	 */
	public boolean hasHistoricalChargesWithinDateRange(final Date startDate, final Date endDate, String code) {
		AppSingleton.getInstance().getSettingsManager().getOwnerPhysician();
		for (int i = 0; i < this.getChargeSummary().size(); i++) {
			Charge charge = (Charge) this.getChargeSummary().get(i);
			Date procedureDate = charge.getProcedureDate();
			if ( ((startDate == null) || DateUtil.isDateAfterOtherDate(procedureDate, startDate) || DateUtil.isDateSameOtherDate(procedureDate, startDate)) &&
				((endDate == null) || DateUtil.isDateBeforeOtherDate(procedureDate, endDate) || DateUtil.isDateSameOtherDate(procedureDate, endDate))) {
				if( code == null )
					return true;
				if (code.equalsIgnoreCase(charge.getCpt())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Copies demographic, location, dialysis, UDF and MIPS text fields into a new Patient; cases,
	 * the charge summary, attachments, notes and state flags such as fullyLoaded or lockedInUse
	 * stay at their defaults. Address values are written into the copy's own Address objects, so
	 * the two patients do not share them.
	 */
	public Patient copyObject() {
		Patient theCopy = new Patient();
		theCopy.setPatientId(this.getPatientId());
		theCopy.setFirstName(this.getFirstName());
		theCopy.setLastName(this.getLastName());
		theCopy.setAccount(this.getAccount());
		theCopy.setMrn(this.getMrn());
		theCopy.setSsn(this.getSsn());
		theCopy.setDob(this.getDob());
		theCopy.setAge(this.getAge());
		theCopy.setPcp(this.getPcp());
		theCopy.setGender(this.getGender());
		theCopy.setPhone(this.getPhone());
		theCopy.setXcover(this.getXcover());
		theCopy.setOwnerPhysician(this.getOwnerPhysician());
		theCopy.setConsultingProviders(this.getConsultingProviders());

		theCopy.setMiddleName(this.getMiddleName());
		theCopy.setSuffix(this.getSuffix());
		theCopy.setPrefix(this.getPrefix());
		theCopy.setPhone2(this.getPhone2());
		theCopy.setPhone3(this.getPhone3());
		theCopy.setEmail(this.getEmail());
		theCopy.getAddress().setAddress1(this.getAddress().getAddress1());
		theCopy.getAddress().setAddress2(this.getAddress().getAddress2());
		theCopy.getAddress().setCity(this.getAddress().getCity());
		theCopy.getAddress().setState(this.getAddress().getState());
		theCopy.getAddress().setZip(this.getAddress().getZip());
		theCopy.setEmergencyPhone(this.getEmergencyPhone());
		theCopy.setEmergencyContact(this.getEmergencyContact());
		theCopy.setEmergencyRelationship(this.getEmergencyRelationship());
		theCopy.setEmployed(this.isEmployed());
		theCopy.setFullTimeStudent(this.isFullTimeStudent());
		theCopy.setPartTimeStudent(this.isPartTimeStudent());
		theCopy.setDeceased(this.isDeceased());
		theCopy.setDateOfDeath(this.getDateOfDeath());
		theCopy.setMaritalStatus(this.getMaritalStatus());
		theCopy.setEmployer(this.getEmployer());
		theCopy.getEmployerAddress().setAddress1(this.getEmployerAddress().getAddress1());
		theCopy.getEmployerAddress().setAddress2(this.getEmployerAddress().getAddress2());
		theCopy.getEmployerAddress().setCity(this.getEmployerAddress().getCity());
		theCopy.getEmployerAddress().setState(this.getEmployerAddress().getState());
		theCopy.getEmployerAddress().setZip(this.getEmployerAddress().getZip());
		theCopy.setNotes(this.getNotes());
		theCopy.setLastServiceDate(this.getLastServiceDate());
		theCopy.setLastSeenDate(this.getLastSeenDate());
		theCopy.setReferring(this.getReferring());
		theCopy.setServiceGroups(this.getServiceGroups());
		theCopy.setColorFlag(this.getColorFlag());



		// remove after flag if set
		theCopy.setRemoveAfterSubmit(this.isRemoveAfterSubmit());

		// udfs
		if( (this.getUdfs() != null) && (!this.getUdfs().isEmpty()) ) {
			// Each source value is matched by UDF key against entries already placed in the copy;
			// the copy starts empty, so a value is appended through copyObject, and a later source
			// entry with a repeated key overwrites that entry's serialized value.
			for( int k=0; k<this.getUdfs().size(); k++ ) {
				UdfInfo udf = (UdfInfo) this.getUdfs().elementAt(k);

				// find match
				boolean foundUdf = false;
				if( (theCopy.getUdfs() != null) && (!theCopy.getUdfs().isEmpty()) ) {
					for( int i=0; i<theCopy.getUdfs().size(); i++ ) {
						UdfInfo copyUdf = (UdfInfo) theCopy.getUdfs().elementAt(i);
						if( copyUdf.getUdfKey().longValue() == udf.getUdfKey().longValue() ) {
							copyUdf.setSerializedValue( udf.getSerializedValue() );
							foundUdf = true;
							break;
						}
					}
				}

				// nope, add it
				if( !foundUdf ) {
					theCopy.getUdfs().addElement( udf.copyObject() );
				}
			}
		}
		theCopy.setServiceLocation(this.getServiceLocation());
		theCopy.setServiceRoom(this.getServiceRoom());
		theCopy.setPos(this.getPos());
		theCopy.setPosDesc(this.getPosDesc());
		theCopy.setUndischargeVisitCount(this.getUndischargeVisitCount());
		theCopy.setDialysisVisitCount(this.getDialysisVisitCount());
		theCopy.setGuestLocation(this.getGuestLocation());
		theCopy.setGuestPos(this.getGuestPos());
		theCopy.setGuestPosDesc(this.getGuestPosDesc());
		theCopy.setLocationTransferReason(this.getLocationTransferReason());
		theCopy.setDialysisStartReason(this.getDialysisStartReason());
		theCopy.setDialysisStartDate(this.getDialysisStartDate());
		theCopy.setDialysisInitialDate(this.getDialysisInitialDate());
		theCopy.setAdmitDate(this.getAdmitDate());
		theCopy.setLocationTransferDate(this.getLocationTransferDate());
		theCopy.setDialysisLocation(this.getDialysisLocation());
		theCopy.setDialysisPos(this.getDialysisPos());
		theCopy.setDialysisPosDesc(this.getDialysisPosDesc());
		theCopy.setHospitalLocation(this.getHospitalLocation());
		theCopy.setHospitalPos(this.getHospitalPos());
		theCopy.setHospitalPosDesc(this.getHospitalPosDesc());
		theCopy.setLastCopdAsked(this.getLastCopdAsked());
		// mipsInfo is rebuilt in the copy from mipsStatus, so list edits not yet written back by
		// renderMipsInfoToString are not carried over.
		theCopy.setMipsStatus(this.getMipsStatus());
		return theCopy;
	}
}
