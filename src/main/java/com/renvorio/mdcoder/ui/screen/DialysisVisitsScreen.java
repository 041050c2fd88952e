/*
 * Shows the current patient's dialysis visits in a swipeable list, grouped into this month, last
 * month and older. It also keeps the patient's color flag and dialysis visit count in step with
 * this month's visits. onCreate loads the visits, flattens them into the items list of header
 * strings and Visit objects, and binds an inner adapter that reads that list directly. Tapping a
 * visit opens the edit screen, and a right swipe exposes a delete control. After an edit returns
 * OK, or after a successful saveOrUpdateDeletedVisit result, the screen recomputes the flag,
 * rebuilds items and refreshes the list.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.ui.handlers.DialysisVisitDeleteListener;
import app.ui.handlers.DialysisVisitsNoOpListener;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.PatientManager;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class DialysisVisitsScreen extends RpcAwareScreen {

	/**
	 * Visits loaded in onCreate. Deleted visits are removed from it; it is the source for both
	 * updatePatientColorFlag and rebuildItemList.
	 */
	public List<Visit> visits;
	/**
	 * Flat display list mixing String section headers and Visit rows. The adapter, swipe listener
	 * and click handlers all tell rows apart with instanceof Visit.
	 */
	public List<Object> items;
	public SwipeListView listView;
	/**
	 * -1 means no row has been selected yet. deleteButtonClicked does nothing until
	 * toggleSelectedItem sets a position.
	 */
	public int selectedPosition = -1;
	public Visit selectedVisit;
	public Patient patient; 
    public PatientHelper patientHelper = null;

	/**
	 * Defers refreshListViewData by posting it through getHandler(). rpcResultCallback uses this
	 * instead of refreshing inline.
	 */
	public void asyncRefreshListViewData() {
		getHandler().post(new Runnable() {
			public void run() {
				refreshListViewData();
			}
		});
	}
	
	/**
	 * Works on selectedVisit, which toggleSelectedItem set just before. A visit with either
	 * submittable or local cache charges only gets an info message and is never offered for
	 * removal.
	 */
	public void deleteButtonClicked() {
		if (selectedPosition >= 0) {
			final Visit v = selectedVisit;
			boolean hasSubmittableCharges = v.hasSubmittableCharges();
			boolean hasLocalCacheCharges = v.hasLocalCacheCharges();
			boolean showAlert = false;

			// Cannot remove if the visit has charges..

			if (hasSubmittableCharges || hasLocalCacheCharges) {
				showAlert = true;
			}

			if (showAlert) {
				displayInfo("This visit has charges. Delete the charges first before attempting removal.");
			} else {
				// The dialog is not cancelable, so it closes only through OK, handled by
				// DialysisVisitDeleteListener with the chosen visit, or Cancel.
				new AlertDialog.Builder(_this).setMessage("Are you sure you want to remove the visit?").setCancelable(false)
						.setPositiveButton(R.string.alert_dialog_ok, new DialysisVisitDeleteListener(this, v))
						.setNegativeButton(R.string.alert_dialog_cancel, new DialysisVisitsNoOpListener(this)).show();
			}
		}
	}
	
	/**
	 * Recomputes the patient's color flag and visit count from this month's visits only. It saves
	 * the patient locally, and also remotely when online, only when something changed. Callers run
	 * it before rebuildItemList so the patients screen refreshes with the new flag.
	 */
	public final void updatePatientColorFlag() {

    	List<Visit> visits = new ArrayList<Visit>();
    	
    	String curMonthStr = DateUtil.convertDateToString("yyyy/MM", new Date());
    	
    	
    	// Month matching compares "yyyy/MM" strings. A visit dated 2/15 of the current year
    	// matches a current date of 2/28 of the same year, but not the same month of another year.
    	for (Visit v : this.visits) {
			String yrAndMonth = DateUtil.convertDateToString("yyyy/MM", v.getDialysisVisitDate());
			if (curMonthStr.equals(yrAndMonth)) {
				visits.add(v);
			}
		}

    	
    	boolean updated = false;
    	boolean comprVisitExists = false;
    	boolean limTransToAKIVisitExist = false;
    	boolean AKIVisitExist = false;
    	boolean PDVisitExist = false;
    	Patient p = this.patient;

    	// With no visits this month, these four flags are cleared here and updated is set, so the
    	// final else below keeps updated true and the change is saved.
    	if (visits.size() == 0) {
    		if (StringUtil.isSame(p.getColorFlag(), "ORANGE") ||
        		StringUtil.isSame(p.getColorFlag(), "YELLOW") ||
        		StringUtil.isSame(p.getColorFlag(), "BROWN") ||
             	StringUtil.isSame(p.getColorFlag(), "PINK")) {
    			p.setColorFlag("");
    			updated = true;
    		}
    	}

    	// Each recognised type only raises one of four booleans, so order within the month does
    	// not matter. Precedence is applied below: comprehensive, then limited/transient, then
    	// AKI, then PD. One "AKI" and one "HD - Limited" visit give YELLOW, because the limited
    	// check comes first.
    	for (Visit v : visits) {
    		String vType = v.getDialysisVisitType();
    		if (StringUtil.isSame(vType, "Comprehensive") ||
        		StringUtil.isSame(vType, "Comprehensive TH") ||
        		StringUtil.isSame(vType, "HD - Comprehensive") ||
        		StringUtil.isSame(vType, "PD - Comprehensive")) {
    			comprVisitExists = true;
    		} else if (StringUtil.isSame(vType, "Limited") ||
        		StringUtil.isSame(vType, "Transient") ||
        		StringUtil.isSame(vType, "HD - Limited") ||
        		StringUtil.isSame(vType, "HD - Transient")) {
    			
    			limTransToAKIVisitExist = true;
    			
    		} else if (StringUtil.isSame(vType, "AKI")) {
    		
    			AKIVisitExist = true;
    			
    		} else if (StringUtil.isSame(vType, "PD - Training") ||
        		StringUtil.isSame(vType, "PD")) {
    			
    			PDVisitExist = true;
    		}
    	}

    	// No comprehensive visits, then check for lim/trans/AKI sequence..
    	if (comprVisitExists) {
    		if (StringUtil.isSame(p.getColorFlag(), "ORANGE")) {
    			updated = false;
    		} else {
    			updated = true;
    			p.setColorFlag("ORANGE");
    		}
    	} else if (limTransToAKIVisitExist) {
    		if (StringUtil.isSame(p.getColorFlag(), "YELLOW")) {
    			updated = false;
    		} else {
    			p.setColorFlag("YELLOW");
    			updated = true;
    		}
    	} else if (AKIVisitExist) {
    		if (StringUtil.isSame(p.getColorFlag(), "BROWN")) {
    			updated = false;
    		} else {
    			p.setColorFlag("BROWN");
    			updated = true;
    		}
    	} else if (PDVisitExist) {
    		if (StringUtil.isSame(p.getColorFlag(), "PINK")) {
    			updated = false;
    		} else {
    			p.setColorFlag("PINK");
    			updated = true;
    		}
    	} else {
    		// Reached when no visit matched a category, including months whose visits all have
    		// unrecognised types. Any non-empty flag is cleared here, not only the four colors
    		// handled above.
    		if (StringUtil.isSame(p.getColorFlag(), "") && !updated) {
    			updated = false;
    		} else {
    			p.setColorFlag("");
    			updated = true;
    		}
    	}

    	
    	int newCount = visits.size();
    	
    	// A null stored count is treated as 0. For example, two visits this month against a null
    	// count gives 2 != 0, so the count becomes 2 and the patient is marked changed even if the
    	// flag was already right.
    	int existingCount = 
    			(p.getDialysisVisitCount() == null) ? 0 : p.getDialysisVisitCount().intValue();		

    	if (newCount != existingCount) {
    		updated = true;
    		p.setDialysisVisitCount((long) newCount);
    	}
    	
    	// Both markers are set together so the change is kept in the local cache and queued for
    	// the remote side.
    	if (updated) {
    		p.setCacheChanged(true);
     		p.setUpdateRemote(true);
    	}

    	if (updated) {
			SaveUtil.savePatient(this.patient);
			PatientHelper ph = AppSingleton.getInstance().getSyncEngine().getPatientScreenPatientHelper();
			// The remote save uses the sync engine's patient helper, not this screen's
			// patientHelper field. When offline only the local save and the patients screen
			// refresh happen.
			if (isOnline()) {
				ph.saveOrUpdatePatient(this.patient);
			}
			AppSingleton.getInstance().getPatientsScreen().asyncRefreshListView();
		}
    }

	/**
	 * Rebuilds items from visits by month. Each group keeps the order of visits and is preceded by
	 * its header, and an empty group gets no header. Example: visits dated this month, two months
	 * ago and this month give "This Month", v1, v3, "Others", v2.
	 */
	public final void rebuildItemList() {
	
		if (!this.items.isEmpty()) {
			this.items.clear();
		}
		
		List<Visit> todaysList = new ArrayList<Visit>();
		List<Visit> yesterdaysList = new ArrayList<Visit>();
		List<Visit> restList = new ArrayList<Visit>();
		
    	String curMonthString = DateUtil.convertDateToString("yyyy/MM", new Date());
    	// The previous month is taken from DateUtil rather than computed here, then formatted the
    	// same way so the string comparison lines up.
    	Date endDate = DateUtil.getPreviousMonthFromCurrent();
    	String prevMonthString = DateUtil.convertDateToString("yyyy/MM", endDate);
    	
    	for (Visit v : visits) {
    		
    		String currMonth = DateUtil.convertDateToString("yyyy/MM", v.getDialysisVisitDate());
    		
    		if (curMonthString.equals(currMonth)) {
    			todaysList.add(v);
    		} else if (prevMonthString.equals(currMonth)) {
    			yesterdaysList.add(v);
    		} else {
    			restList.add(v);
    		}
    	}

        if (!todaysList.isEmpty()) {
        	items.add("This Month");
        	items.addAll(todaysList);
        }
        
        if (!yesterdaysList.isEmpty()) {
        	items.add("Last Month");
        	items.addAll(yesterdaysList);
        }
        
        if (!restList.isEmpty()) {
        	items.add("Others");
        	items.addAll(restList);
        }
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
			// The action bar home button ends the screen with the same cancel result as the back
			// key.
			case android.R.id.home:
				setResult(ActivityDataManager.RESULT_CODE_DIALYSIS_VISITS_CANCEL);
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the edit screen triggers the update. The order is flag, then
		// items, then views, so the redrawn rows read the rebuilt items.
		if (requestCode == ActivityDataManager.REQUEST_CODE_EDIT_DIALYSIS_VISIT) {
			if (resultCode == ActivityDataManager.RESULT_CODE_EDIT_DIALYSIS_VISIT_OK) {
				updatePatientColorFlag();
				rebuildItemList();
				refreshListView();
			}
		}
	}

	/** Called when the activity is first created. */
	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        this.patientHelper = new PatientHelper(this, this, loginHelper);
        
        // visits and items must exist before the adapter is set, because the adapter's getCount
        // and getView read items directly.
        visits = new ArrayList<Visit>();
        List<Visit> tmpList = PatientManager.getDialysisVisitsForMonth();
        visits.addAll(tmpList);

        items = new ArrayList<Object>();

        rebuildItemList();
        
        Bundle extras = getIntent().getExtras();

        
        LayoutInflater inflator = LayoutInflater.from(this);
        View rootView = inflator.inflate(R.layout.dialysis_visits_activity, null);
        
        listView = (SwipeListView) rootView.findViewById(R.id.dialysis_visits_table);

        // The adapter is built with no backing array; its overrides serve rows from items instead.
        listView.setAdapter(new DialysisVisitsAdapter(this, R.layout.dialysis_visits_list_item));

        // The patient is read after rebuildItemList. rebuildItemList does not need it, but the
        // name label and the later flag updates do.
        patient = patientManager.getCurrentPatient();
        
        
    	setTitle("Dialysis Visits");

    	setContentView(rootView);
    	
    	listView.setFocusable(true);
    	listView.setFocusableInTouchMode(true);
    	listView.setTextFilterEnabled(true);
    	listView.setFastScrollEnabled(true);
    	listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
    	listView.setItemsCanFocus(false);

        listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
        	
        	@Override
			public int onChangeSwipeMode(int position) {
        		// Only Visit rows can be swiped, and only to the right to reveal the delete
        		// control. Header rows get SWIPE_MODE_NONE.
        		if (listView.getItemAtPosition(position) instanceof Visit) {
        			return SwipeListView.SWIPE_MODE_RIGHT;
        		} else {
        			return SwipeListView.SWIPE_MODE_NONE;
        		}
			}
        	
            @Override
			public void onClickFrontView(int position) {
            	
                super.onClickFrontView(position);
				
            	// Taps on header rows are ignored. For a visit, the selection is stored in
            	// ActivityDataManager before the edit screen starts, so that screen can find which
            	// visit to edit.
            	if (items.get(position) instanceof Visit) {
                    toggleSelectedItem(null, position);
            		ActivityDataManager.setSelectedVisit(selectedVisit);
            		Intent myIntent = new Intent(DialysisVisitsScreen.this._this, EditDialysisVisitsScreen.class);
            		DialysisVisitsScreen.this.startActivityForResult(myIntent, ActivityDataManager.REQUEST_CODE_EDIT_DIALYSIS_VISIT);
                }
            }
        });
        
        TextView nameLabel = (TextView) rootView.findViewById(R.id.patient_name_label);
        nameLabel.setText(patient.getFirstName() + " " + patient.getLastName());
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = false;
		// The back key finishes with the cancel result, the same as the home button.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(ActivityDataManager.RESULT_CODE_DIALYSIS_VISITS_CANCEL);
			finish();
			result = true;
		} else {
			result = super.onKeyDown(keyCode, event);
		}

		return result;
	}

	/**
	 * Only invalidates the data set. refreshListViewData also calls notifyDataSetChanged first.
	 */
	public void refresh() {
		DialysisVisitsAdapter dvAdapter = (DialysisVisitsAdapter) this.listView.getAdapter();
		if (dvAdapter != null) {
			dvAdapter.notifyDataSetInvalidated();
		}
	}

	public void refreshListView() {
		listView.invalidateViews();
	}

	public void refreshListViewData() {
		DialysisVisitsAdapter dvAdapter = (DialysisVisitsAdapter) this.listView.getAdapter();
		if (dvAdapter != null) {
			dvAdapter.notifyDataSetChanged();
			dvAdapter.notifyDataSetInvalidated();
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public void rpcResultCallback(String method, String callerTag, RpcErrorStatus method_status, Map rpcResults) {
		
		// Every failed call shows its status message. A failed saveOrUpdateDeletedVisit also shows
		// a retry hint.
		if (!method_status.isSuccess()) {
			// Display error message instead..
			
			String message = method_status.getMessage();

			displayAsyncMessage(message);
			
			if (method.equals("saveOrUpdateDeletedVisit")) {
				asyncDisplayInfo("Failed to remove visit at this time. Try again later.");
			}
		} else {
			// Process results.

			if (rpcResults != null) {
    			String resultStatus = (String) rpcResults.get("ResultStatus");
    			// Only the saveOrUpdateDeletedVisit method is handled on success; other successful
    			// results are ignored here.
    			if (resultStatus.equals("S_OK")) {

    				// Remove the visits from the in memory list as well..
    				
    				if (method.equals("saveOrUpdateDeletedVisit")) {
    					@SuppressWarnings("unchecked")
						Vector<String> deletedVisitsVector = (Vector<String>) rpcResults.get("VisitID");
    					// VisitID arrives as a Vector of strings. Null entries are skipped, and a
    					// non-numeric entry would throw NumberFormatException from Long.parseLong.
    					// If the vector itself is missing, nothing happens and no message is
    					// shown.
    					List<Long> deletedVisitIds = new ArrayList<Long>(); 
    					if (deletedVisitsVector != null) {
    						for (String idString : deletedVisitsVector) {
    							if (idString != null) {
    								deletedVisitIds.add(new Long(Long.parseLong(idString)));
    							}
    						}
    						
    						// A vector that is empty or holds only nulls counts as a failed
    						// removal.
    						if (deletedVisitIds.size() > 0) {

    							List<Visit> deletedVisits = new ArrayList<Visit>();
    							
    							for (Long vid : deletedVisitIds) {
    								
    								boolean find = false;
    								
    								// Searches the patient's cases for the first visit with this
    								// id. It deletes that visit through patientManager and removes
    								// it from its case, then stops, so at most one case entry is
    								// removed per id.
    								for (int i = 0 ; i < patient.getCases().size(); i++ ) {
    									Case cs = (Case) patient.getCases().get(i);
    									int k = 0;
    									for (; k < cs.getVisits().size(); k++) {
    										Visit v = (Visit) cs.getVisits().get(k);
    										if (v.getVisitId().longValue() == vid.longValue()) {
    											
    											patientManager.deleteVisit(v);
    											cs.getVisits().remove(v);
    											find = true;
    											break;
    										}
    									}
    									if (find) {
    										break;
    									}
    								}

    								// The screen's own list is searched separately. Matches are
    								// collected and removed after the loop so the list is not
    								// changed while being walked.
    								for (int i = 0; i < visits.size(); i++) {
    									Visit v = visits.get(i);
    									if (v.getVisitId().longValue() == vid.longValue()) {
    										deletedVisits.add(v);
    										break;
    									}
    								}
    							}
    							if (!deletedVisits.isEmpty()) {
    								visits.removeAll(deletedVisits);
    							}

    							// Same recompute, rebuild and refresh sequence as after an edit,
    							// except the refresh is posted through the handler.
    							updatePatientColorFlag();
    							rebuildItemList();
								asyncRefreshListViewData();
    						} else {
    							asyncDisplayInfo("Failed to remove visit at this time. Try again later.");
    						}
    					}
    				}
    			}
			}
		}
	}
	
	/**
	 * The view argument is not used. The visit is read back from the list view at that position,
	 * so callers must pass the position of a Visit row or the cast fails.
	 */
	public void toggleSelectedItem(View view, int position) {
		this.selectedPosition = position;
		selectedVisit = (Visit)this.listView.getItemAtPosition(selectedPosition);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without adding items leaves the options menu empty.
		return true;
	}
	
	/**
	 * Serves rows straight from the enclosing screen's items list, so any change to items shows
	 * after the next notify or invalidate call.
	 */
	public class DialysisVisitsAdapter extends ArrayAdapter {

        public LayoutInflater mInflater;
		
        public DialysisVisitsAdapter(Context context, int textViewResourceId) {
        	super(context, textViewResourceId);
            mInflater = LayoutInflater.from(context);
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
		public boolean isEmpty() {
			return items.isEmpty();
		}

		public boolean areAllItemsEnabled() {
            return true;
        }

        public boolean isEnabled(int position) {
            return true;
        }

        @Override
		public int getCount() {
			// Both the count and getItem use items, not ArrayAdapter's own empty storage.
			return items.size();
		}

		public Object getItem(int position) {
			return items.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

		public boolean hasStableIds() {
			return true;
		}

		/**
		 * convertView is not reused; each call inflates a new row, using the visit layout for
		 * Visit items and the separator layout for header strings.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View retvalView = null;
			Object item = items.get(position);
			if (item instanceof Visit) {
				retvalView = mInflater.inflate(R.layout.dialysis_visits_list_item, null);

				TextView visitTypeAndDate = (TextView) retvalView.findViewById(R.id.visit_line1);
				TextView renderingProvider = (TextView) retvalView.findViewById(R.id.visit_line2);
				Visit v = (Visit) item;
				String visitType = v.getDialysisVisitType();
				// A null type shows "INVALID" with no date. For a visit of type "AKI" dated 03/04
				// of some year, the text is "AKI - 03/04/" followed by that year.
				String displayStr = (visitType == null) ? "INVALID" : visitType + " - " + DateUtil.convertToStringWithFormat( v.getDialysisVisitDate(), "MM/dd/yyyy");
				visitTypeAndDate.setText(displayStr);

				renderingProvider.setText(v.getRenderingProvider());

				TextView statusCircle = (TextView) retvalView.findViewById(R.id.circle);
				// The circle colors follow the same type groups as updatePatientColorFlag, but the
				// matching here ignores case. Null or unrecognised types use the plain circle.
				if (v.getDialysisVisitType() != null) {
					if (v.getDialysisVisitType().equalsIgnoreCase("Comprehensive") ||
			    		v.getDialysisVisitType().equalsIgnoreCase("Comprehensive TH") ||
			    		v.getDialysisVisitType().equalsIgnoreCase("HD - Comprehensive") ||
			    		v.getDialysisVisitType().equalsIgnoreCase("PD - Comprehensive")) {
						statusCircle.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_orange));
						statusCircle.setTextColor(getResources().getColor(R.color.circle_white));
			    	} else if (v.getDialysisVisitType().equalsIgnoreCase("Limited") ||
			    		v.getDialysisVisitType().equalsIgnoreCase("Transient") ||
			    		v.getDialysisVisitType().equalsIgnoreCase("HD - Limited") ||
			    		v.getDialysisVisitType().equalsIgnoreCase("HD - Transient")) {
						statusCircle.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_yellow));
						statusCircle.setTextColor(getResources().getColor(R.color.circle_blue));
			    	} else if (v.getDialysisVisitType().equalsIgnoreCase("AKI")) {
						statusCircle.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_brown));
						statusCircle.setTextColor(getResources().getColor(R.color.circle_white));
			    	} else if (v.getDialysisVisitType().equalsIgnoreCase("PD - Training") ||
						v.getDialysisVisitType().equalsIgnoreCase("PD")) { 
						statusCircle.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle_pink));
						statusCircle.setTextColor(getResources().getColor(R.color.circle_white));
			    	} else {
						statusCircle.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle));
						statusCircle.setTextColor(getResources().getColor(R.color.circle_blue));
			    	}
				} else {
					statusCircle.setBackgroundDrawable(getResources().getDrawable(R.drawable.circle));
					statusCircle.setTextColor(getResources().getColor(R.color.circle_blue));
				}

				// Set the delete code handler..

				RelativeLayout rl = (RelativeLayout) retvalView.findViewById(R.id.delete_code);
				// The tag carries the row position to the click handler. The handler selects that
				// visit, closes any swiped rows and starts the delete check.
				rl.setTag(Integer.valueOf(position));
				rl.setOnClickListener(new View.OnClickListener() {
					public void onClick(View view) {
						int position = ((Integer) view.getTag()).intValue();
						toggleSelectedItem(view, position);
						listView.closeOpenedItems();
						deleteButtonClicked();
					}
				});
			} else {
				retvalView = mInflater.inflate(R.layout.patients_list_separator, null);
	            TextView weekdayString = (TextView) retvalView.findViewById(R.id.separator_text);
	            weekdayString.setText((String) item);
	        }
			
			// Called on every returned row so SwipeListView can restore the row's open or closed
			// swipe state for that position.
			listView.restoreCellState(retvalView, position);
            return retvalView;
        }

        @Override
        public int getViewTypeCount() {
            return super.getViewTypeCount();
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

    }
}
