/*
 * Holds one case of a patient: accident, disability, onset and hospitalization dates, billing
 * flags, provider and location strings, a vector of Visit objects and a vector of UdfInfo values.
 * The charge and dirty queries walk the visits and ask each one, so their answers depend on which
 * visits are loaded. copyObject and merge move the scalar fields, ICDs and udfs from one case to
 * another, matching udfs on their key. A caseId that is null or negative marks a case that is not
 * yet synced. propagatePrimaryKey and setNewPatientKeyToChildren push the case and patient ids
 * down into the visits.
 */
package com.zentedor.mdcoder.dao.model;

import com.renvorio.mdcoder.dao.model.BaseIcdEnabled;
import com.renvorio.mdcoder.dao.model.BaseUdf;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.GenericErrorStatus;
import com.renvorio.mdcoder.util.StringUtil;

import java.util.Date;

/**
 * The ICD handling (copyIcdsToObject, mergeIcds) and the status flags used here (isUpdateRemote,
 * setCacheChanged, setInDatabase, isServerUpdated, lastModifiedId) come from BaseIcdEnabled or its
 * parents. BaseUdf is why getUdfInfoForKey is an override.
 */
public class Case extends BaseIcdEnabled implements BaseUdf
{
    /**
     * Starts at -1 from the constructor; isNotSync reports true while it is null or negative, and
     * propagatePrimaryKey copies it into every visit.
     */
    public Long caseId;
    /**
     * Starts at -1; setNewPatientKeyToChildren replaces it and passes the new key on to the
     * visits.
     */
    public Long patientId;
    public Date accidentDate;
    public String desc;
    public String accidentState;
    public Date disabledFrom;
    public Date disabledTo;
    public Date initialTreatmentDate;
    public Date lastSeenDate;
    public Date lastWorkedDate;
    public Date lastXrayDate;
    public Date onsetLmpDate;
    public Date onsetInjuryDate;
    public Date onsetIllnessDate;
    public Date priorIllnessDate;
    public Date hospitalizationFrom;
    public Date hospitalizationTo;
    public boolean specialProgram;
    public Date returnToWork;
    public Date effectiveDate;
    public Date expirationDate;
    public String caseType;
    public boolean accidentOther;
    public boolean accidentAuto;
    public boolean employmentRelated;
    public boolean pregnant;
    public Date dateCareAssumed;
    public Date dateCareRelinquished;
    public Date estimatedDob;
    public boolean crimeVictim;
    public String referringProvider;
    public String room;
    public String defaultLocation;
    public String pos;
    public String posDesc;
    public String supervisingProvider;
    /**
     * Transient, so Java serialization leaves it out; neither copyObject nor merge carries it
     * over.
     */
    public transient Patient patient;

    // Vector of Visit
    public MDTVector visits = new MDTVector();
    // Vector of UdfInfo
    public MDTVector udfs = new MDTVector();

    /**
     * The -1 ids mark a case with no stored identity yet, so isNotSync is true for a freshly built
     * Case.
     */
    public Case()
    {
        patientId = new Long(-1);
        caseId = new Long(-1);
    }

    /**
     * Setters assign by reference, so the copy shares the same Date objects as this case. Visits
     * and the transient patient are not copied: the copy keeps its own empty visits vector. Udfs
     * are cloned one by one through UdfInfo.copyObject.
     */
    public Case copyObject()
    {
        Case copy = new Case();
        copy.setCaseId(getCaseId());
        copy.setPatientId(getPatientId());
        copy.setAccidentDate(getAccidentDate());
        copy.setDesc(getDesc());
        copy.setAccidentState(getAccidentState());
        copy.setDisabledFrom(getDisabledFrom());
        copy.setDisabledTo(getDisabledTo());
        copy.setInitialTreatmentDate(getInitialTreatmentDate());
        copy.setLastSeenDate(getLastSeenDate());
        copy.setLastWorkedDate(getLastWorkedDate());
        copy.setLastXrayDate(getLastXrayDate());

        copy.setOnsetLmpDate(getOnsetLmpDate());
        copy.setOnsetInjuryDate(getOnsetInjuryDate());
        copy.setOnsetIllnessDate(getOnsetIllnessDate());

        copy.setPriorIllnessDate(getPriorIllnessDate());
        copy.setHospitalizationFrom(getHospitalizationFrom());
        copy.setHospitalizationTo(getHospitalizationTo());
        copy.setSpecialProgram(isSpecialProgram());
        copy.setReturnToWork(getReturnToWork());
        copy.setEffectiveDate(getEffectiveDate());
        copy.setExpirationDate(getExpirationDate());
        copy.setCaseType(getCaseType());
        copy.setAccidentOther(isAccidentOther());
        copy.setAccidentAuto(isAccidentAuto());
        copy.setEmploymentRelated(isEmploymentRelated());
        copy.setPregnant(isPregnant());
        copy.setDateCareAssumed(getDateCareAssumed());
        copy.setDateCareRelinquished(getDateCareRelinquished());
        copy.setEstimatedDob(getEstimatedDob());
        copy.setCrimeVictim(isCrimeVictim());
        copy.setReferringProvider(getReferringProvider());
        copy.setRoom(getRoom());
        copy.setDefaultLocation(getDefaultLocation());
        copy.setPos(getPos());
        copy.setPosDesc(getPosDesc());
        copy.setSupervisingProvider(getSupervisingProvider());

        copy.setLastModifiedId(getLastModifiedId());

        // The ICDs are copied by the inherited helper rather than field by field.
        copyIcdsToObject(copy);

        // The copy's udfs start empty, so the inner search only finds a match when this case holds
        // the same key twice. For keys 5, 7, 5 the copy ends with two entries, and key 5 carries
        // the third entry's value.
        if ((getUdfs() != null) && !getUdfs().isEmpty())
        {
            for (int a = 0; a < getUdfs().size(); a++)
            {
                UdfInfo udfToCopy = (UdfInfo)getUdfs().elementAt(a);
                boolean isCopied = false;
                if ((copy.getUdfs() != null) && !copy.getUdfs().isEmpty())
                {
                    for (int b = 0; b < copy.getUdfs().size(); b++)
                    {
                        UdfInfo copyUdf = (UdfInfo)copy.getUdfs().elementAt(b);
                        // Compares longValue rather than the Long objects, because == on two Long
                        // objects tests identity, not value.
                        if (copyUdf.getUdfKey().longValue() == udfToCopy.getUdfKey().longValue())
                        {
                            // Already exists so just set the value.
                            copyUdf.setSerializedValue(udfToCopy.getSerializedValue());
                            isCopied = true;
                            break;
                        }
                    }
                }

                if (!isCopied)
                {
                    // Does not exists so adding new into vector.
                    copy.getUdfs().addElement(udfToCopy.copyObject());
                }
            }
        }

        return copy;
    }

    public Date getAccidentDate()
    {
        return accidentDate;
    }

    public String getAccidentState()
    {
        return accidentState;
    }

    public Long getCaseId()
    {
        return caseId;
    }

    public String getCaseType()
    {
        return caseType;
    }

    // Sum of the charge counts of the visits that have charges.
    public Long getChargeCount()
    {
        // A Long is used, so each += unboxes and reboxes the total; with null or empty visits the
        // result is 0.
        Long chargeCount = new Long(0);		// Get number of charges.

        if ((visits != null) && !visits.isEmpty())
        {
            for (int a = 0; a < visits.size(); a++)
            {
                Visit visit = (Visit)visits.elementAt(a);
                // Visits whose hasCharges is false are skipped, so their getChargeCount is never
                // called.
                if (visit.hasCharges())
                {
                    long visitChargeCount = visit.getChargeCount().longValue();
                    chargeCount += visitChargeCount;
                }
            }
        }

        return chargeCount;
    }

    public Date getDateCareAssumed()
    {
        return dateCareAssumed;
    }

    public Date getDateCareRelinquished()
    {
        return dateCareRelinquished;
    }

    public String getDefaultLocation()
    {
        return defaultLocation;
    }

    public String getDesc()
    {
        return desc;
    }

    public Date getDisabledFrom()
    {
        return disabledFrom;
    }

    public Date getDisabledTo()
    {
        return disabledTo;
    }

    public Date getEffectiveDate()
    {
        return effectiveDate;
    }

    public Date getEstimatedDob()
    {
        return estimatedDob;
    }

    public Date getExpirationDate()
    {
        return expirationDate;
    }

    public Date getHospitalizationFrom()
    {
        return hospitalizationFrom;
    }

    public Date getHospitalizationTo()
    {
        return hospitalizationTo;
    }

    public Date getInitialTreatmentDate()
    {
        return initialTreatmentDate;
    }

    /**
     * Builds "location - caseType", adding " - date" only when the hospitalization from date turns
     * into a non-empty string. With no location, case type WC and no date, the result is "Not
     * assigned - WC".
     */
    public String getLabel()
    {
        // Location - case type - hospitalization from date.
        String defaultLocation = getDefaultLocation();
        if(StringUtil.isEmpty(defaultLocation))
        {
            defaultLocation = "Not assigned";
        }
        Date theDate = getHospitalizationFrom();
        String hospitalizationDate = DateUtil.convertToString(theDate);
        // An empty date string leaves out the separator as well, so the label does not end in a
        // dangling " - ".
        if(StringUtil.isEmpty(hospitalizationDate))
        {
            hospitalizationDate = "";
        }
        else
        {
            hospitalizationDate = " - " + hospitalizationDate;
        }
        StringBuilder sbResponse = new StringBuilder(defaultLocation).append(" - ")
                .append(getCaseType())
        .append(hospitalizationDate);
        return sbResponse.toString();
    }

    public Date getLastSeenDate()
    {
        return lastSeenDate;
    }

    public Date getLastWorkedDate()
    {
        return lastWorkedDate;
    }

    public Date getLastXrayDate()
    {
        return lastXrayDate;
    }

    /**
     * Returns null when there are no visits; otherwise it returns the first element and does no
     * sorting itself.
     */
    public Visit getMostRecentVisit()
    {
        Visit visit = null;

        if ((getVisits() != null) && !getVisits().isEmpty())
        {
            // Sorted.
            visit = (Visit)getVisits().elementAt(0);
        }

        return visit;
    }

    public Date getOnsetIllnessDate()
    {
        return onsetIllnessDate;
    }

    public Date getOnsetInjuryDate()
    {
        return onsetInjuryDate;
    }

    public Date getOnsetLmpDate()
    {
        return onsetLmpDate;
    }

    public Patient getPatient()
    {
        return patient;
    }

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

    public Date getPriorIllnessDate()
    {
        return priorIllnessDate;
    }

    public String getReferringProvider()
    {
        return referringProvider;
    }

    public Date getReturnToWork()
    {
        return returnToWork;
    }

    public String getRoom()
    {
        return room;
    }

    public String getSupervisingProvider()
    {
        return supervisingProvider;
    }

    /**
     * Linear scan that returns the first udf whose key equals udfKey, or null if none does.
     * Long.equals is false for a null argument, so a null udfKey finds nothing.
     */
    @Override
    public UdfInfo getUdfInfoForKey(Long udfKey)
    {
        UdfInfo udf = null;

        if ((udfs != null) && !udfs.isEmpty())
        {
            for (int a = 0; a < udfs.size(); a++)
            {
                UdfInfo nextUdf = (UdfInfo)udfs.get(a);
                if (nextUdf.getUdfKey().equals(udfKey))
                {
                    udf = nextUdf;
                    break;
                }
            }
        }

        return udf;
    }

    public MDTVector getUdfs()
    {
        return udfs;
    }

    public MDTVector getVisits()
    {
        return visits;
    }

    /**
     * Stops at the first visit that reports charges; null or empty visits give false.
     */
    public boolean hasCharges()
    {
        boolean hasCharges = false;

        if ((visits != null) && !visits.isEmpty())
        {
            for (int a = 0; a < visits.size(); a++)
            {
                Visit visit = (Visit)visits.elementAt(a);
                if (visit.hasCharges())
                {
                    hasCharges = true;
                    break;
                }
            }
        }

        return hasCharges;
    }

    // Does the case have any charges in the client cache.
    public boolean hasLocalCacheCharges()
    {
        boolean hasLocalCacheCharges = false;

        if ((visits != null) && !visits.isEmpty())
        {
            for (int a = 0; a < visits.size(); a++)
            {
                Visit visit = (Visit)visits.elementAt(a);
                if (visit.hasLocalCacheCharges())
                {
                    hasLocalCacheCharges = true;
                    break;
                }
            }
        }

        return hasLocalCacheCharges;
    }

    /**
     * Returns true at the first visit with submittable charges; an empty vector gives false.
     */
    public boolean hasSubmittableCharges()
    {
        for(int i = 0; i < visits.size(); i++)
        {
            Visit visit = (Visit)visits.get(i);
            if(visit.hasSubmittableCharges())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the vector is non-null and holds at least one element.
     */
    public boolean hasVisits()
    {
        boolean hasVisits = false;

        if ((visits != null) && !visits.isEmpty())
        {
            hasVisits = true;
        }

        return hasVisits;
    }

    // Will inherit these values from patient.
    public void inherit(Patient patient)
    {
        setReferringProvider(patient.getReferring());
        setDefaultLocation(patient.getServiceLocation());
        setRoom(patient.getServiceRoom());
        setPos(patient.getPos());
        setPosDesc(patient.getPosDesc());
    }

    public boolean isAccidentAuto()
    {
        return accidentAuto;
    }

    public boolean isAccidentOther()
    {
        return accidentOther;
    }

    public boolean isCrimeVictim()
    {
        return crimeVictim;
    }

    /**
     * With checkChildren false only this case's own remote-update flag counts. With it true, each
     * visit is asked in turn, with checkCharges passed on, and the loop stops at the first dirty
     * visit.
     */
    public boolean isDirty(boolean checkChildren, boolean checkCharges)
    {
        boolean isDirty = false;

        if (!checkChildren)
        {
            isDirty = isUpdateRemote();
        }
        else
        {
            isDirty = isUpdateRemote();
            if (!isDirty)
            {
                if ((visits != null) && !visits.isEmpty())
                {
                    for (int a = 0; a < visits.size(); a++)
                    {
                        Visit visit = (Visit)visits.elementAt(a);
                        if (visit.isDirty(checkCharges))
                        {
                            isDirty = true;
                            break;
                        }
                    }
                }
            }
        }

        return isDirty;
    }

    /**
     * Checks the range without reporting any message.
     */
    public boolean isDosWithinHospitalizationRange(Date dos)
    {
        return isDosWithinHospitalizationRange(dos, null);
    }

    public boolean isEmploymentRelated()
    {
        return employmentRelated;
    }

    /**
     * True for a new case, because the constructor sets caseId to -1.
     */
    public boolean isNotSync()
    {
        return (caseId == null) || (caseId.longValue() < 0);
    }

    public boolean isPregnant()
    {
        return pregnant;
    }

    public boolean isSpecialProgram()
    {
        return specialProgram;
    }

    /**
     * The scalar fields are taken only when caseToMerge is marked server-updated. The cache flag,
     * ICDs, lastModifiedId and udfs are handled either way, and visits are never merged. For udfs,
     * if this case has keys 1 and 2 and the incoming case has 2 and 3, key 2 takes the incoming
     * value, a copy of 3 is added and 1 is kept.
     */
    public void merge(Case caseToMerge)
    {
        if (caseToMerge.isServerUpdated())
        {
            // Got from server so populating.
            setCaseId(caseToMerge.getCaseId());
            setPatientId(caseToMerge.getPatientId());
            setAccidentDate(caseToMerge.getAccidentDate());
            setDesc(caseToMerge.getDesc());
            setAccidentState(caseToMerge.getAccidentState());
            setDisabledFrom(caseToMerge.getDisabledFrom());
            setDisabledTo(caseToMerge.getDisabledTo());
            setInitialTreatmentDate(caseToMerge.getInitialTreatmentDate());
            setLastSeenDate(caseToMerge.getLastSeenDate());
            setLastWorkedDate(caseToMerge.getLastWorkedDate());
            setLastXrayDate(caseToMerge.getLastXrayDate());

            setOnsetLmpDate(caseToMerge.getOnsetLmpDate());
            setOnsetInjuryDate(caseToMerge.getOnsetInjuryDate());
            setOnsetIllnessDate(caseToMerge.getOnsetIllnessDate());

            setPriorIllnessDate(caseToMerge.getPriorIllnessDate());
            setHospitalizationFrom(caseToMerge.getHospitalizationFrom());
            setHospitalizationTo(caseToMerge.getHospitalizationTo());
            setSpecialProgram(caseToMerge.isSpecialProgram());
            setReturnToWork(caseToMerge.getReturnToWork());
            setEffectiveDate(caseToMerge.getEffectiveDate());
            setExpirationDate(caseToMerge.getExpirationDate());
            setCaseType(caseToMerge.getCaseType());
            setAccidentOther(caseToMerge.isAccidentOther());
            setAccidentAuto(caseToMerge.isAccidentAuto());
            setEmploymentRelated(caseToMerge.isEmploymentRelated());
            setPregnant(caseToMerge.isPregnant());
            setDateCareAssumed(caseToMerge.getDateCareAssumed());
            setDateCareRelinquished(caseToMerge.getDateCareRelinquished());
            setEstimatedDob(caseToMerge.getEstimatedDob());
            setCrimeVictim(caseToMerge.isCrimeVictim());
            setReferringProvider(caseToMerge.getReferringProvider());
            setRoom(caseToMerge.getRoom());
            setDefaultLocation(caseToMerge.getDefaultLocation());
            setPos(caseToMerge.getPos());
            setPosDesc(caseToMerge.getPosDesc());
            setSupervisingProvider(caseToMerge.getSupervisingProvider());
        }

        // Set whether or not the fields were replaced, because the ICD and udf merge below can
        // change the case too.
        setCacheChanged(true);

        // Now deal with the icds explicitly.
        mergeIcds(caseToMerge);
        setLastModifiedId(caseToMerge.getLastModifiedId());

        if ((caseToMerge.udfs != null) && !caseToMerge.udfs.isEmpty())
        {
            for (int a = 0; a < caseToMerge.udfs.size(); a++)
            {
                UdfInfo udfToMerge = (UdfInfo)caseToMerge.udfs.elementAt(a);
                boolean isMerged = false;
                if ((udfs != null) && !udfs.isEmpty())
                {
                    for (int b = 0; b < udfs.size(); b++)
                    {
                        UdfInfo copyUdf = (UdfInfo)udfs.elementAt(b);
                        // Matches on the numeric key value, as copyObject does; an incoming udf
                        // with no match is cloned, not shared.
                        if (copyUdf.getUdfKey().longValue() == udfToMerge.getUdfKey().longValue())
                        {
                            // Already exists so just set the value.
                            copyUdf.setSerializedValue(udfToMerge.getSerializedValue());
                            isMerged = true;
                            break;
                        }
                    }
                }

                if (!isMerged)
                {
                    // Does not exists so adding new into vector.
                    udfs.addElement(udfToMerge.copyObject());
                }
            }
        }
    }

    // Propagates the case id down to the visits.
    public void propagatePrimaryKey()
    {
        if ((visits != null) && !visits.isEmpty())
        {
            for (int a = 0; a < visits.size(); a++)
            {
                Visit visit = (Visit)visits.elementAt(a);
                visit.setCacheChanged(true);
                visit.setCaseId(caseId);
            }
        }
    }

    public void setAccidentAuto(boolean accidentAuto)
    {
        this.accidentAuto = accidentAuto;
    }

    public void setAccidentDate(Date accidentDate)
    {
        this.accidentDate = accidentDate;
    }

    public void setAccidentOther(boolean accidentOther)
    {
        this.accidentOther = accidentOther;
    }

    public void setAccidentState(String accidentState)
    {
        this.accidentState = accidentState;
    }

    public void setCaseId(Long caseId)
    {
        this.caseId = caseId;
    }

    public void setCaseType(String caseType)
    {
        this.caseType = caseType;
    }

    public void setCrimeVictim(boolean crimeVictim)
    {
        this.crimeVictim = crimeVictim;
    }

    public void setDateCareAssumed(Date dateCareAssumed)
    {
        this.dateCareAssumed = dateCareAssumed;
    }

    public void setDateCareRelinquished(Date dateCareRelinquished)
    {
        this.dateCareRelinquished = dateCareRelinquished;
    }

    public void setDefaultLocation(String defaultLocation)
    {
        this.defaultLocation = defaultLocation;
    }

    public void setDesc(String desc)
    {
        this.desc = desc;
    }

    public void setDisabledFrom(Date disabledFrom)
    {
        this.disabledFrom = disabledFrom;
    }

    public void setDisabledTo(Date disabledTo)
    {
        this.disabledTo = disabledTo;
    }

    public void setEffectiveDate(Date effectiveDate)
    {
        this.effectiveDate = effectiveDate;
    }

    public void setEmploymentRelated(boolean employmentRelated)
    {
        this.employmentRelated = employmentRelated;
    }

    public void setEstimatedDob(Date estimatedDob)
    {
        this.estimatedDob = estimatedDob;
    }

    public void setExpirationDate(Date expirationDate)
    {
        this.expirationDate = expirationDate;
    }

    public void setHospitalizationFrom(Date hospitalizationFrom)
    {
        this.hospitalizationFrom = hospitalizationFrom;
    }

    public void setHospitalizationTo(Date hospitalizationTo)
    {
        this.hospitalizationTo = hospitalizationTo;
    }

    public void setInitialTreatmentDate(Date initialTreatmentDate)
    {
        this.initialTreatmentDate = initialTreatmentDate;
    }

    public void setLastSeenDate(Date lastSeenDate)
    {
        this.lastSeenDate = lastSeenDate;
    }

    public void setLastWorkedDate(Date lastWorkedDate)
    {
        this.lastWorkedDate = lastWorkedDate;
    }

    public void setLastXrayDate(Date lastXrayDate)
    {
        this.lastXrayDate = lastXrayDate;
    }

    // Forces this case to set the new patient id to its children and sets it not to be in the db.
    public void setNewPatientKeyToChildren(Long newPatientKey)
    {
        setCacheChanged(true);
        setInDatabase(false);
        setPatientId(newPatientKey);

        if ((visits != null) && !visits.isEmpty())
        {
            for (int a = 0; a < visits.size(); a++)
            {
                Visit visit = (Visit)visits.elementAt(a);
                visit.setNewPatientKeyToChildren(newPatientKey);
            }
        }

        if ((udfs != null) && !udfs.isEmpty())
        {
            for (int a = 0; a < udfs.size(); a++)
            {
                UdfInfo udf = (UdfInfo)udfs.get(a);
                // Force the information to be treated as brand new information.
                udf.resetSaveStatus();
            }
        }
    }

    public void setOnsetIllnessDate(Date onsetIllnessDate)
    {
        this.onsetIllnessDate = onsetIllnessDate;
    }

    public void setOnsetInjuryDate(Date onsetInjuryDate)
    {
        this.onsetInjuryDate = onsetInjuryDate;
    }

    public void setOnsetLmpDate(Date onsetLmpDate)
    {
        this.onsetLmpDate = onsetLmpDate;
    }

    public void setPatient(Patient patient)
    {
        this.patient = patient;
    }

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

    public void setPregnant(boolean pregnant)
    {
        this.pregnant = pregnant;
    }

    public void setPriorIllnessDate(Date priorIllnessDate)
    {
        this.priorIllnessDate = priorIllnessDate;
    }

    public void setReferringProvider(String referringProvider)
    {
        this.referringProvider = referringProvider;
    }

    public void setReturnToWork(Date returnToWork)
    {
        this.returnToWork = returnToWork;
    }

    public void setRoom(String room)
    {
        this.room = room;
    }

    public void setSpecialProgram(boolean specialProgram)
    {
        this.specialProgram = specialProgram;
    }

    public void setSupervisingProvider(String supervisingProvider)
    {
        this.supervisingProvider = supervisingProvider;
    }

    public void setUdfs(MDTVector udfs)
    {
        this.udfs = udfs;
    }

    public void setVisits(MDTVector visits)
    {
        this.visits = visits;
    }

    /**
     * A null dos counts as in range and leaves errorStatus untouched. Each bound is checked only
     * when it is set, and messages add up with a leading space. A dos before a set from date gives
     * false with " Date of service is less than Hospitalization From date."
     */
    public boolean isDosWithinHospitalizationRange(Date dos, GenericErrorStatus errorStatus)
    {
        boolean ok = true;
        // If it is null then there is no date of service so just don't do anything.
        if (dos == null)
        {
            return ok;
        }

        String errorMessage = "";
        Date hspFrom = getHospitalizationFrom();
        Date hspTo = getHospitalizationTo();
        if (hspFrom != null)
        {
            if (DateUtil.isDateBeforeOtherDate(dos, hspFrom))
            {
                errorMessage = errorMessage + " Date of service is less than Hospitalization From date.";
                ok = false;
            }
        }
        if (hspTo != null)
        {
            if (DateUtil.isDateAfterOtherDate(dos, hspTo))
            {
                errorMessage = errorMessage + " Date of service is greater than Hospitalization To date.";
                ok = false;
            }
        }
        // When a status object is given, it is always written, so on success the error flag is
        // cleared and the message is set to the empty string.
        if (errorStatus != null)
        {
            errorStatus.setError(!ok);
            errorStatus.setMessage(errorMessage);
        }
        return ok;
    }
}
