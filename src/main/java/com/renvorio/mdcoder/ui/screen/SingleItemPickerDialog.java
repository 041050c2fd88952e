/*
 * Shows a modal list from which the user picks one value, then writes that value into the working
 * record that the caller named. The constructor runs onCreate, which reads the launching intent's
 * extras to set the list type, the save mode, sorting, the title and any extra buttons. onCreate
 * then loads the matching entries into items, sorts them and copies them into choices, which
 * PickerRowAdapter draws row by row. A tap on most lists goes through toggleSelectedItem:
 * getValueAt turns the entry into the value to store, saveSelectedValue routes it by mode, the
 * listener is told and the dialog closes. The sound list instead plays a preview through a
 * MediaPlayer and saves only when Ok is pressed. Callers must construct the object and then call
 * show() before any tap or button can dismiss the dialog, because dialog stays null until show()
 * builds it.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.util.DataHelpers;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.ActivityDataUtil;
import com.renvorio.mdcoder.dao.PicklistManager;
import com.renvorio.mdcoder.dao.model.CasePicklist;
import com.renvorio.mdcoder.dao.model.CaseType;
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
import com.renvorio.mdcoder.util.UdfUtil;
import com.zentedor.mdcoder.dao.model.Assistants;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.dao.model.PCP;
import com.zentedor.mdcoder.dao.model.Picklist;
import com.zentedor.mdcoder.dao.model.Referring;
import com.zentedor.mdcoder.dao.model.Xcover;
import com.zentedor.mdcoder.util.BigVector;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

/**
 * A plain holder rather than a Dialog subclass: it owns the inflated view, the loaded entries and
 * the AlertDialog built in show(), and its fields are public so a screen can read or adjust them.
 */
public class SingleItemPickerDialog {

	/**
	 * Bundle key for the string array used by the options and sounds list types; onCreate reads it
	 * with getStringArray.
	 */
	public static final String CHOICES = "userchoice";

	/**
	 * locationMode values come from the "LocationMode" extra; each value other than this one makes
	 * PICKLIST_LOCATION keep only the locations matching the listed place of service codes.
	 */
	public static final int LOCATION_ALL_POS = 0;// PROCEDURE FOR ALL LOCATIONS

	public static final int LOCATION_DIALYSIS_POS_ONLY = 1;// PROCEDURE FOR 65
															// LOCATIONS

	public static final int LOCATION_HOSPITAL_POS_ONLY = 2;// PROCEDURE FOR
															// 21,22,23
														

	public static final int LOCATION_OFFICE_POS_ONLY = 3;// PROCEDURE FOR ONLY
															// 11 LOCATION

	public static final int PICKLIST_UNDEFINED = 0;

	/**
	 * The PICKLIST_ and PICKVALUE_TYPE_ constants share one numbering read from the "picklistType"
	 * extra, and onCreate, getValueAt and getView compare picklistType against them one at a time,
	 * so every value must stay distinct; 0 is what a missing extra gives.
	 */
	public static final int PICKLIST_GENDER = 1;

	public static final int PICKLIST_RELATIONSHIP_MIN = 2;

	public static final int PICKLIST_YES_NO = 3;

	public static final int PICKLIST_MARITAL_STATUS = 4;

	public static final int PICKLIST_LOCATION = 5;

	public static final int PICKLIST_POS = 6;

	public static final int PICKLIST_PCP = 7;

	public static final int PICKLIST_XCOVER = 8;

	public static final int PICKLIST_OWNER_PHYSICIAN = 9;

	public static final int PICKLIST_UDF_PATIENT = 10;

	public static final int PICKLIST_CASE_TYPE = 11;

	public static final int PICKLIST_REFERRING = 12;

	public static final int PICKLIST_ASSISTANT = 13;

	public static final int PICKLIST_SUPERVISING = 14;

	public static final int PICKLIST_VISIT = 15;

	public static final int PICKLIST_CASE = 16;

	public static final int PICKLIST_UDF_CASE = 17;

	public static final int PICKLIST_UDF_VISIT = 18;

	public static final int PICKLIST_UDF_CHARGE = 19;

	public static final int PICKLIST_CONTACTS = 20;

	public static final int PICKLIST_GENERIC = 21;

	public static final int PICKLIST_LOCATION_FILTER_CODE = 22;

	public static final int PICKLIST_UDF_DATE_LOC = 23;

	public static final int PICKLIST_CPT_CODE = 24;

	public static final int PICKLIST_ICD_CODE = 25;

	public static final int PICKLIST_OPTIONS = 26;

	public static final int PICKLIST_DIALYSIS_START_REASON = 27;

	public static final int PICKLIST_DIALYSIS_TRANSFER_REASON = 28;

	/**
	 * Declared out of order, with 35 here and 29 to 34 below. This type forces dontSort in
	 * onCreate, and its entries are loaded by mode rather than by type.
	 */
	public static final int PICKLIST_COLOR = 35;

	public static final int PICKVALUE_TYPE_FOLLOWUP_TIME = 29;

	public static final int PICKVALUE_TYPE_DISCHARGE_DISPOSITION = 30;

	public static final int PICKVALUE_TYPE_DIALYSIS_DISPOSITION = 31;
	
	public static final int PICKVALUE_TYPE_FOLLOWUP_REASON = 32;
	
	public static final int PICKVALUE_TYPE_FOLLOWUP_EXP_REASON = 33;
	
	/**
	 * The only type that plays a preview on a tap, and the only type that gets an Ok button.
	 */
	public static final int PICKLIST_SOUNDS = 34;


	/**
	 * Mode constants come from the "Mode" extra and choose where saveSelectedValue writes the
	 * value; for PICKLIST_COLOR they also choose how the UDF field is looked up. A missing extra
	 * gives 0, which matches none of them, so saving falls to the final else branch.
	 */
	public static final int PATIENT_MODE = 1;

	public static final int CASE_MODE = 2;

	public static final int VISIT_MODE = 4;

	/**
	 * Numbered 3 while VISIT_MODE is 4; saveSelectedValue treats it the same as CASE_MODE.
	 */
	public static final int CASE_VISIT_MODE = 3;

	public static final int CHARGE_LOC_PROC_DT_MODE = 5;

	public static final int CHARGE_MODE = 6;

	public static final int CONTACTS_MODE = 7;

	public static final int GENERIC_MODE = 8;

	public static final int CHARGE_DISCHARGE_MODE = 9;

	public static final int PREFERENCES_MODE = 10;

	public static final int FOLLOWUP_DISCHARGE_MODE = 11;
	
	public static final int DIALYSIS_VISIT_MODE = 12;


	/**
	 * Told of each outcome with request code 9; it may be null, and every call site checks it
	 * first.
	 */
	public SingleItemPickerDialogListener listener;

	/**
	 * Stays null until show() builds the AlertDialog; toggleSelectedItem and cancelDialog both
	 * dismiss it, so both require show() to have run.
	 */
	public Dialog dialog = null;

	public Intent intent = null;

	public View contentView;

	/**
	 * Built in onCreate from the label extras and used as the AlertDialog title.
	 */
	public String title = "";

	/**
	 * Index into items and choices of the last tapped row, or -1 before any tap; the Ok button
	 * saves only when this is 0 or more.
	 */
	public int selectedPosition = -1;

	/**
	 * Set from the "picklistType" extra in onCreate; decides which loader fills items, how each
	 * row is labelled and what value is stored.
	 */
	public int picklistType = 0;

	/**
	 * Entries loaded by onCreate. updatePicklistTable copies them into choices, which the adapter
	 * reads, while the sound preview reads items directly, so both must keep the same order.
	 */
	public BigVector items = new BigVector();

	/**
	 * When true, the comparator sort in onCreate is skipped; PICKLIST_COLOR always sets it.
	 */
	public boolean dontSort;

	/**
	 * This default is overwritten from the bundle in onCreate, where a missing extra gives 0, not
	 * GENERIC_MODE.
	 */
	public int mode = GENERIC_MODE;

	/**
	 * Set only for PICKLIST_LOCATION_FILTER_CODE; show() then adds a Stop button next to Cancel.
	 */
	public boolean hasStopButton = false;

	public int locationMode = LOCATION_ALL_POS;

	/**
	 * Set from the "TrimSemiColon" extra; getView then passes labels that end in ';' through
	 * DataHelpers.substringBetween.
	 */
	public boolean trimSemiColon;
	
	public MDCoderBaseScreen screen;
	
	public PicklistManager picklistManager;
	
	public ActivityDataManager activityDataManager;

	// play sounds
	public MediaPlayer mp;


	/**
	 * The list of choices
	 */
	public BigVector choices = new BigVector();

	/**
	 * Set only for PICKLIST_SOUNDS, so a tap on that list only plays a preview and the Ok button
	 * does the saving.
	 */
	public boolean hasOkButton = false;

	/**
	 * From the "id" extra, 0 when absent. It names the field to write and, for the UDF types, is
	 * offset to find the UdfField.
	 */
	public Integer extraId;

	/**
	 * Bound to a PickerRowAdapter in onCreate, before any data is loaded.
	 */
	public ListView pickerListView;
	
	/**
	 * The managers are copied from the screen before onCreate runs because its loaders read
	 * picklistManager and activityDataManager; the dialog itself is only built later, by show().
	 */
	public SingleItemPickerDialog(MDCoderBaseScreen screen, SingleItemPickerDialogListener listener, Intent intent) {
		this.listener = listener;
		this.screen = screen;
		this.intent = intent;
		this.picklistManager = screen.picklistManager;
		this.activityDataManager = screen.activityDataManager;
		onCreate();
	}

	// Returns the value to store for the item at the given position
	public final Object getValueAt(int position) {
		// Each branch casts to the class that onCreate loaded for this type, so a type paired with
		// the wrong list throws ClassCastException. Model entries give their description, UDF
		// entries their value and CPT and ICD9 entries their number. The stored value can differ
		// from the label: a PCP row shows getLastNameFirstName in getView but stores getDesc.
		if (this.picklistType == PICKLIST_GENDER) {
			return (String) choices.get(position);
		} else if (this.picklistType == PICKLIST_RELATIONSHIP_MIN) {
			return (String) choices.get(position);
		} else if (this.picklistType == PICKLIST_YES_NO) {
			return (String) choices.get(position);
		} else if (this.picklistType == PICKLIST_MARITAL_STATUS) {
			return (String) choices.get(position);
		} else if (this.picklistType == PICKLIST_LOCATION) {
			return ((Location) choices.get(position)).getDesc();
		} else if (this.picklistType == PICKLIST_POS) {
			return ((PosCode) choices.get(position)).getDesc();
		} else if (this.picklistType == PICKLIST_PCP) {
			return ((PCP) choices.get(position)).getDesc();
		} else if (this.picklistType == PICKLIST_XCOVER) {
			return ((Xcover) choices.get(position)).getDesc();
		} else if (this.picklistType == PICKLIST_OWNER_PHYSICIAN) {
			return ((OwnerPhysician) choices.get(position)).getDesc();
		} else if (this.picklistType == PICKLIST_UDF_PATIENT) {
			return ((UdfValue) choices.get(position)).getValue();
		} else if (this.picklistType == PICKLIST_UDF_CASE) {
			return ((UdfValue) choices.get(position)).getValue();
		} else if (this.picklistType == PICKLIST_UDF_VISIT) {
			return ((UdfValue) choices.get(position)).getValue();
		} else if (this.picklistType == PICKLIST_UDF_CHARGE) {
			return ((UdfValue) choices.get(position)).getValue();
		} else if (this.picklistType == PICKLIST_UDF_DATE_LOC) {
			return ((UdfValue) choices.get(position)).getValue();
		} else if (this.picklistType == PICKLIST_COLOR) {
			return ((UdfValue) choices.get(position)).getValue();
		} else if (this.picklistType == PICKLIST_CASE_TYPE) {
			return ((CaseType) choices.get(position)).getDesc();
		} else if (this.picklistType == PICKLIST_REFERRING) {
			return ((Referring) choices.get(position)).getDesc();
		} else if (this.picklistType == PICKLIST_ASSISTANT) {
			return ((Assistants) choices.get(position)).getDesc();
		} else if (this.picklistType == PICKLIST_SUPERVISING) {
			return ((OwnerPhysician) choices.get(position)).getDesc();
		} else if (this.picklistType == PICKLIST_VISIT) {
			// Visit, case and contact choices are returned whole. saveSelectedValue unwraps visits
			// and cases in CHARGE_LOC_PROC_DT_MODE and casts contacts to Recipient in
			// CONTACTS_MODE, while the modes that cast to String would throw on them.
			return ((VisitPicklist) choices.get(position));
		} else if (this.picklistType == PICKLIST_CASE) {
			return ((CasePicklist) choices.get(position));
		} else if (this.picklistType == PICKLIST_CONTACTS) {
			return ((Recipient) choices.get(position));
		} else if (this.picklistType == PICKLIST_GENERIC) {
			return (String) choices.get(position);
		} else if (this.picklistType == PICKLIST_LOCATION_FILTER_CODE) {
			return (String) choices.get(position);
		} else if (this.picklistType == PICKLIST_CPT_CODE) {
			// The code number, not the label that getView shows, is what gets saved.
			return ((CPT) choices.get(position)).getNumber();
		} else if (this.picklistType == PICKLIST_ICD_CODE) {
			return ((ICD9) choices.get(position)).getNumber();
		} else if (this.picklistType == PICKLIST_DIALYSIS_START_REASON) {
			return ((Picklist) choices.get(position)).getDesc();
		} else if (this.picklistType == PICKLIST_DIALYSIS_TRANSFER_REASON) {
			return ((Picklist) choices.get(position)).getDesc();
		} else if (this.picklistType == PICKVALUE_TYPE_FOLLOWUP_TIME) {
			return ((Picklist) choices.get(position)).getDesc();
		} else if (this.picklistType == PICKVALUE_TYPE_DISCHARGE_DISPOSITION) {
			return ((Picklist) choices.get(position)).getDesc();
		} else if (this.picklistType == PICKVALUE_TYPE_DIALYSIS_DISPOSITION) {
			return ((Picklist) choices.get(position)).getDesc();
		} else if (this.picklistType == PICKVALUE_TYPE_FOLLOWUP_REASON) {
			return ((Picklist) choices.get(position)).getDesc();
		} else if (this.picklistType == PICKVALUE_TYPE_FOLLOWUP_EXP_REASON) {
			return ((Picklist) choices.get(position)).getDesc();
		} else {
			// Unlisted types, PICKLIST_OPTIONS and PICKLIST_SOUNDS among them, return the raw
			// entry unchanged.
			return choices.get(position);
		}

	}

	/**
	 * Builds the content view and loads the picklist items.
	 * 
	 */
	public void onCreate() {

		// Initialise the basic settings to display the appropriate ui
		LayoutInflater layoutInflater = LayoutInflater.from(screen);
		// Inflated without a parent because show() later passes contentView to
		// AlertDialog.Builder.setView.
		contentView = layoutInflater.inflate(R.layout.picker_list_activity,
				null);
		pickerListView = (ListView) contentView
				.findViewById(R.id.picker2_list_table);

		// The adapter is attached before data is loaded; it reads choices on demand, so later
		// changes only need the adapter to be invalidated.
		pickerListView.setAdapter(new PickerRowAdapter(screen, R.layout.rowcell));

		// The intent must carry extras: getExtras returns null otherwise and the next line throws.
		// Missing int extras read as 0, so an absent "picklistType" gives PICKLIST_UNDEFINED and
		// no loader runs.
		Bundle mBundle = this.intent.getExtras();
		extraId = new Integer(mBundle.getInt("id"));
		String mTitle = mBundle.getString("label");
		String titleOverride = mBundle.getString("labelOverride");
		this.picklistType = mBundle.getInt("picklistType");
		this.mode = mBundle.getInt("Mode");
		this.dontSort = mBundle.getBoolean("dontSort", false);
		// Colour entries keep the order they were loaded in, whatever the caller asked for.
		if (this.picklistType == PICKLIST_COLOR){
			this.dontSort = true;
		}
		this.locationMode = mBundle.getInt("LocationMode", LOCATION_ALL_POS);

		this.trimSemiColon = mBundle.getBoolean("TrimSemiColon", false);

		// Without an override, every colon is removed from the label and "Select " is put in
		// front: a label "Gender:" gives "Select Gender", and no label gives "Select Value".
		if (titleOverride == null) {
			if (mTitle != null) {
				mTitle = mTitle.replace(":", "");
			} else {
				mTitle = "Value";
			}

			this.title = "Select " + mTitle;
		} else {
			this.title = titleOverride;
		}

		if (this.picklistType == PICKLIST_LOCATION_FILTER_CODE) {
			this.hasStopButton = true;
		}

		if (this.picklistType == PICKLIST_SOUNDS) {
			this.hasOkButton  = true;
		}

		// Only stores the view; it takes effect when show() builds the dialog around it.
		setContentView(contentView);

		// With CHOICE_MODE_NONE the list keeps no checked state; the chosen row is tracked in
		// selectedPosition instead.
		pickerListView.setItemsCanFocus(false);
		pickerListView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);

		// At most one branch of this chain fills items. Unmatched types, and PICKLIST_COLOR under
		// a mode with no branch of its own, leave items as the empty BigVector it was initialised
		// with.
		if (this.picklistType == PICKLIST_GENDER) {
			this.items = PicklistUtil.getGenderList();
		} else if (this.picklistType == PICKLIST_RELATIONSHIP_MIN) {
			this.items = PicklistUtil.getRelationshipMin();
		} else if (this.picklistType == PICKLIST_OPTIONS || this.picklistType == PICKLIST_SOUNDS) {
			this.items = PicklistUtil.generateOptions(mBundle.getStringArray(CHOICES));
		} else if (this.picklistType == PICKLIST_YES_NO) {
			this.items = PicklistUtil.generateYesNo();
		} else if (this.picklistType == PICKLIST_MARITAL_STATUS) {
			this.items = PicklistUtil.getMaritalStatus();
		} else if (this.picklistType == PICKLIST_LOCATION) {
			// LOCATION_ALL_POS keeps the full list; the other modes replace items with the result
			// of filtering def_locs by a list of place of service codes.
			BigVector def_locs = this.picklistManager.getLocations();
			this.items = def_locs;

			if (this.locationMode == LOCATION_DIALYSIS_POS_ONLY) {

				BigVector posCodeLst = new BigVector();
				posCodeLst.add("65");
				this.items = LocationUtil.filterOutLocationsForPlaceOfService(
						def_locs, posCodeLst);

				// The "Not assigned" location is appended after filtering when the lookup finds
				// it, so it does not depend on the filter; the later sort may still move it.
				Location notAssigned = PicklistUtil
						.getLocationForDesc("Not assigned");
				if (null != notAssigned) {
					this.items.add(notAssigned);
				}
			} else if (this.locationMode == LOCATION_HOSPITAL_POS_ONLY) {

				BigVector posCodeLst = new BigVector();
				posCodeLst.add("21");
				posCodeLst.add("22");
				posCodeLst.add("23");
				this.items = LocationUtil.filterOutLocationsForPlaceOfService(
						def_locs, posCodeLst);

				Location notAssigned = PicklistUtil
						.getLocationForDesc("Not assigned");
				if (null != notAssigned) {
					this.items.add(notAssigned);
				}

			} else if (this.locationMode == LOCATION_OFFICE_POS_ONLY) {
				BigVector posCodeLst = new BigVector();
				posCodeLst.add("11");
				this.items = LocationUtil.filterOutLocationsForPlaceOfService(
						def_locs, posCodeLst);

				Location notAssigned = PicklistUtil
						.getLocationForDesc("Not assigned");
				if (null != notAssigned) {
					this.items.add(notAssigned);
				}

			}

		} else if (this.picklistType == PICKLIST_POS) {
			this.items = ActivityDataManager.getLimitedPosCodes();
		} else if (this.picklistType == PICKLIST_PCP) {
			this.items = this.picklistManager.getPcp();
		} else if (this.picklistType == PICKLIST_XCOVER) {
			this.items = this.picklistManager.getXcover();
		} else if (this.picklistType == PICKLIST_OWNER_PHYSICIAN) {
			this.items = this.picklistManager.getOwnerPhysicians();
		} else if (this.picklistType == PICKLIST_UDF_PATIENT) {
			// The UDF field is found at extraId minus 57, so an id of 60 asks UdfUtil.getUdfField
			// for entry 3.
			Vector fields = ActivityDataManager.getUdfFields();
			UdfField udfField = UdfUtil.getUdfField(
					fields,
					(this.extraId.intValue() - 57));

			this.items = new BigVector();
			// Team fields take their allowed values from parseUdfTeamsValues, using the working
			// patient's service location as the parent value.
			if (udfField.getUdf().isTeams()) {
				String parentVal = ActivityDataManager.getWorkingPatient()
						.getServiceLocation();
				UdfUtil.parseUdfTeamsValues(udfField, this.items, parentVal);

			} else if ((!StringUtils.isEmpty(udfField.getUdf()
					.getValueControlVisibleRegEx()))) {
				String mappingField = udfField.getUdf()
						.getValueControlVisibleRegEx();
				Integer fieldId = EditPatientScreen.getFieldIdByName(
						mappingField, fields);
				String parentVal = null;
				if (fieldId != null) {
					parentVal = ActivityDataUtil.getFieldValue(
									ActivityDataManager.getWorkingPatient(),
									fieldId.intValue(), fields);
				}

				UdfUtil.parseUdfTeamsValues(udfField, this.items, parentVal);
			} else {
				// Plain fields get a new UdfValue ahead of the field's own values, which gives the
				// list one extra entry.
				this.items.add(new UdfValue());
				DataHelpers.addUdfValues(udfField, this.items);
			}

		} else if (this.picklistType == PICKLIST_UDF_CASE) {
			Vector fields = ActivityDataManager.getUdfFields();

			// Case fields use an offset of 37: an id of 40 asks for entry 3.
			UdfField udfField = UdfUtil.getUdfField(
					fields,
					(this.extraId.intValue() - 37));
			this.items = new BigVector();
			this.items.add(new UdfValue());
			DataHelpers.addUdfValues(udfField, this.items);

		} else if (this.picklistType == PICKLIST_UDF_VISIT) {
			Vector fields = ActivityDataManager.getUdfFields();
			
			// Visit, charge and date-location fields are looked up through
			// DataHelpers.getUdfFieldAt with 24, 5 and 28 respectively, rather than by subtracting
			// here.
			UdfField udfField = DataHelpers.getUdfFieldAt(extraId,
					24, fields);

			this.items = new BigVector();
			this.items.add(new UdfValue());
			DataHelpers.addUdfValues(udfField, this.items);
			
		} else if (this.picklistType == PICKLIST_UDF_CHARGE) {
			Vector fields = ActivityDataManager.getUdfFields();

			UdfField udfField = DataHelpers.getUdfFieldAt(extraId,
					5, fields);
															
			this.items = new BigVector();
			this.items.add(new UdfValue());
			DataHelpers.addUdfValues(udfField, this.items);
			
		} else if (this.picklistType == PICKLIST_UDF_DATE_LOC) {
			Vector fields = ActivityDataManager.getUdfFields();

			UdfField udfField = DataHelpers.getUdfFieldAt(extraId,
					28, fields);
															
			this.items = new BigVector();
			// For team fields, the parent value is the location of the location-date record rather
			// than a patient field.
			if (udfField.getUdf().isTeams()) {
				String parentVal = ActivityDataManager.getLocationDateVO()
						.getLocation();
				UdfUtil.parseUdfTeamsValues(udfField, this.items, parentVal);

			} else {

				this.items.add(new UdfValue());
				DataHelpers.addUdfValues(udfField, this.items);

			}
		} else if (this.picklistType == PICKLIST_CASE_TYPE) {
			this.items = this.activityDataManager.getCaseTypes();
		} else if (this.picklistType == PICKLIST_REFERRING) {
			this.items = this.picklistManager.getReferring();
		} else if (this.picklistType == PICKLIST_ASSISTANT) {
			this.items = this.picklistManager.getAssistants();
		} else if (this.picklistType == PICKLIST_SUPERVISING) {
			this.items = this.picklistManager.getOwnerPhysicians();
		} else if (this.picklistType == PICKLIST_VISIT) {

			// Array and list results are added one by one into a new BigVector, keeping their
			// order until the sort below.
			VisitPicklist[] vlst = this.activityDataManager.getVisitChoices();
			this.items = new BigVector();

			for (int idx = 0; idx < vlst.length; idx++) {
				this.items.add(vlst[idx]);
			}

		} else if (this.picklistType == PICKLIST_CASE) {
			CasePicklist[] clst = this.activityDataManager.getCaseChoices();
			clst = this.activityDataManager.getCaseChoices();

			this.items = new BigVector();

			for (int idx = 0; idx < clst.length; idx++) {
				this.items.add(clst[idx]);
			}

		} else if (this.picklistType == PICKLIST_CONTACTS) {
			ArrayList alst = ActivityDataManager.getContacts();
			this.items = new BigVector();

			for (int idx = 0; idx < alst.size(); idx++) {
				this.items.add(alst.get(idx));
			}

		} else if (this.picklistType == PICKLIST_GENERIC
				|| this.picklistType == PICKLIST_LOCATION_FILTER_CODE) {
			ArrayList alst = ActivityDataManager.getListOfValues();
			this.items = new BigVector();

			for (int idx = 0; idx < alst.size(); idx++) {
				this.items.add(alst.get(idx));
			}

		} else if (this.picklistType == PICKLIST_CPT_CODE) {
			// Favourite CPT codes are filtered by LocationUtil against the code manager's current
			// location; ICD9 favourites below are handled the same way.
			BigVector def_cpts = AppSingleton.getInstance().getCodeManager()
					.getFavCPT();
			this.items = LocationUtil.filterOutCptCodesForLocation(AppSingleton
					.getInstance().getCodeManager().getLocation(), def_cpts);
		} else if (this.picklistType == PICKLIST_ICD_CODE) {
			BigVector def_icd9 = AppSingleton.getInstance().getCodeManager()
					.getFavICD9();
			this.items = LocationUtil.filterOutIcdCodesForLocation(
					AppSingleton.getInstance().getCodeManager().getLocation(),
					def_icd9);
		} else if (this.picklistType == PICKLIST_DIALYSIS_START_REASON) {
			this.items = this.picklistManager.getDialysisStartReasons();
		} else if (this.picklistType == PICKLIST_DIALYSIS_TRANSFER_REASON) {
			this.items = this.picklistManager.getTransferReasons();
		} else if (this.picklistType == PICKVALUE_TYPE_FOLLOWUP_TIME) {
			this.items = this.picklistManager.getFollowUpTimes();
		} else if (this.picklistType == PICKVALUE_TYPE_DISCHARGE_DISPOSITION) {
			this.items = this.picklistManager.getDischargeDispositions();
		} else if (this.picklistType == PICKVALUE_TYPE_DIALYSIS_DISPOSITION) {
			this.items = this.picklistManager.getDialysisDispositions();
		} else if (this.picklistType == PICKVALUE_TYPE_FOLLOWUP_REASON) {
			this.items = this.picklistManager.getFollowUpReasons();
		} else if (this.picklistType == PICKVALUE_TYPE_FOLLOWUP_EXP_REASON) {
			this.items = this.picklistManager.getFollowUpExpireReasons();
		} else if (this.mode == PATIENT_MODE && this.picklistType == PICKLIST_COLOR) {

			Vector fields = ActivityDataManager.getUdfFields();
			UdfField udfField = UdfUtil.getUdfField(
					fields,
					(this.extraId.intValue() - 57));

			this.items = new BigVector();
			this.items.add(new UdfValue());
			DataHelpers.addUdfValues(udfField, this.items);

		} else if (this.mode == CHARGE_MODE
				&& this.picklistType == PICKLIST_COLOR) {
			Vector fields = ActivityDataManager.getUdfFields();

			UdfField udfField = DataHelpers.getUdfFieldAt(extraId,
					5, fields);
															
			this.items = new BigVector();
			this.items.add(new UdfValue());
			DataHelpers.addUdfValues(udfField, this.items);
		} else if ((this.mode == CASE_MODE ||  this.mode == CASE_VISIT_MODE)
				&& this.picklistType == PICKLIST_COLOR) {
			Vector fields = ActivityDataManager.getUdfFields();

			UdfField udfField = UdfUtil.getUdfField(
					fields,
					(this.extraId.intValue() - 37));

			this.items = new BigVector();
			this.items.add(new UdfValue());
			DataHelpers.addUdfValues(udfField, this.items);

		} else if (this.mode == VISIT_MODE
				&& this.picklistType == PICKLIST_COLOR) {
			Vector fields = ActivityDataManager.getUdfFields();

			UdfField udfField = DataHelpers
					.getUdfFieldAt(extraId,
							24,
							fields);

			this.items = new BigVector();
			this.items.add(new UdfValue());
			DataHelpers.addUdfValues(udfField, this.items);
		} else if (this.mode == CHARGE_LOC_PROC_DT_MODE
				&& this.picklistType == PICKLIST_COLOR) {

			Vector fields = ActivityDataManager.getUdfFields();

			UdfField udfField = DataHelpers.getUdfFieldAt(extraId, 28, fields);

			this.items = new BigVector();
			this.items.add(new UdfValue());
			DataHelpers.addUdfValues(udfField, items);

		}

		// Options keep the caller's order; every other type is sorted with PicklistListComparator
		// unless dontSort is set, and the comparator's third argument is true only for owner
		// physicians. Sorting happens before items is copied into choices, so positions in both
		// lists agree.
		if (this.picklistType != PICKLIST_OPTIONS && !this.dontSort){

			PicklistListComparator plc = new PicklistListComparator(true, true,
					this.picklistType == PICKLIST_OWNER_PHYSICIAN);
			this.items.sortTheList(plc);
		}

		// Taps are handled here rather than through the adapter: the sound list plays a preview,
		// and every other type saves at once.
		pickerListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A sound tap only records the position and plays a preview; the value is saved
				// later from the Ok button.
				if (picklistType == PICKLIST_SOUNDS){
					selectedPosition = position;
					// The entry's text is lowercased and "default" becomes soft_bells, so
					// "Default" and "Soft Bells" both end up as soft_bells after the next step.
					String value = items.get(selectedPosition).toString().toLowerCase();

					if (value.equals("default")) {
						value = "soft_bells";
					}

					// Sound names map to raw resources with underscores instead of spaces
					String soundFileName = value.replaceAll(" ", "_");
					int resourceId = screen.getResources().getIdentifier(soundFileName,
							"raw", screen.getPackageName());
					// Any earlier preview is stopped and released first, so at most one
					// MediaPlayer is held at a time.
					if (mp != null) {
						mp.stop();
						mp.release();
						mp = null;
					}
					mp = MediaPlayer.create(screen, resourceId);

					mp.start();
				} else {
					// The position indexes choices directly; the view passed along is not read by
					// toggleSelectedItem.
					toggleSelectedItem(pickerListView.getChildAt(position), position);
				}
			}
		});

		// Runs last so that choices gets the filtered, sorted items and the adapter is
		// invalidated.
		updatePicklistTable(this.items);

	}

	// -------------------------------------------------------------------------------------

	/**
	 * Refreshes the data shown in the list view.
	 */
	public void refreshListViewData() {
		// The adapter draws from choices, so invalidating it is enough to redraw after choices
		// changes; a missing adapter is ignored.
		PickerRowAdapter adapter = (PickerRowAdapter) pickerListView
				.getAdapter();

		if (adapter != null) {
			adapter.notifyDataSetInvalidated();
		}

	}

	/**
	 * Replaces the content view.
	 */
	public void setContentView(View contentView) {
		// Only records the view. It takes effect when show() passes contentView to the builder, so
		// calling it after show() does not change an open dialog.
		this.contentView = contentView;
	}

	/**
	 * Builds one of three AlertDialogs around contentView and shows it; Stop takes precedence over
	 * Ok if both flags are set. Each variant is non-cancelable, so the back key and outside taps
	 * do nothing and the dialog closes only through a row tap or a button.
	 */
	public void show() {

		/**
		 * 
		 * Android offers a custom component that we can include into our alerts.
		 * 
		 * We are going to display a rowcell layout which has one cell in it. The
		 * ListView component that we declare can hold the row cells. All we need
		 * to do is to register the ListView with the Alert
		 * 
		 */

		// Register the ListView View type to the Alert Dialog

		if (hasStopButton) {

			// The Stop button reports result code 128 and closes without saving anything.
			dialog = new AlertDialog.Builder(this.screen).setTitle(this.title)
					.setView(contentView).setCancelable(false)
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Cancel
							cancelDialog( SingleItemPickerDialog.this);

						}

					}).setNeutralButton("Stop", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Stop

							if (null != SingleItemPickerDialog.this.listener) {

								SingleItemPickerDialog.this.listener
										.onActivityResultPicker(
												9,
												128, null);
							}
							SingleItemPickerDialog.this.dialog.dismiss();

						}

					}).create();
		} else if (hasOkButton) {

			dialog = new AlertDialog.Builder(this.screen)
					.setTitle(this.title)
					.setCancelable(false)
					.setView(contentView)
					.setPositiveButton("Ok",
							new DialogInterface.OnClickListener() {

								// Saves the previewed entry only if a row was tapped, then
								// releases the player; the listener gets result code 11 even when
								// nothing was selected.
								public void onClick(DialogInterface dialog,
										int whichButton) {
									
									if (selectedPosition >= 0) {
										Object item = getValueAt(selectedPosition);
										saveSelectedValue(item);
									}
									stopPreview();
									
									if (null != SingleItemPickerDialog.this.listener) {
										SingleItemPickerDialog.this.listener.onActivityResultPicker(
														9,
														11, null);
									}
									SingleItemPickerDialog.this.dialog.dismiss();
									
									
									
								}

							})
					.setNegativeButton("Cancel",
							new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Cancel
									cancelDialog( SingleItemPickerDialog.this);

								}

							}).create();
		} else {
			// The default dialog has only Cancel; a choice is made by tapping a row.
			dialog = new AlertDialog.Builder(this.screen).setTitle(this.title)
					.setCancelable(false).setView(contentView)
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog,
								int whichButton) {
							// Cancel
							cancelDialog( SingleItemPickerDialog.this);

						}

					}).create();
		}

		dialog.show();

	}

	// Saves the tapped item and closes the dialog
	public void toggleSelectedItem(View view, int position) {

		// The same steps as the Ok button, but run at once: convert the entry, write it by mode,
		// report result code 11 and dismiss. dialog must already exist from show().
		selectedPosition = position;

		// Upon checking, the list data must be update with the selected
		// item
		Object value = getValueAt(selectedPosition);

		saveSelectedValue(value);

		if (null != this.listener) {

			this.listener.onActivityResultPicker(
					9,
					11, null);
		}

		dialog.dismiss();

	}

	// set the new list to the picker. 
	public void updatePicklistTable(BigVector list) {

		// A null list leaves choices untouched, but the view is still refreshed. Otherwise choices
		// is emptied and refilled, so it stays its own container rather than becoming the list
		// passed in.
		if (null != list) {
			this.choices.removeAll();
			this.choices.addAll(list);
		}

		// Inform the list if the dataset has been updated
		refreshListViewData();

	}
	
	/**
	 * Routes the value by mode. Patient, case, visit, charge, dialysis-visit, generic and unknown
	 * modes cast it to String, so they must be paired with list types whose getValueAt returns a
	 * String. Contacts mode expects a Recipient, and the preferences, discharge and follow-up
	 * modes pass the object unchanged.
	 */
	public final void saveSelectedValue(Object item) {
		if (SingleItemPickerDialog.PATIENT_MODE == this.mode) {
			String value = (String) item;

			ActivityDataUtil.setFieldValue(ActivityDataManager.getWorkingPatient(),
					extraId.intValue(), value, ActivityDataManager.getUdfFields());

		} else if (SingleItemPickerDialog.CASE_VISIT_MODE == this.mode || SingleItemPickerDialog.CASE_MODE == this.mode) {
			// Case and case-visit modes both pass the working case and the working visit to the
			// same setter.
			String value = (String) item;

			ActivityDataUtil.setFieldValue(ActivityDataManager.getWorkingCase(),
					ActivityDataManager.getWorkingVisit(), extraId.intValue(), value, ActivityDataManager.getUdfFields());

		} else if (SingleItemPickerDialog.VISIT_MODE == this.mode) {
			String value = (String) item;
			
			ActivityDataUtil.setFieldValue(ActivityDataManager.getWorkingVisit(),
			extraId.intValue(), value, ActivityDataManager.getUdfFields());
			
		} else if (SingleItemPickerDialog.CHARGE_LOC_PROC_DT_MODE == this.mode) {

			// Visit and case choices wrap an object, and that object, not the choice, is stored;
			// any other type's value is passed as it is.
			if (this.picklistType == PICKLIST_VISIT) {
				VisitPicklist pickValue = ((VisitPicklist) item);

				ActivityDataUtil.setFieldValue(
						ActivityDataManager.getLocationDateVO(),
						ActivityDataManager.getWorkingCase(),
						ActivityDataManager.getWorkingVisit(), extraId.intValue(),
						pickValue.getVisitObj(), ActivityDataManager.getUdfFields(), ActivityDataManager.getWorkingPatient());

			} else if (this.picklistType == PICKLIST_CASE) {

				CasePicklist pickValue = ((CasePicklist) item);

				ActivityDataUtil.setFieldValue(
						ActivityDataManager.getLocationDateVO(),
						ActivityDataManager.getWorkingCase(),
						ActivityDataManager.getWorkingVisit(), extraId.intValue(),
						pickValue.getCaseObj(), ActivityDataManager.getUdfFields(), ActivityDataManager.getWorkingPatient());

			} else {
				ActivityDataUtil.setFieldValue(
						ActivityDataManager.getLocationDateVO(),
						ActivityDataManager.getWorkingCase(),
						ActivityDataManager.getWorkingVisit(), extraId.intValue(),
						item, ActivityDataManager.getUdfFields(), ActivityDataManager.getWorkingPatient());

			}

		} else if (SingleItemPickerDialog.CHARGE_DISCHARGE_MODE == this.mode) {

			// Passes extraId as an Integer, not its int value.
			ActivityDataUtil.setFieldValueDischarge(
					ActivityDataManager.getLocationDateVO(), extraId, item);

		} else if (SingleItemPickerDialog.CHARGE_MODE == this.mode) {
			String value = (String) item;
			ActivityDataUtil.setFieldValue(ActivityDataManager.getWorkingCharge(),
					extraId.intValue(), value, ActivityDataManager.getUdfFields());

		} else if (SingleItemPickerDialog.CONTACTS_MODE == this.mode) {

			ActivityDataManager.setSelectedRecipient((Recipient) item);

		} else if (SingleItemPickerDialog.GENERIC_MODE == this.mode) {

			String value = (String) item;

			ActivityDataManager.setSelectedValue(value);

		} else if (SingleItemPickerDialog.PREFERENCES_MODE == this.mode) {

			ActivityDataUtil.setFieldValue(
					ActivityDataManager.getPreferencesVO(),
					extraId.intValue(), item);

		} else if (SingleItemPickerDialog.FOLLOWUP_DISCHARGE_MODE == this.mode) {

			// extraId is used as an ordinal of EFollowUpDischargeField, so it must be within
			// values(), or ArrayIndexOutOfBoundsException is thrown.
			ActivityDataUtil
					.setFieldValue(
							ActivityDataManager
									.getWorkingFollowUpDischarge(),
							FollowUpDischargeScreen.EFollowUpDischargeField
									.values()[extraId.intValue()], item);

		} else if (SingleItemPickerDialog.DIALYSIS_VISIT_MODE == this.mode) {
			String value = (String) item;
			ActivityDataUtil.setDialysisFieldValue(ActivityDataManager
					.getWorkingVisit(), extraId, value);

		} else {
			// Behaves like GENERIC_MODE: any other mode, including the 0 that a missing "Mode"
			// extra gives, stores the value as the shared selected value.
			String value = (String) item;

			ActivityDataManager.setSelectedValue(value);
		}	
	}

	
	/**
	 * Static and given the picker because it is called from anonymous button listeners. It reports
	 * result code 10, releases any sound preview and then dismisses, so show() must have run.
	 */
	public static void cancelDialog(SingleItemPickerDialog out) {
		if (null != out.listener) {

			out.listener.onActivityResultPicker(
					9,
					10, null);

		}

		out.stopPreview();
		out.dialog.dismiss();
	}

	/**
	 * Does nothing when no preview exists; otherwise it stops, releases and clears mp, so a later
	 * tap creates a fresh player.
	 */
	private void stopPreview() {
		if (mp != null) {
			mp.stop();
			mp.release();
			mp = null;
		}
	}
	
	
	// ************** INNER CLASSES ********************************************
	// ------------------------------------------------------------------------------------
	/**
	 * 
	 * To create our own ListAdapter we have to hook into the ListAdapter to
	 * notify it whenever it needs to display updated values.
	 * 
	 */
	public class PickerRowAdapter extends ArrayAdapter {

		// ----------------------------------------------------------------------------------------
		public PickerRowAdapter(Context context, int resource) {
			// The ArrayAdapter's own storage is left empty here; the count and item overrides
			// below read the outer choices instead.
			super(context, resource);
			// Kept for getView, which inflates rowcell itself instead of relying on ArrayAdapter.
			mInflator = LayoutInflater.from(context);
		}

		// ---------------------------------------------------------------------------------------
		/**
		 * How many items are in the data set represented by this Adapter.
		 * 
		 * @return Count of items.
		 */
		@Override
		public int getCount() {
			// Reads choices live, so the count follows updatePicklistTable once the adapter has
			// been invalidated.
			return choices.size();
		}

		// ---------------------------------------------------------------------------------------
		/**
		 * Get the data item associated with the specified position in the data
		 * set.
		 * 
		 * @param position
		 *            Position of the item whose data we want within the
		 *            adapter's data set.
		 * @return The data at the specified position.
		 */
		@Override
		public Object getItem(int position) {
			return choices.get(position);
		}

		// ---------------------------------------------------------------------------------------
		/**
		 * Get the row id associated with the specified position in the list.
		 * 
		 * @param position
		 *            The position of the item within the adapter's data set
		 *            whose row id we want.
		 * @return The id of the item at the specified position.
		 */
		@Override
		public long getItemId(int position) {
			// Row ids are simply the positions.
			return position;
		}

		// ---------------------------------------------------------------------------------------
		/**
		 * Return a View that displays the data at the specified position in the
		 * data set.
		 * 
		 * @param position
		 *            The position of the item within the adapter's data set of
		 *            the item whose view we want.
		 * @param convertView
		 *            The old view to reuse, if possible.
		 * @param parent
		 *            The parent that this view will eventually be attached to.
		 * @return A View corresponding to the data at the specified position.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			String tempStr = "";

			TextView textView;

			// A new row is inflated only when none can be reused, and only then is it set to two
			// lines; reused rows keep that setting.
			if (convertView == null) {
				convertView = (View) mInflator.inflate(R.layout.rowcell, null);
				textView = (TextView) convertView.findViewById(R.id.cellRowView);
				textView.setLines(2);

			} else {
				textView = (TextView) convertView.findViewById(R.id.cellRowView);
			}

			// Labels do not always match the stored value: people lists show getLastNameFirstName,
			// CPT, ICD9 and contact rows show getLabel, and visit and case rows show getDesc,
			// while getValueAt stores something else for each.
			if (SingleItemPickerDialog.this.picklistType == PICKLIST_GENDER) {
				tempStr = (String) choices.get(position);
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_RELATIONSHIP_MIN) {
				tempStr = (String) choices.get(position);
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_YES_NO) {
				tempStr = (String) choices.get(position);
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_MARITAL_STATUS) {
				tempStr = (String) choices.get(position);
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_LOCATION) {
				tempStr = ((Location) choices.get(position)).getDesc();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_POS) {
				tempStr = ((PosCode) choices.get(position)).getDesc();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_PCP) {
				tempStr = ((PCP) choices.get(position))
						.getLastNameFirstName();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_XCOVER) {
				tempStr = ((Xcover) choices.get(position))
						.getLastNameFirstName();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_OWNER_PHYSICIAN) {
				tempStr = ((OwnerPhysician) choices.get(position))
						.getLastNameFirstName();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_UDF_PATIENT) {
				tempStr = ((UdfValue) choices.get(position)).getValue();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_UDF_CASE) {
				tempStr = ((UdfValue) choices.get(position)).getValue();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_UDF_VISIT) {
				tempStr = ((UdfValue) choices.get(position)).getValue();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_UDF_CHARGE) {
				tempStr = ((UdfValue) choices.get(position)).getValue();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_UDF_DATE_LOC) {
				tempStr = ((UdfValue) choices.get(position)).getValue();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_COLOR) {
				tempStr = ((UdfValue) choices.get(position)).getValue();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_CASE_TYPE) {
				tempStr = ((CaseType) choices.get(position))
						.getDesc();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_REFERRING) {
				tempStr = ((Referring) choices.get(position))
						.getLastNameFirstName();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_ASSISTANT) {
				tempStr = ((Assistants) choices.get(position))
						.getLastNameFirstName();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_SUPERVISING) {
				tempStr = ((OwnerPhysician) choices.get(position))
						.getLastNameFirstName();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_VISIT) {
				tempStr = ((VisitPicklist) choices.get(position))
						.getDesc();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_CASE) {
				tempStr = ((CasePicklist) choices.get(position))
						.getDesc();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_CONTACTS) {
				tempStr = ((Recipient) choices.get(position)).getLabel();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_GENERIC
					|| SingleItemPickerDialog.this.picklistType == PICKLIST_LOCATION_FILTER_CODE) {
				tempStr = (String) choices.get(position);
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_CPT_CODE) {
				tempStr = ((CPT) choices.get(position)).getLabel();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_ICD_CODE) {
				tempStr = ((ICD9) choices.get(position)).getLabel();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_DIALYSIS_START_REASON) {
				tempStr = ((Picklist) choices.get(position)).getDesc();
			} else if (SingleItemPickerDialog.this.picklistType == PICKLIST_DIALYSIS_TRANSFER_REASON) {
				tempStr = ((Picklist) choices.get(position)).getDesc();
			} else if (SingleItemPickerDialog.this.picklistType == PICKVALUE_TYPE_FOLLOWUP_TIME) {
				tempStr = ((Picklist) choices.get(position)).getDesc();
			} else if (SingleItemPickerDialog.this.picklistType == PICKVALUE_TYPE_DISCHARGE_DISPOSITION) {
				tempStr = ((Picklist) choices.get(position)).getDesc();
			} else if (SingleItemPickerDialog.this.picklistType == PICKVALUE_TYPE_DIALYSIS_DISPOSITION) {
				tempStr = ((Picklist) choices.get(position)).getDesc();
			} else if (SingleItemPickerDialog.this.picklistType == PICKVALUE_TYPE_FOLLOWUP_REASON) {
				tempStr = ((Picklist) choices.get(position)).getDesc();
			} else if (SingleItemPickerDialog.this.picklistType == PICKVALUE_TYPE_FOLLOWUP_EXP_REASON) {
				tempStr = ((Picklist) choices.get(position)).getDesc();
			} else {
				// Unlisted types, options and sounds among them, must hold Strings here, or the
				// cast throws.
				tempStr = (String) choices.get(position);
			}

			
			// Only non-empty labels ending in ';' are passed to DataHelpers.substringBetween with
			// 1 and 0.
			if (trimSemiColon && !StringUtils.isEmpty(tempStr)
					&& tempStr.endsWith(";")) {
				tempStr = DataHelpers.substringBetween(tempStr,
						1, 0);
			}
			
			
			// Colour rows show a swatch instead of text. The text colour is set from the
			// transparent resource, and a label starting with '#' is parsed as the background, so
			// "#FF0000" paints the row red; any other label paints it opaque white.
			// Color.parseColor throws IllegalArgumentException on a malformed value after '#'.
			if (SingleItemPickerDialog.this.picklistType == PICKLIST_COLOR) {
				textView.setTextColor(SingleItemPickerDialog.this.screen.getResources()
						.getColor(R.color.transparent));

				if (!tempStr.equals("") && tempStr.startsWith("#")) {
					textView.setBackgroundColor(Color.parseColor(tempStr));
				} else {
					textView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
				}

			}

			// The label is set on colour rows too; the transparent text colour keeps it from
			// showing.
			textView.setText(tempStr);

			return convertView;
		}

		// ---------------------------------------------------------------------------------------
		/**
		 * Get the type of View that will be created by <c>getView</c> for the
		 * specified item.
		 * 
		 * @param position
		 *            The position of the item within the adapter's data set
		 *            whose view type we want.
		 * @return An integer representing the type of View. Two views should
		 *         share the same type if one can be converted to the other in
		 *         <c>getView(int, View, ViewGroup</c>.
		 */
		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		// ---------------------------------------------------------------------------------------
		/**
		 * <c>true</c> if the <c>Adapter</c> is empty.
		 * 
		 * @return <c>true</c> if this adapter doesn't contain any data.
		 */
		@Override
		public boolean isEmpty() {
			return (choices.size() == 0);
		}

		// ---------------------------------------------------------------------------------------
		/**
		 * Register an observer that is called when changes happen to the data
		 * used by this adapter.
		 * 
		 * @param observer
		 *            The object that gets notified when the data set changes.
		 */
		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			// Only passes the observer to ArrayAdapter; notifyDataSetInvalidated in
			// refreshListViewData reaches observers through it.
			super.registerDataSetObserver(observer);
		}

		// ---------------------------------------------------------------------------------------
		/**
		 * Returns <c>true</c> if all items in this <c>ListAdapter</c> are
		 * enabled. Note that "enabled" means that the view returned by
		 * <c>getView</c> associated with this item is enabled.
		 * 
		 * @return Returns <c>true</c> if all items are enabled.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		// ---------------------------------------------------------------------------------------
		/**
		 * Every item is enabled.
		 * 
		 * @param position
		 *            Index of the item.
		 * @return always <c>true</c>.
		 */
		@Override
		public boolean isEnabled(int position) {
			return true;
		}

		// ---------------------------------------------------------------------------------------
		/**
		 * Unregisters an observer that was registered with this adapter.
		 * 
		 * @param observer
		 *            The object that was notified when the data set of this
		 *            adapter changed.
		 */
		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			// Only passes the call to ArrayAdapter.
			super.unregisterDataSetObserver(observer);
		}

		// ---------------------------------------------------------------------------------------
		/**
		 * Returns the number of types of <see cref="Views"/> which will be
		 * created by the adapter.
		 * 
		 * @return An integer representing the number of view types (1) the
		 *         adaptor will create.
		 */
		@Override
		public int getViewTypeCount() {
			return 1;
		}

		// ---------------------------------------------------------------------------------------
		/**
		 * Indicates whether changes in the underlying data set of the adapter
		 * will results in the same row Ids associated with each index or
		 * whether changes indicate new Ids.
		 * 
		 * @return true if the same id always refers to the same object.
		 */
		@Override
		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Set in the constructor, before getView can run.
		 */
		public LayoutInflater mInflator;

	}

	/**
	 * Implemented by the calling screen. This class always passes request code 9 and null data,
	 * with result code 11 after a save, 10 on cancel and 128 on stop.
	 */
	public interface SingleItemPickerDialogListener {

		public void onActivityResultPicker(int requestCode, int resultCode,
				Intent data);

	}

}
