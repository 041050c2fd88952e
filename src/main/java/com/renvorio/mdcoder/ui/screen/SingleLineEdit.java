/*
 * Single-line editor screen that loads one field value from the shared working data in
 * ActivityDataManager, lets the user change it, and writes it back on save. The integer mode from
 * the launching intent picks which working object onCreate reads and which one
 * onOptionsItemSelected writes, so a new mode needs a branch in each. In mode 8 the text is
 * instead sent to the server as a follow-up request through PatientHelper. That text can be
 * prefixed with a note template picked in showNoteTemplateDialog, and the screen finishes when the
 * request call returns or when rpcResultCallback reports the reply. Saves and follow-ups set
 * RESULT_CODE_EDIT_TEXT_OK, while back and home set RESULT_CODE_EDIT_TEXT_CANCEL.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.ActivityDataUtil;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.NoteTemplate;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.BigVector;

import java.util.Map;

public class SingleLineEdit extends RpcAwareScreen
{
	/**
	 * The read and write ladders compare mode against literal numbers, not these constants, so
	 * changing a constant's value also means changing the matching literals.
	 */
	public static final int PATIENT_MODE = 1;
	public static final int CASE_MODE = 2;
	public static final int CASE_VISIT_MODE = 3;
	public static final int VISIT_MODE = 4;
	public static final int CHARGE_LOC_PROC_DT_MODE = 5;
	public static final int CHARGE_MODE = 6;
	public static final int GENERIC_STRING_MODE = 7;
	public static final int GENERIC_STRING_MODE_FOLLOW_UP = 8;
	public static final int CHARGE_LOC_PROC_DT_DISCHARGE_MODE = 9;
	public static final int FOLLOWUP_DISCHARGE_MODE = 10;
	public static final int FOLLOWUP_APPOINTMENT_MODE = 11;

	/**
	 * Taken from the "id" extra. In modes 10 and 11 it indexes the follow-up enum values, so it
	 * must lie within that enum's range or the save throws ArrayIndexOutOfBoundsException.
	 */
	public Integer fieldId;
	/**
	 * Set from the "Mode" extra. If that extra is absent getInt returns 0, which matches no
	 * branch, so the box opens empty and save writes nothing but still finishes with an OK result.
	 */
	public int mode = 1;
	public String value;
	public EditText textEdit;

	public boolean templateLoaded = false;

	public TextView templateButton = null;

	/**
	 * Created only in mode 8, and only the mode 8 save branch uses it, so it stays null in every
	 * other mode.
	 */
	public PatientHelper patientHelper;
	
	/**
	 * Set when the "ReadOnly" string extra equals "true" in any case. It disables the text box and
	 * swaps the save menu for the main menu.
	 */
	public boolean readOnly = false;
	
	/**
	 * The original hint is kept so a chosen template can be shown in front of it without losing
	 * it.
	 */
	public String hintText = "";
	/**
	 * Value of the chosen note template. It stays empty until OK is pressed in the picker, and
	 * while it is empty the follow-up text is sent without a prefix.
	 */
	public String selectedTemplateValue = "";

	@Override
	public void onCreate( Bundle icicle )
	{
		super.onCreate( icicle );
		
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();

		// The extras bundle is used without a null check, so this screen must be started with
		// extras.
		fieldId = new Integer(extras.getInt("id"));
		String text = extras.getString("label");
		String hint = extras.getString("hint");
		mode = extras.getInt("Mode");

		String readonlyStr = extras.getString("ReadOnly");

		String titleText = "";

		if (text != null)
		{
			// Colons are stripped from the label for the title, so "Chief complaint:" becomes
			// "Chief complaint".
			titleText = text.replace(":", "");
		}
		else
		{
			titleText = "Enter Value";
		}

		setTitle(titleText);

		View contentView = LayoutInflater.from(this).inflate(R.layout.text_area_activity, null);

		textEdit = contentView.findViewById(R.id.text_area_control);
		textEdit.setSingleLine(true);

		if (readonlyStr != null && readonlyStr.equalsIgnoreCase("true"))
		{
			textEdit.setEnabled(false);
			readOnly = true;
		}
			
		// Only follow-up mode needs the helper, because only its save sends a request.
		if (8 == mode)
			patientHelper = new PatientHelper(this, this, loginHelper);

		if (!StringUtil.isEmpty(hint))
		{
			hintText = hint;
			textEdit.setHint(hint);
		}
		else
		{
			hintText = "";
			textEdit.setHint("");
		}

		// Default for modes with no read branch, including 10 and 11, which therefore open with an
		// empty box.
		value = "";

		if(1 == mode)
		{
			value = ActivityDataUtil.getFieldValue(ActivityDataManager.getWorkingPatient(), fieldId, ActivityDataManager.getUdfFields());
		}
		else if(3 == mode || 2 == mode)
		{
			// Modes 2 and 3 share one lookup that receives both the working case and the working
			// visit.
			value = ActivityDataUtil.getFieldValue(ActivityDataManager.getWorkingCase(), ActivityDataManager.getWorkingVisit(), fieldId, ActivityDataManager.getUdfFields());
		}
		else if(4 == mode)
		{
			value = ActivityDataUtil.getFieldValue(ActivityDataManager.getWorkingVisit(), fieldId, ActivityDataManager.getUdfFields());
		}
		else if (5 == mode)
			value = (String)ActivityDataUtil.getFieldValue(ActivityDataManager.getLocationDateVO(), ActivityDataManager.getWorkingCase(), 
					ActivityDataManager.getWorkingVisit(), fieldId, ActivityDataManager.getUdfFields(),ActivityDataManager.getWorkingPatient() );
		else if (9 == mode)
			value = (String)ActivityDataUtil.getFieldValueDischarge(ActivityDataManager.getLocationDateVO(), fieldId);
		else if(6 == mode)
			value = ActivityDataUtil.getFieldValue(ActivityDataManager.getWorkingCharge(), fieldId, ActivityDataManager.getUdfFields());
		else if(7 == mode || 8 == mode)
		{
			// Modes 7 and 8 edit one shared string held by ActivityDataManager rather than a field
			// of a working object.
			value = ActivityDataManager.getGenericString();
		}

		textEdit.setText(value);
		
		templateButton = ((TextView)contentView.findViewById(R.id.select_note_template_button));
		// The button is hidden by default and shown only in mode 8, where a template can prefix
		// the follow-up message.
		templateButton.setVisibility(View.INVISIBLE);

		templateButton.setOnClickListener
		(
				new View.OnClickListener() 
				{
		            public void onClick(View v) 
		            {
		            	SingleLineEdit.openTemplateDialog( SingleLineEdit.this );
		            }
		        }
		);

		setContentView(contentView);

		// In mode 8 the picker opens right after the content is set, so a template is offered
		// before the user types.
		if (8 == mode)
		{
			templateButton.setVisibility(View.VISIBLE);

			if (!templateLoaded)
				showNoteTemplateDialog();
		}
	}

	public static void openTemplateDialog(final SingleLineEdit singleLineEdit)
	{
		singleLineEdit.showNoteTemplateDialog();
	}

	public final void showNoteTemplateDialog()
	{
		// If there are no templates the method returns without a dialog and the hint is left
		// unchanged.
		final BigVector noteTemplates = AppSingleton.getInstance().getPicklistManager().getNoteTemplates();

		if (null == noteTemplates || noteTemplates.isEmpty())
			return;

		int templateCount = noteTemplates.size();

		final String mTemplateNames [] = new String [templateCount];

		for (int i = 0; i < templateCount; i++)
		{
			mTemplateNames[i] = ((NoteTemplate)noteTemplates.get(i)).getLabel();
		}

		// A one-element array is used because the anonymous listeners cannot assign a local
		// variable. The choice listener writes the tapped index and the OK listener reads it, and
		// since it starts at 0, pressing OK without tapping selects the first template.
		final int [] mSelectedTemplate = {0};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle("Please select a template:")
		        .setCancelable(false)
		           .setSingleChoiceItems(mTemplateNames, mSelectedTemplate[0],
		                    new DialogInterface.OnClickListener()
		           {
		            	  public void onClick(DialogInterface dialog, int item)
		            	  {
		            		  mSelectedTemplate[0] = item;
		            	  }
		          }
		        )
				.setPositiveButton(R.string.alert_dialog_ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int id)
					{
						int actualSelectedTemplate = mSelectedTemplate [0];
						selectedTemplateValue = ((NoteTemplate)noteTemplates.get(actualSelectedTemplate)).getValue();
						// Only the hint changes, not the text. For example, template value
						// "Recheck" with hint "Notes" gives "[Template: Recheck] - Notes".
						textEdit.setHint(new StringBuilder("[Template: ")
								.append(selectedTemplateValue)
								.append("] - ")
								.append(hintText)
								.toString());
					}
				})
				.setNegativeButton(R.string.alert_dialog_cancel, new DialogInterface.OnClickListener()
				{
					// Cancel keeps any earlier selection and hint.
					@Override
					public void onClick(DialogInterface dialog, int id)
					{

					}
				})
				.create();

		builder.show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		if (readOnly)
		{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main, menu);
		}
		else
		{
			getMenuInflater().inflate(R.menu.menu_action_save, menu);
		}
	  
		return true;
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		switch (keyCode) 
        {
         // Back finishes as a cancel without writing anything, even if the text was edited.
         case KeyEvent.KEYCODE_BACK:
        	setResult(ActivityDataManager.RESULT_CODE_EDIT_TEXT_CANCEL);
            finish();
            return (true); 
        }
                 
        return super.onKeyDown(keyCode, event);      
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Handle item selection
		switch (item.getItemId()) 
		{
		case R.id.action_save_action:
			// The text is saved as typed: it is not trimmed or checked for being empty.
			String result = this.textEdit.getText().toString();
			
			if(1 == mode)
			{
				ActivityDataUtil.setFieldValue(ActivityDataManager.getWorkingPatient(), fieldId, result, ActivityDataManager.getUdfFields());
			}
			else if(3 == mode || 2 == mode)
			{
				ActivityDataUtil.setFieldValue(ActivityDataManager.getWorkingCase(), ActivityDataManager.getWorkingVisit(), fieldId, result, ActivityDataManager.getUdfFields());
			}
			else if(4 == mode)
			{
				ActivityDataUtil.setFieldValue(ActivityDataManager.getWorkingVisit(), fieldId, result, ActivityDataManager.getUdfFields());
			}
			else if (5 == mode)
			{
				ActivityDataUtil.setFieldValue(ActivityDataManager.getLocationDateVO(), ActivityDataManager.getWorkingCase(), 
						ActivityDataManager.getWorkingVisit(), fieldId, result, ActivityDataManager.getUdfFields(), ActivityDataManager.getWorkingPatient() );
			}
			else if (9 == mode)
			{
				ActivityDataUtil.setFieldValueDischarge(ActivityDataManager.getLocationDateVO(), fieldId, result );
			}
			else if(6 == mode)
			{
				ActivityDataUtil.setFieldValue(ActivityDataManager.getWorkingCharge(), fieldId, result, ActivityDataManager.getUdfFields());
			}
			else if(7 == mode)
			{
				// In mode 7 the typed text replaces the shared generic string.
				ActivityDataManager.setGenericString( ( 8 == mode && !StringUtil.isEmpty(selectedTemplateValue) ? 
						new StringBuilder().append(selectedTemplateValue).append(" - ").append(result).toString() 
							: result  ) );
			}
			else if(10 == mode)
			{
				// The field id is taken as an ordinal of EFollowUpDischargeField, so id 0 writes
				// that enum's first constant.
				ActivityDataUtil.setFieldValue( ActivityDataManager.getWorkingFollowUpDischarge(), 
								FollowUpDischargeScreen.EFollowUpDischargeField.values()[fieldId], result  );
			}
			else if(8 == mode)    // follow up
			{
				// handle sending notification to the server...
				
				showPleaseWait();
				
				// The follow-up goes to the patient currently selected in patientManager, not to
				// the working patient used by the other modes.
				Patient currentPatient = patientManager.getCurrentPatient();
				
				// With template value "Recheck" and text "labs" the message is "Recheck - labs".
				// With no template it is just "labs".
				String finalMessage = ( ( (8 == mode) && !StringUtil.isEmpty(selectedTemplateValue) ) ? new StringBuilder()
						.append(selectedTemplateValue).append(" - ").append(result).toString() : result );

				// When the request call returns false the user is told the request is queued.
				// Either way this branch returns here, skipping the shared OK result below,
				// because both submit methods set their own result and finish.
				if (!patientHelper.sendRequestFollowUpForPatientByKey(currentPatient.getPatientId(), finalMessage))
				{
					followupSubmitFailed();
				}
				else
				{
					followupSubmitSuccess();
				}

				return (true);
			}
			else if(11 == mode)   // create follow up appointment
			{
				ActivityDataUtil.setFieldValue( ActivityDataManager.getWorkingFollowUpAppointment(), 
								FollowUpAppointmentScreen.EFollowUpAppointmentField.values()[fieldId], result  );
			}
			
			// Every save branch except follow-up falls through to this OK result and finish.
			setResult(ActivityDataManager.RESULT_CODE_EDIT_TEXT_OK);
			finish();
			return true;
		case android.R.id.home:
			setResult(ActivityDataManager.RESULT_CODE_EDIT_TEXT_CANCEL);
		    finish();
		    return (true); 
	    default:
	    	return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void rpcResultCallback( String methodName, String callId, RpcErrorStatus status, Map resultMap ) throws Exception
	{
		// The wait indicator is hidden for every reply, whatever its method or status.
		asyncHidePleaseWait();

		// Only saveSendPatientByKeyToFollowUp replies act on the screen. A successful call whose
		// ResultStatus is not S_OK only hides the wait indicator.
		if (!status.isSuccess())
		{
			if (methodName.equals("saveSendPatientByKeyToFollowUp"))
			{
				asyncFollowupSubmitFailed();
			}
		}
		else if ((null != resultMap) && ((String)resultMap.get("ResultStatus")).equals("S_OK")) 
		{
			if (methodName.equals("saveSendPatientByKeyToFollowUp"))
			{
				asyncFollowupSubmitSuccess();
			}
		}
	}

	public void asyncFollowupSubmitSuccess()
	{
		// Posting to the handler runs followupSubmitSuccess on the handler's thread instead of
		// inside the RPC callback.
		getHandler().post( new Runnable()
		{
			@Override
			public void run()
			{
				followupSubmitSuccess();
			}
		});
	}

	public void asyncFollowupSubmitFailed()
	{
		// Posting to the handler runs followupSubmitFailed on the handler's thread for the same
		// reason.
		getHandler().post( new Runnable()
		{
			@Override
			public void run()
			{
				followupSubmitFailed();
			}
		});
	}

	public void followupSubmitSuccess()
	{
		showToast( "Followup request submitted." );
		setResult( ActivityDataManager.RESULT_CODE_EDIT_TEXT_OK );
		finish();
	}

	public void followupSubmitFailed()
	{
		// The failure path still returns an OK result, matching the message that the request is
		// queued for upload later.
		displayInfo( "Network unavailable. Request queued for upload later." );
		setResult( ActivityDataManager.RESULT_CODE_EDIT_TEXT_OK );
		finish();
	}
}
