package com.renvorio.mdcoder.ui.screen;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.SectionIndexer;
import app.ui.handlers.PatientsRefreshRunner;
import com.renvorio.mdcoder.dao.SpecialtyManager;
import com.renvorio.mdcoder.dao.model.CaseVisitCaseTypeLocPosRm;
import com.renvorio.mdcoder.dao.model.FollowUpRequest;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.renvorio.mdcoder.ui.dialog.TwoButtonActionSheetDialog;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PatientUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.meltenix.mdchatter.dao.model.FriendRequest;
import com.meltenix.mdchatter.dao.model.FriendRequestRecipient;
import com.meltenix.mdchatter.dao.model.Message;
import com.meltenix.mdchatter.dao.model.User;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.util.AppConstants;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class PatientsScreen extends GpsAwareScreen
		implements TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener,
		SingleItemPickerDialog.SingleItemPickerDialogListener, MessageWebServiceCallback {

	public Date endDate;
	public String caseType;

	public PatientHelper patientHelper = null;

	public MDTVector patients;
	public ArrayList<String> itemKeys;
	public ArrayList<Integer> sectionPositions;
	
	public Case currentCase;
	public Visit currentVisit;

	public boolean mipsFilterActive;
	public List<Patient> handOffPatients;
	public List<Patient> addVisitPatients;

    /**
     * Finds or creates the case and visit for patient p on date d, updates the patient's flag
     * colour, last-seen date and visit count, saves everything locally, then optionally pushes it
     * to the server. caseType must not be null, and dialysisCaseType must not be null when d falls
     * in the current month.
     */
    public final void saveDialysisVisit(Patient p, Date d, String caseType, String location, String pos, String serviceRoom, boolean syncRemote, String dialysisCaseType, boolean refreshGUI, String renderingProvider) {
    	String yearMonthFormat = "yyyy/MM";

        CaseVisitCaseTypeLocPosRm cvctlpr = PatientUtil.getCaseVisitCaseTypeLocPosRm(p, d, true, false, false, caseType, null, false);
        Case kase = cvctlpr.getCaseObj();
        Visit visit = cvctlpr.getVisit();

        if (null == kase) {
            kase = PatientUtil.createNewCase(p, caseType, location, pos, serviceRoom, d);
        }

        if (null == visit) {
            // A new visit is saved here with its dialysis fields, then saved again below after
            // location and POS are applied.
            visit = PatientUtil.createNewVisit(p, kase, location, pos, serviceRoom, d);
            visit.setDialysisVisitDate(d);
            visit.setDialysisVisitType(dialysisCaseType);
            visit.setRenderingProvider(renderingProvider);
            
            visit.setUpdateRemote(true);
            visit.setCacheChanged(true);
			SaveUtil.saveVisit(visit, visit.getVisitId());
        }

		// Both dates are formatted as "yyyy/MM", so the year counts too: a visit in this month of
		// a previous year is not the same month.
		String currentYearMonth = DateUtil.convertDateToString(yearMonthFormat,new Date());
		String yearMonth = DateUtil.convertDateToString(yearMonthFormat,d);
		boolean sameMonth = currentYearMonth.equalsIgnoreCase(yearMonth);

        // Flag rules: comprehensive types always end ORANGE; limited or transient types give
        // YELLOW unless already ORANGE; AKI gives BROWN and PD types give PINK, but only when the
        // flag is neither ORANGE nor YELLOW. Any other type leaves the flag unchanged.
        if (sameMonth) {
        	// if this is the same month we're in, change the patient flag colours based on the type of visit that was just created
	        if (dialysisCaseType.equals("Comprehensive") ||
	        		dialysisCaseType.equals("Comprehensive TH") ||
	        		dialysisCaseType.equals("HD - Comprehensive") ||
	        		dialysisCaseType.equals("PD - Comprehensive")) {
				// If the Flag is Orange,keep it orange
	        	
	            if ("ORANGE".equals(p.getColorFlag())) {
	            	p.setColorFlag("ORANGE");
	            }
	            else {
	            	p.setColorFlag("ORANGE");
	            }
	            
	        } else if (dialysisCaseType.equals("Limited") ||
	        		dialysisCaseType.equals("Transient") ||
	        		dialysisCaseType.equals("HD - Limited") ||
	        		dialysisCaseType.equals("HD - Transient")) {
	        	// need to check for orange then yellow
	        	// If the Flag is Orange , keep it orange
				
	            if ("ORANGE".equals(p.getColorFlag())) {
	            	p.setColorFlag("ORANGE");
	            }
	            else {
	            	p.setColorFlag("YELLOW");
	            }
			}	else if (dialysisCaseType.equals("AKI")) {
	        	// need to check for orange or yellow then brown
	            if ((!"ORANGE".equals(p.getColorFlag())) && (!"YELLOW".equals(p.getColorFlag())))
	            {
	                p.setColorFlag("BROWN");
	            }
			} else if (dialysisCaseType.equals("PD - Training") ||
	                dialysisCaseType.equals("PD")) {
		        // need to check for orange, then yellow then pink
                if (!"ORANGE".equals(p.getColorFlag()) &&
                        !"YELLOW".equals(p.getColorFlag())) {
                    p.setColorFlag("PINK");
                }
	        }
        }
        
        // Set the case location and pos in case they changed
        if (null == kase.getHospitalizationFrom() && caseType.equals(settingsManager.getDialysisCaseType())) {
            kase.setHospitalizationFrom(p.getDialysisStartDate());
        }
        kase.setDefaultLocation(location);
        kase.setPos(pos);
        
		kase.setCacheChanged(true);
		kase.setUpdateRemote(true);
		SaveUtil.saveCase(kase, kase.getCaseId());
		
        // Set the visit location and POS in case they changed
        visit.setLocation(location);
        visit.setPos(pos);
		
        visit.setCacheChanged(true);
        visit.setUpdateRemote(true);
		SaveUtil.saveVisit(visit, visit.getVisitId());
		
		p.setCacheChanged(true);
		p.setUpdateRemote(true);
        // Last-seen date only moves forward; an older visit date leaves it unchanged.
        if (null == p.getLastSeenDate() || DateUtil.isDateAfterOtherDate(d, p.getLastSeenDate())) {
			p.setLastSeenDate(d);
        }
        
        // Adjust the number of visits for the patient
        if (sameMonth) {
			p.setDialysisVisitCount(p.getDialysisVisitCount() + 1);
        }
		// Saved last, so the stored patient includes the last-seen date and count changes above.
		SaveUtil.savePatient(p,	p.getPatientId());

        if (refreshGUI) {
            asyncRefreshListViewData();    
        }

        setSelectedPatient(null);

        if (syncRemote) {
			if(isOnline()){
	            // Find out whether we need to re-save this Patient, Case, and/or Visit remotely
	        	boolean patientIsDirty = null == p.getPatientId() || p.getPatientId() < 0L || p.isDirty(false, false);
	            
	            if (patientIsDirty) {
			        // Every getLockedPatients call here is followed by returnLockedPatients.
			        MDTVector vector = patientManager.getLockedPatients();
			        syncEngine.synchronizeDirtyObjects(vector, false, true, null, false, this);
			        patientManager.returnLockedPatients();
	            }
	            else {
		            boolean caseLocalIsDirty = null == kase.getCaseId() || kase.getCaseId() < 0L || kase.isDirty(false, false);
		            boolean visitLocalIsDirty = null == visit.getCaseId() || visit.getCaseId() < 0L || visit.isDirty(false);

		            // Case and visit go in one call when both are dirty; otherwise only the dirty
		            // one is sent.
		            if (syncRemote && caseLocalIsDirty && visitLocalIsDirty) {
			            currentCase = kase;
			            currentVisit = visit;
						patientHelper.saveCaseAndVisit(currentCase, currentVisit);
		            }
		            else if (syncRemote && caseLocalIsDirty) {
			            currentCase = kase;
						patientHelper.saveOrUpdateCase(currentCase);
		            }
		            else if (syncRemote && visitLocalIsDirty) {
			            currentVisit = visit;
						patientHelper.saveOrUpdateVisit(currentVisit);
		            }
	            }
			}
        }
    }
	
    /**
     * The result comes back to onActivityResult with request code 235. confirmSend is passed under
     * the "SkipConfirmation" key.
     */
    public final void openImagePreview(String imageFileName, boolean onChatter, boolean caseImages, boolean confirmSend) {
    	Intent intent = new Intent(Intent.ACTION_EDIT, null);
		intent.setClass(_this, ImagePreview.class);
		intent.putExtra("image", imageFileName);
		intent.putExtra("ChatterMode", onChatter);
		intent.putExtra("Gallery", caseImages);
		intent.putExtra("SkipConfirmation", confirmSend);
		startActivityForResult(intent, 235);
    }

	/**
	 * Does nothing when the list is empty. handOffPatients must not be null.
	 */
	public final void saveHandOffPatients(String fromUser, String toUser) {
		if (handOffPatients.isEmpty() == false) {
			patientHelper.saveOrUpdateHandOffPatients(handOffPatients, fromUser, toUser);
		}
	}

	/**
	 * Replaces the stored follow-ups with the ones in result; a null result leaves the list empty.
	 * Each element must be a HashMap.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public final void updateFollowUps(Vector result) {
        settingsManager.getPatientFollowUps().clear();
        
        if (null != result) {
            for (int i = 0; i < result.size(); i++) {
                Map dictionary = (Map) result.get(i);
                FollowUpRequest followReq = FollowUpRequest.initWithDictionary((HashMap)dictionary);
                settingsManager.getPatientFollowUps().add(followReq);
            }
        }
		// The refresh is posted through the handler, so this method can be called from a
		// web-service callback thread.
		Handler handler = getHandler();
		Runnable runner = new PatientsRefreshRunner(this);
		handler.post(runner);
	}

    /**
     * Fills the charge's description, period and RVUs from a favourite CPT entry. The master CPT
     * table under "CPT4" is tried only when no favourite matches and that database is installed.
     * Without a match the description becomes "No Description" and the other fields become empty
     * strings.
     */
    public final void populateChargeFromCpt(Charge charge) {
        boolean hasMasterCpt = specialtyManager.hasSpecialtyDatabase("MASTERCPT",SpecialtyManager.DEFAULT_LOCATION);
        CPT cptFavorite = codeManager.getCPTFavoriteForCode(charge.getCptDesc());
        if (null == cptFavorite && hasMasterCpt) {
            cptFavorite = (CPT) specialtyManager.getCptMasterCodes(null).getDescriptionForCode(charge.getCpt(), "CPT4");
        }
        charge.setCptDesc((null != cptFavorite) ? cptFavorite.getDesc() : "No Description");
        charge.setPeriod((null != cptFavorite) ? cptFavorite.getPeriod() : "");
        charge.setTransNonFacRvu((null != cptFavorite) ? cptFavorite.getTransNonFacRvu() : "");
        charge.setTransFacRvu((null != cptFavorite) ? cptFavorite.getTransFacRvu() : "");
    }

    /**
     * Counts patients not marked removeAfterSubmit; null or empty input gives 0. Every element
     * must be a Patient.
     */
    public final int countSubmittablePatients(MDTVector staleData) {
        int count = 0;
        if (null == staleData || staleData.isEmpty()) {
            return 0;
        }
        for (int i = 0; i < staleData.size(); i++) {
            Patient p = (Patient) staleData.get(i);
            if (!p.isRemoveAfterSubmit()) {
                count++;
            }
        }
        return count;
    }

    public final void onPeriodButtonClicked(View view) {
    	Date currentDate = new Date();
        SimpleDateFormat simpleDateformat = new SimpleDateFormat("MM"); 

		// "MM" gives "01" to "12", so January and February (1 and 2) open the MIPS period picker
		// and any other month applies today's date directly.
		Integer currentMonth = Integer.valueOf(simpleDateformat.format(currentDate));
        if(currentMonth >= 1 && currentMonth <= 2){
            selectMipsPeriod(view);
        }else{
            onDateChanged(currentDate);
        }
    }
    
    public final void addFilterItems(ContextMenu menu, String from, String to)
    {
        // Clear menu
        menu.removeGroup(0);
        
        // Item ids 59, 60 and 61 must match the ids handled where the menu selection is processed.
        menu.add(Menu.NONE, 59, Menu.NONE, from);
        menu.add(Menu.NONE, 60, Menu.NONE, to);
        menu.add(Menu.NONE, 61, Menu.NONE, "Cancel");
    }

    public final void onDateChanged(Date date) {
        // Leaves scheduler mode first when the schedule option is active, so the date applies in
        // hospital mode.
        if (settingsManager.isEnableSchedulerMode()&&settingsManager.getPatientListToolbarActionSelected()== AppConstants.EPatientListToolbarAction.kScheduleOptionSelected){
            resetToHospitalMode();
        }
        
        mipsFilterActive = true;
        
        // The menu is rebuilt after the MIPS filter flag changes, so it reflects the new state.
        invalidateOptionsMenu();

        applyDisplayDate(date);
    }

	/**
	 * This screen does not use these chatter and account callbacks; they are empty only to satisfy
	 * the interfaces.
	 */
	@Override
	public void getContactsResult(List<User> paramList) { }

	@Override
	public void getConversationResult(List<Message> paramList) { }

	@Override
	public void getConversationsResult(List<Message> paramList) { }

	@Override
	public void archiveConversationResult(Long paramLong, boolean paramBoolean) { }

	@Override
	public void removeMessageGroupResult(Long paramLong, boolean paramBoolean) { }

	@Override
	public void sendFriendRequestResult(FriendRequest paramFriendRequest) { }

	@Override
	public void removeFriendRequestResult(Long paramLong, boolean paramBoolean) { }

	@Override
	public void getReceivingUsersResult(List<User> paramList) { }

	@Override
	public void getFriendRequestsResult(List<FriendRequestRecipient> paramList) { }

	@Override
	public void confirmFriendRequestResult(Long paramLong, boolean paramBoolean) { }

	@Override
	public void ignoreFriendRequestResult(Long paramLong, boolean paramBoolean) { }

	@Override
	public void getFriendInvitationsCountResult(Long paramLong) { }

	@Override
	public void getUsersForMessageIdResult(List<User> paramList) { }

	@Override
	public void sendNewMessageResult(Message paramMessage) { }

	@Override
	public void sendReplyMessageResult(Message paramMessage) { }

	@Override
	public void setReadMessageResult(boolean paramBoolean, Long paramLong) { }

	@Override
	public void getUsersForMessageGroupResult(List<User> paramList) { }

	@Override
	public void getMessageGroupsResult(List<User> paramList) { }

	@Override
	public void saveOrUpdateMessageGroupResult(User paramUser) { }

	@Override
	public void archiveMessageResult(Long paramLong, boolean paramBoolean) { }

	@Override
	public void deleteConversationResult(Long paramLong, boolean paramBoolean) { }

	@Override
	public void deleteMessageResult(Long paramLong, boolean paramBoolean) { }

	@Override
	public void searchForFriendsResult(List<User> paramList) { } 

	@Override
	public void twoButtonActionSheetDialogCanceled(TwoButtonActionSheetDialog paramTwoButtonActionSheetDialog) { }

    @Override
    public void getExpirableSecurityTokenResult(String paramString) {}

    @Override
    public void validAuthorizationKeyResult(boolean pResult) {}

    @Override
    public void releaseAuthorizationKeyResult(boolean pResult) {}

    @Override
    public void getRemoteUserProfileResult(User paramUser) {}

    @Override
    public void updateRemoteUserProfileResult(User paramUser) {}

    @Override
    public void doResetUserPortraitResult(boolean paramBoolean) {}

    @Override
	public void errorReporterResultWork(String pUid) {}  

	public class PatientListAdapter extends ArrayAdapter implements SectionIndexer {
		public LayoutInflater inflater;

		public PatientListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			inflater = LayoutInflater.from(context);
		}

		public int getCount() {
			synchronized (patients) {
				int count = patients.size();
				// An empty list still reports one row so the list can show a single placeholder
				// row; getItem returns null for it.
				if (0 == count)
					count = 1;
				return count;
			}
		}

		public Object getItem(int position) {
            Object result;
            synchronized (patients) {
                if (position < patients.size())
                    result = patients.get(position);
                else
                    result = null;
            }
			return result;
		}

		public int getPositionForSection(int section) {
			// Locks patients, then itemKeys. Other code taking both locks must use the same order
			// or the two threads can deadlock.
			synchronized (patients) {
				synchronized (itemKeys) {
					// A section past the end maps to position 0.
					if (section > (sectionPositions.size() - 1))
						return 0;

					int patientPostion = ((Integer) sectionPositions
							.get(section)).intValue();
					// Clamped to the last patient. With no patients this returns -1.
					if (patientPostion >= patients.size()) {
						patientPostion = patients.size() - 1;
					}

					return patientPostion;
				}
			}
		}
	}

	/**
	 * Adds a visit on endDate for each patient in addVisitPatients, skipping patients who already
	 * have one, then syncs right away when possible.
	 */
	public class SaveVisitsTask extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {
		}

		@Override
		public Void doInBackground(Void... params) {
            boolean patientsHadExistingVisit = false;

            if (addVisitPatients.size() == 1) {
                Patient p = (Patient) addVisitPatients.get(0);
                if (PatientsScreen.isVisitOnDate(PatientsScreen.this, p, endDate)) {
                    // One patient gets a specific message; for several, one combined message is
                    // shown after the loop.
                    asyncDisplayInfo("The patient has an existing visit for the selected date.");
                }
                else {
                    // With this setting, AKI visits copy the owner physician into the filter text
                    // before the add, because the add reads the filter text back as its last
                    // argument.
                    if(settingsManager.isEnableAKICopyOwnerToRender() && caseType.equalsIgnoreCase("AKI"))
                    {
                        PatientsScreen.setFilterText(PatientsScreen.this, p.getOwnerPhysician());
                        
                    }
                    PatientsScreen.addPatientWithFields(PatientsScreen.this, p, endDate, settingsManager.getDialysisCaseType(),
                            p.getServiceLocation(), p.getPos(), p.getServiceRoom(),
                            false, caseType, false, PatientsScreen.getPatientFilterText(PatientsScreen.this));
                }
            }
            else {

                for (Patient p : addVisitPatients) {
                    if (PatientsScreen.isVisitOnDate(PatientsScreen.this, p, endDate)) {
                        patientsHadExistingVisit = true;
                    }
                    else
                    {
                        if(settingsManager.isEnableAKICopyOwnerToRender() && caseType.equalsIgnoreCase("AKI"))
                        {
                            PatientsScreen.setFilterText(PatientsScreen.this, p.getOwnerPhysician());
                            
                        }
                        PatientsScreen.addPatientWithFields(PatientsScreen.this, p, endDate, settingsManager.getDialysisCaseType(),
                                p.getServiceLocation(), p.getPos(), p.getServiceRoom(),
                                false, caseType, false, PatientsScreen.getPatientFilterText(PatientsScreen.this));
                    }
                }

                if (patientsHadExistingVisit) {
                    asyncDisplayInfo("One or more patients had an existing visit for the selected date.");
                }
            }

			// If the device is online to the server and nothing else is being sent, sync the patients right away.
			if (!loginHelper.isServerError() && isOnline() && loginHelper.isLoggedIn() && !SyncEngine.isSendingDirtyData() && !SyncEngine.isSendingDirtyCharges()) {
				MDTVector patientVector = new MDTVector();
				// The list is copied and then cleared before syncing. If the sync is skipped, the
				// list is kept and the session is reset.
				patientVector.addAll(addVisitPatients);
				addVisitPatients.clear();

				syncEngine.synchronizeDirtyObjects(patientVector, false, false, patientHelper.getActualScreen(), false, (PatientsScreen) _this);

				setSelectedPatient(null);
				asyncRefreshListView();
				
			}
			else {
				PatientsScreen.resetSession(PatientsScreen.this);
			}

			return null;
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public void onPostExecute(Void dummy) {
		}
	}

	public class DirtySyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {
		}

		@Override
		public Void doInBackground(Void... params) {
			// If the device is online to the server and nothing else is being sent, sync the patients right away.
			if (!loginHelper.isServerError() && isOnline() && loginHelper.isLoggedIn() && !SyncEngine.isSendingDirtyData() && !SyncEngine.isSendingDirtyCharges()) {
				MDTVector patientVector = new MDTVector();
				// Sync is skipped while another send is running or the device is offline or logged
				// out; the other-patients list is cleared either way.
				patientVector.addAll(PatientsScreen.getOtherPatients(PatientsScreen.this));

				syncEngine.synchronizeDirtyObjects(patientVector, false, false, patientHelper.getActualScreen(), false, (PatientsScreen) _this);

				setSelectedPatient(null);
				asyncRefreshListView();
				
			}
			else {
				PatientsScreen.resetSession(PatientsScreen.this);
			}

			PatientsScreen.getOtherPatients(PatientsScreen.this).clear();
			return null;
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public void onPostExecute(Void dummy) {
		}
	}

	public class RefreshTask extends AsyncTask<Void, Void, Void> {
		@Override
		public void onPreExecute() {
		}

		@Override
		public Void doInBackground(Void... params) {
			// Visits are loaded off the UI thread; nothing is done in onPostExecute.
			PatientsScreen.loadVisits(PatientsScreen.this);
			return null;
		}

		@Override
		public void onProgressUpdate(Void... progress) {
		}

		@Override
		public void onPostExecute(Void dummy) {
		}
	}

}
