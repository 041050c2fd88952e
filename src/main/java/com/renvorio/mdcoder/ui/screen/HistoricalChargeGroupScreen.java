/*
 * Shows the current patient's past charges, built by ChargeGroupUtil from patient history, in a
 * ChargeListScreen bound to the inflated layout. A segmented toggle switches back to new charges
 * by finishing this screen and opening ChargeGroupScreen. Tapping a charge opens its detail view,
 * and cloning checks the charge's ICD and CPT codes against the settings. A valid clone is queued
 * in CodeManager's clone list, and after key pools are checked the flow continues to the date
 * screen or straight to the charge group screen. onActivityResult resumes these flows, and back or
 * home finishes with RESULT_CODE_HISTORICAL_CHARGES_BACK.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import app.ui.handlers.HistoricalChargeGroupDialogListener;
import app.ui.handlers.HistoricalChargeGroupNoOpListener;
import app.util.DataHelpers;

import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.CodeManager;
import com.renvorio.mdcoder.dao.model.PrimaryKeyPool;
import com.renvorio.mdcoder.util.ChargeEntryUtil;
import com.renvorio.mdcoder.util.ChargeGroupUtil;
import com.renvorio.mdcoder.util.PrimaryKeyPoolUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.meltenix.utils.Utilities;
import com.zentedor.mdcoder.dao.model.BaseCode;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.ChargeGroup;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.ui.screen.ChargeListScreen;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;

import java.util.ArrayList;

public class HistoricalChargeGroupScreen extends RpcAwareScreen implements ChargeGroupChargeSelected {

	public Patient patient = null;
    public ChargeGroup chargeGroup = null;
	public ChargeListScreen chargeListScreen;
	/**
	 * Self reference used inside anonymous listeners, where "this" would mean the listener.
	 */
	public HistoricalChargeGroupScreen thisScreen = this;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = LayoutInflater.from(this);
		final View view = inflater.inflate(R.layout.charge_group_activity, null);
		setTitle("Charges");

		patient = patientManager.getCurrentPatient();
		// Built once here and rebuilt only by refreshScreen, which runs after a return from the
		// PCP patient edit.
		chargeGroup = ChargeGroupUtil.buildChargeGroupForPatientHistory(patient, false);

        TextView patientName = (TextView) view.findViewById(R.id.charge_group_patient_name_label);
        patientName.setText(patient.getFirstName() + " " + patient.getLastName());

		// The list is wired to the inflated view before setContentView, so its widgets already
		// exist when the content is shown.
		chargeListScreen = new ChargeListScreen(this, chargeGroup, this, true, false, view, true, settingsManager);
		
		setContentView(view);
		chargeListScreen.setChargeGroup(chargeGroup);

		SegmentedRadioGroup segmentedGroup = (SegmentedRadioGroup) view
                .findViewById(R.id.segmented_charge_group_action);

		RadioButton newCharges = (RadioButton) view.findViewById(R.id.new_charges_action);
		RadioButton historicalCharges = (RadioButton) view.findViewById(R.id.historical_charges_action);

		newCharges.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The isChecked guard ignores the uncheck callback that fires when another button
				// in the group becomes checked.
				if(isChecked)
					returnToChargeGroupScreen(HistoricalChargeGroupScreen.this);
			}
		});
		
		historicalCharges.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//do nothing here.
			}
		});

		// Checked after the listeners are attached; only the historical button's listener can see
		// it as checked, and that listener does nothing.
		segmentedGroup.check(R.id.historical_charges_action);

		updateChargeGroup();
		chargeListScreen.setSelectedIndex(0);

		// Previous and next patient links appear only in scheduler mode with the schedule toolbar
		// action selected, and only when at least one neighbour exists. Each link is then enabled
		// and coloured on its own, so the first patient shows a grey, disabled previous link.
		if(settingsManager.isEnableSchedulerMode() &&
				settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
			if(patientManager.listHavePrevPatient() || patientManager.listHaveNextPatient()) {
                TextView tx1 = (TextView) view.findViewById(R.id.charge_group_patient_previous);
                TextView tx2 = (TextView) view.findViewById(R.id.charge_group_patient_next);

				tx1.setVisibility(View.VISIBLE);
				tx2.setVisibility(View.VISIBLE);

				boolean havePrevPatient = patientManager.listHavePrevPatient();
				tx1.setEnabled(havePrevPatient);
				tx1.setTextColor(havePrevPatient ? getResources().getColor(R.color.blue) : getResources().getColor(R.color.text_grey));

				boolean haveNextPatient = patientManager.listHaveNextPatient();
				tx2.setEnabled(haveNextPatient);
				tx2.setTextColor(haveNextPatient ? getResources().getColor(R.color.blue) : getResources().getColor(R.color.text_grey));

				tx1.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						patientManager.loadPreviousPatient(thisScreen);
					}
				});

				tx2.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						patientManager.loadNextPatient(thisScreen);
					}
				});
			}
		}
	}
	
    @Override
    public void didLoadFirstTime() {

        // The flag is cleared and saved before the popup is shown, so the tip appears only once
        // even if the screen is left at once.
        if(settingsManager.isShowChargeHistoryTip()) {
            settingsManager.setShowChargeHistoryTip(false);
            settingsManager.saveSettings();
            Utilities.showTutorialPopup(this, R.drawable.tutorial_splash_charge_history_list, new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu items for use in the system bar
		MenuInflater menuInflater = this.getMenuInflater();
		menuInflater.inflate(R.menu.menu_action_charge, menu);
		return true;
	}

	public void onCancel() {
        setResult(ActivityDataManager.RESULT_CODE_HISTORICAL_CHARGES_BACK);
        finish();
	}
	
	public final void startNewChargeByPrimaryScreen(){
		
		// The setting is matched case-insensitively. The four known screen names each pass a fixed
		// argument to ChargeTypeScreen.addNewProcedure, and any other value opens ChargeTypeScreen
		// so the user picks a type.
		if(settingsManager.getPrimaryChargeScreen().equalsIgnoreCase("CPT")){
			ChargeTypeScreen.addNewProcedure(3, patient, primaryKeyPoolManager, this, isOnline());
		}else if(settingsManager.getPrimaryChargeScreen().equalsIgnoreCase("E&M")){
			ChargeTypeScreen.addNewProcedure(4, patient, primaryKeyPoolManager, this, isOnline());
		}else if(settingsManager.getPrimaryChargeScreen().equalsIgnoreCase("Favorite CPT")){
			ChargeTypeScreen.addNewProcedure(1, patient, primaryKeyPoolManager, this, isOnline());
		}else if(settingsManager.getPrimaryChargeScreen().equalsIgnoreCase("Bundle")){
			ChargeTypeScreen.addNewProcedure(5, patient, primaryKeyPoolManager, this, isOnline());
		}else{
			Intent intent = new Intent(Intent.ACTION_EDIT, null);
			intent.setClass(thisScreen, ChargeTypeScreen.class);
			this.startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_CHARGE_TYPE);	
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			onCancel();
			return true;
        case R.id.action_charge_action:
        	// When the current patient needs a PCP, the prompt replaces the new charge.
        	// onActivityResult resumes the charge once an edit-patient-for-PCP request returns OK.
        	if(PatientsScreen.currentPatientRequiresPcp()) {
                PatientsScreen.promptForPcp(thisScreen, null);
                return true;
            }else{
            	showToast("Please wait...");
				startNewChargeByPrimaryScreen();
            	return true;
            }
        }
		return super.onOptionsItemSelected(item);
	}
    
	public void refresh() {
		chargeListScreen.refreshListViewData();
    }

    /**
     * Re-binds the existing group without rebuilding it from history; refreshScreen does the
     * rebuild.
     */
    public void updateChargeGroup() {
        chargeListScreen.setChargeGroup(chargeGroup);
        refresh();
    }
	public void refreshScreen() {
		chargeGroup = ChargeGroupUtil.buildChargeGroupForPatientHistory(patient, false);
		updateChargeGroup();
		chargeListScreen.setSelectedIndex(0);
	}

	/**
	 * User clicked on a view for a current charge. Change views to charge view screen. 
	 */
	@Override
	public void clickedOnCharge(Charge charge) {

		// The list's current selection is used, not the charge argument. It is published as the
		// current object of the patient's charge summary before ChargeIcdOrCptView is opened.
		Charge selectedCharge = chargeListScreen.getSelectedCharge();

		patient.getChargeSummary().setCurrentObject(selectedCharge);
		
        Intent      intent = new Intent(Intent.ACTION_EDIT, null);
        intent.setClass(thisScreen, ChargeIcdOrCptView.class);
        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_VIEW_HISTORICAL_CODES);
	}
	
	@Override
	public void cloneCharge(Charge charge) {
        boolean proceedWithChargeCreation = true;
        boolean proceed = true;
		BigVector varIcdsResult = new BigVector();
        // Clearing the shared clone list first ensures only this one charge is queued for cloning.
        CodeManager.getChargesToClone().removeAll();
        Charge selectedCharge = chargeListScreen.getSelectedCharge();
		// Both code checks are skipped when quick pick is enabled.
		if(settingsManager.isDisableSavingChargesWithoutICDcodes() &&
				!settingsManager.isEnableQuickPick()) {

			ArrayList<BaseCode> varIcds = selectedCharge.getIcd9sVector();
			for (int i = 0; i < varIcds.size(); i++) {
				ICD9 icd = (ICD9) varIcds.get(i);
				// An ICD counts only if its number is non-empty and not "0". For example, ICDs
				// numbered "0" and "" leave the result empty, and the clone is refused with an
				// alert.
				if (!StringUtil.isEmpty(icd.getNumber()) && !icd.getNumber().equals("0")) {
					varIcdsResult.addElement(icd);
				}
			}

			if (varIcdsResult.isEmpty()) {
				AlertDialog.Builder myAlert = new AlertDialog.Builder(thisScreen);
				DataHelpers.configureDialog(myAlert, "Unable to Clone", false, "The selected charge has no ICD codes.")
						.setPositiveButton("OK", new HistoricalChargeGroupDialogListener(this))
						.show();
				proceed = false;
			}

		}

        //Check to ensure we have at least one cpt code
        if(proceed && settingsManager.isBlockChargesWithoutCpt() &&
				!settingsManager.isEnableQuickPick() &&
				(
        		StringUtil.isEmpty(selectedCharge.getCpt()) ||
				selectedCharge.getCpt().equals("0")
				)
        ) {
        	proceed = false;
            AlertDialog.Builder myAlert = new AlertDialog.Builder(thisScreen);
            DataHelpers.configureDialog(myAlert, "Unable to Clone", false, "The selected charge has no CPT code.")
                    .setPositiveButton("OK", new HistoricalChargeGroupNoOpListener(this))
                    .show();
        }

		if(proceed && proceedWithChargeCreation) {
			//Setup the charge to clone.
			CodeManager.getChargesToClone().add(selectedCharge);

			PrimaryKeyPool pool = primaryKeyPoolManager.getVisitPkPool();
			PrimaryKeyPool casePool = primaryKeyPoolManager.getCasePkPool();
			// Both the visit and case key pools must exist and have a next key, and the manager
			// must confirm enough keys for the charge threshold. Otherwise the user is asked to
			// synchronize.
			if(pool != null && casePool != null &&
					pool.hasNextKey() &&
					casePool.hasNextKey() &&
					primaryKeyPoolManager.hasEnoughKeys(4, PrimaryKeyPoolUtil.CHARGE_THRESHOLD)) {
				ActivityDataManager.setOperatingMethod(6);

				// The date screen is skipped when the skip setting is on or the schedule toolbar
				// action is selected. In that case doSkipDateScreen runs and the charge group
				// screen opens at once.
				if (!settingsManager.isSkipDateLocationScreen() &&
						settingsManager.getPatientListToolbarActionSelected() != AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
					Intent intent = new Intent(Intent.ACTION_EDIT, null);
					intent.setClass(thisScreen, ChargeDateScreen.class);
					this.startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_CHARGE_DATE);
				} else {
					ChargeEntryUtil.doSkipDateScreen(6, this, isOnline());
					openChargeGroupScreen();
				}
			} else {
				displayInfo("Unable to add charge at this time. Please synchronize with the server and try again.");
			}
		}

	}

	 @Override
	 public void optionsOnCharge(Charge charge) {
		 //Not used.
	 }
	 
	@Override
	public void submitChargeToServer(Charge charge) {
		Log.info("This is not supported.");
	}

	@Override
	public void deleteCharge(Charge charge) {
		//Not supported
	}

	/**
	 * Finishes this screen with the back result and no transition before launching
	 * ChargeGroupScreen, so the switch looks like a tab change.
	 */
	public final void openChargeGroupScreen() {
        closeViewWithNoAnimation();
        Intent      intent = new Intent(Intent.ACTION_EDIT, null);
        intent.setClass(thisScreen, ChargeGroupScreen.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_CHARGE_GROUP);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK from the date screen continues the clone into the charge group screen; other
        // results leave this screen as it is.
        if(requestCode == ActivityDataManager.REQUEST_CODE_CHARGE_DATE){
        	if(resultCode == ActivityDataManager.RESULT_CODE_CHARGE_DATE_OK){
        		openChargeGroupScreen();
        	}
        }
        else if(requestCode == ActivityDataManager.REQUEST_CODE_EDIT_PATIENT_FOR_PCP){
        	// Either way the history is rebuilt, since the patient record may have been edited. On
        	// OK the pending new charge is also started.
        	if(resultCode == ActivityDataManager.RESULT_CODE_EDIT_PATIENT_OK){
        		startNewChargeByPrimaryScreen();
        		refreshScreen();
        	}else{
        		refreshScreen();
        	}
        }
    }
	
    /**
     * Static entry point used by the segmented toggle's listener.
     */
    public static void returnToChargeGroupScreen(HistoricalChargeGroupScreen chargeGroupScreen) {
        chargeGroupScreen.openChargeGroupScreen();
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	     switch (keyCode) {
	     // Hardware back behaves like the home button and reports the same back result code.
	     case KeyEvent.KEYCODE_BACK:
	    	 onCancel();
	    	 return true;
	     }
	     return super.onKeyDown(keyCode, event);
	}

	/**
	 * This prohibits the return animation when we return from a tab back to parent. 
	 * Do not add exit animation
	 */
    @Override
    public void closeViewWithNoAnimation() {
        setResult(ActivityDataManager.RESULT_CODE_HISTORICAL_CHARGES_BACK);
        finish();
        //do not add exit animation
        overridePendingTransition(0, 0);
    }
}
