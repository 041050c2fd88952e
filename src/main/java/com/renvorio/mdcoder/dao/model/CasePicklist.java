/*
 * Lets a case appear in a picklist, labelled with the case's own label, or with a fixed new-case
 * entry when no case is set.
 */
package com.renvorio.mdcoder.dao.model;

import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Picklist;

/**
 * Picklist entry wrapping a Case
 * 
 *
 */
public class CasePicklist extends Picklist {

  public Case caseObj;

  public Case getCaseObj() {
    return caseObj;
  }

  @Override
  public String getDesc() {
    return caseObj != null ? caseObj.getLabel() : "-- New Case --";
  }

  public void setCaseObj(Case caseObj) {
    this.caseObj = caseObj;
  }

}
