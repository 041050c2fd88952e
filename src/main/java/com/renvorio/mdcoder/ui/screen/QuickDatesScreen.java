/*
 * Lists dates of service and, when one is tapped, collects the current patient's charges for that
 * date and opens QuickHistoricalChargeGroupScreen to clone them. The dates, the collected charges
 * and the chosen date live in static ActivityDataManager state that this screen and the charge
 * screen share. When online, charges come from a server call whose answer arrives later in
 * rpcResultCallback; offline, they are filtered from the patient's cached charge summary. Either
 * path then appends matching unsubmitted charges and calls openChargeEntry. Back or home finishes
 * with the BACK result code, while a DONE result from the charge screen clears the shared date
 * list and finishes with the DONE code.
 */
package com.renvorio.mdcoder.ui.screen;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.PrimaryKeyPool;
import com.renvorio.mdcoder.sync.ModelBindUtil;
import com.renvorio.mdcoder.util.PatientUtil;
import com.renvorio.mdcoder.util.PrimaryKeyPoolUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.BigVector;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public class QuickDatesScreen extends GpsAwareScreen {

    public ListView valuesList;

    
    /**
     * Read live by the adapter and by toggleSelectedItem, which cast each element to String.
     * onCreate replaces this empty placeholder with a copy of the shared date list.
     */
    public BigVector serviceDates = new BigVector(); //Vector of Dates
    public PatientHelper patientHelper;
    public Patient currentPatient;
	
	/**
	 * Ignores ArrayAdapter's own item storage: count, items and row text all come from the
	 * enclosing screen's serviceDates field, so reassigning that field changes what the list shows
	 * without adding anything to the adapter.
	 */
	public class ServiceDateAdapter extends ArrayAdapter {

		 
    	public LayoutInflater inflater;

        public ServiceDateAdapter(Context context, int value) {
        	 
            super(context, value);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
        	
        	// A null date list yields zero rows rather than an exception.
        	if(serviceDates != null){
        		 return serviceDates.size();
            	
            }
        	
        	return 0;
        }

        @Override
        public Object getItem(int position) {
        	
        	if(serviceDates != null)
                return serviceDates.get(position);
        	
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
        	
        	
             

            //Reuse the recycled view when one is passed in, otherwise inflate a new one
            ImageView mAddImage = null;
            TextView mServiceDate = null;

            // Rows are inflated only when the ListView has no recycled view to hand back; recycled
            // rows already carry single-line text, so only their child views are looked up again.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.multi_picker_list_item, null);

                mAddImage = (ImageView) convertView.findViewById(R.id.multi_picker_item_check);

                mServiceDate = (TextView) convertView.findViewById(R.id.multi_picker_item_description);
                mServiceDate.setSingleLine();

            } else {

                mAddImage = (ImageView) convertView.findViewById(R.id.multi_picker_item_check);
                mServiceDate = (TextView) convertView.findViewById(R.id.multi_picker_item_description);
            }

            // The list has no selection, so the check image is hidden on every bind, including
            // recycled rows that may have shown it before.
            mAddImage.setVisibility(View.INVISIBLE);
            
            if(serviceDates != null)
                 mServiceDate.setText((String) serviceDates.get(position));
            else
            	mServiceDate.setText("");

            return convertView;
        }

      

        @Override
        public int getViewTypeCount() {
            return super.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            // Ids are the row positions from getItemId, so they stay stable only while the date
            // list is not reordered.
            return true;
        }

        @Override
        public boolean isEmpty() {
        	 if(serviceDates != null && serviceDates.size() == 0)
        		 return true;
        	
             return false;            
                  
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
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
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The patient is captured once here; openChargeEntry and rpcResultCallback later test and
        // update this field, not a fresh lookup.
        currentPatient = patientManager.getCurrentPatient();
        // PatientHelper is given this screen, and its charge query is answered in
        // rpcResultCallback under the method name getChargesForPatientForDateOfService.
        patientHelper = new PatientHelper(this, this, this.loginHelper);
        
        LayoutInflater li = LayoutInflater.from(this);
        View contentView = li.inflate(R.layout.multi_picker_list_activity, null);
        
        setTitle("Available Dates of Service");

        valuesList = (ListView) contentView.findViewById(R.id.multi_picker_list_table);
        valuesList.setAdapter(new ServiceDateAdapter(this, R.layout.multi_picker_list_activity));

        this.setContentView(contentView);

       valuesList.setItemsCanFocus(false);
       valuesList.setChoiceMode(ListView.CHOICE_MODE_NONE);

       // A separate copy of the shared list, so clearing the shared list in completeAndClose does
       // not empty the rows shown here.
       serviceDates = new BigVector();
       
       serviceDates.addAll(ActivityDataManager.getListOfServiceDates());

       valuesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only the position matters; toggleSelectedItem never reads the view argument.
                toggleSelectedItem(valuesList.getChildAt(position), position);
            }
        });
    }
	
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode,
                             KeyEvent event) {

        if (keyCode == KeyEvent.KEYCODE_BACK) {
             
            // The BACK code lets the caller tell a cancelled pick from one that completed charge
            // entry, which returns DONE.
            setResult(ActivityDataManager.RESULT_CODE_PICKLIST_QUICK_DATES_BACK);

            finish();
            return true;
        }

        return super.onKeyDown(keyCode,
                event);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home/up button behaves the same as the hardware back key.
			setResult(ActivityDataManager.RESULT_CODE_PICKLIST_QUICK_DATES_BACK);

			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

    @Override
    public boolean isOnline() {
        // Both the screen's own connection flag and the connection utility must agree before the
        // server path is taken.
        return isConnected() && getConnectionUtil().isConnected(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        //charge entry finished, close this picker as well
        if (requestCode == ActivityDataManager.REQUEST_CODE_QUICK_HISTORICAL_CHARGES && resultCode == ActivityDataManager.RESULT_CODE_QUICK_HISTORICAL_CHARGES_DONE) {
            completeAndClose();
        }
    }

    public void completeAndClose() {
        
       // Empties the shared list so the next opening of this picker starts from freshly supplied
       // dates.
       ActivityDataManager.getListOfServiceDates().clear();//clear the service date list.

       setResult(ActivityDataManager.RESULT_CODE_PICKLIST_QUICK_DATES_DONE);

        finish();

    }

    public void refreshListView() {
        // Redraws the visible rows without telling the adapter that its data changed.
        valuesList.invalidateViews();
    }

    public void refreshListViewData() {
        ServiceDateAdapter adapter = (ServiceDateAdapter) valuesList.getAdapter();
        if (null != adapter) {
            // Invalidation makes the ListView treat the current data as no longer valid.
            adapter.notifyDataSetInvalidated();
        }
    }

    public void toggleSelectedItem(View viewForItem, int itemIndex) {

       
    	
       
        // The chosen date is stored statically because the online path finishes later in
        // rpcResultCallback, which reads it back with getSelectedValue.
        ActivityDataManager.setSelectedValue((String) this.serviceDates.get(itemIndex));
        
        // The wait indicator is hidden again by openChargeEntry or, for a failed server call, by
        // rpcResultCallback.
        asyncShowPleaseWait();
        
        String dateOfService = ActivityDataManager.getSelectedValue();
        
        Patient p = patientManager.getCurrentPatient();
    	
        if(p != null){
        	
            // Online, this only starts the request; charge collection and opening the charge
            // screen continue in rpcResultCallback.
            if(isOnline())
            	patientHelper.getChargesForPatientForDateOfService(p.getPatientId(), dateOfService);
            else{
            	
            	
                //get list of local charges
            	
            	ActivityDataManager.getListOfCharges().clear();
            	
                p.getPatientId();
                    
                ArrayList<Charge> chargeSummary = p.getChargeSummary();
                
                for(int j = 0; j < chargeSummary.size(); ++j){
                	
                	Charge c = (Charge) chargeSummary.get(j);
                	
                	// Dates are compared as strings, ignoring case, so a charge matches only when
                	// its formatted procedure date equals the list entry exactly apart from case.
                	if(c.getProcedureDateAsString().equalsIgnoreCase(dateOfService))
                		ActivityDataManager.getListOfCharges().add(c);
                	
                }//end for j
                
                //newly entered charges
            	
            	addUnsubmittedChargesForDate(p,dateOfService);
            	
            	// Offline, the list is complete at this point, so the charge screen opens straight
            	// away.
            	openChargeEntry(p);
                
            }//end else offline
            
        }//end if p != null
        
        return;
       
        
    }

    /***
     * launch a quick historical charge screen 
     * 
     * note: must ensure the currentPatient is set before calling this
     */
    
    public final void openChargeEntry(Patient p){
    	
    	// Hidden first so that every outcome below, whether opening the screen or showing a
    	// message, happens without the wait indicator.
    	asyncHidePleaseWait();
    	
    	if(!ActivityDataManager.getListOfCharges().isEmpty()){
        	
    		
        	if(p != null){
            	
                    // The passed patient becomes the manager's current patient so the charge
                    // screen works on the same patient.
                    patientManager.setCurrentPatient(p);
                    
                    if(currentPatient != null){
                          
                    	
            	        //Make sure enough primary keys are available before creating a new charge group.
            	        PrimaryKeyPool pkPoolVisit = primaryKeyPoolManager.getVisitPkPool();
            	        PrimaryKeyPool pkPoolCase = primaryKeyPoolManager.getCasePkPool();
            	        
            	        
            	        // A new charge group draws keys from both the visit pool and the case
            	        // pool, so both must exist and have a next key, and the manager must
            	        // report enough keys for the charge threshold; otherwise the user is told
            	        // to synchronize.
            	        if(pkPoolVisit!= null && pkPoolCase != null && 
            	        		pkPoolVisit.hasNextKey()==true && 
            	        		pkPoolCase.hasNextKey()==true &&
            	        		primaryKeyPoolManager.hasEnoughKeys(4, PrimaryKeyPoolUtil.CHARGE_THRESHOLD)==true)
            	        {
            	        	 // The operating method is set in shared state before the launch,
            	        	 // where the charge screen can read it.
            	        	 ActivityDataManager.setOperatingMethod(11);
            	        	 
                   	        Intent i;
                   	        i = new Intent(Intent.ACTION_EDIT, null);
    
                   	        // The charge screen runs in QUICKCLONE mode, working from the shared
                   	        // charge list; its result reaches onActivityResult under this request
                   	        // code.
                   	        i.putExtra("Mode", "QUICKCLONE");
                           	i.setClass(QuickDatesScreen.this, QuickHistoricalChargeGroupScreen.class);
                   	    
                   	        startActivityForResult(i, ActivityDataManager.REQUEST_CODE_QUICK_HISTORICAL_CHARGES);
                   	        
            	        }
            	        else{
            	        	
            	        	displayInfo("Unable to add charge at this time. Please synchronize with the server and try again.");
            	        	
            	        }
                    	     
                    }
        	
        	}
        	
        }
       	else
       		displayAsyncMessage("Sorry, no valid charges were retrieved for the patient.");
        
    	
    }
    
    @Override
    public void rpcResultCallback(String method, String xml, RpcErrorStatus ers, Map results){
    	
    	// On failure the error message is shown, and the wait indicator is hidden only for the
    	// charge query that this screen started.
    	if(!ers.isSuccess())
    	{
    		displayAsyncMessage(ers.getMessage());
    		
        	if(method.equals("getChargesForPatientForDateOfService"))
            	asyncHidePleaseWait();
        	
    	}
    	else{
    		
    		if(results != null)
    		{

    		// Only an S_OK status is acted on; any other status leaves everything as it is.
    		if(((String) results.get("ResultStatus")).equals("S_OK"))
    		{
    			
    			if(method.equals("getChargesForPatientForDateOfService")){    	
     				
    				ActivityDataManager.getListOfCharges().clear();
    				
    				
    				// Charges are extracted from the results map only when no raw XML accompanies
    				// them; otherwise the wait indicator is simply hidden.
    				if(xml == null){
    					String patientKey = (String) results.get("PatientKey");
    					// Long.decode accepts decimal, 0x or # hex, and leading-zero octal keys,
    					// and throws NumberFormatException for text it cannot parse.
    					MDTVector chargesSummary = ModelBindUtil.extractCaptureChargeData((Vector) results.get("Charges"), Long.decode(patientKey));  
    				
    					ActivityDataManager.getListOfCharges().addAll(chargesSummary);
    					
    					if(currentPatient != null){
    						
    						// The fresh summary is merged through a copy, so mergeAll applies it
    						// to the cached patient, which is then flagged as changed and saved
    						// locally.
    						Patient selectedPatient = currentPatient.copyObject();
    						selectedPatient.setChargeSummary(chargesSummary);
    			    		
    						PatientUtil.mergeAll(currentPatient, selectedPatient, false);
                            
                            currentPatient.setCacheChanged(true);
    			          	//store real-patient data into local cache
    			          	SaveUtil.savePatient(currentPatient);
    					}
    					
    					//newly entered charges
                    	addUnsubmittedChargesForDate(currentPatient,ActivityDataManager.getSelectedValue());
                    	
                    	// Both the fetched and the unsubmitted charges are now in the shared list,
                    	// so openChargeEntry can decide whether anything can be cloned.
                    	openChargeEntry(currentPatient);
                    	
    				}//end if xml is null
    				
    				else
    				{
    					asyncHidePleaseWait();
    				}
    				
    				
    			}//end if-GET PATIENT SUMMARY
    			
     			
    			
     			  				
            }//end if RESULT == "S_OK"

    		}
    		
    		
    	}//end (ers.isSuccess())
    	
    }
	
    
    /***
     * method to add unsubmitted charges into the charges that can be re-cloned as 
     * part of the GET service.   This method will take all unsubmitted charges for a particular date
     */
    public final void addUnsubmittedChargesForDate(Patient p, String dateOfService){


    	// A null patient adds nothing, leaving the shared charge list unchanged.
    	if(p != null){
    	
    		ArrayList<Charge> chargesList = ActivityDataManager.getListOfCharges() ; 
    		
    		ArrayList<Charge> unsubmittedCharges = p.getUnsubmittedCharges();
    		
    		for(int i = 0; i < unsubmittedCharges.size(); ++i){
    			
     			Charge c = unsubmittedCharges.get(i);
     			
     			// Matching uses the same case-insensitive date string comparison as the offline
     			// filter in toggleSelectedItem.
     			if(c.getProcedureDateAsString().equalsIgnoreCase(dateOfService)){
     				
     				//this way we don't mess up the master unsubmitted copies
     				Charge copy = c.copyObject(false);
     				
     				// The copy drops the stored charge's id, so nothing built from it refers back
     				// to the master unsubmitted record.
     				copy.setChargeId(-1L);
     				
     				//allow it to be identified as unsubmitted
     				copy.setUnsubmitted(true);
     				
     				// Copies are appended after the fetched charges with no check against charges
     				// already in the list.
     				chargesList.add(copy);
     			}
     			
    		}
    	}
    }
    
  
		
}
