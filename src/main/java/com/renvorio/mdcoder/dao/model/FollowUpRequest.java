/*
 * Carries one follow-up request for a patient, with its keys, requester, requested date text and
 * notes. It is filled either field by field or from a string-keyed map through initWithDictionary.
 */
package com.renvorio.mdcoder.dao.model;

import java.util.HashMap;

/**
 * Wrapper class for Follow UP Request
 * 
 * 
 */
public class FollowUpRequest {

  public Long followUpKey;
  public Long patientId;
  public String notes;
  public String requester;
  public String requestedDate;

  /**
   * Keys start at -1 and text fields at null until they are set.
   */
  public FollowUpRequest() {
    this.notes = null;
    this.followUpKey = -1L;
    this.patientId = -1L;
    this.requester = null;
    this.requestedDate = null;
  }

  public static FollowUpRequest initWithDictionary(HashMap dictionary) {

    FollowUpRequest request = new FollowUpRequest();

    // Both keys are parsed with Long.valueOf, so a missing or non-numeric FollowUpKey or PatientID
    // throws NumberFormatException before any request is returned.
    request.setFollowUpKey(Long.valueOf((String) dictionary.get("FollowUpKey")));
    request.setPatientId(Long.valueOf((String) dictionary.get("PatientID")));
    // Notes are read from the VerificationMessage entry and the requester from the Requestor
    // entry.
    request.setNotes((String) dictionary.get("VerificationMessage"));
    request.setRequestor((String) dictionary.get("Requestor"));
    request.setRequestedDate((String) dictionary.get("RequestedDate"));
    return request;
  }

  public Long getFollowUpKey() {
    return followUpKey;
  }

  public String getNotes() {
    return notes;
  }

  public Long getPatientId() {
    return patientId;
  }

  public String getRequestedDate() {
    return requestedDate;
  }

  public String getRequestor() {
    return requester;
  }

  public void setFollowUpKey(Long followUpKey) {
    this.followUpKey = followUpKey;
  }

  public void setNotes(String notes) {
    this.notes = notes;
  }

  public void setPatientId(Long patientId) {
    this.patientId = patientId;
  }

  public void setRequestedDate(String requestedDate) {
    this.requestedDate = requestedDate;
  }

  public void setRequestor(String requestor) {
    this.requester = requestor;
  }

}
