/*
 * Runs the patient add, edit, view and change-location screen as a ListView over the field ids in
 * fieldIds. Row 0 is a header, ids 0 to 56 are fixed patient attributes, and higher ids are
 * user-defined fields indexed from PATIENT_UDF_START into udfFields. Edits go into workingPatient,
 * a copy of patient, either inline or through picker and editor screens, and fieldChanged then
 * resets dependent values and rebuilds or redraws rows. Saving validates, may first run a
 * duplicate search that re-enters the save, merges workingPatient into patient, persists it and
 * syncs it when online.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import app.ui.handlers.EditPatientDelayedFieldThread;
import app.ui.handlers.EditPatientRefreshRunnable;
import app.ui.handlers.EditPatientSaveThread;
import app.ui.handlers.EditPatientPendingActionRunnable;
import app.util.DataHelpers;

import com.bruce.pickerview.popwindow.DatePickerPopWin;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.ActivityDataUtil;
import com.renvorio.mdcoder.dao.PicklistManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.UdfManager;
import com.renvorio.mdcoder.dao.model.LocationPosRoom;
import com.renvorio.mdcoder.dao.model.PosCode;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.dao.model.UdfValue;
import com.renvorio.mdcoder.dao.model.VisibleFormType;
import com.renvorio.mdcoder.dao.model.VisibleInfo;
import com.renvorio.mdcoder.sync.ModelBindUtil;
import com.renvorio.mdcoder.ui.component.UdfField;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.BusyDialog;
import com.renvorio.mdcoder.util.CaseTypeVisibilityUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PatientListUtil;
import com.renvorio.mdcoder.util.PatientUtil;
import com.renvorio.mdcoder.util.PicklistUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.SynchronizedQueue;
import com.renvorio.mdcoder.util.ThreadHelperUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.meltenix.utils.Utilities;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;
import com.zentedor.mdcoder.util.TextUtil;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import net.simonvt.timepicker.TimePicker;
import net.simonvt.timepicker.TimePickerDialog;

import org.apache.commons.lang3.StringUtils;

public class EditPatientScreen extends GpsAwareScreen
									implements  SingleItemPickerDialog.SingleItemPickerDialogListener {

    // CATEGORIES
    public static final int PATIENT_LASTNAME = 0;
    public static final int PATIENT_FIRSTNAME = 1;
    public static final int PATIENT_MIDDLENAME = 2;
    public static final int PATIENT_DOB = 3;
    public static final int PATIENT_DEFAULT_LOCATION = 4;
    public static final int PATIENT_POS = 5;
    public static final int PATIENT_GUEST_LOCATION = 6;
    public static final int PATIENT_GUEST_POS = 7;
    public static final int PATIENT_HOSPITAL_LOCATION = 8;
    public static final int PATIENT_HOSPITAL_POS = 9;
    public static final int PATIENT_ADMIT_DATE = 10;
    public static final int PATIENT_DEFAULT_ROOM = 11;
    public static final int PATIENT_REFERRING = 12;
    public static final int PATIENT_LOCATION_TRANSFER_REASON = 13;
    public static final int PATIENT_LOCATION_TRANSFER_DATE = 14;
    public static final int PATIENT_DIALYSIS_LOCATION = 15;
    public static final int PATIENT_DIALYSIS_POS = 16;
    public static final int PATIENT_DIALYSIS_START_REASON = 17;
    public static final int PATIENT_DIALYSIS_START_DATE = 18;
    public static final int PATIENT_DIALYSIS_INITIAL_DATE = 19;
    public static final int PATIENT_AGE = 20;
    public static final int PATIENT_GENDER = 21;
    public static final int PATIENT_ACCOUNT = 22;
    public static final int PATIENT_MRN = 23;
    public static final int PATIENT_SSN = 24;
    public static final int PATIENT_MARITAL_STATUS = 25;
    public static final int PATIENT_ADDRESS = 26;
    public static final int PATIENT_CITY = 27;
    public static final int PATIENT_STATE = 28;
    public static final int PATIENT_ZIP = 29;
    public static final int PATIENT_PHONE = 30;
    public static final int PATIENT_SUFFIX = 31;
    public static final int PATIENT_PREFIX = 32;
    public static final int PATIENT_DECEASED = 33;
    public static final int PATIENT_DATE_OF_DEATH = 34;
    public static final int PATIENT_FULLTIME_STUDENT = 35;
    public static final int PATIENT_PARTTIME_STUDENT = 36;
    public static final int PATIENT_EMPLOYED = 37;
    public static final int PATIENT_EMPLOYER_NAME = 38;
    public static final int PATIENT_EMPLOYER_ADDRESS = 39;
    public static final int PATIENT_EMPLOYER_CITY = 40;
    public static final int PATIENT_EMPLOYER_STATE = 41;
    public static final int PATIENT_EMPLOYER_ZIP = 42;
    public static final int PATIENT_PHONE2 = 43;
    public static final int PATIENT_PHONE3 = 44;
    public static final int PATIENT_EMERGENCY_NAME = 45;
    public static final int PATIENT_EMERGENCY_PHONE = 46;
    public static final int PATIENT_EMERGENCY_RELATIONSHIP = 47;
    public static final int PATIENT_OWNINGPHYSICIAN = 48;
    public static final int PATIENT_CONSULTING_PROVIDER = 49;
    public static final int PATIENT_PCP = 50;
    public static final int PATIENT_NOTES = 51;
    public static final int PATIENT_XCOVER = 52;
    public static final int PATIENT_LAST_SEEN = 53;
    public static final int PATIENT_LAST_SERVICE = 54;
    public static final int PATIENT_SERVICE_GROUP = 55;
    public static final int PATIENT_EMAIL = 56;
    /**
     * Fixed ids run 0 to 56. A user-defined field gets this value plus its index in udfFields, so
     * id 59 is udfFields element 2, and UDF lookups across the screen subtract PATIENT_UDF_START
     * first.
     */
    public static final int PATIENT_UDF_START = 57;
    /**
     * buildFields puts this at fieldIds position 0 to stand for the header row. The adapter draws
     * position 0 as the header whatever id it holds.
     */
    public static final int PATIENT_UNKNOWN = -1;

   // MODES
   public static final int PATIENT_ADD = 1;
   /**
    * The mode comes from the "Mode" intent extra in onCreate and is not fixed. useDuplicatePatient
    * and savePatientChanges switch PATIENT_ADD to PATIENT_EDIT once an existing patient is
    * adopted.
    */
   public static final int PATIENT_EDIT = 2;
   public static final int PATIENT_VIEW = 3;
   public static final int PATIENT_CHANGE_LOCATION = 4;

   // ACTIVITIES
   private final static int LINE_EDIT_ACTIVITY_ID = 2;
   private final static int SINGLE_ITEM_PICKER_ACTIVITY_ID = 9;
   private final static int PATIENT_EDIT_ACTIVITY_ID = 5;
   private final static int CHARGE_GROUP_ACTIVITY_ID = 45;
   private final static int DUPLICATE_GROUP_ACTIVITY_ID = 93;
   final private static int REQUEST_CODE_INLINE_EDIT = 235;
   final private static int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 170;
   final private static int MULTI_SELECT_PICKER_ACTIVITY_ID = 96;
   final private static int SELECT_PHOTO_ACTIVITY_REQUEST_CODE = 207;
   final private static int IMAGE_PERMISSION_REQUEST_CODE = 176;

    /**
     * Current mode, read by buildFields, isFieldVisible, isReadonly, getView and the result
     * methods to pick rows, header layout and result code.
     */
    public int mode;
    public ListView listView;
    /**
     * Edit copy of patient. Rows read and write it through ActivityDataUtil, and nothing reaches
     * patient until a save merges it back.
     */
    public Patient workingPatient;
    /**
     * Row ids in display order: list position i shows field fieldIds[i]. selectedPosition and the
     * view tags are positions into this vector, not field ids.
     */
    public Vector fieldIds;
    /**
     * The stored patient, taken from patientManager's current patient in onCreate. Saves merge
     * workingPatient into it, and duplicate handling or a server id change can replace it with
     * another object.
     */
    public Patient patient = null;
    public PatientHelper patientHelper = null;
    /**
     * Holds the list shown by the duplicate prompt. promptDuplicatePatients sets it only when no
     * duplicate list is already showing.
     */
    public BigVector duplicatePatients = null;
    /**
     * True while duplicates are being presented. searchRemoteDuplicates and searchLocalDuplicates
     * return early while it is set, and the duplicate screen's result clears it.
     */
    public Boolean duplicatesShowing;
    /**
     * Keeps the duplicate alert from being shown a second time while an earlier prompt is open. It
     * is cleared when the duplicate screen returns.
     */
    public Boolean duplicatePromptShown;
    /**
     * UdfField entries built by UdfUtil.buildUdfFields from the patient UDF definitions and
     * workingPatient's UDF values. It is rebuilt whenever workingPatient is replaced, so the two
     * stay paired.
     */
    public Vector udfFields;
    /**
     * Parsed visibility entries for the patient form, matched by the names from getFieldMapping.
     * isRequired also reads required flags from them.
     */
    public Vector fieldVisibility;
    /**
     * Parsed order entries. A row's place is the index of the entry whose name matches it,
     * ignoring case.
     */
    public Vector fieldOrder;
    /**
     * Parsed readonly entries. Outside add mode, a fixed field whose entry here is marked visible
     * is treated as readonly by isReadonly.
     */
    public Vector readonlyVisibility;
    /**
     * When set outside view mode, isFieldVisible lists only required fields. Add mode starts with
     * it on unless dialysis features are enabled, and the header's two view buttons flip it.
     */
    public boolean requiredOnly;
    /**
     * List position of the row being edited, or -1. The shared text watcher, picker results and
     * the time listener all write to fieldIds[selectedPosition], so it must point at the right row
     * before they fire.
     */
    public int selectedPosition;
    /**
     * Position selected before the current one. selectRow uses it to detect that the user is
     * leaving the first-name row.
     */
    public int previousPosition;
    /**
     * Set by validate after its own local duplicate query, so the background search thread skips
     * repeating patientManager.searchDuplicatePatient.
     */
    public boolean localSearchDone;
    public SynchronizedQueue pendingQueue;
    public ThreadHelperUtil delayedFieldThread;
    /**
     * Set when a save must wait for a duplicate search. The local search thread clears it and
     * posts EditPatientRefreshRunnable when no duplicates stop the save, or just clears it when
     * duplicates are found.
     */
    public Boolean saveAfterSearch;
    /**
     * searchingLocal is set while the background local search runs, and searchingRemote from a
     * remote request until its reply reaches searchLocalDuplicates. savePatientChanges defers
     * while either is set.
     */
    public Boolean searchingLocal;
    public Boolean searchingRemote;
    /**
     * Set by finishSave. After that, searchLocalDuplicates returns at once, so a late search reply
     * cannot prompt after the save.
     */
    public Boolean saveCompleted;
    /**
     * Set when the patient changed through the edit or attachment screens. onCancel then returns
     * an OK-style result instead of cancel.
     */
    public boolean dataChanged;
    /**
     * Starts true. The first add-mode validate with searchable data clears it while starting the
     * duplicate search, so the next save does not search again. saveQuickPatient clears it to skip
     * the search entirely.
     */
    public boolean checkDuplicates;
    /**
     * Once a quick save has started, savePatientChanges routes every later save through
     * saveQuickPatient.
     */
    public boolean quickPatientMode;
    /**
     * Pending image step. 0 is none, 1 is set by createNewCharges, 2 by launchCamera and 3 by
     * selectPhotoFromGallery when a permission is missing. Cancel and failure paths reset it to 0,
     * and the preview-done result calls postImageAction only while it is non-zero.
     */
    public int imageAction;
    /**
     * When set, a server id change also moves patientManager's current patient to the merged
     * object, provided it was this screen's patient before the merge.
     */
    public boolean updateCurrentPatient;
    /**
     * First name last sent for a gender lookup. isGenderSearch skips a repeat lookup for the same
     * name.
     */
    public String lastGenderName;
    /**
     * Guards the once-only path of isGenderSearch. After one such call has passed, later once-only
     * calls return false.
     */
    public boolean genderSearchDone;
    /**
     * Position to refocus after a data reset, or -1. getView consumes it when it lays out the last
     * visible row.
     */
    public int pendingFocusPosition;
    /**
     * Shared by every time-UDF picker opened from toggleSelectedItem. It finds its row from
     * selectedPosition when it fires.
     */
    public TimePickerDialog.OnTimeSetListener timeSetListener;

   /**
    * Sets starting state only. fieldIds, listView and workingPatient are created in onCreate, so
    * methods that touch rows need onCreate to have run.
    */
   public EditPatientScreen()
   {
       duplicatesShowing = new Boolean(false);
       duplicatePromptShown = new Boolean(false);
       udfFields = null;
       fieldVisibility = new Vector<>();
       fieldOrder = new Vector<>();
       readonlyVisibility = new Vector<>();
       requiredOnly = false;
       selectedPosition = -1;
       previousPosition = -1;
       localSearchDone = false;
       pendingQueue = new SynchronizedQueue();
       delayedFieldThread = null;
       saveAfterSearch = false;
       searchingLocal = false;
       searchingRemote = false;
       saveCompleted = false;
       dataChanged = false;
       checkDuplicates = true;
       quickPatientMode = false;
       imageAction = 0;
       updateCurrentPatient = false;
       lastGenderName = "";
       genderSearchDone = false;
       pendingFocusPosition = -1;

       timeSetListener = new TimePickerDialog.OnTimeSetListener() {

           @Override
           public void onTimeClear(TimePicker timePicker) {

               // Clearing stores an empty string rather than a time, then lets fieldChanged and a
               // redraw react as for any other edit.
               Integer id = (Integer)fieldIds.get(selectedPosition);

               ActivityDataUtil.setFieldValue(workingPatient, id.intValue(), "", udfFields);
               fieldChanged(id.intValue());
               refreshListView();

           }

           @Override
           public void onTimeSet(TimePicker view, int hourOfDay, int minute, int seconds) {

               // The row is looked up when the dialog reports, so selectedPosition must still be
               // the time row at that moment.
               Integer id = (Integer)fieldIds.get(selectedPosition);

               //From field to date while preserving the date value
               String time = ActivityDataUtil.getFieldValue(workingPatient, id.intValue(), udfFields);
               // Only HH:mm:ss is parsed and written back, so the day part of the Calendar does
               // not reach the stored value. A stored "08:15:00" with a pick of 14:30:05 becomes
               // "14:30:05".
               SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

               Date originalDate = null;

               try {

                   // An empty or malformed stored time throws ParseException. The exception is
                   // ignored, so the current time seeds the Calendar instead.
                   originalDate = sdf.parse(time);

               } catch (ParseException e) {

               }

               if(originalDate ==null)
               {
                   originalDate = new Date();
               }

               Calendar cal = Calendar.getInstance();
               cal.setTimeInMillis(originalDate.getTime());

               cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
               cal.set(Calendar.MINUTE, minute);
               cal.set(Calendar.SECOND,seconds);

               Date selected = new Date(cal.getTimeInMillis());

               // Writes the formatted time. fieldChanged may then rebuild rows if another UDF's
               // visibility depends on this one.
               ActivityDataUtil.setFieldValue(workingPatient, id.intValue(),sdf.format(selected), udfFields);
               fieldChanged(id.intValue());
               refreshListView();

           }
       };
   }

    /**
     * Maps a field name to a row id. Fixed fields are searched first by their getFieldMapping
     * name, then UDFs by definition name, giving PATIENT_UDF_START plus the UDF's index; -1 means
     * no match. A fixed name wins over a UDF with the same name, and because the four address
     * parts share one name, "patientAddress" resolves to PATIENT_ADDRESS.
     */
    public static int getFieldIdByName(String name, Vector udfFields)
    {

        for(int i=0; i<PATIENT_UDF_START; i++)
        {
            String field = getFieldMapping(i);

            if(StringUtil.isSame(field, name))
            {
                return i;
            }
        }

        int start = PATIENT_UDF_START;

        // With udfFields A, B, C, the name "C" reaches start = 59 before it matches, so 59 is
        // returned. Null or empty udfFields skips straight to -1.
        if(udfFields !=null && !udfFields.isEmpty())
        {
            for(int i=0; i<udfFields.size(); i++)
            {
                UdfField field = UdfUtil.getUdfField(udfFields,i);
                String nameF = field.getUdf().getName();

                if(StringUtil.isSame(nameF,name))
                {
                    /** MATCH IS A UDF **/
                    return start;

                }

                start++;

            }
        }

        return -1;

    }

    /** A UDF WITH A VISIBILITY TRIGGER IS ONLY VISIBLE WHEN THE CONTROLLING FIELD MATCHES THE VALUE EXPRESSION **/
    public static boolean isVisibleUdfField(int id, Vector udfFields, Patient patient)
    {
        // Subtracting PATIENT_UDF_START turns the row id into a udfFields index. A UDF without
        // both the control name and the value regex stays visible. With both, it shows only when
        // the control field's whole value matches, so value regex "Act.*" accepts "Active" but not
        // "Inactive".
        UdfField udfField = UdfUtil.getUdfField(udfFields, id - PATIENT_UDF_START);

        if(udfField != null && !StringUtil.isEmpty(udfField.getUdf().getTriggerVisibleEventControlRegEx())
                && !StringUtil.isEmpty(udfField.getUdf().getTriggerVisibleEventValueRegEx()))
        {
            // The control setting is used as a plain field name and resolved through
            // getFieldIdByName. The control value is read from the patient passed in, which
            // isFieldVisible gives as workingPatient.
            Integer controlId = getFieldIdByName(udfField.getUdf().getTriggerVisibleEventControlRegEx(), udfFields);

            if(controlId != null)
            {
                String fieldValue = ActivityDataUtil.getFieldValue(patient, controlId.intValue(), udfFields);

                // matches() needs the whole value to fit the pattern. The pattern is compiled on
                // each call, and an invalid expression raises PatternSyntaxException from
                // java.util.regex.
                return Pattern.compile(udfField.getUdf().getTriggerVisibleEventValueRegEx()).matcher(fieldValue).matches();
            }

            return false;
        }

        return true;
    }

    /**
     * Called from rpcResultCallback after a gender reply. Posting to the handler defers the data
     * reset, and copying selectedPosition into pendingFocusPosition lets getView put focus back on
     * the row the user was in.
     */
    public void  asyncUpdateGender() {

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                pendingFocusPosition = selectedPosition;

                refreshListViewData();
            }
        });

    }

    /**
     * Rebuilds fieldIds from scratch in three passes. First come the header, the visible fixed
     * fields and then the visible UDFs. With dialysis features, UDFs are moved next to anchor
     * rows. Finally, when an order list exists, rows are resorted by it, and the method ends with
     * a full data reset of the list.
     */
    public void buildFields()
    {
        // The header placeholder goes first, so list position 0 is the header row.
        fieldIds.removeAllElements();

        DataHelpers.addIntegerToVector(PATIENT_UNKNOWN, fieldIds);

        ArrayList pcps = picklistManager.getOwnerPhysicians();
        if(pcps !=null && !pcps.isEmpty()){}

        for (int i=0; i<PATIENT_UDF_START; i++) {

            boolean addIn = true;

            // Change-location mode keeps just the location, POS, room, admit, transfer and
            // dialysis rows. Every other fixed field is dropped before visibility is checked.
            if(mode == PATIENT_CHANGE_LOCATION) {

                switch(i){

                    case  PATIENT_DEFAULT_LOCATION:
                    case PATIENT_POS:
                    case  PATIENT_GUEST_LOCATION:
                    case  PATIENT_GUEST_POS:
                    case  PATIENT_HOSPITAL_LOCATION:
                    case  PATIENT_HOSPITAL_POS:
                    case  PATIENT_ADMIT_DATE:
                    case  PATIENT_DEFAULT_ROOM:
                    case  PATIENT_LOCATION_TRANSFER_REASON:
                    case  PATIENT_LOCATION_TRANSFER_DATE:
                    case  PATIENT_DIALYSIS_LOCATION:
                    case  PATIENT_DIALYSIS_POS:
                    case  PATIENT_DIALYSIS_START_REASON:
                    case  PATIENT_DIALYSIS_START_DATE:
                    case  PATIENT_DIALYSIS_INITIAL_DATE:
                    {

                        /** INCLUDED **/

                    }break;

                    default:
                    {
                        addIn = false;

                    }break;

                }

            }

            if(addIn) {

                // isFieldVisible applies requiredOnly, the dialysis setting and the form
                // visibility, so a change to any of those only takes effect after a rebuild.
                boolean vis = isFieldVisible(i, fieldVisibility);
                if(vis) {

                    DataHelpers.addIntegerToVector(i, fieldIds);
                }
            }
        }

        // UDF rows follow in udfFields order. Change-location mode lists no UDFs.
        if(mode != PATIENT_CHANGE_LOCATION){

            for(int i=0; i<udfFields.size(); i++)
            {
                int keyID = i + PATIENT_UDF_START;
                boolean visible = isFieldVisible(keyID, fieldVisibility);

                if(visible)
                {
                    DataHelpers.addIntegerToVector(keyID, fieldIds);

                }
            }

        }

       // With dialysis features, ids are split into fixed rows, UDFs whose label starts with
       // "Dialysis", and other UDFs. They are then rejoined with dialysis UDFs before the age row
       // and other UDFs before the dialysis location row. Fixed rows [-1,0,1,3,8,15,20] with plain
       // UDF 58 and dialysis UDF 60 become [-1,0,1,3,8,58,15,60,20].
       if(settingsManager.isEnableDialysisFeatures()){

            ArrayList<Integer> dialysis_j_fields = new ArrayList<Integer>();
            ArrayList<Integer> j_fields = new ArrayList<Integer>();
            ArrayList<Integer> base_fields = new ArrayList<Integer>();

            for(int i=0; i<fieldIds.size(); i++){

                Integer id_i = (Integer)fieldIds.get(i);

                if(id_i.intValue() >=PATIENT_UDF_START) {

                    // The test is a case-sensitive prefix check on the displayed label from
                    // getFieldLabel, not on the UDF name.
                    if(getFieldLabel(id_i.intValue()).startsWith("Dialysis")) {
                        dialysis_j_fields.add(id_i);
                    }else {
                        j_fields.add(id_i);
                    }

                }else {
                    // The header id -1 is below PATIENT_UDF_START, so it stays first among the
                    // fixed rows.
                    base_fields.add(id_i);
                }
            }

            fieldIds.clear();

            for(int i=0; i<base_fields.size(); i++){

                Integer field = base_fields.get(i);

                /** DIALYSIS UDFS GO BEFORE THE AGE **/
                if(field.intValue() == PATIENT_AGE) {

                    for(int j=0; j<dialysis_j_fields.size();j++){
                        Integer dId = dialysis_j_fields.get(j);
                        fieldIds.add(dId);
                    }

                }

                /** REMAINING UDFS GO BEFORE THE DIALYSIS LOCATION **/
                if(field.intValue() == PATIENT_DIALYSIS_LOCATION) {

                    for(int j=0; j<j_fields.size();j++){
                        Integer jId = j_fields.get(j);
                        fieldIds.add(jId);
                    }

                }

                fieldIds.add(field);

            }

            // A UDF group whose anchor row is not listed goes at the end, so it is still shown.
            if(!base_fields.contains(Integer.valueOf(PATIENT_AGE))) {
                fieldIds.addAll(dialysis_j_fields);
            }

            if(!base_fields.contains(Integer.valueOf(PATIENT_DIALYSIS_LOCATION))) {
                fieldIds.addAll(j_fields);
            }

       }

        // With an order list, each row is placed at the index of the order entry matching its
        // name, and rows missing from the list follow in their current order. Order [dateOfBirth,
        // lastName] over [-1,0,1,3] gives [-1,3,0,1].
        Vector order = fieldOrder;

        if(order != null && order.size()>0)
        {

            // Slots are indexed by position in fieldOrder, not by row. Empty slots stay null and
            // are skipped when the rows are collected.
            Object[] checkVisible = new Object[fieldIds.size()+Constants.VISIBILITY_BUFFER];
            Vector hiddenFields = new Vector();

            for(int i=0; i<(fieldIds.size()+Constants.VISIBILITY_BUFFER); i++)
            {
                checkVisible[i] = null;
            }

            for(int i=0; i<fieldIds.size(); i++){
                Integer id = (Integer)fieldIds.get(i);

                // The header is left out here and put back first after the clear.
                if(id.intValue() == PATIENT_UNKNOWN){}

                else{

                    boolean set = false;

                    if(id.intValue() >=PATIENT_UDF_START) {

                        UdfField field = null;

                        if(udfFields.size()>0)
                        {

                            int keyIndex = id.intValue()-PATIENT_UDF_START;
                            int size = udfFields.size();

                            if(size >0 && keyIndex < size && keyIndex >=0)
                            {
                                // The bounds check guards an id whose index is not inside
                                // udfFields. Such a row ends up among the unordered rows at the
                                // end.
                                field = (UdfField)udfFields.get(keyIndex);
                            }

                        }

                        if(field !=null)
                        {

                            int pos = 0;
                            for(int k=0; k<fieldOrder.size(); k++)
                            {

                                VisibleInfo visI = (VisibleInfo)fieldOrder.get(k);

                                // UDFs match order entries by definition name, ignoring case.
                                if(visI.getName().equalsIgnoreCase(field.getUdf().getName()))
                                {
                                    checkVisible[pos]= id;

                                    set = true;

                                    break;
                                }
                                pos++;
                            }

                        }

                    }else
                    {

                        /** STANDARD FIELD**/
                        String name = getFieldMapping(id.intValue());

                        // Fixed rows match order entries by their getFieldMapping name, ignoring
                        // case.
                        int pos = 0;

                        for(int j=0; j<fieldOrder.size(); j++)
                        {

                            VisibleInfo visI = (VisibleInfo)fieldOrder.get(j);

                            if(visI.getName().equalsIgnoreCase(name))
                            {
                                checkVisible[pos] = id;

                                set = true;

                               break;
                           }

                           pos++;
                        }

                    }

                    // A row with no order entry is kept, not hidden, and goes after the ordered
                    // rows.
                    if(!set)
                    {

                        hiddenFields.add(id);

                    }

                }
            }

            fieldIds.clear();

            DataHelpers.addIntegerToVector(PATIENT_UNKNOWN, fieldIds);

            /** ADD IN THE ORDERED FIELDS FIRST **/
            for(int i=0; i<checkVisible.length; i++)
            {
                Object checkID = checkVisible[i];

                if(checkID !=null)
                {
                    fieldIds.add(checkID);

                }
            }

            /** ADD THE UNORDERED FIELDS LAST **/
            for(Object o : hiddenFields)
            {
                fieldIds.add(o);
            }
        }

        // notifyDataSetInvalidated makes the list drop its views and read getCount again. A plain
        // redraw would not do that after fieldIds changed size.
        refreshListViewData();

    }

    /**
     * Posts buildFields to the handler, so the rebuild runs after the current callback has
     * returned. The header's radio listeners inside getView call this.
     */
    public void delayedBuildFields() {

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                buildFields();
            }
        });
    }

    /**
     * Posts fieldChanged for a row returned by a picker or editor screen, so it runs after
     * onActivityResult finishes.
     */
    public void delayedFieldChanged(final Integer id) {

        getHandler().post(new Runnable() {
            @Override
            public void run() {
                fieldChanged(id);
            }
        });
    }

    /**
     * getChildAt counts on-screen rows, so position is converted to a visible child index.
     */
    public void delayedSetFocus(final int position)
    {

        // The 100 ms sleep blocks the handler's thread before the row is looked up. A row that is
        // off screen yields no child, and then the focus request is dropped.
        getHandler().post(new Runnable() {
            @Override
            public void run() {

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }

                View view = listView.getChildAt(position - listView.getFirstVisiblePosition());
                if(view == null)
                {
                    return;
                }
                // The row must be a field row holding the cellRightView EditText. The cursor is
                // then placed at the end of its text.
                EditText valueView = (EditText)view.findViewById(R.id.cellRightView);

                valueView.requestFocus();
                valueView.setSelection(valueView.getText().toString().length(), valueView.getText().toString().length());

            }
        });

    }

   /**
    * Shows the edit-patient tutorial at most once. The setting is cleared and saved before the
    * popup opens.
    */
   @Override
   public void didLoadFirstTime()
   {
       boolean showTip = settingsManager.isShowEditPatientTip();

       if(showTip)
       {
           settingsManager.setShowEditPatientTip(false);
           settingsManager.saveSettings();

           Utilities.showTutorialPopup(this, R.drawable.tutorial_splash_patient_detail, new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   /**NO OP**/
               }
           });

       }

   }

   /**
    * Reacts to one field edit. The text watcher calls it on each keystroke, and it also runs after
    * every picker, switch, radio and stopwatch change, so its work repeats often. Location changes
    * reset dependent values. Any change rechecks UDF visibility and clears UDF values controlled
    * by a changed UDF, then rebuilds or redraws the rows.
    */
   public void fieldChanged(int id) {

       // A future DOB only warns here; validate is what blocks the save.
       if(id == PATIENT_DOB)
       {

           Date dateOfBirth = workingPatient.getDob();

           if(dateOfBirth !=null)
           {
               if(DateUtil.isDateAfterOtherDate(dateOfBirth,new Date()))
               {
                   displayInfo("Date of Birth is invalid. The date may not be set in the future.");
               }
           }

       }

       boolean rebuildFields = false;
       boolean refreshFields = false;

       // A new service location resets its POS to the location's own code, or to the fallback "99"
       // when the location or its code is missing. It also clears the transfer, admit, room and
       // dialysis values that belonged to the old location.
       if(id == PATIENT_DEFAULT_LOCATION)
       {

           Location l = PicklistUtil.getLocation(workingPatient.getServiceLocation());

           String defaultPosCode = "99";
           if(l != null && !StringUtil.isEmpty(l.getPosCode()))
           {
               defaultPosCode = l.getPosCode();
           }

           // The description is looked up from the chosen code, so code and text stay paired.
           workingPatient.setPos(defaultPosCode);
           workingPatient.setPosDesc(PicklistUtil.getPosCodeDesc(defaultPosCode));

           workingPatient.setLocationTransferReason("");
           workingPatient.setLocationTransferDate(null);
           workingPatient.setAdmitDate(null);
           workingPatient.setServiceRoom("");

           workingPatient.setDialysisStartDate(null);
           workingPatient.setDialysisInitialDate(null);
           workingPatient.setDialysisStartReason("");

           refreshFields = true;
       }

       // A guest location change sets the guest POS the same way and clears the admit date and
       // room.
       if(id == PATIENT_GUEST_LOCATION) {

           Location l = PicklistUtil.getLocation(workingPatient.getGuestLocation());
           String defaultPosCode = "99";

           if (l!=null && !StringUtil.isEmpty(l.getPosCode())) {
               defaultPosCode = l.getPosCode();
           }

           workingPatient.setGuestPos(defaultPosCode);
           workingPatient.setGuestPosDesc(PicklistUtil.getPosCodeDesc(defaultPosCode));

           workingPatient.setAdmitDate(null);
           workingPatient.setServiceRoom("");

           refreshFields = true;
       }

       // A dialysis location change resets the dialysis POS and clears the transfer and start
       // details. It then copies from the dialysis locations and, when isLocationDialysis is true,
       // defaults the start date to today.
       if(id == PATIENT_DIALYSIS_LOCATION)
       {
           Location l = PicklistUtil.getLocation(workingPatient.getDialysisLocation());
           String defaultPosCode = "99";

           if(l!=null && !StringUtil.isEmpty(l.getPosCode()))
           {
               defaultPosCode = l.getPosCode();
           }

           workingPatient.setDialysisPos(defaultPosCode);
           workingPatient.setDialysisPosDesc(PicklistUtil.getPosCodeDesc(defaultPosCode));

           workingPatient.setLocationTransferReason("");
           workingPatient.setLocationTransferDate(null);

           workingPatient.setDialysisStartDate(null);
           workingPatient.setDialysisInitialDate(null);
           workingPatient.setDialysisStartReason("");

           workingPatient.copyFromDialysisLocations();

           if(workingPatient.isLocationDialysis())
           {
               workingPatient.setDialysisStartDate(new Date());
           }

           refreshFields = true;

       }

       // A hospital location change resets the hospital POS and clears the admit date and room. It
       // sets the admit date to today when a visible guest location is admitted or the location is
       // a hospital.
       if(id == PATIENT_HOSPITAL_LOCATION) {

           Location l = PicklistUtil.getLocation(workingPatient.getHospitalLocation());
           String defaultPosCode = "99";

           if (l!=null && !StringUtil.isEmpty(l.getPosCode())) {
               defaultPosCode = l.getPosCode();
           }

           workingPatient.setHospitalPos(defaultPosCode);
           workingPatient.setHospitalPosDesc(PicklistUtil.getPosCodeDesc(defaultPosCode));

           workingPatient.setAdmitDate(null);
           workingPatient.setServiceRoom("");

           workingPatient.copyFromDialysisLocations();

           if((workingPatient.isGuestLocationVisible() && workingPatient.isGuestLocationAdmitted()) || workingPatient.isLocationHospital())
           {
               workingPatient.setAdmitDate(new Date());
           }

           refreshFields = true;
       }

       // Every non-header id triggers a scan of all UDFs. If any UDF's visibility now differs from
       // whether its id is in fieldIds, the rows are rebuilt. This is what makes a
       // trigger-controlled UDF appear or vanish as its control field is typed.
       if (id >= 0)
       {

           for(int i=0; i< udfFields.size(); i++)
           {
               Integer key = i + PATIENT_UDF_START;
               boolean visible = isFieldVisible(key.intValue(), fieldVisibility);

               boolean currentlyVisble = fieldIds.contains(key);

               if(visible !=currentlyVisble)
               {
                   /** REBUILD THE FIELDS **/
                   rebuildFields = true;

                   break;

               }
           }

           // For a fixed field the computed index is negative. The clearing below runs only when a
           // UDF comes back for the id.
           UdfField udf = UdfUtil.getUdfField(udfFields, id - PATIENT_UDF_START);

           if(udf !=null)
           {
               /** CLEAR FIELDS WHOSE VISIBILITY IS CONTROLLED BY THE CHANGED UDF **/
               Udf ud = udf.getUdf();

               for(int i=0; i<udfFields.size(); i++)
               {
                   UdfField udfField = (UdfField)udfFields.get(i);
                   Udf u = udfField.getUdf();

                   // A UDF whose value-control setting names a patient UDF with the same key as
                   // the changed UDF has its text value cleared. With UDF Reason controlled by
                   // Status, any edit to Status empties Reason and forces a redraw.
                   if(!StringUtils.isEmpty(u.getValueControlVisibleRegEx()))
                   {
                       getFieldIdByName(udf.getUdf().getValueControlVisibleRegEx(), udfFields);

                       Udf un = UdfUtil.getPatientUdfForName(u.getValueControlVisibleRegEx());

                       if(un !=null && un.getKey() == ud.getKey())
                       {
                           UdfInfo udfInfo = workingPatient.getUdfInfoForKey(u.getKey());
                           if(udfInfo !=null)
                           {
                               udfInfo.setTextUdfValue("");
                           }

                           refreshFields = true;
                       }
                   }
               }
           }
       }

       // buildFields already resets the list data. The redraw below also refreshes the title.
       if(rebuildFields)
       {
           buildFields();
       }

       if(refreshFields)
       {
           refreshListView();
       }

   }

    /**
     * Turns a stored value into display text. Date and time UDFs are parsed and reformatted in
     * their own pattern, so a loose "8:5:0" shows as "08:05:00", and values that fail to parse
     * show unchanged. Service group keys become their description text, and every other value
     * passes through as is.
     */
    public String    getDenormalizedFieldValue(String value, int id)
    {
        String formatteddis = value;

        if(id >=PATIENT_UDF_START)
        {
            /** UDF FIELD **/
            UdfField udf = UdfUtil.getUdfField(udfFields, id-PATIENT_UDF_START);

            if (udf != null )
            {

                /** 9 IS A TIME UDF, 7 IS A DATE UDF **/
                if((udf.getUdf().getType() == 9) || (udf.getUdf().getType() == 7))
                {
                    if(!StringUtil.isEmpty(value))
                    {
                        SimpleDateFormat sdf = new SimpleDateFormat((udf.getUdf().getType() == 9) ? "HH:mm:ss" :  "MM-dd-yyyy");

                        Date date = null;

                        try {

                            date = sdf.parse(value);

                        } catch (ParseException e) {

                        }
                        if(date !=null)
                        {
                            formatteddis  = sdf.format(date);

                        }
                    }
                }

            }

        }else if(id == PATIENT_SERVICE_GROUP)
        {

            formatteddis =  PicklistUtil.convertServiceGroupKeysToDescText(picklistManager.getServiceGroups(), value);

        }

        return formatteddis;
    }

    /** SAVES A QUICK PATIENT, FILLING IN PLACEHOLDER NAMES AND DOB WHEN MISSING **/
    public final void saveQuickPatient() {

        // Duplicate checking is turned off and quick mode is latched. As a result, validate skips
        // the duplicate search and savePatientChanges routes later saves back here.
        clearFocus();

        checkDuplicates = false;
        quickPatientMode = true;

        // Records whether placeholders were filled in, so the names can be finalised once the
        // first save has given the patient an id.
        boolean firstReplaced = false;

        if(StringUtil.isEmpty(workingPatient.getFirstName()))
        {
            workingPatient.setFirstName("Patient");
            firstReplaced = true;

        }

        boolean lastReplaced = false;

        if(StringUtil.isEmpty(workingPatient.getLastName())) {

            workingPatient.setLastName("Temporary");
            lastReplaced = true;
        }

        // A missing DOB gets a fixed placeholder so that validate's DOB checks pass.
        if(workingPatient.getDob()==null)
        {
            workingPatient.setDob(DateUtil.convertToDate("01/01/1940"));
        }

        // On failure the placeholder values remain in workingPatient, and the list is reset to
        // show them.
        boolean validData = validate();
        if(!validData) {

            refreshListViewData();

            return;
        }

        workingPatient.setCacheChanged(true);
        workingPatient.setUpdateRemote(true);

        // The two conditions are exact complements. Without pull-by-date, or without a sync date,
        // the patient is staged, and flagged BLUE when extended colour flags are on; otherwise it
        // is removed after submit.
        if(!settingsManager.isEnablePullPatientsByDate() || settingsManager.getUseSyncDate()==null){
            workingPatient.setStagePatient(true);

            if(settingsManager.isEnableExtendedColorFlags())
            {
                workingPatient.setColorFlag("BLUE");
            }

        }

        if(settingsManager.isEnablePullPatientsByDate() && settingsManager.getUseSyncDate() !=null)
        {
            workingPatient.setRemoveAfterSubmit(true);
        }

        if(settingsManager.isEnableDialysisFeatures()){

            workingPatient.copyFromDialysisLocations();

        }

        // patient receives the edits and is cleaned up before its first save.
        patient.merge(workingPatient, true);
        PatientUtil.cleanupPatient(patient);

        patient.setCacheChanged(true);
        patient.setUpdateRemote(true);

        if(!settingsManager.isEnablePullPatientsByDate() || settingsManager.getUseSyncDate()==null){
            patient.setStagePatient(true);

            if(settingsManager.isEnableExtendedColorFlags())
            {
                patient.setColorFlag("BLUE");
            }

        }

        if(settingsManager.isEnablePullPatientsByDate() && settingsManager.getUseSyncDate() !=null)
        {
            patient.setRemoveAfterSubmit(true);
        }

        // The first save gives the patient its id. The first name is then rewritten as "Patient -
        // " plus that id, so id 42 gives "Patient - 42"; this also happens when the user typed
        // "Patient" in any case. The second save below stores the final names.
        SaveUtil.savePatient(patient);

        /** THE PATIENT ID IS ONLY KNOWN AFTER THE FIRST SAVE **/
        if(firstReplaced || "Patient".equalsIgnoreCase(patient.getFirstName()))
        {
            patient.setFirstName(DataHelpers.newBuilderFromString("Patient - ").append(patient.getPatientId().toString()).toString());
            patient.setCacheChanged(true);
        }

        // The placeholder last name is set again on the saved copy before the second save.
        if(lastReplaced)
        {
            patient.setLastName("Temporary");
            patient.setCacheChanged(true);

        }

        SaveUtil.savePatient(patient);

        // copyToDialysisLocations mirrors the copyFromDialysisLocations done on workingPatient
        // before the merge.
        if(settingsManager.isEnableDialysisFeatures()){

            patient.copyToDialysisLocations();

        }

        // workingPatient takes the saved values, including the id and final names, before the
        // patient is added to the list.
        workingPatient.merge(patient, true);
        AppSingleton.getInstance().getPatientManager().addPatientToList(patient);

        // Offline saves stay local. Online, patientHelper.saveOrUpdatePatient is started, and the
        // screen finishes right after without waiting for it.
        if(isOnline())
        {
            /** EVENTUALLY CALLS SYNC SERVICE **/
            patientHelper.saveOrUpdatePatient(patient);

        }

        ActivityDataManager.setPatientToFocus(patient);

        // The quick-save result code lets the caller tell a quick save apart. The screen finishes
        // before the toast is shown.
        setResult(ActivityDataManager.RESULT_CODE_EDIT_PATIENT_QUICK);
        finish();

        showToast("Patient Saved");
    }

    public boolean isGenderSearch(boolean force, boolean once) {

        // With once set, only the first such call can proceed, and later once-only calls return
        // false.
        if(once)
        {
            if(genderSearchDone)
            {
                return false;
            }

            genderSearchDone = true;
        }

        // A lookup needs the device online and one of three cases: add mode with force, no gender,
        // or gender "U". Because && binds tighter than ||, force matters only in add mode. Returns
        // true only when a request was sent.
        if((mode == PATIENT_ADD && force || workingPatient.getGender() == null
                || workingPatient.getGender() != null && workingPatient.getGender().equals("U")) && isOnline())
        {
            String firstName = workingPatient.getFirstName();

            /** ONLY SEARCH ONCE FOR EACH FIRST NAME **/
            if(firstName != null && !lastGenderName.equals(firstName))
            {
                // The name is recorded before the request, so the same first name is not sent
                // again while a reply is pending.
                lastGenderName = firstName;
                patientHelper.searchGenderForName(firstName);

                return true;
            }
        }

        return false;
    }

    /**
     * Save entry point, used by the menu and the duplicate prompt. It routes quick saves, waits
     * for running searches and then validates, which can start a search and stop here. After that
     * it merges, resolves an exact locked duplicate in add mode, persists, and either syncs on a
     * worker thread or finishes directly.
     */
    public final void savePatientChanges(){

        clearFocus();

        if (quickPatientMode){

            saveQuickPatient();
            return;

        }

        // While a duplicate search runs, the save is deferred. saveAfterSearch makes the end of
        // the search post EditPatientRefreshRunnable.
        if (searchingLocal || searchingRemote) {

            /** SAVE AGAIN ONCE THE DUPLICATE SEARCH IS DONE **/
            asyncToast("Please Wait");
            saveAfterSearch = true;

            return;
        }

        // A false result can mean invalid data, or that a duplicate search has just been started.
        boolean validData = validate();

        if(!validData){

            return;
        }

        // Guest location cleanup and the dialysis copy happen on workingPatient before the merge,
        // so patient receives the adjusted values.
        workingPatient.cleanUpGuestLocation();

        if(settingsManager.isEnableDialysisFeatures()){

            workingPatient.copyFromDialysisLocations();

        }

        patient.merge(workingPatient, true);
        PatientUtil.cleanupPatient(patient);

        /** CATCH THE CASE IN ADD MODE THAT WE HAD A DUPLICATE**/
        if(mode == PATIENT_ADD)
        {

            // An exact match on first name, last name and DOB among the locked patients means this
            // new patient already exists. The first match wins.
            String firstName = patient.getFirstName();
            String lastName = patient.getLastName();
            Date dob = patient.getDob();

            // getLockedPatients is paired with returnLockedPatients right after the scan, as it is
            // in useDuplicatePatient.
            ArrayList locked = patientManager.getLockedPatients();

            Patient exact = null;

            for(int i=0; i<locked.size(); i++)
            {
                Patient l = (Patient)locked.get(i);
                boolean match= l.isExactMatch(firstName, lastName, dob);
                if(match)
                {
                    exact = l;
                    /** FOUND THE DUPLICATE **/
                    break;
                }
            }

            patientManager.returnLockedPatients();

            if(exact !=null)
            {
                // useDuplicatePatient loads the duplicate's values into workingPatient, keeping
                // the entered location when dialysis features are off. patient is then read again
                // from patientManager and receives workingPatient.
                useDuplicatePatient(exact,true);

                patient = patientManager.getCurrentPatient();
                workingPatient.cleanUpGuestLocation();

               if(settingsManager.isEnableDialysisFeatures()){

                   workingPatient.copyFromDialysisLocations();

               }

                patient.merge(workingPatient,true);

                mode = PATIENT_EDIT;

            }

        }

        patient.setCacheChanged(true);
        patient.setUpdateRemote(true);

        SaveUtil.savePatient(patient);

        // Only a new patient is added to the list. The ask-after flags are left in
        // ActivityDataManager for the caller.
        if (mode == PATIENT_ADD)
        {
            SaveUtil.addPatientToListAndSave(patient);

            if(settingsManager.isAskToAddChargeAfterNewPatient()) {

                ActivityDataManager.setAskToAddChargeAfterNewPatient(true);

            }
            if(settingsManager.isAskToAddImageAfterNewPatient())
            {
                ActivityDataManager.setAskToAddImageAfterNewPatient(true);

            }

            ActivityDataManager.setPatientJustAdded(true);

        }

        // Marks the saved patient as the patient to focus in ActivityDataManager.
        ActivityDataManager.setPatientToFocus(patient);

        // Online, EditPatientSaveThread takes over the sync. Offline, finishSave returns the
        // result at once.
        if(isOnline())
        {
            /** EVENTUALLY CALLS SYNC SERVICE **/
            Patient synched = patient;

            EditPatientSaveThread savePatientThread = new EditPatientSaveThread(this, synched);
            savePatientThread.start();

        }

        else{

            finishSave();

        }
    }

    public final void showImageSourceDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Image Source").setCancelable(false);

        // Item positions map to which: 0 is camera, 1 is gallery and 2 is cancel, which also
        // clears the pending image action. The dialog is not cancelable, so one of the three must
        // be chosen.
        builder.setItems(new CharSequence[]
                        {"Camera", "Photo Gallery", "Cancel"},
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case 0:

                                launchCamera();
                                break;

                            case 1:

                                selectPhotoFromGallery();
                                break;

                            case 2:

                                imageAction = 0;
                                break;

                        }
                    }
                });

        builder.create().show();
    }

    public final void updateTitle() {

        if (mode == PATIENT_EDIT) {

            setTitle("Patient Details");

        } else if (mode == PATIENT_ADD) {

            setTitle("New Patient");

        } else if (mode == PATIENT_CHANGE_LOCATION) {

            setTitle("Change Location");

        } else {

            // View mode, and any mode not matched above, shows the patient's name, or nothing when
            // there is no patient.
            setTitle((patient != null) ? (patient.getFirstName() + " " + patient.getLastName()) : "");
        }
    }

    public final void launchCamera() {

        // Without camera or storage permission, imageAction 2 is recorded and nothing is launched.
        // onRequestPermissionsResult calls postImageAction when the permission is granted.
        if (!permissionUtil.hasPermissionToAccessCamera(this)) {

            imageAction = 2;
            return;
        }

        if(!permissionUtil.hasPermissionToReadExternalStorage(this))
        {
            imageAction = 2;
            return;
        }

        try
        {
            // The old temp image is deleted first, so the existence check in onActivityResult
            // shows that a new capture was written.
            File targetFile = new File(SettingsManager.getTempCameraImagePath(this));
            if (targetFile.exists())
                targetFile.delete();

            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // tempUri is Uri to target location where picture is stored
            Uri tempUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName()+".provider", targetFile);

            // The camera app writes through a FileProvider URI, whose authority must match a
            // provider declared for the package name plus ".provider". The grant flags let the
            // camera app read and write it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
            startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);

        } catch (Exception e)
        {
            // If something went wrong, tell the user and abort.
            displayInfo("Unable to launch camera.");
            // Any failure, such as an authority FileProvider does not know, shows a message and
            // drops the pending action.
            imageAction = 0;
        }
    }

    public final void createNewCharges() {

        // When the current patient must have a new image, charges wait. imageAction 1 is set, and
        // the forced-image prompt either clears it or opens the image source dialog.
        if (PatientsScreen.currentPatientRequiresNewImage())
        {
            imageAction = 1;
            PatientsScreen.promptForForcedImage(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    imageAction = 0;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    showImageSourceDialog();
                }
            });

            refreshListView();

        } else {

            // Otherwise charges are created on ChargeGroupScreen, and its result comes back under
            // CHARGE_GROUP_ACTIVITY_ID.
            Intent i = new Intent(Intent.ACTION_EDIT, null);
            i.setClass(_this, ChargeGroupScreen.class);

            startActivityForResult(i, CHARGE_GROUP_ACTIVITY_ID);
        }
    }

    public final void showDuplicatePatients() {

        // The list shown there was handed over by promptDuplicatePatients through
        // ActivityDataManager.
        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(_this, DuplicatePatientScreen.class);

        startActivityForResult(i, DUPLICATE_GROUP_ACTIVITY_ID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returning from the edit, attachment, recording or notes screens means the stored patient
        // may have changed. workingPatient is therefore copied again and udfFields rebuilt against
        // the new copy's UDF values.
        if(requestCode == PATIENT_EDIT_ACTIVITY_ID) {

            /** UPDATE CHANGES FROM THE ATTACHMENTS OR EDIT SCREEN **/
            if(resultCode == ActivityDataManager.RESULT_CODE_EDIT_PATIENT_OK || resultCode == ActivityDataManager.RESULT_CODE_EDIT_PATIENT_NO_SCROLL_OK) {

                if(settingsManager.isEnableDialysisFeatures()){

                    patient.copyToDialysisLocations();
                }

                workingPatient = patient.copyObject();
                udfFields = UdfUtil.buildUdfFields(UdfManager.getPatientUdfs(), workingPatient.getUdfs());

                dataChanged = true;

                refreshListView();

            }

        }

        else if(requestCode == LINE_EDIT_ACTIVITY_ID || requestCode == SINGLE_ITEM_PICKER_ACTIVITY_ID ||  requestCode == MULTI_SELECT_PICKER_ACTIVITY_ID) {

            if(resultCode == ActivityDataManager.RESULT_CODE_EDIT_TEXT_OK ||  resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_OK || resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_MULTI_SELECT_DONE){

                // previousPosition is reset, and selectedPosition is read back from
                // ActivityDataManager, where toggleSelectedItem stored it before the editor
                // opened.
                previousPosition = -1;
                selectedPosition = ActivityDataManager.getSelectedPosition();

                // The bounds check guards a stale position after a rebuild. fieldChanged is posted
                // rather than run inline.
                if(selectedPosition >=0 && selectedPosition < fieldIds.size()) {

                    Integer id = (Integer) fieldIds.get(selectedPosition);
                    delayedFieldChanged(id.intValue());

                }

                refreshListView();

            }

        }

        else if(requestCode == DUPLICATE_GROUP_ACTIVITY_ID) {

            if(resultCode == ActivityDataManager.RESULT_CODE_DUPLICATE_PATIENT_DONE) {

                // Only a completed choice adopts the duplicate. Both outcomes clear the showing
                // flags so that a later search can prompt again.
                useDuplicatePatient(ActivityDataManager.getSelectedDuplicatePatient(), false);

            }

            synchronized(duplicatesShowing)
            {

                duplicatesShowing = new Boolean(false);

            }

            duplicatePromptShown = new Boolean(false);

        }else if(requestCode == CHARGE_GROUP_ACTIVITY_ID) {

            /** Create Charges and return here **/
            if(resultCode == ActivityDataManager.RESULT_CODE_SHOW_PATIENT_LIST) {

                // The patient-list result is passed straight up, closing this screen as well.
                setResult(ActivityDataManager.RESULT_CODE_SHOW_PATIENT_LIST);
                finish();

            }else {

                refreshListView();
            }

        }

        else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                String newPicturePath = SettingsManager.getTempCameraImagePath(this);
                // The file path is fixed, so success is judged by the file existing. The preview
                // returns under REQUEST_CODE_INLINE_EDIT.
                if (!StringUtils.isEmpty(newPicturePath) && new File(newPicturePath).exists())
                {
                    showImagePreview(newPicturePath, false, false, true);
                } else
                {
                    asyncDisplayInfo("Error retrieving image from camera.");
                    imageAction = 0;
                }
            }
            else
            {
                imageAction = 0;
            }
        }

        else if (requestCode == SELECT_PHOTO_ACTIVITY_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                try {
                    Uri selectedImage = data.getData();
                    // The image path is read from the MediaStore DATA column of the picked URI.
                    // Any exception, including a query that gives no row or no such column, ends
                    // in the failure message and clears the pending action.
                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
                    try {
                        cursor.moveToFirst();

                        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                        String picturePath = cursor.getString(columnIndex);
                        showImagePreview(picturePath, false, true, false);
                    } finally {
                        cursor.close();
                    }
                } catch (Exception e) {
                    displayInfo("Failed to import image.");
                    imageAction = 0;
                }
            } else
                imageAction = 0;
        }

        else if (requestCode == REQUEST_CODE_INLINE_EDIT) {

            // The preview's result decides the next step. Done resumes the pending image action,
            // the two retake codes reopen the camera or the gallery, and anything else drops it.
            if (resultCode == ActivityDataManager.RESULT_CODE_IMAGE_PREVIEW_DONE) {
                if (imageAction != 0) {
                    postImageAction();
                }
            } else if (resultCode == ActivityDataManager.RESULT_CODE_IMAGE_PREVIEW_RETAKE) {

                launchCamera();

            }else if(resultCode == ActivityDataManager.RESULT_CODE_IMAGE_PREVIEW_RETAKE_GALLERY){

                selectPhotoFromGallery();

            }else {
                imageAction = 0;
            }
        }
    }

    /**
     * Results from SingleItemPickerDialog arrive here and take the same path as activity results.
     */
    @Override
    public void onActivityResultPicker(int requestCode, int resultCode, Intent data) {

        onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Leaves without saving. Change-location mode returns its back code. Otherwise, a change made
     * through another screen returns OK, either with scrolling when the setting is on or as
     * no-scroll after clearing the focus patient; no change returns cancel.
     */
    public void  onCancel()
   {
       if(mode == PATIENT_CHANGE_LOCATION) {

           setResult(ActivityDataManager.RESULT_CODE_EDIT_CHANGE_LOCATION_BACK);
           finish();

       }else
       {
           if(dataChanged)
           {
               if(settingsManager.isScrollToPatientAfterEdit())
               {
                   setResult(ActivityDataManager.RESULT_CODE_EDIT_PATIENT_OK_NO_ALERT);
               }
               else
               {

                   if(ActivityDataManager.getPatientToFocus() !=null)
                   {
                       ActivityDataManager.getPatientToFocus().setHighlightPatient(false);
                   }

                   ActivityDataManager.setPatientToFocus(null);

                   setResult(ActivityDataManager.RESULT_CODE_EDIT_PATIENT_NO_SCROLL_OK);

               }
           }else
           {
               setResult(ActivityDataManager.RESULT_CODE_EDIT_PATIENT_CANCEL);
           }
           finish();
       }

   }

    public void  onClose()
    {
        onCancel();
    }

    /**
     * Set-up order matters. fieldIds and the adapter exist before anything reads rows, mode is
     * read before the add-mode defaults, and workingPatient is made before udfFields is built from
     * it. buildFields runs last, once the visibility, order and readonly lists are parsed.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

       new BusyDialog(this);

       LayoutInflater li = LayoutInflater.from(this);
       View layout = li.inflate(R.layout.patient_details_activity, null);

       fieldIds = new Vector();

       listView = (ListView)layout.findViewById(android.R.id.list);

       listView.setItemsCanFocus(true);

       listView.setAdapter(new PatientDetailsAdapter(this, R.layout.patient_details_item, this));

       /** FETCH MODE **/
       mode = getIntent().getExtras().getInt("Mode");

       // getInt gives 0 when the "Mode" extra is absent, which matches no mode. New patients start
       // in required-only view unless dialysis features are on.
       if (mode == PATIENT_ADD) {

           requiredOnly = true;

           if(settingsManager.isEnableDialysisFeatures()) {

               requiredOnly = false;

           }

           // Default UDF values go onto the current patient, which is the same object read into
           // patient just below.
           UdfUtil.populatePatientDefaultUdfValues(patientManager.getCurrentPatient());

       }

       patient = patientManager.getCurrentPatient();

       if(mode == PATIENT_ADD)
       {
           // Same complementary staging rule as in saveQuickPatient: the patient is either staged,
           // BLUE with extended flags, or removed after submit.
           if(!settingsManager.isEnablePullPatientsByDate() || settingsManager.getUseSyncDate()==null)
           {
               patient.setStagePatient(true);

               if(settingsManager.isEnableExtendedColorFlags())
               {
                   patient.setColorFlag("BLUE");
               }

           }

           if(settingsManager.isEnablePullPatientsByDate() && settingsManager.getUseSyncDate() !=null)
           {
               patient.setRemoveAfterSubmit(true);
           }

           // New patients take the default owner physician and, when one is set, the default DOB
           // from settings.
           patient.setOwnerPhysician(settingsManager.getOwnerPhysician());

           if(!StringUtil.isEmpty(settingsManager.getSettings().defaultDOB)){

                 patient.setDob(DateUtil.convertToDate(settingsManager.getSettings().defaultDOB));

           }

           /** DEFAULT THE LOCATION TO BE NEW PATIENTS CURRENT LOCATION AND ROOM **/
           LocationPosRoom locationPosRoom = PatientUtil.getDefaultLocationPosRoom(null, null, null, null, false);

           // The default location, room and POS come from PatientUtil and pass through
           // handleGPSEnableLocation before they are applied.
           handleGPSEnableLocation(locationPosRoom);

           /** MATCHING POSCODE COMES WITH A DESC **/
           PosCode posCode = PicklistUtil.getPosCodeForCode(locationPosRoom.getPos());

           patient.setServiceLocation(locationPosRoom.getLocation());

           // An unknown POS code falls back to "99" with the description "Other Place of Service".
           patient.setPos(posCode != null ? posCode.getCode():  "99");
           patient.setPosDesc(posCode != null ? posCode.getDesc():  "Other Place of Service");
           patient.setServiceRoom(locationPosRoom.getRoom());

           patient.setServiceGroups(settingsManager.getDefaultServiceGroupKey());

       }

       patientHelper = new PatientHelper(this, this, loginHelper);

       /** PATIENT DETAIL VISIBILITY **/
       BigVector visible = picklistManager.getVisiblePatientForms();

       // The first visible-form entry whose description equals UdfUtil.mapObjectType(1) supplies
       // the visibility string. With no such entry, an empty string is parsed.
       String visibilityValues = "";

       for(int i=0; i< visible.size(); i++) {

           VisibleFormType form = (VisibleFormType)visible.elementAt(i);

           if(StringUtil.isSame(form.getDesc(), UdfUtil.mapObjectType(1))) {

               visibilityValues = form.getFormVisibility();
               break;

           }
       }

       fieldVisibility = CaseTypeVisibilityUtil.parseVisibility(visibilityValues);

       /** PATIENT DETAIL ORDER **/
       BigVector order = picklistManager.getVisibleFormsPatientOrder();

       // The order and readonly strings are found the same way, by their fixed descriptions.
       String orderValues = "";

       for(int i=0; i< order.size(); i++) {

           VisibleFormType form = (VisibleFormType)order.elementAt(i);

           if(StringUtil.isSame(form.getDesc(), "Order Patient Type")) {

               orderValues = form.getFormVisibility();
               break;

           }
       }

       fieldOrder = CaseTypeVisibilityUtil.parseVisibility(orderValues);

       BigVector readonly = picklistManager.getVisibleFormsPatientReadonlyForChange();

       String readonlyValues = "";

       for(int i=0; i<readonly.size(); i++) {

           VisibleFormType form = (VisibleFormType)readonly.elementAt(i);

           if(StringUtil.isSame(form.getDesc(), "Readonly Patient Type")) {

               readonlyValues = form.getFormVisibility();
               break;

           }

       }

       readonlyVisibility = CaseTypeVisibilityUtil.parseVisibility(readonlyValues);

       updateTitle();

       // After a restart, the working copy saved in onSaveInstanceState is reused, which keeps
       // unsaved edits. A first load copies the stored patient.
       if(!isPreviouslyLoaded()) {

           if(settingsManager.isEnableDialysisFeatures()){

               patient.copyToDialysisLocations();

           }

           workingPatient = patient.copyObject();

       }else{

           workingPatient = ActivityDataManager.getWorkingPatient();

       }

       udfFields = UdfUtil.buildUdfFields(UdfManager.getPatientUdfs(), workingPatient.getUdfs());

       setContentView(layout);

       buildFields();

       // EditPatientDelayedFieldThread is created with this screen and started with keepRunning
       // set, once per onCreate.
       delayedFieldThread = new EditPatientDelayedFieldThread(this);
       delayedFieldThread.setKeepRunning(true);
       delayedFieldThread.start();

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Starting a touch scroll clears focus, so an inline EditText does not keep focus
                // while the rows scroll.
                if(SCROLL_STATE_TOUCH_SCROLL == scrollState) { clearFocus();}

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
   }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // View mode offers an edit action; every other mode offers save.
        if(mode == PATIENT_VIEW) {

            getMenuInflater().inflate(R.menu.menu_action_edit, menu);

        } else {

            getMenuInflater().inflate(R.menu.menu_action_save, menu);
        }

        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back goes through onClose, the same path as the home button, and the event is consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {

            onClose();

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        if (id == android.R.id.home) {

            onClose();

        }else if (id == R.id.action_edit_patient) {

            // Editing relaunches this screen in edit mode. Its return is handled by the
            // PATIENT_EDIT_ACTIVITY_ID branch, which copies the patient again.
            Intent i = new Intent(Intent.ACTION_EDIT, null);
            i.putExtra("Mode", PATIENT_EDIT);
            i.setClass(_this, EditPatientScreen.class);

            startActivityForResult(i, PATIENT_EDIT_ACTIVITY_ID);

        }else if(id == R.id.action_save_action) {

            // The toast shows before savePatientChanges, which may still defer or stop.
            showToast("Please wait...");
            savePatientChanges();

        } else { return super.onOptionsItemSelected(item); }

        return true;
    }

    /**
     * Only the image permission request is handled here; a grant resumes the pending image
     * action and a denial clears it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only grantResults[0] is checked, so when several permissions were requested, the first
        // one decides.
        if (requestCode != IMAGE_PERMISSION_REQUEST_CODE) {

            super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            postImageAction();

        } else {

            imageAction = 0;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // The working copy is parked in ActivityDataManager, and onCreate takes it back when
        // isPreviouslyLoaded is true.
        ActivityDataManager.setWorkingPatient(workingPatient);
    }

    public final void selectPhotoFromGallery() {

        // Without storage permission, imageAction 3 is recorded and no picker opens.
        if(!permissionUtil.hasPermissionToReadExternalStorage(this))
        {
            imageAction = 3;
            return;
        }

        Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pickPhoto.setType("image/*");
        // A chooser wraps the pick intent and a single image is requested. The result arrives as
        // SELECT_PHOTO_ACTIVITY_REQUEST_CODE.
        pickPhoto.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);

        startActivityForResult(Intent.createChooser(pickPhoto, "Select Picture"), SELECT_PHOTO_ACTIVITY_REQUEST_CODE);
    }

    /**
     * Redraws the existing rows only. Use refreshListViewData when fieldIds changed length or
     * order.
     */
    public void refreshListView() {
        listView.invalidateViews();
        updateTitle();
    }

    /**
     * Tells the list its data is invalid, so it reads getCount and every row again. Nothing
     * happens before the adapter is set.
     */
    public void refreshListViewData() {
        PatientDetailsAdapter adapter = (PatientDetailsAdapter)listView.getAdapter();
        if (adapter!=null) {
            adapter.notifyDataSetInvalidated();
        }
    }

   /**
    * Handles replies for saveOrUpdatePatients, getDuplicatePatients2 and getGenderForName. A
    * failure shows its message and, for a duplicate search, falls back to a local-only search.
    * Success needs ResultStatus "S_OK"; other status values are ignored.
    */
   @Override
    public void rpcResultCallback(String methodName,
                                  String methodExecutionUUID,
                                  RpcErrorStatus status,
                                  Map resultMap) {

       if(!status.isSuccess())
       {
           displayAsyncMessage(status.getMessage());

           if(methodName.equals("getDuplicatePatients2"))
           {
               // serialize true clears searchingRemote, so the failed remote search no longer
               // defers saves.
               searchLocalDuplicates((BigVector)null, true);
           }

       }else /**SUCCESS**/
       {
           if(resultMap !=null)
           {

               String msg = (String)resultMap.get("ResultStatus");
               if(msg.equals("S_OK"))
               {

                   if(methodName.equals("saveOrUpdatePatients"))
                   {

                       // Server fields are taken only in edit or add mode, and each comes from
                       // element 0 of its vector.
                       if(mode == PATIENT_EDIT || mode == PATIENT_ADD)
                       {

                           Vector vID_patientID = (Vector)resultMap.get("PatientID");

                           String ID = (String)vID_patientID.elementAt(0);
                           if (ID != null)
                           {
                               // A server id that differs from the local id makes patientManager
                               // merge the patient under that id and return the object to use from
                               // then on.
                               Long longID = new Long(Long.parseLong(ID));

                               patient.setCacheChanged(true);
                               patient.setUpdateRemote(false);
                               patient.setStagePatient(false);

                               if(longID.longValue() != patient.getPatientId().longValue())
                               {

                                   boolean oldPatientSet = false;

                                   // This is checked before the merge because the merge replaces
                                   // patient. Afterwards the current patient is repointed only if
                                   // it was this screen's patient.
                                   if(updateCurrentPatient && (patientManager.getCurrentPatient() == patient))
                                   {
                                       oldPatientSet = true;
                                   }

                                   /** PATIENT ID CHANGED **/
                                   patient = AppSingleton.getInstance().getPatientManager().findMergeDeleteDuplicatePatients(patient, longID);

                                   if (updateCurrentPatient && oldPatientSet)
                                   {
                                       Patient current = patientManager.getCurrentPatient();
                                       if(current != patient)
                                       {
                                           patientManager.setCurrentPatient(patient);

                                       }
                                   }
                               }

                               // Saves the patient under the server id.
                               SaveUtil.savePatient(patient, longID);

                           }

                           Vector vID_accountID = (Vector)resultMap.get("PatientAccountID");
                           if (vID_accountID.elementAt(0) != null)
                           {

                               patient.setAccount(TextUtil.NullBlank((String)vID_accountID.elementAt(0)));

                           }

                           Vector vID_owners = (Vector)resultMap.get("PatientOwners");
                           if (vID_owners.elementAt(0) != null)
                           {

                               patient.setOwnerPhysician(TextUtil.NullBlank((String)vID_owners.elementAt(0)));

                           }

                           Vector vID_colors = (Vector)resultMap.get("PatientColors");
                           if (vID_colors.elementAt(0) != null)
                           {

                               patient.setColorFlag(TextUtil.NullBlank((String)vID_colors.elementAt(0)));

                           }

                           if(settingsManager.isAskToAddImageForNewPatients())
                           {
                               Vector vPatientNewStatus = (Vector)resultMap.get("PatientNewStatus");
                               if(vPatientNewStatus.elementAt(0) != null)
                               {
                                   // The server reply can set the new-patient mark but never
                                   // clears one that is already set.
                                   if(!patient.isMarkedAsNew())
                                   {
                                       patient.setMarkedAsNew(StringUtil.convertToBoolean((String) vPatientNewStatus.elementAt(0)));
                                   }
                               }
                           }

                       }

                       // Whatever the mode, the record is marked synced and unstaged and saved
                       // again.
                       patient.setCacheChanged(true);
                       patient.setUpdateRemote(false);
                       patient.setStagePatient(false);

                       SaveUtil.savePatient(patient);

                   }else if(methodName.equals("getDuplicatePatients2"))
                   {

                       // Each remote map is bound to a Patient marked as a search result, and maps
                       // that fail to bind are skipped. searchLocalDuplicates then merges the list
                       // with local matches.
                       BigVector dupes = new BigVector();

                       Vector vPatients = (Vector)resultMap.get("Patients");

                       for(int i=0; i<vPatients.size(); i++)
                       {
                           Object remote = vPatients.elementAt(i);
                           if(remote instanceof  HashMap)
                           {
                               Patient p = ModelBindUtil.bindMapToPatient((HashMap)remote);
                               if(p !=null)
                               {
                                   p.setSearchResult(true);

                                   dupes.addElement(p);

                               }
                           }
                       }

                       searchLocalDuplicates(dupes, true);

                   }else if(methodName.equals("getGenderForName"))
                   {
                       String gender = (String)resultMap.get("Gender");

                       // A "U" or missing gender leaves the field alone. Otherwise the gender is
                       // set and the list is reset, keeping focus on the current row.
                       if(gender != null && !gender.equals("U")){

                           workingPatient.setGender(gender);
                           asyncUpdateGender();

                       }

                   }

               }
           }
       }
   }

    /**
     * Opens the editor for a row that is not inline-editable. The working patient, UDF fields and
     * position go into ActivityDataManager first, so the editor and the result handler can find
     * them. Readonly rows do nothing.
     */
    public void toggleSelectedItem(View v, int position)
    {

        previousPosition = selectedPosition;
        selectedPosition = position;

        clearFocus();

        ActivityDataManager.setWorkingPatient(workingPatient);
        ActivityDataManager.setUdfFields(udfFields);
        ActivityDataManager.setSelectedPosition(selectedPosition);

        Integer id = (Integer)fieldIds.get(selectedPosition);

        if(isReadonly(id.intValue(), readonlyVisibility))
        {
            return;
        }

        // Dispatch by field. Text goes to SingleLineEdit and dates to the date pickers. Locations
        // use the search picker with a location step, POS uses a picker limited to the location's
        // codes, lists use single or multi pickers, and UDFs go by their type.
        switch (id.intValue())
        {
            case PATIENT_LASTNAME:
            case PATIENT_FIRSTNAME:
            case PATIENT_MIDDLENAME:
            case PATIENT_DEFAULT_ROOM:
            case PATIENT_ACCOUNT:
            case PATIENT_MRN:
            case PATIENT_SSN:
            case PATIENT_ADDRESS:
            case PATIENT_CITY:
            case PATIENT_STATE:
            case PATIENT_ZIP:
            case PATIENT_PHONE:
            case PATIENT_SUFFIX:
            case PATIENT_PREFIX:
            case PATIENT_EMPLOYER_NAME:
            case PATIENT_EMPLOYER_ADDRESS:
            case PATIENT_EMPLOYER_CITY:
            case PATIENT_EMPLOYER_STATE:
            case PATIENT_EMPLOYER_ZIP:
            case PATIENT_PHONE2:
            case PATIENT_PHONE3:
            case PATIENT_EMERGENCY_NAME:
            case PATIENT_EMERGENCY_PHONE:
            case PATIENT_EMAIL:
            {
                editSingleLine(id);
            } break;

            // DOB opens free-form entry with picker buttons and no default date.
            case PATIENT_DOB:
            {
                enterDate(id, true, false);
            }
            break;

            case PATIENT_DEFAULT_LOCATION: {
                selectWithSearchPicker(id, 5, Integer.valueOf(0));
            }
            break;

            // POS choices are limited to those of the current service location, so the location
            // must resolve here.
            case PATIENT_POS: {

                Location l = PicklistUtil.getLocation(workingPatient.getServiceLocation());

                ActivityDataManager.setLimitedPosCodes(l.getPosCodeList(picklistManager.getPosCodes()));

                selectSingleChoice(id, 6);
            }
            break;

            case PATIENT_GUEST_LOCATION: {

                selectWithSearchPicker(id, 5, Integer.valueOf(2));

            }
            break;

            case PATIENT_GUEST_POS: {

                Location l = PicklistUtil.getLocation(workingPatient.getGuestLocation());

                ActivityDataManager.setLimitedPosCodes(l.getPosCodeList(picklistManager.getPosCodes()));

                selectSingleChoice(id, 6);
            }
            break;

            case PATIENT_HOSPITAL_LOCATION: {

                selectWithSearchPicker(id, 5, Integer.valueOf(2));

            }
            break;

            case PATIENT_HOSPITAL_POS: {

                Location l = PicklistUtil.getLocation(workingPatient.getHospitalLocation());

                ActivityDataManager.setLimitedPosCodes(l.getPosCodeList(picklistManager.getPosCodes()));

                selectSingleChoice(id, 6);
            }
            break;

            case PATIENT_ADMIT_DATE:
            case PATIENT_LOCATION_TRANSFER_DATE:
            case PATIENT_DIALYSIS_START_DATE:
            case PATIENT_DIALYSIS_INITIAL_DATE:
            case PATIENT_DATE_OF_DEATH:
            {
                selectDate(id, false);
            }
            break;

            // The current referring value is appended to the picklist first, so the picker can
            // offer it.
            case PATIENT_REFERRING:{

                String fieldValue = ActivityDataUtil.getFieldValue(workingPatient, PATIENT_REFERRING, udfFields);

                if(!StringUtil.isEmpty(fieldValue))
                {
                    picklistManager.appendReferring(fieldValue);
                }

                selectWithSearchPicker(id, 12, null);

            }break;

            case PATIENT_LOCATION_TRANSFER_REASON: {

                selectSingleChoice(id, 28);

            }
            break;

            case PATIENT_DIALYSIS_LOCATION: {

                selectWithSearchPicker(id, 5, Integer.valueOf(1));

            }
            break;

            case PATIENT_DIALYSIS_POS: {

                Location l = PicklistUtil.getLocation(workingPatient.getDialysisLocation());

                ActivityDataManager.setLimitedPosCodes(l.getPosCodeList(picklistManager.getPosCodes()));

                selectSingleChoice(id, 6);

            }
            break;

            case PATIENT_DIALYSIS_START_REASON: {

                selectSingleChoice(id, 27);

            }
            break;

            // Age, last seen and last service are readonly, and the checkbox rows change through
            // their Switch, so a tap on these rows does nothing.
            case PATIENT_AGE:
            case PATIENT_DECEASED:
            case PATIENT_FULLTIME_STUDENT:
            case PATIENT_PARTTIME_STUDENT:
            case PATIENT_EMPLOYED:
            case PATIENT_LAST_SEEN:
            case PATIENT_LAST_SERVICE:
            {

            }break;

            case PATIENT_GENDER: {

                selectSingleChoice(id, 1);

            }
            break;

            case PATIENT_MARITAL_STATUS:{

                selectSingleChoice(id, 4);

            }
            break;

            case PATIENT_EMERGENCY_RELATIONSHIP:{

                selectSingleChoice(id, 2);

            }
            break;

            case PATIENT_OWNINGPHYSICIAN:{

                selectSingleChoice(id, 9);

            }
            break;

            case PATIENT_CONSULTING_PROVIDER:{

                AppSingleton.getInstance().getPicklistManager();
                // The current providers are preselected in PicklistManager before the multi-select
                // opens.
                PicklistManager.setSelectedChoices(workingPatient.getConsultingProvidersValues());
                selectMultiPromptChoice(id, MultiSelectListScreen.PICKLIST_CONSULTING_PROVIDER);

            }break;

            case PATIENT_PCP:{

                String fieldValue = ActivityDataUtil.getFieldValue(workingPatient, PATIENT_PCP, udfFields);

                if(!StringUtil.isEmpty(fieldValue))
                {
                    picklistManager.appendPcp(fieldValue);
                }

                selectWithSearchPicker(id, 7, null);

            }break;

            case PATIENT_NOTES:{

                editMultiLine(id, false);

            }
            break;

            case PATIENT_XCOVER:
            {

                selectSingleChoice(id, 8);

            }
            break;

            case PATIENT_SERVICE_GROUP:{

                selectMultiPromptChoice(id, MultiSelectListScreen.PICKLIST_SERVICE_GROUP);

            }break;

            default:
            {

                // The UDF type picks the editor. 1 is single line, 4 multi-line, 2 single choice,
                // 3 multi choice, 7 date, 9 the time dialog, and 11 a single choice with picklist
                // type 35. Other types open nothing.
                if(id.intValue() >= PATIENT_UDF_START)
                {

                    UdfField ufield = DataHelpers.getUdfFieldAt(id, PATIENT_UDF_START, udfFields);

                    int type = ufield != null ? ufield.getUdf().getType() : -1;

                    if(type == 1)
                    {
                        editSingleLine(id);
                    }
                    else if(type == 4)
                    {
                        editMultiLine(id, false);
                    }
                    else if(type == 2)
                    {
                        selectSingleChoice(id, 10);
                    }
                    else if(type == 3)
                    {
                        selectMultiPromptChoice(id, MultiSelectListScreen.PICKLIST_UDF_PATIENT);
                    }
                    else if(type == 7)
                    {
                        selectDate(id, false);
                    }
                    else if(type == 9)
                    {

                        /** CREATE TIME PICKER DIALOG **/
                        String time = ActivityDataUtil.getFieldValue(workingPatient, id.intValue(), udfFields);
                        // The dialog is seeded with the stored time, or with the current time when
                        // the value is missing or unparsable. timeSetListener writes the answer
                        // back.
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");

                        Date originalDate = null;

                        try {

                            originalDate = sdf.parse(time);

                        } catch (ParseException e) {

                        }

                        if(originalDate ==null)
                        {
                            originalDate = new Date();
                        }

                        Calendar cal = Calendar.getInstance();
                        cal.setTimeInMillis(originalDate.getTime());

                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                        int min = cal.get(Calendar.MINUTE);
                        int sec = cal.get(Calendar.SECOND);

                        TimePickerDialog picker = new TimePickerDialog(this, timeSetListener, hour, min, sec, true);

                        picker.show();

                    }
                    else if(type == 11)
                    {
                        selectSingleChoice(id, 35);
                    }

                }
            }break;

        }
    }

    public final void selectWithSearchPicker(Integer id, int picklistType, Integer step) {

        Intent i = new Intent(Intent.ACTION_EDIT, null);
        // Every picker gets the row's field id, label and Mode 1. LocationMode is added only when
        // a step is given, which the location pickers do.
        i.putExtra("id", id.intValue());
        i.putExtra("label", getFieldLabel(id.intValue()));
        i.putExtra("picklistType", picklistType);
        i.putExtra("Mode", 1);

        if(step != null)
        {
            i.putExtra("LocationMode", step);
        }

        i.setClass(_this, SingleItemWithSearchPicker.class);

        startActivityForResult(i, SINGLE_ITEM_PICKER_ACTIVITY_ID);

    }

    /**
     * Decides whether a row is listed. Required-only view, outside view mode, shows required fixed
     * fields and required UDFs whose trigger allows them, and change-location mode shows no UDFs.
     * Otherwise, names, DOB, age, owner and consulting provider always show, service groups show
     * only if any exist, location rows follow the dialysis setting, and the rest follow the form
     * visibility.
     */
    public final boolean isFieldVisible(int id, Vector visibility)
    {
        /** REQUIRED ONLY VIEW **/
        if(requiredOnly && mode != PATIENT_VIEW)
        {
            // In required-only view the fixed-field rules below are bypassed, so even age is
            // hidden unless it is marked required.
            if(id >= 0 && id < PATIENT_UDF_START)
            {
                return isRequired(id, visibility);
            }

            if(id >= PATIENT_UDF_START)
            {
                if(mode == PATIENT_CHANGE_LOCATION)
                {
                    return false;
                }

                return UdfUtil.isRequiredField(udfFields, id - PATIENT_UDF_START) && isVisibleUdfField(id, udfFields, workingPatient);
            }
        }

        switch(id)
        {
            case PATIENT_LASTNAME:
            case PATIENT_FIRSTNAME:
            case PATIENT_OWNINGPHYSICIAN:
            case PATIENT_CONSULTING_PROVIDER:
            case PATIENT_DOB:
            case PATIENT_AGE:
                return true;

            case PATIENT_SERVICE_GROUP:
                return picklistManager.getServiceGroups().size() > 0;

            // The single service location and POS rows give way to the dialysis set when dialysis
            // features are on.
            case PATIENT_DEFAULT_LOCATION:
            case PATIENT_POS:
                return !settingsManager.isEnableDialysisFeatures();

            // These POS rows are never listed; fieldChanged sets their values when the matching
            // location changes.
            case PATIENT_GUEST_LOCATION:
            case PATIENT_GUEST_POS:
            case PATIENT_HOSPITAL_POS:
            case PATIENT_DIALYSIS_POS:
                return false;

            case PATIENT_HOSPITAL_LOCATION:
            case PATIENT_ADMIT_DATE:
            case PATIENT_LOCATION_TRANSFER_REASON:
            case PATIENT_LOCATION_TRANSFER_DATE:
            case PATIENT_DIALYSIS_LOCATION:
            case PATIENT_DIALYSIS_START_REASON:
            case PATIENT_DIALYSIS_START_DATE:
            case PATIENT_DIALYSIS_INITIAL_DATE:
                return settingsManager.isEnableDialysisFeatures();

            default:
            {
                // Other fixed fields follow the form visibility by mapping name. The header id -1
                // falls through to true.
                String fieldMapping = getFieldMapping(id);

                if(id >= 0 && id < PATIENT_UDF_START)
                {
                    return CaseTypeVisibilityUtil.isVisible(visibility, fieldMapping);
                }

                if(id >= PATIENT_UDF_START)
                {
                    if(mode == PATIENT_CHANGE_LOCATION)
                    {
                        return false;
                    }

                    return isVisibleUdfField(id, udfFields, workingPatient);
                }

                return true;
            }
        }
    }

    /**
     * Inline-editable rows are typed in their EditText and written by FieldTextWatcher. The fixed
     * list matches the text fields in toggleSelectedItem, and UdfUtil decides for UDFs.
     */
    public final boolean isInlineEditable(int id)
    {
        switch(id)
        {
            case PATIENT_LASTNAME:
            case PATIENT_FIRSTNAME:
            case PATIENT_MIDDLENAME:
            case PATIENT_DEFAULT_ROOM:
            case PATIENT_ACCOUNT:
            case PATIENT_MRN:
            case PATIENT_SSN:
            case PATIENT_ADDRESS:
            case PATIENT_CITY:
            case PATIENT_STATE:
            case PATIENT_ZIP:
            case PATIENT_PHONE:
            case PATIENT_SUFFIX:
            case PATIENT_PREFIX:
            case PATIENT_EMPLOYER_NAME:
            case PATIENT_EMPLOYER_ADDRESS:
            case PATIENT_EMPLOYER_CITY:
            case PATIENT_EMPLOYER_STATE:
            case PATIENT_EMPLOYER_ZIP:
            case PATIENT_PHONE2:
            case PATIENT_PHONE3:
            case PATIENT_EMERGENCY_NAME:
            case PATIENT_EMERGENCY_PHONE:
            case PATIENT_EMAIL:
                return true;

            default:
            {
                if(id >= PATIENT_UDF_START)
                {
                    return UdfUtil.isUdfFieldInlineEditable(udfFields, id-PATIENT_UDF_START);
                }

                return false;
            }
        }
    }

   public final void finishSave()
   {

            // Marking completion keeps any late search reply from prompting.
            saveCompleted = true;

            if(mode == PATIENT_CHANGE_LOCATION) {

                setResult(ActivityDataManager.RESULT_CODE_EDIT_CHANGE_LOCATION_DONE);
                finish();

            }else
            {
                // Add mode always asks the caller to scroll; edit mode does so only when the
                // setting is on, since && binds tighter than ||. Otherwise the focus patient is
                // cleared and no-scroll is returned.
                if(mode == PATIENT_ADD || mode == PATIENT_EDIT && settingsManager.isScrollToPatientAfterEdit())
                {
                    setResult(ActivityDataManager.RESULT_CODE_EDIT_PATIENT_OK);
                }
                else
                {
                    if(ActivityDataManager.getPatientToFocus() !=null)
                    {
                        ActivityDataManager.getPatientToFocus().setHighlightPatient(false);
                    }

                    ActivityDataManager.setPatientToFocus(null);

                    setResult(ActivityDataManager.RESULT_CODE_EDIT_PATIENT_NO_SCROLL_OK);
                }
                finish();

            }

            showToast("Patient Saved");

   }

   public final void searchRemoteDuplicates()
    {

       // Nothing is sent while duplicates are showing. A search needs first name, last name and
       // DOB together, or an SSN, or an account, and its reply comes back as
       // getDuplicatePatients2.
       synchronized(duplicatesShowing)
       {
           if (!duplicatesShowing)
           {

               // The DOB is sent as yyyy-MM-dd and the SSN normalised, the same way as in the
               // local search.
               String tday = DateUtil.convertToString(workingPatient.getDob(), "yyyy-MM-dd");
               String ssn = StringUtil.normalizeSSN(workingPatient.getSsn());

               // Only search if one of the search criteria contains information.
               if ((!StringUtil.isEmpty(workingPatient.getFirstName()) && !StringUtil.isEmpty(workingPatient.getLastName()) && !StringUtil.isEmpty(tday)) || !StringUtil.isEmpty(ssn) || !StringUtil.isEmpty(workingPatient.getAccount()) )
               {

                   // searchingRemote stays set until the reply reaches searchLocalDuplicates with
                   // serialize true.
                   searchingRemote = true;

                   patientHelper.searchDuplicatePatient(workingPatient.getFirstName(), workingPatient.getLastName(), tday, workingPatient.getMiddleName(), ssn, workingPatient.getAccount());

               }
           }

       }
    }

   public final boolean validate()
   {

       // Checks last name, first name and DOB with a dialog each, and rejects a future DOB. It
       // then collects every required and visible row that fails its check into one message. In
       // add mode, a passing first run starts a duplicate search and returns false.
       String lastNameString = ActivityDataUtil.getFieldValue(workingPatient, PATIENT_LASTNAME, udfFields);

       if (StringUtil.isEmpty(lastNameString))
       {
           displayInfo(getResources().getString(R.string.DIALOG_PROMPT_PATIENT_LAST_NAME_MISSING));
           return false;

       }

       String firstNameString = ActivityDataUtil.getFieldValue(workingPatient, PATIENT_FIRSTNAME, udfFields);

       if (StringUtil.isEmpty(firstNameString))
       {
           displayInfo(getResources().getString(R.string.DIALOG_PROMPT_PATIENT_FIRST_NAME_MISSING));
           return false;

       }

       // The DOB is checked as displayed text first, then as a Date against today.
       String dateOfBirthString = ActivityDataUtil.getFieldValue(workingPatient, PATIENT_DOB, udfFields);

       if (StringUtil.isEmpty(dateOfBirthString))
       {
           displayInfo(getResources().getString(R.string.DIALOG_PROMPT_PATIENT_DOB_MISSING));
           return false;

       }

       if(DateUtil.isDateAfterOtherDate(workingPatient.getDob(),new Date()))
       {
           displayInfo("Date of Birth is invalid. The date may not be set in the future.");

           return false;
       }

       Vector visible = fieldVisibility;
       String label = "";

       for (int i=0; i<fieldIds.size(); i++)
       {
           int id = ((Integer) fieldIds.elementAt(i)).intValue();

           // A row counts only when it is both required and visible, so a required field hidden by
           // settings never blocks saving.
           if(isRequired(id, visible) && isFieldVisible(id, visible)) {

               boolean valid;

               switch(id)
               {
                   case PATIENT_LASTNAME:
                       valid = !StringUtil.isEmpty(workingPatient.getLastName());
                       break;
                   case PATIENT_FIRSTNAME:
                       valid = !StringUtil.isEmpty(workingPatient.getFirstName());
                       break;
                   case PATIENT_MIDDLENAME:
                       valid = !StringUtil.isEmpty(workingPatient.getMiddleName());
                       break;
                   case PATIENT_DOB:
                       valid = workingPatient.getDob() != null;
                       break;
                   case PATIENT_DEFAULT_LOCATION:
                       // Location rows also fail on the "Not assigned" placeholder.
                       valid = !StringUtil.isEmpty(workingPatient.getServiceLocation()) && !StringUtil.isSame(workingPatient.getServiceLocation(), "Not assigned");
                       break;
                   case PATIENT_POS:
                       valid = !StringUtil.isEmpty(workingPatient.getPos());
                       break;
                   case PATIENT_GUEST_LOCATION:
                       valid = !StringUtil.isEmpty(workingPatient.getGuestLocation()) && !StringUtil.isSame(workingPatient.getGuestLocation(), "Not assigned");
                       break;
                   case PATIENT_GUEST_POS:
                       valid = !StringUtil.isEmpty(workingPatient.getGuestPos());
                       break;
                   case PATIENT_HOSPITAL_LOCATION:
                       valid = !StringUtil.isEmpty(workingPatient.getHospitalLocation()) && !StringUtil.isSame(workingPatient.getHospitalLocation(), "Not assigned");
                       break;
                   case PATIENT_HOSPITAL_POS:
                       valid = !StringUtil.isEmpty(workingPatient.getHospitalPos());
                       break;
                   case PATIENT_ADMIT_DATE:
                       valid = workingPatient.getAdmitDate() != null;
                       break;
                   case PATIENT_DEFAULT_ROOM:
                       valid = !StringUtil.isEmpty(workingPatient.getServiceRoom());
                       break;
                   case PATIENT_REFERRING:
                       valid = !StringUtil.isEmpty(workingPatient.getReferring());
                       break;
                   case PATIENT_LOCATION_TRANSFER_REASON:
                       valid = !StringUtil.isEmpty(workingPatient.getLocationTransferReason());
                       break;
                   case PATIENT_LOCATION_TRANSFER_DATE:
                       valid = workingPatient.getLocationTransferDate() != null;
                       break;
                   case PATIENT_DIALYSIS_LOCATION:
                       valid = !StringUtil.isEmpty(workingPatient.getDialysisLocation()) && !StringUtil.isSame(workingPatient.getDialysisLocation(), "Not assigned");
                       break;
                   case PATIENT_DIALYSIS_POS:
                       valid = !StringUtil.isEmpty(workingPatient.getDialysisPos());
                       break;
                   case PATIENT_DIALYSIS_START_REASON:
                       valid = !StringUtil.isEmpty(workingPatient.getDialysisStartReason());
                       break;
                   case PATIENT_DIALYSIS_START_DATE:
                       valid = workingPatient.getDialysisStartDate() != null;
                       break;
                   case PATIENT_DIALYSIS_INITIAL_DATE:
                       valid = workingPatient.getDialysisInitialDate() != null;
                       break;
                   case PATIENT_AGE:
                   case PATIENT_DECEASED:
                   case PATIENT_FULLTIME_STUDENT:
                   case PATIENT_PARTTIME_STUDENT:
                   case PATIENT_EMPLOYED:
                   case PATIENT_LAST_SEEN:
                   case PATIENT_LAST_SERVICE:
                       valid = true;
                       break;
                   case PATIENT_GENDER:
                       // Gender "U" counts as missing.
                       valid = !StringUtil.isEmpty(workingPatient.getGender()) && !workingPatient.getGender().equals("U");
                       break;
                   case PATIENT_ACCOUNT:
                       valid = !StringUtil.isEmpty(workingPatient.getAccount());
                       break;
                   case PATIENT_MRN:
                       valid = !StringUtil.isEmpty(workingPatient.getMrn());
                       break;
                   case PATIENT_SSN:
                       valid = !StringUtil.isEmpty(StringUtil.normalizeSSN(workingPatient.getSsn()));
                       break;
                   case PATIENT_MARITAL_STATUS:
                       valid = !StringUtil.isEmpty(workingPatient.getMaritalStatus());
                       break;
                   case PATIENT_ADDRESS:
                       valid = !StringUtil.isEmpty(workingPatient.getAddress().getAddress1());
                       break;
                   case PATIENT_CITY:
                       valid = !StringUtil.isEmpty(workingPatient.getAddress().getCity());
                       break;
                   case PATIENT_STATE:
                       valid = !StringUtil.isEmpty(workingPatient.getAddress().getState());
                       break;
                   case PATIENT_ZIP:
                       valid = !StringUtil.isEmpty(workingPatient.getAddress().getZip());
                       break;
                   case PATIENT_PHONE:
                       valid = !StringUtil.isEmpty(StringUtil.normalizePhone(workingPatient.getPhone()));
                       break;
                   case PATIENT_SUFFIX:
                       valid = !StringUtil.isEmpty(StringUtil.normalizeSSN(workingPatient.getSuffix()));
                       break;
                   case PATIENT_PREFIX:
                       valid = !StringUtil.isEmpty(StringUtil.normalizeSSN(workingPatient.getPrefix()));
                       break;
                   case PATIENT_DATE_OF_DEATH:
                       valid = workingPatient.getDateOfDeath() != null;
                       break;
                   case PATIENT_EMPLOYER_NAME:
                       valid = !StringUtil.isEmpty(workingPatient.getEmployer());
                       break;
                   case PATIENT_EMPLOYER_ADDRESS:
                       valid = !StringUtil.isEmpty(workingPatient.getEmployerAddress().getAddress1());
                       break;
                   case PATIENT_EMPLOYER_CITY:
                       valid = !StringUtil.isEmpty(workingPatient.getEmployerAddress().getCity());
                       break;
                   case PATIENT_EMPLOYER_STATE:
                       valid = !StringUtil.isEmpty(workingPatient.getEmployerAddress().getState());
                       break;
                   case PATIENT_EMPLOYER_ZIP:
                       valid = !StringUtil.isEmpty(workingPatient.getEmployerAddress().getZip());
                       break;
                   case PATIENT_PHONE2:
                       valid = !StringUtil.isEmpty(StringUtil.normalizePhone(workingPatient.getPhone2()));
                       break;
                   case PATIENT_PHONE3:
                       valid = !StringUtil.isEmpty(StringUtil.normalizePhone(workingPatient.getPhone3()));
                       break;
                   case PATIENT_EMERGENCY_NAME:
                       valid = !StringUtil.isEmpty(workingPatient.getEmergencyContact());
                       break;
                   case PATIENT_EMERGENCY_PHONE:
                       valid = !StringUtil.isEmpty(StringUtil.normalizePhone(workingPatient.getEmergencyPhone()));
                       break;
                   case PATIENT_EMERGENCY_RELATIONSHIP:
                       valid = !StringUtil.isEmpty(workingPatient.getEmergencyRelationship());
                       break;
                   case PATIENT_OWNINGPHYSICIAN:
                       valid = !StringUtil.isEmpty(StringUtil.normalizeSSN(workingPatient.getOwnerPhysician()));
                       break;
                   case PATIENT_CONSULTING_PROVIDER:
                       valid = !StringUtil.isEmpty(StringUtil.normalizeSSN(workingPatient.getConsultingProviders()));
                       break;
                   case PATIENT_PCP:
                   {
                       // With the hospital PCP setting on, hasPcp decides. Otherwise any value
                       // except "Not Assigned", in any case, passes.
                       if(settingsManager.isRequirePcpForHospPatient()){

                           valid = workingPatient.hasPcp();

                       }else{

                           String value = workingPatient.getPcp();

                           valid = !StringUtil.isEmpty(value) && !"Not Assigned".equalsIgnoreCase(value);
                       }

                   }break;
                   case PATIENT_NOTES:
                       valid = !StringUtil.isEmpty(workingPatient.getNotes());
                       break;
                   case PATIENT_XCOVER:
                       valid = !StringUtil.isEmpty(workingPatient.getXcover());
                       break;
                   case PATIENT_SERVICE_GROUP:
                       // Service group keys carry ";" separators, so a value made only of
                       // semicolons counts as empty.
                       valid = !StringUtil.isEmpty(workingPatient.getServiceGroups().replace(";",""));
                       break;
                   case PATIENT_EMAIL:
                   {
                       String email=workingPatient.getEmail();

                       // Email must be non-empty and pass StringUtil.isEmail.
                       valid = !(StringUtil.isEmpty(email) || !StringUtil.isEmail(email));

                   }break;
                   default:
                   {
                       if(id >= PATIENT_UDF_START)
                       {
                           /** GET CORRESPONDING UDF FIELD **/
                           UdfField udf = UdfUtil.getUdfField(udfFields, id - PATIENT_UDF_START);
                           valid = UdfUtil.validateUdfField(udf);
                       }
                       else
                       {
                           valid = true;
                       }

                   }break;
               }

               // Failing labels are joined with ", ", so two failing fields A and B give "A, B".
               if(!valid) {

                   String fieldLabel = getFieldLabel(id);

                   if(StringUtil.isEmpty(label))
                   {
                       label = StringUtil.cleanLabel(fieldLabel);
                   }
                   else
                   {
                       label = DataHelpers.appendCleanLabel(fieldLabel, DataHelpers.newBuilderTwo(label, ", "));
                   }

               }

           }
       }

       if (!StringUtil.isEmpty(label))
       {
           displayAsyncMessage("Please enter valid value(s) for: " + label);

           return false;
       }

       String tday = DateUtil.convertToString(workingPatient.getDob(), "yyyy-MM-dd");
       String ssn = StringUtil.normalizeSSN(workingPatient.getSsn());

       // The duplicate search needs names and DOB together, or an SSN. Unlike
       // searchRemoteDuplicates, an account alone is not enough here.
       boolean searchable = (!StringUtil.isEmpty(workingPatient.getFirstName()) && !StringUtil.isEmpty(workingPatient.getLastName())
               && !StringUtil.isEmpty(tday)) || !StringUtil.isEmpty(ssn);

       /** NEW PATIENTS ARE CHECKED FOR DUPLICATES BEFORE SAVING **/
       if(mode == PATIENT_ADD && checkDuplicates && searchable)
       {
           // On the first add-mode pass the flag is cleared so the next run gets past this point,
           // and saveAfterSearch lets the end of the search retry the save. A wait dialog covers
           // the search; online it searches remotely first, offline it goes straight to the local
           // search.
           checkDuplicates = false;
           saveAfterSearch = true;

           showPleaseWait("Searching for Duplicate");

           if(isOnline())
           {
               searchRemoteDuplicates();
           }
           else
           {
               searchLocalDuplicates((BigVector)null, true);
           }

           return false;
       }

       if(mode == PATIENT_ADD && searchable)
       {
           // Later add-mode passes query locally here and tell the background search to skip its
           // own query.
           localSearchDone = true;

           ArrayList list = patientManager.searchDuplicatePatient(workingPatient.getFirstName(), workingPatient.getLastName(), tday,
                   workingPatient.getMiddleName(), ssn, workingPatient.getAccount());

           if(list != null && !list.isEmpty() && checkDuplicates)
           {
               searchLocalDuplicates((BigVector)null, false);
               localSearchDone = false;

               return false;
           }
       }

       return true;

   }

    public final void postImageAction() {

        /** DRIVE CAMERA ACTION AS WELL AS PHOTO LIBRARY ACTION **/
        getHandler().post(new EditPatientPendingActionRunnable(this));
    }

    public final void selectDate(final Integer id, boolean showCalendar) {

        // Opens the wheel date picker for a row. UDF dates use MM-dd-yyyy and fixed dates use
        // DateUtil's format, both for reading and writing. A missing or unparsable value starts at
        // today.
        String dateString = ActivityDataUtil.getFieldValue(workingPatient, id.intValue(), udfFields);
        Date originalDate = null;

        if(id.intValue() >=PATIENT_UDF_START)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");

            try {

                originalDate = sdf.parse(dateString);

            } catch (ParseException e) {

            }

        }else
        {
            originalDate = DateUtil.convertToDate(dateString);

        }

       if(originalDate ==null)
       {
           originalDate = new Date();

       }

       DatePickerPopWin pickerPopWin = new DatePickerPopWin(this, originalDate, new DatePickerPopWin.OnDatePickedListener() {
           @Override
           public void onDatePickClear() {

               // Clearing writes an empty string. The free-form option switches to enterDate with
               // today as the default.
               ActivityDataUtil.setFieldValue(workingPatient, id.intValue(),"", udfFields);

               fieldChanged(id.intValue());
               refreshListView();

           }

           @Override
           public void onDatePickCompleted(int year, int month, int day, String dateDesc) {

               Calendar calender = DataHelpers.createCalendar(Calendar.YEAR, year, Calendar.MONTH, month);
               calender.set(Calendar.DAY_OF_MONTH, day);

               Date date = new Date(calender.getTimeInMillis());

               String saveString = "";

               if(id.intValue() >=PATIENT_UDF_START)
               {

                   SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");

                   saveString = sdf.format(date);

               }else
               {

                   saveString = DateUtil.convertToString(date);

               }

               ActivityDataUtil.setFieldValue(workingPatient, id.intValue(), saveString, udfFields);

               fieldChanged(id.intValue());
               refreshListView();
           }

           @Override
           public void onDatePickFreeForm() {

              enterDate(id, true, true);
           }
       });

        // showCalendar opens the popup in calendar view, as enterDate's calendar button requests.
        if(showCalendar)
        {
            pickerPopWin.toggleCalendar();
        }

        pickerPopWin.showPopWin(this);

    }

    public final void selectMultiPromptChoice(Integer id, int picklistType) {

        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.putExtra("id", id.intValue());
        i.putExtra("label", getFieldLabel(id.intValue()));
        i.putExtra("picklistType", picklistType);
        i.putExtra("Mode", 1);

        i.setClass(_this, MultiSelectListScreen.class);
        startActivityForResult(i, MULTI_SELECT_PICKER_ACTIVITY_ID);
    }

    /**
     * SingleItemPickerDialog is shown in place, not as an activity, and the intent only carries
     * its settings. This screen is passed to it, so results arrive through onActivityResultPicker.
     */
    public final void selectSingleChoice(Integer id, int picklistType) {

        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.putExtra("id", id.intValue());
        i.putExtra("label", getFieldLabel(id.intValue()));
        i.putExtra("picklistType", picklistType);
        i.putExtra("Mode", 1);

        i.setClass(_this, SingleItemPickerDialog.class);

        new SingleItemPickerDialog(this,this, i).show();
    }

    /**
     * Fixed checkbox rows are the four yes/no fields; UdfUtil decides for UDFs.
     */
    public final boolean isCheckBox(int id)
    {
        switch(id)
        {
            case PATIENT_DECEASED:
            case PATIENT_FULLTIME_STUDENT:
            case PATIENT_PARTTIME_STUDENT:
            case PATIENT_EMPLOYED:
                return true;

            default:
            {
                if(id >= PATIENT_UDF_START) {

                    return UdfUtil.isUdfFieldCheckBox(udfFields, id - PATIENT_UDF_START);

                }

                return false;
            }
        }
    }

    /** A STOP WATCH UDF STAMPS ITS START AND END DATE/TIME FIELDS **/
    public final void updateStopWatchFields(Integer id, boolean start)
    {
        // Only type-8 UDFs are handled. Starting stamps the current date and time into the named
        // start fields and clears the end fields; stopping stamps only the end fields. Field names
        // resolve through getFieldIdByName.
        if(id.intValue() >= PATIENT_UDF_START)
        {
            UdfField field = DataHelpers.getUdfFieldAt(id, PATIENT_UDF_START, udfFields);

            if(field != null && field.getUdf().getType() == 8)
            {
                // One timestamp feeds both formats, so the date and time fields agree.
                Date now = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

                if(start && !StringUtil.isEmpty(field.getUdf().getStartDateField()))
                {
                    Integer fieldId = getFieldIdByName(field.getUdf().getStartDateField(), udfFields);
                    ActivityDataUtil.setFieldValue(workingPatient, fieldId.intValue(), dateFormat.format(now), udfFields);
                }

                if(start && !StringUtil.isEmpty(field.getUdf().getStartTimeField()))
                {
                    Integer fieldId = getFieldIdByName(field.getUdf().getStartTimeField(), udfFields);
                    ActivityDataUtil.setFieldValue(workingPatient, fieldId.intValue(), timeFormat.format(now), udfFields);
                }

                if(!StringUtil.isEmpty(field.getUdf().getEndDateField()))
                {
                    Integer fieldId = getFieldIdByName(field.getUdf().getEndDateField(), udfFields);

                    if(!start)
                    {
                        ActivityDataUtil.setFieldValue(workingPatient, fieldId.intValue(), dateFormat.format(now), udfFields);
                    }
                    else
                    {
                        ActivityDataUtil.setFieldValue(workingPatient, fieldId.intValue(), "", udfFields);
                    }
                }

                if(!StringUtil.isEmpty(field.getUdf().getEndTimeField()))
                {
                    Integer fieldId = getFieldIdByName(field.getUdf().getEndTimeField(), udfFields);

                    if(!start)
                    {
                        ActivityDataUtil.setFieldValue(workingPatient, fieldId.intValue(), timeFormat.format(now), udfFields);
                    }
                    else
                    {
                        ActivityDataUtil.setFieldValue(workingPatient, fieldId.intValue(), "", udfFields);
                    }
                }
            }
        }
    }

    public final void editSingleLine(Integer id)
    {
        Intent i = new Intent(Intent.ACTION_EDIT, null);

        i.putExtra("id", id.intValue());
        i.putExtra("label", getFieldLabel(id.intValue()));
        i.putExtra("Mode", 1);

        i.setClass(_this, SingleLineEdit.class);
        startActivityForResult(i, LINE_EDIT_ACTIVITY_ID);
    }

    public final boolean isRequired(int id, Vector visibility)
    {

        // Required rules: names and DOB always. The admit date is required with dialysis features
        // when a visible guest location is admitted or the location is a hospital, and the
        // dialysis start date when the location is dialysis. PCP follows the hospital PCP setting
        // or the form list, and UDFs follow their definition. The two date cases call
        // copyFromDialysisLocations on workingPatient, and getView and validate call this for
        // every row.
        switch(id)
        {

            case PATIENT_LASTNAME:
            case PATIENT_FIRSTNAME:
            case PATIENT_DOB:
                return true;

            case PATIENT_ADMIT_DATE:
            {
                if(settingsManager.isEnableDialysisFeatures())
                {
                    workingPatient.copyFromDialysisLocations();

                    if((workingPatient.isGuestLocationVisible() && workingPatient.isGuestLocationAdmitted()) || workingPatient.isLocationHospital())
                    {
                        return true;
                    }
                }

                return false;
            }

            case PATIENT_DIALYSIS_START_DATE:
            {
                if(settingsManager.isEnableDialysisFeatures())
                {
                    workingPatient.copyFromDialysisLocations();

                    if(workingPatient.isLocationDialysis())
                    {
                        return true;
                    }
                }

                return false;
            }

            case PATIENT_PCP:
            {
                if(settingsManager.isRequirePcpForHospPatient())
                {
                    return true;
                }

                return CaseTypeVisibilityUtil.isRequired(visibility, getFieldMapping(id));
            }

            default:
            {
                if(id >= PATIENT_UDF_START)
                {
                    return UdfUtil.isRequiredField(udfFields, id - PATIENT_UDF_START);
                }

                if(id >= 0)
                {
                    return CaseTypeVisibilityUtil.isRequired(visibility, getFieldMapping(id));
                }

                return false;
            }
        }

    }

    public final void editMultiLine(Integer id, boolean readonly)
    {
        Intent i = new Intent(Intent.ACTION_EDIT, null);

        i.putExtra("id", id.intValue());
        i.putExtra("label", getFieldLabel(id.intValue()));
        i.putExtra("Mode", 1);
        // ReadOnly is passed as the string "true" or "false", not as a boolean.
        i.putExtra("ReadOnly", readonly ? "true" : "false");

        i.setClass(_this, MultiLineEdit.class);
        startActivityForResult(i, LINE_EDIT_ACTIVITY_ID);

    }

    public final void promptDuplicatePatients(BigVector dupes)
    {
        // Called from the local search thread, so the alert is posted to the handler. YES opens
        // the duplicate list. NO runs savePatientChanges again, where checkDuplicates is already
        // false and the save can go on. An empty list shows nothing.
        if(dupes.size() > 0)
        {
            // While a list is showing, the first list is kept. Later calls still post, but
            // duplicatePromptShown stops a second alert.
            if(!duplicatesShowing)
            {
                duplicatesShowing = new Boolean(true);
                duplicatePatients = dupes;
            }

            getHandler().post(new Runnable() {
                @Override
                public void run() {

                    synchronized (duplicatePromptShown)
                    {
                        if(!duplicatePromptShown)
                        {
                            duplicatePromptShown = new Boolean(true);

                            // The list is handed over for DuplicatePatientScreen before the
                            // question is asked.
                            ActivityDataManager.setDuplicatePatientList(duplicatePatients);

                            new AlertDialog.Builder(_this)
                                    .setMessage("Duplicate patients found. Do you want to view them?")
                                    .setCancelable(false)
                                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            showDuplicatePatients();
                                        }
                                    })
                                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            savePatientChanges();
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            });
        }
    }

    public final boolean isColorBox(int id)
    {
        if(id >= PATIENT_UDF_START)
        {
            return UdfUtil.isUdfFieldColorBox(udfFields, id - PATIENT_UDF_START);
        }

        return false;
    }

    /** SWITCHES TO THE CHOSEN DUPLICATE WHILE KEEPING THE LOCATION ALREADY ENTERED **/
    public final void useDuplicatePatient(Patient duplicate, boolean skipRefresh)
    {
        // A matching patient already in the local list is preferred. Otherwise the duplicate is
        // flagged to skip remote updates in both directions, added to the list and saved.
        Patient existing = PatientListUtil.patientDuplicate(patientManager.getLockedPatients(), duplicate);
        patientManager.returnLockedPatients();

        if(existing != null)
        {
            patient = existing;
        }
        else
        {
            patient = duplicate;
            patient.setCacheChanged(true);
            patient.setUpdateRemote(false);
            patient.setUpdateFromRemote(false);

            SaveUtil.addPatientToListAndSave(duplicate);
        }

        ActivityDataManager.setPatientToFocus(patient);

        mode = PATIENT_EDIT;

        String maybeLocation = null;
        String maybeServiceRoom;
        String maybePos;

        // Without dialysis features, a real service location entered on this screen is kept over
        // the duplicate's, together with its room and POS. An empty value or "Not assigned" keeps
        // the duplicate's location.
        if(!settingsManager.isEnableDialysisFeatures() && !StringUtils.isEmpty(workingPatient.getServiceLocation())
                && !"Not assigned".equalsIgnoreCase(workingPatient.getServiceLocation()))
        {
            maybeLocation = workingPatient.getServiceLocation();
            maybeServiceRoom = workingPatient.getServiceRoom();
            maybePos = workingPatient.getPos();
        }
        else
        {
            maybeServiceRoom = null;
            maybePos = null;
        }

        if(settingsManager.isEnableDialysisFeatures())
        {
            patient.copyToDialysisLocations();
        }

        // The duplicate's values overwrite workingPatient before the kept location is put back.
        workingPatient.merge(patient, true);

        if(!settingsManager.isEnableDialysisFeatures() && maybeLocation != null)
        {
            workingPatient.setServiceLocation(maybeLocation);
            workingPatient.setServiceRoom(maybeServiceRoom);
            workingPatient.setPos(maybePos);
        }

        // skipRefresh lets savePatientChanges adopt a duplicate mid-save without a redraw.
        if(!skipRefresh)
        {
            refreshListView();
        }
    }

   public final void searchLocalDuplicates(final BigVector pat, boolean serialize)
   {
            // Runs the local duplicate search on a new thread and merges in remote results. It
            // returns early while duplicates show, after a save, or while a local search runs.
            // serialize marks a call that ends a remote search and clears searchingRemote on every
            // path. The thread prompts when any duplicate is found; otherwise, if saveAfterSearch
            // is set, it posts EditPatientRefreshRunnable.
            synchronized(duplicatesShowing)
            {

                if (duplicatesShowing) {

                    if(serialize)
                    {
                        searchingRemote = false;
                    }

                    /** ALREADY SHOWING A DIALOG **/
                    return;

                }

                if (saveCompleted) {

                    if(serialize)
                    {
                        searchingRemote = false;
                    }

                    return;
                }

                if (searchingLocal) {

                    if (serialize) {
                        searchingRemote = false;
                    }

                    /** IN THE PROCESS OF SEARCHING LOCALLY **/
                    return;

                }

                // Set inside the lock before the thread starts, so a second call cannot start
                // another search.
                searchingLocal = true;

                if (serialize) {
                    searchingRemote = false;
                }

                new Thread()
                        {
                            @Override
                            public void run()
                            {

                                try
                                {
                                    BigVector dupesMine = new BigVector();
                                    ArrayList temp = null;

                                    // Remote results, if any, seed the list.
                                    if(pat !=null)
                                    {
                                        dupesMine.addAll(pat);
                                    }

                                    Log.info("Local duplicate patients Thread running.");

                                    String tday = DateUtil.convertToString(workingPatient.getDob(), "yyyy-MM-dd");
                                    String ssn = StringUtil.normalizeSSN(workingPatient.getSsn());

                                    // Only search if one of the search criteria contains information.
                                    if ((!StringUtil.isEmpty(workingPatient.getFirstName()) && !StringUtil.isEmpty(workingPatient.getLastName()) && !StringUtil.isEmpty(tday)) || !StringUtil.isEmpty(ssn) || !StringUtil.isEmpty(workingPatient.getAccount())) {

                                        // When validate already queried locally, temp stays null
                                        // and only remote results count.
                                        if(!localSearchDone)
                                        {

                                            temp = patientManager.searchDuplicatePatient(workingPatient.getFirstName(), workingPatient.getLastName(), tday, workingPatient.getMiddleName(), ssn,workingPatient.getAccount());

                                        }

                                        BigVector dupesLocal = new BigVector();

                                        if (temp !=null && !temp.isEmpty()){

                                            dupesLocal.addAll(temp);

                                        }

                                        boolean found;

                                        // Each remote patient that is not isSame with a local one
                                        // is appended, so local copies win. Local [X] with remote
                                        // [X', Y], where X' isSame X, gives [X, Y].
                                        if(!dupesMine.isEmpty())
                                        {
                                            for(int i=0; i<dupesMine.size(); i++)
                                            {
                                                Patient dP = (Patient)dupesMine.get(i);

                                                found = false;

                                                for(int j=0; j<dupesLocal.size(); j++)
                                                {
                                                    Patient l = (Patient)dupesLocal.get(j);

                                                    if(dP.isSame(l))
                                                    {
                                                        found = true;

                                                        break;

                                                    }
                                                }

                                                if(!found)
                                                {
                                                    dupesLocal.add(dP);
                                                }
                                            }
                                        }

                                        // The wait dialog is hidden on both outcomes and also on
                                        // an exception.
                                        asyncHidePleaseWait();

                                        if(!dupesLocal.isEmpty())
                                        {
                                            promptDuplicatePatients(dupesLocal);

                                            // Duplicates found cancel the automatic retry, and the
                                            // user's answer to the prompt decides what happens
                                            // next.
                                            saveAfterSearch = false;
                                        }

                                    }

                                }catch(Exception e)
                                {

                                    e.printStackTrace();

                                    asyncHidePleaseWait();

                                }

                                // Cleared before the retry is posted, so the retried save is not
                                // deferred again.
                                searchingLocal = false;

                                if(saveAfterSearch)
                                {
                                    saveAfterSearch = false;

                                    getHandler().post(new EditPatientRefreshRunnable(EditPatientScreen.this));
                                }

                            }
                        }.start();

            }
        }

   public final String getFieldLabel(int id)
   {
       int labelId;

       // Row label: resource strings for most fixed fields, literal text for the guest, hospital,
       // transfer and dialysis rows, the UDF label for UDF ids, and "" otherwise. buildFields
       // relies on these labels to find dialysis UDFs.
       switch (id)
       {
           case PATIENT_LASTNAME:
               labelId = R.string.SC_PATIENT_LASTNAME;
               break;
           case PATIENT_FIRSTNAME:
               labelId = R.string.SC_PATIENT_FIRSTNAME;
               break;
           case PATIENT_MIDDLENAME:
               labelId = R.string.SC_PATIENT_MIDDLENAME;
               break;
           case PATIENT_DOB:
               labelId = R.string.SC_PATIENT_DOB;
               break;
           case PATIENT_DEFAULT_LOCATION:
               labelId = R.string.SC_PATIENT_DEFAULT_LOCATION;
               break;
           case PATIENT_POS:
               labelId = R.string.SC_PATIENT_POS;
               break;
           case PATIENT_GUEST_LOCATION:
               return "Guest Location";
           case PATIENT_GUEST_POS:
               return "Guest POS";
           case PATIENT_HOSPITAL_LOCATION:
               return "Hospital Location";
           case PATIENT_HOSPITAL_POS:
               return "Hospital POS";
           case PATIENT_ADMIT_DATE:
               return "Hospital Admit Date";
           case PATIENT_DEFAULT_ROOM:
               labelId = R.string.SC_PATIENT_DEFAULT_ROOM;
               break;
           case PATIENT_REFERRING:
               labelId = R.string.SC_PATIENT_REFERRING;
               break;
           case PATIENT_LOCATION_TRANSFER_REASON:
               return "Transfer Reason";
           case PATIENT_LOCATION_TRANSFER_DATE:
               return "Transfer Date";
           case PATIENT_DIALYSIS_LOCATION:
               return "Dialysis Location";
           case PATIENT_DIALYSIS_POS:
               return "Dialysis POS";
           case PATIENT_DIALYSIS_START_REASON:
               return "Start Reason";
           case PATIENT_DIALYSIS_START_DATE:
               return "Start Date";
           case PATIENT_DIALYSIS_INITIAL_DATE:
               return "Initial Date";
           case PATIENT_AGE:
               labelId = R.string.SC_PATIENT_AGE;
               break;
           case PATIENT_GENDER:
               labelId = R.string.SC_PATIENT_GENDER;
               break;
           case PATIENT_ACCOUNT:
               labelId = R.string.SC_PATIENT_ACCOUNT;
               break;
           case PATIENT_MRN:
               labelId = R.string.SC_PATIENT_MRN;
               break;
           case PATIENT_SSN:
               labelId = R.string.SC_PATIENT_SSN;
               break;
           case PATIENT_MARITAL_STATUS:
               labelId = R.string.SC_PATIENT_MARITAL_STATUS;
               break;
           case PATIENT_ADDRESS:
               labelId = R.string.SC_PATIENT_ADDRESS;
               break;
           case PATIENT_CITY:
               labelId = R.string.SC_PATIENT_CITY;
               break;
           case PATIENT_STATE:
               labelId = R.string.SC_PATIENT_STATE;
               break;
           case PATIENT_ZIP:
               labelId = R.string.SC_PATIENT_ZIP;
               break;
           case PATIENT_PHONE:
               labelId = R.string.SC_PATIENT_PHONE;
               break;
           case PATIENT_SUFFIX:
               labelId = R.string.SC_PATIENT_SUFFIX;
               break;
           case PATIENT_PREFIX:
               labelId = R.string.SC_PATIENT_PREFIX;
               break;
           case PATIENT_DECEASED:
               labelId = R.string.SC_PATIENT_DECEASED;
               break;
           case PATIENT_DATE_OF_DEATH:
               labelId = R.string.SC_PATIENT_DATE_OF_DEATH;
               break;
           case PATIENT_FULLTIME_STUDENT:
               labelId = R.string.SC_PATIENT_FULLTIME_STUDENT;
               break;
           case PATIENT_PARTTIME_STUDENT:
               labelId = R.string.SC_PATIENT_PARTTIME_STUDENT;
               break;
           case PATIENT_EMPLOYED:
               labelId = R.string.SC_PATIENT_EMPLOYED;
               break;
           case PATIENT_EMPLOYER_NAME:
               labelId = R.string.SC_PATIENT_EMPLOYER_NAME;
               break;
           case PATIENT_EMPLOYER_ADDRESS:
               labelId = R.string.SC_PATIENT_EMPLOYER_ADDRESS;
               break;
           case PATIENT_EMPLOYER_CITY:
               labelId = R.string.SC_PATIENT_EMPLOYER_CITY;
               break;
           case PATIENT_EMPLOYER_STATE:
               labelId = R.string.SC_PATIENT_EMPLOYER_STATE;
               break;
           case PATIENT_EMPLOYER_ZIP:
               labelId = R.string.SC_PATIENT_EMPLOYER_ZIP;
               break;
           case PATIENT_PHONE2:
               labelId = R.string.SC_PATIENT_PHONE2;
               break;
           case PATIENT_PHONE3:
               labelId = R.string.SC_PATIENT_PHONE3;
               break;
           case PATIENT_EMERGENCY_NAME:
               labelId = R.string.SC_PATIENT_EMERGENCY_NAME;
               break;
           case PATIENT_EMERGENCY_PHONE:
               labelId = R.string.SC_PATIENT_EMERGENCY_PHONE;
               break;
           case PATIENT_EMERGENCY_RELATIONSHIP:
               labelId = R.string.SC_PATIENT_EMERGENCY_RELATIONSHIP;
               break;
           case PATIENT_OWNINGPHYSICIAN:
               labelId = R.string.SC_PATIENT_OWNINGPGYSICIAN;
               break;
           case PATIENT_CONSULTING_PROVIDER:
               labelId = R.string.SC_PATIENT_CONSULTING_PROVIDER;
               break;
           case PATIENT_PCP:
               labelId = R.string.SC_PATIENT_PCP;
               break;
           case PATIENT_NOTES:
               labelId = R.string.SC_PATIENT_NOTES;
               break;
           case PATIENT_XCOVER:
               labelId = R.string.SC_PATIENT_XCOVER;
               break;
           case PATIENT_LAST_SEEN:
               labelId = R.string.SC_PATIENT_LAST_SEEN;
               break;
           case PATIENT_LAST_SERVICE:
               labelId = R.string.SC_PATIENT_LAST_SERVICE;
               break;
           case PATIENT_SERVICE_GROUP:
               labelId = R.string.SC_PATIENT_SERVICE_GROUP;
               break;
           case PATIENT_EMAIL:
               labelId = R.string.SC_PATIENT_EMAIL;
               break;
           default:
           {
               /** UDF FIELD **/
               if(id >= PATIENT_UDF_START)
               {
                   return UdfUtil.getUdfFieldLabel(udfFields, id - PATIENT_UDF_START);
               }

               return "";
           }
       }

       return getResources().getString(labelId);
   }

    /** FREE FORM DATE ENTRY WITH OPTIONAL SWITCH TO THE PICKER OR CALENDAR **/
    public final void enterDate(final Integer id, boolean showPickers, boolean defaultToToday)
    {
        // Free-form entry in a dialog. UDF values use MM-dd-yyyy and fixed ones DateUtil's format,
        // and typed text must parse as MM/dd/yyyy. With defaultToToday, a missing value starts as
        // today; otherwise the box starts from the stored value as read.
        String dateString = ActivityDataUtil.getFieldValue(workingPatient, id.intValue(), udfFields);
        Date originalDate;

        if(id.intValue() >= PATIENT_UDF_START)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
            originalDate = null;

            try {

                originalDate = sdf.parse(dateString);

            } catch (ParseException e) {

            }
        }
        else
        {
            originalDate = DateUtil.convertToDate(dateString);
        }

        if(originalDate == null && defaultToToday)
        {
            originalDate = new Date();
        }

        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The dialog is not cancelable, so it closes only through its buttons.
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.custom_date_dialog);

        final EditText dateText = (EditText) dialog.findViewById(R.id.et_dob);
        Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
        Button clearButton = (Button) dialog.findViewById(R.id.btn_clear);
        Button pickerButton = (Button) dialog.findViewById(R.id.btn_picker);
        Button calendarButton = (Button) dialog.findViewById(R.id.btn_calendar);

        // INVISIBLE keeps the buttons' space in the layout.
        if(!showPickers)
        {
            pickerButton.setVisibility(View.INVISIBLE);
            calendarButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            pickerButton.setVisibility(View.VISIBLE);
            calendarButton.setVisibility(View.VISIBLE);
        }

        dateText.setText(DateUtil.convertToString(originalDate));
        dateText.addTextChangedListener(new DateFormatTextWatcher(dateText));

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String text = dateText.getText().toString();

                // Empty or unparsable text shows a toast and leaves the dialog open.
                if(text.isEmpty())
                {
                    showToast("Please enter a valid date.");
                }
                else
                {
                    Date date = DateUtil.parseOutDateWithFormat("MM/dd/yyyy", text);

                    if(date == null)
                    {
                        showToast("Please enter a valid date.");
                    }
                    else
                    {
                        // The parsed date is stored in the row's own format and handled like any
                        // edit before the dialog closes.
                        if(id.intValue() >= PATIENT_UDF_START)
                        {
                            SimpleDateFormat sdf = new SimpleDateFormat("MM-dd-yyyy");
                            ActivityDataUtil.setFieldValue(workingPatient, id.intValue(), sdf.format(date), udfFields);
                        }
                        else
                        {
                            ActivityDataUtil.setFieldValue(workingPatient, id.intValue(), DateUtil.convertToString(date), udfFields);
                        }

                        fieldChanged(id.intValue());
                        refreshListView();

                        dialog.dismiss();
                    }
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        // The picker and calendar buttons hand over to selectDate, whose free-form option can lead
        // back here.
        pickerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                selectDate(id, false);
            }
        });

        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                selectDate(id, true);
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();

                ActivityDataUtil.setFieldValue(workingPatient, id.intValue(), "", udfFields);
                fieldChanged(id.intValue());
                refreshListView();
            }
        });

        // The soft keyboard is asked to show, and the text box takes focus once the dialog is up.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        dialog.show();

        dateText.requestFocus();
    }

    /** READONLY FOR CHANGES UNLESS ADDING A PATIENT **/
    public final boolean isReadonly(int id, Vector visibility)
    {
        // Age, last seen and last service are always readonly, and in add mode no other field is.
        // Otherwise a fixed field is readonly when its readonlyVisibility entry, matched by
        // mapping name ignoring case, is marked visible. Fields with no entry, and UDFs, are
        // editable.
        switch(id)
        {
            case PATIENT_AGE:
            case PATIENT_LAST_SEEN:
            case PATIENT_LAST_SERVICE:
                return true;

            default:
            {
                if(id >= 0 && id < PATIENT_UDF_START)
                {
                    if(mode == PATIENT_ADD)
                    {
                        return false;
                    }

                    String fieldMapping = getFieldMapping(id);

                    for(int i=0; i<visibility.size(); i++)
                    {
                        VisibleInfo info = (VisibleInfo)visibility.elementAt(i);

                        if(StringUtil.equalToIgnoreCase(info.getName(), fieldMapping))
                        {
                            return info.isVisible();
                        }
                    }
                }

                return false;
            }
        }
    }

    public final void showImagePreview(String filePath, boolean chatterMode, boolean fromGallery, boolean showSkipOption) {

        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(_this, ImagePreview.class);

        // The ChatterMode, Gallery and SkipConfirmation flags go to ImagePreview, and its result
        // comes back as REQUEST_CODE_INLINE_EDIT.
        i.putExtra("image", filePath);
        i.putExtra("ChatterMode", chatterMode);
        i.putExtra("Gallery", fromGallery);
        i.putExtra("SkipConfirmation", showSkipOption);

        startActivityForResult(i, REQUEST_CODE_INLINE_EDIT);
    }

    public static String getFieldMapping(int id)
    {
        // Names used to match fixed fields against the visibility, order and readonly lists, and
        // in getFieldIdByName. Address parts share "patientAddress" and employer address parts
        // share "employerAddress", so a setting for one applies to all four. Unknown ids give "".
        switch(id)
        {
            case PATIENT_LASTNAME:
                return "lastName";
            case PATIENT_FIRSTNAME:
                return "firstName";
            case PATIENT_MIDDLENAME:
                return "middleName";
            case PATIENT_DOB:
                return "dateOfBirth";
            case PATIENT_DEFAULT_LOCATION:
                return "servicelocation";
            case PATIENT_POS:
                return "placeOfService";
            case PATIENT_GUEST_LOCATION:
                return "guestLocation";
            case PATIENT_GUEST_POS:
                return "guestPlaceOfService";
            case PATIENT_HOSPITAL_LOCATION:
                return "hospitalLocation";
            case PATIENT_HOSPITAL_POS:
                return "hospitalPlaceOfService";
            case PATIENT_ADMIT_DATE:
                return "admitDate";
            case PATIENT_DEFAULT_ROOM:
                return "serviceroom";
            case PATIENT_REFERRING:
                return "referring";
            case PATIENT_LOCATION_TRANSFER_REASON:
                return "locTransReason";
            case PATIENT_LOCATION_TRANSFER_DATE:
                return "locTransDate";
            case PATIENT_DIALYSIS_LOCATION:
                return "dialysisLocation";
            case PATIENT_DIALYSIS_POS:
                return "dialysisPlaceOfService";
            case PATIENT_DIALYSIS_START_REASON:
                return "dialysisStartReason";
            case PATIENT_DIALYSIS_START_DATE:
                return "dialysisStartDate";
            case PATIENT_DIALYSIS_INITIAL_DATE:
                return "dialysisInitialDate";
            case PATIENT_AGE:
                return "age";
            case PATIENT_GENDER:
                return "gender";
            case PATIENT_ACCOUNT:
                return "accountno";
            case PATIENT_MRN:
                return "mrn";
            case PATIENT_SSN:
                return "ssn";
            case PATIENT_MARITAL_STATUS:
                return "maritalStatus";
            case PATIENT_ADDRESS:
            case PATIENT_CITY:
            case PATIENT_STATE:
            case PATIENT_ZIP:
                return "patientAddress";
            case PATIENT_PHONE:
                return "homePhone";
            case PATIENT_SUFFIX:
                return "suffix";
            case PATIENT_PREFIX:
                return "prefix";
            case PATIENT_DECEASED:
                return "deceased";
            case PATIENT_DATE_OF_DEATH:
                return "dateOfDeath";
            case PATIENT_FULLTIME_STUDENT:
                return "fulltimeStudent";
            case PATIENT_PARTTIME_STUDENT:
                return "parttimeStudent";
            case PATIENT_EMPLOYED:
                return "employed";
            case PATIENT_EMPLOYER_NAME:
                return "employer";
            case PATIENT_EMPLOYER_ADDRESS:
            case PATIENT_EMPLOYER_CITY:
            case PATIENT_EMPLOYER_STATE:
            case PATIENT_EMPLOYER_ZIP:
                return "employerAddress";
            case PATIENT_PHONE2:
                return "workPhone";
            case PATIENT_PHONE3:
                return "cellPhone";
            case PATIENT_EMERGENCY_NAME:
                return "emergencyContact";
            case PATIENT_EMERGENCY_PHONE:
                return "emergencyPhone";
            case PATIENT_EMERGENCY_RELATIONSHIP:
                return "emergencyRelationship";
            case PATIENT_OWNINGPHYSICIAN:
                return "ownerPhysician";
            case PATIENT_CONSULTING_PROVIDER:
                return "consultingProviders";
            case PATIENT_PCP:
                return "pcp";
            case PATIENT_NOTES:
                return "notes";
            case PATIENT_XCOVER:
                return "xcover";
            case PATIENT_LAST_SEEN:
                return "lastDateSeen";
            case PATIENT_LAST_SERVICE:
                return "lastDateOfService";
            case PATIENT_SERVICE_GROUP:
                return "serviceGroup";
            case PATIENT_EMAIL:
                return "email";
            default:
                return "";
        }
    }

    /**
     * Adapter with no items of its own: count and items come from fieldIds. getView builds every
     * field row afresh from workingPatient, so data changes appear after refreshListView or
     * refreshListViewData.
     */
    public class PatientDetailsAdapter extends ArrayAdapter {

    /**
     * One watcher serves every text row. It writes to the row at selectedPosition, not to the
     * EditText that fired.
     */
    public FieldTextWatcher textWatcher = new FieldTextWatcher();

    public Context context = null;
    public Activity activity = null;

    public RadioCheckListener radioListener = null;
    public SwitchCheckListener switchListener = null;
    public StopWatchClickListener stopWatchListener = null;

    /**
     * Field id of the EditText that holds focus, or -1. The focus listener sets it and selectRow
     * reads it.
     */
    public Integer focusedFieldId = -1;

    public LayoutInflater inflater;

    public PatientDetailsAdapter(Context context, int textViewResourceId, Activity activity) {
        super(context, textViewResourceId);

        inflater = LayoutInflater.from(context);
        this.context = context;
        this.activity = activity;

        radioListener = new RadioCheckListener();
        switchListener = new SwitchCheckListener();
        stopWatchListener = new StopWatchClickListener();

    }

        public void selectRow(View v)
        {
            // Handles a tap on a row or on its value view, whose tag is the list position. Leaving
            // the first-name row starts a forced gender lookup, and rows that are not
            // inline-editable go on to toggleSelectedItem.
            int tag = (Integer)v.getTag();

            /** LEAVING THE FIRST NAME TRIGGERS A GENDER LOOKUP **/
            if (focusedFieldId.intValue() == PATIENT_FIRSTNAME && previousPosition >= 0 && previousPosition < fieldIds.size()
                    && ((Integer)fieldIds.get(previousPosition)).intValue() == PATIENT_FIRSTNAME) {

                // Reset before the lookup, so the same departure does not trigger it twice.
                focusedFieldId = -1;
                isGenderSearch(true,false);

            } else {

                focusedFieldId = -1;
            }

            previousPosition = selectedPosition;
            selectedPosition = tag;

            Integer id = (Integer)fieldIds.get(tag);
            boolean inlineEditable = isInlineEditable(id.intValue());

            if(!inlineEditable)
            {
                /** PASS IN THE CONTAINER VIEW AND NOT THE INDIVIDUAL VIEWS **/
                toggleSelectedItem(listView.getChildAt(tag), tag);
            }
        }

    /**
     * How many items are in the data set represented by this Adapter.
     *
     * @return Count of items.
     */
    @Override
    public int getCount() {
        return fieldIds.size();
    }

    /**
     * Get the data item associated with the specified position in the data set.
     *
     * @param position Position of the item whose data we want within the adapter's
     *                 data set.
     * @return The data at the specified position.
     */
    @Override
    public Object getItem(int position) {
        return fieldIds.get(position);
    }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {

                // Position 0 is the header, chosen by mode. Every later position is a field row
                // built from the layout with one widget kind shown, and negative positions reuse
                // convertView.
                View rowView;

                if(position == 0)
                {
                    // Change-location mode shows only the patient's name above the location rows.
                    if(mode == PATIENT_CHANGE_LOCATION)
                    {
                        rowView = inflater.inflate(R.layout.patient_name_header, null);

                        TextView headerLabel = (TextView) rowView.findViewById(R.id.patient_name_label);
                        headerLabel.setText(patient.getFirstName() + " " + patient.getLastName());

                    }

                    else if(mode == PATIENT_VIEW)
                    {
                        // View mode header: the images, recordings and notes tabs close this
                        // screen with a cancel result and open the matching screen, and charges go
                        // through createNewCharges.
                        rowView = inflater.inflate(R.layout.patient_details_header, null);

                        SegmentedRadioGroup rg = (SegmentedRadioGroup) rowView.findViewById(R.id.segmented_patient_action);
                        RadioButton mPatientDetails = (RadioButton) rowView.findViewById(R.id.patient_view_details_button);
                        RadioButton mPatientImages = (RadioButton) rowView.findViewById(R.id.patient_view_images_button);
                        RadioButton mPatientRecordings = (RadioButton) rowView.findViewById(R.id.patient_view_audio_button);
                        RadioButton mPatientCharges = (RadioButton) rowView.findViewById(R.id.patient_view_charges_button);
                        RadioButton mPatientNotes = (RadioButton) rowView.findViewById(R.id.patient_view_notes_button);

                        // The details tab is checked before the listeners are attached, so drawing
                        // the header does not trigger navigation.
                        rg.check(R.id.patient_view_details_button);

                        mPatientDetails.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton button, boolean isChecked) {

                            }
                        });

                        mPatientImages.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton button, boolean isChecked) {

                                if (isChecked) {

                                    EditPatientScreen.this.setResult(ActivityDataManager.RESULT_CODE_EDIT_PATIENT_CANCEL);
                                    EditPatientScreen.this.finish();
                                    EditPatientScreen.this.overridePendingTransition(0, 0);

                                    Intent i = new Intent(Intent.ACTION_EDIT, null);
                                    i.setClass(_this, AttachmentsScreen.class);
                                    i.putExtra("Mode", 1);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivityForResult(i, PATIENT_EDIT_ACTIVITY_ID);

                                }
                            }
                        });

                        mPatientRecordings.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton button, boolean isChecked) {

                                if (isChecked) {

                                    EditPatientScreen.this.setResult(ActivityDataManager.RESULT_CODE_EDIT_PATIENT_CANCEL);
                                    EditPatientScreen.this.finish();
                                    EditPatientScreen.this.overridePendingTransition(0, 0);

                                    Intent i = new Intent(Intent.ACTION_EDIT, null);
                                    i.setClass(_this, AttachmentsScreen.class);
                                    i.putExtra("Mode", 2);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivityForResult(i, PATIENT_EDIT_ACTIVITY_ID);
                                }
                            }
                        });

                        mPatientCharges.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton button, boolean isChecked) {

                                if (isChecked) {

                                    createNewCharges();
                                }
                            }
                        });

                        mPatientNotes.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton button, boolean isChecked) {

                                if (isChecked) {

                                    EditPatientScreen.this.setResult(ActivityDataManager.RESULT_CODE_EDIT_PATIENT_CANCEL);
                                    EditPatientScreen.this.finish();
                                    EditPatientScreen.this.overridePendingTransition(0, 0);

                                    Intent i = new Intent(Intent.ACTION_EDIT, null);
                                    i.setClass(_this, NotesScreen.class);
                                    i.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                                    startActivityForResult(i, PATIENT_EDIT_ACTIVITY_ID);

                                }
                            }
                        });

                        // Notes show fallback text when empty, and tapping opens them read-only.
                        TextView patientNotes = (TextView) rowView.findViewById(R.id.patients_notes);

                        String notes = (!StringUtil.isEmpty(workingPatient.getNotes()) ? workingPatient.getNotes() : "Patient doesn't have any notes.");
                        patientNotes.setText(notes);

                        TextView addNotes = (TextView) rowView.findViewById(R.id.view_notes);

                        addNotes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                ActivityDataManager.setWorkingPatient(workingPatient);
                                ActivityDataManager.setUdfFields(udfFields);
                                ActivityDataManager.setSelectedPosition(selectedPosition);

                                editMultiLine(Integer.valueOf(PATIENT_NOTES), true);

                            }
                        });

                    }

                    else
                    {

                        /**IF ENABLE DIALYSIS FEATURES IS ON, INFLATE MIN**/
                        int header_layout = R.layout.patient_edit_header;
                        // Dialysis features use the smaller header layout.
                        if(settingsManager.isEnableDialysisFeatures()){

                            header_layout = R.layout.patient_edit_header_min;

                        }

                        rowView = inflater.inflate(header_layout, null);

                        SegmentedRadioGroup rg = (SegmentedRadioGroup) rowView.findViewById(R.id.segmented_patient_action);
                        RadioButton mQuickPatient = (RadioButton) rowView.findViewById(R.id.patient_view_quick_patient_button);
                        RadioButton mAllFields = (RadioButton) rowView.findViewById(R.id.patient_view_all_button);
                        RadioButton mRequiredFieldsOnly = (RadioButton) rowView.findViewById(R.id.patient_view_required_button);

                        // Edit mode removes the quick-patient button and gives the two remaining
                        // buttons equal weight.
                        if (mode == PATIENT_EDIT)
                        {
                            rg.removeView(mQuickPatient);
                            rg.changeButtonsImages();

                            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.5f);
                            mAllFields.setLayoutParams(params);
                            mRequiredFieldsOnly.setLayoutParams(params);

                        }

                        // The check follows requiredOnly and happens before the listeners are
                        // attached, so a redraw does not flip the view.
                        if (!requiredOnly)
                        {
                            rg.check(R.id.patient_view_all_button);
                        }
                        else
                        {
                            rg.check(R.id.patient_view_required_button);
                        }

                        if(mQuickPatient != null)
                        {
                            mQuickPatient.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                @Override
                                public void onCheckedChanged(CompoundButton button, boolean isChecked) {

                                    // Choosing quick patient saves at once, filling in placeholder
                                    // values where needed.
                                    if (isChecked)
                                    {
                                        clearFocus();
                                        saveQuickPatient();
                                    }
                                }
                            });
                        }

                        mAllFields.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton button, boolean isChecked) {

                                if (isChecked)
                                {
                                    // Each toggle acts only on a real change of requiredOnly, then
                                    // rebuilds the rows after this callback returns.
                                    if (requiredOnly)
                                    {
                                        clearFocus();
                                        requiredOnly = !requiredOnly;
                                        delayedBuildFields();
                                    }
                                }
                            }
                        });

                        mRequiredFieldsOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton button, boolean isChecked)
                            {

                                if(isChecked)
                                {
                                    if(!requiredOnly)
                                    {
                                        clearFocus();
                                        requiredOnly = !requiredOnly;
                                        delayedBuildFields();
                                    }
                                }
                            }
                        });

                        TextView patientNotes = (TextView) rowView.findViewById(R.id.patients_notes);

                        String notes = (!StringUtil.isEmpty(workingPatient.getNotes()) ? workingPatient.getNotes() : "Patient doesn't have any notes.");
                        patientNotes.setText(notes);

                        TextView editNotes = (TextView) rowView.findViewById(R.id.edit_notes);

                        editNotes.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Passes the same state as toggleSelectedItem, so the notes editor
                                // and the result handler see the current working patient and UDF
                                // fields.
                                ActivityDataManager.setWorkingPatient(workingPatient);
                                ActivityDataManager.setUdfFields(udfFields);
                                ActivityDataManager.setSelectedPosition(selectedPosition);

                                editMultiLine(Integer.valueOf(PATIENT_NOTES), false);

                            }
                        });

                    }
                }

                else if(position > 0)
                {

                    // Every field row inflates the same layout, which holds all widget kinds; only
                    // one of them is made visible below.
                    rowView = inflater.inflate(R.layout.patient_details_item, null);

                    TextView nameView = (TextView)rowView.findViewById(R.id.cellLeftView);
                    EditText valueView = (EditText)rowView.findViewById(R.id.cellRightView);
                    TextView valueReadonlyView = (TextView)rowView.findViewById(R.id.cellRightViewReadonly);
                    Switch switchView = (Switch)rowView.findViewById(R.id.cellRightSwitchButton);
                    SegmentedRadioGroup rg = (SegmentedRadioGroup)rowView.findViewById(R.id.segmentedRightView);
                    Button buttonStopWatch = (Button)rowView.findViewById(R.id.buttonRightView);
                    View colorView = rowView.findViewById(R.id.cellRightRectangleView);

                    nameView.setSingleLine();

                    valueView.setSingleLine();
                    // ACTION_DOWN records the row before focus and typing begin, so
                    // FieldTextWatcher writes to it. Returning false leaves the touch to the
                    // EditText.
                    valueView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {
                            if(event.getAction()== MotionEvent.ACTION_DOWN)
                            {
                                int tag = ((Integer) v.getTag()).intValue();
                                previousPosition = selectedPosition;
                                selectedPosition = tag;
                            }

                            return false;
                        }
                    });

                    valueView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            selectRow(v);

                        }
                    });

                    // Gaining focus records the field and puts the cursor at the end; losing focus
                    // resets focusedFieldId.
                    valueView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {

                            int tag = ((Integer) v.getTag()).intValue();
                            Integer id = (Integer)fieldIds.get(tag);

                            if (hasFocus)
                            {

                                focusedFieldId = id;
                                EditText e = (EditText) v;
                                e.setSelection(e.getText().length());

                            } else {

                                if(focusedFieldId.intValue() == PATIENT_FIRSTNAME && previousPosition == PATIENT_FIRSTNAME)
                                {

                                    focusedFieldId = -1;
                                    return;

                                }

                                focusedFieldId = -1;

                            }

                        }
                    });

                    // The colour box records its row on touch and, on click, goes through
                    // selectRow like a tapped value.
                    colorView.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v)
                        {

                            selectRow(v);

                        }

                    });

                    colorView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event)
                        {

                            if(event.getAction()== MotionEvent.ACTION_DOWN)
                            {
                                int tag = ((Integer) v.getTag()).intValue();

                                previousPosition = selectedPosition;
                                selectedPosition = tag;

                            }

                            return false;
                        }
                    });

                    // Widget choice: checkbox and colour box are checked first. For UDFs that are
                    // not inline-editable, checkbox, segmented and stopwatch are tried in turn.
                    // The shown precedence is segmented, checkbox, stopwatch, colour box, then
                    // text.
                    Integer id = (Integer)fieldIds.get(position);
                    boolean inlineEditable = isInlineEditable(id.intValue());

                    boolean isCheckbox = isCheckBox(id.intValue());
                    boolean isColorBox = isColorBox(id.intValue());
                    boolean isSegmentedField = false;
                    boolean isStopWatch = false;

                    UdfField udfField = null;

                    if(id.intValue() >= PATIENT_UDF_START)
                    {
                        udfField = UdfUtil.getUdfField(udfFields, id-PATIENT_UDF_START);

                        if(!inlineEditable)
                        {
                            isCheckbox = UdfUtil.isUdfFieldCheckBox(udfFields,id-PATIENT_UDF_START);
                        }
                        if(!inlineEditable && !isCheckbox)
                        {
                            isSegmentedField = UdfUtil.isUdfFieldSegmented(udfFields, id-PATIENT_UDF_START);

                        }
                        if(!inlineEditable && !isCheckbox && !isSegmentedField)
                        {

                            isStopWatch = UdfUtil.isUdfFieldStopWatch(udfFields, id-PATIENT_UDF_START);

                        }
                    }

                    // The segmented group is emptied first because its buttons are rebuilt for the
                    // current value.
                    rg.removeAllViews();

                    boolean isReadonly = isReadonly(id.intValue(), readonlyVisibility);

                    if(isSegmentedField)
                    {

                        valueView.setVisibility(View.INVISIBLE);
                        valueReadonlyView.setVisibility(View.INVISIBLE);
                        switchView.setVisibility(View.INVISIBLE);

                        rg.setVisibility(View.VISIBLE);
                        buttonStopWatch.setVisibility(View.INVISIBLE);
                        colorView.setVisibility(View.INVISIBLE);

                    } else if(isCheckbox)
                    {

                        valueView.setVisibility(View.INVISIBLE);
                        valueReadonlyView.setVisibility(View.INVISIBLE);
                        switchView.setVisibility(View.VISIBLE);

                        rg.setVisibility(View.INVISIBLE);
                        buttonStopWatch.setVisibility(View.INVISIBLE);
                        colorView.setVisibility(View.INVISIBLE);

                    }else if(isStopWatch)
                    {

                        valueView.setVisibility(View.INVISIBLE);
                        valueReadonlyView.setVisibility(View.INVISIBLE);
                        switchView.setVisibility(View.INVISIBLE);

                        rg.setVisibility(View.INVISIBLE);
                        buttonStopWatch.setVisibility(View.VISIBLE);
                        colorView.setVisibility(View.INVISIBLE);

                    }else if(isColorBox) {

                        valueView.setVisibility(View.INVISIBLE);
                        valueReadonlyView.setVisibility(View.INVISIBLE);
                        switchView.setVisibility(View.INVISIBLE);

                        rg.setVisibility(View.INVISIBLE);
                        buttonStopWatch.setVisibility(View.INVISIBLE);

                        colorView.setVisibility(View.VISIBLE);

                    }else
                    {

                        /** VIEW MODE OR READONLY THEN SHOW THE TEXTVIEW**/
                        valueView.setVisibility((mode == PATIENT_VIEW || isReadonly) ? View.INVISIBLE : View.VISIBLE);
                        // Text rows show the EditText when editable, and the plain TextView in
                        // view mode or when readonly.
                        valueReadonlyView.setVisibility((mode != PATIENT_VIEW && !isReadonly) ? View.INVISIBLE : View.VISIBLE);
                        switchView.setVisibility(View.INVISIBLE);
                        rg.setVisibility(View.INVISIBLE);
                        buttonStopWatch.setVisibility(View.INVISIBLE);
                        colorView.setVisibility(View.INVISIBLE);

                    }

                    nameView.setText(getFieldLabel(id.intValue()));

                    /** REQUIRED FIELDS ARE RED, READONLY FIELDS GRAY **/
                    boolean isRequired = isRequired(id.intValue(), fieldVisibility);

                    // Required labels are red and others black. In edit or change-location mode, a
                    // readonly field is gray either way.
                    if (isRequired)
                    {

                        nameView.setTextColor((mode == PATIENT_EDIT || mode == PATIENT_CHANGE_LOCATION) && isReadonly ? Color.GRAY : Color.RED);

                    } else
                    {

                        nameView.setTextColor((mode == PATIENT_EDIT || mode == PATIENT_CHANGE_LOCATION) && isReadonly ? Color.GRAY :Color.BLACK);
                    }

                    // Only inline-editable rows take focus; other rows respond through click
                    // listeners.
                    valueView.setFocusable(inlineEditable);

                    // Every widget carries the list position, which is the key the listeners use
                    // to find the field in fieldIds.
                    valueView.setTag(new Integer(position));
                    valueReadonlyView.setTag(new Integer(position));
                    colorView.setTag(new Integer(position));
                    switchView.setTag(new Integer(position));
                    buttonStopWatch.setTag(new Integer(position));
                    rg.setTag(new Integer(position));

                    if(isSegmentedField)
                    {

                        /** BUILD VIEW BASED ON ACTUAL VALUES**/
                        ArrayList values = udfField.getUdf().getValues();

                        // A blank first button stands for an empty value, followed by one button
                        // per UDF value, checked when it equals the display value. Checks are set
                        // before the listener is attached, so building the row writes nothing.
                        String fieldValue = ActivityDataUtil.getFieldValue(workingPatient, id.intValue(), udfFields);
                        fieldValue = getDenormalizedFieldValue(fieldValue, id.intValue());

                        RadioButton rb = UdfUtil.buildRadioButton(context, activity, "");
                        rb.setChecked(StringUtil.isEmpty(fieldValue));
                        rb.setOnCheckedChangeListener(radioListener);
                        rb.setTag(new Integer(position));
                        rg.addView(rb);

                        for (int i=0; i<values.size(); i++) {

                            UdfValue val = (UdfValue)values.get(i);
                            String stringValue = val.getValue();

                            rb = UdfUtil.buildRadioButton(context, activity, stringValue);

                            rb.setChecked(StringUtil.isSame(fieldValue, stringValue));
                            rb.setOnCheckedChangeListener(radioListener);
                            rb.setTag(new Integer(position));

                            rg.addView(rb);

                        }

                        rg.changeButtonsImages();

                        rg.setEnabled(!isReadonly);

                    }

                    else if(isCheckbox)
                    {
                        String fieldValue = ActivityDataUtil.getFieldValue(workingPatient, id.intValue(), udfFields);
                        fieldValue = getDenormalizedFieldValue(fieldValue, id.intValue());

                        // Checked means the stored string "true". The state is set before the
                        // listener is attached, so binding does not write back. View mode, and
                        // readonly fields in edit or change-location mode, disable it.
                        switchView.setChecked(StringUtil.isSame("true", fieldValue));

                        switchView.setEnabled((mode == PATIENT_VIEW) ? false : ((mode == PATIENT_EDIT || mode == PATIENT_CHANGE_LOCATION) && isReadonly) ? false : true);

                        switchView.setOnCheckedChangeListener(switchListener);

                    }else if(isStopWatch)
                    {

                        String fieldValue = ActivityDataUtil.getFieldValue(workingPatient, id.intValue(), udfFields);
                        fieldValue = getDenormalizedFieldValue(fieldValue, id.intValue());

                        // The button reads Stop in red once the stored value is the same as "stop"
                        // under StringUtil.isSame, and Start in blue otherwise.
                        boolean start = !StringUtil.isSame("stop", fieldValue);

                        buttonStopWatch.setText(start ? "Start" : "Stop");
                        buttonStopWatch.setBackgroundColor(start ? Color.BLUE : Color.RED);

                        buttonStopWatch.setOnClickListener(stopWatchListener);

                        buttonStopWatch.setEnabled(!isReadonly);

                    } else if(isColorBox)
                    {

                        String fieldValue = ActivityDataUtil.getFieldValue(workingPatient, id.intValue(), udfFields);
                        fieldValue = getDenormalizedFieldValue(fieldValue, id.intValue());

                        // An empty value shows as transparent and semicolons are stripped. A
                        // string Color.parseColor cannot read throws IllegalArgumentException.
                        colorView.setBackgroundColor(Color.parseColor(fieldValue.equals("") ? "#00000000" : fieldValue.replaceAll(";", "")));
                        colorView.setEnabled((mode == PATIENT_VIEW)? false : ((mode == PATIENT_EDIT || mode == PATIENT_CHANGE_LOCATION) && isReadonly) ? false : true);

                    } else
                    {
                        // The shared watcher is detached while the text is set; otherwise filling
                        // the row would write this text into the row at selectedPosition.
                        valueView.removeTextChangedListener(textWatcher);

                        String fieldValue = ActivityDataUtil.getFieldValue(workingPatient, id.intValue(), udfFields);

                        String valueString = getDenormalizedFieldValue(fieldValue, id.intValue());

                        valueView.setText(valueString);
                        valueReadonlyView.setText(valueString);
                        valueView.addTextChangedListener(textWatcher);

                    }

                    // Row taps are wired only for editable rows that are not colour boxes. Inline
                    // rows focus their EditText, and other rows open through selectRow.
                    if(valueReadonlyView.getVisibility() == View.INVISIBLE && !isColorBox)
                    {
                        if(inlineEditable) {

                            rowView.setOnClickListener(new EditTextClickListener(valueView));

                        }else
                        {

                            rowView.setOnClickListener(new RowClickListener(valueView));

                        }
                    }

                    /** RESTORE THE FOCUS ONCE THE LAST ROW HAS BEEN LAID OUT **/
                    if(pendingFocusPosition !=-1 && listView.getLastVisiblePosition() == position)
                    {
                        // The saved focus position is used once, when the last visible row is laid
                        // out.
                        selectedPosition = pendingFocusPosition;
                        pendingFocusPosition = -1;

                        delayedSetFocus(selectedPosition);

                    }

                }

                else
                {
                    rowView = convertView;
                }

                return rowView;

            }

    /**
     * Returns the number of types of Views that will be created by
     * {@link #getView}.
     *
     * @see #getItemViewType(int)
     * @see #getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount();
    }

    /**
     * @return True if this adapter doesn't contain any data.  This is used to
     * determine whether the empty view should be displayed.
     */
    @Override
    public boolean isEmpty() {

        // buildFields always puts the header id first, so the list is empty only before the first
        // build.
        return fieldIds.size() == 0;
    }

    /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     *
     * @param observer the object that gets notified when the data set changes.
     */
    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        super.registerDataSetObserver(observer);
    }

    /**
     * Unregister an observer that has previously been registered with this adapter via
     * {@link #registerDataSetObserver}.
     *
     * @param observer the object to unregister.
     */
    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        super.unregisterDataSetObserver(observer);
    }

    /**
     * Implement this method and return false to disable selection and click events for subviews.
     *
     * @return true if all items in the adapter are enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Get the row id associated with the specified position in the list.
     *
     * @param position The position of the item within the adapter's data set whose row id we want.
     * @return The id of the item at the specified position.
     */
    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they change when the rows are rebuilt.
        return position;
    }

    /**
     * Get the type of View that will be created by getView(int, View, android.view.ViewGroup) for the specified item.
     *
     * @param position The position of the item within the adapter's data set whose view type we want.
     * @return An integer representing the type of View.
     * @see #getViewTypeCount()
     */
    @Override
    public int getItemViewType(int position) {

        return 1;

    }

    /**
     * Indicates whether the item ids are stable across changes to the underlying data.
     *
     * @return True if the same id always refers to the same object.
     */
    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Implement this method and return false to disable selection and click events for subviews.
     *
     * @param position the position of the item to query.
     * @return true if the item is enabled.
     */
    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    public class FieldTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Each keystroke stores the whole text on the row at selectedPosition and runs
            // fieldChanged. There is no redraw here, so the EditText keeps focus unless
            // fieldChanged rebuilds or redraws.
            if(selectedPosition >=0 && selectedPosition < fieldIds.size())
            {
                Integer id = (Integer)fieldIds.get(selectedPosition);

                /** SAVE STATEFUL CHANGE ON THE FLY **/
                ActivityDataUtil.setFieldValue(workingPatient, id.intValue(), s.toString(), udfFields);

                fieldChanged(id.intValue());
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
    }

    public class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // Stores "true" or "false" for the switch's row, runs fieldChanged and redraws.
            Switch checkbox = (Switch) buttonView;
            Integer tag = (Integer) checkbox.getTag();

            previousPosition = selectedPosition;
            selectedPosition = tag.intValue();

            Integer id = (Integer)fieldIds.get(selectedPosition);

            ActivityDataUtil.setFieldValue(workingPatient, id.intValue(), isChecked ? "true" : "false", udfFields);
            fieldChanged(id.intValue());

            refreshListView();

        }
    }

    public class RadioCheckListener implements CompoundButton.OnCheckedChangeListener {

        @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

           // Unchecking events are ignored. The newly checked button's text is stored, so the
           // blank first button stores an empty string.
           if (!isChecked) return;
           RadioButton selectedButton = (RadioButton) buttonView;
           Integer tag = (Integer) selectedButton.getTag();
           String label = selectedButton.getText().toString();

           previousPosition = selectedPosition;
           selectedPosition = tag.intValue();

           Integer id = (Integer)fieldIds.get(selectedPosition);

           ActivityDataUtil.setFieldValue(workingPatient, id.intValue(), label, udfFields);
           fieldChanged(id.intValue());

           refreshListView();

       }
   }

    public class StopWatchClickListener implements View.OnClickListener {

       @Override
       public void onClick(View v) {

            Button button = (Button) v;
            Integer tag = (Integer) button.getTag();
            String label = button.getText().toString();

            // The button text decides the action: any label that is not the same as "stop" under
            // StringUtil.isSame starts the stopwatch. Starting shows Stop in red, stores "Stop"
            // and stamps the start fields; stopping shows Start in blue, stores "Start" and stamps
            // the end fields.
            boolean start = !StringUtil.isSame("stop", label);

            previousPosition = selectedPosition;
            selectedPosition = tag.intValue();

            Integer id = (Integer)fieldIds.get(selectedPosition);

           button.setText(start ? "Stop" : "Start");
           button.setBackgroundColor(start ? Color.RED : Color.BLUE);

           String fieldValueStopWatch = start ? "Stop" : "Start";

           ActivityDataUtil.setFieldValue(workingPatient, id.intValue(), fieldValueStopWatch, udfFields);
           // The stamps are written before fieldChanged and the redraw, so the new date and time
           // rows appear at once.
           updateStopWatchFields(id, start);

           fieldChanged(id.intValue());

            refreshListView();

       }
   }

    public class EditTextClickListener implements View.OnClickListener {

        public EditText editText = null;

        public EditTextClickListener(EditText editText) {

            this.editText = editText;
        }

        @Override
        public void onClick(View v) {

            // Records the row, focuses its EditText and raises the keyboard.
            int tag = ((Integer) editText.getTag()).intValue();

            previousPosition = selectedPosition;
            selectedPosition = tag;

            editText.requestFocus();
            showKeyboard(editText);

        }
    }

   public class RowClickListener implements View.OnClickListener {

       public EditText editText = null;

       public RowClickListener(EditText editText) {

           this.editText = editText;

       }

       @Override
       public void onClick(View v) {

           // Drops focus, then handles the tap as a tap on the row's value view.
           clearFocus();
           selectRow(editText);

           v.requestFocus();

       }
   }
}

}
