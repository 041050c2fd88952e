package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;
import app.ui.handlers.PatientSelectListener;
import app.ui.handlers.PatientsScreenDialogListener;
import app.ui.view.util.ColorHelper;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.UdfManager;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.ui.dialog.TwoButtonActionSheetDialog;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PatientColumnConfigUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.AppConstants.EPatientListToolbarAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;
import org.apache.commons.lang3.StringUtils;

/**
 * Patient list screen.
 *
 * Dialog results are handled through two listener interfaces:
 *   - TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener (two-button dialogs)
 *   - SingleItemPickerDialog.SingleItemPickerDialogListener (single-item picker dialogs)
 */
public class PatientsScreen extends GpsAwareScreen implements
TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener,
SingleItemPickerDialog.SingleItemPickerDialogListener,
MessageWebServiceCallback {


	// -----------------------------------------------------
	// Private constants
	// -----------------------------------------------------

	private static final int SEARCHING_PATIENTS = 0;
	/**
	 * Used only for the placeholder row shown while a search or date filter is active; other
	 * values leave that row's text unset.
	 */
	private static final int SEARCHING_PATIENTS_COMPLETE_NO_RESULTS = 1;

	/**
	 * Used for the placeholder row when neither a search nor a date filter is active and the local
	 * cache is not loading.
	 */
	private static final int LIST_STATE_LOADING = 0;
	private static final int LIST_STATE_NO_RESULTS = 1;
	private static final int LIST_STATE_MUST_LOGIN = 2;
	private static final int LIST_STATE_NOT_CONNECTED = 3;

	
	// -----------------------------------------------------
	// Members
	// -----------------------------------------------------
	public Patient selectedPatient;
	public Vector visiblePatients = new Vector();

	public List<Patient> pendingPatients;
	public List<Patient> teamPatients;
	public List<Patient> addVisitPatients;
	public List<Patient> chargePatients;
	public List<Patient> admitPatients;
	public List<Patient> handOffPatients;

	public Visit currentVisit;

	public PatientHelper patientHelper = null;

	public SwipeListView listView;

	public int pendingAction;
	public int searchState;
	public int listState;
	public boolean loadingLocalCache;
	public boolean dateFilterActive; 
	public Date scheduleDate;
	public boolean searchActive = false;


	/**
	 * Holds three kinds of items: a Patient is drawn as a swipeable row, any other non-null item
	 * is cast to String and drawn as a section header, and a null item is drawn as a status
	 * placeholder.
	 */
	public class PatientListAdapter extends ArrayAdapter implements SectionIndexer {

		public LayoutInflater inflater;
		
		/**
		 * A new view is inflated on every call and convertView is ignored, so every visibility,
		 * tag and listener below is set again each time. The swipe state is put back by
		 * restoreCellState at the end.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			View v;
			
			Object o = this.getItem(position);
			
			if (o != null) {
				
				if ( o instanceof Patient ) {
					v = this.inflater.inflate(R.layout.patients_list_item, null);
					TextView line1View = (TextView) v.findViewById(R.id.patient_line1);
					TextView line2View = (TextView) v.findViewById(R.id.patient_line2);
					TextView line3View = (TextView) v.findViewById(R.id.patient_line3);
					RelativeLayout frontListItem = (RelativeLayout)v.findViewById(R.id.front);
					RelativeLayout backLeftListItem = (RelativeLayout)v.findViewById(R.id.backLeft);
					RelativeLayout backRightListItem = (RelativeLayout)v.findViewById(R.id.backRight);
					TextView circleView = (TextView) v.findViewById(R.id.circle);
					TextView akiView = (TextView) v.findViewById(R.id.circleAKI);
					final View tagView = (View)v.findViewById(R.id.patients_tag_view);
					// Starts transparent so a patient without the color UDF shows no tag color.
					tagView.setBackgroundColor(Color.parseColor("#00000000"));
					Button joinMeetingButton = (Button) v.findViewById(R.id.joinMeetingButton);

					ImageView attachmentIcon = (ImageView)v.findViewById(R.id.attachment_icon);
					ImageView patientssearchIcon = (ImageView)v.findViewById(R.id.searchItem_icon);
					ImageView preceretIcon = (ImageView)v.findViewById(R.id.precert_icon);
				
					Patient patient = (Patient) o;
					
					if ( patient.isSearchResult() ) {
						patientssearchIcon.setVisibility(View.VISIBLE);
					}

					line1View.setSingleLine();
					line2View.setSingleLine();
					line3View.setSingleLine();
					
					circleView.setVisibility(View.VISIBLE);
					
				
					// With color flags off and the schedule toolbar not selected, every row gets
					// the plain circle whatever its charges are.
					if(!settingsManager.isEnableColorFlags() && 
							 settingsManager.getPatientListToolbarActionSelected()!=EPatientListToolbarAction.kScheduleOptionSelected) {
			
						circleView.setBackgroundDrawable(getResources()
								.getDrawable(R.drawable.circle));
						ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.circle_blue, circleView);

						bindMessageClick(circleView,
								AppConstants.CLEAR_PASTEL_COLOR_DESCRIPTION);
					}else{

						// Charge colors are judged against today unless the date filter is active
						// with a schedule date set.
						Date dateForCodeColor = new Date();
						if(null!=PatientsScreen.this.scheduleDate && PatientsScreen.this.dateFilterActive){
							dateForCodeColor = PatientsScreen.this.scheduleDate;
						}

						boolean scheduleSelected = settingsManager.getPatientListToolbarActionSelected()==EPatientListToolbarAction.kScheduleOptionSelected;

						// A patient's own color flag is matched case-insensitively and takes
						// priority over charge-based colors, but not in schedule mode. An
						// unrecognized flag falls back to the plain circle.
						if(!StringUtil.isEmpty(patient.getColorFlag()) && !scheduleSelected) {
							if("PURPLE".equalsIgnoreCase(patient.getColorFlag())){
								circleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_purple));
								ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView, AppConstants.PURPLE_PASTEL_COLOR_DESCRIPTION);
							} else if ("RED".equalsIgnoreCase(patient.getColorFlag())) {
								circleView.setBackgroundDrawable(getResources()
									.getDrawable(R.drawable.circle_red));
								ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);

								bindMessageClick(circleView,
										AppConstants.RED_PASTEL_COLOR_DESCRIPTION);
							} else if ("GREEN"
									.equalsIgnoreCase(patient.getColorFlag())) {

								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle_green));
								ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView,
										AppConstants.GREEN_PASTEL_COLOR_DESCRIPTION);
							} else if ("BLUE"
									.equalsIgnoreCase(patient.getColorFlag())) {

								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle_blue));
								ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView,
										AppConstants.BLUE_PASTEL_COLOR_DESCRIPTION);
							} else if ("ORANGE".equalsIgnoreCase(patient.getColorFlag())) {
								
								circleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_orange));
								ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView, AppConstants.ORANGE_PASTEL_COLOR_DESCRIPTION);
							} else if ("BROWN".equalsIgnoreCase(patient.getColorFlag())) {

								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle_brown));
								ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView,
										AppConstants.BROWN_PASTEL_COLOR_DESCRIPTION);
							} else if ("YELLOW".equalsIgnoreCase(patient.getColorFlag())) {

								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle_yellow));
								ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.circle_blue, circleView);
								bindMessageClick(circleView,
										AppConstants.YELLOW_PASTEL_COLOR_DESCRIPTION);
							} else if ("PINK".equalsIgnoreCase(patient.getColorFlag())) {

								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle_pink));
								ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView,
										AppConstants.PINK_PASTEL_COLOR_DESCRIPTION);
							} else if ("BLACK".equalsIgnoreCase(patient.getColorFlag())) {

								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle_black));
								ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView,
										AppConstants.BLACK_PASTEL_COLOR_DESCRIPTION);
							} else {
								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle));
								ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.circle_blue, circleView);
								bindMessageClick(circleView,
										AppConstants.CLEAR_PASTEL_COLOR_DESCRIPTION);
							}
						} else if ((settingsManager.getPatientListToolbarActionSelected()==EPatientListToolbarAction.kScheduleOptionSelected)) {

							// The order of these tests matters. Partially approved charges give
							// aqua before the draft-only check can give red, and a patient with no
							// current or historical charges that day is also red.
							if (PatientsScreen
									.hasPartialApprovedChargesForPatient(patient,dateForCodeColor)) {
								circleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_aqua));
								ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.black, circleView);
								bindMessageClick(circleView,
										AppConstants.AQUA_PASTEL_COLOR_DESCRIPTION);
							} else if (PatientsScreen.hasDraftChargesOnlyForPatient(patient,dateForCodeColor)) {
								// Partially Coded (Draft Charges)
								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle_red));
								ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView,
										AppConstants.RED_PASTEL_COLOR_DESCRIPTION);
							} else if (!patient.hasChargesWithinDateRange(dateForCodeColor, dateForCodeColor, null) && !patient.hasHistoricalChargesWithinDateRange(dateForCodeColor, dateForCodeColor, null)) {
								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle_red));
								ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);

								bindMessageClick(circleView,
										AppConstants.RED_PASTEL_COLOR_DESCRIPTION);
							} else {
								circleView.setBackgroundDrawable(getResources()
										.getDrawable(R.drawable.circle_green));
								ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView,
										AppConstants.GREEN_PASTEL_COLOR_DESCRIPTION);
							}
						} else if(!StringUtil.isEmpty(settingsManager.getSkipColorCode())  
	                            && (patient.hasChargesWithinDateRange(dateForCodeColor, dateForCodeColor, settingsManager.getSkipColorCode()) 
	                                    || patient.hasHistoricalChargesWithinDateRange(dateForCodeColor, dateForCodeColor, settingsManager.getSkipColorCode()))) {
							circleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_purple));
							ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
							bindMessageClick(circleView, AppConstants.PURPLE_PASTEL_COLOR_DESCRIPTION);
						} else if (!patient.hasChargesWithinDateRange(dateForCodeColor, dateForCodeColor, null) && !patient.hasHistoricalChargesWithinDateRange(dateForCodeColor, dateForCodeColor, null)) {
								
								circleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_red));
								ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView, AppConstants.RED_PASTEL_COLOR_DESCRIPTION);
						} else {
								circleView.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_green));
								ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.circle_white, circleView);
								bindMessageClick(circleView, AppConstants.GREEN_PASTEL_COLOR_DESCRIPTION);
						}
					}

					boolean loadCasesVisitsBySchedule = false;
					if( (settingsManager.getPatientListToolbarActionSelected() == EPatientListToolbarAction.kScheduleOptionSelected)  
							 && null!=scheduleDate && dateFilterActive ){
						loadCasesVisitsBySchedule = true;
						//Determine working final case and visit
						PatientsScreen.setCurrentCaseAndVisitForPatientAppointmentDate(patient,scheduleDate);
					}

					// A patient at a hospital location gets red text on all three lines further
					// down.
					boolean isInLocation = patient.isLocationHospital();
					
					line1View.setText(PatientColumnConfigUtil.buildLine(patient,
							settingsManager.getPatientListLine1DisplayColumns(),
							loadCasesVisitsBySchedule)); // set line 1

					line2View.setText(PatientColumnConfigUtil.buildLine(patient,
							settingsManager.getPatientListLine2DisplayColumns(),
							loadCasesVisitsBySchedule)); // set line 2

						//AKI BUBBLES
						if (settingsManager.isEnableDialysisFeatures() && "Acute".equalsIgnoreCase(patient.getDialysisStartReason())) {
							akiView.setText("A");
							akiView.setVisibility(View.VISIBLE);
							akiView.setBackgroundResource(R.drawable.aki_circle_background);
						} else {
							akiView.setVisibility(View.INVISIBLE);
						}

						if (settingsManager.isEnablePqri()) {
							if (patient.getMipsInfo() != null) {
								Constants.MipStatusType mipsStatusForDisplay = patient.getMipsCurrentStatusForDisplay();
								if ( mipsStatusForDisplay == Constants.MipStatusType.eMipsIncomplete){
									akiView.setText("M-");
									akiView.setVisibility(View.VISIBLE);
									akiView.setBackgroundResource(R.drawable.aki_circle_background);
								}    else if (mipsStatusForDisplay == Constants.MipStatusType.eMipsPartial){
									akiView.setText("M*");
									akiView.setVisibility(View.VISIBLE);
									akiView.setBackgroundResource(R.drawable.aki_circle_background_orange);
								}   else if (mipsStatusForDisplay == Constants.MipStatusType.eMipsComplete){
									akiView.setText("M+");
									akiView.setVisibility(View.VISIBLE);
									akiView.setBackgroundResource(R.drawable.aki_circle_background_green);
								}   else{
									akiView.setVisibility(View.INVISIBLE);
								}
							} else {
								akiView.setVisibility(View.INVISIBLE);
							}
						}

					
					if (settingsManager.getPatientListLine3DisplayColumns().size() <= 0 && settingsManager.getPatientListToolbarActionSelected() != EPatientListToolbarAction.kScheduleOptionSelected) {
						
							line3View.setVisibility(View.GONE);
							line3View.setText("");
							frontListItem.getLayoutParams().height = (int)convertDpToPixel(60);
							backLeftListItem.getLayoutParams().height = (int)convertDpToPixel(60);
							backRightListItem.getLayoutParams().height = (int)convertDpToPixel(60);
						
					} else {
						boolean showAppointmentDateInsteadOfReason = false;
						if (settingsManager
								.getPatientListToolbarActionSelected() == EPatientListToolbarAction.kScheduleOptionSelected) {
							showAppointmentDateInsteadOfReason = true;
						}
						
						line3View.setVisibility(View.VISIBLE);
						Case line3Case = null;
						if (loadCasesVisitsBySchedule) {
							line3Case = (Case) patient
									.getCases().getCurrentObject();
						} else {
							line3Case = patient
									.getMostRecentCase();
						}
						Visit line3Visit = null;
						if (line3Case != null) {
							if (loadCasesVisitsBySchedule) {
								line3Visit = (Visit) line3Case
										.getVisits().getCurrentObject();
							} else {
								line3Visit = line3Case
										.getMostRecentVisit();
							}
						}

						if (settingsManager.getPatientListLine3DisplayColumns()
								.size() > 0) {
							String line3Params = PatientColumnConfigUtil.buildLine(patient,
									settingsManager.getPatientListLine3DisplayColumns(), loadCasesVisitsBySchedule);
							// The appointment reason is prefixed only in schedule mode and only
							// when it is not blank. For example, reason "Follow up" and columns
							// "Room 4" give "Follow up, Room 4".
							line3View.setText(String.format("%s%s",
									showAppointmentDateInsteadOfReason &&
									line3Visit != null &&
									StringUtils.isNotBlank(line3Visit.getAppointmentReason()) ? String.format("%s, ",line3Visit.getAppointmentReason()) : "",
									line3Params));
						} else {
							// With no line-3 columns, this leaves a trailing ", ", as in "Follow
							// up, ", or an empty line when there is no reason.
							line3View.setText(showAppointmentDateInsteadOfReason &&
									line3Visit != null &&
											StringUtils.isNotBlank(line3Visit.getAppointmentReason()) ? String.format("%s, ",line3Visit.getAppointmentReason()) : "");
						}
						
						frontListItem.getLayoutParams().height = (int)convertDpToPixel(85);
						backLeftListItem.getLayoutParams().height = (int)convertDpToPixel(85);
						backRightListItem.getLayoutParams().height = (int)convertDpToPixel(85);

					}
					
					
					if (isInLocation) {
						ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.red, line1View);
						ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.light_red, line2View);
						ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.light_red, line3View);
					} else {
						ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.black, line1View);
						ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.parent_list_item_grey, line2View);
						ColorHelper.setTextColorFromResource(PatientsScreen.this, R.color.parent_list_item_grey, line3View);
					}
					
					// tag color from the first patient UDF of type 11 (color value)
					if (UdfManager.getPatientUdfs().size() > 0) {
						Iterator iterator = UdfManager.getPatientUdfs().iterator();
						while (iterator.hasNext()) {
							Udf udf = (Udf) iterator.next();
							if (udf.getType() == 11) {
								UdfInfo udfInfo = patient.getUdfInfoForKey(udf.getKey());
								if(udfInfo != null){
									String value = udfInfo.getTextUdfValue();
									if(value==null||!value.startsWith("#")){
										value="#00000000";
									}
									tagView.setBackgroundColor(Color.parseColor(value));
								}
								break;
							}
						}
					}
					

					// The precert icon appears only in scheduler mode while the schedule toolbar
					// is not selected, and it is always checked against today.
					if(settingsManager.isEnableSchedulerMode()){
						if(settingsManager.getPatientListToolbarActionSelected() != EPatientListToolbarAction.kScheduleOptionSelected) {
							Date cDate = new Date();  //current date
							int visitityForPrecert = needsPrecert(patient,cDate) ? View.VISIBLE : View.GONE;
							preceretIcon.setVisibility(visitityForPrecert);
						}else{
							preceretIcon.setVisibility(View.GONE);
						}
					}else{
						preceretIcon.setVisibility(View.GONE);
					}
					
					boolean isAudioAttachments = hasAudio(patient.getAttachments());
					boolean isImagesAttachments = hasImages(patient.getAttachments());
					if(isAudioAttachments && isImagesAttachments){ 
						attachmentIcon
						.setBackgroundResource(R.drawable.audio_camera);
						attachmentIcon.setVisibility(View.VISIBLE);
					}else if(isAudioAttachments){
						attachmentIcon.setBackgroundResource(R.drawable.audio_icon);
						attachmentIcon.setVisibility(View.VISIBLE);
					}else if(isImagesAttachments){
						attachmentIcon.setBackgroundResource(R.drawable.camera_icon);
						attachmentIcon.setVisibility(View.VISIBLE);
					}else{
						attachmentIcon.setVisibility(View.INVISIBLE);
					}

					// Missing counts are treated as 0 for the bubble text below.
					Long chargesCount = patient.getChargeCount();
					Long visitsCount = patient.getDialysisVisitCount();  //count dialysis visits

					if(null==chargesCount){
						chargesCount = 0l;
					}

					if(null==visitsCount){
						visitsCount = 0l;
					}
					
					// format separator for dialysis
					String separator = "/";
					
					ViewGroup.LayoutParams params = circleView.getLayoutParams();
					// In schedule mode the circle grows to 50dp and shows two lines: the
					// appointment time and the time in days. This local scheduleDate shadows the
					// field of the same name.
					if(settingsManager.getPatientListToolbarActionSelected() == EPatientListToolbarAction.kScheduleOptionSelected){
						Date scheduleDate = new Date();
						if(PatientsScreen.this.dateFilterActive && null!=PatientsScreen.this.scheduleDate){
							scheduleDate = PatientsScreen.this.scheduleDate;
						}
						String encounterTime = "";
						Case encounteredCase = null;
						if(loadCasesVisitsBySchedule){
							encounteredCase = (Case) patient.getCases().getCurrentObject();
						}else{
							encounteredCase = patient.getMostRecentCase();
						}

						Visit cVisit = null;
						if(null!=encounteredCase){
							if(loadCasesVisitsBySchedule){
								cVisit = (Visit) encounteredCase.getVisits().getCurrentObject();
							}else{
								cVisit = encounteredCase.getMostRecentVisit();
							}
						}
						if(null!=cVisit && !StringUtils.isBlank(cVisit.getAppointmentTime())){
							// Drops the meridiem to fit the bubble. For example, "10:30 AM"
							// becomes "10:30".
							encounterTime = cVisit.getAppointmentTime().replace(" PM","").replace(" AM","");
						}

						String timeInDays = getTimeInDays(patient,scheduleDate);

						StringBuilder cellText = new StringBuilder();
						cellText.append(encounterTime);
						cellText.append("\n");
						cellText.append(timeInDays);

						circleView.setText(cellText.toString());
						circleView.setMaxLines(2);

						params.height = (int)convertDpToPixel(50);
						params.width = (int)convertDpToPixel(50);
					}else{

						// When dialysis is enabled and both counts are nonzero, this shows
						// visits/charges, for example 3 visits and 5 charges give "3/5". Otherwise
						// it shows the larger count, or only the charge count when dialysis is
						// off.
						if (settingsManager.isEnableDialysisFeatures() &&
								visitsCount != 0 && chargesCount != 0 ) {
							circleView.setText(visitsCount+separator+chargesCount);
						} else {
							if(settingsManager.isEnableDialysisFeatures()){
								//count rendered == charge count or greater than count visits, which ever high		
								if(visitsCount > chargesCount){
									circleView.setText(visitsCount.toString());	
								}else{
									circleView.setText(chargesCount.toString());
								}

							}else{
								circleView.setText(chargesCount.toString());
							}
						}

						//adjust the lines and size of the bubble
						circleView.setMaxLines(1);
						// The single-line count bubble is 27dp square.
						params.height = (int)convertDpToPixel(27);
						params.width = (int)convertDpToPixel(27);
					}
					circleView.setLayoutParams(params);
					boolean scheduleContextActive = settingsManager.getPatientListToolbarActionSelected() == EPatientListToolbarAction.kScheduleOptionSelected;
					Button showOptionsMenuButton = (Button) v.findViewById(R.id.show_options_for_patient_button);
					Button addVisitsButton = (Button) v.findViewById(R.id.add_visits_to_patient_button);
					Button showVisitsButton = (Button) v.findViewById(R.id.show_visits_for_patient_button);
					Button cloneBatchChargeButton = (Button) v.findViewById(R.id.clone_batch_charges_button);
					Button patientTeambButton = (Button) v.findViewById(R.id.patient_teams_button);

					RelativeLayout deleteButton = (RelativeLayout)v.findViewById(R.id.delete_patient);
					// Delete is not offered in schedule mode or for search results.
					if (!scheduleContextActive && !patient.isSearchResult()) {
						deleteButton.setVisibility(View.VISIBLE);
					} else {
						deleteButton.setVisibility(View.GONE);
					}


					Button handOffButton = (Button) v.findViewById(R.id.handoff_button);
					if(scheduleContextActive){
						handOffButton.setVisibility(View.GONE);
					}else{
						handOffButton.setVisibility(View.VISIBLE);
					}

					Button admitButton = (Button) v.findViewById(R.id.admit_button);
					admitButton.setVisibility(View.GONE);
					// Admit is shown only in schedule mode, for patients flagged to be removed
					// after submit or found by search.
					if (scheduleContextActive && (patient.isRemoveAfterSubmit() || patient.isSearchResult())) {
						admitButton.setVisibility(View.VISIBLE);
					}

					Button addChargesButton = (Button) v.findViewById(R.id.add_charges_to_patient_button);

					Button showChargesButton = (Button) v.findViewById(R.id.show_charges_for_patient_button);

					// The visit buttons exist only for dialysis and never in schedule mode.
					if(scheduleContextActive || !settingsManager.isEnableDialysisFeatures()){ //visits only if dialysis
						addVisitsButton.setVisibility(View.GONE);
						showVisitsButton.setVisibility(View.GONE);
					}else{
						addVisitsButton.setVisibility(View.VISIBLE);
						showVisitsButton.setVisibility(View.VISIBLE);
					}

					cloneBatchChargeButton.setVisibility(View.VISIBLE);
					// The teams button needs a teams patient UDF and the multi-location filter,
					// and it is hidden in schedule mode.
					if(scheduleContextActive||!UdfUtil.hasTeamsPatientUdf()|| !settingsManager.isFilterByMultiLocation()){
						patientTeambButton.setVisibility(View.GONE);
					}else{
						patientTeambButton.setVisibility(View.VISIBLE);
					}


					// tag views
					deleteButton.setTag(position);
					deleteButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);
							Patient p = getPatientAt(pos);
					        setSelectedPatient(p);
					        
					        listView.closeOpenedItems();
						
					        if ( p != null ) {
					            // The patient is fully loaded before the removal prompt or
					            // confirmation. With black flag enabled, the user first chooses
					            // between removing now or later.
					            if ( ! p.isFullyLoaded() ) {
					            	loadPatient(p);
					            }
					            
					        	if (settingsManager.isEnableBlackFlag()) {
					        		AlertDialog dialog = new AlertDialog.Builder(_this)
					    			.setMessage("Remove the patient now or later?")
					    			.setCancelable(false)
					    			.setPositiveButton("Now", new PatientSelectListener(PatientsScreen.this, p))
					    			.setNegativeButton("Later", new PatientsScreenDialogListener(PatientsScreen.this))
					    			.show();
					        	}
					        	else {
						    		confirmPatientRemoval(p, true);
					        	}
					        }
						}
					});

					addChargesButton.setTag(position);
					addChargesButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);

							openSelectedPatient2();
					        listView.closeOpenedItems();
						}
					});

					showChargesButton.setTag(position);
					showChargesButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);
							PatientsScreen.openPatientForCharge(PatientsScreen.this);
					        listView.closeOpenedItems();
						}
					});

					showOptionsMenuButton.setTag(position);
					showOptionsMenuButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);
							attachOptionsMenu(v);
					        listView.closeOpenedItems();

						}
					});

					addVisitsButton.setTag(position);
					addVisitsButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);
							
							// This acts on every patient in pendingPatients, not only the tapped
							// row, and does nothing while busy or with no pending patients.
							if (!rejectIfBusy() && !pendingPatients.isEmpty()) {
								
								// self exclusive: this is now add visit patients 
								addVisitPatients.clear();
								 
								boolean bRequestRemote = false;

								// build request for WebService
								List<Patient> remotePatients = new ArrayList<Patient>();

								// Each pending patient moves into addVisitPatients and
								// pendingPatients is emptied. Patients needing a remote load are
								// fetched with pendingAction 10; if none need it, the add-visit
								// flow continues at once.
								for (Patient p : pendingPatients) {
									addVisitPatients.add(p);
									loadPatient(p);
									if (loadRemotePatient(p)) {
										bRequestRemote = true;
										remotePatients.add(p);
									}
								}

								// clear list in this case because membership has
								// been
								// transferred to another list
								pendingPatients.clear();
								if (bRequestRemote) {
									showPleaseWait();
									pendingAction = 10;
									patientHelper.getPatientsByKeys(remotePatients);
									
								} else {
									addVisitForPatientContinue();
								}
							}
							listView.closeOpenedItems();
						}
					});
					
					
					showVisitsButton.setTag(position);
					showVisitsButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);

							if (!rejectIfBusy()) {
								Patient p = getSelectedPatient();
								if (p != null) {
									loadPatient(p);
									PatientsScreen.this.patientManager.setCurrentPatient(p);
									boolean isSearchResult = p.isSearchResult();
									// A patient needing a remote load goes through the sync prompt
									// with pendingAction 9. Otherwise the visits screen opens
									// directly.
									if (loadRemotePatient(p)) {
										showPleaseWait();
										pendingAction = 9;

										promptSyncPatient(isSearchResult,p);
									}
									else {
										refreshSearchState(false);
										launchVisitsScreen();
									}
								}
							}
							listView.closeOpenedItems();
						}
					});
					
					patientTeambButton.setTag(position);
					patientTeambButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);
							
							if (!rejectIfBusy() && !pendingPatients.isEmpty()) {
								
								// self exclusive: this is now team patients 
								teamPatients.clear();
								 
								boolean bRequestRemote = false;

								// build request for WebService
								List<Patient> remotePatients = new ArrayList<Patient>();

								// Same transfer pattern as add visits, except the remote path sets
								// pendingAction 13 and the local path opens the teams picker.
								for (Patient p : pendingPatients) {
									teamPatients.add(p);
									loadPatient(p);
									if (loadRemotePatient(p)) {
										bRequestRemote = true;
										remotePatients.add(p);
									}
								}

								// clear list in this case because membership has
								// been
								// transferred to another list
								pendingPatients.clear();
								if (bRequestRemote) {
									showPleaseWait();
									pendingAction = 13;
									patientHelper.getPatientsByKeys(remotePatients);
									
								} else {
									openTeamsPicker();
								}
							}
							listView.closeOpenedItems();
						}
					});
					

					handOffButton.setTag(position);
					handOffButton.setOnClickListener(new OnClickListener() {
						
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);
							
							// The hand-off list is rebuilt from the pending patients each time.
							// The owner picker is launched with request code 9 only if at least
							// one patient is queued.
							handOffPatients.clear();
							if (!pendingPatients.isEmpty()) {
								handOffPatients.addAll(pendingPatients);
								pendingPatients.clear();
							}
							
							if (!handOffPatients.isEmpty()) {
								
								Intent itent = new Intent(Intent.ACTION_EDIT, null);
								itent.putExtra("label", "Owner");
								itent.putExtra("picklistType", 9);
								itent.putExtra("Mode", 8);
								itent.setClass(_this, SingleItemWithSearchPicker.class);
								startActivityForResult(itent, 9);
							}
							
							listView.closeOpenedItems();
						}
					});
					
					admitButton.setTag(position);
					admitButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);

							if (!rejectIfBusy()) {
								admitPatients.clear();

								if (!pendingPatients.isEmpty()) {
									admitPatients.addAll(pendingPatients);
									pendingPatients.clear();
								}

								if (!admitPatients.isEmpty()) {
									
									boolean bRequestRemote = false;

									// build request for WebService
									List<Patient> remotePatients = new ArrayList<Patient>();

									// Admitted patients stay in admitPatients; only
									// pendingPatients is emptied. The search state is reset before
									// either the remote fetch with pendingAction 18 or the direct
									// admit.
									for (Patient p : admitPatients) {
										loadPatient(p);
										if (loadRemotePatient(p)) {
											bRequestRemote = true;
											remotePatients.add(p);
										}
									}

									refreshSearchState(false);

									if (bRequestRemote) {
										showPleaseWait();
										pendingAction = 18;
										patientHelper.getPatientsByKeys(remotePatients);
									} else {
										admitIfPending();
									}
								}
							}
					        listView.closeOpenedItems();
						}
					});

					cloneBatchChargeButton.setTag(position);
					cloneBatchChargeButton.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							toggleSelectedItem(v, pos);

							if (!rejectIfBusy() && !pendingPatients.isEmpty()) {
								chargePatients.clear();
								 
								boolean bRequestRemote = false;

								// build request for WebService
								List<Patient> remotePatients = new ArrayList<Patient>();

								// Patients move into chargePatients. The clone picker opens
								// directly unless a remote fetch with pendingAction 11 is needed
								// first.
								for (Patient p : pendingPatients) {
									chargePatients.add(p);
									loadPatient(p);
									if (loadRemotePatient(p)) {
										bRequestRemote = true;
										remotePatients.add(p);
									}
								}

								// clear list in this case because membership has
								// been
								// transferred to another list
								pendingPatients.clear();
								if (bRequestRemote) {
									pendingAction = 11;
									patientHelper.getPatientsByKeys(remotePatients);
								} else {
									showClonePicker();
								}
							}
					        listView.closeOpenedItems();
						}
					});
					
					// If this is a video visit, enable Join Meeting button and hide the attachment, AKI and precert icons
					if ( settingsManager.isEnableSchedulerMode()  && settingsManager
							.isEnableTelehealthVideo() && 
							settingsManager
							.getPatientListToolbarActionSelected() == EPatientListToolbarAction.kScheduleOptionSelected) {
						
						// A video visit today swaps the attachment, precert and AKI indicators for
						// the Join Meeting button.
						if ( hasVideoVisitAt(patient, new Date())) {
							joinMeetingButton.setVisibility(View.VISIBLE);
							
							attachmentIcon.setVisibility(View.GONE);
							preceretIcon.setVisibility(View.GONE);
							akiView.setVisibility(View.GONE);
							
							
							// Add OnClickListener for join meeting button
							joinMeetingButton.setTag(position);
							joinMeetingButton.setOnClickListener(new OnClickListener() {
								
								@Override
								public void onClick(View v) {
									
									int pos = (Integer) v.getTag();
									toggleSelectedItem(v, pos);
									
									listView.closeOpenedItems();
									
									// The meeting lookup uses selectedPatient, not this row's
									// item, so it depends on the selection made just above.
									patientManager.setCurrentPatient(selectedPatient);
									
									Patient meetingPatient = selectedPatient;
									Date today = new Date();
									MDTVector cases = meetingPatient.getCases();
									Visit matchingVisit = null;
									// last visit of today that has a video conference room
									if (cases != null && !meetingPatient.getCases().isEmpty()) {
										for (Case caseItem : (Iterable<Case>) meetingPatient.getCases()) {
											if (caseItem.getVisits() != null && !caseItem.getVisits().isEmpty()) {
												for (Visit visitItem : (Iterable<Visit>) caseItem.getVisits()) {
													// Keeps scanning after a match, so the last visit
													// today that has a room wins across all cases.
													if (DateUtil.isDateSameOtherDate(today, visitItem.getAppointmentDate())
															&& !StringUtil.isEmpty(visitItem.getVideoConferenceRoom())) {
														matchingVisit = visitItem;
													}
												}
											}
										}
									}
									
									if ( matchingVisit != null  ) {
										
										// join the visit's video conference room
										startVideoMeeting(matchingVisit.getVideoConferenceRoom());
									}
									else {
										//launch notice stating no meeting available to join at this time
				    					displayInfo("There is no meeting available to join."); 
									}
								}
							});
							
						}
						else {
							// hide join meeting button, the view is reused in the list
							joinMeetingButton.setVisibility(View.GONE);
							joinMeetingButton.setTag(null);
							joinMeetingButton.setOnClickListener(null);
						}
						
					} else {
						// hide join meeting button, the view is reused in the list
						joinMeetingButton.setVisibility(View.GONE);
						joinMeetingButton.setTag(null);
						joinMeetingButton.setOnClickListener(null);
					}

				} else {
					// A non-Patient item is cast to String as the header text, so only Strings may
					// be added besides patients.
					v = this.inflater.inflate(R.layout.patients_list_separator, null);
					TextView separatorText = (TextView) v.findViewById(R.id.separator_text);
					separatorText.setText((String) o);
				}
			}
			else {
				// A null item is the status placeholder row, and its circle stays invisible.
				v = this.inflater.inflate(R.layout.patients_list_item, null);

				TextView line1View = (TextView) v.findViewById(R.id.patient_line1);
				TextView line2View = (TextView) v.findViewById(R.id.patient_line2);
				TextView circleView = (TextView) v.findViewById(R.id.circle);
				line1View.setSingleLine();
				line2View.setSingleLine();
				circleView.setVisibility(View.INVISIBLE);

				// Search and date-filter state take priority over the local-cache and list-state
				// messages.
				if ( PatientsScreen.this.searchActive || dateFilterActive ) {
					switch ( searchState ) {
						case SEARCHING_PATIENTS:
							line1View.setText("Searching...");
							line2View.setText("");
							break;
							
						case SEARCHING_PATIENTS_COMPLETE_NO_RESULTS:
							line1View.setText("No results found...");
							line2View.setText("");
							break;
					}
				}
				else {

					if ( loadingLocalCache ) {
						line1View.setText("Loading local cache...");
						line2View.setText("");
					}
					else {
						switch ( listState ) {
						case LIST_STATE_LOADING:
							line1View.setText(getResources().getString(R.string.MSG_LOADING));
							line2View.setText("");
							break;
							
						case LIST_STATE_NO_RESULTS: {
							
							/*
							 *  determine if the list is empty because of locked patients, there by changing text accordingly
							 */
							
							if ( patientManager.getLockedPatients().size() > 0  && settingsManager.isEnableSchedulerMode() == false  ) {
								line1View.setText("No patients found, please change filter.");
							}
							else {
								line1View.setText(getResources().getString(R.string.MSG_NO_PATIENTS_AVAILABLE));
							}
							
							// This runs on every render of the no-results row, after the locked
							// count has been read for the message. Swapping the two steps would
							// always show the generic text.
							patientManager.returnLockedPatients();
							
							line2View.setText("");
							break;
						}
						case LIST_STATE_MUST_LOGIN:
							line1View.setText(getResources().getString(R.string.MSG_SET_USER_PW));
							line2View.setText("");
							break;
							
						case LIST_STATE_NOT_CONNECTED:
							line1View.setText(getResources().getString(R.string.MSG_NOT_CONNECTED));
							line2View.setText("");
							break;
						}
					}
				}
			}
			
			// Since each view is freshly inflated, the swipe state for this position must be put
			// back before returning.
			listView.restoreCellState(v, position);
			
			
			return v;
		}
	}
}
