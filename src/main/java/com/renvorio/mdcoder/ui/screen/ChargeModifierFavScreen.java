/*
 * Lists the user's favorite modifiers, kept only if they apply to the current location and are in
 * date for the procedure date, and lets the user remove one from favorites through a server call.
 * onCreate creates a ChargeHelper with this screen as its RPC callback, and initializeTable turns
 * each Modifier into a CodeListItem, sorts the items by the stored settings and puts them in
 * drilldownSource. deleteButtonClicked stores the selected index in pendingRemovalIndex and sends
 * the removal. rpcResultCallback clears that index on failure, on a non-"S_OK" status or on a
 * missing map. On success it posts work to the handler that removes the favorite locally and from
 * drilldownSource, then clears the index. Done, back and home all save the current selection
 * before closing.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.ui.handlers.ChargeModifierFavDialogListener;
import app.ui.handlers.ModifierSortClickListener;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.CodeListUtil;
import com.renvorio.mdcoder.util.LocationUtil;
import com.zentedor.mdcoder.dao.model.CodeListItem;
import com.zentedor.mdcoder.dao.model.Drilldown;
import com.zentedor.mdcoder.dao.model.Modifier;
import com.zentedor.mdcoder.helper.ChargeHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.net.RpcResultCallback;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;

import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ChargeModifierFavScreen extends CodeTableBaseScreen implements RpcResultCallback {
	
	public ChargeHelper chargeHelper;
	/**
	 * -1 means no removal is in flight. While it is 0 or more, further deletes are ignored. It is
	 * set back to -1 once the success or failure response has been handled.
	 */
	public int pendingRemovalIndex = -1;
	
	@Override
	public void configureActionHeader(View v) {
		SegmentedRadioGroup segmentedGroup = (SegmentedRadioGroup)v.findViewById(R.id.segmented_charge_type_action);
		// Preselect the CPT button when searching CPT codes
		if("CPT".equalsIgnoreCase(m_searchType)) {
			segmentedGroup.check(R.id.charge_cpt_button);
		}
		RadioButton em = (RadioButton)v.findViewById(R.id.charge_e_and_m_button);
		RadioButton cpt = (RadioButton)v.findViewById(R.id.charge_cpt_button);
		
		// The CPT button is taken out of the group; the E&M button stays and is relabelled below
		// as the cancel action.
		segmentedGroup.removeView(cpt);
		segmentedGroup.changeButtonsImages();
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// A weight of 1 lets the remaining button take up the free width of its LinearLayout
		// parent.
		params.weight = 1.0F;
		
		em.setLayoutParams(params);
		
		//A different label based on if we are multiple charges or not
		if(isAllowMultiCharge()) {
			em.setText("Cancel return to CPT Codes");
		}
		else {
			em.setText("Cancel return to Charge");
		}
		
		// Add checked listeners
		// clear the selection
		segmentedGroup.check(-1);
		em.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Only the change to checked acts. With multiple charges allowed it goes through
				// completeIfValid (validate, save, close); otherwise it calls
				// completeAndClose(true) directly, without saving the selection.
				if(isChecked) {
					if(isAllowMultiCharge()) {
						completeIfValid(ChargeModifierFavScreen.this);
					}
					else {
						completeAndClose(true);
					}
				}
			}
		});

		// The CPT button has no action here
		cpt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getResources().getString(R.string.TITLE_MODIFIER_FAVORITES));

		// set the helper
		chargeHelper = new ChargeHelper(this, this, loginHelper);
		
		initializeTable();
		
		// The info message appears when the list has no codes, or when its drilldown or code
		// vector is missing.
		if (m_drilldown == null 
				|| m_drilldown.getCodes() == null
				|| m_drilldown.getCodes().isEmpty()) {
			displayInfo("This is your favorites list, a list of most commonly "
					+ "used codes. Since you have none defined, please use "
					+ "the search function to find "
					+ "your codes. If you would like us to configure a custom "
					+ "list for you, please contact our support team.");
		}
		
		// Hide the favorites and search buttons
		super.favoritesButton.setVisibility(View.INVISIBLE);
		// Hidden because this screen is itself the favorites list, and it has no search of its
		// own.
		super.searchButton.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_action_done, menu);
		return true;
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
        if (keyCode == KeyEvent.KEYCODE_BACK){
            pressedBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);    
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			pressedBack();
			return true;
		case R.id.action_done_action:
			// validate always returns true here, so Done always saves and closes.
			if(validate()) {
				saveCurrentScreenSelection();
				completeAndClose(true);
			}
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The current selection is also saved whenever the activity saves its state, not only when
		// the screen closes.
		saveCurrentScreenSelection();
	}
	
	public void pressedBack() {
		// The close is marked as not completed, but the selection is still saved before closing.
		m_completed = false;
		saveCurrentScreenSelection();
		asyncClose();
	}
	
	public void asyncClose() {
		// Posting defers onClose until the current key or menu event has returned.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				onClose();
			}
		});
	}
	
	/**
	 * Saves the current selection and closes the screen if it validates.
	 */
	public static void completeIfValid(ChargeModifierFavScreen screen) {
		//Validate the codes
		if(screen.validate()) {
			screen.saveCurrentScreenSelection();
			screen.completeAndClose(true);
		}
	}
	
	@Override
	public boolean validate() {
		return true;
	}
	
	@Override
	public void didClickSort() {
		// When code numbers are hidden, the description-only layout is used; it has no code and
		// description radios, so those are skipped below.
		boolean useOnlyDesc = settingsManager.isHideCodeNumbers();
		View sort = null;
		if(useOnlyDesc) {
			sort = LayoutInflater.from(this).inflate(R.layout.sortcodes_description_only, null);
		}
		else {
			sort = LayoutInflater.from(this).inflate(R.layout.sortcodes, null);
		}
		int sortType = settingsManager.getOrderCodesType();
		boolean orderAsc = settingsManager.isOrderCodesAsc();
		
		// If we are using the codes, then we have the radios set. Otherwise, we do not
		if(!useOnlyDesc) {
			RadioButton sortTypeCode = ((RadioButton)sort.findViewById(R.id.radio_sort_by_code));
			// A sort type of 1 checks "by code"; any other value checks "by description".
			sortTypeCode.setChecked(sortType == 1);
			
			((RadioButton)sort.findViewById(R.id.radio_sort_by_description))
				.setChecked(!(sortType == 1));
		}
		
		((RadioButton)sort.findViewById(R.id.radio_sort_descending)).setChecked(!orderAsc);
		((RadioButton)sort.findViewById(R.id.radio_sort_ascending)).setChecked(orderAsc);
		
		// The dialog cannot be dismissed by cancelling, so the user must pick OK, which applies
		// the choice through ModifierSortClickListener, or Cancel.
		new AlertDialog.Builder(_this)
		.setIcon(R.drawable.alert_dialog_icon)
		.setCancelable(false)
		.setTitle(getResources().getString(R.string.DIALOG_PROMPT_SORT_CODES))
		.setView(sort)
		.setPositiveButton(R.string.alert_dialog_ok, new ModifierSortClickListener(this, useOnlyDesc))
		.setNegativeButton(R.string.alert_dialog_cancel, new ChargeModifierFavDialogListener(this))
		.create()
		.show();
	}
	
	// handler for change in draglist mode
	@Override
	public int handleOnChangeSwipeMode(BaseSwipeListViewListener listener, int mode) {
		// Returns 2 whatever listener or mode is passed in.
		return 2;
	}
	
	@Override
	public void addModifierButtonClicked() {
		
	}
	@Override
	public void addFavoriteButtonClicked() {
	}
	
	public void initializeTable() {
		BigVector favModifiers = codeManager.getFavModifier();
		
		// Filter modifiers for location
		favModifiers = LocationUtil.filterOutModifierCodesForLocation(AppSingleton.getInstance().getCodeManager().getLocation(), favModifiers);
		
		// see which ones are still in date for the procedure date
		Date procedureDate = AppSingleton.getInstance().getCodeManager().getProcedureDate();
		BigVector baseCodes = new BigVector();
		if(procedureDate == null)
			procedureDate = new Date();
		for(int i = 0; i < favModifiers.size(); i++) {
			Modifier code = (Modifier) favModifiers.elementAt(i);
			
			// Effective and expire dates are millisecond strings compared with the procedure
			// date's getTime, and an empty string means no bound. For example, an effective value
			// of 2000 against a procedure time of 1000 skips the code as not yet effective. With
			// no procedure date, the current time is used.
			if((!StringUtils.isEmpty(code.getEffective()) && Long.valueOf(code.getEffective()) > procedureDate.getTime()))
				continue;
			if(!StringUtils.isEmpty(code.getExpire()) && Long.valueOf(code.getExpire()) < procedureDate.getTime())
				continue;
			baseCodes.add(code);
		}
		m_currentScreen = 4;
		BigVector codes = new BigVector();
		for(int i = 0; i < baseCodes.size(); i++ ) {
			CodeListItem item = new CodeListItem();
			item.setType("CODE");
			item.setNumber(((Modifier)baseCodes.elementAt(i)).getNumber());
			item.setDesc(((Modifier)baseCodes.elementAt(i)).getDesc());
			item.setKey(((Modifier)baseCodes.elementAt(i)).getId());
			item.setCategory(((Modifier)baseCodes.elementAt(i)).getCategory());
			codes.addElement(item);
		}
		drilldownSource = new Drilldown();
		drilldownSource.setCodes(codes);
		// The same useCategories flag is used for sorting here and for finding a code again in
		// rpcResultCallback.
		useCategories = CodeListUtil.hasCategories(drilldownSource.getCodes());
		// With code numbers hidden, sort type 0 is used instead of the stored type.
		CodeListUtil.sortCodes(drilldownSource.getCodes(), settingsManager.isHideCodeNumbers() ? 0 : settingsManager.getOrderCodesType(), settingsManager.isOrderCodesAsc(), useCategories);
		updateTable();
	}
	@Override
	public void addMoreButtonClicked() {
	}
	@Override
	public void deleteButtonClicked() {
		// Ignore while a removal is pending
		if(pendingRemovalIndex >= 0) {
			return;
		}
		
		int itemIndex = getSelectedIndex();
		// An invalid selected index
		if(itemIndex < 0 || itemIndex >= m_drilldown.getCodes().size()) {
			return;
		}
		
		CodeListItem item = (CodeListItem) m_drilldown.getCodes().elementAt(itemIndex);
		
		boolean deleteAllowed;
		// A recent code that is not linked is not in the favorites, so there is nothing on the
		// server to remove.
		if(item.isRecentCode() && !item.isLinkedCode()) {
			// A recent code that is not linked is not in the favorites
			deleteAllowed = false;
		}
		else {
			deleteAllowed = true;
		}
		
		if(deleteAllowed) {
			pendingRemovalIndex = itemIndex;
			
			// Attempt to delete this through the chargeHelper
			BigVector modifiers = new BigVector();
			Modifier modifierToRemove = new Modifier();
			modifierToRemove.setDesc(item.getDesc());
			modifierToRemove.setNumber(item.getNumber());
			modifierToRemove.setId(item.getKey());
			modifiers.addElement(modifierToRemove);
			
			chargeHelper.saveRemovedModifierFavoriteCodes(modifiers);
		}
		else {
			// Let the user know why this is not deleted
			displayInfo("You cannot remove this code as it does not exist in your favorites.");
		}
	}
	
	@Override
	public void didClickFavorites() {
	}
	
	@Override
	public void didClickSearch() {
	}
	@Override
	public void toggleSelectedItem(View view, int position, boolean performTogglePoint) {
		// Ignore rows that cannot be selected
		if (getNonSelectableRows() != null && getNonSelectableRows().length != 0) {
			for (int i = 0; i < getNonSelectableRows().length; i++) {
				if (getNonSelectableRows()[i] == position) {
					return;
				}
			}
		}
		setSelectedIndex(position);
		// The checkbox flips only when the caller asks for it; otherwise the tap just moves the
		// selection.
		if(performTogglePoint) {
			toggleCheckbox();
		}
	}
	
	@Override
	public void rpcResultCallback(String client, String secClient,
			RpcErrorStatus status, @SuppressWarnings("rawtypes") Map map) throws Exception {
		// On failure the pending removal is dropped, so another delete can be tried.
		if(!status.isSuccess()) {
			pendingRemovalIndex = -1;
			displayAsyncMessage(status.getMessage());
		}
		else {
			if(map != null) {
				String resultStatus = (String) map.get("ResultStatus");
				if(resultStatus.equals("S_OK")) {
					// Only the reply to the modifier favorite removal is acted on here.
					if(client.equals("saveOrUpdateRemovedCodes") && secClient.equals("MODIFIERFAV")) {
						// The local removal and list refresh run as a posted task on the screen's
						// handler, not inside the callback.
						getHandler().post( new Runnable(){
							public void run(){
								if( pendingRemovalIndex >= 0) {
									CodeListItem item = (CodeListItem) m_drilldown.getCodes().elementAt(pendingRemovalIndex);
									BigVector favorites = codeManager.getFavModifier();
									for(int i = 0; i < favorites.size(); i++){
										Modifier code = (Modifier)favorites.elementAt(i);
										// The favorite is matched by number, ignoring case. Only
										// the first match is deleted from the DAO and the vector,
										// and the favorites are then saved.
										if(code.getNumber().equalsIgnoreCase(item.getNumber())){
											com.renvorio.mdcoder.dao.CodeManager.codeDao.deleteFavorites(code);
											favorites.removeElementAt(i);
											codeManager.saveFavModifier();
											break;
										}
									}
									
									CodeListItem tempItem = new CodeListItem();
									tempItem.setNumber(item.getNumber());
									tempItem.setCategory(item.getCategory());
									
									// The item is found again in drilldownSource by number and
									// category, and removed only if it is found (index 0 or more).
									int findIndex = CodeListUtil.findIndexForCode(drilldownSource.getCodes(), tempItem, 1, true, useCategories);
									if(findIndex >= 0) {
										drilldownSource.getCodes().removeElementAt(findIndex);
									}
									// Checkboxes and list data are refreshed so the removed row
									// disappears from the screen.
									refreshCheckboxes();
									asyncRefreshListViewData();
								}
								
								// Cleared after the local removal, so deletes stay blocked until
								// the list matches the server.
								pendingRemovalIndex = -1;
								
								displayInfo(getResources().getString(R.string.DIALOG_PROMPT_MODIFIER_REMOVE_SUCCESS));
							}
							
						});
					}
				}
				else {
					pendingRemovalIndex = -1;
					Log.error("Server error during Modifier favorites.");
				}
			}
			else {
				pendingRemovalIndex = -1;
				Log.error("Server error during Modifier favorites.");
			}
		}
	}
}
