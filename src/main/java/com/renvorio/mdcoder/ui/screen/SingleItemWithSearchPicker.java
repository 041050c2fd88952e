/*
 * A selection screen that shows one list and returns the chosen value to the screen that opened
 * it. onCreate reads the picker type, mode and field id from the intent extras, loads and sorts
 * `items` for that picker type, and shows rows through PicklistAdapter, which reads only
 * `displayedItems`. Each edit of the search field queues the text on `searchQueue`. searchForValue
 * then filters `items`, or runs a remote friend or entity search, and every change to
 * `displayedItems` is posted to the handler through updatePicklistTable. Tapping a row turns it
 * into a value by picker type, storeSelectedValue writes that value to the target chosen by
 * `mode`, and the activity finishes with an OK result code.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.ui.handlers.SearchPickerThread;
import app.util.DataHelpers;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.ActivityDataUtil;
import com.renvorio.mdcoder.dao.model.CasePicklist;
import com.renvorio.mdcoder.dao.model.CaseType;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.OwnerPhysician;
import com.renvorio.mdcoder.dao.model.PosCode;
import com.renvorio.mdcoder.dao.model.Recipient;
import com.renvorio.mdcoder.dao.model.UdfValue;
import com.renvorio.mdcoder.dao.model.VisitPicklist;
import com.renvorio.mdcoder.ui.component.UdfField;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.LocationUtil;
import com.renvorio.mdcoder.util.PicklistListComparator;
import com.renvorio.mdcoder.util.PicklistUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.SynchronizedQueue;
import com.renvorio.mdcoder.util.ThreadHelperUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.meltenix.mdchatter.dao.model.DeviceToken;
import com.meltenix.mdchatter.dao.model.FriendRequest;
import com.meltenix.mdchatter.dao.model.FriendRequestRecipient;
import com.meltenix.mdchatter.dao.model.Message;
import com.meltenix.mdchatter.dao.model.User;
import com.meltenix.mdchatter.remotting.MessageServiceIntegration;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.zentedor.mdcoder.dao.model.Assistants;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.Entity;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.dao.model.PCP;
import com.zentedor.mdcoder.dao.model.Picklist;
import com.zentedor.mdcoder.dao.model.Referring;
import com.zentedor.mdcoder.dao.model.Xcover;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.BigVector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * Implements MessageWebServiceCallback so the friend search can deliver its reply to
 * searchForFriendsResult; entity lookups come back through rpcResultCallback.
 */
public class SingleItemWithSearchPicker extends RpcAwareScreen implements MessageWebServiceCallback{

	/**
	 * Values of the "picklistType" extra. Parallel if-chains in onCreate, getView and
	 * toggleSelectedItem use them to pick the item source, the row text and the returned value. A
	 * type with no branch in a chain falls through that chain's final case.
	 */
	public final static int PICKLIST_UNDEFINED = 0;
	public final static int PICKLIST_GENDER = 1;
	public final static int PICKLIST_RELATIONSHIP_MIN = 2;
	public final static int PICKLIST_YES_NO = 3;
	public final static int PICKLIST_MARITAL_STATUS = 4;
	public final static int PICKLIST_LOCATION = 5;
	public final static int PICKLIST_POS = 6;
	public final static int PICKLIST_PCP = 7;
	public final static int PICKLIST_XCOVER = 8;
	public final static int PICKLIST_OWNER_PHYSICIAN = 9;
	public final static int PICKLIST_UDF_PATIENT = 10;
	public final static int PICKLIST_CASE_TYPE = 11;
	public final static int PICKLIST_REFERRING = 12;
	public final static int PICKLIST_ASSISTANT = 13;
	public final static int PICKLIST_SUPERVISING = 14;
	public final static int PICKLIST_VISIT = 15;
	public final static int PICKLIST_CASE = 16;
	public final static int PICKLIST_UDF_CASE = 17;
	public final static int PICKLIST_UDF_VISIT = 18;
	public final static int PICKLIST_UDF_CHARGE = 19;
	public final static int PICKLIST_CONTACTS = 20;
	public final static int PICKLIST_GENERIC = 21;
	public final static int PICKLIST_LOCATION_FILTER_CODE = 22;
	public final static int PICKLIST_CPT_CODE = 23;
	public final static int PICKLIST_ICD_CODE = 24;
	public final static int PICKLIST_FRIENDS = 25;
	public final static int PICKLIST_CONTACTS_PRELOADED = 26;
	public final static int PICKLIST_UDF_VALUE_GENERIC = 27;
		
	/**
	 * Stays -1 until a row is tapped; then it holds the tapped position in `displayedItems`, not
	 * in `items`.
	 */
	public int selectedIndex = -1;
	public int pickerType = PICKLIST_UNDEFINED;
	
	/**
	 * Values of the "Mode" extra. storeSelectedValue uses them to decide where a picked value is
	 * written; it tests the first four as the literals 1 to 4.
	 */
	public static final int PATIENT_MODE = 1;
	public static final int CASE_MODE = 2;
	public static final int CASE_VISIT_MODE = 3;
	public static final int VISIT_MODE = 4;
	public static final int CHARGE_LOC_PROC_DT_MODE = 5;
	public static final int CHARGE_MODE = 6;
	public static final int CONTACTS_MODE = 7;
	public static final int GENERIC_MODE = 8;
	public static final int FRIENDS_SEARCH_MODE = 9;
	public static final int CONTACTS_MULTI_MODE = 10;
	public static final int CHARGE_DISCHARGE_MODE = 12;
	public static final int FOLLOWUP_DISCHARGE_MODE = 11;
	public static final int PREFERENCES_MODE = 13;
	
	/**
	 * The "id" extra, passed as the field index to the ActivityDataUtil setters. The UDF picker
	 * types also use it to find their UdfField.
	 */
	public Integer itemId;
	public ListView listView;
	/**
	 * Full, sorted, unfiltered list loaded in onCreate; an empty search puts it back on display.
	 */
	public BigVector items = new BigVector();
	public int mode = GENERIC_MODE;
	public TextView newButton;
	public TextView stopButton;
	public ImageView sortButton;
	/**
	 * Values of the "LocationMode" extra. They narrow the PICKLIST_LOCATION list by place of
	 * service; LOCATION_ALL_POS leaves it unfiltered.
	 */
	public static final int LOCATION_ALL_POS = 0;
	public static final int LOCATION_DIALYSIS_POS_ONLY = 1;
	public static final int LOCATION_HOSPITAL_POS_ONLY = 2;
	public static final int LOCATION_OFFICE_POS_ONLY = 3;
	
	public int locationMode = LOCATION_ALL_POS;
	
	public EditText searchField = null;
	
	/**
	 * The list the adapter shows. updatePicklistTable replaces it only inside a runnable posted to
	 * the handler, so the adapter reads it on the handler's thread.
	 */
	public BigVector displayedItems = new BigVector();
	public PatientHelper patientHelper;
	
	/**
	 * Started in onCreate with keepRunning set; onDestroy clears keepRunning.
	 */
	public ThreadHelperUtil backgroundThread = null;
	
	/**
	 * Receives one entry per search-field edit from queueSearch, and an empty entry from
	 * onDestroy.
	 */
	public SynchronizedQueue searchQueue = new SynchronizedQueue();
	/**
	 * Filled by searchForFriendsResult. `searchingFriends` stays true from the start of a friend
	 * search until that callback runs, and searchForValue waits on it.
	 */
	public BigVector friends = new BigVector();
	public boolean searchingFriends = false;
	
	/**
	 * Gate checked by toggleSelectedItem; it is turned off once a value has been taken, so further
	 * taps are ignored.
	 */
	public boolean selectable;
	
	public PatientHelper getPatientHelper(){
		return patientHelper;
	}
	
	/**
	 * Opens a dialog preset from the saved code-sort settings, where type 1 means sort by code and
	 * any other value means by description. OK saves the choice and re-sorts `items`; Cancel
	 * changes nothing.
	 */
	public final void didClickSort() {
		View mainView = LayoutInflater.from(this).inflate(R.layout.sortcodes, null);
		int currentSortField = settingsManager.getOrderCodesType();
		boolean currentSortDirAsc = settingsManager.isOrderCodesAsc();
		
		((RadioButton) mainView.findViewById(R.id.radio_sort_by_code)).setChecked(currentSortField == 1);
		((RadioButton) mainView.findViewById(R.id.radio_sort_by_description)).setChecked(currentSortField != 1);
		((RadioButton) mainView.findViewById(R.id.radio_sort_descending)).setChecked(!currentSortDirAsc);
		((RadioButton) mainView.findViewById(R.id.radio_sort_ascending)).setChecked(currentSortDirAsc);
		
		
        new AlertDialog.Builder(_this)
        .setIcon(R.drawable.alert_dialog_icon)
        .setTitle(getResources().getString(R.string.DIALOG_PROMPT_SORT_CODES))
        .setCancelable(false)
        .setView(mainView)
        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	Dialog rootView = (Dialog)dialog;
            	
        		int currentSortField = settingsManager.getOrderCodesType();

            	// Stores 1 for code and 0 for description. Ascending is taken as "descending not
            	// checked", so the saved direction is ascending unless descending was picked.
            	int selectedSortField = ((RadioButton) rootView.findViewById(R.id.radio_sort_by_code)).isChecked() ? 1 : 0;
            	boolean selectedSortDirAsc = !((RadioButton) rootView.findViewById(R.id.radio_sort_descending)).isChecked();
            	
            	settingsManager.setOrderCodesType(selectedSortField);
            	settingsManager.setOrderCodesAsc(selectedSortDirAsc);
            	// Persists the new settings so onCreate and rpcResultCallback read them when they
            	// sort later.
            	settingsManager.savePersistantState();
            	
            	
                // Sort items if the sort has changed.
            	int orderType = 1;
				boolean isAsc = true;
        		// Only CPT and ICD pickers use the saved settings; every other type sorts by code
        		// order type 1, ascending. The last comparator argument is true only for owner
        		// physicians.
        		if (pickerType == PICKLIST_CPT_CODE || pickerType == PICKLIST_ICD_CODE)
				{
	        		orderType = settingsManager.getOrderCodesType();
	        		isAsc = settingsManager.isOrderCodesAsc();
				}

        		PicklistListComparator comparator = new PicklistListComparator(isAsc, orderType == 1 ? true : false, pickerType == PICKLIST_OWNER_PHYSICIAN ? true : false);
        		items.sortTheList(comparator);
				// Shows the whole re-sorted list, so a filtered view on screen is replaced until
				// the next search runs.
				updatePicklistTable(items);
            	
            }
        })
        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        })
        .create()
        .show();
	}
	
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Rows accept taps from the start; toggleSelectedItem and addNewPicklistItem turn this
        // off.
        selectable = true;
        
		LayoutInflater inflater = LayoutInflater.from(this);
    	View mainView = inflater.inflate(R.layout.picker_search_list_activity, null);

    	((Button)mainView.findViewById(R.id.picker_search_clearable_button)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				clearSearch(true);

			}
		});

    	// Bundle.getInt returns 0 for a missing key, so a missing "picklistType" gives
    	// PICKLIST_UNDEFINED and a missing "Mode" gives 0, which no branch of storeSelectedValue
    	// matches.
    	Bundle extras = getIntent().getExtras();
    	itemId = new Integer(extras.getInt("id"));
    	
    	String title = extras.getString("label");
    	pickerType = extras.getInt("picklistType");
    	mode = extras.getInt("Mode");
    	
    		locationMode = extras.getInt("LocationMode", LOCATION_ALL_POS);
    	
    	patientHelper = new PatientHelper(this, this, loginHelper);
    	
    	// Builds the title from the label with every colon removed, falling back to "Value".
    	// Example: label "Gender:" gives "Select Gender", and no label gives "Select Value".
    	setTitle(DataHelpers.newBuilderFromString("Select ").append((title != null) ? title.replace(":", "") : "Value").toString());

    	listView = (ListView) mainView.findViewById(R.id.picker_list_table);  
    	// The adapter's own ArrayAdapter storage stays empty; its overrides count and fetch rows
    	// from `displayedItems`.
    	PicklistAdapter adapter = new PicklistAdapter(this, R.layout.rowcell);
    	listView.setAdapter(adapter);

		// Setup the search fields
		searchField = (EditText)mainView.findViewById(R.id.picker_list_search);
		

		// Turns off suggestions; together with the key listener and setSingleLine, this keeps the
		// field to one line of plain search text.
		searchField.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		searchField.setOnKeyListener (new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter is consumed here so it never reaches the single-line field; every
				// other key passes through.
				if(keyCode == KeyEvent.KEYCODE_ENTER)
					return true;
				else
					return false;
				
			}
		});	
		searchField.setSingleLine();
		// The field is emptied before SearchTextWatcher is attached, so this setText queues no
		// search.
		searchField.setText("");
		searchField.addTextChangedListener(new SearchTextWatcher());
		searchField.setOnFocusChangeListener(new FocusChangeListener());
    	
    	newButton = (TextView) mainView.findViewById(R.id.picker_button_new);
    	stopButton = (TextView) mainView.findViewById(R.id.picker_button_stop);
    	sortButton = (ImageView) mainView.findViewById(R.id.picker_sort_button);
    	
    	sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didClickSort();
			}
		});
    	
		// The sort control applies only to code lists. INVISIBLE hides it but keeps its space in
		// the layout.
		if (pickerType == PICKLIST_CPT_CODE || pickerType == PICKLIST_ICD_CODE)
		{
			sortButton.setVisibility(View.VISIBLE);
		}
		else
		{
			sortButton.setVisibility(View.INVISIBLE);
		}
    	
		// One listener class serves both buttons and tells them apart by comparing the clicked
		// view with `newButton` and `stopButton`.
		newButton.setOnClickListener(new ButtonClickListener());
		stopButton.setOnClickListener(new ButtonClickListener());
		
        setContentView(mainView);
        
        listView.setItemsCanFocus(false);
        
        // Rows are checkable only in CONTACTS_MULTI_MODE, the one mode in which a tap does not
        // close the screen.
        if (CONTACTS_MULTI_MODE == mode) {
        	listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        }
        else
        {
        	listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        }
        
        // Loads `items` by picker type. PICKLIST_FRIENDS, PICKLIST_UNDEFINED and any other type
        // without a branch keep the empty BigVector from the field initializer, so their list
        // stays empty until a search fills it.
        if (pickerType == PICKLIST_GENDER){
        	items = PicklistUtil.getGenderList();
        }else if (pickerType == PICKLIST_RELATIONSHIP_MIN){
        	items = PicklistUtil.getRelationshipMin();
        }else if (pickerType == PICKLIST_YES_NO){
        	items = PicklistUtil.generateYesNo();
        }else if (pickerType == PICKLIST_MARITAL_STATUS){
        	items = PicklistUtil.getMaritalStatus();
        }else if (pickerType == PICKLIST_LOCATION){
        	items = picklistManager.getLocations();
            // Each narrowed mode keeps only the locations whose place-of-service code is in its
            // set. It then appends the location described "Not assigned" when PicklistUtil finds
            // one, ahead of the sort below.
            if (locationMode == LOCATION_DIALYSIS_POS_ONLY) {
            	BigVector placesOfService = new BigVector();
            	placesOfService.add("65");
            	items = LocationUtil.filterOutLocationsForPlaceOfService(items, placesOfService);
            	Location tempLoc = PicklistUtil.getLocationForDesc("Not assigned");
            	if (tempLoc != null) {
            		items.add(tempLoc);
            	}
            }
            else if (locationMode == LOCATION_HOSPITAL_POS_ONLY) {
            	BigVector placesOfService = new BigVector();
            	placesOfService.add("21");
            	placesOfService.add("22");
            	placesOfService.add("23");
            	items = LocationUtil.filterOutLocationsForPlaceOfService(items, placesOfService);
            	Location tempLoc = PicklistUtil.getLocationForDesc("Not assigned");
            	if (tempLoc != null) {
            		items.add(tempLoc);
            	}
            }
            else if (locationMode == LOCATION_OFFICE_POS_ONLY) {
            	BigVector placesOfService = new BigVector();
            	placesOfService.add("11");
            	items = LocationUtil.filterOutLocationsForPlaceOfService(items, placesOfService);
            	Location tempLoc = PicklistUtil.getLocationForDesc("Not assigned");
            	if (tempLoc != null) {
            		items.add(tempLoc);
            	}
            }
        }
        else if (pickerType == PICKLIST_POS){
        
        	items = ActivityDataManager.getLimitedPosCodes();
        }
		else if (pickerType == PICKLIST_PCP){
			items = picklistManager.getPcp();
		}else if (pickerType == PICKLIST_XCOVER){
			items = picklistManager.getXcover();
		}else if (pickerType == PICKLIST_OWNER_PHYSICIAN){
			items = picklistManager.getOwnerPhysicians();
		}
		else if (pickerType == PICKLIST_UDF_PATIENT) {
			
			// The patient UDF field is found from `itemId` less 57. A new UdfValue is put ahead of
			// the field's values before the list is sorted.
			UdfField udf = UdfUtil.getUdfField(ActivityDataManager.getUdfFields(), itemId - 57);
			
			items = new BigVector();
			items.add(new UdfValue());
			
			DataHelpers.addUdfValues(udf, items);
		}
		else if (pickerType == PICKLIST_UDF_VALUE_GENERIC) {
			// Copies the shared list of values into a new BigVector, so later changes to `items`
			// leave the source list unchanged.
			MDTVector values = ActivityDataManager.getListOfValues();
			
			items = new BigVector();
			items.addAll(values);
		}
		else if (pickerType == PICKLIST_UDF_CASE) {
			
			UdfField udf = UdfUtil.getUdfField(ActivityDataManager.getUdfFields(), itemId - 37);
			
			items = new BigVector();
			items.add(new UdfValue());
			
			DataHelpers.addUdfValues(udf, items);
		}
		else if (pickerType == PICKLIST_UDF_VISIT) {
			
			Vector udfFields = ActivityDataManager.getUdfFields();
			// Visit and charge UDF fields are found by DataHelpers.getUdfFieldAt from `itemId` and
			// a fixed second argument, 24 here and 5 in the charge branch.
			UdfField udf = DataHelpers.getUdfFieldAt(itemId, 24, udfFields);
			
			items = new BigVector();
			items.add(new UdfValue());
			
			DataHelpers.addUdfValues(udf, items);
		}
		else if (pickerType == PICKLIST_UDF_CHARGE) {
			
			Vector udfFields = ActivityDataManager.getUdfFields();
			UdfField udf = DataHelpers.getUdfFieldAt(itemId, 5, udfFields);
			
			items = new BigVector();
			items.add(new UdfValue());
			
			DataHelpers.addUdfValues(udf, items);
		}
		else if (pickerType == PICKLIST_CASE_TYPE) {
			items = activityDataManager.getCaseTypes();
		}
		else if (pickerType == PICKLIST_REFERRING) {
			items = picklistManager.getReferring();
		}
		else if (pickerType == PICKLIST_ASSISTANT) {
			items = picklistManager.getAssistants();
		}
		else if (pickerType == PICKLIST_SUPERVISING) {
			// Supervising choices use the same owner-physician list; getView and
			// toggleSelectedItem cast these rows to OwnerPhysician as well.
			items = picklistManager.getOwnerPhysicians();
		}
		else if (pickerType == PICKLIST_VISIT) {
			VisitPicklist[] values = activityDataManager.getVisitChoices();
			
			items = new BigVector();
			for(int i=0; i<values.length; ++i) {
				items.add(values[i]);
			}
		}
		else if (pickerType == PICKLIST_CASE) {
			// Copies the case choices array into a BigVector, keeping the array's order until the
			// sort below.
			CasePicklist[] values = activityDataManager.getCaseChoices();
			values = activityDataManager.getCaseChoices();
			
			items = new BigVector();
			for(int i=0; i<values.length; ++i) {
				items.add(values[i]);
			}
		}
		else if (pickerType == PICKLIST_CONTACTS || pickerType == PICKLIST_CONTACTS_PRELOADED) {
			// Copies every contact into `items`, then empties the vector returned by getContacts.
			// The copy is kept, so the list still shows every contact.
			MDTVector contacts = ActivityDataManager.getContacts();
			
			items = new BigVector();
			for(int i=0; i<contacts.size(); ++i) {
				items.add(contacts.get(i));
			}
			
			contacts.removeAll();
		}
		else if (pickerType == PICKLIST_GENERIC || pickerType == PICKLIST_LOCATION_FILTER_CODE) {
			ArrayList values = ActivityDataManager.getListOfValues();
			
			items = new BigVector();
			for(int i=0; i<values.size(); ++i) {
				items.add(values.get(i));
			}
		}
		else if (pickerType == PICKLIST_CPT_CODE){
			// Starts from the favourite CPT codes and keeps those LocationUtil allows for the code
			// manager's current location; the ICD branch does the same with favourite ICD9 codes.
			BigVector cpt = AppSingleton.getInstance().getCodeManager().getFavCPT();
			items = LocationUtil.filterOutCptCodesForLocation(AppSingleton.getInstance().getCodeManager().getLocation(), cpt);
		}else if (pickerType == PICKLIST_ICD_CODE){
			BigVector icd9 = AppSingleton.getInstance().getCodeManager().getFavICD9();
			items = LocationUtil.filterOutIcdCodesForLocation(AppSingleton.getInstance().getCodeManager().getLocation(), icd9);
		}
		
		// Same sort rule as in didClickSort: saved settings for CPT and ICD lists, otherwise order
		// type 1 ascending, with the owner-physician flag as the last argument.
		int orderType = 1;
		boolean isAsc = true;
		if (pickerType == PICKLIST_CPT_CODE || pickerType == PICKLIST_ICD_CODE)
		{
			orderType = settingsManager.getOrderCodesType();
			isAsc = settingsManager.isOrderCodesAsc();
		}
		
		PicklistListComparator comparator = new PicklistListComparator(isAsc, orderType == 1 ? true : false, pickerType == PICKLIST_OWNER_PHYSICIAN ? true : false);
		items.sortTheList(comparator);
		
		// Only the position matters to toggleSelectedItem, which reads the row from
		// `displayedItems`; the view argument is not used there.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				toggleSelectedItem(listView.getChildAt(position), position);
			}
		});
		
		// Create and start the search picker thread;
		backgroundThread = new SearchPickerThread(this);
		// keepRunning is set before start(); onDestroy clears it to end the thread's run.
		backgroundThread.setKeepRunning(true);
		backgroundThread.start();
		
		// Posted to the handler, so the first rows appear after onCreate has returned.
		updatePicklistTable(items);
		toggleButtonBar();
		
		// For friend search, after 500 ms the field is focused and filled with any preselected
		// value. That value is cleared first so it is used only once, and setting it fires
		// SearchTextWatcher and starts a search.
		if (pickerType == PICKLIST_FRIENDS) {
			// Focus the search field and prefill it with any preselected value.
			getHandler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					searchField.requestFocus();
					
					String auto = ActivityDataManager.getSelectedValue();
					ActivityDataManager.setSelectedValue(null);
					if (StringUtils.isNotBlank(auto)) {
						searchField.setText(auto);
					}
					
				}
			}, 500);
		}
		else {
			// Hide the virtual keyboard on creation.
			hideVirturalKeyboardOnActivityCreate();
		}
		
    }
    
    @Override
    public void onDestroy() {
    	// Tell the thread to stop running.
    	super.onDestroy();
    	// Clears keepRunning, then adds an empty entry to `searchQueue`, the same queue
    	// queueSearch feeds.
    	backgroundThread.setKeepRunning(false);
    	searchQueue.add("");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
      // Back finishes with the cancel result and reports the key as handled; every other key goes
      // to the superclass.
      boolean isKeyHandled = true;

      switch(keyCode) {
      	case KeyEvent.KEYCODE_BACK:
			setResult(ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_CANCEL);
			finish();
		    break;
      	default: isKeyHandled = super.onKeyDown(keyCode, event);
      }
      
      return isKeyHandled;
    }    

	
	/**
	 * The chosen value has already been written by storeSelectedValue when this runs; this only
	 * sets the OK result code and closes the screen.
	 */
	public final void onOkay() {
		setResult(ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_OK);
        finish();		
	}
   

	public class ButtonClickListener implements View.OnClickListener {
		public void onClick(View view) {
			// New opens an empty name prompt. Stop finishes with the STOP result code without
			// storing a value.
			if (view == newButton) {
				promptForName("");
			}
			else
			if (view == stopButton) {
				setResult(ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_STOP);
				finish();
			}
		}
	}
	
	
	/**
	 * Every text change, typed or set in code, queues one search from afterTextChanged; the other
	 * two callbacks do nothing.
	 */
	public class SearchTextWatcher implements TextWatcher {

		@Override
		public void afterTextChanged(Editable arg0) {
			queueSearch();
		}

		@Override
		public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			
		}

		@Override
		public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			
		}
	}
	
	public class FocusChangeListener implements View.OnFocusChangeListener {

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			// Hides the keyboard when the search field loses focus.
			if (v == searchField && !hasFocus) {
				hideKeyboard(v);
			}
		}		
	}
	
	/**
	 * With false nothing happens. With true the field is emptied, which fires SearchTextWatcher
	 * and queues an empty query; searchForValue answers an empty value with the full `items` list.
	 */
	public final void clearSearch(boolean alsoClear) {
		if (alsoClear) {
			this.searchField.setText("");
		}
	}
	
	/**
	 * Adapter whose row count, items and ids all come from the outer `displayedItems` rather than
	 * from ArrayAdapter's own list.
	 */
	public class PicklistAdapter extends ArrayAdapter {
		public LayoutInflater inflater;
	    
		public PicklistAdapter(Context context, int textViewResourceId) {
	        super(context, textViewResourceId);
	        inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
	        return displayedItems.size();
	    }

	    @Override
	    public Object getItem(int position) {
	        return displayedItems.get(position);
	    }

	    @Override
	    public int getViewTypeCount() {
	    	return super.getViewTypeCount();
	    }
	    
	    @Override
	    public int getItemViewType(int position) {
	    	return 1;
	    }
	    
	    @Override
	    public boolean isEmpty() {
	    	return displayedItems.size() == 0;
	    }
	    
	    @Override
	    public long getItemId(int position) {
	        // The row id is its position, so ids change whenever the displayed list is filtered or
	        // re-sorted.
	        return position;
	    }

	    /* (non-Javadoc)
	     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        TextView textView;
	        
	        // Recycled rows reuse their TextView. A new row is inflated and set to two lines, so
	        // longer labels wrap onto a second line.
	        if (convertView == null) {  // if it's not recycled, initialize some attributes
	            convertView = inflater.inflate(R.layout.rowcell, null);
	            
	            textView = (TextView) convertView.findViewById(R.id.cellRowView);
	            textView.setLines(2);
	        }else{
	            textView = (TextView) convertView.findViewById(R.id.cellRowView);
	        }

	        // Casts the row to the type onCreate loaded for this picker type. A row of any other
	        // type throws ClassCastException, so the displayed list must hold only that type.
	        if (pickerType == PICKLIST_GENDER) {
	        	 textView.setText ((String)displayedItems.get(position));
	        }
	        else
	        if (pickerType == PICKLIST_RELATIONSHIP_MIN) {
	        	 textView.setText ((String)displayedItems.get(position));
	        }
	        else
	        if (pickerType == PICKLIST_YES_NO) {
	        	 textView.setText ((String)displayedItems.get(position));
	        }
	        else
	        if (pickerType == PICKLIST_MARITAL_STATUS) {
	        	textView.setText ((String)displayedItems.get(position));
	        }
	        else
	        if (pickerType == PICKLIST_LOCATION) {
	            textView.setText (((Location)displayedItems.get(position)).getDesc());
	        }
	        else
	        if (pickerType == PICKLIST_POS) {
		        textView.setText (((PosCode)displayedItems.get(position)).getDesc());
	        }
	        else
	        if (pickerType == PICKLIST_PCP) {
		        textView.setText (((PCP)displayedItems.get(position)).getLastNameFirstName());
	        }
	        else
	        if (pickerType == PICKLIST_XCOVER) {
		        textView.setText (((Xcover)displayedItems.get(position)).getLastNameFirstName());
	        }
	        else
	        if (pickerType == PICKLIST_OWNER_PHYSICIAN) {
	        	textView.setText (((OwnerPhysician)displayedItems.get(position)).getLastNameFirstName());
	        }
	        else
	        if (pickerType == PICKLIST_CASE_TYPE) {
	        	textView.setText (((CaseType)displayedItems.get(position)).getDesc());
	        }
	        else
	        if (pickerType == PICKLIST_REFERRING) {
	        	textView.setText (((Referring)displayedItems.get(position)).getLastNameFirstName());
	        }
	        else
	        if (pickerType == PICKLIST_ASSISTANT ) {
	        	textView.setText (((Assistants)displayedItems.get(position)).getLastNameFirstName());
	        }
	        else
	        if (pickerType == PICKLIST_SUPERVISING) {
	        	textView.setText (((OwnerPhysician)displayedItems.get(position)).getLastNameFirstName());
	        }
	        else
	        if (pickerType == PICKLIST_VISIT) {
	        	textView.setText (((VisitPicklist)displayedItems.get(position)).getDesc());
	        }
	        else
	        if (pickerType == PICKLIST_CASE) {
	        	textView.setText (((CasePicklist)displayedItems.get(position)).getDesc());
	        }
	        else
	        if (pickerType == PICKLIST_UDF_CASE || pickerType == PICKLIST_UDF_VISIT || pickerType == PICKLIST_UDF_CHARGE || pickerType == PICKLIST_UDF_PATIENT || pickerType == PICKLIST_UDF_VALUE_GENERIC) {
	        	textView.setText (((UdfValue)displayedItems.get(position)).getValue());
	        }
	        else if (pickerType == PICKLIST_CONTACTS) {
	        	textView.setText (((Recipient)displayedItems.get(position)).getLabel());
	        }
	        else if (pickerType == PICKLIST_GENERIC || pickerType == PICKLIST_LOCATION_FILTER_CODE) {
	        	 textView.setText ((String)displayedItems.get(position));
	        }
	        else if (pickerType == PICKLIST_CPT_CODE) {
	        	textView.setText(((CPT)displayedItems.get(position)).getLabel());
	        }else if (pickerType == PICKLIST_ICD_CODE) {
	        	textView.setText(((ICD9)displayedItems.get(position)).getLabel());
	        }else if (pickerType == PICKLIST_FRIENDS) {
	        	textView.setText(((User)displayedItems.get(position)).getNameAndLocation());
	        }else if (pickerType == PICKLIST_CONTACTS_PRELOADED) {
	        	// Preloaded contacts inflate a fresh row with a checkbox each time and discard the
	        	// recycled view. The box is checked when the contact is not in
	        	// ActivityDataManager.getContacts().
	        	convertView = inflater.inflate(R.layout.picker_item, null);
            	
                TextView view = (TextView) convertView.findViewById(R.id.cellLeftView);
                CheckBox checkbox = (CheckBox) convertView.findViewById(R.id.checkboxRightView);
                
                User nextRecipient = (User)displayedItems.get(position);
                view.setText(nextRecipient.getLabel());
                
                checkbox.setChecked(!ActivityDataManager.getContacts().contains(nextRecipient));
	        }
	        else {
	        	// Picker types without a branch show a blank row.
	        	textView.setText("");
	        }

	        return convertView;
	    }

		/**
		 * Every row is enabled, so any row can be tapped; multi-select state is left to the
		 * ListView choice mode set in onCreate.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public boolean isEnabled(int position) {
			 return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
		}

		@Override
		public boolean hasStableIds() {
			// Reports stable ids even though getItemId returns the position.
			return true;
		}	    
	}
	
	/**
	 * Prompts for a new person's name, prefilled with `name` (null becomes ""). OK splits the text
	 * with StringUtil.splitName; if either part is empty, the prompt reopens with the typed text
	 * and an error is shown. Otherwise the two parts are joined with one space and added. Cancel
	 * does nothing.
	 */
	public final void promptForName(final String name) {
		
		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.text_entry, null);
		
		String value = name == null ? "" : name;
		
		((EditText)view.findViewById(R.id.text_edit)).setText(value);
		
        new AlertDialog.Builder(_this)
        .setIcon(R.drawable.alert_dialog_icon)
        .setTitle("Enter name (e.g. FirstName LastName) :")
        .setCancelable(false)
        .setView(view)
        .setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            	Dialog rootView = (Dialog)dialog;
            	EditText control = (EditText) rootView.findViewById(R.id.text_edit);
                String nameValue = control.getText().toString();
                
                String[] names = StringUtil.splitName(nameValue);
                
                if (StringUtil.isEmpty(names[0]) || StringUtil.isEmpty(names[1])) {
                	// Reopens the prompt with the text just typed, so it can be corrected rather
                	// than retyped.
                	promptForName(nameValue);
                   	displayInfo("Invalid name. Please try again.");
                }
                else {
                    addNewPicklistItem(names[0] + " " + names[1]);
                }
            }
        })
        .setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        })
        .create()
        .show();		
	}
	
    /**
     * Writes the picked value to the target named by `mode`. The patient, case, visit and charge
     * branches cast it to String, so those modes expect the description or number strings that
     * toggleSelectedItem returns. Mode 22, which has no named constant here, stores the raw object
     * the same way FRIENDS_SEARCH_MODE does.
     */
    public final void storeSelectedValue(Object value) {
    	
    	if (1 == mode) {
    		ActivityDataUtil.setFieldValue(ActivityDataManager.getWorkingPatient(), this.itemId.intValue(), (String) value, ActivityDataManager.getUdfFields());
    	}
    	else if (3 == mode || 2 == mode) {
    		ActivityDataUtil.setFieldValue(ActivityDataManager.getWorkingCase(), ActivityDataManager.getWorkingVisit(), this.itemId.intValue(), (String) value, ActivityDataManager.getUdfFields());
    	}
    	else if (4 == mode) {
    		ActivityDataUtil.setFieldValue(ActivityDataManager.getWorkingVisit(), this.itemId.intValue(), (String) value, ActivityDataManager.getUdfFields());
    	}
    	else if (CHARGE_DISCHARGE_MODE == mode) {
    		// The discharge setter takes the boxed `itemId` and the value uncast.
    		ActivityDataUtil.setFieldValueDischarge(ActivityDataManager.getLocationDateVO(), this.itemId, value);
    	}
    	else if (CHARGE_LOC_PROC_DT_MODE == mode) {
    		// Visit and case rows are unwrapped to their inner visit or case object; every other
    		// picker type passes the value as it is.
    		if (pickerType == PICKLIST_VISIT) {
	    		ActivityDataUtil.setFieldValue(ActivityDataManager.getLocationDateVO(), ActivityDataManager.getWorkingCase(), ActivityDataManager.getWorkingVisit(), this.itemId.intValue(), ((VisitPicklist)value).getVisitObj(), ActivityDataManager.getUdfFields(), ActivityDataManager.getWorkingPatient());
    		}else if(pickerType == PICKLIST_CASE) {
    			ActivityDataUtil.setFieldValue(ActivityDataManager.getLocationDateVO(), ActivityDataManager.getWorkingCase(), ActivityDataManager.getWorkingVisit(), this.itemId.intValue(), ((CasePicklist)value).getCaseObj(), ActivityDataManager.getUdfFields(), ActivityDataManager.getWorkingPatient());
    		}
    		else {
    			ActivityDataUtil.setFieldValue(ActivityDataManager.getLocationDateVO(), ActivityDataManager.getWorkingCase(), ActivityDataManager.getWorkingVisit(), this.itemId.intValue(), value, ActivityDataManager.getUdfFields(), ActivityDataManager.getWorkingPatient());
    		}
    	}
    	else if (CHARGE_MODE == mode) {
    		ActivityDataUtil.setFieldValue(ActivityDataManager.getWorkingCharge(), this.itemId.intValue(), (String) value, ActivityDataManager.getUdfFields());
    	}
    	else if (CONTACTS_MODE == mode) {
    		ActivityDataManager.setSelectedRecipient((Recipient)value);
    	}
    	else if (GENERIC_MODE == mode) {
    		ActivityDataManager.setSelectedValue((String)value);
    	}
    	else if (FRIENDS_SEARCH_MODE == mode) {
    		ActivityDataManager.setSelectedObject(value);
    	}
    	else if (CONTACTS_MULTI_MODE == mode) {
    		// Adds only when contains() finds no equal entry, so picking the same contact twice
    		// stores it once.
    		if (!ActivityDataManager.getContacts().contains(value)) {
    			ActivityDataManager.getContacts().add(value);
    		}
    	}
    	else if (FOLLOWUP_DISCHARGE_MODE == mode) {
    		// `itemId` indexes the enum's values(); an id outside that range throws
    		// ArrayIndexOutOfBoundsException.
    		ActivityDataUtil.setFieldValue(ActivityDataManager.getWorkingFollowUpDischarge(), FollowUpDischargeScreen.EFollowUpDischargeField.values()[this.itemId.intValue()], value);
    	}
    	else if (22 == mode) {
    		ActivityDataManager.setSelectedObject(value);
    	}
    	else if (PREFERENCES_MODE == mode) {
    		ActivityDataUtil.setFieldValue(ActivityDataManager.getPreferencesVO(), this.itemId.intValue(), value);
    	}
    }
    
    /**
     * Called for every edit of the search field. updatePicklistTable(null) leaves `displayedItems`
     * as it is and only refreshes the list view; the text itself is left on `searchQueue`.
     */
    public void queueSearch() {
    	// Remove all items from the list.
    	updatePicklistTable(null);
    	
    	String query = searchField.getText().toString();
    	if (query != null) {
    		searchQueue.add(query);
    	}
    }
    
    /**
     * Filters against the full `items` list, or runs a remote friend search, and updates the
     * screen only through updatePicklistTable. During a friend search it blocks its caller until
     * the reply arrives.
     */
    public void searchForValue(String value) {
    	// An empty value shows the full list again, which is how clearing the search field
    	// restores it.
    	if (StringUtil.isEmpty(value)) {
    		updatePicklistTable(items);
    	}
    	else {
	    	// Starts the remote friend search with this screen as callback, then polls every 100
	    	// ms until searchForFriendsResult clears the flag. Interrupts are swallowed and the
	    	// polling continues. Only then are the friends displayed.
	    	if (mode == FRIENDS_SEARCH_MODE) {
	    		searchingFriends = true;
	    		searchingFriends = true;
	    		
	    		MessageServiceIntegration messageService = AppSingleton.getInstance().getMessageServiceIntegration();
	    		messageService.searchForFriends(messageService.getTheAuthorizationKey(), value, this);
	    		
	    		while (searchingFriends) {
	    			try {
	    				Thread.sleep(100);
	    			}
	    			catch(InterruptedException e) {
	    				
	    			}
	    		}
	    		
	    		updatePicklistTable(friends);
	    	}
	    	else {
	    	
				// Entity matching uses the search field's current text split into first and last
				// name, not `value`; every other row type compares against `value`.
				String[] names	= StringUtil.splitName(this.searchField.getText().toString());
				
				Object temp;
				BigVector filtered = new BigVector();

				// Set when any Entity row is seen, so picker types whose lists hold entities also
				// query the server after local filtering.
				boolean onlineSearch = false;
				
				Iterator iterator = items.iterator();		
				while(iterator.hasNext()) {
					
					temp = iterator.next();
					
					if(temp instanceof Entity) {
						onlineSearch = true;
						
						// Case-insensitive prefix match on both names, where an empty part matches
						// anything. Example: names "Jo" and "" match first name "John" with any
						// last name.
						if (names[0] != null && names[1] != null ){
						
							boolean matchedFirst = StringUtil.isEmpty(names[0]) ? true : ((Entity)temp).getFirstName().toUpperCase().startsWith(names[0].toUpperCase());
							boolean matchedLast = StringUtil.isEmpty(names[1]) ? true : ((Entity)temp).getLastName().toUpperCase().startsWith(names[1].toUpperCase());
							
							if (matchedFirst && matchedLast)
							{
								filtered.add(temp);
							}
						}
						
					} else if (temp instanceof ICD9){
						
						// Matches when the code number or the description starts with the value,
						// ignoring case. Example: "250" matches number "250.00".
						if (((ICD9)temp).getNumber().toUpperCase().startsWith(value.toUpperCase()) || ((ICD9)temp).getDesc().toUpperCase().startsWith(value.toUpperCase())){
							filtered.add(temp);
						}
					} else if (temp instanceof CPT){
						
						if (((CPT)temp).getNumber().toUpperCase().startsWith(value.toUpperCase()) || ((CPT)temp).getDesc().toUpperCase().startsWith(value.toUpperCase())){
						filtered.add(temp);
						}
					}
					else if (temp instanceof Location) {
						// Locations match anywhere in toString, not only at the start, ignoring
						// case. Example: "north" matches "Clinic North".
						Location location = (Location)temp;
						String comparable = location.toString();
						if (comparable.toUpperCase().contains(value.toUpperCase())) {
							filtered.add(temp);
						}
					}
					else if (temp.toString().toUpperCase().startsWith(value.toUpperCase())) {
						filtered.add(temp);
					}
				}
				
				updatePicklistTable(filtered);
				
				// The local matches are shown first; the server reply then replaces them through
				// rpcResultCallback.
				if(onlineSearch)
				{	
					searchServer(names[0], names[1]);
				}
	    	}
    	}
    }
    
    /**
     * Does nothing when offline. The entity type is "PCP", "REFERRING" or "ASSISTANTS" by picker
     * type, and "" for any other type. Replies handled here come back in rpcResultCallback under
     * procedure "getEntityByName".
     */
    public void searchServer(String firstName, String lastName){
		
		if(!isOnline())
			return;
		
		String entityType = "";
		if (pickerType == PICKLIST_PCP) {
			entityType = "PCP";
		}else if (pickerType == PICKLIST_REFERRING){
			entityType = "REFERRING";
		}else if (pickerType == PICKLIST_ASSISTANT){
			entityType = "ASSISTANTS";
		}
		
		getPatientHelper().searchEntityByName(firstName,lastName,entityType);
	}
    
    /**
     * Posts the change to the handler, so callers on the search thread or on callback threads can
     * use it. A non-null list replaces the contents of `displayedItems` when the runnable runs;
     * null only refreshes.
     */
    public void updatePicklistTable(final BigVector list) {
		
		getHandler().post(new Runnable() {
			
			@Override
			public void run() {

				if (list != null) {
					displayedItems.removeAll();
					displayedItems.addAll(list);
				}
				
				refreshListViewData();
			}
		});
    }
    
    /**
     * Invalidating makes the ListView rebuild every row from `displayedItems`.
     */
    public void refreshListViewData() {
    	PicklistAdapter adapter = (PicklistAdapter)listView.getAdapter();
    	if (adapter != null) {
    		adapter.notifyDataSetInvalidated();
    	}
    }
    
    /**
     * Disables the stop button whatever the argument is.
     */
    public final void setSelectable(boolean selectable) {
    	this.selectable = selectable;
    	stopButton.setEnabled(false);
    }
    
    /**
     * Ignored while `selectable` is false. The row becomes a description or value string for most
     * list types, the code number for CPT and ICD, or the whole object for visit, case, contact
     * and friend rows; a type with no match gives null.
     */
    public void toggleSelectedItem(View view, int index) {	
    	if (!selectable) {
    		return;
    	}
    	
    	showToast("Please wait...");
    	    	
    	this.selectedIndex = index;
    	Object value = pickerType == PICKLIST_GENDER ? (String)displayedItems.get(this.selectedIndex) :
    		pickerType == PICKLIST_RELATIONSHIP_MIN ? (String)displayedItems.get(this.selectedIndex) :
    		pickerType == PICKLIST_YES_NO ? (String)displayedItems.get(this.selectedIndex) :
    		pickerType == PICKLIST_MARITAL_STATUS ? (String)displayedItems.get(this.selectedIndex) : 
    		pickerType == PICKLIST_LOCATION ? ((Location)displayedItems.get(this.selectedIndex)).getDesc() :
    		pickerType == PICKLIST_POS ? ((PosCode)displayedItems.get(this.selectedIndex)).getDesc() :
    		pickerType == PICKLIST_PCP ? ((PCP)displayedItems.get(this.selectedIndex)).getDesc() :
    		pickerType == PICKLIST_XCOVER ? ((Xcover)displayedItems.get(this.selectedIndex)).getDesc() :
    		pickerType == PICKLIST_OWNER_PHYSICIAN ? ((OwnerPhysician)displayedItems.get(this.selectedIndex)).getDesc() :
    		pickerType == PICKLIST_UDF_PATIENT || pickerType == PICKLIST_UDF_CASE || pickerType == PICKLIST_UDF_VISIT || pickerType == PICKLIST_UDF_CHARGE || pickerType == PICKLIST_UDF_VALUE_GENERIC ? ((UdfValue)displayedItems.get(this.selectedIndex)).getValue() :
    		pickerType == PICKLIST_CASE_TYPE ? ((CaseType)displayedItems.get(this.selectedIndex)).getDesc() :
    		pickerType == PICKLIST_REFERRING ? ((Referring)displayedItems.get(this.selectedIndex)).getDesc() :
    		pickerType == PICKLIST_ASSISTANT ? ((Assistants)displayedItems.get(this.selectedIndex)).getDesc() :
    		pickerType == PICKLIST_SUPERVISING ? ((OwnerPhysician)displayedItems.get(this.selectedIndex)).getDesc() :
    		pickerType == PICKLIST_VISIT ? (VisitPicklist)displayedItems.get(this.selectedIndex) :
    		pickerType == PICKLIST_CASE ? (CasePicklist)displayedItems.get(this.selectedIndex) :
    		pickerType == PICKLIST_CONTACTS ? (Recipient)displayedItems.get(this.selectedIndex) : 
    		pickerType == PICKLIST_GENERIC || pickerType == PICKLIST_LOCATION_FILTER_CODE ? (String)displayedItems.get(this.selectedIndex) :
    		pickerType == PICKLIST_CPT_CODE ? ((CPT)displayedItems.get(this.selectedIndex)).getNumber() :
    		pickerType == PICKLIST_ICD_CODE ? ((ICD9)displayedItems.get(this.selectedIndex)).getNumber() :
    		pickerType == PICKLIST_FRIENDS ? displayedItems.get(this.selectedIndex) :
    		pickerType == PICKLIST_CONTACTS_PRELOADED ? displayedItems.get(this.selectedIndex) : null;

    	// The value is stored before finishing, so the caller can read it as soon as the OK result
    	// arrives.
    	this.storeSelectedValue(value);

    	// In multi-select mode the screen stays open for more picks and taps stay enabled.
    	if (CONTACTS_MULTI_MODE == mode) {
    		return;
    	}
    	else {
	    	// Disable selectable until the activity is restored.
	    	setSelectable(false);
	    	
	    	onOkay();
    	}
    }
    
    /**
     * Hides both buttons, then shows New only for PCP, referring and assistant lists, and Stop
     * only for the location filter-code list.
     */
    public void toggleButtonBar() {
    	newButton.setVisibility(View.INVISIBLE);
    	stopButton.setVisibility(View.INVISIBLE);
    	
    	if (pickerType == PICKLIST_PCP || pickerType == PICKLIST_REFERRING ||  pickerType == PICKLIST_ASSISTANT) {
    		newButton.setVisibility(View.VISIBLE);
    	}
    	
    	if (pickerType == PICKLIST_LOCATION_FILTER_CODE) {
    		stopButton.setVisibility(View.VISIBLE);
    	}
    }

	/**
	 * Reached from the New button, which toggleButtonBar shows only for PCP, referring and
	 * assistant pickers. It blocks further taps, creates the item with `value` as its description,
	 * appends it to the manager's list and persists it, then stores the description and finishes
	 * with OK.
	 */
	public void addNewPicklistItem(String value) {
		setSelectable(false);
		showToast("Please wait...");
		
		Picklist newItem = null;
		if (pickerType == PICKLIST_PCP) {
			newItem = new PCP();
			newItem.setDesc(value);
			
			picklistManager.getPcp().add(newItem);
			picklistManager.persistPcp();
		}
		else if (pickerType == PICKLIST_REFERRING) {
			newItem = new Referring();
			newItem.setDesc(value);
			
			picklistManager.getReferring().add(newItem);
			picklistManager.persistReferring();
		}
		else if (pickerType == PICKLIST_ASSISTANT) {
			newItem = new Assistants();
			newItem.setDesc(value);
			
			picklistManager.getAssistants().add(newItem);
			picklistManager.persistAssistants();
		}
		
		storeSelectedValue(newItem.getDesc());
		onOkay();
	}

	@Override
	public void rpcResultCallback(String procedure, final String correlationId,
			RpcErrorStatus status, Map result) {
		// On success only "getEntityByName" with a non-null result is used; it is converted to
		// picklist rows, sorted by the usual rule and displayed in place of the local matches.
		if (status.isSuccess()) {
			
			if(procedure.equals("getEntityByName"))
			{
				if (result != null) {
					String entityType = "";
					if (pickerType == PICKLIST_PCP){
						entityType = "PCP";
					}else if (pickerType == PICKLIST_REFERRING){
						entityType = "REFERRING";
					}else if (pickerType == PICKLIST_ASSISTANT){
						entityType = "ASSISTANTS";
					}
					
					BigVector vector = getPatientHelper().convertToPicklist(result, entityType);
					
					int orderType = 1;
					boolean isAsc = true;
					if (pickerType == PICKLIST_CPT_CODE || pickerType == PICKLIST_ICD_CODE)
					{
						orderType = settingsManager.getOrderCodesType();
						isAsc = settingsManager.isOrderCodesAsc();
					}
					
					PicklistListComparator comparator = new PicklistListComparator(isAsc, orderType == 1 ? true : false, pickerType == PICKLIST_OWNER_PHYSICIAN ? true : false);
					vector.sortTheList(comparator);
					
					updatePicklistTable(vector);
				}
			}
			
		}else{
		    // A failure of any procedure shows the status message and leaves the list unchanged.
		    displayAsyncMessage(status.getMessage());
		}
	}

	/**
	 * Like every other message-service callback here except searchForFriendsResult, this has an
	 * empty body; the only message-service call this screen makes is searchForFriends.
	 */
	@Override
	public void saveOrUpdateMessageGroupResult(User user) {
		
		
	}

	@Override
	public void getMessageGroupsResult(List<User> results) {
		
		
	}

	@Override
	public void removeMessageGroupResult(Long id, boolean success) {
		
		
	}

	@Override
	public void getUsersForMessageGroupResult(List<User> results) {
		
		
	}

	@Override
	public void getConversationsResult(List<Message> results) {
		
		
	}

	@Override
	public void getConversationResult(List<Message> results) {
		
		
	}

	@Override
	public void deleteConversationResult(Long threadId, boolean success) {
		
		
	}

	@Override
	public void archiveConversationResult(Long threadId, boolean success) {
		
		
	}

	@Override
	public void sendNewMessageResult(Message result) {
		
		
	}

	@Override
	public void sendReplyMessageResult(Message result) {
		
		
	}

	@Override
	public void deleteMessageResult(Long messageId, boolean success) {
		
		
	}

	@Override
	public void archiveMessageResult(Long messageId, boolean success) {
		
		
	}

	@Override
	public void setReadMessageResult(boolean success, Long messageId) {
		
		
	}

	@Override
	public void validAuthorizationKeyResult(boolean result) {
		
		
	}

	@Override
	public void getAuthorizationKeyResult(String result) {
		
		
	}

	@Override
	public void releaseAuthorizationKeyResult(boolean result) {
		
		
	}

	@Override
	public void getUsersForMessageIdResult(List<User> results) {
		
		
	}

	@Override
	public void getReceivingUsersResult(List<User> results) {
		
		
	}

	@Override
	public void getFriendRequestsResult(List<FriendRequestRecipient> results) {
		
		
	}

	/**
	 * Replaces `friends` with the results, or leaves it empty when they are null or empty. The
	 * flag is cleared last, so the waiting loop in searchForValue finds the list already filled
	 * when it resumes.
	 */
	@Override
	public void searchForFriendsResult(List<User> results) {
		friends.removeAll();
		if (results != null && !results.isEmpty()) {
			friends.addAll(results);
		}
		
		searchingFriends = false;
	}

	@Override
	public void getFriendInvitationsCountResult(Long count) {
		
		
	}

	@Override
	public void sendFriendRequestResult(FriendRequest friendRequest) {
		
		
	}

	@Override
	public void confirmFriendRequestResult(Long friendRequestId, boolean success) {
		
		
	}

	@Override
	public void ignoreFriendRequestResult(Long friendRequestId, boolean success) {
		
		
	}

	@Override
	public void removeFriendRequestResult(Long friendRequestId, boolean success) {
		
		
	}

	/**
	 * Empty body; the contacts this screen shows come from ActivityDataManager in onCreate, not
	 * from this callback.
	 */
	@Override
	public void getContactsResult(List<User> results) {
		
		
	}

	@Override
	public void sendRegistrationTokenResult(DeviceToken deviceToken) {
		
		
	}

	@Override
	public void getExpirableSecurityTokenResult(String result) {
		
		
	}

	@Override
	public void getRemoteUserProfileResult(User user) {
		
		
	}

	/**
	 * Empty body, like the other profile callbacks that follow.
	 */
	@Override
	public void doResetUserPortraitResult(boolean userPortraitReseted) {
		
		
	}

	@Override
	public void updateRemoteUserProfileResult(User user) {
		
		
	}
}
