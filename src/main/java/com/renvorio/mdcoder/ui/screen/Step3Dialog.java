/*
 * Collects the registration wizard's third-step answers (a specialty picked from a fixed list, a
 * PQRI checkbox and an inpatient/ambulatory choice) and stores them through settingsManager.
 * onCreate fills the widgets from saved settings, substituting "inpatient" and "Internal Medicine"
 * when those are empty, so earlier answers reappear when the screen is shown again. The next menu
 * action calls onNext, which writes the widget state back and starts Step4Dialog for a result.
 * onActivityResult then closes this screen with OKAY only when step 4 reports its own OKAY, while
 * the home action closes it with OKAY_CANCEL.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import app.ui.handlers.Step3NoOpClickListener;
import app.ui.handlers.Step3ChoiceTextListener;
import app.ui.handlers.Step3SelectionListener;

import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.util.StringUtil;

import java.util.ArrayList;

public class Step3Dialog extends RpcAwareScreen {
	/* UI variables */
	public TextView specialtyButton = null;
	public CheckBox pqriCheckBox = null;
	public SegmentedRadioGroup inpatientRadioGroup = null;



	/**
	 * Filled by setupSpecialties during onCreate and read by the specialty picker on every click.
	 */
	public ArrayList<String> specialties;



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// REQUEST_REG_WIZARD_STEP_4 is the request code used by onNext. This screen finishes only
		// when step 4 returns its OKAY. A cancel from step 4 leaves this screen open for editing.
		if (requestCode == ActivityDataManager.REQUEST_REG_WIZARD_STEP_4) {
			if (resultCode == Step4Dialog.OKAY) {
				onOkay();
			}
		}
	}

	public void onCancel() {
		// No damage has been done, no cleanup necessary.
		setResult(OKAY_CANCEL);
		finish();
	}

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setTitle("Step 3 of 4");

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.step3, null);

		specialtyButton = (TextView) view.findViewById(R.id.infoSpecialtyButton);
		pqriCheckBox = (CheckBox) view.findViewById(R.id.infoPqriCheckBox);
		inpatientRadioGroup = (SegmentedRadioGroup) view.findViewById(R.id.infoRadioGroup);
		RadioButton inpatientRadioButton = (RadioButton) view.findViewById(R.id.infoInpatientRadioButton);
		RadioButton ambulatoryRadioButton = (RadioButton) view.findViewById(R.id.infoAmbulatoryRadioButton);

		if (StringUtil.isEmpty(this.settingsManager.getRegInpatientOrAmbulatory())) {
			this.settingsManager.setRegInpatientOrAmbulatory("inpatient");
		}
		if (StringUtil.isEmpty(this.settingsManager.getRegSpecialty())) {
			this.settingsManager.setRegSpecialty("Internal Medicine");
		}

		specialtyButton.setText(this.settingsManager.getRegSpecialty());
		pqriCheckBox.setChecked(this.settingsManager.isRegIsPqri());
		
		// Any stored value other than "inpatient", compared case-insensitively, selects the
		// ambulatory button.
		inpatientRadioGroup.check("inpatient".equalsIgnoreCase(this.settingsManager.getRegInpatientOrAmbulatory()) ?
				R.id.infoInpatientRadioButton : R.id.infoAmbulatoryRadioButton);

		specialtyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Copies the specialty list into the array form the single-choice dialog needs.
				String[] listItems = new String[specialties.size()];
				for (int x = 0; x < specialties.size(); x++) {
					listItems[x] = specialties.get(x);
				}

				// A one-element array, so the selection listener and the OK listener, both handed
				// this same array, share one mutable index. It starts at 0, so button text that
				// matches no entry preselects "Anesthesia".
				final int[] checked = new int[] {0};
				for (int x = 0; x < listItems.length; x++) {
					// Stops at the first match; with the default text "Internal Medicine" the loop
					// ends at index 9.
					if (StringUtil.isSame(listItems[x], specialtyButton.getText().toString())) {
						checked[0] = x;
						break;
					}
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(Step3Dialog.this);
				// Because the dialog is not cancelable, it closes only through its OK or Cancel
				// buttons.
				builder.setTitle("Please select your specialty:")
					.setCancelable(false)
					.setSingleChoiceItems(listItems, checked[0], new Step3SelectionListener(
						Step3Dialog.this,
						checked))
					.setPositiveButton(R.string.alert_dialog_ok, new Step3ChoiceTextListener(
						Step3Dialog.this,
						checked,
						listItems))
					.setNegativeButton(R.string.alert_dialog_cancel, new Step3NoOpClickListener(
						Step3Dialog.this))
					.create();
				builder.show();
			}
		});

		// Runs before setContentView, so the list exists before the button can be tapped.
		setupSpecialties();

		setContentView(view);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_action_next, menu);
        return true;
	}

	/**
	 * Saves the three answers before launching step 4, so step 4 and the registration request read
	 * them from settingsManager.
	 */
	public void onNext() {
		// Gather all information and pass to the next dialog
		this.settingsManager.setRegSpecialty(specialtyButton.getText().toString());
		this.settingsManager.setRegIsPqri(pqriCheckBox.isChecked());
		// Any other checked id, including -1 when nothing is checked, is stored as "ambulatory".
		if (inpatientRadioGroup.getCheckedRadioButtonId() == R.id.infoInpatientRadioButton) {
			this.settingsManager.setRegInpatientOrAmbulatory("inpatient");
		}
		else {
			this.settingsManager.setRegInpatientOrAmbulatory("ambulatory");
		}

		Intent step2CompleteData = new Intent(Intent.ACTION_EDIT, null);
		step2CompleteData.setClass(_this, Step4Dialog.class);
		// This request code is the one onActivityResult checks for before finishing this screen.
		startActivityForResult(step2CompleteData, ActivityDataManager.REQUEST_REG_WIZARD_STEP_4);
	}

	public void onOkay() {
		setResult(OKAY);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
        case R.id.action_next_action:
            showToast("Please wait...");
            onNext();
            return true;
	    case android.R.id.home:
	    	onCancel();
	    	return true;
	    default:
	    	return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * The order of additions fixes the dialog's item indexes. The default "Internal Medicine" set
	 * in onCreate must match an entry exactly, or the picker preselects index 0.
	 */
	public void setupSpecialties() {
		specialties = new ArrayList<String>();
		specialties.add("Anesthesia");
		specialties.add("Cardiology");
		specialties.add("Electrophysiology");
		specialties.add("ENT");
		specialties.add("Facial Plastics");
		specialties.add("Family Practice");
		specialties.add("Gastroenterology");
		specialties.add("General Surgery");
		specialties.add("Hospitalist");
		specialties.add("Internal Medicine");
		specialties.add("Nephrology");
		specialties.add("Neurology");
		specialties.add("Neurosurgery");
		specialties.add("OBGYN");
		specialties.add("Opthalmology");
		specialties.add("Orthopedics");
		specialties.add("Pediatric Surgery");
		specialties.add("Pediatrics");
		specialties.add("Plastics");
		specialties.add("Podiatry");
		specialties.add("Pulmonology");
		specialties.add("Thoracic");
		specialties.add("Trauma");
		specialties.add("Urology");
		specialties.add("Vascular");
	}



	/**
	 * Result codes this screen returns to the screen that started it. They differ from
	 * Step4Dialog's codes, which onActivityResult compares against.
	 */
	public final static int OKAY					=	153;
	public final static int OKAY_CANCEL				=	154;
}
