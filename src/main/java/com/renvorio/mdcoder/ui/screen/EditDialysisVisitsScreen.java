/*
 * Drives one screen that edits a dialysis visit as a list of field rows, built over a working copy
 * of the visit the previous screen selected. onCreate builds `visibleFields` (a header marker plus
 * the required field ids), and `VisitFieldAdapter` turns each entry into a row. Tapping a row goes
 * through `onFieldClicked` to `toggleSelectedItem`, which opens a provider picker, a visit type
 * context menu or a date picker. Each of these writes into `workingVisit` and redraws the rows.
 * Saving checks the required fields, merges the copy into the selected visit, stores it, and sends
 * it to the server when patient and case ids are usable; `rpcResultCallback` then stores the
 * returned visit id.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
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
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import app.ui.handlers.ContextMenuRefreshTask;
import app.ui.handlers.EditDialysisContextMenuListener;
import app.ui.handlers.EditDialysisDateClickListener;
import app.ui.handlers.EditDialysisDismissListener;
import app.ui.handlers.DialysisVisitSetClickListener;
import app.ui.handlers.DialysisVisitSetAllClickListener;
import app.ui.handlers.DialysisFieldClearClickListener;

import app.util.DataHelpers;

import com.bruce.pickerview.popwindow.DatePickerPopWin;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.ActivityDataUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PatientUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.Vector;

/**
 * Field ids run from 0 to `VISIT_UDF_START_STOP`. They are shared with `ActivityDataUtil`'s
 * dialysis get and set calls and with the row order in `visibleFields`.
 */
public class EditDialysisVisitsScreen extends RpcAwareScreen implements SingleItemPickerDialog.SingleItemPickerDialogListener {

	/**
	 * Marks the header row holding the patient's name. onCreate puts it first, so adapter position
	 * 0 always carries it.
	 */
	public static final int VISIT_UNKNOWN = -1;
	public static final int VISIT_RENDERING_PROVIDER = 0;
	public static final int VISIT_TYPE = 1;
	public static final int VISIT_DATE = 2;
	/**
	 * Used as the inclusive upper bound of onCreate's field loops. It is neither required nor
	 * applicable, so it never gets a row.
	 */
	public static final int VISIT_UDF_START_STOP = 3;

	public ListView	listView;
	/**
	 * Copy that all edits go to. `selectedVisit` changes only when Save merges this copy into it,
	 * so closing without saving leaves the visit untouched.
	 */
	public Visit		workingVisit;
	/**
	 * The patient's own visit object when the patient holds one with the same id, otherwise the
	 * listed visit from `ActivityDataManager`.
	 */
	public Visit		selectedVisit;
	/**
	 * Integer field ids in display order; adapter position `n` shows the field at index `n`. With
	 * the current rules it holds `[-1, 0, 1, 2]`.
	 */
	public Vector		visibleFields;
	public PatientHelper	patientHelper = null;

	/**
	 * Adapter position of the row last touched or clicked. It stays -1 until the first touch.
	 */
	public int			selectedPosition = -1;

	// Accessors used by the dialysis visit helper classes.
	public static void fillFullDialysisMenu(EditDialysisVisitsScreen screen, ContextMenu menu) {
		// Each fill method first removes menu group 0 and then adds its own items, so the three
		// menus replace each other instead of stacking.
		screen.addFullDialysisMenu(menu);
	}

	public static void fillVisitTypeMenu(EditDialysisVisitsScreen screen, ContextMenu menu) {
		screen.addVisitTypeMenu(menu);
	}

	public static void fillShortDialysisMenu(EditDialysisVisitsScreen screen, ContextMenu menu) {
		screen.addShortDialysisMenu(menu);
	}

	/**
	 * Public static entry into `showDatePicker` for the helper listener classes.
	 * `autoOpenCalendar` makes the pop-up open with its calendar toggled.
	 */
	public static void openDatePicker(EditDialysisVisitsScreen screen, Integer fieldId, boolean autoOpenCalendar) {
		screen.showDatePicker(fieldId, autoOpenCalendar);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Only a completed text edit or picklist result redraws the rows. Any other request or
		// result code, including cancels, is ignored, because the edit is expected to be already
		// written into the working copy.
		switch (requestCode) {
		case ActivityDataManager.REQUEST_CODE_EDIT_TEXT: 
		case ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT: 
		case ActivityDataManager.REQUEST_CODE_PICKLIST_MULTI_SELECT:
			switch (resultCode) {
			case ActivityDataManager.RESULT_CODE_EDIT_TEXT_OK:
			case ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_OK:
			case ActivityDataManager.RESULT_CODE_PICKLIST_MULTI_SELECT_DONE: 
				refreshListView();
				break;
			}
			break;
		}
	}
	
	@Override
	public void onActivityResultPicker(int requestCode, int resultCode, Intent intent) {
		// Results from `SingleItemPickerDialog` take the same path as activity results, so a
		// picked provider also redraws the list.
		onActivityResult(requestCode, resultCode, intent);
	}
	
	public void onClose() {
    	// Back, Home and Close all end here with the cancel result. No merge or save runs, so only
    	// the working copy held the edits.
    	setResult(ActivityDataManager.RESULT_CODE_EDIT_DIALYSIS_VISIT_CANCEL);
    	finish();
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem mi) {
		// Menu item ids match the ones added by the visit type menus
		switch (mi.getItemId()) {
			// Ids match those added by `addVisitTypeMenu`, `addFullDialysisMenu` and
			// `addShortDialysisMenu`. For example, choosing item 43 writes "HD - Comprehensive"
			// into the `VISIT_TYPE` field of the working copy, and `refreshListView` then shows it
			// in the row.
			case 40:
				ActivityDataUtil.setDialysisFieldValue(workingVisit, VISIT_TYPE, "Comprehensive");
				refreshListView();
				return true;
			case 39:
				ActivityDataUtil.setDialysisFieldValue(workingVisit, VISIT_TYPE, "Limited");
				refreshListView();
				return true;
			case 58:
				ActivityDataUtil.setDialysisFieldValue(workingVisit, VISIT_TYPE, "Comprehensive TH");
				refreshListView();
				return true;
			case 41:
				ActivityDataUtil.setDialysisFieldValue(workingVisit, VISIT_TYPE, "Transient");
				refreshListView();
				return true;
			case 56:
				ActivityDataUtil.setDialysisFieldValue(workingVisit, VISIT_TYPE, "PD");
				refreshListView();
				return true;
			case 42:
				ActivityDataUtil.setDialysisFieldValue(workingVisit, VISIT_TYPE, "HD - Limited");
				refreshListView();
				return true;
			case 43:
				ActivityDataUtil.setDialysisFieldValue(workingVisit, VISIT_TYPE, "HD - Comprehensive");
				refreshListView();
				return true;
			case 44:
				ActivityDataUtil.setDialysisFieldValue(workingVisit, VISIT_TYPE, "HD - Transient");
				refreshListView();
				return true;
			case 45:
				ActivityDataUtil.setDialysisFieldValue(workingVisit, VISIT_TYPE, "PD - Comprehensive");
				refreshListView();
				return true;
			case 46:
				ActivityDataUtil.setDialysisFieldValue(workingVisit, VISIT_TYPE, "PD - Training");
				refreshListView();
				return true;
			// Id 50 appears in all three menus, so "AKI" is set the same way whichever menu was
			// shown.
			case 50:
				ActivityDataUtil.setDialysisFieldValue(workingVisit, VISIT_TYPE, "AKI");
				refreshListView();
				return true;
		}
		// Returning false for unknown ids lets other handlers see the menu item.
		return false;
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = LayoutInflater.from(this);
		// The same inflated layout is later passed to `setContentView`, so the list view found in
		// it is the one on screen.
		View genericEdit = inflater.inflate(R.layout.generic_edit_activity, null);

    	// Fill the Visible fields vector with the fields that need to appear.
    	visibleFields = new Vector();

    	// Grab the main list view
		listView = (ListView)genericEdit.findViewById(android.R.id.list);

		// Make sure that the items can focus
		listView.setItemsCanFocus(true);
		
        // Use an adapter object to set the list's values
		listView.setAdapter(new VisitFieldAdapter(this, R.layout.patient_details_item, this));  		
        
        // Initialize and construct the patient helper
		//
		patientHelper = new PatientHelper(this, this, loginHelper);

        // Set the activity's displayed text
        setTitle("Edit Dialysis Visit");

        Case wcase = (Case)(patientManager.getCurrentPatient().getCases()).getCurrentObject();

        // Get the visit from the previous activity. The list holds copies from the server reply, so the
        // patient's own visit (its local row) is edited when the patient holds it.
        Visit own = patientManager.getCurrentPatient().getVisit(ActivityDataManager.getSelectedVisit().getVisitId());
        selectedVisit = own != null ? own : ActivityDataManager.getSelectedVisit();
        
        // A fresh start copies the selected visit. A reload keeps the in-progress copy that
        // `onSaveInstanceState` or `toggleSelectedItem` put in `ActivityDataManager`, so edits
        // survive recreation.
        if (!isPreviouslyLoaded()) {
        	workingVisit = selectedVisit.copyObject();
        } else {
        	// The copy is only read back when `isPreviouslyLoaded()` reports a reload; a new
        	// screen never reuses another visit's copy.
        	workingVisit = ActivityDataManager.getWorkingVisit();
        }

        // Set the contents of the main view
        //
		setContentView(genericEdit);

        // Put in the fields that are always visible followed by the fields that 
        // are set to be visible based upon data entered by a user.
        //
        visibleFields.removeAllElements();

        // Add the patient's name at the top.
    	DataHelpers.addIntegerToVector(VISIT_UNKNOWN, visibleFields);

        // Handle the fields that are always visible
    	for (int i=0; i<=VISIT_UDF_START_STOP; i++) {
    		// Ids 0, 1 and 2 pass `isRequiredField`, giving `[-1, 0, 1, 2]` after the header; id 3
    		// fails and is left out.
    		if (isRequiredField(i))
    			DataHelpers.addIntegerToVector(i, visibleFields);
    	}

        // Handle the fields that can be shown/not shown
    	for (int i=0; i<=VISIT_UDF_START_STOP; i++) {
    		// With the current rules, every applicable field is also required, so this loop adds
    		// nothing. The `contains` check would stop a field from getting two rows.
    		if (   isApplicableField(i)
    			&& !isRequiredField(i)
    			&& !visibleFields.contains(new Integer(i))) {
    			DataHelpers.addIntegerToVector(i, visibleFields);
    		}
    	}
        
        // Refresh the list data
        refreshListViewData();
        
        // Add an onscroll listener to the list view so we can treat the focus correctly
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) { }
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Focus is dropped only when the user starts dragging the list; flings and idle
				// states leave it alone.
				if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState)
					clearFocus();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
		// The menu resource supplies the item with id `R.id.action_save_action`, which
		// `onOptionsItemSelected` handles as Save.
		inflater.inflate(R.menu.menu_action_save, menu);
	    return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here, so the cancel result is always set before the screen
		// finishes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			onClose();
			return(true);
		}
    	return(super.onKeyDown(keyCode, event));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
		// The action bar Home button cancels exactly like Back.
		case android.R.id.home:
			onClose();
			return(true);
    	case R.id.action_save_action:
    		// Focus is cleared before the checks, so a field still being edited is settled before
    		// its value is read.
    		showToast("Please wait...");
    		clearFocus();
    		
    		String errorFields = "";
    		boolean validInputs = false;
    		
    		// Only rows that are both required and applicable are checked; the header id -1 passes
    		// neither test and is skipped.
    		for (int i=0; i<visibleFields.size(); i++) {
    			if (   isRequiredField(((Integer)(visibleFields.elementAt(i))).intValue())
    				&& isApplicableField(((Integer)(visibleFields.elementAt(i))).intValue())) {
    				boolean fieldIsValid = true;
    				// Provider and type fail when empty by `StringUtil.isEmpty`, and the date
    				// fails when `getDialysisVisitDate()` is null. For example, an empty provider
    				// and a missing date give the message "Please enter valid value(s) for: "
    				// followed by the two labels, joined with ", ".
    				switch (((Integer)(visibleFields.elementAt(i))).intValue()) {
    					case VISIT_RENDERING_PROVIDER:
    						if (StringUtil.isEmpty(workingVisit.getRenderingProvider()))
    							fieldIsValid = false;
    						break;
    					case VISIT_TYPE:
    						if (StringUtil.isEmpty(workingVisit.getDialysisVisitType()))
    							fieldIsValid = false;
    						break;
    					case VISIT_DATE:
    						if (workingVisit.getDialysisVisitDate() == null)
    							fieldIsValid = false;
    						break;
    				}
    				// The first failed label starts the list; each later one is appended after a
    				// ", " separator.
    				if (!fieldIsValid) {
    					String tmp = getFieldLabel(((Integer)(visibleFields.elementAt(i))).intValue());
    					if (StringUtil.isEmpty(errorFields))
    						errorFields = StringUtil.cleanLabel(tmp);
    					else
    						errorFields = DataHelpers.appendCleanLabel(tmp, DataHelpers.newBuilderTwo(errorFields, ", "));
    				}
    			}
    		}

    		// Display error messages if there were problems
    		if (StringUtil.isEmpty(errorFields))
    			validInputs = true;
    		else
    			displayAsyncMessage("Please enter valid value(s) for: " + errorFields);

    		// If we got here then process normally.
    		if (validInputs) {
    			// Save the visit, and show the change in the listed copy
    			selectedVisit.merge(workingVisit);
    			// Both the patient's visit and the listed copy get the edits. When no patient-held
    			// visit was found, these are the same object and it is merged twice.
    			ActivityDataManager.getSelectedVisit().merge(workingVisit);

    			// Clean up the visit.
    			PatientUtil.cleanupVisit(selectedVisit);

    			Patient patient = patientManager.getCurrentPatient();

    			// Save the Patient info in selected visit; the visit keeps its own case
    			selectedVisit.setPatientId(patient.getPatientId());

    			// Save the selected visit in the cache
    			selectedVisit.setCacheChanged(true);
    			// The visit is first saved locally and marked for a remote update;
    			// `rpcResultCallback` clears this mark after a successful remote save.
    			selectedVisit.setUpdateRemote(true);

    			SaveUtil.saveVisit(selectedVisit);

    			// A null or negative patient id or case id keeps the save local only; the remote
    			// call happens only when both are present and at least 0.
    			if (   patient.getPatientId() != null
    				&& patient.getPatientId() >= 0
    				&& selectedVisit.getCaseId() != null
    				&& selectedVisit.getCaseId() >= 0) {
    				// Only push the visit remotely for an existing patient and case.
    				patientHelper.saveOrUpdateVisit(selectedVisit);
    			}

    			// OK is returned even though the remote result arrives later in
    			// `rpcResultCallback`.
    			setResult(ActivityDataManager.RESULT_CODE_EDIT_DIALYSIS_VISIT_OK);
    			finish();
    			showToast("Visit Saved");
    		}
    		return(true);
    	}
    	return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// This is the store onCreate reads on a reload, so the working copy outlives the activity
		// instance.
		ActivityDataManager.setWorkingVisit(workingVisit);
	}

	public void refreshListView() {
		// Redraws the current rows from `workingVisit` without changing how many rows there are.
		// It is used after a single field value changes.
		listView.invalidateViews();
	}

   public void refreshListViewData() {
        // Tells observers that the whole data set is no longer valid; used after onCreate rebuilds
        // `visibleFields`.
        VisitFieldAdapter adapter = ((VisitFieldAdapter)listView.getAdapter());
        if (null != adapter)
       		adapter.notifyDataSetInvalidated();
    }

   	@Override
    public void rpcResultCallback(String call, String actionName, RpcErrorStatus rpcErrorStatus, Map resultMap) {
		// A failed call only shows the error message; the visit keeps its pending remote-update
		// mark.
		if(!rpcErrorStatus.isSuccess()) {
    		displayAsyncMessage(rpcErrorStatus.getMessage());

    		if (call.equals("saveOrUpdateVisits")) {
    		}
	    } else {
			if (resultMap != null) {
				String status = (String)resultMap.get("ResultStatus");
				// Only a reply map with status "S_OK" for a "saveOrUpdateVisits" call updates the
				// stored visit.
				if (status.equals("S_OK")) {
					if (call.equals("saveOrUpdateVisits")) {
						// Always save the selected visit to the cache after a remote save, but
						// we don't always have a resulting status that updates the visit ids and
						// such.
						//
						boolean saveSelectedVisit = true;
						
						// A "DISCHARGEADDNEW" action skips reading the returned id but still gets
						// the plain save below.
						if (actionName != null && actionName.equalsIgnoreCase("DISCHARGEADDNEW")) {
							saveSelectedVisit = false;
						}

						if (saveSelectedVisit) {
							// The first element is the server's visit id as text. For example,
							// "123" becomes 123L, which `SaveUtil.saveVisit` receives together
							// with the visit.
							Vector<String> visitIDs =  (Vector)resultMap.get("VisitID");

							// Retrieve the new values to set in the visit
							//
							if (visitIDs.elementAt(0) != null) {
								Long visit = new Long(Long.parseLong((String)visitIDs.elementAt(0)));
								selectedVisit.setCacheChanged(true);
								selectedVisit.setUpdateRemote(false);
								SaveUtil.saveVisit(selectedVisit, visit);
							}
						}
						// Runs for every successful save reply, whether or not an id was applied,
						// and clears the remote-update mark.
						selectedVisit.setCacheChanged(true);
						selectedVisit.setUpdateRemote(false);
						SaveUtil.saveVisit(selectedVisit);
					}
				}
			}
		}
	}
    
    /**
     * Rows are driven by `visibleFields` rather than by the `ArrayAdapter`'s own list, so count,
     * items and emptiness all come from that vector.
     */
    public class VisitFieldAdapter extends ArrayAdapter {
    	public LayoutInflater inflater;  

    	/**
    	 * Whole-row click handler: it routes the click to the row's `EditText`, whose tag holds
    	 * the position.
    	 */
    	public class FocusOnClickListener implements View.OnClickListener {
    		public EditText editText = null;
   			public FocusOnClickListener(EditText editText) {
    			this.editText = editText;
   			}
    		public void onClick(View v) {
    			// Focus is cleared before the field opens its editor, then given to the clicked
    			// row.
    			clearFocus();
    			onFieldClicked(editText);
    			v.requestFocus();
   			}
   		}
 	
    	/**
    	 * The tag set in `getView` gives the adapter position; the id at that index of
    	 * `visibleFields` decides which editor `toggleSelectedItem` opens.
    	 */
    	public void onFieldClicked(View v) {
    		int position = ((Integer)(v.getTag())).intValue();
    		
    		selectedPosition = position;

    		Integer reference = (Integer)(visibleFields.get(position));
    		if (!isFieldHidden(reference.intValue())) {
    			toggleSelectedItem(listView.getChildAt(position), position);
    		}
    	}
    	
    	/**
    	 * Constructor initializing the base class and obtaining the LayoutInflater.
    	 * @param context Application Context to attach to.
    	 * @param layout Layout being inflated
    	 * @param activity Activity
    	 */
    	public VisitFieldAdapter(Context context, int layout, final Activity activity ) {
    		super(context, layout);
            inflater = LayoutInflater.from(context);  
    	}

    	
    	@Override  
    	public int getCount() {  
    		// Count includes the header row, so four rows show for `[-1, 0, 1, 2]`.
    		return visibleFields.size();  
    	}  
    	
   	
    	@Override  
    	public Object getItem(int position) {  
   			return visibleFields.get(position);
    	}  
    	
    	@Override  
    	public long getItemId(int position) {  
    		// Positions serve as ids, which stay stable because `visibleFields` changes only in
    		// onCreate.
    		return position;  
    	}

    	@Override
    	public int getItemViewType(int position) {
    		return 1;
    	}  

    	@Override
    	public int getViewTypeCount() {
    		return super.getViewTypeCount();
    	}

    	@Override
    	public boolean hasStableIds() {
    		return true;
    	}  

       /**
        * Inflates a new row on every call instead of reusing the passed view. Position 0 gets the
        * name header; every other position gets a label/value row filled from the working copy.
        */
       @Override  
    	public View getView(int position, View view, ViewGroup parent) {
    		TextView tmpTextView;
    		EditText tmpEditTextView;
    	   	TextView tmpTextViewReadonly;
    	   	Switch tmpSwitchButton;
    	   	SegmentedRadioGroup tmpSegmentedRightView;
    	   	Button tmpButtonRightView;
    	   	View tmpChildView;
    		
    		// Determine what kind of row needs to be presented and inflate it accordingly
    		if (position == 0) {
    			// row with the patient's name at the top
    			view = inflater.inflate(R.layout.patient_name_header, null);
    	        tmpTextView = (TextView) view.findViewById(R.id.patient_name_label);
    	        Patient patient = patientManager.getCurrentPatient();
    			// The name is read from the current patient each time the header is drawn.
    			tmpTextView.setText(patient.getFirstName() + " " + patient.getLastName());      		
    		} else {
    			// all other rows (use standard value pairs)
     			view = inflater.inflate(R.layout.patient_details_item, null);  
    			tmpTextView = (TextView)view.findViewById(R.id.cellLeftView);
    	   		tmpEditTextView = (EditText)view.findViewById(R.id.cellRightView);
    	   		tmpTextViewReadonly = (TextView)view.findViewById(R.id.cellRightViewReadonly);
    	   		tmpSwitchButton = (Switch)view.findViewById(R.id.cellRightSwitchButton);
    	   		tmpSegmentedRightView = (SegmentedRadioGroup)view.findViewById(R.id.segmentedRightView);
    	   		tmpButtonRightView = (Button)view.findViewById(R.id.buttonRightView);
    	   		tmpChildView = (View)view.findViewById(R.id.cellRightRectangleView);

  	    		// Label and value are kept to one line each.
  	    		tmpTextView.setSingleLine();
   	    		tmpEditTextView.setSingleLine();
				
				// Set touch listener to track users touching a field
				tmpEditTextView.setOnTouchListener(new View.OnTouchListener() {
					// Records the touched row on finger down. Returning false leaves the event
					// unconsumed, so the click listener below still fires.
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
		    				int position = ((Integer)(v.getTag())).intValue();
		    				selectedPosition = position;
						}
						return false;
					}
				});

				// Set the on-click listener which will be treated as the on focus listener.
				tmpEditTextView.setOnClickListener(new View.OnClickListener() {
    		        // The text field acts as a button: a click opens the field's editor instead of
    		        // typing.
    		        public void onClick(View v) {
    		        	onFieldClicked(v);
    		        }
    		    });

				// Move the cursor to the end of the text when the field gains focus
				tmpEditTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					// When the field gains focus, the cursor moves to the end of its text.
					public void onFocusChange(View v, boolean hasFocus) {
						int position = ((Integer)v.getTag()).intValue();
						Integer reference = (Integer)(visibleFields.get(position));
						if (hasFocus)
							((EditText)v).setSelection((((EditText)v).getText().length()));
					}
				});
				
				// Only the editable text view is shown on the right; the other right-side widgets
				// are set invisible. The label is red for required fields and black otherwise.
				Integer reference = (Integer)(visibleFields.get(position));
    			if (!isFieldHidden(reference.intValue())) {
       				// Show only the editable text field on the right
        	 		tmpChildView.setVisibility(View.INVISIBLE);
        	 		tmpEditTextView.setVisibility(View.VISIBLE);
        	 		tmpTextViewReadonly.setVisibility(View.INVISIBLE);
        	 		tmpSwitchButton.setVisibility(View.INVISIBLE);
        	 		tmpSegmentedRightView.setVisibility(View.INVISIBLE);
        	 		tmpButtonRightView.setVisibility(View.INVISIBLE);			

        	 		tmpTextView.setText(getFieldLabel(reference.intValue()));
        	 		
        			if (isRequiredField(reference.intValue()))
        				tmpTextView.setTextColor(Color.RED);
        			else
        				tmpTextView.setTextColor(Color.BLACK);
	    		}

			// Keeping the `EditText` non-focusable stops the keyboard from opening; edits arrive
			// only through pickers and dialogs.
			tmpEditTextView.setFocusable(false);
    		tmpEditTextView.setTag(new Integer(position));		
    		tmpSwitchButton.setTag(new Integer(position));
    		tmpButtonRightView.setTag(new Integer(position));
    		tmpSegmentedRightView.setTag(new Integer(position));
    		tmpChildView.setTag(new Integer(position));
		    
    		// Both the editable and the read-only views show the same value, produced by
    		// `ActivityDataUtil.getDialysisFieldValue` for the row's field id.
    		tmpEditTextView.setText(ActivityDataUtil.getDialysisFieldValue(workingVisit, reference.intValue()));
    		tmpTextViewReadonly.setText(ActivityDataUtil.getDialysisFieldValue(workingVisit, reference.intValue()));
    		
    		// The read-only view is set invisible above for every non-hidden field, so those rows
    		// also open their editor when tapped outside the text.
    		if (tmpTextViewReadonly.getVisibility() == View.INVISIBLE)
    			view.setOnClickListener(new FocusOnClickListener(tmpEditTextView));
    		}
    		return view;  
    	}

		@Override
		public boolean areAllItemsEnabled () {
			return true;
		}

		@Override
		public boolean isEnabled (int position) {
			return true;
		}

		@Override
		public boolean isEmpty () {
			// Emptiness is judged from `visibleFields`, never from the `ArrayAdapter`'s own items.
			return (visibleFields.size() == 0);
		}

		@Override
	    public void unregisterDataSetObserver (
	        DataSetObserver observer) {
	        super.unregisterDataSetObserver(observer);
	    }

		@Override
		public void registerDataSetObserver (DataSetObserver observer) {
	    	super.registerDataSetObserver(observer);
		}
    }
	
	/**
	 * Opens a date pop-up for `fieldId`, starting at the field's current date or, when its value
	 * does not convert, today's date.
	 */
	public final void showDatePicker(final Integer fieldId, final boolean autoOpenCalendar) {
        Date now;
        
        // `DateUtil.convertToDate` returning null, for an empty or unreadable value, falls back to
        // the current date.
        Date d = DateUtil.convertToDate(ActivityDataUtil.getDialysisFieldValue(workingVisit, fieldId.intValue()));
        if (d != null)
        	now = d;
        else
        	now = new Date();
        
        // The listener writes into `workingVisit`, never into `selectedVisit`, so a picked date
        // stays unsaved until Save.
        DatePickerPopWin pickerPopWin = new DatePickerPopWin(this, now, new DatePickerPopWin.OnDatePickedListener() {
			public void onDatePickCompleted(int year, int month, int day, String dateDesc) {
				// Year and month come from `DataHelpers.createCalendar`, and the day is set
				// separately. The result is stored as text through `DateUtil.convertToString`.
				Calendar tmp = DataHelpers.createCalendar(Calendar.YEAR, year, Calendar.MONTH, month);
				tmp.set(Calendar.DATE, day);
				Date temp = new Date(tmp.getTimeInMillis());
				ActivityDataUtil.setDialysisFieldValue(workingVisit, fieldId, DateUtil.convertToString(temp));
   	    		refreshListView();
			}
			public void onDatePickClear() {
				// Clearing stores an empty string, so the Save check treats the date as missing
				// when `getDialysisVisitDate()` is null.
				ActivityDataUtil.setDialysisFieldValue(workingVisit, fieldId, "");
   	    		refreshListView();
			}
			// The free-form path opens a dialog with a typed date field, prefilled with the
			// field's date or today's date.
			public void onDatePickFreeForm() {
				Date now;
			        
				Date d = DateUtil.convertToDate(ActivityDataUtil.getDialysisFieldValue(workingVisit, fieldId.intValue()));
				if (d != null)
			       	now = d;
			    else
			        now = new Date();

			    final Dialog dobDialog = new Dialog(EditDialysisVisitsScreen.this);
			    dobDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			    dobDialog.setCancelable(false);
			    dobDialog.setContentView(R.layout.custom_date_dialog);

			    EditText dobEditText = (EditText)dobDialog.findViewById(R.id.et_dob);
			    Button okButton = (Button)dobDialog.findViewById(R.id.btn_ok);
			    Button cancelButton = (Button)dobDialog.findViewById(R.id.btn_cancel);
			    Button clearButton = (Button)dobDialog.findViewById(R.id.btn_clear);
			    Button pickerButton = (Button)dobDialog.findViewById(R.id.btn_picker);
			    Button calendarButton = (Button)dobDialog.findViewById(R.id.btn_calendar);

			    pickerButton.setVisibility(View.VISIBLE);
			    calendarButton.setVisibility(View.VISIBLE);

			    // The text watcher is added after the prefill, so it only acts on what the user
			    // types.
			    dobEditText.setText(DateUtil.convertToString(now));
				dobEditText.addTextChangedListener(new DateFormatTextWatcher(dobEditText));

				// Each dialog button gets a helper listener that holds this screen, the dialog and
				// the field id, so it can write the field and close the dialog.
				okButton.setOnClickListener(new EditDialysisDateClickListener(EditDialysisVisitsScreen.this, dobEditText, fieldId, dobDialog));
				cancelButton.setOnClickListener(new EditDialysisDismissListener(EditDialysisVisitsScreen.this, dobDialog));
				pickerButton.setOnClickListener(new DialysisVisitSetClickListener(EditDialysisVisitsScreen.this, dobDialog, fieldId));
				calendarButton.setOnClickListener(new DialysisVisitSetAllClickListener(EditDialysisVisitsScreen.this, dobDialog, fieldId));
				clearButton.setOnClickListener(new DialysisFieldClearClickListener(EditDialysisVisitsScreen.this, dobDialog, fieldId));

			    // The keyboard is requested as the dialog opens, and focus goes to the date text.
			    dobDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			    dobDialog.show();
				dobEditText.requestFocus();
			}
		});
        // The calendar is toggled before the pop-up shows, so it opens already in calendar view.
        if (autoOpenCalendar)
        	pickerPopWin.toggleCalendar();
        pickerPopWin.showPopWin(this);
	}

	/**
	 * Menu of plain visit types with ids 39, 40, 58, 41 and 50, each handled in
	 * `onContextItemSelected`.
	 */
	public final void addVisitTypeMenu(ContextMenu menu) {
		menu.removeGroup(0);
		menu.add(0, 39, 0, "Limited");
		menu.add(0, 40, 0, "Comprehensive");
		menu.add(0, 58, 0, "Comprehensive TH");
		menu.add(0, 41, 0, "Transient");
		menu.add(0, 50, 0, "AKI");
	}
	
	/**
	 * Dialysis types with ids 42 to 46 plus 50.
	 */
	public final void addFullDialysisMenu(ContextMenu menu) {
		menu.removeGroup(0);
		menu.add(0, 42, 0, "HD - Limited");
		menu.add(0, 43, 0, "HD - Comprehensive");
		menu.add(0, 44, 0, "HD - Transient");
		menu.add(0, 45, 0, "PD - Comprehensive");
		menu.add(0, 46, 0, "PD - Training");
		menu.add(0, 50, 0, "AKI");
	}
	
	/**
	 * Short form that shares ids 42, 43 and 50 with the full menu and adds 56 for "PD".
	 */
	public final void addShortDialysisMenu(ContextMenu menu) {
		menu.removeGroup(0);
		menu.add(0, 42, 0, "HD - Limited");
		menu.add(0, 43, 0, "HD - Comprehensive");
		menu.add(0, 56, 0, "PD");
		menu.add(0, 50, 0, "AKI");
	}
	
	/**
	 * Labels for ids 0 to 2. Any other id gives an empty label, which the Save message and the
	 * rows would show as blank.
	 */
	public final String getFieldLabel(int id) {
		switch (id) {
			case VISIT_RENDERING_PROVIDER:
				return "Rendering Provider";
			case VISIT_TYPE:
				return "Visit Type";
			case VISIT_DATE:
				return "Date";
		}
		return "";		
	}

	/**
	 * Returns false for every id, so every field row is drawn as editable and reacts to clicks.
	 */
	public final boolean isFieldHidden(int field) {
		switch (field) {
			case VISIT_RENDERING_PROVIDER:
			case VISIT_TYPE: 
			case VISIT_DATE:
			default: 
				break;
		}
		return false;
	}
	
	/**
	 * Only provider, type and date are required; `VISIT_UDF_START_STOP` and the header id are not.
	 */
	public final boolean isRequiredField(int field) {
		switch (field) {
			case VISIT_RENDERING_PROVIDER:
			case VISIT_TYPE:
			case VISIT_DATE:
				return true;
			default: 
				break;
		}
		return false;
	}
	
	/**
	 * Same three fields as `isRequiredField`; onCreate and Save use both checks together.
	 */
	public final boolean isApplicableField(int field) {
		switch (field) {
			case VISIT_RENDERING_PROVIDER:
			case VISIT_TYPE:
			case VISIT_DATE:
				return true;
			default: 
				break;
		}
		return false;
	}
	
	/**
	 * Opens the editor that belongs to the row's field id; ids without a case, such as the header,
	 * do nothing.
	 */
	public void toggleSelectedItem(View v, int position) {
		selectedPosition = position;

		// Publishes the in-progress copy before any editor opens, to the same store onCreate
		// reloads from.
		ActivityDataManager.setWorkingVisit(workingVisit);

		clearFocus();
		
		Integer reference = (Integer)(visibleFields.get(selectedPosition));
		switch (reference.intValue()) {
		case VISIT_RENDERING_PROVIDER:
			// The extras carry the field id and label along with fixed picker settings.
			// `SingleItemPickerDialog` is shown directly with this screen as its listener, and its
			// result comes back through `onActivityResultPicker`.
			Intent openActivity = new Intent("android.intent.action.EDIT", null);
			openActivity.putExtra("id", reference.intValue());
			openActivity.putExtra("label", getFieldLabel(reference.intValue()));
			openActivity.putExtra("picklistType", 9);
			openActivity.putExtra("Mode", 12);
			openActivity.setClass(_this, SingleItemPickerDialog.class);
	    	new SingleItemPickerDialog(this, this, openActivity).show();
	    	break;
		case VISIT_TYPE:
			// Posted to the handler rather than run inline. The visit type chosen from the
			// resulting menu is applied by `onContextItemSelected`.
			getHandler().post(new ContextMenuRefreshTask(this, listView, new EditDialysisContextMenuListener(this)));
			break;
		case VISIT_DATE:
			// The field id is passed as an `Integer`, and the calendar is not opened
			// automatically.
			showDatePicker(reference, false);
			break;
		}
	}
}
