package com.renvorio.mdcoder.ui.screen;

import android.graphics.Typeface;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import app.util.DataHelpers;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.PatientManager;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.renvorio.mdcoder.ui.dialog.TwoButtonActionSheetDialog;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PatientListUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.BigVector;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PatientsScreen extends GpsAwareScreen implements
        TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener,
        SingleItemPickerDialog.SingleItemPickerDialogListener,
        MessageWebServiceCallback {

    public SwipeListView listView;
    public PatientHelper patientHelper = null;
    public boolean searchActive = false;
    public MDTVector allPatients;
    // section headers and patients as shown in the list
    public MDTVector listItems;
    public ArrayList<String> sectionLetters;
    public ArrayList<Integer> sectionPositions;
    public boolean canQueueUpgradeMessage;
    public boolean scrollToSelectedOnRefresh;
    public boolean postRefreshActionPending;
    // batch discharge
    public BigVector batchDischargePatients;
    public BigVector batchDischargeSelections;
    public Button statusButton;
    public TextView submitChargesText;
    public TextView chargeSummaryText;
    public TextView pqriText;
    public TextView appointmentCalendarView;
    public ScrollView listScrollView;
    public boolean dateFilterActive;
    public boolean mipsFilterActive;
    public Date scheduleDate;

    /**
     * Called once batch discharge has been confirmed. Patients marked delayed drop-off are taken
     * out of the batch and only have that mark cleared. Every other batch patient is queued for
     * deletion. Online, removal is left to patientHelper and the batch lists are kept. Offline,
     * patients are dropped from allPatients here and both batch lists are emptied.
     */
    public void performPostBatchDischargeCleanup() {
        // The sync flag is cleared first, so a later sync does not run this cleanup again for the
        // same batch.
        SyncEngine.setPerformBatchDischargePostCleanup(false);
        if (!batchDischargePatients.isEmpty()) {
            boolean online = isOnline();
            List<Patient> delayedDropOffPatients = new ArrayList<>();
            for (int i = 0; i < batchDischargePatients.size(); i++) {
                Patient patient = (Patient) batchDischargePatients.get(i);
                // The delayed drop-off mark is reset before the patient reaches
                // saveOrUpdatePatientDelayedDropToServer. Offline, nothing else happens to these
                // patients here.
                if (patient.isDelayedDropOff()) {
                    delayedDropOffPatients.add(patient);
                    patient.setDelayedDropOff(false);
                }
            }
            // Removing them before queueDeletePatients keeps delayed drop-off patients out of the
            // delete queue and in allPatients.
            if (!delayedDropOffPatients.isEmpty()) {
                batchDischargePatients.removeAll(delayedDropOffPatients);
            }
            // With no connection patientHelper is not called, so the local list is trimmed
            // directly. This is done under the allPatients lock that refreshListViewData also
            // takes.
            if (!online && !batchDischargePatients.isEmpty()) {
                synchronized (allPatients) {
                    for (int i = 0; i < batchDischargePatients.size(); i++) {
                        allPatients.removeElement(batchDischargePatients.get(i));
                    }
                }
            }
            // The delete is queued in both the online and offline paths.
            if (!batchDischargePatients.isEmpty()) {
                patientManager.queueDeletePatients(batchDischargePatients);
            }
            if (online) {
                if (!batchDischargePatients.isEmpty()) {
                    patientHelper.removePatients(batchDischargePatients);
                }
                if (!delayedDropOffPatients.isEmpty()) {
                    patientHelper.saveOrUpdatePatientDelayedDropToServer(delayedDropOffPatients, true);
                }
            } else {
                // Only the offline path resets the selection, re-runs the search and empties both
                // batch lists. Online, they stay filled after this method returns.
                setSelectedPatient(null);
                refreshPatientDetails((Patient) null);
                asyncSearch(true);
                asyncToast("Patient(s) Removed");
                batchDischargePatients.clear();
                batchDischargeSelections.clear();
            }
        }
    }

    /**
     * Failure path: the flag is reset and the batch is discarded. No patient is removed or queued.
     */
    public void performPostBatchDischargeCleanupError() {
        SyncEngine.setPerformBatchDischargePostCleanup(false);
        batchDischargePatients.clear();
        batchDischargeSelections.clear();
    }

    /**
     * Only the first call stores the version and path. Later calls are ignored until
     * canQueueUpgradeMessage is set to true again.
     */
    public void queueUpgradeMessage(String upgradeVersion, String upgradePath) {
        if (canQueueUpgradeMessage) {
            canQueueUpgradeMessage = false;
            SyncEngine.setUpgradeVersion(upgradeVersion);
            SyncEngine.setUpgradePath(upgradePath);
        }
    }

    public void refreshListView() {
        listView.invalidateViews();
    }

    /**
     * Rebuilds listItems as section header strings followed by their patients, and fills the
     * fast-scroll index. Locks are taken in the order listItems, allPatients, sectionLetters. Any
     * other code taking more than one of them should keep the same order.
     */
    public void refreshListViewData() {
        ArrayAdapter adapter = (PatientListAdapter) listView.getAdapter();
        synchronized (listItems) {
            listItems.removeAll();
            // A copy is taken so the allPatients lock is held only for the copy, not for the whole
            // rebuild.
            ArrayList patients = new MDTVector();
            synchronized (allPatients) {
                patients.addAll(allPatients);
            }
            // the schedule view puts all patients under one blank section
            boolean singleSection = settingsManager.getPatientListToolbarActionSelected()
                    == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected
                    && scheduleDate != null && dateFilterActive;
            synchronized (sectionLetters) {
                HashMap<String, Integer> sectionIndexes = new HashMap<>();
                sectionLetters.clear();
                sectionPositions.clear();
                int size = patients.size();
                int position = 0;
                // A header is added only the first time a section name appears. Patients must
                // already be grouped by the sort field, or a later patient lands under whichever
                // section came before it. Example: names "A", "A", "B" give listItems ["A", p1,
                // p2, "B", p3], sectionPositions [0, 3] and sectionLetters ["A", "B"].
                for (int i = 0; i < size; i++) {
                    Patient patient = (Patient) patients.get(i);
                    String sectionName;
                    if (singleSection) {
                        // A single blank name yields one header and a one-entry index holding " ".
                        sectionName = " ";
                    } else {
                        sectionName = PatientListUtil.getSortFieldValue(patient,
                                settingsManager.getSettings().sortFieldName);
                    }
                    if (!sectionIndexes.containsKey(sectionName)) {
                        sectionIndexes.put(sectionName, position);
                        // sectionName must be non-null and non-empty. substring(0, 1) throws on an
                        // empty string.
                        sectionLetters.add(sectionName.substring(0, 1).toUpperCase());
                        sectionPositions.add(Integer.valueOf(position));
                        listItems.add(sectionName);
                        position++;
                    }
                    listItems.add(patient);
                    position++;
                }
            }
            listItems.isEmpty();
            // Read before the adapter is notified, so the old scroll position can be restored
            // afterwards.
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
                adapter.notifyDataSetInvalidated();
            }
            if (scrollToSelectedOnRefresh) {
                scrollToSelectedOnRefresh = false;
                delayedScrollToSelectedPatient();
            } else {
                // Clamped to the last row when the list has shrunk. On an empty list this gives
                // -1, and setSelection is skipped.
                if (firstVisiblePosition >= listItems.size()) {
                    firstVisiblePosition = listItems.size() - 1;
                }
                if (firstVisiblePosition >= 0) {
                    listView.setSelection(firstVisiblePosition);
                }
            }
            // Posted to the handler so the action runs after this refresh has finished, against
            // the rebuilt list.
            if (postRefreshActionPending) {
                postRefreshActionPending = false;
                SwipeListView swipeListView = listView;
                PostRefreshAction postRefreshAction = new PostRefreshAction(this);
                getHandler().post(new ListViewActionRunner(this, swipeListView, postRefreshAction));
            }
            if (ActivityDataManager.isAskToAddImageAfterNewPatient()
                    || ActivityDataManager.isAskToAddChargeAfterNewPatient()) {
                delayedPostCreatePatientSteps();
            }
        }
        // Called after the listItems lock is released.
        refreshTitle();
        afterListDataRefreshed();
    }

    /**
     * Updates the slide-out menu only while it is showing. The status button reads "Online" only
     * when the server is reachable and the user is logged in. It reads "Synchronizing" when the
     * server is reachable but the user is not logged in and a sync or dirty-data send is running.
     * It reads "Offline" otherwise.
     */
    public void refreshMenuItems() {
        boolean menuShowing = mMenu.isMenuShowing();
        if (menuShowing && statusButton != null) {
            boolean serverReachable = !loginHelper.isServerError() && isOnline();
            if (serverReachable && loginHelper.isLoggedIn()) {
                statusButton.setText("Status: Online");
                statusButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.green_button));
            } else if (serverReachable && (loginHelper.isSynchronizing() || SyncEngine.isSendingDirtyData()
                    || SyncEngine.isSendingDirtyCharges())) {
                statusButton.setText("Status: Synchronizing");
                statusButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.blue_button));
            } else {
                statusButton.setText("Status: Offline");
                statusButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.gray_button));
            }
        }
        if (mMenu.isMenuShowing()) {
            boolean unsynchronizedCharges = PatientManager.isUnsynchronizedCharges();
            long newChargesCount = PatientManager.getNewChargesCount();
            if (submitChargesText != null) {
                // Submit is enabled only with unsynchronized charges, a connection, login possible
                // and no sync or send running. This keeps a manual submit from overlapping an
                // automatic one.
                if (unsynchronizedCharges && isOnline() && settingsManager.isAbleToLoginIn()
                        && !loginHelper.isSynchronizing() && !SyncEngine.isSendingDirtyData()
                        && !SyncEngine.isSendingDirtyCharges()) {
                    submitChargesText.setEnabled(true);
                    DataHelpers.applyTextColor(this, R.color.red, submitChargesText);
                    submitChargesText.setTypeface(null, Typeface.BOLD);
                } else {
                    submitChargesText.setEnabled(false);
                    DataHelpers.applyTextColor(this, R.color.light_grey, submitChargesText);
                    submitChargesText.setTypeface(null, Typeface.NORMAL);
                }
                submitChargesText.setText(DataHelpers.newBuilder("Submit Charges(")
                        .append(Long.toString(newChargesCount)).append(")").toString());
            }
            // The summary is enabled when there are unsynchronized charges, or when the schedule
            // view has a draft charge on the selected date.
            if (chargeSummaryText != null) {
                // in the schedule view, look for draft charges on the selected date
                boolean hasDraftCharges = false;
                if (settingsManager.isEnableSchedulerMode() && settingsManager.getPatientListToolbarActionSelected()
                        == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
                    Date selectedDate = scheduleDate;
                    if (selectedDate != null && dateFilterActive) {
                        ArrayList displayedPatientList = patientManager.getDisplayedPatientList();
                        for (int p = 0; p < displayedPatientList.size(); p++) {
                            Patient patient = (Patient) displayedPatientList.get(p);
                            int draftChargeCount = 0;
                            if (patient.getCases() != null && patient.getCases().size() > 0) {
                                for (int c = 0; c < patient.getCases().size(); c++) {
                                    Case patientCase = (Case) patient.getCases().get(c);
                                    if (patientCase.getVisits() != null && patientCase.getVisits().size() > 0) {
                                        for (int v = 0; v < patientCase.getVisits().size(); v++) {
                                            Visit visit = (Visit) patientCase.getVisits().get(v);
                                            if (visit.getCharges() != null && visit.getCharges().size() > 0) {
                                                for (int ch = 0; ch < visit.getCharges().size(); ch++) {
                                                    Charge charge = (Charge) visit.getCharges().get(ch);
                                                    // The draft status match ignores case. The date
                                                    // match is left to DateUtil.isDateSameOtherDate.
                                                    if (DateUtil.isDateSameOtherDate(selectedDate, charge.getProcedureDate())
                                                            && "DRAFT".equalsIgnoreCase(charge.getChargeStatus())) {
                                                        draftChargeCount++;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            // The scan stops at the first displayed patient with a matching draft
                            // charge, since one is enough to enable the summary.
                            if (draftChargeCount > 0) {
                                hasDraftCharges = true;
                                break;
                            }
                        }
                    }
                }
                if (!unsynchronizedCharges && !hasDraftCharges) {
                    chargeSummaryText.setEnabled(false);
                    DataHelpers.applyTextColor(this, R.color.light_grey, chargeSummaryText);
                    chargeSummaryText.setTypeface(null, Typeface.NORMAL);
                } else {
                    chargeSummaryText.setEnabled(true);
                    DataHelpers.applyTextColor(this, R.color.blue, chargeSummaryText);
                    chargeSummaryText.setTypeface(null, Typeface.BOLD);
                }
                chargeSummaryText.setText(DataHelpers.newBuilder("New Charges Summary(")
                        .append(Long.toString(newChargesCount)).append(")").toString());
            }
            if (pqriText != null) {
                boolean onlineFeatureAvailable = isOnlineFeatureAvailable();
                pqriText.setEnabled(settingsManager.isEnablePqri() && onlineFeatureAvailable);
                pqriText.setTextColor(settingsManager.isEnablePqri() && onlineFeatureAvailable
                        ? getResources().getColor(R.color.black)
                        : getResources().getColor(R.color.light_grey));
            }
            if (appointmentCalendarView != null) {
                boolean onlineFeatureAvailable = isOnlineFeatureAvailable();
                appointmentCalendarView.setEnabled(settingsManager.isEnableAppointmentCalendar() && onlineFeatureAvailable);
                appointmentCalendarView.setTextColor(getResources().getColor(
                        settingsManager.isEnableAppointmentCalendar() && onlineFeatureAvailable
                                ? R.color.black : R.color.light_grey));
            }
        }
    }

    /**
     * Builds the screen title. The schedule tab always shows "Schedule" plus the state suffix.
     * Other views show "Patients", "Hospital" or the location filter, followed by a count, the
     * schedule date (M/d/yy) or "MIPS" in parentheses.
     */
    public void refreshTitle() {
        final String SCHEDULE = "Schedule";
        final String PATIENTS = "Patients";
        final String HOSPITAL = "Hospital";
        boolean enableCustomFilter = false;
        String location = "";
        String state = "";
        String myState = "";
        MDTVector myList;

        boolean serverError = loginHelper.isServerError();
        boolean serverReachable = !serverError && isOnline();
        // The state suffix stays empty only when the server is reachable and the user is logged
        // in. It is "[Syncing]" when reachable with a sync or send running, and "[Offline]"
        // otherwise.
        if (!serverReachable || !loginHelper.isLoggedIn()) {
            if (serverReachable && (loginHelper.isSynchronizing()
                    || SyncEngine.isSendingDirtyData()
                    || SyncEngine.isSendingDirtyCharges())) {
                state = "[Syncing]";
            } else {
                state = "[Offline]";
            }
        }

        // The location filter text replaces the "Patients"/"Hospital" prefix only in the filtered
        // branch below.
        if (settingsManager.isFilterByMultiLocation() && !StringUtil.isEmpty(settingsManager.getMultiLocationFilter())) {
            location = settingsManager.getMultiLocationFilter();
        }
        boolean scheduleFilterDisplayed = settingsManager.getPatientListToolbarActionSelected()
                == AppConstants.EPatientListToolbarAction.kScheduleOptionSelected;
        int patientCount;
        int size;
        // With no search and no date filter, the total comes from PatientManager. The search/date
        // branch below counts allPatients instead.
        if (!searchActive && !dateFilterActive) {
            patientCount = PatientManager.getPatientCount();
            if (settingsManager.isEnableSchedulerMode()
                    && settingsManager.getPatientListToolbarActionSelected() != AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
                enableCustomFilter = true;
            }
            // In scheduler mode outside the schedule tab, only patients accepted by
            // countSubmittablePatients are counted. Each getLockedPatients must be matched by
            // returnLockedPatients.
            if (enableCustomFilter) {
                myList = patientManager.getLockedPatients();
                patientCount = countSubmittablePatients(myList);
                patientManager.returnLockedPatients();
            }

            // Any field filter, charge filter, location filter or provider filter switches to the
            // "shown of total" form.
            if ((!StringUtil.isEmpty(settingsManager.getSettings().filterFieldName1) && !StringUtil.isEmpty(settingsManager.getSettings().filterValue1)) ||
                    (!StringUtil.isEmpty(settingsManager.getSettings().filterFieldName2) && !StringUtil.isEmpty(settingsManager.getSettings().filterValue2)) ||
                    settingsManager.getChargeFilterApplied() ||
                    settingsManager.isFilterByMultiLocation() || settingsManager.isFilterByProvider()) {
                size = allPatients.size();
                if (enableCustomFilter) {
                    size = countSubmittablePatients(allPatients);
                }
                if (!settingsManager.isSkipDateLocationScreen()) {
                    if (dateFilterActive && scheduleDate != null) {
                        if (scheduleFilterDisplayed) {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            if (settingsManager.isFilterByMultiLocation() || settingsManager.isFilterByMultiLocation()) {
                                myState = location;
                            } else if (settingsManager.isEnableSchedulerMode()) {
                                myState = HOSPITAL;
                            } else {
                                myState = PATIENTS;
                            }
                            setTitle(DataHelpers.appendThree(sb.append(myState).append("("), !mipsFilterActive ? DateUtil.convertToString(scheduleDate, "M/d/yy") : "MIPS", ")", state));
                        }
                    } else {
                        if (scheduleFilterDisplayed) {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            if (settingsManager.isFilterByMultiLocation() || settingsManager.isFilterByMultiLocation()) {
                                myState = location;
                            } else if (settingsManager.isEnableSchedulerMode()) {
                                myState = HOSPITAL;
                            } else {
                                myState = PATIENTS;
                            }
                            // Example: 12 filtered patients out of 40 with no connection gives
                            // "Patients(12 of 40)[Offline]".
                            setTitle(sb.append(myState).append("(").append(Integer.toString(size)).append(" of ").append(Integer.toString(patientCount)).append(")").append(state).toString());
                        }
                    }

                } else {
                    if (dateFilterActive && scheduleDate != null) {
                        if (scheduleFilterDisplayed) {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            if (settingsManager.isFilterByMultiLocation() || settingsManager.isFilterByMultiLocation()) {
                                myState = location;
                            } else if (settingsManager.isEnableSchedulerMode()) {
                                myState = HOSPITAL;
                            } else {
                                myState = PATIENTS;
                            }
                            setTitle(DataHelpers.appendThree(sb.append(myState).append("("), !mipsFilterActive ? DateUtil.convertToString(scheduleDate, "M/d/yy") : "MIPS", ")", state));
                        }
                    } else {
                        if (scheduleFilterDisplayed) {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            if (settingsManager.isFilterByMultiLocation() || settingsManager.isFilterByMultiLocation()) {
                                myState = location;
                            } else if (settingsManager.isEnableSchedulerMode()) {
                                myState = HOSPITAL;
                            } else {
                                myState = PATIENTS;
                            }
                            // When the date/location screen is skipped, today's date is shown
                            // instead of a count.
                            setTitle(DataHelpers.appendThree(sb.append(myState).append("("), !mipsFilterActive ? DateUtil.convertToString(new Date(), "M/d/yy") : "MIPS", ")", state));
                        }
                    }
                }
            } else {
                if (!settingsManager.isSkipDateLocationScreen()) {
                    if (dateFilterActive && scheduleDate != null) {
                        if (scheduleFilterDisplayed) {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendThree(sb.append(!settingsManager.isEnableSchedulerMode() ? "Patients(" : HOSPITAL + "(").append(""), !mipsFilterActive ? DateUtil.convertToString(scheduleDate, "M/d/yy") : "MIPS", ")", state));
                        }
                    } else {
                        if (scheduleFilterDisplayed) {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            // With no filter, only the total is shown, for example "Patients(40)".
                            setTitle(sb.append(!settingsManager.isEnableSchedulerMode() ? PATIENTS + "(" : HOSPITAL + "(").append(Integer.toString(patientCount)).append(")").append(state).toString());
                        }
                    }
                } else {
                    if (dateFilterActive && scheduleDate != null) {
                        if (scheduleFilterDisplayed) {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendThree(sb.append(!settingsManager.isEnableSchedulerMode() ? PATIENTS + "(" : HOSPITAL + "(").append(""), !mipsFilterActive ? DateUtil.convertToString(scheduleDate, "M/d/yy") : "MIPS", ")", state));
                        }
                    } else {
                        if (scheduleFilterDisplayed) {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                        } else {
                            StringBuilder sb = new StringBuilder();
                            setTitle(DataHelpers.appendThree(sb.append(!settingsManager.isEnableSchedulerMode() ? PATIENTS + "(" : HOSPITAL + "(").append(""), !mipsFilterActive ? DateUtil.convertToString(new Date(), "M/d/yy") : "MIPS", ")", state));
                        }
                    }
                }
            }
        } else {
            // During a search or date filter, the count is taken from the list currently shown.
            size = allPatients.size();

            if (settingsManager.isEnableSchedulerMode()
                    && settingsManager.getPatientListToolbarActionSelected() != AppConstants.EPatientListToolbarAction.kScheduleOptionSelected) {
                enableCustomFilter = true;
            }

            if (enableCustomFilter) {
                size = countSubmittablePatients(allPatients);
            }
            if (!settingsManager.isSkipDateLocationScreen()) {
                if (dateFilterActive && scheduleDate != null) {
                    if (scheduleFilterDisplayed) {
                        StringBuilder sb = new StringBuilder();
                        setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                    } else {
                        StringBuilder sb = new StringBuilder();
                        setTitle(DataHelpers.appendThree(sb.append(!settingsManager.isEnableSchedulerMode() ? PATIENTS + "(" : HOSPITAL + "(").append(""), !mipsFilterActive ? DateUtil.convertToString(scheduleDate, "M/d/yy") : "MIPS", ")", state));
                    }
                } else {
                    if (scheduleFilterDisplayed) {
                        StringBuilder sb = new StringBuilder();
                        setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                    } else {
                        StringBuilder sb = new StringBuilder();
                        // Only the number shown is given here, with no total.
                        setTitle(sb.append(!settingsManager.isEnableSchedulerMode() ? PATIENTS + "(" : HOSPITAL + "(").append(Integer.toString(size)).append(")").append(state).toString());
                    }

                }
            } else {
                if (dateFilterActive && scheduleDate != null) {
                    if (scheduleFilterDisplayed) {
                        StringBuilder sb = new StringBuilder();
                        setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                    } else {
                        StringBuilder sb = new StringBuilder();
                        setTitle(DataHelpers.appendThree(sb.append(!settingsManager.isEnableSchedulerMode() ? PATIENTS + "(" : HOSPITAL + "(").append(""), !mipsFilterActive ? DateUtil.convertToString(scheduleDate, "M/d/yy") : "MIPS", ")", state));
                    }

                } else {
                    if (scheduleFilterDisplayed) {
                        StringBuilder sb = new StringBuilder();
                        setTitle(DataHelpers.appendTwo(sb, SCHEDULE, state));
                    } else {
                        StringBuilder sb = new StringBuilder();
                        setTitle(DataHelpers.appendThree(sb.append(!settingsManager.isEnableSchedulerMode() ? PATIENTS + "(" : HOSPITAL + "(").append(""), !mipsFilterActive ? DateUtil.convertToString(new Date(), "M/d/yy") : "MIPS", ")", state));
                    }

                }
            }
        }

    }

    @Override
    public void refreshToggleMenu() {
        // The menu scroll view is reset to the top before its items are refreshed.
        listScrollView.scrollTo(0, 0);
        refreshMenuItems();
    }

    /**
     * Posted to the handler so the sync call starts after the current call has returned. The
     * locked patient list is returned right after synchronizeDirtyObjects. The selection is then
     * cleared and the list refreshed.
     */
    public void retrySubmit() {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                syncEngine.synchronizeDirtyObjects(patientManager.getLockedPatients(), true, true,
                        patientHelper.getActualScreen(), true, (PatientsScreen) _this);
                patientManager.returnLockedPatients();
                setSelectedPatient(null);
                asyncRefreshListView();
            }
        });
    }
}
