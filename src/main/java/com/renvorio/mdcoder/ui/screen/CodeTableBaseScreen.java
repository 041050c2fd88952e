/*
 * Provides the shared base for the code-picking screens: a swipeable list of ICD, modifier, CPT or
 * category rows with section separators, a check mark on each row and, on CPT screens, a repeat
 * count. onCreate reads the enable flags from the intent extras, inflates the layout, wires the
 * buttons and list listeners, and starts a search thread. refreshCheckboxes rebuilds m_drilldown's
 * rows from drilldownSource, the current selections and the patient's recent codes. While doing so
 * it keeps m_checkboxes and, on CPT screens, codeCounts at the same indexes as those rows, and
 * records where the fast-scroll sections start. CodeListAdapter draws straight from that shared
 * state, toggleCheckbox changes one check within the limit for the screen kind, and
 * saveCurrentScreenSelection writes the checked rows back to the code manager or the current
 * CodeSelection. onClose turns the request code and the completion flag into an activity result.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import app.ui.handlers.CodeTableSearchThread;
import app.util.DataHelpers;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.model.BaseIcdEnabled;
import com.renvorio.mdcoder.dao.model.CodeSelection;
import com.renvorio.mdcoder.dao.model.FollowUpCodeSet;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.PrimaryKeyPool;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.CodeSelectionUtil;
import com.renvorio.mdcoder.util.PicklistUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.SynchronizedQueue;
import com.renvorio.mdcoder.util.ThreadHelperUtil;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.CodeListItem;
import com.zentedor.mdcoder.dao.model.Drilldown;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Modifier;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public abstract class CodeTableBaseScreen extends BaseCodeActionScreen {

	/**
	 * Screen kinds held in m_currentScreen. updateSearchResultType chooses one from the type of
	 * the first source code, and refreshCheckboxes, the adapter and toggleCheckbox each branch on
	 * it.
	 */
	public static final int CODESCREEN_NONE = 0;
	public static final int CODESCREEN_CATEGORY = 1;
	public static final int CODESCREEN_CPT = 2;
	public static final int CODESCREEN_ICD = 3;
	public static final int CODESCREEN_MODIFIER = 4;
	public static final int CODESCREEN_ICD_CATEGORY = 5;

	public int m_currentScreen = CODESCREEN_NONE; // NONE, CATEGORY, CPT,ICD,MOD, ICD_CATEGORY
	/**
	 * When true, separators group codes by their whole category string; when false they group by
	 * the first character of the number or of the description.
	 */
	public boolean useCategories = false;
	public boolean m_proceedWithSelectMOD = false;
	public boolean m_enableSelectICD = true;
	public boolean m_enableSelectMOD = true;
	public boolean m_enableSearchCPT = true;
	public boolean m_enableFavCPT = true;
	public boolean multiCptEnabled = true;
	/**
	 * When true, toggleFavCodeSearch does not save the selection before it rebuilds the list.
	 * copyStateToScreen also passes it on to the next screen.
	 */
	public boolean enableSingleSelect = false;
	/**
	 * isAllowMultiCharge returns this only while the charge key pool still has a key to hand out.
	 */
	public boolean allowMultiCharge = true;
	/**
	 * In search mode no patient is read, nothing is saved, toggling never changes a check and the
	 * check icons are hidden on every row.
	 */
	public boolean searchMode = false;

	/**
	 * Rows actually on screen: a copy of drilldownSource whose code list is replaced by the rows
	 * built in refreshCheckboxes, headers included. While it is null the adapter shows one status
	 * row.
	 */
	public Drilldown m_drilldown;
	/**
	 * Set true in onCreate and false by updateTable. getDrilldownStatus shows the loading message
	 * while it is true and the connection is up.
	 */
	public boolean m_loading = true;
	public boolean isConnected = true; // Assume user is initially online.
	/**
	 * Compared with MODIFIER, ignoring case, in updateSearchResultType to tell modifier lists from
	 * CPT lists when the rows have type CODE.
	 */
	public String m_searchType = "";
	/**
	 * One Boolean per displayed row at the same index as m_drilldown's rows on ICD, modifier and
	 * CPT screens, false for headers. On other screens it stays empty after updateTable and the
	 * adapter treats every row as unchecked.
	 */
	public BigVector m_checkboxes = new BigVector();
	/**
	 * Entries are added only on CPT screens: 1 for headers and unselected rows, the stored
	 * duplicate count for selected codes. getView reads it by row position.
	 */
	public BigVector codeCounts = new BigVector(); // this will store the number of times that a code is duplicated on a single
														// charge
	public int m_maxCheckboxTrue = 12;
	/**
	 * Seeded with the number of codes already selected on every rebuild, then raised or lowered by
	 * one per check or uncheck in toggleCheckbox. It is compared against m_maxCheckboxTrue.
	 */
	public int m_numCheckboxTrue = 0;
	public String m_id;
	public String m_parentId;

	public SwipeListView m_fieldList;

	/**
	 * Set in onCreate from the subclass type. It picks the layout that has the favourites search
	 * field and turns on that field's setup.
	 */
	public boolean isFavoriteScreen = false;
	/**
	 * Row toggled last. On CPT screens a checked row is unchecked only when it was also the row
	 * toggled just before, so the first tap on an already-checked row only marks it.
	 */
	public int lastSelectedCode = -1;
	/**
	 * Row drawn in blue by getView; -1 means none. getSelectedIndex returns it to toggleCheckbox,
	 * saveCurrentScreenSelection and allowToggleCodeCount.
	 */
	public int currentSelectedIndex = -1;
	public boolean m_completed = false;
	/**
	 * Fast-scroll section titles, rebuilt on each refresh. The entry at each index belongs to the
	 * row index stored at the same index in sectionPositions.
	 */
	public ArrayList<String> sectionTitles = new ArrayList<String>();
	/**
	 * First row of each section; getPositionForSection reads it.
	 */
	public ArrayList<Integer> sectionPositions = new ArrayList<Integer>();
	public ImageView favoritesButton, searchButton, sortButton;

	/**
	 * Source rows before headers are added. During a favourites search it holds the filtered copy
	 * made by searchForFavCodeValue.
	 */
	public Drilldown drilldownSource;
	/**
	 * Unfiltered source saved when a favourites search first opens or runs. It is restored into
	 * drilldownSource when the search closes, and it is never cleared afterwards.
	 */
	public Drilldown drilldownSourceSearchPlaceholder;
	/**
	 * Row indexes of the header rows from the last rebuild, or null when there were none.
	 */
	public int[] nonSelectableRows;
	/**
	 * Assigned only on favourite screens; on other screens it is null.
	 */
	public EditText favCodeFieldSearch;
	public boolean favSearchActive = false;
	/**
	 * The text watcher appends the whole field text here on each edit. onDestroy appends an empty
	 * string after it stops the search thread.
	 */
	public SynchronizedQueue searchTextQueue = new SynchronizedQueue();
	/**
	 * Read from the patient manager only outside search mode; it stays null in search mode.
	 */
	public Patient selectedPatient;

	/**
	 * Kept from onCreate so that updateSearchResultType can reconfigure the header when the screen
	 * kind changes.
	 */
	public View contentView = null;

	public ThreadHelperUtil refreshThread = null;

	/**
	 * Called from onCreate with the inflated view, and again from updateSearchResultType whenever
	 * a non-empty result decides the screen kind.
	 */
	public abstract void configureActionHeader(final View view);

	/**
	 * saveCurrentScreenSelection stores nothing when this returns false; the base version always
	 * accepts.
	 */
	public boolean validate() {
		return true;
	}

	public abstract void addFavoriteButtonClicked();

	public abstract void addModifierButtonClicked();

	public abstract void addMoreButtonClicked();

	public abstract void deleteButtonClicked();

	/**
	 * Front-view clicks pass true for isScrolling, and the row buttons in getView pass false just
	 * before their own action runs.
	 */
	public abstract void toggleSelectedItem(View item, int index, boolean isScrolling);

	/**
	 * Asked only for real code rows that are not headers. The swipe listener hands the returned
	 * value straight to the list as the swipe mode.
	 */
	public int handleOnChangeSwipeMode(BaseSwipeListViewListener listener, int position) {
		return -1;
	}

	/**
	 * Handlers for the three header buttons wired in onCreate. didClickSearch also runs when the
	 * favourites keyboard sends its search action.
	 */
	public abstract void didClickFavorites();

	public abstract void didClickSearch();

	public abstract void didClickSort();

	// clears the selection and rebuilds the table of the given screen
	public static void resetSelectionAndUpdate(CodeTableBaseScreen screen) {
		// The index is dropped before the rebuild because the same index can point at a different
		// row once the rows are rebuilt.
		screen.setSelectedIndex(-1);
		screen.updateTable();
	}

	/**
	 * The following method will apply to all cpt code screens to enable/disable the toggle drilldown code count.
	 */
	@Override
	public boolean allowToggleCodeCount() {

		// A count may be changed only on a CPT screen with multi-CPT enabled, and only for a
		// checked row. The index must fall inside both m_checkboxes and codeCounts because the
		// count sits at the same index as the check. With no selection, index -1, the result is
		// false.
		if (m_currentScreen == CODESCREEN_CPT && multiCptEnabled) {

			int currentIndex = getSelectedIndex();
			if (currentIndex >= 0 && currentIndex < m_checkboxes.size()) {

				if ((currentIndex >= 0) && (currentIndex < codeCounts.size())) {

					// The check value is returned as it is, so this branch only ever returns true.
					if ((Boolean) m_checkboxes.elementAt(currentIndex)) {
						return (Boolean) m_checkboxes.elementAt(currentIndex);
					}
				}
			}
		}

		return false;
	}

	public void asyncClearFavCodeSearchResult(final boolean clearSearch) {
		// Posted to the UI handler so that callers on other threads, such as the search thread
		// this screen hands itself to, can ask for the change. The field and the list are only
		// touched inside run.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				if (favSearchActive && clearSearch) {
					// The text is emptied before the toggle while favSearchActive is still true.
					// The watcher therefore neither reopens the search nor queues the empty text,
					// and the toggle then closes the search and restores the placeholder.
					favCodeFieldSearch.setText("");
					toggleFavCodeSearch();
				}
			}
		});
	}

	public void asyncRefreshListViewData() {
		// Posts refreshListViewData to the UI handler.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				refreshListViewData();
			}
		});
	}

	public void asyncRefreshTableSearchList() {
		// Posts a selection reset and a full rebuild to the UI handler.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				resetSelectionAndUpdate(CodeTableBaseScreen.this);
			}
		});
	}

	@Override
	public BigVector getCodeCounts() {
		return codeCounts;
	}

	/**
	 * With no charge key pool, or none left, multi-charge is refused whatever the flag says.
	 */
	public boolean isAllowMultiCharge() {
		PrimaryKeyPool chargePkPool = primaryKeyPoolManager.getChargePkPool();
		if (chargePkPool != null && chargePkPool.hasNextKey()) {
			return allowMultiCharge;
		}
		return false;
	}

	/**
	 * Handles the text changed event for the search field in the favorites code screens
	 */

	public class FavCodeSearchTextWatcher implements TextWatcher {
		public FavCodeSearchTextWatcher() {
		}

		/**
		 * Opens the search on the first edit, then queues the whole current text rather than only
		 * the change. Empty text queues nothing, so clearing the field does not start a search.
		 */
		@Override
		public void afterTextChanged(Editable arg0) {

			// toggle the search if it isn't already
			if (!favSearchActive) {
				toggleFavCodeSearch();
			}

			// get what's currently in the text field and queue it for the search
			String searchString = favCodeFieldSearch.getText().toString();
			if (!StringUtil.isEmpty(searchString)) {
				searchTextQueue.add(searchString);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence text, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence text, int start, int before, int count) {
		}
	}

	/**
	 * Sets up the screen in a fixed order: flags from extras, layout, list and buttons, content
	 * view, favourites search field, patient label, header, and last the search thread, so the
	 * thread starts only after every field above is assigned.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// determine what sort of screen we will be setting up
		// favorites or not
		if (this instanceof ChargeCPTFavScreen || this instanceof ChargeICD9FavScreen || this instanceof ChargeModifierFavScreen) {
			isFavoriteScreen = true;
		}

		// read in the enable flags
		allowMultiCharge = true;
		// Both defaults are reset before the extras are read, so a missing key leaves these
		// values.
		searchMode = false;
		favCodeFieldSearch = null;

		// The screen must be started with extras. Each flag below changes only when its key is
		// present; otherwise the field keeps its initial value.
		Bundle bundle = getIntent().getExtras();

		// AllEnableOptions sets the ICD, modifier, CPT search and CPT favourite flags together,
		// and the specific keys read after it override it. Example: AllEnableOptions false with
		// EnableSelectICD true leaves only ICD selection enabled.
		if (bundle.containsKey("AllEnableOptions")) {
			m_enableSelectICD = bundle.getBoolean("AllEnableOptions");
			m_enableSelectMOD = m_enableSelectICD;
			m_enableSearchCPT = m_enableSelectICD;
			m_enableFavCPT = m_enableSelectICD;
		}
		if (bundle.containsKey("EnableSelectICD")) {
			m_enableSelectICD = bundle.getBoolean("EnableSelectICD");
		}
		if (bundle.containsKey("EnableSelectMOD")) {
			m_enableSelectMOD = bundle.getBoolean("EnableSelectMOD");
		}
		if (bundle.containsKey("EnableSearchCPT")) {
			m_enableSearchCPT = bundle.getBoolean("EnableSearchCPT");
		}
		if (bundle.containsKey("EnableFavCPT")) {
			m_enableFavCPT = bundle.getBoolean("EnableFavCPT");
		}
		if (bundle.containsKey("EnableMultiCPT")) {
			multiCptEnabled = bundle.getBoolean("EnableMultiCPT");
		}
		if (bundle.containsKey("EnableSingleSelect")) {
			enableSingleSelect = bundle.getBoolean("EnableSingleSelect");
		}
		if (bundle.containsKey("AllowMultiCharge")) {
			allowMultiCharge = bundle.getBoolean("AllowMultiCharge");
		}
		// set the search mode flag
		if (bundle.containsKey("SearchMode")) {
			searchMode = bundle.getBoolean("SearchMode");
		}

		// build the view now
		LayoutInflater inflater = LayoutInflater.from(this);
		View v = null;
		// Only the favourites layout contains the search field and its cancel button that are
		// looked up further down.
		if (this.isFavoriteScreen) {
			v = inflater.inflate(R.layout.cpt_codes_with_search_activity, null);
		} else {
			v = inflater.inflate(R.layout.cpt_codes_activity, null);
		}

		// In search mode selectedPatient stays null, and the label shows the search mode text
		// instead of a name.
		if (!searchMode) {
			selectedPatient = patientManager.getCurrentPatient();
		}

		// sets the field list view
		m_fieldList = (SwipeListView) v.findViewById(android.R.id.list);

		// get references to action buttons
		favoritesButton = (ImageView) v.findViewById(R.id.goto_favorite_button);
		searchButton = (ImageView) v.findViewById(R.id.goto_search_button);
		sortButton = (ImageView) v.findViewById(R.id.goto_sort_button);

		favoritesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didClickFavorites();
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didClickSearch();
			}
		});

		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				didClickSort();
			}
		});

		// The sort button is hidden where drilldown order must be kept, the same case in which
		// refreshCheckboxes adds no letter separators.
		if (settingsManager.isDontSortDrilldowns() && this instanceof ChargeDrilldownScreen) {
			sortButton.setVisibility(View.INVISIBLE);
		}

		// The layout id is only the ArrayAdapter base requirement; getView inflates its own
		// layouts for each row.
		m_fieldList.setAdapter(new CodeListAdapter(this, R.layout.cpt_list_item));
		// The fast-scroll bar reads its sections from the adapter's SectionIndexer methods.
		// refreshCheckboxes later turns always-visible off when there are no sections.
		m_fieldList.setFastScrollEnabled(true);
		// Show scrollbar All the time instead of only while user interacting with a scrollable list
		m_fieldList.setFastScrollAlwaysVisible(true);
		// The list keeps no choice state of its own; the checks live in m_checkboxes and the
		// highlight in currentSelectedIndex.
		m_fieldList.setChoiceMode(ListView.CHOICE_MODE_NONE);

		// listener for the swipe and click events of the list rows
		m_fieldList.setSwipeListViewListener(new BaseSwipeListViewListener() {
			// Most callbacks here only log; the click, scroll and swipe-mode callbacks change
			// state.
			public void onOpened(int position, boolean toRight) {
				Log.debug(String.format("onOpened %d %b", position, toRight));
			}

			public void onClosed(int position, boolean fromRight) {
				Log.debug(String.format("onClosed %d %b", position, fromRight));
			}

			public void onListChanged() {
				Log.debug(String.format("onListChanged"));
			}

			public void onMove(int position, float x) {
				Log.debug(String.format("onMove %d %f", position, x));
			}

			public void onStartOpen(int position, int action, boolean right) {
				Log.debug(String.format("onStartOpen %d - action %d", position, action));
			}

			public void onStartClose(int position, boolean right) {
				Log.debug(String.format("onStartClose %d", position));
			}

			public void onClickFrontView(int position) {
				// only code list items react to a click
				if (m_fieldList.getItemAtPosition(position) instanceof CodeListItem) {
					// The base swipe handling runs first, then the subclass toggles the row, with
					// the list position used as the index into m_drilldown and m_checkboxes.
					super.onClickFrontView(position);
					toggleSelectedItem(m_fieldList.getChildAt(position), position, true);
				}
			}

			public void onClickBackLeftView(int position) {
			}

			public void onClickBackRightView(int position) {
			}

			public void onDismiss(int[] reverseSortedPositions) {
				Log.debug(String.format("onDismiss %s", java.util.Arrays.toString(reverseSortedPositions)));
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Focus is cleared as soon as the user starts dragging the list; idle and fling
				// change nothing.
				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					clearFocus();
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					break;
				}
			}

			public int onChangeSwipeMode(int position) {
				// the list contains objects of several types, it must check first for a CodeListItem
				if (!(m_fieldList.getItemAtPosition(position) instanceof CodeListItem)) {
					return SwipeListView.SWIPE_MODE_NONE;
				}
				
				// logic to determine swipe mode
				CodeListItem cli = (CodeListItem) m_fieldList.getItemAtPosition(position);
				if (cli.isTitleCode()) {
					// no swipe allowed on headers
					return SwipeListView.SWIPE_MODE_NONE;
				}
				
				// Rows that are not code items and header rows never swipe; every other row's mode
				// comes from the subclass, which also receives this listener.
				return CodeTableBaseScreen.this.handleOnChangeSwipeMode(this, position);
			}
		});

		// The content view is set before the favourites field and the label are filled, and before
		// configureActionHeader receives the same view.
		setContentView(v);

		contentView = v; // Save the view for later use.
		
		// Focus stays on the list rather than moving to the buttons inside the rows.
		m_fieldList.setItemsCanFocus(false);
		// set the loading flag
		m_loading = true;

		// get references to text fields
		TextView patient_name_label = (TextView) v.findViewById(R.id.patient_name_label);

		// special initialization for the favorites screens
		if (this.isFavoriteScreen) {
			// Favourite screens only: the field drives the filter through the watcher, and focus
			// changes and the cancel button open and close the search.
			favCodeFieldSearch = (EditText) v.findViewById(R.id.fav_code_list_search);
			favCodeFieldSearch.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// consume the enter key
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						// Every Enter event is consumed, so the key never reaches the single-line
						// field.
						return true;
					}
					return false;
				}
			});

			favCodeFieldSearch.setSingleLine();
			favCodeFieldSearch.setText("");
			favCodeFieldSearch.addTextChangedListener(new FavCodeSearchTextWatcher());
			// Gaining focus opens the search. Losing focus only hides the keyboard, so the filter
			// stays applied.
			favCodeFieldSearch.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if ((v == favCodeFieldSearch)) {
						if (hasFocus) {
							// open the search if it isn't already
							if (!favSearchActive) {
								toggleFavCodeSearch();
							}
						} else {
							hideKeyboard(v);
						}
					}
				}
			});
			// The keyboard's search action runs the same handler as the header search button.
			favCodeFieldSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_SEARCH) {
						didClickSearch();
						return true;
					}
					return false;
				}
			});

			Button searchCancelButton = (Button) v.findViewById(R.id.fav_code_cancel_list_search_button);
			searchCancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// As in asyncClearFavCodeSearchResult, the text is cleared while the search is
					// still active so that the watcher neither reopens it nor queues a search.
					if (favSearchActive) {
						favCodeFieldSearch.setText("");
						toggleFavCodeSearch();
					}
				}
			});
		}

		// set the patient name label
		if (!searchMode) {
			// The label is first name, a space and last name; with no current patient it is empty.
			patient_name_label.setText((selectedPatient != null ? selectedPatient.getFirstName() + " " + selectedPatient.getLastName() : ""));
		} else {
			// In search mode the label shows a fixed text in the grey list colour with a normal
			// typeface.
			patient_name_label.setText("Code Search Mode");
			patient_name_label.setTextColor(getResources().getColor(R.color.list_item_grey_text));
			patient_name_label.setTypeface(null, Typeface.NORMAL);
		}

		// looks like we need to set the proper header from here
		// even though it may not yet be available yet
		configureActionHeader(v);

		// set up and start the search thread
		refreshThread = new CodeTableSearchThread(this);
		// The keep-running flag is set before start; onDestroy clears it.
		refreshThread.setKeepRunning(true);
		refreshThread.start();
	}

	/**
	 * Writes the flags under the same keys that onCreate reads, so the next screen inherits them.
	 * AllowMultiCharge and AllEnableOptions are not written, so the next screen starts with its
	 * own defaults for those.
	 */
	public void copyStateToScreen(Intent intent) {
		if (intent != null) {
			intent.putExtra("EnableSelectICD", m_enableSelectICD);
			intent.putExtra("EnableSelectMOD", m_enableSelectMOD);
			intent.putExtra("EnableSearchCPT", m_enableSearchCPT);
			intent.putExtra("EnableFavCPT", m_enableFavCPT);
			intent.putExtra("EnableSingleSelect", enableSingleSelect);
			intent.putExtra("EnableMultiCPT", multiCptEnabled);
			intent.putExtra("SearchMode", searchMode);
		}
	}

	/**
	 * Rebuilds every displayed row and the state kept at the same indexes. Each branch adds, in
	 * order, a SELECTED CODES header with the selected codes, a RECENTLY USED CODES header with
	 * recent codes not already selected, an optional DRILL DOWN header, and then the source codes
	 * with separators. The counter ii always equals the number of rows added so far, so it is the
	 * index the next row receives; sectionPositions and spacers record it for each header.
	 */
	public void refreshCheckboxes() {

		// ICD branch: selections come from the current CodeSelection, and recent codes come from
		// the current patient.
		if ((m_checkboxes != null) && (m_currentScreen == CODESCREEN_ICD)) {
			CodeSelection cur_sel = CodeSelectionUtil.getCurrentSelection();

			// Seeding the counter with the selected count makes the limits in toggleCheckbox
			// include codes chosen earlier.
			m_numCheckboxTrue = cur_sel.getIcds().size();

			// construct the list of events that match the search results
			m_checkboxes.removeAll();
			sectionTitles.clear();
			sectionPositions.clear();

			// used to keep track of which headers are nonselectable
			BigVector spacers = new BigVector();
			int ii;
			BigVector items = new BigVector();
			BigVector filtered_icds = new BigVector();

			// The header is added only when something is selected, and it always sits at row 0, so
			// ii starts at 1. Example: two selected codes give the header at 0, the codes at 1 and
			// 2, and ii = 3.
			if (m_numCheckboxTrue > 0) {
				CodeListItem cli = new CodeListItem();
				cli.setType("ICD9");
				cli.setNumber("SC");
				cli.setDesc("SELECTED CODES");
				cli.setTitleCode(true);
				items.addElement(cli);
				m_checkboxes.addElement(false);
				spacers.addElement(new Integer(0));
				sectionTitles.add("SC");
				sectionPositions.add(new Integer(0));

				ii = 1;
			} else {
				ii = 0;
			}

			// Selected codes start checked, and they are also kept in filtered_icds so that
			// matching source rows further down are not shown twice.
			for (int icd_idx = 0; icd_idx < m_numCheckboxTrue; icd_idx++) {
				ICD9 icd = (ICD9) cur_sel.getIcds().elementAt(icd_idx);

				CodeListItem cli = new CodeListItem();
				cli.setType("ICD9");
				cli.setNumber(icd.getNumber());
				cli.setDesc(icd.getDesc());
				cli.setSelectedCode(true);

				items.addElement(cli);
				filtered_icds.addElement(cli);
				m_checkboxes.addElement(true);
				ii++;
			}

			if (!searchMode) {
				Patient cur_patient = patientManager.getCurrentPatient();
				// Recent codes are shown only when the patient has some and the settings do not
				// hide them.
				if (cur_patient.getMostRecentlyUsedIcd() != null && !cur_patient.getMostRecentlyUsedIcd().isEmpty()
						&& !settingsManager.isHideRecentlyIcdUsedCodes()) {
					CodeListItem cli = new CodeListItem();
					cli.setType("ICD9");
					cli.setNumber("RC");
					cli.setDesc("RECENTLY USED CODES");
					cli.setTitleCode(true);
					items.addElement(cli);
					m_checkboxes.addElement(false);
					spacers.addElement(new Integer(ii));
					sectionTitles.add("RC");
					sectionPositions.add(new Integer(ii));
					ii++;

					int size = cur_patient.getMostRecentlyUsedIcd().size();

					for (int icd_idx = 0; icd_idx < size; icd_idx++) {
						ICD9 icd = (ICD9) cur_patient.getMostRecentlyUsedIcd().elementAt(icd_idx);

						String icd_number = icd.getNumber();
						String icd_desc = icd.getDesc();

						boolean isNotSelected = false;

						// discard the code if it appears as a current
						// icd
						for (int cur_idx = 0; cur_idx < m_numCheckboxTrue; cur_idx++) {
							// A recent code is dropped only when both number and description equal
							// those of a selected code; a code with the same number but another
							// description is still listed.
							if (icd_number.equals(((ICD9) cur_sel.getIcds().elementAt(cur_idx)).getNumber())
									&& icd_desc.equals(((ICD9) cur_sel.getIcds().elementAt(cur_idx)).getDesc())) {
								isNotSelected = true;
								break;
							}
						}

						// Recent codes that get here start unchecked and carry the default-code
						// flag. They also go into filtered_icds, so the source loop skips them as
						// well.
						if (!isNotSelected) {
							cli = new CodeListItem();
							cli.setType("ICD9");
							cli.setNumber(icd.getNumber());
							cli.setDesc(icd.getDesc());
							cli.setDefaultCode(icd.isDefaultCode());
							cli.setRecentCode(true);

							items.addElement(cli);
							filtered_icds.addElement(cli);
							m_checkboxes.addElement(false);
							ii++;
						}
					}
				}
			}

			// With code numbers hidden, sections always follow the description. Otherwise the
			// setting decides: 1 groups by the first character of the number, and any other value
			// groups by the first character of the description.
			int orderCodesType;
			if (settingsManager.isHideCodeNumbers()) {
				orderCodesType = 0;
			} else {
				orderCodesType = settingsManager.getOrderCodesType();
			}

			// drilldownSource must be set before this branch runs, since its size is read without
			// a check.
			int num = this.drilldownSource.getCodes().size();

			// When drilldowns keep their order on a drilldown screen, one DRILL DOWN header
			// replaces all separators; it is added only if the source has at least one code.
			if (num > 0 && settingsManager.isDontSortDrilldowns() && this instanceof ChargeDrilldownScreen) {
				CodeListItem cli = new CodeListItem();
				cli.setType("ICD9");
				cli.setNumber("DD");
				cli.setDesc("DRILL DOWN");
				cli.setTitleCode(true);
				items.addElement(cli);
				m_checkboxes.addElement(false);
				spacers.addElement(new Integer(ii));
				sectionTitles.add("DD");
				sectionPositions.add(new Integer(ii));
				ii++;
			}

			// Key of the section currently open. It is null before the first separator, so the
			// first shown source code always gets one.
			String old_filter = null;

			// finish out the list of codes
			for (int n = 0; n < num; n++) {

				CodeListItem cli = null;
				Object cli_drilldown = null;
				if (this.drilldownSource.getCodes().elementAt(n) instanceof CodeListItem) {
					cli = (CodeListItem) this.drilldownSource.getCodes().elementAt(n);
					cli_drilldown = cli;
				}

				// First of all, check if the code has been selected already or not.
				// If already selected, copy the key to the selected item
				String check_num = (cli_drilldown != null) ? cli.getNumber() : "-----";
				// Entries that are not CodeListItem are compared using a fixed dash string for
				// both number and description.
				String check_desc = (cli_drilldown != null) ? cli.getDesc() : "-----";
				boolean inFilter = false;

				// A source code already shown as selected or recent is not repeated. Instead the
				// shown row takes the source row's key, unless that row is a linked code.
				for (int ic = 0; ic < filtered_icds.size(); ic++) {
					CodeListItem icd_cli = (CodeListItem) filtered_icds.elementAt(ic);
					if (check_num.equals(icd_cli.getNumber()) && check_desc.equals(icd_cli.getDesc())) {
						if (!icd_cli.isLinkedCode()) {
							icd_cli.setKey((cli_drilldown != null) ? cli.getKey() : "-1");
						}
						inFilter = true;
						break;
					}
				}

				if (!inFilter) {
					// Separators are added only when sorting applies, that is, unless drilldowns
					// keep their order on a drilldown screen.
					if (!settingsManager.isDontSortDrilldowns() || !(this instanceof ChargeDrilldownScreen)) {
						if (old_filter != null) {
							String newFilter;
							if (!useCategories) {
								if (orderCodesType == 1) {
									newFilter = (cli.getNumber() != null && cli.getNumber().length() > 0) ? cli.getNumber().substring(0, 1) : " ";
								} else {
									newFilter = (cli.getDesc() != null && cli.getDesc().length() > 0) ? cli.getDesc().substring(0, 1) : " ";
								}
							} else {
								newFilter = (cli.getCategory() != null && cli.getCategory().length() > 0) ? cli.getCategory() : " ";
							}

							// A code whose key matches the open section, ignoring case, is
							// appended without a separator. Sections follow the source order, so a
							// letter that shows up again later opens a second section. Example by
							// description: Arm, apple, Back gives separator A, Arm, apple,
							// separator B, Back.
							if (old_filter.equalsIgnoreCase(newFilter)) {
								// same section as the previous code, no separator needed
								items.addElement(cli_drilldown);
								m_checkboxes.addElement(false);
								ii++;

								continue;
							}
						}

						if (!useCategories) {
							if (orderCodesType == 1) {
								old_filter = (cli.getNumber() != null && cli.getNumber().length() > 0) ? cli.getNumber().substring(0, 1) : " ";
							} else {
								old_filter = (cli.getDesc() != null && cli.getDesc().length() > 0) ? cli.getDesc().substring(0, 1) : " ";
							}
						} else {
							old_filter = (cli.getCategory() != null && cli.getCategory().length() > 0) ? cli.getCategory() : " ";
						}
						// Blank categories are labelled Uncategorized in this branch; the
						// separator label below gives the same text for a single space.
						if (useCategories && StringUtil.isEmpty(old_filter)) {
							old_filter = "Uncategorized";
						}

						// add the section title
						sectionTitles.add(!useCategories ? old_filter : (old_filter.length() > 0 ? old_filter.substring(0, 1) : " "));
						// Fast-scroll titles are a single character: the letter itself, or the
						// first character of the category.
						sectionPositions.add(new Integer(ii));

						// The separator row's description is the full label and its number is the
						// label's first character when grouping by category, or the letter itself
						// otherwise.
						String sepLabel = useCategories && old_filter.equalsIgnoreCase(" ") ? "Uncategorized" : old_filter;
						cli = new CodeListItem();
						cli.setType("ICD9");
						cli.setNumber(!useCategories ? old_filter : (sepLabel.length() > 0 ? sepLabel.substring(0, 1) : " "));
						cli.setDesc(!useCategories ? old_filter : sepLabel);
						cli.setTitleCode(true);
						items.addElement(cli);

						// add a cooresponding checkbox
						m_checkboxes.addElement(false);

						// Header indexes collected here become nonSelectableRows at the end.
						spacers.addElement(new Integer(ii));
						ii++;

					}

					// Entries that are not CodeListItem are added to the rows unchanged.
					if (cli_drilldown == null) {
						cli_drilldown = this.drilldownSource.getCodes().elementAt(n);
					}

					items.addElement(cli_drilldown);
					m_checkboxes.addElement(false);
					ii++;
				}

			}

			// m_drilldown is a copy of the source whose codes are set to the rows built here; this
			// method does not change the source's code list.
			m_drilldown = this.drilldownSource.copyObject(false);
			m_drilldown.setCodes(items);

			// The fast-scroll bar stays visible only when at least one section exists.
			m_fieldList.setFastScrollAlwaysVisible(!sectionTitles.isEmpty());

			// set the list of headers which are not selectable
			if (spacers.size() > 0) {
				// Header indexes are copied into an int array in the order they were added, which
				// is ascending because ii only grows.
				int[] il = new int[spacers.size()];
				for (int n = 0; n < spacers.size(); n++) {
					il[n] = ((Integer) spacers.elementAt(n)).intValue();
				}
				this.setNonSelectableRows(il);
			} else {
				setNonSelectableRows(null);
			}

		} else if ((m_checkboxes != null) && (m_currentScreen == CODESCREEN_MODIFIER)) {
			// Modifier branch: the same layout as the ICD branch, using the selection's modifiers
			// and the patient's recent modifiers. Recent modifiers do not copy a default-code
			// flag.
			CodeSelection cur_sel = CodeSelectionUtil.getCurrentSelection();

			m_numCheckboxTrue = cur_sel.getModifiers().size();

			// construct the list of events that match the search results
			m_checkboxes.removeAll();
			sectionTitles.clear();
			sectionPositions.clear();

			BigVector spacers = new BigVector();
			int ii;
			BigVector items = new BigVector();
			BigVector filtered_mods = new BigVector();

			// The header sits at row 0 exactly as in the ICD branch, so ii starts at 1 when
			// something is selected.
			if (m_numCheckboxTrue > 0) {
				CodeListItem cli = new CodeListItem();
				cli.setType("ICD9");
				cli.setNumber("SC");
				cli.setDesc("SELECTED CODES");
				cli.setTitleCode(true);
				items.addElement(cli);
				m_checkboxes.addElement(false);
				spacers.addElement(new Integer(0));
				sectionTitles.add("SC");
				sectionPositions.add(new Integer(0));

				ii = 1;
			} else {
				ii = 0;
			}

			for (int mod_idx = 0; mod_idx < m_numCheckboxTrue; mod_idx++) {

				Modifier mod = (Modifier) cur_sel.getModifiers().elementAt(mod_idx);

				CodeListItem cli = new CodeListItem();
				cli.setType("ICD9");
				cli.setNumber(mod.getNumber());
				cli.setDesc(mod.getDesc());
				cli.setSelectedCode(true);

				items.addElement(cli);
				filtered_mods.addElement(cli);
				m_checkboxes.addElement(true);
				ii++;

			}

			// Recent modifiers are hidden in search mode, when the patient has none, or when the
			// settings hide them.
			if (!searchMode) {
				Patient cur_patient = patientManager.getCurrentPatient();
				if (cur_patient.getMostRecentlyUsedMod() != null && !cur_patient.getMostRecentlyUsedMod().isEmpty()
						&& !settingsManager.isHideRecentlyModUsedCodes()) {

					CodeListItem cli = new CodeListItem();
					cli.setType("ICD9");
					cli.setNumber("RC");
					cli.setDesc("RECENTLY USED CODES");
					cli.setTitleCode(true);
					items.addElement(cli);
					m_checkboxes.addElement(false);
					spacers.addElement(new Integer(ii));
					sectionTitles.add("RC");
					sectionPositions.add(new Integer(ii));
					ii++;

					int size = cur_patient.getMostRecentlyUsedMod().size();

					for (int mod_idx = 0; mod_idx < size; mod_idx++) {
						Modifier mod = (Modifier) cur_patient.getMostRecentlyUsedMod().elementAt(mod_idx);
						String mod_number = mod.getNumber();
						String mod_desc = mod.getDesc();

						boolean isNotSelected = false;

						// discard the code if it appears as a current mod
						for (int cur_idx = 0; cur_idx < m_numCheckboxTrue; cur_idx++) {
							// A recent modifier is dropped only when both number and description
							// match a selected one.
							if (mod_number.equals(((Modifier) cur_sel.getModifiers().elementAt(cur_idx)).getNumber())
									&& mod_desc.equals(((Modifier) cur_sel.getModifiers().elementAt(cur_idx)).getDesc())) {
								isNotSelected = true;
								break;
							}
						}

						if (!isNotSelected) {
							cli = new CodeListItem();
							cli.setType("ICD9");
							cli.setNumber(mod.getNumber());
							cli.setDesc(mod.getDesc());
							cli.setRecentCode(true);

							items.addElement(cli);
							filtered_mods.addElement(cli);
							m_checkboxes.addElement(false);
							ii++;
						}
					}
				}
			}

			// decide how the new mods are ordered
			int orderCodesType;
			if (settingsManager.isHideCodeNumbers()) {
				orderCodesType = 0;
			} else {
				orderCodesType = settingsManager.getOrderCodesType();
			}

			int num = this.drilldownSource.getCodes().size();
			if (num > 0 && settingsManager.isDontSortDrilldowns() && this instanceof ChargeDrilldownScreen) {
				CodeListItem cli = new CodeListItem();
				cli.setType("ICD9");
				cli.setNumber("DD");
				cli.setDesc("DRILL DOWN");
				cli.setTitleCode(true);
				items.addElement(cli);
				m_checkboxes.addElement(false);
				spacers.addElement(new Integer(ii));
				sectionTitles.add("DD");
				sectionPositions.add(new Integer(ii));
				ii++;
			}

			String old_filter = null;

			// finish out the list of codes
			for (int mod_idx = 0; mod_idx < num; mod_idx++) {

				CodeListItem cli = null;
				Object cli_drilldown = null;
				if (this.drilldownSource.getCodes().elementAt(mod_idx) instanceof CodeListItem) {
					cli = (CodeListItem) this.drilldownSource.getCodes().elementAt(mod_idx);
					cli_drilldown = cli;
				}

				// First of all, check if the code has been selected already or not.
				// If already selected, copy the key to the selected item
				String check_num = (cli_drilldown != null) ? cli.getNumber() : "-----";
				String check_desc = (cli_drilldown != null) ? cli.getDesc() : "-----";
				boolean inFilter = false;

				// A source modifier that is already shown passes its key to the shown row, unless
				// that row is linked, and is not repeated.
				for (int im = 0; im < filtered_mods.size(); im++) {
					CodeListItem mod_cli = (CodeListItem) filtered_mods.elementAt(im);
					if (check_num.equals(mod_cli.getNumber()) && check_desc.equals(mod_cli.getDesc())) {
						if (!mod_cli.isLinkedCode()) {
							mod_cli.setKey((cli_drilldown != null) ? cli.getKey() : "-1");
						}
						inFilter = true;
						break;
					}
				}

				if (!inFilter) {
					// Separator logic matches the ICD branch, except that a blank category is not
					// first replaced by Uncategorized.
					if (!settingsManager.isDontSortDrilldowns() || !(this instanceof ChargeDrilldownScreen)) {
						if (old_filter != null) {
							String newFilter;
							if (!useCategories) {
								if (orderCodesType == 1) {
									newFilter = (cli.getNumber() != null && cli.getNumber().length() > 0) ? cli.getNumber().substring(0, 1) : " ";
								} else {
									newFilter = (cli.getDesc() != null && cli.getDesc().length() > 0) ? cli.getDesc().substring(0, 1) : " ";
								}
							} else {
								newFilter = (cli.getCategory() != null && cli.getCategory().length() > 0) ? cli.getCategory() : " ";
							}

							if (old_filter.equalsIgnoreCase(newFilter)) {
								// same section as the previous code, no separator needed
								items.addElement(cli_drilldown);
								m_checkboxes.addElement(false);
								ii++;
								continue;
							}
						}

						if (!useCategories) {
							if (orderCodesType == 1) {
								old_filter = (cli.getNumber() != null && cli.getNumber().length() > 0) ? cli.getNumber().substring(0, 1) : " ";
							} else {
								old_filter = (cli.getDesc() != null && cli.getDesc().length() > 0) ? cli.getDesc().substring(0, 1) : " ";
							}
						} else {
							old_filter = (cli.getCategory() != null && cli.getCategory().length() > 0) ? cli.getCategory() : " ";
						}

						// add the section title
						sectionTitles.add(!useCategories ? old_filter : (old_filter.length() > 0 ? old_filter.substring(0, 1) : " "));
						sectionPositions.add(new Integer(ii));

						String sepLabel = useCategories && old_filter.equalsIgnoreCase(" ") ? "Uncategorized" : old_filter;
						cli = new CodeListItem();
						cli.setType("ICD9");
						cli.setNumber(!useCategories ? old_filter : (sepLabel.length() > 0 ? sepLabel.substring(0, 1) : " "));
						cli.setDesc(!useCategories ? old_filter : sepLabel);
						cli.setTitleCode(true);
						items.addElement(cli);

						// add a cooresponding checkbox
						m_checkboxes.addElement(false);

						spacers.addElement(new Integer(ii));
						ii++;

					}

					if (cli_drilldown == null) {
						cli_drilldown = this.drilldownSource.getCodes().elementAt(mod_idx);
					}

					// Each source row added gets an unchecked entry, so m_checkboxes keeps the
					// same indexes as the rows.
					items.addElement(cli_drilldown);
					m_checkboxes.addElement(false);
					ii++;
				}

			}

			// As in the ICD branch, the shown list is a copy of the source carrying the built
			// rows.
			m_drilldown = this.drilldownSource.copyObject(false);
			m_drilldown.setCodes(items);

			m_fieldList.setFastScrollAlwaysVisible(!sectionTitles.isEmpty());

			// set the list of headers which are not selectable
			if (spacers.size() > 0) {
				int[] il = new int[spacers.size()];
				for (int n = 0; n < spacers.size(); n++) {
					il[n] = ((Integer) spacers.elementAt(n)).intValue();
				}
				this.setNonSelectableRows(il);
			} else {
				setNonSelectableRows(null);
			}

		} else {
			// Branch for CPT, category and other screens. Only a CPT screen clears and fills
			// m_checkboxes and codeCounts here; on other screens no checks or counts are added.
			sectionTitles.clear();
			sectionPositions.clear();

			BigVector spacers = new BigVector();
			int ii;
			BigVector items = new BigVector();
			BigVector filteredCpts = new BigVector();
			// The selected and recent sections exist only on CPT screens; elsewhere rows start at
			// index 0.
			if (this.m_currentScreen == CODESCREEN_CPT) {
				m_checkboxes.removeAll();
				codeCounts.removeAll();
				sectionTitles.clear();
				sectionPositions.clear();
				spacers.clear();

				// Selected CPT codes come from the code manager, not from a CodeSelection, and are
				// skipped entirely in search mode.
				if (!searchMode) {
					m_numCheckboxTrue = codeManager.getSelectedCodes().size();

					if (m_numCheckboxTrue > 0) {
						CodeListItem cli = new CodeListItem();
						cli.setType("ICD9");
						cli.setNumber("SC");
						cli.setDesc("SELECTED CODES");
						cli.setTitleCode(true);
						items.addElement(cli);
						m_checkboxes.addElement(false);
						// Headers get a count of 1 so that codeCounts stays at the same indexes as
						// the rows.
						codeCounts.addElement(new Integer(1));
						spacers.addElement(new Integer(0));
						sectionTitles.add("SC");
						sectionPositions.add(new Integer(0));
						ii = 1;

					} else {
						ii = 0;
					}

					for (int cpt_idx = 0; cpt_idx < m_numCheckboxTrue; cpt_idx++) {
						CodeSelection sel = (CodeSelection) codeManager.getSelectedCodes().elementAt(cpt_idx);

						CodeListItem cli = new CodeListItem();
						cli.setType("ICD9");
						cli.setNumber(sel.getCpt().getNumber());
						cli.setDesc(sel.getCpt().getDesc());
						cli.setSelectedCode(true);
						// Facility and non-facility RVU values and the period are copied, so the
						// row label and a later save can use them.
						cli.setTransFacRvu(sel.getCpt().getTransFacRvu());
						cli.setTransNonFacRvu(sel.getCpt().getTransNonFacRvu());
						cli.setPeriod(sel.getCpt().getPeriod());

						items.addElement(cli);
						filteredCpts.addElement(cli);
						// add a cooresponding checkbox
						m_checkboxes.addElement(true);
						// Selected rows carry their duplicate count, which getView shows as an x
						// followed by the count when it is above 1.
						codeCounts.addElement(new Integer(sel.getDuplicateCount()));
						ii++;

					}
				} else {
					ii = 0;
				}

			} else {
				ii = 0;
			}
			if (!searchMode) {
				Patient cur_patient = patientManager.getCurrentPatient();
				// Recent codes appear only on CPT screens outside search mode, when the patient
				// has some and the settings do not hide them.
				if (this.m_currentScreen == CODESCREEN_CPT && cur_patient.getMostRecentlyUsedCpt() != null
						&& !cur_patient.getMostRecentlyUsedCpt().isEmpty() && !settingsManager.isHideRecentlyCptUsedCodes()) {
					CodeListItem cli = new CodeListItem();
					cli.setType("ICD9");
					cli.setNumber("RC");
					cli.setDesc("RECENTLY USED CODES");
					cli.setTitleCode(true);
					items.addElement(cli);
					m_checkboxes.addElement(false);
					codeCounts.addElement(new Integer(1));
					spacers.addElement(new Integer(ii));
					sectionTitles.add("RC");
					sectionPositions.add(new Integer(ii));
					ii++;

					int size = cur_patient.getMostRecentlyUsedCpt().size();

					for (int mrCpt = 0; mrCpt < size; mrCpt++) {
						CPT cpt = (CPT) cur_patient.getMostRecentlyUsedCpt().elementAt(mrCpt);

						String cpt_number = cpt.getNumber();
						String cpt_desc = cpt.getDesc();

						boolean isNotSelected = false;

						// A recent code is dropped when its number and description both match a
						// code selected in the code manager.
						for (int cur_idx = 0; cur_idx < m_numCheckboxTrue; cur_idx++) {
							if (cpt_number.equals(((CodeSelection) codeManager.getSelectedCodes().elementAt(cur_idx)).getCpt().getNumber())
									&& cpt_desc.equals(((CodeSelection) codeManager.getSelectedCodes().elementAt(cur_idx)).getCpt().getDesc())) {
								isNotSelected = true;
								break;
							}
						}

						if (!isNotSelected) {
							cli = new CodeListItem();
							cli.setType("ICD9");
							cli.setNumber(cpt.getNumber());
							cli.setDesc(cpt.getDesc());
							cli.setDefaultCode(cpt.isDefaultCode());
							cli.setRecentCode(true);
							cli.setTransFacRvu(cpt.getTransFacRvu());
							cli.setTransNonFacRvu(cpt.getTransNonFacRvu());
							cli.setPeriod(cpt.getPeriod());

							items.addElement(cli);
							filteredCpts.addElement(cli);
							m_checkboxes.addElement(false);
							codeCounts.addElement(new Integer(1));
							ii++;
						}
					}
				}
			}

			int orderCodesType;
			if (settingsManager.isHideCodeNumbers()) {
				orderCodesType = 0;
			} else {
				orderCodesType = settingsManager.getOrderCodesType();
			}

			String old_filter = null;

			// create an empty drilldown source if none is set
			if (this.drilldownSource == null) {
				this.drilldownSource = new Drilldown();
			}

			int num = this.drilldownSource.getCodes().size();

			// A DRILL DOWN header replaces the letter separators under the same conditions as in
			// the other branches.
			if (num > 0 && settingsManager.isDontSortDrilldowns() && this instanceof ChargeDrilldownScreen) {
				CodeListItem cli = new CodeListItem();
				cli.setType("ICD9");
				cli.setNumber("DD");
				cli.setDesc("DRILL DOWN");
				cli.setTitleCode(true);
				items.addElement(cli);
				m_checkboxes.addElement(false);
				codeCounts.addElement(new Integer(1));
				spacers.addElement(new Integer(ii));
				sectionTitles.add("DD");
				sectionPositions.add(new Integer(ii));
				ii++;
			}

			String cpt_number, cpt_desc;

			for (int cpt_idx = 0; cpt_idx < num; cpt_idx++) {
				CodeListItem cli = null;

				Object rowObj;
				// rowObj stays null for entries that are not CodeListItem; such entries are looked
				// up again before they are added.
				if (this.drilldownSource.getCodes().elementAt(cpt_idx) instanceof CodeListItem) {
					cli = (CodeListItem) this.drilldownSource.getCodes().elementAt(cpt_idx);
					rowObj = cli;
				} else {
					rowObj = null;
				}

				boolean cptInFilter = false;
				// Matching against the shown selected and recent rows only happens on CPT screens
				// that have at least one such row.
				if ((this.m_currentScreen == CODESCREEN_CPT) && !filteredCpts.isEmpty()) {
					cpt_number = ((rowObj != null) ? cli.getNumber() : "-----");
					cpt_desc = ((rowObj != null) ? cli.getDesc() : "-----");

					for (int fcpt = 0; fcpt < filteredCpts.size(); fcpt++) {
						CodeListItem cpt_cli = (CodeListItem) filteredCpts.elementAt(fcpt);
						if (cpt_number.equals(cpt_cli.getNumber()) && cpt_desc.equals(cpt_cli.getDesc())) {
							cptInFilter = true;
							// Besides the key, blank RVU and period values on the shown row are
							// filled in from the source row; values already present are kept.
							if (!cpt_cli.isLinkedCode()) {
								cpt_cli.setKey(((rowObj != null) ? cli.getKey() : "-1"));
							}

							if (StringUtil.isEmpty(cpt_cli.getTransFacRvu()) && !StringUtil.isEmpty((rowObj != null) ? cli.getTransFacRvu() : "")) {
								cpt_cli.setTransFacRvu(((rowObj != null) ? cli.getTransFacRvu() : ""));
							}
							if (StringUtil.isEmpty(cpt_cli.getTransNonFacRvu()) && !StringUtil.isEmpty((rowObj != null) ? cli.getTransNonFacRvu() : "")) {
								cpt_cli.setTransNonFacRvu(((rowObj != null) ? cli.getTransNonFacRvu() : ""));
							}
							if (StringUtil.isEmpty(cpt_cli.getPeriod()) && !StringUtil.isEmpty((rowObj != null) ? cli.getPeriod() : "")) {
								cpt_cli.setPeriod(((rowObj != null) ? cli.getPeriod() : ""));
							}

							break;

						}
					}
				}

				if (!cptInFilter) {
					if (!settingsManager.isDontSortDrilldowns() || !(this instanceof ChargeDrilldownScreen)) {
						// Category screens get no separators at all, only their source rows.
						if (this.m_currentScreen != CODESCREEN_CATEGORY && this.m_currentScreen != CODESCREEN_ICD_CATEGORY) {
							if (old_filter != null) {
								String newFilter;
								if (!useCategories) {
									if (orderCodesType == 1) {
										newFilter = (cli.getNumber() != null && cli.getNumber().length() > 0) ? cli.getNumber().substring(0, 1) : " ";
									} else {
										newFilter = (cli.getDesc() != null && cli.getDesc().length() > 0) ? cli.getDesc().substring(0, 1) : " ";
									}
								} else {
									newFilter = (cli.getCategory() != null && cli.getCategory().length() > 0) ? cli.getCategory() : " ";
								}

								// A code in the open section is appended directly. On non-CPT
								// screens no check or count entry is added for it.
								if (old_filter.equalsIgnoreCase(newFilter)) {
									items.addElement(rowObj);
									if (this.m_currentScreen == CODESCREEN_CPT) {
										m_checkboxes.addElement(false);
										codeCounts.addElement(new Integer(1));
									}
									ii++;

									continue;
								}
							}

							if (!useCategories) {
								if (orderCodesType == 1) {
									old_filter = (cli.getNumber() != null && cli.getNumber().length() > 0) ? cli.getNumber().substring(0, 1) : " ";
								} else {
									old_filter = (cli.getDesc() != null && cli.getDesc().length() > 0) ? cli.getDesc().substring(0, 1) : " ";
								}
							} else {
								old_filter = (cli.getCategory() != null && cli.getCategory().length() > 0) ? cli.getCategory() : " ";
							}

							// add the section title
							sectionTitles.add(!useCategories ? old_filter : (old_filter.length() > 0 ? old_filter.substring(0, 1) : " "));
							sectionPositions.add(new Integer(ii));

							String sepLabel = useCategories && old_filter.equalsIgnoreCase(" ") ? "Uncategorized" : old_filter;
							cli = new CodeListItem();
							cli.setType("ICD9");
							cli.setNumber(!useCategories ? old_filter : (sepLabel.length() > 0 ? sepLabel.substring(0, 1) : " "));
							cli.setDesc(!useCategories ? old_filter : sepLabel);
							cli.setTitleCode(true);
							items.addElement(cli);

							if (this.m_currentScreen == CODESCREEN_CPT) {
								// add a cooresponding checkbox
								m_checkboxes.addElement(false);
								codeCounts.addElement(new Integer(1));
							}

							spacers.addElement(new Integer(ii));
							ii++;

						}
					}

					// Entries that are not CodeListItem are added as they are.
					if (rowObj == null) {
						rowObj = this.drilldownSource.getCodes().elementAt(cpt_idx);
					}

					items.addElement(rowObj);
					if (this.m_currentScreen == CODESCREEN_CPT) {
						m_checkboxes.addElement(false);
						codeCounts.addElement(new Integer(1));
					}
					ii++;
				}
			}

			// The shown list is rebuilt as a copy of the source with the built rows, as in the
			// other branches.
			m_drilldown = this.drilldownSource.copyObject(false);
			m_drilldown.setCodes(items);

			m_fieldList.setFastScrollAlwaysVisible(!sectionTitles.isEmpty());

			// set the list of headers which are not selectable
			if (spacers.size() > 0) {
				int[] il = new int[spacers.size()];
				for (int n = 0; n < spacers.size(); n++) {
					il[n] = ((Integer) spacers.elementAt(n)).intValue();
				}
				this.setNonSelectableRows(il);
			} else {
				setNonSelectableRows(null);
			}
		}
	}

	// ===========================================================================================
	@Override
	public void refreshListView() {
		// Redraws the visible rows from the current state without re-reading the row count.
		m_fieldList.invalidateViews();
	}

	public View getListView() {
		return m_fieldList;
	}

	public void refreshListViewData() {
		// Both notifications are sent, so the list re-reads the count and the items after a
		// rebuild.
		CodeListAdapter listAdapter = (CodeListAdapter) m_fieldList.getAdapter();
		if (listAdapter != null) {
			listAdapter.notifyDataSetChanged();
			listAdapter.notifyDataSetInvalidated();
		}
	}

	/**
	 * Serves rows straight from m_drilldown and from the sections recorded by refreshCheckboxes;
	 * nothing is added to the ArrayAdapter's own list here.
	 */
	public class CodeListAdapter extends ArrayAdapter implements SectionIndexer {
		public LayoutInflater inflater;

		public CodeListAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			inflater = LayoutInflater.from(context);
		}

		/**
		 * With no rows, or no drilldown, one row is reported so that getView can show the status
		 * text.
		 */
		public int getCount() {
			int icds_size = (m_drilldown != null) ? m_drilldown.getCodes().size() : 0;
			// Example: a drilldown with 0 codes still gives one row, at position 0, for which
			// getItem returns null.
			if (icds_size == 0) {
				return 1;
			}
			return icds_size;
		}

		/**
		 * Every row counts as enabled here; header rows are tracked through nonSelectableRows
		 * instead.
		 */
		public boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
		}

		public boolean isEnabled(int position) {
			return true;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Out-of-range positions, including the single status row, give null.
		 */
		public Object getItem(int position) {
			if ((m_drilldown != null) && (position >= 0) && (position < m_drilldown.getCodes().size())) {
				return m_drilldown.getCodes().get(position);
			} else {
				return null;
			}
		}

		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Empty only when a drilldown exists with no codes; while m_drilldown is null this reports
		 * not empty.
		 */
		public boolean isEmpty() {
			return (m_drilldown != null) && (m_drilldown.getCodes().size() == 0);
		}

		/**
		 * Returns the layout a row would use: the separator layout for headers, the layout with a
		 * modifier button for checked rows on a CPT screen with modifiers enabled, and otherwise
		 * the layout without it.
		 */
		public int getItemViewType(int position) {
			CodeListItem cli = (CodeListItem) getItem(position);

			if (cli != null) {
				if (cli.isTitleCode() == true) {
					return R.layout.cpt_list_separator;
				}

				Boolean checked = Boolean.FALSE;

				// A missing or null check entry counts as unchecked, which covers category screens
				// where m_checkboxes stays empty.
				if ((m_checkboxes != null) && (position < m_checkboxes.size())) {
					checked = (Boolean) m_checkboxes.elementAt(position);
				}

				if (null == checked) {
					checked = Boolean.FALSE;
				}

				if ((m_currentScreen == CODESCREEN_CPT) && m_enableSelectMOD && checked) {
					return R.layout.cpt_list_item;
				} else {
					return R.layout.cpt_list_item_no_mod;
				}
			}

			return R.layout.cpt_list_item;
		}

		public int getViewTypeCount() {
			return super.getViewTypeCount();
		}

		/**
		 * Each call inflates a fresh layout for the row, fills its label and check icon from the
		 * shared state, and wires each button to its row position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			boolean newView = false;

			CodeListItem cli = (CodeListItem) getItem(position);

			if (cli != null) {
				if (cli.isTitleCode() == true) {
					newView = true;

					// Header rows show only their description in the separator layout.
					v = inflater.inflate(R.layout.cpt_list_separator, parent, false);
					TextView description = (TextView) v.findViewById(R.id.separator_text);

					description.setText(cli.getDesc());
				} else {

					Boolean checked = Boolean.FALSE;

					if ((m_checkboxes != null) && (position < m_checkboxes.size())) {
						checked = (Boolean) m_checkboxes.elementAt(position);
					}

					if (null == checked) {
						checked = Boolean.FALSE;
					}

					// The layout with the modifier and more buttons is used only for a checked row
					// on a CPT screen with modifiers enabled, and only when the app is online or a
					// default modifier specialty database exists.
					if ((m_currentScreen == CODESCREEN_CPT) && m_enableSelectMOD && checked && (isOnline() || hasDefaultModifierSpecialtyDatabase())) {
						newView = true;
						v = inflater.inflate(R.layout.cpt_list_item, parent, false);
					} else {
						v = convertView;
					}

					// Every row that does not get the full layout uses the layout without the
					// modifier button.
					if (!newView) {
						v = inflater.inflate(R.layout.cpt_list_item_no_mod, parent, false);
					}

					ImageView cbox = (ImageView) v.findViewById(R.id.code_check);
					TextView description = (TextView) v.findViewById(R.id.code_description);
					Button btnModifier = null;
					Button btnFav = null;
					Button btnMore = null;
					RelativeLayout btnDelete = null;

					// The modifier and more buttons exist only in the full layout; the favourite
					// and delete controls are looked up in both layouts.
					if (newView) {
						btnModifier = (Button) v.findViewById(R.id.add_modifier_button);
					}

					btnFav = (Button) v.findViewById(R.id.add_favorite_button);
					btnDelete = (RelativeLayout) v.findViewById(R.id.delete_code);

					if (newView) {
						btnMore = (Button) v.findViewById(R.id.add_more_button);
					}

					// Each button carries its row position as a tag. A click first passes that row
					// to toggleSelectedItem and then runs the action, so the subclass acts on the
					// row the button belongs to.
					if (btnModifier != null) {
						btnModifier.setTag(position);
						btnModifier.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								int index = (Integer) v.getTag();
								toggleSelectedItem(v, index, false);
								addModifierButtonClicked();
							}
						});
					}

					if (btnMore != null) {
						btnMore.setTag(position);
						btnMore.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								int index = (Integer) v.getTag();
								toggleSelectedItem(v, index, false);
								addMoreButtonClicked();
							}
						});
					}

					// The favourite and delete handlers follow the same pattern: select the tagged
					// row, then call the subclass action.
					btnFav.setTag(position);
					btnFav.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int index = (Integer) v.getTag();
							toggleSelectedItem(v, index, false);
							addFavoriteButtonClicked();
						}
					});

					btnDelete.setTag(position);
					btnDelete.setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							int index = (Integer) v.getTag();
							toggleSelectedItem(v, index, false);
							deleteButtonClicked();
						}
					});

					// number of lines of the description
					int number_of_lines = 1;
					// Stays empty unless the code has a facility RVU, so codes without one show no
					// bracket.
					String fetchRVUStringToTrim = "";

					description.setLines(number_of_lines);

					// highlight the selected row
					if (position == currentSelectedIndex) {
						// The selected row is drawn in blue and all other rows in black.
						description.setTextColor(Color.BLUE);
					} else {
						description.setTextColor(Color.BLACK);
					}

					// Rows without a count entry, as on non-CPT screens, use a count of 1.
					Integer count = new Integer(1);
					if ((codeCounts != null) && (position < codeCounts.size())) {
						count = (Integer) codeCounts.elementAt(position);
					}
					if (null == count) {
						count = new Integer(1);
					}
					switch (m_currentScreen) {
					case CODESCREEN_CPT:
						String cpt_num = cli.getNumber();
						String cpt_desc = cli.getDesc();
						String countStr;
						// Example: a count of 3 gives x3, and a count of 1 adds nothing.
						if (count > 1) {
							countStr = DataHelpers.newBuilderFromString("x").append(count.toString()).toString();
						} else {
							countStr = "";
						}

						String favStr = "";
						if (cli.isDefaultCode()) {
							favStr = "*";
						}

						// CPT RVU
						if (cli.getTransFacRvu() != null) {
							// Builds a space and an opening bracket, the facility RVU, the period
							// text and a closing bracket; it is shown only when RVU values are not
							// disabled.
							fetchRVUStringToTrim = DataHelpers.newBuilderFromString(" [").append(cli.getTransFacRvu()).append(cli.getPeriodForShow())
									.append("]").toString();
						}
						// Fetched facility RVU Value to the rightmost of code
						String rvu = fetchRVUStringToTrim; // Fetched value

						String modStr = "";
						// Units are taken from the code manager's selection with the same number;
						// if several match, the last one wins.
						MDTVector selCodes = codeManager.getSelectedCodes();

						for (int i = 0; i < selCodes.size(); i++) {
							CodeSelection sel = (CodeSelection) selCodes.elementAt(i);
							if (cpt_num.equals(sel.getCpt().getNumber())) {
								// Units above 1 add an x, the units and a space, for example x2
								// followed by a space; otherwise nothing is added.
								modStr = ((sel.getUnits().longValue() > 1) ? (DataHelpers.newBuilderFromString("x").append(sel.getUnits()).append(" ").toString())
										: "");
							}
						}

						String fullDesc;
						// With numbers hidden the label is star, units, count and description.
						// Otherwise it is star, number, units and count, followed by the RVU text,
						// a colon separator and the description.
						if (settingsManager.isHideCodeNumbers()) {
							fullDesc = DataHelpers.concatFour(favStr, modStr, countStr, cpt_desc);
						} else {
							fullDesc = DataHelpers.appendThree(
									new StringBuilder().append(favStr).append(cpt_num).append(modStr).append(countStr), ((!settingsManager
											.isDisableRVUValues()) ? rvu : ""), " : ", cpt_desc);
						}

						// The check icon follows the row's check entry.
						cbox.setVisibility(ImageView.VISIBLE);
						cbox.setImageBitmap(BitmapFactory.decodeResource(
								getResources(),
								((boolean) checked.booleanValue() == true) ? R.drawable.icon_check_active
										: R.drawable.icon_check));
						description.setText(fullDesc);
						v.setBackgroundColor(Color.TRANSPARENT);
						break;

					case CODESCREEN_CATEGORY:
						cbox.setVisibility(ImageView.INVISIBLE);
						description.setText(cli.getDesc());
						v.setBackgroundColor(Color.TRANSPARENT);
						break;

					case CODESCREEN_MODIFIER:
						// list rendering is same for modifier and icd codes
					case CODESCREEN_ICD:
						// Modifier and ICD rows show an optional star for default codes, then
						// either the description alone or the number, a colon separator and the
						// description.
						String icd_num = cli.getNumber();
						String icd_desc = cli.getDesc();

						favStr = "";
						if (cli.isDefaultCode()) {
							favStr = "*";
						}

						if (settingsManager.isHideCodeNumbers()) {
							fullDesc = DataHelpers.concatTwo(favStr, icd_desc);
						} else {
							fullDesc = DataHelpers.concatFour(favStr, icd_num, " : ", icd_desc);
						}

						cbox.setVisibility(ImageView.VISIBLE);
						cbox.setImageBitmap(BitmapFactory.decodeResource(
								getResources(),
								((boolean) checked.booleanValue() == true) ? R.drawable.icon_check_active
										: R.drawable.icon_check));
						description.setText(fullDesc);
						v.setBackgroundColor(Color.TRANSPARENT);
						break;

					case CODESCREEN_ICD_CATEGORY:
						cbox.setVisibility(ImageView.INVISIBLE);
						description.setText(cli.getDesc());
						v.setBackgroundColor(Color.TRANSPARENT);
						break;
					}

					computeTextLines(description);
					// Check icons are hidden on every code row in search mode.
					if (searchMode)
						cbox.setVisibility(View.INVISIBLE);
				}
			} else {
				// With no item at this position, that is the single status row, the row shows
				// getDrilldownStatus with no check icon.
				v = inflater.inflate(R.layout.cpt_list_item, parent, false);
				ImageView cbox = (ImageView) v.findViewById(R.id.code_check);
				TextView description = (TextView) v.findViewById(R.id.code_description);

				cbox.setVisibility(ImageView.INVISIBLE);
				description.setText(getDrilldownStatus());
			}

			m_fieldList.restoreCellState(v, position);

			return v;
		}

		/**
		 * Every position reports section 1.
		 */
		@Override
		public int getSectionForPosition(int position) {
			return 1;
		}

		/**
		 * Returns the first row of a section, locking m_drilldown and sectionTitles while reading.
		 */
		@Override
		public int getPositionForSection(int section) {
			synchronized (m_drilldown) {
				synchronized (sectionTitles) {

					// A section index past the recorded sections maps to row 0.
					if (section > sectionPositions.size() - 1) {
						return 0;
					}

					// A recorded start past the current rows is clamped to the last row. Example:
					// positions 0 and 4 with 3 rows: section 1 gives row 2, and section 5 gives
					// row 0.
					int index = sectionPositions.get(section).intValue();
					if (index >= m_drilldown.getCodes().size()) {
						index = m_drilldown.getCodes().size() - 1;
					}

					return index;
				}
			}
		}

		@Override
		public Object[] getSections() {
			synchronized (sectionTitles) {
				// Copies the titles under the lock into a new array in section order.
				String[] array = new String[sectionTitles.size()];
				for (int i = 0; i < sectionTitles.size(); i++) {
					array[i] = sectionTitles.get(i);
				}

				return array;
			}
		}
	}

	@Override
	public int getSelectedIndex() {
		return currentSelectedIndex;
	}

	/**
	 * Only stores the index; callers redraw or rebuild themselves.
	 */
	public void setSelectedIndex(int index) {
		currentSelectedIndex = index;
	}

	/**
	 * Clears checks and counts, marks loading as done, rebuilds the rows and then notifies the
	 * adapter. The rebuild must come before the notification so the list reads the new rows.
	 */
	public void updateTable() {
		m_checkboxes.removeAll();
		codeCounts.removeAll();
		m_loading = false;

		refreshCheckboxes();
		refreshListViewData();
	}

	/**
	 * Changes the check on the selected row. Checking is refused for duplicates, over the limit or
	 * when a setting blocks the code, and may wait on a duplicate-charge dialog; unchecking has
	 * its own CPT rule.
	 */
	public void toggleCheckbox() {
		// Outside search mode the limit is set for the screen kind first; screens of other kinds
		// return without redrawing.
		if (!searchMode) {
			if (m_currentScreen == CODESCREEN_ICD) {
				m_maxCheckboxTrue = 12;
			} else if (m_currentScreen == CODESCREEN_MODIFIER) {
				m_maxCheckboxTrue = 3;
			} else if (m_currentScreen == CODESCREEN_CPT) {
				if (multiCptEnabled) {
					m_maxCheckboxTrue = 99;
				} else {
					m_maxCheckboxTrue = 1;
				}
			} else {
				return;
			}

			// An index outside m_checkboxes, such as -1, changes nothing but still leads to a
			// redraw.
			final int currentIndex = getSelectedIndex();
			if (currentIndex >= 0 && currentIndex < m_checkboxes.size()) {
				Boolean checked = (Boolean) m_checkboxes.elementAt(currentIndex);
				// Checking path, taken for an unchecked or missing entry.
				if ((checked == null) || ((boolean) checked.booleanValue() == false)) {

					// verify the item is not already showing in the current selected code
					CodeListItem cli;
					// m_v holds the displayed rows, the same indexes as m_checkboxes.
					BigVector m_v = m_drilldown.getCodes();
					Object rowObj = m_v.elementAt(currentIndex);

					if (rowObj instanceof CodeListItem) {
						cli = (CodeListItem) rowObj;
					} else {
						cli = null;
					}

					// check for duplicate items
					String dupCheckDesc = null;
					// Scans every checked row for the same number, ignoring case, for example the
					// same code already checked under SELECTED CODES, and refuses a second check
					// with a message.
					if (cli != null) {

						int num = m_v.size();
						for (int n = 0; n < num; n++) {
							CodeListItem test_cli;
							rowObj = m_v.elementAt(n);

							if (rowObj instanceof CodeListItem) {
								test_cli = (CodeListItem) rowObj;
							} else {
								test_cli = null;
							}

							if (test_cli == null) {
								continue;
							}

							// Each code row is assumed to have a check entry at its index, as
							// refreshCheckboxes gives on these screen kinds.
							checked = (Boolean) m_checkboxes.elementAt(n);

							if ((checked == null) || ((boolean) checked.booleanValue() == false)) {
								continue;
							} else if (test_cli.getNumber().equalsIgnoreCase(cli.getNumber())) {
								// The matching number is kept only to name it in the message.
								dupCheckDesc = test_cli.getNumber();
								break;
							}
						}
					}

					// The code type names the screen kind in the message; other kinds leave it
					// empty.
					String codeType = "";
					if (m_currentScreen == CODESCREEN_ICD) {
						codeType = "ICD";
					} else if (m_currentScreen == CODESCREEN_MODIFIER) {
						codeType = "MOD";
					} else if (m_currentScreen == CODESCREEN_CPT) {
						codeType = "CPT";
					}

					// The duplicate message takes priority over the limit check.
					if (dupCheckDesc != null) {
						displayInfo("Only one unique " + codeType + " code for " + dupCheckDesc + " is allowed.");
					} else if (m_numCheckboxTrue < m_maxCheckboxTrue) {
						// Under the limit, a setting may still refuse the code.
						boolean addCode = false;

						// verify if they need CPT codes for charges
						if ((m_currentScreen == CODESCREEN_CPT) && settingsManager.isBlockChargesWithoutCpt()) {
							// With charges without a CPT code blocked, a row whose number is empty
							// or 0 cannot be checked, and no message is shown.
							cli = (CodeListItem) m_drilldown.getCodes().elementAt(currentIndex);
							String code = cli.getNumber();
							// The same rule is applied to ICD rows when saving charges without ICD
							// codes is disabled.
							if (!StringUtil.isEmpty(code) && !code.equals("0")) {
								addCode = true;
							} else {
								addCode = false;
							}
						} else if ((m_currentScreen == CODESCREEN_ICD) && settingsManager.isDisableSavingChargesWithoutICDcodes()) {
							cli = (CodeListItem) m_drilldown.getCodes().elementAt(currentIndex);
							String code = cli.getNumber();
							if (!StringUtil.isEmpty(code) && !code.equals("0")) {
								addCode = true;
							} else {
								addCode = false;
							}
						} else {
							// With neither setting relevant, every row may be checked.
							addCode = true;
						}

						if (addCode && (m_currentScreen == CODESCREEN_CPT) && settingsManager.isEnableDuplicateChargeDetection()) {

							// Get CPT Code
							cli = (CodeListItem) m_drilldown.getCodes().elementAt(currentIndex);
							// With duplicate charge detection on, the patient's current and
							// historical charges on the procedure date are searched for this
							// number.
							String code = cli.getNumber();

							// Get procedure date
							Date serviceDate = codeManager.getProcedureDate();

							// Check if there is already a charge with the above CPT code and procedure date for this patient
							if (selectedPatient.hasChargeWithDate(codeManager.getProcedureDate(), code)
									|| selectedPatient.hasHistoricalChargeWithDate(serviceDate, code)) {

								// A charge already exists with the above CPT code and procedure date, get confirmation from user to proceed
								new AlertDialog.Builder(this)
										.setTitle("Warning! Duplicate Charge!")
										.setCancelable(false)
										.setMessage(
												DataHelpers.newBuilderThree("A charge with CPT ", code, " and date of service ")
														.append(new SimpleDateFormat("MM-dd-yyyy").format(serviceDate)).append(" already exists. Continue with duplicate?").toString())
										.setPositiveButton("YES", new DialogInterface.OnClickListener() {
											// YES checks the row after the method has already
											// returned, so the counter is raised and the list
											// redrawn here, on the UI thread. NO leaves the row
											// unchecked.
											public void onClick(DialogInterface dialog, int whichButton) {

												// The duplicate charge has been confirmed, store the selected CPT code
												m_checkboxes.setElementAt(true, currentIndex);
												m_numCheckboxTrue++;
												lastSelectedCode = currentIndex;
												refreshListView();

											}
										}).setNegativeButton("NO", new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												// The Cancel button has been clicked, do nothing
											}
										}).show();
							} else {
								// No charge on that date with this number: the row is checked
								// straight away.
								m_checkboxes.setElementAt(true, currentIndex);
								m_numCheckboxTrue++;
							}
						} else {
							// Without duplicate detection, or for non-CPT screens, an allowed code
							// is checked directly.
							if (addCode) {
								m_checkboxes.setElementAt(true, currentIndex);
								m_numCheckboxTrue++;
							}
						}
					} else {
						// Over the limit: ICD and modifier screens state their fixed limits, and
						// CPT uses a string resource.
						if (m_currentScreen == CODESCREEN_ICD) {
							displayInfo(DataHelpers.newBuilderFromString("You cannot select more than ").append(Integer.toString(12))
									.append(" ICD codes.").toString());
						} else if (m_currentScreen == CODESCREEN_MODIFIER) {
							displayInfo(DataHelpers.newBuilderFromString("You cannot select more than ").append(Integer.toString(3))
									.append(" Modifier codes.").toString());
						} else if (m_currentScreen == CODESCREEN_CPT) {
							displayInfo(getResources().getString(R.string.DIALOG_PROMPT_MAXIMUM_CPT_CODES));
						}
					}
				} else if ((checked != null) && ((boolean) checked.booleanValue() == true)) {
					// Non-CPT rows uncheck on any toggle. A CPT row unchecks only when it was also
					// the last row toggled. Example: row 3 checked and last toggled row 5: the
					// first tap only sets last to 3, and a second tap unchecks it.
					if ((m_currentScreen != CODESCREEN_CPT) || (lastSelectedCode == currentIndex) && (m_currentScreen == CODESCREEN_CPT)) {
						m_checkboxes.setElementAt(false, currentIndex);
						m_numCheckboxTrue--;
					}
				}
				// Updated on every toggle of an in-range index, including refused checks.
				lastSelectedCode = currentIndex;
			}
		}
		// The list is redrawn on every path, including search mode.
		refreshListView();
	}

	// this method will save the current screen selection
	// in cpt mode, it merges the checked items into the selected codes and removes the unchecked ones
	@Override
	public void saveCurrentScreenSelection() {

		// do some data validation first
		if (searchMode || !validate()) {
			// Search mode and a failed validation both leave all stored selections unchanged.
			return;
		}

		// With no check entries, nothing is saved, and CPT selections are not pruned either.
		if (m_checkboxes != null && m_checkboxes.size() > 0) {
			// troll through the selected value and update from the user
			if (m_currentScreen == CODESCREEN_CPT) {
				// build a list of the cpt codes currently set on the screen
				int num_items = m_drilldown.getCodes().size();
				CPT cpt;
				// selectedCodes is the code manager's own vector, changed in place below.
				MDTVector selectedCodes = codeManager.getSelectedCodes();

				// a Map of processed numbers for easy contains checking
				Map<String, String> processedCpts = new HashMap<String, String>();
				// The highlighted row, if it is a CPT, becomes the code manager's current object
				// after pruning.
				int currentIndex = getSelectedIndex();
				CPT currentSelIcd = null;

				// a vector of the codes selected
				BigVector s = new BigVector();

				// First pass: collect one CodeSelection per checked number, in row order.
				for (int i = 0; i < num_items; i++) {
					CodeListItem cli;

					if (m_drilldown.getCodes().elementAt(i) instanceof CodeListItem) {
						cli = (CodeListItem) m_drilldown.getCodes().elementAt(i);
					} else {
						continue;
					}

					if (m_currentScreen == CODESCREEN_CPT) {
						cpt = new CPT();
						cpt.setDesc(cli.getDesc());
						cpt.setNumber(cli.getNumber());
						cpt.setTransFacRvu(cli.getTransFacRvu());
						cpt.setTransNonFacRvu(cli.getTransNonFacRvu());
						cpt.setPeriod(cli.getPeriod());
					} else {
						cpt = null;
					}

					// Rows with a blank number are skipped and never become the current CPT.
					if ((cpt == null) || StringUtils.isBlank(cpt.getNumber())) {
						continue;
					}

					// capture the currently selected CPT
					if (currentIndex == i) {
						currentSelIcd = cpt;
					}

					Boolean checked = (Boolean) m_checkboxes.elementAt(i);

					// The count comes from codeCounts at the same index as the row.
					Integer duplicateCount = new Integer(1);
					if (codeCounts != null) {
						duplicateCount = (Integer) codeCounts.elementAt(i);
					}

					if ((checked != null) && (checked.equals(true))) {
						// only add CPT codes that haven't been processed yet
						if (!processedCpts.containsKey(cpt.getNumber())) {
							// Only the first checked row per number is kept, so a code listed
							// twice contributes the count from its first position.
							processedCpts.put(cpt.getNumber(), cpt.getNumber());
							CodeSelection finalCodeSelection = new CodeSelection();
							finalCodeSelection.setCpt(cpt);
							finalCodeSelection.setDuplicateCount(duplicateCount);
							s.addElement(finalCodeSelection);
						}
					}
				}
				// add them to the current selected codes
				for (int i = 0; i < s.size(); i++) {
					// Second pass: merge into the stored selections. An existing entry with the
					// same number keeps its other data, takes the new count and gets blank RVU or
					// period values filled in; a new number is appended.
					CodeSelection currentCpt = (CodeSelection) s.elementAt(i);
					boolean selExists = false;

					for (int scSelIdx = 0; scSelIdx < selectedCodes.size(); scSelIdx++) {
						CodeSelection scSel = (CodeSelection) selectedCodes.elementAt(scSelIdx);
						if (currentCpt.getCpt().getNumber().equals(scSel.getCpt().getNumber())) {
							selExists = true;
							scSel.setDuplicateCount(currentCpt.getDuplicateCount());
							// update FIS value if present.
							if (StringUtil.isEmpty(scSel.getCpt().getTransFacRvu()) && !StringUtil.isEmpty(currentCpt.getCpt().getTransFacRvu())) {
								scSel.getCpt().setTransFacRvu(currentCpt.getCpt().getTransFacRvu());
							}
							// update NON-FIS value if present.
							if (StringUtil.isEmpty(scSel.getCpt().getTransNonFacRvu()) && !StringUtil.isEmpty(currentCpt.getCpt().getTransNonFacRvu())) {
								scSel.getCpt().setTransNonFacRvu(currentCpt.getCpt().getTransNonFacRvu());
							}
							// update Period value if present.
							if (StringUtil.isEmpty(scSel.getCpt().getPeriod()) && !StringUtil.isEmpty(currentCpt.getCpt().getPeriod())) {
								scSel.getCpt().setPeriod(currentCpt.getCpt().getPeriod());
							}
							break;
						}
					}

					if (!selExists) {
						selectedCodes.addElement(currentCpt);
					}
				}
				// now prune the old selected codes to remove the unchecked ones
				for (int j = selectedCodes.size() - 1; j >= 0; j--) {
					// Third pass, run backwards so removals do not shift entries still to be
					// visited: drop stored codes that are not checked. Example: stored A, B and
					// checked B, C give A, B, C after merging and B, C after pruning.
					CodeSelection scSel = (CodeSelection) selectedCodes.elementAt(j);
					boolean foundMatch = false;
					for (int k = 0; k < s.size(); k++) {
						CodeSelection curSel = (CodeSelection) s.elementAt(k);
						if (curSel.getCpt().getNumber().equals(scSel.getCpt().getNumber())) {
							foundMatch = true;
							break;
						}
					}
					if (!foundMatch) {
						selectedCodes.removeElementAt(j);
					} else if (currentSelIcd != null && currentSelIcd.getNumber().equals(scSel.getCpt().getNumber())) {
						// The kept entry matching the highlighted row becomes the current object.
						selectedCodes.setCurrentObject(scSel);
					}
				} // end upper j for loop

				// Runs after the stored CPT list is final, since appendIcds reads it.
				appendIcds();
			}

			// Getting ICDs selected
			else if (m_currentScreen == CODESCREEN_ICD) {
				// ICD save: the current selection's list is emptied and refilled with the checked
				// rows in display order, one per number.
				CodeSelection currentSelection = CodeSelectionUtil.getCurrentSelection();
				currentSelection.getIcds().removeAll();

				// checking if the items seleted are unique
				Map<String, String> processedICDs = new HashMap<String, String>();

				int num_items = m_drilldown.getCodes().size();
				for (int i = 0; i < num_items; i++) {
					CodeListItem cli;

					if (m_drilldown.getCodes().elementAt(i) instanceof CodeListItem) {
						cli = (CodeListItem) m_drilldown.getCodes().elementAt(i);
					} else {
						continue;
					}

					ICD9 icd;
					if (m_currentScreen == CODESCREEN_ICD) {
						icd = new ICD9();
						icd.setDesc(cli.getDesc());
						icd.setNumber(cli.getNumber());
					} else {
						icd = null;
					}

					Boolean checked = (Boolean) m_checkboxes.elementAt(i);

					if ((checked != null) && (checked.equals(true))) {
						// Only the first checked row for each number is added.
						if (!processedICDs.containsKey(icd.getNumber())) {
							processedICDs.put(icd.getNumber(), icd.getNumber());
							currentSelection.getIcds().addElement(icd);
						}
					}
				}
			}

			// Getting Modifiers selected
			else if (m_currentScreen == CODESCREEN_MODIFIER) {
				// Modifier save works like the ICD save, on the current selection's modifier list.
				CodeSelection currentSelection = CodeSelectionUtil.getCurrentSelection();

				currentSelection.getModifiers().removeAll();

				// checking if the items seleted are unique
				Map<String, String> processedMods = new HashMap<String, String>();

				int num_items = m_drilldown.getCodes().size();
				for (int i = 0; i < num_items; i++) {
					CodeListItem cli;

					if (m_drilldown.getCodes().elementAt(i) instanceof CodeListItem) {
						cli = (CodeListItem) m_drilldown.getCodes().elementAt(i);
					} else {
						continue;
					}

					Modifier mod;
					if (m_currentScreen == CODESCREEN_MODIFIER) {
						mod = new Modifier();
						mod.setDesc(cli.getDesc());
						mod.setNumber(cli.getNumber());
					} else {
						mod = null;
					}

					Boolean checked = (Boolean) m_checkboxes.elementAt(i);

					if ((checked != null) && (checked.equals(true))) {
						// Only the first checked row for each number is added.
						if (!processedMods.containsKey(mod.getNumber())) {
							processedMods.put(mod.getNumber(), mod.getNumber());
							currentSelection.getModifiers().addElement(mod);
						}
					}
				}
			}
		}
	}

	// fills the common icds from the most recent charge when none of the selected codes has icds
	public static void appendIcds() {

		// Process most recently used icds from the most recently filed charge if needed
		if (AppSingleton.getInstance().getSettingsManager().isAppendMostRecentIcdsToFollowupCharge()) {
			// Refills the shared common ICD list from the patient's most recent charge, but only
			// when none of the selected codes has ICDs of its own. The first pass also needs the
			// follow-up code set for the code manager's getPosCode() to contain one of the
			// selected CPT numbers. Both passes run when both settings are on, and the second
			// replaces the first's result whenever it finds a charge.
			FollowUpCodeSet followUpCodeSet = PicklistUtil.getFollowUpCodeSetForPos(AppSingleton.getInstance().getCodeManager().getPosCode());

			if (followUpCodeSet != null) {
				boolean isMatch = false;
				MDTVector selected = AppSingleton.getInstance().getCodeManager().getSelectedCodes();

				// Stops at the first selected CPT number found in the follow-up code set.
				for (int i = 0; i < selected.size(); i++) {
					isMatch = followUpCodeSet.containsCode(((CodeSelection) selected.elementAt(i)).getCpt().getNumber());
					if (isMatch) {
						break;
					}
				}

				if (isMatch) {
					// See if we already have ICDs associated with the selected codes
					boolean icdNeeded = true;

					// A single selected code with ICDs is enough to skip the append.
					for (int i = 0; i < selected.size(); i++) {
						if (((CodeSelection) selected.elementAt(i)).getIcds().size() > 0) {
							icdNeeded = false;
						}
					}

					if (icdNeeded) {
						Patient current_patient = AppSingleton.getInstance().getPatientManager().getCurrentPatient();
						Date procedure_date = AppSingleton.getInstance().getCodeManager().getProcedureDate();
						// A missing recent charge leaves the common list untouched.
						BaseIcdEnabled baseIcdEnabledItem = current_patient.getMostRecentCharge(procedure_date, false);

						if (baseIcdEnabledItem != null) {
							// append the most recent icds
							for (int i = 0; i < selected.size(); i++) {
								CodeSelection cur_sel = (CodeSelection) selected.elementAt(i);
								// The list is cleared for each selected code and refilled from the
								// same charge, so it ends holding one set whatever the number of
								// selections.
								CodeSelection.getCommonIcds().clear();
								// Slots are read from 1 to 12; an empty slot or one holding 0 is
								// skipped.
								for (int ii = 1; ii <= 12; ii++) {
									String recent_icd_num = baseIcdEnabledItem.getIcd9(ii);
									if (!StringUtil.isEmpty(recent_icd_num) && !"0".equals(recent_icd_num)) {
										ICD9 icd9 = new ICD9();
										ICD9 rel_ic9;

										icd9.setNumber(recent_icd_num);

										// Only numbers valid on the procedure date are added,
										// together with the description from the same slot.
										if (AppSingleton.getInstance().getCodeManager().validIcdCode(icd9, procedure_date)) {
											rel_ic9 = new ICD9();
											rel_ic9.setDesc(baseIcdEnabledItem.getIcd9Desc(ii));
											rel_ic9.setNumber(recent_icd_num);
											CodeSelection.getCommonIcds().add(rel_ic9);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		// append the most recent icds to the charge if needed
		if (AppSingleton.getInstance().getSettingsManager().isAppendMostRecentIcdsToCharge()) {

			// See if we already have ICDs associated with the selected codes
			MDTVector selected = AppSingleton.getInstance().getCodeManager().getSelectedCodes();
			// Second pass, with the same check that no selected code already has ICDs.
			boolean icdNeeded = true;

			for (int i = 0; i < selected.size(); i++) {
				if (((CodeSelection) selected.elementAt(i)).getIcds().size() > 0) {
					icdNeeded = false;
				}
			}

			if (icdNeeded) {
				Patient current_patient = AppSingleton.getInstance().getPatientManager().getCurrentPatient();
				Date procedure_date = AppSingleton.getInstance().getCodeManager().getProcedureDate();
				BaseIcdEnabled baseIcdEnabledItem = current_patient.getMostRecentCharge(procedure_date, false);
				if (baseIcdEnabledItem != null) {
					// append the most recent icds
					for (int i = 0; i < selected.size(); i++) {
						CodeSelection cur_sel = (CodeSelection) selected.elementAt(i);
						// As in the first pass, the list is refilled once per selected code from
						// the same charge.
						CodeSelection.getCommonIcds().clear();
						for (int ii = 1; ii <= 12; ii++) {
							String recent_icd_num = baseIcdEnabledItem.getIcd9(ii);
							if (!StringUtil.isEmpty(recent_icd_num) && !"0".equals(recent_icd_num)) {
								ICD9 ic9 = new ICD9();
								ICD9 rel_ic9;

								ic9.setNumber(recent_icd_num);

								if (AppSingleton.getInstance().getCodeManager().validIcdCode(ic9, procedure_date)) {
									rel_ic9 = new ICD9();
									rel_ic9.setDesc(baseIcdEnabledItem.getIcd9Desc(ii));
									rel_ic9.setNumber(baseIcdEnabledItem.getIcd9(ii));
									CodeSelection.getCommonIcds().add(rel_ic9);
								}
							}
						}
					}
				}
			}
		}
	}

	// ===================================================================================
	// NON SELECTABLE ROWS
	// ===================================================================================
	public int[] getNonSelectableRows() {
		// Header row indexes from the last rebuild, or null when there were none.
		return nonSelectableRows;
	}

	public void setNonSelectableRows(int[] nonSelectableRows) {
		this.nonSelectableRows = nonSelectableRows;
	}

	// ===================================================================================
	// FAVORITE FILTERING
	// ===================================================================================

	public void toggleFavCodeSearch() {
		// The selection is saved before the rebuild below clears every check, unless single select
		// is on.
		if (!enableSingleSelect) {
			// save the current selection before the list changes
			saveCurrentScreenSelection();
		}

		// change the state
		if (!favSearchActive) {
			// Opening: focus and keyboard go to the field, and the unfiltered source is kept as
			// placeholder only if none is saved yet.
			favSearchActive = true;

			// have to request focus and pull open the keyboard
			favCodeFieldSearch.requestFocus();
			showKeyboard(favCodeFieldSearch);

			// set the placeholder to the current search results
			if (drilldownSourceSearchPlaceholder == null) {
				drilldownSourceSearchPlaceholder = drilldownSource;
			}

		} else if (favSearchActive) {
			// Closing: the keyboard is hidden, focus returns to the list and the unfiltered source
			// is restored; the placeholder itself stays set.
			favSearchActive = false;
			hideKeyboard(favCodeFieldSearch);

			m_fieldList.requestFocus();

			if (drilldownSourceSearchPlaceholder != null) {
				// reset back to the search placeholder results
				drilldownSource = drilldownSourceSearchPlaceholder;
			}
		}

		// Both directions end with no highlighted row and a full rebuild.
		setSelectedIndex(-1);
		updateTable();
	}

	public void searchForFavCodeValue(String searchText) {

		// Filters the placeholder's codes, not the current filtered ones, so each search starts
		// from the full list. Nothing is redrawn here; the rebuild happens elsewhere.
		BigVector filteredItems = new BigVector();

		// source drilldown object is the the placeholder
		if (drilldownSourceSearchPlaceholder == null) {
			// The placeholder is taken from the current source if the search has not saved one
			// yet.
			drilldownSourceSearchPlaceholder = drilldownSource;
		}

		// Every entry in the placeholder must be a CodeListItem with a non-null number and
		// description.
		Iterator<CodeListItem> ii = drilldownSourceSearchPlaceholder.getCodes().iterator();
		while (ii.hasNext()) {
			CodeListItem cli = ii.next();
			// Matches a case-insensitive substring of the number or the description. Example: ear
			// matches a description Heart and a description EAR PAIN.
			if (cli.getNumber().toLowerCase().contains(searchText.toLowerCase()) || cli.getDesc().toLowerCase().contains(searchText.toLowerCase())) {
				filteredItems.add(cli);
			}
		}

		// The result is a copy of the placeholder carrying only the matching codes; the
		// placeholder's own list is left as it was.
		drilldownSource = (drilldownSourceSearchPlaceholder.copyObject(false));
		drilldownSource.setCodes(filteredItems);
	}

	/*
	 * sets the current screen from the type of the first code of the search result
	 */
	public void updateSearchResultType() {
		// Only the first code's type decides the screen kind; null or empty sources give NONE.
		if (this.drilldownSource != null) {
			if (this.drilldownSource.getCodes() != null) {
				if (this.drilldownSource.getCodes().size() > 0) {
					String type = ((CodeListItem) this.drilldownSource.getCodes().elementAt(0)).getType();
					if ("CATEGORY".equalsIgnoreCase(type)) {
						m_currentScreen = CODESCREEN_CATEGORY;
					} else if ("ICD9CATEGORY".equalsIgnoreCase(type)) {
						m_currentScreen = CODESCREEN_ICD_CATEGORY;
					} else if ("ICD9".equalsIgnoreCase(type)) {
						m_currentScreen = CODESCREEN_ICD;
					} else if ("CODE".equalsIgnoreCase(type)) {
						// Rows of type CODE mean modifiers when the search type is MODIFIER, and
						// CPT codes otherwise.
						if ("MODIFIER".equalsIgnoreCase(m_searchType)) {
							m_currentScreen = CODESCREEN_MODIFIER;
						} else {
							m_currentScreen = CODESCREEN_CPT;
						}
					} else {
						m_currentScreen = CODESCREEN_NONE;
					}

					// The header is reconfigured only when there is at least one code.
					this.configureActionHeader(contentView);

				} else {
					m_currentScreen = CODESCREEN_NONE;
				}

			} else {
				m_currentScreen = CODESCREEN_NONE;
			}
		} else {
			m_currentScreen = CODESCREEN_NONE;
		}
		
	}

	public String getDrilldownStatus() {
		// Status text for the single status row, by priority: not connected, then loading, then no
		// drilldown. Otherwise it is empty, which is the case for a loaded but empty list.
		String status = "";

		if (!isConnected) {
			status = getResources().getString(R.string.MSG_NOT_CONNECTED);
		} else if (m_loading) {
			status = getResources().getString(R.string.MSG_LOADING);
		} else if (m_drilldown == null) {
			status = getResources().getString(R.string.MSG_FAILED_TO_LOAD);
		}
		return status;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The search thread is told to stop after the activity's own teardown.
		refreshThread.setKeepRunning(false);
		// An empty entry is queued after the flag is cleared; the text watcher never queues empty
		// text, so it cannot be confused with a search.
		searchTextQueue.add("");
	}

	public void completeAndClose(boolean b) {
		// Records whether the screen completed, which onClose uses to choose between done and back
		// results.
		m_completed = b;
		onClose();
	}

	public void onClose() {
		// Maps the request code and the completion flag to an activity result before finishing. A
		// request code not listed here sets no result.
		clearFocus();

		// setup the return code that the parent will recognize
		if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_MOD) {
			if (m_completed == true) {
				setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_MOD_DONE);
			} else {
				setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_MOD_BACK);
			}
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_CODES) {
			if (m_completed == true) {
				setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_CODES_DONE);
			} else {
				setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_CODES_BACK);
			}
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_ICD) {
			// Favourite ICD and CPT requests closed without completion in search mode report an
			// ignore result instead of back.
			if (m_completed == true) {
				setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_ICD_DONE);
			} else if (searchMode) {
				setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_ICD_IGNORE);
			} else {
				setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_ICD_BACK);
			}
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_CPT) {
			if (m_completed == true) {
				setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_CPT_DONE);
			} else if (searchMode) {
				setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_CPT_IGNORE);
			} else {
				setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_CPT_BACK);
			}
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_APPEND_MODIFIER) {
			if (m_completed == true) {
				setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_APPEND_MODIFIER_OK);
			} else {
				setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_APPEND_MODIFIER_CANCEL);
			}
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_APPEND_ICD) {
			if (m_completed == true) {
				setResult(ActivityDataManager.RESULT_CODE_APPEND_ICD_OK);
			} else {
				setResult(ActivityDataManager.RESULT_CODE_APPEND_ICD_CANCEL);
			}
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_MODIFY_EM_DRILLDOWN) {
			if (m_completed == true) {
				setResult(ActivityDataManager.RESULT_CODE_MODIFY_EM_DRILLDOWN_OK);
			} else {
				setResult(ActivityDataManager.RESULT_CODE_MODIFY_EM_DRILLDOWN_CANCEL);
			}
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_MODIFY_CPT_FAV) {
			if (m_completed == true) {
				setResult(ActivityDataManager.RESULT_CODE_MODIFY_CPT_FAV_OK);
			} else {
				setResult(ActivityDataManager.RESULT_CODE_MODIFY_CPT_FAV_CANCEL);
			}
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_MODIFY_CPT_DRILLDOWN) {
			if (m_completed == true) {
				setResult(ActivityDataManager.RESULT_CODE_MODIFY_CPT_DRILLDOWN_OK);
			} else {
				setResult(ActivityDataManager.RESULT_CODE_MODIFY_CPT_DRILLDOWN_CANCEL);
			}
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_MODIFIER) {
			if (m_completed == true) {
				setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_MODIFIER_DONE);
			} else {
				setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_MODIFIER_BACK);
			}
		}

		// The screen finishes on every path, whether or not a result was set.
		finish();
	}
}
