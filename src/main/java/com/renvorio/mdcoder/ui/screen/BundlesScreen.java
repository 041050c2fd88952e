/*
 * Lists charge bundles (mode 0) or the line items of the selected bundle (mode 1) in a swipe list.
 * Mode 1 is reached when this same class opens a copy of itself from a bundle row. Tapping a row
 * toggles its selection flag. That flag lives on the Bundle and BundleLineItem objects held by
 * BundleManager, so the bundle picked in mode 0 decides which line items mode 1 shows. The charge
 * menu action finds a bundle from the selection and saves its line-item selection flags in
 * codeManager. It then checks key availability and may open the ICD favorites screen or a COPD
 * confirmation dialog before closing with the bundle-done result. A child that returns any
 * drill-down done code closes this screen too, so a stack of these screens unwinds together. A
 * child that returns the back code makes this screen refresh instead.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.handlers.BundlesCopdDialogListener;
import app.ui.handlers.BundlesCopdSaveListener;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.BundleManager;
import com.renvorio.mdcoder.dao.CodeManager;
import com.renvorio.mdcoder.util.ChargeEntryUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.zentedor.mdcoder.dao.model.Bundle;
import com.zentedor.mdcoder.dao.model.BundleLineItem;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.util.BigVector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

public class BundlesScreen extends RpcAwareScreen
{
  /**
   * These are the values of the "Mode" extra read in onCreate.
   */
  public static final int BUNDLE_MODE = 0;
  public static final int BUNDLE_ITEMS_MODE = 1;
	
	public int mode;
	
	public SwipeListView listView;
	public boolean completed = false;
	/**
	 * Copied into child intents by copyStateToScreen, and required to be true before the charge
	 * action opens the ICD favorites screen.
	 */
	public boolean enableSelectICD = true;
	
	public TextView toolbarFavorite;
	public TextView toolbarCptSearch;
	public TextView toolbarCpt;
	
  /**
   * The adapter reads its rows from this list: Bundle objects in mode 0, or BundleLineItem objects
   * in mode 1.
   */
  public BigVector items = new BigVector();
	/**
	 * The row last tapped or edited; toggleSelectedItem sets it back to null when a tap deselects
	 * the row.
	 */
	public Object selectedItem = null;
	/**
	 * The previously chosen bundle, which gets deselected when another bundle is chosen so that
	 * only one bundle stays checked.
	 */
	public Object lastSelectedItem = null;
	
	public void copyStateToScreen(Intent intent)
	{
		if (intent != null)
		{
			intent.putExtra("EnableSelectICD", enableSelectICD);
		}
	}
	
	static public void onFavoriteClicked(BundlesScreen screen)
	{
		// Each toolbar button passes its own process mode (1, 2 or 3) to createCharges.
		screen.createCharges(1);
	}

	static public void onCptSearchClicked(BundlesScreen screen)
	{
		// Searching CPT codes offline is allowed only when the master CPT database is on the
		// device; otherwise the user sees a message and no charge is started.
		if (!screen.isOnline() && !screen.hasMasterCptDatabase()) {
			screen.displayInfo(screen.getResources().getString(R.string.DIALOG_PROMPT_TRY_OFFLINE_CHARGING));
		} else {
			screen.createCharges(2);
		}
	}

	static public void onCptClicked(BundlesScreen screen)
	{
		// Browsing CPT codes offline needs the default specialty CPT database on the device.
		if (!screen.isOnline() && !screen.hasDefaultCptSpecialtyDatabase()) {
			screen.displayInfo(screen.getResources().getString(R.string.DIALOG_PROMPT_TRY_OFFLINE_CHARGING));
		} else {
			screen.createCharges(3);
		}
	}

	static public void closeScreen(BundlesScreen screen)
	{
		screen.onClose();
	}
	
	/**
	 * Opens the detail screen for a row. A bundle is marked selected and opened in item mode, and
	 * the child reads the selected bundle back from BundleManager. A line item is handed to
	 * BundleManager and opened in the details screen. Both launches use the same drill-down
	 * request code, so onActivityResult treats their results the same way.
	 */
	public void editSelectedItem(View view, int index, boolean immediate) {
	  selectedItem = listView.getItemAtPosition(index);
	  if (selectedItem instanceof Bundle)
	  {
  	  // Deselects the bundle chosen earlier so that the child screen finds only this bundle when
  	  // it looks for the first selected one.
  	  if (lastSelectedItem != null && lastSelectedItem!=selectedItem) {
        ((Bundle) lastSelectedItem).setSelected(false);
  	  }
      lastSelectedItem=selectedItem;
  	  // The bundle is only ever switched on here; a bundle that is already selected stays selected
  	  // instead of being toggled off.
  	  if (immediate && !((Bundle) lastSelectedItem).isSelected()) {
        ((Bundle) selectedItem).setSelected(true);
  	  }
	    // invalidateViews redraws the rows so the check icons match the new selection.
	    listView.invalidateViews();
	    /* Open the bundle details screen */
      Intent intent = new Intent(Intent.ACTION_EDIT, null);
      intent.putExtra("Mode", BUNDLE_ITEMS_MODE);
      intent.setClass(this, BundlesScreen.class);
      startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_DRILLDOWN_BUNDLE);
	  }
	  else if (selectedItem instanceof BundleLineItem)
	  {
      lastSelectedItem = selectedItem;
      /* Set the selected bundle */
	    BundleManager.setReviewBundleLineItem((BundleLineItem) selectedItem);
	    /* Open the bundle details screen */
      Intent intent = new Intent(Intent.ACTION_EDIT, null);
      intent.setClass(this, ChargeBundleDetailsScreen.class);
      startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_DRILLDOWN_BUNDLE);
	  }
	}

	public final void onClose()
	{
	 // Returning the bundle-done code makes a parent BundlesScreen close as well.
	 setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_BUNDLE_DONE);
	 finish();
	} 
	
  @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Each done code from a drill-down closes this screen too, passing the done result further
		// up the stack.
		if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_CPT)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_CPT_DONE)
			{
			  onClose();
				
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_SEARCH_CPT)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_SEARCH_CPT_DONE)
			{
			  onClose();
				
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_CODES)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_CODES_DONE)
			{
			  onClose();
				
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_ICD)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_ICD_DONE)
			{
			  onClose();
				
			}
		}
		else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_BUNDLE)
		{
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_BUNDLE_DONE)
			{
			  onClose();
				
			}
	    // A child that went back may have changed selection flags on the shared objects, so the
	    // list is redrawn.
	    if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_BUNDLE_BACK)
	    {
	      refresh();
	    }
		}
	} 
	
  public final void createCharges(int processMode) 
  {
    /* Save the operating mode */
    ActivityDataManager.setOperatingMethod(processMode);
    /* Create the new charge */
    ChargeEntryUtil.createNewCharges(processMode, _this, isOnline());

  }

	@Override
	public void onCreate(android.os.Bundle icicle)
	{
		super.onCreate(icicle);
		
		/* Get the mode */
    mode = getIntent().getExtras().getInt("Mode");
    if (mode != BUNDLE_MODE) {
      /* Get the items for the selected bundle */
      ArrayList<?> bundles = BundleManager.getBundles();
      // Only the first selected bundle contributes line items; if no bundle is selected, the list
      // stays empty.
      for (int i=0;i<bundles.size();i++) {
    	  Bundle bundle = (Bundle) bundles.get(i);
        if (bundle.isSelected()) {
          items.addAll(bundle.getBundleLineItems());
          break;
        }
      }
    }
    else {
        ArrayList<?> loadedBundles = BundleManager.getBundles();
        for (int i=0;i<loadedBundles.size();i++) {
        	Bundle bundle = (Bundle) loadedBundles.get(i);
            // Clearing every flag on entry means that no bundle stays checked from an earlier
            // visit to the list.
            bundle.setSelected(false);
      	    items.add(bundle);
        }
    }
		
		/* Let the framework load the layout */
		LayoutInflater inflater = LayoutInflater.from(this);
		View content = inflater.inflate(R.layout.bundles_activity, null);
		
		/* Load the table view */
		listView = (SwipeListView) content.findViewById(R.id.bundles_list_view_table);
		// The adapter ignores ArrayAdapter's own storage and reads rows from items.
		listView.setAdapter(new BundleListAdapter(this, R.layout.bundle_line_item ));
	
		/* Update the patient details */
		Patient patient = patientManager.getCurrentPatient();
		
		/* Define the title */
    setTitle(getResources().getString(R.string.TITLE_BUNDLE_CAPTURE_CHARGE));
		
		/* Set the content view */
		setContentView(content);
		 
		/* Support for virtual listview */
		listView.setFocusable(true);
      listView.setFocusableInTouchMode(true);
      
      listView.setTextFilterEnabled(true);
      listView.setFastScrollEnabled(true);
      listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
      listView.setItemsCanFocus(false);
      
      listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
    	@Override
        public void onClickFrontView(int position) {
          super.onClickFrontView(position);
          // A front-view tap toggles the row's selection.
          toggleSelectedItem(listView.getChildAt(position), position, true);
        }

    	@Override
        public int onChangeSwipeMode(int position) {
            return 3;
        }
    });
      
      /* Define scope for title fields */
      TextView tv;
      
      /* Show the first and last name in the content area */
      tv = (TextView) content.findViewById(R.id.patient_name_label);
      // getCurrentPatient must return a patient here, or this line throws.
      tv.setText(patient.getFirstName()+" "+patient.getLastName());
		
		  /* Setup the favorite toolbar button */
		  toolbarFavorite = (TextView) content.findViewById(R.id.bundle_toolbar_favorite);
		
		  toolbarFavorite.setOnClickListener(new View.OnClickListener()
		  {
			  public void onClick(View view)
			  {
				  BundlesScreen.onFavoriteClicked(BundlesScreen.this);
			  }
		  });
		
        /* Setup the cpt search toolbar button */
        toolbarCptSearch = (TextView) content.findViewById(R.id.bundle_toolbar_cptSearch);
		  
		  toolbarCptSearch.setOnClickListener(new View.OnClickListener()
		  {
			  public void onClick(View view)
			  {
				  BundlesScreen.onCptSearchClicked(BundlesScreen.this);
			  }
		  });
		
        /* Setup the cpt toolbar button */
        toolbarCpt = (TextView) content.findViewById(R.id.bundle_toolbar_cpt);
		  
		  toolbarCpt.setOnClickListener(new View.OnClickListener()
		  {
			  public void onClick(View view)
			  {
				  BundlesScreen.onCptClicked(BundlesScreen.this);
			  }
		  });
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		MenuInflater inflater = getMenuInflater();
	  inflater.inflate(R.menu.menu_action_charge, menu);
	  return true;
	     
	}
	
	public boolean onOptionsItemSelected(MenuItem item) {

	    int id = item.getItemId();
	    switch (id) {
        case R.id.action_charge_action:
          /* Create a confirmation dialog */
          showToast("Please wait...");
          /* Build the codes selection state */
              /* Get the currently selected bundle */
              Bundle bundleToChargeFor = null;

              /* check selectedItem - if it's parent bundle - use it */
              if (selectedItem instanceof Bundle) {
                  bundleToChargeFor = (Bundle) selectedItem;
              }
              /* else - this is a lineItem - get Bundle to which it belongs */
              else {
                  // Casting null is allowed. In mode 0 with nothing selected, items.get(0) is a
                  // Bundle and not a line item, so lineItemSelected stays null and the user is
                  // told to select a bundle.
                  BundleLineItem lineItemSelected = (BundleLineItem) selectedItem;

                  /* if no LineItem is selected - select the first one */
                  if (lineItemSelected == null && !items.isEmpty()) {
                      Object item1 = items.get(0);
                      if (item1 instanceof BundleLineItem) {
                          lineItemSelected = (BundleLineItem) item1;
                      }
                  }

                  if (lineItemSelected != null) {
                      ArrayList<?> bundles = BundleManager.getBundles();
                      for (int i = 0; i < bundles.size(); i++) {
                          Bundle bundle1 = (Bundle) bundles.get(i);
                          // The keys are compared with longValue rather than Long identity; a null
                          // key on either side throws.
                          if (lineItemSelected.getBundleKey().longValue() == bundle1.getBundleId().longValue()) {
                              bundleToChargeFor = bundle1;
                              break;
                          }
                      }
                  }

              }

              if (bundleToChargeFor != null) {
                  /* Build the details */
                  Vector selectedBundleCodes = new Vector();
                  BigVector lineItems = bundleToChargeFor.getBundleLineItems();
                  boolean selectedSomething = false;
                  for (int i = 0; i < lineItems.size(); i++) {
                      BundleLineItem item1 = (BundleLineItem) lineItems
                              .elementAt(i);
                      if (item1.isSelected()) {
                          selectedBundleCodes.addElement(new Boolean(true));
                          selectedSomething = true;
                      } else {
                          selectedBundleCodes.addElement(new Boolean(false));
                      }
                  }

                  if (selectedSomething) {
                      /* Build the details */
                      codeManager.setSelectedBundle(bundleToChargeFor);
                      codeManager.setSelectedBundleCodes(selectedBundleCodes);

                      /* Determine available primary keys for pushing charges */
                      if (!primaryKeyPoolManager
                              .hasEnoughKeys(
                                      4,
                                      new Long(bundleToChargeFor
                                              .getBundleLineItems().size()))) {

                          displayInfo("Unable to add charge bundle at this time. Please synchronize with the server and try again.");
                      } else {

                          /* Does the bundle require ICD missing */
                          boolean missingICD9 = bundleToChargeFor.isMissingIcd();
                          // When an ICD is missing and selection is enabled, the ICD favorites
                          // screen opens, and its done result closes this screen through
                          // onActivityResult. If selection is disabled, nothing further happens
                          // and the screen stays open.
                          if (missingICD9 && enableSelectICD) {
                              Intent intent = new Intent(Intent.ACTION_EDIT,
                                      null);
                              intent.setClass(_this,
                                      ChargeICD9FavScreen.class);
                              copyStateToScreen(intent);
                              startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_ICD);
                          }

                          /* Determine if COPD needs to be asked */
                          if (!missingICD9) {
                              boolean askedForCopd = false;
                              List<String> icd9List = bundleToChargeFor.getAllIcds();
                              // The COPD check runs at most once per codeManager session. The flag
                              // is set before the scan, so even a bundle with no COPD code uses up
                              // the one check.
                              if (settingsManager.isEnableAskForCopdFollowUp()
                                      && !codeManager.isAskedForCopdOnce()) {
                                  codeManager.setAskedForCopdOnce(true);
                                  for (String icd : icd9List) {
                                      askedForCopd = CodeManager.copdIcdCodes
                                              .contains(icd);
                                      if (askedForCopd) {
                                          break;
                                      }
                                  }
                              }

                              if (askedForCopd) {
                                  Patient patient = patientManager.getCurrentPatient();
                                  Date procedureDate = codeManager.getProcedureDate();
                                  // The default of 31 makes the dialog appear when the patient has
                                  // never been asked and has no recent COPD charge. If the last
                                  // ask was 10 days before the procedure date, days is 10, no
                                  // dialog appears, and the screen closes.
                                  Integer days = 31;
                                  if (patient.getLastCopdAsked() == null) {
                                      Charge recent = patient
                                              .getChargeRecentChargeWithIcdCodes(
                                                      CodeManager.copdIcdCodes,
                                                      procedureDate);
                                      if (recent != null) {
                                          days = DateUtil.daysBetweenDate(
                                                  recent.getProcedureDate(),
                                                  procedureDate);
                                      }

                                  } else {
                                      days = DateUtil.daysBetweenDate(patient.getLastCopdAsked(), procedureDate);

                                  }
                                  if (days > 30) {

                                      AlertDialog.Builder builderConfirmCopd = new AlertDialog.Builder(_this);
                                      builderConfirmCopd.setMessage("")
                                              .setCancelable(false)
                                              .setTitle("Patient will be referred to COPD clinic.");

                                      BundlesCopdSaveListener noCopdDialogListener = new BundlesCopdSaveListener(
                                              BundlesScreen.this, patient,
                                              procedureDate);

                                      builderConfirmCopd.setNegativeButton("No",
                                              noCopdDialogListener);

                                      BundlesCopdDialogListener copdDialogListener = new BundlesCopdDialogListener(
                                              BundlesScreen.this, patient,
                                              procedureDate);

                                      builderConfirmCopd.setPositiveButton("Yes",
                                              copdDialogListener);

                                      /* Show it */
                                      builderConfirmCopd.show();

                                      // The screen stays open here; the Yes and No listeners carry
                                      // on from this point.
                                      return true;
                                  }

                              }

                              /* Close the screen and move forward with the bundle charging */
                              onClose();
                          }
                      }

                  }
                  else {
                      displayInfo("Please select at least 1 code for the bundle and try again.");
                  }
              }
              else {
                  displayInfo("Please select a bundle and try again.");
              }
              // Every outcome of the charge action, including the info messages, consumes the menu
              // event.
              return true;
	    case android.R.id.home:
	      // Returning the back code makes the parent screen refresh instead of closing.
	      setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_BUNDLE_BACK);
	      finish();
	      return true;
	    default:
	       	return super.onOptionsItemSelected(item);
	    }
	}
	
  /**
   * Ability to exit the app with back button pressed
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back behaves like the home button: it returns the back code so the parent refreshes.
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_BUNDLE_BACK);
      finish();
      return true;
    }

    return super.onKeyDown(keyCode, event);
  }

  public void refresh() {
    BundleListAdapter adapter = (BundleListAdapter) listView.getAdapter();
    if (adapter != null) {
      // Invalidating makes the list rebuild every row from items.
      adapter.notifyDataSetInvalidated();
    }
  }
  
	/**
	 * Count, items and rows all come from the outer items list, so the item methods that
	 * ArrayAdapter itself provides have no effect on what is shown.
	 */
	public class BundleListAdapter extends ArrayAdapter {

	      private LayoutInflater inflater;
	      
	      
	      public BundleListAdapter(Context context, int textViewResourceId) {
	         super(context, textViewResourceId);
	         inflater = LayoutInflater.from(context);
	      }
	      
	      public int getViewTypeCount() {
	         return super.getViewTypeCount();
	      }
	      public boolean isEmpty() {
	         return items.isEmpty();
	      }
	      
	      public boolean areAllItemsEnabled() {
	    	  return true; 
	    	  }
	      
	      public boolean isEnabled(int position) { 
	    	  return true; 
	    	  }
	      
	      public void registerDataSetObserver(DataSetObserver observer) { 
	    	  super.registerDataSetObserver(observer); 
	    	  }	      
	      
	      public void unregisterDataSetObserver(DataSetObserver observer) { 
	    	  super.unregisterDataSetObserver(observer); 
	    	  }
	      
	      public int getCount() {
	         return items.size();
	      }

	      public int getItemViewType(int position) {
	    	  return 1;
	      }

	      public Object getItem(int position) {
	         return items.get(position);
	      }

	      /**
	       * Row ids are just positions, and hasStableIds reports them as stable.
	       */
	      public long getItemId(int position) {
	         return position;
	      }

	      public boolean hasStableIds() {
	         return true;
	      }

	      public View getView(int position, View convertView, ViewGroup parent) {
	         
	       	  String bundleDescription="";

	       	  View row;
	       	  boolean selected = false;
		      // A new row is inflated on every call, and convertView is not reused.
		      row = inflater.inflate(R.layout.bundle_line_item, null );
		      ImageView memberCheck = (ImageView) row.findViewById(R.id.bundle_code_check);
		      TextView memberText = (TextView) row.findViewById(R.id.bundle_code_description);
              Button detailsBtn = (Button) row.findViewById(R.id.details_button);
              memberText.setLines(1);
	         Object item=items.get(position);
	         if (item instanceof Bundle) {
	        	 Bundle bundle=(Bundle) item;
	        	 selected=bundle.isSelected();
	        	 bundleDescription=bundle.getBundleDesc();
	        	 if (!settingsManager.isDisableRVUValues()) {
	        		 // The bundle's total RVU is put in brackets before the description, for
	        		 // example "[3.5] " followed by the bundle description.
	        		 bundleDescription="["+bundle.getTotalRvu()+"] "+bundleDescription;
	        	 }
	         } else if (item instanceof BundleLineItem) {
	        	 BundleLineItem bundleLineItem=(BundleLineItem)item;
	        	 selected=bundleLineItem.isSelected();
	        	 bundleDescription=bundleLineItem.getLabelString();
	         }
    	     if (selected) {
    	        memberCheck.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_check_active));	    		 
    	     } else {
    	        memberCheck.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.icon_check));	    		 
    	     }
    	     memberText.setText(bundleDescription);
              // The tag records the row's position so that the click handler knows which row's
              // button was pressed.
              detailsBtn.setTag(Integer.valueOf(position));
              detailsBtn.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      Integer _position = (Integer) view.getTag();
                      editSelectedItem(view, _position.intValue(), true);
                      // Closes any swiped-open rows after the drill-down starts.
                      listView.closeOpenedItems();
                  }
              });
          // Puts back the row's swipe state for this position.
          listView.restoreCellState(row, position);
	      return row;
	      }
	   }


	/**
	 * Acts only when immediate is true. A bundle tap deselects the bundle chosen earlier and then
	 * flips this one, so tapping a selected bundle clears it and sets selectedItem to null. Line
	 * items flip independently, so several can be selected at once. Any row that is not a Bundle
	 * is cast to BundleLineItem.
	 */
	public void toggleSelectedItem(View view, int index, boolean immediate) {
	  selectedItem = listView.getItemAtPosition(index);
	  if (immediate) {
	    if (selectedItem instanceof Bundle) {
	      if (lastSelectedItem != null && lastSelectedItem!=selectedItem) {
	        ((Bundle) lastSelectedItem).setSelected(false);
	      }
	      lastSelectedItem=selectedItem;
	      ((Bundle) selectedItem).setSelected(!((Bundle) selectedItem).isSelected());
	      if (!((Bundle) selectedItem).isSelected()) {
	        selectedItem=null;
	      }
	    } else {
	      ((BundleLineItem) selectedItem).setSelected(!((BundleLineItem) selectedItem).isSelected());
	      if (!((BundleLineItem) selectedItem).isSelected()) {
	        selectedItem=null;
	      }
	    }
      listView.invalidateViews();
	  }
	}

}
