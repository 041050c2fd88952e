/*
 * Keeps up to twelve diagnosis codes and their descriptions in two parallel string arrays
 * addressed by 1-based slot numbers. All slot access goes through the indexed getters and setters.
 * The getters return an empty string when the array is missing or the slot is out of range, and
 * the setters create a twelve-slot array on first use and ignore slots outside 1 to 12. The bulk
 * methods build on these to append, copy, merge, or convert to and from a BigVector of ICD9
 * objects.
 */
package com.renvorio.mdcoder.dao.model;

import com.renvorio.mdcoder.util.ChargeGroupUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.util.BigVector;

/**
 * Allows for selection of up to 12 ICds
 */
public class BaseIcdEnabled extends BaseAudit {

  public String[] icd9Numbers;

  public String[] icd9Desc;

  /**
   * A slot counts as free when it holds null or an empty string. The method returns the slot it
   * used, for example 3 when slots 1 and 2 are filled, or -1 when all twelve are taken.
   */
  public int appendIcd9(String icd9num, String icd9desc) {
      final int MAX_ICDS = 12;
    for (int i = 1; i <= MAX_ICDS; i++) {
      if ((getIcd9(i) == null) || "".equals(getIcd9(i))) {
        setIcd9(i, icd9num);
        setIcd9Desc(i, icd9desc);

        return i;
      }
    }
    return -1;
  }

  /**
   * Overwrites all twelve slots of the target, so slots that are empty here also clear the
   * target's codes.
   */
  public void copyIcdsToObject(BaseIcdEnabled anIcdEnabledObject) {

      final int MAX_ICDS = 12;
    for (int i = 1; i <= MAX_ICDS; i++) {
      anIcdEnabledObject.setIcd9(i, getIcd9(i));
      anIcdEnabledObject.setIcd9Desc(i, getIcd9Desc(i));
    }
  }

  public String[] getIcd9() {
    return icd9Numbers;
  }

  /**
   * Counts filled slots regardless of gaps, so codes in slots 1 and 5 give 2.
   */
  public int getIcd9Count() {
    int count = 0;
      final int MAX_ICDS = 12;
      for (int i = 1; i <= MAX_ICDS; i++) {
      if ((getIcd9(i) != null) && !"".equals(getIcd9(i))) {
        count++;
      }
    }
    return count;
  }

  public String[] getIcd9Desc() {
    return icd9Desc;
  }

  /**
   * Returns only slots with a non-empty code, in slot order, unlike getIcd9sVector, which includes
   * the empty ones.
   */
  public BigVector getIcd9s() {

    BigVector icds = new BigVector();
      final int MAX_ICDS = 12;
      for (int i = 1; i <= MAX_ICDS; i++) {

      String icd9Num = getIcd9(i);
      String icd9Desc = getIcd9Desc(i);

      if (!StringUtil.isEmpty(icd9Num)) {
        ICD9 icd9 = new ICD9();
        icd9.setNumber(icd9Num);
        icd9.setDesc(icd9Desc);
        icds.addElement(icd9);
      }
    }
    return icds;
  }

  /**
   * The pre-increment makes the loop read slots 1 through 12, so the vector always holds twelve
   * ICD9 objects, empty ones included.
   */
  public BigVector getIcd9sVector() {

      final int MAX_ICDS = 12;
      BigVector v = new BigVector();
    int i = 0;
    while (i < MAX_ICDS) {
      ICD9 icd = new ICD9();
      icd.setNumber(getIcd9(++i));
      icd.setDesc(getIcd9Desc(i));
      v.addElement(icd);
    }

    return v;

  }

  /**
   * Returns true as soon as any slot's code is judged empty by ChargeGroupUtil.emptyIcd.
   */
  public boolean hasIcd9sEmptySlot() {
    BigVector icds = getIcd9sVector();
      final int MAX_ICDS = 12;
    if (icds.size() < MAX_ICDS) {
      return true;
    }

    for (int i = 0; i < icds.size(); i++) {
      ICD9 icd = (ICD9) icds.elementAt(i);
      if (ChargeGroupUtil.emptyIcd(icd.getNumber())) {
        return true;
      }
    }

    return false;

  }

  /**
   * Returns true as soon as any slot holds a code that ChargeGroupUtil.emptyIcd does not treat as
   * empty.
   */
  public boolean hasIcd9sValidSlot() {
    BigVector icds = getIcd9sVector();
      final int MAX_ICDS = 12;
    if (icds.size() < MAX_ICDS) {
      return false;
    }

    for (int i = 0; i < icds.size(); i++) {
      ICD9 icd = (ICD9) icds.elementAt(i);
      if (!ChargeGroupUtil.emptyIcd(icd.getNumber())) {
        return true;
      }
    }

    return false;

  }

  /**
   * Replaces every slot with the incoming value, empty ones included, rather than only filling
   * gaps.
   */
  public void mergeIcds(BaseIcdEnabled incoming) {

      final int MAX_ICDS = 12;
      int i = 0;
    while (i < MAX_ICDS) {
      setIcd9(++i, incoming.getIcd9(i));
      setIcd9Desc(i, incoming.getIcd9Desc(i));
    }
  }

  public void setIcd9(String[] icd9) {

    this.icd9Numbers = icd9;
  }

  public void setIcd9Desc(String[] icd9Desc) {

    this.icd9Desc = icd9Desc;
  }

  /**
   * Clears all twelve slots first so no old code survives, then fills them from slot 1 in vector
   * order. A vector of three codes fills slots 1 to 3 and leaves 4 to 12 empty, and entries past
   * the twelfth are dropped by setIcd9's range check.
   */
  public void setIcd9s(BigVector v) {

      final int MAX_ICDS = 12;
    for (int i = 1; i <= MAX_ICDS; i++) {
      setIcd9(i, "");
      setIcd9Desc(i, "");
    }

    int i = 0;
    while (i < v.size()) {
      ICD9 icd = (ICD9) v.elementAt(i);
      setIcd9(++i, icd.getNumber());
      setIcd9Desc(i, icd.getDesc());

    }

  }

  /*
   * Indexed getter (1-based). If the index is out of range, then the method
   * returns an empty string.
   */
  public String getIcd9(int index) {

    if (icd9Numbers == null || index < 1 || index > icd9Numbers.length) {
      return "";
    } else {
      return this.icd9Numbers[index - 1];
    }
  }

  public String getIcd9Desc(int index) {

    if (this.icd9Desc == null || index < 1 || index > this.icd9Desc.length) {
      return "";
    } else {
      return this.icd9Desc[index - 1];
    }
  }

  /*
   * Indexed setter (1-based). Indexes outside 1..12 are ignored.
   */
  public void setIcd9(int index, String value) {
      final int MAX_ICDS = 12;

      if (this.icd9Numbers == null)
      this.icd9Numbers = new String[MAX_ICDS];

    if (index >= 1 && index <= MAX_ICDS)
      this.icd9Numbers[index - 1] = value;

  }

  public void setIcd9Desc(int index, String value) {
      final int MAX_ICDS = 12;

      if (this.icd9Desc == null)
      this.icd9Desc = new String[MAX_ICDS];

    if (index >= 1 && index <= MAX_ICDS)
      this.icd9Desc[index - 1] = value;

  }

  public void setIcd9(int index, String anIcdCode, String anIcdDesc) {
      final int MAX_ICDS = 12;

    if (this.icd9Numbers == null)
      this.icd9Numbers = new String[MAX_ICDS];

    if (index >= 1 && index <= MAX_ICDS)
      this.icd9Numbers[index - 1] = anIcdCode;

    if (this.icd9Desc == null)
      this.icd9Desc = new String[MAX_ICDS];

    if (index >= 1 && index <= MAX_ICDS)
      this.icd9Desc[index - 1] = anIcdDesc;

  }

}
