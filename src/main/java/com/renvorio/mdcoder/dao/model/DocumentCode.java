/*
 * Holds one document code: its number, description and type string, plus a first and a second
 * trigger string. It has no behaviour beyond getters and setters, and nothing here matches the
 * triggers against anything.
 */
package com.renvorio.mdcoder.dao.model;

public class DocumentCode {

  public String codeTrigger;
  public String codeSecondTrigger;
  public String codeType;
  public String docCodeNum;
  public String docCodeDesc;

  public String getCodeSecondTrigger() {
    return codeSecondTrigger;
  }

  public String getCodeTrigger() {
    return codeTrigger;
  }

  public String getCodeType() {
    return codeType;
  }

  public String getDocCodeDesc() {
    return docCodeDesc;
  }

  public String getDocCodeNum() {
    return docCodeNum;
  }

  public void setCodeSecondTrigger(String codeSecondTrigger) {
    this.codeSecondTrigger = codeSecondTrigger;
  }

  public void setCodeTrigger(String codeTrigger) {
    this.codeTrigger = codeTrigger;
  }

  public void setCodeType(String codeType) {
    this.codeType = codeType;
  }

  public void setDocCodeDesc(String docCodeDesc) {
    this.docCodeDesc = docCodeDesc;
  }

  public void setDocCodeNum(String docCodeNum) {
    this.docCodeNum = docCodeNum;
  }

}
