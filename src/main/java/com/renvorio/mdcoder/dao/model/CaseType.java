/*
 * Holds a case type as a picklist entry with a default location and procedure code, three
 * visibility strings for cases, visits and charges, and an effective and expiration date. The
 * class only stores these values, and nothing here interprets the visibility text or compares the
 * dates.
 */
package com.renvorio.mdcoder.dao.model;

import com.zentedor.mdcoder.dao.model.Picklist;

import java.util.Date;

public class CaseType extends Picklist {

  public String defaultLocation;
  public String defaultCpt;
  public String caseVisibility;
  public String visitVisibility;
  public String chargeVisibility;

  /**
   * Both dates are stored as given and may be null, and no check ties the expiration date to the
   * effective date.
   */
  public Date effectiveDate;
  public Date expirationDate;

  public String getCaseVisibility() {
    return caseVisibility;
  }

  public String getChargeVisibility() {
    return chargeVisibility;
  }

  public String getDefaultCpt() {
    return defaultCpt;
  }

  public String getDefaultLocation() {
    return defaultLocation;
  }

  public Date getEffectiveDate() {
    return effectiveDate;
  }

  public Date getExpirationDate() {
    return expirationDate;
  }

  public String getVisitVisibility() {
    return visitVisibility;
  }

  public void setCaseVisibility(String caseVisibility) {
    this.caseVisibility = caseVisibility;
  }

  public void setChargeVisibility(String chargeVisibility) {
    this.chargeVisibility = chargeVisibility;
  }

  public void setDefaultCpt(String defaultCpt) {
    this.defaultCpt = defaultCpt;
  }

  public void setDefaultLocation(String defaultLocation) {
    this.defaultLocation = defaultLocation;
  }

  public void setEffectiveDate(Date effectiveDate) {
    this.effectiveDate = effectiveDate;
  }

  public void setExpirationDate(Date expirationDate) {
    this.expirationDate = expirationDate;
  }

  public void setVisitVisibility(String visitVisibility) {
    this.visitVisibility = visitVisibility;

  }

}
