/*
 * Holds the data for one visit of a patient within a case: dates, providers, place of service,
 * appointment details and flags, plus two child lists of UDF entries and charges. The copyObject,
 * merge and inherit methods move values between instances. copyObject builds a separate duplicate.
 * merge folds in an update, fully or only its child data depending on the update's server flag.
 * inherit takes defaults from a Case or a Patient. The rest of the methods answer questions about
 * the charges list and the id, or push a new visit or patient id down to the children, so they
 * should run after that id is assigned.
 */
package com.zentedor.mdcoder.dao.model;

import com.renvorio.mdcoder.dao.model.BaseIcdEnabled;
import com.renvorio.mdcoder.dao.model.BaseUdf;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PatientListUtil;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class Visit extends BaseIcdEnabled implements BaseUdf
{
	/**
	 * Negative or null while the visit has no stored id; propagatePrimaryKey copies it into each
	 * charge.
	 */
	public Long visitId;
	public Long caseId;
	public Long patientId;
	public String location;
	public String assistingPhysician;
	public String complaint;
	public String notes;
	public String referringPhysician;
	public String room;
	public Date priorIllnessDate;
	public Date orderDate;
	public String renderingProvider;
	public String supervisingProvider;
	public Date lastXrayDate;
	public Date estimatedDob;
	public Date lastWorkedDate;
	public Date returnToWork;
	public Date disabledFrom;
	public Date disabledTo;
	public Date onsetIllnessDate;
	public Date onsetInjuryDate;
	public Date onsetLmpDate;
	public Date lastSeenDate;
	public boolean specialProgram;
	/**
	 * Starts true, so a new visit claims assignment of benefits until set otherwise; copyObject
	 * and a server merge carry the value over.
	 */
	public boolean assignmentOfBenefits = true;
	public boolean pregnant;
	public boolean billed;
	public String pos;
	public String posDesc;
	/**
	 * Set to the construction time; getLabel falls back to it when neither an appointment date nor
	 * an end of service date is present.
	 */
	public Date createdDate = new Date();
	public Date appointmentDate;
	public String appointmentTime;
	public Date dateOfServiceBegin;
	public Date dateOfServiceEnd;
	/**
	 * Marked transient, so Java serialization skips it; copyObject and merge never touch it, so a
	 * copy starts with no case attached.
	 */
	public transient Case caseObj;
	public String dialysisVisitType;
	public Date dialysisVisitDate;

	public String appointmentDuration;
	public String durationUnits;
	public String appointmentReason;
	public String appointmentStatus;
	public String videoConferenceRoom;
	public String videoConferencePassword;

	/**
	 * Every method that reads this list casts its elements to UdfInfo and matches them by udf key.
	 */
	public MDTVector udfs = new MDTVector();
	/**
	 * Every method that reads this list casts its elements to Charge; mergeCharges matches them by
	 * charge id.
	 */
	public MDTVector charges = new MDTVector();

	/**
	 * -1 marks ids not yet assigned, so isNotSync reports true until visitId becomes zero or more.
	 */
	public Visit()
	{
		visitId = -1L;
		caseId = -1L;
		patientId = -1L;
	}

	/**
	 * Returns a new visit with the same field values, last modified id, ICDs and UDF entries.
	 * Charges and the case object are not copied, and Date fields refer to the same Date instances
	 * as this visit.
	 */
	public Visit copyObject()
	{
		Visit newObject = new Visit();
		newObject.setVisitId(getVisitId());
		newObject.setLocation(getLocation());
		newObject.setPatientId(getPatientId());
		newObject.setAssistingPhysician(getAssistingPhysician());
		newObject.setComplaint(getComplaint());
		newObject.setNotes(getNotes());
		newObject.setReferringPhysician(getReferringPhysician());
		newObject.setRoom(getRoom());
		newObject.setCaseId(getCaseId());
		newObject.setPriorIllnessDate(getPriorIllnessDate());
		newObject.setOrderDate(getOrderDate());
		newObject.setRenderingProvider(getRenderingProvider());
		newObject.setSupervisingProvider(getSupervisingProvider());
		newObject.setLastXrayDate(getLastXrayDate());
		newObject.setEstimatedDob(getEstimatedDob());
		newObject.setLastWorkedDate(getLastWorkedDate());
		newObject.setReturnToWork(getReturnToWork());
		newObject.setDisabledFrom(getDisabledFrom());
		newObject.setDisabledTo(getDisabledTo());
		newObject.setOnsetIllnessDate(getOnsetIllnessDate());
		newObject.setOnsetInjuryDate(getOnsetInjuryDate());
		newObject.setOnsetLmpDate(getOnsetLmpDate());
		newObject.setLastSeenDate(getLastSeenDate());
		newObject.setSpecialProgram(isSpecialProgram());
		newObject.setAssignmentOfBenefits(isAssignmentOfBenefits());
		newObject.setPregnant(isPregnant());
		newObject.setBilled(isBilled());
		newObject.setCreatedDate(getCreatedDate());
		newObject.setAppointmentDate(getAppointmentDate());
		newObject.setAppointmentTime(getAppointmentTime());
		newObject.setPos(getPos());
		newObject.setPosDesc(getPosDesc());
		newObject.setAppointmentDuration(getAppointmentDuration());
		newObject.setDurationUnits(getDurationUnits());
		newObject.setAppointmentReason(getAppointmentReason());
		newObject.setAppointmentStatus(getAppointmentStatus());
		newObject.setVideoConferenceRoom(getVideoConferenceRoom());
		newObject.setVideoConferencePassword(getVideoConferencePassword());
		newObject.setDialysisVisitType(getDialysisVisitType());
		newObject.setDialysisVisitDate(getDialysisVisitDate());
		newObject.setDateOfServiceBegin(getDateOfServiceBegin());
		newObject.setDateOfServiceEnd(getDateOfServiceEnd());

		// Comes from the inherited base class and is set separately, because the field copies
		// above cover only this class's own fields.
		newObject.setLastModifiedId(getLastModifiedId());

		// Delegates ICD copying to the inherited helper so the copy carries the same codes.
		copyIcdsToObject(newObject);

		// The copy starts with an empty udfs list, so the inner search only finds entries added
		// earlier in this loop. A repeated key in the source therefore overwrites the earlier
		// copy's value instead of adding a second entry: source keys 7, 9, 7 give two entries,
		// with key 7 holding the last value.
		if (getUdfs() != null && !getUdfs().isEmpty())
		{
			for (int f = 0; f < getUdfs().size(); f++)
			{
				UdfInfo udfInfoTo = ((UdfInfo) getUdfs().elementAt(f));
				boolean udfSet = false;

				if (newObject.getUdfs() != null && !newObject.getUdfs().isEmpty())
				{
					for (int f1 = 0; f1 < newObject.getUdfs().size(); f1++)
					{
						UdfInfo udfInfoFrom = ((UdfInfo) newObject.getUdfs().elementAt(f1));
						if (udfInfoFrom.getUdfKey().longValue() == udfInfoTo.getUdfKey().longValue())
						{
							udfInfoFrom.setSerializedValue(udfInfoTo.getSerializedValue());
							udfSet = true;
							break;
						}
					}
				}

				if (!udfSet)
				{
					// Adds the result of UdfInfo.copyObject rather than the source entry itself.
					newObject.getUdfs().addElement(udfInfoTo.copyObject());
				}
			}
		}

		return newObject;
	}

	/**
	 * @return the appointmentDate
	 */
	public Date getAppointmentDate()
	{
		return appointmentDate;
	}

	public String getAppointmentDuration()
	{
		return appointmentDuration;
	}

	public String getAppointmentReason()
	{
		return appointmentReason;
	}

	public String getAppointmentStatus()
	{
		return appointmentStatus;
	}

	/**
	 * @return the appointmentTime
	 */
	public String getAppointmentTime()
	{
		return appointmentTime;
	}

	/**
	 * @return the assistingPhysician
	 */
	public String getAssistingPhysician()
	{
		return assistingPhysician;
	}

	public Long getCaseId()
	{
		return caseId;
	}

	/**
	 * @return the caseObj
	 */
	public Case getCaseObj()
	{
		return caseObj;
	}

	/**
	 * Returns 0 when charges is null or empty, otherwise the list size boxed as a Long;
	 * mergeCharges uses it on the update to find the last index.
	 */
	public Long getChargeCount()
	{
		long chargeCount = 0L;

		if ((charges != null) && (!charges.isEmpty()))
		{
			chargeCount = charges.size();
		}

		return chargeCount;
	}

	public MDTVector getCharges()
	{
		return charges;
	}

	/**
	 * @return the complaint
	 */
	public String getComplaint()
	{
		return complaint;
	}

	/**
	 * @return the createdDate
	 */
	public Date getCreatedDate()
	{
		return createdDate;
	}

	public Date getDateOfServiceBegin()
	{
		return dateOfServiceBegin;
	}

	public Date getDateOfServiceEnd()
	{
		return dateOfServiceEnd;
	}

	public Date getDialysisVisitDate()
	{
		return dialysisVisitDate;
	}

	public String getDialysisVisitType()
	{
		return dialysisVisitType;
	}

	public Date getDisabledFrom()
	{
		return disabledFrom;
	}

	public Date getDisabledTo()
	{
		return disabledTo;
	}

	public String getDurationUnits()
	{
		return durationUnits;
	}

	public Date getEstimatedDob()
	{
		return estimatedDob;
	}

	/**
	 * Prefixes "A:" with the appointment date when one exists. Otherwise it uses "V:" with the end
	 * of service date, else the created date, else nothing. Then it appends " - " and the
	 * location. A visit with only a created date and location Clinic gives "V:" plus that date
	 * plus " - Clinic"; a null location appears as the text null.
	 */
	public String getLabel()
	{
		String display = "";

		if (getAppointmentDate() != null)
		{
			display = "A:" + DateUtil.convertToString(getAppointmentDate());
		}
		else
		{
			display = "V:" + (getDateOfServiceEnd() != null ? DateUtil.convertToString(getDateOfServiceEnd()) : getCreatedDate() != null ? DateUtil.convertToString(getCreatedDate()) : "");
		}

		display += " - " + getLocation();

		return display;
	}

	/**
	 * @return the lastSeenDate
	 */
	public Date getLastSeenDate()
	{
		return lastSeenDate;
	}

	/**
	 * @return the lastWorkedDate
	 */
	public Date getLastWorkedDate()
	{
		return lastWorkedDate;
	}

	/**
	 * @return the lastXrayDate
	 */
	public Date getLastXrayDate()
	{
		return lastXrayDate;
	}

	/**
	 * @return the location
	 */
	public String getLocation()
	{
		return location;
	}

	/**
	 * @return the notes
	 */
	public String getNotes()
	{
		return notes;
	}

	/**
	 * @return the onsetIllnessDate
	 */
	public Date getOnsetIllnessDate()
	{
		return onsetIllnessDate;
	}

	/**
	 * @return the onsetInjuryDate
	 */
	public Date getOnsetInjuryDate()
	{
		return onsetInjuryDate;
	}

	/**
	 * @return the onsetLmpDate
	 */
	public Date getOnsetLmpDate()
	{
		return onsetLmpDate;
	}

	/**
	 * @return the orderDate
	 */
	public Date getOrderDate()
	{
		return orderDate;
	}

	/**
	 * @return the patientId
	 */
	public Long getPatientId()
	{
		return patientId;
	}

	public String getPos()
	{
		return pos;
	}

	public String getPosDesc()
	{
		return posDesc;
	}

	/**
	 * @return the priorIllnessDate
	 */
	public Date getPriorIllnessDate()
	{
		return priorIllnessDate;
	}

	/**
	 * @return the referringPhysician
	 */
	public String getReferringPhysician()
	{
		return referringPhysician;
	}

	/**
	 * @return the renderingProvider
	 */
	public String getRenderingProvider()
	{
		return renderingProvider;
	}

	public Date getReturnToWork()
	{
		return returnToWork;
	}

	/**
	 * @return the room
	 */
	public String getRoom()
	{
		return room;
	}

	/**
	 * @return the supervisingProvider
	 */
	public String getSupervisingProvider()
	{
		return supervisingProvider;
	}

	/**
	 * Scans udfs in order and returns the first entry whose key equals key under Long.equals. It
	 * returns null when the list is null or empty or nothing matches, which includes a null key.
	 */
	@Override
	public UdfInfo getUdfInfoForKey(Long key)
	{
		UdfInfo udfInfo = null;

		if (udfs != null && !udfs.isEmpty())
		{
			for (int i = 0; i < udfs.size(); i++)
			{
				UdfInfo info = (UdfInfo) udfs.get(i);

				if (info.getUdfKey().equals(key))
				{
					udfInfo = info;
					break;
				}
			}
		}

		return udfInfo;
	}

	public MDTVector getUdfs()
	{
		return udfs;
	}

	public String getVideoConferencePassword()
	{
		return videoConferencePassword;
	}

	public String getVideoConferenceRoom()
	{
		return videoConferenceRoom;
	}

	public Long getVisitId()
	{
		return visitId;
	}

	/**
	 * Counts any charge, whatever its status.
	 */
	public boolean hasCharges()
	{
		return charges != null && !charges.isEmpty();
	}

	/**
	 * True when at least one charge reports isUpdateRemote; it stops at the first such charge and
	 * returns false for a null or empty list.
	 */
	public boolean hasLocalCacheCharges()
	{
		boolean hasLocalCacheCharges = false;

		if (charges != null && !charges.isEmpty())
		{
			for (int i = 0; i < charges.size(); i++)
			{
				Charge charge = ((Charge) charges.elementAt(i));

				if (charge.isUpdateRemote())
				{
					hasLocalCacheCharges = true;
					break;
				}
			}
		}

		return hasLocalCacheCharges;
	}

	/**
	 * Has at least one charge that is ready for submission (no charges have to
	 * be marked submit to process)
	 * @return if charges exist and at least one is "submittable"
	 */
	public boolean hasSubmittableCharges()
	{
		boolean hasSubs = false;

		// Calls size on charges directly, so the list must be non-null. A charge qualifies when
		// its status is null, empty, whitespace or SUBMIT in any letter case: "submit" qualifies,
		// "SENT" does not.
		for (int i = 0; i < charges.size(); i++)
		{
			Charge chrg = (Charge)charges.get(i);

			if (StringUtils.isBlank(chrg.getChargeStatus()) ||
				"SUBMIT".equalsIgnoreCase(chrg.getChargeStatus()))
			{
				hasSubs = true;
				break;
			}
		}

		return hasSubs;
	}

	/**
	 * True whenever the list holds any charge, with no status check; like hasSubmittableCharges it
	 * needs a non-null list.
	 */
	public boolean hasUnsubmittedCharges()
	{
		return charges.size() > 0;
	}

	/**
	 * Copies case-level defaults onto this visit and overwrites the current values, even with
	 * nulls. The case's default location becomes the visit location, and its referring provider
	 * becomes the referring physician.
	 */
	public void inherit(Case caseObj)
	{
		setReferringPhysician(caseObj.getReferringProvider());
		setPriorIllnessDate(caseObj.getPriorIllnessDate());
		setLastXrayDate(caseObj.getLastXrayDate());
		setEstimatedDob(caseObj.getEstimatedDob());
		setLastWorkedDate(caseObj.getLastWorkedDate());
		setReturnToWork(caseObj.getReturnToWork());
		setDisabledFrom(caseObj.getDisabledFrom());
		setDisabledTo(caseObj.getDisabledTo());
		setOnsetIllnessDate(caseObj.getOnsetIllnessDate());
		setOnsetInjuryDate(caseObj.getOnsetInjuryDate());
		setOnsetLmpDate(caseObj.getOnsetLmpDate());
		setLastSeenDate(caseObj.getLastSeenDate());
		setSpecialProgram(caseObj.isSpecialProgram());
		setPregnant(caseObj.isPregnant());
		setRoom(caseObj.getRoom());
		setLocation(caseObj.getDefaultLocation());
		setPos(caseObj.getPos());
		setPosDesc(caseObj.getPosDesc());
		setSupervisingProvider(caseObj.getSupervisingProvider());
	}

	/**
	 * @return the assignmentOfBenefits
	 */
	public boolean isAssignmentOfBenefits()
	{
		return assignmentOfBenefits;
	}

	public boolean isBilled()
	{
		return billed;
	}

	/**
	 * Without children, only the visit's own isUpdateRemote flag counts. With children, any charge
	 * at all makes the visit dirty, whatever the state of each charge.
	 */
	public boolean isDirty(boolean includeChildElements)
	{
		if (!includeChildElements)
			return isUpdateRemote();
		else
		{
			if (isUpdateRemote())
				return true;
			else
				return hasCharges();
		}
	}

	/**
	 * A null id counts as not synced, and so does any negative id, such as the -1 set by the
	 * constructor.
	 */
	public boolean isNotSync()
	{
		boolean notSync = false;

		if (visitId == null || visitId < 0L)
		{
			notSync = true;
		}

		return notSync;
	}

	/**
	 * @return the pregnant
	 */
	public boolean isPregnant()
	{
		return pregnant;
	}

	/**
	 * @return the specialProgram
	 */
	public boolean isSpecialProgram()
	{
		return specialProgram;
	}

	/**
	 * Plain fields are taken from the update only when it is flagged as server updated. ICDs,
	 * service dates, last modified id, UDFs and charges are merged either way, and this visit is
	 * always marked as cache changed.
	 */
	public void merge(Visit update)
	{
		// If entire object was updated from server then update all data,
		// otherwise just merge the child items (udfs, charges)

		if (update.isServerUpdated())
		{
			this.setLocation(update.getLocation());

			this.setPatientId(update.getPatientId());
			this.setCaseId(update.getCaseId());

			this.setVisitId(getVisitId());
			this.setAssistingPhysician(update.getAssistingPhysician());
			this.setComplaint(update.getComplaint());
			this.setNotes(update.getNotes());
			this.setReferringPhysician(update.getReferringPhysician());
			this.setRoom(update.getRoom());
			this.setPriorIllnessDate(update.getPriorIllnessDate());
			this.setOrderDate(update.getOrderDate());
			this.setRenderingProvider(update.getRenderingProvider());
			this.setSupervisingProvider(update.getSupervisingProvider());
			this.setLastXrayDate(update.getLastXrayDate());
			this.setEstimatedDob(update.getEstimatedDob());
			this.setLastWorkedDate(update.getLastWorkedDate());
			this.setReturnToWork(update.getReturnToWork());
			this.setDisabledFrom(update.getDisabledFrom());
			this.setDisabledTo(update.getDisabledTo());
			this.setOnsetIllnessDate(update.getOnsetIllnessDate());
			this.setOnsetInjuryDate(update.getOnsetInjuryDate());
			this.setOnsetLmpDate(update.getOnsetLmpDate());
			this.setLastSeenDate(update.getLastSeenDate());
			this.setSpecialProgram(update.isSpecialProgram());
			this.setAssignmentOfBenefits(update.isAssignmentOfBenefits());
			this.setPregnant(update.isPregnant());
			this.setBilled(update.isBilled());
			this.setCreatedDate(update.getCreatedDate());
			this.setAppointmentDate(update.getAppointmentDate());
			this.setAppointmentTime(update.getAppointmentTime());
			this.setDialysisVisitType(update.getDialysisVisitType());
			this.setDialysisVisitDate(update.getDialysisVisitDate());

			this.setPos(update.getPos());
			this.setPosDesc(update.getPosDesc());

			this.setAppointmentDuration(update.getAppointmentDuration());
			this.setDurationUnits(update.getDurationUnits());
			this.setAppointmentReason(update.getAppointmentReason());
			this.setAppointmentStatus(update.getAppointmentStatus());
			this.setVideoConferenceRoom(update.getVideoConferenceRoom());
			this.setVideoConferencePassword(update.getVideoConferencePassword());
		}

		this.setCacheChanged(true);

		this.mergeIcds(update);

		// Widens the service range: begin keeps the earlier date and end keeps the later one. With
		// a local begin on day 5 and an update begin on day 3, begin becomes day 3. A null local
		// value takes the update's value even if that is also null, while a null update value
		// leaves a set local value alone.
		if (this.getDateOfServiceBegin() == null || (update.getDateOfServiceBegin() != null && this.getDateOfServiceBegin().after(update.getDateOfServiceBegin())))
		{
			this.setDateOfServiceBegin(update.getDateOfServiceBegin());
		}

		if (this.getDateOfServiceEnd() == null || (update.getDateOfServiceEnd() != null && this.getDateOfServiceEnd().before(update.getDateOfServiceEnd())))
		{
			this.setDateOfServiceEnd(update.getDateOfServiceEnd());
		}

		this.setLastModifiedId(update.getLastModifiedId());

		// UDFs are matched by numeric key. A matching local entry takes the update's serialized
		// value, and an unmatched update entry is added as a copy, so entries found only locally
		// stay.
		if (update.udfs != null && !update.udfs.isEmpty())
		{
			for (int f = 0; f < update.udfs.size(); f++)
			{
				UdfInfo udfInfoUpdate = (UdfInfo) update.udfs.elementAt(f);
				boolean udfSet = false;

				if (udfs != null && !udfs.isEmpty())
				{
					for (int f1 = 0; f1 < udfs.size(); f1++)
					{
						UdfInfo udfInfoLocal = (UdfInfo) udfs.elementAt(f1);
						if (udfInfoLocal.getUdfKey().longValue() == udfInfoUpdate.getUdfKey().longValue())
						{
							udfInfoLocal.setSerializedValue(udfInfoUpdate.getSerializedValue());
							udfSet = true;
							break;
						}
					}
				}

				if (!udfSet)
				{
					udfs.addElement(udfInfoUpdate.copyObject());
				}
			}
		}

		mergeCharges(update);
	}

	/**
	 * Adds each update charge whose id is not already present and leaves existing local charges
	 * untouched. Walking the update from its last charge backwards and inserting at index 0 keeps
	 * the new charges in the update's order, ahead of the local ones: local [B] with update [A, B,
	 * C] becomes [A, C, B].
	 */
	public void mergeCharges(Visit update)
	{
		for (int f = update.getChargeCount().intValue() - 1; f >= 0; f--)
		{
			Charge chargeUpdate = (Charge) update.getCharges().get(f);
			boolean chargeSet = false;

			for (int f1 = 0; f1 < charges.size(); f1++)
			{
				Charge chargeLocal = (Charge) charges.get(f1);
				if (chargeLocal.getChargeId().longValue() == chargeUpdate.getChargeId().longValue())
				{
					chargeSet = true;
					break;
				}
			}

			if (!chargeSet)
			{
				charges.add(0, chargeUpdate);
			}
		}

		// Runs once, after all insertions, so it sees the final order of the list.
		PatientListUtil.resetMostRecent(charges);
	}

	/**
	 * Run after this visit gets its id: each charge is marked as cache changed and given this
	 * visitId.
	 */
	public void propagatePrimaryKey()
	{
		if (charges != null && !charges.isEmpty())
		{
			for (int f = 0; f < charges.size(); f++)
			{
				Charge charge = (Charge) charges.elementAt(f);
				charge.setCacheChanged(true);
				charge.setVisitId(visitId);
			}
		}
	}

	/**
	 * @param appointmentDate
	 *            the appointmentDate to set
	 */
	public void setAppointmentDate(Date appointmentDate)
	{
		this.appointmentDate = appointmentDate;
	}

	public void setAppointmentDuration(String appointmentDuration)
	{
		this.appointmentDuration = appointmentDuration;
	}

	public void setAppointmentReason(String appointmentReason)
	{
		this.appointmentReason = appointmentReason;
	}

	public void setAppointmentStatus(String appointmentStatus)
	{
		this.appointmentStatus = appointmentStatus;
	}

	/**
	 * @param appointmentTime
	 *            the appointmentTime to set
	 */
	public void setAppointmentTime(String appointmentTime)
	{
		this.appointmentTime = appointmentTime;
	}

	/**
	 * @param assignmentOfBenefits
	 *            the assignmentOfBenefits to set
	 */
	public void setAssignmentOfBenefits(boolean assignmentOfBenefits)
	{
		this.assignmentOfBenefits = assignmentOfBenefits;
	}

	/**
	 * @param assistingPhysician
	 *            the assistingPhysician to set
	 */
	public void setAssistingPhysician(String assistingPhysician)
	{
		this.assistingPhysician = assistingPhysician;
	}

	public void setBilled(boolean billed)
	{
		this.billed = billed;
	}

	public void setCaseId(Long caseId)
	{
		this.caseId = caseId;
	}

	/**
	 * @param caseObj
	 *            the caseObj to set
	 */
	public void setCaseObj(Case caseObj)
	{
		this.caseObj = caseObj;
	}

	/**
	 * Replaces the list reference; hasSubmittableCharges, hasUnsubmittedCharges and mergeCharges
	 * call methods on it without a null check, so they need a non-null list.
	 */
	public void setCharges(MDTVector charges)
	{
		this.charges = charges;
	}

	/**
	 * @param complaint
	 *            the complaint to set
	 */
	public void setComplaint(String complaint)
	{
		this.complaint = complaint;
	}

	/**
	 * @param createdDate
	 *            the createdDate to set
	 */
	public void setCreatedDate(Date createdDate)
	{
		this.createdDate = createdDate;
	}

	public void setDateOfServiceBegin(Date dateOfServiceBegin)
	{
		this.dateOfServiceBegin = dateOfServiceBegin;
	}

	public void setDateOfServiceEnd(Date dateOfServiceEnd)
	{
		this.dateOfServiceEnd = dateOfServiceEnd;
	}

	public void setDialysisVisitDate(Date dialysisVisitDate)
	{
		this.dialysisVisitDate = dialysisVisitDate;
	}

	public void setDialysisVisitType(String dialysisVisitType)
	{
		this.dialysisVisitType = dialysisVisitType;
	}

	public void setDisabledFrom(Date disabledFrom)
	{
		this.disabledFrom = disabledFrom;
	}

	public void setDisabledTo(Date disabledTo)
	{
		this.disabledTo = disabledTo;
	}

	public void setDurationUnits(String durationUnits)
	{
		this.durationUnits = durationUnits;
	}

	public void setEstimatedDob(Date estimatedDob)
	{
		this.estimatedDob = estimatedDob;
	}

	/**
	 * @param lastSeenDate
	 *            the lastSeenDate to set
	 */
	public void setLastSeenDate(Date lastSeenDate)
	{
		this.lastSeenDate = lastSeenDate;
	}

	/**
	 * @param lastWorkedDate
	 *            the lastWorkedDate to set
	 */
	public void setLastWorkedDate(Date lastWorkedDate)
	{
		this.lastWorkedDate = lastWorkedDate;
	}

	/**
	 * @param lastXrayDate
	 *            the lastXrayDate to set
	 */
	public void setLastXrayDate(Date lastXrayDate)
	{
		this.lastXrayDate = lastXrayDate;
	}

	/**
	 * @param location
	 *            the location to set
	 */
	public void setLocation(String location)
	{
		this.location = location;
	}

	/**
	 * Marks this visit as changed and not in the database, then sets patientId. It passes the new
	 * key on to every charge and resets the save status of every UDF entry.
	 */
	public void setNewPatientKeyToChildren(Long patientKey)
	{
		this.setCacheChanged(true);
		this.setInDatabase(false);

		this.setPatientId(patientKey);

		if (charges != null && !charges.isEmpty())
		{
			for (int f = 0; f < charges.size(); f++)
			{
				((Charge) charges.elementAt(f)).setNewPatientKeyToChildren(patientKey);
			}
		}

		if (udfs != null && !udfs.isEmpty())
		{
			for (int f = 0; f < udfs.size(); f++)
			{
				((UdfInfo) udfs.get(f)).resetSaveStatus();
			}
		}
	}

	/**
	 * @param notes
	 *            the notes to set
	 */
	public void setNotes(String notes)
	{
		this.notes = notes;
	}

	/**
	 * @param onsetIllnessDate
	 *            the onsetIllnessDate to set
	 */
	public void setOnsetIllnessDate(Date onsetIllnessDate)
	{
		this.onsetIllnessDate = onsetIllnessDate;
	}

	/**
	 * @param onsetInjuryDate
	 *            the onsetInjuryDate to set
	 */
	public void setOnsetInjuryDate(Date onsetInjuryDate)
	{
		this.onsetInjuryDate = onsetInjuryDate;
	}

	/**
	 * @param onsetLmpDate
	 *            the onsetLmpDate to set
	 */
	public void setOnsetLmpDate(Date onsetLmpDate)
	{
		this.onsetLmpDate = onsetLmpDate;
	}

	/**
	 * @param orderDate
	 *            the orderDate to set
	 */
	public void setOrderDate(Date orderDate)
	{
		this.orderDate = orderDate;
	}

	/**
	 * @param patientId
	 *            the patientId to set
	 */
	public void setPatientId(Long patientId)
	{
		this.patientId = patientId;
	}

	public void setPos(String pos)
	{
		this.pos = pos;
	}

	public void setPosDesc(String posDesc)
	{
		this.posDesc = posDesc;
	}

	/**
	 * @param pregnant
	 *            the pregnant to set
	 */
	public void setPregnant(boolean pregnant)
	{
		this.pregnant = pregnant;
	}

	/**
	 * @param priorIllnessDate
	 *            the priorIllnessDate to set
	 */
	public void setPriorIllnessDate(Date priorIllnessDate)
	{
		this.priorIllnessDate = priorIllnessDate;
	}

	/**
	 * @param referringPhysician
	 *            the referringPhysician to set
	 */
	public void setReferringPhysician(String referringPhysician)
	{
		this.referringPhysician = referringPhysician;
	}

	/**
	 * @param renderingProvider
	 *            the renderingProvider to set
	 */
	public void setRenderingProvider(String renderingProvider)
	{
		this.renderingProvider = renderingProvider;
	}

	public void setReturnToWork(Date returnToWork)
	{
		this.returnToWork = returnToWork;
	}

	/**
	 * @param room
	 *            the room to set
	 */
	public void setRoom(String room)
	{
		this.room = room;
	}

	/**
	 * @param specialProgram
	 *            the specialProgram to set
	 */
	public void setSpecialProgram(boolean specialProgram)
	{
		this.specialProgram = specialProgram;
	}

	/**
	 * @param supervisingProvider
	 *            the supervisingProvider to set
	 */
	public void setSupervisingProvider(String supervisingProvider)
	{
		this.supervisingProvider = supervisingProvider;
	}

	public void setUdfs(MDTVector udfs)
	{
		this.udfs = udfs;
	}

	public void setVideoConferencePassword(String videoConferencePassword)
	{
		this.videoConferencePassword = videoConferencePassword;
	}

	public void setVideoConferenceRoom(String videoConferenceRoom)
	{
		this.videoConferenceRoom = videoConferenceRoom;
	}

	/**
	 * @param visitId
	 *            the visitId to set
	 */
	public void setVisitId(Long visitId)
	{
		this.visitId = visitId;
	}

    /**
     * Takes only the referring physician from the patient and overwrites the current value, even
     * with null.
     */
    public void inherit(Patient patient)
    {
        setReferringPhysician(patient.getReferring());
    }
}
