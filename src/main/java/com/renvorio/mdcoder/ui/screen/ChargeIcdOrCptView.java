/*
 * Shows the current patient's selected charge: its CPT code in a one-row list, and its ICD-9 codes
 * and modifiers in two drag lists whose rows hide their drag and delete icons. onCreate takes the
 * patient from patientManager and the charge from that patient's charge summary. It then binds the
 * charge's ICD-9 and modifier vectors to DragNDropAdapters that draw each row through ListGetView.
 * refreshScreen re-reads both vectors from the same charge and rebuilds those adapters, so it
 * relies on onCreate having set charge and the list views. The back key and the home item finish
 * with the "back" result code; onDone finishes with the "done" result code.
 */
package com.renvorio.mdcoder.ui.screen;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ericharlow.DragNDrop.DragNDropAdapter;
import com.ericharlow.DragNDrop.DragNDropGetView;
import com.ericharlow.DragNDrop.DragNDropListView;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Modifier;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.util.BigVector;

import java.util.ArrayList;

public class ChargeIcdOrCptView extends RpcAwareScreen{

	public Patient patient;
	public BigVector modifiers = null;
	public BigVector icd9s = null;
	public Charge charge;
	public DragNDropListView modifierListView;
	public DragNDropListView icdListView;
	public ListView cptListView;
	
	// DragList Actions ***************************************************************************************
	public void notifyOfChange(DragNDropListView lv){
		// Only a DragNDropAdapter gets its visible rows redrawn; a list with any other adapter is
		// left as it is.
		if (lv.getAdapter() instanceof DragNDropAdapter) {
			lv.invalidateViews();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		final View contentView = LayoutInflater.from(this).inflate(R.layout.edit_codes_activity, null);
		
		this.setTitle("Charge Details");
		
		patient = patientManager.getCurrentPatient();
		// The cast assumes the summary's current object is a Charge, and every list on this screen
		// is filled from this one charge.
		charge = (Charge) patient.getChargeSummary().getCurrentObject();
		
		// Kept in fields so refreshScreen can swap in the charge's current vectors and build new
		// adapters from them.
		icd9s = charge.getIcd9s();
		modifiers = charge.getModifiers();
		
		modifierListView = (DragNDropListView) contentView.findViewById(R.id.list_modifier_table);
		// The 40 is in dp and goes through convertDpToPixel, so the value passed scales with
		// screen density.
		modifierListView.setStartFinishClick(0, (int)convertDpToPixel(40));
		modifierListView.setAdapter(new DragNDropAdapter(this,
				R.layout.draglistitem, modifiers, new ListGetView(modifiers)));
		
		icdListView = (DragNDropListView) contentView.findViewById(R.id.list_icd_table);
		icdListView.setStartFinishClick(0, (int)convertDpToPixel(40));
		icdListView.setAdapter(new DragNDropAdapter(this,
				R.layout.draglistitem, icd9s, new ListGetView(icd9s)));
		
		cptListView = (ListView) contentView.findViewById(R.id.list_cpt_table);
		cptListView.setItemsCanFocus(true);
		cptListView.setAdapter(new CptListAdapter(this, R.layout.draglistitem));
		
		TextView nameLabelTextView = (TextView) contentView.findViewById(R.id.patient_name_label);
		nameLabelTextView.setText(patient.getFirstName() + " " + patient.getLastName());
		
		// Hide add button toolbar
		RelativeLayout areaToolbar = (RelativeLayout) contentView.findViewById(R.id.code_area_toolbar);
		// With the add toolbar gone, no codes can be added from this screen.
		areaToolbar.setVisibility(View.GONE);
		
		// set this as our main view
		this.setContentView(contentView);
	}
	
	/**
	 * Formats a row as "number - desc" for an ICD9 or a Modifier; any other item type gets empty
	 * text. For example, number "A1" with description "Test" shows as "A1 - Test".
	 */
	public class ListGetView extends DragNDropGetView{
		public ListGetView(ArrayList<?> dataArray) {
			super(dataArray);
		}

		@Override
		public View getView(int position, View convertView) {
			
			Object obj = getItem(position);
			TextView tv = (TextView) convertView.findViewById(R.id.dragListText);
			
			String data = "";
			if (obj instanceof ICD9) {
				ICD9 icd9 = (ICD9) obj;
				data = icd9.getNumber()+" - "+icd9.getDesc();
			}
			else if (obj instanceof Modifier) {
				Modifier mod = (Modifier) obj;
				data = mod.getNumber()+" - "+mod.getDesc();
			}
			
			tv.setText(data);
			
			ImageView imgd = (ImageView) convertView.findViewById(R.id.dragListImage);
			// INVISIBLE rather than GONE keeps the icons' space, so the text sits where it would
			// in an editable list.
			imgd.setVisibility(View.INVISIBLE);
			ImageView imgdd = (ImageView) convertView.findViewById(R.id.dragDelete);
			imgdd.setVisibility(View.INVISIBLE);
			
			return convertView;
		}
	}

	/**
	 * Always shows exactly one row, the screen's charge: getCount and getItem are overridden, so
	 * the empty array the super constructor sets up is never read.
	 */
	public class CptListAdapter extends ArrayAdapter {
		
		public LayoutInflater inflater;
		
		
		public CptListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			inflater = LayoutInflater.from(context);
		}
		
		@Override
		public Object getItem(int position) {
			return charge;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Charge cs = charge;

			// A new row is inflated on every call and convertView is ignored, which costs little
			// with a single row.
			View view = inflater.inflate(R.layout.draglistitem, null);			
			
			TextView tv = (TextView) view.findViewById(R.id.dragListText);
			tv.setText(cs.getCpt() + " - " + cs.getCptDesc());
			ImageView imgd = (ImageView) view.findViewById(R.id.dragListImage);
			imgd.setVisibility(View.INVISIBLE);
			ImageView imgdd = (ImageView) view.findViewById(R.id.dragDelete);
			imgdd.setVisibility(View.INVISIBLE);
			
			return view;
		}
		
		@Override
		public int getItemViewType(int position) {
			return 1;
		}
		
		@Override
		public int getCount() {
			return 1;
		}
		
		@Override
		public boolean isEnabled(int position) {
			return true;
		}
		
		@Override
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public long getItemId(int position1) {
			return position1;
		}
	}
		
		public void onCancel() {
			setResult(ActivityDataManager.RESULT_CODE_VIEW_HISTORICAL_CODES_BACK);
			finish();
		}
		
		public void onDone() {
			setResult(ActivityDataManager.RESULT_CODE_VIEW_HISTORICAL_CODES_DONE);
			finish();
		}
		
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			// Inflate the menu; this adds items to the action bar if it is present.
			getMenuInflater().inflate(R.menu.main, menu);
			return true;
		}
		
		// handle back button - cancel and close the screen
		@Override
	    public boolean onKeyDown(int keyCode, KeyEvent event)  {
	        // The back key is consumed and sent to onCancel so the caller receives the "back"
	        // result code instead of the default finish.
	        if (keyCode == KeyEvent.KEYCODE_BACK){
	            onCancel();
	            return true;
	        }
	        return super.onKeyDown(keyCode, event);    
	    }
		
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			switch (item.getItemId()) {
			case android.R.id.home:
				onCancel();
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
		}
		
		/**
		 * Rebuilds both drag lists from whatever vectors the charge holds now, then redraws all
		 * three lists.
		 */
		public void refreshScreen() {
			icd9s = charge.getIcd9s();
			modifiers = charge.getModifiers();
			
			icdListView.setAdapter(new DragNDropAdapter(this,
					R.layout.draglistitem, icd9s, new ListGetView(icd9s)));
			modifierListView.setAdapter(new DragNDropAdapter(this,
					R.layout.draglistitem, modifiers, new ListGetView(modifiers)));
			
			notifyOfChange(modifierListView);
			notifyOfChange(icdListView);
			
			// The CPT adapter reads charge on every getView, so redrawing is enough to show a
			// changed CPT.
			cptListView.invalidateViews();
		}
}
