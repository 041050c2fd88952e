/*
 * Bundles one case, patient and visit with a list of charge groups built from that visit's
 * charges. createChargeGroupList must run after visitInfo is set; until then getNoOfChargeGroups
 * is 0 and getChargeGroup gives null.
 */
package com.zentedor.mdcoder.dao.model;

import com.renvorio.mdcoder.util.ChargeGroupUtil;
import com.zentedor.mdcoder.util.BigVector;

public class CaseAndVisitInfo
{
    public Case caseInfo;
    public Patient patientInfo;
    public Visit visitInfo;
    public BigVector chargeGroupList;

    public CaseAndVisitInfo()
    {
    }

    /**
     * visitInfo must be non-null. This replaces any earlier list, and the flag is passed on to
     * ChargeGroupUtil unchanged.
     */
    public void createChargeGroupList(boolean reorderChargeGroupFirst)
    {
        chargeGroupList = ChargeGroupUtil.createChargeGroupList(visitInfo.getCharges(), reorderChargeGroupFirst);
    }

    public Case getCaseInfo()
    {
        return caseInfo;
    }

    /**
     * Gives null when no list has been built yet or when the index is at or beyond its size.
     */
    public ChargeGroup getChargeGroup(int chargeGroupIndex)
    {
        ChargeGroup chargeGroup = null;
        if ((chargeGroupList != null) && (chargeGroupList.size() > chargeGroupIndex))
        {
            chargeGroup = (ChargeGroup)chargeGroupList.elementAt(chargeGroupIndex);
        }

        return chargeGroup;
    }

    public int getNoOfChargeGroups()
    {
        int noOfChargeGroups = 0;
        if (this.chargeGroupList != null)
        {
            noOfChargeGroups = chargeGroupList.size();
        }

        return noOfChargeGroups;
    }

    public Patient getPatientInfo()
    {
        return patientInfo;
    }

    public Visit getVisitInfo()
    {
        return visitInfo;
    }

    public void setCaseInfo(Case caseInfo)
    {
        this.caseInfo = caseInfo;
    }

    public void setPatientInfo(Patient patientInfo)
    {
        this.patientInfo = patientInfo;
    }

    public void setVisitInfo(Visit visitInfo)
    {
        this.visitInfo = visitInfo;
    }

    /**
     * The parameter order is case, visit, patient, which differs from the order of the fields.
     */
    public CaseAndVisitInfo(Case caseInfo, Visit visitInfo, Patient patientInfo)
    {
        this.caseInfo = caseInfo;
        this.visitInfo = visitInfo;
        this.patientInfo = patientInfo;
    }
}
