/*
 * Groups what describes one service: the date, the case type name, the case, visit and patient,
 * and a location with its pos code and room. The full constructor fills everything in one step.
 * The empty constructor leaves every field null for the setters to fill.
 */
package com.renvorio.mdcoder.dao.model;

import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;

import java.util.Date;

public class CaseVisitCaseTypeLocPosRm {

  public Case caseObj;
  public String caseType;
  public Date dateOfService;
  public Patient patient;
  public Visit visit;
  public LocationPosRoom locationPosRoom;

  public CaseVisitCaseTypeLocPosRm() {

  }

  public CaseVisitCaseTypeLocPosRm(java.util.Date serviceDate, String caseType,
      Case caseObj, Visit visit, Patient patient, String location,
      String posCode, String room) {

    this.dateOfService = serviceDate;
    this.caseType = caseType;
    this.caseObj = caseObj;
    this.visit = visit;
    this.patient = patient;
    // The three location strings are wrapped in a new LocationPosRoom on each call, so callers
    // pass plain strings instead of building that object themselves.
    locationPosRoom = new LocationPosRoom(location, posCode, room);

  }

  public Case getCaseObj() {
    return caseObj;
  }

  public String getCaseType() {
    return caseType;
  }

  public Date getDateOfService() {
    return dateOfService;
  }

  public LocationPosRoom getLocationPosRoom() {
    return locationPosRoom;
  }

  public Patient getPatient() {
    return patient;
  }

  public Visit getVisit() {
    return visit;
  }

  public void setCaseObj(Case caseObj) {
    this.caseObj = caseObj;
  }

  public void setCaseType(String caseType) {
    this.caseType = caseType;
  }

  public void setDateOfService(Date dateOfService) {
    this.dateOfService = dateOfService;
  }

  public void setLocationPosRoom(LocationPosRoom locationPosRoom) {
    this.locationPosRoom = locationPosRoom;

  }

  public void setPatient(Patient patient) {
    this.patient = patient;
  }

  public void setVisit(Visit visit) {
    this.visit = visit;
  }

}
