/*
 * Runs the Date & Location step of charge entry. For the current patient it picks a date of
 * service, case, visit, location, place of service (PoS) and room, lets the user edit built-in and
 * user-defined (UDF) fields in a list, then saves the case and visit and moves on to code
 * selection or charge cloning. The selections live in plain fields (procedureDate, caseObj,
 * visitObj, location, posCode, room, caseType). syncLocationDateVo copies them into locationDateVo
 * and applyLocationDateVo copies them back, because the editors and ActivityDataUtil read and
 * write through that value object. Every edit ends in fieldChanged, which re-derives defaults and
 * rebuilds visibleFieldIds, the ordered ids that ChargeDateAdapter renders. Next validates, then
 * runs confirmLocationThenSave, saveCaseAndVisit, checkLocationUpdate, checkGpsLocation and
 * goToNextScreen in that order; a dialog can pause the chain at any step, and state for
 * sub-screens passes through the static ActivityDataManager.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import app.ui.handlers.ChargeDateApplyClickListener;
import app.ui.handlers.ChargeDateCloseListener;
import app.ui.handlers.ChargeDateConfirmFlagListener;
import app.ui.handlers.ChargeDateConfirmListener;
import app.ui.handlers.ChargeDateDismissClickListener;
import app.ui.handlers.ChargeDateNoOpClickListener;
import app.ui.handlers.ChargeDateNoOpListener;
import app.ui.handlers.ChargeDateSetClickListener;
import app.ui.handlers.ChargeDateSetFieldListener;
import app.ui.handlers.ChargeDateSetFlagListener;

import com.bruce.pickerview.popwindow.DatePickerPopWin;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.ActivityDataUtil;
import com.renvorio.mdcoder.dao.CodeManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.SpecialtyManager;
import com.renvorio.mdcoder.dao.UdfManager;
import com.renvorio.mdcoder.dao.model.CasePicklist;
import com.renvorio.mdcoder.dao.model.CaseType;
import com.renvorio.mdcoder.dao.model.CodeSelection;
import com.renvorio.mdcoder.dao.model.LocationDateVO;
import com.renvorio.mdcoder.dao.model.LocationPosRoom;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.UdfValue;
import com.renvorio.mdcoder.dao.model.VisibleFormType;
import com.renvorio.mdcoder.dao.model.VisibleInfo;
import com.renvorio.mdcoder.dao.model.VisitPicklist;
import com.renvorio.mdcoder.ui.component.UdfField;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.CaseTypeVisibilityUtil;
import com.renvorio.mdcoder.util.ChargeEntryUtil;
import com.renvorio.mdcoder.util.ChargeGroupUtil;
import com.renvorio.mdcoder.util.CodeSelectionUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.GenericErrorStatus;
import com.renvorio.mdcoder.util.PatientUtil;
import com.renvorio.mdcoder.util.PicklistUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.zentedor.mdcoder.dao.model.BaseCode;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.dao.model.Modifier;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Picklist;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.TextUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import net.simonvt.timepicker.TimePicker;
import net.simonvt.timepicker.TimePickerDialog;

import org.apache.commons.lang3.StringUtils;

/**
 * The Charge Entry 'Date & Location' Screen.
 * Shows the date of service, location, case, visit, quick pick codes and the
 * UDF fields that are visible on the Date & Location form, and advances to the
 * next step of the charge entry workflow.
 */
public class ChargeDateScreen extends GpsAwareScreen implements SingleItemPickerDialog.SingleItemPickerDialogListener {

    /**
     * Fixed ids of the built-in rows. visibleFieldIds holds these ids in display order, and every
     * per-field switch in the class (labels, visibility, required checks, editors, row widgets)
     * dispatches on them. The declarations are sorted by name, but the values run 0 to 27 with no
     * gaps.
     */
    public static final int DATE_LOC_CASE = 5;
    public static final int DATE_LOC_CASE_HOSPITALIZATION_FROM = 8;
    public static final int DATE_LOC_CASE_HOSPITALIZATION_TO = 9;
    public static final int DATE_LOC_CASE_REFERRING_PROVIDER = 10;
    public static final int DATE_LOC_CASE_TYPE = 6;
    public static final int DATE_LOC_CPT = 12;
    public static final int DATE_LOC_ICD_1 = 13;
    public static final int DATE_LOC_ICD_10 = 22;
    public static final int DATE_LOC_ICD_11 = 23;
    public static final int DATE_LOC_ICD_12 = 24;
    public static final int DATE_LOC_ICD_2 = 14;
    public static final int DATE_LOC_ICD_3 = 15;
    public static final int DATE_LOC_ICD_4 = 16;
    public static final int DATE_LOC_ICD_5 = 17;
    public static final int DATE_LOC_ICD_6 = 18;
    public static final int DATE_LOC_ICD_7 = 19;
    public static final int DATE_LOC_ICD_8 = 20;
    public static final int DATE_LOC_ICD_9 = 21;
    public static final int DATE_LOC_LOCATION = 2;
    public static final int DATE_LOC_MOD_1 = 25;
    public static final int DATE_LOC_MOD_2 = 26;
    public static final int DATE_LOC_MOD_3 = 27;
    public static final int DATE_LOC_PCP = 11;
    public static final int DATE_LOC_POS = 4;
    public static final int DATE_LOC_PROCEDURE_DATE = 0;
    public static final int DATE_LOC_PROCEDURE_TO_DATE = 1;
    public static final int DATE_LOC_ROOM = 3;
    /**
     * First id for user-defined fields. A UDF row's id is DATE_LOC_UDF_START plus the field's
     * index in allUdfFields, so index 0 is id 28 and index 4 is id 32. The loops that walk ids 0
     * to DATE_LOC_UDF_START - 1 rely on every built-in id lying below this value.
     */
    public static final int DATE_LOC_UDF_START = 28;
    /**
     * Id of the patient name header row that rebuildVisibleFields always puts first.
     * getFieldIdByName also returns it when no field has the given name.
     */
    public static final int DATE_LOC_UNKNOWN = -1;
    public static final int DATE_LOC_VISIT = 7;

    /**
     * The copy of the current case
     * for local edits.
     */
    public Case workingCase;

    /**
     * The copy of the current visit
     * for local edits.
     */
    public Visit workingVisit;

    /**
     * The copy of the current patient
     * for local edits.
     */
    public Patient workingPatient;

    /**
     * Flag, true if visit edit required
     */
    public boolean editVisitRequested;

    /**
     * Flag, true if case edit required
     */
    public boolean editCaseRequested;

    /**
     * The array of Visits objects associated with the current case.
     */
    public VisitPicklist[] visitChoices;
    /**
     * The array of Case objects associated with the current patient.
     */
    public CasePicklist[] caseChoices;

    /**
     * Charge reused across ICD edits to carry the current ICD list into ActivityDataManager as the
     * working edit charge. toggleSelectedItem creates it the first time an ICD row is opened.
     */
    public Charge icdCharge;
    /**
     * Ordered ids of the rows shown in the list. Position 0 always holds the header id
     * DATE_LOC_UNKNOWN, so a list position indexes straight into this vector. Only
     * rebuildVisibleFields refills it.
     */
    public Vector visibleFieldIds;
    public ListView listView;
    /**
     * List position of the row being edited. Taps, touches and widget listeners set it before an
     * editor opens, and the time picker, the text watcher and the result handlers read it back to
     * find which field id to write. -1 means no row has been chosen yet.
     */
    public int selectedIndex = -1;

    /**
     * A vector of the UDF fields associated with the case definition.
     */
    public Vector caseUdfFields = null;

    /**
     * Field rows for the visit UDF definitions, filled by loadUdfFields. That method never leaves
     * this null.
     */
    public Vector visitUdfFields = null;
    /**
     * Same for patient UDFs. They come last in allUdfFields, so their ids follow the case and
     * visit blocks.
     */
    public Vector patientUdfFields = null;

    /**
     * A concatenated vector of UDF fields, which include the
     * Case, Visit and Patient UDF fields.
     */
    public Vector allUdfFields = null;

    /**
     * A vector of 'visibility' objects parsed from the case visibility
     * of the case type.
     */
    public Vector caseVisibility = new Vector<>();

    /**
     * A vector of 'visibility' objects parsed from the visit visibility
     * of the case type.
     */
    public Vector visitVisibility = new Vector<>();

    /**
     * Visibility parsed from the patient form by loadVisibilityFromCaseType. Only the PCP row
     * consults it.
     */
    public Vector patientVisibility = new Vector<>();

    /**
     * The current patient
     */
    public Patient patient = null;
    /**
     * The screen's current selections, which are the source of truth while editing.
     * syncLocationDateVo copies them into locationDateVo, and applyLocationDateVo copies them back
     * after an editor has written into the value object.
     */
    public Date procedureDate = null;
    public Date procedureToDate = null;
    public String location = null;
    public String posCode = null;
    public Case caseObj = null;
    public Visit visitObj = null;
    public String room = null;
    /**
     * Description of the selected case type, as stored on a case. Visibility rebuilds look it up
     * with PicklistUtil.getCaseType.
     */
    public String caseType = null;

    /**
     * Sends patient, location and GPS updates to the server; their results come back through
     * rpcResultCallback. Created in onCreate.
     */
    public PatientHelper patientHelper = null;
    /**
     * Value object shared with the field editors through ActivityDataManager. Besides mirroring
     * the screen fields, it holds the quick pick CPT, twelve ICD slots and three modifier slots,
     * which have no plain field on the screen.
     */
    public LocationDateVO locationDateVo = new LocationDateVO();
    /**
     * Case types offered in pickers, with expired and not yet effective ones removed in onCreate.
     * fieldChanged falls back to the first entry when no default case type applies.
     */
    public BigVector enabledCaseTypes = null;
    /**
     * Charge visibility of the current case type. applyCaseTypeVisibility replaces its contents.
     */
    public Vector caseChargeVisibility = new Vector<>();
    /**
     * checkLocationUpdate sets these when the case or visit differs from the screen selections or
     * is already flagged for remote update. saveLocation then writes the location into the flagged
     * objects.
     */
    public boolean caseChanged = false;
    public boolean visitChanged = false;
    /**
     * saveCaseAndVisit sets these when it creates a case or visit. They decide whether the new
     * object is checked for required fields and which edit screen is requested.
     */
    public boolean newCaseCreated = false;
    public boolean newVisitCreated = false;
    /**
     * When true, saveCaseAndVisit skips checkLocationUpdate, and rpcResultCallback runs it later
     * after a case or visit save returns.
     */
    public boolean delayedLocationUpdate = false;

    /**
     * Field visibility parsed from the Date & Location form in onCreate. isFieldVisible and
     * isFieldRequired use it for the main built-in rows when it has entries, and fixed defaults
     * otherwise.
     */
    public Vector caseFormVisibility = new Vector<>();
    /**
     * Parsed order form. In rebuildVisibleFields the index of the entry that names a field decides
     * that field's slot, and fields the form does not name follow in id order.
     */
    public Vector orderVisibility = new Vector<>();

    /**
     * true if a patient UDF value changed.
     */
    public boolean patientUdfChanged = false;

    /**
     * true if the PCP field has been changed.
     */
    public boolean pcpChanged = false;

    /**
     * Receives time picker results for time UDFs (type 9). Both callbacks write through
     * ActivityDataUtil for the row at selectedIndex, then call applyLocationDateVo, fieldChanged
     * and refreshListView in that order. That order puts the screen fields up to date before
     * fieldChanged re-derives defaults, and redraws the list last.
     */
    public TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeClear(TimePicker view) {
            Integer fieldId = (Integer) visibleFieldIds.get(selectedIndex);
            // Clearing stores an empty value rather than removing the field.
            ActivityDataUtil.setFieldValue(
                    locationDateVo,
                    workingCase,
                    workingVisit,
                    fieldId.intValue(),
                    "",
                    allUdfFields, workingPatient);
            applyLocationDateVo();
            fieldChanged(fieldId.intValue());

            refreshListView();
        }

        @Override
        public void onTimeSet(TimePicker view,
                              int hourOfDay,
                              int minute,
                              int second) {
            Integer fieldId = (Integer) visibleFieldIds.get(selectedIndex);
            // The stored value is parsed only to get a base Calendar. Only HH:mm:ss is written
            // back, so the date part of the base never reaches the field.
            String val = (String) ActivityDataUtil.getFieldValue(
                    locationDateVo,
                    workingCase,
                    workingVisit,
                    fieldId.intValue(),
                    allUdfFields, workingPatient);
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            Date date = null;
            try {
                date = formatter.parse(val);
            } catch (ParseException e) {
            }
            // A missing or unparseable value falls back to now, so the picker still yields a full
            // time.
            if (null == date) {
                date = new Date();
            }
            // Hour, minute and second are overwritten, so picking 14, 5 and 0 stores "14:05:00"
            // whatever the previous value was.
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(date.getTime());
            cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
            cal.set(Calendar.MINUTE, minute);
            cal.set(Calendar.SECOND, second);

            Date dt = new Date(cal.getTimeInMillis());
            ActivityDataUtil.setFieldValue(
                    locationDateVo,
                    workingCase,
                    workingVisit,
                    fieldId.intValue(),
                    formatter.format(dt),
                    allUdfFields, workingPatient);
            applyLocationDateVo();
            fieldChanged(fieldId.intValue());

            refreshListView();
        }
    };

    /**
     * Confirms the location, then saves the case and visit.
     */
    public static void processMissingRequiredField(ChargeDateScreen self) {
        // Resumes the save chain at the location check. The "Not assigned" prompt in
        // confirmLocationThenSave still applies.
        self.confirmLocationThenSave();
    }

    /**
     * Saves the case and visit and continues the workflow.
     */
    public static void progressWithInvalidLocation(ChargeDateScreen self) {
        // Entry point for the YES answer of the invalid location prompt in
        // confirmLocationThenSave, so the save goes ahead without asking again.
        self.saveCaseAndVisit();
    }

    /**
     * Applies the location date values back to the screen state.
     */
    public static void refreshLocationDate(ChargeDateScreen self) {
        // Static bridge used by the date picker callback to copy editor values back into the
        // screen fields.
        self.applyLocationDateVo();
    }

    /**
     * Common logic for cloning charge objects into the selected visit and case.
     */
    public static Charge cloneChargeObject(Charge charge, Visit visit, Case cs, Date procDate, Patient patient, String location)
    {
        // The copy gets a new identity: charge id -1, the given patient, visit, date of service
        // and location, one unit and no notes. Id, notes and unit count of the source charge never
        // carry over. The case argument is used only for UDF inheritance.
        Charge clone = charge.copyObject(false);

        clone.setPatientId(patient.getPatientId());
        clone.setVisitId(visit.getVisitId());
        clone.setProcedureDate(procDate);
        clone.setChargeHistory(false);
        // Cloned charges are marked for submission on the next sync and are not history charges.
        clone.setSubmitOnSync(true);
        clone.setChargeId(new Long(-1L));
        clone.setUnits(1L);
        clone.setNotes(null);
        clone.setLocation(location);
        // The status becomes "DRAFT" only when all three scheduler settings hold: scheduler mode
        // is on, the schedule toolbar action is selected, and approved scheduler charges are
        // submitted immediately. Otherwise the status is left as copyObject produced it.
        if (AppSingleton.getInstance().getSettingsManager().isEnableSchedulerMode()
                && AppSingleton.getInstance().getSettingsManager().getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected
                && AppSingleton.getInstance().getSettingsManager().isSubmitSchedulerApprovedChargesImmediately()) {
            clone.setChargeStatus("DRAFT");
        }
        //Populate UDF default values, if any, otherwise take the inherited value.
        UdfUtil.populateChargeDefaultUdfValues(clone);
        // The visit and case passed here are the clone targets, not the source charge's own case
        // and visit, so inherited UDF values come from the targets.
        UdfUtil.inheritUdfValueForCharge(clone,
                visit,
                cs,
                patient);

        return clone;
    }

    /**
     * Checks for location updates and continues the workflow.
     */
    public static void updateLocationOrContinue(ChargeDateScreen self) {
        // Static bridge posted by delayedHandleDefaultLocationUpdate, so that checkLocationUpdate
        // runs later on the handler.
        self.checkLocationUpdate();
    }

    /**
     * Moves on to the next screen of the workflow.
     */
    public static void progressToNextScreen(ChargeDateScreen self) {
        // Static bridge for both buttons of the GPS prompt in checkGpsLocation; either answer
        // moves on to the next screen.
        self.goToNextScreen();
    }

    /**
     * Lookup method. Determines the field id of the field with the
     * field name specified.
     */
    public static int getFieldIdByName(String name, Vector allUdfFields) {
        // Built-in names are tried first. Each id below DATE_LOC_UDF_START is checked against its
        // case mapping and its visit mapping, so a UDF named like a built-in field, such as
        // "room", resolves to DATE_LOC_ROOM (3), not to a UDF id.
        for (int i = 0; i < DATE_LOC_UDF_START; i++) {
            String caseName = getCaseFieldMapping(i);
            String visitName = getVisitFieldMapping(i);

            if (StringUtil.isSame(caseName, name) || StringUtil.isSame(visitName, name)) {
                return i;
            }
        }

        // UDF ids follow the allUdfFields index, because offset grows with every entry, matched or
        // not. If the third entry (index 2) carries the name, the result is id 30.
        if (null != allUdfFields && !allUdfFields.isEmpty()) {
            int offset = 0;
            for (int i = 0; i < allUdfFields.size(); i++) {
                if (StringUtil.isSame(UdfUtil.getUdfField(allUdfFields, i).getUdf().getName(), name)) {
                    return DATE_LOC_UDF_START + offset;
                }
                offset++;
            }
        }

        // The name matched no built-in or UDF field.
        return DATE_LOC_UNKNOWN;
    }

    /**
     * Lookup method. Determines if a UDF field is visible, based on its
     * trigger control field and value expression.
     */
    public static boolean isVisibleUdfField(int fieldId,
                                            Vector allUdfFields,
                                            Case workingCase,
                                            Visit workingVisit,
                                            LocationDateVO locationDateVo, Patient workingPatient) {
        // The row id is turned back into an allUdfFields index. A field that lacks either the
        // control name or the value expression is always visible.
        UdfField udfField = UdfUtil.getUdfField(allUdfFields, fieldId - DATE_LOC_UDF_START);
        if (null != udfField &&
                !StringUtil.isEmpty(udfField.getUdf().getTriggerVisibleEventControlRegEx()) &&
                !StringUtil.isEmpty(udfField.getUdf().getTriggerVisibleEventValueRegEx())) {
            //control field name set and value set.
            Integer controlFieldId = getFieldIdByName(udfField.getUdf().getTriggerVisibleEventControlRegEx(), allUdfFields);
            if (null != controlFieldId) {
                // The control field is found by name among built-in and UDF fields, and its
                // current value must match the whole value expression, because matches() anchors
                // at both ends. For example, the expression "Y|Yes" shows the field for "Yes" but
                // not for "Yes please". A null control value is matched as if blank.
                String val = (String) ActivityDataUtil.getFieldValue(
                        locationDateVo,
                        workingCase,
                        workingVisit,
                        controlFieldId.intValue(), allUdfFields, workingPatient);
                return Pattern.compile(udfField.getUdf().getTriggerVisibleEventValueRegEx())
                        .matcher(val == null ? "" : val).matches();
            }
            return false;
        }

        return true;
    }

    /**
     * Build the case choice list.
     */
    public void buildCaseChoices()
    {
        // The first entry is the "new case" choice, followed by the patient's cases.
        MDTVector cases = patient.getCases();

        // The array has one slot more than the patient has cases. Slot 0 is the new case entry
        // with id "0" and no case object; slots 1 to n wrap the cases in their MDTVector order,
        // each with the case id as text. A patient with two cases gives a three-entry array.
        caseChoices = new CasePicklist[cases.size() + 1];
        caseChoices[0] = new CasePicklist();
        caseChoices[0].setId("0");
        caseChoices[0].setCaseObj(null);

        for (int i = 0; i < cases.size(); i++)
        {
            Case cs = (Case) cases.elementAt(i);
            caseChoices[i + 1] = new CasePicklist();
            caseChoices[i + 1].setId(cs.getCaseId().toString());
            caseChoices[i + 1].setCaseObj(cs);
        }
    }

    /**
     * Build the visit choice list.
     */
    public VisitPicklist[] buildVisitChoices(Case cs)
    {
        // The first entry is the "new visit" choice, followed by the visits of the case.
        BigVector bv = new BigVector();

        // Without a case, the empty BigVector leaves only the new visit entry, so the result has
        // length 1.
        if (null != cs) {
            bv = cs.getVisits();
        }

        // A case with three visits yields four entries; the visit at position i of the case lands
        // in slot i + 1.
        VisitPicklist[] choices = new VisitPicklist[bv.size() + 1];

        choices[0] = new VisitPicklist();
        choices[0].setId("0");
        choices[0].setVisitObj(null);

        for (int i = 0; i < bv.size(); i++)
        {
            choices[i + 1] = new VisitPicklist();
            choices[i + 1].setId(cs.getCaseId().toString());
            choices[i + 1].setVisitObj((Visit) bv.elementAt(i));
        }

        return choices;
    }

    /**
     * Asks about discharge notes when a selected CPT is a discharge code,
     * then completes the quick pick workflow.
     */
    public void continueQuickPickCompletion1() {
        // The prompt needs the setting to be on and at least one selected code to be a discharge
        // code. The loop stops at the first match, so doAsk ends true exactly when some CPT is a
        // discharge code, and false for an empty selection.
        if (SettingsManager.isEnableAskDischargeNotes()) {
            ArrayList cptVec = codeManager.getSelectedCodes();
            boolean doAsk = false;
            for (int i = 0; i < cptVec.size(); i++) {
                CodeSelection cptBuff = (CodeSelection) cptVec.get(i);
                doAsk = codeManager.isDischargeCode(cptBuff.getCpt().getNumber());
                if (doAsk) {
                    break;
                }
            }

            if (doAsk) {
                // show() returns at once. Both answers store the choice in CodeManager and
                // continue through continueAfterDischargePrompt, and the return below keeps the
                // completion from also running now.
                new AlertDialog.Builder(_this)
                        .setTitle("")
                        .setMessage("Do you want to enter a discharge note?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                CodeManager.setDoAskForDischargeNotes(false);
                                continueAfterDischargePrompt(ChargeDateScreen.this);
                            }
                        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                CodeManager.setDoAskForDischargeNotes(true);
                                continueAfterDischargePrompt(ChargeDateScreen.this);
                            }
                        }).show();
                return;
            }
        }

        // Feeds a finished direct-entry drilldown result into onActivityResult, so the quick pick
        // path ends the same way a drilldown does.
        onActivityResult(ActivityDataManager.REQUEST_CODE_DRILLDOWN_DIRECT_ENTRY, ActivityDataManager.RESULT_CODE_DRILLDOWN_DIRECT_ENTRY_DONE, null);
    }

    public void delayedHandleDefaultLocationUpdate() {
        // Clears the pending flag, then posts checkLocationUpdate to the handler so it runs after
        // the current RPC callback has returned rather than inside it.
        delayedLocationUpdate = false;

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                updateLocationOrContinue(ChargeDateScreen.this);
            }
        });
    }

    public void delayedHandleDefaultLocationUpdateCaseVisit() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                hasPendingRemoteChanges(ChargeDateScreen.this);
            }
        });
    }

    /**
     * Reloads the UDF fields and applies the charge visibility of the
     * current case type.
     */
    public final void applyCaseTypeVisibility() {
        // UDF rows are rebuilt from the current working objects on every call, even when no case
        // type is known.
        loadUdfFields();

        // An empty caseType is filled from the selected case, so a case chosen without an explicit
        // type still gets its charge visibility.
        if (StringUtil.isEmpty(caseType) && null != caseObj) {
            caseType = caseObj.getCaseType();
        }

        // With no case type at all, caseChargeVisibility keeps its previous contents.
        if (!StringUtil.isEmpty(caseType)) {
            Vector info = CaseTypeVisibilityUtil.parseVisibility(PicklistUtil.getCaseType(caseType).getChargeVisibility());

            caseChargeVisibility.clear();
            caseChargeVisibility.addAll(info);
        }
    }

    /**
     * Builds the case, visit and patient UDF fields from their definitions
     * and the working objects' values.
     */
    public final void loadUdfFields() {
        // The three blocks are joined case first, then visit, then patient, and this order fixes
        // the UDF ids. With 3 case, 2 visit and 1 patient field, the case ids are 28 to 30, the
        // visit ids 31 and 32, and the patient id 33. Changing the order changes every UDF id in
        // the screen.
        MDTVector caseUdfs = UdfManager.getCaseUdfs();
        caseUdfFields = UdfUtil.buildUdfFields(caseUdfs,
                (null != workingCase) ? workingCase.getUdfs() : null);
        MDTVector visitUdfs = UdfManager.getVisitUdfs();
        visitUdfFields = UdfUtil.buildUdfFields(visitUdfs,
                (null != workingVisit) ? workingVisit.getUdfs() : null);
        MDTVector patientUdfs = UdfManager.getPatientUdfs();
        patientUdfFields = UdfUtil.buildUdfFields(patientUdfs,
                (null != workingPatient) ? workingPatient.getUdfs() : null);
        allUdfFields = new Vector<>();
        // A null block is replaced by an empty vector, so fieldChanged and rebuildVisibleFields
        // can read sizes without null checks.
        if (null != caseUdfFields) {
            allUdfFields.addAll(caseUdfFields);
        } else {
            caseUdfFields = new Vector<>();
        }
        if (null != visitUdfFields) {
            allUdfFields.addAll(visitUdfFields);
        } else {
            visitUdfFields = new Vector<>();
        }
        if (null != patientUdfFields) {
            allUdfFields.addAll(patientUdfFields);
        } else {
            patientUdfFields = new Vector<>();
        }
    }

    /**
     * 'Field Changed' event handler.
     * @param fieldId The field id that changed.
     */
    public void fieldChanged(int fieldId)
    {
        // Set when a shown UDF's visibility no longer matches whether it is listed, so the list is
        // rebuilt once at the end instead of per field.
        boolean needReload = false;

        // A case switch re-derives the visit choices, the working case and the default visit, then
        // defaults location, PoS and room from the case or from the patient, and finally rebuilds
        // the visible rows.
        if (fieldId == DATE_LOC_CASE)
        {
            visitChoices = buildVisitChoices(caseObj);
            // The working copy takes the cache and remote-update flags from the case explicitly,
            // so edits already pending on the case are still saved later.
            workingCase = (null != caseObj) ? caseObj.copyObject() : new Case();
            if (null != caseObj) {
                workingCase.setCacheChanged(caseObj.isCacheChanged());
                workingCase.setUpdateRemote(caseObj.isUpdateRemote());
            }
            // Id -1 marks a case that is not yet stored. Such a copy inherits patient data and,
            // when any UDF value was inherited, is flagged for saving.
            if (workingCase.getCaseId().longValue() == -1L) {
                //inherit case udf fields. Mark changed.
                workingCase.inherit(patient);
                if (UdfUtil.inheritUdfValueForCase(workingCase, patient)) {
                    workingCase.setCacheChanged(true);
                    workingCase.setUpdateRemote(true);
                }
            }
            // With dialysis features, a new case starts hospitalization at the patient's admit
            // date when the patient is admitted at the primary location, or has a guest location
            // that is both visible and valid. && binds tighter than ||, so the guest test needs
            // both of its parts.
            if (settingsManager.isEnableDialysisFeatures()
                    && (workingCase.getCaseId() == null || workingCase.getCaseId().longValue() == -1L)
                    && (patient.isPrimaryLocationAdmitted() || patient.isGuestLocationVisible() && patient.isGuestLocationValid())) {
                workingCase.setHospitalizationFrom(patient.getAdmitDate());
            }

            // Default the visit: prefer a visit whose end date of service is the procedure date,
            // otherwise one without an end date that was created on the procedure date,
            // otherwise the first choice.
            Visit goodVisit = null;
            // The loop keeps the first visit of each kind and stops once both kinds are found.
            Visit createdDateVisit = null;
            for (int i = 0; i < visitChoices.length; i++)
            {
                Visit v = visitChoices[i].getVisitObj();

                if (null != v)
                {
                    Date d = v.getDateOfServiceEnd();

                    if (d != null)
                    {
                        if ((goodVisit == null) && DateUtil.isDateSameOtherDate(d, procedureDate))
                        {
                            goodVisit = v;
                        }
                    }
                    else if (d == null)
                    {
                        Date createdDate = v.getCreatedDate();

                        if (createdDate != null && createdDateVisit == null
                                && DateUtil.isDateSameOtherDate(createdDate, procedureDate)) {
                            createdDateVisit = v;
                        }
                    }

                    if (goodVisit != null && createdDateVisit != null) {
                        break;
                    }
                }
            }

            // Fallback order: a visit whose end date is the date of service, then an open visit
            // created on that date, then slot 0, whose visit is null and so selects a new visit.
            // Visits A (ended on the DOS) and B (open, created on the DOS) pick A; with only B, B
            // is picked.
            if (goodVisit == null) {
                if (createdDateVisit != null) {
                    goodVisit = createdDateVisit;
                } else {
                    goodVisit = visitChoices[0].getVisitObj();
                }
            }

            visitObj = goodVisit;
            // The working visit takes flags the same way the working case does. A visit not yet
            // stored (id -1) inherits from the patient and then from the working case before its
            // UDF values are inherited, so case values win over patient values where both apply.
            workingVisit = (null != visitObj) ? visitObj.copyObject() : new Visit();

            if (null != visitObj) {
                workingVisit.setCacheChanged(visitObj.isCacheChanged());
                workingVisit.setUpdateRemote(visitObj.isUpdateRemote());
            }
            if (workingVisit.getVisitId().longValue() == -1L) {
                //inherit the visit udf fields. mark as changed.
                workingVisit.inherit(patient);
                workingVisit.inherit(workingCase);
                if (UdfUtil.inheritUdfValueForVisit(workingVisit, workingCase, patient)) {
                    workingVisit.setCacheChanged(true);
                    workingVisit.setUpdateRemote(true);
                }
            }

            // New case path. The case type comes from the default setting, or from the first
            // enabled case type when the default is missing or named "Not assigned".
            // enabledCaseTypes must be non-null here.
            if (null == caseObj) {
                // Check for the existence of a "default case type"
                String defaultCaseType = settingsManager.getDefaultCaseType();

                CaseType ct = PicklistUtil.getCaseType(!StringUtil.isEmpty(defaultCaseType) ? defaultCaseType : null);

                // Fall back to the first enabled case type
                if ((null == ct || ct.getDesc().equals("Not assigned")) && !enabledCaseTypes.isEmpty()) {
                    ct = (CaseType) enabledCaseTypes.get(0);
                }

                // The patient's default location is chosen for the case type. The last argument is
                // true only when dialysis features are on and the guest location is visible and
                // valid.
                LocationPosRoom lpr = PatientUtil.getDefaultLocationPosRoom(patient, caseObj, visitObj, ct,
                        settingsManager.isEnableDialysisFeatures() && patient.isGuestLocationVisible()
                        && patient.isGuestLocationValid());

                // handleGPSEnableLocation receives the LocationPosRoom before its values are read,
                // so any change it makes takes precedence over the defaults.
                handleGPSEnableLocation(lpr);

                location = lpr.getLocation();
                posCode = lpr.getPos();
                room = lpr.getRoom();
                caseType = (null != ct) ? ct.getDesc() : "";

                // The value object is synced before applyCaseTypeVisibility and the rebuild,
                // because UDF trigger conditions read control values from it. applyPosCode runs
                // after the sync, so a defaulted PoS reaches locationDateVo only at the next sync,
                // for example in refreshListView.
                syncLocationDateVo();
                applyCaseTypeVisibility();

                // Apply the PoS code.
                applyPosCode(posCode);

                rebuildVisibleFields(ct);
            } else {
                // Existing case path: location, PoS, room and case type all come from the selected
                // case.
                LocationPosRoom lpr;

                if (caseObj != null)
                {
                    lpr = new LocationPosRoom(caseObj.getDefaultLocation(), caseObj.getPos(), caseObj.getRoom());
                    caseType = caseObj.getCaseType();
                }
                else
                {
                    CaseType ct = PicklistUtil.getCaseType(caseType);

                    lpr = PatientUtil.getDefaultLocationPosRoom(patient, caseObj, visitObj, ct,
                            settingsManager.isEnableDialysisFeatures() && patient.isGuestLocationVisible()
                            && patient.isGuestLocationValid());

                    caseType = ct != null ? ct.getDesc() : "";
                }

                handleGPSEnableLocation(lpr);

                location = lpr.getLocation();
                posCode = lpr.getPos();
                room = lpr.getRoom();
                syncLocationDateVo();
                applyCaseTypeVisibility();
                applyPosCode(posCode);

                rebuildVisibleFields(PicklistUtil.getCaseType(caseType));
            }

            // Validate DOS vs selected case Date of Hospitalization range.
            if (null != caseObj) {
                GenericErrorStatus message = new GenericErrorStatus();
                // The hospitalization range check only informs the user here; the case stays
                // selected, and onOptionsItemSelected repeats the check to block Next.
                if (!caseObj.isDosWithinHospitalizationRange(procedureDate, message)) {
                    displayInfo("The selected case is invalid for the selected date of service. Reason(s): " + message.getMessage());
                }
            }
        }
        else if (fieldId == DATE_LOC_VISIT)
        {
            // Visit switch. An existing visit supplies its own location, PoS and room; a new visit
            // takes the patient default for the current case type. Only the UDF rows are reloaded
            // here, and case type visibility is not reapplied.
            LocationPosRoom lpr;

            if (visitObj != null)
            {
                lpr = new LocationPosRoom(visitObj.getLocation(),
                        visitObj.getPos(),
                        visitObj.getRoom());
            }
            else
            {
                CaseType ct = PicklistUtil.getCaseType(caseType);

                lpr = PatientUtil.getDefaultLocationPosRoom(patient, caseObj, visitObj, ct,
                        settingsManager.isEnableDialysisFeatures() && patient.isGuestLocationVisible()
                        && patient.isGuestLocationValid());
            }

            handleGPSEnableLocation(lpr);

            location = lpr.getLocation();
            posCode = lpr.getPos();
            room = lpr.getRoom();
            syncLocationDateVo();

            loadUdfFields();
            applyPosCode(posCode);

            rebuildVisibleFields(PicklistUtil.getCaseType(caseType));
        }
        else if (fieldId == DATE_LOC_CASE_TYPE)
        {
            // Case type change. Location, PoS and room are re-defaulted for the new type, and
            // caseType is normalized to the type's description, or blank when the type is unknown.
            CaseType ct = PicklistUtil.getCaseType(caseType);

            LocationPosRoom lpr = PatientUtil.getDefaultLocationPosRoom(patient, caseObj, visitObj, ct,
                    settingsManager.isEnableDialysisFeatures() && patient.isGuestLocationVisible()
                    && patient.isGuestLocationValid());

            handleGPSEnableLocation(lpr);

            location = lpr.getLocation();
            posCode = lpr.getPos();
            room = lpr.getRoom();
            caseType = (null != ct) ? ct.getDesc() : "";
            syncLocationDateVo();
            applyCaseTypeVisibility();
            applyPosCode(posCode);

            rebuildVisibleFields(ct);
        }
        else if (fieldId == DATE_LOC_LOCATION)
        {
            // Passing null makes applyPosCode take the new location's PoS code, or "99" when the
            // location has none, replacing any PoS picked before.
            applyPosCode(null);
        }
        else if (fieldId == DATE_LOC_PROCEDURE_DATE)
        {
            // A new date of service re-selects the case through loadCaseForDos, which ends in
            // fieldChanged for the case. The quick pick ICDs are then refreshed without the
            // initial-load flag, so a clone seed is not reapplied.
            loadCaseForDos();
            applyRecentChargeCodes(false);
        }
        else if (fieldId == DATE_LOC_PCP)
        {
            // Only marks the change; onOptionsItemSelected copies the PCP to the patient on Next
            // if it also differs.
            pcpChanged = true;
        }

        // Detect UDF visibility changes, and mark patient UDF changes.
        if ((fieldId >= 0 && fieldId < DATE_LOC_UDF_START) ||
                (fieldId >= DATE_LOC_UDF_START)) {
            // The condition above holds for every id from 0 up, so only the header id -1 skips
            // this block. udfIndex counts every UDF, shown or not, so currentFieldId equals
            // DATE_LOC_UDF_START plus the allUdfFields index, matching the ids used elsewhere.
            int udfIndex = 0;
            for (int i = 0; i < allUdfFields.size(); i++) {
                if (UdfUtil.getUdfField(allUdfFields, i).getUdf().isShowInDateLocation()) {
                    int currentFieldId = udfIndex + DATE_LOC_UDF_START;
                    boolean isVisibleField = isFieldVisible(currentFieldId,
                            caseFormVisibility,
                            caseVisibility,
                            visitVisibility);

                    // Finds which block holds the edited field. With 3 case, 2 visit and 1 patient
                    // field, id 33 gives index 5. That index is past the case block (5 >= 3) and
                    // past the visit block (5 - 3 = 2, not below 2), so patient index 0 is
                    // flagged. The test sits inside the loop, so it only runs while a shown UDF
                    // that is currently visible is being visited.
                    if (fieldId >= DATE_LOC_UDF_START && isVisibleField) {
                        int idx = fieldId - DATE_LOC_UDF_START;
                        int caseCount = caseUdfFields.size();
                        int visitCount = visitUdfFields.size();
                        int patientCount = patientUdfFields.size();

                        boolean inCase = caseCount > 0 && idx < caseCount && idx >= 0;
                        boolean inVisit = visitCount > 0 && idx - caseCount < visitCount && idx - caseCount >= 0;
                        if (!inCase && !inVisit && patientCount > 0) {
                            int patientIdx = idx - caseCount - visitCount;
                            if (patientIdx < patientCount && patientIdx >= 0) {
                                //Mark patient UDF for tracking.
                                patientUdfChanged = true;
                            }
                        }
                    }

                    // A mismatch between the computed visibility and the current list means a row
                    // must appear or disappear. One mismatch is enough to rebuild, hence the
                    // break.
                    if (isVisibleField != visibleFieldIds.contains(Integer.valueOf(currentFieldId))) {
                        needReload = true;
                        break;
                    }
                }
                udfIndex++;
            }
        }

        if (needReload) {
            // The rebuild uses the working case's type, not caseType.
            rebuildVisibleFields(PicklistUtil.getCaseType(workingCase.getCaseType()));
        }
    }

    /**
     * Normalizes date and time UDF values to their display formats.
     */
    public String getDenormalizedFieldValue(String val, int fieldId) {
        // Only time (type 9) and date (type 7) UDFs are touched. A parse-and-format round trip
        // pads the value, so "9:5:0" becomes "09:05:00"; a value that does not parse is returned
        // unchanged.
        if (fieldId >= DATE_LOC_UDF_START) {
            UdfField udfField = UdfUtil.getUdfField(allUdfFields, fieldId - DATE_LOC_UDF_START);
            if (null != udfField &&
                    (udfField.getUdf().getType() == 9 ||
                     udfField.getUdf().getType() == 7) &&
                    !StringUtil.isEmpty(val)) {
                SimpleDateFormat formatter =
                        new SimpleDateFormat(
                                udfField.getUdf().getType() == 9 ?
                                "HH:mm:ss" :
                                "MM-dd-yyyy");
                Date dt = null;
                try {
                    dt = formatter.parse(val);
                } catch (ParseException e) {
                    //nothing. dt not set.
                }
                if (null != dt) {
                    val = formatter.format(dt);
                }
            }
        }
        return val;
    }

    /**
     * Copies the location date values into the screen state and the working case.
     */
    public final void applyLocationDateVo() {
        // Inverse of syncLocationDateVo. Editors write into locationDateVo; this pulls their
        // values back into the screen fields, then mirrors case type, location, room and PoS onto
        // workingCase, which must not be null.
        caseObj = locationDateVo.getCaseObj();
        caseType = locationDateVo.getCaseType();
        location = locationDateVo.getLocation();
        posCode = locationDateVo.getPos();
        procedureDate = locationDateVo.getProcedureDate();
        procedureToDate = locationDateVo.getProcedureToDate();
        room = locationDateVo.getRoom();
        visitObj = locationDateVo.getVisitObj();
        workingCase.setCaseType(caseType);
        workingCase.setDefaultLocation(location);
        workingCase.setRoom(room);
        workingCase.setPos(posCode);
    }

    /**
     * Asks about discharge notes if any of the cloned charges has a
     * discharge CPT code, then continues the clone workflow.
     */
    public void handleCloneContinue1(final int operatingMethod) {
        // Same prompt as continueQuickPickCompletion1, but tested against the CPT string of each
        // cloned charge; the loop stops at the first discharge code.
        if (SettingsManager.isEnableAskDischargeNotes()) {
            ArrayList clonedCharges = CodeManager.getClonedCharges();
            boolean doAsk = false;
            for (int i = 0; i < clonedCharges.size(); i++) {
                Charge charge = (Charge) clonedCharges.get(i);
                doAsk = codeManager.isDischargeCode(charge.getCpt());
                if (doAsk) {
                    break;
                }
            }

            if (doAsk) {
                // show() does not block. Both buttons pass the captured operating method on to
                // handleCloneContinue2, and the return stops it from running now as well.
                new AlertDialog.Builder(_this)
                        .setTitle("")
                        .setMessage("Do you want to enter a discharge note?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                CodeManager.setDoAskForDischargeNotes(false);
                                handleCloneContinue2(operatingMethod);
                            }
                        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                CodeManager.setDoAskForDischargeNotes(true);
                                handleCloneContinue2(operatingMethod);
                            }
                        }).show();
                return;
            }
        }

        handleCloneContinue2(operatingMethod);
    }

    /**
     * Completes the clone workflow: edits the case or visit if requested,
     * otherwise creates the charges, then closes the screen.
     */
    public void handleCloneContinue2(int operatingMethod) {
        // When an edit was requested, the case editor (Mode 5) or visit editor (Mode 3) opens with
        // forced editing, and the operating method is stored in ActivityDataManager for the
        // continuation that follows an OK edit.
        if (ActivityDataManager.isEditCaseVisitBtnClicked()) {
            Intent i = new Intent(Intent.ACTION_EDIT, null);
            i.putExtra("Mode", 5);
            i.putExtra("ForceEdit", true);

            i.setClass(_this, EditCaseScreen.class);

            ActivityDataManager.setOperatingMethod(operatingMethod);
            startActivityForResult(i, ActivityDataManager.REQUEST_CODE_EDIT_CASE_VISIT_CHARGE_ENTRY);
        }
        else if (ActivityDataManager.isEditVisitBtnClicked()) {
            Intent i = new Intent(Intent.ACTION_EDIT, null);
            i.putExtra("Mode", 3);
            i.putExtra("ForceEdit", true);
            i.putExtra("editingNewVisit", true);

            i.setClass(_this, EditVisitScreen.class);

            ActivityDataManager.setOperatingMethod(operatingMethod);
            startActivityForResult(i, ActivityDataManager.REQUEST_CODE_EDIT_VISIT_CHARGE_ENTRY);
        }
        else {
            ChargeEntryUtil.createNewCharges(operatingMethod, _this, isOnline());
        }

        // onOkay runs after every branch, so this screen finishes with the OK result right after
        // starting an editor or creating the charges.
        onOkay();
    }

    /**
     * Advances to the next step of the charge entry workflow. With a quick pick
     * CPT, the selected codes are built and the quick pick completion runs;
     * otherwise the case/visit edit, clone or new charge workflow starts.
     */
    public void handleShowNextScreen() {
        // The selections come back from ActivityDataManager, where goToNextScreen has just stored
        // them, and are handed to CodeManager for the code screens.
        Date selectedProcedureDate = ActivityDataManager.getSelectedProcedureDate();
        Date selectedProcedureToDate = ActivityDataManager.getSelectedProcedureToDate();
        String selectedLocation = ActivityDataManager.getSelectedLocation();
        String pos = ActivityDataManager.getSelectedPosCode();
        int operatingMethod = ActivityDataManager.getOperatingMethod();

        CodeManager.setProcedureToDate(selectedProcedureToDate);

        codeManager.setProcedureDate(selectedProcedureDate);
        codeManager.setLocation(selectedLocation);
        codeManager.setPosCode(pos);

        // The discharge note flags and setPreventOICDCodesSelection are reset on every pass, so
        // answers from an earlier charge do not carry over.
        CodeManager.setAskedForDischargeNotes(false);
        CodeManager.setDoAskForDischargeNotes(false);
        CodeManager.setPreventOICDCodesSelection(false);

        // Quick pick path. A CPT set on this screen becomes a single code selection built from the
        // CPT, ICD and modifier slots, and it replaces whatever was selected before.
        if (StringUtils.isNotBlank(locationDateVo.getCpt())) {
            //Clear any previously selected data
            codeManager.clearSelectedCodes();

            CodeSelection codeSelection = CodeSelectionUtil.getCurrentSelection();
            String number = locationDateVo.getCpt();

            CPT cptCode = new CPT();
            cptCode.setNumber(number);
            cptCode.setDesc("");
            // The CPT description comes from favorites first, then from the master CPT database
            // when one is installed. With neither, the CPT is described as "No description" and
            // its RVU and period fields are left blank.
            boolean hasCpt = specialtyManager.hasSpecialtyDatabase("MASTERCPT",
                    SpecialtyManager.DEFAULT_LOCATION);
            boolean hasIcd = specialtyManager.hasSpecialtyDatabase("MASTERICD",
                    SpecialtyManager.DEFAULT_LOCATION);
            CPT internalCpt = codeManager.getCPTFavoriteForCode(number);
            if (null == internalCpt && hasCpt) {
                internalCpt = (CPT) specialtyManager.getCptMasterCodes(null).getDescriptionForCode(number, "CPT4");
            }

            cptCode.setDesc(null != internalCpt ? internalCpt.getDesc() : "No description");
            cptCode.setTransFacRvu(null != internalCpt ? internalCpt.getTransFacRvu() : "");
            cptCode.setTransNonFacRvu(null != internalCpt ? internalCpt.getTransNonFacRvu() : "");
            cptCode.setPeriod(null != internalCpt ? internalCpt.getPeriod() : "");

            codeSelection.setCpt(cptCode);

            //ICD codes
            for (int i = 1; i <= 12; i++) {
                // ICD slots 1 to 12 are read in order, skipping blank slots and "0", so the slots
                // "A", "", "0", "B" give two codes in that order. Each description comes from
                // favorites, then the master ICD9CM list, then the ICD10CM list.
                String icd = locationDateVo.getIcd(i);

                if (icd != null && !icd.trim().equals("") && !icd.trim().equals("0")) {
                    ICD9 icdCode = new ICD9();

                    icdCode.setNumber(icd);
                    icdCode.setDesc("");

                    Picklist internalIcd = codeManager.getICD9FavoriteForCode(icd);
                    if (null == internalIcd && hasIcd) {
                        internalIcd = (ICD9) specialtyManager.getIcdMasterCodes(null)
                                .getDescriptionForCode(icd, "ICD9CM");
                        if (null == internalIcd) {
                            internalIcd = (ICD9) specialtyManager.getIcdMasterCodes(null)
                                    .getDescriptionForCode(icd, "ICD10CM");
                        }
                    }
                    icdCode.setDesc(null != internalIcd ? internalIcd.getDesc() : "No description");

                    codeSelection.getIcds().addElement(icdCode);
                }
            }

            //Mods
            boolean simpleModifier = specialtyManager.getSpecialtyForTypeAndLocation("MODIFIER", null) != null;
            // Modifier slots 1 to 3 follow the same rule. The MODIFIER specialty lookup is used
            // only when that specialty exists.
            for (int i = 1; i <= 3; i++) {
                String mod = locationDateVo.getModifier(i);

                if (mod != null && !mod.trim().equals("") && !mod.trim().equals("0")) {
                    Modifier modCode = new Modifier();

                    modCode.setNumber(mod);
                    modCode.setDesc("");

                    Picklist internalMod = codeManager.getModifierFavoriteForCode(mod);
                    if (null == internalMod && simpleModifier) {
                        internalMod = (Modifier) specialtyManager.getSpecialtyForTypeAndLocation("MODIFIER", null)
                                .getDescriptionForCode(mod, "MODIFIER");
                    }
                    modCode.setDesc(null != internalMod ? internalMod.getDesc() : "No description");

                    codeSelection.getModifiers().addElement(modCode);
                }
            }

            //Remove old selections
            codeManager.getSelectedCodes().removeAll();
            //Add new current selection
            codeManager.getSelectedCodes().addElement(codeSelection);

            // The COPD referral prompt is considered at most once while CodeManager's asked-once
            // flag stays set. The flag is set before the codes are checked, so a later pass skips
            // the prompt even when no COPD code was found. The prompt needs a selected ICD that is
            // in CodeManager.copdIcdCodes.
            if (settingsManager.isEnableAskForCopdFollowUp() &&
                    !codeManager.isAskedForCopdOnce()) {
                codeManager.setAskedForCopdOnce(true);

                List<String> icdNumbers = new ArrayList<>();
                for (int idx = 0; idx < codeSelection.getIcds().size(); idx++) {
                    icdNumbers.add(((ICD9) codeSelection.getIcds().elementAt(idx)).getNumber());
                }
                boolean found = false;
                for (String code : icdNumbers) {
                    found = CodeManager.copdIcdCodes.contains(code);
                    if (found) {
                        break;
                    }
                }
                if (found) {
                    //a COPD ICD code was selected. Ask if not asked within the last 30 days.
                    final Patient p = patientManager.getCurrentPatient();
                    final Date selectedDate = codeManager.getProcedureDate();
                    // 31 is above the 30 day limit, so a patient who was never asked and has no
                    // earlier COPD charge is asked. Otherwise the gap is counted from the last
                    // prompt, or from the most recent COPD charge: 20 days gives no prompt, 45
                    // days does.
                    Integer lastDuration = 31;
                    if (null == p.getLastCopdAsked()) {
                        Charge c = p.getChargeRecentChargeWithIcdCodes(CodeManager.copdIcdCodes, selectedDate);
                        if (null != c) {
                            lastDuration = DateUtil.daysBetweenDate(c.getProcedureDate(), selectedDate);
                        }
                    } else {
                        lastDuration = DateUtil.daysBetweenDate(p.getLastCopdAsked(), selectedDate);
                    }
                    if (lastDuration.intValue() > 30) {
                        // Both answers record the date of service as the last prompt, save the
                        // patient locally and push it to the server when online; Yes also sends a
                        // follow-up request, online or not. The buttons run the quick pick
                        // completion, so the return below keeps it from running twice.
                        new AlertDialog.Builder(_this)
                                .setTitle("")
                                .setCancelable(false)
                                .setMessage("Patient will be referred to COPD clinic.")
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        p.setLastCopdAsked(selectedDate);
                                        p.setCacheChanged(true);
                                        p.setUpdateRemote(true);
                                        SaveUtil.savePatient(p);
                                        if (isOnline()) {
                                            AppSingleton.getInstance().getSyncEngine().getPatientScreenPatientHelper().saveOrUpdatePatient(p);
                                        }
                                        continueQuickPickCompletion1();
                                    }
                                }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        p.setLastCopdAsked(selectedDate);
                                        p.setCacheChanged(true);
                                        p.setUpdateRemote(true);
                                        SaveUtil.savePatient(p);
                                        PatientHelper helper =
                                                AppSingleton.getInstance().getSyncEngine().getPatientScreenPatientHelper();

                                        if (isOnline()) {
                                            helper.saveOrUpdatePatient(p);
                                        }
                                        helper.sendRequestFollowUpForPatientByKey(p.getPatientId(),
                                                "COPD Clinic - Auto generated via charge entry.");
                                        continueQuickPickCompletion1();
                                    }
                                }).show();
                        return;
                    }
                }
            }

            continueQuickPickCompletion1();
            return;
        }

        // Non quick pick path. A requested case or visit edit opens that editor first, with the
        // operating method saved in CodeManager and an edit screen mode set. Otherwise charges are
        // created directly, or cloned for operating methods 6 and 7.
        if (ActivityDataManager.isEditCaseVisitBtnClicked())
        {
            codeManager.setOperatingMethod(operatingMethod);

            CodeManager.setEditScreenMode(4);

            Intent i = new Intent(Intent.ACTION_EDIT, null);
            i.putExtra("Mode", 5);
            i.putExtra("ForceEdit", true);

            i.setClass(_this, EditCaseScreen.class);

            startActivityForResult(i, ActivityDataManager.REQUEST_CODE_EDIT_CASE_VISIT_CHARGE_ENTRY);
        }
        else if (ActivityDataManager.isEditVisitBtnClicked())
        {
            codeManager.setOperatingMethod(operatingMethod);

            CodeManager.setEditScreenMode(2);

            Intent i = new Intent(Intent.ACTION_EDIT, null);
            i.putExtra("Mode", 3);
            i.putExtra("ForceEdit", true);
            i.putExtra("editingNewVisit", true);

            i.setClass(_this, EditVisitScreen.class);

            startActivityForResult(i, ActivityDataManager.REQUEST_CODE_EDIT_VISIT_CHARGE_ENTRY);
        }
        else if (operatingMethod != 6 && operatingMethod != 7) {
            ChargeEntryUtil.createNewCharges(operatingMethod, _this, isOnline());
        } else {
            cloneChargesThenContinue();
        }
    }

    /**
     * Saves changes to the selected case and visit, creates a new case and/or
     * visit when none is selected, determines whether they need editing, and
     * then checks for location updates.
     */
    public final void saveCaseAndVisit() {
        // Working edits are merged back only when the working copy is flagged for remote update,
        // so an untouched selection is not rewritten. A missing or negative patient id is filled
        // from the current patient before the save.
        if (null != caseObj && workingCase.isUpdateRemote()) {
            caseObj.merge(workingCase);
            caseObj.setCacheChanged(true);
            caseObj.setUpdateRemote(true);
            if (null == caseObj.getPatientId() ||
                caseObj.getPatientId() < 0L) {
                caseObj.setPatientId(patient.getPatientId());
            }
            SaveUtil.saveCase(caseObj);
        }
        if (null != visitObj && workingVisit.isUpdateRemote()) {
            visitObj.merge(workingVisit);
            visitObj.setCacheChanged(true);
            visitObj.setUpdateRemote(true);
            if (null == visitObj.getPatientId() ||
                visitObj.getPatientId() < 0L) {
                visitObj.setPatientId(patient.getPatientId());
            }
            // A visit whose case id is missing or negative is linked to the selected case.
            if (null == visitObj.getCaseId() ||
                visitObj.getCaseId() < 0L) {
                visitObj.setCaseId(caseObj.getCaseId());
            }
            SaveUtil.saveVisit(visitObj);
        }

        // No case selected, so a new case and a new visit are built together. Defaults are
        // populated before the working copy is merged, and UDF inheritance runs after the merge.
        if (null == caseObj) {
            caseObj = new Case();
            visitObj = new Visit();

            Patient currentPatient = patientManager.getCurrentPatient();

            caseObj.inherit(currentPatient);
            visitObj.inherit(currentPatient);

            //Populate UDF default values, if any, otherwise take the inherited value.
            UdfUtil.populateCaseDefaultUdfValues(caseObj);
            caseObj.merge(workingCase);
            UdfUtil.inheritUdfValueForCase(caseObj, patient);
            UdfUtil.populateVisitDefaultUdfValues(visitObj);
            visitObj.merge(workingVisit);
            UdfUtil.inheritUdfValueForVisit(visitObj, caseObj, patient);

            // The screen selections override whatever the merge brought in. The description joins
            // case type and location, so "X" and "Y" give "X - Y". Ids of -1 mark both objects as
            // not yet stored.
            caseObj.setCaseType(caseType);
            caseObj.setPatientId(currentPatient.getPatientId());
            caseObj.setCaseId(new Long(-1L));
            caseObj.setDesc(caseType + " - " + location);
            caseObj.setDefaultLocation(location);
            caseObj.setPos(posCode);
            caseObj.setPosDesc(PicklistUtil.getPosCodeDesc(posCode));
            caseObj.setRoom(room);
            visitObj.setLocation(location);
            visitObj.setPos(posCode);
            visitObj.setPosDesc(PicklistUtil.getPosCodeDesc(posCode));
            visitObj.setRoom(room);
            visitObj.setPatientId(currentPatient.getPatientId());
            visitObj.setVisitId(new Long(-1L));
            visitObj.setCaseId(new Long(-1L));

            //Date sync enabled and valid
            if (settingsManager.isEnablePullPatientsByDate() &&
                    null != settingsManager.getUseSyncDate()) {
                // With pull-by-date on, the appointment date is the sync date, or the date of
                // service when no sync date is set; with that setting off it is left alone.
                visitObj.setAppointmentDate(settingsManager.getUseSyncDate());
            }
            //Date sync enabled but invalid
            else if (settingsManager.isEnablePullPatientsByDate() &&
                    null == settingsManager.getUseSyncDate()) {
                visitObj.setAppointmentDate(procedureDate);
            }

            PatientUtil.cleanupCase(caseObj);
            PatientUtil.cleanupVisit(visitObj);

            // The case is saved before the visit's case id is copied from it, so the visit picks
            // up whatever id saveCase leaves on the case.
            caseObj.setCacheChanged(true);
            caseObj.setUpdateRemote(true);
            SaveUtil.saveCase(caseObj);

            visitObj.setCacheChanged(true);
            visitObj.setUpdateRemote(true);
            visitObj.setCaseId(caseObj.getCaseId());
            SaveUtil.saveVisit(visitObj);

            // Attach it to the case and set the current case.
            patient.getCases().insertElementAt(caseObj, 0);
            // The new case and visit go to the front of their lists and become current;
            // cloneChargesThenContinue later reads the current objects.
            caseObj.getVisits().insertElementAt(visitObj, 0);
            patient.getCases().setCurrentObject(caseObj);
            caseObj.getVisits().setCurrentObject(visitObj);

            newCaseCreated = true;

            // Reset the "copies"
            workingCase = caseObj.copyObject();
            // The working copies are retaken from the saved objects, so later comparisons and
            // merges start from the saved state.
            workingVisit = visitObj.copyObject();
        } else if (null == visitObj) {
            // Existing case without a visit: only a new visit is built, inheriting from the case
            // after the merge, and the case is saved as well with its change flags set.
            visitObj = new Visit();
            UdfUtil.populateVisitDefaultUdfValues(visitObj);
            visitObj.merge(workingVisit);
            UdfUtil.inheritUdfValueForVisit(visitObj, caseObj, patient);
            visitObj.inherit(caseObj);
            visitObj.setLocation(location);
            visitObj.setPos(posCode);
            visitObj.setPosDesc(PicklistUtil.getPosCodeDesc(posCode));

            Patient currentPatient = patientManager.getCurrentPatient();

            visitObj.setPatientId(currentPatient.getPatientId());
            visitObj.setVisitId(new Long(-1L));
            visitObj.setCaseId(caseObj.getCaseId());
            visitObj.setRoom(room);

            //Date sync enabled and valid
            if (settingsManager.isEnablePullPatientsByDate() &&
                    null != settingsManager.getUseSyncDate()) {
                visitObj.setAppointmentDate(settingsManager.getUseSyncDate());
            }
            //Date sync enabled but invalid
            else if (settingsManager.isEnablePullPatientsByDate() &&
                    null == settingsManager.getUseSyncDate()) {
                visitObj.setAppointmentDate(procedureDate);
            }

            PatientUtil.cleanupVisit(visitObj);

            caseObj.setCacheChanged(true);
            caseObj.setUpdateRemote(true);
            SaveUtil.saveCase(caseObj);

            visitObj.setCacheChanged(true);
            visitObj.setUpdateRemote(true);
            SaveUtil.saveVisit(visitObj);

            // Attach it to the current case and set it as current visit.
            caseObj.getVisits().insertElementAt(visitObj, 0);
            patient.getCases().setCurrentObject(caseObj);
            caseObj.getVisits().setCurrentObject(visitObj);

            // Updates the patient's count of undischarged visits for the added visit.
            PatientUtil.updateUndischargeVisitCount(
                    currentPatient, caseObj, visitObj);

            newVisitCreated = true;

            // reset the "copies"
            workingVisit = visitObj.copyObject();
        }

        // See if either the new case or the new visit requires edit.
        if (newCaseCreated || newVisitCreated) {
            // The flag first says whether any case or visit UDF definition is required at all. If
            // so, it is narrowed to whether a newly created object has a required UDF that is
            // visible and fails validation.
            boolean needFix = UdfUtil.hasRequiredCaseUdfs() || UdfUtil.hasRequiredVisitUdfs();

            if (needFix) {
                boolean hasRequiredUdfsCase = false;
                if (null != caseObj && newCaseCreated) {
                    Vector uf = UdfUtil.buildUdfFields(UdfManager.getCaseUdfs(), caseObj.getUdfs());
                    for (int i = 0; i < uf.size(); i++) {
                        if (EditCaseScreen.isVisibleUdfField(i + 37, uf, caseObj, null)
                                && UdfUtil.isRequiredField(uf, i)
                                && !UdfUtil.validateUdfField(UdfUtil.getUdfField(uf, i))) {
                            hasRequiredUdfsCase = true;
                            break;
                        }
                    }
                }

                boolean hasRequiredUdfsVisit = false;
                if (null != visitObj && (newVisitCreated || newCaseCreated)) {
                    Vector uf = UdfUtil.buildUdfFields(UdfManager.getVisitUdfs(), visitObj.getUdfs());
                    for (int i = 0; i < uf.size(); i++) {
                        if (EditVisitScreen.isVisibleUdfField(i + 24, uf, visitObj)
                                && UdfUtil.isRequiredField(uf, i)
                                && !UdfUtil.validateUdfField(UdfUtil.getUdfField(uf, i))) {
                            hasRequiredUdfsVisit = true;
                            break;
                        }
                    }
                }

                if (null != patient) {
                    // The patient UDF check does not affect the result.
                    Vector uf = UdfUtil.buildUdfFields(UdfManager.getPatientUdfs(), patient.getUdfs());
                    for (int i = 0; i < uf.size(); i++) {
                        if (EditPatientScreen.isVisibleUdfField(i + 57, uf, patient)
                                && UdfUtil.isRequiredField(uf, i)
                                && !UdfUtil.validateUdfField(UdfUtil.getUdfField(uf, i))) {
                            break;
                        }
                    }
                }

                needFix = hasRequiredUdfsCase || hasRequiredUdfsVisit;
            }
            // Even when every UDF is valid, the case type can still demand fields for a new case
            // or visit.
            if (!needFix) {
                needFix = CaseTypeVisibilityUtil.hasRequiredFieldsForCaseTypeString(
                        caseType, newCaseCreated, newVisitCreated);
            }
            // A new case requests the case editor, which takes precedence over the visit editor.
            // The flags travel through goToNextScreen into handleShowNextScreen.
            if (needFix) {
                // were we creating a new case?
                if (newCaseCreated) {
                    editCaseRequested = true;
                }
                // was it just a new visit?
                else if (newVisitCreated) {
                    editVisitRequested = true;
                }
            }
        }

        // checkLocationUpdate is skipped while a delayed update is pending; rpcResultCallback runs
        // it later.
        if (!delayedLocationUpdate) {
            checkLocationUpdate();
        }
    }

    /**
     * Asks for confirmation when the location is not assigned, then saves
     * the case and visit.
     */
    public final void confirmLocationThenSave() {
        // The comparison ignores letter case. NO only closes the dialog and leaves the user on
        // this screen with nothing saved.
        if (StringUtil.equalToIgnoreCase("Not assigned", location)) {
            new AlertDialog.Builder(_this)
                    .setMessage(getResources().getString(R.string.DIALOG_PROMPT_CONFIRM_CONTINUE_WITH_INVALID_LOCATION))
                    .setCancelable(false).setPositiveButton("YES",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    progressWithInvalidLocation(ChargeDateScreen.this);
                                }
                            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).show();
        } else {
            saveCaseAndVisit();
        }
    }

    /**
     * Clones the charges to clone into the current case and visit, then
     * continues the clone workflow.
     */
    public final void cloneChargesThenContinue() {
        // The clone targets are the patient's current case and visit, which saveCaseAndVisit sets
        // before this runs.
        Date selectedProcedureDate = ActivityDataManager.getSelectedProcedureDate();
        Date selectedProcedureToDate = ActivityDataManager.getSelectedProcedureToDate();
        String selectedLocation = ActivityDataManager.getSelectedLocation();
        String pos = ActivityDataManager.getSelectedPosCode();
        Case cs = (Case) patient.getCases().getCurrentObject();
        Visit visit = (Visit) cs.getVisits().getCurrentObject();
        final int operatingMethod = ActivityDataManager.getOperatingMethod();

        CodeManager.setProcedureToDate(selectedProcedureToDate);

        codeManager.setProcedureDate(selectedProcedureDate);
        codeManager.setLocation(selectedLocation);
        codeManager.setPosCode(pos);

        CodeManager.setAskedForDischargeNotes(false);
        CodeManager.setDoAskForDischargeNotes(false);
        CodeManager.setPreventOICDCodesSelection(false);

        patient.getCases().setCurrentObject(cs);
        cs.getVisits().setCurrentObject(visit);

        // Each charge to clone becomes a fresh charge through cloneChargeObject. The to-clone list
        // is then emptied, and the cloned list holds only the new copies.
        BigVector propagatedCharges = new BigVector();
        MDTVector cloneCharges = CodeManager.getChargesToClone();
        if (null != cloneCharges && cloneCharges.size() > 0) {
            int size = cloneCharges.size();
            for (int i = 0; i < size; i++) {
                propagatedCharges.addElement(cloneChargeObject((Charge) cloneCharges.elementAt(i), visit,
                        cs, selectedProcedureDate, patient, selectedLocation));
            }
        }
        CodeManager.getChargesToClone().removeAll();
        CodeManager.getClonedCharges().removeAll();
        CodeManager.getClonedCharges().addAll(propagatedCharges);

        // One primary key is needed per cloned charge. Without enough keys the clones are dropped,
        // the user is told to synchronize, and the screen stays open.
        if (!primaryKeyPoolManager.hasEnoughKeys(4, new Long(propagatedCharges.size()))) {
            //Not enough keys
            CodeManager.getClonedCharges().removeAll();
            displayInfo("Unable to add charge at this time. Please synchronize with the server and try again.");
            return;
        }

        // Same COPD check as in handleShowNextScreen, except that the ICD numbers are gathered
        // from every cloned charge.
        if (settingsManager.isEnableAskForCopdFollowUp() &&
                !codeManager.isAskedForCopdOnce()) {
            codeManager.setAskedForCopdOnce(true);

            List<String> icdNumbers = new ArrayList<>();
            for (int i = 0; i < propagatedCharges.size(); i++) {
                ArrayList icdCodes = ((Charge) propagatedCharges.get(i)).getIcd9sVector();
                for (int j = 0; j < icdCodes.size(); j++) {
                    icdNumbers.add(((ICD9) icdCodes.get(j)).getNumber());
                }
            }
            boolean found = false;
            for (String code : icdNumbers) {
                found = CodeManager.copdIcdCodes.contains(code);
                if (found) {
                    break;
                }
            }
            if (found) {
                //a COPD ICD code was selected. Ask if not asked within the last 30 days.
                final Patient p = patientManager.getCurrentPatient();
                final Date selectedDate = codeManager.getProcedureDate();
                Integer lastDuration = 31;
                if (null == p.getLastCopdAsked()) {
                    Charge c = p.getChargeRecentChargeWithIcdCodes(CodeManager.copdIcdCodes, selectedDate);
                    if (null != c) {
                        lastDuration = DateUtil.daysBetweenDate(c.getProcedureDate(), selectedDate);
                    }
                } else {
                    lastDuration = DateUtil.daysBetweenDate(p.getLastCopdAsked(), selectedDate);
                }
                // Same 30 day rule and the same button actions as the quick pick prompt; here both
                // buttons continue with handleCloneContinue1.
                if (lastDuration.intValue() > 30) {
                    new AlertDialog.Builder(_this)
                            .setTitle("")
                            .setCancelable(false)
                            .setMessage("Patient will be referred to COPD clinic.")
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    p.setLastCopdAsked(selectedDate);
                                    p.setCacheChanged(true);
                                    p.setUpdateRemote(true);
                                    SaveUtil.savePatient(p);
                                    if (isOnline()) {
                                        AppSingleton.getInstance().getSyncEngine().getPatientScreenPatientHelper().saveOrUpdatePatient(p);
                                    }
                                    handleCloneContinue1(operatingMethod);
                                }
                            }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    p.setLastCopdAsked(selectedDate);
                                    p.setCacheChanged(true);
                                    p.setUpdateRemote(true);
                                    SaveUtil.savePatient(p);
                                    PatientHelper helper =
                                            AppSingleton.getInstance().getSyncEngine().getPatientScreenPatientHelper();

                                    if (isOnline()) {
                                        helper.saveOrUpdatePatient(p);
                                    }
                                    helper.sendRequestFollowUpForPatientByKey(p.getPatientId(),
                                            "COPD Clinic - Auto generated via charge entry.");
                                    handleCloneContinue1(operatingMethod);
                                }
                            }).show();
                    return;
                }
            }
        }

        handleCloneContinue1(operatingMethod);
    }

    /**
     * Determines whether the patient, case or visit location changed and saves
     * the changes, asking the user before updating the patient's location.
     */
    public final void checkLocationUpdate() {
        // The change flags are recomputed from scratch. A case or visit already flagged for remote
        // update counts as changed, and so does one whose location, room or PoS differs from the
        // screen.
        delayedLocationUpdate = false;
        caseChanged = false;
        visitChanged = false;
        if (caseObj.isUpdateRemote()) {
            caseChanged = true;
        }
        if (visitObj.isUpdateRemote()) {
            visitChanged = true;
        }

        boolean udfNeedToUpdate = patientUdfChanged;

        showToast("Please wait...");

        // The patient's service location counts as changed when any one of location, room or PoS
        // differs.
        boolean serviceLocationHasChanged =
                !(StringUtil.isSame(patient.getServiceLocation(), location)
                        && StringUtil.isSame(patient.getServiceRoom(), room)
                        && StringUtil.isSame(patient.getPos(), posCode));

        if (!StringUtil.isSame(caseObj.getDefaultLocation(), location) ||
                !StringUtil.isSame(caseObj.getRoom(), room) ||
                !StringUtil.isSame(caseObj.getPos(), posCode))
        {
            caseChanged = true;
        }
        if (!StringUtil.isSame(visitObj.getLocation(), location) ||
                !StringUtil.isSame(visitObj.getRoom(), room) ||
                !StringUtil.isSame(visitObj.getPos(), posCode))
        {
            visitChanged = true;
        }

        // A changed case always marks the visit as changed too, so both receive the new location.
        if (caseChanged) {
            visitChanged = true;
        }

        // With dialysis features the patient's location is never offered for update.
        if (settingsManager.isEnableDialysisFeatures()) {
            serviceLocationHasChanged = false;
        }

        // Nothing changed, so only UDF values are propagated upward from the visit. The result is
        // a bit mask: the case is saved when its bit is set, and the patient when its bit is set
        // or a patient UDF was edited. A mask with both bits set saves both.
        if (!udfNeedToUpdate && !serviceLocationHasChanged && !caseChanged && !visitChanged) {
            Patient currentPatient = patient;
            Case currentCase = caseObj;
            int type = UdfUtil.propagateUdfValueForVisit(visitObj, currentCase, currentPatient);
            if (null != currentCase &&
                    (Constants.EUdfUpdatedObjectTypeResultBit.eUdfUpdatedCaseTypeResultBit.getType() & type) > 0) {
                currentCase.setUpdateRemote(true);
                currentCase.setCacheChanged(true);
                SaveUtil.saveCase(currentCase);
            }
            boolean savePatient = false;
            if (null != currentPatient &&
                    (Constants.EUdfUpdatedObjectTypeResultBit.eUdfUpdatedPatientTypeResultBit.getType() & type) > 0) {
                currentPatient.setUpdateRemote(true);
                currentPatient.setCacheChanged(true);
                savePatient = true;
            }
            if (patientUdfChanged || savePatient) {
                SaveUtil.savePatient(currentPatient);
                // A remote patient save needs a connection and a non-negative patient id.
                if (isOnline() && patient.getPatientId() != null && patient.getPatientId() >= 0L) {
                    patientHelper.saveOrUpdatePatient(patient);
                }
            }

            checkGpsLocation();
        } else if (!serviceLocationHasChanged) {
            // Case, visit or UDF changes without a patient location change are saved directly,
            // without asking.
            saveLocation(udfNeedToUpdate, false);
        } else {
            // The patient's location changed, so the user is asked. Both listeners receive
            // udfNeedToUpdate along with this screen.
            new AlertDialog.Builder(_this)
                    .setMessage("Update Patient's Current Location? \nOld: " + patient.getServiceLocation() +
                            "(" + patient.getPos() + ") Rm#:" +
                            (null != patient.getServiceRoom() ? patient.getServiceRoom() : "") +
                            "\nNew: " + location + "(" + posCode + ") Rm#:" +
                            (null == room ? "" : room))
                    .setCancelable(false)
                    .setPositiveButton("YES", new ChargeDateConfirmFlagListener(this, udfNeedToUpdate))
                    .setNegativeButton("NO", new ChargeDateSetFlagListener(this, udfNeedToUpdate)).show();
        }
    }

    /**
     * Offers to associate the current GPS coordinates with the selected
     * location if it has none, then moves on to the next screen.
     */
    public final void checkGpsLocation() {
        final Location loc;
        boolean promptGps;
        // The prompt needs a real location, a valid current position on this screen, and a
        // location record that has no coordinates yet; otherwise the flow goes straight on.
        if (!location.equals("Not assigned") && hasValidGeoCoordinate()) {
            loc = PicklistUtil.getLocationForDesc(location);
            promptGps = null != loc && !loc.hasValidGeoCoordinate();
        } else {
            loc = null;
            promptGps = false;
        }

        if (promptGps) {
            new AlertDialog.Builder(_this)
                    .setMessage("Do you want to associate your current GPS coordinates with the selected location?")
                    .setCancelable(false).setPositiveButton("YES",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // The current latitude and longitude are stored as text on the
                                    // location, persisted locally, and sent to the server only
                                    // when online. Either answer then continues to the next
                                    // screen.
                                    loc.setLatitude(new Double(GpsAwareScreen.latitude).toString());
                                    loc.setLongitude(new Double(GpsAwareScreen.longitude).toString());
                                    loc.setCacheChanged(true);

                                    picklistManager.persistLocations();

                                    if (isOnline()) {
                                        patientHelper.saveGPSCoordinateForLocation(loc.getDesc(),
                                                loc.getLatitude(),
                                                loc.getLongitude());
                                    }

                                    progressToNextScreen(ChargeDateScreen.this);
                                }
                            }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            progressToNextScreen(ChargeDateScreen.this);
                        }
                    }).show();
        } else {
            goToNextScreen();
        }
    }

    public final void goToNextScreen() {
        //Apply updated user fields for next screens
        patient.getCases().setCurrentObject(caseObj);
        caseObj.getVisits().setCurrentObject(visitObj);

        // The selections are published to ActivityDataManager, which handleShowNextScreen and the
        // code screens read. editCaseRequested and editVisitRequested become the edit button
        // flags.
        ActivityDataManager.setSelectedLocation(location);
        ActivityDataManager.setSelectedPosCode(posCode);
        ActivityDataManager.setSelectedProcedureDate(procedureDate);
        ActivityDataManager.setSelectedProcedureToDate(procedureToDate);
        ActivityDataManager.setSelectedRoom(room);
        ActivityDataManager.setSelectedCaseType(caseType);
        ActivityDataManager.setEditCaseVisitBtnClicked(editCaseRequested);
        ActivityDataManager.setEditVisitBtnClicked(editVisitRequested);

        handleShowNextScreen();
    }

    /**
     * Rebuilds the patient's recently used codes unless all of them are hidden.
     */
    public final void refreshRecentlyUsedCodes() {
        // The list is rebuilt when at least one of the ICD, CPT or modifier recent lists is shown.
        // The built flag is cleared first, so buildMostRecentlyUsedCodes starts from an unbuilt
        // state.
        if (!settingsManager.isHideRecentlyIcdUsedCodes() || !settingsManager.isHideRecentlyCptUsedCodes()
                || !settingsManager.isHideRecentlyModUsedCodes()) {
            patient.setBuiltRecentUsedCodes(false);
            patient.buildMostRecentlyUsedCodes();
        }
    }

    /**
     * Post activity result for the 'Date & Location' screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Results fall into three groups: code pickers and charge-entry drilldowns, the case and
        // visit editors, and the text editors and picklists that change a single field.
        if (requestCode != ActivityDataManager.REQUEST_CODE_EDIT_TEXT && requestCode != ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT) {
            if (requestCode != ActivityDataManager.REQUEST_CODE_EDIT_CASE_VISIT_CHARGE_ENTRY && requestCode != ActivityDataManager.REQUEST_CODE_EDIT_VISIT_CHARGE_ENTRY) {
                BaseCode code = null;
                // ICD picker. On OK, the current selection's codes fill slots 1 to 12 in order,
                // and empty codes or missing positions write blanks. Three returned codes with an
                // empty second one set slots 1 and 3 and blank the other ten. The shared selection
                // is cleared whatever the result.
                if (requestCode == ActivityDataManager.REQUEST_CODE_APPEND_ICD) {
                    if (resultCode == ActivityDataManager.RESULT_CODE_APPEND_ICD_OK) {
                        CodeSelectionUtil.getCurrentSelection();
                        BigVector icdVector = CodeSelectionUtil.getCurrentSelection().getIcds();

                        ICD9[] myIcd9 = new ICD9[12];

                        for (int i = 0; i < myIcd9.length; i++) {
                            if (i < icdVector.size()) {
                                myIcd9[i] = (ICD9) icdVector.elementAt(i);
                                if (null != myIcd9[i] &&
                                        ChargeGroupUtil.emptyIcd(myIcd9[i].getNumber())) {
                                    myIcd9[i] = null;
                                }
                            } else {
                                myIcd9[i] = null;
                            }
                        }

                        //Apply changes.
                        for (int i = 0; i < myIcd9.length && i < 12; i++) {
                            if (null != myIcd9[i]) {
                                locationDateVo.setIcd(i + 1, myIcd9[i].getNumber());
                            } else {
                                locationDateVo.setIcd(i + 1, "");
                            }
                        }
                        refreshListViewData();
                    }

                    codeManager.clearSelectedCodes();
                } else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_APPEND_MODIFIER) {
                    // Modifier picker: the same, with three slots. A null modifier list leaves the
                    // slots as they were.
                    if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_APPEND_MODIFIER_OK) {
                        BigVector modifierVector = CodeSelectionUtil.getCurrentSelection().getModifiers();

                        if (null != modifierVector) {
                            Modifier[] myModifier = new Modifier[3];
                            for (int i = 0; i < myModifier.length; i++) {
                                if (i < modifierVector.size()) {
                                    myModifier[i] = (Modifier) modifierVector.elementAt(i);
                                    if (null != myModifier[i] &&
                                            StringUtil.isEmpty(myModifier[i].getNumber())) {
                                        myModifier[i] = null;
                                    }
                                } else {
                                    myModifier[i] = null;
                                }
                            }

                            //Apply changes.
                            for (int i = 0; i < myModifier.length && i < 3; i++) {
                                if (null != myModifier[i]) {
                                    locationDateVo.setModifier(i + 1, myModifier[i].getNumber());
                                } else {
                                    locationDateVo.setModifier(i + 1, "");
                                }
                            }
                        }
                        refreshListViewData();
                    }

                    codeManager.clearSelectedCodes();
                } else if (requestCode != ActivityDataManager.REQUEST_CODE_MODIFY_CPT_FAV && requestCode != ActivityDataManager.REQUEST_CODE_MODIFY_CPT_SEARCH && requestCode != ActivityDataManager.REQUEST_CODE_MODIFY_CPT_DRILLDOWN && requestCode != ActivityDataManager.REQUEST_CODE_MODIFY_EM_DRILLDOWN) {
                    // Other charge entry results are delegated to ChargeEntryUtil. The drilldown
                    // switch flag is read before the call, and when it was set this screen stays
                    // open.
                    int operatingMethod = ActivityDataManager.getOperatingMethod();
                    boolean switchDrilldown = codeManager.isSwitchDrilldown();
                    ChargeEntryUtil.onActivityResult(requestCode, resultCode, data, operatingMethod, this, isOnline());
                    if (switchDrilldown) {
                        return;
                    }
                    // A finished favorites, search, drilldown, bundle, direct entry, historical or
                    // quick dates flow closes this screen with the OK result.
                    if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_CPT) {
                        if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_CPT_DONE) {
                            onOkay();
                        }
                    } else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_SEARCH_CPT) {
                        if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_SEARCH_CPT_DONE) {
                            onOkay();
                        }
                    } else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_CODES) {
                        if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_CODES_DONE) {
                            onOkay();
                        }
                    } else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_BUNDLE) {
                        if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_BUNDLE_DONE) {
                            onOkay();
                        }
                    } else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_DIRECT_ENTRY) {
                        if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_DIRECT_ENTRY_DONE) {
                            onOkay();
                        }
                    } else if (requestCode == ActivityDataManager.REQUEST_CODE_QUICK_HISTORICAL_CHARGES) {
                        if (resultCode == ActivityDataManager.RESULT_CODE_QUICK_HISTORICAL_CHARGES_DONE || resultCode == ActivityDataManager.RESULT_CODE_FOLLOW_UP_CHARGES_DONE) {
                            onOkay();
                        }
                    } else if (requestCode == ActivityDataManager.REQUEST_CODE_HISTORICAL_CHARGES) {
                        if (resultCode == ActivityDataManager.RESULT_CODE_HISTORICAL_CHARGES_DONE) {
                            onOkay();
                        }
                    } else if (requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_QUICK_DATES && resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_QUICK_DATES_DONE) {
                        onOkay();
                    }
                } else if (AppSingleton.getInstance().getCodeManager().isSwitchDrilldown()
                        && (requestCode == ActivityDataManager.REQUEST_CODE_MODIFY_CPT_DRILLDOWN || requestCode == ActivityDataManager.REQUEST_CODE_MODIFY_EM_DRILLDOWN)) {
                    // Switching between the CPT and E&M drilldowns: the flag is cleared and the
                    // other drilldown opens in single select mode, searching "ENM" after the CPT
                    // one and "CPT" after the ENM one.
                    AppSingleton.getInstance().getCodeManager().setSwitchDrilldown(false);
                    if (requestCode == ActivityDataManager.REQUEST_CODE_MODIFY_CPT_DRILLDOWN) {
                        Intent intent = new Intent(Intent.ACTION_EDIT, null);
                        intent.setClass(_this, ChargeDrilldownScreen.class);
                        intent.putExtra("EnableSelectICD", false);
                        intent.putExtra("EnableSelectMOD", false);
                        intent.putExtra("EnableSearchCPT", true);
                        intent.putExtra("EnableFavCPT", true);
                        intent.putExtra("EnableMultiCPT", false);
                        intent.putExtra("EnableSingleSelect", true);
                        intent.putExtra("StrTitle", "");
                        intent.putExtra("SearchType", "ENM");
                        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_MODIFY_EM_DRILLDOWN);
                    } else if (requestCode == ActivityDataManager.REQUEST_CODE_MODIFY_EM_DRILLDOWN) {
                        Intent intent = new Intent(Intent.ACTION_EDIT, null);
                        intent.setClass(_this, ChargeDrilldownScreen.class);
                        intent.putExtra("EnableSelectICD", false);
                        intent.putExtra("EnableSelectMOD", false);
                        intent.putExtra("EnableSearchCPT", true);
                        intent.putExtra("EnableFavCPT", true);
                        intent.putExtra("EnableMultiCPT", false);
                        intent.putExtra("EnableSingleSelect", true);
                        intent.putExtra("StrTitle", "");
                        intent.putExtra("SearchType", "CPT");
                        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_MODIFY_CPT_DRILLDOWN);
                    }
                } else {
                    // Quick pick CPT. An OK result takes the selection's CPT, and any other result
                    // blanks the CPT slot; the shared selection is cleared after it is read.
                    if (resultCode == ActivityDataManager.RESULT_CODE_MODIFY_CPT_FAV_OK || resultCode == ActivityDataManager.RESULT_CODE_MODIFY_CPT_SEARCH_OK || resultCode == ActivityDataManager.RESULT_CODE_MODIFY_CPT_DRILLDOWN_OK || resultCode == ActivityDataManager.RESULT_CODE_MODIFY_EM_DRILLDOWN_OK) {
                        code = CodeSelectionUtil.getCurrentSelection().getCpt();
                    }

                    //clear code selection
                    codeManager.clearSelectedCodes();

                    if (null != code) {
                        locationDateVo.setCpt(code.getNumber());
                    } else {
                        locationDateVo.setCpt("");
                    }

                    refreshListViewData();
                }
            } else if (resultCode != ActivityDataManager.RESULT_CODE_EDIT_CASE_OK && resultCode != ActivityDataManager.RESULT_CODE_EDIT_VISIT_OK) {
                // A cancelled edit restores the state this screen stored in ActivityDataManager
                // and rebuilds choices, visibility, PoS and rows. Any other non-OK result changes
                // nothing.
                if (resultCode == ActivityDataManager.RESULT_CODE_EDIT_CASE_CANCEL || resultCode == ActivityDataManager.RESULT_CODE_EDIT_VISIT_CANCEL) {
                    buildCaseChoices();
                    procedureDate = ActivityDataManager.getSelectedProcedureDate();
                    procedureToDate = ActivityDataManager.getSelectedProcedureToDate();

                    workingCase = ActivityDataManager.getWorkingCase();
                    caseObj = ActivityDataManager.getSelectedCase();
                    visitChoices = buildVisitChoices(caseObj);
                    workingVisit = ActivityDataManager.getWorkingVisit();
                    visitObj = ActivityDataManager.getSelectedVisit();

                    location = ActivityDataManager.getSelectedLocation();
                    room = ActivityDataManager.getSelectedRoom();
                    posCode = ActivityDataManager.getSelectedPosCode();
                    caseType = ActivityDataManager.getSelectedCaseType();

                    workingCase.setCaseType(caseType);
                    workingCase.setDefaultLocation(location);
                    workingCase.setRoom(room);
                    workingCase.setPos(posCode);

                    applyCaseTypeVisibility();
                    // Apply the PoS code.
                    applyPosCode(posCode);

                    rebuildVisibleFields(PicklistUtil.getCaseType(caseType));
                }
            } else {
                // An OK edit resumes the workflow. Operating method 0 does nothing; 6 and 7 clear
                // both edit flags and clone; every other method creates charges.
                int operatingMethod = ActivityDataManager.getOperatingMethod();
                if (operatingMethod != 0) {
                    if (operatingMethod != 6 && operatingMethod != 7) {
                        ChargeEntryUtil.createNewCharges(operatingMethod, _this, isOnline());
                    } else {
                        ActivityDataManager.setEditCaseVisitBtnClicked(false);
                        ActivityDataManager.setEditVisitBtnClicked(false);
                        cloneChargesThenContinue();
                    }
                }
            }
        } else if (resultCode == ActivityDataManager.RESULT_CODE_EDIT_TEXT_OK || resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_OK) {
            // A field editor wrote into locationDateVo. The values are pulled back, and
            // fieldChanged runs for the row position stored in ActivityDataManager, skipped when
            // that position lies outside the current list.
            applyLocationDateVo();
            selectedIndex = ActivityDataManager.getSelectedPosition();
            if (selectedIndex >= 0 && selectedIndex < visibleFieldIds.size()) {
                fieldChanged((Integer) visibleFieldIds.get(selectedIndex));
            }
            refreshListView();
        }
    }

    /**
     * Activity result picker adaptor.
     */
    @Override
    public void onActivityResultPicker(int requestCode, int resultCode, Intent data) {
        // Picker dialog results arrive here and follow the same route as activity results.
        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Create the patient charge 'Date & Location' screen UI.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        getIntent().getExtras();
        ActivityDataManager.getOperatingMethod();

        // Case types shown in pickers drop expired and not yet effective ones. With dialysis
        // features, the dialysis case type is passed to the filter as well.
        enabledCaseTypes =
                CaseTypeVisibilityUtil.filterExpiredAndNonEffectiveCases(
                        picklistManager.getCaseType(),
                        null,
                        settingsManager.isEnableDialysisFeatures() ?
                                settingsManager.getDialysisCaseType() :
                                null);
        visibleFieldIds = new Vector<>();

        // The adapter renders visibleFieldIds, which stays empty until rebuildVisibleFields runs
        // at the end of onCreate.
        View view = LayoutInflater.from(this).inflate(R.layout.patient_details_activity, null);
        listView = (ListView) view.findViewById(android.R.id.list);
        listView.setItemsCanFocus(true);

        listView.setAdapter(new ChargeDateAdapter(this,
                R.layout.patient_details_item,
                this));

        setTitle("Date & Location");

        patientHelper = new PatientHelper(this, this, loginHelper);

        // Find the date & location form visibility.
        BigVector forms = picklistManager.getVisibleDateLocationForms();
        // The first form whose description matches UdfUtil.mapObjectType(5) supplies
        // caseFormVisibility.
        String formVisibility = "";
        for (int i = 0; i < forms.size(); i++) {
            VisibleFormType formType = (VisibleFormType) forms.elementAt(i);
            if (StringUtil.isSame(formType.getDesc(), UdfUtil.mapObjectType(5))) {
                formVisibility = formType.getFormVisibility();
                break;
            }
        }
        caseFormVisibility = CaseTypeVisibilityUtil.parseVisibility(formVisibility);

        // Find the date & location field order.
        forms = picklistManager.getVisibleFormsDateLocationOrder();
        // The form named "Order Date Location Type" supplies the row order.
        formVisibility = "";
        for (int i = 0; i < forms.size(); i++) {
            VisibleFormType formType = (VisibleFormType) forms.elementAt(i);
            if (StringUtil.isSame(formType.getDesc(), "Order Date Location Type")) {
                formVisibility = formType.getFormVisibility();
                break;
            }
        }
        orderVisibility = CaseTypeVisibilityUtil.parseVisibility(formVisibility);

        patient = patientManager.getCurrentPatient();

        // Keep a copy of the patient for local edits.
        workingPatient = patient.copyObject();
        // The working patient takes the patient's flags explicitly, as the case and visit copies
        // do.
        workingPatient.setCacheChanged(patient.isCacheChanged());
        workingPatient.setUpdateRemote(patient.isUpdateRemote());

        // Choices are built before any case is known, so the visit list at first holds only the
        // new visit entry.
        buildCaseChoices();
        visitChoices = buildVisitChoices(null);

        // UDF rows are loaded here before the working case and visit exist, then loaded again
        // below once loadCaseForDos or the restore has set them.
        loadUdfFields();

        boolean overrideLoadValues = false;
        // Returning to the screen restores the selections that onSaveInstanceState or
        // toggleSelectedItem stored in ActivityDataManager, instead of deriving them from the date
        // of service.
        if (isPreviouslyLoaded()) {
            procedureDate = ActivityDataManager.getSelectedProcedureDate();
            procedureToDate = ActivityDataManager.getSelectedProcedureToDate();

            workingCase = ActivityDataManager.getWorkingCase();
            caseObj = ActivityDataManager.getSelectedCase();
            visitChoices = buildVisitChoices(caseObj);
            workingVisit = ActivityDataManager.getWorkingVisit();
            visitObj = ActivityDataManager.getSelectedVisit();

            location = ActivityDataManager.getSelectedLocation();
            room = ActivityDataManager.getSelectedRoom();
            posCode = ActivityDataManager.getSelectedPosCode();
            caseType = ActivityDataManager.getSelectedCaseType();

            workingCase.setCaseType(caseType);
            workingCase.setDefaultLocation(location);
            workingCase.setRoom(room);
            workingCase.setPos(posCode);

            applyCaseTypeVisibility();

            // Apply the PoS code.
            applyPosCode(posCode);

            overrideLoadValues = true;
        }

        if (!overrideLoadValues)
        {
            // The date of service defaults to now, then to the sync date when pulling by date, or
            // else to the last date of service when that is remembered. The empty-DOS setting then
            // clears it, and cloning with the subsequent-date setting replaces it with
            // ChargeEntryUtil.getLastDosSubsequentDate.
            procedureDate = new Date();

            if (settingsManager.isEnablePullPatientsByDate() && null != settingsManager.getUseSyncDate()) {
                procedureDate = settingsManager.getUseSyncDate();
            } else if (settingsManager.isRememberLastDos() && null != settingsManager.getLastDateOfService()) {
                procedureDate = settingsManager.getLastDateOfService();
            }

            if (settingsManager.isEnableNewChargeDosEmpty()) {
                procedureDate = null;
            }

            if (settingsManager.isUseSubsequentDateOnClone() &&
                   ActivityDataManager.getOperatingMethod() == 6) {
                procedureDate = ChargeEntryUtil.getLastDosSubsequentDate(procedureDate, patient);
            }

            // The case, visit, location, PoS and room all follow from the date through
            // loadCaseForDos. Quick pick ICDs or the clone seed are then applied as an initial
            // load.
            loadCaseForDos();
            applyRecentChargeCodes(true);
        }

        // Whether restored or derived, the location passes through the GPS handling before it is
        // shown.
        LocationPosRoom lpr = new LocationPosRoom(location, posCode, room);

        //Apply user settings GPS
        handleGPSEnableLocation(lpr);

        location = lpr.getLocation();
        posCode = lpr.getPos();
        room = lpr.getRoom();

        syncLocationDateVo();
        loadUdfFields();

        // rebuildVisibleFields ends by notifying the adapter, so it runs after the content view is
        // set.
        setContentView(view);

        rebuildVisibleFields(PicklistUtil.getCaseType(caseType));

        listView.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {
                // A touch scroll drops focus from any inline editor. getView inflates rows afresh
                // as they scroll into view.
                if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
                    clearFocus();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount)
            {}
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_action_next, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back finishes with the cancel result, and nothing is saved.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(ActivityDataManager.RESULT_CODE_CHARGE_DATE_CANCEL);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Closes the screen with the 'okay' result.
     */
    public void onOkay()
    {
        setResult(ActivityDataManager.RESULT_CODE_CHARGE_DATE_OK);
        finish();
    }

    /**
     * Handles the 'next' and 'home' actions. 'Next' validates the entered
     * values and continues the charge entry workflow.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // Home closes with the cancel result, and unknown items go to the superclass. Next runs
        // the checks below in order; each one shows a message and stops at the first failure.
        if (itemId != android.R.id.home) {
            if (itemId != R.id.action_next_action) {
                return super.onOptionsItemSelected(item);
            }
            if (procedureDate == null)
            {
                displayInfo(getResources().getString(R.string.DIALOG_PROMPT_MISSING_DOS));
            }
            else if (settingsManager.isDisableFutureDateOfService() &&
                    DateUtil.isDateAfterOtherDate(procedureDate, new Date())) {
                displayInfo(getResources().getString(R.string.DIALOG_PROMPT_INVALID_DOS_FUTURE_DATE));
            }
            else if (null != locationDateVo.getProcedureToDate() &&
                    DateUtil.isDateBeforeOrEqualToOtherDate(locationDateVo.getProcedureToDate(), procedureDate)) {
                // The to-date must be strictly after the date of service, so an equal date is
                // rejected too.
                displayInfo("To Date of Service must be greater from Date of service.");
            }
            else
            {
                // Cloning (operating methods 6 and 7) checks every charge's ICD codes against the
                // date of service, and failed codes from all charges are merged without
                // duplicates. Two charges both failing code A give "Charges not permitted to have
                // ICD code: A".
                int operatingMethod = ActivityDataManager.getOperatingMethod();
                boolean invalid = false;

                //Validate cloned charge ICD codes
                if (operatingMethod == 6 || operatingMethod == 7) {
                    MDTVector cloneCharges = CodeManager.getChargesToClone();
                    if (null != cloneCharges && cloneCharges.size() > 0) {
                        int chargeCount = cloneCharges.size();
                        List<String> failedCodes = new ArrayList<>();
                        for (int i = 0; i < chargeCount; i++) {
                            List<String> tmp = new ArrayList<>();
                            BigVector tmpICDVector = ((Charge) cloneCharges.elementAt(i)).getIcd9sVector();
                            codeManager.hasInvalidIcdCodes(tmpICDVector, tmp, procedureDate);
                            for (String str : tmp) {
                                if (!failedCodes.contains(str)) {
                                    failedCodes.add(str);
                                }
                            }
                        }
                        if (!failedCodes.isEmpty()) {
                            displayInfo("The following ICD codes have been marked invalid for date of service " +
                                    DateUtil.convertToString(procedureDate, "MM-dd-yyyy") +
                                    ". Charge" + (chargeCount > 1 ? "s" : "") + " not permitted to have ICD code" +
                                    (failedCodes.size() <= 1 ? "" : "s") + ": " + joinStrings(failedCodes));
                            invalid = true;
                        }
                    }
                }

                // Quick pick codes are checked only when a CPT is set. When charges without a CPT
                // are blocked, a CPT of "0" counts as none.
                if (!invalid && !StringUtil.isEmpty(locationDateVo.getCpt())) {
                    if (settingsManager.isBlockChargesWithoutCpt() &&
                            locationDateVo.getCpt().equals("0")) {
                        displayInfo("You must select a valid CPT code.");
                        invalid = true;
                    } else {
                        //Validate the entered ICD codes.
                        BigVector tmpICDVector = new BigVector();
                        // Empty slots and "0" are left out, so the required-ICD check and the
                        // validity check see only real codes.
                        for (int i = 1; i <= 12; i++) {
                            String icd = locationDateVo.getIcd(i);

                            if (!ChargeGroupUtil.emptyIcd(icd) && !icd.equals("0")) {
                                ICD9 icdCode = new ICD9();
                                icdCode.setNumber(icd);
                                icdCode.setDesc("");
                                tmpICDVector.add(icdCode);
                            }
                        }

                        // The OK button of the ICD-required dialog does nothing more, and the user
                        // stays on the screen.
                        if (tmpICDVector.isEmpty() &&
                                settingsManager.isDisableSavingChargesWithoutICDcodes()) {
                            //Block save without code.
                            new AlertDialog.Builder(_this)
                                    .setTitle("ICD Code Required")
                                    .setCancelable(false)
                                    .setMessage("You are required to choose at least one ICD code.")
                                    .setPositiveButton("OK", new ChargeDateNoOpListener(this)).show();
                            invalid = true;
                        } else if (!tmpICDVector.isEmpty()) {
                            List<String> failedCodes = new ArrayList<>();
                            codeManager.hasInvalidIcdCodes(tmpICDVector, failedCodes, procedureDate);
                            if (!failedCodes.isEmpty()) {
                                displayInfo("The following ICD codes have been marked invalid for date of service " +
                                        DateUtil.convertToString(procedureDate, "MM-dd-yyyy") +
                                        ". Charge not permitted to have ICD code" +
                                        (failedCodes.size() <= 1 ? "" : "s") +
                                        ": " + joinStrings(failedCodes));
                                invalid = true;
                            }
                        }
                    }
                }

                if (!invalid) {
                    // The date of service is remembered before the case checks below, so it is
                    // stored even when those checks stop the flow.
                    settingsManager.setLastDateOfService(procedureDate);
                    settingsManager.saveOftenChangedSettings();

                    // A new case needs a real case type; blank or "Not assigned" stops here.
                    if (null == caseObj)
                    {
                        String ct = caseType;

                        if (null == ct || StringUtil.isEmpty(ct) || StringUtil.equalToIgnoreCase("Not assigned", caseType))
                        {
                            displayInfo("Case Type is invalid. Please select a valid case type.");
                            return true;
                        }
                    }
                    if (null != caseObj) {
                        //Verify DOS is valid within Date of hospitalization.
                        GenericErrorStatus message = new GenericErrorStatus();
                        if (!caseObj.isDosWithinHospitalizationRange(procedureDate, message)) {
                            displayInfo("The selected case is invalid for the selected date of service. Reason(s): " + message.getMessage());
                            return true;
                        }
                    }

                    // If pcp changed, update.
                    if (pcpChanged && !StringUtil.isSame(workingPatient.getPcp(), patient.getPcp())) {
                        // The PCP is written back and saved only when it was edited and differs
                        // from the patient's current PCP.
                        patient.setPcp(workingPatient.getPcp());
                        patient.setCacheChanged(true);
                        patient.setUpdateRemote(true);
                        SaveUtil.savePatient(patient);
                    }

                    //If UDF patient field changed, update.
                    if (patientUdfChanged) {
                        // Patient UDF edits are merged into the patient and saved here, before the
                        // case and visit are saved.
                        patient.mergeUdfs(workingPatient.getUdfs());
                        patient.setCacheChanged(true);
                        patient.setUpdateRemote(true);
                        SaveUtil.savePatient(patient);
                    }

                    // Visibility is reloaded for the case type so the required check below uses
                    // current rules; only rows that are both required and visible are checked.
                    loadVisibilityFromCaseType(PicklistUtil.getCaseType(caseType));

                    // Collect the labels of required visible fields without a valid value.
                    String missingFields = "";
                    for (int i = 0; i < visibleFieldIds.size(); i++) {
                        int fieldId = ((Integer) visibleFieldIds.elementAt(i)).intValue();
                        if (isFieldRequired(fieldId, caseFormVisibility, caseVisibility, visitVisibility) &&
                                isFieldVisible(fieldId, caseFormVisibility, caseVisibility, visitVisibility)) {
                            boolean valid;
                            switch (fieldId) {
                                case DATE_LOC_PROCEDURE_DATE:
                                    valid = null != procedureDate;
                                    break;
                                case DATE_LOC_PROCEDURE_TO_DATE:
                                    valid = null != procedureToDate;
                                    break;
                                case DATE_LOC_LOCATION:
                                    valid = !StringUtil.isEmpty(location) &&
                                            !StringUtil.isSame(location, "Not assigned");
                                    break;
                                case DATE_LOC_ROOM:
                                    valid = !StringUtil.isEmpty(room);
                                    break;
                                case DATE_LOC_POS:
                                    valid = !StringUtil.isEmpty(posCode);
                                    break;
                                case DATE_LOC_CASE:
                                    valid = null != workingCase;
                                    break;
                                case DATE_LOC_CASE_TYPE:
                                    valid = !StringUtil.isEmpty(workingCase.getCaseType());
                                    break;
                                case DATE_LOC_VISIT:
                                    valid = null != workingVisit;
                                    break;
                                case DATE_LOC_CASE_HOSPITALIZATION_FROM:
                                    valid = null != workingCase.getHospitalizationFrom();
                                    break;
                                case DATE_LOC_CASE_HOSPITALIZATION_TO:
                                    valid = null != workingCase.getHospitalizationTo();
                                    break;
                                case DATE_LOC_CASE_REFERRING_PROVIDER:
                                    valid = !StringUtil.isEmpty(workingCase.getReferringProvider());
                                    break;
                                case DATE_LOC_PCP:
                                    // PCP: with the hospital PCP setting on, the patient's own
                                    // hasPcp test decides. Otherwise any PCP that is neither blank
                                    // nor "Not Assigned" passes.
                                    if (settingsManager.isRequirePcpForHospPatient()) {
                                        valid = workingPatient.hasPcp();
                                    } else {
                                        valid = !StringUtil.isEmpty(workingPatient.getPcp()) &&
                                                !"Not Assigned".equalsIgnoreCase(workingPatient.getPcp());
                                    }
                                    break;
                                case DATE_LOC_CPT:
                                case DATE_LOC_ICD_1:
                                case DATE_LOC_ICD_2:
                                case DATE_LOC_ICD_3:
                                case DATE_LOC_ICD_4:
                                case DATE_LOC_ICD_5:
                                case DATE_LOC_ICD_6:
                                case DATE_LOC_ICD_7:
                                case DATE_LOC_ICD_8:
                                case DATE_LOC_ICD_9:
                                case DATE_LOC_ICD_10:
                                case DATE_LOC_ICD_11:
                                case DATE_LOC_ICD_12:
                                case DATE_LOC_MOD_1:
                                case DATE_LOC_MOD_2:
                                case DATE_LOC_MOD_3:
                                    // Quick pick code rows never block here; their checks ran
                                    // above.
                                    valid = true;
                                    break;
                                default:
                                    if (fieldId >= DATE_LOC_UDF_START) {
                                        // UDF rows are validated by UdfUtil; built-in ids not
                                        // listed above pass.
                                        valid = UdfUtil.validateUdfField(
                                                UdfUtil.getUdfField(allUdfFields, fieldId - DATE_LOC_UDF_START));
                                    } else {
                                        valid = true;
                                    }
                                    break;
                            }
                            if (!valid) {
                                // Missing labels are joined with ", ", so two missing rows
                                // labelled A and B give "A, B".
                                String label = getFieldLabel(fieldId);
                                missingFields = StringUtil.isEmpty(missingFields) ? StringUtil.cleanLabel(label)
                                        : missingFields + ", " + label;
                            }
                        }
                    }

                    boolean cont;
                    if (StringUtil.isEmpty(missingFields)) {
                        cont = true;
                    } else {
                        displayAsyncMessage("Please enter valid value(s) for: " + missingFields);
                        cont = false;
                    }

                    // With duplicate detection on and a CPT set, a charge with the same CPT on the
                    // same date, current or historical, brings up a warning whose YES and NO
                    // listeners take over. Otherwise the save chain starts at
                    // confirmLocationThenSave.
                    if (cont) {
                        if (StringUtils.isNotBlank(locationDateVo.getCpt()) &&
                                settingsManager.isEnableDuplicateChargeDetection()) {
                            //Check against current and historical charges
                            String cpt = locationDateVo.getCpt();
                            Date dos = procedureDate;
                            if (!patient.hasChargeWithDate(dos, cpt)
                                    && !patient.hasHistoricalChargeWithDate(dos, cpt)) {
                                confirmLocationThenSave();
                            } else {
                                new AlertDialog.Builder(this)
                                        .setTitle("Warning! Duplicate Charge!")
                                        .setCancelable(false)
                                        .setMessage("A charge with CPT " + cpt +
                                                " and date of service " + new SimpleDateFormat("MM-dd-yyyy").format(dos) +
                                                " already exists. Continue with duplicate?")
                                        .setPositiveButton("YES", new ChargeDateCloseListener(this))
                                        .setNegativeButton("NO", new ChargeDateNoOpClickListener(this))
                                        .show();
                            }
                        } else {
                            confirmLocationThenSave();
                        }
                    }
                }
            }
            // Next always consumes the event, whether or not the checks passed.
            return true;
        }
        setResult(ActivityDataManager.RESULT_CODE_CHARGE_DATE_CANCEL);
        finish();
        return true;
    }

    /**
     * Save state.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // The selections go to ActivityDataManager rather than to the Bundle. The restore branch
        // of onCreate and the cancelled-edit path of onActivityResult read them back.
        ActivityDataManager.setSelectedProcedureDate(procedureDate);
        ActivityDataManager.setSelectedProcedureToDate(procedureToDate);
        ActivityDataManager.setSelectedCase(caseObj);
        ActivityDataManager.setSelectedVisit(visitObj);
        ActivityDataManager.setWorkingCase(workingCase);
        ActivityDataManager.setWorkingVisit(workingVisit);
        ActivityDataManager.setSelectedLocation(location);
        ActivityDataManager.setSelectedRoom(room);
        ActivityDataManager.setSelectedPosCode(posCode);
        ActivityDataManager.setSelectedCaseType(caseType);
    }

    /**
     * Selects the case for the current date of service.
     */
    public final void loadCaseForDos()
    {
        // The choice is reset, so a date with no matching case leaves none selected, which means a
        // new case. With dialysis features the case comes from PatientUtil.getCaseUsingDos with
        // the dialysis case type. Otherwise the most recent case wins when the date lies in its
        // hospitalization range, and that lookup is the fallback.
        caseObj = null;

        if (settingsManager.isEnableDialysisFeatures()) {
            caseObj = PatientUtil.getCaseUsingDos(patient, procedureDate,
                    null, settingsManager.getDialysisCaseType());
        } else {
            // Prefer the most recent case if the date of service is within its range.
            Case currentCase = patient.getMostRecentCase();
            if (null != currentCase && currentCase.isDosWithinHospitalizationRange(procedureDate)) {
                caseObj = currentCase;
            }
            if (null == caseObj) {
                caseObj = PatientUtil.getCaseUsingDos(patient, procedureDate,
                        null, settingsManager.getDialysisCaseType());
            }
        }

        // The working copy is prepared as in fieldChanged. fieldChanged for the case then prepares
        // it again and picks the visit, location, PoS, room and visible rows.
        workingCase = (null != caseObj) ? caseObj.copyObject() : new Case();

        if (null != caseObj) {
            workingCase.setCacheChanged(caseObj.isCacheChanged());
            workingCase.setUpdateRemote(caseObj.isUpdateRemote());
        }
        //Case UDF fields for nonpersisted case, inherit from patient
        if (workingCase.getCaseId().longValue() == -1L) {
            workingCase.inherit(patient);
            if (UdfUtil.inheritUdfValueForCase(workingCase, patient)) {
                workingCase.setCacheChanged(true);
                workingCase.setUpdateRemote(true);
            }
        }

        fieldChanged(DATE_LOC_CASE);
    }

    /**
     * Refresh the list view to reflect new changes.
     */
    public void refreshListView()
    {
        // The value object is synced first because rows read their values from it. invalidateViews
        // redraws the rows without changing their count.
        syncLocationDateVo();
        listView.invalidateViews();
    }

    /**
     * Refresh the list view data.
     */
    public void refreshListViewData()
    {
        // Used after visibleFieldIds changes; the adapter's count comes from that vector.
        ArrayAdapter adapter = (ChargeDateAdapter) listView.getAdapter();

        if (adapter != null)
        {
            adapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Handle results from completed web-service requests.
     *
     * @param callName The service method name that this result is being returned for.
     * @param callFlavor The flavor is used to denote any auxillary data for callName.
     * @param status The result status.
     */
    @Override
    public void rpcResultCallback(String callName,
                                  String callFlavor,
                                  RpcErrorStatus status,
                                  Map results) throws Exception
    {
        // On failure the message is shown. A failed patient save posts the case and visit
        // follow-up, and a failed case or visit save runs a pending delayed location update.
        if (!status.isSuccess())
        {
            displayAsyncMessage(status.getMessage());

            if (callName.equals("saveOrUpdatePatients"))
            {
                delayedHandleDefaultLocationUpdateCaseVisit();
            }
            else if (callName.equals("saveOrUpdateCaseAndVisit"))
            {
                if (delayedLocationUpdate) {
                    delayedHandleDefaultLocationUpdate();
                }
            }
            else if (callName.equals("saveOrUpdateVisits"))
            {
                if (delayedLocationUpdate) {
                    delayedHandleDefaultLocationUpdate();
                }
            }
            else if (callName.equals("saveOrUpdateCases") && delayedLocationUpdate)
            {
                delayedHandleDefaultLocationUpdate();
            }
        }
        else if (results != null && ((String) results.get("ResultStatus")).equals("S_OK"))
        {
            // Only a result whose ResultStatus is "S_OK" is applied; each vector's first element
            // belongs to the single object that was saved.
            if (callName.equals("saveOrUpdatePatients"))
            {
                Vector vecPatientId = (Vector) results.get("PatientID");

                // The server may return a different id when it matched the patient to an existing
                // record. The local duplicate is then merged, and the patient it returns replaces
                // the field before it is saved under the server id.
                if (vecPatientId.elementAt(0) != null)
                {
                    //The new patient might be detected as a duplicate in the server.
                    Long patientId = new Long(Long.parseLong((String) vecPatientId.elementAt(0)));
                    patient.setCacheChanged(true);
                    patient.setUpdateRemote(false);
                    patient.setStagePatient(false);
                    if (patientId.longValue() != patient.getPatientId().longValue()) {
                        patient = AppSingleton.getInstance().getPatientManager().findMergeDeleteDuplicatePatients(patient, patientId);
                    }
                    SaveUtil.savePatient(patient, patientId);
                }

                // Account, owner and color come back as text, and NullBlank is applied before each
                // is stored.
                Vector vecAccount = (Vector) results.get("PatientAccountID");
                if (vecAccount.elementAt(0) != null)
                {
                    patient.setAccount(TextUtil.NullBlank((String) vecAccount.elementAt(0)));
                }

                Vector vecOwner = (Vector) results.get("PatientOwners");
                if (vecOwner.elementAt(0) != null)
                {
                    patient.setOwnerPhysician(TextUtil.NullBlank((String) vecOwner.elementAt(0)));
                }

                Vector vecColors = (Vector) results.get("PatientColors");
                if (vecColors.elementAt(0) != null)
                {
                    patient.setColorFlag(TextUtil.NullBlank((String) vecColors.elementAt(0)));
                }

                // The new-patient mark is only ever set here, never cleared, and only while the
                // patient is not already marked.
                if (settingsManager.isAskToAddImageForNewPatients())
                {
                    Vector vecPatientNewStatus = (Vector) results.get("PatientNewStatus");
                    if (vecPatientNewStatus.elementAt(0) != null && !patient.isMarkedAsNew())
                    {
                        patient.setMarkedAsNew(StringUtil.convertToBoolean((String) vecPatientNewStatus.elementAt(0)));
                    }
                }

                // After all server values are applied, the patient is marked as synced and saved
                // again.
                patient.setCacheChanged(true);
                patient.setUpdateRemote(false);
                patient.setStagePatient(false);
                SaveUtil.savePatient(patient);
                delayedHandleDefaultLocationUpdateCaseVisit();
            }
            else if (callName.equals("saveOrUpdateCaseAndVisit"))
            {
                // Case and visit ids are applied only for calls without a flavor. A returned id is
                // saved through the id-taking overload, then the object is saved again with its
                // flags.
                if (null == callFlavor) {
                    Vector vecCaseId = (Vector) results.get("CaseID");

                    if (vecCaseId.elementAt(0) != null)
                    {
                        Long caseId = new Long(Long.parseLong((String) vecCaseId.elementAt(0)));
                        caseObj.setCacheChanged(true);
                        caseObj.setUpdateRemote(false);
                        SaveUtil.saveCase(caseObj, caseId);
                    }
                    caseObj.setCacheChanged(true);
                    caseObj.setUpdateRemote(false);
                    SaveUtil.saveCase(caseObj);

                    Vector vecVisitId = (Vector) results.get("VisitID");
                    if (vecVisitId.elementAt(0) != null)
                    {
                        Long visitId = new Long(Long.parseLong((String) vecVisitId.elementAt(0)));
                        visitObj.setCacheChanged(true);
                        visitObj.setUpdateRemote(false);
                        SaveUtil.saveVisit(visitObj, visitId);
                    }
                    visitObj.setCacheChanged(true);
                    visitObj.setUpdateRemote(false);
                    SaveUtil.saveVisit(visitObj);
                }

                if (delayedLocationUpdate) {
                    delayedHandleDefaultLocationUpdate();
                }
            }
            else if (callName.equals("saveOrUpdateVisits"))
            {
                // Visit saves flavored "DISCHARGEADDNEW" skip the id update, but a pending
                // location update still runs.
                if (null == callFlavor ||
                    !callFlavor.equalsIgnoreCase("DISCHARGEADDNEW")) {
                    Vector vecVisitId = (Vector) results.get("VisitID");
                    if (vecVisitId.elementAt(0) != null)
                    {
                        Long visitId = new Long(Long.parseLong((String) vecVisitId.elementAt(0)));
                        visitObj.setCacheChanged(true);
                        visitObj.setUpdateRemote(false);
                        SaveUtil.saveVisit(visitObj, visitId);
                    }
                    visitObj.setCacheChanged(true);
                    visitObj.setUpdateRemote(false);
                    SaveUtil.saveVisit(visitObj);
                }

                if (delayedLocationUpdate) {
                    delayedHandleDefaultLocationUpdate();
                }
            }
            else if (callName.equals("saveOrUpdateCases"))
            {
                Vector vecCaseId = (Vector) results.get("CaseID");

                if (vecCaseId.elementAt(0) != null)
                {
                    Long caseId = new Long(Long.parseLong((String) vecCaseId.elementAt(0)));
                    caseObj.setCacheChanged(true);
                    caseObj.setUpdateRemote(false);
                    SaveUtil.saveCase(caseObj, caseId);
                }
                caseObj.setCacheChanged(true);
                caseObj.setUpdateRemote(false);
                SaveUtil.saveCase(caseObj);

                if (delayedLocationUpdate) {
                    delayedHandleDefaultLocationUpdate();
                }
            }
        }
    }

    /**
     * Opens the editor or picker for the selected field.
     */
    public void toggleSelectedItem(View v, int position)
    {
        // The working objects, UDF rows, value object and position are published to
        // ActivityDataManager, so the editor that opens and onActivityResult can find them.
        selectedIndex = position;
        String val;
        syncLocationDateVo();

        ActivityDataManager.setSelectedCase(caseObj);
        ActivityDataManager.setSelectedVisit(visitObj);
        ActivityDataManager.setWorkingPatient(workingPatient);
        ActivityDataManager.setWorkingCase(workingCase);
        ActivityDataManager.setWorkingVisit(workingVisit);
        ActivityDataManager.setUdfFields(allUdfFields);
        ActivityDataManager.setLocationDateVO(locationDateVo);
        ActivityDataManager.setSelectedPosition(selectedIndex);

        Integer fieldId = (Integer) visibleFieldIds.get(selectedIndex);

        int fieldIndex = fieldId.intValue();

        switch (fieldIndex)
        {
            // Dates open the date picker. Location, referring provider and PCP use the searchable
            // picker activity; PoS, case, case type and visit use the picker dialog; Room uses the
            // single line editor.
            case DATE_LOC_PROCEDURE_DATE:
            case DATE_LOC_CASE_HOSPITALIZATION_FROM:
            case DATE_LOC_CASE_HOSPITALIZATION_TO:
                showDatePicker(fieldId, false);
                break;
            case DATE_LOC_PROCEDURE_TO_DATE:
                showDatePicker(fieldId, false);
                break;
            case DATE_LOC_LOCATION:
                startItemPickerWithSearch(fieldId, 5, Integer.valueOf(0));
                break;
            case DATE_LOC_ROOM:
                startSingleLineEdit(fieldId);
                break;
            case DATE_LOC_POS:
                // PoS choices are limited to those of the selected location.
                ActivityDataManager.setLimitedPosCodes(PicklistUtil.getLocation(locationDateVo.getLocation())
                        .getPosCodeList(picklistManager.getPosCodes()));

                startItemPicker(fieldId, 6);
                break;
            case DATE_LOC_CASE:
                // The case and visit pickers receive their choice arrays through
                // activityDataManager just before they open.
                activityDataManager.setCaseChoices(caseChoices);
                startItemPicker(fieldId, 16);
                break;
            case DATE_LOC_CASE_TYPE:
                startItemPicker(fieldId, 11);
                break;
            case DATE_LOC_VISIT:
                activityDataManager.setVisitChoices(visitChoices);
                startItemPicker(fieldId, 15);
                break;
            case DATE_LOC_CASE_REFERRING_PROVIDER:
                val = (String) ActivityDataUtil.getFieldValue(
                        locationDateVo,
                        workingCase,
                        workingVisit,
                        fieldId.intValue(),
                        allUdfFields, workingPatient);
                // A current referring provider or PCP value is passed to picklistManager before
                // the picker opens.
                if (!StringUtil.isEmpty(val)) {
                    picklistManager.appendReferring(val);
                }

                startItemPickerWithSearch(fieldId, 12, null);
                break;
            case DATE_LOC_PCP:
                val = (String) ActivityDataUtil.getFieldValue(
                        locationDateVo,
                        workingCase,
                        workingVisit,
                        fieldId.intValue(),
                        allUdfFields, workingPatient);
                if (!StringUtil.isEmpty(val)) {
                    picklistManager.appendPcp(val);
                }

                startItemPickerWithSearch(fieldId, 7, null);
                break;
            case DATE_LOC_CPT:
                // CPT: the shared selection is cleared so the picker starts empty; search is on
                // and favorites are off.
                codeManager.setLocation(location);

                refreshRecentlyUsedCodes();

                codeManager.clearSelectedCodes();

                Intent intentCPT = new Intent(Intent.ACTION_EDIT, null);
                intentCPT.setClass(_this, ChargeCPTFavScreen.class);
                intentCPT.putExtra("EnableSelectICD", false);
                intentCPT.putExtra("EnableSelectMOD", false);
                intentCPT.putExtra("EnableSearchCPT", true);
                intentCPT.putExtra("EnableFavCPT", false);
                intentCPT.putExtra("EnableMultiCPT", false);
                intentCPT.putExtra("EnableSingleSelect", true);

                startActivityForResult(intentCPT, ActivityDataManager.REQUEST_CODE_MODIFY_CPT_FAV);
                break;
            case DATE_LOC_ICD_1:
            case DATE_LOC_ICD_2:
            case DATE_LOC_ICD_3:
            case DATE_LOC_ICD_4:
            case DATE_LOC_ICD_5:
            case DATE_LOC_ICD_6:
            case DATE_LOC_ICD_7:
            case DATE_LOC_ICD_8:
            case DATE_LOC_ICD_9:
            case DATE_LOC_ICD_10:
            case DATE_LOC_ICD_11:
            case DATE_LOC_ICD_12:
                // ICD: the filled slots, with descriptions looked up as in handleShowNextScreen,
                // go into icdCharge. A compacted copy from removeEmptySlots becomes the current
                // selection the picker starts from.
                codeManager.setLocation(location);

                refreshRecentlyUsedCodes();

                Intent intent = new Intent(Intent.ACTION_EDIT, null);
                intent.setClass(_this, ChargeICD9FavScreen.class);
                intent.putExtra("EnableSelectMOD", false);
                intent.putExtra("AllowMultiCharge", false);

                boolean isICD = specialtyManager.hasSpecialtyDatabase("MASTERICD",
                        SpecialtyManager.DEFAULT_LOCATION);

                BigVector icdVector = new BigVector();

                for (int i = 1; i <= 12; i++)
                {
                    String icd = locationDateVo.getIcd(i);

                    if (icd != null && !icd.trim().equals("") && !icd.trim().equals("0")) {
                        ICD9 icdCode = new ICD9();
                        icdCode.setNumber(icd);
                        icdCode.setDesc("");

                        Picklist internalIcd = codeManager.getICD9FavoriteForCode(icd);
                        if (null == internalIcd && isICD) {
                            internalIcd = (ICD9) specialtyManager.getIcdMasterCodes(null).getDescriptionForCode(icd, "ICD9CM");
                            if (null == internalIcd) {
                                internalIcd = (ICD9) specialtyManager.getIcdMasterCodes(null).getDescriptionForCode(icd, "ICD10CM");
                            }
                        }
                        icdCode.setDesc(null != internalIcd ? internalIcd.getDesc() : "No description");

                        icdVector.addElement(icdCode);
                    }
                }

                if (icdCharge == null) {
                    icdCharge = new Charge();
                }
                icdCharge.setIcd9s(icdVector);

                BigVector compactIcdVector = ChargeGroupUtil.removeEmptySlots(icdVector);

                ActivityDataManager.setWorkingEditCharge(icdCharge);

                codeManager.clearSelectedCodes();
                // With the COPD follow-up on, the asked-once flag is set, and handleShowNextScreen
                // skips its COPD prompt while that flag stays set.
                if (settingsManager.isEnableAskForCopdFollowUp()) {
                    codeManager.setAskedForCopdOnce(true);
                }
                CodeSelectionUtil.getCurrentSelection().setIcds(compactIcdVector);

                startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_APPEND_ICD);
                break;
            case DATE_LOC_MOD_1:
            case DATE_LOC_MOD_2:
            case DATE_LOC_MOD_3:
                codeManager.setLocation(location);

                // Offline and without a default modifier database, the picker is unavailable and
                // nothing opens.
                if (!isOnline() && !hasDefaultModifierSpecialtyDatabase()) {
                    displayInfo(getResources().getString(R.string.DIALOG_PROMPT_NOT_AVAILABLE_OFFLINE));
                    break;
                }

                refreshRecentlyUsedCodes();

                // Existing modifiers seed the picker's selection the same way the ICDs do.
                BigVector modifierVector = new BigVector();

                for (int i = 1; i <= 3; i++) {
                    String mod = locationDateVo.getModifier(i);

                    if (mod != null && !StringUtil.isEmpty(mod) && !mod.equals("0")) {
                        Modifier modCode = new Modifier();
                        modCode.setNumber(mod);
                        modCode.setDesc("");

                        boolean simpleModifier =
                                specialtyManager.getSpecialtyForTypeAndLocation("MODIFIER", null) != null;
                        Picklist internalMod = codeManager.getModifierFavoriteForCode(mod);
                        if (null == internalMod && simpleModifier) {
                            internalMod = (Modifier) specialtyManager.getSpecialtyForTypeAndLocation("MODIFIER", null)
                                    .getDescriptionForCode(mod, "MODIFIER");
                        }
                        modCode.setDesc(null != internalMod ? internalMod.getDesc() : "No description");

                        modifierVector.addElement(modCode);
                    }
                }

                codeManager.clearSelectedCodes();
                CodeSelectionUtil.getCurrentSelection().setModifiers(modifierVector);

                Intent intentMod = new Intent(Intent.ACTION_EDIT, null);
                intentMod.setClass(_this, ChargeDrilldownScreen.class);
                intentMod.putExtra("StrTitle", "");
                intentMod.putExtra("SearchType", "MODIFIER");
                intentMod.putExtra("Id", "");
                intentMod.putExtra("ParentId", "");

                startActivityForResult(intentMod, ActivityDataManager.REQUEST_CODE_DRILLDOWN_APPEND_MODIFIER);
                break;
            default:
                // UDF rows open an editor by type: 1 single line, 4 multi line, 2 and 11 the
                // picker dialog, 3 the multi-select list, 7 the date picker and 9 the time picker.
                // Types 6 and 8 are edited in the row itself.
                if (fieldId.intValue() >= DATE_LOC_UDF_START) {
                    UdfField udfField = UdfUtil.getUdfField(allUdfFields, fieldId.intValue() - DATE_LOC_UDF_START);

                    if (null != udfField && udfField.getUdf().getType() == 1) {
                        startSingleLineEdit(fieldId);
                    } else if (null != udfField && udfField.getUdf().getType() == 4) {
                        Intent i = new Intent(Intent.ACTION_EDIT, null);
                        i.putExtra("id", fieldId.intValue());
                        i.putExtra("label", getFieldLabel(fieldId.intValue()));
                        i.putExtra("Mode", 5);
                        i.setClass(_this, MultiLineEdit.class);
                        startActivityForResult(i, ActivityDataManager.REQUEST_CODE_EDIT_TEXT);
                    } else if (null != udfField && udfField.getUdf().getType() == 2) {
                        startItemPicker(fieldId, 23);
                    } else if (null != udfField && udfField.getUdf().getType() == 3) {
                        int pickType = MultiSelectListScreen.PICKLIST_UDF_DATE_LOC;
                        Intent pickIntent = new Intent(Intent.ACTION_EDIT, null);
                        pickIntent.putExtra("id", fieldId.intValue());
                        pickIntent.putExtra("label", getFieldLabel(fieldId.intValue()));
                        pickIntent.putExtra("picklistType", pickType);
                        pickIntent.putExtra("Mode", 7);
                        pickIntent.setClass(_this, MultiSelectListScreen.class);

                        startActivityForResult(pickIntent, ActivityDataManager.REQUEST_CODE_PICKLIST_MULTI_SELECT);
                    } else if (null != udfField && udfField.getUdf().getType() == 6) {
                        //edited in place.
                    } else if (null != udfField && udfField.getUdf().getType() == 7) {
                        showDatePicker(fieldId, false);
                    } else if (null != udfField && udfField.getUdf().getType() == 8) {
                        //edited in place.
                    } else if (null != udfField && udfField.getUdf().getType() == 9) {
                        //time picker.
                        String timeVal = (String) ActivityDataUtil.getFieldValue(
                                locationDateVo,
                                workingCase,
                                workingVisit,
                                fieldId.intValue(),
                                allUdfFields, workingPatient);
                        // The time picker starts at the stored time, or now when nothing parses,
                        // and runs in 24 hour mode; timeSetListener writes the result.
                        SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                        Date dt = null;
                        try {
                            dt = formatter.parse(timeVal);
                        } catch (ParseException e) {
                            //nothing. dt not set.
                        }
                        if (null == dt) {
                            dt = new Date();
                        }
                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(dt.getTime());
                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                        int minute = cal.get(Calendar.MINUTE);
                        int second = cal.get(Calendar.SECOND);

                        new TimePickerDialog(this, timeSetListener, hour, minute, second, true).show();
                    } else if (null != udfField && udfField.getUdf().getType() == 11) {
                        startItemPicker(fieldId, 35);
                    }
                }
                break;
        }
    }

    public static void saveLocationStatic(ChargeDateScreen self, boolean patientDirty, boolean patientUpdate) {
        // Static bridge for the listeners of the patient location prompt.
        self.saveLocation(patientDirty, patientUpdate);
    }

    /**
     * Applies the PoS code, defaulting to the location's PoS code or "99".
     */
    public final void applyPosCode(String pos)
    {
        // An empty code falls back to the location's PoS code, then to "99". With no code given, a
        // location whose PoS is "11" yields "11", and a location without one yields "99".
        // PicklistUtil.getLocation must return a location for the current name.
        if (StringUtil.isEmpty(pos))
        {
            Location loc = PicklistUtil.getLocation(location);

            if (!StringUtil.isEmpty(loc.getPosCode()))
            {
                pos = loc.getPosCode();
            }
            else
            {
                pos = "99";
            }
        }
        posCode = pos;
    }

    /**
     * True if the field is shown as a switch.
     */
    public final boolean isCheckBoxField(int fieldId) {
        // Built-in rows never show a switch; only a UDF can, as UdfUtil decides.
        switch (fieldId) {
            case DATE_LOC_PROCEDURE_DATE:
            case DATE_LOC_PROCEDURE_TO_DATE:
            case DATE_LOC_LOCATION:
            case DATE_LOC_ROOM:
            case DATE_LOC_POS:
            case DATE_LOC_CASE:
            case DATE_LOC_CASE_TYPE:
            case DATE_LOC_VISIT:
            case DATE_LOC_CASE_HOSPITALIZATION_FROM:
            case DATE_LOC_CASE_HOSPITALIZATION_TO:
            case DATE_LOC_CASE_REFERRING_PROVIDER:
            case DATE_LOC_PCP:
            case DATE_LOC_CPT:
            case DATE_LOC_ICD_1:
            case DATE_LOC_ICD_2:
            case DATE_LOC_ICD_3:
            case DATE_LOC_ICD_4:
            case DATE_LOC_ICD_5:
            case DATE_LOC_ICD_6:
            case DATE_LOC_ICD_7:
            case DATE_LOC_ICD_8:
            case DATE_LOC_ICD_9:
            case DATE_LOC_ICD_10:
            case DATE_LOC_ICD_11:
            case DATE_LOC_ICD_12:
            case DATE_LOC_MOD_1:
            case DATE_LOC_MOD_2:
            case DATE_LOC_MOD_3:
                break;
            default:
                if (fieldId >= DATE_LOC_UDF_START) {
                    return UdfUtil.isUdfFieldCheckBox(allUdfFields, fieldId - DATE_LOC_UDF_START);
                }
                break;
        }
        return false;
    }

    /**
     * True if the field is edited in place in the list row.
     */
    public final boolean isInlineEditableField(int fieldId) {
        // Room is the only built-in row typed into directly, and UDFs decide through UdfUtil.
        // Inline rows skip the editor in onRowTapped and get the keyboard instead.
        switch (fieldId) {
            case DATE_LOC_PROCEDURE_DATE:
            case DATE_LOC_PROCEDURE_TO_DATE:
            case DATE_LOC_LOCATION:
            case DATE_LOC_POS:
            case DATE_LOC_CASE:
            case DATE_LOC_CASE_TYPE:
            case DATE_LOC_VISIT:
            case DATE_LOC_CASE_HOSPITALIZATION_FROM:
            case DATE_LOC_CASE_HOSPITALIZATION_TO:
            case DATE_LOC_CASE_REFERRING_PROVIDER:
            case DATE_LOC_PCP:
            case DATE_LOC_CPT:
            case DATE_LOC_ICD_1:
            case DATE_LOC_ICD_2:
            case DATE_LOC_ICD_3:
            case DATE_LOC_ICD_4:
            case DATE_LOC_ICD_5:
            case DATE_LOC_ICD_6:
            case DATE_LOC_ICD_7:
            case DATE_LOC_ICD_8:
            case DATE_LOC_ICD_9:
            case DATE_LOC_ICD_10:
            case DATE_LOC_ICD_11:
            case DATE_LOC_ICD_12:
            case DATE_LOC_MOD_1:
            case DATE_LOC_MOD_2:
            case DATE_LOC_MOD_3:
                break;
            case DATE_LOC_ROOM:
                return true;
            default:
                if (fieldId >= DATE_LOC_UDF_START) {
                    return UdfUtil.isUdfFieldInlineEditable(allUdfFields, fieldId - DATE_LOC_UDF_START);
                }
                break;
        }
        return false;
    }

    /**
     * Copies the screen state into the location date values and the working case.
     */
    public final void syncLocationDateVo() {
        // Must run before anything reads values through ActivityDataUtil, since rows and editors
        // read locationDateVo rather than the screen fields. workingCase must not be null.
        locationDateVo.setCaseObj(caseObj);
        locationDateVo.setCaseType(caseType);
        locationDateVo.setLocation(location);
        locationDateVo.setPos(posCode);
        locationDateVo.setProcedureDate(procedureDate);
        locationDateVo.setProcedureToDate(procedureToDate);
        locationDateVo.setRoom(room);
        locationDateVo.setVisitObj(visitObj);
        workingCase.setCaseType(caseType);
        workingCase.setDefaultLocation(location);
        workingCase.setRoom(room);
        workingCase.setPos(posCode);
    }

    public static void showDatePickerFor(ChargeDateScreen self, Integer fieldId, boolean toggleCalendar) {
        // Static bridge for the buttons of the free-form date dialog.
        self.showDatePicker(fieldId, toggleCalendar);
    }

    /**
     * Rebuilds the list of visible field ids for the case type, ordered by
     * the date & location order form when one is defined.
     */
    public final void rebuildVisibleFields(CaseType ct) {
        // Visibility is reloaded for the given case type, which must not be null. The header id
        // comes first, so list position 0 renders the patient name.
        visibleFieldIds.removeAllElements();
        loadVisibilityFromCaseType(ct);
        // The first row is the patient name header.
        visibleFieldIds.add(Integer.valueOf(DATE_LOC_UNKNOWN));
        // Built-in ids are added in numeric order when visible, and the contains check keeps each
        // id once.
        for (int i = 0; i < DATE_LOC_UDF_START; i++) {
            if (isFieldVisible(i, caseFormVisibility, caseVisibility, visitVisibility)
                    && !visibleFieldIds.contains(new Integer(i))) {
                visibleFieldIds.add(Integer.valueOf(i));
            }
        }
        // UDFs flagged for Date & Location are added when visible. udfIndex counts every UDF, so
        // each id stays tied to its allUdfFields index.
        int udfIndex = 0;
        for (int i = 0; i < allUdfFields.size(); i++) {
            if (UdfUtil.getUdfField(allUdfFields, i).getUdf().isShowInDateLocation()) {
                int fieldId = udfIndex + DATE_LOC_UDF_START;
                if (isFieldVisible(fieldId, caseFormVisibility, caseVisibility, visitVisibility)
                        && !visibleFieldIds.contains(new Integer(fieldId))) {
                    visibleFieldIds.add(Integer.valueOf(fieldId));
                }
            }
            udfIndex++;
        }
        // With an order form, each field goes into the slot of the order entry that names it, and
        // fields it does not name follow in their current order. An order naming "location" and
        // then "procedureDate" gives the header, Location, the date of service, then the other
        // rows by id.
        if (orderVisibility != null && orderVisibility.size() > 0) {
            // Slots are indexed by order entry, not by field, so the array has VISIBILITY_BUFFER
            // extra slots beyond the field count.
            Object[] ordered = new Object[visibleFieldIds.size() + Constants.VISIBILITY_BUFFER];
            Vector unordered = new Vector<>();
            for (int i = 0; i < visibleFieldIds.size() + Constants.VISIBILITY_BUFFER; i++) {
                ordered[i] = null;
            }
            for (int i = 0; i < visibleFieldIds.size(); i++) {
                Integer fieldId = (Integer) visibleFieldIds.get(i);
                if (fieldId.intValue() == DATE_LOC_UNKNOWN) {
                    continue;
                }
                boolean placed = false;
                if (fieldId.intValue() < DATE_LOC_UDF_START) {
                    // Ids 0 to 7 and 11 use the form names, and 8 to 10 use the case names, which
                    // hold the hospitalization and referring names. Code and modifier ids map to
                    // no form name.
                    String name = fieldId.intValue() >= 0 && fieldId.intValue() <= 7
                            ? getFieldMapping(fieldId.intValue())
                            : fieldId.intValue() >= 8 && fieldId.intValue() <= 10
                            ? getCaseFieldMapping(fieldId.intValue()) : getFieldMapping(fieldId.intValue());
                    for (int j = 0; j < orderVisibility.size(); j++) {
                        if (((VisibleInfo) orderVisibility.get(j)).getName().equalsIgnoreCase(name)) {
                            ordered[j] = fieldId;
                            placed = true;
                            break;
                        }
                    }
                } else if (fieldId.intValue() >= DATE_LOC_UDF_START
                        && (caseUdfFields.size() > 0 || visitUdfFields.size() > 0 || patientUdfFields.size() > 0)) {
                    // The UDF index is resolved to its block to find the field's name, using the
                    // same case, visit, patient split as fieldChanged.
                    int idx = fieldId.intValue() - DATE_LOC_UDF_START;
                    int caseCount = caseUdfFields.size();
                    int visitCount = visitUdfFields.size();
                    int patientCount = patientUdfFields.size();
                    UdfField udfField;
                    if (caseCount > 0 && idx < caseCount && idx >= 0) {
                        udfField = (UdfField) caseUdfFields.get(idx);
                    } else if (visitCount > 0 && idx - caseCount < visitCount && idx - caseCount >= 0) {
                        udfField = (UdfField) visitUdfFields.get(idx - caseCount);
                    } else if (patientCount > 0 && idx - caseCount - visitCount < patientCount
                            && idx - caseCount - visitCount >= 0) {
                        udfField = (UdfField) patientUdfFields.get(idx - caseCount - visitCount);
                    } else {
                        udfField = null;
                    }
                    if (udfField != null) {
                        for (int j = 0; j < orderVisibility.size(); j++) {
                            if (((VisibleInfo) orderVisibility.get(j)).getName().equalsIgnoreCase(udfField.getUdf().getName())) {
                                ordered[j] = fieldId;
                                placed = true;
                                break;
                            }
                        }
                    }
                }
                if (!placed) {
                    unordered.add(fieldId);
                }
            }
            // The list is refilled with the header, then the ordered slots in order-entry order
            // skipping empty slots, then the unplaced fields.
            visibleFieldIds.clear();
            visibleFieldIds.add(Integer.valueOf(DATE_LOC_UNKNOWN));
            for (int i = 0; i < ordered.length; i++) {
                if (ordered[i] != null) {
                    visibleFieldIds.add(ordered[i]);
                }
            }
            for (Object fieldId : unordered) {
                visibleFieldIds.add(fieldId);
            }
        }
        // The adapter is invalidated so the list shows the new rows.
        refreshListViewData();
    }

    /**
     * True if the field is shown as a color box.
     */
    public final boolean isColorBoxField(int fieldId) {
        // Only UDFs can render as a color box.
        switch (fieldId) {
            case DATE_LOC_PROCEDURE_DATE:
            case DATE_LOC_PROCEDURE_TO_DATE:
            case DATE_LOC_LOCATION:
            case DATE_LOC_ROOM:
            case DATE_LOC_POS:
            case DATE_LOC_CASE:
            case DATE_LOC_CASE_TYPE:
            case DATE_LOC_VISIT:
            case DATE_LOC_CASE_HOSPITALIZATION_FROM:
            case DATE_LOC_CASE_HOSPITALIZATION_TO:
            case DATE_LOC_CASE_REFERRING_PROVIDER:
            case DATE_LOC_PCP:
            case DATE_LOC_CPT:
            case DATE_LOC_ICD_1:
            case DATE_LOC_ICD_2:
            case DATE_LOC_ICD_3:
            case DATE_LOC_ICD_4:
            case DATE_LOC_ICD_5:
            case DATE_LOC_ICD_6:
            case DATE_LOC_ICD_7:
            case DATE_LOC_ICD_8:
            case DATE_LOC_ICD_9:
            case DATE_LOC_ICD_10:
            case DATE_LOC_ICD_11:
            case DATE_LOC_ICD_12:
            case DATE_LOC_MOD_1:
            case DATE_LOC_MOD_2:
            case DATE_LOC_MOD_3:
                break;
            default:
                if (fieldId >= DATE_LOC_UDF_START) {
                    return UdfUtil.isUdfFieldColorBox(allUdfFields, fieldId - DATE_LOC_UDF_START);
                }
                break;
        }
        return false;
    }

    /**
     * Builds the case, visit and patient visibility from the case type
     * and the patient form.
     */
    public final void loadVisibilityFromCaseType(CaseType ct) {
        // All three lists are cleared first, so rules from a previous case type never linger. ct
        // must not be null.
        caseVisibility.removeAllElements();
        visitVisibility.removeAllElements();
        patientVisibility.removeAllElements();

        Vector info = CaseTypeVisibilityUtil.parseVisibility(ct.getCaseVisibility());
        if (null != info && !info.isEmpty()) {
            caseVisibility.addAll(info);
        }
        info = CaseTypeVisibilityUtil.parseVisibility(ct.getVisitVisibility());
        if (null != info && !info.isEmpty()) {
            visitVisibility.addAll(info);
        }

        // Patient visibility comes from the patient form matching UdfUtil.mapObjectType(1) and
        // does not depend on the case type.
        BigVector forms = picklistManager.getVisiblePatientForms();
        String formVisibility = "";
        for (int i = 0; i < forms.size(); i++) {
            VisibleFormType formType = (VisibleFormType) forms.elementAt(i);
            if (StringUtil.isSame(formType.getDesc(), UdfUtil.mapObjectType(1))) {
                formVisibility = formType.getFormVisibility();
                break;
            }
        }
        info = CaseTypeVisibilityUtil.parseVisibility(formVisibility);
        if (null != info && !info.isEmpty()) {
            patientVisibility.addAll(info);
        }
    }

    public static void continueAfterDischargePrompt(ChargeDateScreen self) {
        // Resumes the quick pick completion after the discharge note question, the same way
        // continueQuickPickCompletion1 does when no question is asked.
        self.onActivityResult(ActivityDataManager.REQUEST_CODE_DRILLDOWN_DIRECT_ENTRY, ActivityDataManager.RESULT_CODE_DRILLDOWN_DIRECT_ENTRY_DONE, null);
    }

    public static boolean hasPendingRemoteChanges(ChargeDateScreen screen) {
        // True after checkLocationUpdate found a case or visit change.
        return screen.caseChanged || screen.visitChanged;
    }

    /**
     * Determines whether a field is visible on the screen.
     */
    public final boolean isFieldVisible(int fieldId, Vector formVisibility, Vector caseVis, Vector visitVis) {
        // A non-empty form drives the main built-in rows; without one, the same rows use fixed
        // defaults. Either way the to-date row is hidden, case type shows only while no case is
        // selected, PCP follows the setting or the patient form, and the quick pick rows follow
        // the quick pick setting.
        if (null != formVisibility && !formVisibility.isEmpty()) {
            boolean visible = CaseTypeVisibilityUtil.isVisible(formVisibility, getFieldMapping(fieldId));
            switch (fieldId) {
                case DATE_LOC_PROCEDURE_DATE:
                case DATE_LOC_LOCATION:
                case DATE_LOC_ROOM:
                case DATE_LOC_POS:
                case DATE_LOC_CASE:
                case DATE_LOC_VISIT:
                    return visible;
                case DATE_LOC_PROCEDURE_TO_DATE:
                    return false;
                case DATE_LOC_CASE_TYPE:
                    //Only shown while no case is selected.
                    return null == caseObj && visible;
                case DATE_LOC_PCP:
                    if (settingsManager.isRequirePcpForHospPatient()) {
                        return true;
                    }
                    return CaseTypeVisibilityUtil.isVisible(patientVisibility, getFieldMapping(fieldId));
                case DATE_LOC_CPT:
                case DATE_LOC_ICD_1:
                case DATE_LOC_ICD_2:
                case DATE_LOC_ICD_3:
                case DATE_LOC_ICD_4:
                case DATE_LOC_ICD_5:
                case DATE_LOC_ICD_6:
                case DATE_LOC_ICD_7:
                case DATE_LOC_ICD_8:
                case DATE_LOC_ICD_9:
                case DATE_LOC_ICD_10:
                case DATE_LOC_ICD_11:
                case DATE_LOC_ICD_12:
                case DATE_LOC_MOD_1:
                case DATE_LOC_MOD_2:
                case DATE_LOC_MOD_3:
                    //determined by quick pick.
                    return settingsManager.isEnableQuickPick();
                default:
                    break;
            }
        } else {
            switch (fieldId) {
                case DATE_LOC_PROCEDURE_DATE:
                case DATE_LOC_LOCATION:
                case DATE_LOC_ROOM:
                case DATE_LOC_POS:
                case DATE_LOC_CASE:
                case DATE_LOC_VISIT:
                    return true;
                case DATE_LOC_PROCEDURE_TO_DATE:
                    return false;
                case DATE_LOC_CASE_TYPE:
                    return null == caseObj;
                case DATE_LOC_PCP:
                    if (settingsManager.isRequirePcpForHospPatient()) {
                        return true;
                    }
                    return CaseTypeVisibilityUtil.isVisible(patientVisibility, getFieldMapping(fieldId));
                case DATE_LOC_CPT:
                case DATE_LOC_ICD_1:
                case DATE_LOC_ICD_2:
                case DATE_LOC_ICD_3:
                case DATE_LOC_ICD_4:
                case DATE_LOC_ICD_5:
                case DATE_LOC_ICD_6:
                case DATE_LOC_ICD_7:
                case DATE_LOC_ICD_8:
                case DATE_LOC_ICD_9:
                case DATE_LOC_ICD_10:
                case DATE_LOC_ICD_11:
                case DATE_LOC_ICD_12:
                case DATE_LOC_MOD_1:
                case DATE_LOC_MOD_2:
                case DATE_LOC_MOD_3:
                    //determined by quick pick.
                    return settingsManager.isEnableQuickPick();
                default:
                    break;
            }
        }

        // Hospitalization dates, referring provider and UDFs fall through to here. Such a built-in
        // row is visible when either the case rules or the visit rules of the case type show it,
        // and a UDF uses its trigger condition.
        String caseField = getCaseFieldMapping(fieldId);
        String visitField = getVisitFieldMapping(fieldId);

        if (fieldId >= 0 && fieldId < DATE_LOC_UDF_START) {
            return CaseTypeVisibilityUtil.isVisible(caseVis, caseField) ||
                    CaseTypeVisibilityUtil.isVisible(visitVis, visitField);
        }
        if (fieldId >= DATE_LOC_UDF_START) {
            //Conditional visibility.
            return isVisibleUdfField(
                    fieldId,
                    allUdfFields,
                    workingCase,
                    workingVisit,
                    locationDateVo,
                    workingPatient);
        }

        // Reached only by negative ids such as the header.
        return true;
    }

    /**
     * Writes date and time stamps into the start/end fields of a stop watch UDF.
     * A start stamps the start fields and clears the end fields; a stop stamps
     * the end fields.
     */
    public final void applyDateStamp(Integer fieldId, boolean isStartEvent) {
        // Only stop watch UDFs (type 8) stamp anything. A start writes the current date and time
        // into the named start fields and blanks the end fields; a stop writes them into the end
        // fields and leaves the start fields alone. A stop at 14:05 puts "14:05:00" into the end
        // time field.
        if (fieldId.intValue() >= DATE_LOC_UDF_START) {
            UdfField udfField = UdfUtil.getUdfField(allUdfFields, fieldId.intValue() - DATE_LOC_UDF_START);
            if (null != udfField && udfField.getUdf().getType() == 8) {
                Date now = new Date();
                SimpleDateFormat fmtDate = new SimpleDateFormat("MM-dd-yyyy");
                SimpleDateFormat fmtTime = new SimpleDateFormat("HH:mm:ss");

                if (isStartEvent &&
                    !StringUtil.isEmpty(udfField.getUdf().getStartDateField())) {
                    Integer updateFieldId =
                            getFieldIdByName(udfField.getUdf().getStartDateField(), allUdfFields);
                    ActivityDataUtil.setFieldValue(
                            locationDateVo,
                            workingCase,
                            workingVisit,
                            updateFieldId.intValue(),
                            fmtDate.format(now),
                            allUdfFields, workingPatient);
                }
                if (isStartEvent &&
                        !StringUtil.isEmpty(udfField.getUdf().getStartTimeField())) {
                    Integer updateFieldId =
                            getFieldIdByName(udfField.getUdf().getStartTimeField(), allUdfFields);
                    ActivityDataUtil.setFieldValue(
                            locationDateVo,
                            workingCase,
                            workingVisit,
                            updateFieldId.intValue(),
                            fmtTime.format(now),
                            allUdfFields, workingPatient);
                }
                if (!StringUtil.isEmpty(udfField.getUdf().getEndDateField())) {
                    Integer updateFieldId =
                            getFieldIdByName(udfField.getUdf().getEndDateField(), allUdfFields);
                    if (!isStartEvent) {
                        ActivityDataUtil.setFieldValue(
                                locationDateVo,
                                workingCase,
                                workingVisit,
                                updateFieldId.intValue(),
                                fmtDate.format(now),
                                allUdfFields, workingPatient);
                    } else {
                        ActivityDataUtil.setFieldValue(
                                locationDateVo,
                                workingCase,
                                workingVisit,
                                updateFieldId.intValue(),
                                "",
                                allUdfFields, workingPatient);
                    }
                }
                if (!StringUtil.isEmpty(udfField.getUdf().getEndTimeField())) {
                    Integer updateFieldId =
                            getFieldIdByName(udfField.getUdf().getEndTimeField(), allUdfFields);
                    if (!isStartEvent) {
                        ActivityDataUtil.setFieldValue(
                                locationDateVo,
                                workingCase,
                                workingVisit,
                                updateFieldId.intValue(),
                                fmtTime.format(now),
                                allUdfFields, workingPatient);
                    } else {
                        ActivityDataUtil.setFieldValue(
                                locationDateVo,
                                workingCase,
                                workingVisit,
                                updateFieldId.intValue(),
                                "",
                                allUdfFields, workingPatient);
                    }
                }
                // The stamps went straight into the value object, so they are pulled back into the
                // screen fields.
                applyLocationDateVo();
            }
        }
    }

    /**
     * Saves the patient, case and visit after a location change, propagating
     * UDF values, then checks the GPS location.
     */
    public final void saveLocation(boolean isPatientDirty, boolean isPatientLocationChange) {
        // UDF values propagate from the visit up to the case and patient first; the returned bit
        // mask says which of them were touched and must be saved.
        int type = UdfUtil.propagateUdfValueForVisit(visitObj, caseObj, patient);
        if (null != caseObj &&
                (Constants.EUdfUpdatedObjectTypeResultBit.eUdfUpdatedCaseTypeResultBit.getType() & type) > 0) {
            caseChanged = true;
            caseObj.setUpdateRemote(true);
            caseObj.setCacheChanged(true);
            SaveUtil.saveCase(caseObj);
        }
        if (null != patient &&
            (type & Constants.EUdfUpdatedObjectTypeResultBit.eUdfUpdatedPatientTypeResultBit.getType()) > 0) {
            patient.setUpdateRemote(true);
            patient.setCacheChanged(true);
            isPatientDirty = true;
        }

        // The patient is saved when dirty or when its service location is replaced. The PoS
        // description is cleared wherever a PoS is written.
        if (isPatientDirty || isPatientLocationChange) {
            if (isPatientLocationChange) {
                patient.setServiceLocation(location);
                patient.setServiceRoom(room);
                patient.setPos(posCode);
                patient.setPosDesc(null);
            }
            patient.setCacheChanged(true);
            patient.setUpdateRemote(true);
            SaveUtil.savePatient(patient);
        }

        // The changed case and visit receive the screen's location, room and PoS.
        if (caseChanged) {
            caseObj.setDefaultLocation(location);
            caseObj.setRoom(room);
            caseObj.setPos(posCode);
            caseObj.setPosDesc(null);
            caseObj.setCacheChanged(true);
            caseObj.setUpdateRemote(true);
            SaveUtil.saveCase(caseObj);
        }
        if (visitChanged) {
            visitObj.setLocation(location);
            visitObj.setRoom(room);
            visitObj.setPos(posCode);
            visitObj.setPosDesc(null);
            visitObj.setCacheChanged(true);
            visitObj.setUpdateRemote(true);
            SaveUtil.saveVisit(visitObj);
        }

        // The server update for the patient needs a connection, a change, and a non-negative
        // patient id.
        if (isOnline() && (isPatientDirty || isPatientLocationChange)
                && patient.getPatientId() != null && patient.getPatientId() >= 0L) {
            patientHelper.saveOrUpdatePatient(patient);
        }
        checkGpsLocation();
    }

    /**
     * Joins the strings into a comma separated list.
     */
    public final String joinStrings(List<String> values) {
        // ["A", "B"] gives "A, B", and an empty list gives an empty string.
        String information = "";
        for (String str : values) {
            if (information.length() > 0) {
                information = information + ", ";
            }
            information = information + str;
        }
        return information;
    }

    /**
     * Shows a date picker for the field, using its current value as the default.
     */
    public final void showDatePicker(final Integer fieldId, boolean toggleCalendar)
    {
        // The picker opens at the stored date. UDF dates are stored as MM-dd-yyyy, built-in dates
        // go through DateUtil, and anything unreadable falls back to the current date.
        String val = (String) ActivityDataUtil.getFieldValue(
                locationDateVo,
                workingCase,
                workingVisit,
                fieldId.intValue(),
                allUdfFields, workingPatient);

        Date dt;
        if (fieldId.intValue() >= DATE_LOC_UDF_START) {
            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
            dt = null;
            try {
                dt = formatter.parse(val);
            } catch (ParseException e) {
                //nothing. dt not set.
            }
        } else {
            dt = DateUtil.convertToDate(val);
        }

        if (null == dt) {
            dt = new Date();
        }

        DatePickerPopWin pickerPopWin = new DatePickerPopWin(this,
                dt,
                new DatePickerPopWin.OnDatePickedListener() {
                    @Override
                    public void onDatePickClear() {
                        // Clear writes an empty value and runs the usual apply, fieldChanged and
                        // refresh sequence.
                        ActivityDataUtil.setFieldValue(
                                locationDateVo,
                                workingCase,
                                workingVisit,
                                fieldId.intValue(),
                                "",
                                allUdfFields, workingPatient);
                        applyLocationDateVo();
                        fieldChanged(fieldId.intValue());

                        refreshListView();
                    }

                    @Override
                    public void onDatePickCompleted(int year,
                                                    int month,
                                                    int day,
                                                    String dateDesc)
                    {
                        // The picked year, month and day replace those fields of a Calendar taken
                        // now, so the time of day is the current time. UDFs store MM-dd-yyyy text,
                        // and built-in fields use DateUtil's format.
                        Calendar cal = Calendar.getInstance();
                        cal.set(Calendar.YEAR, year);
                        cal.set(Calendar.MONTH, month);
                        cal.set(Calendar.DATE, day);
                        Date picked = new Date(cal.getTimeInMillis());
                        if (fieldId.intValue() >= DATE_LOC_UDF_START) {
                            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
                            ActivityDataUtil.setFieldValue(
                                    locationDateVo,
                                    workingCase,
                                    workingVisit,
                                    fieldId.intValue(),
                                    formatter.format(picked),
                                    allUdfFields, workingPatient);
                        } else {
                            ActivityDataUtil.setFieldValue(
                                    locationDateVo,
                                    workingCase,
                                    workingVisit,
                                    fieldId.intValue(),
                                    DateUtil.convertToString(picked),
                                    allUdfFields, workingPatient);
                        }

                        // The value object is pulled back before fieldChanged, so a new date of
                        // service drives the case selection and visibility.
                        refreshLocationDate(ChargeDateScreen.this);

                        fieldChanged(fieldId.intValue());

                        refreshListView();
                    }

                    @Override
                    public void onDatePickFreeForm()
                    {
                        // Free-form entry opens a dialog prefilled with the current value, or the
                        // current date when none parses. Its buttons hand off to separate listener
                        // classes for apply, cancel, picker, calendar and clear.
                        String current = (String) ActivityDataUtil.getFieldValue(
                                locationDateVo,
                                workingCase,
                                workingVisit,
                                fieldId.intValue(),
                                allUdfFields, workingPatient);
                        Date currentDate;
                        if (fieldId.intValue() >= DATE_LOC_UDF_START) {
                            SimpleDateFormat formatter = new SimpleDateFormat("MM-dd-yyyy");
                            currentDate = null;
                            try {
                                currentDate = formatter.parse(current);
                            } catch (ParseException e) {
                                //nothing. date not set.
                            }
                        } else {
                            currentDate = DateUtil.convertToDate(current);
                        }

                        if (null == currentDate) {
                            currentDate = new Date();
                        }

                        Dialog dialog = new Dialog(ChargeDateScreen.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setCancelable(false);
                        dialog.setContentView(R.layout.custom_date_dialog);
                        EditText et_dob = (EditText) dialog.findViewById(R.id.et_dob);
                        Button btn_ok = (Button) dialog.findViewById(R.id.btn_ok);
                        Button btn_cancel = (Button) dialog.findViewById(R.id.btn_cancel);
                        Button btn_clear = (Button) dialog.findViewById(R.id.btn_clear);
                        Button btn_picker = (Button) dialog.findViewById(R.id.btn_picker);
                        Button btn_calendar = (Button) dialog.findViewById(R.id.btn_calendar);
                        btn_picker.setVisibility(View.VISIBLE);
                        btn_calendar.setVisibility(View.VISIBLE);

                        et_dob.setText(DateUtil.convertToString(currentDate));
                        et_dob.addTextChangedListener(new DateFormatTextWatcher(et_dob));

                        btn_ok.setOnClickListener(new ChargeDateApplyClickListener(ChargeDateScreen.this,
                                et_dob,
                                fieldId,
                                dialog));
                        btn_cancel.setOnClickListener(new ChargeDateDismissClickListener(ChargeDateScreen.this, dialog));
                        btn_picker.setOnClickListener(new ChargeDateSetClickListener(ChargeDateScreen.this, dialog, fieldId));
                        btn_calendar.setOnClickListener(new ChargeDateConfirmListener(ChargeDateScreen.this, dialog, fieldId));
                        btn_clear.setOnClickListener(new ChargeDateSetFieldListener(ChargeDateScreen.this, dialog, fieldId));

                        // The keyboard is requested visible and the field focused, so typing can
                        // start at once.
                        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                        dialog.show();
                        et_dob.requestFocus();
                    }
                });
        // toggleCalendar switches the popup before it is shown.
        if (toggleCalendar) {
            pickerPopWin.toggleCalendar();
        }
        pickerPopWin.showPopWin(this);
    }

    /**
     * Shows the single item picker dialog for the field.
     */
    public final void startItemPicker(Integer fieldId, int pickType)
    {
        // The enabled case types are published for the picker, whose result returns through
        // onActivityResultPicker.
        activityDataManager.setCaseTypes(enabledCaseTypes);

        Intent intent = new Intent(Intent.ACTION_EDIT, null);

        intent.putExtra("id", fieldId.intValue());
        intent.putExtra("label", getFieldLabel(fieldId.intValue()));
        intent.putExtra("picklistType", pickType);
        intent.putExtra("Mode", 5);
        intent.setClass(_this, SingleItemPickerDialog.class);

        new SingleItemPickerDialog(this, this, intent).show();
    }

    /**
     * Starts the searchable single item picker for the field.
     */
    public final void startItemPickerWithSearch(Integer fieldId,
                                                int pickType,
                                                Integer locationMode)
    {
        activityDataManager.setCaseTypes(enabledCaseTypes);

        Intent intent = new Intent(Intent.ACTION_EDIT, null);

        intent.putExtra("id", fieldId.intValue());
        intent.putExtra("label", getFieldLabel(fieldId.intValue()));
        intent.putExtra("picklistType", pickType);
        intent.putExtra("Mode", 5);
        // LocationMode is sent only when given; the location row passes 0, and the referring
        // provider and PCP rows pass null.
        if (null != locationMode) {
            intent.putExtra("LocationMode", locationMode);
        }

        intent.setClass(_this, SingleItemWithSearchPicker.class);

        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT);
    }

    /**
     * Starts the single line editor for the field.
     */
    public final void startSingleLineEdit(Integer fieldId)
    {
        Intent intent = new Intent(Intent.ACTION_EDIT, null);

        intent.putExtra("id", fieldId.intValue());
        intent.putExtra("label", getFieldLabel(fieldId.intValue()));
        intent.putExtra("Mode", 5);
        intent.setClass(_this, SingleLineEdit.class);

        // Results come back as REQUEST_CODE_EDIT_TEXT and are applied in onActivityResult.
        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_TEXT);
    }

    /**
     * Visible field label mapper helper method.
     */
    public final String getFieldLabel(int fieldId) {
        int resId;

        // Built-in date, location, case and visit rows take resource strings. PCP and the code
        // rows use fixed text, UDFs use their own label, and any other id, including the header,
        // gets an empty label.
        switch (fieldId) {
            case DATE_LOC_PROCEDURE_DATE:
                resId = R.string.SC_PROCEDURE_DATE;
                break;
            case DATE_LOC_PROCEDURE_TO_DATE:
                resId = R.string.SC_TO_PROCEDURE_DATE;
                break;
            case DATE_LOC_LOCATION:
                resId = R.string.SC_PATIENT_LOCATION;
                break;
            case DATE_LOC_ROOM:
                resId = R.string.SC_PATIENT_DEFAULT_ROOM;
                break;
            case DATE_LOC_POS:
                resId = R.string.SC_PATIENT_POS;
                break;
            case DATE_LOC_CASE:
                resId = R.string.SC_CASE_SELECTION;
                break;
            case DATE_LOC_CASE_TYPE:
                resId = R.string.SC_CASE_TYPE;
                break;
            case DATE_LOC_VISIT:
                resId = R.string.SC_VISIT_SELECTION;
                break;
            case DATE_LOC_CASE_HOSPITALIZATION_FROM:
                resId = R.string.SC_CASE_HOSPITALIZATION_FROM;
                break;
            case DATE_LOC_CASE_HOSPITALIZATION_TO:
                resId = R.string.SC_CASE_HOSPITALIZATION_TO;
                break;
            case DATE_LOC_CASE_REFERRING_PROVIDER:
                resId = R.string.SC_PATIENT_REFERRING;
                break;
            case DATE_LOC_PCP:
                return "PCP";
            case DATE_LOC_CPT:
                return "CPT";
            case DATE_LOC_ICD_1:
                return "ICD-1";
            case DATE_LOC_ICD_2:
                return "ICD-2";
            case DATE_LOC_ICD_3:
                return "ICD-3";
            case DATE_LOC_ICD_4:
                return "ICD-4";
            case DATE_LOC_ICD_5:
                return "ICD-5";
            case DATE_LOC_ICD_6:
                return "ICD-6";
            case DATE_LOC_ICD_7:
                return "ICD-7";
            case DATE_LOC_ICD_8:
                return "ICD-8";
            case DATE_LOC_ICD_9:
                return "ICD-9";
            case DATE_LOC_ICD_10:
                return "ICD-10";
            case DATE_LOC_ICD_11:
                return "ICD-11";
            case DATE_LOC_ICD_12:
                return "ICD-12";
            case DATE_LOC_MOD_1:
                return "MOD-1";
            case DATE_LOC_MOD_2:
                return "MOD-2";
            case DATE_LOC_MOD_3:
                return "MOD-3";
            default:
                if (fieldId >= DATE_LOC_UDF_START) {
                    return UdfUtil.getUdfFieldLabel(allUdfFields, fieldId - DATE_LOC_UDF_START);
                }
                return "";
        }

        return getResources().getString(resId);
    }

    /**
     * Determines whether a field requires a value.
     */
    public final boolean isFieldRequired(int fieldId, Vector formVisibility, Vector caseVis, Vector visitVis) {
        // Date of service and location are always required. With a form, room, PoS, case and visit
        // follow it; without one, PoS, case and visit are required and room is not. Case type is
        // required only while no case is selected, and code rows never are.
        if (null != formVisibility && !formVisibility.isEmpty()) {
            boolean required = CaseTypeVisibilityUtil.isRequired(formVisibility, getFieldMapping(fieldId));
            switch (fieldId) {
                case DATE_LOC_PROCEDURE_DATE:
                case DATE_LOC_LOCATION:
                    return true;
                case DATE_LOC_PROCEDURE_TO_DATE:
                case DATE_LOC_CPT:
                case DATE_LOC_ICD_1:
                case DATE_LOC_ICD_2:
                case DATE_LOC_ICD_3:
                case DATE_LOC_ICD_4:
                case DATE_LOC_ICD_5:
                case DATE_LOC_ICD_6:
                case DATE_LOC_ICD_7:
                case DATE_LOC_ICD_8:
                case DATE_LOC_ICD_9:
                case DATE_LOC_ICD_10:
                case DATE_LOC_ICD_11:
                case DATE_LOC_ICD_12:
                case DATE_LOC_MOD_1:
                case DATE_LOC_MOD_2:
                case DATE_LOC_MOD_3:
                    return false;
                case DATE_LOC_ROOM:
                case DATE_LOC_POS:
                case DATE_LOC_CASE:
                case DATE_LOC_VISIT:
                    return required;
                case DATE_LOC_CASE_TYPE:
                    return null == caseObj && required;
                case DATE_LOC_PCP:
                    if (settingsManager.isRequirePcpForHospPatient()) {
                        return true;
                    }
                    return CaseTypeVisibilityUtil.isRequired(patientVisibility, getFieldMapping(fieldId));
                default:
                    break;
            }
        } else {
            switch (fieldId) {
                case DATE_LOC_PROCEDURE_DATE:
                case DATE_LOC_LOCATION:
                    return true;
                case DATE_LOC_PROCEDURE_TO_DATE:
                case DATE_LOC_ROOM:
                case DATE_LOC_CPT:
                case DATE_LOC_ICD_1:
                case DATE_LOC_ICD_2:
                case DATE_LOC_ICD_3:
                case DATE_LOC_ICD_4:
                case DATE_LOC_ICD_5:
                case DATE_LOC_ICD_6:
                case DATE_LOC_ICD_7:
                case DATE_LOC_ICD_8:
                case DATE_LOC_ICD_9:
                case DATE_LOC_ICD_10:
                case DATE_LOC_ICD_11:
                case DATE_LOC_ICD_12:
                case DATE_LOC_MOD_1:
                case DATE_LOC_MOD_2:
                case DATE_LOC_MOD_3:
                    return false;
                case DATE_LOC_POS:
                case DATE_LOC_CASE:
                case DATE_LOC_VISIT:
                    return true;
                case DATE_LOC_CASE_TYPE:
                    return null == caseObj;
                case DATE_LOC_PCP:
                    if (settingsManager.isRequirePcpForHospPatient()) {
                        return true;
                    }
                    return CaseTypeVisibilityUtil.isRequired(patientVisibility, getFieldMapping(fieldId));
                default:
                    break;
            }
        }

        // The remaining built-in rows are required when the case or visit rules demand it, and
        // UDFs when their definition does. The header never is.
        String caseField = getCaseFieldMapping(fieldId);
        String visitField = getVisitFieldMapping(fieldId);

        if (fieldId >= 0 && fieldId < DATE_LOC_UDF_START) {
            return CaseTypeVisibilityUtil.isRequired(caseVis, caseField) ||
                    CaseTypeVisibilityUtil.isRequired(visitVis, visitField);
        }
        if (fieldId >= DATE_LOC_UDF_START) {
            return UdfUtil.isRequiredField(allUdfFields, fieldId - DATE_LOC_UDF_START);
        }

        return false;
    }

    /**
     * With quick pick enabled, fills the ICD codes (and, for clones, the CPT)
     * from the most recent charge or the first charge to clone.
     */
    public final void applyRecentChargeCodes(boolean initialLoad) {
        int operatingMethod = ActivityDataManager.getOperatingMethod();
        // The clone methods (6 and 7) are handled only on the initial load, so a later date change
        // leaves the seeded codes alone.
        if (!initialLoad && (operatingMethod == 6 || operatingMethod == 7)) {
            return;
        }
        // Runs only with quick pick on and either the append-recent-ICDs setting or cloning. The
        // default source is the patient's most recent charge for the date of service.
        if (AppSingleton.getInstance().getSettingsManager().isEnableQuickPick()
                && (AppSingleton.getInstance().getSettingsManager().isAppendMostRecentIcdsToCharge()
                || operatingMethod == 6 || operatingMethod == 7)) {
            Charge mostRecentCharge = AppSingleton.getInstance().getPatientManager().getCurrentPatient()
                    .getMostRecentCharge(procedureDate, false);
            // A clone seeds from the first charge to clone instead: its CPT is copied, the clone
            // list is emptied and the operating method becomes 1, so the clone paths keyed on 6
            // and 7 no longer apply.
            if (operatingMethod == 6 || operatingMethod == 7) {
                MDTVector chargesToClone = CodeManager.getChargesToClone();
                if (chargesToClone != null && !chargesToClone.isEmpty()) {
                    mostRecentCharge = (Charge) chargesToClone.elementAt(0);
                    locationDateVo.setCpt(mostRecentCharge.getCpt());
                    CodeManager.getChargesToClone().removeAll();
                    ActivityDataManager.setOperatingMethod(1);
                }
            }
            // Only non-empty ICD slots are copied, so a slot already filled here keeps its code
            // unless the source has a code in that slot.
            if (mostRecentCharge != null) {
                for (int i = 1; i <= 12; i++) {
                    if (!StringUtil.isEmpty(mostRecentCharge.getIcd9(i))) {
                        locationDateVo.setIcd(i, mostRecentCharge.getIcd9(i));
                    }
                }
            }
        }
    }

    /**
     * Case field mapping helper method.
     */
    public static String getCaseFieldMapping(int fieldId) {
        // Names of built-in rows in the case type's case rules; ids without a case field map to an
        // empty string.
        String mapped = "";
        switch (fieldId) {
            case DATE_LOC_LOCATION:
                mapped = "location";
                break;
            case DATE_LOC_POS:
                mapped = "placeOfService";
                break;
            case DATE_LOC_CASE_TYPE:
                mapped = "casetype";
                break;
            case DATE_LOC_ROOM:
                mapped = "room";
                break;
            case DATE_LOC_CASE_HOSPITALIZATION_FROM:
                mapped = "hospitalizationFrom";
                break;
            case DATE_LOC_CASE_HOSPITALIZATION_TO:
                mapped = "hospitalizationTo";
                break;
            case DATE_LOC_CASE_REFERRING_PROVIDER:
                mapped = "referring";
                break;
        }
        return mapped;
    }

    /**
     * Map numeric index to form field name.
     */
    public static String getFieldMapping(int fieldId) {
        // Names of built-in rows in the Date & Location form and the order form; the code and
        // modifier rows have none.
        String mapped = "";

        switch (fieldId) {
            case DATE_LOC_PROCEDURE_DATE:
                mapped = "procedureDate";
                break;
            case DATE_LOC_PROCEDURE_TO_DATE:
                mapped = "procedureToDate";
                break;
            case DATE_LOC_LOCATION:
                mapped = "location";
                break;
            case DATE_LOC_POS:
                mapped = "placeOfService";
                break;
            case DATE_LOC_CASE_TYPE:
                mapped = "casetype";
                break;
            case DATE_LOC_ROOM:
                mapped = "room";
                break;
            case DATE_LOC_CASE:
                mapped = "case";
                break;
            case DATE_LOC_VISIT:
                mapped = "encounter";
                break;
            case DATE_LOC_PCP:
                mapped = "pcp";
                break;
        }

        return mapped;
    }

    /**
     * Visit field mapping helper method.
     */
    public static String getVisitFieldMapping(int fieldId) {
        // Names in the visit rules; only location, PoS, room and referring provider have one.
        String mapped = "";
        switch (fieldId) {
            case DATE_LOC_LOCATION:
                mapped = "location";
                break;
            case DATE_LOC_POS:
                mapped = "placeOfService";
                break;
            case DATE_LOC_ROOM:
                mapped = "room";
                break;
            case DATE_LOC_CASE_REFERRING_PROVIDER:
                mapped = "referring";
                break;
        }
        return mapped;
    }

    /**
     * List adapter for the visible fields. Position 0 is the patient name header.
     */
    public class ChargeDateAdapter extends ArrayAdapter
    {
        /**
         * One watcher instance is shared by all text rows; getView detaches it before setting a
         * row's text and reattaches it afterwards.
         */
        public ValueTextWatcher valueWatcher = new ValueTextWatcher();
        public Context contextRef = null;
        public Activity activityRef = null;
        public RadioCheckListener radioListener = null;
        public SwitchCheckListener switchListener = null;
        public StopWatchClickListener stopWatchListener = null;
        public LayoutInflater inflater;

        /**
         * The resource id goes only to ArrayAdapter; getView inflates its own layouts.
         */
        public ChargeDateAdapter(Context context, int resource, Activity activity)
        {
            super(context, resource);
            inflater = LayoutInflater.from(context);
            this.contextRef = context;
            this.activityRef = activity;
            this.radioListener = new RadioCheckListener();
            this.switchListener = new SwitchCheckListener();
            this.stopWatchListener = new StopWatchClickListener();
        }

        /**
         * Opens the editor for the tapped row unless it is edited in place.
         */
        public void onRowTapped(View v)
        {
            // The tag holds the list position. Inline editable rows are ignored here because they
            // take typing instead.
            int pos = ((Integer) v.getTag()).intValue();
            selectedIndex = pos;
            Integer fieldId = (Integer) visibleFieldIds.get(pos);
            if (!isInlineEditableField(fieldId.intValue()))
            {
                toggleSelectedItem(listView.getChildAt(pos), pos);
            }
        }

        @Override
        public int getCount()
        {
            // The count includes the header row.
            return visibleFieldIds.size();
        }

        @Override
        public Object getItem(int position) {
            return visibleFieldIds.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view;

            // A fresh row is inflated on every call and convertView is not reused, so no listener
            // or state survives from an earlier row.
            if (position == 0) {
                view = inflater.inflate(R.layout.patient_name_header, null);
                ((TextView) view.findViewById(R.id.patient_name_label))
                        .setText(patient.getFirstName() + " " + patient.getLastName());
            }
            else {
                view = inflater.inflate(R.layout.patient_details_item, null);
                TextView cellLeftView = (TextView) view.findViewById(R.id.cellLeftView);
                EditText cellRightView = (EditText) view.findViewById(R.id.cellRightView);
                TextView cellRightViewReadonly =
                        (TextView) view.findViewById(R.id.cellRightViewReadonly);
                Switch cellRightSwitchButton =
                        (Switch) view.findViewById(R.id.cellRightSwitchButton);
                SegmentedRadioGroup segmentedRightView =
                        (SegmentedRadioGroup) view.findViewById(R.id.segmentedRightView);
                Button buttonRightView =
                        (Button) view.findViewById(R.id.buttonRightView);
                View cellRightRectangleView =
                        view.findViewById(R.id.cellRightRectangleView);
                cellLeftView.setSingleLine();
                cellRightView.setSingleLine();

                // Touch and click both record the row. The touch stores selectedIndex on press, so
                // a later text change writes to the right field, and the click opens the editor.
                cellRightView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            selectedIndex = ((Integer) v.getTag()).intValue();
                        }
                        return false;
                    }
                });
                cellRightView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onRowTapped(v);
                    }
                });
                cellRightView.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus)
                    {
                        // Focus moves the cursor to the end of the text.
                        int pos = ((Integer) v.getTag()).intValue();
                        Integer fieldId = (Integer) visibleFieldIds.get(pos);
                        if (hasFocus)
                        {
                            EditText editText = (EditText) v;
                            editText.setSelection(editText.getText().length());
                        }
                    }
                });
                cellRightRectangleView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onRowTapped(v);
                    }
                });
                cellRightRectangleView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            selectedIndex = ((Integer) v.getTag()).intValue();
                        }
                        return false;
                    }
                });
                // Row type precedence is segmented, switch, stop watch, color box, then plain
                // text. For UDFs each later type is tested only when no earlier one applies.
                Integer fieldId = (Integer) visibleFieldIds.get(position);
                boolean isInlineEditableField = isInlineEditableField(fieldId.intValue());
                boolean isSwitch = isCheckBoxField(fieldId.intValue());
                boolean isColorBox = isColorBoxField(fieldId.intValue());

                boolean isSegmentedButton;
                boolean isStopWatch;
                UdfField udfField;
                if (fieldId.intValue() >= DATE_LOC_UDF_START) {
                    udfField = UdfUtil.getUdfField(allUdfFields, fieldId.intValue() - DATE_LOC_UDF_START);
                    if (!isInlineEditableField) {
                        isSwitch = UdfUtil.isUdfFieldCheckBox(allUdfFields, fieldId.intValue() - DATE_LOC_UDF_START);
                    }
                    if (!isInlineEditableField && !isSwitch) {
                        isSegmentedButton = UdfUtil.isUdfFieldSegmented(
                                allUdfFields, fieldId.intValue() - DATE_LOC_UDF_START);
                    } else {
                        isSegmentedButton = false;
                    }
                    if (!isInlineEditableField && !isSwitch && !isSegmentedButton) {
                        isStopWatch = UdfUtil.isUdfFieldStopWatch(
                                allUdfFields, fieldId.intValue() - DATE_LOC_UDF_START);
                    } else {
                        isStopWatch = false;
                    }
                } else {
                    isStopWatch = false;
                    udfField = null;
                    isSegmentedButton = false;
                }
                // Old radio buttons are removed before the segmented group is refilled.
                segmentedRightView.removeAllViews();
                if (isSegmentedButton) {
                    cellRightView.setVisibility(View.INVISIBLE);
                    cellRightViewReadonly.setVisibility(View.INVISIBLE);
                    cellRightSwitchButton.setVisibility(View.INVISIBLE);
                    segmentedRightView.setVisibility(View.VISIBLE);
                    buttonRightView.setVisibility(View.INVISIBLE);
                    cellRightRectangleView.setVisibility(View.INVISIBLE);
                } else if (isSwitch) {
                    cellRightView.setVisibility(View.INVISIBLE);
                    cellRightViewReadonly.setVisibility(View.INVISIBLE);
                    cellRightSwitchButton.setVisibility(View.VISIBLE);
                    segmentedRightView.setVisibility(View.INVISIBLE);
                    buttonRightView.setVisibility(View.INVISIBLE);
                    cellRightRectangleView.setVisibility(View.INVISIBLE);
                } else if (isStopWatch) {
                    cellRightView.setVisibility(View.INVISIBLE);
                    cellRightViewReadonly.setVisibility(View.INVISIBLE);
                    cellRightSwitchButton.setVisibility(View.INVISIBLE);
                    segmentedRightView.setVisibility(View.INVISIBLE);
                    buttonRightView.setVisibility(View.VISIBLE);
                    cellRightRectangleView.setVisibility(View.INVISIBLE);
                } else if (isColorBox) {
                    cellRightView.setVisibility(View.INVISIBLE);
                    cellRightViewReadonly.setVisibility(View.INVISIBLE);
                    cellRightSwitchButton.setVisibility(View.INVISIBLE);
                    segmentedRightView.setVisibility(View.INVISIBLE);
                    buttonRightView.setVisibility(View.INVISIBLE);
                    cellRightRectangleView.setVisibility(View.VISIBLE);
                } else {
                    cellRightView.setVisibility(View.VISIBLE);
                    cellRightViewReadonly.setVisibility(View.INVISIBLE);
                    cellRightSwitchButton.setVisibility(View.INVISIBLE);
                    segmentedRightView.setVisibility(View.INVISIBLE);
                    buttonRightView.setVisibility(View.INVISIBLE);
                    cellRightRectangleView.setVisibility(View.INVISIBLE);
                }

                cellLeftView.setText(getFieldLabel(fieldId.intValue()));
                // Required rows get a red label.
                if (isFieldRequired(fieldId.intValue(),
                        caseFormVisibility,
                        caseVisibility,
                        visitVisibility)) {
                    cellLeftView.setTextColor(Color.RED);
                } else {
                    cellLeftView.setTextColor(Color.BLACK);
                }
                // Only inline rows can take focus for typing. Every control is tagged with the
                // position, so listeners can find the field.
                cellRightView.setFocusable(isInlineEditableField);
                cellRightView.setTag(new Integer(position));
                cellRightViewReadonly.setTag(new Integer(position));
                cellRightSwitchButton.setTag(new Integer(position));
                buttonRightView.setTag(new Integer(position));
                segmentedRightView.setTag(new Integer(position));
                cellRightRectangleView.setTag(new Integer(position));

                if (isSegmentedButton) {
                    ArrayList values = udfField.getUdf().getValues();
                    String selected = getDenormalizedFieldValue((String) ActivityDataUtil.getFieldValue(
                            locationDateVo,
                            workingCase,
                            workingVisit,
                            fieldId.intValue(),
                            allUdfFields, workingPatient), fieldId);
                    // The first, blank button stands for no value and is checked when the stored
                    // value is empty. Each listed UDF value gets its own button, checked when it
                    // equals the stored value.
                    RadioButton rb = UdfUtil.buildRadioButton(contextRef, activityRef, "");
                    rb.setChecked(StringUtil.isEmpty(selected));
                    rb.setOnCheckedChangeListener(radioListener);
                    rb.setTag(new Integer(position));
                    segmentedRightView.addView(rb);
                    for (int i = 0; i < values.size(); i++) {
                        String value = ((UdfValue) values.get(i)).getValue();
                        RadioButton valueButton = UdfUtil.buildRadioButton(contextRef, activityRef, value);
                        valueButton.setChecked(StringUtil.isSame(selected, value));
                        valueButton.setOnCheckedChangeListener(radioListener);
                        valueButton.setTag(new Integer(position));
                        segmentedRightView.addView(valueButton);
                    }
                    segmentedRightView.changeButtonsImages();
                } else if (isSwitch) {
                    String str = getDenormalizedFieldValue((String) ActivityDataUtil.getFieldValue(
                            locationDateVo,
                            workingCase,
                            workingVisit,
                            fieldId.intValue(),
                            allUdfFields, workingPatient), fieldId);
                    // The switch is on only when the stored value is "true".
                    cellRightSwitchButton.setChecked(StringUtil.isSame("true", str));
                    cellRightSwitchButton.setOnCheckedChangeListener(switchListener);
                } else if (isStopWatch) {
                    String str = getDenormalizedFieldValue((String) ActivityDataUtil.getFieldValue(
                            locationDateVo,
                            workingCase,
                            workingVisit,
                            fieldId.intValue(),
                            allUdfFields, workingPatient), fieldId);
                    // The stop watch button's text and color are derived from the stored value.
                    boolean enabled = !StringUtil.isSame("stop", str);
                    buttonRightView.setText(enabled ? "Start" : "Stop");
                    buttonRightView.setBackgroundColor(enabled ? Color.BLUE : Color.RED);
                    buttonRightView.setOnClickListener(stopWatchListener);
                } else if (isColorBox) {
                    String str = getDenormalizedFieldValue((String) ActivityDataUtil.getFieldValue(
                            locationDateVo,
                            workingCase,
                            workingVisit,
                            fieldId.intValue(),
                            allUdfFields, workingPatient), fieldId);
                    // A value starting with "#" is used as a color after removing ";", so
                    // "#FF0000;" gives "#FF0000"; anything else gives a transparent box.
                    cellRightRectangleView.setBackgroundColor(Color.parseColor(
                            !str.equals("") && str.startsWith("#") ? str.replaceAll(";", "") : "#00000000"));
                } else {
                    // The watcher is detached while the text is set, so filling the row does not
                    // write back into the field and run fieldChanged.
                    cellRightView.removeTextChangedListener(valueWatcher);
                    String val;
                    switch (fieldId.intValue()) {
                        case DATE_LOC_CASE:
                            // Case and visit rows show the object's label, or a new-case or
                            // new-visit placeholder when none is selected.
                            val = caseObj == null ? "-- New Case --" : caseObj.getLabel();
                            break;
                        case DATE_LOC_VISIT:
                            val = visitObj == null ? "-- New Visit --" : visitObj.getLabel();
                            break;
                        default:
                            val = getDenormalizedFieldValue((String) ActivityDataUtil.getFieldValue(
                                    locationDateVo,
                                    workingCase,
                                    workingVisit,
                                    fieldId.intValue(),
                                    allUdfFields, workingPatient), fieldId);
                            break;
                    }
                    cellRightView.setText(val);
                    cellRightViewReadonly.setText(val);
                    cellRightView.addTextChangedListener(valueWatcher);
                }

                // Tapping the row outside its controls either focuses the inline editor with the
                // keyboard or opens the field's editor.
                if (cellRightViewReadonly.getVisibility() == View.INVISIBLE)
                {
                    if (isInlineEditableField)
                    {
                        view.setOnClickListener(new EditTextClickListener(cellRightView));
                    }
                    else
                    {
                        view.setOnClickListener(new RowClickListener(cellRightView));
                    }
                }
            }
            return view;
        }

        @Override
        public int getViewTypeCount()
        {
            return super.getViewTypeCount();
        }

        @Override
        public boolean isEmpty()
        {
            // Empty only before rebuildVisibleFields first adds the header.
            return visibleFieldIds.size() == 0;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver dataSetObserver)
        {
            super.registerDataSetObserver(dataSetObserver);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
            super.unregisterDataSetObserver(observer);
        }

        @Override
        public boolean areAllItemsEnabled()
        {
            return true;
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public int getItemViewType(int position)
        {
            return 1;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }

        /**
         * Writes in place edits into the selected field.
         */
        public class ValueTextWatcher implements TextWatcher
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every keystroke writes the whole text into the field and runs fieldChanged. The
                // list is not refreshed here, so the row being typed in is not rebuilt. The bounds
                // check guards against a stale selectedIndex after the list shrank.
                if (selectedIndex >= 0 && selectedIndex < visibleFieldIds.size()) {
                    Integer fieldId = (Integer) visibleFieldIds.get(selectedIndex);
                    ActivityDataUtil.setFieldValue(
                            locationDateVo,
                            workingCase,
                            workingVisit,
                            fieldId.intValue(),
                            s.toString(),
                            allUdfFields, workingPatient);
                    applyLocationDateVo();
                    fieldChanged(fieldId.intValue());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        }

        public class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The tag gives the position; the value is stored as "true" or "false", and the
                // list is redrawn.
                Integer pos = (Integer) ((Switch) buttonView).getTag();
                selectedIndex = pos;
                Integer fieldId = (Integer) visibleFieldIds.get(selectedIndex);
                ActivityDataUtil.setFieldValue(
                        locationDateVo,
                        workingCase,
                        workingVisit,
                        fieldId.intValue(),
                        isChecked ? "true" : "false",
                        allUdfFields, workingPatient);
                applyLocationDateVo();
                fieldChanged(fieldId.intValue());

                refreshListView();
            }
        }

        public class RadioCheckListener implements CompoundButton.OnCheckedChangeListener
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A change in the group fires once for the button losing its check and once for
                // the one gaining it; only the gaining event is used. The button text is stored as
                // the value, so the blank first button stores an empty value.
                if (!isChecked) {
                    return;
                }
                RadioButton button = (RadioButton) buttonView;
                Integer pos = (Integer) button.getTag();
                String text = button.getText().toString();
                selectedIndex = pos;
                Integer fieldId = (Integer) visibleFieldIds.get(selectedIndex);
                ActivityDataUtil.setFieldValue(
                        locationDateVo,
                        workingCase,
                        workingVisit,
                        fieldId.intValue(),
                        text,
                        allUdfFields, workingPatient);
                applyLocationDateVo();
                fieldChanged(fieldId.intValue());

                refreshListView();
            }
        }

        public class StopWatchClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View v)
            {
                Button button = (Button) v;
                Integer pos = (Integer) button.getTag();
                // enabled decides whether this click is a start. The button text and color flip,
                // the new state is stored, and applyDateStamp gets enabled as isStartEvent.
                boolean enabled = !StringUtil.isSame("stop", button.getText().toString());
                selectedIndex = pos;
                Integer fieldId = (Integer) visibleFieldIds.get(selectedIndex);

                button.setText(enabled ? "Stop" : "Start");
                button.setBackgroundColor(enabled ? Color.RED : Color.BLUE);

                ActivityDataUtil.setFieldValue(
                        locationDateVo,
                        workingCase,
                        workingVisit,
                        fieldId.intValue(),
                        enabled ? "Stop" : "Start",
                        allUdfFields, workingPatient);

                applyDateStamp(fieldId, enabled);

                applyLocationDateVo();
                fieldChanged(fieldId.intValue());

                refreshListView();
            }
        }

        public class EditTextClickListener implements View.OnClickListener
        {
            public EditText edtTxt = null;

            public EditTextClickListener(EditText et)
            {
                this.edtTxt = et;
            }

            @Override
            public void onClick(View v)
            {
                // The position comes from the text view's tag, and focus and the keyboard go to
                // that field.
                selectedIndex = ((Integer) edtTxt.getTag()).intValue();

                edtTxt.requestFocus();
                showKeyboard(edtTxt);
            }
        }

        public class RowClickListener implements View.OnClickListener
        {
            public EditText edtTxt = null;

            public RowClickListener(EditText et)
            {
                this.edtTxt = et;
            }

            @Override
            public void onClick(View v)
            {
                // Focus is cleared first so no inline editor keeps typing into another field, then
                // the editor for this row opens.
                clearFocus();
                onRowTapped(edtTxt);
                v.requestFocus();
            }
        }
    }
}
