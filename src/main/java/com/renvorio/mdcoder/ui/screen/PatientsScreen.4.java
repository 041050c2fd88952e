package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.PicklistManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.renvorio.mdcoder.ui.dialog.TwoButtonActionSheetDialog;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.ChargeEntryUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.PatientHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.apache.commons.lang3.StringUtils;

/**
 * Patient list screen that routes results from the screens it launches into list refreshes, saved
 * filter settings, patient saves and handoffs.
 */
public class PatientsScreen extends GpsAwareScreen implements TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener,
		SingleItemPickerDialog.SingleItemPickerDialogListener, MessageWebServiceCallback {
	public String filterText;
	public String handoffNoteValue;

	public PatientHelper patientHelper = null;

	public EditText searchEditText = null;

	public int currentMode = 1;

	public MDTVector allPatients;

	public boolean dateFilterEnabled;
	public int pendingAction;
	public int scrollPosition;
	public Patient contextPatient;
	public int selectedIndex;

	public boolean bringPatientIntoView;
	public boolean pullPatientsFromRemote;
	public boolean expandPatientInViewOnScroll;

	public List<Patient> teamPatients;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		// Request 5 results differ only in the flags they set. 7 and 129 focus and expand the
		// patient, 258 focuses without expanding, and 274 only adds it. 129 also asks for a remote
		// pull. The flags are set before asyncSearch so that search can act on them.
		if (requestCode == 5)
		{
			if (resultCode == 7)
			{
				setSelectedPatient(ActivityDataManager.getPatientToFocus());

				addNewlyAddedPatient();
				bringPatientIntoView = true;
				expandPatientInViewOnScroll = true;
				asyncSearch();
			}
			else if (resultCode == 258)
			{
				setSelectedPatient(ActivityDataManager.getPatientToFocus());

				addNewlyAddedPatient();
				bringPatientIntoView = true;
				expandPatientInViewOnScroll = false;
				asyncSearch();
			}
			else if (resultCode == 274)
			{
				addNewlyAddedPatient();
				bringPatientIntoView = false;
				expandPatientInViewOnScroll = false;
				asyncSearch();
			}
			else if (resultCode == 129)
			{
				setSelectedPatient(ActivityDataManager.getPatientToFocus());

				addNewlyAddedPatient();
				bringPatientIntoView = true;
				expandPatientInViewOnScroll = true;
				pullPatientsFromRemote = true;
				asyncSearch();
			}
			else
			{
				refreshListView();
			}

		}
		else if (requestCode == 259)
		{
			if (resultCode == 7)
			{
				postDeferredRefresh();
				refreshListView();
			}
			else
			{
				// Any result other than 7 abandons the pending action.
				pendingAction = 0;
				refreshListView();
			}
		}
		else if (requestCode == 45)
		{
			if (resultCode == 47
					|| resultCode == 46
					|| resultCode == 273)
			{
				refreshListView();
			}
		}
		else if (requestCode == 253)
		{
			if (resultCode == 255
					|| resultCode == 254
					|| resultCode == 273)
			{
				refreshListView();
			}
		}
		else if (requestCode == 102)
		{
			// No follow-up needed for this request.
		}
		else if (requestCode == 108)
		{
			if (resultCode == 109)
			{
				search();
			}
		}
		else if (requestCode == 81)
		{
			if (resultCode == 82)
			{
				// Scrolling to the edited patient happens only when the user setting enables it.
				// Otherwise the search runs without moving the list.
				if (settingsManager.isScrollToPatientAfterEdit())
				{
					bringPatientIntoView = true;
					expandPatientInViewOnScroll = true;
				}
				search();
			}
		}
		else if (requestCode == 120)
		{
			if (resultCode == 121)
			{
				if (settingsManager.isScrollToPatientAfterEdit())
				{
					bringPatientIntoView = true;
					expandPatientInViewOnScroll = true;
				}
				search();
			}
		}
		else if (requestCode == 90)
		{
			// Both results rerun the search, but only the sort result (91) persists the sort
			// configuration.
			if (resultCode == 91 || resultCode == 113)
			{
				search();
				if (resultCode == 91)
				{
					saveSortConfig();
					showToast("Sort Applied");
				}
				else
				{
					showToast("Filter Applied");
				}
			}
		}
		else if (requestCode == 39)
		{
			if (resultCode == 41)
			{
				refreshListView();
			}
		}
		else if (requestCode == 87)
		{
			if (resultCode == 88)
			{
				refreshListViewData();
			}
		}
		else if (requestCode == 99)
		{
			if (resultCode == 100)
			{
				refreshListView();
			}
		}
		else if (requestCode == 48)
		{
			if (resultCode == 51)
			{
				refreshTitle();
			}
		}
		else if (requestCode == 130)
		{
			if ((resultCode == 131) ||
					(resultCode == 132))
				{
					refreshListView();
				}
		}
		else if (requestCode == 133)
		{
			if (resultCode == 136)
			{
				dischargeDialogDone();
			}
		}
		else if (requestCode == 2)
		{
			// Notes are applied only in mode 1. Change flags are set before the local save so the
			// saved copy carries them, and the remote update is attempted only when online.
			if (resultCode == 4 && currentMode == 1)
			{
				Patient currentPatient = patientManager.getCurrentPatient();
				currentPatient.setNotes(ActivityDataManager.getGenericString());
				currentPatient.setCacheChanged(true);
				currentPatient.setUpdateRemote(true);
				SaveUtil.savePatient(currentPatient);
				if (isOnline())
				{
					patientHelper.saveOrUpdatePatient(currentPatient);
				}
			}
		}
		else if (requestCode == 173)
		{
			if (resultCode == 175)
			{
				skipDialogDone();
			}
		}
		else if (requestCode == 170)
		{
			if (resultCode == RESULT_OK)
			{
				// An empty path or a missing file counts as a camera failure and clears
				// pendingAction, the same as a cancelled capture.
				String target = SettingsManager.getTempCameraImagePath(this);

				if (!StringUtils.isEmpty(target) && new File(target).exists())
				{
					openImagePreview(target, false, false, true);
				}
				else
				{
					asyncDisplayInfo("Error retrieving image from camera.");
					pendingAction = 0;
				}
			}
			else
			{
				pendingAction = 0;
			}
		}
		else if (requestCode == 177)
		{
			if (resultCode == 178 || resultCode == 179)
			{
				SyncEngine.setSendAttachmentsNow(true, false, true);
			}
		}
		else if (requestCode == 243)
		{
			if (resultCode == 97)
			{
				PicklistManager picklistManager = AppSingleton.getInstance().getPicklistManager();

				ArrayList selectedChoices = picklistManager.getSelectedChoices();
				if (selectedChoices != null && selectedChoices.size() > 0)
				{
					settingsManager.setMultiProviderFilter(UdfUtil.getValuesDesc(selectedChoices));
				}
				else
				{
					settingsManager.setMultiProviderFilter("");
				}
				// The filter flag follows whether the stored string is non-empty, so an empty
				// selection stores "" and switches provider filtering off.
				if (!StringUtils.isEmpty(settingsManager.getMultiProviderFilter()))
				{
					settingsManager.setFilterByProvider(true);
				}
				else
				{
					settingsManager.setFilterByProvider(false);
				}
				settingsManager.saveSettings();
				search();
			}
		}
		else if (requestCode == 272)
		{
			if (resultCode == 97)
			{
				PicklistManager picklistManager = AppSingleton.getInstance().getPicklistManager();

				ArrayList selectedChoices = picklistManager.getSelectedChoices();
				if (selectedChoices != null && selectedChoices.size() > 0)
				{
					settingsManager.setMultiTeamsFilter(UdfUtil.getValuesDesc(selectedChoices));
				}
				else
				{
					settingsManager.setMultiTeamsFilter("");
				}

				if (!StringUtils.isEmpty(settingsManager.getMultiTeamsFilter()))
				{
					settingsManager.setFilterByTeams(true);
				}
				else
				{
					settingsManager.setFilterByTeams(false);
				}
				settingsManager.saveSettings();
				search();
			}
		}
		else if (requestCode == 238)
		{
			if (resultCode == 97)
			{
				PicklistManager picklistManager = AppSingleton.getInstance().getPicklistManager();

				ArrayList selectedChoices = picklistManager.getSelectedChoices();
				if (selectedChoices != null && selectedChoices.size() > 0)
				{
					// Each choice is trimmed and followed by ";", so ["North ", "East"] is stored
					// as "North;East;", keeping the trailing separator.
					StringBuffer lb = new StringBuffer("");
					for (int i = 0; i < selectedChoices.size(); i++)
					{
						lb.append(((String) selectedChoices.get(i)).trim()).append(";");
					}

					settingsManager.setMultiLocationFilter(lb.toString());
				}
				else
				{
					settingsManager.setMultiLocationFilter("");
				}
				if (!StringUtils.isEmpty(settingsManager.getMultiLocationFilter()))
				{
					settingsManager.setFilterByMultiLocation(true);
				}
				else
				{
					settingsManager.setFilterByMultiLocation(false);
				}

				// Clearing every location also clears the teams filter and its flag, so a teams
				// filter never survives without a location filter.
				if (StringUtils.isEmpty(settingsManager.getMultiLocationFilter()) && !StringUtils.isEmpty(settingsManager.getMultiTeamsFilter()))
				{
					settingsManager.setMultiTeamsFilter("");
					settingsManager.setFilterByTeams(false);
				}

				settingsManager.saveSettings();
				search();
			}
		}
		else if (requestCode == 9)
		{
			if (resultCode == 11)
			{
			    handoffNoteValue = ActivityDataManager.getSelectedValue();
			    // handoffNoteValue is kept in a field because the "No" button and the note screen
			    // result (request 263) save with it later. When handoff notifications are off, or
			    // the user answers "No", the handoff is saved with an empty note.
			    if(settingsManager.isEnableHandOffNotifications()){

			        new AlertDialog.Builder(_this).setMessage("Do you want to enter a Handoff note?")
	                .setCancelable(false)
	                .setPositiveButton("Yes", new DialogInterface.OnClickListener()
	                {
	                  @Override
	                  public void onClick(DialogInterface dialog, int which)
	                  {
	                     showTodayPatients(PatientsScreen.this);
	                  }
	                })
	                .setNegativeButton("No", new DialogInterface.OnClickListener()
	                {
	                  @Override
	                  public void onClick(DialogInterface dialog, int which)
	                  {
	                      saveHandOffPatients(handoffNoteValue, "");
	                  }
	                }).show();

			    }else{

			        saveHandOffPatients(handoffNoteValue, "");
			    }
			}
		}
		else if (requestCode == 271)
		{
			if (resultCode == 11)
			{
				String multiTeamsFilter = ActivityDataManager.getSelectedValue();

				// An empty team list does nothing. Each patient gets default UDF values before its
				// team UDF text is set, and is then saved locally. The dirty sync starts only
				// after every patient is saved and the list refresh is queued.
				if (!teamPatients.isEmpty())
				{
					Udf teamsPatientUdf = UdfUtil.getTeamsPatientUdf();

					asyncShowPleaseWait();

					for(Patient patient : teamPatients)
					{
						UdfUtil.populatePatientDefaultUdfValues(patient);

						if (teamsPatientUdf!=null)
						{
							UdfInfo udfInfo = patient.getUdfInfoForKey(teamsPatientUdf.getKey());
							if(udfInfo!=null){

								udfInfo.setTextUdfValue(multiTeamsFilter);
							}
						}

						patient.setCacheChanged(true);
						patient.setUpdateRemote(true);
						SaveUtil.savePatient(patient);
					}

					asyncHidePleaseWait();

					asyncRefreshListView();

					DirtySyncTask dirtySync = new DirtySyncTask(null);
					dirtySync.execute(new Void[0]);
				}
			}
		}
		else if (requestCode == 275)
		{
			if (resultCode == 11)
			{
				filterText = ActivityDataManager.getSelectedValue();
				applySelectedValue();
			}
		}
		else if (requestCode == 263)
		{
			if (resultCode == 267)
			{
				// Result 267 carries the typed note in the "noteString" extra. Result 265 saves
				// the handoff with an empty note.
				String noteText = data.getExtras().getString("noteString");
				saveHandOffPatients(handoffNoteValue, noteText);
			}
			else if (resultCode == 265)
			{
				saveHandOffPatients(handoffNoteValue, "");
			}
		}
		else if (requestCode == 250)
		{
			if (resultCode == 251)
			{
				// This local filterText shadows the field. Only a non-empty selection replaces the
				// search box text.
				String filterText = ActivityDataManager.getSelectedValue();

				if (!StringUtils.isEmpty(filterText))
				{
					searchEditText.setText(filterText);
				}
			}
		}
		else if (requestCode == 235)
		{
			if (resultCode == 236)
			{
				// While an action is pending, the ask-to-add-charge flag is cleared first, so the
				// deferred refresh runs and the add-charge prompt below is skipped.
				if (pendingAction != 0)
				{
					ActivityDataManager.setAskToAddChargeAfterNewPatient(false);
					postDeferredRefresh();
				}

				if (ActivityDataManager.isAskToAddChargeAfterNewPatient())
				{
					ActivityDataManager.setAskToAddChargeAfterNewPatient(false);
					delayedAskAddCharge();
				}

			}
			else if (resultCode == 256)
			{
				launchCamera();
			}
			else if (resultCode == 257)
			{
				launchAttachmentPicker();
			}
			else
			{
				pendingAction = 0;
			}
		}
		else if (requestCode == 87)
		{
			if (resultCode == 88)
			{
				refreshListView();
			}
		}
		else if (requestCode == 277 && resultCode == 7)
		{
			// No follow-up needed for this result.
		}
		else
		{
			// Unmatched request codes go to charge entry, and only when not in code search mode.
			// ChargeEntryUtil sees the result before any refresh below runs.
			int operatingMethod = ActivityDataManager.getOperatingMethod();

			if (!codeManager.isCodeSearchMode())
			{
				ChargeEntryUtil.onActivityResult(requestCode, resultCode, data, operatingMethod, this, isOnline());

				if (requestCode == 63)
				{
					if (resultCode == 64)
					{
						refreshListView();
					}
				}
				else if (requestCode == 60)
				{
					if (resultCode == 61)
					{
						refreshListView();
					}
				}
				else if (requestCode == 72)
				{
					if (resultCode == 73)
					{
						refreshListView();
					}
				}
				else if (requestCode == 75)
				{
					if (resultCode == 76)
					{
						refreshListView();
					}
				}
				else if (requestCode == 78)
				{
					if (resultCode == 79)
					{
						refreshListView();
					}
				}
				else if (requestCode == 117)
				{
					if (resultCode == 118 || resultCode == 126)
					{
						refreshListView();
					}
				}
				else if (requestCode == 84)
				{
					if (resultCode == 85)
					{
						refreshListView();
					}
				}
				else if (requestCode == 207)
				{
					if (resultCode == RESULT_OK && data != null)
					{
						try
						{
							Uri selectedImage = data.getData();
							String[] filePathColumn =
							{ MediaStore.Images.Media.DATA };
							// Resolves the picked image to a file path through the MediaStore DATA
							// column. Any exception during the lookup reports failure and clears
							// pendingAction.
							Cursor cursor = getContentResolver().query(selectedImage,
									filePathColumn, null, null, null);
							cursor.moveToFirst();
							openImagePreview(cursor.getString(cursor.getColumnIndex(filePathColumn[0])), false, true, false);
							cursor.close();
						}
						catch (Exception e)
						{
							displayInfo("Failed to import image.");
							pendingAction = 0;
						}
					}
					else
					{
						pendingAction = 0;
					}
				}
			}
		}

	}

	/**
	 * Picker results go through the same dispatch as activity results.
	 */
	@Override
	public void onActivityResultPicker(int requestCode, int resultCode, Intent data) {

		onActivityResult(requestCode, resultCode, data);

	}

	public void onClose() {

		closeApplication();

	}
}
