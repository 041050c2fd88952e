/*
 * Runs an Android screen for adding or editing one visit of the current patient's current case,
 * showing each fixed visit field and each user-defined field (UDF) as a list row. onCreate sets up
 * the visit, a working copy, the UDF list and the row ids. rebuildVisibleFields turns case-type
 * visibility and an optional order list into displayedFieldIds, which VisitItemAdapter draws row
 * by row. Edits reach workingVisit through inline controls, date and time pickers, dialogs or
 * child editor screens, and each one passes through fieldChanged, which may rebuild the rows.
 * Saving checks required fields, merges workingVisit into originalVisit and hands it to SaveUtil;
 * the RPC callback then stores the server's visit id. selectedIndex, the list position being
 * edited, is shared by every listener and must be set before a value is written.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.Activity;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import app.ui.handlers.ClearFieldClickListener;
import app.ui.handlers.DateEntryConfirmListener;
import app.ui.handlers.DialogDismissListener;
import app.ui.handlers.EditVisitConfirmListener;
import app.ui.handlers.EditVisitDismissListener;

import com.bruce.pickerview.popwindow.DatePickerPopWin;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.ActivityDataUtil;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.UdfManager;
import com.renvorio.mdcoder.dao.model.CaseType;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.dao.model.UdfValue;
import com.renvorio.mdcoder.dao.model.VisibleFormType;
import com.renvorio.mdcoder.dao.model.VisibleInfo;
import com.renvorio.mdcoder.ui.component.UdfField;
import com.renvorio.mdcoder.util.CaseTypeVisibilityUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PatientUtil;
import com.renvorio.mdcoder.util.PicklistUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.BigVector;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.simonvt.timepicker.TimePicker;
import net.simonvt.timepicker.TimePickerDialog;

import org.apache.commons.lang3.StringUtils;

/**
 * This screen is used to edit Visit data.
 */
public class EditVisitScreen extends RpcAwareScreen implements SingleItemPickerDialog.SingleItemPickerDialogListener
{
    // Fields
    public static final int VISIT_UNKNOWN = -1;
    /**
     * Field ids 0 to 23 name the fixed visit fields, and the id -1 (VISIT_UNKNOWN) marks the
     * patient-name header row that rebuildVisibleFields always puts first. Each id is also a
     * switch key in getFieldMapping, getFieldLabel, isInlineEditable, isRequiredField,
     * isFieldVisible and the save check, so a new fixed field needs a case in each of them.
     */
    public static final int VISIT_LOCATION = 0;
    public static final int VISIT_POS = 1;
    public static final int VISIT_ASSISTANT = 2;
    public static final int VISIT_COMPLAINT = 3;
    public static final int VISIT_NOTES = 4;
    public static final int VISIT_REFERRING = 5;
    public static final int VISIT_ROOM = 6;
    public static final int VISIT_PRIOR_ILLNESS = 7;
    public static final int VISIT_ORDER_DATE = 8;
    public static final int VISIT_RENDERING = 9;
    public static final int VISIT_SUPERVISING = 10;
    public static final int VISIT_LAST_XRAY = 11;
    public static final int VISIT_ESTIMATE_DOB = 12;
    public static final int VISIT_LAST_WORKED = 13;
    public static final int VISIT_RETURN_TO_WORK = 14;
    public static final int VISIT_DISABLED_FROM = 15;
    public static final int VISIT_DISABLED_TO = 16;
    public static final int VISIT_ONSET_ILLNESS = 17;
    public static final int VISIT_ONSET_INJURY = 18;
    public static final int VISIT_ONSET_LMP = 19;
    public static final int VISIT_LAST_SEEN = 20;
    public static final int VISIT_SPECIAL_PROGRAM = 21;
    public static final int VISIT_ASSIGNMENT_BENEFITS = 22;
    public static final int VISIT_PREGNANT = 23;
    /**
     * UDF ids start here. The UDF at index n of udfFields gets id VISIT_UDF_START + n, so the
     * third UDF (index 2) is id 26, and every UdfUtil lookup subtracts this base again. Loops over
     * the fixed fields run from 0 up to, but not including, this value.
     */
    public static final int VISIT_UDF_START = 24;
    
	// Modes
	public static final int VISIT_ADD = 1;
	/**
	 * Modes come from the "Mode" extra. VISIT_ADD builds a new visit with defaults. VISIT_EDIT and
	 * VISIT_EDIT_TRANSITION edit the case's current visit; the latter calls setupActionBar(false)
	 * and leaves the back key unhandled in onKeyDown. Any other value, including the default 0,
	 * also edits the current visit but shows the details title.
	 */
	public static final int VISIT_EDIT = 2;
	public static final int VISIT_EDIT_TRANSITION= 3;
	
	// Mode
	public int mode = 0;
	/**
	 * True when an existing visit should still get the Supervising default and Supervising save
	 * handling of an added one; read from the "editingNewVisit" extra, and false when the extra is
	 * absent.
	 */
	public boolean editingNewVisit = false;
	
	// Working Data
	public int selectedIndex = -1;
	/**
	 * Shows the rows of displayedFieldIds through VisitItemAdapter. selectedIndex above is a
	 * position in this list, not a field id; -1 means nothing is selected, and onTextChanged and
	 * onActivityResult skip writing while it is out of range.
	 */
	public ListView listView;
	/**
	 * originalVisit is the visit that gets saved and, in VISIT_ADD, inserted into the case.
	 * workingVisit receives every edit and is merged into originalVisit only after the save check
	 * passes.
	 */
	public Visit originalVisit;
	public Visit workingVisit;
	/**
	 * Maps each list position to a field id: position 0 holds VISIT_UNKNOWN for the header, and
	 * the others hold fixed or UDF ids. rebuildVisibleFields refills this same Vector, and the
	 * adapter reads it directly, so changes show after refreshListViewData.
	 */
	public Vector displayedFieldIds;
	/**
	 * UdfField entries built from the visit UDF definitions and workingVisit's UDF values; an
	 * entry's index in this Vector fixes its field id.
	 */
	public Vector udfFields = null;
	/**
	 * visitVisibility holds the parsed visit visibility of the current case type and is refilled
	 * in place by applyVisitVisibility. orderVisibility holds the parsed "Order Visit Type" list,
	 * whose entry order sets the row order in rebuildVisibleFields.
	 */
	public Vector visitVisibility = new Vector();
	public Vector orderVisibility = new Vector();

	/**
	 * Initialize the screen and the data.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
        LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.generic_edit_activity, null);

		// Initialize our containers
		this.displayedFieldIds = new Vector();
		this.listView = (ListView) view.findViewById(android.R.id.list);
        // Lets the EditText cells inside rows take focus, so inline fields can be typed into.
        this.listView.setItemsCanFocus(true);

		// displayedFieldIds is still empty here; rows appear once rebuildVisibleFields fills it
		// and invalidates the adapter at the end of onCreate.
		this.listView.setAdapter(new VisitItemAdapter(this, R.layout.patient_details_item, this));
		
		// Get parameters
		Bundle extras = getIntent().getExtras();
    	// getExtras is used without a null check, so the launching intent must carry extras.
    	this.mode = extras.getInt("Mode");  
    	this.editingNewVisit = extras.getBoolean("editingNewVisit", false);

        ActivityDataManager.getOperatingMethod();

        new PatientHelper(this, this, loginHelper);

        // Both edit modes use the edit title, VISIT_ADD uses the add title, and any other mode
        // uses the details title.
        if (mode == VISIT_EDIT) {
            this.setTitle(this.getResources().getString(R.string.TITLE_EDIT_VISIT));
        } else if (mode == VISIT_EDIT_TRANSITION) {
            this.setTitle(this.getResources().getString(R.string.TITLE_EDIT_VISIT));
            this.setupActionBar(false);
        } else {
            if (mode == VISIT_ADD) this.setTitle(this.getResources().getString(R.string.TITLE_ADD_VISIT));
            else this.setTitle(this.getResources().getString(R.string.TITLE_DETAILS_VISIT));
        }
    	
		// Build data
        Patient patient = this.patientManager.getCurrentPatient();
        // The visit belongs to whichever case is current in the patient's case list; in the edit
        // modes the visit itself is the current object of that case's visit list.
        Case currentCase = (Case) patient.getCases().getCurrentObject();

		// A new visit starts from the code manager's current location and place-of-service code.
		if (mode == VISIT_ADD) {
			this.originalVisit = new Visit();
            this.originalVisit.setLocation(this.codeManager.getLocation());
            this.originalVisit.setPos(this.codeManager.getPosCode());
            PatientUtil.updateUndischargeVisitCount(patient, currentCase, originalVisit);
        } else {
			this.originalVisit = (Visit) currentCase.getVisits().getCurrentObject();
		}
		if (mode == VISIT_ADD) {
			// Initialize new objects with default values
			this.originalVisit.setPatientId(patient.getPatientId());
			this.originalVisit.setCaseId(currentCase.getCaseId());
			// A new visit carries id -1 and the case's room; rpcResultCallback later passes the id
			// from the server reply to SaveUtil.saveVisit.
			this.originalVisit.setVisitId(new Long(-1));
			this.originalVisit.setRoom(currentCase.getRoom());
		}
		// When onSaveInstanceState has stored workingVisit in ActivityDataManager and the screen
		// reports itself as previously loaded, that stored copy is reused so unsaved edits
		// survive. Otherwise editing starts on a fresh copy of originalVisit.
		if (!isPreviouslyLoaded()) {
			this.workingVisit = this.originalVisit.copyObject();
        } else {
			this.workingVisit = ActivityDataManager.getWorkingVisit();
		}
		
		// Get the visit field order
		BigVector visibleFormsVisitOrder = this.picklistManager.getVisibleFormsVisitOrder();
		String visibility = "";
		for (int i = 0; i < visibleFormsVisitOrder.size(); i++) {
            VisibleFormType visibleTypeVisit = (VisibleFormType) visibleFormsVisitOrder.elementAt(i);
            if (StringUtil.isSame(visibleTypeVisit.getDesc(), "Order Visit Type")) {
                visibility = visibleTypeVisit.getFormVisibility();
                break;
            }
        }

		this.orderVisibility = CaseTypeVisibilityUtil.parseVisibility(visibility);
		// UDF rows are built against workingVisit's UDF values, so UDF edits land in the working
		// copy.
		this.udfFields = UdfUtil.buildUdfFields(UdfManager.getVisitUdfs(), this.workingVisit.getUdfs());
		// For a new visit with a procedure date, the Supervising choice saved from an earlier
		// visit is reused only when it was stored for the same date. A stored date that differs
		// clears the stored choice and persists the change, and a remaining non-empty choice is
		// written into the Supervising UDF. The save path stores the choice and date again, so the
		// default follows the procedure day.
		if (this.mode == VISIT_ADD || this.editingNewVisit) {
            if (codeManager.getProcedureDate() != null) {
                if (!DateUtil.isDateSameOtherDate(codeManager.getProcedureDate(),
                        SettingsManager.getSupervisingDate())) {
                    SettingsManager.setSupervisingDate(null);
                    SettingsManager.setSupervisingSelected(null);
                    settingsManager.saveOftenChangedSettings();
                }
                Udf udf = UdfUtil.getVisitUdfForName("Supervising");
                if (udf != null) {
                    UdfInfo udfInfo = this.workingVisit.getUdfInfoForKey(udf.getKey());
                    if (udfInfo != null) {
                        String previous = SettingsManager.getSupervisingSelected();
                        if (!StringUtils.isEmpty(previous)) {
                            udfInfo.setText(previous);
                        }
                    }
                }
            }
		}

		// Display to screen
		this.setContentView(view);

		// Refresh Lists
        rebuildVisibleFields(PicklistUtil
                .getCaseType(currentCase.getCaseType()));
		// Clear focus once the user starts scrolling
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				// Only a touch-driven scroll clears focus; idle and settling states leave focus as
				// it is.
				if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
					clearFocus();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
			{
			}
		});
	}

	//--------------------------------------------------------------------------------
	// VisitItemAdapter
	//--------------------------------------------------------------------------------
	public class VisitItemAdapter extends ArrayAdapter
	{
		/**
		 * One watcher serves every row's EditText and does not know its own row. It writes into
		 * the field at selectedIndex, which the touch listeners set on ACTION_DOWN before typing
		 * starts.
		 */
		public ItemTextWatcher textWatcher = new ItemTextWatcher();
		public LayoutInflater inflater;
        public Context context = null;
        public Activity activity = null;
        /**
         * These listeners are created once and shared by all rows. Each one finds its row through
         * the Integer position tag that getView sets on the control.
         */
        public RadioCheckListener radioListener = null;
        public SwitchCheckListener switchListener = null;
        public StopWatchClickListener stopWatchListener = null;

		public VisitItemAdapter(Context context, int resourceId, Activity activity)
		{
			super(context, resourceId);
			this.inflater = LayoutInflater.from(context);
            this.context = context;
            this.activity = activity;
            this.radioListener = new RadioCheckListener();
            this.switchListener = new SwitchCheckListener();
            this.stopWatchListener = new StopWatchClickListener();
        }

		@Override
		public boolean areAllItemsEnabled()
		{
			return true;
		}

		@Override
		public int getCount()
		{
			// The count includes the header row, since displayedFieldIds always starts with
			// VISIT_UNKNOWN after a rebuild.
			return displayedFieldIds.size();
		}

		@Override
		public Object getItem(int position)
		{
			return displayedFieldIds.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public int getItemViewType(int position)
		{
			// Every row reports the same view type. getView never reuses convertView, so the
			// header's different layout is not mixed up with field rows.
			return 1;
		}

		/**
		 * Inflates a new row on every call and ignores convertView, so each bind recreates
		 * listeners, tags and values from workingVisit. Position 0 is the patient-name header.
		 * Every other position shows one field through a single right-hand control chosen by the
		 * field's kind.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View view = null;

			if (position == 0) {
				view = inflater.inflate(R.layout.patient_name_header, null);
				TextView textView = (TextView) view.findViewById(R.id.patient_name_label);

				// Get patient info
				Patient patient = patientManager.getCurrentPatient();

				// The header shows the first and last name joined by a space.
				String patientName = patient.getFirstName() + " " + patient.getLastName();
				textView.setText(patientName);
			} else {
				
				// The data
				view = inflater.inflate(R.layout.patient_details_item, null);

				// The view
	            TextView cellLeftView = (TextView)view.findViewById(R.id.cellLeftView);
	            EditText cellRightView = (EditText)view.findViewById(R.id.cellRightView);
				TextView cellRightViewReadonly=(TextView)view.findViewById(R.id.cellRightViewReadonly);

				Switch cellRightSwitchButton=(Switch)view.findViewById(R.id.cellRightSwitchButton);
                SegmentedRadioGroup segmentedRightView = (SegmentedRadioGroup)view.findViewById(R.id.segmentedRightView);

                Button buttonRightView = (Button)view.findViewById(R.id.buttonRightView);
                View rectangleRightView = (View)view.findViewById(R.id.cellRightRectangleView);

				cellLeftView.setSingleLine();
				cellRightView.setSingleLine();

                // Touching the text cell records its row in selectedIndex before focus or typing
                // begins. That is how the shared ItemTextWatcher finds the field to write into.
                cellRightView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        final int action = motionEvent.getAction();
                        // Set 'selected' when touching
                        if (action == MotionEvent.ACTION_DOWN) {
                            Integer selected = (Integer) view.getTag();
                            selectedIndex = selected;
                        }
                        return false; // stay with standard behavior
                    }
                });
                // handle click on row or on EditView
				cellRightView.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
                        handleRowClick(view);
                    }
				});
				// When the cell gains focus, the cursor moves to the end of the text so typing
				// appends to the current value.
				cellRightView.setOnFocusChangeListener(new View.OnFocusChangeListener()
                {
                    @Override
                    public void onFocusChange(View view, boolean hasFocus)
                    {
                        int selected = ((Integer) view.getTag()).intValue();
                        Integer id = (Integer) displayedFieldIds.get(selected);

                        if (hasFocus) {
                            ((EditText) view).setSelection(((EditText) view).getText().length());
                        }
                    }
                });

                // A click on the color rectangle goes through the same row handling as a click on
                // the text cell.
                rectangleRightView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        handleRowClick(view);
                    }
                });

                rectangleRightView.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent)
                    {
                        final int action = motionEvent.getAction();
                        // Set 'selected' when touching
                        if (action == MotionEvent.ACTION_DOWN) {
                            Integer selected = (Integer) view.getTag();
                            selectedIndex = selected;
                        }
                        return false; // stay with standard behavior
                    }
                });


				// Works out the field's kind. For a UDF that is not inline editable, the checks
				// run as a chain, each only when the earlier ones failed, so such a UDF is at most
				// one of checkbox, segmented or stopwatch. isCheckBox starts from isCheckBoxField
				// and is re-read here for those UDFs.
				Integer id = (Integer) displayedFieldIds.get(position);
                boolean inlineEditable=isInlineEditable(id.intValue());
                boolean isCheckBox=isCheckBoxField(id.intValue());
                boolean isColorBox=isColorBoxField(id.intValue());
                boolean isSegmented=false;
                boolean isStopWatch=false;
                UdfField udfField = null;
                if (id >= VISIT_UDF_START) {
                    udfField = UdfUtil.getUdfField(udfFields, id.intValue() - VISIT_UDF_START);

                    if (!inlineEditable) isCheckBox = UdfUtil.isUdfFieldCheckBox(udfFields, id.intValue() - VISIT_UDF_START);
                    if (!inlineEditable && !isCheckBox) isSegmented = UdfUtil.isUdfFieldSegmented(udfFields, id.intValue() - VISIT_UDF_START);
                    if (!inlineEditable && !isCheckBox && !isSegmented) isStopWatch = UdfUtil.isUdfFieldStopWatch(udfFields, id.intValue() - VISIT_UDF_START);
                }

                // The freshly inflated group is emptied before any radio buttons are added.
                segmentedRightView.removeAllViews();

                // Exactly one right-hand control is made visible, in priority order: segmented
                // group, switch, stopwatch button, color rectangle, then the text cell. INVISIBLE
                // rather than GONE keeps each hidden control's space in the row.
                if (isSegmented) {
                    cellRightView.setVisibility(View.INVISIBLE);
                    cellRightViewReadonly.setVisibility(View.INVISIBLE);
                    cellRightSwitchButton.setVisibility(View.INVISIBLE);
                    segmentedRightView.setVisibility(View.VISIBLE);
                    buttonRightView.setVisibility(View.INVISIBLE);
                    rectangleRightView.setVisibility(View.INVISIBLE);
                } else if (isCheckBox) {
                    cellRightView.setVisibility(View.INVISIBLE);
                    cellRightViewReadonly.setVisibility(View.INVISIBLE);
                    cellRightSwitchButton.setVisibility(View.VISIBLE);
                    segmentedRightView.setVisibility(View.INVISIBLE);
                    buttonRightView.setVisibility(View.INVISIBLE);
                    rectangleRightView.setVisibility(View.INVISIBLE);
                } else if (isStopWatch) {
                    cellRightView.setVisibility(View.INVISIBLE);
                    cellRightViewReadonly.setVisibility(View.INVISIBLE);
                    cellRightSwitchButton.setVisibility(View.INVISIBLE);
                    segmentedRightView.setVisibility(View.INVISIBLE);
                    buttonRightView.setVisibility(View.VISIBLE);
                    rectangleRightView.setVisibility(View.INVISIBLE);
                } else if (isColorBox) {
                    cellRightView.setVisibility(View.INVISIBLE);
                    cellRightViewReadonly.setVisibility(View.INVISIBLE);
                    cellRightSwitchButton.setVisibility(View.INVISIBLE);
                    segmentedRightView.setVisibility(View.INVISIBLE);
                    buttonRightView.setVisibility(View.INVISIBLE);
                    rectangleRightView.setVisibility(View.VISIBLE);
                } else {
                    cellRightView.setVisibility(View.VISIBLE);
                    cellRightViewReadonly.setVisibility(View.INVISIBLE);
                    cellRightSwitchButton.setVisibility(View.INVISIBLE);
                    segmentedRightView.setVisibility(View.INVISIBLE);
                    buttonRightView.setVisibility(View.INVISIBLE);
                    rectangleRightView.setVisibility(View.INVISIBLE);
                }

                // left view data
				cellLeftView.setText(getFieldLabel(id));
				// Labels of required fields turn red and all others black, judged against the
				// current visitVisibility.
				boolean isRequiredLabel=isRequiredField(id.intValue(),visitVisibility);
				if(isRequiredLabel){
					cellLeftView.setTextColor(Color.RED);
				}else{
					cellLeftView.setTextColor(Color.BLACK);
				}

				// Right View data
				cellRightView.setFocusable(inlineEditable);
                // Every control gets the row position as its tag, and the listeners read it back
                // to set selectedIndex. The position must match displayedFieldIds, which holds as
                // long as rows are rebound after each rebuild.
                cellRightView.setTag(new Integer(position));
                cellRightSwitchButton.setTag(new Integer(position));
                buttonRightView.setTag(new Integer(position));
                segmentedRightView.setTag(new Integer(position));
                rectangleRightView.setTag(new Integer(position));

                // Builds one blank choice, then one radio button per UDF value. The blank button
                // is checked when the stored value is empty, and a value button when its text
                // equals the stored value. setChecked runs before the listener is attached, so
                // binding does not write back into workingVisit.
                if (isSegmented) {
                    ArrayList values = udfField.getUdf().getValues();
                    String originalValue=getDenormalizedFieldValue(ActivityDataUtil.getFieldValue(workingVisit, id, udfFields),id);

                    RadioButton radioButton = UdfUtil.buildRadioButton(context, activity, "");
                    radioButton.setChecked(StringUtil.isEmpty(originalValue));
                    radioButton.setOnCheckedChangeListener(radioListener);
                    radioButton.setTag(new Integer(position));
                    segmentedRightView.addView(radioButton);

                    for (int i = 0; i < values.size(); i++) {
                        UdfValue value = (UdfValue) values.get(i);
                        radioButton = UdfUtil.buildRadioButton(context, activity, value.getValue());
                        radioButton.setChecked(StringUtil.isSame(originalValue,value.getValue()));
                        radioButton.setOnCheckedChangeListener(radioListener);
                        radioButton.setTag(new Integer(position));
                        segmentedRightView.addView(radioButton);
                    }

                    segmentedRightView.changeButtonsImages();
                } else if (isCheckBox) {
                    // The switch is on only when the stored value equals "true" under
                    // StringUtil.isSame; SwitchCheckListener writes "true" or "false" back.
                    String fieldValue=getDenormalizedFieldValue(ActivityDataUtil.getFieldValue(workingVisit, id, udfFields),id);
                    boolean isSelected=StringUtil.isSame("true",fieldValue);
                    cellRightSwitchButton.setChecked(isSelected);
                    cellRightSwitchButton.setOnCheckedChangeListener(switchListener);
                } else if (isStopWatch) {
                    // The button shows Start in blue unless the stored value matches "stop" under
                    // StringUtil.isSame; in that case it shows Stop in red.
                    String fieldValue=getDenormalizedFieldValue(ActivityDataUtil.getFieldValue(workingVisit, id, udfFields),id);
                    boolean isStart=!StringUtil.isSame("stop",fieldValue);
                    buttonRightView.setText(isStart?"Start":"Stop");
                    buttonRightView.setBackgroundColor(isStart?Color.BLUE:Color.RED);
                    buttonRightView.setOnClickListener(stopWatchListener);
                } else if (isColorBox) {
                    // An empty value maps to fully transparent "#00000000". Semicolons are
                    // stripped first, so "#FF0000;" becomes "#FF0000". Any string that
                    // Color.parseColor rejects falls back to transparent.
                    String fieldValue=getDenormalizedFieldValue(ActivityDataUtil.getFieldValue(workingVisit, id, udfFields),id);
                    try {
                        rectangleRightView.setBackgroundColor(Color.parseColor(fieldValue.equals("")?"#00000000":fieldValue.replaceAll(";","")));
                    } catch (IllegalArgumentException e) {
                        rectangleRightView.setBackgroundColor(Color.TRANSPARENT);
                    }
                } else {
                    // The shared watcher is detached while the stored value is put into the cell
                    // and reattached afterwards. Otherwise binding would be written back as an
                    // edit into the field at selectedIndex.
                    cellRightView.removeTextChangedListener(textWatcher);
                    cellRightView.setText(getDenormalizedFieldValue(ActivityDataUtil.getFieldValue(workingVisit, id, udfFields),id));
                    cellRightViewReadonly.setText(getDenormalizedFieldValue(ActivityDataUtil.getFieldValue(workingVisit, id, udfFields),id));
                    cellRightView.addTextChangedListener(textWatcher);
                }

                // Every branch above leaves the read-only view invisible, so each row gets a click
                // listener. Inline fields get focus and the keyboard; all others clear focus and
                // open their editor through handleRowClick.
                if(cellRightViewReadonly.getVisibility()==View.INVISIBLE) {
                    if(inlineEditable) {
                        view.setOnClickListener(new FocusClickListener(cellRightView));
                    }else{
                        view.setOnClickListener(new ClearFocusClickListener(cellRightView));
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
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public boolean isEmpty()
		{
			// The header entry counts, so the list is empty only before the first rebuild.
			return displayedFieldIds.size() == 0;
		}

		@Override
		public boolean isEnabled(int position)
		{
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer)
		{
			super.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)
		{
			super.unregisterDataSetObserver(observer);
		}

		//--------------------------------------------------------------------------------
		// EditText TextWatcher implementation
		//--------------------------------------------------------------------------------

		public class ItemTextWatcher implements TextWatcher
		{
			/**
			 * After the text is changed.
			 */
			@Override
			public void afterTextChanged(Editable s)
			{
				// Nothing to do
			}

			/**
			 * Before the text is changed.
			 */
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
				// Nothing to do
			}

			/**
			 * When the text is being changed.
			 */
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Basic sanity checks
				if (selectedIndex >= 0 && selectedIndex < displayedFieldIds.size()) {
					// Writes the whole current text into the field at selectedIndex on every
					// keystroke, then runs fieldChanged, so UDF visibility can change while the
					// user types. A selectedIndex out of range drops the change.
					Integer id = (Integer) displayedFieldIds.get(selectedIndex);
					ActivityDataUtil.setFieldValue(workingVisit, id.intValue(), s.toString(), udfFields);
                    fieldChanged(id.intValue());
				}
			}
		}

        public class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // The tag identifies the row. The checked state is stored as "true" or "false",
                // and the list is redrawn so dependent rows reflect it.
                Integer index=(Integer)((Switch)compoundButton).getTag();
                selectedIndex=index;
                Integer id = (Integer) displayedFieldIds.get(selectedIndex);
                ActivityDataUtil.setFieldValue(workingVisit, id.intValue(), b ? "true" : "false", udfFields);
                fieldChanged(id.intValue());
                refreshListView();
            }
        }

        public class RadioCheckListener implements CompoundButton.OnCheckedChangeListener
        {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b)
            {
                // Checking one button in the group unchecks another, which fires this listener
                // twice. Only the newly checked button's call is handled, and its text becomes the
                // value; that text is blank for the first choice.
                if (!b) return;
                RadioButton rb=(RadioButton)compoundButton;
                Integer index=(Integer)rb.getTag();
                String text=rb.getText().toString();
                selectedIndex=index;
                Integer id = (Integer) displayedFieldIds.get(selectedIndex);
                ActivityDataUtil.setFieldValue(workingVisit, id.intValue(), text, udfFields);
                fieldChanged(id.intValue());
                refreshListView();
            }
        }

        public class StopWatchClickListener implements View.OnClickListener
        {
            @Override
            public void onClick(View view)
            {
                // shouldStart is true unless the button text matches "stop". The button flips its
                // text and color, and its new label is stored as the value. updateUdfDates then
                // stamps or clears the linked date and time fields before fieldChanged runs.
                Button btn=(Button)view;
                Integer index=(Integer)btn.getTag();
                boolean shouldStart=!StringUtil.isSame("stop", btn.getText().toString());
                selectedIndex=index;
                Integer id = (Integer) displayedFieldIds.get(selectedIndex);
                btn.setText(shouldStart ? "Stop" : "Start");
                btn.setBackgroundColor(shouldStart ? Color.RED : Color.BLUE);
                ActivityDataUtil.setFieldValue(workingVisit, id.intValue(), shouldStart ? "Stop" : "Start", udfFields);
                updateUdfDates(id,shouldStart);
                fieldChanged(id.intValue());
                refreshListView();
            }
        }

        public class FocusClickListener implements  View.OnClickListener
        {
            public EditText cellRightView = null;
            public FocusClickListener(EditText field) {
                cellRightView = field;
            }
            @Override
            public void onClick(View view)
            {
                // Clicking an inline row selects it, focuses its text cell and shows the keyboard.
                int selected = ((Integer)cellRightView.getTag()).intValue();
                selectedIndex = selected;
                cellRightView.requestFocus();
                showKeyboard(cellRightView);
            }
        }

        public class ClearFocusClickListener implements  View.OnClickListener
        {
            public EditText cellRightView = null;
            public ClearFocusClickListener(EditText field) {
                cellRightView = field;
            }
            @Override
            public void onClick(View view)
            {
                // Focus is cleared first so any inline editing ends. Then the row's editor opens,
                // and focus moves to the clicked row view.
                clearFocus();
                handleRowClick(cellRightView);
                view.requestFocus();
            }
        }

        /**
         * Records the tag position as selectedIndex. Inline-editable fields are edited in place;
         * all others open their picker or editor through toggleSelectedItem.
         */
        public void handleRowClick(View view) {
            int selected = ((Integer) view.getTag()).intValue();
            selectedIndex = selected;
            Integer id = (Integer) displayedFieldIds.get(selected);

            if (!isInlineEditable(id.intValue())) {
                toggleSelectedItem(listView.getChildAt(selected),selected);
            }
        }
    }

	// Refresh data + view
	public void refreshListView()
	{
		// Redraws the shown rows from current data by running getView again. Use
		// refreshListViewData instead when displayedFieldIds itself has changed.
		this.listView.invalidateViews();
	}

	/**
	 * Refresh available
	 */
	public void refreshListViewData()
	{
		// Tells the list its data set is invalid after displayedFieldIds was rebuilt; a null
		// adapter is skipped.
		VisitItemAdapter adapter = (VisitItemAdapter) this.listView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetInvalidated();
		}
	}

	//--------------------------------------------------------------------------------
	// Event handlers
	//--------------------------------------------------------------------------------

	/**
	 * Open the editor or picker for the selected field.
	 */
	public void toggleSelectedItem(View view, int position)
	{
		// Record our selection
		selectedIndex = position;

		// Store our data so we can further transition
		ActivityDataManager.setWorkingVisit(this.workingVisit);
		ActivityDataManager.setUdfFields(udfFields);

		clearFocus();

		// Determine and edit our selection
		Integer id = (Integer) displayedFieldIds.get(selectedIndex);
		// Chooses the editor by field id. The switch fields (special program, assignment of
		// benefits, pregnant) do nothing here because their row switch edits them. Date fields
		// open the date picker, text fields open a line editor, and list fields open a search
		// picker or a single item picker with their own picklist type.
		switch (id.intValue()) {
		case VISIT_ASSISTANT:
            String assistantValue = ActivityDataUtil.getFieldValue(workingVisit,
                    EditVisitScreen.VISIT_ASSISTANT, udfFields);
            // A non-empty current assistant is passed to picklistManager.appendAssistant before
            // the search picker opens; referring gets the same treatment below.
            if (!StringUtil.isEmpty(assistantValue)) {
                picklistManager.appendAssistant(assistantValue);
            }
            openSearchPicker(id,13,null);
			break;
		case VISIT_COMPLAINT:
		case VISIT_NOTES:
            editMultiLine(id);
			break;
		case VISIT_LOCATION:
            openSearchPicker(id,5,Integer.valueOf(0));
			break;
		case VISIT_ROOM:
            editSingleLine(id);
			break;
		case VISIT_POS:
			// The POS picker is limited to the POS codes of workingVisit's location, passed
			// through ActivityDataManager.setLimitedPosCodes before it opens.
			Location location = PicklistUtil.getLocation(this.workingVisit.getLocation());
			ActivityDataManager.setLimitedPosCodes(location.getPosCodeList(picklistManager.getPosCodes()));
            openSingleItemPicker(id,6);
			break;
		case VISIT_REFERRING:
            String referringValue = ActivityDataUtil.getFieldValue(workingVisit,
                    EditVisitScreen.VISIT_REFERRING, udfFields);
            if (!StringUtil.isEmpty(referringValue)) {
                picklistManager.appendReferring(referringValue);
            }

            openSearchPicker(id,12,null);
			break;
		case VISIT_RENDERING:
            openSingleItemPicker(id,9);
			break;
		case VISIT_SUPERVISING:
            openSingleItemPicker(id,14);
			break;
        case VISIT_PRIOR_ILLNESS:
        case VISIT_LAST_WORKED:
        case VISIT_ESTIMATE_DOB:
        case VISIT_ORDER_DATE:
        case VISIT_LAST_XRAY:
        case VISIT_LAST_SEEN:
        case VISIT_DISABLED_FROM:
        case VISIT_DISABLED_TO:
        case VISIT_ONSET_ILLNESS:
        case VISIT_RETURN_TO_WORK:
        case VISIT_ONSET_INJURY:
        case VISIT_ONSET_LMP:
            showDatePicker(id,false);
			break;
        case VISIT_ASSIGNMENT_BENEFITS:
            break;
        case VISIT_SPECIAL_PROGRAM:
            break;
        case VISIT_PREGNANT:
            break;
        default:
			// UDF editors follow the UDF type: 1 single line, 4 multi line, 2 and 11 single item
			// picker, 3 multi-select screen, 7 date picker, 9 time picker. Types 6, 8 and 10 open
			// nothing here; type 8 is edited by the stopwatch button in its row.
			if (id >= VISIT_UDF_START) {
				UdfField udfField = UdfUtil.getUdfField(udfFields, id.intValue() - VISIT_UDF_START);
				if (udfField != null && udfField.getUdf().getType() == 1)// Single Line String
				{
                    editSingleLine(id);
				} else if (udfField != null && udfField.getUdf().getType() == 4) // Multi Line String
				{
                    editMultiLine(id);
				} else if (udfField != null && udfField.getUdf().getType() == 2) // Single item picker
				{
                    openSingleItemPicker(id,18);
				} else if (udfField != null && udfField.getUdf().getType() == 3) // Multi select list
				{
					// Multi-select opens as a separate screen, and its result returns through
					// onActivityResult with REQUEST_CODE_PICKLIST_MULTI_SELECT.
					Intent intent = new Intent(Intent.ACTION_EDIT, null);
					intent.putExtra("id", id.intValue());
					intent.putExtra("label", this.getFieldLabel(id.intValue()));
					intent.putExtra("picklistType", MultiSelectListScreen.PICKLIST_UDF_VISIT);
					intent.putExtra("Mode", 4);
					intent.setClass(_this, MultiSelectListScreen.class);
					startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_PICKLIST_MULTI_SELECT);
				} else if (udfField != null && udfField.getUdf().getType() == 6)
				{
				} else if (udfField != null && udfField.getUdf().getType() == 7) // Date
				{
                    showDatePicker(id,false);
				} else if (udfField != null && udfField.getUdf().getType() == 8) // Stop Watch
                {
                } else if (udfField != null && udfField.getUdf().getType() == 9) // Time
                {
                    // Parses the stored "HH:mm:ss" value to seed the dialog. A value that fails to
                    // parse leaves date null, so the dialog starts at the current time.
                    String fieldValue=ActivityDataUtil.getFieldValue(workingVisit,id.intValue(),udfFields);
                    final java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat( "HH:mm:ss" );
                    Date date = null;
                    try {
                        date = formatter.parse(fieldValue);
                    } catch (ParseException e) {}
                    date = date==null ? new Date() : date;

                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(date.getTime());
                    int hour = c.get(Calendar.HOUR_OF_DAY);
                    int minute = c.get(Calendar.MINUTE);
                    int second = c.get(Calendar.SECOND);

                    new TimePickerDialog( EditVisitScreen.this, timeSetListener, hour, minute,second, true).show();
                } else if (udfField != null && udfField.getUdf().getType() == 10)
                {
                } else if (udfField != null && udfField.getUdf().getType() == 11)
                {
                    openSingleItemPicker(id,35);
                }
            }
			break;
		}
	}


    /**
     * Handles the time dialog for the row at selectedIndex, which was set when the row was
     * clicked. Only hour, minute and second matter because the stored pattern has no date: picking
     * 9, 5 and 0 stores "09:05:00". Clearing stores an empty string.
     */
    public TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute, int second) {
            Integer id = (Integer) displayedFieldIds.get(selectedIndex);

            String fieldValue=ActivityDataUtil.getFieldValue(workingVisit,id.intValue(),udfFields);
            final java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat( "HH:mm:ss" );
            Date date = null;
            try {
                date = formatter.parse(fieldValue);
            } catch (ParseException e) {}
            date = date==null ? new Date() : date;

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(date.getTime());

            c.set(Calendar.HOUR_OF_DAY,hour);
            c.set(Calendar.MINUTE,minute);
            c.set(Calendar.SECOND,second);

            Date newDate = new java.util.Date(c.getTimeInMillis());

            ActivityDataUtil.setFieldValue(workingVisit,id.intValue(),formatter.format(newDate),udfFields);
            fieldChanged(id.intValue());
            refreshListView();
        }

        @Override
        public void onTimeClear(TimePicker view)
        {
            Integer id = (Integer) displayedFieldIds.get(selectedIndex);
            ActivityDataUtil.setFieldValue(workingVisit, id.intValue(), "", udfFields);
            fieldChanged(id.intValue());
            refreshListView();
        }
    };

    /**
     * Seeds the picker from the stored value: UDF dates parse with "MM-dd-yyyy" and fixed fields
     * with DateUtil.convertToDate, and a value that does not parse falls back to today. When
     * freeFormDateSelected is true, the popup calls toggleCalendar before it is shown.
     */
    public final void showDatePicker(final Integer id, boolean freeFormDateSelected) {
        String fieldValue=ActivityDataUtil.getFieldValue(workingVisit,id.intValue(),udfFields);
        Date date = null;
        if(id>=VISIT_UDF_START) {
            final java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat( "MM-dd-yyyy" );
            try {
                date = formatter.parse(fieldValue);
            } catch (ParseException e) {}
        }else {
            date = DateUtil.convertToDate(fieldValue);
        }

        date = date==null ? new Date() : date;

        DatePickerPopWin popView = new DatePickerPopWin(EditVisitScreen.this, date, new DatePickerPopWin.OnDatePickedListener()
        {
            @Override
            public void onDatePickCompleted(int year, int month, int day, String dateDesc)
            {
                // The chosen date is built on a Calendar set to now, so it carries today's time of
                // day, but the stored string keeps only the date. Calendar.MONTH counts from zero.
                // UDFs store "MM-dd-yyyy"; fixed fields store DateUtil.convertToString output.
                Calendar c = Calendar.getInstance();
                c.set(Calendar.YEAR, year);
                c.set(Calendar.MONTH, month);
                c.set(Calendar.DAY_OF_MONTH,day);
                Date newDate = new java.util.Date(c.getTimeInMillis());
                if (id >= EditVisitScreen.VISIT_UDF_START) {
                    java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat("MM-dd-yyyy");
                    ActivityDataUtil.setFieldValue(workingVisit, id.intValue(), formatter.format(newDate), udfFields);
                } else {
                    ActivityDataUtil.setFieldValue(workingVisit, id.intValue(), DateUtil.convertToString(newDate), udfFields);
                }
                fieldChanged(id.intValue());
                refreshListView();
            }

            @Override
            public void onDatePickClear()
            {
                // Clearing stores an empty string for both kinds of field.
                ActivityDataUtil.setFieldValue(workingVisit,id.intValue(),"",udfFields);
                fieldChanged(id.intValue());
                refreshListView();
            }

            @Override
            public void onDatePickFreeForm() {

                // Reads the value again because the free-form dialog opens after the picker,
                // possibly after changes. The text box is prefilled through
                // DateUtil.convertToString for both kinds of field.
                String fieldValue=ActivityDataUtil.getFieldValue(workingVisit,id.intValue(),udfFields);
                Date date = null;
                if(id>=VISIT_UDF_START) {
                    final java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat( "MM-dd-yyyy" );
                    try {
                        date = formatter.parse(fieldValue);
                    } catch (ParseException e) {}
                }else {
                    date = DateUtil.convertToDate(fieldValue);
                }

                date = date==null ? new Date() : date;

                Dialog dateDialog = new Dialog(EditVisitScreen.this);
                dateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // The dialog cannot be cancelled, so it closes only through its buttons. OK
                // confirms the typed date, Cancel dismisses, Clear empties the field, and each of
                // the two toggle buttons gets the screen, the dialog and the field id.
                dateDialog.setCancelable(false);
                dateDialog.setContentView(R.layout.custom_date_dialog);

                EditText et = (EditText) dateDialog.findViewById(R.id.et_dob);
                Button btnOk = (Button) dateDialog.findViewById(R.id.btn_ok);
                Button btnCancel = (Button) dateDialog.findViewById(R.id.btn_cancel);

                Button btnClear = (Button) dateDialog.findViewById(R.id.btn_clear);
                Button btn_toggle_datepicker = (Button) dateDialog.findViewById(R.id.btn_picker);
                Button btn_toggle_calendar = (Button) dateDialog.findViewById(R.id.btn_calendar);

                btn_toggle_datepicker.setVisibility(View.VISIBLE);
                btn_toggle_calendar.setVisibility(View.VISIBLE);

                et.setText(DateUtil.convertToString(date));
                et.addTextChangedListener(new DateFormatTextWatcher(et));

                btnOk.setOnClickListener(new DateEntryConfirmListener(EditVisitScreen.this,et,id,dateDialog));
                btnCancel.setOnClickListener(new DialogDismissListener(EditVisitScreen.this ,dateDialog));

                btn_toggle_datepicker.setOnClickListener(new EditVisitDismissListener(EditVisitScreen.this ,dateDialog,id));
                btn_toggle_calendar.setOnClickListener(new EditVisitConfirmListener(EditVisitScreen.this,dateDialog,id));
                btnClear.setOnClickListener(new ClearFieldClickListener(EditVisitScreen.this ,dateDialog, id));

                // Shows the soft keyboard with the dialog and focuses the text box so typing can
                // start at once.
                dateDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                dateDialog.show();
                et.requestFocus();
            }

        });

        if(freeFormDateSelected)
            popView.toggleCalendar();

        popView.showPopWin(EditVisitScreen.this);
    }

    //--------------------------------------------------------------------------------
    // Event handlers
    //--------------------------------------------------------------------------------

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // In VISIT_EDIT_TRANSITION, back is reported as unhandled and skips both onClose and the
        // superclass. In every other mode, back cancels with RESULT_CODE_EDIT_VISIT_CANCEL. Other
        // keys go to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mode == VISIT_EDIT_TRANSITION) {
                return false;
            }
            onClose();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Handle the option items selected.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            // The home button cancels like back, without saving.
            case android.R.id.home:
                onClose();
                return true;
            case R.id.action_save_action:
                // Save flow: end inline editing, reload the case type's visibility, check every
                // shown field that is both required and visible, then either report the missing
                // fields or merge, persist and finish.
                showToast("Please wait...");
                clearFocus();

                // Get Case Type
                Patient patient = this.patientManager.getCurrentPatient();
                Case currentCase = (Case) patient.getCases().getCurrentObject();
                CaseType currentCaseType = PicklistUtil.getCaseType(currentCase.getCaseType());

                // Visibility is reloaded from the current case type so the check uses the same
                // rules as the rows.
                applyVisitVisibility(currentCaseType);

                boolean saved = true;
                String missingFields = "";
                // Check all required fields
                for (int i = 0; i < displayedFieldIds.size(); i++) {

                    // A field is checked only when it is both required and visible. Fixed fields
                    // need a non-empty string or a non-null date; special program, assignment of
                    // benefits and pregnant always pass; UDFs are checked by
                    // UdfUtil.validateUdfField.
                    if (isRequiredField(((Integer) displayedFieldIds.elementAt(i)).intValue(), this.visitVisibility) &&
                            isFieldVisible(((Integer) displayedFieldIds.elementAt(i)).intValue(), this.visitVisibility)) {
                        // Validate Data
                        int id = ((Integer) displayedFieldIds.elementAt(i)).intValue();
                        boolean flag = true;
                        switch (id)  {
                            case VISIT_LOCATION:
                                // Location also fails while it still holds "Not assigned".
                                flag = !StringUtil.isEmpty(workingVisit.getLocation())
                                        && !StringUtil.isSame(workingVisit.getLocation(), "Not assigned");
                                break;
                            case VISIT_POS:
                                flag = !StringUtil.isEmpty(workingVisit.getPos());
                                break;
                            case VISIT_ASSISTANT:
                                flag = !StringUtil.isEmpty(workingVisit.getAssistingPhysician());
                                break;
                            case VISIT_COMPLAINT:
                                flag = !StringUtil.isEmpty(workingVisit.getComplaint());
                                break;
                            case VISIT_NOTES:
                                flag = !StringUtil.isEmpty(workingVisit.getNotes());
                                break;
                            case VISIT_REFERRING:
                                flag = !StringUtil.isEmpty(workingVisit.getReferringPhysician());
                                break;
                            case VISIT_ROOM:
                                flag = !StringUtil.isEmpty(workingVisit.getRoom());
                                break;
                            case VISIT_PRIOR_ILLNESS:
                                flag = workingVisit.getPriorIllnessDate() != null;
                                break;
                            case VISIT_ORDER_DATE:
                                flag = workingVisit.getOrderDate() != null;
                                break;
                            case VISIT_RENDERING:
                                flag = !StringUtil.isEmpty(workingVisit.getRenderingProvider());
                                break;
                            case VISIT_SUPERVISING:
                                flag = !StringUtil.isEmpty(workingVisit.getSupervisingProvider());
                                break;
                            case VISIT_LAST_XRAY:
                                flag = workingVisit.getLastXrayDate() != null;
                                break;
                            case VISIT_ESTIMATE_DOB:
                                flag = workingVisit.getEstimatedDob() != null;
                                break;
                            case VISIT_LAST_WORKED:
                                flag = workingVisit.getLastWorkedDate() != null;
                                break;
                            case VISIT_SPECIAL_PROGRAM:
                                break;
                            case VISIT_RETURN_TO_WORK:
                                flag = workingVisit.getReturnToWork() != null;
                                break;
                            case VISIT_DISABLED_FROM:
                                flag = workingVisit.getDisabledFrom() != null;
                                break;
                            case VISIT_DISABLED_TO:
                                flag = workingVisit.getDisabledTo() != null;
                                break;
                            case VISIT_ONSET_ILLNESS:
                                flag = workingVisit.getOnsetIllnessDate() != null;
                                break;
                            case VISIT_ONSET_INJURY:
                                flag = workingVisit.getOnsetInjuryDate() != null;
                                break;
                            case VISIT_ONSET_LMP:
                                flag = workingVisit.getOnsetLmpDate() != null;
                                break;
                            case VISIT_LAST_SEEN:
                                flag = workingVisit.getLastSeenDate() != null;
                                break;
                            case VISIT_ASSIGNMENT_BENEFITS:
                                break;
                            case VISIT_PREGNANT:
                                break;
                            default:
                                if (id >= VISIT_UDF_START) {
                                    flag = UdfUtil.validateUdfField(UdfUtil.getUdfField(udfFields, id - VISIT_UDF_START));
                                }
                                break;
                        }
                        // Build our list of fields not set
                        if (!flag) {
                            // Failing fields are collected as labels joined by ", ".
                            String name = getFieldLabel(((Integer) displayedFieldIds.elementAt(i)).intValue());
                            if (StringUtil.isEmpty(missingFields)) {
                                missingFields = StringUtil.cleanLabel(name);
                            } else {
                                missingFields = missingFields + ", " + name;
                            }
                        }
                    }
                }

                // Any missing field blocks the save and shows a single message listing them all;
                // the screen stays open with the edits kept.
                if (!StringUtil.isEmpty(missingFields)) {
                    String missingFieldsLabel = "Please enter valid value(s) for: " + missingFields;
                    displayAsyncMessage(missingFieldsLabel);
                    saved = false;
                }

                if (saved) {
                    // Merge our local changes into current patient
                    this.originalVisit.merge(this.workingVisit);

                    PatientUtil.cleanupVisit(this.originalVisit);

                    // Save Visit supervising info
                    if (this.mode == VISIT_ADD || this.editingNewVisit) {
                        if (codeManager.getProcedureDate() != null) {
                            Udf udf = UdfUtil.getVisitUdfForName("Supervising");
                            if (udf != null) {
                                UdfInfo udfInfo = this.originalVisit.getUdfInfoForKey(udf.getKey());
                                if (udfInfo != null) {
                                    String previous = udfInfo.getTextUdfValue();
                                    if (!StringUtils.isEmpty(previous)) {
                                        SettingsManager.setSupervisingSelected(previous);
                                        SettingsManager.setSupervisingDate(codeManager.getProcedureDate());
                                        settingsManager.saveOftenChangedSettings();
                                    }
                                }
                            }
                        }
                    }

                    // Setup our header info
                    Patient currentPatient = this.patientManager.getCurrentPatient();
                    Case patientCase = (Case) currentPatient.getCases().getCurrentObject();
                    // The patient and case ids are set again from the current patient and case.
                    // The visit is then marked as changed in the cache and due for a remote update
                    // before SaveUtil.saveVisit runs.
                    this.originalVisit.setPatientId(currentPatient.getPatientId());
                    this.originalVisit.setCaseId(patientCase.getCaseId());
                    this.originalVisit.setCacheChanged(true);

                    this.originalVisit.setUpdateRemote(true);

                    // Save Visit
                    SaveUtil.saveVisit(originalVisit);

                    // Save our new visit to current patient list
                    if (this.mode == VISIT_ADD) {
                        // A new visit goes to the front of the case's visit list and becomes its
                        // current visit.
                        patientCase.getVisits().insertElementAt(originalVisit, 0);
                        patientCase.getVisits().setCurrentObject(originalVisit);
                    }

                    // Update Auto Data
                    if (mode == VISIT_EDIT || mode == VISIT_EDIT_TRANSITION) {
                        // In the edit modes, the saved location, POS code and room become
                        // ActivityDataManager's selected values.
                        ActivityDataManager.setSelectedLocation(this.originalVisit.getLocation());
                        ActivityDataManager.setSelectedPosCode(this.originalVisit.getPos());
                        ActivityDataManager.setSelectedRoom(this.originalVisit.getRoom());
                    }

                    // The OK result is set before finish, and the toast is shown after finish is
                    // called.
                    setResult(ActivityDataManager.RESULT_CODE_EDIT_VISIT_OK);
                    finish();

                    showToast("Visit Saved");
                }

                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

	/**
	 * Create our menu items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// The save menu supplies action_save_action, which onOptionsItemSelected handles.
		getMenuInflater().inflate(R.menu.menu_action_save, menu);
		return true;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Keeps the working visit in ActivityDataManager so onCreate can resume from it when the
		// screen is restored.
		ActivityDataManager.setWorkingVisit(this.workingVisit);
	}

	//--------------------------------------------------------------------------------
	// Handle activity results
	//--------------------------------------------------------------------------------

	/**
	 * After the picker select is saved.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Reacts only when one of the three editor request codes comes with one of their OK
		// results; the returned Intent is not read. The field at selectedIndex then goes through
		// fieldChanged, and the rows are redrawn from workingVisit.
		if ((requestCode == ActivityDataManager.REQUEST_CODE_EDIT_TEXT || requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT || requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_MULTI_SELECT) &&
				(resultCode == ActivityDataManager.RESULT_CODE_EDIT_TEXT_OK || resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_OK || resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_MULTI_SELECT_DONE)) {
			// Visit has changed
			if (selectedIndex >= 0 && selectedIndex < displayedFieldIds.size()) {
                fieldChanged(((Integer) displayedFieldIds.get(selectedIndex)).intValue());
			}
			refreshListView();
		}
	}

	//--------------------------------------------------------------------------------
	// RPC
	//--------------------------------------------------------------------------------

    /**
     * After the request is processed.
     */
    @Override
    public void rpcResultCallback(String action, String data, RpcErrorStatus errorStatus, Map resultMap)
    {
        // Handles only a successful saveOrUpdateVisits reply whose ResultStatus is "S_OK". Unless
        // data is "DISCHARGEADDNEW" (compared ignoring case), the first VisitID entry is parsed as
        // a long and saved with the visit. In every handled case the visit is saved again with
        // updateRemote false, replacing the true set before the save.
        if (errorStatus.isSuccess()) {
            if (resultMap != null) {
                String resultStatus = (String) resultMap.get("ResultStatus");
                if (resultStatus.equals("S_OK")) {
                    if (action.equals("saveOrUpdateVisits")) {
                        if (data == null || !data.equalsIgnoreCase("DISCHARGEADDNEW")) {
                            Vector visitIds = (Vector) resultMap.get("VisitID");
                            if (visitIds.elementAt(0) != null) {
                                String visitId = (String) visitIds.elementAt(0);
                                Long longVisitId = new Long(Long.parseLong(visitId));
                                this.originalVisit.setCacheChanged(true);
                                this.originalVisit.setUpdateRemote(false);
                                SaveUtil.saveVisit(this.originalVisit, longVisitId);
                            }
                        }
                        this.originalVisit.setCacheChanged(true);
                        this.originalVisit.setUpdateRemote(false);
                        SaveUtil.saveVisit(this.originalVisit);
                    }
                }
            }
        } else {
            // A failed request shows its error message.
            displayAsyncMessage(errorStatus.getMessage());
            action.equals("saveOrUpdateVisits");
        }
    }

	//--------------------------------------------------------------------------------
	// Non Payload
	//--------------------------------------------------------------------------------

    public void fieldChanged(final int id)
    {
        // Changing the location resets the POS code to the location's own code, or to "99" when
        // the location is not found or has no code, and sets the matching description.
        switch (id) {
            case VISIT_LOCATION:
                Location location = PicklistUtil.getLocation(workingVisit.getLocation());
                String pos = null;
                if (location != null && !StringUtil.isEmpty(location.getPosCode())) {
                    pos = location.getPosCode();
                } else {
                    pos = "99";
                }

                workingVisit.setPos(pos);
                workingVisit.setPosDesc(PicklistUtil.getPosCodeDesc(pos));
        }
                    // The range test holds for every id of zero or above. Each UDF's current
                    // visibility is compared with whether its id is in displayedFieldIds, and the
                    // first mismatch triggers a full rebuild. For example, if UDF 2 (id 26) stays
                    // hidden until another field matches its trigger, typing a matching value
                    // makes it visible but not yet shown, so the rows are rebuilt. Fixed fields
                    // are not compared because their visibility depends only on the case type.
                    boolean rebuild=false;
                    if((VISIT_LOCATION<=id && id<VISIT_UDF_START) || id>=VISIT_UDF_START) {
                        int nIndex = 0;
                        for (int i = 0; i < udfFields.size(); i++, nIndex++) {
                            boolean isVisible = isFieldVisible(nIndex + VISIT_UDF_START, visitVisibility);
                            if (isVisible != displayedFieldIds.contains(new Integer(nIndex + VISIT_UDF_START))) {
                                rebuild = true;
                                break;
                            }
                        }
                    }
        if(rebuild) {
            Patient patient = this.patientManager.getCurrentPatient();
            Case currentCase = (Case) patient.getCases().getCurrentObject();
            CaseType currentCaseType = PicklistUtil.getCaseType(currentCase.getCaseType());
            rebuildVisibleFields(currentCaseType);
        }
    }

	/**
	 * Normalizes time (type 9) and date (type 7) UDF values by parsing and formatting with the
	 * same pattern, so "9:5:0" shows as "09:05:00". SimpleDateFormat is lenient by default, so
	 * "25:00:00" shows as "01:00:00". Empty values, other fields and unparsable text come back
	 * unchanged.
	 */
	public String getDenormalizedFieldValue(String value, int id){
		if (id >= VISIT_UDF_START) {
			UdfField udfField = UdfUtil.getUdfField(udfFields, id - VISIT_UDF_START);
			if(udfField!=null && (udfField.getUdf().getType() == 9 || udfField.getUdf().getType() == 7) && !StringUtil.isEmpty(value)){

				final java.text.SimpleDateFormat formatter = new java.text.SimpleDateFormat( udfField.getUdf().getType() == 9 ? "HH:mm:ss" : "MM-dd-yyyy" );
				Date date = null;
				try {
					date = formatter.parse(value);
				} catch (ParseException e) {}
				if (date != null) {
					value=formatter.format(date);
				}
			}
		}
		return value;
	}

	@Override
	public void onActivityResultPicker(int requestCode, int resultCode, Intent data)
	{
		// Results from SingleItemPickerDialog arrive here and take the same path as results from
		// child screens.
		onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Static entry for code that holds the screen; opens the date picker for fieldId with the same
	 * calendar toggle flag.
	 */
	public static void openDatePicker(EditVisitScreen screen, Integer fieldId,boolean openCalendar){
		screen.showDatePicker(fieldId,openCalendar);
	}

    /**
     * Resolves a name to a field id. The fixed mappings are tried first, then UDF names in
     * udfFields order: "room" gives 6, a UDF named like a fixed mapping still gets the fixed id,
     * the third UDF gives 26, and no match gives -1. fields may be null or empty.
     */
    public static int getFieldIdByName(String label,Vector fields) {
        for (int i = 0; i < VISIT_UDF_START; i++) {
            if (StringUtil.isSame(getFieldMapping(i),label)) {
                return i;
            }
        }
        int nIndex=0;
        if (fields != null && !fields.isEmpty()) {
            for (int i = 0; i < fields.size(); i++,nIndex++) {
                UdfField udfField = UdfUtil.getUdfField(fields, i);
                String val = udfField.getUdf().getName();
                if (StringUtil.isSame(val,label))
                    return VISIT_UDF_START+nIndex;
            }
        }
        return -1;
    }

    /**
     * Cancels without merging workingVisit into originalVisit.
     */
    public void onClose() {
        setResult(ActivityDataManager.RESULT_CODE_EDIT_VISIT_CANCEL);
        finish();
    }

    /**
     * Rebuilds displayedFieldIds from scratch in this order: header, required fixed fields (their
     * visibility is not checked here), required visible UDFs, optional visible fixed fields,
     * optional visible UDFs. The contains checks keep any id from being added twice. The list is
     * then reordered when orderVisibility has entries, and the adapter is invalidated.
     */
    public final void rebuildVisibleFields(CaseType caseType){
        displayedFieldIds.removeAllElements();
        applyVisitVisibility(caseType);
        displayedFieldIds.add(Integer.valueOf(VISIT_UNKNOWN));
        for (int i = 0; i < VISIT_UDF_START; i++) {
            if (isRequiredField(i, this.visitVisibility)) {
                displayedFieldIds.add(Integer.valueOf(i));
            }
        }
        int nIndex = 0;
        for (int i = 0; i < udfFields.size(); i++, nIndex++) {
            int nId = nIndex + VISIT_UDF_START;
            if (isRequiredField(nId, this.visitVisibility) &&
                    isFieldVisible(nId, visitVisibility)) {
                displayedFieldIds.add(Integer.valueOf(nId));
            }
        }

        // Add All Optional Standard Fields First if visible
        for (int i = 0; i < VISIT_UDF_START; i++) {
            if (isFieldVisible(i, this.visitVisibility) && !isRequiredField(i, this.visitVisibility)) {
                if (!displayedFieldIds.contains(new Integer(i))) {
                    displayedFieldIds.add(Integer.valueOf(i));
                }
            }
        }
        // Add All Optional UDF Fields if visible
        nIndex=0;
        for (int i = 0; i < udfFields.size(); i++, nIndex++) {
            int nId = nIndex + VISIT_UDF_START;
            if (isFieldVisible(nId, this.visitVisibility) && !isRequiredField(nId, this.visitVisibility)) {
                if (!displayedFieldIds.contains(new Integer(nId))) {
                    displayedFieldIds.add(Integer.valueOf(nId));
                }
            }
        }

        // Reorganize if required
        if (this.orderVisibility != null && this.orderVisibility.size() > 0) {
            // ordered holds each field at the slot of its index in orderVisibility, and unordered
            // keeps fields with no matching entry. The spare Constants.VISIBILITY_BUFFER slots
            // exist because slot numbers come from orderVisibility positions. Example: with order
            // entries notes, location, room and shown ids -1, 0, 1, 4, 6, the result is -1, 4, 0,
            // 6, 1.
            Object ordered[] = new Object[displayedFieldIds.size() + Constants.VISIBILITY_BUFFER];
            Vector unordered = new Vector();
            for (int i = 0; i < displayedFieldIds.size() + Constants.VISIBILITY_BUFFER; i++) {
                ordered[i] = null;
            }

            // Position all the fieldIds that show up
            // in our visible fieldID picklist as well
            // as our visibility picklist.
            for (int j = 0; j < displayedFieldIds.size(); j++) {
                Integer id = (Integer) displayedFieldIds.get(j);
                if (id.intValue() != VISIT_UNKNOWN) {
                    boolean fieldAdded = false;
                    if (id.intValue() < EditVisitScreen.VISIT_UDF_START) {
                        String fieldName = getFieldMapping(id.intValue());
                        nIndex = 0;
                        for (int k = 0; k < this.orderVisibility.size(); k++) {
                            VisibleInfo vi = (VisibleInfo) orderVisibility.get(k);
                            // Fixed fields match by getFieldMapping name and UDFs by UDF name,
                            // both ignoring case; the loop counter gives the slot.
                            if (vi.getName().equalsIgnoreCase(fieldName)) {
                                ordered[nIndex] = id;
                                fieldAdded = true;
                                break;
                            }
                            nIndex++;
                        }
                    } else if (id.intValue() >= EditVisitScreen.VISIT_UDF_START) {
                        if (this.udfFields.size() > 0) {
                            int index = id.intValue() - EditVisitScreen.VISIT_UDF_START;
                            int size = this.udfFields.size();
                            UdfField udfField = null;
                            if (size > 0 && index < size && index >= 0) {
                                udfField = (UdfField) this.udfFields.get(index);
                            }
                            if (udfField != null) {
                                nIndex = 0;
                                for (int k = 0; k < this.orderVisibility.size(); k++) {
                                    VisibleInfo vi = (VisibleInfo) orderVisibility.get(k);
                                    if (vi.getName().equalsIgnoreCase(udfField.getUdf().getName())) {
                                        ordered[nIndex] = id;
                                        fieldAdded = true;
                                        break;
                                    }
                                    nIndex++;
                                }
                            }
                        }
                    }
                    if (!fieldAdded) {
                        unordered.add(id);
                    }
                }
            }

            // The header goes back first, then the filled slots in order, then the unordered ids
            // in their earlier order.
            displayedFieldIds.clear();
            displayedFieldIds.add(Integer.valueOf(VISIT_UNKNOWN));
            for (int i = 0; i < ordered.length; i++) {
                if (ordered[i] != null) {
                    displayedFieldIds.add(ordered[i]);
                }
            }
            for (Iterator iter = unordered.iterator(); iter.hasNext(); ) {
                displayedFieldIds.add(iter.next());
            }
        }

        refreshListViewData();
    }

    /**
     * Opens the searchable picker screen for the field with the given picklist type; flag, when
     * not null, is sent as LocationMode. The result returns through onActivityResult as
     * REQUEST_CODE_PICKLIST_SELECT.
     */
    public final void openSearchPicker(Integer id,int picklistType,Integer flag) {
        Intent intent = new Intent(Intent.ACTION_EDIT, null);
        intent.putExtra("id", id.intValue());
        intent.putExtra("label", this.getFieldLabel(id.intValue()));
        intent.putExtra("picklistType", picklistType);
        intent.putExtra("Mode", 4);
        if (flag != null) {
            intent.putExtra("LocationMode", flag);
        }
        intent.setClass(_this, SingleItemWithSearchPicker.class);
        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT);
    }

    /**
     * Opens the multi-line editor screen for the field; its result returns as
     * REQUEST_CODE_EDIT_TEXT.
     */
    public final void editMultiLine(Integer id) {
        Intent intent = new Intent(Intent.ACTION_EDIT, null);
        intent.putExtra("id", id.intValue());
        intent.putExtra("label", this.getFieldLabel(id.intValue()));
        intent.putExtra("Mode", 4);
        intent.setClass(_this, MultiLineEdit.class);
        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_TEXT);
    }

    /**
     * Opens the single-line editor screen for the field; its result also returns as
     * REQUEST_CODE_EDIT_TEXT.
     */
    public final void editSingleLine(Integer id) {
        Intent intent = new Intent(Intent.ACTION_EDIT, null);
        intent.putExtra("id", id.intValue());
        intent.putExtra("label", this.getFieldLabel(id.intValue()));
        intent.putExtra("Mode", 4);
        intent.setClass(_this, SingleLineEdit.class);
        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_TEXT);
    }

    /**
     * Shows SingleItemPickerDialog over this screen instead of starting an activity. The intent
     * only carries the field id, label, picklist type and mode, and results come through
     * onActivityResultPicker.
     */
    public final void openSingleItemPicker(Integer id, int picklistPositions) {
        Intent intent = new Intent(Intent.ACTION_EDIT, null);
        intent.putExtra("id", id.intValue());
        intent.putExtra("label", this.getFieldLabel(id.intValue()));
        intent.putExtra("picklistType", picklistPositions);
        intent.putExtra("Mode", 4);
        intent.setClass(_this, SingleItemPickerDialog.class);
        new SingleItemPickerDialog(this, this, intent).show();
    }
    /**
     * Gives each fixed field the name used in visibility and order lists; CaseTypeVisibilityUtil
     * and rebuildVisibleFields match on it, and getFieldIdByName maps it back. VISIT_UNKNOWN and
     * UDF ids get an empty string.
     */
    public static String getFieldMapping(int fieldId)
	{
        switch (fieldId) {
            case VISIT_LOCATION:
                return "location";
            case VISIT_POS:
                return "placeOfService";
            case VISIT_ASSISTANT:
                return "assisting";
            case VISIT_COMPLAINT:
                return "complaint";
            case VISIT_NOTES:
                return "notes";
            case VISIT_REFERRING:
                return "referring";
            case VISIT_ROOM:
                return "room";
            case VISIT_PRIOR_ILLNESS:
                return "priorIllnessDate";
            case VISIT_ORDER_DATE:
                return "orderDate";
            case VISIT_RENDERING:
                return "renderingProvider";
            case VISIT_SUPERVISING:
                return "supervisingProvider";
            case VISIT_LAST_XRAY:
                return "dateXrayLast";
            case VISIT_ESTIMATE_DOB:
                return "dateBirthEstimated";
            case VISIT_LAST_WORKED:
                return "dateWorkedLast";
            case VISIT_SPECIAL_PROGRAM:
                return "specialProgramCode";
            case VISIT_RETURN_TO_WORK:
                return "dateReturnToWorkAuth";
            case VISIT_DISABLED_FROM:
                return "disabledFrom";
            case VISIT_DISABLED_TO:
                return "disabledTo";
            case VISIT_ONSET_ILLNESS:
                return "dateIllnessOnset";
            case VISIT_ONSET_INJURY:
                return "dateInjuryOnset";
            case VISIT_ONSET_LMP:
                return "dateLmpOnset";
            case VISIT_LAST_SEEN:
                return "dateSeenLast";
            case VISIT_ASSIGNMENT_BENEFITS:
                return "assignmentOfBenefits";
            case VISIT_PREGNANT:
                return "pregnant";
            default:
        }
        return "";
    }
	/**
	 * Labels come from string resources, except Rendering, which is a literal. UDF labels come
	 * from UdfUtil, and any other id gives an empty string.
	 */
	public final String getFieldLabel(int id)
	{
        switch (id){
			case VISIT_LOCATION:
				return this.getResources().getString(R.string.SC_PATIENT_LOCATION);
			case VISIT_POS:
				return this.getResources().getString(R.string.SC_PATIENT_POS);
			case VISIT_ASSISTANT:
				return this.getResources().getString(R.string.SC_PATIENT_ASSISTANT);
			case VISIT_COMPLAINT:
				return this.getResources().getString(R.string.SC_PATIENT_COMPLAINT);
			case VISIT_NOTES:
				return this.getResources().getString(R.string.SC_PATIENT_NOTES);
			case VISIT_REFERRING:
				return this.getResources().getString(R.string.SC_PATIENT_REFERRING);
			case VISIT_ROOM:
				return this.getResources().getString(R.string.SC_PATIENT_ROOM);
			case VISIT_PRIOR_ILLNESS:
				return this.getResources().getString(R.string.SC_VISIT_PRIOR_ILLNESS);
			case VISIT_ORDER_DATE:
				return this.getResources().getString(R.string.SC_VISIT_ORDER_DATE);
			case VISIT_RENDERING:
				return "Rendering";
			case VISIT_SUPERVISING:
				return this.getResources().getString(R.string.SC_VISIT_SUPERVISING);
			case VISIT_LAST_XRAY:
				return this.getResources().getString(R.string.SC_VISIT_LAST_XRAY);
			case VISIT_ESTIMATE_DOB:
				return this.getResources().getString(R.string.SC_VISIT_ESTIMATE_DOB);
			case VISIT_LAST_WORKED:
				return this.getResources().getString(R.string.SC_VISIT_LAST_WORKED);
        case VISIT_SPECIAL_PROGRAM:
            return this.getResources().getString(R.string.SC_VISIT_SPECIAL_PROGRAM);
        case VISIT_RETURN_TO_WORK:
            return this.getResources().getString(R.string.SC_VISIT_RETURN_TO_WORK);
        case VISIT_DISABLED_FROM:
            return this.getResources().getString(R.string.SC_VISIT_DISABLED_FROM);
        case VISIT_DISABLED_TO:
            return this.getResources().getString(R.string.SC_VISIT_DISABLED_TO);
        case VISIT_ONSET_ILLNESS:
            return this.getResources().getString(R.string.SC_VISIT_ONSET_ILLNESS);
        case VISIT_ONSET_INJURY:
            return this.getResources().getString(R.string.SC_VISIT_ONSET_INJURY);
        case VISIT_ONSET_LMP:
            return this.getResources().getString(R.string.SC_VISIT_ONSET_LMP);
        case VISIT_LAST_SEEN:
            return this.getResources().getString(R.string.SC_VISIT_LAST_SEEN);
        case VISIT_ASSIGNMENT_BENEFITS:
            return this.getResources().getString(R.string.SC_VISIT_ASSIGNMENT_BENEFITS);
        case VISIT_PREGNANT:
            return this.getResources().getString(R.string.SC_VISIT_PREGNANT);
        default:
			if (id >= VISIT_UDF_START) {
				return UdfUtil.getUdfFieldLabel(udfFields, id - VISIT_UDF_START);
			}
			return "";
		}
	}

    /**
     * Among the fixed fields, only complaint and room are typed in place. UDFs decide through
     * UdfUtil.isUdfFieldInlineEditable, and the header id is not editable.
     */
    public final boolean isInlineEditable(int id)
    {
        switch (id) {
        case VISIT_POS:
        case VISIT_LOCATION:
        case VISIT_ASSISTANT:
        case VISIT_NOTES:
        case VISIT_REFERRING:
        case VISIT_PRIOR_ILLNESS:
        case VISIT_ORDER_DATE:
        case VISIT_RENDERING:
        case VISIT_SUPERVISING:
        case VISIT_LAST_XRAY:
        case VISIT_ESTIMATE_DOB:
        case VISIT_LAST_WORKED:
        case VISIT_SPECIAL_PROGRAM:
        case VISIT_RETURN_TO_WORK:
        case VISIT_DISABLED_FROM:
        case VISIT_DISABLED_TO:
        case VISIT_ONSET_ILLNESS:
        case VISIT_ONSET_INJURY:
        case VISIT_ONSET_LMP:
        case VISIT_LAST_SEEN:
        case VISIT_ASSIGNMENT_BENEFITS:
        case VISIT_PREGNANT:
            return false;
        case VISIT_COMPLAINT:
        case VISIT_ROOM:
            return true;
        default:
            if (id >= VISIT_UDF_START) {
                return UdfUtil.isUdfFieldInlineEditable(udfFields, id - VISIT_UDF_START);
            }
            return false;
        }
    }
    /**
     * Special program, assignment of benefits and pregnant show as switches; UDFs decide through
     * UdfUtil.
     */
    public final boolean isCheckBoxField(int id)
    {
        switch (id) {
            case VISIT_SPECIAL_PROGRAM:
            case VISIT_ASSIGNMENT_BENEFITS:
            case VISIT_PREGNANT:
                return true;
            default:
                if (id >= VISIT_UDF_START) {
                    return UdfUtil.isUdfFieldCheckBox(udfFields, id - VISIT_UDF_START);
                }
                return false;
        }
    }
    /**
     * Only UDFs can be color boxes; every fixed id returns false.
     */
    public final boolean isColorBoxField(int id)
    {
        switch (id) {
            default:
                if (id >= VISIT_UDF_START) {
                    return UdfUtil.isUdfFieldColorBox(udfFields, id - VISIT_UDF_START);
                }
                return false;
        }
    }

    /**
     * For a stopwatch UDF (type 8), starting (nVisible true) writes the current date as
     * "MM-dd-yyyy" and time as "HH:mm:ss" into its named start fields and empties its end fields.
     * Stopping writes the current date and time into the end fields and leaves the start fields as
     * they are. Each named field is found through getFieldIdByName, and an empty name is skipped.
     */
    public final void updateUdfDates(Integer id, boolean nVisible){
        if(id>=VISIT_UDF_START) {
            UdfField udfField = UdfUtil.getUdfField(udfFields, id.intValue() - VISIT_UDF_START);

            if (udfField!= null && udfField.getUdf().getType() == 8) {
                Date date = new Date(System.currentTimeMillis());
                Integer nFieldId=Integer.valueOf(-1);
                final java.text.SimpleDateFormat dateFormatter = new java.text.SimpleDateFormat( "MM-dd-yyyy" );
                final java.text.SimpleDateFormat timeFormatter = new java.text.SimpleDateFormat( "HH:mm:ss" );
                if(nVisible && !StringUtil.isEmpty(udfField.getUdf().getStartDateField())){
                    nFieldId=getFieldIdByName(udfField.getUdf().getStartDateField(),udfFields);
                    ActivityDataUtil.setFieldValue(workingVisit,nFieldId.intValue(),dateFormatter.format( date ),udfFields);
                }
                if(nVisible && !StringUtil.isEmpty(udfField.getUdf().getStartTimeField())){
                    nFieldId=getFieldIdByName(udfField.getUdf().getStartTimeField(),udfFields);
                    ActivityDataUtil.setFieldValue(workingVisit,nFieldId.intValue(),timeFormatter.format( date ),udfFields);
                }
                if(!StringUtil.isEmpty(udfField.getUdf().getEndDateField())){
                    nFieldId=getFieldIdByName(udfField.getUdf().getEndDateField(),udfFields);
                    if(!nVisible) {
                        ActivityDataUtil.setFieldValue(workingVisit, nFieldId.intValue(), dateFormatter.format(date), udfFields);

                    }else{
                        ActivityDataUtil.setFieldValue(workingVisit, nFieldId.intValue(), "", udfFields);
                    }
                }
                if(!StringUtil.isEmpty(udfField.getUdf().getEndTimeField())){
                    nFieldId=getFieldIdByName(udfField.getUdf().getEndTimeField(),udfFields);
                    if(!nVisible) {
                        ActivityDataUtil.setFieldValue(workingVisit, nFieldId.intValue(), timeFormatter.format(date), udfFields);
                    }else{
                        ActivityDataUtil.setFieldValue(workingVisit, nFieldId.intValue(), "", udfFields);
                    }
                }
            }
        }
    }

    /**
     * Location and POS are always required. Other fixed fields follow vsblVector under their
     * mapping names, UDFs follow UdfUtil.isRequiredField, and the header id is never required.
     */
    public final boolean isRequiredField(int id, Vector vsblVector) {
        switch (id) {
            case VISIT_LOCATION:
                return true;
            case VISIT_POS:
                return true;
            case VISIT_ASSISTANT:
            case VISIT_COMPLAINT:
            case VISIT_NOTES:
            case VISIT_REFERRING:
            case VISIT_ROOM:
            case VISIT_PRIOR_ILLNESS:
            case VISIT_ORDER_DATE:
            case VISIT_RENDERING:
            case VISIT_SUPERVISING:
            case VISIT_LAST_XRAY:
            case VISIT_ESTIMATE_DOB:
            case VISIT_LAST_WORKED:
            case VISIT_SPECIAL_PROGRAM:
            case VISIT_RETURN_TO_WORK:
            case VISIT_DISABLED_FROM:
            case VISIT_DISABLED_TO:
            case VISIT_ONSET_ILLNESS:
            case VISIT_ONSET_INJURY:
            case VISIT_ONSET_LMP:
            case VISIT_LAST_SEEN:
            case VISIT_ASSIGNMENT_BENEFITS:
            case VISIT_PREGNANT:
                return CaseTypeVisibilityUtil.isRequired(vsblVector, getFieldMapping(id));
            default:
                if (id >= VISIT_UDF_START) {
                    return UdfUtil.isRequiredField(udfFields, id - VISIT_UDF_START);
                }
        }
        return false;
    }
    /**
     * Location and POS are always visible. Other fixed fields follow vsblVector, UDFs follow their
     * trigger rules in isVisibleUdfField, and the header id counts as visible.
     */
    public final boolean isFieldVisible(int id, Vector vsblVector) {
        switch (id) {
            case VISIT_LOCATION:
                return true;
            case VISIT_POS:
                return true;
            case VISIT_ASSISTANT:
            case VISIT_COMPLAINT:
            case VISIT_NOTES:
            case VISIT_REFERRING:
            case VISIT_ROOM:
            case VISIT_PRIOR_ILLNESS:
            case VISIT_ORDER_DATE:
            case VISIT_RENDERING:
            case VISIT_SUPERVISING:
            case VISIT_LAST_XRAY:
            case VISIT_ESTIMATE_DOB:
            case VISIT_LAST_WORKED:
            case VISIT_SPECIAL_PROGRAM:
            case VISIT_RETURN_TO_WORK:
            case VISIT_DISABLED_FROM:
            case VISIT_DISABLED_TO:
            case VISIT_ONSET_ILLNESS:
            case VISIT_ONSET_INJURY:
            case VISIT_ONSET_LMP:
            case VISIT_LAST_SEEN:
            case VISIT_ASSIGNMENT_BENEFITS:
            case VISIT_PREGNANT:
                return CaseTypeVisibilityUtil.isVisible(vsblVector, getFieldMapping(id));
            default:
                if (id >= VISIT_UDF_START) {
                    return isVisibleUdfField(id, udfFields, workingVisit);
                }
        }
        return true;
    }

    public final void applyVisitVisibility(CaseType caseType) {
        // Clears and refills the same Vector rather than replacing it; a null or empty parse
        // result leaves it empty.
        this.visitVisibility.removeAllElements();
        Vector visibility = CaseTypeVisibilityUtil.parseVisibility(caseType.getVisitVisibility());
        if (visibility != null && !visibility.isEmpty()) {
            this.visitVisibility.addAll(visibility);
        }
    }

    /**
     * Static, so it can run against any visit. A UDF with both trigger strings set is visible only
     * when the value of the field named by the control entry fully matches the value pattern,
     * because Matcher.matches needs the whole string: the pattern "Y|Yes" shows the UDF for "Yes"
     * but not for "Yess". A UDF that is not found, or has an empty trigger string, stays visible.
     */
    public static boolean isVisibleUdfField(int id, Vector udfFields, Visit visit) {
        boolean isValid = true;
        UdfField udfField = UdfUtil.getUdfField(udfFields, id - EditVisitScreen.VISIT_UDF_START);
        if (udfField != null) {
            if (!StringUtil.isEmpty(udfField.getUdf().getTriggerVisibleEventControlRegEx())
                    && !StringUtil.isEmpty(udfField.getUdf().getTriggerVisibleEventValueRegEx())) {

                // The control entry is used as a field name for getFieldIdByName; it is not
                // compiled as a pattern.
                Integer integer = getFieldIdByName(udfField.getUdf().getTriggerVisibleEventControlRegEx(),udfFields);
                if (integer != null) {
                    final String value = ActivityDataUtil.getFieldValue(visit,integer,udfFields);


                    Pattern r = Pattern.compile(udfField.getUdf().getTriggerVisibleEventValueRegEx());
                    Matcher m = r.matcher(value);
                    isValid = m.matches();
                } else {
                    isValid = false;
                }
            }
        }
        return isValid;
    }
}
