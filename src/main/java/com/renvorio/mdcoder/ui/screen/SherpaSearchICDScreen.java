/*
 * Runs an ICD code search screen. Typed text is trimmed and queued on searchQueue for the
 * SherpaSearchIcdWorker started in onCreate. searchKeyword splits the text into keywords, fetches
 * suggestion concepts for them through VitalwareApiUtil, and handleKeywordResult lists the
 * concepts of the last keyword. While keywordMode is false, tapping a concept row leads through
 * toggleSelectedItem and runChargePrompts to runSherpaSearch, which stores its results with
 * CodeManager static setters and then opens SherpaResultICDScreen. listItems is shared with
 * callbacks and guarded by the one-permit listLock, while the adapter reads the visibleItems copy.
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
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import app.ui.handlers.SherpaNoOpClickListener;
import app.ui.handlers.SherpaSearchIcdWorker;
import app.ui.handlers.SherpaSortDialogListener;

import app.util.DataHelpers;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.CodeManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.model.CodeSelection;
import com.renvorio.mdcoder.dao.model.DocumentCode;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.PrimaryKeyPool;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.CodeListUtil;
import com.renvorio.mdcoder.util.CodeSelectionUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.SynchronizedQueue;
import com.renvorio.mdcoder.util.ThreadHelperUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.renvorio.mdcoder.vitalware.VitalwareApiListener;
import com.renvorio.mdcoder.vitalware.VitalwareApiUtil;
import com.renvorio.mdcoder.vitalware.model.AuthenticationToken;
import com.renvorio.mdcoder.vitalware.model.Concept;
import com.renvorio.mdcoder.vitalware.model.ConceptSearch;
import com.renvorio.mdcoder.vitalware.model.ConceptSearchResult;
import com.renvorio.mdcoder.vitalware.model.ConceptType;
import com.renvorio.mdcoder.vitalware.model.SearchSuggestion;
import com.renvorio.mdcoder.vitalware.model.SearchSuggestionResult;
import com.renvorio.mdcoder.vitalware.model.SherpaDiagnosis;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.StringUtils;

/**
 * Members such as settingsManager, codeManager, patientManager, primaryKeyPoolManager, _this,
 * getHandler, isOnline, displayInfo, showPleaseWait and hideKeyboard are inherited through
 * RpcAwareScreen. Fields are public, so the worker and the dialog listener objects that receive
 * this screen as a constructor argument can read and change them.
 */
public class SherpaSearchICDScreen extends RpcAwareScreen {

    /**
     * Backing rows of the list: Concept objects after a keyword search, or ICD9 header and code
     * rows after refreshCheckboxes. Touch it only between acquireListItems and listLock.release,
     * because network callbacks and the UI thread both replace its contents.
     */
    public BigVector listItems = new BigVector();
    /**
     * Snapshot of listItems that the adapter reads. It is synchronized on itself, and only
     * refreshListViewData refills it, so rows change on screen only after that call.
     */
    public BigVector visibleItems = new BigVector();

    /**
     * Read by refreshCheckboxes, which casts every element to ICD9 and appends it after the
     * selected and recent rows, skipping codes already shown there.
     */
    public BigVector searchResults = new BigVector();

    public SwipeListView listView;
    public EditText searchEditText = null;
    /**
     * Set by handleKeywordResult when a search produced zero rows. It makes the placeholder row
     * blank instead of a loading text, and toggleRowCheck does nothing while it is set.
     */
    public boolean noResults = false;
    /**
     * Upper bound on selectedCount checked by toggleRowCheck. With 12 selected, the next check is
     * refused with a message.
     */
    public int maxSelectableCodes = 12;
    /**
     * Number of checked ICD rows. refreshCheckboxes resets it to the size of the current
     * selection, and toggleRowCheck moves it by one per check or uncheck.
     */
    public int selectedCount = 0;
    /**
     * Boolean per row, indexed like listItems, where TRUE means the code is checked. Every row
     * appended in refreshCheckboxes gets an entry, so both lists stay the same length.
     */
    public BigVector checkedStates = new BigVector();

    public boolean loopChargeEntry = false;
    public boolean allowMultiCharge = true;
    /**
     * Taken from the "SearchMode" extra. When true, no patient is loaded, selections are not
     * saved, and check marks are hidden.
     */
    public boolean searchMode = false;

    public Patient selectedPatient;

    // buttons
    public ImageView favoritesButton;
    public ImageView searchButton;
    public ImageView sortButton;

    /**
     * Chooses between the two row behaviours: when false, tapping a row runs a Sherpa search for
     * the tapped concept; when true, tapping toggles an ICD check. handleKeywordResult and
     * onSearchTextChanged set it to false.
     */
    public boolean keywordMode = false;
    /**
     * True from the start of searchKeyword until handleKeywordResult runs. While set, taps do not
     * toggle checks, runChargePrompts returns at once, and the placeholder row shows the loading
     * text.
     */
    public boolean loading = false;
    /**
     * Last trimmed text handled by searchKeyword. Both searchKeyword and onSearchTextChanged
     * compare new text to it ignoring case, so "Heart" after "heart" starts no new search.
     */
    public String lastSearchText = null;

    /**
     * Checked by SearchTextWatcher. While true, text edits do not start a search.
     */
    public boolean textChangeSuppressed = false;
    /**
     * Trimmed search texts waiting for the worker thread. onDestroy also puts an empty string here
     * after stopping the worker.
     */
    public SynchronizedQueue searchQueue = new SynchronizedQueue();

    /**
     * Row index last tapped, or -1 for none. Every rebuild of listItems resets it, because an old
     * index would point at a different row.
     */
    public int selectedIndex = -1;
    /**
     * Fair semaphore with one permit guarding listItems. acquireListItems takes the permit and
     * each caller releases it. The permit is not reentrant, so code holding it must not call
     * another method that acquires it.
     */
    public final Semaphore listLock = new Semaphore(1, true);
    /**
     * Row indexes of header rows built by refreshCheckboxes. toggleSelectedItem ignores taps on
     * them, and null means every row is selectable.
     */
    public int[] nonSelectableRows;
    public ThreadHelperUtil searchThread = null;
    /**
     * Fast-scroll labels, parallel to sectionPositions: label i belongs to the header at
     * sectionPositions[i].
     */
    public ArrayList<String> sectionLabels = new ArrayList<String>();
    public ArrayList<Integer> sectionPositions = new ArrayList<Integer>();
    /**
     * Non-empty tokens of the last search text, in typed order. runSherpaSearch combines them with
     * the tapped concept.
     */
    public List<String> keywords = new ArrayList<String>();
    /**
     * Last token of the search text. Its cached suggestions are the ones listed, and
     * runSherpaSearch leaves it out of the combined search text.
     */
    public String currentKeyword = null;
    /**
     * Suggestion concepts per keyword. searchKeyword replaces the map with one that keeps only the
     * current tokens, so it never grows beyond the tokens of one search.
     */
    public HashMap<String,List<Concept>> keywordCache = new HashMap<String,List<Concept>>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        allowMultiCharge = true;
        loopChargeEntry = false;
        searchMode = false;
        Bundle bundle = getIntent().getExtras();

        // Defaults set just above stay in force when the extras lack these keys.
        if (bundle.containsKey("AllowMultiCharge")) {
            allowMultiCharge = bundle.getBoolean("AllowMultiCharge");
        }
        if (bundle.containsKey("SearchMode")) {
            searchMode = bundle.getBoolean("SearchMode");
        }

        setTitle("Search ICD10 Codes");
        // The inflated layout is wired up first and becomes the content view only after the
        // patient is known.
        View promotionBuilder = LayoutInflater.from(this).inflate(
                R.layout.search_codes_activity, null);

        // set references to the buttons
        this.favoritesButton = (ImageView) promotionBuilder
                .findViewById(R.id.goto_favorite_button);
        this.searchButton = (ImageView) promotionBuilder
                .findViewById(R.id.goto_search_button);
        this.sortButton = (ImageView) promotionBuilder
                .findViewById(R.id.goto_sort_button);

        // subscribe the click listeners
        this.favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openFavorites();
            }
        });
        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        this.sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showSortDialog();
            }
        });

        // Only the favorites button stays usable; the search and sort buttons take up space but
        // are hidden.
        this.sortButton.setVisibility(View.INVISIBLE);
        this.searchButton.setVisibility(View.INVISIBLE);

        listView = (SwipeListView) promotionBuilder.findViewById(android.R.id.list);

        ICDListAdapter adapter = new ICDListAdapter(this, R.layout.cpt_list_item);
        listView.setAdapter(adapter);
        listView.setFastScrollEnabled(true);
        listView.setFastScrollAlwaysVisible(true);

        CodeSelectionUtil.getCurrentSelection();

        // A patient is read only outside search mode; the name label below depends on it being
        // non-null in that case.
        if (!searchMode) {
            selectedPatient = patientManager.getCurrentPatient();
        }
        setContentView(promotionBuilder);

        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        // Most callbacks only log. The click, long-click and swipe-mode callbacks skip ICD9 header
        // rows.
        listView.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
                Log.debug(String.format("onOpened %d %b", position, toRight));
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
                Log.debug(String.format("onClosed %d %b", position, fromRight));
            }

            @Override
            public void onListChanged() {
                Log.debug(String.format("onListChanged"));
            }

            @Override
            public void onMove(int position, float x) {
                Log.debug(String.format("onMove %d %f", position, x));
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                Log.debug(String.format("onStartOpen %d - action %d", position, action));
            }

            @Override
            public void onStartClose(int position, boolean right) {
                Log.debug(String.format("onStartClose %d", position));
            }

            @Override
            public void onClickFrontView(int position) {
                if (listView.getItemAtPosition(position) instanceof ICD9) {
                    if (((ICD9) listView.getItemAtPosition(position)).isTitleCode()) {
                        // do nothing for headers
                        return;
                    }
                }
                super.onClickFrontView(position);
                // The view from getChildAt is passed on only so toggleSelectedItem can hide the
                // keyboard; selection itself uses the adapter position.
                toggleSelectedItem(listView.getChildAt(position), position, true);
            }

            @Override
            public void onClickBackRightView(int position) {
            }

            @Override
            public void onClickBackLeftView(int position) {
            }

            @Override
            public void onLongClickFrontView(int position) {
                if (listView.getItemAtPosition(position) instanceof ICD9) {
                    if (((ICD9) listView.getItemAtPosition(position)).isTitleCode()) {
                        // do nothing for headers
                        return;
                    }
                }
                // A long press passes false, so it only records selectedIndex and hides the
                // keyboard, without toggling a check or starting a search.
                super.onClickFrontView(position);
                toggleSelectedItem(listView.getChildAt(position), position, false);
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
                Log.debug(String.format("onDismiss %s", Arrays.toString(reverseSortedPositions)));
            }

            @Override
            public int onChangeSwipeMode(int position) {
                // Returns swipe mode 0 for rows that are not ICD9 and for headers, and 3 for
                // ordinary code rows; these values go to SwipeListView as they stand.
                if (!(listView.getItemAtPosition(position) instanceof ICD9))
                    return 0;
                if (((ICD9) listView.getItemAtPosition(position)).isTitleCode())
                    return 0;
                return 3;
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                // When a touch scroll starts, focus is cleared so the search field loses it and
                // SearchFocusListener hides the keyboard.
                if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == i)
                    clearFocus();
            }
        });

        TextView nameView = (TextView) promotionBuilder
                .findViewById(R.id.patient_name_label);

        if (!searchMode) {
            nameView.setText(selectedPatient.getFirstName() + " "
                    + selectedPatient.getLastName());
        } else {
            nameView.setText("Code Search Mode");
            nameView.setTextColor(getResources().getColor(
                    R.color.list_item_grey_text));
            nameView.setTypeface(null, Typeface.NORMAL);
        }

        searchEditText = (EditText) promotionBuilder
                .findViewById(R.id.code_list_search);

        searchEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

        // Swallowing Enter keeps the single-line field from inserting or acting on a newline;
        // searching is started by the IME search action instead.
        searchEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // consume the "enter" key
                if (keyCode == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });
        searchEditText.setSingleLine();
        searchEditText.setText("");

        searchEditText.addTextChangedListener(new SearchTextWatcher());
        searchEditText.setOnFocusChangeListener(new SearchFocusListener());

        // Configure button that clears screen
        final Button clearableButton = (Button) promotionBuilder
                .findViewById(R.id.search_code_clearable_button);

        // SearchTextWatcher ignores empty text, so the clear button calls onSearchTextChanged
        // itself; that way an empty string is compared and can reach searchQueue.
        clearableButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                searchEditText.setText("");
                onSearchTextChanged();
            }
        });

        // fire off a thread which will do the searching
        searchThread = new SherpaSearchIcdWorker(this);
        searchThread.setKeepRunning(true);
        searchThread.start();

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // The IME search action searches for currentKeyword as a bare concept with no base
                // id, in recursive mode, so the other typed keywords are combined into the search.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Concept concept = new Concept();
                    concept.setConcept(currentKeyword);
                    runSherpaSearch(concept, true);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Posting to the handler runs cancelAndFinish on the handler's thread even when called from a
     * worker or callback thread.
     */
    public void asyncCancel() {
        getHandler().post(new Runnable() {
            public void run() {
                cancelAndFinish();
            }
        });
    }

    /**
     * Lets background code refresh the adapter, which must be notified on the UI thread, through
     * the handler.
     */
    public void asyncRefreshListViewData() {
        getHandler().post(new Runnable() {
            public void run() {
                refreshListViewData();
            }
        });
    }

    /**
     * Every intent this screen starts for a child screen carries these two extras.
     */
    public void copyStateToScreen(Intent intent) {
        if (intent != null) {
            intent.putExtra("EnableSelectICD", true);
            intent.putExtra("SearchMode", searchMode);
        }
    }

    public void setSelectedIndex(int position) {
        selectedIndex = position;
    }

    public void setNonSelectableRows(int[] nonSelectableRows) {
        this.nonSelectableRows = nonSelectableRows;
    }

    public int[] getNonSelectableRows() {
        return nonSelectableRows;
    }

    public void setAllowMultiCharge(boolean allowMultiCharge) {
        this.allowMultiCharge = allowMultiCharge;
    }

    // the caller must release listLock when done with the returned list
    public final BigVector acquireListItems() {
        // If the wait is interrupted, null is returned without a permit, so the caller must not
        // release listLock.
        try {
            listLock.acquire();
            return listItems;
        } catch (InterruptedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Does nothing when the trimmed text equals lastSearchText ignoring case. Otherwise it empties
     * the list and checks, splits the text into tokens, and serves cached keywords from
     * keywordCache. Example: cache {heart, chest} and text "heart failure" give a new cache
     * {heart}, a fetch list [failure] and currentKeyword "failure".
     */
    public final void searchKeyword(String searchText) {
        // perform a new search if the search text has changed

        String cleanedText = searchText.trim();
        String compare = lastSearchText == null ? "" : lastSearchText;

        if (cleanedText.equalsIgnoreCase(compare)) {
            return;
        }

        lastSearchText = cleanedText;

        // empty the list, put up a loading message
        loading = true;
        noResults = false;

        // The list is emptied and shown empty before any network work, so the placeholder row
        // shows the loading text during the fetch.
        BigVector listItems = acquireListItems();
        listItems.removeAll();
        selectedIndex = -1;
        listLock.release();

        checkedStates.removeAll();

        asyncRefreshListViewData();

        // break up into tokens
        String tokens[] = StringUtil.split(cleanedText, " ");
        List<String> finalTokens = new ArrayList<String>();
        // Empty tokens are dropped, so repeated spaces do not become empty keywords.
        for (String s : tokens) {
            if (!s.isEmpty()) {
                finalTokens.add(s);
            }
        }

        keywords.clear();
        if (finalTokens.size() > 0) {
            keywords.addAll(finalTokens);
            HashMap<String,List<Concept>> newKeywordCache = new HashMap<String, List<Concept>>();
            List<String> notInCache = new ArrayList<String>();
            for (String keyword : finalTokens) {
                List<Concept> results = keywordCache.get(keyword);
                if (results != null) {
                    newKeywordCache.put(keyword, results);
                } else {
                    notInCache.add(keyword);
                }
                // After the loop currentKeyword holds the last token; that token's concepts are
                // the ones listed.
                currentKeyword = keyword;
            }
            keywordCache = newKeywordCache;
            if (notInCache.size() > 0) {
                fetchSuggestions(notInCache);
            } else {
                // Every token was cached, so the last token's concepts are shown without a network
                // call.
                List<Concept> resultList = keywordCache.get(currentKeyword);
                if (resultList != null) {
                    handleKeywordResult(resultList);
                } else {
                    handleKeywordResult(new ArrayList<Concept>());
                }
            }
        } else {
            // Blank text produces an empty result and sets noResults.
            handleKeywordResult(new ArrayList<Concept>());
        }
    }

    /**
     * Fetches one keyword per call: it removes the head of remainingKeywords, requests its
     * suggestions, and recurses from the callback until the list is empty. Only the last callback
     * calls handleKeywordResult, so keywords are fetched one after another. The caller's list is
     * consumed along the way.
     */
    public final void fetchSuggestions(final List<String> remainingKeywords) {
        if (isOnline()) {
            final String word = remainingKeywords.get(0);
            remainingKeywords.remove(0);
            SearchSuggestion suggestion = new SearchSuggestion();
            suggestion.setWord(word);
            VitalwareApiUtil.getSherpaSuggestionAsyn(suggestion, new VitalwareApiListener() {
                @Override
                public void receivedSherpaSuggestion(SearchSuggestionResult result) {
                    if (result != null) {
                        keywordCache.put(word, result.getResult());
                        // By the final callback currentKeyword is normally cached, so its concepts
                        // are used; the just-fetched result is the fallback when it is not.
                        List<Concept> results = keywordCache.get(currentKeyword);
                        List<Concept> finalList = new ArrayList<Concept>();
                        if (results != null) {
                            finalList.addAll(results);
                        } else {
                            finalList.addAll(result.getResult());
                        }
                        boolean invokeFinish = true;
                        if (remainingKeywords.size() > 0) {
                            invokeFinish = false;
                            fetchSuggestions(remainingKeywords);
                        }
                        if (invokeFinish) {
                            handleKeywordResult(finalList);
                        }
                    } else {
                        // A null result ends the chain with an empty list; keywords still in
                        // remainingKeywords are not fetched.
                        handleKeywordResult(new ArrayList<Concept>());
                    }
                }

                @Override
                public void receivedError(Exception e) {
                    e.printStackTrace();
                    handleKeywordResult(new ArrayList<Concept>());
                }
            }, this);
        } else {
            // Offline, the list is emptied first, so loading is cleared, and then the
            // not-connected message is shown.
            handleKeywordResult(new ArrayList<Concept>());
            displayInfo(getResources().getString(R.string.MSG_NOT_CONNECTED));
            return;
        }
    }

    /**
     * Final step of a keyword search. It clears loading and keywordMode and replaces listItems
     * under the lock with the concepts, sorted by CodeListUtil. It then sets noResults from the
     * size and posts a refresh. Non-selectable rows are cleared because concept lists have no
     * headers.
     */
    public void handleKeywordResult(List<Concept> resultList) {
        BigVector objectList = new BigVector();
        objectList.addAll(resultList);

        loading = false;
        setNonSelectableRows(null);
        keywordMode = false;

        BigVector listItems = acquireListItems();
        listItems.removeAll();
        selectedIndex = -1;

        listItems.addAll(objectList);
        // With code numbers hidden, sort type 0 is forced, because codes cannot be ordered by a
        // number that is not displayed.
        int sortType = settingsManager.isHideCodeNumbers() ? 0 : settingsManager.getOrderCodesType();
        CodeListUtil.sortCodes(listItems, sortType, settingsManager.isOrderCodesAsc());
        if (listItems.size() == 0) {
            noResults = true;
        } else {
            noResults = false;
        }
        listLock.release();
        setNonSelectableRows(null);
        asyncRefreshListViewData();

    }


    public boolean isAllowMultiCharge() {
        PrimaryKeyPool pkPool = primaryKeyPoolManager.getChargePkPool();
        // Multi-charge is reported only while the charge key pool still has a key, whatever
        // allowMultiCharge holds.
        if (pkPool != null && pkPool.hasNextKey()) {
            return allowMultiCharge;
        } else {
            return false;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // After the favorites screen, the "done" result closes this screen too; any other result
        // refreshes the checks and list so another code can be chosen.
        if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_ICD) {
            // favorites
            if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_ICD_DONE) {
                // cancel
                onClose();

            } else {
                // refresh, want the chance to select another code
                setSelectedIndex(-1);
                refreshCheckboxes();
                refreshListViewData();
            }
        } else if (requestCode == ActivityDataManager.REQUEST_CODE_DOCUMENT_CODE) {
            // Returning from DocumentCodeScreen with the done result resumes the charge prompts
            // with performSelectedCheck false; later steps are skipped when their asked-once flags
            // are already set.
            if (resultCode == ActivityDataManager.RESULT_CODE_DOCUMENT_CODE_DONE) {
                setSelectedIndex(-1);
                refreshCheckboxes();
                refreshListViewData();
                runChargePrompts(false);
            } else {
                setSelectedIndex(-1);
                refreshCheckboxes();
                refreshListViewData();
            }
        } else if (requestCode == ActivityDataManager.REQUEST_CODE_SHERPA_RESULT_SEARCH_CODES) {
            // sherpa results
            if (resultCode == 220) {
                onClose();
            }
        }
    }

    /**
     * Finishes with result 217, the result this screen's caller receives when codes are done.
     */
    public final void onClose() {
        setResult(217);
        finish();
    }

    /**
     * Finishes with result 218, which pressedBack reaches through asyncCancel.
     */
    public void cancelAndFinish() {
        setResult(218);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Search mode offers only an exit action; otherwise a done action starts the charge
        // prompts.
        if (searchMode) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_action_exit, menu);
        } else {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.menu_action_done, menu);
        }
        return true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The checked codes go into the current CodeSelection before the activity state is saved.
        saveCurrentScreenSelection();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The API login is checked each time the screen starts; only a missing or blank token
        // shows a message.
        getVitalWareLogin();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is cleared before the empty entry is queued, so whatever takes that entry from
        // searchQueue already sees keepRunning as false.
        searchThread.setKeepRunning(false);
        searchQueue.add("");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;

        // Back is always consumed here, so the system default back handling does not run; the
        // selection is saved and the screen finishes with result 218.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            handled = true;
            pressedBack();
        }

        if (!handled) {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Done and next both run the prompts with performSelectedCheck false. While
            // keywordMode is false this only shows "Please select a keyword.".
            case R.id.action_done_action: {
                loopChargeEntry = false;
                showToast("Please wait...");
                runChargePrompts(false);
            }
            return true;
            case R.id.action_exit_action: {
                onClose();
            }
            return true;
            case R.id.action_next_action: {
                loopChargeEntry = false;
                showToast("Please wait...");
                runChargePrompts(false);
            }
            return true;
            case android.R.id.home: {
                pressedBack();
            }
            return true;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves before closing, so codes checked here stay in the current selection after result 218.
     */
    public void pressedBack() {
        // save the selection, then close the screen
        saveCurrentScreenSelection();
        asyncCancel();
    }

    /**
     * Saves the selection first, because the favorites screen reads the current selection. In
     * search mode, the procedure date is set to the ICD-10 effective date so the favorites screen
     * has a date to use.
     */
    public void openFavorites() {
        saveCurrentScreenSelection();

        Intent intent = new Intent(Intent.ACTION_EDIT, null);
        intent.setClass(_this, ChargeICD9FavScreen.class);
        intent.putExtra("AllowMultiCharge", allowMultiCharge);
        intent.putExtra("ForceICD10", true);
        if (searchMode) {
            Long icd10Time = settingsManager.getIcd10EffectiveDate();
            settingsManager.getIcd9ExpireDate();

            Date testDate = new Date();
            testDate.setTime(icd10Time);

            codeManager.setProcedureDate(testDate);
        }

        copyStateToScreen(intent);

        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_ICD);
    }

    /**
     * With code numbers hidden, the dialog offers only ascending or descending order. Sort type 1
     * pre-checks "by code" and any other value pre-checks "by description". Applying the choice is
     * left to SherpaSortDialogListener.
     */
    public void showSortDialog() {
        boolean hideCodeNumbers = settingsManager.isHideCodeNumbers();

        LayoutInflater factory = LayoutInflater.from(this);
        final View sortFilterView = factory.inflate(
                !hideCodeNumbers ? R.layout.sortcodes : R.layout.sortcodes_description_only, null);

        int sortType = settingsManager.getOrderCodesType();
        boolean orderCodesAsc = settingsManager.isOrderCodesAsc();
        if (!hideCodeNumbers) {
            ((RadioButton) sortFilterView.findViewById(R.id.radio_sort_by_code)).setChecked(sortType == 1);
            ((RadioButton) sortFilterView.findViewById(R.id.radio_sort_by_description)).setChecked(sortType != 1);
        }

        ((RadioButton) sortFilterView.findViewById(R.id.radio_sort_descending)).setChecked(!orderCodesAsc);
        ((RadioButton) sortFilterView.findViewById(R.id.radio_sort_ascending)).setChecked(orderCodesAsc);

        new AlertDialog.Builder(_this)
                .setIcon(R.drawable.alert_dialog_icon)
                .setTitle(getResources().getString(R.string.DIALOG_PROMPT_SORT_CODES))
                .setCancelable(false).setView(sortFilterView)
                .setPositiveButton(R.string.alert_dialog_ok, new SherpaSortDialogListener(this, hideCodeNumbers))
                .setNegativeButton(R.string.alert_dialog_cancel, new SherpaNoOpClickListener(this)).create().show();
    }

    /**
     * Copies listItems into visibleItems while holding the visibleItems monitor and then listLock,
     * in that order; keep this order everywhere to avoid deadlock with the adapter, which also
     * locks visibleItems first.
     */
    public void refreshListViewData() {

        ArrayAdapter adapter = (ICDListAdapter) listView.getAdapter();

        synchronized (visibleItems) {
            visibleItems.removeAll();

            BigVector listItems = acquireListItems();

            visibleItems.addAll(listItems);

            listLock.release();

            if (adapter != null) {
                // Both notifications are sent, so the list rebinds the changed rows and also drops
                // views built from the old data.
                adapter.notifyDataSetChanged();
                adapter.notifyDataSetInvalidated();
            }
        }
    }

    public void refreshListView() {
        // refresh view itself (not the adapter)
        listView.invalidateViews();
    }

    /**
     * Rebuilds the ICD rows in this order: a "SELECTED CODES" header and the selected codes, then,
     * outside search mode, a "RECENTLY USED CODES" header and recent codes not already selected,
     * then searchResults grouped under letter headers. Each row gets a checkedStates entry, and
     * header row indexes are collected in temp. Example: two selected and three recent codes, one
     * of them already selected, put headers at rows 0 and 3.
     */
    public void refreshCheckboxes() {
        if (checkedStates != null) {

            CodeSelection current = CodeSelectionUtil
                    .getCurrentSelection();

            // The count comes from the current selection, not from old check marks, so it matches
            // the TRUE entries added below.
            selectedCount = current.getIcds().size();

            checkedStates.removeAll();

            sectionLabels.clear();
            sectionPositions.clear();

            BigVector tempList = new BigVector();
            BigVector temp = new BigVector();

            BigVector selectedCodes = new BigVector();

            int listRow = 0;

            // The header appears only when something is selected, so an empty selection adds no
            // header row.
            if (selectedCount > 0) {
                ICD9 separatorRow = new ICD9();
                separatorRow.setNumber("SC");
                separatorRow.setDesc("SELECTED CODES");
                separatorRow.setTitleCode(true);
                tempList.addElement(separatorRow);
                checkedStates.addElement(Boolean.FALSE);
                temp.addElement(new Integer(listRow));
                sectionLabels.add("SC");
                sectionPositions.add(new Integer(listRow));

                listRow++;
            }

            for (int i = 0; i < selectedCount; i++) {
                ICD9 selectedIcd9 = (ICD9) current.getIcds()
                        .elementAt(i);
                // Selected codes are the selection's own objects, marked selected and added
                // checked; selectedCodes later lets search results skip them.
                selectedIcd9.setSelectedCode(true);
                tempList.addElement(selectedIcd9);
                selectedCodes.addElement(selectedIcd9);
                checkedStates.addElement(Boolean.TRUE);
                listRow++;
            }

            if (!searchMode) {

                // now add recently selected codes for this patient
                Patient patient = patientManager.getCurrentPatient();

                // The recent-codes block is shown only when the patient has recent codes and the
                // setting to hide them is off.
                if (patient.getMostRecentlyUsedIcd() != null
                        && !patient.getMostRecentlyUsedIcd().isEmpty()
                        && !settingsManager.isHideRecentlyIcdUsedCodes()) {

                    ICD9 separatorRow = new ICD9();
                    separatorRow.setNumber("RC");
                    separatorRow.setDesc("RECENTLY USED CODES");
                    separatorRow.setTitleCode(true);
                    tempList.addElement(separatorRow);
                    checkedStates.addElement(Boolean.FALSE);
                    temp.addElement(new Integer(listRow));
                    sectionLabels.add("RC");
                    sectionPositions.add(new Integer(listRow));
                    listRow++;

                    int size = patient.getMostRecentlyUsedIcd().size();
                    for (int k = 0; k < size; k++) {
                        ICD9 icd9 = (ICD9) patient.getMostRecentlyUsedIcd()
                                .elementAt(k);
                        String numberCode = icd9.getNumber();
                        String desc = icd9.getDesc();

                        boolean found = false;

                        // A recent code matches a selected one only when both its number and its
                        // description are equal, so the same number with a different description
                        // is still listed.
                        for (int i = 0; i < selectedCount; i++) {
                            ICD9 selectedIcd9 = (ICD9) current.getIcds()
                                    .elementAt(i);
                            if (numberCode.equals(selectedIcd9.getNumber())
                                    && desc.equals(selectedIcd9.getDesc())) {
                                found = true;
                                break;
                            }
                        }

                        if (!found) {
                            // A new ICD9 is built, so the recent flag is set on this copy and not
                            // on the patient's stored entry.
                            ICD9 recentICD9 = new ICD9();
                            recentICD9.setNumber(icd9.getNumber());
                            recentICD9.setDesc(icd9.getDesc());
                            recentICD9.setRecentCode(true);
                            tempList.addElement(recentICD9);
                            selectedCodes.addElement(recentICD9);
                            checkedStates.addElement(Boolean.FALSE);
                            listRow++;
                        }
                    }
                }
            }

            int sortType = settingsManager.isHideCodeNumbers() ? 0 : settingsManager
                    .getOrderCodesType();

            int size = searchResults.size();
            ICD9 currentCode = null;
            String currentSection = null;
            for (int i = 0; i < size; i++) {
                currentCode = (ICD9) searchResults
                        .elementAt(i);

                // avoid displaying a code that is already in the selected
                // category
                // i.e. were checked.
                boolean found = false;
                String codeNumber = currentCode.getNumber();
                String desc = currentCode.getDesc();
                // A search result already shown as selected or recent is skipped, and unless the
                // shown entry is a linked code it takes the search result's id.
                for (int k = 0; k < selectedCodes.size(); k++) {
                    ICD9 icd9Selected = (ICD9) selectedCodes
                            .elementAt(k);
                    if (codeNumber.equals(icd9Selected.getNumber())
                            && desc.equals(icd9Selected.getDesc())) {
                        // linked codes keep their own id
                        if (!icd9Selected.isLinkedCode()) {
                            icd9Selected.setId(currentCode.getId());
                        }
                        found = true;
                        break;
                    }
                }
                if (found) {
                    continue;
                }

                // A header is added whenever the first character of the sort key differs, ignoring
                // case, from the previous header. The key is the number for sort type 1 and the
                // description otherwise, and " " when empty. Example: "Asthma", "acute x",
                // "Bronchitis" give headers "A" and "B"; unsorted input repeats letters.
                if (currentSection == null
                        || !currentSection
                        .equalsIgnoreCase((sortType == 1 ? currentCode
                                .getNumber() != null
                                && currentCode.getNumber().length() > 0 ? currentCode
                                .getNumber().substring(0, 1) : " "
                                : (currentCode.getDesc() != null && currentCode
                                .getDesc().length() > 0 ? currentCode
                                .getDesc().substring(0, 1) : " ")))) {
                    currentSection = (sortType == 1 ? currentCode.getNumber() != null
                            && currentCode.getNumber().length() > 0 ? currentCode
                            .getNumber().substring(0, 1) : " "
                            : (currentCode.getDesc() != null && currentCode
                            .getDesc().length() > 0 ? currentCode.getDesc()
                            .substring(0, 1) : " "));
                    sectionLabels.add(currentSection);
                    sectionPositions.add(new Integer(listRow));

                    ICD9 separatorRow = new ICD9();
                    separatorRow.setNumber(currentSection);
                    separatorRow.setDesc(currentSection);
                    separatorRow.setTitleCode(true);
                    tempList.addElement(separatorRow);
                    checkedStates.addElement(Boolean.FALSE);
                    temp.addElement(new Integer(listRow));
                    listRow++;
                }

                tempList.addElement(currentCode);
                checkedStates.addElement(Boolean.FALSE);
                listRow++;
            }

            // The fast-scroll thumb stays visible only when the list has rows and at least one
            // section label.
            if (tempList.size() > 0) {
                listView.setFastScrollAlwaysVisible(sectionLabels.isEmpty() ? false
                        : true);
            } else {
                listView.setFastScrollAlwaysVisible(false);
            }

            // The finished rows replace listItems in one step under the lock, so no reader sees a
            // half-built list.
            BigVector listItems = acquireListItems();
            listItems.removeAll();
            selectedIndex = -1;
            listItems.addAll(tempList);
            listLock.release();

            // Header indexes are copied into an int array for toggleSelectedItem; null stands for
            // no headers.
            if (temp.size() > 0) {
                // refresh non selectable rows
                int[] rows = new int[temp.size()];
                for (int i = 0; i < temp.size(); i++) {
                    rows[i] = ((Integer) temp.elementAt(i)).intValue();
                }
                setNonSelectableRows(rows);
            } else {
                setNonSelectableRows(null);
            }
        }
    }

    /**
     * Taps on header rows are ignored. Any other tap records selectedIndex and, when
     * toggleCodeCheck is set and no search is loading, either toggles the check or runs the charge
     * prompts. The keyboard is hidden either way.
     */
    public void toggleSelectedItem(View view, int rowPosition,
                                   boolean toggleCodeCheck) {
        // check if this is a valid selection, not one of the headers

        if (getNonSelectableRows() != null && getNonSelectableRows().length != 0) {
            int[] nsel = getNonSelectableRows();
            for (int i = 0; i < nsel.length; i++) {
                if (nsel[i] == rowPosition) {
                    return;
                }
            }
        }

        setSelectedIndex(rowPosition);
        if (toggleCodeCheck && !loading) {
            if (keywordMode) {
                toggleRowCheck(true);
            } else {
                runChargePrompts(true);
            }
        }

        // hide soft keyboard (if shown)
        hideKeyboard(view);
    }

    /**
     * Only in keywordMode with results: flips the check of selectedIndex, refusing a second code
     * with the same number or a check past maxSelectableCodes, then redraws. Outside keywordMode
     * it hands the tap to runChargePrompts.
     */
    public void toggleRowCheck(boolean explicitly_selected) {
        // nothing is toggled while there are no results
        if (!noResults && keywordMode) {
            // check if we're on a row that is available
            int rowPosition = selectedIndex;

            // Search mode and out-of-range indexes, including the -1 of no selection, leave every
            // check unchanged, though the views are still redrawn below.
            if (searchMode || rowPosition < 0
                    || rowPosition >= checkedStates.size()) {
                // do nothing
            } else {

                Boolean value;
                value = (Boolean) checkedStates.elementAt(rowPosition);

                // A missing entry counts as unchecked.
                if (value == null || value.equals(Boolean.FALSE)) {
                    BigVector listItems = acquireListItems();
                    Object object = listItems.elementAt(rowPosition);
                    ICD9 currentCode = object instanceof ICD9 ? (ICD9) object
                            : null;

                    // check that the same code number is not checked twice
                    String linkedCode = null;
                    if (currentCode != null) {
                        // Scans every checked ICD row under the lock for the same number, ignoring
                        // case. Example: with "A1" checked, checking another "a1" row is refused
                        // even if its description differs.
                        for (int i = 0, size = listItems.size(); i < size; i++) {
                            Object o = listItems.elementAt(i);
                            ICD9 icd = o instanceof ICD9 ? (ICD9) o
                                    : null;
                            if (icd != null) {
                                Boolean b = (Boolean) checkedStates
                                        .elementAt(i);

                                if (b != null
                                        && b.equals(Boolean.TRUE)
                                        && icd.getNumber().equalsIgnoreCase(
                                        currentCode.getNumber())) {
                                    // can't make this change
                                    linkedCode = icd.getNumber();
                                    break;
                                }
                            }
                        }
                    }
                    // The lock is released before any message is shown, so the dialog code does
                    // not run while holding it.
                    listLock.release();

                    if (linkedCode != null) {
                        displayInfo("Only one unique ICD code for " + linkedCode
                                + " is allowed.");
                    } else if (selectedCount < maxSelectableCodes) {
                        checkedStates.setElementAt(Boolean.TRUE, rowPosition);
                        selectedCount++;
                    } else {
                        StringBuilder builder = DataHelpers
                                .newBuilderFromString("You cannot select more than ")
                                .append(Integer.toString(12))
                                .append(" ICD codes.");

                        displayInfo(builder.toString());
                    }

                } else if (value.equals(Boolean.TRUE)) {
                    checkedStates.setElementAt(Boolean.FALSE, rowPosition);
                    selectedCount--;
                }
            }
            // Only the row views are redrawn; the adapter data does not change, because check
            // marks live in checkedStates.
            refreshListView();
        } else if (!keywordMode) {
            runChargePrompts(explicitly_selected);
        }
    }

    /**
     * A chain of charge prompts. Each step that shows a dialog returns, and each button re-enters
     * this method; flags such as the asked-once ones in codeManager are set before the dialog, so
     * the re-entry moves past that step. When no step stops the chain, the screen closes through
     * onClose.
     */
    public final void runChargePrompts(boolean performSelectedCheck) {
        if (loading) {
            return;
        }
        // While keywordMode is false, rows are concepts: an explicit tap searches the tapped
        // concept, and any other call only asks the user to pick one.
        if (!keywordMode) {
            if (!performSelectedCheck) {
                displayInfo("Please select a keyword.");
            } else {
                // run a search for the selected keyword
                StringUtil.split(searchEditText.getText().toString(), " ");
                int rowIndex = selectedIndex;
                BigVector listItems = acquireListItems();
                // The lock is released on every path before returning or moving on.
                if (rowIndex >= listItems.size() || listItems.size() == 0) {
                    listLock.release();
                    return;
                }
                // In this mode rows are expected to be Concepts; any other row is ignored.
                Object item = listItems.elementAt(rowIndex);
                listLock.release();
                if (!(item instanceof Concept)) {
                    return;
                }
                Concept t = (Concept) item;
                if (this.isOnline()) {
                    runSherpaSearch(t, true);
                } else {
                    displayInfo(getResources().getString(R.string.MSG_NOT_CONNECTED));
                    return;
                }
            }
            return;
        }

        // The loop-entry flag is handed to codeManager only when a charge key is still available.
        if (this.isAllowMultiCharge()) {
            codeManager.setLoopChargeEntry(this.loopChargeEntry);
        }

        //need to update current selection with what user selected
        saveCurrentScreenSelection();

        //collect the selected ICD codes
        List<String> selectedIcd9Codes = new ArrayList<>();
        CodeSelection currentSelection = CodeSelectionUtil
                .getCurrentSelection();
        for (int i = 0; i < currentSelection.getIcds().size(); i++) {
            ICD9 icd = (ICD9) currentSelection.getIcds().elementAt(i);
            selectedIcd9Codes.add(icd.getNumber());
        }

        //get selected CPT codes
        List<String> selectedCptCodes = new ArrayList<>();
        MDTVector selectedCharges = codeManager.getSelectedCodes();
        for (int i = 0; i < selectedCharges.size(); i++) {
            CodeSelection codeSelection = (CodeSelection) selectedCharges.elementAt(i);
            selectedCptCodes.add(codeSelection.getCpt().getNumber());
        }

        // The asked flag is set even when no COPD code is selected, so this check runs once per
        // codeManager state.
        if (settingsManager.isEnableAskForCopdFollowUp() && !codeManager.isAskedForCopdOnce()) {
            boolean showCopdQuestionDialog = false;
            codeManager.setAskedForCopdOnce(true);
            //returns true if any of selected ICD codes is in list of codes from copdIcdCodes
            for (String icdNumber : selectedIcd9Codes) {
                showCopdQuestionDialog = CodeManager.copdIcdCodes.contains(icdNumber);
                if (showCopdQuestionDialog) {
                    break;
                }
            }

            if (showCopdQuestionDialog) {
                final Patient patient = patientManager.getCurrentPatient();
                final Date procedureDate = codeManager.getProcedureDate();
                Integer daysDiff = null;
                // With no earlier question recorded, the gap is measured from the latest charge
                // with a COPD code, or taken as 31 days when there is none, so the dialog appears.
                // Example: a question 20 days before the procedure date skips it.
                if (patient.getLastCopdAsked() == null) {
                    //find the latest charge with one of the copdIcdCodes so we can calculate difference
                    Charge txCharge = patient.getChargeRecentChargeWithIcdCodes(CodeManager.copdIcdCodes, procedureDate);
                    if (txCharge != null) {
                        daysDiff = DateUtil.daysBetweenDate(txCharge.getProcedureDate(), procedureDate);
                    } else {
                        daysDiff = 31;
                    }
                } else {
                    daysDiff = DateUtil.daysBetweenDate(patient.getLastCopdAsked(), procedureDate);
                }

                if (daysDiff > 30) {
                    DataHelpers.configureDialog(
                            new AlertDialog.Builder(_this)
                            , "", false
                            , "Patient will be referred to COPD clinic.")
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                // Either answer records the procedure date on the patient and
                                // saves it locally, then remotely when online, before resuming the
                                // chain.
                                public void onClick(DialogInterface dialog, int which) {
                                    patient.setLastCopdAsked(procedureDate);
                                    patient.setCacheChanged(true);
                                    patient.setUpdateRemote(true);
                                    SaveUtil.savePatient(patient);
                                    if (isOnline()) {
                                        PatientHelper helper = AppSingleton.getInstance().getSyncEngine().getPatientScreenPatientHelper();
                                        helper.saveOrUpdatePatient(patient);
                                    }

                                    runChargePrompts(performSelectedCheck);
                                }
                            }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        // Yes also requests a COPD clinic follow-up through the patient helper,
                        // whether or not the device is online.
                        public void onClick(DialogInterface dialog, int which) {
                            patient.setLastCopdAsked(procedureDate);
                            patient.setCacheChanged(true);
                            patient.setUpdateRemote(true);
                            SaveUtil.savePatient(patient);
                            PatientHelper helper = AppSingleton.getInstance().getSyncEngine().getPatientScreenPatientHelper();
                            if (isOnline()) {
                                helper.saveOrUpdatePatient(patient);
                            }

                            helper.sendRequestFollowUpForPatientByKey(patient.getPatientId(), "COPD Clinic - Auto generated via charge entry.");

                            runChargePrompts(performSelectedCheck);
                        }
                    }).show();

                    return;
                }
            }
        }

        // Asks about dementia only when some selected charge has a dementia CPT and no dementia
        // ICD is selected yet; the asked flag is set before that test.
        if (settingsManager.isEnableAskIfDementiaPresentForThePatient() && !codeManager.isAskedForDementiaOnce()) {
            codeManager.setAskedForDementiaOnce(true);
            String selectedCptCode = null;
            boolean possibleToAddIcds = false;

            //cpt check
            MDTVector selectedCodes = codeManager.getSelectedCodes();
            for (int i = 0; i < selectedCodes.size(); i++) {
                CodeSelection selection = (CodeSelection) selectedCodes.elementAt(i);
                // The loop stops at the first charge whose CPT is in the dementia list, and its
                // number is kept for the document-code lookup.
                possibleToAddIcds = DataHelpers.cptInList(selection, CodeManager.dementiaCPTs);
                if (possibleToAddIcds) {
                    selectedCptCode = selection.getCpt().getNumber();
                    break;
                }
            }

            if (possibleToAddIcds) {
                // ask only when no dementia ICD has been selected yet
                boolean dementiaIcdSelected = false;
                for (String icdNumber : selectedIcd9Codes) {
                    dementiaIcdSelected = CodeManager.dementiaICDs.contains(icdNumber);
                    if (dementiaIcdSelected) {
                        break;
                    }
                }

                if (!dementiaIcdSelected) {
                    final String dementiaCpt = selectedCptCode;
                    DataHelpers.configureDialog(
                            new AlertDialog.Builder(_this)
                            , "", false
                            , "Is Dementia present for the patient?")
                            .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    runChargePrompts(performSelectedCheck);
                                }
                            }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        // Yes loads the dementia document codes for that CPT and opens
                        // DocumentCodeScreen; onActivityResult resumes the chain when it returns.
                        public void onClick(DialogInterface dialog, int which) {
                            List<DocumentCode> docCodes = codeManager.getDementiaCodesForIcds(CodeManager.dementiaICDs, dementiaCpt);
                            CodeManager.setDocumentCodes(docCodes);

                            Intent intent = new Intent(Intent.ACTION_EDIT, null);
                            intent.setClass(_this, DocumentCodeScreen.class);
                            intent.putExtra("CodeType", "ICD");
                            startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_DOCUMENT_CODE);
                        }
                    }).show();
                    return;
                }
            }
        }

        // Document codes are looked up first from the selected CPT numbers and then from the
        // selected ICD numbers; whichever list is non-empty first opens DocumentCodeScreen and
        // stops this pass.
        List<DocumentCode> docCodesToShow = codeManager.getDocumentCodesIcdsForCpts(selectedCptCodes, selectedIcd9Codes);

        //here we should check OICD codes
        if (docCodesToShow != null && !docCodesToShow.isEmpty() && CodeManager.isPreventOICDCodesSelection()) {
            List<DocumentCode> filteredDocCodesToShow = new ArrayList<>();
            boolean codesForRemove = false;
            for (DocumentCode docCode: docCodesToShow) {
                // When OICD selection is prevented, document codes O80 and O82 are dropped,
                // compared ignoring case, and the remaining codes keep their order.
                codesForRemove = "O80".equalsIgnoreCase(docCode.getDocCodeNum()) || "O82".equalsIgnoreCase(docCode.getDocCodeNum());
                if (!codesForRemove) {
                    filteredDocCodesToShow.add(docCode);
                }
            }
            docCodesToShow = filteredDocCodesToShow;
        }

        if (docCodesToShow != null && !docCodesToShow.isEmpty()) {
            CodeManager.setDocumentCodes(docCodesToShow);
            Intent intent = new Intent(Intent.ACTION_EDIT, null);
            intent.setClass(_this, DocumentCodeScreen.class);
            intent.putExtra("CodeType", "ICD");
            startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_DOCUMENT_CODE);
            return;
        }

        List<DocumentCode> docCodesToShowForIcds = codeManager.getDocumentCodesForIcds(selectedIcd9Codes, selectedCptCodes);
        if (docCodesToShowForIcds != null && !docCodesToShowForIcds.isEmpty()) {
            CodeManager.setDocumentCodes(docCodesToShowForIcds);
            Intent intent = new Intent(Intent.ACTION_EDIT, null);
            intent.setClass(_this, DocumentCodeScreen.class);
            intent.putExtra("CodeType", "ICD");
            startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_DOCUMENT_CODE);
            return;
        }

        //Discharge notes
        if (SettingsManager.isEnableAskDischargeNotes()) {
            boolean isDischargeCpt = false;
            MDTVector charges = codeManager.getSelectedCodes();

            for (int i = 0; i < charges.size(); i++) {
                CodeSelection selection = (CodeSelection) charges.elementAt(i);
                isDischargeCpt = codeManager.isDischargeCode(selection.getCpt().getNumber());
                if( isDischargeCpt ) {
                    break;
                }
            }

            if( isDischargeCpt && !CodeManager.isAskedForDischargeNotes() ) {
                CodeManager.setAskedForDischargeNotes(true);
                new AlertDialog.Builder(_this)
                        .setTitle("")
                        .setMessage("Do you want to enter a discharge note?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            // Either answer stores the choice in CodeManager and resumes the
                            // chain; the asked flag keeps the dialog from showing again.
                            public void onClick(DialogInterface dialog, int which) {
                                CodeManager.setDoAskForDischargeNotes(false);

                                runChargePrompts(performSelectedCheck);
                            }
                        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        CodeManager.setDoAskForDischargeNotes(true);

                        runChargePrompts(performSelectedCheck);
                    }
                }).show();

                return ;
            }
        }

        // Place of service and Outpatient/Inpatient modifiers
        if (settingsManager.isEnableHudsonPlaceOfServiceSelection() && !codeManager.isAskedHudsonPlaceOfServiceSelection()) {
            codeManager.setAskedHudsonPlaceOfServiceSelection(true);
            boolean askForPlaceOfService = false;
            boolean forceOutpatient = false;
            boolean askForEmergency = false;
            CodeSelection cs = null;

            //cpt check
            MDTVector selectedCodes = codeManager.getSelectedCodes();
            // No break here: all three flags are collected across every selected charge, so each
            // list is checked against each charge.
            for (int i = 0; i < selectedCodes.size(); i++) {
                cs = (CodeSelection) selectedCodes.elementAt(i);
                if( !forceOutpatient ) {
                    forceOutpatient = DataHelpers.cptInList(cs, CodeManager.forceOutpatientForCPTs);
                }
                if( !askForPlaceOfService ) {
                    askForPlaceOfService = DataHelpers.cptInList(cs, CodeManager.askInpatientOrOutpatientForCPTs);
                }
                if( !askForEmergency ) {
                    askForEmergency = DataHelpers.cptInList(cs, CodeManager.askEmergencyForCPTs);
                }
            }

            // Precedence: when any charge needs the inpatient or outpatient question, the dialog
            // decides; otherwise a forced outpatient charge sets code 22; otherwise an emergency
            // charge sets 23.
            if( askForPlaceOfService ) {
                new AlertDialog.Builder(_this)
                        .setTitle("")
                        .setMessage("Is the place of service Inpatient or Outpatient?")
                        .setNegativeButton("Inpatient", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                //inpatient: apply pos = 21 to all the selected charges
                                codeManager.setPosCode("21");
                                MDTVector charges = codeManager.getSelectedCodes();
                                CodeSelection cs;
                                // The body assigns cs before the update clause passes it to
                                // DataHelpers.applyPosCode, and the index moves to the value that
                                // call returns.
                                for (int i = 0; i < charges.size(); i = DataHelpers.applyPosCode(codeManager, cs, i, 1)) {
                                    cs = (CodeSelection) charges.elementAt(i);
                                }

                                runChargePrompts(performSelectedCheck);
                            }
                        }).setPositiveButton("Outpatient", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        //outpatient: apply pos = 22 to all the selected charges
                        codeManager.setPosCode("22");
                        MDTVector charges = codeManager.getSelectedCodes();
                        CodeSelection cs;
                        for (int i = 0; i < charges.size(); i = DataHelpers.applyPosCode(codeManager, cs, i, 1)) {
                            cs = (CodeSelection) charges.elementAt(i);
                        }

                        runChargePrompts(performSelectedCheck);
                    }
                }).show();
                return ;
            } else if (forceOutpatient) {
                //outpatient: apply pos = 22 to all the selected charges
                codeManager.setPosCode("22");
                MDTVector charges = codeManager.getSelectedCodes();
                // The same update pattern runs with the cs declared for the scan above, which the
                // body assigns before each update call.
                for (int i = 0; i < charges.size(); i = DataHelpers.applyPosCode(codeManager, cs, i, 1)) {
                    cs = (CodeSelection) charges.elementAt(i);
                }
            } else if (askForEmergency) {
                //emergency: apply pos = 23 to all the selected charges
                codeManager.setPosCode("23");
                MDTVector charges = codeManager.getSelectedCodes();
                for (int i = 0; i < charges.size(); i = DataHelpers.applyPosCode(codeManager, cs, i, 1)) {
                    cs = (CodeSelection) charges.elementAt(i);
                }
            }
        }

        // The assistant-surgeon question appears only when a selected CPT is in the
        // assistant-surgeon list; the asked flag is set first.
        if (settingsManager.isEnableAssistantSurgeonModifiers() && !codeManager.isAskedAssistantSurgeonModifiersOnce()) {
            codeManager.setAskedAssistantSurgeonModifiersOnce(true);
            boolean possibleToAddModifiers = false;

            //cpt check
            MDTVector selectedCodes = codeManager.getSelectedCodes();
            for (int i = 0; i < selectedCodes.size(); i++) {
                CodeSelection selection = (CodeSelection) selectedCodes.elementAt(i);
                possibleToAddModifiers = DataHelpers.cptInList(selection, CodeManager.assistantSurgeonCPTs);
                if( possibleToAddModifiers ) {
                    break;
                }
            }

            if( possibleToAddModifiers ) {
                DataHelpers.configureDialog(
                        new AlertDialog.Builder(_this)
                        , "", false
                        , "Are you the assistant surgeon?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                runChargePrompts(performSelectedCheck);
                            }
                        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // For mid-level users each matching charge without -80 or -AS gets -AS
                        // when the patient's insurance is listed in the setting, and -80
                        // otherwise. Example: setting "A;B" with insurance "B" gives -AS, and
                        // insurance "C" gives -80.
                        if( settingsManager.isUserIsMidLevel() ) {
                            //get selected CPTS
                            MDTVector selectedCharges = codeManager.getSelectedCodes();
                            for (int i = 0; i < selectedCharges.size(); i++) {
                                CodeSelection selection = (CodeSelection) selectedCharges.elementAt(i);
                                if( DataHelpers.cptInList(selection, CodeManager.assistantSurgeonCPTs) ) {
                                    if( !selection.hasModCode("-80") && !selection.hasModCode("-AS")) {
                                        boolean wantThisInsurance = false;

                                        String patientsInsurance = null;
                                        // The patient's insurance comes from the patient UDF named
                                        // "Insurance"; if that UDF or its value is missing, the
                                        // review branch below runs.
                                        Udf insuranceUdf = UdfUtil.getPatientUdfForName("Insurance");
                                        if ( insuranceUdf != null) {
                                            UdfInfo info = patientManager.getCurrentPatient().getUdfInfoForKey(insuranceUdf.getKey());
                                            if( info != null) {
                                                patientsInsurance = info.getTextUdfValue();
                                            }
                                        }

                                        String listOfInsurances = settingsManager.getObgynMidLevelAssistantSurgeonInsurances();
                                        String emailSeparator = ";";
                                        List<String> insurances;
                                        // The insurance setting is split on ";" into names. An
                                        // empty value yields an empty list, which sends the
                                        // charge to the review branch below.
                                        if( StringUtil.isEmpty(listOfInsurances) ) {
                                            insurances = new ArrayList<>();
                                        } else {
                                            // The split keeps spaces, and contains is exact and
                                            // case-sensitive, so "A; B" yields " B", which does
                                            // not match "B".
                                            insurances = Arrays.asList(listOfInsurances.split(emailSeparator));
                                        }

                                        if ( !StringUtils.isEmpty(patientsInsurance) && insurances.size() > 0) {
                                            if( insurances.contains(patientsInsurance) ) {
                                                wantThisInsurance = true;
                                            } else {
                                                wantThisInsurance = false;
                                            }
                                        } else {
                                            // Without an insurance value or a list, the charge's
                                            // "ReviewModifier" UDF is created if missing, with its
                                            // default when one exists, and set to "YES"; the
                                            // charge then gets -80.
                                            Udf insuranceAskUdf = UdfUtil.getChargeUdfForName("ReviewModifier");
                                            if( insuranceAskUdf != null ) {
                                                UdfInfo info = selection.getUdfInfoForKey(insuranceAskUdf.getKey());
                                                if (null == info) {
                                                    info = new UdfInfo();
                                                    info.setUdfKey(insuranceAskUdf.getKey());
                                                    if (!StringUtil.isEmpty(insuranceAskUdf.getDefaultValue())) {
                                                        info.getValues().addElement(insuranceAskUdf.getDefaultValue());
                                                        info.reSerializeValue();
                                                    }
                                                    selection.getUdfs().addElement(info);
                                                }
                                                info.setText("YES");
                                            }

                                            wantThisInsurance = false;
                                        }

                                        if( wantThisInsurance ) {
                                            ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-AS");
                                        } else {
                                            ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-80");
                                        }
                                    }
                                }
                            }
                        } else {
                            // Other users get -80 on every matching charge that lacks it.
                            MDTVector selectedCharges = codeManager.getSelectedCodes();
                            for (int i = 0; i < selectedCharges.size(); i++) {
                                CodeSelection selection = (CodeSelection) selectedCharges.elementAt(i);
                                if( DataHelpers.cptInList(selection, CodeManager.assistantSurgeonCPTs) ) {
                                    if( !selection.hasModCode("-80") ) {
                                        ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-80");
                                    }
                                }
                            }
                        }

                        runChargePrompts(performSelectedCheck);
                    }
                }).show();
                return;
            }
        }

        // spontaneous onset of labor
        final Date cutOverDate = DateUtil.convertFromString("12-31-2017");
        boolean icdOnsetLaborDiag = DateUtil.isDateBeforeOrEqualToOtherDate(codeManager.getProcedureDate(), cutOverDate);
        if (icdOnsetLaborDiag && settingsManager.isEnableGestationModifiers() && !codeManager.isAskedGestationModifiersOnce()) {
            codeManager.setAskedGestationModifiersOnce(true);
            boolean possibleToAddModifiers = false;
            //cpt check
            boolean accepted = false;
            MDTVector selectedCodes = codeManager.getSelectedCodes();
            for (int i = 0; i < selectedCodes.size(); i++) {
                CodeSelection selection = (CodeSelection) selectedCodes.elementAt(i);
                if( DataHelpers.cptInList(selection, CodeManager.gestationCPTs) ) {
                    // The two ICD flags are computed from the whole selection, so they are the
                    // same for every gestation charge; the loop continues until both are found.
                    boolean diagEncountered = false, positiveCodeEncountered = false;
                    for (String icdNumber : selectedIcd9Codes) {
                        if (!diagEncountered) {
                            diagEncountered = CodeManager.gestationICDs1.contains(icdNumber);
                        }
                        if (!positiveCodeEncountered ) {
                            positiveCodeEncountered = CodeManager.gestationICDs2.contains(icdNumber);
                        }
                    }

                    // A gestation diagnosis adds -U8 to the charge, and only CPT 59409 makes the
                    // labor question eligible.
                    if( diagEncountered ) {
                        if( DataHelpers.cptEqualsIgnoreCase(selection, "59409")) {
                            accepted = true;
                        }

                        if (!selection.hasModCode("-U8")) {
                            ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-U8");
                        }
                        possibleToAddModifiers = true;
                    }

                    if( positiveCodeEncountered ) {
                        if ( !selection.hasModCode("-U9")) {
                            ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-U9");
                        }
                    }
                }
            }

            // The dialog is shown only when some charge had a gestation diagnosis and CPT 59409;
            // otherwise the modifiers already added stand and the chain continues.
            if( possibleToAddModifiers && accepted ) {
                DataHelpers.configureDialog(
                        new AlertDialog.Builder(_this)
                        , "", false
                        , "Is this a spontaneous onset of labor?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                runChargePrompts(performSelectedCheck);
                            }
                        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        MDTVector selectedCharges = codeManager.getSelectedCodes();
                        for (int i = 0; i < selectedCharges.size(); i++) {
                            CodeSelection selection = (CodeSelection) selectedCharges.elementAt(i);
                            // Yes adds -UB only to charges with CPT 59409 that lack it.
                            if( DataHelpers.cptEqualsIgnoreCase(selection, "59409")) {
                                if( !selection.hasModCode("-UB") ) {
                                    ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-UB");
                                }
                            }
                        }

                        runChargePrompts(performSelectedCheck);
                    }
                }).show();
                return ;
            }

        }

        if (!icdOnsetLaborDiag && settingsManager.isEnableGestationModifiers() && !codeManager.isAskedGestationModifiersOnce()) {
            codeManager.setAskedGestationModifiersOnce(true);
            boolean possibleToAddModifiers = false, oicd = false;

            //cpt check
            MDTVector selectedCodes = codeManager.getSelectedCodes();
            for (int i = 0; i < selectedCodes.size(); i++) {
                CodeSelection selection = (CodeSelection) selectedCodes.elementAt(i);
                if (DataHelpers.cptInList(selection, CodeManager.gestationCPTs)) {
                    // Three flags per charge: a gestation diagnosis, a positive code that adds
                    // -U9, and an OICD code that adds -U7 only when no positive code is present.
                    // Any OICD code also sets oicd, which suppresses the question below.
                    boolean diagEncountered = false, positiveCodeEncountered = false, negativeCodeEncountered = false;
                    for (String icdNumber : selectedIcd9Codes) {
                        if( !diagEncountered ) {
                            diagEncountered = CodeManager.gestationICDs1.contains(icdNumber);
                        }
                        if( !positiveCodeEncountered ) {
                            positiveCodeEncountered = CodeManager.gestationICDs2.contains(icdNumber);
                        }
                        if( !negativeCodeEncountered ) {
                            negativeCodeEncountered = CodeManager.gestationOICDs.contains(icdNumber);
                        }

                        if (negativeCodeEncountered) {
                            oicd = true;
                        }
                    }

                    if( diagEncountered ) {
                        possibleToAddModifiers = true;
                    }

                    if( positiveCodeEncountered ) {
                        if (!selection.hasModCode("-U9")) {
                            ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-U9");
                        }
                    }

                    if( !positiveCodeEncountered && negativeCodeEncountered ) {
                        if (!selection.hasModCode("-U7")) {
                            ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-U7");
                        }
                    }
                }
            }

            // Asks only when a gestation diagnosis is present and no OICD code is selected; Yes is
            // handled by SherpaSearchICDConfirmListener with the same performSelectedCheck.
            if (possibleToAddModifiers && !oicd) {
                DataHelpers.configureDialog(
                        new AlertDialog.Builder(_this)
                        , "", false
                        , "Is this medically indicated?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            // No adds -U8 to gestation charges when the selection has a gestation
                            // diagnosis.
                            public void onClick(DialogInterface dialog, int which) {
                                MDTVector selectedCharges = codeManager.getSelectedCodes();
                                for (int i = 0; i < selectedCharges.size(); i++) {
                                    CodeSelection selection = (CodeSelection) selectedCharges.elementAt(i);
                                    if (DataHelpers.cptInList(selection, CodeManager.gestationCPTs)) {

                                        boolean diagEncountered = false;
                                        for (String icdNumber : selectedIcd9Codes) {
                                            if( !diagEncountered ) {
                                                diagEncountered = CodeManager.gestationICDs1.contains(icdNumber);
                                            }
                                        }

                                        if( diagEncountered ) {
                                            if( !selection.hasModCode("-U8") ) {
                                                ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-U8");
                                            }
                                        }
                                    }
                                }

                                runChargePrompts(performSelectedCheck);
                            }
                        }).setPositiveButton("Yes", new SherpaSearchICDConfirmListener(this, performSelectedCheck)).show();
                return ;
            }
        }

        // This block has no asked flag and runs on every pass. It removes O80 and O82 from every
        // charge, unchecks such rows, and removes them from the current selection. It re-enters
        // only if a charge lost a code; the next pass removes nothing and continues.
        if (!icdOnsetLaborDiag && settingsManager.isEnableGestationModifiers() && CodeManager.isPreventOICDCodesSelection()) {
            //remove the O80/O82 codes from all charges and from the current selection
            //if any charge lost a code, run the prompts again
            boolean anyCodeRemoved = false;
            //cpt check
            MDTVector selectedCodes = codeManager.getSelectedCodes();
            for (int i = 0; i < selectedCodes.size(); i++) {
                CodeSelection selection = (CodeSelection) selectedCodes.elementAt(i);
                int oldIcdSize = selection.getIcds().size();
                selection.removeIcd9("O80");
                selection.removeIcd9("O82");
                if (oldIcdSize != selection.getIcds().size()) {
                    anyCodeRemoved = true;
                }
            }

            CodeSelection currentSelection2 = CodeSelectionUtil.getCurrentSelection();
            int listItemsSize = listItems.size();
            for (int i = 0; i < listItemsSize; i++) {
                if (listItems.elementAt(i) instanceof ICD9) {
                    ICD9 icd = (ICD9) listItems.elementAt(i);
                    // Check marks are cleared too, so a later saveCurrentScreenSelection does not
                    // put the removed codes back.
                    Boolean checked = (Boolean) checkedStates.elementAt(i);
                    if (checked != null && checked.equals(Boolean.TRUE)) {
                        if ( "O80".equalsIgnoreCase(icd.getNumber()) || "O82".equalsIgnoreCase(icd.getNumber()) ) {
                            checkedStates.setElementAt(Boolean.FALSE, i);
                        }
                    }
                }
            }
            currentSelection2.removeIcd9("O80");
            currentSelection2.removeIcd9("O82");

            if( anyCodeRemoved ) {
                runChargePrompts(performSelectedCheck);
                return ;
            }
        }


        //add modifier 26 to the selected charges with fetal CPT codes
        if( settingsManager.isEnableFetalModifiers() ) {
            MDTVector selectedCharges1 = codeManager.getSelectedCodes();
            for (int i = 0; i < selectedCharges1.size(); i++) {
                CodeSelection selection = (CodeSelection) selectedCharges1.elementAt(i);
                if (DataHelpers.cptInList(selection, CodeManager.fetalCPTs)) {
                    if (!selection.hasModCode("-26")) {
                        ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-26");
                    }
                }
            }
        }

        if (settingsManager.isDisableSavingChargesWithoutICDcodes()) {
            //if a charge without icd would be saved - show error message to user
            int icdSize = currentSelection.getIcds().size();

            if (icdSize == 0) {
                DataHelpers.configureDialog(
                        new AlertDialog.Builder(_this)
                        , "ICD Code Required", false
                        , "You are required to choose at least one ICD code.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).show();
                return;
            }

            onClose();
        } else {
            onClose();
        }
    }

    /**
     * Outside search mode, replaces the current selection's ICDs with the checked ICD rows in list
     * order, keeping only the first row per number. Example: checked "A1", "A1" with another
     * description, and "B2" save "A1" and "B2". An empty checkedStates, as after a keyword search,
     * leaves the selection unchanged.
     */
    public void saveCurrentScreenSelection() {
        if (!searchMode) {
            if (checkedStates != null && checkedStates.size() > 0) {
                BigVector listItems = acquireListItems();
                int listItemsSize = listItems.size();
                CodeSelection current = CodeSelectionUtil.getCurrentSelection();
                current.getIcds().removeAll();
                HashMap<String, String> h2 = new HashMap<String, String>();
                for (int i = 0; i < listItemsSize; i++) {
                    Object obj = listItems.elementAt(i);
                    ICD9 currentCode = obj instanceof ICD9 ? (ICD9) obj : null;
                    if (currentCode == null) continue;
                    Boolean checked = (Boolean) checkedStates.elementAt(i);
                    if (checked != null && checked.equals(Boolean.TRUE)) {
                        String key = currentCode.getNumber();
                        if (!h2.containsKey(key)) {
                            h2.put(key, key);
                            current.getIcds().addElement(currentCode);
                        }
                    }
                }
                listLock.release();
            }
        }
    }

    /**
     * Only a missing token or a blank token value shows "ICD Sherpa Access Denied"; request errors
     * are printed and the screen carries on.
     */
    public void getVitalWareLogin() {
        VitalwareApiUtil.getApiAuthorizationAsyn(new VitalwareApiListener() {
            @Override
            public void receivedApiAuhorization(AuthenticationToken authToken) {
                if (authToken != null && StringUtils.isNotBlank(authToken.getMeta().getVwToken())) {
                    return;
                }
                displayInfo("ICD Sherpa Access Denied");
            }

            @Override
            public void receivedError(Exception e) {
                e.printStackTrace();
            }

        }, this);
    }

    /**
     * Builds a search from the typed keywords and the tapped concept, then opens the results
     * screen for diagnoses or concept types. A recursive call whose response has no usable result
     * retries once, non-recursively, when the concept has a base id. A failed request empties the
     * list.
     */
    public void runSherpaSearch(final Concept concept, final boolean recursive) {
        if (!isOnline()) {
            displayInfo(getResources().getString(R.string.MSG_NOT_CONNECTED));
            return;
        }
        if (recursive) {
            showPleaseWait();
        }
        final List<String> searchKeywords = new ArrayList<String>();

        Boolean containsSearch = false;
        // Example: keywords ["chest", "pain"], currentKeyword "pain" and concept "pain in chest"
        // keep only ["chest"], then append the concept, giving "chest pain in chest". Concept
        // "chest" instead matches a keyword and gives "chest".
        if (recursive && (keywords.size() > 0)) {
            // skip the last keyword when it is the current one
            Integer keywordIndex = 0;
            for (String keyword : keywords) {
                if (!((keywordIndex == keywords.size() - 1) && (currentKeyword.equalsIgnoreCase(keyword)))) {
                    searchKeywords.add(keyword);
                }

                keywordIndex = keywordIndex + 1;
            }
        }

        final ConceptSearch search = new ConceptSearch();
        final List<Long> conceptIds = new ArrayList<Long>();
        final List<String> diagnosisDescList = new ArrayList<String>();
        // The concept's base id is sent only when no keywords are combined, which is always the
        // case for the non-recursive retry.
        if (searchKeywords.size() == 0) {
            search.setSearch(concept.getConcept());
            if (concept.getConceptBaseId() != null) {
                conceptIds.add(concept.getConceptBaseId());
            }
        } else {
            String searchText = "";
            for (String keyword : searchKeywords) {
                if( searchText.length() > 0 ) {
                    searchText = DataHelpers.concatThree(searchText, " ", keyword );
                } else {
                    searchText = keyword;
                }

                if( concept.getConcept().equalsIgnoreCase(keyword) ) {
                    containsSearch = true;
                }
            }

            if (!containsSearch) {
                if( searchText.length() > 0 ) {
                    searchText = DataHelpers.newBuilderTwo(searchText, " ").append(concept.getConcept()).toString();
                } else {
                    searchText = concept.getConcept();
                }
                searchKeywords.add(concept.getConcept());

            }
            search.setSearch(searchText);
        }

        search.setConceptIdList(conceptIds);
        // Rows are requested from 1 up to SHERPA_MAX_RESULTS, the same bound used to choose
        // between diagnosis and concept results.
        search.setStartRow(1L);
        search.setEndRow(Constants.SHERPA_MAX_RESULTS);
        VitalwareApiUtil.runSherpaSearchAsyn(search, new VitalwareApiListener() {
            @Override
            public void receivedSherpaSearch(ConceptSearchResult searchResult) {
                hidePleaseWait();
                if (searchResult != null && searchResult.getResult() != null &&
                        searchResult.getResult().getResults() != null && searchResult.getResult().getResults().getSelectedConcepts() != null
                        && searchResult.getResult().getResults().getSelectedConcepts().getConceptType() != null) {
                    // Diagnoses are shown directly only when their total count is known and does
                    // not exceed SHERPA_MAX_RESULTS; otherwise the concept types are shown for
                    // narrowing.
                    if ( searchResult.getResult() != null && searchResult.getResult().getResults() != null &&
                            searchResult.getResult().getResults().getSelectedConcepts() != null
                            && searchResult.getResult().getResults().getSelectedDiagnosisPageset() != null
                            && searchResult.getResult().getResults().getSelectedDiagnosisPageset().getDiagnosis() != null
                            && searchResult.getResult().getResults().getSelectedDiagnosisTotal() != null
                            && searchResult.getResult().getResults().getSelectedDiagnosisTotal().getCount() != null
                            && searchResult.getResult().getResults().getSelectedDiagnosisTotal().getCount() <= Constants.SHERPA_MAX_RESULTS ) {
                        hidePleaseWait();
                        showDiagnosisResults(searchResult.getResult().getResults().getSelectedDiagnosisPageset()
                                .getDiagnosis(), search, diagnosisDescList);
                    } else {
                        hidePleaseWait();
                        showConceptResults(searchResult.getResult().getResults()
                                .getSelectedConcepts().getConceptType(), search, diagnosisDescList);
                    }
                } else if( searchResult != null && searchResult.getResult() != null && searchResult.getResult().getResults() != null &&
                        searchResult.getResult().getResults().getSelectedConcepts() == null
                        && searchResult.getResult().getResults().getSelectedDiagnosisPageset() != null
                        && searchResult.getResult().getResults().getSelectedDiagnosisPageset().getDiagnosis() != null ) {
                    hidePleaseWait();
                    showDiagnosisResults(searchResult.getResult().getResults().getSelectedDiagnosisPageset()
                            .getDiagnosis(), search, diagnosisDescList);
                } else  {
                    // The retry uses only the concept text and its base id; the non-recursive call
                    // never retries again.
                    if ( recursive && (concept.getConceptBaseId() != null) ) {
                       runSherpaSearch(concept, false);
                    } else {
                        hidePleaseWait();
                    }
                }
               }

            @Override
            public void receivedError(Exception e) {
                e.printStackTrace();
                hidePleaseWait();
                handleKeywordResult(new ArrayList<Concept>());
            }

        }, this);
    }

    /**
     * Results reach SherpaResultICDScreen through CodeManager static setters, not intent extras;
     * the diagnosis slot is cleared so the results screen shows concept types.
     */
    public final void showConceptResults(List<ConceptType> conceptTypes, ConceptSearch search, List<String> diagnosisDescList) {
        Intent intent = new Intent(Intent.ACTION_EDIT, null);
        intent.setClass(_this, SherpaResultICDScreen.class);
        intent.putExtra("AllowMultiCharge", allowMultiCharge);
        intent.putExtra("ForceICD10", true);
        if (searchMode) {
            Long icd10Time = settingsManager.getIcd10EffectiveDate();
            settingsManager.getIcd9ExpireDate();

            Date testDate = new Date();
            testDate.setTime(icd10Time);

            codeManager.setProcedureDate(testDate);
        }

        CodeManager.setLastConceptTypes(conceptTypes);
        CodeManager.setLastConceptSearch(search);
        CodeManager.setLastConceptDiagnosis(null);
        CodeManager.setLastConceptDescList(diagnosisDescList);

        copyStateToScreen(intent);
        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_SHERPA_RESULT_SEARCH_CODES);
    }

    /**
     * The concept types are cleared and the diagnoses stored, so the results screen shows
     * diagnoses; the search is stored last, after the reset to null above it.
     */
    public final void showDiagnosisResults(List<SherpaDiagnosis> diagnosis, ConceptSearch search, List<String> diagnosisDescList) {
        Intent intent = new Intent(Intent.ACTION_EDIT, null);
        intent.setClass(_this, SherpaResultICDScreen.class);
        intent.putExtra("AllowMultiCharge", allowMultiCharge);
        intent.putExtra("ForceICD10", true);
        if (searchMode) {
            Long icd10Time = settingsManager.getIcd10EffectiveDate();
            settingsManager.getIcd9ExpireDate();

            Date testDate = new Date();
            testDate.setTime(icd10Time);

            codeManager.setProcedureDate(testDate);
        }

        CodeManager.setLastConceptTypes(null);
        CodeManager.setLastConceptSearch(null);
        CodeManager.setLastConceptDiagnosis(diagnosis);

        CodeManager.setLastConceptDescList(diagnosisDescList);

        CodeManager.setLastConceptSearch(search);

        copyStateToScreen(intent);
        startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_SHERPA_RESULT_SEARCH_CODES);
    }

    /**
     * Reads rows from visibleItems, not from the ArrayAdapter's own storage, and provides
     * fast-scroll sections from sectionLabels and sectionPositions.
     */
    public class ICDListAdapter extends ArrayAdapter implements SectionIndexer {
        public LayoutInflater inflater;

        public ICDListAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);

            inflater = LayoutInflater.from(context);
        }

        // implementation of sectionIndexer -- get the position in the
        // section array and return the actual position
        @Override
        public int getPositionForSection(int sectionPosition) {

            // Locks visibleItems before sectionLabels, the same order as refreshListViewData.
            // Example: positions [0, 3, 7] with 5 visible rows map section 2 to row 4, and an
            // unknown section maps to 0.
            synchronized (visibleItems) {

                synchronized (sectionLabels) {

                    if (sectionPosition > sectionPositions.size() - 1) {
                        return 0;
                    }

                    int rv = sectionPositions.get(sectionPosition);
                    if (rv >= visibleItems.size()) {
                        rv = visibleItems.size() - 1;
                    }
                    return rv;
                }

            }
        }

        @Override
        public Object[] getSections() {

            synchronized (sectionLabels) {

                // Returns a copy of the labels as an array, taken under the lock.
                String[] rv = new String[sectionLabels.size()];
                for (int i = 0; i < sectionLabels.size(); i++) {
                    rv[i] = sectionLabels.get(i);
                }
                return rv;
            }
        }

        @Override
        public int getCount() {

            // An empty list still reports one row, so the placeholder row can show a loading,
            // waiting or blank text.
            synchronized (visibleItems) {

                int size = visibleItems != null ? visibleItems.size() : 0;

                // an empty list still shows one placeholder row
                if (size == 0) {
                    return 1;
                }

                return size;
            }
        }

        @Override
        public Object getItem(int i) {

            synchronized (visibleItems) {

                // Positions outside visibleItems, such as 0 in an empty list, give null, which
                // getView draws as the placeholder row.
                if (null != visibleItems && i >= 0
                        && i < visibleItems.size()) {

                    return visibleItems.get(i);
                } else {
                    // no item: the placeholder row is displayed
                    return null;
                }
            }
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A new row view is inflated on every call and convertView is not used; header, code
            // and placeholder rows use different layouts.
            View v = null;

            Object obj = getItem(position);

            // try to display a drop in header view
            ICD9 currentCode = obj instanceof ICD9 ? (ICD9) obj : null;

            if (currentCode != null && currentCode.isTitleCode()) {
                v = inflater.inflate(R.layout.cpt_list_separator,
                        parent, false);
                TextView tv = (TextView) (v
                        .findViewById(R.id.separator_text));
                tv.setText(currentCode.getDesc());
            } else if (obj != null) {

                Boolean checked = Boolean.FALSE;

                // The check state comes from checkedStates at the same position, and a missing or
                // null entry counts as unchecked.
                if (checkedStates != null
                        && position < checkedStates.size()) {
                    checked = (Boolean) checkedStates
                            .elementAt(position);

                    if (checked == null) {
                        checked = Boolean.FALSE;
                    }
                }

                v = inflater.inflate(R.layout.cpt_list_item_no_mod,
                        parent, false);

                ImageView codeCheck = (ImageView) v
                        .findViewById(R.id.code_check);
                TextView codeDesc = (TextView) v
                        .findViewById(R.id.code_description);

                Button favoriteButton = (Button) v.findViewById(R.id.add_favorite_button);
                RelativeLayout deleteLayout = (RelativeLayout) v.findViewById(R.id.delete_code);
                favoriteButton.setVisibility(View.INVISIBLE);
                deleteLayout.setVisibility(View.INVISIBLE);

                codeDesc.setLines(2);

                // The tapped row is drawn in blue, all others in black.
                if (position == selectedIndex) {
                    codeDesc.setTextColor(Color.BLUE);
                } else {
                    codeDesc.setTextColor(Color.BLACK);
                }

                if (obj instanceof ICD9) {

                    ICD9 icd = (ICD9) obj;
                    String codeNum = icd.getNumber();
                    String desc = icd.getDesc();

                    // A default code gets a "*" prefix. Example: default "A1" with description
                    // "Fever" shows "*A1 : Fever", or "*Fever" when code numbers are hidden.
                    String prefix = icd.isDefaultCode() ? "*" : "";

                    String txt = settingsManager.isHideCodeNumbers() ? DataHelpers.concatTwo(prefix, desc) :
                            DataHelpers.concatFour(prefix, codeNum, " : ", desc);


                    codeCheck.setVisibility(View.VISIBLE);
                    codeCheck
                            .setImageBitmap(BitmapFactory.decodeResource(
                                    getResources(),
                                    checked ? R.drawable.icon_check_active
                                            : R.drawable.icon_check));

                    codeDesc.setText(txt);

                    v.setBackgroundColor(0);

                } else if (obj instanceof Concept) {
                    codeCheck.setVisibility(View.INVISIBLE);

                    codeDesc.setText(((Concept) obj).getConcept());

                    v.setBackgroundColor(0);

                } else {

                    codeCheck.setVisibility(View.INVISIBLE);

                    codeDesc.setText("");
                    v.setBackgroundColor(0);
                }

                computeTextLines(codeDesc);

                // Search mode hides the check mark on every code row, matching toggleRowCheck,
                // which ignores taps there.
                if (searchMode)
                    codeCheck.setVisibility(View.INVISIBLE);
            } else {
                // placeholder row for an empty list
                v = inflater.inflate(R.layout.cpt_list_item,
                        parent, false);

                ImageView codeCheck = (ImageView) v
                        .findViewById(R.id.code_check);
                TextView codeDesc = (TextView) v
                        .findViewById(R.id.code_description);

                v.setBackgroundColor(0);
                codeCheck.setVisibility(View.INVISIBLE);

                // Placeholder text by priority: blank when there were no results, the loading text
                // during a search, blank for empty search text, otherwise "Please wait...".
                if (noResults) {
                    codeDesc.setText("");
                } else if (loading) {
                    codeDesc.setText(getResources().getString(
                            R.string.MSG_LOADING));
                } else if (StringUtil.isEmpty(searchEditText.getText().toString())) {
                    codeDesc.setText("");
                } else {
                    codeDesc.setText("Please wait...");
                }
            }

            // restoreCellState is called for every row, because views are freshly inflated and
            // carry no swipe state.
            listView.restoreCellState(v, position);

            return v;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getViewTypeCount() {

            return super.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {

            // Unlike getCount, which reports one placeholder row, this reports empty whenever
            // visibleItems has no rows.
            synchronized (visibleItems) {

                return (null != visibleItems && visibleItems.size() == 0) ? true
                        : false;
            }
        }

        @Override
        public int getItemViewType(int pos) {
            return 1;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver arg0) {
            super.registerDataSetObserver(arg0);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver arg0) {
            super.unregisterDataSetObserver(arg0);
        }

        @Override
        public int getSectionForPosition(int arg0) {
            return 1;
        }

    }

    public class SearchTextWatcher implements TextWatcher {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        /**
         * Searches only when online, not suppressed, and the field is non-empty; clearing the
         * field goes through the clear button instead.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (SherpaSearchICDScreen.this.isOnline()) {
                if (!textChangeSuppressed && !StringUtil.isEmpty(searchEditText.getText().toString())) {
                    onSearchTextChanged();
                }
            }
        }

    }

    public class SearchFocusListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // Losing focus on the search field hides the keyboard; focus changes of other views
            // are ignored.
            if (view == searchEditText) {
                if (!hasFocus) {
                    hideKeyboard(view);
                }
            }
        }
    }

    /**
     * Queues the trimmed text for the worker when it differs, ignoring case, from lastSearchText.
     * lastSearchText is updated in searchKeyword, so identical texts typed before that runs can
     * both be queued. In keywordMode with no search loading, the checked codes are saved and the
     * list is emptied first, so the selection survives the new search.
     */
    public void onSearchTextChanged() {
        // will get string from search text field
        // send to thread
        setSelectedIndex(-1);

        if (!isOnline()) {
            displayInfo(getResources().getString(R.string.MSG_NOT_CONNECTED));
            return;
        }

        String cleanedText = DataHelpers.getTrimmedText(searchEditText);
        String compare = lastSearchText == null ? "" : lastSearchText;
        if (!cleanedText.equalsIgnoreCase(compare)) {
            if (keywordMode && !loading) {
                saveCurrentScreenSelection();
                keywordMode = false;
                noResults = false;
                BigVector listItems = acquireListItems();
                listItems.removeAll();
                selectedIndex = -1;
                listLock.release();

                checkedStates.removeAll();
                refreshListViewData();
            }

            searchQueue.add(cleanedText);
        }
    }

}
