package com.renvorio.mdcoder.ui.screen;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import app.ui.handlers.PatientsContextMenuListener3;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.ui.dialog.TwoButtonActionSheetDialog;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.meltenix.mdchatter.dao.model.DeviceToken;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.BigVector;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.client.utils.URIUtils;

public class PatientsScreen extends GpsAwareScreen
        implements TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener,
        SingleItemPickerDialog.SingleItemPickerDialogListener, MessageWebServiceCallback {

    public SwipeListView listView;

    public Vector visiblePatients = new Vector<>();
    public Vector filteredPatientVector = new Vector<>();

    public PatientHelper patientHelper = null;

    public Patient selectedPatient;

    public int currentStartIndex;

    public Button addButton;

    public TextView emptyStateText;
    public TextView chargeSummaryText;
    public TextView ageText;
    public TextView appointmentCalendarView;

    public ScrollView m_listScrollView;

    public boolean dateFilterActive;
    public Date scheduleDate;

    public boolean getTasksInfoTab;

    public boolean videoCallNow;

    public void selectChangeMultiLocation() {

        String multiLocationPickList = settingsManager.getMultiLocationFilter();
        BigVector selection = new BigVector();

        if (StringUtils.isNotEmpty(multiLocationPickList)) {
            selection = UdfInfo.deserializeValues(multiLocationPickList);
        }

        AppSingleton.getInstance().getPicklistManager().setSelectedChoices(selection);

        // Then call the new activity
        AppSingleton.getInstance().getPicklistManager();
        Intent myIntent = new Intent(Intent.ACTION_EDIT, null);
        myIntent.putExtra("id", 0); // link to the extras
        myIntent.putExtra("label", "Locations");
        myIntent.setClass(_this, MultiSelectListScreen.class);
        myIntent.putExtra("Mode", 8);

        // [SAVE LOCATION PATIENT COUNT TO HASH MAP]

        HashMap patientCountsByLocation = new HashMap<>();

        MDTVector lockedPatients = patientManager.getLockedPatients();
        for(int idx = 0; idx < lockedPatients.size(); idx++) {
            Patient patient = (Patient)lockedPatients.elementAt(idx);

            String patientServiceLocation = patient.getServiceLocation();
            if(StringUtils.isNotEmpty(patientServiceLocation)) {

                Integer count = (Integer)patientCountsByLocation.get(patientServiceLocation);
                if(count == null) {
                    count = 1;
                }
                else {
                    count = count + 1;
                }
                patientCountsByLocation.put(patientServiceLocation, count);
            }

            if(settingsManager.isEnableDialysisFeatures() && patient.isLocationDialysis() && StringUtils.isNotEmpty(patient.getGuestLocation())) {

                String guestLocation = patient.getGuestLocation();
                Integer count = (Integer)patientCountsByLocation.get(guestLocation);
                if(count == null) {
                    count = 1;
                }
                else {
                    count = count + 1;
                }
                patientCountsByLocation.put(guestLocation, count);
            }
        }

        patientManager.returnLockedPatients();

        // [SAVING DATA TO INTENT EXTRA]

        myIntent.putExtra("locationPatientCounts", patientCountsByLocation);

        myIntent.putExtra("picklistType", MultiSelectListScreen.PICKLIST_LOCATION);

        startActivityForResult(myIntent, 238);
    }

    public void selectChangeMultiProvider() {

        String multiProvidersPickList = settingsManager.getMultiProviderFilter();
        BigVector selection = new BigVector();

        if (StringUtils.isNotEmpty(multiProvidersPickList)) {
            selection = UdfInfo.deserializeValues(multiProvidersPickList);
        }

        AppSingleton.getInstance().getPicklistManager().setSelectedChoices(selection);

        // Then call the new activity
        AppSingleton.getInstance().getPicklistManager();
        Intent myIntent = new Intent(Intent.ACTION_EDIT, null);
        myIntent.putExtra("id", 0); // link to the extras
        myIntent.putExtra("label", "Providers");
        myIntent.setClass(_this, MultiSelectListScreen.class);
        myIntent.putExtra("Mode", 9);
        myIntent.putExtra("picklistType", MultiSelectListScreen.PICKLIST_CONSULTING_PROVIDER);
        startActivityForResult(myIntent, 243);
    }

    public void selectChangeMultiTeams() {

        if (StringUtils.isEmpty(settingsManager.getMultiLocationFilter())) {
            displayInfo("Please set the location filter first.");
            return;
        }

        String multiTeamPickList = settingsManager.getMultiTeamsFilter();
        BigVector selection = new BigVector();

        if (StringUtils.isNotEmpty(multiTeamPickList)) {
            selection = UdfInfo.deserializeValues(multiTeamPickList);
        }

        AppSingleton.getInstance().getPicklistManager().setSelectedChoices(selection);

        // Then call the new activity
        AppSingleton.getInstance().getPicklistManager();
        Intent myIntent = new Intent(Intent.ACTION_EDIT, null);
        myIntent.putExtra("id", 0); // link to the extras
        myIntent.putExtra("label", "Teams");
        myIntent.setClass(_this, MultiSelectListScreen.class);
        myIntent.putExtra("Mode", 9);
        myIntent.putExtra("picklistType", MultiSelectListScreen.PICKLIST_UDF_VALUE_GENERIC);


        // [FILTER TEAMS BY SELECTED LOCATION]

        Udf udfActivity = UdfUtil.getTeamsPatientUdf();

        String multiLocationPickList = settingsManager.getMultiLocationFilter();
        BigVector selectedLocations = new BigVector();

        if (StringUtils.isNotEmpty(multiLocationPickList)) {
            selectedLocations = UdfInfo.deserializeValues(multiLocationPickList);
        }

        List selectedLocationStrings = new ArrayList<>();
        selectedLocationStrings.addAll(selectedLocations);

        MDTVector filteredVector = new MDTVector();
        UdfUtil.parseUdfTeamsValues(udfActivity, filteredVector, selectedLocationStrings);
        ActivityDataManager.setListOfValues(filteredVector);


        startActivityForResult(myIntent, 272);
    }

    public void selectMipsPeriod(View v) {

        Date date = new Date();
        String dateString = new SimpleDateFormat("yyyy").format(date);
        String dateString2 = Integer.valueOf(Integer.valueOf(dateString) - 1).toString();

        final PatientsContextMenuListener3 contextMenuListener3 = new PatientsContextMenuListener3(this, dateString, dateString2);


        getHandler().post(new ContextMenuOpener(this, v, contextMenuListener3));

    }

    @Override
    public void sendRegistrationTokenResult(DeviceToken deviceToken) {

        this.getTasksInfoTab = false;

        if (deviceToken != null) {
            // Uploaded successfully
            settingsManager.setUpdateServerGcmRegistrationId(false);
        }
    }

    public void setSelectedPatient(Patient patient) {

        if (selectedPatient != null) {
            selectedPatient.setLockedInUse(false);
        }

        selectedPatient = patient;

        if (selectedPatient != null) {
            selectedPatient.setLockedInUse(true);
        }
    }

    public void setVideoCallNow(boolean videoCallNow) {
        this.videoCallNow = videoCallNow;
    }

    @Override
    public void setupSlidingMenu() {

        // Slider menu actions
        View view = LayoutInflater.from(this).inflate(R.layout.patient_list_menu, null);

        TextView textView = view.findViewById(R.id.menu_option_show_rating_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                openPlayStoreListing(PatientsScreen.this);
            }
        });

        textView = view.findViewById(R.id.menu_option_share_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                PatientsScreen.this.showTellAFriend();
            }
        });

        textView = view.findViewById(R.id.menu_option_help_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runViewAction(PatientsScreen.this, view);
            }
        });

        textView = view.findViewById(R.id.menu_option_preferences_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                refreshPatientCount(PatientsScreen.this);
            }
        });

        textView = view.findViewById(R.id.menu_option_inbox_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                if (StringUtil.isEmpty(PatientsScreen.this.settingsManager.getChatterServerUrl())) {
                    displayInfo("Feature currently disabled by your account.");
                }
                else {
                    showPatientMenu(PatientsScreen.this);
                }
            }
        });

        textView = view.findViewById(R.id.menu_option_dashboard_text);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();

                String syncServerUrl = settingsManager.getSettings().m_syncServerUrl;

                URI uri = null;
                try {
                    uri = new URI(syncServerUrl);
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return;
                }

                try {

                    final URI uri2 = URIUtils.createURI(uri.getScheme(), uri.getHost(), uri.getPort(),
                            uri.getPath().split("/")[1] + "/login.jsp?j_username=" + URLEncoder.encode(settingsManager.getSettings().m_username, "UTF-8") + "&j_password=" + URLEncoder.encode(settingsManager.getSettings().m_password, "UTF-8") + "&j_deviceToken=" + URLEncoder.encode(settingsManager.getDeviceUniqueToken(), "UTF-8") + "&j_uri=/masterboard/v2/index.action?ismobiledashboard=true",
                            null, null);

                    String dashboardUrl = uri2.toString();
                    WebViewScreen.showWebViewWithUrlAndTitle(_this, dashboardUrl, "Dashboard");
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    return;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    return;
                }
            }
        });

        textView = view.findViewById(R.id.menu_option_icd10_search_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                codeManager.setProcedureDate(null);
                openIcdSearch(PatientsScreen.this);
            }
        });

        textView = view.findViewById(R.id.menu_option_cpt_search_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                codeManager.setProcedureDate(null);
                openCptSearch(PatientsScreen.this);
            }
        });

        textView = view.findViewById(R.id.menu_option_customize_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                showCustomize(PatientsScreen.this);
            }
        });

        emptyStateText = view.findViewById(R.id.menu_option_submit_text);
        emptyStateText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();

                boolean isOnline = isOnline();

                if (patientManager.isUnsynchronizedCharges() && isOnline && !loginHelper.isSynchronizing() && !syncEngine.isSendingDirtyData() && !syncEngine.isSendingDirtyCharges()) {
                    hideMenu();

                    submitChargesNow();
                }
            }
        });

        textView = view.findViewById(R.id.menu_option_show_overview_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();

                postShowPleaseWait(PatientsScreen.this);
            }
        });

        textView = view.findViewById(R.id.menu_option_show_tips_text);
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();

                settingsManager.setShowChargeHistoryTip(true);
                settingsManager.setShowChargeSummaryTip(true);
                settingsManager.setShowPatientsTip(true);
                settingsManager.setShowNewPatientsTip(true);
                settingsManager.setShowNewPatientsTip3(true);
                settingsManager.setShowNewPatientsTip4(true);
                settingsManager.setShowNewPatientsTip5(true);
                settingsManager.setShowMenuTip(true);
                settingsManager.setShowInboxMenuTip(true);
                settingsManager.setShowEditPatientTip(true);
                settingsManager.setShowChargeTip(true);
                settingsManager.setShowInboxTip(true);
                settingsManager.setShowConversationTip(true);
                settingsManager.saveSettings();

                showTipsDeferred(PatientsScreen.this);
            }
        });

        chargeSummaryText = view.findViewById(R.id.menu_option_charge_summary_text);
        chargeSummaryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();

                // [SCHEDULE LOGIC HERE]
                if(!(settingsManager.isEnableSchedulerMode() && settingsManager.getPatientListToolbarActionSelected() == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected && scheduleDate != null && dateFilterActive)) {

                    showNewChargesSummary();
                }
                else {

                    showNewPrecertChargesSummary();
                }
            }
        });

        TextView showGuideMenuItemText = view.findViewById(R.id.menu_option_show_guide_text);
        showGuideMenuItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                showWelcomeGuide();
            }
        });

        TextView showWhatsNewMenuItemText = view.findViewById(R.id.menu_option_show_whatsnew_text);
        showWhatsNewMenuItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                showWhatsNewGuide();
            }
        });

        TextView showChangeLogMenuItemText = view.findViewById(R.id.menu_option_show_change_log_text);
        showChangeLogMenuItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                showChangeLog();
            }
        });

        // FAVORITE CPT
        TextView cptFavMenuItemText = view.findViewById(R.id.menu_option_cpt_fav_text);
        cptFavMenuItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                showFavoriteCpt();
            }
        });

        // FAVORITE ICD
        TextView icdFavMenuItemText = view.findViewById(R.id.menu_option_icd10_fav_text);
        icdFavMenuItemText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                showFavoriteIcd();
            }
        });

        addButton = view.findViewById(R.id.button_user_status);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onViewClicked(PatientsScreen.this, view);
            }
        });

        TextView textView2 = view.findViewById(R.id.menu_option_my_mips_text);
        ageText = textView2;
        textView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                onMipsMenuClicked(PatientsScreen.this, view);
            }
        });

        TextView calendarView = view.findViewById(R.id.menu_option_schedule_text);
        this.appointmentCalendarView = calendarView;
        calendarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideMenu();
                openCalendarDeferred(PatientsScreen.this);
            }
        });

        m_listScrollView = view.findViewById(R.id.scroll_view_menu);

        // set the behind view
        setBehindContentView(view);

        setupActionBar(true);

        handleToolbarViewForQ(addButton);
    }

    public void showChangeLog() {
        WebViewScreen.showWebViewWithUrlAndTitle(_this, AppConstants.WHATS_NEW_URL, "What's New");
    }

    public void showFavoriteCpt() {
        Intent intent = new Intent(Intent.ACTION_EDIT, null);
        intent.setClass(_this, ChargeCPTFavScreen.class);


        intent.putExtra("SearchType", "CPT");
        intent.putExtra("EnableSelectICD", false);
        intent.putExtra("EnableSelectMOD", false);
        intent.putExtra("EnableSearchCPT", false);
        intent.putExtra("EnableFavCPT", true);
        intent.putExtra("SearchMode", true);

        startActivityForResult(intent, 63);
    }

    public void showFavoriteIcd() {
        Intent intent = new Intent(Intent.ACTION_EDIT, null);
        intent.setClass(_this, ChargeICD9FavScreen.class);

        intent.putExtra("AllowMultiCharge", false);
        intent.putExtra("ForceICD10", true);
        intent.putExtra("EnableSelectICD", false);
        intent.putExtra("SearchMode", true);

        startActivityForResult(intent, 66);
    }


    public void showNewChargesSummary() {

        // Load patients and collect charges off the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {

                asyncShowPleaseWait();

                ArrayList lockedPatients = patientManager.getLockedPatients();
                final List patientsWithCharges = new ArrayList();

                Patient patient;
                for (int idx = 0; idx < lockedPatients.size(); ++idx) {
                    patient = (Patient) lockedPatients.get(idx);

                    if (!patient.isFullyLoaded()) {
                        loadPatient(patient);
                    }

                    if (patient.getUnsubmittedCharges().size() > 0) {
                        patientsWithCharges.add(patient);
                    }
                }

                patientManager.returnLockedPatients();

                asyncHidePleaseWait();

                if (!patientsWithCharges.isEmpty()) {

                    getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            showNewChargesSummaryScreen(patientsWithCharges, null, false);
                        }
                    });
                }
                else {
                    asyncDisplayInfo("No charges found.");
                }

            }
        }).start();
    }

}    // PatientsScreen
