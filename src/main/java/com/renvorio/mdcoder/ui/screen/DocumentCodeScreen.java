/*
 * Shows the document codes from CodeManager.getDocumentCodes() as a checkable list and stores the
 * checked ones into the shared code selection. onCreate wraps each document code in a BaseCode
 * inside allCodes and sorts it from the settings. refreshCheckboxes then builds displayedItems
 * with letter separator rows, plus checkStates (one Boolean per row at the same index) and
 * nonSelectableRows. Row taps go through toggleSelectedItem and toggleCheckbox, which apply the
 * per-type limit in maxSelectable against selectedCount. Done, back and saving instance state all
 * call saveCurrentScreenSelection, which appends newly checked codes to the ICD, CPT or modifier
 * list before the screen finishes with a done or back result code.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.SectionIndexer;
import android.widget.TextView;

import app.ui.handlers.DocumentCodeNoOpListener;
import app.ui.handlers.DocumentSortDialogListener;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.CodeManager;
import com.renvorio.mdcoder.dao.model.CodeSelection;
import com.renvorio.mdcoder.dao.model.DocumentCode;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.util.CodeListUtil;
import com.renvorio.mdcoder.util.CodeSelectionUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.BaseCode;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Modifier;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.BigVector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Displays lists of CPT, ICD, or MOD codes to choose from.
 */
public class DocumentCodeScreen extends RpcAwareScreen {
	/**
	 * Compared against the "CodeType" intent extra; the match sets the selection limit in onCreate
	 * and picks the shared list that saveCurrentScreenSelection and refreshCheckboxes work on.
	 */
	public static final String ICD_CODE_TYPE = "ICD";
	public static final String MOD_CODE_TYPE = "MOD";
	public static final String CPT_CODE_TYPE = "CPT";
	
	/** Items displayed in the listview. ArrayList & BigVectors get synchronized on this. */
	public BigVector displayedItems = new BigVector();
	/**
	 * Every document code as a sorted BaseCode; refreshCheckboxes derives displayedItems from it,
	 * so it must be filled and sorted before that call.
	 */
	public BigVector allCodes = new BigVector();
	
    /**
     * Indices into displayedItems of separator rows, which toggleSelectedItem refuses to select;
     * null means every row can be selected.
     */
    public int[] nonSelectableRows;
	
	/** Maximum number of codes that can be selected */
	public int maxSelectable = 12;						// dx selection, max 12
	/**
	 * Seeded by refreshCheckboxes from the size of the already saved selection, so saved codes
	 * count toward maxSelectable: an ICD note with 10 saved codes allows only 2 more checks.
	 */
	public int selectedCount = 0;
	
	/**
	 * Index-aligned with displayedItems, separator rows included; only TRUE counts as checked,
	 * while null and FALSE both mean unchecked.
	 */
	public BigVector checkStates = new BigVector();
	public String codeType;
	
	public Patient selectedPatient;
	
	/**
	 * Posting to the handler runs cancelAndFinish on a later pass of the main message loop, after
	 * the current key or menu callback has returned.
	 */
	public void asyncCancel() {
		getHandler().post(new Runnable() {
			public void run() {
				cancelAndFinish(DocumentCodeScreen.this);
			}
		});
	}
	
	/**
	 * The back result code lets the caller tell a cancel apart from
	 * RESULT_CODE_DOCUMENT_CODE_DONE.
	 */
	public static void cancelAndFinish(DocumentCodeScreen screen) {
		screen.setResult(ActivityDataManager.RESULT_CODE_DOCUMENT_CODE_BACK);
		screen.finish();
	}
	
	public final void confirmSelection() {
		boolean hasChecked = false;
	
		// Separator rows are never toggled and stay FALSE, so only real code rows can satisfy this
		// check.
		for (int ii = 0; ii < checkStates.size(); ii++) {
			Boolean check = (Boolean) checkStates.elementAt(ii);
			
			if(check != null && check.equals(Boolean.TRUE)) {
				hasChecked = true;
				break;
			}
		}
		
		if(!hasChecked) {
			displayInfo("Please select a required code.");
			return;
		}
	
		// Saving before setResult and finish means the shared selection already holds the checked
		// codes when the caller receives the done result.
		saveCurrentScreenSelection();

		setResult(ActivityDataManager.RESULT_CODE_DOCUMENT_CODE_DONE);
		finish();
	}

	public int[] getNonSelectableRows() {
		return nonSelectableRows;
	}
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
	    Bundle extras = intent.getExtras();
	    
	    dementiaMode = false;
	    
		// The extras must contain "CodeType": a missing value leaves codeType null, and the equals
		// calls below would then throw.
		codeType = extras.getString("CodeType");
 
	    extras.getBoolean("documentCodeMode", false);
	    
	    dementiaMode = extras.getBoolean("dementiaCodeMode", false);
	    
	    // Selection limits by type: ICD 12, CPT 99, MOD 3, and 1 for any other string.
	    if(codeType.equals(ICD_CODE_TYPE)) {
	    	maxSelectable = 12;
	    } else if(codeType.equals(CPT_CODE_TYPE)) {
	    	maxSelectable = 99;
	    } else if(codeType.equals(MOD_CODE_TYPE)) {
	    	maxSelectable = 3;
	    } else {
	    	maxSelectable = 1;
	    }
	    
		if(dementiaMode) {
			setTitle("Dementia Code");
		} else {
			setTitle("Document Code");
		}
		
		List<DocumentCode> documentCodes = CodeManager.getDocumentCodes();
		
		LayoutInflater inflater = LayoutInflater.from(this);
		
		// Inflate the screen layout, which holds the header and the code list
		View topLevelScreenItem = inflater.inflate(R.layout.document_code_activity, null);
		
		sortButton = (ImageView) topLevelScreenItem.findViewById(R.id.goto_sort_button);
		sortButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				DocumentCodeScreen.showSortDialog(DocumentCodeScreen.this);
			}
		});
		
		// The adapter reads the outer displayedItems and checkStates directly, so its own
		// ArrayAdapter storage stays empty.
		listView = (SwipeListView) topLevelScreenItem.findViewById(android.R.id.list);
		DocumentCodeScreen.CodeListAdapter adap = new DocumentCodeScreen.CodeListAdapter(this, R.layout.cpt_list_item);
		listView.setAdapter(adap);
	
		listView.setFastScrollEnabled(true);
		listView.setFastScrollAlwaysVisible(true);

		selectedPatient = patientManager.getCurrentPatient();
		
		// Set the inflated layout as the activity content view
		setContentView(topLevelScreenItem);

		// No ListView choice mode; checked rows are tracked in checkStates
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);

		listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
			// Returning SWIPE_MODE_NONE turns swiping off for every position, so the swipe list
			// behaves as a plain tappable list.
			@Override public int onChangeSwipeMode(int position) { return SwipeListView.SWIPE_MODE_NONE; }
			@Override public void onClickFrontView(int position) { 
				// Taps on separator rows return early; nonSelectableRows guards the same rows by
				// index inside toggleSelectedItem.
				if(listView.getItemAtPosition(position) instanceof BaseCode && ((BaseCode)listView.getItemAtPosition(position)).isTitleCode()) {
					return;
				}
				super.onClickFrontView(position); 
				// The view taken from getChildAt is used only for hideKeyboard; the position
				// itself drives the selection.
				toggleSelectedItem(listView.getChildAt(position), position, true);		// Check the checkbox
			}
			@Override public void onLongClickFrontView(int position) { 
				// A long press only moves selectedIndex, which getView draws in blue, without
				// changing checkStates.
				toggleSelectedItem(listView.getChildAt(position), position, false);		// Just highlight the row. No checkbox check.
			}
	        @Override
	        public void onScrollStateChanged(AbsListView absListView, int scrollState) {
	        	// Focus is cleared once the user starts dragging the list.
	        	if(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState) {
	        		clearFocus();
	        	}
	        }
		});
		
		// Header setup
		TextView senderNameText = (TextView)topLevelScreenItem.findViewById(R.id.patient_name_label);
		
		// Each BaseCode copies only the number and description of its document code; ids and flags
		// keep their defaults.
		allCodes.clear();
		
		for(DocumentCode code : documentCodes) {
			BaseCode baseCode = new BaseCode();			
			baseCode.setNumber(code.getDocCodeNum());
			baseCode.setDesc(code.getDocCodeDesc());
			
			allCodes.add(baseCode);
		}
		
		// Set label text
		if(dementiaMode) {
			senderNameText.setText("Select required dementia code.");
		} else {
			// Requires at least one document code, because the trigger of the first one names what
			// the code is required for.
			senderNameText.setText(new StringBuilder("Select required code for ").
					append(documentCodes.get(0).getCodeTrigger()).append(".").toString());
		}
		
		senderNameText.setTextColor(getResources().getColor(R.color.delete_red));
		
		// With code numbers hidden, type 0 is passed instead of the saved order type;
		// refreshCheckboxes likewise groups by number only when the type is 1 and numbers are
		// shown.
		CodeListUtil.sortCodes(allCodes, !settingsManager.isHideCodeNumbers() ? settingsManager.getOrderCodesType() : 0, settingsManager.isOrderCodesAsc());	
		
		// Order matters: refreshCheckboxes builds the rows and the real separator indices from the
		// sorted allCodes, and only then is the adapter told that the data changed.
		setNonSelectableRows(null);
		refreshCheckboxes();
		refreshListViewData();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_action_done, menu);
        return true;
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the key, so the default back handling never runs and pressedBack
		// controls the save and the result code.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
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
	    // Both done and next go through confirmSelection, which can refuse when nothing is
	    // checked.
	    case R.id.action_done_action:
	    case R.id.action_next_action:
	    	showToast("Please wait...");
	    	confirmSelection();
			return true;
	    case R.id.action_exit_action:
	        // Exit finishes with the done result without calling confirmSelection or
	        // saveCurrentScreenSelection.
	        setResult(ActivityDataManager.RESULT_CODE_DOCUMENT_CODE_DONE);
	        finish();
	        return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}
	
	// Save the current code selection when the activity state is saved.
	public void onSaveInstanceState(Bundle outState) {
		// After recreation, refreshCheckboxes starts every row unchecked, and the saved codes are
		// counted only through selectedCount.
		super.onSaveInstanceState(outState);
		
		saveCurrentScreenSelection();
	}
	
	public void pressedBack() {
		// Saves before posting the cancel, so the shared selection keeps the checked codes even
		// though the result says back.
		saveCurrentScreenSelection();

		asyncCancel();
	}

	/**
	 * Adds the codes checked on the screen to the current selection for the code type
	 *   (ICD, CPT or MOD). Codes that are already selected are skipped.
	 */
	public void saveCurrentScreenSelection() {
		// Only adds to the shared lists and never removes from them: unchecking a code that was
		// saved earlier leaves it saved. Codes are matched by number, so the same number is never
		// added twice.
		if(checkStates == null)
			return;
														// Screen was rotated, or the current note data should be updated from the screen
		if(codeType.equals(ICD_CODE_TYPE)) {
			int displayedCodeCount = displayedItems.size();		// Codes currently displayed on the screen
			BaseCode displayedCode;
			BaseCode actualCode;
			
			CodeSelection sel = CodeSelectionUtil.getCurrentSelection();
			
			// Separator rows are BaseCode objects too, but their checkStates entries stay FALSE,
			// so they are never saved.
			for (int ii = 0; ii < displayedCodeCount; ii++)  {
				displayedCode = null;
			
				Object obj = displayedItems.elementAt(ii);
				
				if(obj instanceof BaseCode) {
					displayedCode = (BaseCode)obj;									// Look at current code displayed on the screen
				}
				
				if(displayedCode == null)
					continue;
				
				actualCode = null;
				
				int actualCodeIndex = -1;
				
				// Linear search by number over the saved ICDs; actualCodeIndex stays -1 when the
				// displayed code is not yet saved.
				for(int jj = 0; jj < sel.getIcds().size(); jj++) {
					actualCode = (BaseCode)sel.getIcds().elementAt(jj);					// All the ICD's saved for this note.	
					
	       			if ( displayedCode.getNumber().equals(actualCode.getNumber()) ) {
	       				actualCodeIndex = jj;
	       				break;
	       			}
				}
				
				Boolean isChecked = (Boolean)checkStates.elementAt(ii); 			
				if(isChecked != null && isChecked.equals(Boolean.TRUE)) {
					
					if(actualCodeIndex < 0) {
						ICD9 newICD = new ICD9();									// Add the displayed code to the document
						newICD.setNumber(displayedCode.getNumber());
						newICD.setDesc(displayedCode.getDesc());
						
						sel.getIcds().addElement(newICD);
					}
				}
			}
		} else if(codeType.equals(CPT_CODE_TYPE)) {
			int displayedCodeCount = displayedItems.size();		// Codes currently displayed on the screen
			BaseCode displayedCode;
			CodeSelection actualCode;
			
			// Unlike ICD and MOD, CPT picks live in codeManager.getSelectedCodes() as
			// CodeSelection entries, each wrapping a CPT that is matched by its number.
			MDTVector actualCPTs = codeManager.getSelectedCodes();
			
			for (int ii = 0; ii < displayedCodeCount; ii++)  {
				displayedCode = null;
			
				Object obj = displayedItems.elementAt(ii);
				
				if(obj instanceof BaseCode) {
					displayedCode = (BaseCode)obj;									// Look at current code displayed on the screen
				}
				
				if(displayedCode == null)
					continue;
				
				actualCode = null;
				
				int actualCodeIndex = -1;
				
				for(int jj = 0; jj < actualCPTs.size(); jj++) {
					actualCode = (CodeSelection)actualCPTs.elementAt(jj);					// All the selected CPT codes.	
					
	       			if ( displayedCode.getNumber().equals(actualCode.getCpt().getNumber()) ) {
	       				actualCodeIndex = jj;
	       				break;
	       			}
				}
				
				Boolean isChecked = (Boolean)checkStates.elementAt(ii); 			
				if(isChecked != null && isChecked.equals(Boolean.TRUE)) {
					
					if(actualCodeIndex < 0) {
						// A new CodeSelection carrying only the CPT is appended; no ICD or
						// modifier is attached here.
						CodeSelection newCode = new CodeSelection();									// Add the displayed code to the document
						CPT cpt = new CPT();
						cpt.setNumber(displayedCode.getNumber());
						cpt.setDesc(displayedCode.getDesc());
						
						newCode.setCpt(cpt);
						
						actualCPTs.addElement(newCode);
					}
				}
			}
			
		} else if(codeType.equals(MOD_CODE_TYPE)) {
			int displayedCodeCount = displayedItems.size();		// Codes currently displayed on the screen
			BaseCode displayedCode;
			Modifier actualCode;
			
			// Modifiers are read from and added to the same current selection that the ICD branch
			// uses.
			CodeSelection sel = CodeSelectionUtil.getCurrentSelection();
			
			for (int ii = 0; ii < displayedCodeCount; ii++)  {
				displayedCode = null;
			
				Object obj = displayedItems.elementAt(ii);
				
				if(obj instanceof BaseCode) {
					displayedCode = (BaseCode)obj;									// Look at current code displayed on the screen
				}
				
				if(displayedCode == null)
					continue;
				
				actualCode = null;
				
				int actualCodeIndex = -1;
				
				for(int jj = 0; jj < sel.getModifiers().size(); jj++) {
					actualCode = (Modifier)sel.getModifiers().elementAt(jj);					// All the modifiers saved for this note.	
					
	       			if ( displayedCode.getNumber().equals(actualCode.getNumber()) ) {
	       				actualCodeIndex = jj;
	       				break;
	       			}
				}
				
				Boolean isChecked = (Boolean)checkStates.elementAt(ii); 			
				if(isChecked != null && isChecked.equals(Boolean.TRUE)) {
					
					if(actualCodeIndex < 0) {
						Modifier newMOD = new Modifier();									// Add the displayed code to the document
						newMOD.setNumber(displayedCode.getNumber());
						newMOD.setDesc(displayedCode.getDesc());
						
						sel.getModifiers().addElement(newMOD);
					}
				}
			}
		}
	}

	public void setNonSelectableRows(int [] rows) {
		nonSelectableRows = rows;
	}
	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}
	
	/**
	 * -1 means no row is selected; refreshCheckboxes resets it because rebuilding moves every
	 * index.
	 */
	public int selectedIndex = -1;
	
	/**
	 * Flips the checkStates entry at selectedIndex. A check is allowed only while selectedCount <
	 * maxSelectable: with MOD, max 3 and 3 already counted, the message is shown and nothing
	 * changes.
	 */
	public void toggleCheckbox() {
		if(selectedIndex >= 0) {
			
			if( selectedIndex < checkStates.size() ) {
				Boolean currentState = (Boolean)checkStates.elementAt(selectedIndex);
			
				// Either toggle selection state
				if(currentState == null || currentState.equals(Boolean.FALSE)) {
					if(selectedCount < maxSelectable) {
						
						boolean checkBlock = true;
						
						// When either blocking setting applies to this type, a row whose number is
						// empty or "0" stays unchecked without any message.
						if((codeType.equals(CPT_CODE_TYPE) && settingsManager.isBlockChargesWithoutCpt()) ||
							(codeType.equals(ICD_CODE_TYPE) && settingsManager.isDisableSavingChargesWithoutICDcodes())) {
							// The list position matches the displayedItems index, because the
							// adapter serves displayedItems directly.
							String code = ((BaseCode)listView.getItemAtPosition(selectedIndex)).getNumber();
							checkBlock = !StringUtil.isEmpty(code) && !code.equals("0");		// Check if code is not empty
						}
						
						if(checkBlock) {
							checkStates.setElementAt(Boolean.TRUE, selectedIndex);
							selectedCount++;
						}
					} else {
						displayInfo(new StringBuilder("You cannot select more than ").append(maxSelectable).append(" codes.").toString());
					}

				} else if(currentState.equals(Boolean.TRUE)) {
					// Unchecking frees one slot toward maxSelectable.
					selectedCount--;
					checkStates.setElementAt(Boolean.FALSE, selectedIndex);
				}
			}
		}
		
		// invalidateViews redraws the visible rows, so the check icon and blue highlight follow
		// the new state.
		refreshListView();
	}
	
	/**
	 * Selects a row of the list, unless it is a non-selectable row
	 * @param view the row view
	 * @param position selected position
	 * @param updateCheckBox if flag is true, the checkbox of the row is toggled too
	 */
	public void toggleSelectedItem(View view, int position, boolean updateCheckBox) {
		
		// Linear scan; a separator position returns before selectedIndex or the keyboard is
		// touched.
		if(getNonSelectableRows() != null && getNonSelectableRows().length != 0) {
			int [] nonSelectRows = getNonSelectableRows();
			for(int ii = 0; ii < nonSelectRows.length; ii++) {
				if(nonSelectRows[ii] == position) {
					// Cannot select given row
					return;
				}
			}
		}
		setSelectedIndex(position);
		
		if(updateCheckBox)
			toggleCheckbox();
		
		hideKeyboard(view);
	}

	/**
	 * Only failures are acted on, by showing the error message; a successful result needs no
	 * handling here.
	 */
	public void rpcResultCallback(String action, String query,
			RpcErrorStatus errorStatus, Map resultMap) throws Exception {
		
		if (!errorStatus.isSuccess()) {
			displayAsyncMessage(errorStatus.getMessage());
			return;
		}
	    
	}
	
	public void refreshListViewData() {
		CodeListAdapter adapter = (CodeListAdapter) listView.getAdapter();
		if(adapter != null) {
			// Calls both the changed and the invalidated notification, so the list rebinds rows
			// and drops its cached state.
			adapter.notifyDataSetChanged();
			adapter.notifyDataSetInvalidated();
		}
	}
	
	/**
	 * Rebuilds the displayed list with section separators and resets the check states
	 */
	public void refreshCheckboxes() {
		
		// Rebuilds displayedItems, checkStates, the section lists and nonSelectableRows from
		// allCodes. Every row starts unchecked, because saved codes are counted only through
		// selectedCount.
		if(checkStates == null)
			return;
		
		CodeSelection sel = CodeSelectionUtil.getCurrentSelection();
		
		if(codeType.equals(ICD_CODE_TYPE)) {
			selectedCount = sel.getIcds().size();
		} else if(codeType.equals(CPT_CODE_TYPE)) {
			selectedCount = codeManager.getSelectedCodes().size();
		} else if(codeType.equals(MOD_CODE_TYPE)) {
			selectedCount = sel.getModifiers().size();
		} else {
			// For an unknown type the limit is forced to 1 and selectedCount keeps its current
			// value.
			maxSelectable = 1;
		}
		
		checkStates.removeAll();
		
		sectionTitles.clear();
		sectionPositions.clear();
		BigVector titleRows = new BigVector();
		
		BigVector newList = new BigVector();
		BigVector listedCodes = new BigVector();
		
		// Groups by the first character of the code number only when numbers are shown and the
		// order type is 1; otherwise it groups by the first character of the description.
		boolean sortByCode = settingsManager.isHideCodeNumbers() ? false : settingsManager.getOrderCodesType() == 1;
		
		int displayIndex = 0;
		String currentSectionChar = null;
		
		for(int ii = 0; ii < allCodes.size(); ii++) {
			BaseCode currentCode = (BaseCode) allCodes.elementAt(ii);
			
			String codeNumber = currentCode.getNumber();
			
			boolean isMatchFound = false;
			
			// Link duplicate codes, if present.
			for(int jj = 0; jj < listedCodes.size(); jj++) {
				BaseCode existingCode = (BaseCode) listedCodes.elementAt(jj);
				
				if(codeNumber.equals(existingCode.getNumber())) {
					isMatchFound = true;
					
					if(!existingCode.isLinkedCode()) {
						existingCode.setId(currentCode.getId());
					}
					break;
				}

			}
			
			if(isMatchFound) {
				continue;
			}
			
			// A new section starts when the first character differs, ignoring case. For
			// descriptions "apple", "Avocado", "banana" the rows are: separator "a" (0), apple
			// (1), Avocado (2), separator "b" (3), banana (4).
			String c = " ";
			String lastSectionChar = " ";
			
			if(currentSectionChar != null) {
				
				if(sortByCode) {
					// An empty or null number or description becomes " ", so those codes fall into
					// a section titled by a space.
					c = (currentCode.getNumber() == null || currentCode.getNumber().length() <= 0) ? " " : currentCode.getNumber().substring(0, 1);
				} else {
					c = (currentCode.getDesc() == null || currentCode.getDesc().length() <= 0) ? " " : currentCode.getDesc().substring(0, 1);
				}
				
				if(currentSectionChar.equalsIgnoreCase(c)) {					// Still same character
					lastSectionChar = c;
				} 
			}
			
			// The first code always opens a section, because currentSectionChar is still null.
			if(currentSectionChar == null || !currentSectionChar.equalsIgnoreCase(c)) {									// Add separator

				if(sortByCode) {
					currentSectionChar = (currentCode.getNumber() == null || currentCode.getNumber().length() <= 0) ? " " : currentCode.getNumber().substring(0, 1);
				} else {
					currentSectionChar = (currentCode.getDesc() == null || currentCode.getDesc().length() <= 0) ? " " : currentCode.getDesc().substring(0, 1);
				}
				
				lastSectionChar = currentSectionChar;
				
				sectionTitles.add(currentSectionChar);
				// Records the display index of the separator row, which getPositionForSection
				// later returns for fast scrolling.
				sectionPositions.add(new Integer(displayIndex));

				BaseCode separatorCode = new BaseCode();
				separatorCode.setNumber(lastSectionChar);
				separatorCode.setDesc(currentSectionChar);
				separatorCode.setTitleCode(true);
				
				newList.addElement(separatorCode);
				// The separator gets its own FALSE entry to keep checkStates aligned with newList.
				checkStates.addElement(Boolean.FALSE);
	
				titleRows.addElement(new Integer(displayIndex));
				displayIndex++;
				
			} 

			newList.addElement(currentCode);
			checkStates.addElement(Boolean.FALSE);
			displayIndex++;
		}
			
		// The fast scroll thumb stays visible only when at least one section exists.
		listView.setFastScrollAlwaysVisible(!sectionTitles.isEmpty());

		displayedItems.removeAll();
		selectedIndex = -1;
		

		displayedItems.addAll(newList);
		
		// Copies the separator positions into nonSelectableRows; no sections gives null, which
		// leaves every row selectable.
		if(titleRows.size() > 0) {
			int[] indices = new int[titleRows.size()];
			
			for(int ii = 0; ii < titleRows.size(); ii++) {
				indices[ii] = ((Integer)titleRows.elementAt(ii)).intValue();
			}
			
			setNonSelectableRows(indices);
		} else {
			setNonSelectableRows(null);
		}
	}
	
	public void refreshListView() {
		listView.invalidateViews();
			
	}
	/**
	 * Serves displayedItems as rows and sectionTitles as the fast scroll index; reads of
	 * displayedItems are synchronized on that vector.
	 */
	public class CodeListAdapter extends ArrayAdapter implements SectionIndexer {
		
		public LayoutInflater inflater;
		   
		public CodeListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			inflater = LayoutInflater.from(context);			
		}

		public int getCount() {
			synchronized (displayedItems) {
				int count = (displayedItems != null) ? displayedItems.size() : 0;
				
				// An empty list still reports one row, and getItem returns null for it, so getView
				// shows the "No matching results..." placeholder.
				return count == 0 ? 1 : count;
			}
		}

		public Object getItem(int pos) {
			synchronized (displayedItems) {
				return (displayedItems != null && pos >= 0 && pos < displayedItems.size()) 
					? displayedItems.get(pos) 
					: null;
			}
		}

		public long getItemId(int pos) {
			return pos;
		}

		/**
		 * Reports a single view type; getView inflates a fresh layout for each call.
		 */
		public int getItemViewType(int arg0) {
			return 1;
		}

		public boolean isEnabled(int position) {
			return true;
		}
		
		public View getView(final int position, View convertView, ViewGroup parent) {
		
			View v;
			
			Object item = getItem(position);

			if (item != null && item instanceof BaseCode && ((BaseCode) item).isTitleCode()) {
				// Separator row
				v = inflater.inflate(R.layout.cpt_list_separator, parent, false);

				TextView separatorText = (TextView)v.findViewById(R.id.separator_text);
				separatorText.setText(((BaseCode)item).getDesc());
			
				
			} else {
			
				if ( null != item ) {
					Boolean state = Boolean.FALSE;
					
					BigVector checkList = checkStates;
					
					// A missing or null state is drawn as unchecked.
					if(checkList != null && position < checkList.size()) {
						state = (Boolean)checkList.elementAt(position);
						state = state != null ? state : Boolean.FALSE;
					}
					
						v = inflater.inflate(R.layout.cpt_list_item_no_mod, parent, false);
					
						ImageView check = (ImageView)v.findViewById(R.id.code_check);
						
						TextView description = (TextView)v.findViewById(R.id.code_description);
						description.setLines(2);
						
						// The row at selectedIndex is drawn in blue, whether it was reached by a
						// tap or by a long press.
						if(position == selectedIndex) {
							description.setTextColor(Color.BLUE);
						} else {
							description.setTextColor(Color.BLACK);
						}

						Bitmap image;
						if (item instanceof BaseCode) {
							String code = ((BaseCode)item).getNumber();
							String desc = ((BaseCode)item).getDesc();
	
							// Default codes get a "*" prefix; with numbers shown, number "123" and
							// description "Sample" become "123 : Sample", or "*123 : Sample" for a
							// default code.
							String outsidePrefix = ((BaseCode) item).isDefaultCode() ? "*" : "";
							
							String descriptionText = settingsManager.isHideCodeNumbers() ? outsidePrefix + desc : outsidePrefix + code + " : " + desc;

							check.setVisibility(View.VISIBLE);
							
							image = BitmapFactory.decodeResource(getResources(), 
									state.booleanValue() ? R.drawable.icon_check_active : R.drawable.icon_check);
							check.setImageBitmap(image);
							
							description.setText(descriptionText);
		
							v.setBackgroundColor(0x00000000);
						} else {
							// Reached only for a non-null item that is not a BaseCode.
							check.setVisibility(View.INVISIBLE);
							description.setText("No match found."); 
							v.setBackgroundColor(0x00000000);
						}
		
						computeTextLines(description);
					
		
			
			} else { 
				// Placeholder row for the null item returned when displayedItems is empty.
				v = inflater.inflate(R.layout.cpt_list_item, parent, false);
				
				ImageView check = (ImageView)v.findViewById(R.id.code_check);
				
				TextView description = (TextView)v.findViewById(R.id.code_description);
				
				v.setBackgroundColor(0x00000000);
				
				check.setVisibility(View.INVISIBLE);
				description.setText("No matching results...");
			}
			}
			
			// Lets the SwipeListView apply its stored per-position cell state to the freshly
			// inflated row.
			listView.restoreCellState(v, position);
			
			return v;
		}
		
		@Override
		public int getPositionForSection(int section) {
			// A section past the end gives 0, and a stored position past the last row is clamped:
			// with 5 rows, a stored position 7 returns 4.
			synchronized (displayedItems) {
				synchronized (sectionTitles) {
					if(section > sectionPositions.size()-1) {
						return 0;
					}
					
					int pos = sectionPositions.get(section).intValue();
					
					if(pos >= displayedItems.size()) {
						pos = displayedItems.size() - 1;
					}
					
					return pos;
				}
			}
		}

		@Override
		public int getSectionForPosition(int position) {
			return 1;
		}

		@Override
		public Object[] getSections() {
			// Copies the titles into an array of the same order, so section i matches
			// sectionPositions i.
			synchronized (sectionTitles) {
				String[] sections = new String[sectionTitles.size()];
				for(int ii = 0; ii < sectionTitles.size(); ii++) {
					sections[ii] = sectionTitles.get(ii);
					
				}
				
				return (Object[]) sections;
			}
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
		public int getViewTypeCount() {
			return super.getViewTypeCount();
		}

		@Override
		public boolean hasStableIds() {
			// Ids equal positions, which refreshCheckboxes reassigns on each rebuild.
			return true;
		}
	}
	
	public SwipeListView listView;
	public ImageView sortButton;
	public boolean dementiaMode = false;
	
	/**
	 * Parallel lists filled by refreshCheckboxes: sectionTitles i is the character of the
	 * separator at display position sectionPositions i.
	 */
	public ArrayList<String> sectionTitles = new ArrayList<String>();
	public ArrayList<Integer> sectionPositions = new ArrayList<Integer>();

    /**
     * Builds a non-cancelable sort dialog, preset from the saved order settings; OK is handled by
     * DocumentSortDialogListener and Cancel by DocumentCodeNoOpListener.
     */
    public static void showSortDialog(DocumentCodeScreen docCodeScreen) {

    	final boolean hideNumberDescription = docCodeScreen.settingsManager.isHideCodeNumbers();
    	
    	// Create view on which the radio buttons will be put
		LayoutInflater layoutInflater = LayoutInflater.from(docCodeScreen);	
		// With numbers hidden, the description-only layout is used, and the code/description radio
		// buttons are not looked up below.
		View view = layoutInflater.inflate(!hideNumberDescription ? R.layout.sortcodes : R.layout.sortcodes_description_only, null);
		
		
		// Set radio button selection according to saved settings
		int orderType = docCodeScreen.settingsManager.getOrderCodesType();
		boolean orderAsc = docCodeScreen.settingsManager.isOrderCodesAsc();
		
    	// Order type 1 checks "sort by code"; any other value checks "sort by description".
    	if(!hideNumberDescription) {
    		((RadioButton)view.findViewById(R.id.radio_sort_by_code)).setChecked(orderType == 1);
    		((RadioButton)view.findViewById(R.id.radio_sort_by_description)).setChecked(orderType != 1);
    	}
    	
    	((RadioButton)view.findViewById(R.id.radio_sort_descending)).setChecked(!orderAsc);
    	((RadioButton)view.findViewById(R.id.radio_sort_ascending)).setChecked(orderAsc);

    	// Create new dialog
    	AlertDialog dialogDetails = new AlertDialog.Builder(docCodeScreen._this) 
		    .setIcon(R.drawable.alert_dialog_icon) 
		    .setCancelable(false)
		    .setTitle(docCodeScreen.getResources().getString(R.string.DIALOG_PROMPT_SORT_CODES)) 
		    .setView(view) 
		    .setPositiveButton(R.string.alert_dialog_ok, new DocumentSortDialogListener(docCodeScreen, hideNumberDescription)) 
		    .setNegativeButton(R.string.alert_dialog_cancel, new DocumentCodeNoOpListener(docCodeScreen)) 
		    .create(); 
    	
		// Because setCancelable(false) is set, the dialog closes only through its OK or Cancel
		// button.
		dialogDetails.show();
    }
}
