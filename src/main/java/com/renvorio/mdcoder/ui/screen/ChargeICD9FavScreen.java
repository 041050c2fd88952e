/*
 * Shows the user's favorite ICD codes as a checkable list for the charge being entered, and
 * completes that charge from it. initializeTable filters the stored favorites by location and by
 * whether each is active on the procedure date. It splits them into ICD9 and ICD10 lists, puts the
 * current selection's ICDs first and sorts the rest into drilldownSource. Deleting a row sends a
 * removal request through chargeHelper; rpcResultCallback later drops that code from local storage
 * and from the list, with pendingRemoveIndex linking the two steps. submitCharge runs a chain of
 * setting-driven prompts, and most answers re-enter it through continueCharge. Once-per-charge
 * flags on codeManager and CodeManager stop a prompt from repeating before the charge is completed
 * and the screen closed.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.ui.handlers.ChargeICD9FavConfirmListener;
import app.ui.handlers.ChargeICD9FavDialogListener;
import app.ui.handlers.ChargeICD9FavNoOpListener;
import app.ui.handlers.SortOptionsDialogListener;
import app.util.DataHelpers;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.CodeManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.model.CodeSelection;
import com.renvorio.mdcoder.dao.model.DocumentCode;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.CodeListUtil;
import com.renvorio.mdcoder.util.CodeSelectionUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.LocationUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.CodeListItem;
import com.zentedor.mdcoder.dao.model.Drilldown;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.ChargeHelper;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.net.RpcResultCallback;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Receives the favorites-removal reply through rpcResultCallback, since onCreate passes this
 * screen into ChargeHelper.
 */
public class ChargeICD9FavScreen extends CodeTableBaseScreen implements RpcResultCallback {
	/**
	 * Created in onCreate; deleteButtonClicked uses it to send the removal request.
	 */
	public ChargeHelper chargeHelper;
	/**
	 * Position in m_drilldown of the row whose removal is waiting for the server reply, or -1 when
	 * none is pending. deleteButtonClicked ignores taps while it is set, and every reply path
	 * resets it.
	 */
	public int pendingRemoveIndex = -1;

	/**
	 * Passed to codeManager.setLoopChargeEntry when multi-charge is allowed. The header button
	 * sets it true before submitting; the Done menu action sets it false.
	 */
	public boolean pendingMultiCharge = false;
	
	/**
	 * Read from the ForceICD10 extra in onCreate and forwarded unchanged to the search screen.
	 */
	public boolean forceSearchIcd10 = false;
	
	/**
	 * Rebuilt by initializeTable. Untyped favorites land in whichever list matches the procedure
	 * date's code set.
	 */
	public BigVector favIcd9Codes = new BigVector();
	public BigVector favIcd10Codes = new BigVector();
	
	@Override
	public void configureActionHeader(View aView) {
		SegmentedRadioGroup segmentedChargeType = (SegmentedRadioGroup) aView.findViewById(R.id.segmented_charge_type_action);
		RadioButton eAndMButton = (RadioButton) aView.findViewById(R.id.charge_e_and_m_button);
		RadioButton cptButton = (RadioButton) aView.findViewById(R.id.charge_cpt_button);
		
		// The CPT button is taken out of the segmented group before the images are redone, so only
		// the E&M button remains. Weight 1 makes it fill the row.
		segmentedChargeType.removeView(cptButton);
		segmentedChargeType.changeButtonsImages();
		eAndMButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		
		// The single button's label depends on the mode. In search mode it only shows a disabled
		// caption.
		if(isAllowMultiCharge())
			eAndMButton.setText("Complete Charges & Add More");
		else if(searchMode) {
			eAndMButton.setText("Your Favorite Codes");
			eAndMButton.setEnabled(false);
		} else 
			eAndMButton.setText("Cancel return to Charge");
			
		// Clearing the group's check means the first tap reports isChecked true and triggers the
		// listener below.
		segmentedChargeType.check(-1);
		eAndMButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton aButtonView, boolean isChecked) {
				// Only react to the checked state.
				if (isChecked && m_drilldown.getCodes().size() > 0) {
					// Nothing happens when the list is empty. In multi-charge mode the loop flag
					// is set before submitting; otherwise the screen completes and closes
					// directly.
					if(isAllowMultiCharge()) {
						pendingMultiCharge = true;
						showToast("Please wait...");
						submitCharge();
					} else {
						completeAndClose(true);
					}
				}
			}
		});

		// The listener does nothing because the button was already removed from the group above.
		cptButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton aButtonView, boolean isChecked) {
			}
		});
	}

	@Override
	public boolean validate() {
		return true;
	}
	
	@Override
	public void deleteButtonClicked()
	{
		// Ignore further taps while a removal is pending.
		if(pendingRemoveIndex < 0){
			int selectedIndex = getSelectedIndex();
			if(selectedIndex >= 0 && selectedIndex < m_drilldown.getCodes().size()){
				CodeListItem codeListItem = (CodeListItem) m_drilldown.getCodes().elementAt(selectedIndex);
				// A row can be removed unless it is a recent code that is not linked. For example,
				// a recent and linked row is removable, while a recent unlinked row only shows the
				// message below.
				boolean enableRemove = !(codeListItem.isRecentCode() && !codeListItem.isLinkedCode()); 
				if(enableRemove){
					pendingRemoveIndex = selectedIndex;
	
					// The request carries one ICD9 built from the row's description, number and
					// key. The list itself changes only when rpcResultCallback reports success.
					BigVector codes = new BigVector();
					ICD9 baseCode = new ICD9();
					baseCode.setDesc(codeListItem.getDesc());
					baseCode.setNumber(codeListItem.getNumber());
					baseCode.setId(codeListItem.getKey());
					codes.addElement(baseCode);
	    			
					chargeHelper.saveRemovedICD9FavoriteCodes(codes);
				}
				else
					displayInfo("You cannot remove this code as it does not exist in your favorites.");
			}
		}
	}
	
	/**
	 * Rebuilds drilldownSource from the favorites and the current selection, then sorts it and
	 * refreshes the table. It runs at creation and after every activity result that does not close
	 * the screen.
	 */
	public void initializeTable() {
		BigVector icdFavs = codeManager.getFavICD9();
		// Favorites not valid for the current location are dropped before any date filtering.
		icdFavs = LocationUtil.filterOutIcdCodesForLocation(AppSingleton.getInstance().getCodeManager().getLocation(), icdFavs);
		
		Date procedureDate = AppSingleton.getInstance().getCodeManager().getProcedureDate();
		BigVector tempIcdCodes = new BigVector();
		
		// Without a procedure date, today is used both for the ICD10 switch and for the
		// active-code filter.
		if(procedureDate == null)
			procedureDate = new Date();
		
		// The ICD10 effective date is a millisecond timestamp. A procedure on or after that
		// instant makes this an ICD10 session.
		Long icd10TimeStamp = settingsManager.getIcd10EffectiveDate();
		settingsManager.getIcd9ExpireDate();
		boolean isIcd10 = false;
		
		if(procedureDate.getTime() >= icd10TimeStamp)
			isIcd10 = true;
		
		// Rebuild the favorites lists so repeated calls do not duplicate codes
		favIcd9Codes = new BigVector();
		favIcd10Codes = new BigVector();
		
		for(int i = 0; i < icdFavs.size(); i++) {
			ICD9 icd9 = (ICD9) icdFavs.elementAt(i);
			
			// Show codes that are active
			if(!StringUtils.isEmpty(icd9.getEffective()) && Long.valueOf(icd9.getEffective()) > procedureDate.getTime())
				continue;
			
			// Effective and expire dates are stored as millisecond strings, and an empty value
			// means no bound. Both bounds are inclusive: a code whose expire time equals the
			// procedure time is kept.
			if(!StringUtils.isEmpty(icd9.getExpire()) && Long.valueOf(icd9.getExpire()) < procedureDate.getTime())
				continue;
			
			// Every active favorite goes into tempIcdCodes whatever its type. This is the list
			// shown when the session is not ICD10.
			tempIcdCodes.add(icd9);
			
			// A favorite with a type other than ICD10FAV or ICD9FAV stays only in tempIcdCodes and
			// lands in neither typed list.
			if(StringUtils.isEmpty(icd9.getCodeType())) {
				if(isIcd10)
					favIcd10Codes.add(icd9);
				else
					favIcd9Codes.add(icd9);
			} else if("ICD10FAV".equals(icd9.getCodeType()))
				favIcd10Codes.add(icd9);
			else if("ICD9FAV".equals(icd9.getCodeType()))
				favIcd9Codes.add(icd9);
		}
		
		// In an ICD10 session only the ICD10 favorites are shown and the title changes. Otherwise
		// the title from onCreate stays, and the full active list is shown, including ICD10FAV
		// codes.
		if(isIcd10) {
			setTitle("My ICD10 Favorites");
			tempIcdCodes = favIcd10Codes;
		}
		
		// submitCharge checks for 3 to decide whether to uncheck O80/O82 rows in this list.
		m_currentScreen = 3;
		
		BigVector drilldownCodes = new BigVector();
		
		// Add the currently selected ICDs first
		CodeSelection currentSelection = CodeSelectionUtil.getCurrentSelection();
		// The selected ICDs come first, so rows 0 to m_numCheckboxTrue - 1 are the checked ones.
		// These rows carry a number and description but no key or category.
		m_numCheckboxTrue = currentSelection.getIcds().size();
		for(int i = 0; i < m_numCheckboxTrue; i++) {
			ICD9 icd9 = (ICD9) currentSelection.getIcds().elementAt(i);
			
			CodeListItem codeItem = new CodeListItem();
			codeItem.setType("ICD9");
			codeItem.setNumber(icd9.getNumber());
			codeItem.setDesc(icd9.getDesc());
			drilldownCodes.addElement(codeItem);
		}
		
		// Add favorites that are not already selected
		for (int ii=0; ii<tempIcdCodes.size(); ii++)
		{
			CodeListItem code = new CodeListItem();
			code.setType("ICD9");
			code.setNumber(((ICD9) tempIcdCodes.elementAt(ii)).getNumber());
			code.setDesc(((ICD9) tempIcdCodes.elementAt(ii)).getDesc());
			code.setKey(((ICD9) tempIcdCodes.elementAt(ii)).getId());
			code.setCategory(((ICD9) tempIcdCodes.elementAt(ii)).getCategory());
			boolean foundIt = false;
			// Matching uses the exact, case-sensitive number. A favorite whose number equals a
			// selected ICD's number is skipped, so it appears only once, as a checked row.
			for (int ji=0; ji<m_numCheckboxTrue; ji++)
			{
				if (code.getNumber().equals(((ICD9) currentSelection.getIcds().elementAt(ji)).getNumber()))
				{
					foundIt = true;
					break;
				}
			}
   			if (!foundIt)
   				drilldownCodes.addElement(code);
   		}
   		drilldownSource = new Drilldown();
   		drilldownSource.setCodes(drilldownCodes);
   		
   		// This flag is used both here for sorting and later in rpcResultCallback for locating the
   		// row to remove.
   		useCategories = CodeListUtil.hasCategories(drilldownSource.getCodes()); 	
   		
   		// With code numbers hidden the stored order type is ignored and type 0 is used, matching
   		// the sort dialog that then offers no code or description choice.
   		int sortType = (settingsManager.isHideCodeNumbers()) ? 0 : settingsManager.getOrderCodesType();
   		CodeListUtil.sortCodes(drilldownSource.getCodes(), sortType, settingsManager.isOrderCodesAsc(), useCategories);
    	
		updateTable();
	}

	/**
	 * Taps on rows listed by getNonSelectableRows are ignored. Other rows become selected, and
	 * their checkbox toggles only in multiple-selection mode.
	 */
	@Override
	public void toggleSelectedItem(View view, int position, boolean enableMultipleSelection)
	{
		if(getNonSelectableRows() != null && getNonSelectableRows().length != 0)
		{
			int[] matchingRows = getNonSelectableRows();
			boolean isMatch = false;
			for(int i = 0; i < matchingRows.length; i++)
			{
				if(matchingRows[i] == position)
				{
					isMatch = true;
					break;
				}
			}
	
			if (isMatch)
				return;
		}
	
		setSelectedIndex(position);
		if(enableMultipleSelection)
			toggleCheckbox();
	}

	@Override
	public void didClickSearch()
	{
		// Unlike the search key, which calls openSearchScreen directly and gets the offline
		// message, this path does nothing when offline without the master ICD database.
		if(isOnline() || hasMasterIcdDatabase())
			openSearchScreen();
	}

	@Override
	public void didClickFavorites() {

	}

	@Override
	public void didClickSort() {
		// The layout depends on whether code numbers are hidden, and the radios start from the
		// stored settings. OK hands off to SortOptionsDialogListener with the same hide flag.
		boolean hideCodeNumbers = settingsManager.isHideCodeNumbers();

		View view = LayoutInflater.from(this).inflate((!hideCodeNumbers) ? R.layout.sortcodes : R.layout.sortcodes_description_only,null);
		int currentOrderType = settingsManager.getOrderCodesType();
		boolean isOrderCodesAsc = settingsManager.isOrderCodesAsc();
		// The code and description radios exist only in the full layout.
		if(!hideCodeNumbers){
			((RadioButton) view.findViewById(R.id.radio_sort_by_code)).setChecked(currentOrderType == 1);
			((RadioButton) view.findViewById(R.id.radio_sort_by_description)).setChecked(currentOrderType != 1);
		}
		
		((RadioButton) view.findViewById(R.id.radio_sort_descending)).setChecked(!isOrderCodesAsc);
		((RadioButton) view.findViewById(R.id.radio_sort_ascending)).setChecked(isOrderCodesAsc);

		new AlertDialog.Builder(_this).setIcon(R.drawable.alert_dialog_icon).setCancelable(false).setTitle(getResources().getString(R.string.DIALOG_PROMPT_SORT_CODES))
		.setView(view)
		.setPositiveButton(R.string.alert_dialog_ok,new SortOptionsDialogListener(this, hideCodeNumbers))
		.setNegativeButton(R.string.alert_dialog_cancel, new ChargeICD9FavDialogListener(this)).create().show();

	}

	@Override
	public int handleOnChangeSwipeMode(BaseSwipeListViewListener aLvListener, int aPosition) {
		// Returns the same mode for every row, whatever the position.
		return 2;
	}

	@Override
	public void addMoreButtonClicked() {
	}

	@Override
	public void addFavoriteButtonClicked() {
	}

	@Override
	public void addModifierButtonClicked() {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Search mode gets the exit action, which closes without submitting; otherwise Done runs
		// submitCharge.
		if(searchMode) 
			getMenuInflater().inflate(R.menu.menu_action_exit, menu);
		else 
			getMenuInflater().inflate(R.menu.menu_action_done, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
		case R.id.action_done_action:
			// Done turns loop charge entry off, unlike the header button, which turns it on.
			pendingMultiCharge = false;
			showToast("Please wait...");
			submitCharge();
			return true;
		case R.id.action_exit_action:
			completeAndClose(true);
			return true;
		case android.R.id.home:
			pressedBack();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes through pressedBack so the checked codes are saved before closing.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			pressedBack();
			return true;
		} 
		else if (keyCode == KeyEvent.KEYCODE_SEARCH)
		{
			openSearchScreen();
			return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	public final void openSearchScreen() {
		
		if(isOnline() || hasMasterIcdDatabase()) {
			// The checked codes are stored before leaving so the search screen starts from the
			// same selection. In single-select mode this step is skipped.
			if(!enableSingleSelect)
				saveCurrentScreenSelection();
			
			Intent myIntent = new Intent(Intent.ACTION_EDIT, null);
		    // With VitalWare credentials from the login reply the ICD-10 search runs through Sherpa (request 216).
		    boolean sherpa = settingsManager.hasVitalWareCredentials();
		    myIntent.setClass(_this, sherpa ? SherpaSearchICDScreen.class : SearchICDScreen.class);
		    // The mode flags are forwarded to the search screen. FavoriteSearchValue carries the
		    // filter field's text, or an empty string when there is no field.
		    myIntent.putExtra("AllowMultiCharge", allowMultiCharge);
		    myIntent.putExtra("SearchMode", searchMode);
		    myIntent.putExtra("ForceICD10", forceSearchIcd10);
		    
		    if(favCodeFieldSearch != null)
		    	myIntent.putExtra("FavoriteSearchValue", favCodeFieldSearch.getText().toString());
		    else
		    	myIntent.putExtra("FavoriteSearchValue", "");
		    
		    // Request codes 69 and 216 must match the checks in onActivityResult.
		    startActivityForResult(myIntent, sherpa ? ActivityDataManager.REQUEST_CODE_SHERPA_SEARCH_CODES : ActivityDataManager.REQUEST_CODE_DRILLDOWN_SEARCH_ICD);
		}
		else
			displayInfo(getResources().getString(R.string.DIALOG_PROMPT_NOT_AVAILABLE_OFFLINE));
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// A done result from either search screen closes this screen as well. Other results clear
		// the row selection and fall through to rebuild the list.
		if(requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_SEARCH_ICD){ // from the search screen
			if(resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_SEARCH_ICD_DONE){
				completeAndClose(true);
				return;
			} else {
				setSelectedIndex(-1);
				updateTable();
			}
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_DOCUMENT_CODE){ // from the document code screen
			// When DocumentCodeScreen finishes, the charge is submitted again. The asked-once
			// flags set before that screen opened let the prompt chain continue past the step that
			// opened it.
			if(resultCode == ActivityDataManager.RESULT_CODE_DOCUMENT_CODE_DONE){
				setSelectedIndex(-1);
				updateTable();
				submitCharge();
			}
			else {
				setSelectedIndex(-1);
				updateTable();
			}
		} else if(requestCode == ActivityDataManager.REQUEST_CODE_SHERPA_SEARCH_CODES){
			if(resultCode == 217) {
				completeAndClose(true);
				return;
			} else {
				setSelectedIndex(-1);
				updateTable();
			}
		}
		
		// Runs for every result that did not close the screen, including unknown request codes, so
		// favorites or selections changed elsewhere show up.
		initializeTable();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) { 
		super.onSaveInstanceState(savedInstanceState); 
		// The checked codes are persisted alongside the saved instance state unless in
		// single-select mode.
		if(!enableSingleSelect)
			saveCurrentScreenSelection();
	}	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Bundle extras = getIntent().getExtras();
		this.forceSearchIcd10 = extras.getBoolean("ForceICD10", false);
		    
		// The favorites button is hidden because this list already is the favorites list.
		favoritesButton.setVisibility(View.INVISIBLE);
		
		pendingMultiCharge = false;

		// This default title is replaced in initializeTable when the session is ICD10.
		setTitle("My ICD9 Favorites");
		
		chargeHelper = new ChargeHelper(this, this, loginHelper);
		
		CodeSelectionUtil.getCurrentSelection();
		initializeTable();
		// Runs after initializeTable so the checkboxes follow the list that was just built.
		refreshCheckboxes();

		// An empty list after loading triggers a one-time explanation pointing the user to search.
		if (m_drilldown == null || m_drilldown.getCodes() == null 
				|| m_drilldown.getCodes().isEmpty()) {
			displayInfo("This is your favorites list, a list of most commonly used codes. Since you have none defined, please use the search function to find your codes. If you would like us to configure a custom list for you, please contact our support team.");
		}
		
		// A MasterSearchValue extra pre-fills the filter field, trimmed. Blank values leave the
		// field untouched.
		if(extras.containsKey("MasterSearchValue")){
    		String searchValue = extras.getString("MasterSearchValue");
    		
    		if(StringUtils.isNotBlank(searchValue)){
    			favCodeFieldSearch.setText(searchValue.trim());
    		}
		}
	}

	public void pressedBack(){
		// Marks the screen as not completed. The close is posted so it runs after the current key
		// or menu handling returns.
		m_completed = false;
		if(!enableSingleSelect)
			saveCurrentScreenSelection();
		
		asyncClose();
	}
	
	public void asyncClose() {
		// onClose is queued on the screen's handler instead of being called inline.
		getHandler().post(new Runnable(){

			@Override
			public void run() {
				onClose();
			}
		});
		
	}
	
	@Override
	public void rpcResultCallback(String callback, String aTransactionId, RpcErrorStatus errorStatus, Map result) throws Exception {
		// On a transport failure the pending removal is dropped and the server's message is shown;
		// nothing changes locally.
		if(!errorStatus.isSuccess())
		{
			pendingRemoveIndex = -1;
			displayAsyncMessage(errorStatus.getMessage());
			return;
		}
		
		// Only a non-null result whose "ResultStatus" is "S_OK" is handled further. Any other
		// status is logged and the pending removal is cleared.
		if(result == null || !((String) result.get("ResultStatus")).equals("S_OK"))
		{
			pendingRemoveIndex = -1;
			Log.error("Server error during ICD9 Favorites.");
			return;
		}
		else if(callback.equals("saveOrUpdateRemovedCodes") && aTransactionId.equals("ICD9CMFAV"))
		{
			// Local storage and list changes are posted to the screen's handler rather than done
			// inside the callback.
			getHandler().post(new Runnable(){
	
				@Override
				public void run() {
					// The stored favorite is matched by number, ignoring case. Only the first
					// match is deleted from the DAO and removed from the in-memory favorites
					// before they are saved.
					if (pendingRemoveIndex >= 0){
						CodeListItem cache = (CodeListItem) m_drilldown.getCodes().elementAt(pendingRemoveIndex);
						
						BigVector favICD9 = codeManager.getFavICD9();
						for(int i = 0; i < favICD9.size(); i++) {
							ICD9 icd9 = (ICD9) favICD9.elementAt(i);
							if(icd9.getNumber().equalsIgnoreCase(cache.getNumber())) {
								CodeManager.codeDao.deleteFavorites(icd9);
								favICD9.removeElementAt(i);
								codeManager.saveFavICD9();
								break;
							}
						}
						
						// The row is located by number and category in drilldownSource instead of
						// reusing pendingRemoveIndex, which indexes m_drilldown, not
						// drilldownSource. A -1 result leaves the source list as it is.
						CodeListItem temp = new CodeListItem();
						temp.setNumber(cache.getNumber());
						temp.setCategory(cache.getCategory());
						int index = CodeListUtil.findIndexForCode(drilldownSource.getCodes(), temp , 1, true, useCategories);
						
						if (index >= 0)
							drilldownSource.getCodes().removeElementAt(index);
						
						refreshCheckboxes();
						refreshListViewData();
					}
					
					// The pending index is cleared and the success message is shown even when no
					// removal was pending.
					pendingRemoveIndex = -1;
					displayInfo(getResources().getString(R.string.DIALOG_PROMPT_ICD9_REMOVE_SUCCESS));
				}
			});
		}
	}

	/**
	 * Runs the charge-completion chain from the top every time. Each prompting step sets its
	 * asked-once flag before showing a dialog and returns. The answer usually calls
	 * continueCharge, which re-enters here, and the next pass skips the answered step. Only after
	 * all steps fall through does the charge complete.
	 */
	public final void submitCharge() {
		if(validate()) {
			if(isAllowMultiCharge()) {
				// The loop flag is updated only when multi-charge is allowed; otherwise
				// codeManager keeps its current value.
				codeManager.setLoopChargeEntry(pendingMultiCharge);
			}

			// The checked rows are saved before the ICD numbers are read, so icd9s matches what is
			// checked now.
			saveCurrentScreenSelection();

			// Numbers of the currently selected ICDs; every ICD-based check below compares against
			// this list.
			List<String> icd9s = new ArrayList<String>();
			CodeSelection cs = CodeSelectionUtil.getCurrentSelection();
			for (int i=0; i<cs.getIcds().size(); i++)
			{
				icd9s.add(((ICD9) cs.getIcds().elementAt(i)).getNumber());
			}

			// COPD follow-up: asked at most once per charge, and only when one of the selected
			// ICDs is in CodeManager.copdIcdCodes.
			if(settingsManager.isEnableAskForCopdFollowUp() && !codeManager.isAskedForCopdOnce()) {
				codeManager.setAskedForCopdOnce(true);

				boolean copdIcdFound = false;
				for(String chargeIcdCode : icd9s) {
					copdIcdFound = CodeManager.copdIcdCodes.contains(chargeIcdCode);

					if(copdIcdFound)
						break;
				}

				if(copdIcdFound) {
					final Patient patient = patientManager.getCurrentPatient();
					final Date newProcedureDate = codeManager.getProcedureDate();
					// Starts at 31 so the prompt shows when no earlier COPD charge or ask date
					// exists. With the last ask 20 days before the procedure there is no prompt;
					// at 31 days the prompt appears.
					int daysBetween = 31;

					if(patient.getLastCopdAsked() == null) {
						Charge copdCharge = patient.getChargeRecentChargeWithIcdCodes(CodeManager.copdIcdCodes, newProcedureDate);
						if(copdCharge != null)
							daysBetween = DateUtil.daysBetweenDate(copdCharge.getProcedureDate(), newProcedureDate);
					} else
						daysBetween = DateUtil.daysBetweenDate(patient.getLastCopdAsked(), newProcedureDate);

					if(daysBetween > 30) {
						AlertDialog.Builder builder = DataHelpers.configureDialog(new AlertDialog.Builder(_this), "", false, "Patient will be referred to COPD clinic.");
						// Both answers record the procedure date as the last ask and save the
						// patient locally, syncing when online. Yes also sends a follow-up request
						// for the patient, and it does so even when offline.
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								patient.setLastCopdAsked(newProcedureDate);
								patient.setCacheChanged(true);
								patient.setUpdateRemote(true);
								SaveUtil.savePatient(patient);

								if(isOnline()) {
									PatientHelper patientHelper = AppSingleton.getInstance().getSyncEngine().getPatientScreenPatientHelper();
									patientHelper.saveOrUpdatePatient(patient);
								}

								continueCharge(ChargeICD9FavScreen.this);					 
							}
						});
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								patient.setLastCopdAsked(newProcedureDate);
								patient.setCacheChanged(true);
								patient.setUpdateRemote(true);
								SaveUtil.savePatient(patient);
								PatientHelper patientHelper = AppSingleton.getInstance().getSyncEngine().getPatientScreenPatientHelper();

								if(isOnline())
									patientHelper.saveOrUpdatePatient(patient);

								patientHelper.sendRequestFollowUpForPatientByKey(patient.getPatientId(), "COPD Clinic - Auto generated via charge entry.");
								continueCharge(ChargeICD9FavScreen.this);
							}
						});
						builder.show();
						return;
					}
				}    				
			}				

			// Dementia check: asked once per charge, only when a dementia CPT is selected and none
			// of the selected ICDs is a dementia ICD. The CPT number comes from the first matching
			// selection.
			if(settingsManager.isEnableAskIfDementiaPresentForThePatient() && !codeManager.isAskedForDementiaOnce()) {
				codeManager.setAskedForDementiaOnce(true);

				MDTVector codes = codeManager.getSelectedCodes();
				boolean dementiaCptSelected = false;
				String dementiaCptNumber = null;
				for(int i = 0; i < codes.size(); i++) { 
					CodeSelection codeSelection = (CodeSelection) codes.elementAt(i);
					dementiaCptSelected = DataHelpers.cptInList(codeSelection, CodeManager.dementiaCPTs);

					if(dementiaCptSelected) {
						dementiaCptNumber = codeSelection.getCpt().getNumber();
						break;
					}
				}

				if(dementiaCptSelected) {
					boolean dementiaICDsFound = false;
					for(String chargeIcdCode : icd9s) {
						dementiaICDsFound = CodeManager.dementiaICDs.contains(chargeIcdCode);

						if(dementiaICDsFound)
							break;
					}

					if(!dementiaICDsFound) {
						final String cptNumber = dementiaCptNumber;
						AlertDialog.Builder builder = DataHelpers.configureDialog(new AlertDialog.Builder(_this), "", false, "Is Dementia present for the patient?");						
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								continueCharge(ChargeICD9FavScreen.this);
							}
						});
						// Yes opens DocumentCodeScreen with the dementia document codes. Its done
						// result resubmits through onActivityResult; No simply continues the
						// chain.
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								List<DocumentCode> documentCodes = codeManager.getDementiaCodesForIcds(CodeManager.dementiaICDs,cptNumber);
								CodeManager.setDocumentCodes(documentCodes);

								Intent myIntent = new Intent(Intent.ACTION_EDIT, null);
								myIntent.setClass(_this, DocumentCodeScreen.class);
								myIntent.putExtra("CodeType", "ICD");
								startActivityForResult(myIntent, ActivityDataManager.REQUEST_CODE_DOCUMENT_CODE);
							}
						});
						builder.show();
						return;
					}
				} 
			}

			// The remaining CPT-based steps run only when every selected charge has a CPT number;
			// otherwise the chain jumps to the ICD-required checks.
			if(validSelectedCodes(codeManager.getSelectedCodes())) 	{
				List<String> cptNumbers = new ArrayList<String>();
				MDTVector cptCodes = codeManager.getSelectedCodes();
				for(int i = 0; i < cptCodes.size(); i++)
					cptNumbers.add(((CodeSelection) cptCodes.elementAt(i)).getCpt().getNumber());

				// CPT-and-ICD document codes are tried first, dropping O80/O82 once those have
				// been blocked. If nothing is left, including when the filter removed everything,
				// the ICD-based lookup is used.
				List<DocumentCode> documentCodes = codeManager.getDocumentCodesIcdsForCpts(cptNumbers,icd9s);
				if(documentCodes!=null && !documentCodes.isEmpty() && CodeManager.isPreventOICDCodesSelection()) {
					List<DocumentCode> documentCodesFiltered = new ArrayList<DocumentCode>();
					for(DocumentCode documentCode : documentCodes){
						boolean icdCodesFound = "O80".equalsIgnoreCase(documentCode.getDocCodeNum()) || "O82".equalsIgnoreCase(documentCode.getDocCodeNum());
						
						if(icdCodesFound) 
							continue;
						
						documentCodesFiltered.add(documentCode);
					}
					documentCodes = documentCodesFiltered;
				}
				
				if(documentCodes == null || documentCodes.isEmpty())
					documentCodes = codeManager.getDocumentCodesForIcds(icd9s,cptNumbers);

				// Any document codes open DocumentCodeScreen and stop this pass. Submission
				// resumes from onActivityResult.
				if(documentCodes !=null && !documentCodes.isEmpty()) {
					CodeManager.setDocumentCodes(documentCodes);

					Intent myIntent = new Intent(Intent.ACTION_EDIT, null);
					myIntent.setClass(_this, DocumentCodeScreen.class);
					myIntent.putExtra("CodeType", "ICD");
					startActivityForResult(myIntent, ActivityDataManager.REQUEST_CODE_DOCUMENT_CODE);
					return;
				}

				// Discharge-note prompt: asked once, when any selected CPT is a discharge code.
				// The answer is stored with setDoAskForDischargeNotes for later use.
				if(SettingsManager.isEnableAskDischargeNotes()) {
					MDTVector selectedCodes = codeManager.getSelectedCodes();
					boolean isDischarge = false;
					for(int i=0; i<selectedCodes.size(); i++){
						CodeSelection codeSelection = (CodeSelection) selectedCodes.elementAt(i);
						isDischarge = codeManager.isDischargeCode(codeSelection.getCpt().getNumber());

						if(isDischarge)
							break;
					}

					if(isDischarge && !CodeManager.isAskedForDischargeNotes()) {
						CodeManager.setAskedForDischargeNotes(true);
						AlertDialog.Builder builder = new AlertDialog.Builder(_this);
						builder.setTitle("").setMessage("Do you want to enter a discharge note?")
						.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								CodeManager.setDoAskForDischargeNotes(false);
								continueCharge(ChargeICD9FavScreen.this);
							}
						})
						.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								CodeManager.setDoAskForDischargeNotes(true);
								continueCharge(ChargeICD9FavScreen.this);
							}
						})
						.show();
						return;
					}
				}

				// Place of service: the three flags accumulate across all selected charges. The
				// inpatient/outpatient question wins over forced outpatient, which wins over
				// emergency.
				if(settingsManager.isEnableHudsonPlaceOfServiceSelection() && !codeManager.isAskedHudsonPlaceOfServiceSelection()) {
					codeManager.setAskedHudsonPlaceOfServiceSelection(true);
					MDTVector codes = codeManager.getSelectedCodes();
					boolean askInpatientOrOutpatient = false;
					boolean forceOutpatient = false;
					boolean askEmergency = false;
					for(int i = 0; i < codes.size(); i++) {
						CodeSelection codeSelection = (CodeSelection) codes.elementAt(i);

						if(!forceOutpatient)
							forceOutpatient = DataHelpers.cptInList(codeSelection, CodeManager.forceOutpatientForCPTs);

						if(!askInpatientOrOutpatient)
							askInpatientOrOutpatient = DataHelpers.cptInList(codeSelection, CodeManager.askInpatientOrOutpatientForCPTs);

						if(!askEmergency)
							askEmergency = DataHelpers.cptInList(codeSelection, CodeManager.askEmergencyForCPTs);
					}

					if(askInpatientOrOutpatient) {
						AlertDialog.Builder builder = new AlertDialog.Builder(_this);
						builder.setTitle("").setMessage("Is the place of service Inpatient or Outpatient?")
						.setNegativeButton("Inpatient", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// The Inpatient answer stores 21 and the Outpatient answer 22,
								// then applies the code to every selected charge.
								codeManager.setPosCode("21");
								MDTVector codes = codeManager.getSelectedCodes();
								// applyPosCode returns the next index
								for(int i = 0; i < codes.size(); ) {
									CodeSelection codeSelection = (CodeSelection) codes.elementAt(i);
									i = DataHelpers.applyPosCode(codeManager,codeSelection,i,1);
								}

								continueCharge(ChargeICD9FavScreen.this);
							}
						})
						.setPositiveButton("Outpatient", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								codeManager.setPosCode("22");
								MDTVector codes = codeManager.getSelectedCodes();
								for(int i = 0; i < codes.size(); ) {
									CodeSelection codeSelection = (CodeSelection) codes.elementAt(i);
									i = DataHelpers.applyPosCode(codeManager,codeSelection,i,1);
								}

								continueCharge(ChargeICD9FavScreen.this);
							}
						})
						.show();
						return;
					} else if(forceOutpatient) {
						// Forced outpatient and emergency set the code without a dialog and let
						// the chain continue in the same pass.
						codeManager.setPosCode("22");
						MDTVector posCodes = codeManager.getSelectedCodes();
						for(int i = 0; i < posCodes.size(); ) {
							CodeSelection codeSelection = (CodeSelection) posCodes.elementAt(i);
							i = DataHelpers.applyPosCode(codeManager,codeSelection,i,1);
						}
					} else if(askEmergency) {
						codeManager.setPosCode("23");
						MDTVector posCodes = codeManager.getSelectedCodes();
						for(int i = 0; i < posCodes.size(); ) {
							CodeSelection codeSelection = (CodeSelection) posCodes.elementAt(i);
							i = DataHelpers.applyPosCode(codeManager,codeSelection,i,1);
						}
					}
				}

				// Assistant surgeon: asked once, when any selected CPT is in
				// CodeManager.assistantSurgeonCPTs.
				if(settingsManager.isEnableAssistantSurgeonModifiers() && !codeManager.isAskedAssistantSurgeonModifiersOnce()) {
					codeManager.setAskedAssistantSurgeonModifiersOnce(true);
					MDTVector codes = codeManager.getSelectedCodes();
					boolean assistantSurgeonCptSelected = false;
					for(int i = 0; i < codes.size(); i++) {
						CodeSelection codeSelection = (CodeSelection) codes.elementAt(i);
						assistantSurgeonCptSelected = DataHelpers.cptInList(codeSelection, CodeManager.assistantSurgeonCPTs);

						if(assistantSurgeonCptSelected)
							break;
					}

					if(assistantSurgeonCptSelected) {
						AlertDialog.Builder builder = DataHelpers.configureDialog(new AlertDialog.Builder(_this), "", false, "Are you the assistant surgeon?");
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								continueCharge(ChargeICD9FavScreen.this);
							}
						});
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// For a mid-level user, each qualifying charge without -80 or -AS
								// gets -AS only if the patient's Insurance value appears in the
								// configured list. If the value is set but not listed, the charge
								// gets -80. If there is no value or the list is empty, the
								// ReviewModifier UDF is set to YES, created with its default when
								// missing, and the charge gets -80.
								if(settingsManager.isUserIsMidLevel()) {
									MDTVector codes = codeManager.getSelectedCodes();
									for(int i = 0; i < codes.size(); i++) {
										CodeSelection codeSelection = (CodeSelection) codes.elementAt(i);
										if(DataHelpers.cptInList(codeSelection, CodeManager.assistantSurgeonCPTs) && !codeSelection.hasModCode("-80") && !codeSelection.hasModCode("-AS")) {
											String insuranceValue = null;
											Udf insuranceUdf = UdfUtil.getPatientUdfForName("Insurance");
											if(insuranceUdf != null) {
												UdfInfo udfInfo = patientManager.getCurrentPatient().getUdfInfoForKey(insuranceUdf.getKey());
												if(udfInfo != null)
													insuranceValue = udfInfo.getTextUdfValue();													
											}

											boolean modifierAS = false;
											String insurances = settingsManager.getObgynMidLevelAssistantSurgeonInsurances();
											// The setting is split on semicolons and compared
											// exactly. For example, "A;B" matches an Insurance
											// value of B but not b.
											List<String> insuranceList = StringUtil.isEmpty(insurances)?new ArrayList<String>():Arrays.asList(insurances.split(";"));
											if(!StringUtils.isEmpty(insuranceValue) && insuranceList.size()>0){
												if(insuranceList.contains(insuranceValue))
													modifierAS = true;
											} else {
												Udf udf = UdfUtil.getChargeUdfForName("ReviewModifier");
												if(udf != null) {
													UdfInfo udfInfo = codeSelection.getUdfInfoForKey(udf.getKey());
													if(udfInfo == null) {
														udfInfo = new UdfInfo();
														udfInfo.setUdfKey(udf.getKey());

														if(!StringUtil.isEmpty(udf.getDefaultValue())) {
															udfInfo.getValues().addElement(udf.getDefaultValue());
															udfInfo.reSerializeValue();
														}

														codeSelection.getUdfs().addElement(udfInfo);
													}

													udfInfo.setText("YES");
												}
											}

											if(modifierAS)
												ChargeDrilldownScreen.appendModifierCodeForCharge(codeSelection, "-AS");
											else
												ChargeDrilldownScreen.appendModifierCodeForCharge(codeSelection, "-80");
										}
									}
								} else {
									// Other users simply get -80 on each qualifying charge that
									// lacks it.
									MDTVector codes = codeManager.getSelectedCodes();
									for(int i = 0; i < codes.size(); i++) {
										CodeSelection codeSelection = (CodeSelection) codes.elementAt(i);
										if(DataHelpers.cptInList(codeSelection, CodeManager.assistantSurgeonCPTs) && !codeSelection.hasModCode("-80"))
											ChargeDrilldownScreen.appendModifierCodeForCharge(codeSelection, "-80");
									}
								}

								continueCharge(ChargeICD9FavScreen.this);
							}
						});
						builder.show();
						return;
					}
				}

				// Procedures on or before the cut-off use the first gestation rules; later
				// procedures use the second set below. Both share one asked-once flag.
				Date cutOffDate = DateUtil.convertFromString("12-31-2017");
				boolean beforeCutOffDate = DateUtil.isDateBeforeOrEqualToOtherDate(codeManager.getProcedureDate(), cutOffDate);
				if(beforeCutOffDate && settingsManager.isEnableGestationModifiers() && !codeManager.isAskedGestationModifiersOnce()) {
					codeManager.setAskedGestationModifiersOnce(true);
					MDTVector codes = codeManager.getSelectedCodes();
					boolean icdCodes1Selected = false;
					boolean icdCodes2Selected = false;
					boolean laborIcdCodeProvided = false;

					// First rules: for each gestation CPT, the group 1 and group 2 ICD flags
					// accumulate over all selected ICDs. Group 1 adds -U8, and also marks labor
					// when the CPT is 59409. Group 2 adds -U9.
					for(int i = 0; i < codes.size(); i++) {
						CodeSelection codeSelection = (CodeSelection) codes.elementAt(i);

						if(!DataHelpers.cptInList(codeSelection, CodeManager.gestationCPTs))
							continue;

						for(String chargeIcdCode : icd9s) {
							if(!icdCodes1Selected)
								icdCodes1Selected = CodeManager.gestationICDs1.contains(chargeIcdCode);

							if(!icdCodes2Selected)
								icdCodes2Selected = CodeManager.gestationICDs2.contains(chargeIcdCode);					
						}

						if(icdCodes1Selected) {
							if(DataHelpers.cptEqualsIgnoreCase(codeSelection, "59409"))
								laborIcdCodeProvided = true;

							if(!codeSelection.hasModCode("-U8"))
								ChargeDrilldownScreen.appendModifierCodeForCharge(codeSelection, "-U8");
						}

						if(icdCodes2Selected) {
							if(!codeSelection.hasModCode("-U9"))
								ChargeDrilldownScreen.appendModifierCodeForCharge(codeSelection, "-U9");	
						}
					}

					// The labor question appears only when group 1 matched on a 59409 charge. Yes
					// adds -UB to every 59409 charge.
					if(icdCodes1Selected && laborIcdCodeProvided) {
						AlertDialog.Builder builder = DataHelpers.configureDialog(new AlertDialog.Builder(_this), "", false, "Is this a spontaneous onset of labor?");
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								continueCharge(ChargeICD9FavScreen.this);
							}
						});
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								MDTVector codes = codeManager.getSelectedCodes();
								for(int i = 0; i < codes.size(); i++) {
									CodeSelection codeSelection = (CodeSelection) codes.elementAt(i);
									if(DataHelpers.cptEqualsIgnoreCase(codeSelection, "59409")) {
										if(!codeSelection.hasModCode("-UB"))
											ChargeDrilldownScreen.appendModifierCodeForCharge(codeSelection, "-UB");
									}
								}

								continueCharge(ChargeICD9FavScreen.this);
							}
						});
						builder.show();
						return;
					}
				}

				// Second rules: a group 2 ICD adds -U9, and an other-ICD without group 2 adds -U7.
				// laborIcdCodeProvided ends up equal to otherICDCodesSelected.
				if(!beforeCutOffDate && settingsManager.isEnableGestationModifiers() && !codeManager.isAskedGestationModifiersOnce()) {
					codeManager.setAskedGestationModifiersOnce(true);
					MDTVector codes = codeManager.getSelectedCodes();
					boolean icdCodes1Selected = false;
					boolean icdCodes2Selected = false;
					boolean otherICDCodesSelected = false;
					boolean laborIcdCodeProvided = false;

					for(int i = 0; i < codes.size(); i++) {
						CodeSelection codeSelection = (CodeSelection) codes.elementAt(i);

						if(!DataHelpers.cptInList(codeSelection, CodeManager.gestationCPTs))
							continue;

						for(String chargeIcdCode : icd9s) {
							if(!icdCodes1Selected)
								icdCodes1Selected = CodeManager.gestationICDs1.contains(chargeIcdCode);

							if(!icdCodes2Selected)
								icdCodes2Selected = CodeManager.gestationICDs2.contains(chargeIcdCode);

							if(!otherICDCodesSelected)
								otherICDCodesSelected = CodeManager.gestationOICDs.contains(chargeIcdCode);

							if(otherICDCodesSelected)
								laborIcdCodeProvided = true;
						}

						if(icdCodes2Selected) {
							if(!codeSelection.hasModCode("-U9"))
								ChargeDrilldownScreen.appendModifierCodeForCharge(codeSelection, "-U9");	
						}

						if(!icdCodes2Selected && otherICDCodesSelected) {
							if(!codeSelection.hasModCode("-U7"))
								ChargeDrilldownScreen.appendModifierCodeForCharge(codeSelection, "-U7");
						}
					}

					// Asked when group 1 matched with no other-ICD. No adds -U8 to gestation
					// charges with a group 1 ICD. Yes adds -U7; 59514/59620 block O80/O82 at once,
					// while 59409/58612 lead to a labor question whose No also blocks them.
					if(icdCodes1Selected && !laborIcdCodeProvided) {
						AlertDialog.Builder builder = DataHelpers.configureDialog(new AlertDialog.Builder(_this), "", false, "Is this medically indicated?");
						builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								MDTVector codes = codeManager.getSelectedCodes();
								for(int i = 0; i < codes.size(); i++) {
									CodeSelection codeSelection = (CodeSelection) codes.elementAt(i);
									if(DataHelpers.cptInList(codeSelection, CodeManager.gestationCPTs)) {
										boolean icdCodes1 = false;
										for(String chargeIcdCode : icd9s) {
											if(!icdCodes1)
												icdCodes1 = CodeManager.gestationICDs1.contains(chargeIcdCode);
										}

										if(icdCodes1) {
											if(!codeSelection.hasModCode("-U8"))
												ChargeDrilldownScreen.appendModifierCodeForCharge(codeSelection, "-U8");
										}							
									}
								}

								continueCharge(ChargeICD9FavScreen.this);
							}
						});
						builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								MDTVector codes = codeManager.getSelectedCodes();
								boolean spontaneousOnsetOfLabor = false;
								for(int i = 0; i < codes.size(); i++) {
									CodeSelection codeSelection = (CodeSelection) codes.elementAt(i);
									if(DataHelpers.cptInList(codeSelection, CodeManager.gestationCPTs)) {
										if(!codeSelection.hasModCode("-U7"))
											ChargeDrilldownScreen.appendModifierCodeForCharge(codeSelection, "-U7");
									}

									if(DataHelpers.cptEqualsIgnoreCase(codeSelection, "59409") || DataHelpers.cptEqualsIgnoreCase(codeSelection, "58612"))
										spontaneousOnsetOfLabor = true;
									else if(DataHelpers.cptEqualsIgnoreCase(codeSelection, "59514") || DataHelpers.cptEqualsIgnoreCase(codeSelection, "59620"))
										CodeManager.setPreventOICDCodesSelection(true);
								}

								if(spontaneousOnsetOfLabor) {
									AlertDialog.Builder builder = DataHelpers.configureDialog(new AlertDialog.Builder(_this), "", false, "Is this a spontaneous onset of labor?");
									builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											CodeManager.setPreventOICDCodesSelection(true);
											continueCharge(ChargeICD9FavScreen.this);
										}
									});
									builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int whichButton) {
											continueCharge(ChargeICD9FavScreen.this);
										}
									});
									builder.show();
								} else 
									continueCharge(ChargeICD9FavScreen.this);
							}
						});
						builder.show();
						return;
					}
				}

				// While O80/O82 are blocked they are stripped from every selected charge. If any
				// charge lost one, the whole chain restarts so document codes are looked up again;
				// the next pass removes nothing and moves on.
				if(!beforeCutOffDate && settingsManager.isEnableGestationModifiers() && CodeManager.isPreventOICDCodesSelection()) {
					MDTVector selectedCodes = codeManager.getSelectedCodes();
					boolean removedICDCodes = false;

					for(int i = 0; i < selectedCodes.size(); i++) {
						CodeSelection codeSelection = (CodeSelection) selectedCodes.elementAt(i);
						int oldSize = codeSelection.getIcds().size();
						codeSelection.removeIcd9("O80");
						codeSelection.removeIcd9("O82");
						int newSize = codeSelection.getIcds().size();

						if(oldSize != newSize)
							removedICDCodes=true;

					}

					if(m_currentScreen == 3) { // uncheck O80/O82 rows in the visible list
						CodeSelection currentSelection = CodeSelectionUtil.getCurrentSelection();
						int numItems = m_drilldown.getCodes().size();

						for(int i = 0; i < numItems; i++) {
							if(m_drilldown.getCodes().elementAt(i) instanceof CodeListItem) {
								CodeListItem codeListItem = (CodeListItem) m_drilldown.getCodes().elementAt(i);
								Boolean isChecked = (Boolean) m_checkboxes.elementAt(i);
								if(isChecked != null && isChecked.equals(Boolean.TRUE)) {
									if("O80".equalsIgnoreCase(codeListItem.getNumber()) || "O82".equalsIgnoreCase(codeListItem.getNumber()))
										m_checkboxes.setElementAt(Boolean.FALSE, i);
								}
							}
						}

						currentSelection.removeIcd9("O80");
						currentSelection.removeIcd9("O82");
					}

					if(removedICDCodes) {
						submitCharge();
						return;
					}        		
				}

				// Fetal CPTs get -26 when missing. This runs on every pass, guarded only by the
				// existing-modifier check.
				if(settingsManager.isEnableFetalModifiers()) {
					MDTVector codes = codeManager.getSelectedCodes();
					for(int i = 0; i < codes.size(); i++) {
						CodeSelection codeSelection = (CodeSelection) codes.elementAt(i);
						if(DataHelpers.cptInList(codeSelection, CodeManager.fetalCPTs) && !codeSelection.hasModCode("-26"))
							ChargeDrilldownScreen.appendModifierCodeForCharge(codeSelection, "-26");
					}
				}
			}

			// When ICDs are mandatory and none is selected, the OK button only dismisses the
			// dialog and the screen stays open.
			if(settingsManager.isDisableSavingChargesWithoutICDcodes()) {
				if(cs.getIcds().size() == 0) 
				{
					DataHelpers.configureDialog(new AlertDialog.Builder(_this), "ICD Code Required", false, "You are required to choose at least one ICD code.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {

						}
					}).show();
				} else {
					completeAndClose(true);
				}
			} else {
				boolean dialogDisplayed = false;
				// The selection is read again because earlier steps may have removed O80/O82 from
				// it.
				CodeSelection latestSelection = CodeSelectionUtil.getCurrentSelection();

				// The confirmation listeners take over, so the screen closes here only when no
				// warning was shown.
				if(!settingsManager.isDisableNoIcdWarning() && latestSelection.getIcds().size()==0) {
					new AlertDialog.Builder(_this).setMessage
					("Are you sure you want to continue without selecting ICDs?").setCancelable(false)
					.setPositiveButton("YES", new ChargeICD9FavConfirmListener(this))
					.setNegativeButton("NO", new ChargeICD9FavNoOpListener(this))
					.show();

					dialogDisplayed = true;
				}

				if(!dialogDisplayed)
					completeAndClose(true);
			}
		}
	}
	
	/**
	 * Re-entry point that the dialog handlers use to resume the submission chain.
	 */
	public static void continueCharge(ChargeICD9FavScreen chargeICD9FavScreen) {
		chargeICD9FavScreen.submitCharge();
	}
	
	/**
	 * False for an empty list, or as soon as any selection lacks a CPT or a CPT number; true
	 * otherwise.
	 */
	public static boolean validSelectedCodes(MDTVector codes) {
		if(codes.isEmpty())
			return false;
		else {
			for(int i = 0; i < codes.size(); i++) {
				CodeSelection codeSelection = (CodeSelection) codes.elementAt(i);
				if(codeSelection.getCpt() == null || codeSelection.getCpt().getNumber() == null)
					return false;
			}

			return true;
		}
	}
}
