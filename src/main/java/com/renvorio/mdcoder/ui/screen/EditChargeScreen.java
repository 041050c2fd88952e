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

import app.ui.handlers.EditChargeApplyFlaggedListener;
import app.ui.handlers.EditChargeApplyListener;
import app.ui.handlers.EditChargeClearListener;
import app.ui.handlers.EditChargeDateClickListener;
import app.ui.handlers.EditChargeDismissListener;
import app.util.DataHelpers;

import com.bruce.pickerview.popwindow.DatePickerPopWin;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.ActivityDataUtil;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.UdfManager;
import com.renvorio.mdcoder.dao.model.CaseType;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.dao.model.UdfValue;
import com.renvorio.mdcoder.dao.model.VisibleFormType;
import com.renvorio.mdcoder.dao.model.VisibleInfo;
import com.renvorio.mdcoder.ui.component.UdfField;
import com.renvorio.mdcoder.util.CaseTypeVisibilityUtil;
import com.renvorio.mdcoder.util.ChargeEntryUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PicklistUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.dao.model.Modifier;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.simonvt.timepicker.TimePicker;
import net.simonvt.timepicker.TimePickerDialog;

import org.apache.commons.lang3.StringUtils;

/**
 * Also serves as the SingleItemPickerDialog listener, so picker results arrive through
 * onActivityResultPicker. selectedIndex is the shared cursor that every row listener and dialog
 * callback uses to find the field it writes.
 */
public class EditChargeScreen extends RpcAwareScreen implements SingleItemPickerDialog.SingleItemPickerDialogListener{

	/**
	 * Ordered field ids of the rows, with the CHARGE_UNKNOWN header at position 0. It is rebuilt
	 * by rebuildFieldOrder and indexed by selectedIndex and by the row view tags.
	 */
	public Vector fieldIds;
	/**
	 * Working copy that every row edits. Its values reach originalCharge only through the merge in
	 * saveCharge, so closing without saving does not merge the field edits.
	 */
	public Charge editCharge;
	/**
	 * Current charge of the current visit. It receives the merged edits and is persisted on save.
	 */
	public Charge originalCharge;
	public ListView listView;

	/**
	 * Holds CHARGE_EDIT or CHARGE_EDIT_TRANSITION, read from the "Mode" extra. Only the transition
	 * mode merges edits into other new charges and runs the UDF transition on exit.
	 */
	public int mode = 0;

	/**
	 * One UdfField per charge UDF, built in onCreate from the configured UDFs and the charge's
	 * values. A UDF's field id is CHARGE_UDF_START plus its index here.
	 */
	public Vector udfFields = null;
	
	/**
	 * Built-in fields use 0 to 4, code fields use -17 to -2, and -1 marks the header row.
	 * getFieldIdByName scans the range -17 to 4, so any new built-in id must lie in that range and
	 * stay below CHARGE_UDF_START.
	 */
	public static final int CHARGE_UNKNOWN = -1;
	public static final int CHARGE_PROC_DATE = 0;
	public static final int CHARGE_LOCATION = 1;
	public static final int CHARGE_POS = 2;
	public static final int CHARGE_UNITS = 3;	
	public static final int CHARGE_NOTES = 4;
	public static final int CHARGE_UDF_START = 5;
	public static final int CHARGE_MOD3 = -2;	
	public static final int CHARGE_MOD2 = -3;
	public static final int CHARGE_MOD1 = -4;
	public static final int CHARGE_ICD12 = -5;
	public static final int CHARGE_ICD11 = -6;
	public static final int CHARGE_ICD10 = -7;
	public static final int CHARGE_ICD9 = -8;
	public static final int CHARGE_ICD8 = -9;
	public static final int CHARGE_ICD7 = -10;
	public static final int CHARGE_ICD6 = -11;
	public static final int CHARGE_ICD5 = -12;
	public static final int CHARGE_ICD4 = -13;
	public static final int CHARGE_ICD3 = -14;
	public static final int CHARGE_ICD2 = -15;
	public static final int CHARGE_ICD1 = -16;
	public static final int CHARGE_CPT = -17;
	
	/**
	 * Values for mode.
	 */
	public static final int CHARGE_EDIT = 1;
	public static final int CHARGE_EDIT_TRANSITION = 2;
	
    
	/**
	 * Position in fieldIds of the row being edited. Touches, clicks and picker callbacks set it
	 * before any listener reads or writes a field; it is -1 until a row is chosen.
	 */
	public int selectedIndex = -1;
	
	/**
	 * Parsed charge visibility of the case type. loadChargeVisibility refills it in place, and
	 * isFieldRequired and isFieldVisible consult it.
	 */
	public Vector caseTypeVisibility = new Vector();
	/**
	 * validateAndSave sets this in transition mode when other new charges are waiting to be
	 * merged; proceedUdfTransition reads it.
	 */
	public boolean mergeNewCharges = false;
	/**
	 * Parsed "Order Charge Type" form visibility. The order of its entries decides the row order
	 * in rebuildFieldOrder.
	 */
	public Vector visibleInfos = new Vector();

	public EditChargeScreen() {		
		super();

		new DialogInterface.OnClickListener() {
		    @Override
		    public void onClick(DialogInterface dialog, int option) {
		        switch (option) {
		        case DialogInterface.BUTTON_POSITIVE:
		            validateAndSave();
		            break;

		        case DialogInterface.BUTTON_NEGATIVE:
					setResult(ActivityDataManager.RESULT_CODE_EDIT_CHARGE_CANCEL);
					finish();
					proceedUdfTransition();
		            break;
		        }
		    }
		};
	}
	
	// Returns the field id for a field or UDF name, or -1 if none matches.
	public static int getFieldIdByName(String name, Vector udfFields) {
		// Built-in and code ids are tried first, by their mapped names, skipping the header id -1.
		// A UDF named like a built-in field, for example "units", therefore resolves to the
		// built-in id.
		for (int fieldId = CHARGE_CPT; fieldId < CHARGE_UDF_START; fieldId++) {
			if (fieldId == CHARGE_UNKNOWN) {
				continue;
			}

			String fieldName = EditChargeScreen.getFieldMapping(fieldId);
			if (StringUtil.isSame(fieldName, name)) {
				return fieldId;
			}
		}
		
		if (udfFields == null || udfFields.isEmpty()) {
			return -1;
		}

		// udfIndex advances in step with i, so a match at index i gives CHARGE_UDF_START + i. With
		// three UDFs and a match on the third, the result is 7.
		int udfIndex = 0;
		for (int i=0; i<udfFields.size(); i++) {
			String fieldName = UdfUtil.getUdfField(udfFields, i).getUdf().getName();
			if (StringUtil.isSame(fieldName, name)) {
				return udfIndex+CHARGE_UDF_START;
			}
			else {
				udfIndex++;
			}
		}		
		
		return -1;
	}
	
	public static boolean isVisibleUdfField(int fieldId, Vector udfFields, Charge charge) {
		// A UDF becomes conditional only when both trigger regexes are set. The control regex is
		// used as a field or UDF name, that field's current value on the charge is read, and the
		// whole value must match the value regex (matches, not find). Example: with control
		// "location" and value regex "ER.*", the row shows only while the location starts with
		// "ER". With either regex empty, or no UdfField at that index, the UDF counts as visible.
		UdfField field = UdfUtil.getUdfField(udfFields, fieldId-CHARGE_UDF_START);
		if (field != null && !StringUtil.isEmpty(field.getUdf().getTriggerVisibleEventControlRegEx()) &&
				   !StringUtil.isEmpty(field.getUdf().getTriggerVisibleEventValueRegEx()))
		{
		   Integer individualControl = getFieldIdByName(field.getUdf().getTriggerVisibleEventControlRegEx(), udfFields);
		   if (individualControl != null) {
		      String value = ActivityDataUtil.getFieldValue(charge, individualControl, udfFields);

		      // The regex is compiled on each call; a malformed value regex throws
		      // PatternSyntaxException here.
		      Pattern pattern = Pattern.compile(field.getUdf().getTriggerVisibleEventValueRegEx());
		      Matcher matcher = pattern.matcher(value);
		      
		      return matcher.matches();
		   }
		   else {
		      return false;
		   }
		}
		else {
			return true;
		}	
	}
	
	/**
	 * These names link field ids to the case-type visibility entries and to the visibleInfos
	 * order. Ids with no name, including -1 and every UDF id, give "".
	 */
	public static String getFieldMapping(int fieldId) {
		if (fieldId == CHARGE_PROC_DATE) {
			return "dateOfService";	
		}
		else if (fieldId == CHARGE_LOCATION) {
			return "location";	
		}
		else if (fieldId == CHARGE_POS) {
			return "placeOfService";	
		}
		else if (fieldId == CHARGE_UNITS) {
			return "units";	
		}
		else if (fieldId == CHARGE_NOTES) {
			return "notes";	
		}
		else if (fieldId == CHARGE_CPT) {
			return "cpt";	
		}
		else if (fieldId == CHARGE_MOD1) {
			return "mod1";	
		}
		else if (fieldId == CHARGE_MOD2) {
			return "mod2";	
		}
		else if (fieldId == CHARGE_MOD3) {
			return "mod3";	
		}
		else if (fieldId == CHARGE_ICD1) {
			return "icd1";	
		}
		else if (fieldId == CHARGE_ICD2) {
			return "icd2";	
		}
		else if (fieldId == CHARGE_ICD3) {
			return "icd3";	
		}
		else if (fieldId == CHARGE_ICD4) {
			return "icd4";	
		}
		else if (fieldId == CHARGE_ICD5) {
			return "icd5";	
		}
		else if (fieldId == CHARGE_ICD6) {
			return "icd6";	
		}
		else if (fieldId == CHARGE_ICD7) {
			return "icd7";	
		}
		else if (fieldId == CHARGE_ICD8) {
			return "icd8";	
		}
		else if (fieldId == CHARGE_ICD9) {
			return "icd9";	
		}
		else if (fieldId == CHARGE_ICD10) {
			return "icd10";	
		}
		else if (fieldId == CHARGE_ICD11) {
			return "icd11";	
		}
		else if (fieldId == CHARGE_ICD12) {
			return "icd12";	
		}
		else {
			return "";
		}
	}
	
	/**
	 * Runs only after validation and any confirmation dialogs. It merges the working copy into the
	 * original charge. Then, for each charge UDF whose modifier trigger regex matches that UDF's
	 * text, it appends the configured modifiers to free modifier slots. Finally it persists the
	 * charge, updates the visit's date of service, reports OK and continues the transition flow.
	 */
	public final void saveCharge() {
		// We get the copy of our charge back in this format.
		originalCharge.merge(this.editCharge);

		// charge is the same object as originalCharge, so modifiers appended below land on the
		// charge that is saved.
		Charge charge = originalCharge;

		// Append the configured modifiers for each UDF whose value matches its trigger.
        MDTVector udfs = UdfManager.getChargeUdfs();
        for (int i=0; i<udfs.size(); i++) {
            Udf udf = (Udf)udfs.elementAt(i);
            if (StringUtils.isNotBlank(udf.getModifiersTriggerRegEx())) {
                // The UDF value is read from the merged charge, so it includes the edits just
                // made.
                UdfInfo info = charge.getUdfInfoForKey(udf.getKey());
                Pattern pattern = Pattern.compile(udf.getModifiersTriggerRegEx());
				String value = info.getText();
				// A value ending in ";" is reshaped through DataHelpers before the whole-value
				// match; other values are matched as stored.
				if (!StringUtil.isEmpty(value) && value.endsWith(";")) {
					value = DataHelpers.substringBetween(value, 1, 0);
				}
				Matcher matcher = pattern.matcher(value);
                if (matcher.matches()) {
					String[] modifiersToAdd = udf.getModifiersToAdd().split(",");
					List existingMods = new ArrayList();
					// Only three modifier slots are read, and blank slots or "0" count as empty.
					// Example: with slots "25", "0" and "" and modifiers "25,59,76", 25 is skipped
					// as already present and 59 and 76 are appended; a fourth code would be
					// skipped because three are then held.
					for (int k=0; k<3; k++) {
						String mod = charge.getModifier(k);
						if (StringUtils.isNotBlank(mod) && !mod.equalsIgnoreCase("0")) {
							existingMods.add(mod);
						}
					}

						// The secondary specialty is looked up once per matching UDF. It is the
						// fallback when a code is not among the modifier favourites.
						boolean hasSecondarySpecialty = specialtyManager.getSpecialtyForTypeAndLocation("MODIFIER", null) != null;

						for (int n=0; n<modifiersToAdd.length; n++) {
							String modifierToAdd = modifiersToAdd[n];
							if (existingMods.contains(modifierToAdd) || existingMods.size() >= 3) {
								continue;
							}

							Modifier modifier = codeManager.getModifierFavoriteForCode(modifierToAdd);
							if (modifier == null && hasSecondarySpecialty) {
								modifier = (Modifier) specialtyManager.getSpecialtyForTypeAndLocation("MODIFIER", null).getDescriptionForCode(modifierToAdd, "MODIFIER");
							}

							// A code found in neither source is skipped and does not count toward
							// the three slots.
							if (modifier != null) {
								charge.appendModifier(modifier.getNumber(), modifier.getDesc());
								existingMods.add(modifierToAdd);
							}
						}
				}
            }
        }		
		
        // Sets the cache and remote-update flags before SaveUtil stores the charge.
        originalCharge.setCacheChanged(true);
        originalCharge.setUpdateRemote(true);
        SaveUtil.saveCharge(originalCharge);
		Patient patient = patientManager.getCurrentPatient();
        Case caze = (Case)patient.getCases().getCurrentObject();
        Visit visit = (Visit)caze.getVisits().getCurrentObject();

        // Save the date of service on the visit.
        SaveUtil.updateVisitDateOfService(visit, originalCharge.getProcedureDate());
        // Runs after the visit's date of service has been updated, so the computation sees the new
        // date.
        patient.computeChargingPhysianForLastServiceDate();

		// finish() only asks the activity to close, so the toast and the transition still run in
		// this call.
		setResult(ActivityDataManager.RESULT_CODE_EDIT_CHARGE_OK);
        finish();
        showToast("Charge Saved");

		proceedUdfTransition();			
	}
	
	/**
	 * Receives the time dialog that toggleSelectedItem opens for time UDFs. Both callbacks act on
	 * the field at selectedIndex, which must not change while the dialog is open.
	 */
	public TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
	  	public void onTimeClear(TimePicker view) {
			Integer fieldId = (Integer)fieldIds.get(selectedIndex);
			// Clearing stores an empty string, which getDenormalizedFieldValue passes through
			// unchanged for display.
			ActivityDataUtil.setFieldValue(editCharge, fieldId, "", udfFields);
			fieldChanged(fieldId);
			refreshListView();
	  	}

		@Override
        public void onTimeSet(TimePicker view, int hour, int minute, int second) {
			Integer fieldId = (Integer)fieldIds.get(selectedIndex);
			String currentFieldValue = ActivityDataUtil.getFieldValue(editCharge, fieldId, udfFields);

			SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			
			Date date = null;
			
			try {
				// An empty or malformed value falls back to now. Only the time part is written
				// back, so the fallback date never reaches the field.
				date = dateFormat.parse(currentFieldValue);
			}
			catch (ParseException pe) {
				// Empty date.
			}
			if (date == null) {
				date = new Date();
			}
	        
	        Calendar calendar = Calendar.getInstance();
	        calendar.setTimeInMillis(date.getTime());
	        // HOUR_OF_DAY takes a 24-hour value; for example, 14, 5, 9 is stored as "14:05:09".
	        calendar.set(Calendar.HOUR_OF_DAY, hour);
	        calendar.set(Calendar.MINUTE, minute);
	        calendar.set(Calendar.SECOND, second);
	        
	        date = new Date(calendar.getTimeInMillis());
			ActivityDataUtil.setFieldValue(editCharge, fieldId, dateFormat.format(date), udfFields);
			fieldChanged(fieldId);
			refreshListView();
        }
    };
 
	// Manual triggers for everything that doesn't directly update the UI.
	public void fieldChanged(int fieldId) {
		// Called after every value change, whether it comes from a row widget, a dialog or an
		// editor result.
		boolean rebuild = false;
		
		// Update POS for location.
		if (fieldId == CHARGE_LOCATION) {
			// Changing the location resets POS to that location's POS code, or to "99" when the
			// location is not found or has no code, and looks up the code's description. This
			// replaces any POS chosen earlier.
			Location location = PicklistUtil.getLocation(editCharge.getLocation());
			String posCode = location != null && !StringUtil.isEmpty(location.getPosCode()) ? location.getPosCode() : "99";
			editCharge.setPos(posCode);
			editCharge.setPosDesc(PicklistUtil.getPosCodeDesc(posCode));
		}

		// Only non-negative ids reach this check. Each UDF's computed visibility is compared with
		// whether its id is listed now, and the first mismatch rebuilds the whole field order.
		// Visibility reads the new value from editCharge, so setFieldValue must run before
		// fieldChanged.
		if ((fieldId >= CHARGE_PROC_DATE && fieldId < CHARGE_UDF_START) || (fieldId >= CHARGE_UDF_START)) {
			// Check for visibility changes.
			int udfIndex = 0;
			for (int index=0; index<udfFields.size(); index++) {
				boolean visible = isFieldVisible(CHARGE_UDF_START+udfIndex, caseTypeVisibility);
				if (visible != fieldIds.contains(new Integer(CHARGE_UDF_START+udfIndex))) {
					rebuild = true;
					break;
				}
				udfIndex++;
			}
		}
		
		// A rebuild also reloads the case type's charge visibility into caseTypeVisibility.
		if (rebuild) {
			Patient patient = patientManager.getCurrentPatient();
			Case caze = (Case)patient.getCases().getCurrentObject();		
			CaseType caseType = PicklistUtil.getCaseType(caze.getCaseType());
			rebuildFieldOrder(caseType);
		}		
	}

	/**
	 * Returns the position of the notes row in fieldIds. The count includes the header at 0, so it
	 * matches the list position that toggleSelectedItem expects.
	 */
	public final int findNotesPosition() {
		int index = -1;
		for (Object fieldIdObj: fieldIds) {
			index++;
			int fieldId = (Integer)fieldIdObj;
			if (fieldId == CHARGE_NOTES) {
				break;
			}
		}
		return index;
	}

	public String getDenormalizedFieldValue(String originalValue, int fieldId) {
		String denormalized = originalValue;
		
		// Time (type 9) and date (type 7) UDF values are parsed and reformatted with the same
		// pattern; for example, "3-7-2021" becomes "03-07-2021" and "9:5:0" becomes "09:05:00".
		// Other fields, empty values and text that fails to parse are returned as given.
		if (fieldId >= CHARGE_UDF_START) {
			UdfField field = UdfUtil.getUdfField(udfFields, fieldId-CHARGE_UDF_START);	
			// Type 9 holds a time, type 7 a date.
			if (field != null && (field.getUdf().getType() == 9 ||
							field.getUdf().getType() == 7)) {
				if (!StringUtil.isEmpty(originalValue)) {
					SimpleDateFormat dateFormat = new SimpleDateFormat(field.getUdf().getType() == 9 ? "HH:mm:ss" : "MM-dd-yyyy");
					Date dateOnly = null;
					try {
						dateOnly = dateFormat.parse(originalValue);
					}
					catch (ParseException pe) {
						// Empty date.
					}
					if (dateOnly != null) {
						denormalized = dateFormat.format(dateOnly);
					}
				}
			}		
		}
		return denormalized;
	}
	
	public final void proceedUdfTransition() {
		// Called on every exit path (save, close and cancel) and does nothing outside
		// CHARGE_EDIT_TRANSITION. It marks the original charge complete and, if requested, pushes
		// its common edits into the other pending new charges. It then passes the patient, visit
		// and case, together with the code manager's date, location and POS, to
		// ChargeEntryUtil.handleUdfTransition.
		if (mode == CHARGE_EDIT_TRANSITION) {
			originalCharge.setCompletedAfterChargeUdfEdit(true);
			
            Date procedureDate = codeManager.getProcedureDate();
            String location = codeManager.getLocation();
            String posCode = codeManager.getPosCode();
            Patient patient = patientManager.getCurrentPatient();
            Case caze = (Case)patient.getCases().getCurrentObject();
            Visit visit = (Visit)caze.getVisits().getCurrentObject();
            
            // Only charges other than the original that are not yet complete receive
            // mergeCommonEdits. Each is flagged complete and saved at once, so a later pass skips
            // it.
            if (mergeNewCharges) {
            	MDTVector charges = ActivityDataManager.getNewCharges();
            	
            	ArrayList chargeList = new BigVector();
            	chargeList.add(originalCharge);
            	
            	if (charges != null && !charges.isEmpty()) {
            		for (int i=0; i<charges.size(); i++) {
                    	Charge charge = (Charge)charges.elementAt(i);
                    	if (charge != originalCharge &&
                    	   !charge.isCompletedAfterChargeUdfEdit()) {
                        	charge.mergeCommonEdits(originalCharge);
                        	charge.setCompletedAfterChargeUdfEdit(true);
                        	chargeList.add(charge);
                    		
                        	SaveUtil.saveCharge(charge);
                    	}
                	}
            	}
        	}

            ChargeEntryUtil.handleUdfTransition(patient, visit, caze, procedureDate, location, posCode, this, true);
        }
	}
	
	public final boolean hasDischargeCharge() {
		// True when any pending new charge, or the edited charge, has a CPT that the code manager
		// treats as a discharge code. For the edited charge it checks originalCharge's CPT, not
		// the working copy.
		MDTVector charges = ActivityDataManager.getNewCharges();
		if (charges != null && !charges.isEmpty()) {
			for (int i=0; i<charges.size(); i++) {
				Charge charge = (Charge)charges.elementAt(i);
				if (codeManager.isDischargeCode(charge.getCpt())) {
					return true;
				}				
			}
		}
    	
    	return codeManager.isDischargeCode(originalCharge.getCpt());
	}
	
	public final boolean hasUnmergedNewCharges() {
		// True when a new charge other than the one being edited has not finished its UDF edit.
		// Callers use it to block the back key, to set up the action bar and to decide whether to
		// merge on save.
		MDTVector charges = ActivityDataManager.getNewCharges();
		if (charges != null && !charges.isEmpty()) {
			for (int i=0; i<charges.size(); i++) {
				Charge charge = (Charge)charges.elementAt(i);
				if (charge != originalCharge &&
					!charge.isCompletedAfterChargeUdfEdit()) {				
					return true;
				}				
			}
		}
    	
    	return false;
	}
	
	public final void validateAndSave() {
		// Checks every listed row that is both required and visible and joins the labels of
		// failing rows into one message. When the setting is on, it then rejects a future date of
		// service. Only when every check passes does it go on, asking first if the location is
		// still "Not assigned".
		clearFocus();
		
		// In transition mode, remember to merge the edits into the unmerged new charges.
		if (mode == CHARGE_EDIT_TRANSITION) {
			if (hasUnmergedNewCharges()) {
				mergeNewCharges = true;
			}
		}

		Patient patient = patientManager.getCurrentPatient();
		Case caze = (Case)patient.getCases().getCurrentObject();		
		CaseType caseType = PicklistUtil.getCaseType(caze.getCaseType());
		
		// Reloads caseTypeVisibility from the current case, so the checks follow the case type now
		// set on the case.
		loadChargeVisibility(caseType);
		
		boolean ok = true;
		String missing = "";
		
		// The header id -1 has no mapped name and is never required, so the loop skips it.
		for (int i=0; i<fieldIds.size(); i++) {
			if (isFieldRequired((Integer)fieldIds.elementAt(i), caseTypeVisibility) &&
				isFieldVisible((Integer)fieldIds.elementAt(i), caseTypeVisibility)) {	
				int fieldId = (Integer)fieldIds.elementAt(i);
				boolean valid = true;
				
				switch (fieldId) {
				case CHARGE_PROC_DATE:
					if (editCharge.getProcedureDate() == null) {
						valid = false;
					}
					break;
				case CHARGE_LOCATION:
					// "Not assigned" fails here only when location is required; otherwise it
					// reaches the confirmation below.
					if (StringUtil.isEmpty(editCharge.getLocation()) || StringUtil.isSame(editCharge.getLocation(), "Not assigned")) {
						valid = false;
					}
					break;
				case CHARGE_POS:
					if (StringUtil.isEmpty(editCharge.getPos())) {
						valid = false;
					}
					break;
				case CHARGE_UNITS:
					// Units must parse as a positive long. "2" passes, "0" and "-1" fail, and
					// "abc" or "1.5" throw and fail.
					String units = editCharge.getUnits().toString();
					
					if (StringUtil.isEmpty(units)) {
						valid = false;
					} else {
					    try {
					    	long unitsLong = Long.parseLong(units);
					    	
					    	if (unitsLong <= 0) {
					    		valid = false;
					    	}
					    }
					    catch (Exception e) {
					    	valid = false;
					    }
					}
					break;
				case CHARGE_NOTES:
					valid = !StringUtil.isEmpty(editCharge.getNotes());
					break;
				default:
					// UDF validity is left to UdfUtil.validateUdfField. Code ids, which have no
					// case here, are accepted.
					if (fieldId >= CHARGE_UDF_START) {
						UdfField field = UdfUtil.getUdfField(udfFields, fieldId-CHARGE_UDF_START);
						valid = UdfUtil.validateUdfField(field);
					}
					break;
				}
				 
				if (!valid) {
					String label = getFieldLabel((Integer)fieldIds.elementAt(i));
					// The first failing label is cleaned on its own and later ones are appended
					// after ", ", giving for example "Location, Units".
					if (StringUtil.isEmpty(missing)) {
						missing = StringUtil.cleanLabel(label);
					}
					else {
						missing = DataHelpers.appendCleanLabel(label, DataHelpers.newBuilderTwo(missing, ", "));
					}
				}
			}
		}
		
		if (!StringUtil.isEmpty(missing)) {
			ok = false;
			displayAsyncMessage("Please enter valid value(s) for: " + missing);
		}
		
		if (ok && settingsManager.isDisableFutureDateOfService()) {
			// DateUtil compares the date of service with the current moment.
			if (DateUtil.isDateAfterOtherDate(editCharge.getProcedureDate(), new Date())) {
				ok = false;
				displayInfo(getResources().getString(R.string.DIALOG_PROMPT_INVALID_DOS_FUTURE_DATE));
			}
		}

		if (ok) {
			// Reached only after every check has passed. "NO" just closes the dialog and leaves
			// the user on the screen.
			if (StringUtil.equalToIgnoreCase("Not assigned", editCharge.getLocation())) {
			    (new AlertDialog.Builder(_this)).setMessage(getResources().getString(R.string.DIALOG_PROMPT_CONFIRM_CONTINUE_WITH_INVALID_LOCATION)).setCancelable(false).
			    setPositiveButton("YES", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(final DialogInterface dialog, final int id) {
			        	promptDischargeNotes();
			        }
			    }).setNegativeButton("NO", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(final DialogInterface dialog, final int id) {
			        }
			    }).show();
			} else {
				promptDischargeNotes();
			}
		}
	}
	
	public final void promptDischargeNotes() {
		// Need to check for discharge notes and provide an option to revert back.
		if (SettingsManager.isEnableAskDischargeNotes()) {
			// Saves at once unless the ask-discharge-notes setting is on, a discharge charge is
			// pending and the note is blank. In that case "Yes" saves without a note and "No"
			// opens the notes editor through toggleSelectedItem.
			if (!hasDischargeCharge() || !StringUtils.isBlank(editCharge.getNotes()))	{
				saveCharge();
			}
			else {
				(new AlertDialog.Builder(_this)).setMessage("Are you sure you don't want to enter a discharge note?").setCancelable(false).
			    setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(final DialogInterface dialog, final int id) {
						saveCharge();
			        }
			    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(final DialogInterface dialog, final int id) {
			        	int notesPosition = findNotesPosition();
			        	if (notesPosition >= 0) {
							toggleSelectedItem(listView.getChildAt(notesPosition), notesPosition);
			        	}
			        }
			    }).show();
			}			
		} 
		else {
			saveCharge();
		}
	}

	@Override 
	public void onActivityResult(final int requestCode, int resultCode, Intent data) {
		// Handles results from the single-line, multi-line, picklist and multi-select editors;
		// other request codes and cancelled results are ignored. The row position comes back from
		// ActivityDataManager, where toggleSelectedItem stored it, rather than from the instance
		// field.
		if ((requestCode == ActivityDataManager.REQUEST_CODE_EDIT_TEXT ||
			 requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT ||
			 requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_MULTI_SELECT) && 
			(resultCode == ActivityDataManager.RESULT_CODE_EDIT_TEXT_OK ||
			 resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_OK ||
			 resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_MULTI_SELECT_DONE)) {
			selectedIndex = ActivityDataManager.getSelectedPosition();
			
			// A position outside fieldIds skips the field triggers, but the rows are still
			// redrawn.
			if (selectedIndex >= 0 && selectedIndex < fieldIds.size()) {
				fieldChanged((Integer)fieldIds.get(selectedIndex));
			}
			
			refreshListView();
		}
	}
	
	@Override
	public void onActivityResultPicker(final int requestCode, int resultCode, Intent data) {
		// Results from SingleItemPickerDialog, which is shown with this screen as its listener,
		// take the same path as activity results.
		onActivityResult(requestCode, resultCode, data);
	}	

	public void onClose() {
	   	// This is the cancel path for the home button and the back key. It reports cancel, merges
	   	// nothing from editCharge and still runs the transition flow.
	   	setResult(ActivityDataManager.RESULT_CODE_EDIT_CHARGE_CANCEL);
	    finish();
		proceedUdfTransition();
	}	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// The order matters: the layout is inflated, the "Mode" extra is read (extras must be
		// present), the charge is chosen, the order visibility is parsed and the UDF fields are
		// built. Only then, after setContentView, is the field order built.
		super.onCreate(savedInstanceState);		
		Log.error("EditChargeScreen");
		
		final LayoutInflater li = LayoutInflater.from(this);
		
		View v = li.inflate(R.layout.charge_edit_activity, null);

		fieldIds = new Vector();
		
		Bundle extras = getIntent().getExtras(); 
		mode = extras.getInt("Mode");
			
		this.listView = (ListView)v.findViewById(R.id.charge_edit_list_table);
		this.listView.setItemsCanFocus(true);
		this.listView.setAdapter(new CellAdapter(this, R.layout.patient_details_item, this));
		
		setTitle(getResources().getString(R.string.TITLE_EDIT_CHARGE));
		
		Patient patient = patientManager.getCurrentPatient();
		Case caze = (Case)patient.getCases().getCurrentObject();
		Visit visit = (Visit)caze.getVisits().getCurrentObject();
		originalCharge = (Charge)visit.getCharges().getCurrentObject();

		// A fresh screen edits a copy of the original charge. A reloaded screen reuses the working
		// charge stored by onSaveInstanceState or toggleSelectedItem, keeping unsaved edits.
		if (!isPreviouslyLoaded()) {
			editCharge = originalCharge.copyObject(true);
		}
		else {
			editCharge = ActivityDataManager.getWorkingCharge();
		}		

		// Find the Order Charge Type form.
		BigVector chargeOrderForms = picklistManager.getVisibleFormsChargeOrder();
		String visibilityStr = "";

		// Only the first form described as "Order Charge Type" is used; without one, visibilityStr
		// stays empty.
		for (int i=0; i<chargeOrderForms.size(); i++) {
			VisibleFormType vft = (VisibleFormType)chargeOrderForms.elementAt(i);

			if (StringUtil.isSame(vft.getDesc(), "Order Charge Type")) {
				visibilityStr = vft.getFormVisibility();				
				break;
			}
		}

		// Parse out the form visibility for this case type (with the order).  We'll sort our udfs to match.
		visibleInfos = CaseTypeVisibilityUtil.parseVisibility(visibilityStr);

		udfFields = UdfUtil.buildUdfFields(UdfManager.getChargeUdfs(), editCharge.getUdfs());	
		
		if (mode == CHARGE_EDIT_TRANSITION && hasUnmergedNewCharges()) {
	        setupActionBar(false);
		}
		
		setContentView(v);
		
		CaseType caseType = PicklistUtil.getCaseType(caze.getCaseType());
        rebuildFieldOrder(caseType);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
 
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Clearing focus when the user starts dragging ends any inline edit before rows
                // scroll.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
                    clearFocus();                
                }
            }
        });

        // In transition mode with a pending discharge charge, the notes editor opens at once when
        // the ask-discharge-notes setting is on.
        if ((mode == CHARGE_EDIT_TRANSITION) && SettingsManager.isEnableAskDischargeNotes() && hasDischargeCharge()) {
	        setupActionBar(false);
			
			int notesPosition = findNotesPosition();
        	if (notesPosition >= 0) {
				toggleSelectedItem(listView.getChildAt(notesPosition), notesPosition);
        	}
        }		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_action_save, menu);
		return true;
	}
	
    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Back in transition mode with unmerged new charges returns false without calling onClose.
        // Any other back press closes through onClose.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if ((mode == CHARGE_EDIT_TRANSITION) && hasUnmergedNewCharges()) {
        		return false;
        	}

        	onClose();
        	return true;
    	}
        
        return super.onKeyDown(keyCode, event);
    }	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    int itemId = item.getItemId();
	    // Home closes the same way as back. Save shows a wait toast and runs validation, which may
	    // end in dialogs rather than an immediate save.
	    if (itemId == android.R.id.home) {
            onClose();
            return true;
	    } else if (itemId == R.id.action_save_action) {
			showToast("Please wait...");
			validateAndSave();					
            return true;
	    }
	    
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Publishes the working copy so onCreate can resume it when the activity is recreated.
		ActivityDataManager.setWorkingCharge(this.editCharge);
	}	
	
	public void refreshListView() {
		// Redraws rows from the current values without changing the row count. Use
		// refreshListViewData when fieldIds itself has changed.
		this.listView.invalidateViews();
	}

	public void refreshListViewData() {
		// Tells the list that its data changed after rebuildFieldOrder replaces fieldIds. The cast
		// requires the adapter to be a CellAdapter.
		ArrayAdapter adapter = (CellAdapter)this.listView.getAdapter();
		if (adapter != null) {
			adapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * Renders one row per entry of fieldIds. getCount, getItem and isEmpty are overridden to read
	 * fieldIds instead of the adapter's own list.
	 */
	public class CellAdapter extends ArrayAdapter {

		public LayoutInflater inflater;
		/**
		 * One watcher is shared by every inline row. It writes to the field at selectedIndex, not
		 * to the row it is attached to.
		 */
		public CellTextWatcher textWatcher = new CellTextWatcher();
		public Context context = null;
		public Activity activity = null;

		public RadioCheckListener radioListener = null;
		public SwitchCheckListener switchListener = null;

        public ToggleButtonClickListener toggleListener = null;
        
		public CellAdapter(final Context ctx, final int viewResId, final Activity activity) {
			super(ctx, viewResId);

			inflater = LayoutInflater.from(ctx);
			this.context = ctx;
			this.activity = activity;
			
			// These listeners are shared by all rows and find their row from the view tag.
			this.radioListener = new RadioCheckListener();
			this.switchListener = new SwitchCheckListener();
			this.toggleListener = new ToggleButtonClickListener();
		}
		
		@Override
		public int getCount() {
			return fieldIds.size();
		}

		@Override
		public Object getItem(final int index) {
			return fieldIds.get(index);
		}

		@Override
		public long getItemId(final int index) {
			return index;
		}

		@Override
		public int getItemViewType(int position) {
			return 1;
		}

		@Override
		public View getView(final int index, final View convertView, final ViewGroup parent) {
			// Position 0 is always the patient-name header. Every other row is inflated fresh and
			// convertView is not reused, so listeners never carry over from an earlier row. The
			// widget is chosen in the order segmented control, switch, stop-watch button, colour
			// box, then text field. Segmented and stop-watch widgets are considered only for rows
			// that are not inline editable.
			View row = null;
			
			if (index == 0) {
				row = inflater.inflate(R.layout.patient_name_header, null);

				TextView patientNameLabel = (TextView)row.findViewById(R.id.patient_name_label);
				
                Patient currentPatient = patientManager.getCurrentPatient();
                patientNameLabel.setText(currentPatient.getFirstName() + " " + currentPatient.getLastName());
			} else if (index > 0) {
				row = inflater.inflate(R.layout.patient_details_item, null);
				
				TextView labelView = (TextView)row.findViewById(R.id.cellLeftView);
				
				EditText itemView = (EditText)row.findViewById(R.id.cellRightView);
				TextView readonlyView = (TextView)row.findViewById(R.id.cellRightViewReadonly);
				Switch checkView = (Switch)row.findViewById(R.id.cellRightSwitchButton);
				
				SegmentedRadioGroup segmentControl = (SegmentedRadioGroup)row.findViewById(R.id.segmentedRightView);
				Button toggleBtn = (Button)row.findViewById(R.id.buttonRightView);
				View rectangleView = row.findViewById(R.id.cellRightRectangleView);				

				// Disable multi-line for fields (since it may change the row size).
				labelView.setSingleLine();
				itemView.setSingleLine();
				
				// ACTION_DOWN records this row as selectedIndex before focus moves, so the shared
				// text watcher writes into this row's field. Returning false lets the view handle
				// the touch as usual.
				itemView.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							break;

						case MotionEvent.ACTION_DOWN:
							int index = (Integer) view.getTag();
							EditChargeScreen.this.selectedIndex = index;					
							break;
						}
						return false;
					}
				});
				
				itemView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onRowClicked(view);
					}
				});
				
				// Keep the cursor at the end of the text when the field gains focus.
				itemView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

					@Override
					public void onFocusChange(View view, boolean hasFocus) {
						 int index = (Integer) view.getTag();
						 Integer fieldId = (Integer)fieldIds.get(index);
						 if (hasFocus) {
							 EditText field = (EditText) view;
							 field.setSelection(field.getText().length());
						 }
					}
				});

				rectangleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onRowClicked(view);
					}
				});
				
				rectangleView.setOnTouchListener(new View.OnTouchListener() {
					
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						switch (event.getAction()) {
						case MotionEvent.ACTION_UP:
							break;

						case MotionEvent.ACTION_DOWN:
							int index = (Integer) view.getTag();
							EditChargeScreen.this.selectedIndex = index;					
							break;
						}
						return false;
					}
				});				

				// The tags set below carry the row position, which each listener turns back into a
				// field id through fieldIds.
				final Integer fieldId = (Integer)fieldIds.get(index);
				boolean inlineEditable = isInlineEditable(fieldId);
				boolean fieldAsCheckBox = isCheckBoxField(fieldId);
				boolean fieldAsColorBox = isColorBoxField(fieldId);

				UdfField udfField = null;
				boolean fieldAsSegControl = false;
                boolean fieldAsStopWatch = false;
				
				if (fieldId >= CHARGE_UDF_START) {
					udfField = UdfUtil.getUdfField(udfFields, fieldId-CHARGE_UDF_START);
				}
				
				if (!inlineEditable) {
					if (fieldId >= CHARGE_UDF_START) {
						fieldAsCheckBox = UdfUtil.isUdfFieldCheckBox(udfFields, fieldId-CHARGE_UDF_START);
					}						
				}

				if (!inlineEditable && !fieldAsCheckBox) {
					if (fieldId >= CHARGE_UDF_START) {
						fieldAsSegControl = UdfUtil.isUdfFieldSegmented(udfFields, fieldId-CHARGE_UDF_START);
					}						
				}

                if (!inlineEditable && !fieldAsCheckBox && !fieldAsSegControl) {
                    if (fieldId >= CHARGE_UDF_START) {
                        fieldAsStopWatch = UdfUtil.isUdfFieldStopWatch(udfFields, fieldId-CHARGE_UDF_START);
                    }
                }

                // Segments are cleared first so the control holds only this row's options.
                segmentControl.removeAllViews();
				
				if (fieldAsSegControl) {
					itemView.setVisibility(View.INVISIBLE);
					readonlyView.setVisibility(View.INVISIBLE);
					checkView.setVisibility(View.INVISIBLE);
					segmentControl.setVisibility(View.VISIBLE);
                    toggleBtn.setVisibility(View.INVISIBLE);
                    rectangleView.setVisibility(View.INVISIBLE);
				}
				else if (fieldAsCheckBox) {
					itemView.setVisibility(View.INVISIBLE);
					readonlyView.setVisibility(View.INVISIBLE);
					checkView.setVisibility(View.VISIBLE);
					segmentControl.setVisibility(View.INVISIBLE);
                    toggleBtn.setVisibility(View.INVISIBLE);
                    rectangleView.setVisibility(View.INVISIBLE);
				}
				else if (fieldAsStopWatch) {
                    itemView.setVisibility(View.INVISIBLE);
                    readonlyView.setVisibility(View.INVISIBLE);
                    checkView.setVisibility(View.INVISIBLE);
                    segmentControl.setVisibility(View.INVISIBLE);
                    toggleBtn.setVisibility(View.VISIBLE);
                    rectangleView.setVisibility(View.INVISIBLE);
				}
				else if (fieldAsColorBox) {
					itemView.setVisibility(View.INVISIBLE);
					readonlyView.setVisibility(View.INVISIBLE);
					checkView.setVisibility(View.INVISIBLE);
					segmentControl.setVisibility(View.INVISIBLE);
                    toggleBtn.setVisibility(View.INVISIBLE);					
                    rectangleView.setVisibility(View.VISIBLE);
				}
				else {
					itemView.setVisibility(View.VISIBLE);
					readonlyView.setVisibility(View.INVISIBLE);
					checkView.setVisibility(View.INVISIBLE);					
					segmentControl.setVisibility(View.INVISIBLE);
                    toggleBtn.setVisibility(View.INVISIBLE);
                    rectangleView.setVisibility(View.INVISIBLE);
				}
				
				labelView.setText(getFieldLabel(fieldId));

				boolean isRequired = isFieldRequired(fieldId, caseTypeVisibility);

				// Required rows show a red label.
				if (isRequired) {
					labelView.setTextColor(Color.RED);
				}
				else {
					labelView.setTextColor(Color.BLACK);
				}
				// Non-inline text fields cannot take focus, so taps on them go to the click
				// listeners that open editors.
				itemView.setFocusable(inlineEditable);

				itemView.setTag(new Integer(index));
				checkView.setTag(new Integer(index));
				toggleBtn.setTag(new Integer(index));
                segmentControl.setTag(new Integer(index));
                rectangleView.setTag(new Integer(index));
				
				if (fieldAsSegControl) {
					ArrayList values = udfField.getUdf().getValues();
					
					String currentValue = getDenormalizedFieldValue(ActivityDataUtil.getFieldValue(editCharge, fieldId, udfFields), fieldId);

					// Blank choice first.
					RadioButton radioButton = UdfUtil.buildRadioButton(context, activity, "");

					// The blank option is checked when the value is empty. Listeners are attached
					// after setChecked, so building the row writes nothing back.
					radioButton.setChecked(StringUtil.isEmpty(currentValue));
					radioButton.setOnCheckedChangeListener(radioListener);
					radioButton.setTag(new Integer(index));
					segmentControl.addView(radioButton);
					
					for (int i=0; i<values.size(); i++) {
						UdfValue udfVal = (UdfValue)values.get(i);
						String value = udfVal.getValue();
						
						radioButton = UdfUtil.buildRadioButton(context, activity, value);

						// The option text doubles as the stored value, because RadioCheckListener
						// writes the button text.
						radioButton.setChecked(StringUtil.isSame(currentValue, value));					
						radioButton.setOnCheckedChangeListener(radioListener);
						radioButton.setTag(new Integer(index));
						segmentControl.addView(radioButton);
					}

					segmentControl.changeButtonsImages();
				}
				else if (fieldAsCheckBox) {
					String currentValue = getDenormalizedFieldValue(ActivityDataUtil.getFieldValue(editCharge, fieldId, udfFields), fieldId);

					// Values are stored as "true" or "false"; any other value shows the switch
					// off.
					checkView.setChecked(StringUtil.isSame("true", currentValue));
					checkView.setOnCheckedChangeListener(switchListener);
				}
                else if (fieldAsStopWatch) {
                    String currentValue = getDenormalizedFieldValue(ActivityDataUtil.getFieldValue(editCharge, fieldId, udfFields), fieldId);

                    // Any value other than "stop" shows the blue Start button; a stored "stop"
                    // shows the red Stop button.
                    boolean notStopped = !StringUtil.isSame("stop", currentValue);

                    toggleBtn.setText(notStopped ? "Start" : "Stop");
                    toggleBtn.setBackgroundColor(notStopped ? Color.BLUE : Color.RED);

                    toggleBtn.setOnClickListener(toggleListener);
                }
				else if (fieldAsColorBox) {
					String currentValue = getDenormalizedFieldValue(ActivityDataUtil.getFieldValue(editCharge, fieldId, udfFields), fieldId);
					// The stored colour is used with ";" removed, for example "#FF0000;" becomes
					// "#FF0000", and an empty value shows as transparent. Color.parseColor throws
					// for text it cannot read.
					rectangleView.setBackgroundColor(Color.parseColor(currentValue.equals("") ? "#00000000" : currentValue.replaceAll(";", "")));
				}
				else {
					// The watcher is detached during setText so that filling the row does not
					// write its text into the field at selectedIndex.
					itemView.removeTextChangedListener(textWatcher);

					itemView.setText(getDenormalizedFieldValue(ActivityDataUtil.getFieldValue(editCharge, fieldId, udfFields), fieldId));
					readonlyView.setText(getDenormalizedFieldValue(ActivityDataUtil.getFieldValue(editCharge, fieldId, udfFields), fieldId));
					
					Log.error("value" + getDenormalizedFieldValue(ActivityDataUtil.getFieldValue(editCharge, fieldId, udfFields), fieldId));
					itemView.addTextChangedListener(textWatcher);
				}
				
				// If our readonly view is invisible, then override to click and focus the keyboard.
				if (readonlyView.getVisibility() == View.INVISIBLE) {
					if (inlineEditable) {
						row.setOnClickListener(new KeyboardClickListener(itemView));
					} else {
						row.setOnClickListener(new FocusClickListener(itemView));
					}
				}
			} else {
				row = convertView;
			}
			
			return row;
		}

		@Override
		public int getViewTypeCount() {
			return super.getViewTypeCount();
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return fieldIds.size() == 0;
		}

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
		
		public void onRowClicked(View view) {
			// Inline rows are edited in place; other rows open their picker or editor.
			int index = (Integer) view.getTag();
			selectedIndex = index;
			Integer fieldId = (Integer)fieldIds.get(selectedIndex);

			if (isInlineEditable(fieldId)) {
				return;
			}
			
			toggleSelectedItem(listView.getChildAt(index), index);			
		}

		public class RadioCheckListener implements RadioButton.OnCheckedChangeListener {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Unchecking the previous button also fires this listener; only the newly checked
				// button writes its text.
				if (!isChecked) {
					return;
				}
				RadioButton radio = (RadioButton)button;
				Integer index = (Integer)radio.getTag();
				String newValue = radio.getText().toString();
				selectedIndex = index;
				Integer fieldId = (Integer)fieldIds.get(selectedIndex);
				ActivityDataUtil.setFieldValue(editCharge, fieldId, newValue, udfFields);
				
				fieldChanged(fieldId);
				refreshListView();
			}
		}

		public class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
			@Override
			public void onCheckedChanged(CompoundButton button, boolean isChecked) {
				// Writes "true" or "false", the same strings that getView reads back.
				Switch check = (Switch)button;
				Integer index = (Integer)check.getTag();
				selectedIndex = index;
				Integer fieldId = (Integer)fieldIds.get(selectedIndex);
				ActivityDataUtil.setFieldValue(editCharge, fieldId, isChecked ? "true" : "false", udfFields);
				
				fieldChanged(fieldId);
				refreshListView();
			}
		}

        public class ToggleButtonClickListener implements View.OnClickListener {

            @Override
            public void onClick(View v) {
                Button btn = (Button) v;
                Integer index = (Integer)btn.getTag();

                // The button text decides the direction: unless it reads "stop", this click starts
                // the watch. Starting stores "Stop" and stopping stores "Start".
                // updateUdfDateFields then stamps or clears the linked date and time UDFs.
                boolean starting = !StringUtil.isSame("stop", btn.getText().toString());

                selectedIndex = index;
                Integer fieldId = (Integer)fieldIds.get(selectedIndex);

                btn.setText(starting ? "Stop" : "Start");
                btn.setBackgroundColor(starting ? Color.RED : Color.BLUE);

                ActivityDataUtil.setFieldValue(editCharge, fieldId, !starting ? "Start" : "Stop", udfFields);

                updateUdfDateFields(fieldId, starting);

                fieldChanged(fieldId);
                refreshListView();
            }
        }
		
		public class CellTextWatcher implements TextWatcher {

			@Override
			public void afterTextChanged(Editable arg0) {				
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {					
			}

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
				// Runs on every keystroke. An out-of-range selectedIndex, such as -1 before any
				// row is touched, drops the change.
				if (selectedIndex < 0 || selectedIndex >= fieldIds.size()) {
					return;
				}

				Integer fieldId = (Integer)fieldIds.get(selectedIndex);
				
				ActivityDataUtil.setFieldValue(editCharge, fieldId, arg0.toString(), udfFields);
				// No redraw happens here, unlike the picker paths. fieldChanged may still rebuild
				// the list if a UDF's visibility flips.
				fieldChanged(fieldId);
			}
		}
		
		// Focuses the inline editor of the row and shows the keyboard.
		public class KeyboardClickListener implements View.OnClickListener {
			public EditText editText = null;
			
			public KeyboardClickListener(EditText txtView) {
				this.editText = txtView;
			}
			
			@Override
			public void onClick(View v) {
				// Selects the row from the EditText's tag before focusing, so typed text goes to
				// this row's field.
				int index = (Integer) this.editText.getTag();
				selectedIndex = index;
				
				editText.requestFocus();
				showKeyboard(editText);
			}
			
		}

		// Opens the editor of a row that is not edited inline.
		public class FocusClickListener implements View.OnClickListener {
			public EditText editText = null;
			
			public FocusClickListener(EditText txtView) {
				this.editText = txtView;
			}
			
			@Override
			public void onClick(View v) {
				// Clears focus from any inline editor, opens this row's editor, then gives focus
				// to the clicked row.
				clearFocus();
				onRowClicked(this.editText);
				v.requestFocus();
			}
		}
	}

	public final void openSingleLineEditor(Integer fieldId) {
		// Passes the field id, the label and Mode 6. The result returns to onActivityResult under
		// REQUEST_CODE_EDIT_TEXT.
		Log.error("editUsingTextEditor" + fieldId);
		Intent i = new Intent(Intent.ACTION_EDIT, null);
		i.putExtra("id", fieldId.intValue());
		i.putExtra("label", getFieldLabel(fieldId));
		i.putExtra("Mode", 6);
		i.setClass(_this, SingleLineEdit.class);
		startActivityForResult(i, ActivityDataManager.REQUEST_CODE_EDIT_TEXT);
	}
	
	public final void openMultiLineEditor(Integer fieldId) {
		// Same extras and request code as openSingleLineEditor, but opens the multi-line editor.
		Intent i = new Intent(Intent.ACTION_EDIT, null);
		i.putExtra("id", fieldId.intValue());
		i.putExtra("label", getFieldLabel(fieldId));
		i.putExtra("Mode", 6);
		i.setClass(_this, MultiLineEdit.class);
		startActivityForResult(i, ActivityDataManager.REQUEST_CODE_EDIT_TEXT);
	}

	public final boolean isInlineEditable(int fieldId) {
		// Only units and the UDFs that UdfUtil marks inline are typed directly in the row; code
		// ids and the header are not.
		if (fieldId == CHARGE_PROC_DATE) {
			return false;
		}
		else if (fieldId == CHARGE_LOCATION) {
			return false;
		}
		else if (fieldId == CHARGE_POS) {
			return false;
		}
		else if (fieldId == CHARGE_UNITS) {
			return true;
		}
		else if (fieldId == CHARGE_NOTES) {
			return false;
		}
		else if (fieldId >= CHARGE_UDF_START) {
			return UdfUtil.isUdfFieldInlineEditable(udfFields, fieldId-CHARGE_UDF_START);
		}
		else {
			return false;
		}
	}

	public final boolean isCheckBoxField(int fieldId) {
		// Only UDFs can render as a switch.
		if (fieldId == CHARGE_PROC_DATE) {
			return false;
		}
		else if (fieldId == CHARGE_LOCATION) {
			return false;
		}
		else if (fieldId == CHARGE_POS) {
			return false;
		}
		else if (fieldId == CHARGE_UNITS) {
			return false;
		}
		else if (fieldId == CHARGE_NOTES) {
			return false;
		}
		else if (fieldId >= CHARGE_UDF_START) {
			return UdfUtil.isUdfFieldCheckBox(udfFields, fieldId-CHARGE_UDF_START);
		}
		else {
			return false;
		}
	}

	public final boolean isColorBoxField(int fieldId) {
		// Only UDFs can render as a colour box.
		if (fieldId == CHARGE_PROC_DATE) {
			return false;
		}
		else if (fieldId == CHARGE_LOCATION) {
			return false;
		}
		else if (fieldId == CHARGE_POS) {
			return false;
		}
		else if (fieldId == CHARGE_UNITS) {
			return false;
		}
		else if (fieldId == CHARGE_NOTES) {
			return false;
		}
		else if (fieldId >= CHARGE_UDF_START) {
			return UdfUtil.isUdfFieldColorBox(udfFields, fieldId-CHARGE_UDF_START);
		}
		else {
			return false;
		}
	}

	public final void showDatePicker(Integer fieldId, boolean showCal) {
		// UDF dates are stored as MM-dd-yyyy, while the procedure date uses DateUtil's format. An
		// empty or unreadable value opens the picker at today. The callbacks below capture
		// fieldId, so unlike the time picker they do not depend on selectedIndex.
		String currentValue = ActivityDataUtil.getFieldValue(editCharge, fieldId, udfFields);
		Date dateOnly = null;

		if (fieldId >= CHARGE_UDF_START) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
			try {
				dateOnly = dateFormat.parse(currentValue);
			}
			catch (ParseException pe) {
				// Empty date.
			}
		}
		else {
			dateOnly = DateUtil.convertToDate(currentValue);
		}

		if (dateOnly == null) {
			dateOnly = new Date();
		}

		final DatePickerPopWin pickerPopWin = new DatePickerPopWin(this, dateOnly, new DatePickerPopWin.OnDatePickedListener() {
		    @Override
		    public void onDatePickClear() {
		       ActivityDataUtil.setFieldValue(editCharge, fieldId, "", udfFields);
				fieldChanged(fieldId);
				refreshListView();
		    }

			@Override
			public void onDatePickCompleted(final int year, final int month, final int day, final String dateDesc) {
				// Year and month go to DataHelpers.createCalendar with the picker's values, then
				// the day is set. The result is stored in the field's own format.
				Calendar calendar = DataHelpers.createCalendar(Calendar.YEAR, year, Calendar.MONTH, month);
				calendar.set(Calendar.DATE, day);
				Date date = new Date(calendar.getTimeInMillis());

				if (fieldId >= CHARGE_UDF_START) {
					SimpleDateFormat  dateFormat = new SimpleDateFormat("MM-dd-yyyy");
					ActivityDataUtil.setFieldValue(editCharge, fieldId, dateFormat.format(date), udfFields);
				}
				else {
					ActivityDataUtil.setFieldValue(editCharge, fieldId, DateUtil.convertToString(date), udfFields);
				}
				fieldChanged(fieldId);
				refreshListView();
			}

			@Override
			public void onDatePickFreeForm() {
				// Opens a typed-entry dialog prefilled through DateUtil with the current date or
				// today. Its buttons are handled by the EditCharge listeners, each given this
				// screen, the dialog and the field id.
				String currentValue = ActivityDataUtil.getFieldValue(editCharge, fieldId, udfFields);
				Date dateOnly = null;

				if (fieldId >= CHARGE_UDF_START) {
					SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
					try {
						dateOnly = dateFormat.parse(currentValue);
					}
					catch (ParseException pe) {
						// Empty date.
					}
				}
				else {
					dateOnly = DateUtil.convertToDate(currentValue);
				}

				if (dateOnly == null) {
					dateOnly = new Date();
				}
				
				Dialog dialog = new Dialog(EditChargeScreen.this);
		        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        dialog.setCancelable(false);
		        dialog.setContentView(R.layout.custom_date_dialog);

				final EditText editDate = (EditText) dialog.findViewById(R.id.et_dob);
		        final Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
		        Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
		        Button clearButton = (Button) dialog.findViewById(R.id.btn_clear);
		        
		        final Button pickerButton = (Button) dialog.findViewById(R.id.btn_picker);
		        final Button calendarButton = (Button) dialog.findViewById(R.id.btn_calendar);

		        pickerButton.setVisibility(View.VISIBLE);
		        calendarButton.setVisibility(View.VISIBLE);
		        
				editDate.setText(DateUtil.convertToString(dateOnly));
				editDate.addTextChangedListener(new DateFormatTextWatcher(editDate));

				okButton.setOnClickListener(new EditChargeDateClickListener(EditChargeScreen.this, editDate, fieldId, dialog));
				cancelButton.setOnClickListener(new EditChargeDismissListener(EditChargeScreen.this, dialog));
				pickerButton.setOnClickListener(new EditChargeApplyListener(EditChargeScreen.this, dialog, fieldId));
				calendarButton.setOnClickListener(new EditChargeApplyFlaggedListener(EditChargeScreen.this, dialog, fieldId));
				clearButton.setOnClickListener(new EditChargeClearListener(EditChargeScreen.this, dialog, fieldId));
				
		        // The soft keyboard is shown with the dialog, and the text box takes focus.
		        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);		        
		        dialog.show();

		        editDate.requestFocus();
			}
	    });

		// showCal opens the popup in calendar view.
		if (showCal) {
			pickerPopWin.toggleCalendar();
		}

	    pickerPopWin.showPopWin(this);
	}

	public final void showPicklistPicker(Integer fieldId, int picklistType) {
		// Uses the same extras as the editor activities but shows SingleItemPickerDialog in place,
		// with this screen as its listener, so the result arrives through onActivityResultPicker.
		Intent i = new Intent(Intent.ACTION_EDIT, null);
		i.putExtra("id", fieldId.intValue());
		i.putExtra("label", getFieldLabel(fieldId));
		i.putExtra("picklistType", picklistType);
		i.putExtra("Mode", 6);
		
		i.setClass(_this, SingleItemPickerDialog.class);


		final SingleItemPickerDialog spd = new SingleItemPickerDialog(this, this, i);
		spd.show();
	}

	public final boolean isFieldVisible(int fieldId, Vector visibility) {
		// The five built-in fields are always shown and code ids count as visible. A UDF's
		// visibility follows its trigger values in editCharge, not the visibility argument.
		if (fieldId == CHARGE_PROC_DATE) {
			return true;
		}
		else if (fieldId == CHARGE_LOCATION) {
			return true;
		}
		else if (fieldId == CHARGE_POS) {
			return true;
		}
		else if (fieldId == CHARGE_UNITS) {
			return true;
		}
		else if (fieldId == CHARGE_NOTES) {
			return true;
		}

		String fieldName = getFieldMapping(fieldId);

		if (fieldId >= CHARGE_PROC_DATE && fieldId < CHARGE_UDF_START) {
			if (CaseTypeVisibilityUtil.isVisible(visibility, fieldName)) {
				return true;
			} else {
				return false;
			}
		} else if (fieldId >= CHARGE_UDF_START) {
			return isVisibleUdfField(fieldId, udfFields, editCharge);
		} else {
			return true;
		}
	}
	
	public final void loadChargeVisibility(CaseType caseType) {
		// The vector is cleared and refilled in place, so every holder of caseTypeVisibility sees
		// the new entries. An empty parse result leaves it empty.
		caseTypeVisibility.removeAllElements();
		
		Vector visibility = CaseTypeVisibilityUtil.parseVisibility(caseType.getChargeVisibility());
		if (visibility != null && !visibility.isEmpty()) {
			caseTypeVisibility.addAll(visibility);
		}
	}
	
	public final void updateUdfDateFields(Integer fieldId, boolean selected) {
		// Only stop-watch UDFs (type 8) have linked fields, and each link is a UDF name resolved
		// with getFieldIdByName. Example: starting at 09:30:00 on 03-07-2021 writes "03-07-2021"
		// and "09:30:00" to the start fields and blanks both end fields. Stopping later writes
		// that moment to the end fields and leaves the start fields as they are.
		if (fieldId >= CHARGE_UDF_START) {
			// Need linkage between UDFs (i.e. Start and Stop Date, and Start and Stop Time)
			UdfField udfField = DataHelpers.getUdfFieldAt(fieldId, CHARGE_UDF_START, udfFields);

			// Type 8 is the stop watch.
			if (udfField != null && udfField.getUdf().getType() == 8) {
				Date now = new Date();
				
				// These are the same formats that getDenormalizedFieldValue and showDatePicker use
				// for UDF dates and times.
				SimpleDateFormat fullDateFormat = new SimpleDateFormat("MM-dd-yyyy");
				SimpleDateFormat timeDateFormat = new SimpleDateFormat("HH:mm:ss");

				// On start, the Start Date and Time are set to the current date / time.
				if (selected && !StringUtil.isEmpty(udfField.getUdf().getStartDateField())) {
					Integer startDateFieldId = getFieldIdByName(udfField.getUdf().getStartDateField(), udfFields);
					ActivityDataUtil.setFieldValue(editCharge, startDateFieldId, fullDateFormat.format(now), udfFields);
				}
				if (selected && !StringUtil.isEmpty(udfField.getUdf().getStartTimeField())) {
					Integer startTimeFieldId = getFieldIdByName(udfField.getUdf().getStartTimeField(), udfFields);
					ActivityDataUtil.setFieldValue(editCharge, startTimeFieldId, timeDateFormat.format(now), udfFields);
				}
				
				// On stop, the End Date and Time are set to the current date / time; on start they are blanked out.
				if (!StringUtil.isEmpty(udfField.getUdf().getEndDateField())) {
					Integer endDateFieldId = getFieldIdByName(udfField.getUdf().getEndDateField(), udfFields);
					if (!selected) {
						ActivityDataUtil.setFieldValue(editCharge, endDateFieldId, fullDateFormat.format(now), udfFields);
					}
					else {
						ActivityDataUtil.setFieldValue(editCharge, endDateFieldId, "", udfFields);
					}					
				}				
				if (!StringUtil.isEmpty(udfField.getUdf().getEndTimeField())) {
					Integer endTimeFieldId = getFieldIdByName(udfField.getUdf().getEndTimeField(), udfFields);
					if (!selected) {
						ActivityDataUtil.setFieldValue(editCharge, endTimeFieldId, timeDateFormat.format(now), udfFields);
					}
					else {
						ActivityDataUtil.setFieldValue(editCharge, endTimeFieldId, "", udfFields);
					}
				}
			}
		}
	}
	
	public final void rebuildFieldOrder(CaseType caseType) {
		// Lists the header first, then required built-ins, required visible UDFs, and finally the
		// remaining visible built-ins and UDFs. It then reorders the list by visibleInfos when
		// that is non-empty and ends by notifying the adapter.
		fieldIds.removeAllElements();

        // Rebuild Field order based on special visibilities.
		loadChargeVisibility(caseType);

		DataHelpers.addIntegerToVector(CHARGE_UNKNOWN, fieldIds);

		// Required.
		for (int i=CHARGE_PROC_DATE; i<CHARGE_UDF_START; i++) {
			// Required built-ins skip the visibility check. Date of service and units are always
			// required.
			boolean mandatory = isFieldRequired(i, caseTypeVisibility);
			if (mandatory) {
				DataHelpers.addIntegerToVector(i, fieldIds);
			}
		}
		for (int i=0; i<udfFields.size(); i++) {
			int udfFieldId = CHARGE_UDF_START+i;
			boolean mandatory = isFieldRequired(udfFieldId, caseTypeVisibility);
			if (mandatory && isFieldVisible(udfFieldId, caseTypeVisibility)) {
				DataHelpers.addIntegerToVector(udfFieldId, fieldIds);
			}
		}		
		
		// Non-required.
		for (int i=CHARGE_PROC_DATE; i<CHARGE_UDF_START; i++) {
			boolean visible = isFieldVisible(i, caseTypeVisibility);
			if (visible && !isFieldRequired(i, caseTypeVisibility)) {
				// The contains check stops a field that was already added as required from
				// appearing twice.
				if (!fieldIds.contains(new Integer(i))) {
					DataHelpers.addIntegerToVector(i, fieldIds);
				}
			}
		}
		for (int i=0; i<udfFields.size(); i++) {
			int udfFieldId = CHARGE_UDF_START+i;
			boolean visible = isFieldVisible(udfFieldId, caseTypeVisibility);
			if (visible && !isFieldRequired(udfFieldId, caseTypeVisibility)) {
				if (!fieldIds.contains(new Integer(udfFieldId))) {
					DataHelpers.addIntegerToVector(udfFieldId, fieldIds);
				}
			}
		}

		// Re-order the fields based on their visibility order.

	    if (visibleInfos != null && visibleInfos.size() > 0) {

	        // A field named in visibleInfos goes to the slot equal to its entry's position there;
	        // unmatched fields keep their earlier relative order after those slots. Names compare
	        // case-insensitively. Example: with fieldIds [-1, 0, 3, 1, 5], where 5 is an unlisted
	        // UDF, and visibleInfos listing units, location, dateOfService, the slots become 0:3,
	        // 1:1, 2:0 and the final order is [-1, 3, 1, 0, 5].
	        Object[] orderedFieldIds = new Object[fieldIds.size() + Constants.VISIBILITY_BUFFER];
	        Vector remainingFields = new Vector();

	        // Initialize array
	        for (int k = 0 ; k < (fieldIds.size() + Constants.VISIBILITY_BUFFER) ; k++) {
	            orderedFieldIds[k] = null;
	        }
	        
	        // First handle application setting fields
	        for (int i = 0 ; i < fieldIds.size() ; i++) {

	            Integer fieldId = (Integer)fieldIds.get(i);
                if (fieldId.intValue() != CHARGE_UNKNOWN) {

                    // First get the index into the array where it should be
                    boolean isSettingsField = false;
                    if (fieldId.intValue() < CHARGE_UDF_START) {

                        String fieldName = getFieldMapping(fieldId);
                        int orderIndex = 0;

                        for (int j = 0 ; j < visibleInfos.size() ; j++) {

                            VisibleInfo vi = (VisibleInfo)visibleInfos.get(j);

                            if (vi.getName().equalsIgnoreCase(fieldName)) {

                                isSettingsField = true;
                                orderedFieldIds[orderIndex] = fieldId;
                                break;

                            }

                            orderIndex++;

                        }

                    }

                    else if (fieldId.intValue() >= CHARGE_UDF_START) {

                        if (udfFields.size() > 0) {

                            UdfField udf = null;
                            int udfIndex = fieldId.intValue() - CHARGE_UDF_START;

                            if ((udfFields.size() > 0) && (udfIndex < udfFields.size()) && (udfIndex >= 0)) {
                                udf = (UdfField)udfFields.get(udfIndex);
                            }

                            if (udf != null) {

                                String udfName = udf.getUdf().getName();
                                int orderIndex = 0;

                                for (int j = 0 ; j < visibleInfos.size() ; j++ ) {

                                    VisibleInfo vi = (VisibleInfo)visibleInfos.get(j);

                                    if (vi.getName().equalsIgnoreCase(udfName)) {

                                        isSettingsField = true;
                                        orderedFieldIds[orderIndex] = fieldId;
                                        break;

                                    }

                                    orderIndex++;

                                }

                            }

                        }

                    }

                    if (!isSettingsField) {
                        remainingFields.add(fieldId);
                    }

                }
	        }

	        // The header is added again first so position 0 stays the patient-name row.
	        fieldIds.clear();

	        DataHelpers.addIntegerToVector(CHARGE_UNKNOWN, fieldIds);

	        // Okay.  Now we copy the orderedFieldIds array into the fieldIds vector so we have the new order.
	        for (int j = 0 ; j < orderedFieldIds.length ; j++) {

	            Object o = orderedFieldIds[j];

	            // Empty slots, left by names in visibleInfos that match no listed field, are
	            // skipped.
	            if (o != null) {
	                fieldIds.add(o);
	            }

	        }

	        Iterator i = remainingFields.iterator();

	        while (i.hasNext()) {

	            Object o = i.next();
	            fieldIds.add(o);

	        }
	    }
		refreshListViewData();
	}
	
	public final String getFieldLabel(int fieldId) {
		// Built-in labels come from string resources and UDF labels from UdfUtil; code ids and the
		// header get "".
		if (fieldId == CHARGE_PROC_DATE) {
			return getResources().getString(R.string.SC_PROCEDUREDATE_DATE);
		}
		else if (fieldId == CHARGE_LOCATION) {
			return getResources().getString(R.string.SC_PATIENT_LOCATION);
		}
		else if (fieldId == CHARGE_POS) {
			return getResources().getString(R.string.SC_PATIENT_POS);
		}
		else if (fieldId == CHARGE_UNITS) {
			return getResources().getString(R.string.SC_CHARGE_UNITS);
		}
		else if (fieldId == CHARGE_NOTES) {
			return getResources().getString(R.string.SC_CHARGE_NOTE);
		}
		else if (fieldId >= CHARGE_UDF_START) {
			return UdfUtil.getUdfFieldLabel(udfFields, fieldId-CHARGE_UDF_START);
		}
		else {
			return "";
		}
	}

	public final boolean isFieldRequired(int fieldId, Vector visibility) {
		// Date of service and units are required for every case type. Other built-ins follow the
		// case type's visibility entries, UDFs carry their own required flag, and code ids and the
		// header are never required.
		if (fieldId == CHARGE_PROC_DATE) {
			return true;
		}
		else if (fieldId == CHARGE_UNITS) {
			return true;
		}
		else {
			String fieldName = getFieldMapping(fieldId);

			if (fieldId >= CHARGE_PROC_DATE && fieldId < CHARGE_UDF_START) {
				if (CaseTypeVisibilityUtil.isRequired(visibility, fieldName)) {
					return true;
				}
				else {
					return false;
				}
			}
			else if (fieldId >= CHARGE_UDF_START) {
				return UdfUtil.isRequiredField(udfFields, fieldId-CHARGE_UDF_START);
			}
			else {
				return false;
			}
		}
	}

	public void toggleSelectedItem(final View targetView, final int index) {
		// Before opening the row's editor, it publishes the working charge, the UDF fields and the
		// position through ActivityDataManager, which onActivityResult reads back.
		selectedIndex = index;
		
		ActivityDataManager.setWorkingCharge(editCharge);
		ActivityDataManager.setUdfFields(udfFields);		
		ActivityDataManager.setSelectedPosition(selectedIndex);

		clearFocus();
		
		Integer fieldId = (Integer)fieldIds.get(selectedIndex);
		
		switch (fieldId) {
		case CHARGE_PROC_DATE:
			showDatePicker(fieldId, false);
			break;

		case CHARGE_LOCATION:
			int picklistType = 5;
			int mode = 6;
	    	Integer locationFacilityMode = 0;
			Intent i = new Intent(Intent.ACTION_EDIT, null);
			i.putExtra("id", fieldId.intValue());
			i.putExtra("label", getFieldLabel(fieldId));
			i.putExtra("picklistType", picklistType);
			i.putExtra("Mode", mode);
			if (locationFacilityMode!=null)	{
	    		i.putExtra("LocationMode", locationFacilityMode);
	    	}
			i.setClass(_this, SingleItemWithSearchPicker.class);
			startActivityForResult(i, ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT);
			break;

		case CHARGE_POS:
			// POS code is limited by parent location.
			Location location = PicklistUtil.getLocation(editCharge.getLocation());
			ActivityDataManager.setLimitedPosCodes(location.getPosCodeList(picklistManager.getPosCodes()));
			showPicklistPicker(fieldId, 6);
			break;
			
		case CHARGE_UNITS:
			openSingleLineEditor(fieldId);
			break;

		case CHARGE_NOTES:
			openMultiLineEditor(fieldId);
			break;

		default:
			if (fieldId >= CHARGE_UDF_START) {
				UdfField field = UdfUtil.getUdfField(udfFields, fieldId-CHARGE_UDF_START);

				// UDF types are dispatched as follows: 1 single-line text, 4 multi-line, 2 single
				// picklist (picklist type 19), 3 multi-select screen, 7 date picker, 9 time dialog
				// and 11 picklist (picklist type 35). Types 6, 8 and 10 are handled in the row and
				// do nothing here.
				if (field != null && field.getUdf().getType() == 1) {
					openSingleLineEditor(fieldId);
				}
				else if (field != null && field.getUdf().getType() == 4) {
					openMultiLineEditor(fieldId);						
				}
				else if (field != null && field.getUdf().getType() == 2) {
					showPicklistPicker(fieldId, 19);					
				}
				else if (field != null && field.getUdf().getType() == 3) {
					int multiSelectPicklistType = MultiSelectListScreen.PICKLIST_UDF_CHARGE;
					Intent intent = new Intent(Intent.ACTION_EDIT, null);
					intent.putExtra("id", fieldId.intValue());
					intent.putExtra("label", getFieldLabel(fieldId));
					intent.putExtra("picklistType", multiSelectPicklistType);
					intent.putExtra("Mode", 5);

					intent.setClass(_this, MultiSelectListScreen.class);
					startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_PICKLIST_MULTI_SELECT);
				}
				else if (field != null && field.getUdf().getType() == 6) {
					// We handle checkbox inline.
				}
                else if (field != null && field.getUdf().getType() == 8) {
                    // We handle stop watch inline.
                }                    
				else if (field != null && (field.getUdf().getType() == 7)) {
					showDatePicker(fieldId, false);
				}
				else if (field != null && (field.getUdf().getType() == 10)) {
					// We handle segmented control in-line.
				}
				else if (field != null && (field.getUdf().getType() == 9)) {
					// The time dialog starts at the stored time, or at now. Its result returns
					// through timeSetListener, which finds the field from the selectedIndex set
					// above.
					String currentFieldValue = ActivityDataUtil.getFieldValue(editCharge, fieldId, udfFields);

					SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");

					Date date = null;
					
					try {
						date = dateFormat.parse(currentFieldValue);
					}
					catch (ParseException pe) {
						// Empty date.
					}
					if (date == null) {
						date = new Date();
					}

			        Calendar calendar = Calendar.getInstance();

			        calendar.setTimeInMillis(date.getTime());

			        int hour = calendar.get(Calendar.HOUR_OF_DAY);
			        int minute = calendar.get(Calendar.MINUTE);
			        int second = calendar.get(Calendar.SECOND);					
					
			        net.simonvt.timepicker.TimePickerDialog dialog = new net.simonvt.timepicker.TimePickerDialog(this, timeSetListener, hour, minute, second, true);
			        dialog.show();
				}
				else if (field != null && (field.getUdf().getType() == 11)) {
					showPicklistPicker(fieldId, 35);
				}
			}
			break;
		}
	}
}
