/*
 * Shows and edits one new follow-up appointment for the current patient as a list of form rows,
 * then saves it to the server. The fieldIds vector decides which rows exist: row 0 is a header
 * with the patient's name, and the Planned Procedure row appears only while the disposition is
 * "Procedure". Tapping a row goes through onItemClicked and toggleSelectedItem, which opens a
 * picker popup or a multi-line editor. Changes come back through fieldChanged, and a change of
 * disposition rebuilds the rows. selectedPosition ties each tap to the later edit result, and the
 * save result arrives in rpcResultCallback.
 */
package com.renvorio.mdcoder.ui.screen;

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
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import app.ui.handlers.FollowUpPickerListener;
import app.ui.handlers.FollowUpScreenRunnable;

import app.util.DataHelpers;

import com.bruce.pickerview.popwindow.FieldPickerPopWin;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.ActivityDataUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.FollowUpAppointment;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class FollowUpAppointmentScreen extends RpcAwareScreen
{
	public FollowUpAppointment appointment;
	public Patient patient;
	public PatientHelper patientHelper;

	/**
	 * Holds one Integer field code per list row, in display order; after buildFields, index 0 is
	 * always kFollowupNone for the header row.
	 */
	public Vector fieldIds;
	/**
	 * Row index last touched or clicked, -1 until the first tap; the text watcher and
	 * onActivityResult use it to find which field an edit belongs to.
	 */
	public int selectedPosition = -1;


	public ListView listView;

	/**
	 * Each value equals its declaration position, so code elsewhere turns a stored code back into
	 * a constant with values()[code]; reordering the constants would break those lookups.
	 */
	public enum EFollowUpAppointmentField {

		kFollowupNone(0),
		kFollowupAppointWhen(1),
		kFollowupAppointDisposition(2),
		kFollowupAppointPlannedProcedure(3);

		public int value;

		/**
		 * Linear search over the constants; returns null for a code no constant has, e.g.
		 * forCode(7).
		 */
		public static EFollowUpAppointmentField forCode(int p_value) {
			for (EFollowUpAppointmentField v : values()){
				if (v.getValue() == p_value){
					return v;
				}
			}
			return null;
		}

		public int getValue() {
			return value;
		}

		EFollowUpAppointmentField(int value) {
			this.value = value;
		}
	};

	/**
	 * Gives the row caption, also used in the "is required." message; kFollowupNone yields the
	 * empty string.
	 */
	public final String getFieldLabel(EFollowUpAppointmentField fieldId) {
		String label = "";
		switch(fieldId){
			case kFollowupAppointWhen:
				label = "When";
				break;
			case kFollowupAppointDisposition:
				label = "Disposition";
				break;
			case kFollowupAppointPlannedProcedure:
				label = "Planned Procedure";
				break;
			case kFollowupNone:
			default:
				break;
		}
		return label;
	}
	/**
	 * Only When and Disposition are required, so the save loop never checks Planned Procedure even
	 * when its row is shown; required labels are drawn in red.
	 */
	public final boolean isFieldRequired(EFollowUpAppointmentField fieldId) {
		boolean isRequired = false;
		switch(fieldId){
			case kFollowupNone:
				break;
			case kFollowupAppointWhen:
			case kFollowupAppointDisposition:
				isRequired = true;
				break;
		}
		return isRequired;
	}
	/**
	 * Returns false for every field.
	 */
	public final boolean isFieldClickable(EFollowUpAppointmentField fieldId) {
		boolean isClickable = false;
		switch(fieldId){
			case kFollowupNone:
				break;
		}
		return isClickable;
	}
	/**
	 * Returns false for every field.
	 */
	public final boolean isFieldReadOnly(EFollowUpAppointmentField fieldId) {
		boolean isReadOnly = false;
		switch(fieldId){
			case kFollowupNone:
				break;
		}
		return isReadOnly;
	}
	/**
	 * Rebuilds fieldIds from scratch and makes the list re-read it. With disposition "Procedure"
	 * it yields [0,1,2,3]; with any other disposition or none it yields [0,1,2].
	 */
	public final void buildFields() {
		fieldIds.removeAllElements();
		fieldIds.add(new Integer(EFollowUpAppointmentField.kFollowupNone.getValue()));
		// The bound is Planned Procedure's value plus one, 4, so field takes 1, 2 and 3.
		for (int field = EFollowUpAppointmentField.kFollowupAppointWhen.getValue(); field < (EFollowUpAppointmentField.kFollowupAppointPlannedProcedure.getValue()+1); field++) {
			boolean addField = true;
			switch(EFollowUpAppointmentField.values()[field]){
				case kFollowupAppointWhen:
				case kFollowupAppointDisposition:
				break;
				case kFollowupAppointPlannedProcedure:
					if(!StringUtil.isSame(appointment.getDisposition(),"Procedure"))
					{
						addField = false;
					}
					break;
			}
			if(addField){
				DataHelpers.addIntegerToVector(field,fieldIds);
			}
		}
		refreshListViewData();
	}
	/**
	 * Flags the appointment as changed so the save action will send it; only a disposition change
	 * rebuilds rows, because disposition alone controls whether Planned Procedure is listed.
	 */
	public void fieldChanged(EFollowUpAppointmentField fieldId) {
		appointment.setCacheChanged(true);
		boolean rebindUI = false;
		switch(fieldId){
			case kFollowupAppointDisposition:{
					rebindUI = true;
				}
				break;
			case kFollowupAppointWhen:
			case kFollowupAppointPlannedProcedure:
			default:{
				}
				break;
		}
		if(rebindUI){
			buildFields();
		}
	}
	/**
	 * Either request code with either OK result counts as an edit; the changed field is found from
	 * selectedPosition, which toggleSelectedItem set before launching the editor. The new value is
	 * not read from the intent here, and refreshListView redraws rows so it shows.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		if (((requestCode == ActivityDataManager.REQUEST_CODE_EDIT_TEXT)
				|| (requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT)) && (
				(resultCode == ActivityDataManager.RESULT_CODE_EDIT_TEXT_OK)
						|| (resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_OK))) {
			Integer cur = (Integer) fieldIds.get(this.selectedPosition);

			fieldChanged(EFollowUpAppointmentField.values()[cur]);
			refreshListView();
		}
	}



	/**
	 * The adapter is attached before buildFields so refreshListViewData finds it. The patient must
	 * be set before the list draws, since the header row reads the patient's name.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		LayoutInflater factory = LayoutInflater.from(this);
		final View view = factory.inflate(R.layout.patient_details_activity, null);
		setTitle("Follow Up");
		appointment = new FollowUpAppointment();
		// A fresh appointment counts as changed, so a save with both required fields filled always
		// sends it.
		appointment.setCacheChanged(true);
		patientHelper = new PatientHelper(this, this, this.loginHelper);
		this.fieldIds = new Vector();
		this.listView = ((ListView)view.findViewById(android.R.id.list));
		this.listView.setItemsCanFocus(true);

		FollowUpAppointmentAdapter customListAdapter = new FollowUpAppointmentAdapter(this, R.layout.patient_details_item);
		listView.setAdapter(customListAdapter);
		patient = this.patientManager.getCurrentPatient();
		buildFields();

		this.setContentView(view);
		this.listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Clearing focus as soon as a drag starts avoids keeping focus on an EditText in a
				// row that scrolls away.
				if (SCROLL_STATE_TOUCH_SCROLL == scrollState) {
					clearFocus();
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_action_save, menu);
		return true;
	}
	/**
	 * Back closes with a BACK result, which differs from the DONE result set by finishScreen, so
	 * the caller can tell a cancel from a save.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(ActivityDataManager.RESULT_CODE_FOLLOWUP_APPOINTMENT_BACK);
			finish();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}
	/**
	 * Save checks required fields in order When then Disposition and stops at the first empty one.
	 * For example, an empty When shows "When is required." and nothing is sent. Only a valid,
	 * changed appointment is sent, as a one-element list, and the reply arrives in
	 * rpcResultCallback.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_save_action) {
			showToast("Please wait...");
			clearFocus();
			boolean validated = true;

			for (int i=EFollowUpAppointmentField.kFollowupAppointWhen.getValue();i <= EFollowUpAppointmentField.kFollowupAppointPlannedProcedure.getValue(); i++) {
				EFollowUpAppointmentField fieldId = EFollowUpAppointmentField .values()[i];
				if (isFieldRequired(fieldId)) {
					boolean fieldValidated = true;
					switch (fieldId) {
						case kFollowupNone: {
						}
						break;
						case kFollowupAppointDisposition:
							fieldValidated = !StringUtil.isEmpty(appointment.getDisposition());
							break;
						case kFollowupAppointWhen:
							fieldValidated = !StringUtil.isEmpty(appointment.getFollowUpWhen());
							break;
						case kFollowupAppointPlannedProcedure:
							fieldValidated = !StringUtil.isEmpty(appointment.getPlannedProcedure());
							break;
					}
					if (!fieldValidated) {
						displayInfo(getFieldLabel(EFollowUpAppointmentField.values()[i]) + " is required.");
						validated = false;
						// Leaves only the field loop; validated stays false, so nothing is sent.
						break;
					}
				}
			}
			if (validated) {
				if (this.appointment.isCacheChanged())
				{
					// The patient id is attached only at save time, from the patient captured in
					// onCreate.
					this.appointment.setFollowUpAppointmentPatientID(this.patient.getPatientId().toString());
					showPleaseWait("Saving...");

					List<FollowUpAppointment> followUps = new ArrayList<FollowUpAppointment>();
					followUps.add(appointment);
					patientHelper.saveOrUpdateFollowUpAppointmentToServer(followUps );
				}
			}


		return true;
	}
		return super.onOptionsItemSelected(item);
	}
	/**
	 * Closes the given screen with the DONE result; it is static and takes the instance, so code
	 * that only holds a reference to the screen can end it.
	 */
	public static void finishScreen(FollowUpAppointmentScreen obj) {
		obj.setResult(ActivityDataManager.RESULT_CODE_FOLLOWUP_APPOINTMENT_DONE);
		obj.finish();
	}
	/**
	 * Redraws the existing rows without re-reading the row count; use refreshListViewData when
	 * fieldIds has changed size.
	 */
	public void refreshListView() {
		listView.invalidateViews();
	}
	/**
	 * Invalidating makes the list query getCount again, which reads fieldIds; the null check
	 * covers a list with no adapter attached.
	 */
	public void refreshListViewData() {
		FollowUpAppointmentAdapter adapter;
		adapter = ((FollowUpAppointmentAdapter)listView.getAdapter());
		if (adapter!=null){adapter.notifyDataSetInvalidated();}

	}
	/**
	 * A failed save hides the progress dialog, and any failed call shows its error message. A
	 * successful save hides the dialog and posts FollowUpScreenRunnable to the screen's handler;
	 * other successful calls are ignored.
	 */
	public void rpcResultCallback(String rpcName, String jsonString, RpcErrorStatus errorStatus, Map requestContext) throws Exception
	{
		if (false == errorStatus.isSuccess()) {
			if (rpcName.equals("saveOrUpdateFollowUpAppointment")) {
				asyncHidePleaseWait();
			}

			displayAsyncMessage(errorStatus.getMessage());
		}
		else
		{
			if (rpcName.equals("saveOrUpdateFollowUpAppointment")) {
				asyncHidePleaseWait();
				getHandler().post(new FollowUpScreenRunnable(this));
			}

		}
	}
	/**
	 * Stores the row index locally and in ActivityDataManager before opening an editor, so the
	 * edit result can be matched to its field. When and Disposition open a picker prefilled with
	 * the current value. Planned Procedure opens MultiLineEdit on the shared working appointment,
	 * and its result returns to onActivityResult. The header row matches no case and does nothing.
	 */
	public void toggleSelectedItem(View view, int position) {
		this.selectedPosition = position;
		ActivityDataManager.setSelectedPosition(this.selectedPosition);
		Intent i;
		Integer cur = (Integer)this.fieldIds.get(this.selectedPosition);
		switch (EFollowUpAppointmentField.values()[cur]) {
			case kFollowupAppointDisposition:
			case kFollowupAppointWhen: {
				String value = (String) ActivityDataUtil.getFieldValue(this.appointment, EFollowUpAppointmentField.values()[cur]);
				int fieldPickerType = 0;
				if(EFollowUpAppointmentField.values()[cur]==EFollowUpAppointmentField.kFollowupAppointWhen){
					fieldPickerType = FieldPickerPopWin.AppointmentTypeWhen;
				}else if(EFollowUpAppointmentField.values()[cur]==EFollowUpAppointmentField.kFollowupAppointDisposition){
					fieldPickerType = FieldPickerPopWin.AppointmentTypeDisposition;
				}
				final FieldPickerPopWin pickerView = new FieldPickerPopWin(this, fieldPickerType, value, new FollowUpPickerListener(this,fieldPickerType, cur));
				// Hiding the free-form button limits the user to the picker's listed choices.
				pickerView.hideFreeFormButton();
				pickerView.showPopWin(this);
			}
			break;
			case kFollowupAppointPlannedProcedure:
				ActivityDataManager.setWorkingFollowUpAppointment(this.appointment);
				i = new Intent("android.intent.action.EDIT", null);
				i.putExtra("id", cur.intValue());
				i.putExtra("label", getFieldLabel(EFollowUpAppointmentField.values()[cur]));
				i.putExtra("Mode", 11);
				i.setClass(_this, MultiLineEdit.class);
				startActivityForResult(i, ActivityDataManager.REQUEST_CODE_EDIT_TEXT);
		}
	}
	/**
	 * Backed by the screen's fieldIds vector rather than the ArrayAdapter's own list, which is why
	 * getCount, getItem and isEmpty are overridden.
	 */
	public class FollowUpAppointmentAdapter extends ArrayAdapter
	{
		public LayoutInflater inflater;
		/**
		 * One watcher is shared by every row, and it writes to the field at selectedPosition, not
		 * to the row that owns the EditText. This is why getView detaches it while filling rows:
		 * otherwise loading row text would overwrite the selected field.
		 */
		public FieldTextWatcher textWatcher = new FieldTextWatcher();
		public class FieldTextWatcher implements TextWatcher {
			public FieldTextWatcher() {
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The range check keeps a -1 or a stale position from a smaller rebuilt list from
				// throwing.
				if ((FollowUpAppointmentScreen.this.selectedPosition >= 0) && (FollowUpAppointmentScreen.this.selectedPosition < FollowUpAppointmentScreen.this.fieldIds.size())) {
					Integer cur = (Integer)FollowUpAppointmentScreen.this.fieldIds.get(FollowUpAppointmentScreen.this.selectedPosition);

					ActivityDataUtil.setFieldValue(FollowUpAppointmentScreen.this.appointment, EFollowUpAppointmentField.values()[cur], s.toString());
					FollowUpAppointmentScreen.this.fieldChanged(EFollowUpAppointmentField.values()[cur]);
				}
			}
			public void afterTextChanged(Editable s) {
			}
		}
		/**
		 * Lets a tap anywhere on a row act like a tap on its EditText, whose tag carries the row
		 * position.
		 */
		public class FieldClickListener implements View.OnClickListener {
			public EditText editText = null;
			public FieldClickListener(EditText editText){
				super();
				this.editText = editText;
			}
			public void onClick(View v) {
				clearFocus();
				onItemClicked(this.editText);
				v.requestFocus();
			}
		}
		/**
		 * Takes the row position from the view's tag, which getView set, and opens the matching
		 * editor through toggleSelectedItem.
		 */
		public void onItemClicked(View view) {
			int position = ((Integer)view.getTag()).intValue();
			selectedPosition = position;
			Integer cur = (Integer)FollowUpAppointmentScreen.this.fieldIds.get(position);
			isFieldClickable(EFollowUpAppointmentField.values()[cur.intValue()]);
			toggleSelectedItem(FollowUpAppointmentScreen.this.listView.getChildAt(position), position);
		}
		public FollowUpAppointmentAdapter(Context context, int textViewResourceId)
		{
			super(context, textViewResourceId);
			this.inflater = LayoutInflater.from(context);
		}
		public int getCount() {
			return FollowUpAppointmentScreen.this.fieldIds.size();
		}
		public Object getItem(int position) {
			return FollowUpAppointmentScreen.this.fieldIds.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public boolean hasStableIds() {
			return true;
		}
		/**
		 * Each call inflates a fresh layout, so convertView is not reused. Position 0 is the
		 * patient-name header; every other row shows a label and the field value in an EditText.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View theView = convertView;
			if (position == 0) {
				theView = this.inflater.inflate(R.layout.patient_name_header, null);
				TextView labelView = (TextView)theView.findViewById(R.id.patient_name_label);
				labelView.setText(patient.getFirstName() + " " + patient.getLastName());
			}
			else if (position > 0) {
				theView = this.inflater.inflate(R.layout.patient_details_item, null);

				TextView leftView = (TextView)theView.findViewById(R.id.cellLeftView);
				EditText rightView = (EditText)theView.findViewById(R.id.cellRightView);
				TextView rightViewReadonly = (TextView)theView.findViewById(R.id.cellRightViewReadonly);
				Switch rightViewSwitchButton = (Switch)theView.findViewById(R.id.cellRightSwitchButton);
				SegmentedRadioGroup segmentedRightView = (SegmentedRadioGroup)theView.findViewById(R.id.segmentedRightView);
				Button buttonRightView = (Button)theView.findViewById(R.id.buttonRightView);

				leftView.setSingleLine();
				rightView.setSingleLine();
				rightView.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						// Action 0 is ACTION_DOWN; recording the position on touch-down lets the
						// shared text watcher know the field before any text arrives. Returning
						// false lets normal click handling continue.
						if (event.getAction() == 0) {
							int position = (Integer)v.getTag();
							FollowUpAppointmentScreen.this.selectedPosition = position;
						}
						return false;
					}
				});
				rightView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						onItemClicked(v);
					}
				});
				rightView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					public void onFocusChange(View v, boolean hasFocus) {
						int position = (Integer)v.getTag();

						Integer cur = (Integer)FollowUpAppointmentScreen.this.fieldIds.get(position);
						if (hasFocus) {
							EditText editText = (EditText)v;
							// Puts the cursor at the end of the existing text whenever the field
							// gains focus.
							editText.setSelection(editText.getText().length());
						}
					}
				});
				Integer cur = (Integer)FollowUpAppointmentScreen.this.fieldIds.get(position);
				boolean isClickable = isFieldClickable(EFollowUpAppointmentField.values()[cur]);
				boolean isReadWrite = !isFieldReadOnly(EFollowUpAppointmentField.values()[cur]);

				// Only the EditText is shown in each row; the read-only, switch, segmented and
				// button widgets stay hidden.
				segmentedRightView.removeAllViews();
				rightView.removeTextChangedListener(this.textWatcher);
				rightView.setVisibility(View.VISIBLE);
				rightViewReadonly.setVisibility(View.INVISIBLE);
				rightViewSwitchButton.setVisibility(View.INVISIBLE);
				segmentedRightView.setVisibility(View.INVISIBLE);
				buttonRightView.setVisibility(View.INVISIBLE);
				rightView.addTextChangedListener(this.textWatcher);



				leftView.setText(getFieldLabel(EFollowUpAppointmentField.values()[cur]));
				if (isFieldRequired(EFollowUpAppointmentField.values()[cur])) {
					leftView.setTextColor(Color.RED);
				}
				else {
					leftView.setTextColor(Color.BLACK);
				}
				// The EditText cannot take focus, so values are changed only through the picker or
				// editor that a tap opens.
				rightView.setFocusable(false);
				// Each widget's tag is its row position, which the touch, click and focus handlers
				// read back.
				rightView.setTag(new Integer(position));
				rightViewReadonly.setTag(new Integer(position));
				rightViewSwitchButton.setTag(new Integer(position));
				buttonRightView.setTag(new Integer(position));
				segmentedRightView.setTag(new Integer(position));

				// The watcher is detached while setText loads the stored value, so filling the row
				// is not treated as a user edit.
				rightView.removeTextChangedListener(this.textWatcher);
				rightView.setText((String)ActivityDataUtil.getFieldValue(appointment, EFollowUpAppointmentField.values()[cur]));
				rightViewReadonly.setText((String)ActivityDataUtil.getFieldValue(appointment, EFollowUpAppointmentField.values()[cur]));
				rightView.addTextChangedListener(this.textWatcher);

				// The read-only view was set INVISIBLE above, so this branch always runs and every
				// field row gets a click listener.
				if (rightViewReadonly.getVisibility()==View.INVISIBLE) {
					theView.setOnClickListener(new FieldClickListener(rightView));
				}
			}
			return theView;
		}
		public boolean areAllItemsEnabled() {
			return true;
		}
		public int getItemViewType(int position) {
			return 1;
		}
		public boolean isEnabled(int position) {
			return true;
		}
		public int getViewTypeCount() {
			return super.getViewTypeCount();
		}
		/**
		 * Counts the header row too, so after buildFields the adapter is never empty.
		 */
		public boolean isEmpty() {
			return FollowUpAppointmentScreen.this.fieldIds.size() == 0;
		}
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
		}
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
		}
	}
}
