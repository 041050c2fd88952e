package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import app.ui.handlers.TableColumnVisibleRunnable;
import app.util.DataHelpers;

import com.ericharlow.DragNDrop.DragListener;
import com.ericharlow.DragNDrop.DragNDropAdapter;
import com.ericharlow.DragNDrop.DragNDropGetView;
import com.ericharlow.DragNDrop.DragNDropListView;
import com.ericharlow.DragNDrop.DropListener;
import com.ericharlow.DragNDrop.RemoveListener;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.model.VirtualColumnVisibility;
import com.renvorio.mdcoder.util.PatientColumnConfigUtil;
import com.renvorio.mdcoder.util.VirtualColumnUtil;
import com.zentedor.mdcoder.dao.model.ConfigSetting;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.AppConstants;
import com.zentedor.mdcoder.util.BigVector;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public class TableColumnVisibleScreen extends RpcAwareScreen
{
	/**
	 * Working copies edited in place by taps and drags; each holds the line's saved columns first,
	 * then the columns it lacked, and onClose reads them back.
	 */
	public ArrayList<VirtualColumnVisibility> columnsLine1 = null;
	public ArrayList<VirtualColumnVisibility> columnsLine2 = null;
	public ArrayList<VirtualColumnVisibility> columnsLine3 = null;
	public PatientHelper patientHelper = null;
	public DragNDropListView listView;

	/**
	 * Defers the dialog through the screen's handler; rpcResultCallback uses this rather than
	 * showing the dialog directly.
	 */
	public final void showSaveErrorLater()
	{
		getHandler().post(new Runnable()
		{
			@Override
			public void run()
			{
				showSaveErrorDialog();
			}
		});
	}

	/**
	 * OK still returns RESULT_CODE_CUSTOMIZE_LIST_OK, because onClose has already written the
	 * local settings before any server attempt; only the server copy is missing.
	 */
	public final void showSaveErrorDialog()
	{
		final AlertDialog.Builder alert = new AlertDialog.Builder(this);
		DataHelpers.configureDialog(alert, "Error!", false,
				"Failed to save patient list configuration to the server.")

			.setPositiveButton("OK", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface arg0, int arg1)
				{
					setResult(ActivityDataManager.RESULT_CODE_CUSTOMIZE_LIST_OK);
					finish();
				}
			})
			.show();
	}

	/**
	 * Nothing edited here reaches settings unless onClose runs, so cancelling discards all toggles
	 * and reorderings.
	 */
	public void onCancel()
	{
		setResult(ActivityDataManager.RESULT_CODE_CUSTOMIZE_LIST_CANCEL);
		finish();
	}	

	/**
	 * Ends the given screen with the same OK code that the error dialog uses.
	 */
	public static void finishSaved(TableColumnVisibleScreen screen)
	{
		// Saved locally and on the server; the caller refreshes its list on 100 as well.
		screen.setResult(ActivityDataManager.RESULT_CODE_CUSTOMIZE_LIST_OK);
		screen.finish();
	}
	
	/**
	 * Renders one row: a checked or unchecked icon from isVisible and the label with every colon
	 * removed, so "Room:" shows as "Room".
	 */
	public class ListGetView extends DragNDropGetView {		
		public ListGetView(ArrayList elements) {
			super(elements);
		}

		@Override
		public View getView(int position, View v)
		{
			VirtualColumnVisibility p = ((VirtualColumnVisibility) getItem(position));

			TextView textView = (TextView) v.findViewById(R.id.dragText);
			ImageView imgView = (ImageView) v.findViewById(R.id.dragCheckbox);

			// The icon is decoded again each time a row is bound.
			Bitmap icon = BitmapFactory.decodeResource(TableColumnVisibleScreen.this.getResources(),p.isVisible() ? R.drawable.icon_check_active : R.drawable.icon_check);
			imgView.setImageBitmap(icon);
			textView.setText(p.getLabel().replace(":", ""));

			return v;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.list_config_activity, null);
		patientHelper = new PatientHelper(this, this, loginHelper);
		setTitle(getResources().getString(R.string.TITLE_PREFERENCES));

		// These are copied below because mergeColumns appends to its target; only references are
		// copied, so label updates still reach the stored column objects.
		Vector columns1 = settingsManager.getPatientListLine1DisplayColumns();
		Vector columns2 = settingsManager.getPatientListLine2DisplayColumns();
		Vector columns3 = settingsManager.getPatientListLine3DisplayColumns();

		Vector allColumns1 = VirtualColumnUtil.buildAllPatientColumnVector();
		Vector allColumns2 = VirtualColumnUtil.buildAllPatientColumnVector();
		Vector allColumns3 = VirtualColumnUtil.buildAllPatientColumnVector();

		Vector tColumns1 = new Vector();
		tColumns1.addAll(columns1);
		Vector tColumns2 = new Vector();
		tColumns2.addAll(columns2);
		Vector tColumns3 = new Vector();
		tColumns3.addAll(columns3);

		// Example: saved line [A, C] with full set [A, B, C, D] becomes [A, C, B, D]; the saved
		// order is kept, and A and C take their labels from the full set.
		mergeColumns(tColumns1, allColumns1);
		mergeColumns(tColumns2, allColumns2);
		mergeColumns(tColumns3, allColumns3);

		columnsLine1 = toArrayList(tColumns1);
		columnsLine2 = toArrayList(tColumns2);
		columnsLine3 = toArrayList(tColumns3);

		listView = (DragNDropListView) view.findViewById(R.id.list_config_table);
		listView.setStartFinishClick(0, (int)convertDpToPixel(40));
		listView.setAdapter(new DragNDropAdapter(this,R.layout.dragitem, columnsLine1, new ListGetView(columnsLine1)));
		// listView is declared as DragNDropListView, so this test only rejects null.
		if (listView instanceof DragNDropListView) {
			DragNDropListView lvDragAndDrop = listView;
			DropListener onDrop = new DropListenerImpl(lvDragAndDrop);
			lvDragAndDrop.setDropListener(onDrop);
			RemoveListener onRemove = new RemoveListenerImpl(lvDragAndDrop);
			lvDragAndDrop.setRemoveListener(onRemove);
			DragListener onDrag = new DragListenerImpl();
			lvDragAndDrop.setDragListener(onDrag);
		}
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id)
			{
				// toggleSelectedItem acts on the position in the current adapter, so it flips the
				// entry of whichever line is selected.
				toggleSelectedItem(listView, listView.getChildAt(position), position);
			}
		});

		/**
		 * Append Segmented Radio Group for line index
		 */
		final SegmentedRadioGroup segmentedLineIndex = (SegmentedRadioGroup) view.findViewById(R.id.segmented_list_config_action);
		final RadioButton line1 = (RadioButton)view.findViewById(R.id.line1_list_config_button);
		final RadioButton line2 = (RadioButton)view.findViewById(R.id.line2_list_config_button); 
		final RadioButton line3 = (RadioButton)view.findViewById(R.id.line3_list_config_button); 
		
		// A radio group also reports the button being unchecked, so each listener acts only on
		// isChecked, rebuilding the adapter around its own line's list.
		line1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					listView.setAdapter(new DragNDropAdapter(TableColumnVisibleScreen.this, R.layout.dragitem, columnsLine1, new ListGetView(columnsLine1)));
					refreshListViewData();				
				}
			}
		});
		
		line2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					listView.setAdapter(new DragNDropAdapter(TableColumnVisibleScreen.this, R.layout.dragitem, columnsLine2,new ListGetView(columnsLine2)));
					refreshListViewData();				
				}
			}
		});
		
		line3.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(isChecked){
					listView.setAdapter(new DragNDropAdapter(TableColumnVisibleScreen.this, R.layout.dragitem, columnsLine3,new ListGetView(columnsLine3)));
					refreshListViewData();				
				}
			}
		});
		
		segmentedLineIndex.check(R.id.line1_list_config_button);


		setContentView(view);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_action_save, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent e)
	{
		// Back is handled as cancel and consumed, so the default back handling does not also run.
		if (pKeyCode == KeyEvent.KEYCODE_BACK)
		{
			onCancel();
			return true;
		}
		return super.onKeyDown(pKeyCode, e);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.action_save_action:
				showToast("Please wait...");
				onClose();
				return true;

			case android.R.id.home:
				onCancel();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Validates, saves locally, then saves remotely; isAvailable records that the local save
	 * happened, and the remote step is skipped when validation fails.
	 */
	public void onClose()
	{
		// save the selections.
		boolean isAvailable = false;
		Vector tColumns1 = getVisibleColumns(columnsLine1);
		Vector tColumns2 = getVisibleColumns(columnsLine2);
		Vector tColumns3 = getVisibleColumns(columnsLine3);		
		
		if (tColumns1.isEmpty())
		{
			displayInfo("You must have at least one field selected for line 1.");
		}
		else {
			// update local config
			settingsManager.setPatientListLine1DisplayColumns(tColumns1);
			settingsManager.setPatientListLine2DisplayColumns(tColumns2);
			settingsManager.setPatientListLine3DisplayColumns(tColumns3);			
			settingsManager.savePersistantState();			
			isAvailable = true;
		}
		
		// update server side
		if(isAvailable){			
			if (isOnline())
			{
				BigVector configs = new BigVector();
				ConfigSetting cfg = new ConfigSetting();
				
				// Reads back the vectors just stored, so the server receives exactly what local
				// settings hold.
				Vector headerColumns = settingsManager.getPatientListLine1DisplayColumns();
				Vector headerColumns2 = settingsManager.getPatientListLine2DisplayColumns();
				Vector headerColumns3 = settingsManager.getPatientListLine3DisplayColumns();
				
				cfg.setSettingKey("PATIENT_LIST_CONFIG");
				// Each line's encoding has its semicolons turned into commas so that ';' only
				// separates the three lines; encodings "a;b", "c" and "d" give "a,b;c;d".
				cfg.setValue( PatientColumnConfigUtil.encodeColumnConfiguration(headerColumns).replaceAll(";", ",") + ";"
						+ PatientColumnConfigUtil.encodeColumnConfiguration(headerColumns2).replaceAll(";", ",") + ";"
						+ PatientColumnConfigUtil.encodeColumnConfiguration(headerColumns3).replaceAll(";", ","));	
				configs.add(cfg);
				// The reply arrives through rpcResultCallback.
				patientHelper.saveOrUpdateConfigSettings(configs);

			}
			else
			{
				// Offline, the local save stands and only the server copy is reported as failed.
				showSaveErrorDialog();
			}
		}
	}
	
	/**
	 * Get list view's visible items
	 */
	public final Vector getVisibleColumns(ArrayList<VirtualColumnVisibility> columns){
		// Keeps list order, so the saved order is the on-screen order after any drags.
		Vector vectorColumns = new Vector();
		for (int iColumn = 0; iColumn < columns.size(); iColumn++)
		{
			VirtualColumnVisibility column = columns.get(iColumn);
			if (column.isVisible())
			{
				vectorColumns.addElement(column);
			}
		}
		return vectorColumns;
	}

	public void toggleSelectedItem(DragNDropListView listView, View target, int position)
	{
		DragNDropAdapter adapter = (DragNDropAdapter)listView.getAdapter();

		VirtualColumnVisibility element = (VirtualColumnVisibility)adapter.getItem(position);
		// The adapter was built on one of the three line lists, so this flip is what onClose later
		// reads; target is not used.
		element.setVisible(!element.isVisible());

		listView.invalidateViews();
	}

	@Override
	public void rpcResultCallback(final String pMethod, final String pCallBackScreenUId, final RpcErrorStatus pErrorObject, final Map pKeyValueMap)
	{
		// A failure for any other method returns without a dialog.
		if (!pErrorObject.isSuccess())
		{
			if (pMethod.equals(AppConstants.METHOD_NAME_SAVE_CONFIG_SETTING))
			{
				showSaveErrorLater();
			}
			
			return;
		}
		else
		{
			if (pMethod.equals(AppConstants.METHOD_NAME_SAVE_CONFIG_SETTING))
			{
				// Success needs a non-null map whose ResultStatus equals "S_OK"; any other reply,
				// or a success for another method, shows the error dialog.
				if (pKeyValueMap != null && ((String) pKeyValueMap.get("ResultStatus")).equals("S_OK"))
				{
					// We have saved to the server.
					final TableColumnVisibleRunnable runnable = new TableColumnVisibleRunnable(this);
					getHandler().post(runnable);
				}
				else
				{
					showSaveErrorLater();
				}
			}
			else
			{
				showSaveErrorLater();
			}
			
		}
	}


	public void refreshListView()
	{
		// Only redraws rows, unlike refreshListViewData, which invalidates the adapter's data
		// after a swap.
		listView.invalidateViews();
	}
	
	public void refreshListViewData(){
		DragNDropAdapter delta = (DragNDropAdapter)listView.getAdapter();
		if(delta != null){
			// Called after setAdapter so the view rebinds against the newly selected line's list.
			delta.notifyDataSetInvalidated();
		}
	}

	/**
	 * Append source columns that are not in the target columns to the target;
	 * columns already in the target take the source column's label.
	 * 
	 * @param targetColumns target column
	 * @param sourceColumns  source column
	 */
	public final void mergeColumns(Vector targetColumns, Vector sourceColumns)
	{
		// Missing columns are gathered here and appended after the loop, so each search only scans
		// the target's original entries; the cost is source size times target size.
		Vector tColumns = new Vector();
		
		for (int iColumn = 0; iColumn < sourceColumns.size(); iColumn++)
		{
			VirtualColumnVisibility column = (VirtualColumnVisibility)sourceColumns.elementAt(iColumn);
			boolean isColumnFound = false;

			for (int iTargetColumn = 0; iTargetColumn < targetColumns.size(); iTargetColumn++)
			{
				VirtualColumnVisibility globalColumn = (VirtualColumnVisibility)targetColumns.get(iTargetColumn);

				// Compares int values because == on two Integer objects would test identity, not
				// equal ids.
				if (globalColumn.getColumnId().intValue() == column.getColumnId().intValue())
				{
					isColumnFound = true;
					
					// A matched target column keeps its position and visibility and only takes the
					// source label.
					globalColumn.setLabel(column.getLabel());

					break;
				}
			}

			if (!isColumnFound)
			{
				// Two source entries with the same missing id would both be appended.
				tColumns.addElement(column);
			}
		}

		targetColumns.addAll(tColumns);
	}
	
	public final ArrayList toArrayList(Vector v) {
	    ArrayList list = new ArrayList();
	    // Shallow copy: the list shares the column objects held by the vector.
	    list.addAll(v);
	    return list;
	}
	
	public class DropListenerImpl implements DropListener {
		public DragNDropListView listView;
		public DropListenerImpl(DragNDropListView listView) {
			super();
			this.listView = listView;
		}

		@Override
		public void onDrop(int from, int to) {
			// The adapter is read at drop time, so the move applies to whichever line is currently
			// shown.
			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof DragNDropAdapter) {
				((DragNDropAdapter)adapter).onDrop(from, to);
				listView.invalidateViews();
			}
		}
	}
	
	public class RemoveListenerImpl implements RemoveListener {
		public DragNDropListView listView;
		
		public RemoveListenerImpl(DragNDropListView listView) {
			super();
			this.listView = listView;
		}
		@Override
		public void onRemove(int which) {
			// As with drops, this removes from the line shown at the time of the call.
			ListAdapter adapter = listView.getAdapter();
			if (adapter instanceof DragNDropAdapter) {
				((DragNDropAdapter)adapter).onRemove(which);
				listView.invalidateViews();
			}
		}
	}
	
	public class DragListenerImpl implements DragListener {

		/**
		 * Colour painted on the dragged row while it moves; defBackgroundColor keeps the value to
		 * restore.
		 */
		public int backgroundColor = 0xe0103010;
	    public int defBackgroundColor;
		
		public DragListenerImpl() {
			super();
		}

		@Override
		public void onDrag(int x, int y, ListView listView) {
		}

		@Override
		public void onStartDrag(View itemView) {
			itemView.setVisibility(View.INVISIBLE);
	        // Saved before the row is repainted so onStopDrag can restore it; start and stop must
	        // come in pairs or the restored colour is stale.
	        defBackgroundColor = itemView.getDrawingCacheBackgroundColor();
	        itemView.setBackgroundColor(backgroundColor);
	        ImageView iv = (ImageView)itemView.findViewById(R.id.dragImage);
	        if(iv!=null) iv.setVisibility(View.INVISIBLE);

		}

		@Override
		public void onStopDrag(View itemView) {
			// Undoes each change from onStartDrag: visibility, background and the drag handle
			// image.
			itemView.setVisibility(View.VISIBLE);
	        itemView.setBackgroundColor(defBackgroundColor);
	        ImageView iv = (ImageView)itemView.findViewById(R.id.dragImage);
	        if(iv!=null) iv.setVisibility(View.VISIBLE);

		}
	}
}
