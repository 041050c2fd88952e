/*
 * Runs one form that records either a patient's discharge or an office follow-up, chosen by the
 * followUpType extra, and sends it to the server. onCreate seeds a new FollowUpDischarge from
 * configured default and required-field lists. buildFields then turns the mode and current answers
 * into fieldIds, which FieldListAdapter draws as one row per entry under a patient-name header.
 * Taps go through toggleSelectedItem to pickers, date pop-ups or text editors that share
 * followUpDischarge through ActivityDataManager, and fieldChanged rebuilds the rows when
 * disposition or reason change. Save checks required fields, saveFollowUp rewrites the patient for
 * discharges and posts both records, and rpcResultCallback posts FollowUpDischargeFinishRunnable
 * after a successful follow-up save.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.Dialog;
import android.content.Context;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import app.ui.handlers.FollowUpDateSetListener;
import app.ui.handlers.FollowUpDischargeApplyFlaggedListener;
import app.ui.handlers.FollowUpDischargeApplyListener;
import app.ui.handlers.FollowUpDischargeClearListener;
import app.ui.handlers.FollowUpDischargeDismissListener;
import app.ui.handlers.FollowUpDischargeFinishRunnable;
import app.util.DataHelpers;

import com.bruce.pickerview.popwindow.DatePickerPopWin;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.ActivityDataUtil;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.VisibleFormType;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.CaseTypeVisibilityUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PosUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.FollowUpDischarge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements SingleItemPickerDialogListener so in-process picker dialogs can hand results back
 * through onActivityResultPicker. Its state is public, and the date dialog's helper listeners are
 * handed this screen, so selectedPosition, fieldIds and followUpDischarge must stay consistent for
 * every caller that touches them.
 */
public class FollowUpDischargeScreen extends RpcAwareScreen implements SingleItemPickerDialog.SingleItemPickerDialogListener  {


    /**
     * Discharge or follow-up mode, fixed in onCreate from the intent; almost every visibility,
     * requirement, label and save rule below branches on it.
     */
    public EFollowUpType followUpType;
    /**
     * Reset in onCreate and set by saveFollowUp when dialysis features are on, the patient's
     * place-of-service code is 21, 22 or 23 and the disposition is not EXP; the transfer
     * dispositions clear it again.
     */
    public boolean dialysisSetupNeeded;
    public ListView listView;
    /**
     * Row position in fieldIds, not a field id, of the row being edited; -1 until a row is
     * touched. onActivityResult and the shared text watcher both look it up, so it must be set
     * before an editor opens or a key is typed.
     */
    public int selectedPosition = -1;

    /**
     * The record being built. It starts flagged as changed and not in the database, so
     * saveFollowUp's isCacheChanged guard passes even if the user edits nothing.
     */
    public FollowUpDischarge followUpDischarge;
    public Patient patient = null;
    /**
     * Ordered Integer field ids of the rows shown; after buildFields entry 0 is kFollowupNone for
     * the header row, and adapter positions index straight into it.
     */
    public Vector fieldIds = new Vector(); // fieldids that map to som enum value
    /**
     * Parsed default values from the VISIBLE_FORMS default picklist for the mode, used only in
     * onCreate to seed the record.
     */
    public Vector defaultVisibility = new Vector<>();
    /**
     * Parsed required-field settings; when empty, isFieldRequired falls back to its built-in
     * rules.
     */
    public Vector requiredVisibility = new Vector<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialysisSetupNeeded = false;
        // The screen is inflated by hand here and only attached with setContentView after
        // buildFields has filled fieldIds.
        LayoutInflater inflator = LayoutInflater.from(this);
        View convertView = inflator.inflate(R.layout.patient_details_activity, null);
        // The extras must exist and carry followUpType; its int is used as an ordinal, so 1
        // selects kFuDischarge and 2 kFuFollowUp, and a value outside 0 to 2 throws.
        Bundle b = getIntent().getExtras();
        followUpType = FollowUpDischargeScreen.EFollowUpType.values()[b.getInt("followUpType")];
        // Whether the caller already cleared the patient's default location; saveFollowUp may
        // later set it true.
        defaultLocationCleared = b.getBoolean("clearedDefaultLocation", false);

        // kFuNone still opens the form, only titled Error.
        if (followUpType == FollowUpDischargeScreen.EFollowUpType.kFuFollowUp) {
            setTitle("Follow Up");
        } else if (followUpType == FollowUpDischargeScreen.EFollowUpType.kFuDischarge) {
            setTitle("Discharge");
        } else {
            setTitle("Error");
        }

        // The new record is marked changed and not stored before any defaults are applied.
        followUpDischarge = new FollowUpDischarge();
        followUpDischarge.setCacheChanged(true);
        followUpDischarge.setInDatabase(false);

        // Follow-ups start with the owner physician as provider; the defaults block below may
        // replace it.
        if (followUpType == FollowUpDischargeScreen.EFollowUpType.kFuFollowUp) {
            followUpDischarge.setFollowUpProvider(settingsManager.getOwnerPhysician());
        }

        // One helper both saves patients and sends follow-ups; its replies arrive in
        // rpcResultCallback.
        patientHelper = new PatientHelper(this, this,loginHelper);

        // build list of values
        fieldIds = new Vector();
        ListView list = (ListView) convertView.findViewById(android.R.id.list);

        listView = list;
        listView.setItemsCanFocus(true);
        // The adapter is attached before buildFields runs so refreshListViewData finds it; its
        // rows come from fieldIds, not from ArrayAdapter's own item list.
        listView.setAdapter(new FieldListAdapter(this, R.layout.patient_details_item));
        // The current patient must be set by now: getView prints its name and saveFollowUp reads
        // its id and locations.
        patient = patientManager.getCurrentPatient();
        // These locals shadow the Vector fields of the same names; only the parsed results are
        // stored into this.requiredVisibility and this.defaultVisibility.
        List<VisibleFormType> requiredVisibility = null;
        List<VisibleFormType> defaultVisibility = null;


        // The picklist key depends on the mode; kFuNone leaves the list null and so parses an
        // empty string.
        if (followUpType == FollowUpDischargeScreen.EFollowUpType.kFuDischarge) {
            requiredVisibility = picklistManager.getVisibleFormsDischargeFollowupForChange("VISIBLE_FORMS_DISCHARGE_REQUIRED");
        } else if (followUpType == FollowUpDischargeScreen.EFollowUpType.kFuFollowUp) {
            requiredVisibility = picklistManager.getVisibleFormsDischargeFollowupForChange("VISIBLE_FORMS_FOLLOWUP_REQUIRED");
        }

        String strRequiredVisibility = "";

        // Only the first VisibleFormType's visibility string is used.
        if (requiredVisibility != null && !requiredVisibility.isEmpty()) {
            VisibleFormType formType = requiredVisibility.get(0);
            strRequiredVisibility = formType.getFormVisibility();
        }

        this.requiredVisibility = CaseTypeVisibilityUtil.parseVisibility(strRequiredVisibility);


        if (followUpType == FollowUpDischargeScreen.EFollowUpType.kFuDischarge) {
            defaultVisibility = picklistManager.getVisibleFormsDischargeFollowupForChange("VISIBLE_FORMS_DISCHARGE_DEFAULT");
        } else if (followUpType == FollowUpDischargeScreen.EFollowUpType.kFuFollowUp) {
            defaultVisibility = picklistManager.getVisibleFormsDischargeFollowupForChange("VISIBLE_FORMS_FOLLOWUP_DEFAULT");
        }

        String strDefaultVisibility = "";

        if (defaultVisibility != null && !defaultVisibility.isEmpty()) {
            VisibleFormType formType = defaultVisibility.get(0);
            strDefaultVisibility = formType.getFormVisibility();
        }

        this.defaultVisibility = CaseTypeVisibilityUtil.parseVisibility(strDefaultVisibility);


        // Defaults apply only when the parsed list has entries; each field below is then assigned
        // whatever getDefaultValue returns for its key, as is.
        if (this.defaultVisibility != null && !this.defaultVisibility.isEmpty()) {

               // A date default of today, in any letter case, becomes the current time; any other
               // text goes through DateUtil.convertFromString.
               String defVal= CaseTypeVisibilityUtil.getDefaultValue(this.defaultVisibility,getFieldKey(EFollowUpDischargeField.kFollowupDischargeDate));
                if ("today".equalsIgnoreCase(defVal)) {
                    followUpDischarge.setDischargeDate(new Date());
                } else {
                    followUpDischarge.setDischargeDate(DateUtil.convertFromString(defVal));
                }
                // Disposition, hospital, room, reason, when, location and comment each take their
                // looked-up default directly, with no today rule.
                defVal= CaseTypeVisibilityUtil.getDefaultValue(this.defaultVisibility,getFieldKey(EFollowUpDischargeField.kFollowupDischargeDisposition));
                followUpDischarge.setDischargeDisposition(defVal);

                defVal= CaseTypeVisibilityUtil.getDefaultValue(this.defaultVisibility,getFieldKey(EFollowUpDischargeField.kFollowUpHospital));
                followUpDischarge.setServiceLocation(defVal);

                defVal= CaseTypeVisibilityUtil.getDefaultValue(this.defaultVisibility,getFieldKey(EFollowUpDischargeField.kFollowUpRoom));
                followUpDischarge.setServiceRoom(defVal);

                defVal= CaseTypeVisibilityUtil.getDefaultValue(this.defaultVisibility,getFieldKey(EFollowUpDischargeField.kFollowupReason));
                followUpDischarge.setFollowUpReason(defVal);

                defVal= CaseTypeVisibilityUtil.getDefaultValue(this.defaultVisibility,getFieldKey(EFollowUpDischargeField.kFollowupWhen));
                followUpDischarge.setFollowUpWhen(defVal);

                defVal= CaseTypeVisibilityUtil.getDefaultValue(this.defaultVisibility,getFieldKey(EFollowUpDischargeField.kFollowupLocation));
                followUpDischarge.setFollowUpLocation(defVal);

                // Provider prefers the configured default; when that is empty a follow-up falls
                // back to the owner physician again, while a discharge keeps the provider it
                // already had.
                defVal= CaseTypeVisibilityUtil.getDefaultValue(this.defaultVisibility,getFieldKey(EFollowUpDischargeField.kFollowupProvider));
                if (!StringUtils.isEmpty(defVal))
                    followUpDischarge.setFollowUpProvider(defVal);
                else if (followUpType == FollowUpDischargeScreen.EFollowUpType.kFuFollowUp)
                    followUpDischarge.setFollowUpProvider(settingsManager.getOwnerPhysician());

                defVal= CaseTypeVisibilityUtil.getDefaultValue(this.defaultVisibility,getFieldKey(EFollowUpDischargeField.kFollowupComment));
                followUpDischarge.setFollowUpComment(defVal);

                // getFieldKey has no case for the two dialysis fields and returns an empty key for
                // them.
                defVal= CaseTypeVisibilityUtil.getDefaultValue(this.defaultVisibility,getFieldKey(EFollowUpDischargeField.kFollowupDialysisDays));
                followUpDischarge.setFollowUpDialysisDays(defVal);

                defVal= CaseTypeVisibilityUtil.getDefaultValue(this.defaultVisibility,getFieldKey(EFollowUpDischargeField.kFollowupDialysisShift));
                followUpDischarge.setFollowUpDialysisShift(defVal);

                // Admit date follows the same today rule as the discharge date.
                defVal= CaseTypeVisibilityUtil.getDefaultValue(this.defaultVisibility,getFieldKey(EFollowUpDischargeField.kFollowUpAdmitDate));
                if ("today".equalsIgnoreCase(defVal)) {
                    followUpDischarge.setAdmitDate(new Date());
                } else {
                    followUpDischarge.setAdmitDate(DateUtil.convertFromString(defVal));
                }

        }


        // Fills fieldIds from the mode and seeded answers, so the first draw already reflects the
        // defaults, such as a seeded disposition of T/O adding the admit date, hospital and room
        // rows.
        buildFields();
        setContentView(convertView);

        // Starting a finger drag drops focus from any row editor.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Only the touch-scroll state reacts; fling and idle changes do nothing.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    clearFocus();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }


    /**
     * Shows the save action from menu_action_save; returning true keeps the menu displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_action_save, menu);
         return true;
    }

    /**
     * Handles save: shows a wait toast and clears focus, then walks fields 1 to 12 in enum order
     * and stops at the first required field whose value is missing, showing a message such as
     * Discharge Date is required. Fields are checked whether or not buildFields listed them. Only
     * when every check passes does saveFollowUp run; other menu items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_save_action) {
            showToast("Please wait...");
            clearFocus();
            boolean allFieldsAreSatisfied = true;

            // values()[index] relies on each field's value equalling its ordinal; kFollowupLast is
            // the exclusive bound, so 1 through 12 are checked.
            for (int index = (int) EFollowUpDischargeField.kFollowupDischargeDate.getValue(); index < (int) EFollowUpDischargeField.kFollowupLast.getValue(); index++) {
                EFollowUpDischargeField field = EFollowUpDischargeField.values()[index];

                boolean fieldSatisfied = true;

                // Fields that are not required keep fieldSatisfied true; text fields must be
                // non-empty per StringUtil.isEmpty.
                if (isFieldRequired(field)) {
                    switch (field) {
                        case kFollowupDischargeDate:
                            // Date fields count as given whenever a Date object is present.
                            if (this.followUpDischarge.getDischargeDate() == null) {
                                fieldSatisfied = false;
                            }
                            break;
                        case kFollowupDischargeDisposition:
                            fieldSatisfied = !StringUtil.isEmpty(this.followUpDischarge.getDischargeDisposition());
                            break;
                        case kFollowupReason:
                            fieldSatisfied = !StringUtil.isEmpty(this.followUpDischarge.getFollowUpReason());
                            break;
                        case kFollowupWhen:
                            fieldSatisfied = !StringUtil.isEmpty(this.followUpDischarge.getFollowUpWhen());
                            break;
                        case kFollowupLocation:
                            fieldSatisfied = !StringUtil.isEmpty(this.followUpDischarge.getFollowUpLocation());
                            break;
                        case kFollowupProvider:
                            fieldSatisfied = !StringUtil.isEmpty(this.followUpDischarge.getFollowUpProvider());
                            break;
                        case kFollowupDialysisDays:
                            fieldSatisfied = !StringUtil.isEmpty(this.followUpDischarge.getFollowUpDialysisDays());
                            break;
                        case kFollowupDialysisShift:
                            fieldSatisfied = !StringUtil.isEmpty(this.followUpDischarge.getFollowUpDialysisShift());
                            break;
                        case kFollowupComment:
                            fieldSatisfied = !StringUtil.isEmpty(this.followUpDischarge.getFollowUpComment());
                            break;
                        case kFollowUpAdmitDate:
                            if (this.followUpDischarge.getAdmitDate() == null) {
                                fieldSatisfied = false;
                            }
                            break;
                        case kFollowUpHospital:
                            fieldSatisfied = !StringUtil.isEmpty(this.followUpDischarge.getServiceLocation());
                            break;
                        case kFollowUpRoom:
                            fieldSatisfied = !StringUtil.isEmpty(this.followUpDischarge.getServiceRoom());
                            break;
                        default:
                            fieldSatisfied = true;
                            break;
                    }
                }

                // Only the first failure is reported; the break skips the later fields.
                if (!fieldSatisfied) {
                    allFieldsAreSatisfied = false;
                    displayInfo(getFieldLabel(EFollowUpDischargeField.values()[index]) + " is required.");
                    break;
                }
            }


            // No partial save happens; a failed check leaves the record and patient untouched.
            if (allFieldsAreSatisfied) {
                saveFollowUp();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Back leaves without saving and returns RESULT_CODE_FOLLOWUP_DISCHARGE_BACK to the caller;
     * other keys go to the superclass.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(ActivityDataManager.RESULT_CODE_FOLLOWUP_DISCHARGE_BACK);
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, msg);
        }
    }

    /**
     * Row and validation-message label for a field. Three labels follow the current disposition:
     * with OTHER the comment reads Note, and with T/O: TO OUR UNIT the admit date and hospital
     * read T/I Date and T/I Unit, so labels change on the next redraw after the disposition
     * changes. kFollowupNone and kFollowupLast give an empty string.
     */
    public String getFieldLabel(EFollowUpDischargeField field) {
        switch (field) {
            case kFollowupDischargeDate:
                return "Discharge Date";

            case kFollowupDischargeDisposition:
                return "Disposition";

            case kFollowupReason:
                return "Reason";

            case kFollowupWhen:
                return "When";

            case kFollowupLocation:
                return "Location";

            case kFollowupProvider:
                return "Provider";

            case kFollowupDialysisDays:
                return "DialysisDays";

            case kFollowupDialysisShift:
                return "DialysisShift";

            case kFollowupComment:
                return (StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "OTHER")) ? "Note" : "Comment";
            case kFollowUpAdmitDate:
                return StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "T/O: TO OUR UNIT") ? "T/I Date" : "Admit Date";
            case kFollowUpHospital:
                return StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "T/O: TO OUR UNIT") ? "T/I Unit" : "Hospital";
            case kFollowUpRoom:
                return "Room";


            default:
                return "";
        }
    }

    /**
     * Set from the clearedDefaultLocation extra and set true when saveFollowUp clears the
     * patient's primary location.
     */
    public boolean defaultLocationCleared;

    /**
     * Handles replies for the two RPCs this screen starts. Failures and non-S_OK results stop
     * early, and only for the follow-up save is the please-wait indicator hidden, so a failed
     * patient save leaves it as it is.
     */
    @Override
    public void rpcResultCallback(String rpcName, String paramIn, RpcErrorStatus errorStatus, Map response) throws Exception {
        // handle error
        if (!errorStatus.isSuccess()) {
            // A transport or server error also shows its message.
            if (rpcName.equals("saveOrUpdateFollowUpDischarge")) {
                asyncHidePleaseWait();
            }
            displayAsyncMessage(errorStatus.getMessage());
            return;
        }

        // A null response or a ResultStatus other than S_OK returns without a message.
        if (response == null || !((String) response.get("ResultStatus")).equals("S_OK")) {
            if (rpcName.equals("saveOrUpdateFollowUpDischarge")) {
                asyncHidePleaseWait();
            }
            return;
        }

        if (rpcName.equals("saveOrUpdatePatients")) {
            // A null paramIn marks the reply that carries the server's patient id; the first entry
            // in PatientID is parsed as that id.
            if (paramIn == null) {
                // update patient id with update from server
                Vector patientKeys = (Vector) response.get("PatientID");
                if (patientKeys.elementAt(0) != null) {
                    Long patientId = new Long(Long.parseLong((String) patientKeys.elementAt(0)));
                    patient.setCacheChanged(true);
                    patient.setUpdateRemote(false);
                    patient.setStagePatient(false);

                    // A server id different from the local one means the patient exists under
                    // another id; duplicates are merged, and patient may then refer to a different
                    // object.
                    if (patientId.longValue() != patient.getPatientId().longValue()) {
                        patient = AppSingleton.getInstance().getPatientManager().findMergeDeleteDuplicatePatients(patient, patientId);
                    }

                    SaveUtil.savePatient(patient, patientId);
                }
            }

            // Both paths end by clearing the remote-update and stage flags and saving the patient
            // locally.
            patient.setCacheChanged(true);
            patient.setUpdateRemote(false);
            patient.setStagePatient(false);
            SaveUtil.savePatient(patient);
        } else if (rpcName.equals("saveOrUpdateFollowUpDischarge")) {
            // After a discharge with disposition EXP or TRANSPLANT, if the patient still counts as
            // at a dialysis location, saveFollowUp runs again instead of finishing; this repeats
            // on each successful reply until isLocationDialysis is false or saveFollowUp sends
            // nothing.
            if (followUpType == EFollowUpType.kFuDischarge && (StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "EXP") || StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "TRANSPLANT"))) {
                    if (patient.isLocationDialysis()){
                        saveFollowUp();
                        return;
                    }
            }
            // save has finished
            asyncHidePleaseWait();

            // The finish step is posted to the screen's handler rather than run inside this
            // callback.
            getHandler().post(new FollowUpDischargeFinishRunnable(this));

        }


    }

    /**
     * Created in onCreate; null before it.
     */
    public PatientHelper patientHelper = null;


    /**
     * Sends followUpDischarge when it is marked changed. For a discharge it first rewrites the
     * patient from the disposition, saves the patient locally, pushes it when online and asks
     * PatientsScreen to update the dialysis case; follow-ups go straight to the send. The
     * please-wait shown here is hidden in rpcResultCallback.
     */
    public void saveFollowUp() {
        if (followUpDischarge.isCacheChanged()) {
            Patient patient = this.patient;
            // The local variable holds the same object as the field, so every patient change here
            // is what the saves below store.
            followUpDischarge.setPatientKey(patient.getPatientId());
            // Type is DISCHARGE for discharges and OFFICE_FU for every other mode.
            followUpDischarge.setType(followUpType == EFollowUpType.kFuDischarge ? "DISCHARGE" : "OFFICE_FU");
            boolean updatePatient = false;
            if (followUpType == EFollowUpType.kFuDischarge) {
                {
                    // Admit date, location and place of service are captured before the patient's
                    // location is cleared, for createOrUpdateDialysisCaseDischargeForPatient
                    // below.
                    Date admitDate = null;
                    String location = null;
                    String pos = null;
                    updatePatient = true;

                    // A visible, admitted guest location is discharged first; otherwise the
                    // primary location is.
                    if (patient.isGuestLocationVisible() && patient.isGuestLocationAdmitted()) {
                        admitDate = patient.getAdmitDate();
                        location = patient.getGuestLocation();
                        pos = patient.getGuestPos();
                        //LOGIC to support dialysis
                        if (settingsManager.isEnableDialysisFeatures() && (StringUtil.isSame("21", patient.getGuestPos()) || StringUtil.isSame("22", patient.getGuestPos()) || StringUtil.isSame("23", patient.getGuestPos()))) {
                            // Reached only with dialysis features on and a guest code of 21, 22 or
                            // 23; any disposition but EXP flags dialysis setup.
                            if (!StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "EXP"))
                                dialysisSetupNeeded = true;
                        }

                        // The guest location is copied onto the record before clearGuestLocation
                        // wipes it, and admit date, room, consulting providers and the Service UDF
                        // are cleared with it.
                        followUpDischarge.setDischargedFromLocation(patient.getGuestLocation());
                        patient.clearGuestLocation();
                        patient.setAdmitDate(null);
                        patient.setServiceRoom("");
                        patient.setConsultingProviders("");
                        patient.clearUdfWithLabel("Service");

                        //If patient died: mark deceased,
                        //Date of Death = same as the Discharge Date
                        if (StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "EXP")) {

                            // EXP marks the patient deceased with the discharge date as date of
                            // death.
                            patient.setDeceased(true);
                            patient.setDateOfDeath(followUpDischarge.getDischargeDate());
                            patient.setUpdateFromRemote(true);
                            patient.setCacheChanged(true);
                        }

                        // Matches only the exact disposition T/O; longer ones such as T/O: TO OUR
                        // UNIT do not enter this branch.
                        if (StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "T/O")) {
                            // Transfer Out, capture the Service Location/Room,
                            // update the Service on this patient,
                            // also update the Location with this Service Location
                            patient.setServiceRoom(followUpDischarge.getServiceRoom());
                            // This runs after clearGuestLocation, so the form's hospital becomes
                            // the new guest location, its place-of-service code and description
                            // are looked up from it, and the form's admit date replaces the null
                            // set above.
                            patient.setGuestLocation(followUpDischarge.getServiceLocation());
                            patient.setGuestPos(PosUtil.getPosForLocation(patient.getGuestLocation()));
                            patient.setGuestPosDesc(PosUtil.getPosDescForPosCode(patient.getGuestPos()));
                            patient.setAdmitDate(followUpDischarge.getAdmitDate());

                            patient.setUpdateFromRemote(true);
                            patient.setCacheChanged(true);

                            // The follow-up location mirrors the transfer hospital, and the
                            // transfer cancels any dialysis flag set above.
                            this.followUpDischarge.setFollowUpLocation(followUpDischarge.getServiceLocation());
                            dialysisSetupNeeded = false;
                        }
                    } else {
                        // For an admitted primary location the admit date is captured and the
                        // admission fields cleared; at a dialysis location the dialysis start date
                        // is captured as admitDate. Either way location and pos come from the
                        // primary fields.
                        if (patient.isPrimaryLocationAdmitted()) {
                            admitDate = patient.getAdmitDate();
                            patient.setAdmitDate(null);
                            patient.setServiceRoom("");
                            patient.setConsultingProviders("");
                            patient.clearUdfWithLabel("Service");

                        } else if (patient.isLocationDialysis()) {
                            admitDate = patient.getDialysisStartDate();
                        }
                        location = patient.getServiceLocation();
                        pos = patient.getPos();

                        //LOGIC to support dialysis
                        if (settingsManager.isEnableDialysisFeatures() && (StringUtil.isSame("21", patient.getPos()) || StringUtil.isSame("22", patient.getPos()) || StringUtil.isSame("23", patient.getPos()))) {
                            // Same dialysis rule as the guest branch, but on the primary
                            // place-of-service code.
                            if (!StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "EXP"))
                                dialysisSetupNeeded = true;
                        }
                        //If patient died: mark deceased,
                        //Date of Death = same as the Discharge Date
                        if (StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "EXP")) {
                            // EXP marks the patient deceased here too, and because EXP matches
                            // neither transfer branch it also reaches the final else, which clears
                            // the primary location.
                            patient.setDeceased(true);
                            patient.setDateOfDeath(followUpDischarge.getDischargeDate());
                            patient.setUpdateFromRemote(true);
                            patient.setCacheChanged(true);
                        }
                        // T/O moves the primary location to the form's hospital and room, with the
                        // pos code looked up from it and the form's admit date.
                        if (StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "T/O")) {
                            // Transfer Out, capture the Service Location/Room,
                            // update the Service on this patient,
                            // also update the Location with this Service Location
                            patient.setServiceRoom(followUpDischarge.getServiceRoom());
                            patient.setServiceLocation(followUpDischarge.getServiceLocation());
                            patient.setPos(PosUtil.getPosForLocation(patient.getServiceLocation()));
                            patient.setAdmitDate(followUpDischarge.getAdmitDate());

                            patient.setUpdateFromRemote(true);
                            patient.setCacheChanged(true);

                            this.followUpDischarge.setFollowUpLocation(followUpDischarge.getServiceLocation());
                            dialysisSetupNeeded = false;
                        }
                        else if (StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "T/O: TO OUR UNIT")) {
                            // Transfer Out, capture the Service Location as Patient Location,
                            // update the Service on this patient,
                            patient.setServiceLocation(followUpDischarge.getServiceLocation());
                            // For T/O: TO OUR UNIT the form's hospital becomes the primary
                            // location with its pos code, and the form's admit date becomes the
                            // dialysis start date with reason T/I: FROM OUR UNIT; room and admit
                            // date are left alone.
                            patient.setPos(PosUtil.getPosForLocation(patient.getServiceLocation()));

                            patient.setDialysisStartDate(followUpDischarge.getAdmitDate());
                            patient.setDialysisStartReason("T/I: FROM OUR UNIT");

                            patient.setUpdateFromRemote(true);
                            patient.setCacheChanged(true);
                            this.followUpDischarge.setFollowUpLocation(followUpDischarge.getServiceLocation());
                            dialysisSetupNeeded = false;
                        }
                        else {
                            // Any other disposition, such as EXP, OTHER or TRANSPLANT, records
                            // where the patient was discharged from, then clears the primary
                            // location and the dialysis start date and reason;
                            // defaultLocationCleared notes it.
                            defaultLocationCleared = true;
                            followUpDischarge.setDischargedFromLocation(patient.getServiceLocation());
                            patient.clearPrimaryLocation();
                            // clear start date and start reason
                            patient.setDialysisStartDate(null);
                            patient.setDialysisStartReason(null);
                        }

                    }

                    {
                        // PatientsScreen may not exist; when present it builds or updates the
                        // dialysis discharge case from the values captured before clearing.
                        PatientsScreen patientsScreen = AppSingleton.getInstance().getPatientsScreen();
                        if (patientsScreen != null)
                            patientsScreen.createOrUpdateDialysisCaseDischargeForPatient(patient,followUpDischarge.getDischargeDate(), admitDate, location, pos);
                    }
                }
            }

            // Only discharges set updatePatient. The patient is saved locally with its own id
            // first, so the change is stored even offline; the remote push runs only when online
            // and its reply comes to rpcResultCallback as saveOrUpdatePatients.
            if (updatePatient) {
                // now save patient
                SaveUtil.savePatient(patient, patient.getPatientId());
                PatientsScreen patientsScreen = AppSingleton.getInstance().getPatientsScreen();
                if (patientsScreen != null)
                    patientsScreen.refreshListView();

                // try saving this now
                if (isOnline())
                    patientHelper.saveOrUpdatePatient(patient);
                if (patientsScreen != null)
                    patientsScreen.refreshListView();
            }

            // The record is sent as a one-element list; its reply arrives as
            // saveOrUpdateFollowUpDischarge in rpcResultCallback.
            showPleaseWait("Saving...");

            List<FollowUpDischarge> followUpDischargeList = new ArrayList<>();
            followUpDischargeList.add(followUpDischarge);
            patientHelper.saveOrUpdateFollowUpDischargeToServer(followUpDischargeList);

        }
    }

    /**
     * Opens the editor for the row at selectedIndex: the row position is stored here and in
     * ActivityDataManager, mapped through fieldIds to a field id, and the field decides whether a
     * picker dialog, a search picker activity, a date pop-up or a text editor opens.
     */
    public void toggleSelectedItem(View rowItem, int selectedIndex) {
        selectedPosition = selectedIndex;

        ActivityDataManager.setSelectedPosition(selectedPosition);

        // Position 0 maps to kFollowupNone, which opens nothing.
        Integer fieldIdInteger = (Integer) fieldIds.get(selectedPosition);
        int fieldId = (int) fieldIdInteger;

        switch (EFollowUpDischargeField.values()[fieldId]) {

            case kFollowupNone:
                break;

            case kFollowupDischargeDate:
                showDatePicker(fieldIdInteger, false);
                break;

            // The disposition list follows the patient's active place-of-service code, the guest
            // one when a guest location is admitted: 21, 22 or 23 open picklist 30, anything else
            // 31.
            case kFollowupDischargeDisposition: {
                String pos = patient.getPos();
                if (patient.isGuestLocationAdmitted()) {
                    pos = patient.getGuestPos();
                }

                if (StringUtil.isSame("21", pos) || StringUtil.isSame("22", pos) || StringUtil.isSame("23", pos))
                    startPicker(fieldIdInteger, 30);
                else
                    startPicker(fieldIdInteger, 31);
            }
            break;

            // For a discharge the reason picker opens only when the disposition is EXP, matching
            // when buildFields shows the row.
            case kFollowupReason:
                if (followUpType == EFollowUpType.kFuFollowUp)
                    startPicker(fieldIdInteger, 32);
                else if (followUpType == EFollowUpType.kFuDischarge) {
                    if (StringUtil.isSame(followUpDischarge.getDischargeDisposition(),"EXP"))
                        startPicker(fieldIdInteger, 33);
                }
                break;

            case kFollowupWhen:
                startPicker(fieldIdInteger, 29);

                break;

            // Location search mode is 1 for a follow-up with reason NEW ESRD and for discharges,
            // and 3 for other follow-ups.
            case kFollowupLocation:
                if (followUpType == EFollowUpType.kFuFollowUp)
                    if (StringUtil.isSame(followUpDischarge.getFollowUpReason(),"NEW ESRD"))
                        startSearchPicker(fieldIdInteger, 5, 1);
                    else
                        startSearchPicker(fieldIdInteger, 5, 3);
                else if (followUpType == EFollowUpType.kFuDischarge)
                    startSearchPicker(fieldIdInteger, 5, 1);
                break;

            case kFollowupProvider:
                startPicker(fieldIdInteger, 9);
                break;

            // The fixed choices are put in ActivityDataManager before the picker opens; both
            // dialysis fields use picklist type 21 with that list.
            case kFollowupDialysisDays: {
                MDTVector mdtVector = new MDTVector();
                mdtVector.add("MWF");
                mdtVector.add("TTS");
                mdtVector.add("STT");
                ActivityDataManager.setListOfValues(mdtVector);
                startPicker(fieldIdInteger, 21);
            }
            break;
            case kFollowupDialysisShift: {
                MDTVector mdtVector = new MDTVector();
                mdtVector.add("1");
                mdtVector.add("2");
                mdtVector.add("3");
                mdtVector.add("4");
                ActivityDataManager.setListOfValues(mdtVector);
                startPicker(fieldIdInteger, 21);
            }
            break;
            // The comment is edited in MultiLineEdit and the room in SingleLineEdit, both with
            // Mode 10 and results under REQUEST_CODE_EDIT_TEXT.
            case kFollowupComment: {
                ActivityDataManager.setWorkingFollowUpDischarge(followUpDischarge);
                Intent intent = new Intent(Intent.ACTION_EDIT, null);
                intent.putExtra("id", fieldIdInteger.intValue());
                intent.putExtra("label", getFieldLabel(EFollowUpDischargeField.values()[fieldIdInteger]));
                intent.putExtra("Mode", 10);
                intent.setClass(_this, MultiLineEdit.class);
                this.startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_TEXT);
            }
            break;
            case kFollowUpAdmitDate:
                showDatePicker(fieldIdInteger, false);
                break;
            // Hospital search mode is 1 for T/O: TO OUR UNIT, otherwise 2.
            case kFollowUpHospital:
                if (StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "T/O: TO OUR UNIT"))
                    startSearchPicker(fieldIdInteger, 5, 1);
                else
                    startSearchPicker(fieldIdInteger, 5, 2);
                break;
            case kFollowUpRoom:
                ActivityDataManager.setWorkingFollowUpDischarge(followUpDischarge);
                Intent intent = new Intent(Intent.ACTION_EDIT, null);
                intent.putExtra("id", fieldIdInteger.intValue());
                intent.putExtra("label", getFieldLabel(EFollowUpDischargeField.values()[fieldIdInteger]));
                intent.putExtra("Mode", 10);
                intent.setClass(_this, SingleLineEdit.class);
                this.startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_TEXT);
                break;

            default:
                break;
        }
    }

    /**
     * Shows SingleItemPickerDialog in-process; the intent only carries its arguments, with the
     * field id rather than the row position as id. The record is parked in ActivityDataManager
     * first, and this screen is passed as the dialog's listener.
     */
    public void startPicker(Integer fieldIdInteger, int pickerType) {
        ActivityDataManager.setWorkingFollowUpDischarge(followUpDischarge);

        Intent intent = new Intent(Intent.ACTION_EDIT, null);
        intent.putExtra("id", fieldIdInteger.intValue());
        intent.putExtra("label", getFieldLabel(EFollowUpDischargeField.values()[fieldIdInteger]));
        intent.putExtra("picklistType", pickerType);
        intent.putExtra("Mode", 11);
        intent.setClass(_this, SingleItemPickerDialog.class);
        SingleItemPickerDialog dialog = new SingleItemPickerDialog(this, this, intent);
        dialog.show();
    }

    /**
     * Starts SingleItemWithSearchPicker for REQUEST_CODE_PICKLIST_SELECT; LocationMode is added
     * only when a mode is given.
     */
    public void startSearchPicker(Integer fieldIdInteger, int pickerType, Integer SearchPickerMode) {
        ActivityDataManager.setWorkingFollowUpDischarge(followUpDischarge);

        Intent intent = new Intent(Intent.ACTION_EDIT, null);
        intent.putExtra("id", fieldIdInteger.intValue());
        intent.putExtra("label", getFieldLabel(EFollowUpDischargeField.values()[fieldIdInteger]));
        intent.putExtra("picklistType", pickerType);
        intent.putExtra("Mode", 11);
        if (SearchPickerMode != null)
            intent.putExtra("LocationMode",SearchPickerMode);
        intent.setClass(_this, SingleItemWithSearchPicker.class);
        this.startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT);
    }

    /**
     * Routes picker dialog results into the same handling as activity results.
     */
    @Override
    public void onActivityResultPicker(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);

    }


    /**
     * Accepts edit-text or picklist requests with either OK code; data is not read, so any new
     * value must already be in followUpDischarge. The field is taken from the remembered row, so
     * selectedPosition must still point at the row that opened the editor; cancels and other codes
     * change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if ((requestCode == ActivityDataManager.REQUEST_CODE_EDIT_TEXT || requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT) &&
                (resultCode == ActivityDataManager.RESULT_CODE_EDIT_TEXT_OK || resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_OK)) {
            Integer fieldIdInteger = (Integer) fieldIds.get(selectedPosition);
            EFollowUpDischargeField followUpDischargeField = EFollowUpDischargeField.values()[fieldIdInteger];
            fieldChanged(followUpDischargeField);
            refreshListView();
        }
    }

    /**
     * Called when a field is changed. Sets the edited flag. Triggers view update when needed.
     */
    public void fieldChanged(EFollowUpDischargeField field) {
        // Any change marks the record dirty, which saveFollowUp requires before sending.
        followUpDischarge.setCacheChanged(true);
        boolean rebuild = false;
        // Disposition and reason are the answers buildFields branches on, so only they rebuild
        // fieldIds; other changes keep the same rows.
        if (field == EFollowUpDischargeField.kFollowupDischargeDisposition || field == EFollowUpDischargeField.kFollowupReason) {
            rebuild = true;
        }

        if (rebuild)
            buildFields();
    }

    /**
     * Recomputes fieldIds from scratch: header id 0 first, then each field from 1 to 12 in enum
     * order if the mode and answers show it, then tells the adapter the data changed. Example: a
     * discharge with disposition T/O gives 0, 1, 2, 10, 11, 12, and a follow-up with reason NEW
     * ESRD gives 0, 3, 5, 7, 8, 9.
     */
    public void buildFields() {
        fieldIds.removeAllElements();

        fieldIds.add(new Integer(EFollowUpDischargeField.kFollowupNone.getValue()));

        boolean include;
        for (int index = (int) EFollowUpDischargeField.kFollowupDischargeDate.getValue(); index < (int) EFollowUpDischargeField.kFollowupLast.getValue(); index++) {
            EFollowUpDischargeField field = EFollowUpDischargeField.values()[index];

            include = true;
            switch (field) {
                case kFollowupNone:
                    break;

                // Discharge date and disposition appear only in discharge mode.
                case kFollowupDischargeDate:
                case kFollowupDischargeDisposition:
                    if (followUpType != EFollowUpType.kFuDischarge)
                        include = false;
                    break;

                // Reason shows for every follow-up and for a discharge only with EXP; each keeping
                // case breaks early, and everything else falls through to include = false.
                case kFollowupReason:
                    if (followUpType == EFollowUpType.kFuFollowUp) {
                        break;
                    } else if (followUpType == EFollowUpType.kFuDischarge) {
                        if (StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "EXP"))
                            break;
                    }

                    include = false;

                    break;

                // When is hidden for T/O: TO OUR UNIT discharges and shown only for follow-ups
                // whose reason is not NONE, DIALYSIS F/U or NEW ESRD.
                case kFollowupWhen:
                    if (followUpType == EFollowUpType.kFuDischarge && StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "T/O: TO OUR UNIT")) {
                        include = false;
                        break;
                    } else if (followUpType == EFollowUpType.kFuFollowUp && !StringUtil.isSame(followUpDischarge.getFollowUpReason(), "NONE")
                            && !StringUtil.isSame(followUpDischarge.getFollowUpReason(), "DIALYSIS F/U")
                            && !StringUtil.isSame(followUpDischarge.getFollowUpReason(), "NEW ESRD")

                    ) {
                        break;
                    }

                    include = false;

                    break;

                // Location drops only for NONE and DIALYSIS F/U, so unlike When and Provider it
                // stays for NEW ESRD.
                case kFollowupLocation:
                    if (followUpType == EFollowUpType.kFuFollowUp && !StringUtil.isSame(followUpDischarge.getFollowUpReason(), "NONE") && !StringUtil.isSame(followUpDischarge.getFollowUpReason(), "DIALYSIS F/U")) {
                        break;
                    }

                    include = false;

                    break;

                case kFollowupProvider:
                    if (followUpType == EFollowUpType.kFuFollowUp && !StringUtil.isSame(followUpDischarge.getFollowUpReason(), "NONE") && !StringUtil.isSame(followUpDischarge.getFollowUpReason(), "DIALYSIS F/U") && !StringUtil.isSame(followUpDischarge.getFollowUpReason(), "NEW ESRD")) {
                        break;
                    }

                    include = false;

                    break;

                // Both dialysis fields appear only for a follow-up with reason NEW ESRD.
                case kFollowupDialysisDays:
                    if (followUpType == EFollowUpType.kFuFollowUp && StringUtil.isSame(followUpDischarge.getFollowUpReason(), "NEW ESRD")) {
                        break;
                    }
                    include = false;
                    break;

                case kFollowupDialysisShift:
                    if (followUpType == EFollowUpType.kFuFollowUp && StringUtil.isSame(followUpDischarge.getFollowUpReason(), "NEW ESRD")) {
                        break;
                    }
                    include = false;
                    break;


                // Comment shows for every follow-up, and for a discharge only when the disposition
                // is OTHER.
                case kFollowupComment:
                    if (followUpType == EFollowUpType.kFuFollowUp || StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "OTHER")) {
                        break;
                    }

                    include = false;

                    break;

                // Admit date and hospital show for discharges with T/O or T/O: TO OUR UNIT; room
                // shows only for T/O.
                case kFollowUpAdmitDate:
                    if (followUpType == EFollowUpType.kFuDischarge && (StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "T/O") || StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "T/O: TO OUR UNIT")))
                        break;

                    include = false;

                    break;
                case kFollowUpHospital:
                    if (followUpType == EFollowUpType.kFuDischarge && (StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "T/O") || StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "T/O: TO OUR UNIT")))
                        break;

                    include = false;

                    break;
                case kFollowUpRoom:
                    if (followUpType == EFollowUpType.kFuDischarge && StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "T/O"))
                        break;

                    include = false;

                    break;
                case kFollowupLast:
                    include = true;
                    break;
            }

            // Rows keep enum order, so a field's row position shifts whenever earlier fields
            // appear or vanish.
            if (include) {
                DataHelpers.addIntegerToVector(index, fieldIds);
            }
        }

        refreshListViewData();
    }

    /**
     * Each case leaves hidden false, so any field returns false.
     */
    public boolean isFieldHidden(EFollowUpDischargeField field) {
        boolean hidden = false;

        switch (field) {
            case kFollowupNone:
                break;

            case kFollowupDischargeDate:
                break;

            case kFollowupDischargeDisposition:
                break;

            case kFollowupReason:
                break;

            case kFollowupWhen:
                break;

            case kFollowupLocation:
                break;

            case kFollowupProvider:
                break;

            case kFollowupDialysisDays:
                break;

            case kFollowupDialysisShift:
                break;

            case kFollowupComment:
                break;

            case kFollowUpHospital:
                break;

            case kFollowUpRoom:
                break;

            case kFollowUpAdmitDate:
                break;

            case kFollowupLast:
                break;
        }

        return hidden;
    }

    /**
     * Only kFollowUpRoom is read-only. onRowClicked skips read-only fields, so a row tap never
     * opens SingleLineEdit for Room; getView gives its row a FocusKeyboardClickListener that
     * focuses the inline text and shows the keyboard instead.
     */
    public boolean isReadOnlyField(EFollowUpDischargeField field) {
        boolean readOnly = false;

        switch (field) {
            case kFollowupNone:
                break;

            case kFollowupDischargeDate:
                break;

            case kFollowupDischargeDisposition:
                break;

            case kFollowupReason:
                break;

            case kFollowupWhen:
                break;

            case kFollowupLocation:
                break;

            case kFollowupProvider:
                break;

            case kFollowupDialysisDays:
                break;

            case kFollowupDialysisShift:
                break;

            case kFollowupComment:
                break;

            case kFollowUpAdmitDate:
                break;
            case kFollowUpHospital:
                break;
            case kFollowUpRoom:
                readOnly = true;
                break;

            case kFollowupLast:
                break;
        }

        return readOnly;
    }

    /**
     * Redraws visible rows with current values without rechecking the row count; suited to a value
     * change that keeps the same rows.
     */
    public void refreshListView() {
        listView.invalidateViews();
    }

    /**
     * Signals the ListView that its rows are invalid so it rebuilds them through getCount and
     * getView, which a changed fieldIds needs; nothing happens before an adapter is attached.
     */
    public void refreshListViewData() {
        FieldListAdapter adapter = ((FieldListAdapter) listView.getAdapter());
        if (adapter != null)
            adapter.notifyDataSetInvalidated();
    }

    /**
     * Key under which the visibility config names each field, shared by the default lookups in
     * onCreate and the required checks. kFollowupNone, the two dialysis fields and kFollowupLast
     * have no case and get an empty string.
     */
    public String getFieldKey(EFollowUpDischargeField field) {

        switch (field) {
            case kFollowupDischargeDate:
                return "dischargeDate";
            case kFollowupDischargeDisposition:
                return "disposition";
            case kFollowupReason:
                return "reason";
            case kFollowupWhen:
                return "when";
            case kFollowupLocation:
                return "location";
            case kFollowupProvider:
                return "provider";
            case kFollowupComment:
                return "comment";
            case kFollowUpAdmitDate:
                return "admitDate";
            case kFollowUpHospital:
                return "hospital";
            case kFollowUpRoom:
                return "room";
        }

        return "";
    }



    /**
     * Decides required fields, which save validation enforces and getView paints red. With no
     * required config it uses built-in rules driven by the mode and current answers; with config
     * it asks CaseTypeVisibilityUtil by key. In both branches the dialysis days and shift and
     * kFollowupNone are never required.
     */
    public boolean isFieldRequired(EFollowUpDischargeField field) {

        // Built-in rules mirror buildFields' row rules for most fields, so a shown row of those
        // kinds is required. The comment and dialysis rows differ: comment shows for every
        // follow-up but is required only with disposition OTHER, and the dialysis rows show but
        // are never required.
        if (this.requiredVisibility == null || this.requiredVisibility.isEmpty()) {
            switch (field) {
                case kFollowupNone:
                    return false;
                case kFollowupDischargeDate:
                    return followUpType == EFollowUpType.kFuDischarge;
                case kFollowupDischargeDisposition:
                    return followUpType == EFollowUpType.kFuDischarge;
                case kFollowupReason:
                    return followUpType == EFollowUpType.kFuFollowUp ||
                            followUpType == EFollowUpType.kFuDischarge && StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "EXP");
                case kFollowupWhen:
                    if (followUpType == EFollowUpType.kFuDischarge && StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "T/O: TO OUR UNIT")) {
                        return false;
                    } else return followUpType == EFollowUpType.kFuFollowUp && !StringUtil.isSame(followUpDischarge.getFollowUpReason(), "NONE") && !StringUtil.isSame(followUpDischarge.getFollowUpReason(), "DIALYSIS F/U")
                            && !StringUtil.isSame(followUpDischarge.getFollowUpReason(), "NEW ESRD")
                            ;
                case kFollowupLocation:
                    return followUpType == EFollowUpType.kFuFollowUp && !StringUtil.isSame(followUpDischarge.getFollowUpReason(), "NONE") && !StringUtil.isSame(followUpDischarge.getFollowUpReason(), "DIALYSIS F/U");
                case kFollowupProvider:
                    return followUpType == EFollowUpType.kFuFollowUp && !StringUtil.isSame(followUpDischarge.getFollowUpReason(), "NONE") && !StringUtil.isSame(followUpDischarge.getFollowUpReason(), "DIALYSIS F/U")
                            && !StringUtil.isSame(followUpDischarge.getFollowUpReason(), "NEW ESRD");
                case kFollowupDialysisDays:
                    return false;
                case kFollowupDialysisShift:
                    return false;
                case kFollowupComment:
                    return StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "OTHER");
                case kFollowUpAdmitDate:
                    return followUpType == EFollowUpType.kFuDischarge && (StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "T/O") || StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "T/O: TO OUR UNIT"));
                case kFollowUpHospital:
                    return followUpType == EFollowUpType.kFuDischarge && (StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "T/O") || StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "T/O: TO OUR UNIT"));
                case kFollowUpRoom:
                    return followUpType == EFollowUpType.kFuDischarge && StringUtil.isSame(followUpDischarge.getDischargeDisposition(), "T/O");
                default:
                    return false;
            }
        } else {
            // Configured mode ignores the mode and current answers: a field is required exactly
            // when CaseTypeVisibilityUtil.isRequired says so for its key.
            String fieldKey = getFieldKey(field);
            boolean reqVisibility = CaseTypeVisibilityUtil.isRequired(this.requiredVisibility, fieldKey);
            switch (field) {
                case kFollowupNone:
                    return false;
                case kFollowupDischargeDate:
                case kFollowupDischargeDisposition:
                case kFollowupReason:
                case kFollowupWhen:
                case kFollowupLocation:
                case kFollowupProvider:
                    return reqVisibility;
                case kFollowupDialysisDays:
                case kFollowupDialysisShift:
                    return false;
                case kFollowupComment:
                case kFollowUpHospital:
                case kFollowUpRoom:
                case kFollowUpAdmitDate:
                    return reqVisibility;
                default:
                    return false;
            }

        }

    }

    // Static entry to showDatePicker for the date dialog's helper listeners.
    public static void openDatePicker(FollowUpDischargeScreen screen, Integer fieldIndex, boolean flagCalendar) {
        // Forwards unchanged, so flagCalendar true opens the pop-up in calendar view.
        screen.showDatePicker(fieldIndex, flagCalendar);
    }

    /**
     * fieldIndex is a field id, not a row position. The pop-up starts from the field's current
     * string converted to a Date, or today when the conversion gives null, and each outcome writes
     * back through ActivityDataUtil.setFieldValue as a string, then runs fieldChanged and redraws.
     */
    public void showDatePicker(Integer fieldIndex, boolean flagCalendar) {
        Date formDate = DateUtil.convertToDate((String) ActivityDataUtil.getFieldValue(followUpDischarge, EFollowUpDischargeField.values()[fieldIndex]));
        if (formDate == null)
            formDate = new Date();

        DatePickerPopWin popWindow = new DatePickerPopWin(this, formDate, new DatePickerPopWin.OnDatePickedListener() {
            @Override
            public void onDatePickClear() {
                // Clear stores an empty string rather than null.
                ActivityDataUtil.setFieldValue(followUpDischarge, EFollowUpDischargeField.values()[fieldIndex], "");
                fieldChanged(EFollowUpDischargeField.values()[fieldIndex]);
                refreshListView();

            }

            @Override
            public void onDatePickCompleted(int year, int month, int day, String dateDesc) {
                // The picked year, month and day are set on a calendar from DataHelpers and stored
                // in DateUtil's string form; other calendar fields keep what createCalendar gives
                // them.
                Calendar calendar = DataHelpers.createCalendar(Calendar.YEAR,year,Calendar.MONTH,month);
                calendar.set(Calendar.DAY_OF_MONTH,day);
                Date dt = new Date(calendar.getTimeInMillis());

                ActivityDataUtil.setFieldValue(followUpDischarge, EFollowUpDischargeField.values()[fieldIndex], DateUtil.convertToString(dt));
                fieldChanged(EFollowUpDischargeField.values()[fieldIndex]);
                refreshListView();
            }

            @Override
            public void onDatePickFreeForm() {
                // free form entry of the date in a dialog
                FollowUpDischargeScreen screen = FollowUpDischargeScreen.this;
                // Free-form entry reads the field's current value again rather than reusing
                // formDate.
                Date fieldDate = DateUtil.convertToDate((String) ActivityDataUtil.getFieldValue(screen.followUpDischarge, EFollowUpDischargeField.values()[fieldIndex]));
                if (fieldDate == null)
                    fieldDate = new Date();

                Dialog dialog = new Dialog(screen);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Back and outside taps do not dismiss the dialog, so closing it is left to code,
                // such as the button listeners that receive it.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.custom_date_dialog);
                EditText dateText = (EditText) dialog.findViewById(R.id.et_dob);
                Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
                Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                Button clearButton = (Button) dialog.findViewById(R.id.btn_clear);
                Button pickerButton = (Button) dialog.findViewById(R.id.btn_picker);
                Button calendarButton = (Button) dialog.findViewById(R.id.btn_calendar);
                pickerButton.setVisibility(View.VISIBLE);
                calendarButton.setVisibility(View.VISIBLE);
                dateText.setText(DateUtil.convertToString(fieldDate));
                dateText.addTextChangedListener(new DateFormatTextWatcher(dateText));
                // OK, cancel, picker, calendar and clear each get a listener holding this screen
                // and the dialog, and all but cancel also get the field id; OK also gets the text
                // box.
                okButton.setOnClickListener(new FollowUpDateSetListener(screen, dateText, fieldIndex, dialog));
                cancelButton.setOnClickListener(new FollowUpDischargeDismissListener(screen, dialog));
                pickerButton.setOnClickListener(new FollowUpDischargeApplyListener(screen, dialog, fieldIndex));
                calendarButton.setOnClickListener(new FollowUpDischargeApplyFlaggedListener(screen, dialog, fieldIndex));
                clearButton.setOnClickListener(new FollowUpDischargeClearListener(screen, dialog, fieldIndex));
                // The keyboard is requested open with the dialog, and focus goes to the date text
                // after it shows.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();
                dateText.requestFocus();
            }

        });

        // flagCalendar switches the pop-up to its calendar view before showing.
        if (flagCalendar)
            popWindow.toggleCalendar();

        popWindow.showPopWin(this);
    }


    /**
     * Provides data for the list view.
     */
    public class FieldListAdapter extends ArrayAdapter {

        LayoutInflater inflater;

        /**
         * One watcher instance is shared by every row's editor; it finds its field through
         * selectedPosition, not through the view it is attached to.
         */
        TextWatcher textWatcher = null;

        public FieldListAdapter(Context context, int resId) {


            // No item list is given to ArrayAdapter; getCount and getItem read fieldIds instead.
            super(context, resId);

            this.inflater = LayoutInflater.from(context);

            textWatcher = new FieldTextWatcher();
        }

        /**
         * TextWatcher for edit text field in custom array adapter.
         */
        public class FieldTextWatcher implements TextWatcher {

            public void afterTextChanged(Editable strEditable) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            /**
             * Writes each change to the field of the selected row and marks the record changed;
             * out-of-range positions, including the initial -1, are ignored.
             */
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                if (selectedPosition >= 0 && selectedPosition < fieldIds.size()) {
                    Integer fieldIdInteger = (Integer) fieldIds.get(selectedPosition);
                    int fieldId = (int) fieldIdInteger;

                    ActivityDataUtil.setFieldValue(followUpDischarge, EFollowUpDischargeField.values()[fieldId], s.toString());
                    // fieldChanged runs on every keystroke, so typing in a disposition or reason
                    // row rebuilds the rows each time.
                    fieldChanged(EFollowUpDischargeField.values()[fieldId]);
                }
            }
        }


        @Override
        public int getViewTypeCount() {
            return super.getViewTypeCount();
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
        }

        /**
         * Empty only while fieldIds is, which buildFields never leaves because it adds the header
         * first.
         */
        @Override
        public boolean isEmpty() {
            return fieldIds.size() == 0;
        }

        /**
         * Every row, the header included, reports as enabled.
         */
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Row positions double as item ids.
         */
        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Row count is the size of fieldIds, header included.
         */
        @Override
        public int getCount() {
            return fieldIds.size();
        }

        /**
         * Returns the Integer field id for the row, not the field's value.
         */
        @Override
        public Object getItem(int position) {
            return fieldIds.get(position);
        }


        /**
         * The row position comes from the view's tag, which getView sets on every control.
         * Read-only fields stop here; the rest go to toggleSelectedItem. Example: with rows 0, 1,
         * 2, 10, 11, 12, a tag of 3 opens the admit date picker for field 10.
         */
        public void onRowClicked(View v) {
            int selectedIndex = (Integer) v.getTag();
            selectedPosition = selectedIndex;

            Integer fieldIdInteger = (Integer) fieldIds.get(selectedIndex);
            int fieldId = (int) fieldIdInteger;

            if (!isReadOnlyField(EFollowUpDischargeField.values()[fieldId])) {
                toggleSelectedItem(listView.getChildAt(selectedIndex), selectedIndex);
            }
        }

        // for editable
        public class FocusKeyboardClickListener implements View.OnClickListener {
            EditText editText = null;

            public FocusKeyboardClickListener(EditText editText) {
                this.editText = editText;
            }

            @Override
            public void onClick(View v) {
                // Used for read-only rows: selects the row by the editor's tag and brings up the
                // keyboard on it instead of opening an editor.
                int position = (Integer) editText.getTag();

                selectedPosition = position;
                editText.requestFocus();
                showKeyboard(editText);
            }
        }

        // for picker fields
        public class RowClickListener implements View.OnClickListener {
            EditText editText = null;

            public RowClickListener(EditText editText) {
                this.editText = editText;
            }

            @Override
            public void onClick(View v) {
                // Used for editable rows: focus is cleared first, then the row opens its editor
                // through onRowClicked with the editor as tag source, and the tapped row takes
                // focus.
                clearFocus();
                onRowClicked(editText);
                v.requestFocus();
            }
        }

        /**
         * Inflates a new view on every call and ignores convertView, so no state carries over
         * between rows. Position 0 is the patient-name header; any other position shows one
         * field's label and value.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {


            View listItemView = null;

            if (position == 0) {

                listItemView = inflater.inflate(R.layout.patient_name_header, null);
                TextView textView = (TextView) listItemView.findViewById(R.id.patient_name_label);
                // First name, a space and last name of the current patient; a null part prints as
                // null through string concatenation.
                textView.setText(patient.getFirstName() + " " + patient.getLastName());
            } else if (position > 0) {

                int viewId = R.layout.patient_details_item;


                listItemView = inflater.inflate(viewId, null);
                TextView cellDescView = (TextView) listItemView.findViewById(R.id.cellLeftView);
                EditText cellValue = (EditText) listItemView.findViewById(R.id.cellRightView);
                TextView cellReadOnlyValue = (TextView) listItemView.findViewById(R.id.cellRightViewReadonly);
                Switch cellSwitchValue = (Switch) listItemView.findViewById(R.id.cellRightSwitchButton);
                SegmentedRadioGroup segmentedRadioGroupButtonView = (SegmentedRadioGroup) listItemView.findViewById(R.id.segmentedRightView);
                Button saveButtonView = (Button) listItemView.findViewById(R.id.buttonRightView);
                cellDescView.setSingleLine();
                cellValue.setSingleLine();



                // Touching an editor records its row before any typing, so the shared watcher
                // writes to the right field.
                cellValue.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            int position = (int) view.getTag();
                            selectedPosition = position;
                        }
                        return false;
                    }
                });
                cellValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRowClicked(view);

                    }
                });


                // On focus the cursor moves to the end of the text.
                cellValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View view, boolean hasFocus) {
                        int position = (int) view.getTag();

                        Integer fieldIdInteger = (Integer) fieldIds.get(position);

                        if (hasFocus) {
                            // move the cursor to the end of the text
                            EditText editV = (EditText) view;
                            int nLen = editV.getText().length();
                            editV.setSelection(nLen);
                        }
                    }
                });


                Integer fieldIdInteger = (Integer) fieldIds.get(position);
                int fieldId = (int) fieldIdInteger;

                boolean isRO = isReadOnlyField(EFollowUpDischargeField.values()[fieldId]);

                boolean isHidden = isFieldHidden(EFollowUpDischargeField.values()[fieldId]);


                // The watcher is detached while the row is reset and again while the value is
                // filled in, so filling the text does not write back into the record or trigger
                // fieldChanged.
                segmentedRadioGroupButtonView.removeAllViews();
                cellValue.removeTextChangedListener(textWatcher);
                // Only the editable text is made visible; the read-only text, switch, segmented
                // group and button stay invisible for every field.
                cellValue.setVisibility(View.VISIBLE);
                cellReadOnlyValue.setVisibility(View.INVISIBLE);
                cellSwitchValue.setVisibility(View.INVISIBLE);
                segmentedRadioGroupButtonView.setVisibility(View.INVISIBLE);
                saveButtonView.setVisibility(View.INVISIBLE);


                cellValue.addTextChangedListener(textWatcher);


                cellDescView.setText(getFieldLabel(EFollowUpDischargeField.values()[fieldId]));

                // Required labels are red and others black, recomputed on each draw because
                // requirements follow the answers.
                if (isFieldRequired(EFollowUpDischargeField.values()[fieldId]))
                    cellDescView.setTextColor(Color.RED);
                else
                    cellDescView.setTextColor(Color.BLACK);

                cellValue.setFocusable(isRO);

                // Each control is tagged with its row position, which the listeners read back into
                // selectedPosition.
                cellValue.setTag(new Integer(position));
                cellReadOnlyValue.setTag(new Integer(position));
                cellSwitchValue.setTag(new Integer(position));
                saveButtonView.setTag(new Integer(position));
                segmentedRadioGroupButtonView.setTag(new Integer(position));

                cellValue.removeTextChangedListener(textWatcher);
                // Values, dates included, are read as strings through ActivityDataUtil using the
                // field id.
                cellValue.setText((String) ActivityDataUtil.getFieldValue(followUpDischarge, EFollowUpDischargeField.values()[fieldId]));

                cellReadOnlyValue.setText((String) ActivityDataUtil.getFieldValue(followUpDischarge, EFollowUpDischargeField.values()[fieldId]));

                cellValue.addTextChangedListener(textWatcher);


                // cellReadOnlyValue was made invisible above, so a click listener is always
                // attached: the read-only row focuses the keyboard, others open their editor.
                if (cellReadOnlyValue.getVisibility() == View.INVISIBLE) {
                    if (isRO) listItemView.setOnClickListener(new FocusKeyboardClickListener(cellValue));
                    else listItemView.setOnClickListener(new RowClickListener(cellValue));

                }
            }
            return listItemView;
        }


    }

    /**
     * Form fields whose values equal their ordinals; the screen relies on that when it indexes
     * values() with ids from fieldIds and intent extras. kFollowupNone is the header row's id and
     * kFollowupLast is the loop bound, not a real field.
     */
    public enum EFollowUpDischargeField {

        kFollowupNone(0),
        kFollowupDischargeDate(1),
        kFollowupDischargeDisposition(2),
        kFollowupReason(3),
        kFollowupWhen(4),
        kFollowupLocation(5),
        kFollowupProvider(6),
        kFollowupDialysisDays(7),
        kFollowupDialysisShift(8),
        kFollowupComment(9),
        kFollowUpAdmitDate(10),
        kFollowUpHospital(11),
        kFollowUpRoom(12),
        kFollowupLast(13); // Placeholder for enum count.

        public int value;

        EFollowUpDischargeField(int value) {
            this.value = value;
        }

        /**
         * Linear search by value; returns null for an unknown code.
         */
        public static EFollowUpDischargeField forCode(int code) {
            for (EFollowUpDischargeField color : EFollowUpDischargeField.values()) {
                if (color.getValue() == code) {
                    return color;
                }
            }
            return null;
        }

        public int getValue() {
            return this.value;
        }
    }

    /**
     * Form modes; onCreate indexes values() with the followUpType extra, so each value must equal
     * its ordinal.
     */
    public enum EFollowUpType {
        kFuNone(0),
        kFuDischarge(1),
        kFuFollowUp(2);

        public int value;

        EFollowUpType(int value) {
            this.value = value;
        }

        public int getValue() {
            return this.value;
        }
    }
}
