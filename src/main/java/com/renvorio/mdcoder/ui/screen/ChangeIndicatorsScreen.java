/*
 * An Android screen for editing a patient's indicator user-defined fields (udfs) in a ListView,
 * then saving them. onCreate makes workingPatient, either as a copy of the current patient or
 * restored from ActivityDataManager. It builds udfFields from the udf definitions and that
 * patient's values, and fills visibleFieldIds with a header marker plus every visible indicator
 * field id. IndicatorListAdapter draws one row per id. Row widgets, pickers and editor results
 * write into workingPatient, call fieldChanged to recheck visibility, and redraw. The shared
 * selectedPosition ties a tapped row to the callback that later writes its value. trySave
 * validates the required visible fields and, if they pass, merges workingPatient into
 * currentPatient and persists it.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.Activity;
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
import android.view.MenuInflater;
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

import app.ui.handlers.ChangeIndicatorClickListener;
import app.ui.handlers.ChangeIndicatorsApplyFlaggedListener;
import app.ui.handlers.ChangeIndicatorsApplyListener;
import app.ui.handlers.ChangeIndicatorsDismissListener;
import app.ui.handlers.IndicatorDateSetListener;
import app.util.DataHelpers;

import com.bruce.pickerview.popwindow.DatePickerPopWin;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.ActivityDataUtil;
import com.renvorio.mdcoder.dao.UdfManager;
import com.renvorio.mdcoder.dao.model.UdfValue;
import com.renvorio.mdcoder.dao.model.VisibleFormType;
import com.renvorio.mdcoder.ui.component.UdfField;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.CaseTypeVisibilityUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PatientUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.TextUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.simonvt.timepicker.TimePicker;
import net.simonvt.timepicker.TimePickerDialog;

/**
 * Implementing the picker listener lets the single-item picker dialog opened from
 * toggleSelectedItem report back through onActivityResultPicker, which reuses onActivityResult.
 */
public class ChangeIndicatorsScreen extends RpcAwareScreen implements SingleItemPickerDialog.SingleItemPickerDialogListener {
    // Field ids at or above this offset refer to udf fields
    private static final int UDF_OFFSET = 57;

    /**
     * The dialog's positive button runs the full save path (validation included) and the negative
     * button leaves with the BACK result. Any other button index falls through the switch and does
     * nothing.
     */
    private DialogInterface.OnClickListener listener =
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    switch (i) {
                        case Dialog.BUTTON_POSITIVE:
                            saveScreen(ChangeIndicatorsScreen.this);
                            break;
                        case Dialog.BUTTON_NEGATIVE:
                            cancelScreen(ChangeIndicatorsScreen.this);
                            break;
                    }
                }
            };

    /**
     * The patient loaded from patientManager in onCreate. It only changes when trySave merges in
     * the working copy, or when rpcResultCallback applies server results or replaces it with a
     * merged duplicate.
     */
    public Patient currentPatient = null;
    /**
     * Built in onCreate. Index i in this vector corresponds to field id i + UDF_OFFSET everywhere
     * on this screen, so the vector's order must stay fixed while the screen is open.
     */
    public Vector<UdfField> udfFields = null;
    /**
     * Scratch copy that every edit goes into. It is pushed into ActivityDataManager on
     * onSaveInstanceState and before any editor is launched, so it survives activity recreation
     * and is visible to the editor screens.
     */
    public Patient workingPatient = null;
    /**
     * Replaced in onCreate by the parsed visibility string of the patient form type.
     */
    public Vector formVisibility = new Vector();
    /**
     * Maps list positions to field ids. Position 0 always holds -1 for the patient-name header, so
     * real fields start at position 1. Only buildFields rebuilds it.
     */
    public Vector<Integer> visibleFieldIds;
    /**
     * List position of the row being edited, -1 until one is chosen. It is set by touches, clicks
     * and the widget listeners, and is read later by the text watcher, the time picker callbacks
     * and onActivityResult.
     */
    public int selectedPosition = -1;
    public ListView listView;

    /**
     * Static forwarder so the external dialog button handlers, which only hold a screen reference,
     * can reopen the date picker for a field.
     */
    public static void openDatePicker(ChangeIndicatorsScreen changeIndicatorsScreen, Integer fieldId, boolean toggleDialog) {
        changeIndicatorsScreen.showDatePicker(fieldId, toggleDialog);
    }

    /**
     * Adapter whose contents come from visibleFieldIds rather than from ArrayAdapter's own array.
     * Count, items and row views are all derived from that vector, so it must be notified after
     * the vector changes.
     */
    public class IndicatorListAdapter extends ArrayAdapter {
        public LayoutInflater inflater;

        public Context context = null;
        public Activity activity = null;

        /**
         * One instance of each listener is shared by all rows. Each finds its row through the
         * Integer position tag that getView sets on every widget.
         */
        public RadioChangeListener radioListener = null;
        public SwitchChangeListener switchListener = null;
        public StopWatchClickListener buttonListener = null;

        /**
         * Single watcher shared by all rows. getView detaches it before filling a field
         * programmatically so filling does not count as an edit.
         */
        public FieldTextWatcher textWatcher = new FieldTextWatcher();

        /**
         * Writes every keystroke straight into workingPatient for the row at selectedPosition.
         * This relies on the touch listener in getView having set selectedPosition before typing
         * starts. Positions outside visibleFieldIds are ignored.
         */
        public class FieldTextWatcher implements TextWatcher {
            public void afterTextChanged(Editable s) {
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            /**
             * Each change also runs fieldChanged, so typing into a trigger field can show or hide
             * other rows while the user types.
             */
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (selectedPosition >= 0 && selectedPosition < visibleFieldIds.size()) {
                    Integer fieldId = visibleFieldIds.get(selectedPosition);
                    ActivityDataUtil.setFieldValue(workingPatient, fieldId, s.toString(), udfFields);
                    fieldChanged(fieldId);
                }
            }
        }

        /**
         * Used as the row click handler for inline-editable fields. Tapping anywhere on the row
         * selects that position, focuses the text box and opens the keyboard.
         */
        public class EditTextClickListener implements View.OnClickListener {
            public EditText editText = null;

            public EditTextClickListener(EditText editText) {
                this.editText = editText;
            }

            @Override
            public void onClick(View v) {
                int tagPos = (Integer) editText.getTag();
                selectedPosition = tagPos;
                editText.requestFocus();
                showKeyboard(editText);
            }
        }

        /**
         * Used as the row click handler for fields that are not inline-editable. Focus is cleared
         * first so no text box keeps writing. onRowClicked may open an editor, and the tapped row
         * then takes focus.
         */
        public class RowClickListener implements View.OnClickListener {
            public EditText editText = null;

            public RowClickListener(EditText editText) {
                this.editText = editText;
            }

            @Override
            public void onClick(View view) {
                clearFocus();
                onRowClicked(editText);
                view.requestFocus();
            }
        }

        /**
         * Stores the switch state as the literal strings "true" and "false", which is also the
         * form getView compares against when it redraws the switch.
         */
        public class SwitchChangeListener implements CompoundButton.OnCheckedChangeListener {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Switch b = (Switch) buttonView;
                Integer tagPos = (Integer) b.getTag();
                String textValue = isChecked ? "true" : "false";

                // selectedPosition must be set before the field id is looked up from it.
                selectedPosition = tagPos;

                Integer fieldId = visibleFieldIds.get(selectedPosition);
                ActivityDataUtil.setFieldValue(workingPatient, fieldId, textValue, udfFields);
                fieldChanged(fieldId);
                // fieldChanged only rebuilds the list when visibility changed, so a redraw is
                // forced here to show the new value either way.
                refreshListView();
            }
        }

        /**
         * Toggles a timer-style field. isStart is true unless the button's current label equals
         * "stop" according to StringUtil.isSame. On start the button becomes a red "Stop" and the
         * field stores "Stop"; otherwise it becomes a blue "Start" and stores "Start".
         */
        public class StopWatchClickListener implements View.OnClickListener {

            public void onClick(View v) {
                Button b = (Button) v;
                Integer tagPos = (Integer) b.getTag();
                String oldTextValue = b.getText().toString();
                boolean isStart = !StringUtil.isSame("stop", oldTextValue);

                selectedPosition = tagPos;

                Integer fieldId = visibleFieldIds.get(selectedPosition);

                // Update the button's text and color
                b.setText(isStart ? "Stop" : "Start");
                b.setBackgroundColor(isStart ? Color.RED : Color.BLUE);

                // Update the field's value
                String currentStopWatchValue = isStart ? "Stop" : "Start";
                // The stored field value is the same text the button now shows.
                String buttonValue = currentStopWatchValue;
                ActivityDataUtil.setFieldValue(workingPatient, fieldId, buttonValue, udfFields);
                // Timestamps are filled before fieldChanged so visibility rules that depend on the
                // time fields see the new values.
                applyStopWatchTimes(fieldId, isStart);
                fieldChanged(fieldId);
                refreshListView();
            }
        }

        /**
         * Handles taps on the segmented choices. The stored value is the button text, and the
         * leading blank button stores an empty value.
         */
        public class RadioChangeListener implements CompoundButton.OnCheckedChangeListener {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking one radio button unchecks the previous one and fires a false event too.
                // Ignoring those events means each selection writes exactly once.
                if (!isChecked) {
                    return;
                }

                RadioButton b = (RadioButton) buttonView;
                Integer tagPos = (Integer) b.getTag();
                String textValue = b.getText().toString();

                selectedPosition = tagPos;

                Integer fieldId = visibleFieldIds.get(selectedPosition);
                ActivityDataUtil.setFieldValue(workingPatient, fieldId, textValue, udfFields);
                fieldChanged(fieldId);
                refreshListView();
            }
        }

        /**
         * The three shared listeners are created here, once per adapter, and reused by every row.
         */
        public IndicatorListAdapter(Context context, int textViewResourceId, Activity activity) {
            super(context, textViewResourceId);

            inflater = LayoutInflater.from(context);
            this.context = context;
            this.activity = activity;

            radioListener = new RadioChangeListener();
            switchListener = new SwitchChangeListener();
            buttonListener = new StopWatchClickListener();
        }

        /**
         * The view tag holds the list position. Inline-editable rows are edited in place through
         * the keyboard, so only other rows go on to toggleSelectedItem, which opens an editor or
         * picker by field type.
         */
        public void onRowClicked(View view) {
            int tagPos = (Integer) view.getTag();

            selectedPosition = tagPos;

            Integer fieldId = visibleFieldIds.get(selectedPosition);
            if (!isInlineEditable(fieldId)) {
                toggleSelectedItem(listView.getChildAt(tagPos), tagPos);
            }
        }

        /**
         * Includes the header row. An empty screen with only the header still returns 1.
         */
        @Override
        public int getCount() {
            return visibleFieldIds.size();
        }

        @Override
        public boolean isEmpty() {
            return (visibleFieldIds.size() == 0);
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        /**
         * Inflates a fresh row on every call and ignores convertView, so no state is carried over
         * from recycled rows. Position 0 is the name header. Every other position shows exactly
         * one value widget, chosen from the field id.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            UdfField field = null;

            // Patient name is the first item in the ListView
            if (position == 0) {
                v = inflater.inflate(R.layout.patient_name_header, null);

                TextView textView = (TextView) v.findViewById(R.id.patient_name_label);
                textView.setText(currentPatient.getFirstName() + " " + currentPatient.getLastName());

            } else if (position > 0) {
                v = inflater.inflate(R.layout.patient_details_item, null);

                TextView labelText = (TextView) v.findViewById(R.id.cellLeftView);
                EditText inputText = (EditText) v.findViewById(R.id.cellRightView);
                TextView readonlyText = (TextView) v.findViewById(R.id.cellRightViewReadonly);
                Switch switchButton = (Switch) v.findViewById(R.id.cellRightSwitchButton);
                SegmentedRadioGroup radioGroup = (SegmentedRadioGroup) v.findViewById(R.id.segmentedRightView);
                Button stopWatchButton = (Button) v.findViewById(R.id.buttonRightView);

                labelText.setSingleLine();
                inputText.setSingleLine();

                // Records the row position on ACTION_DOWN, before focus and typing, so
                // FieldTextWatcher writes to this row. It returns false so the normal touch, focus
                // and click handling still runs.
                inputText.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_DOWN) {
                            int tagPos = (Integer) view.getTag();

                            selectedPosition = tagPos;
                        }

                        return false;
                    }
                });

                // A tap on the text box itself takes the same path as a row tap.
                inputText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        onRowClicked(view);
                    }
                });

                // When the box gains focus the cursor is placed at the end of the existing text.
                inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View view, boolean b) {
                        int tagPos = (Integer) view.getTag();
                        Integer fieldId = visibleFieldIds.get(tagPos);

                        if (b) {
                            EditText editText = (EditText) view;
                            editText.setSelection(editText.getText().length());
                        }
                    }
                });

                // Widget choice runs in the order inline text, switch, segmented, timer button,
                // plain text. Each later test only runs if the earlier ones failed, so a udf that
                // reports both checkbox and segmented shows as a switch. Ids below UDF_OFFSET
                // leave every flag false and get the plain text box.
                Integer fieldId = (Integer) visibleFieldIds.get(position);
                boolean isFieldInline = isInlineEditable(fieldId);
                boolean isFieldCheckbox = isCheckBoxField(fieldId);

                boolean isFieldSegmented = false;
                boolean isFieldStopWatch = false;

                if (fieldId >= UDF_OFFSET) {
                    field = DataHelpers.getUdfFieldAt(fieldId, UDF_OFFSET, udfFields);

                    if (!isFieldInline) {
                        isFieldCheckbox = UdfUtil.isUdfFieldCheckBox(udfFields, fieldId - UDF_OFFSET);
                    }

                    if (!isFieldInline && !isFieldCheckbox) {
                        isFieldSegmented = UdfUtil.isUdfFieldSegmented(udfFields, fieldId - UDF_OFFSET);
                    }

                    if (!isFieldInline && !isFieldCheckbox && !isFieldSegmented) {
                        isFieldStopWatch = UdfUtil.isUdfFieldStopWatch(udfFields, fieldId - UDF_OFFSET);
                    }
                }

                // Clears any radio buttons before segmented choices are rebuilt, so the group
                // never holds stale or duplicate choices.
                radioGroup.removeAllViews();

                // Exactly one widget is made visible per row. INVISIBLE rather than GONE keeps the
                // layout the same for every row type.
                if (isFieldSegmented) {
                    inputText.setVisibility(View.INVISIBLE);
                    readonlyText.setVisibility(View.INVISIBLE);
                    switchButton.setVisibility(View.INVISIBLE);
                    radioGroup.setVisibility(View.VISIBLE);
                    stopWatchButton.setVisibility(View.INVISIBLE);
                } else if (isFieldCheckbox) {
                    inputText.setVisibility(View.INVISIBLE);
                    readonlyText.setVisibility(View.INVISIBLE);
                    switchButton.setVisibility(View.VISIBLE);
                    radioGroup.setVisibility(View.INVISIBLE);
                    stopWatchButton.setVisibility(View.INVISIBLE);
                } else if (isFieldStopWatch) {
                    inputText.setVisibility(View.INVISIBLE);
                    readonlyText.setVisibility(View.INVISIBLE);
                    switchButton.setVisibility(View.INVISIBLE);
                    radioGroup.setVisibility(View.INVISIBLE);
                    stopWatchButton.setVisibility(View.VISIBLE);
                } else {
                    inputText.setVisibility(View.VISIBLE);
                    readonlyText.setVisibility(View.INVISIBLE);
                    switchButton.setVisibility(View.INVISIBLE);
                    radioGroup.setVisibility(View.INVISIBLE);
                    stopWatchButton.setVisibility(View.INVISIBLE);
                }

                labelText.setText(getFieldLabel(fieldId));
                // Required fields are flagged with a red label. trySave uses the same test when
                // validating.
                labelText.setTextColor(isRequiredField(fieldId) ? Color.RED : Color.BLACK);
                // Non-inline text boxes cannot take focus, so a tap on them goes to the click path
                // and the external editor instead of the keyboard.
                inputText.setFocusable(isFieldInline);
                // Every widget gets the same position tag, because the shared listeners recover
                // the row from whichever widget fired.
                inputText.setTag(new Integer(position));
                readonlyText.setTag(new Integer(position));

                switchButton.setTag(new Integer(position));
                stopWatchButton.setTag(new Integer(position));

                radioGroup.setTag(new Integer(position));

                // A blank button comes first. It is checked when the stored value is empty and
                // lets the user clear the field. One button per list value follows, checked when
                // it equals the stored value. For values A, B, C with "B" stored, there are four
                // buttons and the third is checked.
                if (isFieldSegmented) {
                    ArrayList<UdfValue> lovList = field.getUdf().getValues();

                    String fieldValue = getDenormalizedFieldValue(ActivityDataUtil.getFieldValue(workingPatient, fieldId, udfFields), fieldId);

                    RadioButton b = UdfUtil.buildRadioButton(context, activity, "");
                    b.setChecked(StringUtil.isEmpty(fieldValue));
                    b.setOnCheckedChangeListener(radioListener);
                    b.setTag(new Integer(position));
                    radioGroup.addView(b);

                    for (int i = 0; i < lovList.size(); i++) {
                        String value = lovList.get(i).getValue();
                        RadioButton rb = UdfUtil.buildRadioButton(context, activity, value);
                        rb.setChecked(StringUtil.isSame(fieldValue, value));
                        rb.setOnCheckedChangeListener(radioListener);
                        rb.setTag(new Integer(position));
                        radioGroup.addView(rb);
                    }

                    // Called after all buttons are added so the segmented group can style the
                    // first, middle and last buttons.
                    radioGroup.changeButtonsImages();
                } else if (isFieldCheckbox) {
                    String fieldValue = getDenormalizedFieldValue(ActivityDataUtil.getFieldValue(workingPatient, fieldId, udfFields), fieldId);
                    // Only the exact stored text "true" (as judged by StringUtil.isSame) turns the
                    // switch on. Empty or any other value shows it off.
                    switchButton.setChecked(StringUtil.isSame("true", fieldValue));
                    switchButton.setOnCheckedChangeListener(switchListener);
                } else if (isFieldStopWatch) {
                    String fieldValue = getDenormalizedFieldValue(ActivityDataUtil.getFieldValue(workingPatient, fieldId, udfFields), fieldId);
                    // The label and color come from the stored value using the same "stop" test as
                    // the click handler, so a redraw after a tap keeps the button consistent with
                    // the saved state.
                    boolean isStart = !StringUtil.isSame("stop", fieldValue);

                    stopWatchButton.setText(isStart ? "Start" : "Stop");
                    stopWatchButton.setBackgroundColor(isStart ? Color.BLUE : Color.RED);
                    stopWatchButton.setOnClickListener(buttonListener);
                } else {
                    // The watcher is detached while the box is filled from stored data. Otherwise
                    // setText would write the value back and run fieldChanged on every redraw.
                    inputText.removeTextChangedListener(textWatcher);
                    inputText.setText(getDenormalizedFieldValue(ActivityDataUtil.getFieldValue(workingPatient, fieldId, udfFields), fieldId));
                    readonlyText.setText(getDenormalizedFieldValue(ActivityDataUtil.getFieldValue(workingPatient, fieldId, udfFields), fieldId));
                    inputText.addTextChangedListener(textWatcher);
                }

                // Every branch above leaves readonlyText invisible, so each data row gets a row
                // click handler: the keyboard path for inline fields and the editor path for the
                // rest.
                if (readonlyText.getVisibility() == View.INVISIBLE) {
                    if (isFieldInline) {
                        v.setOnClickListener(new EditTextClickListener(inputText));
                    } else {
                        v.setOnClickListener(new RowClickListener(inputText));
                    }
                }
            }

            return v;
        }

        @Override
        public int getViewTypeCount() {
            return (super.getViewTypeCount());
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
         * Items are field ids, not values. The header's item is -1.
         */
        @Override
        public Object getItem(int position) {
            return visibleFieldIds.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Ids are plain positions. hasStableIds is safe to report because every view is inflated
         * fresh and nothing is reused by id.
         */
        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int arg0) {
            return true;
        }
    }

    /**
     * Rebuilds the position-to-id map from scratch: the -1 header, then each udf index i whose id
     * i + UDF_OFFSET is both an indicator and visible. With three udfs where only index 1
     * qualifies, the result is [-1, 58]. The adapter is then told its data is invalid so the list
     * redraws.
     */
    public void buildFields() {
        visibleFieldIds.removeAllElements();

        DataHelpers.addIntegerToVector(-1, visibleFieldIds);

        int fieldId = 0;

        // Add the visible indicator udf fields
        for (int i = 0; i < udfFields.size(); i++) {
            fieldId = i + UDF_OFFSET;

            if (isIndicatorField(fieldId) && isFieldVisible(fieldId)) {
                DataHelpers.addIntegerToVector(fieldId, visibleFieldIds);
            }
        }

        refreshListViewData();
    }

    /**
     * These helpers translate a field id into a udf index by subtracting UDF_OFFSET. Ids below the
     * offset are not udfs, so they answer false, or an empty label in getFieldLabel.
     */
    public final boolean isInlineEditable(int fieldId) {
        if (fieldId >= UDF_OFFSET) {
            return UdfUtil.isUdfFieldInlineEditable(udfFields, fieldId - UDF_OFFSET);
        }

        return false;
    }

    public final boolean isCheckBoxField(int fieldId) {
        if (fieldId >= UDF_OFFSET) {
            return UdfUtil.isUdfFieldCheckBox(udfFields, fieldId - UDF_OFFSET);
        }

        return false;
    }

    public final boolean isIndicatorField(int fieldId) {
        if (fieldId >= UDF_OFFSET) {
            return UdfUtil.isIndicatorField(udfFields, fieldId - UDF_OFFSET);
        }

        return false;
    }

    public final boolean isRequiredField(int fieldId) {
        if (fieldId >= UDF_OFFSET) {
            return UdfUtil.isRequiredField(udfFields, fieldId - UDF_OFFSET);
        }

        return false;
    }

    public final String getFieldLabel(int fieldId) {
        if (fieldId >= UDF_OFFSET) {
            return UdfUtil.getUdfFieldLabel(udfFields, fieldId - UDF_OFFSET);
        }

        return ("");
    }

    /**
     * Order matters here. visibleFieldIds must exist before the adapter can be asked for counts.
     * workingPatient must exist before udfFields are built from its values, and both must exist
     * before buildFields evaluates visibility.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.patient_details_activity, null);

        visibleFieldIds = new Vector<Integer>();
        listView = (ListView) layout.findViewById(android.R.id.list);
        listView.setItemsCanFocus(true);
        listView.setAdapter(new IndicatorListAdapter(this, R.layout.patient_details_item, this));

        this.getIntent().getExtras();

        currentPatient = this.patientManager.getCurrentPatient();

        new PatientHelper(this, this, loginHelper);

        // Uses the first visible form type whose description equals UdfUtil.mapObjectType(1). If
        // none matches, an empty string is parsed.
        BigVector caseTypeList = this.picklistManager.getVisiblePatientForms();

        String formVisibilityStr = "";

        for (int i = 0; i < caseTypeList.size(); i++) {
            VisibleFormType caseType = (VisibleFormType) caseTypeList.elementAt(i);

            if (StringUtil.isSame(caseType.getDesc(), UdfUtil.mapObjectType(1))) {
                formVisibilityStr = caseType.getFormVisibility();
                break;
            }
        }

        formVisibility = CaseTypeVisibilityUtil.parseVisibility(formVisibilityStr);

        this.setTitle("Change Indicators");

        // On a fresh open the current patient is copied, so edits do not touch it until trySave.
        // After recreation the copy saved in onSaveInstanceState or toggleSelectedItem is reused,
        // which keeps unsaved edits.
        if (!isPreviouslyLoaded()) {
            workingPatient = currentPatient.copyObject();
        } else {
            workingPatient = ActivityDataManager.getWorkingPatient();
        }

        udfFields = UdfUtil.buildUdfFields(UdfManager.getPatientUdfs(), workingPatient.getUdfs());

        setContentView(layout);
        buildFields();

        // When the user starts dragging the list, focus is cleared so a text box being edited
        // stops receiving input while rows scroll away.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    clearFocus();
                }
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_action_save, menu);

        return true;
    }

    /**
     * The working patient is kept in ActivityDataManager's shared store rather than in the Bundle.
     * onCreate reads it back from there when the screen reloads.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ActivityDataManager.setWorkingPatient(workingPatient);
    }

    /**
     * Only runs when an accepted request code comes back with an accepted result code. The row
     * position is read back from ActivityDataManager, where toggleSelectedItem stored it, because
     * this activity may have been recreated while the editor was open. Other results, such as
     * cancellations, change nothing.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (((requestCode == ActivityDataManager.REQUEST_CODE_EDIT_TEXT) || (requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT) || (requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_MULTI_SELECT)) &&
            ((resultCode == ActivityDataManager.RESULT_CODE_EDIT_TEXT_OK) || (resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_OK) || (resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_MULTI_SELECT_DONE))) {
            selectedPosition = ActivityDataManager.getSelectedPosition();

            // The range check guards against a stale position after the list was rebuilt with
            // fewer rows.
            if ((selectedPosition >= 0) && (selectedPosition < visibleFieldIds.size())) {
                fieldChanged(visibleFieldIds.get(selectedPosition));
            }

            refreshListView();
        }
    }

    /**
     * Runs only for udfs of type 8 that name companion fields. Starting fills the named start date
     * and start time fields with the current time in MM-dd-yyyy and HH:mm:ss, and clears the end
     * fields. Stopping fills the end fields and leaves the start fields alone. Companion fields
     * are found by name through getFieldIdByName.
     */
    public final void applyStopWatchTimes(Integer fieldId, boolean isStart) {
        if (fieldId >= UDF_OFFSET) {
            UdfField field = DataHelpers.getUdfFieldAt(fieldId, UDF_OFFSET, udfFields);

            if ((field != null) && (field.getUdf().getType() == 8)) {
                Date now = new Date();
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

                if (isStart && !StringUtil.isEmpty(field.getUdf().getStartDateField())) {
                    Integer startDateFieldId = getFieldIdByName(workingPatient, field.getUdf().getStartDateField(), udfFields);
                    ActivityDataUtil.setFieldValue(workingPatient, startDateFieldId, dateFormat.format(now), udfFields);
                }

                if (isStart && !StringUtil.isEmpty(field.getUdf().getStartTimeField())) {
                    Integer startTimeFieldId = getFieldIdByName(workingPatient, field.getUdf().getStartTimeField(), udfFields);
                    ActivityDataUtil.setFieldValue(workingPatient, startTimeFieldId, timeFormat.format(now), udfFields);
                }

                if (!StringUtil.isEmpty(field.getUdf().getEndDateField())) {
                    Integer endDateFieldId = getFieldIdByName(workingPatient, field.getUdf().getEndDateField(), udfFields);

                    if (!isStart) {
                        ActivityDataUtil.setFieldValue(workingPatient, endDateFieldId, dateFormat.format(now), udfFields);
                    } else {
                        ActivityDataUtil.setFieldValue(workingPatient, endDateFieldId, "", udfFields);
                    }
                }

                if (!StringUtil.isEmpty(field.getUdf().getEndTimeField())) {
                    Integer endTimeFieldId = getFieldIdByName(workingPatient, field.getUdf().getEndTimeField(), udfFields);

                    if (!isStart) {
                        ActivityDataUtil.setFieldValue(workingPatient, endTimeFieldId, timeFormat.format(now), udfFields);
                    } else {
                        ActivityDataUtil.setFieldValue(workingPatient, endTimeFieldId, "", udfFields);
                    }
                }
            }
        }
    }

    /**
     * Back leaves without saving and reports the BACK result. Returning true stops the default
     * back handling from running as well.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onClose();
            return true;
        }

        return (super.onKeyDown(keyCode, event));
    }

    /**
     * The save menu item validates and, if validation passes, saves and finishes. The toast is
     * shown before trySave, which may itself finish the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == R.id.action_save_action) {
            showToast("Please wait...");
            trySave();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Parses the stored value to seed the picker. Udf dates are stored as MM-dd-yyyy, lower ids
     * use DateUtil, and the current date is used when there is no value or it cannot be parsed.
     * The popup's three callbacks handle a picked date, a switch to typed entry, and a clear.
     */
    public final void showDatePicker(final Integer fieldId, final boolean toggleDialog) {
        String dateStr = ActivityDataUtil.getFieldValue(workingPatient, fieldId, udfFields);
        Date initialDate = null;

        if (fieldId >= UDF_OFFSET) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");

            try {
                initialDate = dateFormat.parse(dateStr);
            } catch (ParseException e) {
            }
        } else {
            initialDate = DateUtil.convertToDate(dateStr);
        }

        if (initialDate == null) {
            initialDate = new Date();
        }

        DatePickerPopWin wheelMain = new DatePickerPopWin(this, initialDate, new DatePickerPopWin.OnDatePickedListener() {
            @Override
            public void onDatePickCompleted(int year, int month, int day, String dateDesc) {
                // A calendar is built from the picked year and month, then the day is set on it
                // separately.
                Calendar cal = DataHelpers.createCalendar(Calendar.YEAR, year, Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, day);

                Date d = new Date(cal.getTimeInMillis());

                // The write uses the same per-range format as the read above, so the value can be
                // parsed again the next time the picker opens.
                if (fieldId >= UDF_OFFSET) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
                    ActivityDataUtil.setFieldValue(workingPatient, fieldId, dateFormat.format(d), udfFields);
                } else {
                    ActivityDataUtil.setFieldValue(workingPatient, fieldId, DateUtil.convertToString(d), udfFields);
                }

                fieldChanged(fieldId);

                refreshListView();
            }

            // Opens a custom dialog for typing the date, pre-filled with the stored or current
            // date via DateUtil. Its buttons are wired to external handlers that receive this
            // screen, the dialog and the field id, so they can write the value or reopen the
            // picker.
            @Override
            public void onDatePickFreeForm() {
                String dateStr = ActivityDataUtil.getFieldValue(workingPatient, fieldId, udfFields);
                Date initialDate = null;

                if (fieldId >= UDF_OFFSET) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");

                    try {
                        initialDate = dateFormat.parse(dateStr);
                    } catch (ParseException e) {
                    }
                } else {
                    initialDate = DateUtil.convertToDate(dateStr);
                }

                if (initialDate == null) {
                    initialDate = new Date();
                }

                final Dialog dialog = new Dialog(ChangeIndicatorsScreen.this);

                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Not cancelable, so the dialog can only be closed through its buttons, each of
                // which has a handler.
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.custom_date_dialog);

                EditText dateText = (EditText) dialog.findViewById(R.id.et_dob);
                Button applyButton = (Button) dialog.findViewById(R.id.btn_ok);
                Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
                Button clearButton = (Button) dialog.findViewById(R.id.btn_clear);
                Button showPickerButton = (Button) dialog.findViewById(R.id.btn_picker);
                Button calendarButton = (Button) dialog.findViewById(R.id.btn_calendar);

                showPickerButton.setVisibility(View.VISIBLE);
                calendarButton.setVisibility(View.VISIBLE);

                dateText.setText(DateUtil.convertToString(initialDate));
                dateText.addTextChangedListener(new DateFormatTextWatcher(dateText));

                applyButton.setOnClickListener(new IndicatorDateSetListener(ChangeIndicatorsScreen.this,
                        dateText, fieldId, dialog));
                cancelButton.setOnClickListener(new ChangeIndicatorsDismissListener(ChangeIndicatorsScreen.this, dialog));
                showPickerButton.setOnClickListener(new ChangeIndicatorsApplyListener(ChangeIndicatorsScreen.this, dialog, fieldId));
                calendarButton.setOnClickListener(new ChangeIndicatorsApplyFlaggedListener(ChangeIndicatorsScreen.this, dialog, fieldId));
                clearButton.setOnClickListener(new ChangeIndicatorClickListener(ChangeIndicatorsScreen.this, dialog, fieldId));

                // The keyboard is requested as soon as the dialog shows, and the text box takes
                // focus right after.
                dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dialog.show();

                dateText.requestFocus();
            }

            @Override
            public void onDatePickClear() {
                // Clearing stores an empty value, which getDenormalizedFieldValue leaves unchanged
                // and shows as blank.
                ActivityDataUtil.setFieldValue(workingPatient, fieldId, "", udfFields);
                fieldChanged(fieldId);
                refreshListView();
            }
        });

        // When asked, the popup is switched with toggleCalendar before it is shown.
        if (toggleDialog) {
            wheelMain.toggleCalendar();
        }

        wheelMain.showPopWin(this);
    }

    /**
     * On failure the error message is shown. On success with an S_OK status, and when result is
     * "saveOrUpdatePatients", the patient is updated from the first element of each returned
     * vector: id, account, owner, color and new-status. The patient is then saved locally with its
     * dirty flags reset.
     */
    public void rpcResultCallback(String result, String method, RpcErrorStatus error,
                                     Map resultMap) {
        if (!error.isSuccess()) {
            displayAsyncMessage(error.getMessage());

            if (result.equals("saveOrUpdatePatients")) {
            }
        } else {
            if (resultMap != null) {
                String resultStatus = (String) resultMap.get("ResultStatus");

                if (resultStatus.equals("S_OK")) {
                    if (result.equals("saveOrUpdatePatients")) {
                        Long newPatientId = null;

                        Vector updatedPatients = (Vector) resultMap.get("PatientID");
                        if (updatedPatients.elementAt(0) != null) {
                            newPatientId = new Long(Long.parseLong((String) updatedPatients.elementAt(0)));
                            currentPatient.setCacheChanged(true);
                            currentPatient.setUpdateRemote(false);
                            currentPatient.setStagePatient(false);

                            // A different id coming back means the server assigned a new one. The
                            // patient manager merges any duplicates under that id, and the
                            // returned patient replaces currentPatient before it is saved.
                            if (newPatientId.longValue() != currentPatient.getPatientId().longValue()) {
                                currentPatient = AppSingleton.getInstance().getPatientManager()
                                        .findMergeDeleteDuplicatePatients(currentPatient, newPatientId);
                            }

                            SaveUtil.savePatient(currentPatient, newPatientId);
                        }

                        updatedPatients = (Vector) resultMap.get("PatientAccountID");
                        if (updatedPatients.elementAt(0) != null) {
                            currentPatient.setAccount(TextUtil.NullBlank((String) updatedPatients.elementAt(0)));
                        }

                        updatedPatients = (Vector) resultMap.get("PatientOwners");
                        if (updatedPatients.elementAt(0) != null) {
                            currentPatient.setOwnerPhysician(TextUtil.NullBlank((String) updatedPatients.elementAt(0)));
                        }

                        updatedPatients = (Vector) resultMap.get("PatientColors");
                        if (updatedPatients.elementAt(0) != null) {
                            currentPatient.setColorFlag(TextUtil.NullBlank((String) updatedPatients.elementAt(0)));
                        }

                        // The new-status flag is only read when the ask-to-add-image setting is
                        // on. It is only applied when the patient is not already marked, so this
                        // path can set the mark but never clear it.
                        if (settingsManager.isAskToAddImageForNewPatients()) {
                            updatedPatients = (Vector) resultMap.get("PatientNewStatus");
                            if (updatedPatients.elementAt(0) != null) {
                                if (!currentPatient.isMarkedAsNew()) {
                                    currentPatient.setMarkedAsNew(StringUtil
                                            .convertToBoolean((String) updatedPatients.elementAt(0)));
                                }
                            }
                        }

                        // Final save after all returned fields are applied, with the remote-update
                        // flag off because the server now has the data.
                        currentPatient.setCacheChanged(true);
                        currentPatient.setUpdateRemote(false);
                        currentPatient.setStagePatient(false);
                        SaveUtil.savePatient(currentPatient);
                    }
                }
            }
        }
    }

    /**
     * Normalizes udf values of types 9 and 7 by parsing and reformatting them with HH:mm:ss and
     * MM-dd-yyyy. For example, "9:5:7" becomes "09:05:07". Empty or unparseable values, and all
     * other fields, are returned unchanged.
     */
    public String getDenormalizedFieldValue(String fieldValue, int fieldId) {
        if (fieldId >= UDF_OFFSET) {
            UdfField field = UdfUtil.getUdfField(udfFields, fieldId - UDF_OFFSET);

            if ((field != null) &&
                    ((field.getUdf().getType() == 9) || (field.getUdf().getType() == 7))) {
                if (!StringUtil.isEmpty(fieldValue)) {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(((field.getUdf().getType() == 9) ? "HH:mm:ss" : "MM-dd-yyyy"));
                    Date d = null;

                    try {
                        d = dateFormat.parse(fieldValue);
                    } catch (ParseException e) {
                    }

                    if (d != null) {
                        fieldValue = dateFormat.format(d);
                    }
                }
            }
        }

        return fieldValue;
    }

    /**
     * Same exit as the dialog's negative button: BACK result, no save.
     */
    public void onClose() {
        setResult(ActivityDataManager.RESULT_CODE_EDIT_CHANGE_INDICATORS_BACK);
        finish();
    }

    /**
     * Saves the working patient, the udf fields and the position into ActivityDataManager before
     * anything is launched, so editor screens and onActivityResult can find them. It then
     * dispatches on udf type. 1 and 4 open the single- and multi-line editors, 2 opens the
     * in-process single-item picker, 3 opens the multi-select screen, 7 opens the date picker, 9
     * opens the time picker, and 6 and 8 do nothing.
     */
    public void toggleSelectedItem(View view, int position) {
        selectedPosition = position;
        clearFocus();
        ActivityDataManager.setWorkingPatient(workingPatient);
        ActivityDataManager.setUdfFields(udfFields);
        ActivityDataManager.setSelectedPosition(selectedPosition);

        Integer fieldId = (Integer) visibleFieldIds.get(selectedPosition);

        switch (fieldId) {
            default:

                if (fieldId >= UDF_OFFSET) {
                    UdfField field = DataHelpers.getUdfFieldAt(fieldId, UDF_OFFSET, udfFields);

                    if ((field != null) && (field.getUdf().getType() == 1)) {
                        Intent intent = new Intent(Intent.ACTION_EDIT, null);
                        intent.putExtra("id", fieldId.intValue());
                        intent.putExtra("label", getFieldLabel(fieldId));
                        intent.putExtra("Mode", 1);
                        intent.setClass(_this, SingleLineEdit.class);
                        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_TEXT);
                    } else if ((field != null) && (field.getUdf().getType() == 4)) {
                        Intent intent = new Intent(Intent.ACTION_EDIT, null);
                        intent.putExtra("id", fieldId.intValue());
                        intent.putExtra("label", getFieldLabel(fieldId));
                        intent.putExtra("Mode", 1);
                        intent.setClass(_this, MultiLineEdit.class);
                        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_TEXT);
                    } else if ((field != null) && (field.getUdf().getType() == 2)) {
                        // The single picker is shown as a dialog over this screen rather than
                        // started for a result. Its choice returns through the picker listener to
                        // onActivityResultPicker.
                        int pickListType = 10;
                        Intent intent = new Intent(Intent.ACTION_EDIT, null);
                        intent.putExtra("id", fieldId.intValue());
                        intent.putExtra("label", getFieldLabel(fieldId));
                        intent.putExtra("picklistType", pickListType);
                        intent.putExtra("Mode", 1);

                        intent.setClass(_this, SingleItemPickerDialog.class);
                        SingleItemPickerDialog singleItemPickerDialog = new SingleItemPickerDialog(this, this, intent);
                        singleItemPickerDialog.show();
                    } else if ((field != null) && (field.getUdf().getType() == 3)) {
                        int pickListType = MultiSelectListScreen.PICKLIST_UDF_PATIENT;
                        Intent intent = new Intent(Intent.ACTION_EDIT, null);
                        intent.putExtra("id", fieldId.intValue());
                        intent.putExtra("label", getFieldLabel(fieldId));
                        intent.putExtra("picklistType", pickListType);
                        intent.putExtra("Mode", 1);
                        intent.setClass(_this, MultiSelectListScreen.class);
                        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_PICKLIST_MULTI_SELECT);
                    } else if ((field != null) && (field.getUdf().getType() == 6)) {
                    } else if ((field != null) && (field.getUdf().getType() == 7)) {
                        showDatePicker(fieldId, false);
                    } else if ((field != null) && (field.getUdf().getType() == 8)) {
                    } else if ((field != null) && (field.getUdf().getType() == 9)) {
                        String fieldValue = ActivityDataUtil.getFieldValue(workingPatient, fieldId, udfFields);
                        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                        Date initialDate = null;

                        try {
                            initialDate = timeFormat.parse(fieldValue);
                        } catch (ParseException e) {
                        }

                        if (initialDate == null) {
                            initialDate = new Date();
                        }

                        // The time picker is seeded from the stored HH:mm:ss value, or from now
                        // when none parses, in 24-hour mode. Its result arrives in
                        // timeSetListener, which finds the field again through selectedPosition.
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(initialDate.getTime());
                        int hour = calendar.get(Calendar.HOUR_OF_DAY);
                        int minute = calendar.get(Calendar.MINUTE);
                        int second = calendar.get(Calendar.SECOND);

                        TimePickerDialog dialog = new TimePickerDialog(this, timeSetListener, hour, minute, second, true);
                        dialog.show();
                    }
                }

                break;
        }
    }

    /**
     * The argument is replaced by each udf id in turn, so any change triggers a scan of all udfs.
     * If any udf's current visibility disagrees with whether its id is in visibleFieldIds, the
     * whole list is rebuilt. For example, id 59 whose trigger now matches but which is not listed
     * causes a rebuild.
     */
    public void fieldChanged(int fieldId) {
        boolean changed = false;

        if (((fieldId >= 0) && (fieldId < UDF_OFFSET)) || (fieldId >= UDF_OFFSET)) {
            int fieldCount = 0;

            for (int i = 0; i < udfFields.size(); i++) {
                fieldId = fieldCount + UDF_OFFSET;

                if (isFieldVisible(fieldId) != visibleFieldIds.contains(new Integer(fieldId))) {
                    changed = true;
                    break;
                }

                fieldCount++;
            }
        }

        if (changed) {
            buildFields();
        }
    }

    /**
     * Ids from 0 up to UDF_OFFSET are hidden, while negative ids such as the -1 header count as
     * visible. A udf with both a control name and a value regex is visible only when the control
     * field's value matches the whole regex. With regex "Yes|Y", "Yes" shows the field and "Yes
     * please" hides it. Udfs without both rules are always visible.
     */
    public final boolean isFieldVisible(int fieldId) {
        if ((fieldId >= 0) && (fieldId < UDF_OFFSET)) {
            return false;
        }

        if (fieldId >= UDF_OFFSET) {
            UdfField field = UdfUtil.getUdfField(udfFields, fieldId - UDF_OFFSET);

            if ((field != null) && !StringUtil.isEmpty(field.getUdf().getTriggerVisibleEventControlRegEx()) && !StringUtil
                    .isEmpty(field.getUdf().getTriggerVisibleEventValueRegEx())) {
                Integer triggerFieldId =
                        getFieldIdByName(workingPatient, field.getUdf().getTriggerVisibleEventControlRegEx(), udfFields);

                if (triggerFieldId != null) {
                    String fieldValue = ActivityDataUtil.getFieldValue(workingPatient, triggerFieldId, udfFields);
                    Pattern pattern =
                            Pattern.compile(field.getUdf().getTriggerVisibleEventValueRegEx());
                    Matcher m = pattern.matcher(fieldValue);

                    return (m.matches());
                }

                return false;
            }
        }

        return (true);
    }

    /**
     * Looks for the first udf whose name equals fieldName and returns its index + UDF_OFFSET. It
     * returns -1 when nothing matches or the list is null or empty.
     */
    public int getFieldIdByName(Patient patient, String fieldName, Vector udfList) {
        int fieldCount = 0;

        for (int i = 0; i < UDF_OFFSET; i++) {
            if (StringUtil.isSame("", fieldName)) {
                return (i);
            }
        }

        if ((udfList != null) && !udfList.isEmpty()) {
            for (int i = 0; i < udfList.size(); i++) {
                UdfField field = UdfUtil.getUdfField(udfList, i);

                if (StringUtil.isSame(field.getUdf().getName(), fieldName)) {
                    return (fieldCount + UDF_OFFSET);
                }

                fieldCount++;
            }
        }

        return (-1);
    }

    /**
     * Redraws the rows without changing the item list. Use this after a value changes and
     * refreshListViewData after visibleFieldIds changes.
     */
    public void refreshListView() {
        listView.invalidateViews();
    }

    public void refreshListViewData() {
        IndicatorListAdapter listAdapter = (IndicatorListAdapter) listView.getAdapter();

        if (listAdapter != null) {
            listAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Callbacks for the time picker opened from toggleSelectedItem. Both use selectedPosition,
     * which was set before the picker opened. Clearing stores an empty value.
     */
    public TimePickerDialog.OnTimeSetListener timeSetListener =
            new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeClear(TimePicker timePicker) {
                    Integer fieldId = visibleFieldIds.get(selectedPosition);
                    ActivityDataUtil.setFieldValue(workingPatient, fieldId, "", udfFields);
                    fieldChanged(fieldId);
                    refreshListView();
                }

                @Override
                public void onTimeSet(TimePicker timePicker, int hourOfDay, int minute, int second) {
                    // The hour, minute and second are placed on the previous value's parsed date
                    // (or now) and only HH:mm:ss is stored. Picking 7, 30, 0 stores "07:30:00".
                    Integer fieldId = visibleFieldIds.get(selectedPosition);
                    String fieldValue = ActivityDataUtil.getFieldValue(workingPatient, fieldId, udfFields);
                    SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
                    Date initialDate = null;

                    try {
                        initialDate = timeFormat.parse(fieldValue);
                    } catch (ParseException e) {
                    }

                    if (initialDate == null) {
                        initialDate = new Date();
                    }

                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(initialDate.getTime());
                    cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                    cal.set(Calendar.MINUTE, minute);
                    cal.set(Calendar.SECOND, second);

                    Date timeFieldValue = new Date(cal.getTimeInMillis());
                    ActivityDataUtil.setFieldValue(workingPatient, fieldId, timeFormat.format(timeFieldValue), udfFields);
                    fieldChanged(fieldId);
                    refreshListView();
                }
            };

    /**
     * Validates only rows that are both required and visible. Ids below UDF_OFFSET always pass.
     * Each failing label is cleaned and joined with ", ", so two failures give "Please enter valid
     * value(s) for: A, B" and the screen stays open. On success the working copy is merged into
     * currentPatient, cleaned, marked for local and remote update, and saved, and the screen
     * finishes with the DONE result.
     */
    public final boolean trySave() {
        clearFocus();
        String fieldsWithErrors = "";

        for (int i = 0; i < visibleFieldIds.size(); i++) {
            if (isRequiredField(visibleFieldIds.elementAt(i)) && isFieldVisible(visibleFieldIds.elementAt(i))) {
                Integer fieldId = visibleFieldIds.elementAt(i);
                boolean fieldIsValid = true;

                if (fieldId >= UDF_OFFSET) {
                    UdfField field = UdfUtil.getUdfField(udfFields, fieldId - UDF_OFFSET);
                    fieldIsValid = UdfUtil.validateUdfField(field);
                }

                if (!fieldIsValid) {
                    String label = getFieldLabel(visibleFieldIds.elementAt(i));

                    if (StringUtil.isEmpty(fieldsWithErrors)) {
                        fieldsWithErrors = StringUtil.cleanLabel(label);
                    } else {
                        StringBuilder s2 = DataHelpers.newBuilderTwo(fieldsWithErrors, ", ");
                        fieldsWithErrors = DataHelpers.appendCleanLabel(label, s2);
                    }
                }
            }
        }

        boolean saved = true;

        if (!StringUtil.isEmpty(fieldsWithErrors)) {
            saved = false;
            displayAsyncMessage("Please enter valid value(s) for: " + fieldsWithErrors);
        }

        if (saved) {
            currentPatient.merge(workingPatient, true);
            PatientUtil.cleanupPatient(currentPatient);
            currentPatient.setCacheChanged(true);
            currentPatient.setUpdateRemote(true);
            SaveUtil.savePatient(currentPatient);
            setResult(ActivityDataManager.RESULT_CODE_EDIT_CHANGE_INDICATORS_DONE);
            finish();
            showToast("Patient Saved");
        }

        return (saved);
    }

    /**
     * Static entry used by the dialog's positive button. It returns whether validation passed.
     */
    public static boolean saveScreen(ChangeIndicatorsScreen changeIndicatorsScreen) {
        return (changeIndicatorsScreen.trySave());
    }

    /**
     * Static exit used by the dialog's negative button. It discards edits the same way onClose
     * does.
     */
    public static void cancelScreen(ChangeIndicatorsScreen changeIndicatorsScreen) {
        changeIndicatorsScreen.setResult(ActivityDataManager.RESULT_CODE_EDIT_CHANGE_INDICATORS_BACK);
        changeIndicatorsScreen.finish();
    }

    /**
     * Results from the single-item picker dialog take the same path as activity results, so
     * selectedPosition is restored and visibility is rechecked in one place.
     */
    @Override
    public void onActivityResultPicker(int requestCode, int resultCode, Intent data) {
        onActivityResult(requestCode, resultCode, data);
    }
}
