package com.renvorio.mdcoder;

import com.zentedor.mdcoder.dao.model.Patient;

import java.util.Comparator;

/**
 * Orders patients by patient id, so a list sorted with it can be searched with a key patient that
 * holds only an id.
 */
public class PatientFastSortComparator implements Comparator<Patient> {

    @Override
    public int compare(Patient patient1, Patient patient2) {
        return patient1.getPatientId().compareTo(patient2.getPatientId());
    }
}
