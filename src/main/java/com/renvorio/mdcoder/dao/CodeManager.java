/*
 * Holds the charge-coding session state and the favorites and picklist caches, and routes their
 * persistence to CodeDao and PicklistDao. Most state is static, so every CodeManager instance
 * reads and writes the same selected codes, procedure date, location, DAOs and persistent holders.
 * The asked-once prompt flags, the bundle selection and the mode switches belong to each instance.
 * loadPersistantState must run before any favorites, discharge or follow-up accessor, because
 * those holders stay null until then. ICD, CPT and modifier lookups check favorites first and then
 * the master specialty tables, and list edits clear memory, delete stored rows and rewrite them
 * inside startAtomic/endAtomic blocks.
 */
package com.renvorio.mdcoder.dao;

import com.renvorio.mdcoder.dao.model.CodeSelection;
import com.renvorio.mdcoder.dao.model.DocumentCode;
import com.renvorio.mdcoder.dao.model.FollowUpCloneCodeSet;
import com.renvorio.mdcoder.dao.model.FollowUpCodeSet;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.ChargeGroupUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.vitalware.model.ConceptSearch;
import com.renvorio.mdcoder.vitalware.model.ConceptType;
import com.renvorio.mdcoder.vitalware.model.SherpaDiagnosis;
import com.zentedor.mdcoder.dao.model.BaseCode;
import com.zentedor.mdcoder.dao.model.Bundle;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Modifier;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.PersistentDischargeCPT;
import com.zentedor.mdcoder.util.PersistentFavCPT;
import com.zentedor.mdcoder.util.PersistentFavICD9;
import com.zentedor.mdcoder.util.PersistentFavModifier;
import com.zentedor.mdcoder.util.PersistentFollowUpCloneCodes;
import com.zentedor.mdcoder.util.PersistentFollowUpCodes;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class CodeManager {

  /**
   * Assigns the static DAO fields, so constructing another CodeManager replaces the DAOs that
   * every instance and every static method use.
   */
  public CodeManager(){
    picklistDao = new PicklistDao();
    codeDao = new CodeDao();
  }

  /**
   * Static, so one concept search result is kept for the whole process, and the next setter call
   * replaces it; the same holds for lastConceptDiagnosis, lastConceptDescList and
   * lastConceptTypes.
   */
  public static ConceptSearch lastConceptSearch;

  public static List<SherpaDiagnosis> lastConceptDiagnosis;

  public static List<String> lastConceptDescList;


  /**
   * Guards loadPersistantState. It is a Boolean wrapper that unboxes in the test, and it is set to
   * true before any loading starts, so a repeated call skips all loading.
   */
  public static Boolean persistentStateLoaded = new Boolean(false);
  /**
   * Null until setDocumentCodes is called; the getter returns the stored list itself.
   */
  public static List<DocumentCode> documentCodes;
  /**
   * Session values shared by all instances, even though their getters and setters are instance
   * methods.
   */
  public static String posCode;
  public static String location;
  public static Date procedureDate;

  public static boolean askedForDischargeNotes = false;
  public static boolean doAskForDischargeNotes = false;

  /**
   * Both start as empty vectors, not null, but the setters may swap in any other vector, null
   * included.
   */
  public static MDTVector clonedCharges = new MDTVector();
  public static MDTVector chargesToClone = new MDTVector();

  /**
   * Shared selection. clearSelectedCodes empties it in place rather than replacing it, so
   * references held elsewhere see the change.
   */
  public static MDTVector selectedCodes = new MDTVector();

  /**
   * Null until loadPersistantState creates them. Every favorites, discharge, follow-up and batch
   * accessor dereferences them, so calling those accessors first throws NullPointerException.
   */
  public static BigVector persistentBatchNonCloneCodes;
  public static PersistentDischargeCPT persistentDischargeCPT;
  public static PersistentFavCPT persistentFavCPT;
  public static PersistentFavICD9 persistentFavICD9;
  public static PersistentFavModifier persistentFavModifier;
  public static PersistentFollowUpCloneCodes persistentFollowUpCloneCodes;
  public static PersistentFollowUpCodes persistentFollowUpCodes;

  /**
   * Each code list is built by splitting one comma-separated literal. Arrays.asList returns a
   * fixed-size list, so add or remove throws UnsupportedOperationException, while set still works.
   */
  public static List<String> dementiaCPTs =
      Arrays.asList("90791,90792,90832,90834,90837,96116,96118,96119,96120,96150,96151,96152,96154,97003,97004,99201,99202,99203,99204,99205,99212,99213,99214,99215,99304,99305,99306,99307,99308,99309,99310,99324,99325,99326,99327,99328,99334,99335,99336,99337,99341,99342,99343,99344,99345,99347,99348,99349,99350".split(","));

  public static List<String> dementiaICDs = Arrays.asList("A52.17,F01.50,F01.51,F02.80,F02.81,F03.90,F03.91,F05,F06.8,G30.0,G30.1,G30.8,G30.9,G31.01,G31.09,G31.83".split(","));

  public static List<String> copdIcdCodes = Arrays.asList("G47.33,I27.2,J43.9,J44.0,J44.1,J44.9,J45.901,J45.902,J45.909,R64,Z76.89,Z77.110,Z78.9,Z82.5,Z87.09,Z91.89".split(","));

  public static List<String> assistantSurgeonCPTs =
      Arrays.asList("59514,59620,49000,49320,56420,56440,56605,56740,57250,57460,57500,57510,57520,58120,58140,58558,58563,58565,58660,58662,58670,58671,58700,58740,58805,58920,58925,59320,59812,59820,59871,99234,99235,99236,99281,99282,99283,99284,99285,99234,99235,99236,99218,99219,99220".split(","));

  public static List<String> gestationCPTs = Arrays.asList("59409,59612,59514,59620".split(","));
  public static List<String> gestationICDs1 = Arrays.asList("Z3A.00,Z3A.01,Z3A.08,Z3A.09,Z3A.10,Z3A.11,Z3A.12,Z3A.13,Z3A.14,Z3A.15,Z3A.16,Z3A.17,Z3A.18,Z3A.19,Z3A.20,Z3A.21,Z3A.22,Z3A.23,Z3A.24,Z3A.25,Z3A.26,Z3A.27,Z3A.28,Z3A.29,Z3A.30,Z3A.31,Z3A.32,Z3A.33,Z3A.34,Z3A.35,Z3A.36,Z3A.37,Z3A.38".split(","));
  public static List<String> gestationOICDs =
      Arrays.asList("O44.00,O44.01,O44.02,O44.03,O44.10,O44.11,O44.12,O44.13,O44.20,O44.21,O44.22,O44.23,O44.30,O44.31,O44.32,O44.33,O43.211,O43.212,O43.213,O43.219,O43.221,O43.222,O43.223,O43.229,O43.231,O43.232,O43.233,O43.239,O34.211,O34.212,O34.219,O34.29,O34.90,O34.91,O34.92,O34.93,O36.5910,O36.5911,O36.5912,O36.5913,O36.5914,O36.5915,O36.5919,O36.5920,O36.5921,O36.5922,O36.5923,O36.5924,O36.5925,O36.5929,O36.5930,O36.5931,O36.5932,O36.5933,O36.5934,O36.5935,O36.5939,O36.5990,O36.5991,O36.5992,O36.5993,O36.5994,O36.5995,O36.5999,O10.011,O10.012,O10.013,O13.1,O13.2,O13.3,O13.4,O13.5,O13.9,O14.10,O14.12,O14.13,O14.14,O14.00,O14.02,O14.03,O14.04,O24.013,O24.019,O24.02,O24.113,O24.119,O24.12,O24.313,O24.319,O24.32,O24.813,O24.819,O24.82,O24.410,O24.414,O24.415,O24.419,O24.420,O24.424,O24.425,O24.429,O42.90,O42.911,O42.912,O42.913,O42.919,O42.92".split(","));
  public static List<String> gestationICDs2 = Arrays.asList("Z3A.39,Z3A.40,Z3A.41,Z3A.42,Z3A.49".split(","));

  public static List<String> fetalCPTs = Arrays.asList("59025".split(","));

  public static List<String> forceOutpatientForCPTs =
      Arrays.asList("49320,56420,56440,56605,56740,57250,57460,57500,57510,57520,58558,58563,58565,58670,58671,59871,99234,99235,99236,99218,99219,99220".split(","));

  public static List<String> askInpatientOrOutpatientForCPTs =
      Arrays.asList("58700,58740,58805,58920,58925,59320,59812,59820,58660,58661,58662,58120,58140,49000,58555".split(","));

  public static List<String> askEmergencyForCPTs = Arrays.asList("99241,99242,99243,99244,99245,99281,99282,99283,99284,99285".split(","));

  public static int editScreenMode;
  public static int operatingMode;
  public static boolean preventOICDCodesSelection = false;

  /**
   * Static, but assigned only by the constructor, so both stay null until the first CodeManager is
   * built.
   */
  public static PicklistDao picklistDao;
  public static CodeDao codeDao;
  /**
   * Per-instance state: the bundle selection, the asked-once prompt flags that clearSelectedCodes
   * resets, and the UI mode switches.
   */
  public Bundle selectedBundle = null;
  public Vector selectedBundleCodes = null;
  public boolean askedForDementiaOnce = false;
  public boolean askedAssistantSurgeonModifiersOnce = false;
  public boolean askedHudsonPlaceOfServiceSelection = false;
  public boolean askedGestationModifiersOnce = false;
  public boolean askedForCopdOnce = false;
  public boolean loopChargeEntry = false;
  public static Date procedureToDate;
  public boolean switchDrilldown = false;
  public int operatingMethod = 0;
  public boolean codeSearchMode = false;
  public static List<ConceptType> lastConceptTypes;


  /**
   * Returns the live shared vector, not a copy, so a caller's changes are seen by every instance.
   */
  public static MDTVector getChargesToClone() {
    return CodeManager.chargesToClone;
  }


  public static MDTVector getClonedCharges() {
    return CodeManager.clonedCharges;
  }


  public static CodeDao getCodeDao() {
    return CodeManager.codeDao;
  }


  public static List<DocumentCode> getDocumentCodes() {
    return documentCodes;
  }


  public static int getEditScreenMode() {
    return CodeManager.editScreenMode;
  }

  public static List<String> getLastConceptDescList() {
    return lastConceptDescList;
  }

  public static List<SherpaDiagnosis> getLastConceptDiagnosis() {
    return lastConceptDiagnosis;
  }

  public static ConceptSearch getLastConceptSearch() {
    return lastConceptSearch;
  }


  public static List<ConceptType> getLastConceptTypes() {
    return lastConceptTypes;
  }


  public static int getOperatingMode() {
    return CodeManager.operatingMode;
  }


  public static Date getProcedureToDate() {
    return procedureToDate;
  }


  public static boolean isAskedForDischargeNotes() {
    return askedForDischargeNotes;
  }


  public static boolean isDoAskForDischargeNotes() {
    return doAskForDischargeNotes;
  }


  public static boolean isPreventOICDCodesSelection() {
    return CodeManager.preventOICDCodesSelection;
  }


  public static void setAskedForDischargeNotes(boolean askedForDischargeNotesIp) {
    CodeManager.askedForDischargeNotes = askedForDischargeNotesIp;
  }


  public static void setChargesToClone(MDTVector chargesToCloneIp) {
    CodeManager.chargesToClone = chargesToCloneIp;
  }


  public static void setClonedCharges(MDTVector clonedChargesIp) {
    CodeManager.clonedCharges = clonedChargesIp;
  }


  public static void setDoAskForDischargeNotes(boolean doAskForDischargeNotesIp) {
    CodeManager.doAskForDischargeNotes = doAskForDischargeNotesIp;
  }


  public static void setDocumentCodes(List<DocumentCode> documentCodes) {
    CodeManager.documentCodes = documentCodes;
  }

  public static void setEditScreenMode(int editScreenModeIp) {
    CodeManager.editScreenMode = editScreenModeIp;
  }


  public static void setLastConceptDescList(List<String> lastConceptDescList) {
    CodeManager.lastConceptDescList = lastConceptDescList;
  }

  public static void setLastConceptDiagnosis(List<SherpaDiagnosis> lastConceptDiagnosis) {
    CodeManager.lastConceptDiagnosis = lastConceptDiagnosis;
  }

  public static void setLastConceptSearch(ConceptSearch lastConceptSearch) {
    CodeManager.lastConceptSearch = lastConceptSearch;
  }


  public static void setLastConceptTypes(List<ConceptType> lastConceptTypes) {
    CodeManager.lastConceptTypes = lastConceptTypes;
  }


  public static void setOperatingMode(int operatingModeIp) {
    CodeManager.operatingMode = operatingModeIp;
  }


  public static void setPreventOICDCodesSelection(boolean preventOICDCodesIp) {
    CodeManager.preventOICDCodesSelection = preventOICDCodesIp;
  }


  public static void setProcedureToDate(Date procedureToDateIp) {
    CodeManager.procedureToDate = procedureToDateIp;
  }


  /**
   * Resets one charge entry. It drops the bundle, empties the shared selection in place and clears
   * its current object, and gives CodeSelection a fresh empty common ICD list and a null note. It
   * also clears all five asked-once flags, so the dementia, assistant surgeon, place-of-service,
   * gestation and COPD prompts can appear again. loopChargeEntry, the modes and the procedure date
   * are left unchanged.
   */
  public void clearSelectedCodes() {
    setSelectedBundle(null);
    setSelectedBundleCodes(null);
    getSelectedCodes().removeAll();
    getSelectedCodes().setCurrentObject(null);
    CodeSelection.setCommonIcds(new BigVector());
    CodeSelection.setGlobalNote(null);
    setAskedForDementiaOnce(false);
    setAskedAssistantSurgeonModifiersOnce(false);
    setAskedHudsonPlaceOfServiceSelection(false);
    setAskedGestationModifiersOnce(false);
    setAskedForCopdOnce(false);
  }


  /**
   * Linear scan that compares numbers ignoring case. A null number on the argument throws
   * NullPointerException, and a favorite that is not a CPT throws ClassCastException.
   */
  public boolean codeExistsInCPTFavorites(CPT cpt) {
    BigVector favs = persistentFavCPT.getFavCPT();
    for (int i = 0; i < favs.size(); i++) {
      if ((cpt.getNumber()).equalsIgnoreCase(((CPT) favs.elementAt(i)).getNumber())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Same scan as the CPT check, run over the ICD favorites.
   */
  public boolean codeExistsInICD9Favorites(ICD9 icd) {
    BigVector favs = persistentFavICD9.getFavICD9();
    for (int i = 0; i < favs.size(); i++) {
      if ((icd.getNumber()).equalsIgnoreCase(((ICD9) favs.elementAt(i)).getNumber())) {
        return true;
      }
    }
    return false;
  }

  public boolean codeExistsInModifierFavorites(Modifier modifier) {
    BigVector favs = persistentFavModifier.getFavModifier();
    for (int i = 0; i < favs.size(); i++) {
      if ((modifier.getNumber()).equalsIgnoreCase(((Modifier) favs.elementAt(i)).getNumber())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Clears the in-memory favorites first and then the stored CPT favorites, both inside one atomic
   * block.
   */
  public void deleteFavCPT() {
    codeDao.startAtomic();
    (getFavCPT()).removeAll();
    codeDao.deleteFavoritesData(CodeDao.PARAM_CPT_TYPE);
    codeDao.endAtomic();
  }

  public void deleteFavICD9() {
    codeDao.startAtomic();
    (getFavICD9()).removeAll();
    codeDao.deleteFavoritesData(CodeDao.PARAM_ICD9_TYPE);
    codeDao.endAtomic();
  }

  public void deleteFavModifier() {
    codeDao.startAtomic();
    (getFavModifier()).removeAll();
    codeDao.deleteFavoritesData(CodeDao.PARAM_MODIFIER_TYPE);
    codeDao.endAtomic();
  }

  public BigVector getBatchNonCloneCodes() {
    return persistentBatchNonCloneCodes;
  }

  /**
   * Returns the first favorite whose number matches ignoring case, or null. A null result sends
   * linkCptCodeToType on to the master CPT4 table.
   */
  public CPT getCPTFavoriteForCode(String code) {
    BigVector favs = persistentFavCPT.getFavCPT();
    for (int i = 0; i < favs.size(); i++) {
      if ((code).equalsIgnoreCase(((CPT) favs.elementAt(i)).getNumber())) {
        return (CPT) favs.elementAt(i);
      }
    }
    return null;
  }

  /**
   * Builds one DocumentCode per ICD string, each tagged with the same trigger and a null second
   * trigger. An empty input list returns null rather than an empty list.
   */
  public List<DocumentCode> getDementiaCodesForIcds(List<String> dementiaICDs, String trigger) {
    if (dementiaICDs.size() > 0) {
      SpecialtyManager sm = AppSingleton.getInstance().getSpecialtyManager();
      // Checked once per call. Without the master ICD database no lookup is tried, and every
      // description becomes the fallback text.
      boolean hasSpecialtyDatabase = sm.hasSpecialtyDatabase("MASTERICD", SpecialtyManager.DEFAULT_LOCATION);

      List<DocumentCode> dementiaCodeList = new ArrayList<DocumentCode>();

      for (int i = 0; i < dementiaICDs.size(); i++) {
        String icd9 = dementiaICDs.get(i);

        String desc = null;

        if (hasSpecialtyDatabase) {
          // Looks in the ICD-10 table first and in ICD-9 only if that finds nothing. A code found
          // in neither table gets "Not assigned".
          ICD9 icd = (ICD9) sm.getIcdMasterCodes(null).getDescriptionForCode(icd9, "ICD10CM");
          desc = (icd != null ? icd.getDesc() : null);

          if (icd == null) {
            icd = (ICD9) sm.getIcdMasterCodes(null).getDescriptionForCode(icd9, "ICD9CM");
            if (icd != null)
              desc = icd.getDesc();
          }
        }

        if (desc == null)
          desc = "Not assigned";

        DocumentCode dc = new DocumentCode();
        dc.setDocCodeNum(icd9);
        dc.setDocCodeDesc(desc);
        dc.setCodeTrigger(trigger);
        dc.setCodeSecondTrigger(null);
        dementiaCodeList.add(dc);
      }

      return dementiaCodeList;
    }

    return null;
  }

  /**
   * Returns the live cached vector; the saveOrUpdate and reset methods mutate it in place.
   */
  public BigVector getDischargeCodes() {
    return persistentDischargeCPT.getDischargeCPT();
  }

  /**
   * Thin pass-throughs to CodeDao with no atomic block of their own.
   */
  public List<DocumentCode> getDocumentCodesForCpts(List<String> cptList) {
    return codeDao.getDocumentCodesForCpts(cptList);
  }

  public List<DocumentCode> getDocumentCodesForIcds(List<String> icdList, List<String> dementiaICDs) {
    return codeDao.getDocumentCodesForIcds(icdList, dementiaICDs);
  }

  public List<DocumentCode> getDocumentCodesIcdsForCpts(List<String> icdList, List<String> cptList) {
    return codeDao.getDocumentCodesIcdsForCpts(icdList, cptList);
  }

  public BigVector getFavCPT() {
    return persistentFavCPT.getFavCPT();
  }

  public BigVector getFavICD9() {
    return persistentFavICD9.getFavICD9();
  }

  public BigVector getFavModifier() {
    return persistentFavModifier.getFavModifier();
  }

  public BigVector getFollowUpCloneCodes() {
    return persistentFollowUpCloneCodes.getFollowUpCloneCodes();
  }

  public BigVector getFollowUpCodes() {
    return persistentFollowUpCodes.getFollowUpCodes();
  }

  /**
   * First lookup used by linkIcdCodeToType and validIcdCode, so a favorite's stored type and
   * window override the master tables.
   */
  public ICD9 getICD9FavoriteForCode(String code) {
    BigVector favs = persistentFavICD9.getFavICD9();
    for (int i = 0; i < favs.size(); i++) {
      if ((code).equalsIgnoreCase(((ICD9) favs.elementAt(i)).getNumber())) {
        return (ICD9) favs.elementAt(i);
      }
    }
    return null;
  }


  public String getLocation() {
    return CodeManager.location;
  }


  public Modifier getModifierFavoriteForCode(String code) {
    BigVector favs = persistentFavModifier.getFavModifier();
    for (int i = 0; i < favs.size(); i++) {
      if ((code).equalsIgnoreCase(((Modifier) favs.elementAt(i)).getNumber())) {
        return (Modifier) favs.elementAt(i);
      }
    }
    return null;
  }


  public int getOperatingMethod() {
    return this.operatingMethod;
  }


  public String getPosCode() {
    return CodeManager.posCode;
  }


  public Date getProcedureDate() {
    return CodeManager.procedureDate;
  }


  public Bundle getSelectedBundle() {
    return this.selectedBundle;
  }


  public Vector getSelectedBundleCodes() {
    return this.selectedBundleCodes;
  }


  public MDTVector getSelectedCodes() {
    return selectedCodes;
  }


  /**
   * Adds to invalidIcds, in input order, the number of each non-empty ICD that fails validIcdCode
   * for procDate. Codes that ChargeGroupUtil treats as empty are skipped. The return value is true
   * on every path, so results come only through the list.
   */
  public boolean hasInvalidIcdCodes(BigVector icds, List<String> invalidIcds, Date procDate) {

    for (int i = 0; i < icds.size(); i++) {

      // Every element must be an ICD9, or the cast throws ClassCastException.
      ICD9 icd = (ICD9) icds.get(i);

      if (!ChargeGroupUtil.emptyIcd(icd.getNumber())) {
        if (!validIcdCode(icd, procDate)) {
          invalidIcds.add(icd.getNumber());
        }
      }
    }

    return true;
  }


  public boolean isAskedAssistantSurgeonModifiersOnce() {
    return this.askedAssistantSurgeonModifiersOnce;
  }


  public boolean isAskedForCopdOnce() {
    return this.askedForCopdOnce;
  }


  public boolean isAskedForDementiaOnce() {
    return this.askedForDementiaOnce;
  }


  public boolean isAskedGestationModifiersOnce() {
    return this.askedGestationModifiersOnce;
  }


  public boolean isAskedHudsonPlaceOfServiceSelection() {
    return this.askedHudsonPlaceOfServiceSelection;
  }


  public boolean isCodeSearchMode() {
    return this.codeSearchMode;
  }


  /**
   * Case-insensitive scan of the discharge picklist; it needs the loaded holder and a non-null
   * cptNumber.
   */
  public boolean isDischargeCode(String cptNumber) {
    BigVector dischargeCodes = getDischargeCodes();
    for (int i = 0; i < dischargeCodes.size(); i++) {
      if (cptNumber.equalsIgnoreCase(((CPT) dischargeCodes.elementAt(i)).getNumber())) {
        return true;
      }
    }
    return false;
  }


  public boolean isLoopChargeEntry() {
    return this.loopChargeEntry;
  }


  /**
   * True only when color flags are on, a skip color code is set, and that code equals the argument
   * ignoring case; a null argument gives false.
   */
  public boolean isSkipCode(String code) {

    return (AppSingleton.getInstance().getSettingsManager().isEnableColorFlags()
        && !StringUtil.isEmpty(AppSingleton.getInstance().getSettingsManager().getSkipColorCode())
        && AppSingleton.getInstance().getSettingsManager().getSkipColorCode().equalsIgnoreCase(code));

  }


  public boolean isSwitchDrilldown() {
    return this.switchDrilldown;
  }


  /**
   * Marks the CPT as CPT4FAV in both branches; only the validity window differs. A favorite match
   * wins over the master CPT4 table. With no match, the effective and expire strings become empty,
   * the same form that validIcdCode treats as no bound.
   */
  public void linkCptCodeToType(CPT cpt) {

    Date procDate = getProcedureDate();
    if (procDate == null)
      procDate = new Date();

    SpecialtyManager sm = AppSingleton.getInstance().getSpecialtyManager();
    boolean hasSpecialtyDatabase = sm.hasSpecialtyDatabase("MASTERCPT", SpecialtyManager.DEFAULT_LOCATION);

    CPT baseCptCode = null;
    baseCptCode = getCPTFavoriteForCode(cpt.getNumber());
    if (baseCptCode == null && hasSpecialtyDatabase) {
      baseCptCode = (CPT) sm.getCptMasterCodes(null).getDescriptionForCode(cpt.getNumber(), "CPT4");
    }

    if (baseCptCode != null) {
      cpt.setCodeType("CPT4FAV");
      cpt.setEffective(baseCptCode.getEffective());
      cpt.setExpire(baseCptCode.getExpire());
    } else {
      cpt.setCodeType("CPT4FAV");
      cpt.setEffective("");
      cpt.setExpire("");
    }
  }


  /**
   * Sets an ICD's code type and validity window. A favorite keeps its own type unless that type is
   * empty. A master match gets ICD9FAV or ICD10FAV from whichever table answered.
   */
  public void linkIcdCodeToType(ICD9 icd) {

    Date procDate = getProcedureDate();
    if (procDate == null)
      procDate = new Date();

    // Both values are unboxed in the comparisons and toString calls below, so a null setting
    // throws NullPointerException.
    Long icd10EffDate = AppSingleton.getInstance().getSettingsManager().getIcd10EffectiveDate();
    Long icd9ExpireDate = AppSingleton.getInstance().getSettingsManager().getIcd9ExpireDate();

    SpecialtyManager sm = AppSingleton.getInstance().getSpecialtyManager();
    boolean hasSpecialtyDatabase = sm.hasSpecialtyDatabase("MASTERICD", SpecialtyManager.DEFAULT_LOCATION);

    BaseCode baseIcdCode = null;
    baseIcdCode = getICD9FavoriteForCode(icd.getNumber());
    if (baseIcdCode == null && hasSpecialtyDatabase) {
      // The type is set on the object the master table returned. ICD9CM is tried before ICD10CM,
      // so a code present in both tables is typed ICD9FAV.
      baseIcdCode = (ICD9) sm.getIcdMasterCodes(null).getDescriptionForCode(icd.getNumber(), "ICD9CM");

      if (baseIcdCode != null) {
        baseIcdCode.setCodeType("ICD9FAV");
      }

      if (baseIcdCode == null) {
        baseIcdCode = (ICD9) sm.getIcdMasterCodes(null).getDescriptionForCode(icd.getNumber(), "ICD10CM");
        if (baseIcdCode != null)
          baseIcdCode.setCodeType("ICD10FAV");
      }
    }

    if (baseIcdCode != null) {
      // Reached only for a favorite with no stored type, which is then typed by comparing the
      // procedure date with the ICD-10 date; equal times count as ICD-10.
      if (StringUtils.isEmpty(baseIcdCode.getCodeType())) {
        if (procDate.getTime() >= icd10EffDate) {
          icd.setCodeType("ICD10FAV");
        } else {
          icd.setCodeType("ICD9FAV");
        }
      } else {
        icd.setCodeType(baseIcdCode.getCodeType());
      }
      icd.setEffective(baseIcdCode.getEffective());
      icd.setExpire(baseIcdCode.getExpire());
    } else {
      // no known code: derive type and validity window from the ICD-10 switch-over date
      if (procDate.getTime() >= icd10EffDate) {
        // Example: with icd10EffDate 1000 and procDate 1500, the code gets type ICD10FAV,
        // effective "1000" and no expiry. With procDate 900, it gets ICD9FAV, no start, and the
        // icd9ExpireDate millis as text for its expiry.
        icd.setCodeType("ICD10FAV");
        icd.setEffective(icd10EffDate.toString());
        icd.setExpire("");
      } else {
        icd.setCodeType("ICD9FAV");
        icd.setEffective("");
        icd.setExpire(icd9ExpireDate.toString());
      }
    }
  }


  /**
   * Uses the same favorites-then-master order as the CPT link, with the MODIFIER specialty, and
   * always sets the type to MODFAV.
   */
  public void linkModCodeToType(Modifier modifier) {

    Date procDate = getProcedureDate();
    if (procDate == null)
      procDate = new Date();

    SpecialtyManager sm = AppSingleton.getInstance().getSpecialtyManager();
    // The specialty lookup runs twice: once for this test and once for the description lookup.
    boolean hasSpecialtyDatabase = (sm.getSpecialtyForTypeAndLocation("MODIFIER", null) != null);

    Modifier baseModifier = null;
    baseModifier = getModifierFavoriteForCode(modifier.getNumber());
    if (baseModifier == null && hasSpecialtyDatabase) {
      baseModifier =
          (Modifier) sm.getSpecialtyForTypeAndLocation("MODIFIER", null).getDescriptionForCode(modifier.getNumber(),
              "MODIFIER");
    }

    if (baseModifier != null) {
      modifier.setCodeType("MODFAV");
      modifier.setEffective(baseModifier.getEffective());
      modifier.setExpire(baseModifier.getExpire());
    } else {
      modifier.setCodeType("MODFAV");
      modifier.setEffective("");
      modifier.setExpire("");
    }
  }


  /**
   * Loads favorites and picklists once per process. Each holder is created, and its load issued,
   * only while it is still null. The three favorites loads share one atomic block, and the four
   * picklist loads run outside it. Because the flag is set first, a load that throws is not
   * retried by later calls.
   */
  public void loadPersistantState() {
    if (!persistentStateLoaded) {
      persistentStateLoaded = new Boolean(true);

      codeDao.startAtomic();
      if (persistentFavICD9 == null) {
        persistentFavICD9 = new PersistentFavICD9();
        codeDao.getICD9Favorites();
      }

      if (persistentFavCPT == null) {
        persistentFavCPT = new PersistentFavCPT();
        codeDao.getCPTFavorites();
      }

      if (persistentFavModifier == null) {
        persistentFavModifier = new PersistentFavModifier();
        codeDao.getModifierFavorites();
      }
      codeDao.endAtomic();

      if (persistentDischargeCPT == null) {
        persistentDischargeCPT = new PersistentDischargeCPT();
        picklistDao.getStagedPicklistData("DISCHARGECODE");
      }

      if (persistentFollowUpCodes == null) {
        persistentFollowUpCodes = new PersistentFollowUpCodes();
        picklistDao.getStagedPicklistData("FOLLOWUPCODE");
      }

      if (persistentFollowUpCloneCodes == null) {
        persistentFollowUpCloneCodes = new PersistentFollowUpCloneCodes();
        picklistDao.getStagedPicklistData("FOLLOWUPCLONECODE");
      }

      if (persistentBatchNonCloneCodes == null) {
        persistentBatchNonCloneCodes = new BigVector();
        picklistDao.getStagedPicklistData("BATCHNONCLONECODE");
      }
    }
  }


  /**
   * Empties every cached list and deletes the matching stored rows, plus seven picklist types with
   * no in-memory holder here, all inside one codeDao atomic block. Holders are emptied, not
   * nulled, and persistentStateLoaded stays true, so loadPersistantState does not reload
   * afterwards. The state must already be loaded.
   */
  public void resetPersistantState() {
    codeDao.startAtomic();
    (getDischargeCodes()).removeAll();
    picklistDao.deletePicklistData("DISCHARGECODE");
    (getFollowUpCodes()).removeAll();
    picklistDao.deletePicklistData("FOLLOWUPCODE");
    (getFollowUpCloneCodes()).removeAll();
    picklistDao.deletePicklistData("FOLLOWUPCLONECODE");
    (getBatchNonCloneCodes()).removeAll();
    picklistDao.deletePicklistData("BATCHNONCLONECODE");
    picklistDao.deletePicklistData("DISCHARGE_DISPOSITION");
    picklistDao.deletePicklistData("FOLLOWUP_REASON");
    picklistDao.deletePicklistData("FOLLOWUP_TIME");
    picklistDao.deletePicklistData("EXP_REASON");
    picklistDao.deletePicklistData("TRANSFER_REASON");
    picklistDao.deletePicklistData("START_REASON");
    picklistDao.deletePicklistData("DIALYSIS_DISPOSITION");
    (getFavCPT()).removeAll();
    codeDao.deleteFavoritesData(CodeDao.PARAM_CPT_TYPE);
    (getFavICD9()).removeAll();
    codeDao.deleteFavoritesData(CodeDao.PARAM_ICD9_TYPE);
    (getFavModifier()).removeAll();
    codeDao.deleteFavoritesData(CodeDao.PARAM_MODIFIER_TYPE);
    codeDao.endAtomic();
  }

  /**
   * Writes each cached CPT favorite through addFavorite, in list order, inside one atomic block;
   * nothing is deleted first.
   */
  public void saveFavCPT() {
    codeDao.startAtomic();
    for (int i = 0; i < getFavCPT().size(); i++) {
      CPT code = (CPT) getFavCPT().get(i);
      codeDao.addFavorite(code);
    }
    codeDao.endAtomic();
  }

  public void saveFavICD9() {
    codeDao.startAtomic();
    for (int i = 0; i < getFavICD9().size(); i++) {
      ICD9 code = (ICD9) getFavICD9().get(i);
      codeDao.addFavorite(code);
    }
    codeDao.endAtomic();
  }

  public void saveFavModifier() {
    codeDao.startAtomic();
    for (int i = 0; i < getFavModifier().size(); i++) {
      Modifier mod = (Modifier) getFavModifier().get(i);
      codeDao.addFavorite(mod);
    }
    codeDao.endAtomic();
  }

  /**
   * Does nothing unless modified is true. Otherwise it replaces the cache and the stored
   * BATCHNONCLONECODE rows in this order: empty memory, delete stored rows, save each entry, then
   * append the whole input to the cache. Each entry must be a String.
   */
  public void saveOrUpdateBatchNonCloneCodes(BigVector nonCloneCodes, boolean modified) {
    if (modified) {
      codeDao.startAtomic();
      (getBatchNonCloneCodes()).removeAll();
      picklistDao.deletePicklistData("BATCHNONCLONECODE");
      for (int i = 0; i < nonCloneCodes.size(); i++) {
        String nonCloneCode = (String) nonCloneCodes.get(i);
        picklistDao.saveBatchNonCloneCodes(nonCloneCode);
      }
      (getBatchNonCloneCodes()).addAll(nonCloneCodes);
      codeDao.endAtomic();
    }
  }

  /**
   * Same replace sequence as the batch non-clone codes, with CPT entries and the DISCHARGECODE
   * picklist.
   */
  public void saveOrUpdateDischargeCodes(BigVector dischargeCodes, boolean modified) {
    if (modified) {
      codeDao.startAtomic();
      (getDischargeCodes()).removeAll();
      picklistDao.deletePicklistData("DISCHARGECODE");
      for (int i = 0; i < dischargeCodes.size(); i++) {
        CPT dischargeCode = (CPT) dischargeCodes.get(i);
        picklistDao.saveDischargeCodes(dischargeCode);
      }
      (getDischargeCodes()).addAll(dischargeCodes);
      codeDao.endAtomic();
    }
  }

  /**
   * Delegates directly, without the atomic block that the picklist updates use.
   */
  public void saveOrUpdateDocumentCodes(List<DocumentCode> documentCodes) {
    codeDao.saveOrUpdateDocumentCodes(documentCodes);

  }

  /**
   * Same replace sequence, with FollowUpCloneCodeSet entries and the FOLLOWUPCLONECODE picklist.
   */
  public void saveOrUpdateFollowUpCloneCodes(BigVector followUpCloneCodes, boolean modified) {
    if (modified) {
      codeDao.startAtomic();
      (getFollowUpCloneCodes()).removeAll();
      picklistDao.deletePicklistData("FOLLOWUPCLONECODE");
      for (int i = 0; i < followUpCloneCodes.size(); i++) {
        FollowUpCloneCodeSet followUpCloneCodeSet = (FollowUpCloneCodeSet) followUpCloneCodes.get(i);
        picklistDao.saveFollowUpCloneCodes(followUpCloneCodeSet);
      }
      (getFollowUpCloneCodes()).addAll(followUpCloneCodes);
      codeDao.endAtomic();
    }
  }

  /**
   * Same replace sequence, with FollowUpCodeSet entries and the FOLLOWUPCODE picklist.
   */
  public void saveOrUpdateFollowUpCodes(BigVector followUpCodes, boolean modified) {
    if (modified) {
      codeDao.startAtomic();
      (getFollowUpCodes()).removeAll();
      picklistDao.deletePicklistData("FOLLOWUPCODE");
      for (int i = 0; i < followUpCodes.size(); i++) {
        FollowUpCodeSet followUpCodeSet = (FollowUpCodeSet) followUpCodes.get(i);
        picklistDao.saveFollowUpCodes(followUpCodeSet);
      }
      (getFollowUpCodes()).addAll(followUpCodes);
      codeDao.endAtomic();
    }
  }


  public void setAskedAssistantSurgeonModifiersOnce(boolean askedAssistantSurgeonModifiersOnce) {
    this.askedAssistantSurgeonModifiersOnce = askedAssistantSurgeonModifiersOnce;
  }


  public void setAskedForCopdOnce(boolean askedForCopdOnce) {
    this.askedForCopdOnce = askedForCopdOnce;
  }


  public void setAskedForDementiaOnce(boolean askedForDementiaOnce) {
    this.askedForDementiaOnce = askedForDementiaOnce;
  }


  public void setAskedGestationModifiersOnce(boolean askedGestationModifiersOnce) {
    this.askedGestationModifiersOnce = askedGestationModifiersOnce;
  }


  public void setAskedHudsonPlaceOfServiceSelection(boolean askedHudsonPlaceOfServiceSelection) {
    this.askedHudsonPlaceOfServiceSelection = askedHudsonPlaceOfServiceSelection;
  }


  public void setCodeSearchMode(boolean inCodeSearchMode) {
    this.codeSearchMode = inCodeSearchMode;
  }


  /**
   * Writes the static field, so every instance sees the new location.
   */
  public void setLocation(String locationIp) {
    CodeManager.location = locationIp;
  }


  public void setLoopChargeEntry(boolean loopChargeEntry) {
    this.loopChargeEntry = loopChargeEntry;
  }


  public void setOperatingMethod(int operatingMethodIp) {
    this.operatingMethod = operatingMethodIp;
  }


  public void setPosCode(String posCodeIp) {
    CodeManager.posCode = posCodeIp;
  }


  public void setProcedureDate(Date procedureDateIp) {
    CodeManager.procedureDate = procedureDateIp;
  }


  public void setSelectedBundle(Bundle selectedBundle) {
    this.selectedBundle = selectedBundle;
  }


  public void setSelectedBundleCodes(Vector selectedBundleCodes) {
    this.selectedBundleCodes = selectedBundleCodes;
  }


  /**
   * Replaces the shared static selection for all instances; references to the old vector no longer
   * track it.
   */
  public void setSelectedCodes(MDTVector selectedCodesIp) {
    selectedCodes = selectedCodesIp;
  }


  public void setSwitchDrilldown(boolean switchDrilldown) {
    this.switchDrilldown = switchDrilldown;
  }


  // Checks the code's effective/expire window, looking first in favorites, then in the ICD9 and ICD10 master tables.
  public boolean validIcdCode(ICD9 icd, Date procDate) {

    // Bounds are millisecond strings parsed with Long.valueOf. An empty bound is skipped, and a
    // non-numeric one throws NumberFormatException. Bounds are inclusive: with effective "100" and
    // expire "200", procDate 100 and 200 pass, while 99 and 201 fail.
    SpecialtyManager sm = AppSingleton.getInstance().getSpecialtyManager();
    boolean hasSpecialtyDatabase = sm.hasSpecialtyDatabase("MASTERICD", SpecialtyManager.DEFAULT_LOCATION);

    BaseCode baseIcdCode = null;
    baseIcdCode = getICD9FavoriteForCode(icd.getNumber());
    // A favorite inside its window ends the search, because baseIcdCode is then non-null; the
    // master tables are read only when no favorite matches.
    if (baseIcdCode != null) {
      if (!StringUtils.isEmpty(baseIcdCode.getEffective())) {
        if (procDate.getTime() < Long.valueOf(baseIcdCode.getEffective())) {
          return false;
        }
      }

      if (!StringUtils.isEmpty(baseIcdCode.getExpire())) {
        if (procDate.getTime() > Long.valueOf(baseIcdCode.getExpire())) {
          return false;
        }
      }

    }

    // ICD9CM is read first and ICD10CM only when ICD9CM has no entry, so a code in both tables is
    // judged by the ICD-9 window alone.
    if (baseIcdCode == null && hasSpecialtyDatabase) {
      baseIcdCode = (ICD9) sm.getIcdMasterCodes(null).getDescriptionForCode(icd.getNumber(), "ICD9CM");

      if (baseIcdCode != null) {
        if (!StringUtils.isEmpty(baseIcdCode.getEffective())) {
          if (procDate.getTime() < Long.valueOf(baseIcdCode.getEffective())) {
            return false;
          }
        }

        if (!StringUtils.isEmpty(baseIcdCode.getExpire())) {
          if (procDate.getTime() > Long.valueOf(baseIcdCode.getExpire())) {
            return false;
          }
        }
      }

      if (baseIcdCode == null) {
        baseIcdCode = (ICD9) sm.getIcdMasterCodes(null).getDescriptionForCode(icd.getNumber(), "ICD10CM");

        if (baseIcdCode != null) {
          if (!StringUtils.isEmpty(baseIcdCode.getEffective())) {
            if (procDate.getTime() < Long.valueOf(baseIcdCode.getEffective())) {
              return false;
            }
          }

          if (!StringUtils.isEmpty(baseIcdCode.getExpire())) {
            if (procDate.getTime() > Long.valueOf(baseIcdCode.getExpire())) {
              return false;
            }
          }
        }
      }
    }

    // Reached when the code lies inside its window or is found nowhere, including when the master
    // database is absent, so an unknown code counts as valid.
    return true;
  }

}
