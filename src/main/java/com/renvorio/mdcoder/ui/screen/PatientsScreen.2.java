package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import app.ui.handlers.PatientsContextMenuListener2;
import app.ui.handlers.PendingActionRunner;
import app.ui.handlers.VideoLibraryLoader;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.renvorio.mdchatter.inbox.InboxActivity;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.PatientManager;
import com.renvorio.mdcoder.dao.SpecialtyManager;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.renvorio.mdcoder.ui.dialog.TwoButtonActionSheetDialog;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.CaseTypeVisibilityUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.ThreadHelperUtil;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.meltenix.utils.Utilities;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class PatientsScreen extends GpsAwareScreen implements TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener, SingleItemPickerDialog.SingleItemPickerDialogListener, MessageWebServiceCallback
{
	public void completedSendAttachmentsNow(boolean success)
	{
		displayAsyncMessage("Successfully uploaded all attachments.");
	}

	@Override
	public void didLoadFirstTime()
	{
		showTips();
		if (!settingsManager.isShowSchedulerOnLogin())
			return;

		if (!settingsManager.isEnableSchedulerMode())
			return;

		showScheduleView();
	}

	public Vector visiblePatients = new Vector<>();
	public Vector filteredPatientVector = new Vector<>();
	public PatientHelper patientHelper = null;
	public SwipeListView listView;
	public TextView emptyStateText;
	public Button addButton;
	public Button actionButton;
	public boolean searchActive = false;
	public EditText searchEditText = null;
	public MDTVector allPatients;
	public BigVector allPatients2;
	public ArrayList<String> itemKeys;
	public ArrayList<Integer> sectionPositions;
	public Patient loadedPatient;
	public Date scheduleDate;
	public boolean dateFilterEnabled;
	public boolean dateFilterActive;
	public boolean mipsFilterActive;
	public int pendingAction;
	public int lastErrorCode;
	public boolean logoutInProgress;
	public Patient selectedPatient;
	public Patient pendingPatient;
	public int selectedIndex;
	public boolean highlightChanged;
	public boolean forceScroll;
	public boolean highlightPatientVisible;
	public BigVector batchDischargeSelections;

	public Case currentCase;
	public Visit currentVisit;
	public List<Patient> admitPatients;
	public List<Patient> addVisitPatients;

	/**
	 * Points the patient's current case and visit at the visit whose appointment falls on the same
	 * date as appointmentDate. Null or empty cases or visits are skipped. If nothing matches, the
	 * current objects stay as they were.
	 */
	public static void setCurrentCaseAndVisitForPatientAppointmentDate(Patient thePatient, Date appointmentDate)
	{
		if (thePatient.getCases() != null && thePatient.getCases().size() > 0)
		{
			for (int j = 0; j < thePatient.getCases().size(); j++)
			{
				Case thePatientCase = (Case) thePatient.getCases().get(j);
				if (thePatientCase.getVisits() != null && thePatientCase.getVisits().size() > 0)
				{
					for (int l = 0; l < thePatientCase.getVisits().size(); l++)
					{
						Visit thePatientCaseVisit = (Visit) thePatientCase.getVisits().get(l);
						// The break below leaves only this visit loop, and later cases are still
						// scanned. When several cases have a visit on that date, the last such
						// case becomes current.
						if (DateUtil.isDateSameOtherDate(appointmentDate, thePatientCaseVisit.getAppointmentDate()))
						{
							// The case must be made current first, because the visit is set on the
							// visits of whatever case getCurrentObject now returns.
							thePatient.getCases().setCurrentObject(thePatientCase);
							((Case) thePatient.getCases().getCurrentObject()).getVisits().setCurrentObject(thePatientCaseVisit);
							break;
						}
					}
				}
			}
		}
	}

	public ThreadHelperUtil threadHelper;
	public Date pendingSyncDate;

	public static void openIcdSearch(PatientsScreen thiz)
	{
		// ICD search needs both the offline master database and ICD10CM synonyms in it. Each
		// missing piece has its own message.
		boolean hasIcdDb = thiz.hasMasterIcdDatabase();
		if (!hasIcdDb)
		{
			thiz.displayInfo("This feature is currently disabled until you download the offline codes.");
			return;
		}
		boolean hasSynonyms = thiz.specialtyManager.getIcdMasterCodes(thiz).hasSynonyms("ICD10CM");
		if (!hasSynonyms)
		{
			thiz.displayInfo("This feature is currently disabled until a new offline codes database is published.");
		}
		else
		{
			thiz.codeManager.setCodeSearchMode(true);
			Intent intent = new Intent(Intent.ACTION_EDIT, null);
			intent.setClass(thiz._this, SearchICDScreen.class);
			intent.putExtra("AllowMultiCharge", false);
			intent.putExtra("SearchMode", true);
			intent.putExtra("ForceICD10", true);
			thiz.startActivityForResult(intent, 69);
		}
	}

	public static void openCptSearch(PatientsScreen thiz)
	{
		thiz.codeManager.setCodeSearchMode(true);
		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.setClass(thiz._this, SearchCPTScreen.class);
		intent.putExtra("EnableSelectICD", false);
		intent.putExtra("AllowMultiCharge", false);
		intent.putExtra("EnableSingleSelect", false);
		intent.putExtra("EnableSelectMOD", false);
		intent.putExtra("SearchMode", true);
		thiz.startActivityForResult(intent, 60);
	}

	/**
	 * The tips form a chain. Each one shows at most once, because its flag is cleared and saved
	 * before the popup. A tip already seen falls through to the next, so one call shows at most
	 * one popup.
	 */
	public final void showNewPatientsTip()
	{
		if (settingsManager.isShowNewPatientsTip())
		{
			settingsManager.setShowNewPatientsTip(false);
			settingsManager.saveSettings();
			Utilities.showTutorialPopup(this, R.drawable.tutorial_splash_patient_list_2, new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					applyPatientSort(PatientsScreen.this);
				}
			});
		}
		else
		{
			showNewPatientsTip3();
		}
	}

	public final void showNewPatientsTip3()
	{
		if (!settingsManager.isShowNewPatientsTip3())
			showNewPatientsTip4();
		else
		{
			settingsManager.setShowNewPatientsTip3(false);
			settingsManager.saveSettings();
			Utilities.showTutorialPopup(this, R.drawable.tutorial_splash_patient_list_3, new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					applyMultiProviderFilter(PatientsScreen.this);
				}
			});
		}
	}

	public final void showNewPatientsTip4()
	{
		// Tips 4 and 5 apply only when isEnablePqri is on.
		if (!settingsManager.isEnablePqri() || !settingsManager.isShowNewPatientsTip4())
			showNewPatientsTip5();
		else
		{
			settingsManager.setShowNewPatientsTip4(false);
			settingsManager.saveSettings();
			Utilities.showTutorialPopup(this, R.drawable.tutorial_mips_more, new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					applyMultiLocationFilter(PatientsScreen.this);
				}
			});
		}
	}

	public final void showNewPatientsTip5()
	{
		if (!settingsManager.isEnablePqri() || !settingsManager.isShowNewPatientsTip5())
			return;

		settingsManager.setShowNewPatientsTip5(false);
		settingsManager.saveSettings();
		Utilities.showTutorialPopup(this, R.drawable.tutorial_mips_list, new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
			}
		});
	}

	public final void openPicturePicker()
	{
		int sdk = Build.VERSION.SDK_INT;

		if (!permissionUtil.hasPermissionToReadExternalStorage(this))
		{
			// Without read permission, only lastErrorCode is set and no picker opens.
			lastErrorCode = 15;
			return;
		}

		Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
		startActivityForResult(Intent.createChooser(intent, "Select Picture"), 207);
	}

	public final void openSelectedPatient()
	{
		if (rejectIfBusy())
		{
			return;
		}

		Patient thePatient = getSelectedPatient();
		if (thePatient != null)
		{
			loadPatient(thePatient);

			patientManager.setCurrentPatient(thePatient);

			boolean isSearchResult = thePatient.isSearchResult();
			if (loadRemotePatient(thePatient))
			{
				showPleaseWait();
				// pendingAction is set before the sync prompt, so whatever handles the sync result
				// sees action 5.
				pendingAction = 5;
				promptSyncPatient(isSearchResult, thePatient);
			}
			else
			{
				refreshSearchState(false);
				showImageSourceDialog();
			}
		}
	}

	public final void postDeferredRefresh()
	{
		Handler handler = getHandler();
		handler.post(new PendingActionRunner(this));
	}

	/**
	 * Fills the patient list from the date-filtered patients when a schedule date filter is
	 * active, otherwise from the non-deleted locked patients.
	 */
	public final void refreshDisplayedPatients()
	{
		// With an active date filter, the list is copied as is. Otherwise locked patients are
		// copied without the deleted ones.
		Date date = scheduleDate;
		if (date != null && dateFilterActive)
		{
			// Cleared and refilled under the list's own lock, so other code locking allPatients
			// never sees a half-filled list.
			synchronized (allPatients)
			{
				allPatients.removeAll();
				for (int i = 0; i < filteredPatientVector.size(); i++)
				{
					Patient patient = (Patient) filteredPatientVector.elementAt(i);
					allPatients.addElement(patient);
				}
			}
		}
		else
		{
			MDTVector lockedPatients = patientManager.getLockedPatients();
			synchronized (allPatients)
			{
				allPatients.removeAll();
				for (int i = 0; i < lockedPatients.size(); i++)
				{
					Patient patient = (Patient) lockedPatients.elementAt(i);
					if (!patient.isDeleted())
					{
						allPatients.addElement(patient);
					}
				}
			}
			// Pairs with getLockedPatients above and runs only after the copy is done.
			patientManager.returnLockedPatients();
		}
	}

	public void askToCreateTestPatients()
	{
		String question = "This is your first time using the application. Do you want to create test patients?";
		new AlertDialog.Builder(_this).setMessage(question).setCancelable(false).setPositiveButton("YES", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				patientHelper.triggerCreationOfTestPatients(true);
				SyncEngine.setRelogin(true);
				showToast("Please wait...");
			}
		}).setNegativeButton("NO", new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int whichButton)
			{
				patientHelper.triggerCreationOfTestPatients(false);
				checkForAvailableDbCodeUpdates();
			}
		}).show();
	}

	/**
	 * Posted through the screen's handler so the dialog is built on the handler's thread, not the
	 * caller's.
	 */
	public void asyncAskToCreateTestPatients()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				askToCreateTestPatients();
			}
		});
	}

	public void askToChangePassword()
	{
		boolean isExpired = settingsManager.isPasswordPolicyExpired();
		boolean isFirstLogin = settingsManager.isPasswordPolicyFirstLogin();

		if (!isExpired && !isFirstLogin)
		{
			return;
		}
		// Both flags are cleared and saved before the screen opens, so the prompt appears once
		// even if the user backs out. The extra is true for a first login too.
		settingsManager.setPasswordPolicyExpired(false);
		settingsManager.setPasswordPolicyFirstLogin(false);
		settingsManager.saveSettings();

		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.setClass(_this, ChangePassword.class);
		intent.putExtra("PasswordExpired", true);
		startActivityForResult(intent, 225);
	}

	/**
	 * A pending specialty database download takes precedence. Otherwise, on a first launch,
	 * unsynchronized charges are submitted instead of asking to change location.
	 */
	public void checkForAvailableDbCodeUpdates()
	{
		if (SpecialtyManager.isServerHasUpdates())
		{
			asyncHandleDownloadSpecialtyDbs();
		}
		else if (settingsManager.isJustLaunchedAskChangeLocation() &&
			!settingsManager.isLoggedInOnce())
		{
			if (PatientManager.isUnsynchronizedCharges())
			{
				submitChargesNow(false, false);
			}
			else
			{
				asyncChangeMultiLocation();
			}
		}
	}

	public void applyChargeFilter(boolean withCharges)
	{
		// Applied flag and choice are persisted before search() so the search picks them up.
		settingsManager.setChargeFilterApplied(true);
		settingsManager.setChargeFilterWithCharges(withCharges);
		settingsManager.savePersistantState();
		search();
	}

	public final void openHandoffNote()
	{
		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.putExtra("ReadOnly", "false");
		intent.putExtra("noteType", PatientDocumentScreen.NOTE_TYPE_HANDOFF);
		intent.setClass(_this, PatientDocumentScreen.class);
		startActivityForResult(intent, 263);
	}

	public final void openPreferences()
	{
		// Opens Preferences
		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.setClass(_this, AppPreferencesScreen.class);
		startActivityForResult(intent, 48);
	}

	public final void openBarcodeScanner()
	{
		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.setClass(_this, BarcodeScannerActivity.class);
		startActivityForResult(intent, 250);
	}

	public final void openCalendar()
	{
		Intent intent = new Intent(_this, BasicCalendarActivity.class);

		startActivity(intent);
	}

	public final void openInbox()
	{
		Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.setClass(_this, InboxActivity.class);
		startActivityForResult(intent, 161);
	}

	public void asyncSubmitChargesNowDialog(boolean sendImages, boolean forceSubmit)
	{
		Handler handler = getHandler();
		handler.post(new SubmitChargesPrompt(this, forceSubmit, sendImages));
	}

	public static void postShowPleaseWait(PatientsScreen screen)
	{
		screen.asyncShowPleaseWait();

		Handler handler = screen.getHandler();
		VideoLibraryLoader loader = new VideoLibraryLoader(screen);
		handler.post(loader);
	}

	public static void displayTips(PatientsScreen screen)
	{
		screen.showTips();
	}

	public static void launchCalendar(PatientsScreen screen)
	{
		screen.openCalendar();
	}

	public static void launchImageSourceSelection(PatientsScreen thiz)
	{
		thiz.selectImageSource();
	}

	public static void launchTableColumnVisibility(PatientsScreen thiz)
	{
		thiz.openTableColumnVisibility();
	}

	public void asyncSearch()
	{
		asyncSearch(false, false);
	}

	public void asyncRefreshCalendar()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				resetFilters(PatientsScreen.this);
			}
		});
	}

	public void asyncRefreshListView()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				refreshListView();
			}
		});
	}

	public void asyncRefreshListViewData()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				refreshListViewData();
			}
		});
	}

	public void asyncHandleDownloadSpecialtyDbs()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				handleDownloadSpecialtyDbs();
			}
		});
	}

	public void asyncDoShowSyncListForDateSelected()
	{
		// The date is captured and the field cleared before posting, so the runnable uses this
		// date and a later call cannot reuse it.
		final Date selectedDate = pendingSyncDate;
		pendingSyncDate = null;
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				PatientsScreen screen = PatientsScreen.this;
				screen.mipsFilterActive = false;
				screen.showSyncListForDate(selectedDate);
			}
		});
	}

	public void changeMultiLocation()
	{
		if (settingsManager.isAskToChangeLocationOnFocusOrLogin())
		{
			selectChangeMultiLocation();
		}
	}

	@Override
	public void asyncIncrementProgressBar(int progress, String progressMessage)
	{
		// Progress updates are dropped unless attachments are being sent now or upload status is
		// shown.
		if (SyncEngine.isSendAttachmentsNow() || SyncEngine.isShowUploadStatus())
		{
			super.asyncIncrementProgressBar(progress, progressMessage);
		}
	}

	public void delayedGetAuthorizationKeyResultWork(final String authKey)
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				Log.debug("AuthorizationKey: " + authKey);

				AppSingleton app = AppSingleton.getInstance();
				// The key is stored before it is checked, so an empty or "INVALID_AUTHORIZATION"
				// key is still recorded. Only a usable key goes on to show the patients.
				app.getMessageServiceIntegration().setTheAuthorizationKey(authKey);

				if (StringUtil.isEmpty(authKey))
				{
					return;
				}
				else if ("INVALID_AUTHORIZATION".equals(authKey))
				{
					return;
				}

				showPatientsSelectedDate(PatientsScreen.this);
			}
		});
	}

	public void addVisitForPatientContinue()
	{
		refreshSearchState(false);
		// The search state is reset even when the list is empty.
		if (this.addVisitPatients.isEmpty())
			return;

		boolean anyAdmitted = false;
		for (Patient p : addVisitPatients)
		{
			if (p.isGuestLocationAdmitted())
			{
				anyAdmitted = true;
				break;
			}
		}

		// With no admitted patient, it goes straight on. Otherwise the user must confirm, and "NO"
		// does nothing.
		if (!anyAdmitted)
		{
			setContextMenuListener(listView, new PatientsContextMenuListener2(this));
		}
		else
		{
			AlertDialog.Builder b = new AlertDialog.Builder(_this);
			b.setMessage("One or more patients have been admitted. Continue?");
			b.setCancelable(false).setPositiveButton("YES", new AlertDialog.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					confirmAddVisit(PatientsScreen.this);
				}
			}).setNegativeButton("NO",
				new AlertDialog.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
					}
				}).show();
		}
	}

	public void delayedAskAddCharge()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				promptAddChargeForNewPatient(PatientsScreen.this);
			}
		});
	}

	public void asyncClearSearchResult(final boolean hasCharges)
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				applyChargeFilterFor(PatientsScreen.this, hasCharges);
			}
		});

	}

	/**
	 * Runs on a new worker thread, so the dialog and the list refresh go through the async helpers
	 * rather than touching views directly.
	 */
	public void asyncAdmitPatients()
	{
		Thread uploadThread = new Thread(new Runnable()
		{
			public void run()
			{
				asyncShowPleaseWait();

				Vector patientIds = new Vector();
				for (int i = 0; i < admitPatients.size(); i++)
				{
					Patient p = (Patient) admitPatients.get(i);
					patientIds.add(p.getPatientId());
				}

				// All ids are staged in a single call. If staging fails, no patient is saved, but
				// the wait dialog is still hidden and the list refreshed.
				if (patientHelper.stagePatients(patientIds, true))
				{
					for (int i = 0; i < admitPatients.size(); i++)
					{
						Patient p = (Patient) admitPatients.get(i);

						setCurrentCaseAndVisitForPatientAppointmentDate(p, scheduleDate);

						// Reads the case and visit left current by the date match above. Location,
						// room and POS then come from that visit.
						Visit visit = (Visit) ((Case) p.getCases().getCurrentObject()).getVisits().getCurrentObject();

						p.doChargeScan();
						p.setRemoveAfterSubmit(false);
						p.setCacheChanged(true);
						p.setUpdateRemote(true);
						p.setServiceLocation(visit.getLocation());
						p.setServiceRoom(visit.getRoom());
						p.setPos(visit.getPos());
						p.setPosDesc(null);

						SaveUtil.savePatient(p);
					}
				}

				asyncHidePleaseWait();
				asyncRefreshListView();
			}
		});

		uploadThread.start();
	}

	public void createOrUpdateDialysisCaseDischargeForPatient(
		Patient p,
		Date dischargeStart,
		Date dischargeEnd,
		String caseTypeText,
		String icdCode)
	{
		// The code "21", "22" or "23" gives "Hospitalization", "65" gives "Dialysis", and anything
		// else, including null, gives "Consultation". The result is then promoted to a valid case
		// type.
		String markTypeName = "Consultation";
		boolean isHemo1 = StringUtil.isSame("21", icdCode);
		boolean isHemo2 = StringUtil.isSame("22", icdCode);
		boolean isHemo3 = StringUtil.isSame("23", icdCode);
		boolean isPeriton = StringUtil.isSame("65", icdCode);

		if (isHemo1 || isHemo2 || isHemo3)
		{
			markTypeName = "Hospitalization";
		}
		else if (isPeriton)
		{
			markTypeName = "Dialysis";
		}

		markTypeName = CaseTypeVisibilityUtil.promoteCaseTypeToValidCaseType(markTypeName);

		String patientRoom = p.getServiceRoom();

		// The discharge start is saved as the last date of service before the visit and charge are
		// created.
		settingsManager.setLastDateOfService(dischargeStart);
		settingsManager.saveOftenChangedSettings();

		createVisitAndCharge(
			p,
			dischargeStart,
			null,
			markTypeName,
			caseTypeText,
			icdCode,
			patientRoom,
			false,
			null,
			"Discharge",
			false,
			false,
			dischargeEnd,
			markTypeName);
	}

	public final void updateSearchHint()
	{
		String practiceName = settingsManager.getPracticeNameToShow();
		// An empty or null practice name falls back to the plain "Search" hint.
		if (StringUtil.isEmpty(practiceName))
		{
			searchEditText.setHint("Search");
		}
		else
		{
			searchEditText.setHint(practiceName);
		}
	}

	public void delayedScrollToSelectedPatient()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				scrollToSelectedPatient();
			}
		});
	}

	public void delayedRefreshTitle()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				refreshTitle();
			}
		});
	}

	public void delayedRefreshMenuItems()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				refreshMenuItems();
			}
		});
	}

	public void delayedPostCreatePatientSteps()
	{
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				// The image prompt wins over the charge prompt. Each flag is cleared before its
				// prompt, so it fires once, and the charge prompt waits for a later call if both
				// are set.
				if (ActivityDataManager.isAskToAddImageAfterNewPatient())
				{
					ActivityDataManager.setAskToAddImageAfterNewPatient(false);
					askAddImage(PatientsScreen.this);
				}
				else if (ActivityDataManager.isAskToAddChargeAfterNewPatient())
				{
					ActivityDataManager.setAskToAddChargeAfterNewPatient(false);
					promptAddChargeForNewPatient(PatientsScreen.this);
				}
			}
		});
	}

	public void asyncChangeMultiLocation()
	{
		// The flag is cleared right away rather than in the runnable, so
		// checkForAvailableDbCodeUpdates stops routing here before the prompt even runs.
		settingsManager.setJustLaunchedAskChangeLocation(false);
		Handler handler = getHandler();
		handler.post(new Runnable()
		{
			public void run()
			{
				changeMultiLocation();
			}
		});
	}
}
