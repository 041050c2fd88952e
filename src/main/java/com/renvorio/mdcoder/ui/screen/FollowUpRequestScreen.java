/*
 * Shows a read-only list of follow-up requests, with the current patient's name as a header label
 * above the list. The requests are taken from the settings manager once, when the screen is
 * created, and the adapter draws one two-line row per request. Swiping is turned off for every
 * row. Back and the action-bar home item both close the screen with the same CANCEL result.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.model.FollowUpRequest;
import com.zentedor.mdcoder.dao.model.Patient;

import java.util.ArrayList;
import java.util.List;

public class FollowUpRequestScreen extends RpcAwareScreen
{
	 public SwipeListView listView;
	 /**
	  * A separate list filled once in onCreate; the adapter reads only this list, so later changes
	  * must be made here and followed by refresh.
	  */
	 public List<FollowUpRequest> requests;

	 public Patient patient;


	 public FollowUpRequestScreen(){
	 }

	 public void onCreate(Bundle savedInstanceState)
	 {
		 super.onCreate(savedInstanceState);

		 requests = new ArrayList<FollowUpRequest>();

		 // The list's contents are fixed at creation; requests added to the settings later appear
		 // only if this list is updated.
		 requests.addAll(settingsManager.getPatientFollowUps());

		 Intent mInstanceIntent = this.getIntent();

		 Bundle intentInstanceBundle = mInstanceIntent.getExtras();
		 LayoutInflater factory = LayoutInflater.from(this);
		 final View view = factory.inflate(R.layout.follow_up_requests_activity, null);

		 this.listView = ((SwipeListView)view.findViewById(R.id.followup_requests_table));

		 FollowUpRequestAdapter customListAdapter = new FollowUpRequestAdapter(this, R.layout.follow_up_requests_list_item);
		 listView.setAdapter(customListAdapter);

		 this.patient = patientManager.getCurrentPatient();


		 setTitle("Follow Up Requests");

		 this.setContentView(view);
		 this.listView.setFocusable(true);
		 this.listView.setFocusableInTouchMode(true);
		 this.listView.setTextFilterEnabled(true);
		 this.listView.setFastScrollEnabled(true);
		 this.listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		 this.listView.setItemsCanFocus(false);

		 // Returning SWIPE_MODE_NONE for every position disables swiping on all rows; a front-view
		 // click goes only to the base listener.
		 this.listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
				@Override
				public void onClickFrontView(int position) {
					super.onClickFrontView(position);
				}

				@Override
				public int onChangeSwipeMode(int position) {
					return SwipeListView.SWIPE_MODE_NONE;
				}
			});

		 // The patient name sits in the activity layout above the list, not in a list row, so it
		 // stays visible while scrolling.
		 TextView patientLabel = (TextView)view.findViewById(R.id.patient_name_label);
		 String patientFields = patient.getFirstName()+" "+patient.getLastName();

		patientLabel.setText(patientFields);

	}
	/**
	 * Invalidating makes the list query getCount again, which reads requests; the null check
	 * covers a list with no adapter attached.
	 */
	public void refresh() {
		FollowUpRequestAdapter adapter;
		adapter = ((FollowUpRequestAdapter)listView.getAdapter());
		if (adapter!=null){
			adapter.notifyDataSetInvalidated();
		}

	}
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back and the home button both return result 246.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			setResult(ActivityDataManager.RESULT_CODE_FOLLOWUP_REQUESTS_CANCEL);
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * The menu is allowed to show, but no items are inflated into it.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	  {
	    return true;
	  }
		/**
		 * The action-bar home item ends the screen the same way back does; any other item goes to
		 * the default handling.
		 */
		public boolean onOptionsItemSelected(MenuItem item)
		{
			 switch (item.getItemId()) {
			 case android.R.id.home:
	      			setResult(ActivityDataManager.RESULT_CODE_FOLLOWUP_REQUESTS_CANCEL);
	      			finish();
	                return true;
			 default:
				 break;
			}
			return super.onOptionsItemSelected(item);
		}
		/**
		 * Backed by the screen's requests list rather than the ArrayAdapter's own storage, which
		 * is why getCount, getItem and isEmpty are overridden.
		 */
		public class FollowUpRequestAdapter extends ArrayAdapter
		{
			public LayoutInflater inflater;
			public FollowUpRequestAdapter(Context context, int textViewResourceId)
			{
				super(context, textViewResourceId);
				this.inflater = LayoutInflater.from(context);

			}
		    public int getCount() {
		      return requests.size();
		      }
		    public Object getItem(int position) {
		      return requests.get(position);
		    }

		  /**
		   * A fresh row is inflated for every call. Line one joins the date and requestor with " -
		   * ", so date "X" and requestor "Y" show "X - Y"; line two shows the notes.
		   */
		  public View getView(int position, View convertView, ViewGroup parent) {
			 View theView = this.inflater.inflate(R.layout.follow_up_requests_list_item, null);
			 TextView line1 = (TextView)theView.findViewById(R.id.item_line1);
			 TextView line2 = (TextView)theView.findViewById(R.id.item_line2);

		     Object data = requests.get(position);
		     // A null entry fails this check, so its row keeps the layout's default text instead
		     // of throwing.
		     if (data instanceof FollowUpRequest)
		     {
		    	 FollowUpRequest request = (FollowUpRequest) data;
		    	 line1.setText(request.getRequestedDate()+" - "+request.getRequestor());
		    	 line2.setText(request.getNotes());
		     }
			 return theView;
		  }
		  public int getViewTypeCount() {
			  return super.getViewTypeCount();
		  }
		  /**
		   * Empty exactly when no requests were loaded, matching getCount returning zero.
		   */
		  public boolean isEmpty() {
			  return requests.isEmpty();
		  }
		  public void registerDataSetObserver(DataSetObserver observer) {
			  super.registerDataSetObserver(observer);
		  }
		  public void unregisterDataSetObserver(DataSetObserver observer) {
			  super.unregisterDataSetObserver(observer);
		  }
		  public boolean areAllItemsEnabled() {
			  return true;
		  }
		  public long getItemId(int position) {
			  return position;
		  }
		  public int getItemViewType(int position) {
			  return 1;
		  }
		  public boolean hasStableIds() {
			  return true;
		  }
		  public boolean isEnabled(int position) {
			  return true;
		  }
		}
}
