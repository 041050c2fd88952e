package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.Toast;
import app.ui.handlers.PatientDeleteConfirmListener;
import app.ui.handlers.PatientsCancelClickListener;
import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.renvorio.mdcoder.ui.dialog.TwoButtonActionSheetDialog;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.util.AppConstants;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Main patient list screen. Context menu ids are dispatched here, and it also receives callbacks
 * from the two-button sheet, the single item picker and the message web service.
 */
public class PatientsScreen extends GpsAwareScreen implements
        TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener,
        SingleItemPickerDialog.SingleItemPickerDialogListener,
        MessageWebServiceCallback {
	/**
	 * Mode ids passed to setDateForMode by menu items 59 and 60. Their values equal those item
	 * ids.
	 */
	public static final int chargesDateMode 		= 59;
	public static final int followUpDateMode 		= 60;

	/**
	 * Stored in pendingAction when a remote patient must be synced first. Cases 3 and 10 store the
	 * literals 4 and 6 instead.
	 */
	private static final int ACTION_DICTATION 		= 7;
	private static final int ACTION_DISCHARGE 		= 8;

	public PatientHelper patientHelper 			= null;
	public Button filterButton 					= null;

	/**
	 * Set only just before promptSyncPatient, to record which menu action started the sync.
	 */
	public int pendingAction;
	public Patient selectedPatient;
	public boolean dateFilterEnabled;
	public boolean videoCallNow;
	public Button actionButton;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Each handled id returns true to consume the event. Unknown ids reach the final false, so
		// default menu handling runs.
		switch (item.getItemId()) {
		case 2: {
			// connection / last sync status
			boolean isOnline = !loginHelper.isServerError() && isOnline();
			String s;
			// Branch order matters. An online, logged-in session reports the last sync time. The
			// synchronizing message shows only when online but not logged in.
			if (isOnline && loginHelper.isLoggedIn()) {
				java.util.Date lastSync = DateUtil.convertToDate(settingsManager.getLastSyncTime(), "MM-dd-yyyy HH:MM:SS");
				s = "Connected to server. Last synchronized on " + DateUtil.convertToString(lastSync, "EEE MMM dd HH:mm:ss ");
			} else if (isOnline && (loginHelper.isSynchronizing() || 
					SyncEngine.isSendingDirtyData() || SyncEngine.isSendingDirtyCharges())) {
				s = "Currently synchronizing with the server.";
			} else {
				java.util.Date lastSync = DateUtil.convertToDate(settingsManager.getLastSyncTime(), "MM-dd-yyyy HH:MM:SS");
				s = "Currently offline. Last synchronized on " + DateUtil.convertToString(lastSync, "EEE MMM dd HH:mm:ss ");
			}
			displayInfo(s);
			return true;
		}
		case 3: {
			// Cases 3, 10, 11 and 21 share one pattern. Each loads the patient and makes it
			// current. If loadRemotePatient returns true, it shows a wait dialog and defers the
			// action via pendingAction; otherwise it acts at once.
			if (rejectIfBusy()) return true;
			Patient patient = getSelectedPatient();
			if(patient != null) {
				loadPatient(patient);
				patientManager.setCurrentPatient(patient);
				// Captured before loadRemotePatient runs, so the sync prompt gets the flag as it
				// was beforehand.
				boolean searchResult = patient.isSearchResult();
				if(loadRemotePatient(patient)) {
					showPleaseWait();
					pendingAction = 4;
					promptSyncPatient(searchResult, patient);
				} else {
					refreshSearchState(false);
					codeManager.setCodeSearchMode(false);
					Intent intent = new Intent(Intent.ACTION_EDIT, null);
					intent.setClass(_this, ChangeLocationScreen.class);
					intent.putExtra("Mode", 4);
					// The result comes back to onActivityResult with request code 81.
					startActivityForResult(intent, 81);						
				}				
			}
			return true;
		}
		case 4: {
			hideMenu();
			
			// Resets the online count and forces a relogin, then reloads the list with no
			// selection.
			AppSingleton.getInstance();
			AppSingleton.setOnlineCount(0);
			SyncEngine.setRelogin(true);
			
			setSelectedPatient(null);
			asyncRefreshListViewData();
		} 	return true;
		case 6: {
			if (rejectIfBusy()) return true;
			Patient patient = getSelectedPatient();
			if(patient != null) {
				// Loads only when not yet loaded, unlike the remote-load cases, which always call
				// loadPatient.
				if (!patient.isFullyLoaded()) {
					loadPatient(patient);
				}
				patientManager.setCurrentPatient(patient);
				openSelectedPatient();
			}
		} return true;
		case 8: {
			openSelectedPatient2();			
		} return true;
		case 10: {
			if (rejectIfBusy()) return true;
			Patient patient = getSelectedPatient();
			if(patient != null) {
				loadPatient(patient);
				patientManager.setCurrentPatient(patient);
				boolean searchResult = patient.isSearchResult();
				if(loadRemotePatient(patient)) {
					showPleaseWait();
					pendingAction = 6;
					promptSyncPatient(searchResult, patient);
				} else {
					refreshSearchState(false);
					codeManager.setCodeSearchMode(false);
					Intent intent = new Intent(Intent.ACTION_EDIT, null);
					intent.setClass(_this, ChangeIndicatorsScreen.class);
					startActivityForResult(intent, 120);						
				}				
			}
		} return true;
		case 11: {
			if (rejectIfBusy()) return true;
            Patient patient = getSelectedPatient();
			if(patient != null) {
				loadPatient(patient);
				patientManager.setCurrentPatient(patient);
				boolean searchResult = patient.isSearchResult();
				if(loadRemotePatient(patient)) {
					showPleaseWait();
					pendingAction = ACTION_DICTATION;
					promptSyncPatient(searchResult, patient);
				} else {
					refreshSearchState(false);
					startAudioCapture();
				}				
			} 
			return true;
		}
		case 12: {
			Patient patient2 = getSelectedPatient();
			if(patient2 != null) {
				if (!patient2.isFullyLoaded()) { //load it if not yet
					loadPatient(patient2);	
				}				
				patientManager.setCurrentPatient(patient2);
				openMultiLineEdit(Integer.valueOf(1), 7, "Empty Text", "Patient Notes", patient2.getNotes());
			}
			return true;
		}
		case 22:
			callSupport();
			return true;
		case 49: {
			selectChangeMultiProvider();
		}return true;
		case 55: {
			selectChangeMultiTeams();
		}return true;
		case 48: {
			selectChangeMultiLocation();
		}return true;
		case 13:
			openPatientListFields(0);
			return true;
		case 33:
			openPatientListFields(1);
			return true;
		case 14:
			openPatientListFields(2);
			// Searches again only if the first filter already holds a field name.
			if (!StringUtil.isEmpty(settingsManager.getSettings().filterFieldName1))
				search();
			return true;
		case 15:
			openPatientListFields(3);
			if (!StringUtil.isEmpty(settingsManager.getSettings().filterFieldName2))
				search();
			return true;
		case 16: {
			// Name, value and location-code flag are cleared together so no stale part of filter 1
			// remains.
			settingsManager.getSettings().filterFieldName1 = "";
			settingsManager.getSettings().filterValue1 = "";
			settingsManager.getSettings().locationFilterCodeApplied = false;
			settingsManager.savePersistantState();
			search();
			showToast("Filter Removed");
		} return true;
		case 17: {
			settingsManager.getSettings().filterFieldName2 = "";
			settingsManager.getSettings().filterValue2 = "";
			settingsManager.getSettings().locationFilterCodeApplied2 = false;
			settingsManager.savePersistantState();
			search();
			showToast("Filter Removed");
		} return true;
		case 18: {
			// The choice arrives through the TwoButtonActionSheetDialogListener this class
			// implements.
			new TwoButtonActionSheetDialog(this, this, "Filter Patients By Those", "With Charges for Today", "Without Charges for Today").show();
		} return true;
		case 19: {
			settingsManager.setChargeFilterApplied(false);
			settingsManager.setChargeFilterWithCharges(false);
			settingsManager.savePersistantState();
			search();
			showToast("Filter Removed");
		} return true;
		case 27:
			// Flips the first sort direction. The settings are saved, the list is searched again,
			// and then the sort config is saved as well.
			settingsManager.getSettings().isAscending = !settingsManager.getSettings().isAscending;
			settingsManager.savePersistantState();
			search();
			saveSortConfig();
			return true;
		case 34:
			settingsManager.getSettings().isAscending2 = !settingsManager.getSettings().isAscending2;
			settingsManager.savePersistantState();
			search();
			saveSortConfig();
			return true;
		case 36: {
			clearSyncDateState();
			return true;
		}
		case 35: {
			showDatePicker(false);
			return true;
		}
		case 38: {
			finish();
		} return true;
		case 20: {
			startDischarge();
			hideMenu();
		} return true;
		case 29: {
			Patient patient = getSelectedPatient();
			if(patient != null) {
				if (!patient.isFullyLoaded()) { //load it if not yet
					loadPatient(patient);	
				}
				
				patientManager.setCurrentPatient(patient);
				// The new follow-up/discharge screen takes priority over the appointment screen.
				// With neither enabled, a plain note prompt carries the request.
				if (settingsManager.isEnableNewFollowUpDischarge()){
					Intent intent = new Intent(Intent.ACTION_EDIT, null);
					intent.setClass(_this, FollowUpDischargeScreen.class);//FollowUp
					intent.putExtra("followUpType", FollowUpDischargeScreen.EFollowUpType.kFuFollowUp.getValue());
					startActivityForResult(intent, 229);
				} else if (settingsManager.isEnableFollowupAppointment()){
					Intent intent = new Intent(Intent.ACTION_EDIT, null);
					intent.setClass(_this, FollowUpAppointmentScreen.class);//FollowUp
					startActivityForResult(intent, 247);
				} else {
					openMultiLineEdit(Integer.valueOf(0), 8, "Please provide an optional note to send along with your follow up request.", "Follow Up Request", "");
				}	
			}
		} return true;
		case 30: {
			// Cached follow-ups are cleared even when no patient is selected. The wait dialog is
			// shown after the request has started.
			settingsManager.getPatientFollowUps().clear();
			Patient patient = getSelectedPatient();
			if(patient != null) {
				if (!patient.isFullyLoaded()) { //load it if not yet
					loadPatient(patient);	
				}
				patientManager.setCurrentPatient(patient);
				patientHelper.getFollowUpRequestsForPatient(patient.getPatientId());	
				showPleaseWait();
			}

		} return true;
		case 21: {
			if (rejectIfBusy()) return true;
			Patient patient = getSelectedPatient();
			if(patient != null) {
				loadPatient(patient);
				patientManager.setCurrentPatient(patient);
				boolean searchResult = patient.isSearchResult();
				if(loadRemotePatient(patient)) {
					showPleaseWait();
					pendingAction = ACTION_DISCHARGE;
					promptSyncPatient(searchResult, patient);
				} else {
					refreshSearchState(false);
					dischargePatient();
				}				
			}
		}
		return true;
		case 5: {
			logout(null);
		} return true;
        case 37: {
			hideMenu();
			Intent intent = new Intent(Intent.ACTION_EDIT, null);
			intent.setClass(_this, ChangePassword.class);
			startActivityForResult(intent, 225);			
		return true;
        }

		case 32: {
			Patient patient3 = getSelectedPatient();
			// Asks for confirmation only; the YES listener receives the patient. The count shown
			// comes from getSubmittableChargesCount.
			new AlertDialog.Builder(_this)
			.setMessage("Are you sure you want to submit patient's " + patient3.getSubmittableChargesCount() + " charge(s)?")
			.setCancelable(false)
			.setPositiveButton("YES", new PatientDeleteConfirmListener(this, patient3))
					.setNegativeButton("NO", new PatientsCancelClickListener(this)).show();

		} return true;

		case 54: {
			// Sets the sign-off color to black. Case 53 clears it with an empty string.
			this.setSignOffColor(Constants.blackHexColor);
		} return true;
		case 53: {
			this.setSignOffColor("");
		} return true;

        case 9: {
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("message/rfc822");
			intent.putExtra(Intent.EXTRA_EMAIL  , new String[]{"support@vendor.example"});
				 
			// createChooser throws ActivityNotFoundException when no app can handle the intent, so
			// it is caught and a toast is shown instead.
			try {
				startActivity(Intent.createChooser(intent, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
			}
			hideMenu();
			
                     return true;
        }
        case 7: {
			WebViewScreen.showWebViewWithUrlAndTitleWithNavigation(this, "https://support.example", "Support site");
			hideMenu();
            return true;
        }
        case 47: {
			String url = AppConstants.Schedule_Demo_URL;
			WebViewScreen.showWebViewWithUrlAndTitle(_this, url, "Schedule a Demo");     
			hideMenu();
            return true;
        }
        // rendering provider choices
        case 41: {
			this.chooseRenderingProvider("Transient");             	
            return true;
        }
        case 39: {
			this.chooseRenderingProvider("Limited");             	
            return true;
        }
        case 40: {
			this.chooseRenderingProvider("Comprehensive");             	
            return true;
        }
        case 44: {
			this.chooseRenderingProvider("HD - Transient");             	
            return true;
        }
        case 42: {
			this.chooseRenderingProvider("HD - Limited");             	
            return true;
        }
        case 43: {
			this.chooseRenderingProvider("HD - Comprehensive");             	
            return true;
        }
        case 45: {
			this.chooseRenderingProvider("PD - Comprehensive");             	
            return true;
        }
        case 46: {
			this.chooseRenderingProvider("PD - Training");             	
            return true;
        }
        case 56: {
			this.chooseRenderingProvider("PD");             	
            return true;
        }
        case 50: {
			this.chooseRenderingProvider("AKI");             	
            return true;
        }  
        case 58: {
			this.chooseRenderingProvider("Comprehensive TH");             	
            return true;
        }               
        case 51: {
			// Checked once up front. The server update is sent only when online; otherwise only
			// the local save with updateRemote set remains.
			boolean usingWireless = this.isOnline();
			Patient patient = getSelectedPatient();
			if (patient != null){
				String color = patient.getColorFlag();
				// Only a BLACK flag is cleared. Any other color leaves the patient untouched.
				if ("BLACK".equals(color)) {
					patient.setColorFlag("");
					patient.setCacheChanged(true);
					patient.setUpdateRemote(true);
					SaveUtil.savePatient(patient, patient.getPatientId());
					if (usingWireless) {
						// Always true here, since it was set just above.
						if (patient.isUpdateRemote()) {
							List<Patient> patients = new ArrayList<Patient>();
							patients.add(patient);
							patientHelper.saveOrUpdatePatientDelayedDropToServer(patients, false);
						} 
					}
					asyncSearch();
				}
			}
            return true;
        }   
        case 57: {
			Patient patient3 = getSelectedPatient();
			if(patient3 != null) {
				asyncShowPleaseWait("Please wait...");
				this.loadMipsForRemotePatientThread(patient3); 
			}
            return true;
        }  
        case 61:
            return true;
        case 62: {
			videoCallNow = false;
			// Uses the selectedPatient field rather than getSelectedPatient(), and passes false as
			// the MeetNow extra.
			patientManager.setCurrentPatient(selectedPatient);
			Intent intent = new Intent(this, AppointmentScreen.class);
			intent.putExtra("MeetNow",videoCallNow);
			startActivityForResult(intent, 277);
            return true;
        } 
        case 52: {
			// Clears every filter at once, unlike 16, 17 and 19, which each clear one.
			settingsManager.clearAllFilters();
			showToast("Filter Removed");
			search();
            return true;
        }        
		case 59: {   
			setDateForMode(chargesDateMode);         	
            return true;
        }
		case 60: {       
			setDateForMode(followUpDateMode);         	
            return true;
        }
        }
		return false;
	}

}
