/*
 * Android screen that lists a patient's earlier charges and turns the ones the user ticks into new
 * charges for the current visit of the patient's current case, using the selected date, location
 * and place of service. In follow-up mode it also shows up to four level boxes, each tied to one
 * CPT of the place of service's follow-up code set. It preselects one level from the charge
 * history and adds a charge for the chosen level. The charge list, its sort order and each
 * charge's checked flag are shared by the activity and its inner adapter, so clicks and the setup
 * pass change the flags and then redraw. Done checks key pools and ICD validity, hands the new
 * charges to the charge-entry utility, sets a mode-specific result and finishes; back and home
 * finish with a mode-specific cancel result.
 */
package com.renvorio.mdcoder.ui.screen;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.CodeManager;
import com.renvorio.mdcoder.dao.model.FollowUpCodeSet;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.PrimaryKeyPool;
import com.renvorio.mdcoder.util.ChargeEntryUtil;
import com.renvorio.mdcoder.util.ChargeGroupUtil;
import com.renvorio.mdcoder.util.ChargeListComparator;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PicklistUtil;
import com.renvorio.mdcoder.util.PosUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.BigVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/*
 * Quick clone / follow-up charge entry from the patient's charge history
 */
public class QuickHistoricalChargeGroupScreen extends GpsAwareScreen implements SingleItemPickerDialog.SingleItemPickerDialogListener {

	/**
	 * Values for the "Mode" intent extra; onCreate compares only against FOLLOW_UP_MODE, so any
	 * other value opens the quick-clone layout.
	 */
	public static final String QUICK_CLONE_MODE = "QUICKCLONE";
	public static final String FOLLOW_UP_MODE = "FOLLOWUP";

	// data members
	public boolean followUpMode = false;
	/**
	 * Bound only in follow-up mode and null in quick-clone mode, which isLevelChecked tolerates
	 * but setLevelChecked and setLevelVisible do not.
	 */
	public MyCheckbox level1Checkbox;
	public MyCheckbox level2Checkbox;
	public MyCheckbox level3Checkbox;
	public MyCheckbox level4Checkbox;
	/**
	 * Index 0 holds level 1; written in onSaveInstanceState and read back in onCreate through
	 * ActivityDataManager rather than the Bundle.
	 */
	public boolean[] levels = new boolean[4]; // level 1, 2, 3, 4 checked or not?

	/**
	 * Adapter position i is element i after the sort in onCreate, and each Charge's own checked
	 * flag records whether it will be cloned.
	 */
	public MDTVector charges;
	public ListView chargeListView = null;
	/**
	 * Shown before the location on a row whose charge has no charging physician of its own.
	 */
	public String ownerPhysician;

	// data members
	public Patient patient = null;
	/**
	 * Entries 0 to 3 belong to levels 1 to 4 and later entries are ignored; stays null in
	 * quick-clone mode and when the POS lookup gives nothing.
	 */
	public FollowUpCodeSet followUpCodeSet = null;

	// isLevelChecked
	public final boolean isLevelChecked(int levelIndex) {
		// Returns false for an index outside 1 to 4 or for an unbound box, so quick-clone mode
		// always gets false.
		boolean isLevelChecked = false;
		switch (levelIndex) {
		case 1:
			if (level1Checkbox != null)
				isLevelChecked = level1Checkbox.isChecked();
			break;
		case 2:
			if (level2Checkbox != null)
				isLevelChecked = level2Checkbox.isChecked();
			break;
		case 3:
			if (level3Checkbox != null)
				isLevelChecked = level3Checkbox.isChecked();
			break;
		case 4:
			if (level4Checkbox != null)
				isLevelChecked = level4Checkbox.isChecked();
			break;
		default:
			break;
		}
		return isLevelChecked;
	}

	// setExclusiveLevel 
	public final void setExclusiveLevel(int levelIndex, boolean nextLevelChecked) {
		// With nextLevelChecked true the given level ends up the only checked one; with false it
		// is unchecked and the other three are checked. An index outside 1 to 4 matches none, so
		// every box gets !nextLevelChecked, e.g. (5, true) clears all four.
		for (int i = 1; i <= 4; i++) {
			if (i == levelIndex)
				setLevelChecked(i, nextLevelChecked);
			else
				setLevelChecked(i, !nextLevelChecked);
		}
	}

	// setLevelChecked
	public final void setLevelChecked(int levelIndex, boolean nextLevelChecked) {
		// No null checks, so this must only be reached in follow-up mode, where onCreate binds all
		// four boxes.
		switch (levelIndex) {
		case 1:
			level1Checkbox.setChecked(nextLevelChecked);
			break;
		case 2:
			level2Checkbox.setChecked(nextLevelChecked);
			break;
		case 3:
			level3Checkbox.setChecked(nextLevelChecked);
			break;
		case 4:
			level4Checkbox.setChecked(nextLevelChecked);
			break;
		default:
			break;
		}
	}

	// clickedOnCharge
	public void clickedOnCharge(Charge charge) {
		// Flips only the charge's flag; nothing is redrawn here, unlike toggleSelectedItem.
		charge.setChecked(!charge.isChecked());
	}

	// getSelectedLevel
	public final int getSelectedLevel() {
		// Scans upward and returns the lowest checked level, or -1 when none is checked.
		int selectedLevel = -1;
		for (int i = 1; i <= 4; ++i) {
			if (isLevelChecked(i)) {
				selectedLevel = i;
				break;
			}
		}
		return selectedLevel;
	}

	// onActivityResult
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	// onActivityResultPicker
	@Override
	public void onActivityResultPicker(int requestCode, int resultCode, Intent data) {
		// Picker results go to the same handler, which has an empty body on this screen.
		onActivityResult(requestCode, resultCode, data);
	}

	// onCancel
	public void onCancel() {
		// Picks the cancel result code by mode, then closes the screen.
		if (this.followUpMode) {
			this.setResult(ActivityDataManager.RESULT_CODE_FOLLOW_UP_CHARGES_BACK);
		} else {
			this.setResult(ActivityDataManager.RESULT_CODE_QUICK_HISTORICAL_CHARGES_BACK);
		}
		finish();
	}

	// onCreate
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A null list becomes an empty vector, so the list and the empty-history branches below
		// work with size zero.
		this.charges = ActivityDataManager.getListOfCharges();
		if (this.charges == null)
			this.charges = new MDTVector();
		// Sorted in place before the adapter is built; click positions and adapter positions refer
		// to this order, and charges.get(0) later serves as the fallback merge source.
		Collections.sort(this.charges, new ChargeListComparator(false));
		this.ownerPhysician = settingsManager.getOwnerPhysician();
		// The caller must supply a Mode extra, or this line or the equals call throws.
		String mode = this.getIntent().getExtras().getString("Mode");
		this.followUpMode = false;
		if (mode.equals(FOLLOW_UP_MODE))
			this.followUpMode = true;

		View view = null;
		LayoutInflater inflater = LayoutInflater.from(this);
		if (this.followUpMode)
			view = inflater.inflate(R.layout.follow_up_activity, null);
		else
			view = inflater.inflate(R.layout.quick_clone_activity, null);

		if (!this.followUpMode)
			setTitle("Quick Clone");
		else
			setTitle("Follow Up");

		// get the current patient
		this.patient = patientManager.getCurrentPatient();

		// data
		chargeListView = (ListView) view.findViewById(R.id.follow_list_table);

		// adapter
		ChargeListAdapter adapter = new ChargeListAdapter(this, R.layout.charge_group_list_item_quick);
		// The adapter reads the outer charges field directly and needs no item list of its own.
		chargeListView.setAdapter(adapter);

		// patient
		TextView patientNameLabel = (TextView) view.findViewById(R.id.follow_patient_name_label);
		// Requires a current patient; a null one throws here.
		patientNameLabel.setText(this.patient.getFirstName() + " " + this.patient.getLastName());

		// levels
		if (this.followUpMode) {
			// These boxes exist only in the follow-up layout; each click makes the clicked level
			// the sole checked one.
			this.level1Checkbox = (MyCheckbox) view.findViewById(R.id.follow_level1);
			this.level2Checkbox = (MyCheckbox) view.findViewById(R.id.follow_level2);
			this.level3Checkbox = (MyCheckbox) view.findViewById(R.id.follow_level3);
			this.level4Checkbox = (MyCheckbox) view.findViewById(R.id.follow_level4);
			this.level1Checkbox.setOnClickListener(new LevelClickListener());
			this.level2Checkbox.setOnClickListener(new LevelClickListener());
			this.level3Checkbox.setOnClickListener(new LevelClickListener());
			this.level4Checkbox.setOnClickListener(new LevelClickListener());
		}

		// show view
		setContentView(view);
		// Restores the levels saved by onSaveInstanceState; the automatic level choice further
		// down runs after this and sets the boxes again.
		if (this.followUpMode && isPreviouslyLoaded()) {
			this.levels = ActivityDataManager.getLevels();
			for (int i = 0; i < 4; ++i) {
				setLevelChecked(i + 1, this.levels[i]);
			}
		}

		updateChargeGroup();
		// the POS's follow-up code set, read by the level choice and the unchecking below
		String posCode = ActivityDataManager.getSelectedPosCode();
		if (this.followUpMode) {
			this.followUpCodeSet = PicklistUtil.getFollowUpCodeSetForPos(posCode);
			if (this.charges.size() == 0)
				setExclusiveLevel(1, true);
			else {
				// Slot i becomes true when some charge's CPT equals code set entry i; slot 4 is
				// never set and only gives the backward scan a starting point.
				boolean checked[] = { false, false, false, false, false };
				int selectedLevel = 0;
				if (this.followUpCodeSet != null) {
					for (int i = 0; i < this.followUpCodeSet.getCptCodes().size() && i < 4; ++i) {
						CPT cpt = (CPT) this.followUpCodeSet.getCptCodes().get(i);
						checked[i] = false;
						for (int j = 0; j < this.charges.size(); ++j) {
							Charge charge = (Charge) this.charges.get(j);
							if (charge.getCpt().equals(cpt.getNumber())) {
								checked[i] = true;
								break;
							}
						}
					}
				}
				// Each miss sets selectedLevel to the slot index, so with no match it ends at 0,
				// and the level then checked is the one after the highest matched level. E.g. a
				// match only at entry 1 (level 2) gives selectedLevel 2 and checks level 3; no
				// match checks level 1; a match at entry 3 gives 5, which setExclusiveLevel treats
				// as out of range and leaves all four unchecked.
				for (int i = 4; i >= 0; --i) {
					if (checked[i]) {
						selectedLevel = i + 1;
						break;
					}
					selectedLevel = i;
				}
				setExclusiveLevel(selectedLevel + 1, true);
			}
		}
		// Uncheck charges matching a follow-up code, check all others
		if (this.followUpMode) {
			if (this.charges.size() == 0)
				setExclusiveLevel(1, true);
			else {
				boolean needToRefresh = false;
				// Only the first four codes are compared, and charges already in the wanted state
				// hit continue and leave needToRefresh false. With no code set, itemFound stays
				// false and every charge gets checked.
				for (int j = 0; j < this.charges.size(); ++j) {
					Charge charge = (Charge) this.charges.get(j);
					boolean itemFound = false;
					if (this.followUpCodeSet != null) {
						for (int i = 0; i < this.followUpCodeSet.getCptCodes().size() && i < 4; ++i) {
							CPT cpt = (CPT) this.followUpCodeSet.getCptCodes().get(i);
							itemFound = charge.getCpt().equals(cpt.getNumber());
							if (itemFound)
								break;
						}
					}
					if (itemFound && charge.isChecked())
						charge.setChecked(false);
					else if (!itemFound && !charge.isChecked())
						charge.setChecked(true);
					else
						continue;
					if (!needToRefresh)
						needToRefresh = true;
				}
				// If any charge has changed, refresh only once.
				if (needToRefresh)
					refresh();
			}
		}
		// show only the levels the follow-up code set has
		// Levels beyond the code set's size, or all four when no set exists for the POS, are
		// hidden and unchecked. This runs after the level choice above, so a chosen level that
		// gets hidden ends up unchecked.
		if (this.followUpMode) {
			// i is shared by both loops: the first shows levels up to the code set's size, capped
			// at four, and the second hides the rest, e.g. two codes show levels 1 and 2 and hide
			// 3 and 4.
			int i = 0;
			if (this.followUpCodeSet != null) {
				for (i = 0; i < this.followUpCodeSet.getCptCodes().size() && i < 4; ++i) {
					setLevelVisible(i + 1, true);
				}
			}
			for (; i < 4; ++i) {
				setLevelVisible(i + 1, false);
			}
		}
		chargeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) { 
				// toggleSelectedItem finds the charge by position only; the child view passed
				// along is not read there.
				toggleSelectedItem(chargeListView.getChildAt(position), position);
			}
		});
	}

	// toggleSelectedItem
	public void toggleSelectedItem(View view, int currItemPosition) {
		// Flips the charge at that position and invalidates the visible rows so getView redraws
		// the check icon.
		Charge charge = (Charge) charges.get(currItemPosition);
		boolean checked = charge.isChecked();
		charge.setChecked(!checked);
		chargeListView.invalidateViews();
	}

	// onCreateOptionsMenu
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Adds the Done action handled as R.id.action_done_action below.
		inflater.inflate(R.menu.menu_action_done, menu);
		return true;
	}

	// onKeyDown
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean procesed = false;
		// Hardware back acts as cancel and is reported as handled, so the default back handling
		// does not also run.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			procesed = true;
			onCancel();
		} else
			procesed = super.onKeyDown(keyCode, event);
		return procesed;
	}

	// onOptionsItemSelected
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean itemSelected = false;
		switch (item.getItemId()) {
		// The home/up button cancels the same way as back.
		case android.R.id.home:
			itemSelected = true;
			onCancel();
			break;
		case R.id.action_done_action:
			// done
			itemSelected = true;
			// Shown before validation, so it appears even when a check below stops the save.
			showToast("Please wait...");

			int followUpLevel = -1;
			if (this.followUpMode) {
				followUpLevel = this.getSelectedLevel();
				// A level counts only when it is at least 1 and has a CPT in the code set; e.g.
				// with three codes a checked level 4 is rejected. A rejection shows a prompt and
				// the break keeps the screen open.
				if ((followUpLevel > 0) && (this.followUpCodeSet != null) && (followUpLevel <= this.followUpCodeSet.getCptCodes().size())) {
					// It is a follow up level.
				}
				else
					followUpLevel = -1;
				if (followUpLevel <= 0) {
					displayInfo("Please select a follow up level.");
					break;
				}
			}

			PrimaryKeyPool visitPkPool = primaryKeyPoolManager.getVisitPkPool();
			PrimaryKeyPool casePkPool = primaryKeyPoolManager.getCasePkPool();
			// Both key pools must exist and still have a key before any charge is built.
			if ((visitPkPool == null) || (casePkPool == null) || !visitPkPool.hasNextKey() || !casePkPool.hasNextKey()) {
				displayInfo("Unable to add charge at this time. Please synchronize with the server and try again.");
				break;
			}

			// count the checked charges
			int chargeCount = 0;
			for (int i = 0; i < this.charges.size(); ++i) {
				Charge charge = (Charge) this.charges.get(i);
				if (charge.isChecked()) {
					++chargeCount;
				}
			}
			// Requests one more key than the checked charge count, e.g. 3 checked charges request
			// 4.
			if (!primaryKeyPoolManager.hasEnoughKeys(4, (long) (chargeCount + 1))) {
				displayInfo("Unable to add charge at this time. Please synchronize with the server and try again.");
				break;
			}
			Date procedureDate = ActivityDataManager.getSelectedProcedureDate();
			String locationText = ActivityDataManager.getSelectedLocation();
			String posCodeText = ActivityDataManager.getSelectedPosCode();
			// The new charges attach to this visit, and the same case and visit later supply
			// inherited UDF values.
			Case caze = (Case) patient.getCases().getCurrentObject();
			Visit visit = (Visit) caze.getVisits().getCurrentObject();
			ActivityDataManager.setOperatingMethod(9);

			// Clone the checked charges.
			boolean skipClickSave = false;
			BigVector clonedCharges = new BigVector();
			// Each checked charge is copied with copyObject(false) and only the copy is changed:
			// chargeId -1, units 1, history off, and date, location and POS from the current
			// selection instead of the old charge.
			for (int i = 0; i < this.charges.size(); ++i) {
				Charge charge = (Charge) this.charges.get(i);
				if (charge.isChecked()) {
					charge = charge.copyObject(false);
					charge.setPatientId(patient.getPatientId());
					charge.setVisitId(visit.getVisitId());
					charge.setProcedureDate(procedureDate);
					charge.setChargeHistory(false);
					charge.setSubmitOnSync(true);
					charge.setChargeId(new Long(-1L));
					charge.setUnits(1L);
					charge.setLocation(locationText);
					charge.setPos(posCodeText);
					charge.setPosDesc(PicklistUtil.getPosCodeDesc(posCodeText));
					// DRAFT is set only when scheduler mode is on, the schedule toolbar action is
					// selected and immediate submission of approved scheduler charges is enabled;
					// otherwise the status stays as copyObject gave it.
					if (this.settingsManager.isEnableSchedulerMode()
							&& (this.settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected)
							&& this.settingsManager.isSubmitSchedulerApprovedChargesImmediately()) {
						charge.setChargeStatus("DRAFT");
					}
					// Defaults are filled first and the patient, case and visit values are applied
					// after them.
					UdfUtil.populateChargeDefaultUdfValues(charge);
					// Patient/Case/Visit's UDFs will get populated...
					UdfUtil.inheritUdfValueForCharge(charge, visit, caze, patient);
					clonedCharges.addElement(charge);
				}
			}

			// Add a follow up charge, if selected and allowed.
			if (this.followUpMode && followUpLevel > 0 && this.followUpCodeSet != null && followUpLevel <= this.followUpCodeSet.getCptCodes().size()) {
				// There's an item, or selection, from follow-up level.
				Charge charge = new Charge();
				// Built from scratch with the same visit, date, location and POS as the clones;
				// its CPT is the code set entry for the chosen level, e.g. level 2 uses entry 1.
				charge.setPatientId(patient.getPatientId());
				charge.setVisitId(visit.getVisitId());
				charge.setProcedureDate(procedureDate);
				charge.setChargeHistory(false);
				charge.setSubmitOnSync(true);
				charge.setChargeId(new Long(-1L));
				charge.setUnits(1L);
				charge.setCpt(((CPT) this.followUpCodeSet.getCptCodes().get(followUpLevel - 1)).getNumber());
				charge.setCptDesc("Follow Up Level " + Integer.toString(followUpLevel));
				charge.setLocation(locationText);
				charge.setPos(posCodeText);
				charge.setPosDesc(PicklistUtil.getPosCodeDesc(posCodeText));
				if (this.settingsManager.isEnableSchedulerMode()
						&& (this.settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected)
							&& this.settingsManager.isSubmitSchedulerApprovedChargesImmediately()) {
					charge.setChargeStatus("DRAFT");
				}
				UdfUtil.populateChargeDefaultUdfValues(charge);
				// Patient/Case/Visit's UDFs will get populated...
				UdfUtil.inheritUdfValueForCharge(charge, visit, caze, patient);
				// Merge ICDs and modifiers from the charge with the previous level's CPT,
				// or else from the first charge.
				Charge mergeCharge = null;
				CPT mergeCPT = null;
				// The chosen level's index in the code set; for level 1 it is 0 and no
				// previous-level CPT exists.
				int chsvector = followUpLevel - 1;
				if (chsvector > 0) {
					mergeCPT = (CPT) this.followUpCodeSet.getCptCodes().get(chsvector - 1);
				}
				// The search covers every listed charge, checked or not, and takes the first with
				// the previous level's CPT, e.g. level 3 looks for entry 1's CPT. Without a match,
				// or at level 1, the first charge in sorted order is used; an empty history merges
				// nothing.
				if (this.charges.size() != 0) {
					if (mergeCPT != null)
						for (int i = 0; i < this.charges.size(); ++i) {
							Charge tempcharge = (Charge) this.charges.get(i);
							if (tempcharge.getCpt().equals(mergeCPT.getNumber())) {
								mergeCharge = tempcharge;
								break;
							}
						}
					if (mergeCharge == null)
						mergeCharge = (Charge) this.charges.get(0);
					if (mergeCharge != null)
						charge.mergeIcdsAndModifiers(mergeCharge);
				}
				clonedCharges.addElement(charge);
			}

			// Check the new charges for invalid ICD codes.
			if (clonedCharges.size() > 0) {
				// Just a convenience var...
				int chSize = clonedCharges.size();
				// Codes from all new charges are collected once each, in the order first found, so
				// the message lists each code a single time.
				List<String> allInvalidIcds = new ArrayList<String>();
				for (int i = 0; i < chSize; ++i)
				{
					// Check against all the charges, whether they have invalid icd code or not?
					List<String> invalidIcds = new ArrayList<String>();
					BigVector vicd9s = ((Charge)clonedCharges.elementAt(i)).getIcd9sVector();
					// The call gets invalidIcds to fill, and its results are read back from that
					// list.
					codeManager.hasInvalidIcdCodes(vicd9s, invalidIcds, procedureDate);
					for (String icd9: invalidIcds) {
						if (!allInvalidIcds.contains(icd9))
							allInvalidIcds.add(icd9);
					}
				}
				// Is there any invalid icd code?
				if (!allInvalidIcds.isEmpty()) {
					StringBuilder invalidIcdMessage = new StringBuilder(
						"The following ICD codes have been marked invalid for date of service ")
							.append(DateUtil.convertToString(procedureDate, "MM-dd-yyyy"))
							.append(". Charge");
					// Plural forms follow the counts: e.g. two new charges with invalid codes A
					// and B give "...Charges not permitted to have ICD codes: A, B", while one
					// charge with one code gives "Charge" and "code".
					if (chSize > 1)
						invalidIcdMessage.append("s");
					invalidIcdMessage.append(" not permitted to have ICD code");
					if (allInvalidIcds.size() > 1)
						invalidIcdMessage.append("s");
					invalidIcdMessage.append(": ");
					String invalidIcds = "";
					for (String icd9: allInvalidIcds)
					{
						if (invalidIcds.length() > 0)
							invalidIcds = invalidIcds + ", ";
						invalidIcds = invalidIcds + icd9;
					}
					invalidIcdMessage.append(invalidIcds);
					displayInfo(invalidIcdMessage.toString());
					skipClickSave = true;
				}
			}

			// Any invalid ICD code stops the save and leaves the screen open.
			if (skipClickSave)
				break;

			// Ready to add the new charges.
			CodeManager.getClonedCharges().removeAll();
			CodeManager.getClonedCharges().addAll(clonedCharges);
			ChargeEntryUtil.createNewCharges(9, _this, isOnline());
			// Set after the charges are handed over and before the screen closes.
			if (this.followUpMode)
				this.setResult(ActivityDataManager.RESULT_CODE_FOLLOW_UP_CHARGES_DONE);
			else
				this.setResult(ActivityDataManager.RESULT_CODE_QUICK_HISTORICAL_CHARGES_DONE);
			// Finish...
			finish();
			break;
		default:
			// Other menu ids go to the base screen.
			itemSelected = super.onOptionsItemSelected(item);
			break;
		}
		return itemSelected;
	}

	// onSaveInstanceState
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// set the levels
		for (int i = 0; i < 4; ++i) {
			// Copies each box into levels[i] for level i+1; in quick-clone mode all four are
			// false. The array goes to ActivityDataManager, not to outState.
			levels[i] = isLevelChecked(i + 1);
		}
		ActivityDataManager.setLevels(levels);
	}

	// refresh
	public void refresh()
	{
		// redraw the charge list
		final ArrayAdapter adapter = (ChargeListAdapter) chargeListView.getAdapter();
		// Both notifications run so the list re-queries getCount and rebuilds its rows from the
		// charges field; a missing adapter is skipped.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
			adapter.notifyDataSetInvalidated();
		}
	}

	// refreshScreen
	public void refreshScreen() {
		// build charge group list
		ChargeGroupUtil.buildChargeGroupForPatientHistory(ActivityDataManager.getListOfCharges(), true, true);
		// Rebuilds from ActivityDataManager's list, then redraws; updateChargeGroupBoxes has an
		// empty body.
		updateChargeGroup();
		updateChargeGroupBoxes();
	}

	// updateChargeGroup
	public void updateChargeGroup() {
		// Only redraws the list.
		refresh();
	}

	// updateChargeGroupBoxes
	public void updateChargeGroupBoxes() {
	}

	// setLevelVisible
	public final void setLevelVisible(int levelIndex, boolean bVisible) {
		// INVISIBLE hides a box but keeps its space in the layout.
		switch (levelIndex) {
		case 1:
			level1Checkbox.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);
			break;
		case 2:
			level2Checkbox.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);
			break;
		case 3:
			level3Checkbox.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);
			break;
		case 4:
			level4Checkbox.setVisibility(bVisible ? View.VISIBLE : View.INVISIBLE);
			break;
		default:
			break;
		}
		// A hidden level is also unchecked, so getSelectedLevel cannot return it.
		if (!bVisible)
			setLevelChecked(levelIndex, false);
	}

	// ChargeListAdapter
	public class ChargeListAdapter extends ArrayAdapter {

		// data members
		public LayoutInflater inflater = null;

		// ChargeListAdapter
		public ChargeListAdapter(Context ctx, int rowViewId) {
			// The ArrayAdapter's own item list stays empty; getCount, getItem and isEmpty read the
			// outer charges field instead.
			super(ctx, rowViewId);
			this.inflater = LayoutInflater.from(ctx);
		}

		// getCount
		public int getCount() {
			return charges.size();
		}

		// getItem
		public Object getItem(int position) {
			return charges.get(position);
		}

		// getView
		public View getView(int position, View convertView, ViewGroup parent) {

			Charge charge = (Charge) charges.get(position);

			// Inflate a row view unless one is being reused.
			if (convertView == null) {
				// Rows are reused when the ListView supplies convertView; every field below is set
				// on each call, so a reused row shows no stale data.
				convertView = this.inflater.inflate(R.layout.charge_group_list_item_quick, null);
			}

			ImageView chargeCheckView = (ImageView) convertView.findViewById(R.id.charge_check);
			TextView chargeDateView = (TextView) convertView.findViewById(R.id.charge_date);
			TextView chargeCptCodesView = (TextView) convertView.findViewById(R.id.charge_cpt_codes);
			TextView chargeIcdCodesView = (TextView) convertView.findViewById(R.id.charge_icd_codes);
			TextView chargeLocationView = (TextView) convertView.findViewById(R.id.charge_location);

			chargeDateView.setSingleLine();
			chargeCptCodesView.setSingleLine();
			chargeIcdCodesView.setSingleLine();
			chargeLocationView.setSingleLine(); 
 
			// Decoded from resources on every call and chosen by the charge's checked flag.
			Bitmap bitmap = BitmapFactory.decodeResource(getResources(), charge.isChecked() ? R.drawable.icon_check_active : R.drawable.icon_check);
			chargeCheckView.setImageBitmap(bitmap);
 
			// 1. Location and PosCode
			// Fill POS data for any charge, if they are missing.
			if (StringUtil.isEmpty(charge.getPos()))
				charge.setPos(PosUtil.OTHER_PLACE_OF_SERVICE_CODE);
			// An empty description is looked up from the POS just filled; both writes change the
			// listed Charge itself, not only the row. The location line below starts with the
			// charge's charging physician, else ownerPhysician, else nothing: e.g. no charging
			// physician, owner P, location L and POS description D give "P: L - D".
			if (StringUtil.isEmpty(charge.getPosDesc()))
				charge.setPosDesc(PicklistUtil.getPosCodeDesc(charge.getPos()));

			// Date and location...			
			chargeDateView.setText(charge.getProcedureDateAsString());
			
			// Charging Physician
			chargeLocationView.setText(
				(!StringUtil.isEmpty(charge.getChargingPhysician()) ? charge.getChargingPhysician() + ": " 
				: StringUtil.isEmpty(ownerPhysician) ? "" 
				: ownerPhysician + ": ") + 
				(!StringUtil.isEmpty(charge.getLocation()) ? charge.getLocation() : "") + 
				(!StringUtil.isEmpty(charge.getPos()) ? " - " + charge.getPosDesc() : "")
				);

			// 2. CPT
			if (settingsManager.isHideCodeNumbers()) {
				// With code numbers hidden only the description shows, e.g. "D" instead of "C -
				// D".
				chargeCptCodesView.setText(charge.getCptDesc());
			} else {
				chargeCptCodesView.setText(charge.getCpt() + " - " + charge.getCptDesc());	
			}
			

			// 3. ICD and modifier
			// 3.0 - modifier
			String codesText = "";
			// Modifiers 1 to 3 and ICD slots 1 to 12 are each joined with ", ", skipping those
			// ChargeGroupUtil.emptyIcd calls empty; modifiers appear in parentheses before the
			// ICDs only when at least one exists, e.g. "(M1) I1, I2".
			for (int i = 0; i < 3; ++i) {
				String m5Id = charge.getModifier(i + 1);
				if (!ChargeGroupUtil.emptyIcd(m5Id)) {
					if (codesText.length() > 0)
						codesText = codesText + ", ";
					codesText = codesText + m5Id;
				}
			}

			// 3.1 - ICD-9
			String icdCode = "";
			for (int i = 0; i < 12; ++i) {
				String icdId = charge.getIcd9(i + 1);
				if (!ChargeGroupUtil.emptyIcd(icdId)) {
					if (icdCode.length() > 0)
						icdCode = icdCode + ", ";
					icdCode = icdCode + icdId;
				}
			}

			// Put it into the view
			chargeIcdCodesView.setText((codesText.length() > 0 ? "(" + codesText + ") " : "") + icdCode);

			// return the filled in view
			return convertView;
		}

		// getViewTypeCount
		public int getViewTypeCount() {
			return super.getViewTypeCount();
		}

		// isEmpty
		public boolean isEmpty() {
			return (charges.size() == 0);
		}

		// registerDataSetObserver
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
		}

		// unregisterDataSetObserver
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
		}

		// areAllItemsEnabled
		public boolean areAllItemsEnabled() {
			return true;
		}

		// getItemId
		public long getItemId(int position) {
			// Ids are list positions, so they follow the sorted order of charges.
			return position;
		}

		// getItemViewType
		public int getItemViewType(int position) {
			return 1;
		}

		// hasStableIds
		public boolean hasStableIds() {
			return true;
		}

		// isEnabled
		public boolean isEnabled(int position) {
			return true;
		}
	}

	public class LevelClickListener implements View.OnClickListener {

		public void onClick(View v) {
			// Clicking any level, even the one already checked, leaves exactly that level checked,
			// so the boxes act like radio buttons.
			if (v == level1Checkbox) {
				setExclusiveLevel(1, true);
			} else if (v == level2Checkbox) {
				setExclusiveLevel(2, true);
			} else if (v == level3Checkbox) {
				setExclusiveLevel(3, true);
			} else if (v == level4Checkbox) {
				setExclusiveLevel(4, true);
			}
		}
	}
}
