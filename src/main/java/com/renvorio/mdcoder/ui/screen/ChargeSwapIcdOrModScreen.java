/*
 * Lets the user change the ICDs, modifiers and CPT of the current charge of the current patient's
 * current case and visit. The ICDs and modifiers are read from the charge into two drag-and-drop
 * lists. Deleting or reordering entries writes both lists back onto the charge and saves it. The
 * add buttons and the CPT menu open selection screens after seeding or clearing the shared code
 * selection (CodeSelectionUtil and codeManager). onActivityResult reads that selection back,
 * writes it onto the charge, saves and refreshes the lists. The screen closes with a back, done or
 * patient-list result code.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.handlers.ContextMenuOpenRunnable;

import com.ericharlow.DragNDrop.DragListener;
import com.ericharlow.DragNDrop.DragNDropAdapter;
import com.ericharlow.DragNDrop.DragNDropGetView;
import com.ericharlow.DragNDrop.DragNDropListView;
import com.ericharlow.DragNDrop.DropListener;
import com.ericharlow.DragNDrop.RemoveListener;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.ChargeEntryUtil;
import com.renvorio.mdcoder.util.ChargeGroupUtil;
import com.renvorio.mdcoder.util.ChargeUtil;
import com.renvorio.mdcoder.util.CodeSelectionUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Modifier;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.util.BigVector;

import java.util.ArrayList;
import java.util.Date;

/**
 * Screen for swapping the ICDs, modifiers or CPT of the current charge
 * <ul>
 * <li>Displays ICD and MOD drag lists and a single CPT entry</li>
 * <li>Removing or reordering list entries saves the charge</li>
 * </ul><p>
 *
 */
public class ChargeSwapIcdOrModScreen extends RpcAwareScreen {

    
    /**
     * Resolved once in onCreate through the chain of current objects and not reassigned elsewhere
     * in this class; onActivityResult resolves its charge through the same chain again instead of
     * using these fields.
     */
    public Patient currentPatient;
    public Case currentCase;
    public Visit currentVisit;
    public Charge currentCharge;

    /**
     * Plain TextViews used as buttons; the ICD and MOD buttons are hidden by refreshIcdButton and
     * refreshModifierButton once their list is full.
     */
    public TextView icdButton;
    public TextView modButton;
    public TextView cptButton;
    public DragNDropListView modifierList;
    public DragNDropListView icdList;

    public ListView cptList;  // just a single cpt entry

    /**
     * Read from currentCharge in onCreate and refreshScreen. The list adapters, the delete handler
     * and saveChargeAndPatient all work on these two vectors, and saveChargeAndPatient writes them
     * back onto the charge.
     */
    public BigVector modifiers = null;
    public BigVector icds = null;

    /**
     * Item ids used by addCptMenuItems and matched in onContextItemSelected, where each is mapped
     * to a launchCodeSelection mode.
     */
    public static final int CONTEXT_MENU_ADD_CPT =        2;
    public static final int CONTEXT_MENU_ADD_EnM         =3;  
    public static final int CONTEXT_MENU_ADD_FAVORITE =   4;
    public static final int CONTEXT_MENU_ADD_SEARCH =     5;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated without a parent and set as the content view only after every list and button
        // in it has been set up.
        View layout = LayoutInflater.from(this).inflate(R.layout.edit_codes_activity, null);
        setTitle("Charge Details");

        // Assumes a current patient, case, visit and charge all exist; a null anywhere in this
        // chain throws a NullPointerException here.
        currentPatient = patientManager.getCurrentPatient();
        currentCase = (Case)currentPatient.getCases().getCurrentObject();
        currentVisit = (Visit)currentCase.getVisits().getCurrentObject();
        currentCharge = (Charge)currentVisit.getCharges().getCurrentObject();
        
        icds = currentCharge.getIcd9s();
        modifiers = currentCharge.getModifiers();

        
        modifierList = (DragNDropListView)layout.findViewById(R.id.list_modifier_table);
        // The second argument is 40 dp converted to pixels, so it scales with screen density; the
        // ICD list uses the same values.
        modifierList.setStartFinishClick((int)0, (int)convertDpToPixel(40f));

        // The adapter and the row binder are given the same modifiers vector; the drop and remove
        // listeners keep the list view so they can reach its adapter later.
        modifierList.setAdapter(new DragNDropAdapter(this, R.layout.draglistitem, modifiers, new ListGetView(modifiers)));
        modifierList.setDropListener(new DropListenerImpl(modifierList));
        modifierList.setRemoveListener(new RemoveListenerImpl(modifierList));
        modifierList.setDragListener(new HighlightDragListener());


        icdList = (DragNDropListView)layout.findViewById(R.id.list_icd_table);
        icdList.setStartFinishClick((int)0, (int)convertDpToPixel(40f));

        icdList.setAdapter(new DragNDropAdapter(this, R.layout.draglistitem, icds, new ListGetView(icds)));
        icdList.setDropListener(new DropListenerImpl(icdList));
        icdList.setRemoveListener(new RemoveListenerImpl(icdList));
        icdList.setDragListener(new HighlightDragListener());

        cptList = (ListView)layout.findViewById(R.id.list_cpt_table);
        // Lets focusable views inside the single CPT row take focus.
        cptList.setItemsCanFocus(true);  
        cptList.setAdapter(new CptListAdapter(this, R.layout.draglistitem));

        TextView patientNameLabel = (TextView)layout.findViewById(R.id.patient_name_label);
        patientNameLabel.setText(currentPatient.getFirstName() + " " + currentPatient.getLastName());
        
        icdButton = (TextView)layout.findViewById(R.id.select_add_icd_button);
        icdButton.setOnClickListener(
        		new View.OnClickListener()
        		{

					@Override
    				public void onClick(View arg0) {
    					clickedIcdButton();
    				}
        		});

        modButton = (TextView)layout.findViewById(R.id.select_add_mod_button);
        modButton.setOnClickListener(
        		new View.OnClickListener()
        		{

					@Override
    				public void onClick(View arg0) {
    					clickedModifierButton();
    				}
        		});

        cptButton = (TextView)layout.findViewById(R.id.select_add_cpt_button);
        cptButton.setOnClickListener(
        		new View.OnClickListener()
        		{
					@Override
					public void onClick(View v) {
						// The CPT button launches nothing itself; it opens a context menu whose
						// choices are handled in onContextItemSelected.
						ChargeSwapIcdOrModScreen.this.postContextMenu(v);				
					}
                        		});
        
        setContentView(layout);

        // Shows or hides the add buttons from the current list sizes.
        refreshModifierButton();
        refreshIcdButton();
}

    
    
    /**
     * Seeds the shared selection with the charge's ICDs after dropping empty slots and records the
     * charge as the working edit charge. The ICD branch of onActivityResult edits that working
     * charge, not currentCharge. The selected codes are cleared before the ICDs are set, so the
     * selection holds only this charge's ICDs when the favourites screen opens.
     */
    public void clickedIcdButton() {
		showToast("Adding ICD(s)");
		refreshRecentCodes();
		
        Intent intent = new Intent(Intent.ACTION_EDIT, null);
        intent.setClass(_this, ChargeICD9FavScreen.class);
        intent.putExtra("EnableSelectMOD", false);
        intent.putExtra("AllowMultiCharge", false);
        
		BigVector localIcds = ChargeGroupUtil.removeEmptySlots(currentCharge.getIcd9sVector());
		
		ActivityDataManager.setWorkingEditCharge(currentCharge);
		codeManager.clearSelectedCodes();
		CodeSelectionUtil.getCurrentSelection().setIcds(localIcds);
		
        // launch
        
        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_APPEND_ICD);
	}
    
    

	/**
	 * When offline and no default modifier specialty database exists, only a not-available message
	 * is shown. Otherwise the selection is seeded with the charge's modifiers and the drilldown
	 * screen opens in MODIFIER mode. Its result is handled in the first branch of
	 * onActivityResult.
	 */
	public void clickedModifierButton() {

		if (!isOnline()
				&& !hasDefaultModifierSpecialtyDatabase())
        {
            displayInfo(getResources().getString(
            		R.string.DIALOG_PROMPT_NOT_AVAILABLE_OFFLINE));
        }
        else
        {

		showToast("Adding MOD(s)");

		refreshRecentCodes();

		codeManager.clearSelectedCodes();
		CodeSelectionUtil.getCurrentSelection().setModifiers(currentCharge.getModifiers());
    	
    	
    	Intent intent = new Intent(Intent.ACTION_EDIT, null);
    	intent.setClass(_this, ChargeDrilldownScreen.class);

    	intent.putExtra("StrTitle", "");
    	intent.putExtra("SearchType", "MODIFIER");
    	intent.putExtra("Id", "");
    	intent.putExtra("ParentId", "");

    	startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_DRILLDOWN_APPEND_MODIFIER);
        }
	}


	/**
     * Rebuilds the patient's recently used codes unless all recently used code lists are hidden.
     */
    public final void refreshRecentCodes()
    {
        if(!settingsManager.isHideRecentlyIcdUsedCodes()
    		|| !settingsManager.isHideRecentlyCptUsedCodes()
    		|| !settingsManager.isHideRecentlyModUsedCodes())
        {
            currentPatient.setBuiltRecentUsedCodes(false);
            currentPatient.buildMostRecentlyUsedCodes();
        }
    }
    
    
    
    /**
     * Redraws the drag list if it is backed by a DragNDropAdapter.
     * @param listIn
     */
    public void notifyOfChange(DragNDropListView listIn) {
    	ListAdapter listAdapterIn = listIn.getAdapter();
    	if (listAdapterIn instanceof DragNDropAdapter) {
    		listIn.invalidateViews();
    	}
    }
    
    /**
     * Dispatches on the request code. The modifier and ICD requests apply the returned selection.
     * Any request other than the four CPT-modify codes goes to ChargeEntryUtil. The CPT or E&M
     * drilldown with the switch flag set opens the other drilldown. Everything left, which is CPT
     * favourite, CPT search, and either drilldown without the switch flag, applies the selected
     * CPT.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    	// Only the OK result replaces the charge's modifiers with the returned selection; any
    	// other result changes nothing, but the selection is still cleared and the screen redrawn.
    	if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_APPEND_MODIFIER) {
    		if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_APPEND_MODIFIER_OK) {

        		Patient temppatient = currentPatient;
        		Case tempcase = (Case)temppatient.getCases().getCurrentObject();
        		Visit tempvisit = (Visit)tempcase.getVisits().getCurrentObject();
        		Charge tempcharge = (Charge)tempvisit.getCharges().getCurrentObject();

        		CodeSelectionUtil.getCurrentSelection();
        		tempcharge.setModifiers(CodeSelectionUtil.getCurrentSelection().getModifiers());

                // Every charge save in this class is preceded by setting both of these flags.
                tempcharge.setCacheChanged(true);
				tempcharge.setUpdateRemote(true);
				SaveUtil.saveCharge(tempcharge);
        		
                showToast("MOD(s) Updated");
                
    		}
    		
    		codeManager.clearSelectedCodes();
    		
            refreshScreen();
    	}
    	else if (requestCode == ActivityDataManager.REQUEST_CODE_APPEND_ICD) {
    		// from ICD
    		if (resultCode == ActivityDataManager.RESULT_CODE_APPEND_ICD_OK) {

    			CodeSelectionUtil.getCurrentSelection();
    			BigVector icdsTemp = CodeSelectionUtil.getCurrentSelection().getIcds();

    			// Twelve slots, the same limit refreshIcdButton uses. Empty entries keep their
    			// position instead of being compacted. Example: a returned selection of A, an
    			// empty-numbered ICD and C fills slots A, null, C, followed by nine nulls. Entries
    			// past the twelfth are dropped.
    			ICD9 [] icds = new ICD9[12];
                for( int i = 0; i < icds.length; i++ )
                {
                	ICD9 nextIcd9 = null;
                	
                	if(i < icdsTemp.size())
                	{
                		nextIcd9 = (ICD9)icdsTemp.elementAt(i);
                		icds[i] = nextIcd9;

                		if((nextIcd9 != null) 
                    			&&ChargeGroupUtil.emptyIcd(
                    					nextIcd9.getNumber()))
                    	{
                			icds[i] = null;
                		}
                	}
                	else
                	{
                		icds[i] = null;
                	}
                }
                

                // Holds only the working edit charge stored by clickedIcdButton, so the loop below
                // runs once.
                MDTVector charges = new MDTVector();
                charges.addElement( ActivityDataManager.getWorkingEditCharge());

        		ArrayList savedCharges = new BigVector();
        		
                for( int j = 0; j < charges.size(); j++ )
                {
                    Charge bucketCharge = (Charge)charges.elementAt( j );

                    // Writes all twelve 1-based ICD positions, using empty number and description
                    // for null slots, so ICDs removed in the selection screen are cleared on the
                    // charge as well.
                    for( int i = 0; i < icds.length; i++ )
                    {
                        if( icds[i] != null)
                        {
                            bucketCharge.setIcd9(i+1, icds[i].getNumber());
                            bucketCharge.setIcd9Desc(i+1, icds[i].getDesc());
                        }
                        else
                        {
                            bucketCharge.setIcd9(i+1, "");
                            bucketCharge.setIcd9Desc(i+1, "");
                        }
                    }

                    bucketCharge.setCacheChanged(true);
	                bucketCharge.setUpdateRemote(true);
	                SaveUtil.saveCharge(bucketCharge);
                    
                    savedCharges.add(bucketCharge);
                }

                // Case and visit are resolved again for the handlePqri call below.
                Patient patientl = currentPatient;
                Case currentCasel = (Case)patientl.getCases().getCurrentObject();
                Visit currentVisitl = (Visit)currentCasel.getVisits().getCurrentObject();
                Charge currentChargel = (Charge)currentVisitl.getCharges().getCurrentObject();

        		// Starts true and turns false only when the patient has no cached change after the
        		// color update. A changed patient is saved locally and, when online, also sent
        		// through the sync engine's patient helper.
        		boolean patientChanged = true;

        		Date originalStartDate = null;
        		String originalLocation = null;
        		String originalPos = null;

        		// Date, location and place of service are read from the first charge after its
        		// ICDs were rewritten; these setters do not touch them.
        		Charge originalCharge = (Charge)charges.elementAt(0);

        		originalStartDate = originalCharge.getProcedureDate();
        		originalLocation = originalCharge.getLocation();
        		originalPos = originalCharge.getPos();

                patientl.setPatientUdfColorForChargeModifications();

				if(patientl.isCacheChanged())
					SaveUtil.savePatient(patientl);
				else
					patientChanged = false;
        		
        		// let screen update 'remote' if online
        		if (patientChanged && isOnline()) {
        			AppSingleton
							.getInstance()
							.getSyncEngine()
							.getPatientScreenPatientHelper()
							.saveOrUpdatePatient(
									patientl);
				}

        		// The updated charges are stored in ActivityDataManager before handlePqri runs.
        		ActivityDataManager.setNewCharges( charges );

        		// clear the new charges again if the handler did not take them
            	if (!ChargeEntryUtil.handlePqri(patientl, currentVisitl,
            			currentCasel, originalStartDate,
            			originalLocation, originalPos, 
            			isOnline(), this, false))
        		{
        			ActivityDataManager.setNewCharges( null );
        		}
        		
            	refreshScreen();

                showToast("ICD(s) Updated");
            	
    		}

    		// The selection is cleared whether or not the ICD result was OK, but only the OK path
    		// refreshes the screen.
    		codeManager.clearSelectedCodes();

    	}
    	else if ((requestCode != ActivityDataManager.REQUEST_CODE_MODIFY_CPT_FAV) &&
    			(requestCode != ActivityDataManager.REQUEST_CODE_MODIFY_CPT_SEARCH) &&
    			(requestCode != ActivityDataManager.REQUEST_CODE_MODIFY_CPT_DRILLDOWN) &&
    			(requestCode != ActivityDataManager.REQUEST_CODE_MODIFY_EM_DRILLDOWN))
    	{
    		// Request codes are passed on to ChargeEntryUtil with the current operating method.
    		// The checks below then redraw only for the done result that matches each request; any
    		// other result leaves the lists as they are.
    		ChargeEntryUtil.onActivityResult(requestCode, resultCode, data,
    				ActivityDataManager.getOperatingMethod(), _this, isOnline());

    		if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_CPT) {
    			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_CPT_DONE)
    				refreshScreen();
    		}
    		else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_SEARCH_CPT) {
    			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_SEARCH_CPT_DONE)
    				refreshScreen();
    		}
    		else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_CODES) {
    			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_CODES_DONE)
    				refreshScreen();
    		}
    		else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_BUNDLE) {
    			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_BUNDLE_DONE)
    				refreshScreen();
    		}
    		else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_DIRECT_ENTRY) {
    			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_DIRECT_ENTRY_DONE)
    				refreshScreen();
    		}
    		else if (requestCode == ActivityDataManager.REQUEST_CODE_QUICK_HISTORICAL_CHARGES) {
    			// Either the quick-historical or the follow-up done result refreshes.
    			if ((resultCode == ActivityDataManager.RESULT_CODE_QUICK_HISTORICAL_CHARGES_DONE) || (resultCode == ActivityDataManager.RESULT_CODE_FOLLOW_UP_CHARGES_DONE))
    				refreshScreen();
    		}
    		else if ((requestCode == ActivityDataManager.REQUEST_CODE_HISTORICAL_CHARGES) && (resultCode == ActivityDataManager.RESULT_CODE_HISTORICAL_CHARGES_DONE)) {
    			refreshScreen();
    		}
    	}
    	else if (AppSingleton.getInstance().getCodeManager().isSwitchDrilldown() &&
    				((requestCode == ActivityDataManager.REQUEST_CODE_MODIFY_CPT_DRILLDOWN) || (requestCode == ActivityDataManager.REQUEST_CODE_MODIFY_EM_DRILLDOWN)))
    	{

    		// The flag is cleared before chaining. The drilldown launched here then returns
    		// through the plain CPT branch unless the flag is set again. CPT leads to E&M and E&M
    		// leads to CPT, each with the other's request code.
    		AppSingleton.getInstance().getCodeManager().setSwitchDrilldown(false);
    		
    		if (requestCode == ActivityDataManager.REQUEST_CODE_MODIFY_CPT_DRILLDOWN)
    		{
                // send him to ENM
       	     	Intent intent = new Intent(Intent.ACTION_EDIT, null);
       	        intent.setClass(_this, ChargeDrilldownScreen.class);
       	       
       	        intent.putExtra("EnableSelectICD", false);
       	        intent.putExtra("EnableSelectMOD", false);
       	        intent.putExtra("EnableSearchCPT", true);
       	        intent.putExtra("EnableFavCPT", true);
       	        intent.putExtra("EnableMultiCPT", false);
       	        intent.putExtra("EnableSingleSelect", true);
       	        
       	        intent.putExtra("StrTitle", "");
       			intent.putExtra("SearchType", "ENM");

       	        // launch
       	        startActivityForResult( intent, ActivityDataManager.REQUEST_CODE_MODIFY_EM_DRILLDOWN);
    		}
    		else if (requestCode == ActivityDataManager.REQUEST_CODE_MODIFY_EM_DRILLDOWN)
    		{      		
  		        // we should send them to CPT
       		    Intent intent = new Intent(Intent.ACTION_EDIT, null);
       		    intent.setClass(_this, ChargeDrilldownScreen.class);
       		    
       		    intent.putExtra("EnableSelectICD", false);
       		    intent.putExtra("EnableSelectMOD", false);
       		    intent.putExtra("EnableSearchCPT", true);
       	        intent.putExtra("EnableFavCPT", true);
       	        intent.putExtra("EnableMultiCPT", false);
       	        intent.putExtra("EnableSingleSelect", true);
       		    
       		    intent.putExtra("StrTitle", "");
       		    intent.putExtra("SearchType", "CPT");

       		    // launch
       		    startActivityForResult( intent, ActivityDataManager.REQUEST_CODE_MODIFY_CPT_DRILLDOWN );
    		}
    		
    	}
    	else
    	{
    	  	// Reached for CPT favourite and search results, and for the drilldowns without the
    	  	// switch flag. The CPT is read only for one of the four OK result codes, and any of
    	  	// the four is accepted whatever the request was. When no CPT is chosen, the charge is
    	  	// still flagged, saved and sent, handlePqri still runs, and "CPT Updated" is still
    	  	// shown.
    	  	Patient tempPatient = currentPatient;
    		Case tempCase = (Case)tempPatient.getCases().getCurrentObject();
    		Visit tempVisit = (Visit)tempCase.getVisits().getCurrentObject();
    		Charge tempCharge = (Charge)tempVisit.getCharges().getCurrentObject();

        	boolean patientChanged = false;

        	CPT cpt = null;
        	
        	if((resultCode == ActivityDataManager.RESULT_CODE_MODIFY_CPT_FAV_OK) ||
        			(resultCode == ActivityDataManager.RESULT_CODE_MODIFY_CPT_SEARCH_OK) ||
        			(resultCode == ActivityDataManager.RESULT_CODE_MODIFY_CPT_DRILLDOWN_OK) ||
        			(resultCode == ActivityDataManager.RESULT_CODE_MODIFY_EM_DRILLDOWN_OK)
        			)
			{
        		cpt = CodeSelectionUtil.getCurrentSelection().getCpt();
			}

    		codeManager.clearSelectedCodes();

			// now save the new stuff
			if (cpt != null)
			{
				// Number, description, both RVU values and period are copied from the chosen CPT
				// onto the charge.
				tempCharge.setCpt( cpt.getNumber());
				tempCharge.setCptDesc( cpt.getDesc());

				tempCharge.setTransFacRvu(cpt.getTransFacRvu());
				tempCharge.setTransNonFacRvu(cpt.getTransNonFacRvu());
				tempCharge.setPeriod(cpt.getPeriod());

				boolean dThisChange = false;
				// For a discharge code, the case's hospitalization end date is filled from the
				// procedure date only when it is still null, and the case is saved. dThisChange is
				// set either way and feeds the black-flag rule below.
				if( codeManager.isDischargeCode(
						tempCharge.getCpt() ) )
				{
					dThisChange = true;
					if( tempCase.getHospitalizationTo() == null )
					{
						tempCase.setHospitalizationTo( tempCharge.getProcedureDate() );
						tempCase.setCacheChanged( true );
		                tempCase.setUpdateRemote(true );
		                SaveUtil.saveCase(tempCase);
					}
				}
				
				// purple color flag for a skip code entered today
				if (codeManager.isSkipCode(tempCharge
						.getCpt()))
					if( StringUtil.isEmpty(tempPatient.getColorFlag()) )
					{
					
						// Purple is set only when the patient has no color flag and the procedure
						// date is today.
						Date todai = new Date();
						if( DateUtil.isDateSameOtherDate(todai, tempCharge
							.getProcedureDate()) )
					{
						tempPatient.setColorFlag("PURPLE");
						tempPatient.setCacheChanged(true);
						tempPatient.setUpdateRemote(true);
						SaveUtil.savePatient(tempPatient);

						patientChanged = true;
					}
				}
				
				//auto assign Black color flag
		        if(settingsManager.isEnableBlackFlag() && dThisChange && StringUtil.isEmpty(tempPatient.getColorFlag()) && DateUtil.isDateSameOtherDate(tempCharge.getProcedureDate(),new Date()))
		        {
		        	// Black needs the setting on, a discharge code, no flag yet and a procedure
		        	// date of today. The purple rule runs first, so a charge that just got purple
		        	// no longer has an empty flag and is not set to black.
		        	tempPatient.setColorFlag("BLACK");
		        	tempPatient.setCacheChanged(true);
		        	tempPatient.setUpdateRemote(true);
		        	SaveUtil.savePatient(tempPatient);
		        	patientChanged=true;
		        }
		        
		        // With color flags enabled, a non-empty flag other than ORANGE, BROWN, YELLOW,
		        // PINK or BLACK is cleared when the procedure is today and the CPT is not a skip
		        // code. Example: a PURPLE flag set above by a skip code stays, while a PURPLE flag
		        // on today's charge whose new CPT is not a skip code is cleared.
		        if(AppSingleton.getInstance().getSettingsManager().isEnableColorFlags())
				   if(!StringUtil.isEmpty(tempPatient.getColorFlag()) 
					   && !(StringUtil.isSame(tempPatient.getColorFlag(),"ORANGE"))
					   && !(StringUtil.isSame(tempPatient.getColorFlag(),"BROWN"))
					   && !(StringUtil.isSame(tempPatient.getColorFlag(),"YELLOW"))
					   && !(StringUtil.isSame(tempPatient.getColorFlag(),"PINK"))
					   && !(StringUtil.isSame(tempPatient.getColorFlag(),""))
					   && !(StringUtil.isSame(tempPatient.getColorFlag(),"BLACK")))
				   {
					   Date todai = new Date();
						if( DateUtil.isDateSameOtherDate(tempCharge.getProcedureDate(), todai) && !codeManager.isSkipCode(tempCharge.getCpt())) // clear color flag for today's charge unless it is a skip code
					{
						tempPatient.setColorFlag("");
						tempPatient.setCacheChanged(true);
						tempPatient.setUpdateRemote(true);
						SaveUtil.savePatient(tempPatient);

						patientChanged = true;
					}
					}
			}

			// The charge is saved even when no CPT was chosen.
			tempCharge.setCacheChanged( true );
        	tempCharge.setUpdateRemote(true);
			SaveUtil.saveCharge( tempCharge );

			if (patientChanged && isOnline()) {
        			AppSingleton
							.getInstance()
							.getSyncEngine()
							.getPatientScreenPatientHelper()
							.saveOrUpdatePatient(
									tempPatient);
        		}

			// Runs on every online pass, apart from the patient sync above, which needs a patient
			// change.
			if (isOnline()) {
				ChargeUtil.updateChargeOnServer(tempCharge, tempPatient,
						tempCase, tempVisit);       	    
			}
			
 		    	// Read after the CPT update. Unlike the ICD branch, the return value of handlePqri
 		    	// is not checked, so the new charges stay stored in ActivityDataManager after the
 		    	// call.
 		    	Date  priorDate = tempCharge.getProcedureDate();
 		    	String priorLoc = tempCharge.getLocation();
 		    	String priorZip = tempCharge.getPos();	 		    	
 		    	
 		    	MDTVector charges = new MDTVector();
 		    	charges.addElement(tempCharge);

        		ActivityDataManager.setNewCharges( charges );

 		    	ChargeEntryUtil.handlePqri(tempPatient, tempVisit, tempCase, priorDate, priorLoc, priorZip, isOnline(), this, false);
 		    
   			refreshScreen();

   			showToast("CPT Updated");
    	}
   }

    /**
     * Used by the back key and the home button.
     */
    public void onCancel() {
    	setResult(ActivityDataManager.RESULT_CODE_SWAP_CODES_BACK);
    	finish();
    }

    public void onDone() {
    	setResult(ActivityDataManager.RESULT_CODE_SWAP_CODES_DONE);
    	finish();
    }

    /**
     * The CPT, E&M and search items fall back to favourites (mode 1) when offline without a
     * default CPT specialty database. Otherwise CPT opens the drilldown (3), E&M opens the E&M
     * drilldown (4) and search opens the search screen (2). The favourites item always uses mode
     * 1, and unknown ids return false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        switch (item.getItemId()) {

        case CONTEXT_MENU_ADD_CPT: {
    			
    			if (!isOnline()
    					&& !hasDefaultCptSpecialtyDatabase())
                {
    				launchCodeSelection(1);
                }
                else
                {
        		launchCodeSelection(3);
                }
            
        		return true;

            }
        

        case CONTEXT_MENU_ADD_EnM: {
    			
    			if (!isOnline()
    					&& !hasDefaultCptSpecialtyDatabase())
                {
    				launchCodeSelection(1);
                }
                else
                {
        		launchCodeSelection(4);
                }
            
        		return true;

            }
            	
            case CONTEXT_MENU_ADD_FAVORITE : {
            launchCodeSelection(1);
    		return true;

            }

            case CONTEXT_MENU_ADD_SEARCH : {
    			
    			if (!isOnline()
    					&& !hasDefaultCptSpecialtyDatabase())
                {
    				launchCodeSelection(1);
                }
                else
                {
        		launchCodeSelection(2);
                }
            
        		return true;

            } 
        }

        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back is consumed and treated as cancel; all other keys go to the superclass.
    	switch (keyCode) {
    	case KeyEvent.KEYCODE_BACK:
    		onCancel();
    		return true;
    	}
    	return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_action_patient_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            case android.R.id.home:
                onCancel();
                return true;

            // Closes the screen with a result that asks the caller to show the patient list.
            case R.id.action_patient_list: {
                setResult(ActivityDataManager.RESULT_CODE_SHOW_PATIENT_LIST);
                finish();
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Always reports one row, backed by currentCharge rather than by the adapter's own list, which
     * is never filled; getCount and getItem are overridden for that reason.
     */
    public class CptListAdapter extends ArrayAdapter {

        public LayoutInflater inflater;

        public CptListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
        	return 1;
        }

        @Override
        public Object getItem(int position) {
		    return currentCharge;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

        	Charge charge = currentCharge;

        	// A new row is inflated on every call and convertView is ignored, which costs little
        	// for a single row.
        	View view = inflater.inflate(R.layout.draglistitem, null);
        	// main text
        	((TextView)view.findViewById(R.id.dragListText)).setText(
        		charge.getCpt() + " - " + charge.getCptDesc());
        	// text images
            ImageView imageHandle = (ImageView) view.findViewById(R.id.dragListImage);
            // The drag handle and delete icons are hidden; the CPT can only be replaced through
            // the CPT button menu.
            imageHandle.setVisibility(View.INVISIBLE);
            ImageView imageDelete = (ImageView) view.findViewById(R.id.dragDelete);
            imageDelete.setVisibility(View.INVISIBLE);

            return view;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

    }


    // see DragNDropListActivity
    public class HighlightDragListener implements DragListener 
	{
		/**
		 * Each list gets its own instance, so the saved default background is kept per list and
		 * overwritten at every drag start.
		 */
		public int backgroundColor = 0xe0103010;
		public int defaultBackgroundColor;
		
		@Override
		public void onDrag(int x, int y, ListView listView) {
		}

		@Override
		public void onStartDrag(View itemView) {
			// The dragged row is hidden and highlighted at start; onStopDrag shows it again and
			// restores the background saved here.
			itemView.setVisibility(View.INVISIBLE);
			defaultBackgroundColor = itemView.getDrawingCacheBackgroundColor();
			itemView.setBackgroundColor(backgroundColor);
			ImageView handle = (ImageView)itemView.findViewById(R.id.dragListImage);
			if (handle != null)
				handle.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onStopDrag(View itemView) {
			itemView.setVisibility(View.VISIBLE);
			itemView.setBackgroundColor(defaultBackgroundColor);
			ImageView handle = (ImageView)itemView.findViewById(R.id.dragListImage);
			if (handle != null)
				handle.setVisibility(View.VISIBLE);
		}
		
	}


	/**
	 * Binds a row of either drag list. ICD9 and Modifier items show number and description; any
	 * other object gets empty text.
	 */
	public class ListGetView extends DragNDropGetView {

		public ListGetView(ArrayList inputList) {
			super(inputList);
		}
		
		@Override
		public View getView(int pos, View inView) 
		{
			Object object = getItem(pos);
			
			TextView tv = (TextView)inView.findViewById(R.id.dragListText);
			
			String text = "";
            if (object instanceof ICD9) {
            	ICD9 icd = (ICD9)object;
            	text = icd.getNumber() + " - " + icd.getDesc();
            } else if (object instanceof Modifier) {
            	Modifier modifier = (Modifier)object;
            	text = modifier.getNumber() + " - " + modifier.getDesc();
            }
			tv.setText(text);

			ImageView handle = (ImageView)inView.findViewById(R.id.dragListImage);

            ImageView deleteVw = (ImageView)inView.findViewById(R.id.dragDelete);
			// A new click listener is set on every bind. It reads the tag when clicked, and the
			// tag is set below, so it always acts on the object bound last to this row.
			deleteVw.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Object tag = v.getTag();

            		if (tag instanceof ICD9) {

                        // the last ICD may not be removed when charges without ICDs can't be saved
                        if((settingsManager.isDisableSavingChargesWithoutICDcodes()
                    		&& (icds.size()==1)))
                        {
				            // With the setting on and one ICD left, only this dialog appears and
				            // nothing is removed; its OK button just closes it.
				            new AlertDialog.Builder(_this).setTitle("Unable to Remove").setCancelable(false)
                           		.setMessage("At least one ICD is required for a charge..").
					       		setPositiveButton( "OK", new DialogInterface.OnClickListener(){
					            @Override
					            public void onClick( DialogInterface dialog, int which ){
                            	}
                            }).show();				
                            return;
                        }
                        
                		// Removal by object uses the list's equality rules. ICD removal saves with
                		// true, so the patient's color update also runs; modifier removal passes
                		// false. Refreshing the button after removal makes it visible again once
                		// the count drops below its limit.
                		icds.remove(tag);
	                		notifyOfChange(icdList);
	                		refreshIcdButton();
	                		saveChargeAndPatient(true);

                	} else if (tag instanceof Modifier) {
                		modifiers.remove(tag);
	                		notifyOfChange(modifierList);
	                		refreshModifierButton();
	                		saveChargeAndPatient(false);
                	}
				}
			});
			deleteVw.setTag(object);

			return inView;
		}
	}

	/**
	 * Removes by index through the adapter and redraws, but saves nothing; the delete icon and
	 * drops do save.
	 */
	public class RemoveListenerImpl implements RemoveListener {

		public DragNDropListView listView;

		public RemoveListenerImpl(DragNDropListView listView) {
			this.listView = listView;
		}

		@Override
		public void onRemove(int which) {
			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof DragNDropAdapter) {
				((DragNDropAdapter)adapter).onRemove(which);
				listView.invalidateViews();
			}
		}
	}
	
	/**
	 * Moves the entry through the adapter, redraws, then saves both lists onto the charge without
	 * the patient update.
	 */
	public class DropListenerImpl implements DropListener {

		public DragNDropListView listView;

		public DropListenerImpl(DragNDropListView listView) {
			this.listView = listView;
		}

		@Override
		public void onDrop(int from, int to) {
			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof DragNDropAdapter) {
				((DragNDropAdapter)adapter).onDrop(from, to);
				listView.invalidateViews();
				saveChargeAndPatient(false);
			}
		}
	}

    // saves the edited lists to the charge; when CPTchange is set, the patient's
    //   color flags are updated and posted to the server when online
    private void saveChargeAndPatient(boolean CPTchange)
	{
        	// Both vectors are written back even when only one changed.
        	currentCharge.setModifiers(modifiers);
        	currentCharge.setIcd9s(icds);

        	currentCharge.setCacheChanged(true);
        	currentCharge.setUpdateRemote(true);
            SaveUtil.saveCharge(currentCharge);

        	// The patient comes from patientManager here, not from currentPatient.
        	Patient tempPatient = patientManager.getCurrentPatient();
        	Case tempCase = (Case)tempPatient.getCases().getCurrentObject();
        	Visit tempVisit = (Visit)tempCase.getVisits().getCurrentObject();

            if(CPTchange)
            {
            	boolean patientChanged = false;
            	tempPatient.setPatientUdfColorForChargeModifications();
            	// The patient is saved, and when online sent through the sync helper, only if the
            	// color update marked it changed.
            	if(tempPatient.isCacheChanged())
            	{
            		SaveUtil.savePatient(tempPatient);
            		patientChanged = true;
            	}

               if (patientChanged && isOnline()) {
            	      AppSingleton
            	      		.getInstance()
            	      		.getSyncEngine()
            	      		.getPatientScreenPatientHelper()
            	      		.saveOrUpdatePatient(tempPatient);
               }
            }
	}

	/**
	 * New adapters are built because the old ones hold the vectors read earlier; after
	 * onActivityResult sets new codes on the charge, its getters may return different vectors.
	 */
	public void refreshScreen() {
		
		icds = currentCharge.getIcd9s();
		modifiers = currentCharge.getModifiers();
		 
		icdList.setAdapter(new DragNDropAdapter(this, R.layout.draglistitem, icds, new ListGetView(icds)));
		modifierList.setAdapter(new DragNDropAdapter(this, R.layout.draglistitem, modifiers, new ListGetView(modifiers)));
		
		notifyOfChange(modifierList);
		notifyOfChange(icdList);
		cptList.invalidateViews();

		refreshIcdButton();
		refreshModifierButton();
	}

	public void refreshModifierButton() {
		// Up to three modifiers: counts 0 to 2 show the button and 3 or more hide it. INVISIBLE
		// keeps the button's space in the layout.
		if (modifiers.size() < 3)
			modButton.setVisibility(View.VISIBLE);
		else
			modButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Twelve ICDs, the same as the slot count used when applying an ICD result.
	 */
	public void refreshIcdButton() {
		if (icds.size() < 12)
			icdButton.setVisibility(View.VISIBLE);
		else
			icdButton.setVisibility(View.INVISIBLE);
	}

	public void clickedCptButton() {}

	/**
	 * The menu is opened through a runnable posted to the handler, so it opens after the current
	 * click has been handled. Its items come from addCptMenuItems.
	 */
	public final void postContextMenu(View view) {
		View.OnCreateContextMenuListener listener = new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				addCptMenuItems(menu);
			}
		};
		getHandler().post(new ContextMenuOpenRunnable(this, view, listener));
	}

	public final void addCptMenuItems(ContextMenu menu) {
		// All four items use group 0, so clearing that group first keeps repeated openings from
		// adding duplicates.
		menu.removeGroup(0);
		menu.add(0, CONTEXT_MENU_ADD_CPT, 0, "+CPT");
		menu.add(0, CONTEXT_MENU_ADD_EnM, 0, "+E&M");
		menu.add(0, CONTEXT_MENU_ADD_FAVORITE, 0, "+FAVORITE CPT");
		menu.add(0, CONTEXT_MENU_ADD_SEARCH, 0, "+CPT SEARCH");
	}

	/**
	 * Modes are 1 for favourite CPTs, 2 for CPT search, 3 for CPT drilldown and 4 for E&M
	 * drilldown. Any other value opens nothing, but recent codes are still rebuilt and the
	 * selection cleared. Each mode uses its own request code, so onActivityResult can tell the
	 * results apart.
	 */
	public final void launchCodeSelection(int mode) {

        refreshRecentCodes();

        codeManager.clearSelectedCodes();

		switch (mode) {

   		case 1: {
   			// favorite CPTs
   			Intent intent = new Intent(Intent.ACTION_EDIT, null);
        	intent.setClass(_this, ChargeCPTFavScreen.class);
        	intent.putExtra("EnableSelectICD", false);
        	intent.putExtra("EnableSelectMOD", false);
        	intent.putExtra("EnableSearchCPT", true);
        	intent.putExtra("EnableFavCPT", false);
        	intent.putExtra("EnableMultiCPT", false);
        	intent.putExtra("EnableSingleSelect", true);

        	startActivityForResult( intent, ActivityDataManager.REQUEST_CODE_MODIFY_CPT_FAV);

    		break;
    	}

    	case 2:
    	{
    		// CPT search
        	Intent intent = new Intent(Intent.ACTION_EDIT, null);
        	intent.setClass(_this, SearchCPTScreen.class);
        	intent.putExtra("EnableSelectMOD", false);
        	intent.putExtra("EnableSelectICD", false);
        	intent.putExtra("EnableMultiCPT", false);
        	intent.putExtra("EnableSingleSelect", true);

        	startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_MODIFY_CPT_SEARCH);

        	break;
    	}

    	case 3:
    	{
    		// CPT drilldown
    		Intent intent = new Intent(Intent.ACTION_EDIT, null);
            intent.setClass(_this, ChargeDrilldownScreen.class);
           
            intent.putExtra("EnableSelectICD", false);
            intent.putExtra("EnableSelectMOD", false);
            intent.putExtra("EnableSearchCPT", true);
            intent.putExtra("EnableFavCPT", true);
            intent.putExtra("EnableMultiCPT", false);
            intent.putExtra("EnableSingleSelect", true);  
            intent.putExtra("StrTitle", "");
            intent.putExtra("SearchType", "CPT");
            startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_MODIFY_CPT_DRILLDOWN);

            break;
    	}

    	case 4:
    	{
    		// go to drilldown with enm selected
    		Intent intent = new Intent(Intent.ACTION_EDIT, null);
            intent.setClass(_this, ChargeDrilldownScreen.class);
           
            intent.putExtra("EnableSelectICD", false);
            intent.putExtra("EnableSelectMOD", false);
            intent.putExtra("EnableSearchCPT", true);
            intent.putExtra("EnableFavCPT", true);
            intent.putExtra("EnableMultiCPT", false);
            intent.putExtra("EnableSingleSelect", true);  
            intent.putExtra("StrTitle", "");
            intent.putExtra("SearchType", "ENM");
            startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_MODIFY_EM_DRILLDOWN);

    		break;
    	}

    	}
	}
	
}
