package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import app.ui.handlers.PatientsCalendarMonthListener;
import app.ui.handlers.PatientsDateSelectedListener;
import app.ui.handlers.PatientsStateResetter;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.PatientManager;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.decorator.CurrentDateDecorator;
import com.renvorio.mdcoder.decorator.TitleDecorator;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.renvorio.mdcoder.ui.dialog.TwoButtonActionSheetDialog;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PatientListUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.SynchronizedQueue;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.meltenix.tutorial.TutorialActivity;
import com.meltenix.utils.Utilities;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.BigVector;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

public class PatientsScreen extends GpsAwareScreen 
						   implements TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener,
						   			  SingleItemPickerDialog.SingleItemPickerDialogListener,
						   			  MessageWebServiceCallback
{
    public ImageView hospitalCategoryIcon;

    public ImageView rightImage;
    
    public MaterialCalendarView calendarView;

    public SwipeListView listView;

    public Vector visiblePatients = new Vector();
    
    public PatientHelper patientHelper = null;
    public boolean searchActive = false;
    public EditText searchEditText = null;
    public Button filterButton = null;
    
    public int currentMode = 1;

    public MDTVector allPatients;
    public MDTVector _dischargePatients;
    public ArrayList<String> itemNames;

    public int pendingAction;
    public SynchronizedQueue syncQueue;
    public int itemIndex;
    public boolean listFlag;
	    
    public boolean logoutInProgress;
    public boolean dateFilterActive;
    public boolean mipsFilterActive;

    public Date scheduleDate;
    
	public void showNewChargesSummaryScreen(List<Patient> patients, HashMap<Long, List<Charge>> cloneCharges, boolean triggeredMips) {
		codeManager.setCodeSearchMode(false);
		// Passing null replaces whatever an earlier call left, so the summary screen does not see
		// a previous run's patients or clone charges.
		if(patients != null)
			PatientManager.setWorkingPatientList(patients);
		else
			PatientManager.setWorkingPatientList(null);
		if(cloneCharges != null)
			PatientManager.setWorkingCloneCharges(cloneCharges);
		else
			PatientManager.setWorkingCloneCharges(null);
		
        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(PatientsScreen.this._this, NewChargesSummaryScreen.class);
        // True exactly when clone charges were supplied.
        i.putExtra("shouldCheckCloneCharges", (cloneCharges != null ? true : false));
        i.putExtra("triggeredMips", triggeredMips);
        startActivityForResult(i, 253);
	}
    
    public void showNewPrecertChargesSummary() {
        if(rejectIfBusy()) {
            return;
        }
        pendingAction = 20;
        
        // The per-patient loads wait on each patient in turn, so they run on a worker thread.
        // pendingAction stays at 20 until the loop ends or throws, and both paths reset it to 0.
        Thread precertChargesSubmitThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    asyncShowPleaseWait();
                    ArrayList displayedPatients = patientManager.getDisplayedPatientList();
                    ArrayList cptCodeArrayList = new ArrayList();
                    
                    for (int i = 0; i < displayedPatients.size(); i++) {
                        Patient currentPatient = (Patient)displayedPatients.get(i);
                        loadPatient(currentPatient);
                        
                        // Only patients for which loadRemotePatient returns true are fetched again
                        // for scheduleDate. The call waits, so patients are handled one at a time.
                        if (loadRemotePatient(currentPatient)) {
                            patientHelper.getPatientByKeyWithSyncDateAndWait(currentPatient.getPatientId(), scheduleDate);
                        }
                    }
                    pendingAction = 0;
                    
                    asyncHidePleaseWait();
                    
                    // Posted to the handler so the summary opens on the UI thread, after every
                    // displayed patient has been loaded.
                    getHandler().post(new Runnable() {
                        @Override
                        public void run() 
                        {
                            showNewChargesSummary();
                        }
                    });
                } catch (Exception e) {
                    pendingAction = 0;
                    return;
                }
            }
        });
        precertChargesSubmitThread.start();
    }
    
    public void showTellAFriend() {
        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(PatientsScreen.this._this, TellAFriendScreen.class);
        startActivityForResult(i, 102);
    }

    public final void showTips() {
        // The flag is cleared and saved before the popup shows, so the patient-list tip appears
        // only once. After that, the new-patients tip is shown instead.
        if (settingsManager.isShowPatientsTip() == true) {
            settingsManager.setShowPatientsTip(false);
            settingsManager.saveSettings();
            Utilities.showTutorialPopup(this, R.drawable.tutorial_splash_patient_list, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PatientsScreen.applyPatientFilter(PatientsScreen.this);
                }
            });
        } else {
            showNewPatientsTip();
        }
    }
    
    public void showWelcomeGuide() {
        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(PatientsScreen.this._this, TutorialActivity.class);
        startActivityForResult(i, 140);
    }
    
    public void showWhatsNewGuide() {
        // Shares request code 140 with the welcome guide. Only the "WhatsNew" extra tells the two
        // apart.
        Intent i = new Intent(Intent.ACTION_EDIT, null);
        i.setClass(PatientsScreen.this._this, TutorialActivity.class);
        i.putExtra("WhatsNew", true);
        startActivityForResult(i, 140);
    }

    public void skipDialogDone() {
        setSelectedPatient(null);

        Date beginDate = ActivityDataManager.getSelectedProcedureDate();
        Date endDate = ActivityDataManager.getSelectedProcedureDateTo();
        String selectedDischargeCode = ActivityDataManager.getSelectedDischargeCode();
        String selectedLocation = ActivityDataManager.getSelectedLocation();
        String selectedPosCode = ActivityDataManager.getSelectedPosCode();
        String selectedCaseType = ActivityDataManager.getSelectedCaseType();
        String selectedRoom = ActivityDataManager.getSelectedRoom();
        String selectedNote = ActivityDataManager.getSelectedNote();
        
        Patient currentPatient = patientManager.getCurrentPatient();
        Date currentDate = beginDate;
        // Walks every day from beginDate through endDate, both ends included, and creates one
        // "Skip Code" visit and charge per day. A range from a Monday to a Wednesday gives three
        // visits. If beginDate is after endDate, no visit is created.
        while (DateUtil.isDateBeforeOrEqualToOtherDate(currentDate, endDate))
        {
            createVisitAndCharge(currentPatient, 
                                 currentDate,
                                 selectedDischargeCode,
                                 selectedCaseType,
                                 selectedLocation,
                                 selectedPosCode,
                                 selectedRoom, 
                                 false, 
                                 selectedNote, 
                                 "Skip Code",
                                 true,
                                 true,
                                 null,
                                 null);
            currentDate = DateUtil.addDays(currentDate, 1);
        }
        
        // Only pushed to the server when online. Offline, the skipped visits are only created
        // locally, and the list refresh and toast still run.
        if (isOnline())
        {
            MDTVector patientObjectsToDischarge = new MDTVector();
            patientObjectsToDischarge.add(currentPatient);

            syncEngine.synchronizeDirtyObjects(patientObjectsToDischarge,
                                               false,
                                               true,
                                               patientHelper.getActualScreen(),
                                               true,
                                               this,
                                               true,
                                               false);
        }
        
        refreshListView();
        showToast("Patient Skipped");
    }

    public void sortPatientList()
    {
        (new PatientListUtil()).sortPatients(this.allPatients, 
                                        settingsManager.getSettings().sortFieldName,
                                        settingsManager.getSettings().isAscending,
                                        settingsManager.getSettings().sortFieldName2,
                                        settingsManager.getSettings().isAscending2);

    }
    
    public void startTheSyncEngine() {
        // The network thread is not started while a logout is in progress.
        if (!this.logoutInProgress) {
            syncEngine.startNetworkThread(loginHelper);
        }
    }
    
    public void submitChargesNow() {

        // The charge count is read once, when the dialog is built, and is not updated while the
        // dialog is open.
        new AlertDialog.Builder(PatientsScreen.this._this)
        .setMessage("Are you sure you want to submit "+ PatientManager.getNewChargesCount() + " charge(s)?")
        .setCancelable(false)
        .setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @Override
            public
            void onClick(DialogInterface dialog, int id) {
                // The locked patients are passed to the sync before returnLockedPatients runs.
                // Swapping these two calls changes which patients are submitted.
                syncEngine.synchronizeDirtyObjects(patientManager.getLockedPatients(),
                                                   true,
                                                   true,
                                                   patientHelper.getActualScreen(),
                                                   true,
                                                   (PatientsScreen) PatientsScreen.this._this);
                patientManager.returnLockedPatients();
                setSelectedPatient(null);
                
                asyncRefreshListView();
            }
        })
        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
            @Override
            public
            void onClick(DialogInterface dialog, int id) {
            }
        }).show();
    }

    public void timeoutWaitSubmit() {
        // Posted to the handler so this can be called from a worker thread, since the dialog must
        // be built on the UI thread.
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(PatientsScreen.this._this)
                        .setMessage("Couldn't submit charges at this time. Please try again later.")
                        .setCancelable(false)
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public
                            void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
            }
        });
    }
    
    public void toggleFilterByDialysis() {
    	
    	showToast("Please wait");
    	// Dialysis and hospital filters are kept mutually exclusive: the other filter is cleared
    	// before this one is set. Settings are saved before search runs.
    	settingsManager.setFilterByHospital(false);
    	settingsManager.setFilterByDialysis(true);
    	settingsManager.saveSettings();
    	search();
    	
    }
    
    public void toggleFilterByHospital() {
    	    	
    	showToast("Please wait");
    	settingsManager.setFilterByDialysis(false);
    	settingsManager.setFilterByHospital(true);
    	settingsManager.saveSettings();
    	search();
    	
    }
    
    public void toggleRemoveDialysisHospitalFilters() {
    	
    	showToast("Please wait");
    	settingsManager.setFilterByDialysis(false);
    	settingsManager.setFilterByHospital(false);
    	settingsManager.saveSettings();
    	search();
    	
    }
    
    public void toggleSearch() {
    	
		// Entering search focuses the text field. Leaving it hides the keyboard and moves focus to
		// the list. Both cases release the locked patient.
		if (!searchActive) {
			
            searchActive = true;
            setLockedPatient(null); // remove referenced object
            searchEditText.requestFocus();
            
        } else if (searchActive) {
        	
            searchActive = false;
            setLockedPatient(null); // remove referenced object
            hideKeyboard(searchEditText);
            listView.requestFocus();
            
        }
        
        // Locks the same vector other code synchronizes on. It is emptied so the search below
        // rebuilds it from scratch.
        synchronized(visiblePatients) {
            if (!visiblePatients.isEmpty()) {
                visiblePatients.removeAllElements();
            }
        }
        search();    	
    	
    }
    
    public void toggleSelectedItem(View view, int position) {
        hideKeyboard(view);
        
        Patient timeStampedPatient = getPatientAt(position);
        
        // Only under search or the date filter is the tapped patient also locked. Otherwise any
        // earlier lock is released.
        if (searchActive || dateFilterActive) {
            setLockedPatient(timeStampedPatient);
            setSelectedPatient(timeStampedPatient);
 
        } else {
            setLockedPatient(null); // remove referenced object
            setSelectedPatient(timeStampedPatient);
        }
        
    }
    
    @Override
    public void twoButtonActionSheetDialogDone(TwoButtonActionSheetDialog sheetDialog) {
        int selectedIndex = sheetDialog.getSelectedActionButtonId();
        
        // Sheets are told apart by their exact title, so this text must match the title used when
        // the sheet was built. Button one passes true and button two passes false. Any other
        // button does nothing.
        if(sheetDialog.getTitle().equals("Filter Patients By Those")) {
            if(selectedIndex == TwoButtonActionSheetDialog.BUTTON_ONE) {
                applyChargeFilter(true);
            } else if(selectedIndex == TwoButtonActionSheetDialog.BUTTON_TWO) {
                applyChargeFilter(false);
            }
            return;
        } 
    }

    public void updatePatientDialysisCases(Patient patientWithUpdatedCreatedBy) {
        // A resync needs all three: no server error, online and logged in. Otherwise only the list
        // is refreshed locally.
        boolean reSynchronize = (!loginHelper.isServerError() &&
                                  isOnline() &&
                                  loginHelper.isLoggedIn());
        
        if (reSynchronize)
        {
            // Both SyncEngine flags are set before the single-patient sync below, so that sync
            // skips the batch discharge cleanup and the success message.
            SyncEngine.setPerformBatchDischargePostCleanup(false);
            SyncEngine.setShowSuccessfulSubmit(false);
            
            MDTVector patientObjectsToDischarge = new MDTVector();
            patientObjectsToDischarge.add(patientWithUpdatedCreatedBy);

            syncEngine.synchronizeDirtyObjects(patientObjectsToDischarge,
                                               true,
                                               true,
                                               patientHelper.getActualScreen(),
                                               true,
                                               this);

        } else {
            refreshListView();
        }
    }

    public static void flagPatientBlack(PatientsScreen patientsScreen) {
        boolean reSynchronize = patientsScreen.isOnline();
        Patient patientWithUpdatedCreatedBy = patientsScreen.getSelectedPatient();

        if (patientWithUpdatedCreatedBy != null) {
            String oldColorFlag = patientWithUpdatedCreatedBy.getColorFlag();
            // Nothing happens if the patient is already BLACK, so repeated calls do not save or
            // resend. The change is saved locally first and sent to the server only when online.
            if (!"BLACK".equals(oldColorFlag)) {
                patientWithUpdatedCreatedBy.setColorFlag("BLACK");
                patientWithUpdatedCreatedBy.setCacheChanged(true);

                patientWithUpdatedCreatedBy.setUpdateRemote(true);

                SaveUtil.savePatient(patientWithUpdatedCreatedBy, patientWithUpdatedCreatedBy.getPatientId());

                if (reSynchronize && patientWithUpdatedCreatedBy.isUpdateRemote()) {
                    List<Patient> patients = new ArrayList<>();
                    patients.add(patientWithUpdatedCreatedBy);
                    patientsScreen.patientHelper.saveOrUpdatePatientDelayedDropToServer(patients, true);
                }
                patientsScreen.asyncSearch();
            }
        }
    }

    public static void navigateToDate(PatientsScreen patientsScreen, Date date)
    {
        patientsScreen.searchBySyncDate(date);
    }

    public static void setScheduleModeFor(PatientsScreen patientsScreen, boolean resetFilter)
    {
        patientsScreen.showDatePicker(resetFilter);
    }

    public static void applyChargeFilterFor(PatientsScreen patientsScreen, boolean chargeFilterActive)
    {
        patientsScreen.refreshSearchState(chargeFilterActive);
    }

    public static void buildContextMenu(PatientsScreen patientsScreen, ContextMenu menu)
    {
        patientsScreen.populateOptionsMenu(menu);
    }

    public static void addContextMenuItems(PatientsScreen patientsScreen, ContextMenu menu)
    {
        patientsScreen.addFilterItems(menu);
    }

    public static void openFollowUps(PatientsScreen patientsScreen)
    {
        // With no follow-ups, an info message is shown instead of opening the follow-up screen.
        if (patientsScreen.settingsManager.getPatientFollowUps().isEmpty())
            patientsScreen.displayInfo("Patient has NO Follow Ups.");
        else {
            Intent followUpRequestScreen = new Intent("android.intent.action.EDIT", null);
            followUpRequestScreen.setClass(patientsScreen._this, FollowUpRequestScreen.class);
            patientsScreen.startActivityForResult(followUpRequestScreen, 244);
        }
    }

    public static void showSchedulerOnLogin(PatientsScreen patientsScreen) {
        // Opens the scheduler on today only when both scheduler settings are on.
        if (patientsScreen.settingsManager.isShowSchedulerOnLogin() && patientsScreen.settingsManager.isEnableSchedulerMode())
            patientsScreen.startScheduler(new Date());
    }

    public final void addProcedure() {
        // pendingAction is set to 3 while the PCP or image prompt is open. Cancelling resets it to
        // 0, and the image prompt's other button reloads the patients.
        if (currentPatientRequiresPcp()) {
            pendingAction = 3;
            codeManager.setCodeSearchMode(false);
            promptForPcp(PatientsScreen.this._this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pendingAction = 0;
                }
            });
            return;
        }

        if (currentPatientRequiresNewImage()) {
            pendingAction = 3;
            codeManager.setCodeSearchMode(false);
            promptForForcedImage(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pendingAction = 0;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reloadPatients(PatientsScreen.this);
                }
            });
            return;
        }

        codeManager.setCodeSearchMode(false);

        // Compared ignoring case: "CPT" maps to 3, "E&M" to 4, "Favorite CPT" to 1 and "Bundle" to
        // 5. Any other value opens ChargeTypeScreen so the user can pick a type.
        if (settingsManager.getPrimaryChargeScreen().equalsIgnoreCase("CPT"))
            ChargeTypeScreen.addNewProcedure(3, getSelectedPatient(), this.primaryKeyPoolManager, this, isOnline());
        else if (settingsManager.getPrimaryChargeScreen().equalsIgnoreCase("E&M"))
            ChargeTypeScreen.addNewProcedure(4, getSelectedPatient(), this.primaryKeyPoolManager, this, isOnline());
        else if (settingsManager.getPrimaryChargeScreen().equalsIgnoreCase("Favorite CPT"))
            ChargeTypeScreen.addNewProcedure(1, getSelectedPatient(), this.primaryKeyPoolManager, this, isOnline());
        else if (settingsManager.getPrimaryChargeScreen().equalsIgnoreCase("Bundle"))
            ChargeTypeScreen.addNewProcedure(5, getSelectedPatient(), this.primaryKeyPoolManager, this, isOnline());
        else {
            Intent codeIntent = new Intent(Intent.ACTION_EDIT, null);
            codeIntent.setClass(PatientsScreen.this._this, ChargeTypeScreen.class);
            startActivityForResult(codeIntent, 130);
        }
    }

    public final void startDischarge() {

        // Same prompts as addProcedure, with pendingAction set to 12 for discharge.
        if (currentPatientRequiresPcp()) {
            pendingAction = 12;
            codeManager.setCodeSearchMode(false);
            promptForPcp(PatientsScreen.this._this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pendingAction = 0;
                }
            });
            return;
        }

        if (currentPatientRequiresNewImage()) {
            pendingAction = 12;
            codeManager.setCodeSearchMode(false);
            promptForForcedImage(this, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    pendingAction = 0;
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    reloadPatients(PatientsScreen.this);
                }
            });
            return;
        }

        // The discharge list is emptied before either discharge screen opens, so patients from an
        // earlier discharge are not carried over.
        ActivityDataManager.setPatientObjectsToDischarge(new BigVector());

        codeManager.setCodeSearchMode(false);

        // The setting picks the follow-up discharge screen (request 229) over the plain discharge
        // screen (request 133).
        if (settingsManager.isEnableNewFollowUpDischarge()) {
            Intent i = new Intent(Intent.ACTION_EDIT, null);
            i.setClass(PatientsScreen.this._this, FollowUpDischargeScreen.class);
            i.putExtra("followUpType", FollowUpDischargeScreen.EFollowUpType.kFuDischarge.getValue());
            PatientsScreen.this.startActivityForResult(i, 229);
        } else {
            Intent i = new Intent(Intent.ACTION_EDIT, null);
            i.setClass(PatientsScreen.this._this, DischargeScreen.class);
            PatientsScreen.this.startActivityForResult(i, 133);
        }
    }

	public final void updateUi() {
		// The state reset runs on the UI thread via the handler.
		getHandler().post(new PatientsStateResetter(this));
	}
    
    public final void updateToolbarIcons() {
    	// Schedule mode shows the calendar and hides search, and hospital mode does the reverse.
    	// Any other value leaves both views as they are.
    	if (settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
    		rightImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.clock_icon_blue));
    		hospitalCategoryIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.hospital_grey));
    		findViewById(R.id.schedule_calendar_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.search_relative_layout).setVisibility(View.GONE);
    	} else if (settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kHospitalOptionSelected) {
    		rightImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.clock_icon_grey));
    		hospitalCategoryIcon.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.hospital_blue));
    		findViewById(R.id.schedule_calendar_layout).setVisibility(View.GONE);
            findViewById(R.id.search_relative_layout).setVisibility(View.VISIBLE);
    	}
    }
   
    public final void updateCalendarDecorators() {
        // Decorators are only rebuilt in schedule mode. In any other mode the calendar keeps what
        // it had.
        if (settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
            // Range counts are merged after single-day counts, so the range text wins when both
            // maps hold the same day. For example, "2" from the day counts and "5" from the range
            // counts for one day shows "5".
            HashMap<Date,String> haspMap = new HashMap<>();
            if (settingsManager.getScheduledPatientCounts() != null && !settingsManager.getScheduledPatientCounts().isEmpty()) {
                haspMap.putAll(settingsManager.getScheduledPatientCounts());
            }
            if (settingsManager.getScheduledPatientRangeCounts() != null && !settingsManager.getScheduledPatientRangeCounts().isEmpty()) {
                haspMap.putAll(settingsManager.getScheduledPatientRangeCounts());
            }

            List<DayViewDecorator> decorators = new ArrayList<>();
            Calendar cal = Calendar.getInstance();
            for (Date dateItem : haspMap.keySet()) {
                cal.setTime(dateItem);
                CalendarDay day = CalendarDay.from(cal);
                List<CalendarDay> list = new ArrayList<>();
                list.add(day);
                decorators.add(new TitleDecorator(list, haspMap.get(dateItem)));
            }
            // Old decorators are dropped first so days whose counts are gone lose their title. The
            // current-date decorator is added last, after the count titles.
            calendarView.removeDecorators();
            decorators.add(new CurrentDateDecorator(this));
            calendarView.addDecorators(decorators);
        }
    }

    public final void showScheduleView() {
        mipsFilterActive = false;
        closeSwipedItems();
        // The mode is stored before updateToolbarIcons, refreshTitle and refreshListView, because
        // they read the stored setting.
        settingsManager.setPatientListToolbarActionSelected(AppConstants.EPatientListToolbarAction.kScheduleOptionSelected);
    	updateToolbarIcons();
    	refreshTitle();
    	refreshListView();
        invalidateOptionsMenu();

        Date currentDate = new Date();
        // Opens the week view on today with today selected. Today's schedule is then loaded at the
        // end.
        calendarView.setCurrentDate(new CalendarDay(Calendar.getInstance()), true);
        calendarView.setSelectedDate(currentDate.getTime());
        calendarView.setSelectionMode(MaterialCalendarView.SELECTION_MODE_SINGLE);
        calendarView.setTopbarVisible(false);
        calendarView.setSelectionColor(getResources().getColor(R.color.calendar_selector_color));
        calendarView.setWeekDayTextAppearance(R.style.CustomWeekTextAppearance);
        calendarView.setTileHeightDp(35);
        calendarView.setShowOtherDates(7);

        calendarView.state().edit()
                .setCalendarDisplayMode(CalendarMode.WEEKS)
                .commit();
        // These listener objects are attached after the initial setCurrentDate and setSelectedDate
        // calls, so those calls do not reach them.
        calendarView.setOnMonthChangedListener(new PatientsCalendarMonthListener(this));
        calendarView.setOnDateChangedListener(new PatientsDateSelectedListener(this));
        setMonthLabel(currentDate);
        updateCalendarDecorators();

        loadScheduleDate(new Date());
    }

}
