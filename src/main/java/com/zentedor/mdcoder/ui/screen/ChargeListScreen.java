/*
 * Shows the charges of one ChargeGroup in a swipeable list and routes taps and button presses on
 * each row back to a ChargeGroupChargeSelected listener. The constructor wires the adapter and the
 * swipe listener, and then loads the group. getChargeInfo copies the group's charges into charges,
 * and refreshListViewData copies those into displayItems, which the inner adapter reads directly.
 * Every row action first stores its position in selectedIndex through toggleSelectedItem, and then
 * reads the charge back with getSelectedCharge. In scheduler mode a front-view tap toggles the
 * charge status between DRAFT and SUBMIT, saves the charge, and may push it to the server.
 */
package com.zentedor.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.fortysevendeg.swipelistview.SwipeListViewListener;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.UdfManager;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.ui.screen.ChargeGroupChargeSelected;
import com.renvorio.mdcoder.util.ChargeGroupUtil;
import com.renvorio.mdcoder.util.PicklistUtil;
import com.renvorio.mdcoder.util.PosUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.meltenix.utils.Utilities;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.ChargeGroup;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.util.Log;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;

public class ChargeListScreen
{	
	/**
	 * Source of the charges shown; it may be null, in which case getChargeInfo leaves the list
	 * empty.
	 */
	public ChargeGroup chargeGroup;
	public SwipeListView listView;
	
	public String ownerPhysician;
	public Context context;
	
	/**
	 * Working copy of the group's charges, refilled by each getChargeInfo call.
	 */
	public MDTVector charges = new MDTVector();
	/**
	 * Rows the adapter reads; refreshListViewData rebuilds this list from charges, and the
	 * adapter's count, items and views all come from it.
	 */
	public MDTVector displayItems = new MDTVector();
	public ChargeGroupChargeSelected chargeSelectedListener;
	
	/**
	 * Position of the current row in displayItems; -1 means nothing is selected, and
	 * getSelectedCharge then returns null.
	 */
	public int selectedIndex = -1;
	public boolean cloneMode = false;
	public boolean showPhysicianName = false;
	public SettingsManager settings;
	
	/**
	 * The view must contain the charge_group_list_table SwipeListView, and settings must be
	 * non-null because the owner physician is read from it straight away.
	 */
	public ChargeListScreen(Context context, ChargeGroup chargeGroup, ChargeGroupChargeSelected chargeSelectedListener, boolean showPhysicianName, boolean loadCharges, View view, boolean cloneMode, SettingsManager settings)
	{
		this.context = context;
		this.cloneMode = cloneMode;
		this.showPhysicianName = showPhysicianName;
		this.settings = settings;
		this.ownerPhysician = settings.getOwnerPhysician();
		
		this.listView = (SwipeListView)view.findViewById(R.id.charge_group_list_table);

		// Clone mode uses its own row layout; getView chooses layouts per row as well, so this
		// resource only seeds the ArrayAdapter.
		ChargeListAdapter chargeListAdapter = new ChargeListAdapter(context, cloneMode == false ? R.layout.charge_group_list_item : R.layout.charge_group_list_item_clone);
		this.listView.setAdapter(chargeListAdapter);
		this.listView.setFocusable(true);
		this.listView.setFocusableInTouchMode(true);
		this.listView.setTextFilterEnabled(true);
		this.listView.setFastScrollEnabled(true);
		this.listView.setFastScrollAlwaysVisible(true);
		
		this.listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		this.listView.setItemsCanFocus(false);
			
		  // Swipe and click handling only acts on Charge rows; other rows, such as patient
		  // separators, get swipe mode 0 and their clicks are dropped.
		  SwipeListViewListener swipeListViewListener = new BaseSwipeListViewListener() {
		        @Override
			        public int onChangeSwipeMode(int position) {
		        	boolean isCharge = listView.getItemAtPosition(position) instanceof Charge;
		        	if (isCharge == false) {
		            	return 0;
		            } else {
		            	// Charge rows get mode 3 in clone mode and mode 1 otherwise, and
		            	// SwipeListView uses the returned value to decide how the row may be
		            	// swiped.
		            	return ChargeListScreen.this.cloneMode ? 3 : 1;
		            }
		        }
		    	
		        @Override
		        public void onClickFrontView(int position) {
		        	boolean isCharge = listView.getItemAtPosition(position) instanceof Charge;
		        	if (isCharge == false) return;
		        	
		            super.onClickFrontView(position);
		    		// Passing false and false only records the position as selected, so
		    		// getSelectedCharge below returns this row's charge.
		    		toggleSelectedItem(listView.getChildAt(position), position, false, false);

		    		Charge charge = getSelectedCharge();
		    		// in scheduler mode, do toggling of Charge Status and submitting of charges if that setting is enabled.
		    		if (settings.isEnableSchedulerMode() && StringUtils.isNotBlank(charge.getChargeStatus()))
		    		{
		    			boolean saveNeeded = false;
		    			boolean submitNow = settings.isSubmitSchedulerApprovedChargesImmediately();
		    			
		    			// A DRAFT charge becomes SUBMIT, except when immediate submission is on
		    			// and the listener reports no online feature; then only an alert is shown
		    			// and nothing is saved.
		    			if ("DRAFT".equalsIgnoreCase(charge.getChargeStatus()))
		    			{
		    				if (submitNow && chargeSelectedListener.isOnlineFeatureAvailable() == false) {
		    					new AlertDialog.Builder(context) .setMessage("This action requires internet connection.") .setCancelable(false) .setPositiveButton("OK", new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int id) {} }) .show();
	    	        		} else {
	    	        			charge.setChargeStatus("SUBMIT");
	    	        			saveNeeded = true;
	    	        		}
		    				
		    			} 
		    			else if ("SUBMIT".equalsIgnoreCase(charge.getChargeStatus())
		    					&& submitNow == false)
		    			{
		    				// A SUBMIT charge goes back to DRAFT only when immediate submission is
		    				// off, so with that setting on, a submitted charge stays submitted.
		    				charge.setChargeStatus("DRAFT");
		    				saveNeeded = true;
		    			}

		    			// The charge is flagged as changed locally and for the remote side before
		    			// it is saved. The list is then redrawn so the check icon shows the new
		    			// status, and the charge is sent on only when immediate submission is on.
		    			if (saveNeeded) {
		    				charge.setCacheChanged(true);
		    				charge.setUpdateRemote(true);
		    				SaveUtil.saveCharge(charge);
		    	    		toggleSelectedItem(listView.getChildAt(position), position, false, true);
		    	    		
		    	    		if (submitNow) {
		    	    			chargeSelectedListener.submitChargeToServer(charge);
		    	    		}
		    	    	}
		    		}
		    		else {
		    			// Outside scheduler mode, or when the charge has a blank status, a tap
		    			// opens the charge through the listener and redraws the list.
		    			toggleSelectedItem(listView.getChildAt(position), position, true, true);
		    		}
		        }

		        @Override
		        public void onLongClickFrontView(int position) {
		        	boolean isCharge = listView.getItemAtPosition(position) instanceof Charge;
		        	if (isCharge == false) return;
		    		
		    		// A long press vibrates for 50 ms and then opens the charge, the same way as a
		    		// plain tap outside scheduler mode.
		    		Vibrator myVib = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
		    		myVib.vibrate(50);
		    		
		    		toggleSelectedItem(listView.getChildAt(position), position, true, true);
		        }
		    };
		this.listView.setSwipeListViewListener(swipeListViewListener);
		
		this.chargeGroup = chargeGroup;
		this.getChargeInfo();	
		// The listener is stored after getChargeInfo, which only rebuilds the lists and does not
		// call it.
		this.chargeSelectedListener = chargeSelectedListener;
    }
    
	/**
	 * Counts the entries in charges, not the rows in displayItems.
	 */
	public int getActualChargeCount()
	{
		return charges.size();
	}
	/**
	 * Reloads charges from chargeGroup and then rebuilds the displayed rows, so any change to the
	 * group shows up only after this call.
	 */
	public void getChargeInfo()
	{
		charges.removeAll();
		if (chargeGroup != null) {
			charges.addAll(chargeGroup.getCharges());
		}

		refreshListViewData();
	}
	
	public SwipeListView getListView()
	{
		return this.listView;
	}
	
	/**
	 * The entry at the index is cast to Charge, so selectedIndex must point at a charge row; an
	 * index outside displayItems returns null.
	 */
	public Charge getSelectedCharge()
	{
		int selectedIndex = getSelectedIndex();
		if (selectedIndex >= 0 && selectedIndex < displayItems.size()) {
			Charge charge = (Charge)displayItems.elementAt(selectedIndex);
			return charge;
		} else {
			return null;
		}
	}

	public int getSelectedIndex()
	{
		return this.selectedIndex;
	}

	public void refreshListView()
	{
		this.listView.invalidateViews();
	}

	/**
	 * Locks displayItems and then charges, in that order, while it copies every entry across. It
	 * then notifies the adapter both that the data changed and that it was invalidated.
	 */
	public void refreshListViewData()
	{
		ChargeListAdapter dataAdaptor = (ChargeListAdapter)this.listView.getAdapter();
		
		synchronized (displayItems) {
			displayItems.removeAll();
			synchronized (charges) {
				for (int i = 0; i < charges.size(); i++) {
					Object obj = charges.get(i);
					displayItems.add(obj);
				}
			}
			if (dataAdaptor != null) {
				dataAdaptor.notifyDataSetChanged();
				dataAdaptor.notifyDataSetInvalidated();
			}
		}
	}

    /**
     * After the swap it selects the first row if the new group has charges and nothing was
     * selected; for example, selectedIndex -1 with 3 charges becomes 0, while an existing
     * selection of 2 is kept.
     */
    public void setChargeGroup(ChargeGroup chargeGroup) {
        this.chargeGroup = chargeGroup;
        this.getChargeInfo();

		if (charges.size() > 0 && getSelectedIndex() < 0) {
			this.selectedIndex = 0;
		}
    }

	/**
	 * Shows / hides the list's fast scroll bar
	 * @param enabled true to show the fast scroll bar, false to hide it.
	 */
	public void setListFastScroll(boolean enabled)
	{
		listView.setFastScrollEnabled(enabled);
		listView.setFastScrollAlwaysVisible(enabled);
	}

	public void setSelectedIndex(int selectedIndex)
	{
		this.selectedIndex = selectedIndex;
	}
	
	
	/**
	 * Always moves the selection to position. It opens the charge only when asked and a charge
	 * exists there, and it redraws all rows when boldChargeItem is true.
	 */
	public void toggleSelectedItem(View itemRef, int position, boolean showChargeScreen, boolean boldChargeItem)
	{
		this.selectedIndex = position;
		
		Charge charge = getSelectedCharge();
		if (showChargeScreen && charge != null)
		{
			chargeSelectedListener.clickedOnCharge(charge);
		}

		if (boldChargeItem)
			this.refreshListView();
	}
    
    /**
     * Reads displayItems directly rather than the ArrayAdapter's own item list, so items are never
     * added to the adapter itself.
     */
    public class ChargeListAdapter extends ArrayAdapter
    {
    	public LayoutInflater inflater;

        public ChargeListAdapter(Context context, int resource)
        {
            super(context, resource);
            this.inflater = LayoutInflater.from(context);
        }
        
        @Override
        public void registerDataSetObserver(DataSetObserver observer)
        {
        	super.registerDataSetObserver(observer);
        }
        
        @Override
        public void unregisterDataSetObserver(DataSetObserver observer)
        {
        	super.unregisterDataSetObserver(observer);
        }
        
        public int getCount()
        {
        	return displayItems.size();
        }

		@Override
        public Object getItem(int position)
        {
    		return displayItems.get(position);
        }

		@Override
        public long getItemId(int position)
        {
            return position;
        }

		@Override
        public boolean hasStableIds()
        {
            return true;
        }
        
        /**
         * A new view is inflated on every call. Non-charge rows become separators that show "Last,
         * First" for a Patient and empty text for anything else.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
    		Object obj = displayItems.get(position);
    		boolean isCharge = (obj instanceof Charge);
   			View view;

    		if (isCharge == false)
    		{
                view = inflater.inflate(R.layout.patients_list_separator, null);
             	TextView sepView = (TextView)view.findViewById(R.id.separator_text);
             	if (obj instanceof Patient)
             	{
             		Patient patient = (Patient)obj;
             		String s = patient.getLastName() + ", " + patient.getFirstName();
             		sepView.setText(s);
             	}
             	else
             	{
             		sepView.setText("");
             	}
    		}
    		else // is charge
    		{
    	    	Charge currentCharge = (Charge)obj;

    	    	String chargeDesc = currentCharge.getCptDesc();

    	        String selectedLetter = null;
    	    	// A description that opens with a parenthesised prefix is split; for example,
    	    	// "(B)Follow up" gives the letter "B" and the description "Follow up", and the row
    	    	// then uses a letter layout.
    	    	if (chargeDesc.startsWith("("))
    	    	{
    	    		int parenIdx = chargeDesc.indexOf(")");
    	    		if (parenIdx > 0)
    	    		{
    	    			selectedLetter = chargeDesc.substring(1, parenIdx);
    	    			chargeDesc = chargeDesc.substring(parenIdx + 1, chargeDesc.length());
    	    			Log.info("Parsed Out Letter: " + selectedLetter);
    	    			Log.info("Parsed Out Description: " + chargeDesc);
    	    		}
    	    	}

            	int viewType = cloneMode == false ? R.layout.charge_group_list_item : R.layout.charge_group_list_item_clone;
    	    	
    	    	if (selectedLetter != null) {
    	    		viewType = cloneMode == false ? R.layout.charge_group_list_item_letter : R.layout.charge_group_list_item_clone_letter;
    	    	}

    	    	view = inflater.inflate(viewType, null);
    	    	
    	    	TextView date = (TextView)view.findViewById(R.id.charge_date);
    	    	TextView cptCodes = (TextView)view.findViewById(R.id.charge_cpt_codes);
    	    	TextView icdCodes = (TextView)view.findViewById(R.id.charge_icd_codes);
    	    	TextView chargeLoc = (TextView)view.findViewById(R.id.charge_location);
    	    	RelativeLayout chargeTagView = (RelativeLayout)view.findViewById(R.id.charge_tag_view);
    	    	// Starts the tag strip transparent; the color UDF loop at the end may replace it.
    	    	chargeTagView.setBackgroundColor(Color.parseColor("#00000000"));
    	    	ImageView codeCheck = (ImageView)view.findViewById(R.id.code_check);
    	    	
    	    	if (selectedLetter != null)
    	    	{
    	            TextView letterView = (TextView)view.findViewById(R.id.letter_view);
    	            letterView.setText(selectedLetter);
    	    	}
    	    	
		    	// When physician names are shown, the scheduler check icon is hidden.
		    	boolean disableAllButtons = showPhysicianName;
		    	
				if (disableAllButtons == false && settings.isEnableSchedulerMode() && StringUtils.isNotBlank(currentCharge.getChargeStatus())) {
					codeCheck.setVisibility(View.VISIBLE);
					if ("SUBMIT".equalsIgnoreCase(currentCharge.getChargeStatus())) {
			    		codeCheck.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_check_active));
		    		} else {
			    		codeCheck.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_check));
		    		}
				} else {
					codeCheck.setVisibility(View.GONE);
				}
                
    	    	// ensure that it's only single lines... no text wrap
                date.setSingleLine();
                icdCodes.setSingleLine();
                chargeLoc.setSingleLine();

                // display values
                if (StringUtil.isEmpty(currentCharge.getPos()))
                {
                	// A blank place of service is written back into the charge as the "other"
                	// code, and a missing description is looked up from it, so drawing a row can
                	// change the charge.
                	currentCharge.setPos(PosUtil.OTHER_PLACE_OF_SERVICE_CODE);
                }
                if (StringUtil.isEmpty(currentCharge.getPosDesc()))
                {
                	currentCharge.setPosDesc(PicklistUtil.getPosCodeDesc(currentCharge.getPos()));
                }
                
                date.setText(currentCharge.getProcedureDateAsString());

                StringBuilder locBuilder = null;
                String chargingPhysician = "";
                // The physician prefix is used only when names are shown; the charge's own
                // physician comes first, then the owner physician, and without either the prefix
                // stays empty.
                if (showPhysicianName) {
                	if (StringUtil.isEmpty(currentCharge.getChargingPhysician()) == false) {
                		chargingPhysician = currentCharge.getChargingPhysician()+": ";
                	} else if (StringUtil.isEmpty(ownerPhysician) == false) {
                		chargingPhysician = new StringBuilder().append(ownerPhysician).append(": ").toString();
                	}
                }
                // The prefix, the location and " - " plus the POS description are joined, giving
                // for example "Smith: Clinic - Office". The POS part is always present here
                // because the POS was filled in above.
                locBuilder = new StringBuilder().append(chargingPhysician).append(StringUtil.isEmpty(currentCharge.getLocation()) == false ? currentCharge.getLocation() : "").append(StringUtil.isEmpty(currentCharge.getPos()) == false ? new StringBuilder(" - ").append(currentCharge.getPosDesc()).toString() : "");
                chargeLoc.setText(locBuilder.toString());

                int numTextLines = 0;

                boolean hideCodeNums = settings.isHideCodeNumbers();

                String codeUnits = ""; // unit display
                // A unit suffix is added only for more than one unit; 3 units gives "x3 ".
                if (currentCharge.getUnits() > 1)
                    codeUnits = new StringBuilder("x").append(currentCharge.getUnits()).append(" ").toString();

                if (hideCodeNums)
                {
                	cptCodes.setText(codeUnits + chargeDesc);
                }
                else
                {
		            // With code numbers shown, the text reads code, units, then description, for
		            // example "99213x3  - Visit".
		            cptCodes.setText(currentCharge.getCpt() + codeUnits + " - " + chargeDesc);
                }

                // when code numbers are hidden, each ICD code goes on its own line,
                // otherwise they are comma separated
            	int iteration = 0;
		        String modBuilder = "";
		        // Collects modifiers 1 to 3, separated by commas, skipping those that
		        // ChargeGroupUtil.emptyIcd reports as empty.
		        while (++iteration < 4)
		        {
		            if (!ChargeGroupUtil.emptyIcd(currentCharge.getModifier(iteration)))
		            {
		                if (modBuilder.length() > 0)
		                {
	                        modBuilder = modBuilder + ", ";
		                }

			            modBuilder = new StringBuilder(modBuilder).append(currentCharge.getModifier(iteration)).toString();
		            }
		        }
		        int numLines = 0;
            	iteration = 0;
            	String icd9s = "";
            	int icd9LineNum = 0;
        		// Walks ICD slots 1 to 12. With numbers hidden, each code becomes "-" and its
        		// description cut to 30 characters, on its own line. With numbers shown, the codes
        		// are separated by commas, and a line break is inserted before every fifth code,
        		// for example after the first four.
        		while (++iteration < 13)
        		{
        			if (!ChargeGroupUtil.emptyIcd(currentCharge.getIcd9(iteration)))
        			{
    	                if (icd9s.length() > 0)
    	                {
    	                	if (hideCodeNums)
    	                		icd9s = new StringBuilder(icd9s).append("\r\n").toString();
    	                	else
    	                		icd9s = new StringBuilder(icd9s).append(", ").toString();
    	                }

    		            if (hideCodeNums == false && icd9LineNum > 3)
    		            {
    	                    icd9s = icd9s + "\r\n";
    	                    icd9LineNum = 0;
    		            }
    		            icd9LineNum++;

    		            icd9s = new StringBuilder(icd9s).append(hideCodeNums ? new StringBuilder("-").append(Utilities.trimString(currentCharge.getIcd9Desc(iteration), 30)).toString() : currentCharge.getIcd9(iteration)).toString();
    	                if (hideCodeNums) {
    	                	numLines++;
    	                }

    	                numTextLines++;
        			}
        		
        		}
        		// With numbers shown, the line count rises by one above 4 codes and again above 8;
        		// 6 codes therefore gives 1. Modifiers and notes each add one more line.
        		if (hideCodeNums == false) {
        			if (numTextLines > 4) numLines++; // more than 4 icds wrap to another line
        			if (numTextLines > 8) numLines++; // more than 8 icds wrap to a third line
        		}

        		if (modBuilder.length() > 0) {
        			numLines++;
        		}
        		if (StringUtils.isEmpty(currentCharge.getNotes()) == false) {
        			numLines++;
        		}
        		icdCodes.setLines(numLines);
        		icdCodes.setSingleLine(false);

               	// The text is built from the modifiers in parentheses, a line break after them
               	// only when numbers are hidden, then the ICD text, and finally "***" with the
               	// notes cut to 30 characters on a new line.
               	icdCodes.setText((modBuilder.length() > 0 ? "(" + modBuilder + ") " : "") + (hideCodeNums && modBuilder.length() > 0 ? "\r\n" : "") + icd9s + 
               			(StringUtils.isEmpty(currentCharge.getNotes()) ? "" : new StringBuilder("\r\n***").append(Utilities.trimString(currentCharge.getNotes(), 30)).toString()));

               	Button cloneChargeBtn = (Button)view.findViewById(R.id.clone_charge_button);
               	Button chargeOptionsBtn = (Button)view.findViewById(R.id.options_charge_button);
               	
               	// Each button stores its row position as a tag. The click handler reads it back,
               	// selects that row, closes any swiped-open rows and then passes the charge to the
               	// listener.
               	RelativeLayout deleteChargeBtn = (RelativeLayout)view.findViewById(R.id.delete_charge);
               	// Delete and options are disabled in clone mode, while the clone button stays
               	// active.
               	deleteChargeBtn.setEnabled(cloneMode == false);
               	deleteChargeBtn.setTag(position);
               	deleteChargeBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	int selectionIdx = (Integer)v.getTag();
                		toggleSelectedItem(listView.getChildAt(selectionIdx), selectionIdx, false, true);
                		listView.closeOpenedItems();

			    		Charge charge = getSelectedCharge();

	        			if (charge != null) {
	        				chargeSelectedListener.deleteCharge(charge);
	        			}
                    }
                });

               	cloneChargeBtn.setTag(position);
               	cloneChargeBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	int selectionIdx = (Integer)v.getTag();
                		toggleSelectedItem(listView.getChildAt(selectionIdx), selectionIdx, false, true);
                		listView.closeOpenedItems();
                		
			    		Charge charge = getSelectedCharge();
	        			if (charge != null) {
	        				chargeSelectedListener.cloneCharge(charge);
	        			}
                    }
                });
               	
               	chargeOptionsBtn.setEnabled(cloneMode == false);
               	chargeOptionsBtn.setTag(position);
               	chargeOptionsBtn.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                    	int selectionIdx = (Integer)v.getTag();
                		toggleSelectedItem(listView.getChildAt(selectionIdx), selectionIdx, false, true);
                		listView.closeOpenedItems();
                		
			    		Charge charge = getSelectedCharge();
                		
	        			if (charge != null) {
	        				chargeSelectedListener.optionsOnCharge(charge);
	        			}
                    }
                });
            	
               	// Only Charge UDFs of type 11 are considered. The first one found sets the tag
               	// strip color from the charge's value, and a value that is null or lacks a leading
               	// "#" leaves the strip transparent.
               	if (UdfManager.getChargeUdfs().size() > 0) {
               		for (Iterator iterator = UdfManager.getChargeUdfs().iterator(); iterator.hasNext();) {
						Udf udf = (Udf) iterator.next();
						// show only color udfs
						if (udf.getType() != 11) {
							continue;
						}
						UdfInfo udfVal = currentCharge.getUdfInfoForKey(udf.getKey());
						if (udfVal != null) {
							String colorHex = udfVal.getTextUdfValue();
							chargeTagView.setBackgroundColor(Color.parseColor(colorHex == null || colorHex.startsWith("#") == false ? "#00000000" : colorHex));
						}
						// only the first color udf is used
						break;
					}
				}

    		}

    		// Lets SwipeListView reapply its stored open or closed state to the newly inflated
    		// row.
    		listView.restoreCellState(view, position);
    		return view;
        }
  
        @Override
        public int getItemViewType(int position)
        {
        	// Every row reports the same view type.
        	return 1;
        }

        @Override
        public int getViewTypeCount()
        {
        	return super.getViewTypeCount();
        }

        @Override
        public boolean areAllItemsEnabled()
        {
           // Every row, separators included, reports itself as enabled.
           return true;
        }

        @Override
        public boolean isEnabled(int position)
        {
            return true;
        }
        
        @Override
        public boolean isEmpty()
        {
        	// Empty exactly when displayItems has no rows, matching getCount.
        	return displayItems.size() == 0;
        }  
    }

}
