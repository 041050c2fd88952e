/*
 * Lets the user edit the current patient's case, and in the visit modes also one of its visits, as
 * a scrolling list of field rows. The originals stay untouched while the user works on copies;
 * saving validates, merges the copies back, stores them locally and closes the screen. Each row
 * stands for a field id: ids below CASE_UDF_START are built-in case or visit fields, and higher
 * ids index the user-defined fields. Which ids appear, and in what order, is worked out from
 * case-type visibility rules and a form-order list. Taps open pickers or editor screens, which
 * write back through ActivityDataUtil, and fieldChanged then rebuilds the list whenever a value
 * change alters what should be shown. Before any sub-screen opens, the working case, visit, UDF
 * list and selected row are placed in ActivityDataManager, and the result handlers read that state
 * back.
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

import app.ui.handlers.DateEntryClickListener;
import app.ui.handlers.EditCaseCancelClickListener;
import app.ui.handlers.EditCaseClearClickListener;
import app.ui.handlers.EditCaseForceClickListener;
import app.ui.handlers.EditCaseOverrideClickListener;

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
import java.util.Map;
import java.util.Vector;
import java.util.regex.Pattern;

import net.simonvt.timepicker.TimePicker;
import net.simonvt.timepicker.TimePickerDialog;

import org.apache.commons.lang3.StringUtils;

/**
 * Acting as the picker dialog's listener means single-item picks come back through
 * onActivityResultPicker instead of a real activity result.
 */
public class EditCaseScreen extends RpcAwareScreen implements SingleItemPickerDialog.SingleItemPickerDialogListener {

	/**
	 * Built-in field ids. Each id is used as a switch key in this class and as a lookup key for
	 * getCaseFieldMapping and getVisitFieldMapping. The visit-only ids from CASE_VISIT_ASSISTANT
	 * on have a name only in the visit mapping.
	 */
	public final static int CASE_TYPE = 0;
	public final static int CASE_DESC = 1;
	public final static int CASE_ACCIDENT_DATE = 2;
	public final static int CASE_ACCIDENT_STATE = 3;
	public final static int CASE_DISABLED_FROM = 4;
	public final static int CASE_DISABLED_TO = 5;
	public final static int CASE_INITIAL_TREATMENT = 6;
	public final static int CASE_LAST_SEEN = 7;
	public final static int CASE_LAST_WORKED = 8;
	public final static int CASE_LAST_XRAY = 9;
	public final static int CASE_ONSET_LMP = 10;
	public final static int CASE_ONSET_INJURY = 11;
	public final static int CASE_ONSET_ILLNESS = 12;
	public final static int CASE_PRIOR_ILLNESS = 13;
	public final static int CASE_HOSPITALIZATION_FROM = 14;
	public final static int CASE_HOSPITALIZATION_TO = 15;
	public final static int CASE_SPECIAL_PROGRAM = 16;
	public final static int CASE_RETURN_TO_WORK = 17;
	public final static int CASE_ACCIDENT_OTHER = 18;
	public final static int CASE_ACCIDENT_AUTO = 19;
	public final static int CASE_EMPLOYMENT_RELATED = 20;
	public final static int CASE_PREGNANT = 21;
	public final static int CASE_CARE_ASSUMED = 22;
	public final static int CASE_CARE_RELINQUISHED = 23;
	public final static int CASE_ESTIMATE_DOB = 24;
	public final static int CASE_CRIME_VICTIM = 25;
	public final static int CASE_REFERRING = 26;
	public final static int CASE_ROOM = 27;
	public final static int CASE_LOCATION = 28;
	public final static int CASE_POS = 29;
	public final static int CASE_SUPERVISING = 30;
	public final static int CASE_VISIT_ASSISTANT = 31;
	public final static int CASE_VISIT_COMPLAINT = 32;
	public final static int CASE_VISIT_NOTES = 33;
	public final static int CASE_VISIT_ORDER_DATE = 34;
	public final static int CASE_VISIT_RENDERING_PROVIDER = 35;
	public final static int CASE_VISIT_ASSIGNMENT_BENEFITS = 36;

	/**
	 * A field id of CASE_UDF_START + n refers to entry n of udfFields, which lists case UDFs first
	 * and then visit UDFs. For example, with three case UDFs, id 37 is the first case UDF and id
	 * 40 is the first visit UDF.
	 */
	public final static int CASE_UDF_START = 37;

	public final static int CASE_UNKNOWN = -1;

	/**
	 * Values of the "Mode" intent extra. Modes 3 to 5 also edit a visit. Mode 5 additionally calls
	 * setupActionBar(false) and does not treat the back key as cancel.
	 */
	public final static int CASE_ADD = 1;
	public final static int CASE_EDIT = 2;
	public final static int CASE_VISIT_ADD = 3;
	public final static int CASE_VISIT_EDIT = 4;
	public final static int CASE_VISIT_EDIT_TRANSITION = 5;

	/**
	 * mode is read once in onCreate. Nearly every method branches on it to decide whether visit
	 * fields and visit rules take part.
	 */
	public int mode = 0;
	/**
	 * Holds a row position in fieldIds, not a field id. The touch, click and check listeners set
	 * it before a value is written, and the text watcher and time picker callbacks read it to find
	 * which field to update.
	 */
	public int selectedIndex = CASE_UNKNOWN;

	/**
	 * Ordered ids of the rows on screen, rebuilt by refreshFieldList. The adapter reads it
	 * directly for its count and items.
	 */
	public Vector fieldIds = null;
	/**
	 * Built in onCreate from UDF definitions plus the edited objects' values. visitUdfFields stays
	 * null in the case-only modes.
	 */
	public Vector caseUdfFields = null;
	public Vector visitUdfFields = null;
	public Vector udfFields = null;

	public ListView listView = null;

	/**
	 * Edits go only to editedCase and editedVisit. saveCase merges them into the originals, so
	 * leaving without saving discards the edits.
	 */
	public Case originalCase = null;
	public Case editedCase = null;
	public Visit originalVisit = null;
	public Visit editedVisit = null;

	/**
	 * Cleared and refilled in place by applyCaseType. The same Vector objects are then passed to
	 * isFieldVisible and isFieldRequired.
	 */
	public Vector caseVisibility = new Vector();
	public Vector visitVisibility = new Vector();

	/**
	 * Parsed form-order entries. refreshFieldList places each field at the index of the entry
	 * whose name matches it.
	 */
	public Vector visibleForms = new Vector();

	/**
	 * Filtered case-type list. openSingleItemPicker and openLocationPicker hand it to
	 * activityDataManager so the pickers can offer it.
	 */
	public BigVector caseTypes = null;

	public EditCaseScreen() {
		super();
	}

	/**
	 * Setup order matters here: the originals, then the edited copies, then the UDF fields built
	 * from those copies, then the form order, and only then the first field list build, which
	 * needs all of them.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.generic_edit_activity, null);

		// The adapter reads fieldIds directly, so it has to exist before setAdapter. It stays
		// empty, with a count of 0, until refreshFieldList runs.
		fieldIds = new Vector();

		listView = (ListView) view.findViewById(android.R.id.list);
		listView.setItemsCanFocus(true);
		FieldListAdapter adapter = new FieldListAdapter(this, R.layout.patient_details_item, this);
		listView.setAdapter(adapter);

		Bundle extras = getIntent().getExtras();
		// Bundle.getInt returns 0 when "Mode" is missing. Mode 0 falls through to the
		// visit-details title, and saveCase later refuses to save in that mode.
		mode = extras.getInt("Mode");

		ActivityDataManager.getOperatingMethod();

		new PatientHelper(this, this, loginHelper);

		if (mode == CASE_EDIT) {
			setTitle(getResources().getString(R.string.TITLE_EDIT_CASE));
		} else if (mode == CASE_ADD) {
			setTitle(getResources().getString(R.string.TITLE_ADD_CASE));
		} else if (mode == CASE_VISIT_ADD) {
			setTitle(getResources().getString(R.string.TITLE_ADD_CASE_VISIT));
		} else if (mode == CASE_VISIT_EDIT || mode == CASE_VISIT_EDIT_TRANSITION) {
			setTitle(getResources().getString(R.string.TITLE_EDIT_CASE_VISIT));
		} else {
			setTitle(getResources().getString(R.string.TITLE_DETAILS_VISIT));
		}

		if (mode == CASE_VISIT_EDIT_TRANSITION) {
			setupActionBar(false);
		}

		// In the edit modes the case and visit are whichever objects are currently selected in the
		// patient's case list and the case's visit list.
		Patient patient = patientManager.getCurrentPatient();

		// A new case gets id -1 as its unsaved marker. New visits below receive the same marker
		// for their case and visit ids.
		if (mode == CASE_ADD || mode == CASE_VISIT_ADD) {
			originalCase = new Case();
			originalCase.setCaseId(new Long(-1));
		} else {
			originalCase = (Case) patient.getCases().getCurrentObject();
		}

		// A new visit takes its location and POS from codeManager's current values before the
		// undischarged-visit count is updated for this patient and case.
		if (mode == CASE_VISIT_ADD) {
			originalVisit = new Visit();
			originalVisit.setLocation(codeManager.getLocation());
			originalVisit.setPos(codeManager.getPosCode());
			PatientUtil.updateUndischargeVisitCount(patient, originalCase, originalVisit);
		} else if (mode == CASE_VISIT_EDIT || mode == CASE_VISIT_EDIT_TRANSITION) {
			originalVisit = (Visit) originalCase.getVisits().getCurrentObject();
		} else {
			originalVisit = null;
		}

		if (mode == CASE_ADD || mode == CASE_VISIT_ADD) {
			originalCase.setPatientId(patient.getPatientId());
			originalCase.setCaseId(new Long(-1));
		}

		if (mode == CASE_VISIT_ADD) {
			originalVisit.setPatientId(patient.getPatientId());
			originalVisit.setCaseId(new Long(-1));
			originalVisit.setVisitId(new Long(-1));
		}

		BigVector caseTypesTemp = picklistManager.getCaseType();

		if (mode == CASE_ADD && mode == CASE_VISIT_ADD) {
			caseTypes = CaseTypeVisibilityUtil.filterExpiredAndNonEffectiveCases(caseTypesTemp, null, null);
		} else {
			caseTypes = CaseTypeVisibilityUtil.filterExpiredAndNonEffectiveCases(caseTypesTemp,
					originalCase.getCaseType(), null);
		}

		// When the screen is being rebuilt, the working copies that onSaveInstanceState stored in
		// ActivityDataManager are reused instead of fresh copies, so in-progress edits carry over.
		boolean previouslyLoaded = isPreviouslyLoaded();
		if (!previouslyLoaded) {
			editedCase = (Case) originalCase.copyObject();
		} else {
			editedCase = ActivityDataManager.getWorkingCase();
		}

		// UDF fields are built from the edited case's values, so this step has to come after
		// editedCase is chosen.
		caseUdfFields = UdfUtil.buildUdfFields(UdfManager.getCaseUdfs(), editedCase.getUdfs());

		if (mode == CASE_VISIT_ADD || mode == CASE_VISIT_EDIT || mode == CASE_VISIT_EDIT_TRANSITION) {
			if (!previouslyLoaded) {
				editedVisit = (Visit) originalVisit.copyObject();
			} else {
				editedVisit = ActivityDataManager.getWorkingVisit();
			}
			visitUdfFields = UdfUtil.buildUdfFields(UdfManager.getVisitUdfs(), editedVisit.getUdfs());
		}

		// This local string shadows the caseVisibility field. It takes the form-visibility text of
		// the first entry described as "Order Case Type" and stays empty if there is no such
		// entry.
		String caseVisibility = "";
		BigVector visibleFormList = picklistManager.getVisibleFormsCaseOrder();
		for (int i = 0; i < visibleFormList.size(); i++) {
			VisibleFormType visibleFormElem = (VisibleFormType) visibleFormList.elementAt(i);
			if (StringUtil.isSame(visibleFormElem.getDesc(), "Order Case Type")) {
				caseVisibility = visibleFormElem.getFormVisibility();
				break;
			}
		}
		Vector visibleFormsCaseType = CaseTypeVisibilityUtil.parseVisibility(caseVisibility);

		this.visibleForms = visibleFormsCaseType;

		// Case UDFs must come before visit UDFs here, because the UDF field ids and the index
		// arithmetic in refreshFieldList depend on that order.
		udfFields = new Vector();
		udfFields.addAll(caseUdfFields);
		if (visitUdfFields != null) {
			udfFields.addAll(visitUdfFields);
		}

		if (mode == CASE_VISIT_ADD || mode == CASE_VISIT_EDIT || mode == CASE_VISIT_EDIT_TRANSITION) {
			// Fill in the Supervising value
			Date tempDate = codeManager.getProcedureDate();
			// The remembered supervising value only carries over to visits with the same procedure
			// date. On a different date, the remembered date and value are cleared and the cleared
			// settings are saved.
			if (tempDate != null) {
				if (!DateUtil.isDateSameOtherDate(codeManager.getProcedureDate(), SettingsManager.getSupervisingDate())) {
					SettingsManager.setSupervisingDate(null);
					SettingsManager.setSupervisingSelected(null);
					settingsManager.saveOftenChangedSettings();
				}
				// If a value is still remembered, it is written into the visit's "Supervising"
				// UDF. saveCase is what records the value and the date after a visit is saved.
				Udf supervisingUdf = UdfUtil.getVisitUdfForName("Supervising");
				if (supervisingUdf != null) {
					UdfInfo udfInfo = editedVisit.getUdfInfoForKey(supervisingUdf.getKey());
					if (udfInfo != null) {
						String supervisingValue = SettingsManager.getSupervisingSelected();
						if (!StringUtils.isEmpty(supervisingValue)) {
							udfInfo.setText(supervisingValue);
						}
					}
				}
			}
		}

		setContentView(view);

		// First build of the visible field list, using the case type that is currently on the
		// edited case.
		refreshFieldList(PicklistUtil.getCaseType(editedCase.getCaseType()));

		// Focus is dropped as soon as the user starts dragging the list. Idle and fling state
		// changes leave focus as it is.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
					clearFocus();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.menu_action_save, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// In transition mode the back key returns false without calling super. Every other mode
		// treats back as a cancel.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
			if (mode == CASE_VISIT_EDIT_TRANSITION) {
				return false;
			} else {
				onClose();
				return true;
			}
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Sets the cancel result. The originals have not been changed at this point, so nothing edited
	 * is kept.
	 */
	public void onClose() {
		setResult(ActivityDataManager.RESULT_CODE_EDIT_CASE_CANCEL);
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();

		switch (id) {

			case android.R.id.home:
				onClose();
				return true;
			// If saveCase fails validation, it shows its own message and the screen stays open.
			case R.id.action_save_action:
				showToast("Please wait...");
				saveCase();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data){
		// Request code 2 comes from the single- and multi-line editors, 9 from the location
		// picker, and 96 from the multi-select list. Any other request or result code
		// leaves the fields untouched.
		if ((requestCode == ActivityDataManager.REQUEST_CODE_EDIT_TEXT || requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT || requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_MULTI_SELECT) && (resultCode == ActivityDataManager.RESULT_CODE_EDIT_TEXT_OK || resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_OK || resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_MULTI_SELECT_DONE)) {
			// The position comes from ActivityDataManager, where toggleSelectedItem stored it
			// before launching the editor. An out-of-range position skips fieldChanged, but the
			// list is still redrawn.
			selectedIndex = ActivityDataManager.getSelectedPosition();
			if (selectedIndex >= 0 && selectedIndex < fieldIds.size()) {
				Integer id = (Integer) fieldIds.get(selectedIndex);
				fieldChanged(id);
			}
			refreshListView();
		}
	}

	/**
	 * Results from the single-item picker dialog go through the same path as activity results.
	 */
	@Override
	public void onActivityResultPicker(int requestCode, int resultCode, Intent data) {
		onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Stores the working copies so that onCreate can pick them up again through
	 * isPreviouslyLoaded.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		ActivityDataManager.setWorkingCase(editedCase);
		ActivityDataManager.setWorkingVisit(editedVisit);
	}

	/**
	 * Returns false and leaves everything untouched when validation fails or the mode is not one
	 * of the five known modes. Otherwise it saves the case, and in the visit modes the visit,
	 * closes the screen and returns true.
	 */
	public boolean saveCase() {
		clearFocus();

		// The case modes and the visit modes run the same validation. Any other mode, including 0,
		// returns false without saving.
		if (mode == CASE_ADD || mode == CASE_EDIT) {
			if (!validateCase()) {
				return false;
			}
		} else if (mode == CASE_VISIT_ADD || mode == CASE_VISIT_EDIT || mode == CASE_VISIT_EDIT_TRANSITION) {
			if (!validateCase()) {
				return false;
			}
		} else {
			return false;
		}

		// The edits are copied into the original only after validation passes. The original is
		// then cleaned up, stamped with the patient id and flagged for local caching and remote
		// update before it is saved.
		originalCase.merge(editedCase);

		PatientUtil.cleanupCase(originalCase);

		Patient patient = patientManager.getCurrentPatient();
		originalCase.setPatientId(patient.getPatientId());
		originalCase.setCacheChanged(true);
		originalCase.setUpdateRemote(true);
		SaveUtil.saveCase(originalCase);

		// A new case is put at the front of the patient's case list and made current, so it is the
		// selected case when this screen closes.
		if ((mode == CASE_ADD) || mode == CASE_VISIT_ADD) {
			patient.getCases().insertElementAt(originalCase, 0);
			patient.getCases().setCurrentObject(originalCase);
		}

		if (mode == CASE_VISIT_ADD || mode == CASE_VISIT_EDIT || mode == CASE_VISIT_EDIT_TRANSITION) {
			originalVisit.merge(editedVisit);

			PatientUtil.cleanupVisit(originalVisit);

			// After a visit save, the Supervising UDF value and the procedure date are remembered
			// together. onCreate fills that value into the next visit with the same procedure
			// date.
			Date date = codeManager.getProcedureDate();
			if (date != null) {
				Udf supervisingUdf = UdfUtil.getVisitUdfForName("Supervising");
				if (supervisingUdf != null) {
					UdfInfo udfInfo = originalVisit.getUdfInfoForKey(supervisingUdf.getKey());
					if (udfInfo != null) {
						String supervising = udfInfo.getTextUdfValue();
						if (!StringUtils.isEmpty(supervising)) {
							SettingsManager.setSupervisingSelected(supervising);
							SettingsManager.setSupervisingDate(codeManager.getProcedureDate());
							settingsManager.saveOftenChangedSettings();
						}
					}
				}

			}

			// The case was saved above first, so the case id read here is the one present after
			// that save. The visit also inherits from the merged case before it is saved.
			originalVisit.setPatientId(patient.getPatientId());
			originalVisit.setCaseId(originalCase.getCaseId());
			originalVisit.inherit(originalCase);
			originalVisit.setCacheChanged(true);
			originalVisit.setUpdateRemote(true);
			SaveUtil.saveVisit(originalVisit);

			// A new visit is put at the front of the case's visit list and made current.
			if (mode == CASE_VISIT_ADD) {
				originalCase.getVisits().insertElementAt(originalVisit, 0);
				originalCase.getVisits().setCurrentObject(originalVisit);
			}
		}

		// After a visit edit, the case's location, POS, room and type are published as the shared
		// selection in ActivityDataManager.
		if ((mode == CASE_VISIT_EDIT) || (mode == CASE_VISIT_EDIT_TRANSITION)) {
			ActivityDataManager.setSelectedLocation(originalCase.getDefaultLocation());
			ActivityDataManager.setSelectedPosCode(originalCase.getPos());
			ActivityDataManager.setSelectedRoom(originalCase.getRoom());
			ActivityDataManager.setSelectedCaseType(originalCase.getCaseType());
		}

		setResult(ActivityDataManager.RESULT_CODE_EDIT_CASE_OK);
		finish();

		if (mode == CASE_VISIT_ADD || mode == CASE_VISIT_EDIT || mode == CASE_VISIT_EDIT_TRANSITION) {
			showToast("Case & Visit Saved");
		} else {
			showToast("Case Saved");
		}

		return true;
	}

	/**
	 * Invalidating the data set makes the list view ask for the count again, which is needed
	 * whenever fieldIds changes length or order.
	 */
	public void refreshListViewData() {
        ArrayAdapter adapter = (ArrayAdapter) listView.getAdapter();

		if (adapter != null) {
			adapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * Only redraws the existing rows, without asking for the count again. It is used after a value
	 * changes while the set of rows stays the same.
	 */
	public void refreshListView() {
		listView.invalidateViews();
	}

	/**
	 * pos is a position in fieldIds, and the field id is looked up from it. The shared state is
	 * stored before any editor opens, because the sub-screens and onActivityResult read it from
	 * ActivityDataManager.
	 */
	public void toggleSelectedItem(View v, int pos) {
		selectedIndex = pos;
		clearFocus();

		ActivityDataManager.setWorkingCase(editedCase);
		ActivityDataManager.setWorkingVisit(editedVisit);
		ActivityDataManager.setUdfFields(udfFields);
		ActivityDataManager.setSelectedPosition(selectedIndex);

		Integer id = (Integer) fieldIds.get(selectedIndex);

		switch (id) {
			case CASE_TYPE:
				// For each picker call, the second argument is passed through unchanged as the
				// intent's "picklistType" extra.
				openSingleItemPicker(id, 11);
				break;
			case CASE_DESC:
				openSingleLineEdit(id);
				break;
			case CASE_ACCIDENT_DATE:
			case CASE_CARE_ASSUMED:
			case CASE_CARE_RELINQUISHED:
			case CASE_HOSPITALIZATION_FROM:
			case CASE_HOSPITALIZATION_TO:
			case CASE_INITIAL_TREATMENT:
			case CASE_LAST_SEEN:
			case CASE_LAST_WORKED:
			case CASE_LAST_XRAY:
			case CASE_DISABLED_FROM:
			case CASE_DISABLED_TO:
			case CASE_ONSET_LMP:
			case CASE_ONSET_ILLNESS:
			case CASE_ONSET_INJURY:
			case CASE_PRIOR_ILLNESS:
			case CASE_RETURN_TO_WORK:
			case CASE_ESTIMATE_DOB:
			case CASE_VISIT_ORDER_DATE:
				showDatePicker(id, false);
				break;
			// These rows are switches, so tapping the row itself opens nothing. Their values
			// change through SwitchCheckListener.
			case CASE_SPECIAL_PROGRAM:
			case CASE_PREGNANT:
			case CASE_ACCIDENT_AUTO:
			case CASE_ACCIDENT_OTHER:
			case CASE_EMPLOYMENT_RELATED:
			case CASE_CRIME_VICTIM:
			case CASE_VISIT_ASSIGNMENT_BENEFITS:
				break;
			case CASE_ACCIDENT_STATE:
				openSingleLineEdit(id);
				break;
			// A non-empty current value is handed to picklistManager.appendReferring before the
			// search picker opens. The assistant case below works the same way.
			case CASE_REFERRING:
				String referring = (String) ActivityDataUtil.getFieldValue(editedCase, editedVisit, CASE_REFERRING,
						udfFields);
				if (!StringUtil.isEmpty(referring)) {
					picklistManager.appendReferring(referring);
				}
				openLocationPicker(id, 12, null);
				break;
			case CASE_ROOM:
				openSingleLineEdit(id);
				break;
			case CASE_LOCATION:
				openLocationPicker(id, 5, 0);
				break;
			// The POS choices are limited to the codes of the case's current location before the
			// picker opens.
			case CASE_POS:
				Location location = PicklistUtil.getLocation(editedCase.getDefaultLocation());
				ActivityDataManager.setLimitedPosCodes(location.getPosCodeList(picklistManager.getPosCodes()));
				openSingleItemPicker(id, 6);
				break;
			case CASE_SUPERVISING:
				openSingleItemPicker(id, 14);
				break;
			case CASE_VISIT_ASSISTANT:
				String assistant = (String) ActivityDataUtil.getFieldValue(editedCase, editedVisit, CASE_VISIT_ASSISTANT,
						udfFields);
				if (!StringUtil.isEmpty(assistant)) {
					picklistManager.appendAssistant(assistant);
				}
				openLocationPicker(id, 13, null);
				break;
			case CASE_VISIT_COMPLAINT:
			case CASE_VISIT_NOTES:
				openMultiLineEdit(id);
				break;
			case CASE_VISIT_RENDERING_PROVIDER:
				openSingleItemPicker(id, 9);
				break;
			default:
				// UDF rows dispatch on the UDF type: 1 opens a single-line editor, 4 a multi-line
				// editor, 2 and 11 the single-item picker, 3 the multi-select screen, 7 the date
				// picker and 9 the time picker. Types 6, 8 and 10 open nothing on tap.
				if (id >= CASE_UDF_START) {
					int refId = id;
					UdfField udfField = UdfUtil.getUdfField(udfFields, refId - CASE_UDF_START);
					if (udfField != null && udfField.getUdf().getType() == 1) {
						openSingleLineEdit(id);
					} else if (udfField != null && udfField.getUdf().getType() == 4) {
						openMultiLineEdit(id);
					} else if (udfField != null && udfField.getUdf().getType() == 2) {
						openSingleItemPicker(id, 17);
					} else if (udfField != null && udfField.getUdf().getType() == 3) {
						// The multi-select screen receives the same id, label, picklistType and
						// Mode extras as the other editors, and its result comes back under the
						// multi-select request code.
						int tag = MultiSelectListScreen.PICKLIST_UDF_CASE;
						Intent intent = new Intent(Intent.ACTION_EDIT, null);
						intent.putExtra("id", id.intValue());
						intent.putExtra("label", getFieldLabel(id.intValue()));
						intent.putExtra("picklistType", tag);
						if (mode == CASE_VISIT_ADD || mode == CASE_VISIT_EDIT
								|| mode == CASE_VISIT_EDIT_TRANSITION) {
							intent.putExtra("Mode", CASE_VISIT_ADD);
						} else {
							intent.putExtra("Mode", CASE_EDIT);
						}
						intent.setClass(_this, MultiSelectListScreen.class);
						startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_PICKLIST_MULTI_SELECT);
					} else if (udfField != null && udfField.getUdf().getType() == 6) {
					} else if (udfField != null && udfField.getUdf().getType() == 7) {
						showDatePicker(id, false);
					} else if (udfField != null && udfField.getUdf().getType() == 8) {
					} else if (udfField != null && udfField.getUdf().getType() == 9) {
						// Time UDFs are stored as HH:mm:ss. If the value cannot be parsed, the
						// dialog starts at the current time; otherwise it starts at the parsed
						// hour, minute and second, for example 14, 5 and 30 for "14:05:30".
						String dateStr = (String) ActivityDataUtil.getFieldValue(editedCase, editedVisit, id.intValue(),
								udfFields);

						SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");

						Date date = null;
						try {
							date = simpleDateFormat.parse(dateStr);
						} catch (ParseException ex) {
						}

						if (date == null) {
							date = new Date();
						}

						Calendar calendar = Calendar.getInstance();
						calendar.setTimeInMillis(date.getTime());

						int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
						int minute = calendar.get(Calendar.MINUTE);
						int seconds = calendar.get(Calendar.SECOND);

						// The chosen time arrives in timeSetListener, which finds the field
						// through selectedIndex. That index was set above and must not change
						// while the dialog is open.
						TimePickerDialog dialog = new TimePickerDialog(EditCaseScreen.this,
								timeSetListener, hourOfDay, minute, seconds, true);
						dialog.show();

					} else if (udfField != null && udfField.getUdf().getType() == 10) {
					} else if (udfField != null && udfField.getUdf().getType() == 11) {
						openSingleItemPicker(id, 35);

					}
				}
				break;
		}
	}

	/**
	 * A static entry point that forwards to the instance method for callers holding a screen
	 * reference.
	 */
	public static void showDatePickerFor(EditCaseScreen instance, Integer fieldIdP, boolean showCalendarP) {
		instance.showDatePicker(fieldIdP, showCalendarP);
	}

	/**
	 * UDF dates are read and written as MM-dd-yyyy, while built-in dates go through DateUtil's
	 * conversions. A value that is missing or cannot be parsed opens the picker at the current
	 * date.
	 */
	public final void showDatePicker(final Integer fieldId, final boolean showCalendar) {
		String dateStr = (String) ActivityDataUtil.getFieldValue(editedCase, editedVisit, fieldId.intValue(), udfFields);

		Date date = null;

		if (fieldId >= CASE_UDF_START) {
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy");
			try {
				date = simpleDateFormat.parse(dateStr);
			} catch (ParseException ex) {
			}
		} else {
			date = DateUtil.convertToDate(dateStr);
		}

		if (date == null) {
			date = new java.util.Date();
		}

		DatePickerPopWin pickerPopWin = new DatePickerPopWin(EditCaseScreen.this, date, new DatePickerPopWin.OnDatePickedListener() {
			@Override
			public void onDatePickCompleted(int year, int month, int day, String dateDesc) {
				// Calendar.getInstance starts from the current moment, so only the year, month and
				// day come from the picker and the time of day stays as it is now.
				Calendar calendar = Calendar.getInstance();
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);
				calendar.set(Calendar.DAY_OF_MONTH, day);
				java.util.Date dat = new java.util.Date(calendar.getTimeInMillis());
				// The value is written back in the same format that was read for this kind of
				// field, so getDenormalizedFieldValue and the next opening of the picker can parse
				// it.
				if (fieldId >= CASE_UDF_START) {
					SimpleDateFormat outSimpleDateFormat = new SimpleDateFormat("MM-dd-yyyy");
					ActivityDataUtil.setFieldValue(editedCase, editedVisit, fieldId.intValue(), outSimpleDateFormat.format(dat), udfFields);
				} else {
					ActivityDataUtil.setFieldValue(editedCase, editedVisit, fieldId.intValue(), DateUtil.convertToString(dat), udfFields);
				}

				fieldChanged(fieldId);
				refreshListView();
			}

			// Opens a typed-entry dialog seeded with the field's current date, or today's date if
			// there is none.
			@Override
			public void onDatePickFreeForm() {
				// existing date
				String dateStr = (String) ActivityDataUtil.getFieldValue(editedCase, editedVisit, fieldId.intValue(), udfFields);

				Date date = null;

				if (fieldId >= CASE_UDF_START) {
					SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MM-dd-yyyy");
					try {
						date = simpleDateFormat.parse(dateStr);
					} catch (ParseException ex) {
					}
				} else {
					date = DateUtil.convertToDate(dateStr);
				}

				if (date == null) {
					date = new java.util.Date();
				}

				// free form date entry dialog
				Dialog dialog = new Dialog(EditCaseScreen.this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				// The dialog cannot be cancelled by tapping outside it. Each of its buttons is
				// handed the screen, the dialog and the field id, so each can finish the entry for
				// this field.
				dialog.setCancelable(false);
				dialog.setContentView(R.layout.custom_date_dialog);

				EditText dateText = (EditText) dialog.findViewById(R.id.et_dob);
				Button okButton = (Button) dialog.findViewById(R.id.btn_ok);
				Button cancelButton = (Button) dialog.findViewById(R.id.btn_cancel);
				Button clearButton = (Button) dialog.findViewById(R.id.btn_clear);
				Button pickerButton = (Button) dialog.findViewById(R.id.btn_picker);
				Button calendarButton = (Button) dialog.findViewById(R.id.btn_calendar);

				pickerButton.setVisibility(View.VISIBLE);
				calendarButton.setVisibility(View.VISIBLE);

				dateText.setText(DateUtil.convertToString(date));
				// The watcher formats the text as it is typed into the date field.
				dateText.addTextChangedListener(new DateFormatTextWatcher(dateText));

				okButton.setOnClickListener(new DateEntryClickListener(EditCaseScreen.this, dateText, fieldId, dialog));
				cancelButton.setOnClickListener(new EditCaseCancelClickListener(EditCaseScreen.this, dialog));
				pickerButton.setOnClickListener(new EditCaseOverrideClickListener(EditCaseScreen.this, dialog, fieldId));
				calendarButton.setOnClickListener(new EditCaseForceClickListener(EditCaseScreen.this, dialog, fieldId));
				clearButton.setOnClickListener(new EditCaseClearClickListener(EditCaseScreen.this, dialog, fieldId));

				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				dialog.show();
				dateText.requestFocus();
			}

			// Clearing stores an empty string rather than removing the value.
			@Override
			public void onDatePickClear() {
				ActivityDataUtil.setFieldValue(editedCase, editedVisit, fieldId.intValue(), "", udfFields);
				fieldChanged(fieldId);
				refreshListView();
			}
		});

		// When showCalendar is true, the popup switches to its calendar view before it is shown.
		if (showCalendar){
			pickerPopWin.toggleCalendar();
		}

		pickerPopWin.showPopWin(EditCaseScreen.this);
	}

	/**
	 * Every visit mode sends CASE_VISIT_ADD as "Mode" and every other mode sends CASE_EDIT, so
	 * sub-screens can only tell case-only editing apart from case-and-visit editing.
	 * openLocationPicker and both text editors follow the same rule.
	 */
	public final void openSingleItemPicker(Integer id, int tag) {
		activityDataManager.setCaseTypes(caseTypes);

		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.putExtra("id", id.intValue());
		intent.putExtra("label", getFieldLabel(id.intValue()));
		intent.putExtra("picklistType", tag);
		if (mode == CASE_VISIT_ADD || mode == CASE_VISIT_EDIT || mode == CASE_VISIT_EDIT_TRANSITION) {
			intent.putExtra("Mode", CASE_VISIT_ADD);
		} else {
			intent.putExtra("Mode", CASE_EDIT);
		}
		intent.setClass(_this, SingleItemPickerDialog.class);

		// The intent is not started. It carries the extras to the in-activity dialog, whose choice
		// comes back through onActivityResultPicker.
		SingleItemPickerDialog dlg = new SingleItemPickerDialog(EditCaseScreen.this, this, intent);
		dlg.show();
	}

	public final void openLocationPicker(Integer id, int tag, Integer locationMode) {
		activityDataManager.setCaseTypes(caseTypes);

		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.putExtra("id", id.intValue());
		intent.putExtra("label", getFieldLabel(id.intValue()));
		intent.putExtra("picklistType", tag);
		if (mode == CASE_VISIT_ADD || mode == CASE_VISIT_EDIT || mode == CASE_VISIT_EDIT_TRANSITION) {
			intent.putExtra("Mode", CASE_VISIT_ADD);
		} else {
			intent.putExtra("Mode", CASE_EDIT);
		}
		// The "LocationMode" extra is added only when a location mode is given. The referring and
		// assistant pickers pass null.
		if (locationMode != null) {
			intent.putExtra("LocationMode", locationMode.intValue());
		}
		intent.setClass(_this, SingleItemWithSearchPicker.class);
		startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT);
	}

	/**
	 * Both text editors use the same request code, so onActivityResult tells them apart only by
	 * the stored selected position.
	 */
	public final void openSingleLineEdit(Integer id) {
		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.putExtra("id", id.intValue());
		intent.putExtra("label", getFieldLabel(id.intValue()));
		if (mode == CASE_VISIT_ADD || mode == CASE_VISIT_EDIT || mode == CASE_VISIT_EDIT_TRANSITION) {
			intent.putExtra("Mode", CASE_VISIT_ADD);
		} else {
			intent.putExtra("Mode", CASE_EDIT);
		}
		intent.setClass(_this, SingleLineEdit.class);
		startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_TEXT);
	}

	public final void openMultiLineEdit(Integer id) {
		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.putExtra("id", id.intValue());
		intent.putExtra("label", getFieldLabel(id.intValue()));
		if (mode == CASE_VISIT_ADD || mode == CASE_VISIT_EDIT || mode == CASE_VISIT_EDIT_TRANSITION) {
			intent.putExtra("Mode", CASE_VISIT_ADD);
		} else {
			intent.putExtra("Mode", CASE_EDIT);
		}
		intent.setClass(_this, MultiLineEdit.class);
		startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_EDIT_TEXT);
	}

	/**
	 * Rebuilds the visibility rules from a case type. Case rules are always loaded; visit rules
	 * are loaded only in the visit modes, so in case-only modes visitVisibility stays empty.
	 */
	public final void applyCaseType(CaseType type) {
		this.caseVisibility.removeAllElements();
		this.visitVisibility.removeAllElements();

		Vector visibility = CaseTypeVisibilityUtil.parseVisibility(type.getCaseVisibility());
		if (visibility != null && !visibility.isEmpty()) {
			this.caseVisibility.addAll(visibility);
		}

		if (mode == CASE_VISIT_ADD || mode == CASE_VISIT_EDIT || mode == CASE_VISIT_EDIT_TRANSITION) {
			visibility = CaseTypeVisibilityUtil.parseVisibility(type.getVisitVisibility());
			if (visibility != null && !visibility.isEmpty()) {
				this.visitVisibility.addAll(visibility);
			}
		}
	}

	/**
	 * Checks only the fields present in fieldIds that are both required and visible under the
	 * current case type's rules. The labels of failing fields are joined with ", " into one
	 * message, and the method returns false whenever any field fails.
	 */
	public final boolean validateCase() {
		String currentDate = "";

		// Visibility is recomputed from the type now on the edited case, so the check follows the
		// type the user has picked.
		CaseType type = PicklistUtil.getCaseType(editedCase.getCaseType());
		applyCaseType(type);

		boolean valid = true;
		String errorMessages = "";

		int len = fieldIds.size();
		for (int i = 0; i < len; i++) {
			// Each field starts out valid. Switch-style fields such as pregnant or crime victim
			// have empty cases and so never fail.
			valid = true;

			if (!(isFieldRequired(((Integer) fieldIds.elementAt(i)).intValue(), caseVisibility, visitVisibility) && isFieldVisible((((Integer) fieldIds.elementAt(i))
					.intValue()), caseVisibility, visitVisibility))) {
				continue;
			}

			Integer id = (Integer) fieldIds.elementAt(i);
			switch (id.intValue()) {
				case CASE_ACCIDENT_DATE:
					if (editedCase.getAccidentDate() == null) {
						valid = false;
					}
					break;
				case CASE_ACCIDENT_STATE:
					valid = !(StringUtil.isEmpty(editedCase.getAccidentState()));
					break;
				case CASE_CARE_ASSUMED:
					if (editedCase.getDateCareAssumed() == null) {
						valid = false;
					}
					break;
				case CASE_CARE_RELINQUISHED:
					if (editedCase.getDateCareRelinquished() == null) {
						valid = false;
					}
					break;
				case CASE_CRIME_VICTIM:
					break;
				case CASE_DESC:
					valid = !(StringUtil.isEmpty(editedCase.getDesc()));
					break;
				case CASE_DISABLED_FROM:
					if (editedCase.getDisabledFrom() == null) {
						valid = false;
					}
					break;
				case CASE_DISABLED_TO:
					if (editedCase.getDisabledTo() == null) {
						valid = false;
					}
					break;
				case CASE_EMPLOYMENT_RELATED:
					break;
				case CASE_ESTIMATE_DOB:
					if (editedCase.getEstimatedDob() == null) {
						valid = false;
					}
					break;
				case CASE_HOSPITALIZATION_FROM:
					if (editedCase.getHospitalizationFrom() == null) {
						valid = false;
					}
					break;
				case CASE_HOSPITALIZATION_TO:
					if (editedCase.getHospitalizationTo() == null) {
						valid = false;
					}
					break;
				case CASE_INITIAL_TREATMENT:
					if (editedCase.getInitialTreatmentDate() == null) {
						valid = false;
					}
					break;
				case CASE_LAST_SEEN:
					if (editedCase.getLastSeenDate() == null) {
						valid = false;
					}
					break;
				case CASE_LAST_WORKED:
					if (editedCase.getLastWorkedDate() == null) {
						valid = false;
					}
					break;
				case CASE_LAST_XRAY:
					if (editedCase.getLastXrayDate() == null) {
						valid = false;
					}
					break;
				case CASE_ONSET_ILLNESS:
					if (editedCase.getOnsetIllnessDate() == null) {
						valid = false;
					}
					break;
				case CASE_ONSET_INJURY:
					if (editedCase.getOnsetInjuryDate() == null) {
						valid = false;
					}
					break;
				case CASE_ONSET_LMP:
					if (editedCase.getOnsetLmpDate() == null) {
						valid = false;
					}
					break;
				case CASE_POS:
					valid = !(StringUtil.isEmpty(editedCase.getPos()));
					break;
				case CASE_PREGNANT:
					break;
				case CASE_PRIOR_ILLNESS:
					if (editedCase.getPriorIllnessDate() == null) {
						valid = false;
					}
					break;
				case CASE_REFERRING:

					currentDate = StringUtil.normalizeSSN(editedCase.getReferringProvider());
					valid = !(StringUtil.isEmpty(currentDate));
					break;
				case CASE_RETURN_TO_WORK:
					if (editedCase.getReturnToWork() == null) {
						valid = false;
					}
					break;
				case CASE_SPECIAL_PROGRAM:
					break;
				case CASE_TYPE:
					valid = !(StringUtil.isEmpty(editedCase.getCaseType()));
					break;
				case CASE_ACCIDENT_AUTO:
					break;
				case CASE_ACCIDENT_OTHER:
					break;
				case CASE_SUPERVISING:
					valid = !(StringUtil.isEmpty(editedCase.getSupervisingProvider()));
					break;
				// Location fails both when it is empty and when it holds the literal "Not
				// assigned".
				case CASE_LOCATION:
					if (StringUtil.isEmpty(editedCase.getDefaultLocation())
							|| StringUtil.isSame(editedCase.getDefaultLocation(), "Not assigned")) {
						valid = false;
					}
					break;
				case CASE_VISIT_ASSISTANT:
					valid = !(StringUtil.isEmpty(editedVisit.getAssistingPhysician()));
					break;
				case CASE_VISIT_COMPLAINT:
					valid = !(StringUtil.isEmpty(editedVisit.getComplaint()));
					break;
				case CASE_VISIT_NOTES:
					valid = !(StringUtil.isEmpty(editedVisit.getNotes()));
					break;
				case CASE_VISIT_ORDER_DATE:
					if (editedVisit.getOrderDate() == null) {
						valid = false;
					}
					break;
				case CASE_VISIT_RENDERING_PROVIDER:
					valid = !(StringUtil.isEmpty(editedVisit.getRenderingProvider()));
					break;
				case CASE_ROOM:
					valid = !(StringUtil.isEmpty(editedCase.getRoom()));
					break;
				case CASE_VISIT_ASSIGNMENT_BENEFITS:
					break;
				// UDF checks are delegated to UdfUtil, using the UDF at index id minus
				// CASE_UDF_START.
				default:
					if (id.intValue() >= CASE_UDF_START) {
						int refId = id.intValue();
						valid = UdfUtil.validateUdfField(UdfUtil.getUdfField(udfFields, refId - CASE_UDF_START));
					}
					break;
			}

			if (!valid) {
				currentDate = getFieldLabel(((Integer) fieldIds.elementAt(i)).intValue());
				if (StringUtil.isEmpty(errorMessages)) {
					errorMessages = StringUtil.cleanLabel(currentDate);
				} else {
					errorMessages = errorMessages + ", " + currentDate;
				}
			}
		}

		if (!StringUtil.isEmpty(errorMessages)) {
			displayAsyncMessage("Please enter valid value(s) for: " + errorMessages);
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Called after every value write. It applies any side effects of the change and rebuilds the
	 * field list when the set of visible rows would change.
	 */
	public void fieldChanged(int fieldId) {
		if (fieldId == CASE_TYPE) {
			CaseType caseType = PicklistUtil.getCaseType(editedCase.getCaseType());
			refreshFieldList(caseType);

		} else if (fieldId == CASE_LOCATION) {
			// A location change resets POS to the location's code, or to "99" when the location is
			// unknown or has no code. The POS description is looked up to match.
			Location location = PicklistUtil.getLocation(editedCase.getDefaultLocation());
			String posCode = "";
			if (location == null || StringUtil.isEmpty(location.getPosCode())) {
				posCode = "99";
			} else {
				posCode = location.getPosCode();
			}
			editedCase.setPos(posCode);
			editedCase.setPosDesc(PicklistUtil.getPosCodeDesc(posCode));
		}

		// UDFs can be shown or hidden by another field's value. If any UDF's current visibility no
		// longer matches whether its id is in fieldIds, the whole list is rebuilt. For example, if
		// UDF index 2 becomes visible while id 39 is missing, a rebuild follows.
		boolean udfCaseRefresh = false;
		if (fieldId >= 0 && fieldId < CASE_UDF_START || fieldId >= CASE_UDF_START) {
			for (int index = 0; index < udfFields.size(); index++) {
				if (isFieldVisible(CASE_UDF_START + index, caseVisibility, visitVisibility) != fieldIds
						.contains(new Integer(CASE_UDF_START + index))) {
					udfCaseRefresh = true;
					break;
				}
			}
		}

		if (udfCaseRefresh) {
			CaseType caseType = PicklistUtil.getCaseType(editedCase.getCaseType());
			refreshFieldList(caseType);
		}
	}

	/**
	 * Rebuilds fieldIds for a case type. The header placeholder goes first, then required
	 * built-ins, then required visible UDFs, then visible optional built-ins and finally visible
	 * optional UDFs. When a form order is available, the list is then re-sorted by it.
	 */
	public final void refreshFieldList(CaseType type) {
		int i = 0;
		fieldIds.removeAllElements();

		applyCaseType(type);

		// Position 0 is kept for the header row that the adapter draws for CASE_UNKNOWN.
		fieldIds.add(new Integer(CASE_UNKNOWN));

		// Required built-in fields are added without a visibility check. UDFs below need to be
		// both required and visible.
		for (i = 0; i < CASE_UDF_START; i++) {
			if (!(isFieldRequired(i, caseVisibility, visitVisibility))) {
				continue;
			}
			fieldIds.add(new Integer(i));
		}

		for (i = 0; i < udfFields.size(); i++) {
			if (!(isFieldRequired(CASE_UDF_START + i, caseVisibility, visitVisibility) && isFieldVisible(CASE_UDF_START + i,
					caseVisibility, visitVisibility))) {
				continue;
			}
			fieldIds.add(new Integer(CASE_UDF_START + i));
		}

		// The contains checks stop an id from being added twice when the required pass has already
		// listed it.
		for (i = 0; i < CASE_UDF_START; i++) {
			if (isFieldVisible(i, caseVisibility, visitVisibility) && !isFieldRequired(i, caseVisibility, visitVisibility)) {
				if (!fieldIds.contains(new Integer(i))) {
					fieldIds.add(new Integer(i));
				}
			}
		}

		for (i = 0; i < udfFields.size(); i++) {
			if (isFieldVisible(CASE_UDF_START + i, caseVisibility, visitVisibility)
					&& !isFieldRequired(CASE_UDF_START + i, caseVisibility, visitVisibility)) {
				if (!fieldIds.contains(new Integer(CASE_UDF_START + i))) {
					fieldIds.add(new Integer(CASE_UDF_START + i));
				}
			}
		}

		// Order the fields as listed in the visible forms; fields not listed go last
		if (visibleForms != null && visibleForms.size() > 0) {
			// Each field is placed in the slot whose index is the position of its matching entry
			// in visibleForms. Fields with no matching entry keep their current order and go after
			// all placed fields. For example, with entries [description, casetype] and ids [-1, 0,
			// 28, 1], the result is [-1, 1, 0, 28].
			Object[] tempObjFields = new Object[fieldIds.size() + Constants.VISIBILITY_BUFFER];
			Vector unlistedFields = new Vector();
			for (int a = 0; a < fieldIds.size() + Constants.VISIBILITY_BUFFER; a++) {
				tempObjFields[a] = null;
			}

			for (i = 0; i < fieldIds.size(); i++) {
				boolean udfFieldFound = false;
				Integer idVlas = (Integer) fieldIds.get(i);
				if (idVlas.intValue() != CASE_UNKNOWN) {
					if (idVlas < CASE_UDF_START) {
						String ident = "";
						// Case-field ids up to CASE_SUPERVISING are matched by their case names,
						// and visit ids by their visit names.
						if ((idVlas >= CASE_TYPE) && (idVlas <= CASE_SUPERVISING)) {
							ident = getCaseFieldMapping(idVlas);
						} else if ((idVlas >= CASE_VISIT_ASSISTANT) && (idVlas <= CASE_VISIT_ASSIGNMENT_BENEFITS)) {
							ident = getVisitFieldMapping(idVlas);
						} else {
							ident = getCaseFieldMapping(idVlas);
						}

						int j = 0;
						for (j = 0; j < visibleForms.size(); j++) {
							VisibleInfo tempVisInfo = (VisibleInfo) visibleForms.get(j);
							if (tempVisInfo.getName().equalsIgnoreCase(ident)) {
								tempObjFields[j] = idVlas;
								udfFieldFound = true;
								break;
							}
						}
					} else if (idVlas >= CASE_UDF_START) {
						// A UDF id is resolved against the case UDF list first and, past its end,
						// against the visit list with the case count subtracted. With three case
						// UDFs, id 41 gives index 4, which is visit UDF 1. The match against the
						// form order is by UDF name.
						if ((caseUdfFields.size() > 0)
								|| (visitUdfFields != null && visitUdfFields.size() > 0)) {
							UdfField refUdfFields = null;
							int internalLoc = idVlas - CASE_UDF_START;
							int caseUdfSize = caseUdfFields.size();
							int visitUdfSize = 0;

							if (visitUdfFields != null) {
								visitUdfSize = visitUdfFields.size();
							}

							if (caseUdfSize > 0 && internalLoc < caseUdfSize && internalLoc >= 0) {
								refUdfFields = (UdfField) caseUdfFields.get(internalLoc);
							} else {
								if (visitUdfSize > 0) {
									if (internalLoc - caseUdfSize < visitUdfSize && internalLoc - caseUdfSize >= 0) {
										refUdfFields = (UdfField) visitUdfFields.get(internalLoc - caseUdfSize);
									}
								}
							}

							if (refUdfFields != null) {
								int j = 0;
								for (j = 0; j < visibleForms.size(); j++) {
									VisibleInfo tempVisInfo = (VisibleInfo) visibleForms.get(j);
									if (tempVisInfo.getName().equalsIgnoreCase(refUdfFields.getUdf().getName())) {
										tempObjFields[j] = idVlas;
										udfFieldFound = true;
										break;
									}
								}
							}
						}
					}

					// Despite its name, udfFieldFound is set for built-in fields as well. Any
					// field without a matching form-order entry is kept in unlistedFields.
					if (!udfFieldFound) {
						unlistedFields.add(idVlas);
					}
				}
			}

			// The header placeholder has to be re-added because the re-sorted ids replace the
			// whole list.
			fieldIds.clear();
			fieldIds.add(new Integer(CASE_UNKNOWN));
			for (i = 0; i < tempObjFields.length; i++) {
				if (tempObjFields[i] != null) {
					fieldIds.add(tempObjFields[i]);
				}
			}

			for (Object obj : unlistedFields) {
				fieldIds.add(obj);
			}
		}

		// The row count may have changed, so the adapter is invalidated rather than just redrawn.
		refreshListViewData();
	}

	/**
	 * Built-in ids map to string resources, except the rendering provider, which uses a fixed
	 * label. UDF ids take their label from UdfUtil. Any other id, including CASE_UNKNOWN, gets an
	 * empty string.
	 */
	public final String getFieldLabel(int index) {
		int resource = -1;
		switch (index) {

			case CASE_CARE_ASSUMED:
				resource = R.string.SC_CASE_CARE_ASSUMED;
				break;
			case CASE_CARE_RELINQUISHED:
				resource = R.string.SC_CASE_CARE_RELINQUISHED;
				break;
			case CASE_CRIME_VICTIM:
				resource = R.string.SC_CASE_CRIME_VICTIM;
				break;
			case CASE_DESC:
				resource = R.string.SC_CASE_DESC;
				break;
			case CASE_EMPLOYMENT_RELATED:
				resource = R.string.SC_CASE_EMPLOYMENT_RELATED;
				break;
			case CASE_HOSPITALIZATION_FROM:
				resource = R.string.SC_CASE_HOSPITALIZATION_FROM;
				break;
			case CASE_HOSPITALIZATION_TO:
				resource = R.string.SC_CASE_HOSPITALIZATION_TO;
				break;
			case CASE_INITIAL_TREATMENT:
				resource = R.string.SC_CASE_INITIAL_TREATMENT;
				break;
			case CASE_ACCIDENT_OTHER:
				resource = R.string.SC_CASE_ACCIDENT_OTHER;
				break;
			case CASE_SUPERVISING:
				resource = R.string.SC_VISIT_SUPERVISING;
				break;
			case CASE_TYPE:
				resource = R.string.SC_CASE_TYPE;
				break;
			case CASE_VISIT_ASSIGNMENT_BENEFITS:
				resource = R.string.SC_VISIT_ASSIGNMENT_BENEFITS;
				break;
			case CASE_REFERRING:
				resource = R.string.SC_PATIENT_REFERRING;
				break;
			case CASE_ROOM:
				resource = R.string.SC_PATIENT_ROOM;
				break;
			case CASE_DISABLED_FROM:
				resource = R.string.SC_VISIT_DISABLED_FROM;
				break;
			case CASE_DISABLED_TO:
				resource = R.string.SC_VISIT_DISABLED_TO;
				break;
			case CASE_ESTIMATE_DOB:
				resource = R.string.SC_VISIT_ESTIMATE_DOB;
				break;
			case CASE_LAST_SEEN:
				resource = R.string.SC_VISIT_LAST_SEEN;
				break;
			case CASE_LAST_WORKED:
				resource = R.string.SC_VISIT_LAST_WORKED;
				break;
			case CASE_LAST_XRAY:
				resource = R.string.SC_VISIT_LAST_XRAY;
				break;
			case CASE_ONSET_ILLNESS:
				resource = R.string.SC_VISIT_ONSET_ILLNESS;
				break;
			case CASE_ONSET_INJURY:
				resource = R.string.SC_VISIT_ONSET_INJURY;
				break;
			case CASE_ONSET_LMP:
				resource = R.string.SC_VISIT_ONSET_LMP;
				break;
			case CASE_PRIOR_ILLNESS:
				resource = R.string.SC_VISIT_PRIOR_ILLNESS;
				break;
			case CASE_RETURN_TO_WORK:
				resource = R.string.SC_VISIT_RETURN_TO_WORK;
				break;
			case CASE_ACCIDENT_AUTO:
				resource = R.string.SC_VISIT_ACCIDENT_AUTO;
				break;
			case CASE_ACCIDENT_DATE:
				resource = R.string.SC_CASE_ACCIDENT_DATE;
				break;
			case CASE_ACCIDENT_STATE:
				resource = R.string.SC_CASE_ACCIDENT_STATE;
				break;
			case CASE_PREGNANT:
				resource = R.string.SC_VISIT_PREGNANT;
				break;
			case CASE_SPECIAL_PROGRAM:
				resource = R.string.SC_VISIT_SPECIAL_PROGRAM;
				break;
			case CASE_VISIT_ASSISTANT:
				resource = R.string.SC_PATIENT_ASSISTANT;
				break;
			case CASE_VISIT_COMPLAINT:
				resource = R.string.SC_PATIENT_COMPLAINT;
				break;
			case CASE_VISIT_NOTES:
				resource = R.string.SC_PATIENT_NOTES;
				break;
			case CASE_VISIT_ORDER_DATE:
				resource = R.string.SC_VISIT_ORDER_DATE;
				break;
			case CASE_VISIT_RENDERING_PROVIDER:
				return "Rendering";
			case CASE_LOCATION:
				resource = R.string.SC_PATIENT_LOCATION;
				break;
			case CASE_POS:
				resource = R.string.SC_PATIENT_POS;
				break;
			default:
				if (index >= CASE_UDF_START) {
					return UdfUtil.getUdfFieldLabel(udfFields, index - CASE_UDF_START);
				}
		}

		if (resource < 0) {
			return "";
		} else {
			return getResources().getString(resource);
		}
	}

	/**
	 * Seven built-in ids use the switch widget. For UDF ids the answer comes only from UdfUtil.
	 */
	public final boolean isCheckBoxField(int index) {
		boolean check = false;
		switch (index) {
			case CASE_SPECIAL_PROGRAM:
				check = true;
				break;
			case CASE_ACCIDENT_AUTO:
				check = true;
				break;
			case CASE_ACCIDENT_OTHER:
				check = true;
				break;
			case CASE_CRIME_VICTIM:
				check = true;
				break;
			case CASE_EMPLOYMENT_RELATED:
				check = true;
				break;
			case CASE_PREGNANT:
				check = true;
				break;
			case CASE_VISIT_ASSIGNMENT_BENEFITS:
				check = true;
				break;
		}
		if (index >= CASE_UDF_START) {
			check = UdfUtil.isUdfFieldCheckBox(udfFields, index - CASE_UDF_START);
		}

		return check;
	}

	/**
	 * Only UDFs can be shown as a colour box.
	 */
	public final boolean isColorBoxField(int index) {
		boolean check = false;

		if (index >= CASE_UDF_START) {
			check = UdfUtil.isUdfFieldColorBox(udfFields, index - CASE_UDF_START);
		}

		return check;
	}

	/**
	 * Description, room and complaint are typed directly into their row. Every other built-in
	 * field opens an editor or picker when tapped.
	 */
	public final boolean isInlineEditableField(int index) {
		switch (index) {
			case CASE_DESC:
				return true;
			case CASE_ROOM:
				return true;
			case CASE_VISIT_COMPLAINT:
				return true;
		}
		if (index >= CASE_UDF_START) {
			return UdfUtil.isUdfFieldInlineEditable(udfFields, index - CASE_UDF_START);
		}

		return false;
	}

	/**
	 * Type, location and POS are always visible. In the visit modes a built-in field shows if
	 * either the case rules or the visit rules show it under their own names, for example
	 * "lastSeenDate" in the case rules or "dateSeenLast" in the visit rules. Case-only modes
	 * consult only the case rules.
	 */
	public final boolean isFieldVisible(int fieldID, Vector caseVisibility, Vector visitVisibility) {
		if (fieldID == CASE_TYPE) {
			return true;
		}
		if (fieldID == CASE_LOCATION) {
			return true;
		}
		if (fieldID == CASE_POS) {
			return true;
		}

		String ident = getCaseFieldMapping(fieldID);

		if (mode == CASE_VISIT_ADD || mode == CASE_VISIT_EDIT || mode == CASE_VISIT_EDIT_TRANSITION) {
			String visitIdent = getVisitFieldMapping(fieldID);
			if (fieldID >= 0 && fieldID < CASE_UDF_START) {
				return CaseTypeVisibilityUtil.isVisible(caseVisibility, ident)
						|| CaseTypeVisibilityUtil.isVisible(visitVisibility, visitIdent);
			} else if (fieldID >= CASE_UDF_START) {
				return isVisibleUdfField(fieldID, udfFields, editedCase, editedVisit);
			}
		} else {
			if (fieldID >= 0 && fieldID < CASE_UDF_START) {
				return CaseTypeVisibilityUtil.isVisible(caseVisibility, ident);
			} else if (fieldID >= CASE_UDF_START) {
				return isVisibleUdfField(fieldID, udfFields, editedCase, editedVisit);
			}
		}

		// Ids below zero, such as CASE_UNKNOWN, reach this line and count as visible.
		return true;
	}

	/**
	 * A UDF is always visible unless it defines both a trigger control and a trigger value
	 * pattern. When it does, the control field's current value must match the whole pattern; with
	 * control "room" and pattern "ICU.*", the UDF shows only while the room value starts with ICU.
	 */
	static public boolean isVisibleUdfField(int fieldPtr, Vector udfFields,
											Case csCurrent, Visit vstCurrent) {
		int startVal = fieldPtr - CASE_UDF_START;
		UdfField udfRef = UdfUtil.getUdfField(udfFields, startVal);
		if (udfRef == null
				|| StringUtil.isEmpty(udfRef.getUdf()
				.getTriggerVisibleEventControlRegEx())
				|| StringUtil.isEmpty(udfRef.getUdf()
				.getTriggerVisibleEventValueRegEx())) {
			return true;
		}

		// getFieldIdByName checks the built-in names first, so the trigger control can name either
		// a built-in field or another UDF.
		Integer val = getFieldIdByName(udfRef.getUdf()
				.getTriggerVisibleEventControlRegEx(), udfFields);
		boolean lbRet = false;
		if (val != null) {
			String fieldValue = (String) ActivityDataUtil.getFieldValue(csCurrent, vstCurrent, val, udfFields);
			Pattern p = Pattern.compile(udfRef.getUdf()
					.getTriggerVisibleEventValueRegEx());
			java.util.regex.Matcher m = p.matcher(fieldValue);
			lbRet = m.matches();
		}
		return lbRet;
	}

	/**
	 * Type, location and POS are always required. In the visit modes a built-in field is required
	 * if either rule set marks it as required, while case-only modes use only the case rules. UDFs
	 * take the flag from their own definition.
	 */
	public final boolean isFieldRequired(int fieldID, Vector caseVisibility, Vector visitVisibility) {
		if (fieldID == CASE_TYPE) {
			return true;
		}

		if (fieldID == CASE_LOCATION) {
			return true;
		}
		if (fieldID == CASE_POS) {
			return true;
		}

		boolean required = false;

		String ident = getCaseFieldMapping(fieldID);

		if (mode == CASE_VISIT_ADD || mode == CASE_VISIT_EDIT || mode == CASE_VISIT_EDIT_TRANSITION) {

			if (fieldID == CASE_LOCATION) {
				return true;
			}
			if (fieldID == CASE_POS) {
				return true;
			}

			String visitIdent = getVisitFieldMapping(fieldID);

			if (fieldID >= 0 && fieldID < CASE_UDF_START) {
				if (CaseTypeVisibilityUtil.isRequired(caseVisibility, ident)
						|| CaseTypeVisibilityUtil.isRequired(visitVisibility, visitIdent)) {
					required = true;
				}
			} else if (fieldID >= CASE_UDF_START) {
				required = UdfUtil.isRequiredField(udfFields, fieldID - CASE_UDF_START);
			}
		} else {
			if (fieldID >= 0 && fieldID < CASE_UDF_START) {
				return CaseTypeVisibilityUtil.isRequired(caseVisibility, ident);
			} else if (fieldID >= CASE_UDF_START) {
				required = UdfUtil.isRequiredField(udfFields, fieldID - CASE_UDF_START);
			}
		}

		return required;
	}

	/**
	 * These are the names the visit visibility rules and the form order use for built-in ids. Ids
	 * not listed here map to an empty string.
	 */
	public static String getVisitFieldMapping(int fieldID) {
		String mapping = "";

		if (fieldID == CASE_REFERRING) {
			mapping = "referring";
		} else if (fieldID == CASE_DISABLED_FROM) {
			mapping = "disabledFrom";
		} else if (fieldID == CASE_DISABLED_TO) {
			mapping = "disabledTo";
		} else if (fieldID == CASE_ESTIMATE_DOB) {
			mapping = "dateBirthEstimated";
		} else if (fieldID == CASE_LAST_SEEN) {
			mapping = "dateSeenLast";
		} else if (fieldID == CASE_LAST_WORKED) {
			mapping = "dateWorkedLast";
		} else if (fieldID == CASE_LAST_XRAY) {
			mapping = "dateXrayLast";
		} else if (fieldID == CASE_ONSET_ILLNESS) {
			mapping = "dateIllnessOnset";
		} else if (fieldID == CASE_ONSET_INJURY) {
			mapping = "dateInjuryOnset";
		} else if (fieldID == CASE_ONSET_LMP) {
			mapping = "dateLmpOnset";
		} else if (fieldID == CASE_RETURN_TO_WORK) {
			mapping = "dateReturnToWorkAuth";
		} else if (fieldID == CASE_PREGNANT) {
			mapping = "pregnant";
		} else if (fieldID == CASE_SPECIAL_PROGRAM) {
			mapping = "specialProgramCode";
		} else if (fieldID == CASE_LOCATION) {
			mapping = "location";
		} else if (fieldID == CASE_POS) {
			mapping = "placeOfService";
		} else if (fieldID == CASE_ROOM) {
			mapping = "room";
		} else if (fieldID == CASE_VISIT_COMPLAINT) {
			mapping = "complaint";
		} else if (fieldID == CASE_VISIT_ASSISTANT) {
			mapping = "assisting";
		} else if (fieldID == CASE_VISIT_NOTES) {
			mapping = "notes";
		} else if (fieldID == CASE_VISIT_ORDER_DATE) {
			mapping = "orderDate";
		} else if (fieldID == CASE_VISIT_ASSIGNMENT_BENEFITS) {
			mapping = "assignmentOfBenefits";
		} else if (fieldID == CASE_SUPERVISING) {
			mapping = "supervisingProvider";
		} else if (fieldID == CASE_PRIOR_ILLNESS) {
			mapping = "priorIllnessDate";
		} else if (fieldID == CASE_VISIT_RENDERING_PROVIDER) {
			mapping = "rendering";
		}
		return mapping;
	}

	/**
	 * These are the names the case visibility rules and the form order use for built-in ids.
	 * getFieldIdByName reverses this map and the visit map to resolve trigger and auto-fill names.
	 */
	public static String getCaseFieldMapping(int fieldID) {
		String mapping = "";

		if (fieldID == CASE_TYPE) {
			mapping = "casetype";
		} else if (fieldID == CASE_DESC) {
			mapping = "description";
		} else if (fieldID == CASE_HOSPITALIZATION_FROM) {
			mapping = "hospitalizationFrom";
		} else if (fieldID == CASE_HOSPITALIZATION_TO) {
			mapping = "hospitalizationTo";
		} else if (fieldID == CASE_REFERRING) {
			mapping = "referring";
		} else if (fieldID == CASE_DISABLED_FROM) {
			mapping = "disabledFrom";
		} else if (fieldID == CASE_DISABLED_TO) {
			mapping = "disabledTo";
		} else if (fieldID == CASE_ESTIMATE_DOB) {
			mapping = "estimatedDob";
		} else if (fieldID == CASE_LAST_SEEN) {
			mapping = "lastSeenDate";
		} else if (fieldID == CASE_LAST_WORKED) {
			mapping = "lastWorkedDate";
		} else if (fieldID == CASE_LAST_XRAY) {
			mapping = "lastXrayDate";
		} else if (fieldID == CASE_ONSET_ILLNESS) {
			mapping = "onsetIllnessDate";
		} else if (fieldID == CASE_ONSET_INJURY) {
			mapping = "onsetInjuryDate";
		} else if (fieldID == CASE_ONSET_LMP) {
			mapping = "onsetLmpDate";
		} else if (fieldID == CASE_PRIOR_ILLNESS) {
			mapping = "priorIllnessDate";
		} else if (fieldID == CASE_RETURN_TO_WORK) {
			mapping = "returnToWork";
		} else if (fieldID == CASE_PREGNANT) {
			mapping = "pregnant";
		} else if (fieldID == CASE_ACCIDENT_AUTO) {
			mapping = "accidentAuto";
		} else if (fieldID == CASE_SPECIAL_PROGRAM) {
			mapping = "specialProgram";
		} else if (fieldID == CASE_ACCIDENT_DATE) {
			mapping = "accidentDate";
		} else if (fieldID == CASE_ACCIDENT_OTHER) {
			mapping = "accidentOther";
		} else if (fieldID == CASE_ACCIDENT_STATE) {
			mapping = "accidentState";
		} else if (fieldID == CASE_CRIME_VICTIM) {
			mapping = "crimeVictim";
		} else if (fieldID == CASE_CARE_ASSUMED) {
			mapping = "dateCareAssumed";
		} else if (fieldID == CASE_CARE_RELINQUISHED) {
			mapping = "dateCareRelinquished";
		} else if (fieldID == CASE_EMPLOYMENT_RELATED) {
			mapping = "employmentRelated";
		} else if (fieldID == CASE_INITIAL_TREATMENT) {
			mapping = "initialTreatmentDate";
		} else if (fieldID == CASE_ROOM) {
			mapping = "room";
		} else if (fieldID == CASE_LOCATION) {
			mapping = "location";
		} else if (fieldID == CASE_POS) {
			mapping = "placeOfService";
		} else if (fieldID == CASE_SUPERVISING) {
			mapping = "supervisingProvider";
		}

		return mapping;
	}

	/**
	 * For a type-8 UDF, true stamps the current date and time into the configured start fields and
	 * blanks the end fields; false stamps the end fields and leaves the start fields alone. The
	 * date and time formats match those the date and time pickers read.
	 */
	public final void applyDateAutoFill(Integer fieldId, boolean direction) {
		if (fieldId >= CASE_UDF_START) {
			Date date = new Date();
			int refId = fieldId;
			Integer filledLocation = null;
			UdfField udfField = UdfUtil.getUdfField(udfFields, refId - CASE_UDF_START);
			if (udfField != null && udfField.getUdf().getType() == 8) {

				SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
				SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

				// apply date auto fill based on timer logic
				if (direction == true && !StringUtil.isEmpty(udfField.getUdf().getStartDateField())) {
					filledLocation = getFieldIdByName(udfField.getUdf().getStartDateField(), udfFields);
					ActivityDataUtil.setFieldValue(editedCase, editedVisit, filledLocation.intValue(), dateFormat.format(date), udfFields);
				}

				// Each target field is named by the UDF definition and resolved to a field id by
				// name, so it can be a built-in field or another UDF.
				if (direction == true && !StringUtil.isEmpty(udfField.getUdf().getStartTimeField())) {
					filledLocation = getFieldIdByName(udfField.getUdf().getStartTimeField(), udfFields);
					ActivityDataUtil.setFieldValue(editedCase, editedVisit, filledLocation.intValue(), timeFormat.format(date), udfFields);
				}
				if (!StringUtil.isEmpty(udfField.getUdf().getEndDateField())) {
					filledLocation = getFieldIdByName(udfField.getUdf().getEndDateField(), udfFields);
					if (!direction) {
						ActivityDataUtil.setFieldValue(editedCase, editedVisit, filledLocation.intValue(), dateFormat.format(date), udfFields);
					} else {
						ActivityDataUtil.setFieldValue(editedCase, editedVisit, filledLocation.intValue(), "", udfFields);
					}
				}
				if (!StringUtil.isEmpty(udfField.getUdf().getEndTimeField())) {
					filledLocation = getFieldIdByName(udfField.getUdf().getEndTimeField(), udfFields);
					if (!direction) {
						ActivityDataUtil.setFieldValue(editedCase, editedVisit, filledLocation.intValue(), timeFormat.format(date), udfFields);
					} else {
						ActivityDataUtil.setFieldValue(editedCase, editedVisit, filledLocation.intValue(), "", udfFields);
					}
				}
			}
		}
	}

	/**
	 * Searches the built-in ids first, by both case and visit name, then the UDFs by name in
	 * udfFields order, and returns -1 if nothing matches. A UDF that shares a built-in name is
	 * never found here, because the built-in id is returned first.
	 */
	static public int getFieldIdByName(String fieldName, Vector udfFields) {
		for (int index = 0; index < CASE_UDF_START; index++) {
			String caseFieldName = getCaseFieldMapping(index);
			String visitFieldName = getVisitFieldMapping(index);
			if (StringUtil.isSame(caseFieldName, fieldName)
					|| StringUtil.isSame(visitFieldName, fieldName)) {
				return index;
			}
		}

		// retVal counts in step with index, so a match at UDF index 2 returns 39.
		if (udfFields != null && !udfFields.isEmpty()) {
			int retVal = 0;
			for (int index = 0; index < udfFields.size(); index++) {
				if (StringUtil.isSame(UdfUtil.getUdfField(udfFields, index)
						.getUdf().getName(), fieldName)) {
					return (CASE_UDF_START + retVal);
				}
				++retVal;
			}
		}

		return -1;
	}

	/**
	 * For date (type 7) and time (type 9) UDFs, the stored string is parsed and reformatted in the
	 * same pattern, so a value such as "9:5:3" displays as "09:05:03". Values that cannot be
	 * parsed, empty values and every other field are returned unchanged.
	 */
	public String getDenormalizedFieldValue(String fieldValue, int fieldIdP) {
		if (fieldIdP >= CASE_UDF_START) {
			int refId = fieldIdP;
			UdfField udfField = UdfUtil.getUdfField(udfFields, refId - CASE_UDF_START);
			if (udfField != null
					&& (udfField.getUdf().getType() == 9 || udfField
					.getUdf().getType() == 7)
					&& !StringUtil.isEmpty(fieldValue)) {
				String returnFormat = "MM-dd-yyyy";
				if (udfField.getUdf().getType() == 9) {
					returnFormat = "HH:mm:ss";
				}
				SimpleDateFormat displayFormat = new SimpleDateFormat(returnFormat);
				Date dateConverted = null;
				try {
					dateConverted = displayFormat.parse(fieldValue);
				} catch (ParseException ex) {
					// send back the existing string
				}
				if (dateConverted != null) {
					fieldValue = displayFormat.format(dateConverted);
				}
			}
		}

		return fieldValue;
	}

	/**
	 * The backing array of ArrayAdapter is not used; the count and items come from fieldIds. The
	 * listeners are created once and shared by all rows, and they find their row through the
	 * position stored in each widget's tag.
	 */
	public class FieldListAdapter extends ArrayAdapter {
		public LayoutInflater inflater;

		public FieldTextWatcher textWatcher = new FieldTextWatcher();

		public Context context = null;
		public Activity activity = null;
		public RadioCheckListener radioListener = null;
		public SwitchCheckListener switchListener = null;
		public StopWatchClickListener stopWatchListener = null;

		public FieldListAdapter(Context context, int textViewResourceId, Activity activity) {
			super(context, textViewResourceId);
			this.inflater = LayoutInflater.from(context);
			this.context = context;
			this.activity = activity;
			radioListener = new RadioCheckListener();
			switchListener = new SwitchCheckListener();
			stopWatchListener = new StopWatchClickListener();
		}

		/**
		 * Inline-editable fields get their input through the keyboard, so only the other fields go
		 * on to toggleSelectedItem.
		 */
		public void onRowClick(View view) {
            int pos = (Integer) view.getTag();
			EditCaseScreen.this.selectedIndex = pos;
            Integer idx = (Integer) fieldIds.get(pos);
            if (!isInlineEditableField(idx)) {
				toggleSelectedItem(listView.getChildAt(pos), pos);
			}
        }

		@Override
		public int getCount() {
			return fieldIds.size();
		}

		@Override
		public Object getItem(int i) {
			return fieldIds.get(i);
		}

		@Override
		public long getItemId(int i) {
			return (long) i;
		}

		@Override
		public int getItemViewType(int i) {
			return 1;
		}

		@Override
		public int getViewTypeCount() {
			return super.getViewTypeCount();
		}

		/**
		 * Position 0 is always the patient-name header. Every other row is inflated fresh, without
		 * reusing the given view, and exactly one right-hand widget is shown for it: a segmented
		 * group, a switch, a stop-watch button, a colour box or a text field, checked in that
		 * order.
		 */
		@Override
		public View getView(final int position, View view, ViewGroup viewgroup) {
			View row = null;
			if (position == 0) {
				row = inflater.inflate(R.layout.patient_name_header, null);
				TextView tv = (TextView) row.findViewById(R.id.patient_name_label);
				Patient patient = patientManager.getCurrentPatient();
				tv.setText(patient.getFirstName() + " " + patient.getLastName());
			} else {
				row = inflater.inflate(R.layout.patient_details_item, null);
				TextView leftView = (TextView) row.findViewById(R.id.cellLeftView);
				EditText rightView = (EditText) row.findViewById(R.id.cellRightView);
				TextView rightViewReadonly = (TextView) row.findViewById(R.id.cellRightViewReadonly);
				Switch rightSwitchView = (Switch) row.findViewById(R.id.cellRightSwitchButton);
				SegmentedRadioGroup rightRadioView = (SegmentedRadioGroup) row.findViewById(R.id.segmentedRightView);
				Button buttonRightView=(Button) row.findViewById(R.id.buttonRightView);
				View rightRectangleView = (View) row.findViewById(R.id.cellRightRectangleView);

				leftView.setSingleLine();

				rightView.setSingleLine();
				// Recording the position on touch-down, before any click or focus handling, makes
				// sure the shared text watcher writes to this row's field.
				rightView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							int pos = (Integer) v.getTag();
							EditCaseScreen.this.selectedIndex = pos;
						}

						return false;
					}
				});
				rightView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onRowClick(view);
					}
				});
				// Puts the cursor at the end of the text when the field gains focus.
				rightView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						int pos = (Integer) v.getTag();
						Integer idx = (Integer) fieldIds.get(pos);
						if (hasFocus) {
							((EditText) v).setSelection(((EditText) v).getText().length());
						}
					}
				});

				rightRectangleView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						onRowClick(view);
					}
				});
				rightRectangleView.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						if (event.getAction() == MotionEvent.ACTION_DOWN) {
							int pos = (Integer) v.getTag();
							EditCaseScreen.this.selectedIndex = pos;
						}

						return false;
					}
				});

				Integer id = (Integer) fieldIds.get(position);
				boolean inlineEditable = isInlineEditableField(id);
				boolean checkBox = isCheckBoxField(id);
				boolean colorBox = isColorBoxField(id);
				boolean segUdfBoolean = false;
				boolean checkBoxSwitch = false;
				UdfField udfField = null;
				// For a UDF, the widget kind is decided in order: inline text, then switch, then
				// segmented, then stop watch. Each later check runs only if none of the earlier
				// ones matched.
				if (id >= CASE_UDF_START) {
					udfField = UdfUtil.getUdfField(udfFields, id - CASE_UDF_START);

					if(!inlineEditable){
						checkBox = UdfUtil.isUdfFieldCheckBox(udfFields, id - CASE_UDF_START);
					}
					if(!inlineEditable && !checkBox){
						segUdfBoolean = UdfUtil.isUdfFieldSegmented(udfFields, id - CASE_UDF_START);
					}
					if(!inlineEditable && !checkBox && !segUdfBoolean){
						checkBoxSwitch = UdfUtil.isUdfFieldStopWatch(udfFields, id - CASE_UDF_START);
					}
				}

				rightRadioView.removeAllViews();

				if(segUdfBoolean) {
					rightView.setVisibility(View.INVISIBLE);
					rightViewReadonly.setVisibility(View.INVISIBLE);
                    rightSwitchView.setVisibility(View.INVISIBLE);
                    rightRadioView.setVisibility(View.VISIBLE);
                    buttonRightView.setVisibility(View.INVISIBLE);
					rightRectangleView.setVisibility(View.INVISIBLE);
				} else if (checkBox) {
					rightView.setVisibility(View.INVISIBLE);
					rightViewReadonly.setVisibility(View.INVISIBLE);
					rightSwitchView.setVisibility(View.VISIBLE);
					rightRadioView.setVisibility(View.INVISIBLE);
					buttonRightView.setVisibility(View.INVISIBLE);
					rightRectangleView.setVisibility(View.INVISIBLE);
				} else if (checkBoxSwitch) {
					rightView.setVisibility(View.INVISIBLE);
					rightViewReadonly.setVisibility(View.INVISIBLE);
					rightSwitchView.setVisibility(View.INVISIBLE);
					rightRadioView.setVisibility(View.INVISIBLE);
					buttonRightView.setVisibility(View.VISIBLE);
					rightRectangleView.setVisibility(View.INVISIBLE);
				} else if (colorBox) {
					rightView.setVisibility(View.INVISIBLE);
					rightViewReadonly.setVisibility(View.INVISIBLE);
					rightSwitchView.setVisibility(View.INVISIBLE);
					rightRadioView.setVisibility(View.INVISIBLE);
					buttonRightView.setVisibility(View.INVISIBLE);
					rightRectangleView.setVisibility(View.VISIBLE);
				} else {
					rightView.setVisibility(View.VISIBLE);
					rightViewReadonly.setVisibility(View.INVISIBLE);
					rightSwitchView.setVisibility(View.INVISIBLE);
					rightRadioView.setVisibility(View.INVISIBLE);
					buttonRightView.setVisibility(View.INVISIBLE);
					rightRectangleView.setVisibility(View.INVISIBLE);
				}

				leftView.setText(getFieldLabel(id.intValue()));

				// Required fields get red labels.
				if (isFieldRequired(id, caseVisibility, visitVisibility)) {
					leftView.setTextColor(Color.RED);
				} else {
					leftView.setTextColor(Color.BLACK);
				}

				// Non-inline text fields are not focusable, so a tap reaches the row click
				// handling instead of opening the keyboard.
				rightView.setFocusable(inlineEditable);

				// Every widget is tagged with the row position, because all the shared listeners
				// use it to find the field in fieldIds.
				rightView.setTag(new Integer(position));
				rightViewReadonly.setTag(new Integer(position));
				rightSwitchView.setTag(new Integer(position));
				buttonRightView.setTag(new Integer(position));
				rightRadioView.setTag(new Integer(position));
				rightRectangleView.setTag(new Integer(position));

				// The first button has a blank label and is checked when the value is empty;
				// choosing it stores an empty string. Each UDF value then adds one button, checked
				// on an exact match. For values Yes and No with "No" stored, the buttons are "",
				// "Yes" and "No", with the third checked.
				if(segUdfBoolean){
					ArrayList<UdfValue> boolArray = udfField.getUdf().getValues();
					String denormalizedFieldValue = getDenormalizedFieldValue((String) ActivityDataUtil.getFieldValue(editedCase, editedVisit, id, udfFields), id);
					RadioButton newButton = UdfUtil.buildRadioButton(context, activity, "");
					newButton.setChecked(StringUtil.isEmpty(denormalizedFieldValue));
					newButton.setOnCheckedChangeListener(radioListener);
					newButton.setTag(new Integer(position));
					rightRadioView.addView(newButton);

					for(int index = 0; index < boolArray.size();index++){
						String value = boolArray.get(index).getValue();
						newButton = UdfUtil.buildRadioButton(context, activity, value);
						newButton.setChecked(StringUtil.isSame(denormalizedFieldValue, value));
						newButton.setOnCheckedChangeListener(radioListener);
						newButton.setTag(new Integer(position));
						rightRadioView.addView(newButton);
					}
					rightRadioView.changeButtonsImages();
				} else if (checkBox) {
					String checkValue = "";
					checkValue = getDenormalizedFieldValue((String) ActivityDataUtil.getFieldValue(editedCase, editedVisit, id, udfFields), id);

					rightSwitchView.setChecked(StringUtil.isSame("true", checkValue));
					rightSwitchView.setOnCheckedChangeListener(switchListener);
				} else if (checkBoxSwitch) {
					String stopWatchValue =  getDenormalizedFieldValue((String) ActivityDataUtil.getFieldValue(editedCase, editedVisit, id, udfFields), id);
					boolean startWatch = !(StringUtil.isSame("stop", stopWatchValue));
					buttonRightView.setText((startWatch) ? "Start" : "Stop");
					buttonRightView.setBackgroundColor((startWatch) ? Color.BLUE : Color.RED);
					buttonRightView.setOnClickListener(stopWatchListener);
				} else if (colorBox) {
					// An empty value gives a transparent colour, and semicolons are stripped
					// before parsing, so "#FF0000;" becomes "#FF0000".
					String colorValue = getDenormalizedFieldValue((String) ActivityDataUtil.getFieldValue(editedCase, editedVisit, id, udfFields), id);
					rightRectangleView.setBackgroundColor(Color.parseColor(colorValue.equals("") ? "#00000000" : colorValue.replaceAll(";","")));
				} else {
					// The shared watcher is detached while the text is filled in, so loading a
					// value neither writes it back nor triggers fieldChanged. It is then attached
					// again.
					rightView.removeTextChangedListener(textWatcher);
					rightView.setText(getDenormalizedFieldValue((String) ActivityDataUtil.getFieldValue(editedCase, editedVisit, id, udfFields), id));
					rightViewReadonly.setText(getDenormalizedFieldValue((String) ActivityDataUtil.getFieldValue(editedCase, editedVisit, id, udfFields), id));
					rightView.addTextChangedListener(textWatcher);
				}

				// Every branch above hides the read-only view, so each data row gets a row click
				// listener. Inline fields get one that focuses the editor; the others get one that
				// opens it.
				if (rightViewReadonly.getVisibility() == View.INVISIBLE) {
					if (inlineEditable) {
						row.setOnClickListener(new EditTextClickListener(rightView));
					} else {
						row.setOnClickListener(new RowClickListener(rightView));
					}
				}
			}

			return row;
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
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public boolean isEmpty() {
			return (fieldIds.size() == 0);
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
		 * One watcher is shared by every inline text row. It does not know its row, so it relies
		 * on selectedIndex having been set by a touch or click first.
		 */
		public class FieldTextWatcher implements TextWatcher {

			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
										  int count, int after) {
			}

			/**
			 * Each keystroke writes the full text to the selected field and runs fieldChanged,
			 * which may rebuild the list if visibility changes.
			 */
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count) {
				if (selectedIndex >= 0 && selectedIndex < fieldIds.size()) {
					Integer fieldId = (Integer) fieldIds.get(selectedIndex);

					ActivityDataUtil.setFieldValue(editedCase, editedVisit, fieldId, s.toString(), udfFields);
					fieldChanged(fieldId);
				}
			}
		}

		/**
		 * The row position comes from the tag of the row's edit text, not from the clicked view.
		 * Focus is cleared before the editor opens, and the row takes focus afterwards.
		 */
		public class RowClickListener implements View.OnClickListener {
			public EditText editText = null;

			public RowClickListener(EditText editText) {
				this.editText = editText;
			}

			@Override
			public void onClick(View v) {
                clearFocus();
				onRowClick(editText);
				v.requestFocus();
            }
		}

		/**
		 * Starting or stopping is decided from the button's current text.
		 */
		public class StopWatchClickListener implements View.OnClickListener {

			@Override
			public void onClick(View v) {
                Button buttonStopWatch = (Button) v;
				int pos = (Integer) buttonStopWatch.getTag();
				// When starting, the button turns red with "Stop", the value "Stop" is stored, and
				// applyDateAutoFill receives true to stamp the start fields. Stopping reverses
				// each of these steps and stamps the end fields instead.
				boolean startStopCheck = !(StringUtil.isSame("stop", buttonStopWatch.getText().toString()));
                EditCaseScreen.this.selectedIndex = pos;
				Integer id = (Integer) fieldIds.get(selectedIndex);
				buttonStopWatch.setText((startStopCheck) ? "Stop" : "Start");
				buttonStopWatch.setBackgroundColor((startStopCheck) ? Color.RED : Color.BLUE);
				ActivityDataUtil.setFieldValue(editedCase, editedVisit, id, (startStopCheck) ? "Stop" : "Start", udfFields);
				applyDateAutoFill(id, startStopCheck);
				fieldChanged(id);
				refreshListView();
			}
		}

		/**
		 * Stores the text of the button the user checks, so the blank first button stores an empty
		 * string.
		 */
		public class RadioCheckListener implements CompoundButton.OnCheckedChangeListener {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Choosing a new button also unchecks the previous one, so uncheck events are
				// ignored and only one write happens per choice.
				if (!isChecked) return;
				RadioButton radioButton = (RadioButton)buttonView;
                int pos = (Integer) radioButton.getTag();
				String radioButtonText = radioButton.getText().toString();
                EditCaseScreen.this.selectedIndex = pos;
                Integer id = (Integer) fieldIds.get(selectedIndex);
				ActivityDataUtil.setFieldValue(editedCase, editedVisit, id, radioButtonText, udfFields);
				fieldChanged(id);
				refreshListView();
			}
		}

		/**
		 * Stores the switch state as the strings "true" or "false", which is the form the row
		 * display reads back.
		 */
		public class SwitchCheckListener implements CompoundButton.OnCheckedChangeListener {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				Switch switchView = (Switch) buttonView;
				int pos = (Integer) switchView.getTag();
				EditCaseScreen.this.selectedIndex = pos;
				Integer id = (Integer) fieldIds.get(selectedIndex);
				ActivityDataUtil.setFieldValue(editedCase, editedVisit, id, (isChecked) ? "true" : "false", udfFields);
				fieldChanged(id);
				refreshListView();
			}
		}

		/**
		 * Used for inline-editable rows. It records the position, focuses the row's edit text and
		 * opens the keyboard.
		 */
		public class EditTextClickListener implements View.OnClickListener {
			public EditText editText = null;

			public EditTextClickListener(EditText editText) {
				this.editText = editText;
			}

			@Override
			public void onClick(View v) {
				int pos = (Integer) editText.getTag();
				EditCaseScreen.this.selectedIndex = pos;
				editText.requestFocus();
				showKeyboard(editText);
            }
		}
	}

	/**
	 * Finds the field through selectedIndex, which toggleSelectedItem set when the dialog was
	 * opened.
	 */
	public TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(TimePicker view, int hours, int minutes, int seconds) {
			Integer fieldId = (Integer) fieldIds.get(selectedIndex);
			String dateStr = (String) ActivityDataUtil.getFieldValue(editedCase, editedVisit, fieldId.intValue(),
					udfFields);

			// The previous value is parsed only so that the new hour, minute and second can be set
			// on it. Since only HH:mm:ss is stored, its date part has no effect.
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");

			Date date = null;
			try {
				date = simpleDateFormat.parse(dateStr);
			} catch (ParseException ex) {
			}

			if (date == null) {
				date = new Date();
			}

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(date.getTime());

			calendar.set(Calendar.HOUR_OF_DAY, hours);
			calendar.set(Calendar.MINUTE, minutes);
			calendar.set(Calendar.SECOND, seconds);

			date = new Date(calendar.getTimeInMillis());

			dateStr = simpleDateFormat.format(date);

			ActivityDataUtil.setFieldValue(editedCase, editedVisit, fieldId.intValue(), dateStr, udfFields);

			fieldChanged(fieldId);
			refreshListView();
		}

		// Clearing stores an empty string, just as clearing a date does.
		@Override
		public void onTimeClear(TimePicker view) {
			Integer fieldId = (Integer) fieldIds.get(selectedIndex);

			ActivityDataUtil.setFieldValue(editedCase, editedVisit, fieldId.intValue(), "",
					udfFields);

			fieldChanged(fieldId);
			refreshListView();
		}
	};

	/**
	 * Failures are shown to the user; the branches per method have no extra handling. On success
	 * with ResultStatus "S_OK", the case, and for the combined call the visit as well, is saved
	 * again with its remote-update flag turned off.
	 */
	@Override
	public void rpcResultCallback(final String methodName, final String additionalInfo, final RpcErrorStatus retCode,
								  final Map elements) {
		if (!retCode.isSuccess()) {
			displayAsyncMessage(retCode.getMessage());

			if (methodName.equals("saveOrUpdateCases")) {

			} else if (methodName.equals("saveOrUpdateCaseAndVisit")) {

			}
		} else {
			if (elements != null) {
				String status = (String) elements.get("ResultStatus");
				if (status.equals("S_OK")) {
					if (methodName.equals("saveOrUpdateCases")) {
						// Only when additionalInfo is null is the first returned id parsed as a
						// Long and passed to the save, before the plain save that follows.
						if (additionalInfo == null) {
							Vector caseIDs = (Vector) elements.get("CaseID");

							if (caseIDs.elementAt(0) != null) {
								Long cacheId = new Long(Long.parseLong((String) caseIDs.elementAt(0)));
								originalCase.setCacheChanged(true);
								originalCase.setUpdateRemote(false);
								SaveUtil.saveCase(originalCase, cacheId);
							}
						}

						originalCase.setCacheChanged(true);
						originalCase.setUpdateRemote(false);
						SaveUtil.saveCase(originalCase);
					} else if (methodName.equals("saveOrUpdateCaseAndVisit")) {
						// For the combined call, the case id and the visit id are handled in the
						// same way, each from the first element of its own list.
						if (additionalInfo == null) {
							Vector caseIDs = (Vector) elements.get("CaseID");

							if (caseIDs.elementAt(0) != null) {
								Long cacheId = new Long(Long.parseLong((String) caseIDs.elementAt(0)));
								originalCase.setCacheChanged(true);
								originalCase.setUpdateRemote(false);
								SaveUtil.saveCase(originalCase, cacheId);
							}

							Vector visitIDs = (Vector) elements.get("VisitID");

							if (visitIDs.elementAt(0) != null) {
								Long cacheId = new Long(Long.parseLong((String) visitIDs.elementAt(0)));
								originalVisit.setCacheChanged(true);
								originalVisit.setUpdateRemote(false);
								SaveUtil.saveVisit(originalVisit, cacheId);

							}
						}

						originalCase.setCacheChanged(true);
						originalCase.setUpdateRemote(false);
						SaveUtil.saveCase(originalCase);

						originalVisit.setCacheChanged(true);
						originalVisit.setUpdateRemote(false);
						SaveUtil.saveVisit(originalVisit);

					}
				}
			}
		}
	}
}
