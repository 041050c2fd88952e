/*
 * Shows ICD-10 search results in a swipeable list, either as keyword concept groups from a remote
 * concept search or as individual ICD codes that the user can check for the current charge.
 * onCreate reads the previous step's result from static CodeManager fields (last concept search,
 * concept types, diagnoses and description list), clears most of them, and fills the list. Tapping
 * a concept starts a narrower search, and its result is handed to a fresh instance of this same
 * screen through those static fields. listItems is the master list guarded by the listLock
 * semaphore, visibleItems is the copy the adapter reads, and checkedStates holds one Boolean per
 * listItems row at the same index. When the user finishes, runChargePrompts walks a chain of
 * setting-driven dialogs and follow-up screens, each of which re-enters runChargePrompts after its
 * answer, before the screen closes with result 220.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import app.ui.handlers.SherpaResultNoOpClickListener;
import app.ui.handlers.SherpaResultRefreshRunnable;
import app.ui.handlers.SherpaResultSortDialogListener;
import app.ui.handlers.SherpaResultViewNoOpListener;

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
import com.renvorio.mdcoder.util.UdfUtil;
import com.renvorio.mdcoder.vitalware.VitalwareApiListener;
import com.renvorio.mdcoder.vitalware.VitalwareApiUtil;
import com.renvorio.mdcoder.vitalware.model.AuthenticationToken;
import com.renvorio.mdcoder.vitalware.model.ConceptSearch;
import com.renvorio.mdcoder.vitalware.model.ConceptSearchResult;
import com.renvorio.mdcoder.vitalware.model.ConceptType;
import com.renvorio.mdcoder.vitalware.model.SearchSuggestion;
import com.renvorio.mdcoder.vitalware.model.SearchSuggestionResult;
import com.renvorio.mdcoder.vitalware.model.SherpaConcept;
import com.renvorio.mdcoder.vitalware.model.SherpaDiagnosis;
import com.meltenix.utils.Utilities;
import com.zentedor.mdcoder.dao.model.BaseCode;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.helper.ChargeHelper;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.apache.commons.lang3.StringUtils;

/**
 * Server call results come back through rpcResultCallback. The fields below are public and the
 * list fields are shared between the adapter, the refresh code and the prompt chain.
 */
public class SherpaResultICDScreen extends RpcAwareScreen {
	
	/**
	 * Intent extra keys. AllowMultiCharge and SearchMode are read in onCreate, while
	 * EnableSelectICD and ForceICD10 are only written into intents for the screens started from
	 * here.
	 */
	public static final String PARAM_ALLOW_MULTI_CHARGE = "AllowMultiCharge";
	public static final String PARAM_ENABLE_SELECT_ICD = "EnableSelectICD";
	public static final String PARAM_SEARCH_MODE = "SearchMode";
	public static final String PARAM_FORCE_ICD_10 = "ForceICD10";

	/**
	 * Master list of rows: title codes, ICD9 codes, concept types or concepts. It is only meant to
	 * be touched between acquireListItems and releaseListItems.
	 */
	public BigVector listItems = new BigVector();
	/**
	 * Copy of listItems that the adapter reads. refreshListViewData fills it while holding its
	 * monitor, and the adapter's getCount, getItem, isEmpty and getPositionForSection synchronize
	 * on it too.
	 */
	public BigVector visibleItems = new BigVector();
	/**
	 * Raw ICD codes from the last code result, sorted by handleCodeResult. refreshCheckboxes
	 * merges them with the selected and recent codes to build listItems.
	 */
	public BigVector searchResults = new BigVector();

	/**
	 * Set when the last keyword or code result was empty. With an empty list the adapter still
	 * reports one row, and this flag picks that row's placeholder text.
	 */
	public boolean noResults = false;
	
	/**
	 * Upper bound that toggleRowCheck checks before another code can be checked. selectedCount
	 * starts from the size of the current selection's ICD list.
	 */
	public int maxSelectableCodes = 12;
	
	public int selectedCount = 0;
	/**
	 * One Boolean per listItems row, kept index-aligned by refreshCheckboxes. TRUE marks a checked
	 * code, and title rows always get FALSE.
	 */
	public BigVector checkedStates = new BigVector();
	
	/**
	 * Copy of the code being added to favorites. rpcResultCallback links it and stores it locally
	 * once the save call reports success.
	 */
	public ICD9 pendingIcd9 = null;
	
	/**
	 * Passed to codeManager in runChargePrompts when multi-charge is allowed. The done and next
	 * menu actions reset it to false.
	 */
	public boolean loopChargeEntry = false;
	public boolean allowMultiCharge = true;
	public boolean searchMode = false;
	/**
	 * True when the list holds ICD codes (handleCodeResult) and false when it holds keywords
	 * (handleKeywordResult). It decides whether a tap toggles a checkbox or starts a concept
	 * search.
	 */
	public boolean codeResults = false;
	
	/**
	 * While true, runChargePrompts returns at once and taps neither toggle nor search. Both result
	 * handlers clear it.
	 */
	public boolean loading = false;
	
	/**
	 * Row last tapped, or -1 for none. The adapter paints that row's description blue.
	 */
	public int selectedIndex = -1;
	/**
	 * One fair permit guarding listItems; see acquireListItems.
	 */
	public final Semaphore listLock = new Semaphore(1, true);
    public TextView patientNameLabel;
	/**
	 * Fast-scroll index. Each label's start row sits in sectionPositions at the same index, so
	 * both lists must always grow together.
	 */
	public ArrayList<String> sectionLabels = new ArrayList<String>();
	public ArrayList<Integer> sectionPositions = new ArrayList<Integer>();

	/**
	 * Checks API access on every start. Only a missing token produces a message; errors are just
	 * printed.
	 */
	@Override
	public void onStart() {
		super.onStart();
		getVitalWareLogin();
	}

	public void getVitalWareLogin() {
		VitalwareApiUtil.getApiAuthorizationAsyn(new VitalwareApiListener() {

			@Override
			public void receivedError(Exception e) {
				e.printStackTrace();
			}

			@Override
			public void receivedApiAuhorization(AuthenticationToken result) {
				// A null token result and a blank token both count as denied. The screen stays
				// open either way.
				if (result == null || !StringUtils.isNotBlank(result.getMeta().getVwToken())) {
					displayInfo("ICD Sherpa Access Denied");
				}
			}

		},this);

	}

	/**
	 * Back is fully handled by pressedBack and never reaches the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rval = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			pressedBack();
			rval = true;
		}
		
		if (!rval) {
			rval = super.onKeyDown(keyCode, event);
		}

		return rval;
	}
	
    /**
     * Saves the checked codes into the current selection before posting a finish with result 221,
     * so the caller sees the updated selection.
     */
    public void pressedBack() {
    	saveCurrentScreenSelection();
    	asyncCancel();
    }

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		
		// Defaults are reset before the extras are read, so a missing key means multi-charge is
		// allowed and search mode is off. getExtras is used without a null check, so the starting
		// intent must carry extras.
		allowMultiCharge = true;
		loopChargeEntry = false;
		searchMode = false;
		
		Bundle extras = getIntent().getExtras();
		
		if (extras.containsKey(PARAM_ALLOW_MULTI_CHARGE)) {
			allowMultiCharge = extras.getBoolean(PARAM_ALLOW_MULTI_CHARGE);
		}

		if (extras.containsKey(PARAM_SEARCH_MODE)) {
			searchMode = extras.getBoolean(PARAM_SEARCH_MODE);
		}

		this.setTitle("Search ICD10 Codes");
		
		LayoutInflater inflater = LayoutInflater.from(this);
		// The layout depends on searchMode. Either layout must contain the three button ids and
		// the list id looked up below.
		View androidView = inflater.inflate((searchMode ? R.layout.result_codes_activity : R.layout.result_codes_activity_search), null);

		favoritesButton = (ImageView) androidView.findViewById(R.id.goto_favorite_button);
		searchButton = (ImageView) androidView.findViewById(R.id.goto_search_button);
		sortButton = (ImageView) androidView.findViewById(R.id.goto_sort_button);

		favoritesButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoFavoriteScreen();
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNewSearchResults();
			}
		});

		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showCodeSortPopUp();
			}
		});

		searchButton.setVisibility(View.VISIBLE);
		listView = (SwipeListView) androidView.findViewById(android.R.id.list);
		// The adapter reads visibleItems, which starts empty, so the first draw shows one
		// placeholder row.
		listView.setAdapter(new SherpaResultAdapter(this, R.layout.cpt_list_item));
		listView.setFastScrollEnabled(true);
		listView.setFastScrollAlwaysVisible(true);

		chargeHelper =  new ChargeHelper(this, this, loginHelper);

		CodeSelectionUtil.getCurrentSelection();

		// Search mode has no patient. selectedPatient stays null, and the code below only reads it
		// when search mode is off.
		if (!searchMode) {
			selectedPatient = patientManager.getCurrentPatient();
		}

		setContentView(androidView);

		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		// Row taps and swipes arrive here by adapter position. Only ICD9 code rows can be swiped.
		listView.setSwipeListViewListener(new BaseSwipeListViewListener() {

			@Override
			public int onChangeSwipeMode(int position) {
				// Swipe mode 0 turns swiping off for rows that are not ICD9 codes and for title
				// codes. Ordinary code rows get the library's mode 3.
				if (!(listView.getItemAtPosition(position) instanceof ICD9)) {
					return 0;
				}
				if (((ICD9) listView.getItemAtPosition(position)).isTitleCode()) {
					return 0;
				}
				return 3;
			}

			@Override
			public void onClickFrontView(int position) {
				// A tap on a title row does nothing, and a tap on a concept type expands or
				// collapses it. Any other row is selected with checkSelection true, which toggles
				// its check in code mode or runs a concept search in keyword mode.
				if (listView.getItemAtPosition(position) instanceof ICD9 && ((ICD9) listView.getItemAtPosition(position)).isTitleCode()) {
					return;
				}
				if (listView.getItemAtPosition(position) instanceof ConceptType) {
					toggleConceptType((ConceptType)listView.getItemAtPosition(position));
					return;
				}
				super.onClickFrontView(position);
				toggleSelectedItem(listView.getChildAt(position), position, true);
			}

			@Override
			public void onLongClickFrontView(int position) {
				// A long press only selects the row. checkSelection is false, so nothing is
				// toggled or searched, although concept types still toggle.
				if (listView.getItemAtPosition(position) instanceof ICD9 && ((ICD9) listView.getItemAtPosition(position)).isTitleCode()) {
					return;
				}
				if (listView.getItemAtPosition(position) instanceof ConceptType) {
					toggleConceptType((ConceptType)listView.getItemAtPosition(position));
					return;
				}
				super.onClickFrontView(position);
				toggleSelectedItem(listView.getChildAt(position), position, false);
			}

			@Override
			public void onDismiss(int[] reverseSortedPositions) {
				// The remaining callbacks only log or do nothing; the back views have no action.
				Log.debug(String.format("onDismiss %s", Arrays.toString(reverseSortedPositions)));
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
			public void onClickBackLeftView(int position) {
			}

			@Override
			public void onClickBackRightView(int position) {
			}

			@Override
			public void onClosed(int position, boolean fromRight) {
				Log.debug(String.format("onClosed %d %b", position, fromRight));
			}

			@Override
			public void onOpened(int position, boolean toRight) {
				Log.debug(String.format("onOpened %d %b", position, toRight));
			}
		});

		patientNameLabel = (TextView) androidView.findViewById(R.id.patient_name_label);
		keywordsNameLabel = (TextView)androidView.findViewById(R.id.keywords_name_label);
		if (!searchMode) {
			// Charge mode shows the patient's name. Search mode shows a plain grey label instead.
			patientNameLabel.setText(selectedPatient.getFirstName() + " " + selectedPatient.getLastName());
		} else {
			patientNameLabel.setText("Code Search Mode");
			patientNameLabel.setTextColor(getResources().getColor(R.color.list_item_grey_text));
			patientNameLabel.setTypeface(null, Typeface.NORMAL);
		}
		
		 // A stored diagnosis list takes priority over stored concept types. Each diagnosis
		 // becomes an ICD9 holding the diagnosis's alternate code and description, and the list is
		 // shown as checkable codes with sorting enabled.
		 if (CodeManager.getLastConceptDiagnosis() != null) {
              conceptSearch = CodeManager.getLastConceptSearch();

              CodeManager.setLastConceptSearch(null);
              List<SherpaDiagnosis> diagnosis = CodeManager.getLastConceptDiagnosis();
              List<Object> arrayList = new ArrayList<Object>();             
              
              for(SherpaDiagnosis diagnObj : diagnosis) {
                     ICD9 icd = new ICD9();
                     icd.setNumber(diagnObj.getCodeAlt());
                     icd.setDesc(diagnObj.getDesc());
                     arrayList.add(icd);
              }
              sortButton.setVisibility(View.VISIBLE);
              handleCodeResult(arrayList);
       }else if(CodeManager.getLastConceptSearch() != null && CodeManager.getLastConceptTypes() != null) {
       		conceptSearch = CodeManager.getLastConceptSearch();
       		CodeManager.setLastConceptSearch(null);
       		List<ConceptType> conceptTypes = CodeManager.getLastConceptTypes();
       		CodeManager.setLastConceptTypes(null);
       		List arrayList = new ArrayList();             	
       		for (ConceptType ct : conceptTypes) {
       			arrayList.add(ct);
       			ct.setExpanded(0L);
       		}
         sortButton.setVisibility(View.INVISIBLE);
         handleKeywordResult(arrayList);
       }

       // The keyword label joins the stored search string and each description with spaces: search
       // 'chest' with descriptions 'pain' and 'acute' reads 'chest pain acute'. The description
       // list is kept in keywords so that a later concept search can pass it on.
       List<String> descList = CodeManager.getLastConceptDescList();
       CodeManager.setLastConceptDescList(null);
       keywords =  descList;
       String keywordsStr = "";
       if (conceptSearch != null) {
              keywordsStr = conceptSearch.getSearch();
       }
       if (descList != null) {
              for (String desc : descList) {
                     if (keywordsStr.length() > 0) {
                            keywordsStr = DataHelpers.concatThree(keywordsStr, " ", desc);
                     } else {
                            keywordsStr = desc;
                     }
              }
       }

       // When the layout has no keywords label, the keywords replace the patient name in the
       // patient label.
       if (keywordsNameLabel != null)
              keywordsNameLabel.setText(keywordsStr);
       else
              patientNameLabel.setText(keywordsStr);
	}
	
    /**
     * Every screen started from here gets ICD selection enabled and the same search mode.
     */
    public void copyStateToScreen(Intent intent) {
    	if (intent != null) {
           intent.putExtra(PARAM_ENABLE_SELECT_ICD, true);
           intent.putExtra(PARAM_SEARCH_MODE, searchMode);
    	}
    }
    
    public void gotoFavoriteScreen() {
       // Checks are saved first so the favorites screen starts from the current selection.
       saveCurrentScreenSelection();
       
       Intent intent =  new Intent(Intent.ACTION_EDIT, null);
       intent.setClass(_this, ChargeICD9FavScreen.class);
       intent.putExtra(PARAM_ALLOW_MULTI_CHARGE, allowMultiCharge);
       intent.putExtra(PARAM_FORCE_ICD_10, true);
       // Search mode has no charge date, so the procedure date is set to the stored ICD-10
       // effective date in milliseconds. This requires getIcd10EffectiveDate to return a value.
       if (searchMode) {
           Long effectiveDatel = settingsManager.getIcd10EffectiveDate();
           settingsManager.getIcd9ExpireDate();
           Date dt = new Date();
           dt.setTime(effectiveDatel.longValue());
           codeManager.setProcedureDate(dt);
       }
       copyStateToScreen(intent);
       startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_ICD);
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The selection is saved on every state save, as well as on back and before each
		// navigation.
		saveCurrentScreenSelection();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rval = false;
		int itemId = item.getItemId();
		switch (itemId) {
		case android.R.id.home:
			rval = true;
			pressedBack();
			break;
			// Done and next both stop looped charge entry and run the prompt chain with
			// checkSelection false, so in keyword mode they only show a hint.
			case R.id.action_done_action:
			case R.id.action_next_action:
				rval = true;
				loopChargeEntry = false;
				showToast("Please wait...");
				runChargePrompts(false);
				break;
			case R.id.action_exit_action:
				// Exit closes with result 220, which also closes any result screen stacked below
				// this one.
				rval = true;
				onClose();
				break;
			
		}  

		if (!rval) {
			rval = super.onOptionsItemSelected(item);
		}

		return rval;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Search mode offers only an exit action, and charge mode offers only done.
		if (searchMode) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_action_exit, menu);
		} else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_action_done, menu);
		}
		return true;
	}

	//=========================================================================

	public final void onClose() {
		// Result 220 is what onActivityResult checks on return from a nested result screen, so
		// closing one result screen closes each one stacked below it in turn.
		setResult(220);
		finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_ICD) {
			// returned from the favorites screen
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_ICD_DONE) {
				onClose();
			} else {
				// Any other return from favorites rebuilds the rows from the current selection and
				// copies them to the adapter.
				setSelectedIndex(-1);
				refreshCheckboxes();
				refreshListViewData();
			}
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_DOCUMENT_CODE) {
			// returned from the document codes screen
			if (resultCode == ActivityDataManager.RESULT_CODE_DOCUMENT_CODE_DONE) {
				// After the document codes are done, the prompt chain runs again from its start
				// with checkSelection false. Prompts whose ask-once flag codeManager already holds
				// are skipped.
				setSelectedIndex(-1);
				refreshCheckboxes();
				refreshListViewData();
				runChargePrompts(false);
			} else {
				// Cancelling the document code screen only rebuilds the list; the chain is not
				// resumed.
				setSelectedIndex(-1);
				refreshCheckboxes();
				refreshListViewData();
			}
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_SHERPA_RESULT_SEARCH_CODES) {
			// returned from a nested result screen
			if (resultCode == 220) {
				onClose();
			}
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_SHERPA_SEARCH_CODES) {
			// returned from the search screen
			if (resultCode == 217) {
				// Result 217 from the search screen also closes this screen.
				onClose();
			}
		}
	}
	

	public boolean isAllowMultiCharge() {
		// Multi-charge needs a spare charge primary key. With no pool, or no next key, it is false
		// regardless of allowMultiCharge.
		PrimaryKeyPool chargePk = primaryKeyPoolManager.getChargePkPool();
		if (chargePk == null || !chargePk.hasNextKey())
			return false;
		return allowMultiCharge;
	}
	
	public ImageView favoritesButton;
	public ImageView searchButton;
	public ImageView sortButton;

	public SwipeListView listView;
	public ChargeHelper chargeHelper;
	public ConceptSearch conceptSearch;
	public Patient selectedPatient;
	public TextView keywordsNameLabel;
	public List<String> keywords;
	
	/**
	 * Adapter over visibleItems. It also serves the fast-scroll sections built from sectionLabels
	 * and sectionPositions.
	 */
	public class SherpaResultAdapter extends ArrayAdapter implements SectionIndexer {
		public LayoutInflater inflater;

		public SherpaResultAdapter(Context context, int textViewResourceId) {
			super(context, textViewResourceId);
			inflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// A fresh view is inflated for every row and convertView is not reused. Three shapes
			// are built: a separator for title codes and concept types, a code or concept row, and
			// a placeholder when the position has no item.
			View view = null;

			Object model = getItem(position);


			// ICD Titles
			if ((model != null && model instanceof ICD9  && ((ICD9)model).isTitleCode())
					|| (model != null && model  instanceof ConceptType ) ) {

				view = inflater.inflate(R.layout.cpt_list_separator, parent, false);
				TextView tSep = (TextView) view.findViewById(R.id.separator_text);
				if (model instanceof ICD9) {
					ICD9 icd9 = (ICD9) model;
					tSep.setText(icd9.getDesc());
				} 
				else if (model instanceof ConceptType) {
					ConceptType icd9 = (ConceptType) model;
					// Concept type separators show the type followed by its count in brackets;
					// type 'T' with count 4 reads 'T(4)'.
					tSep.setText(icd9.getType() + "(" + icd9.getCount().toString() + ")" );
				}
			} else if (model != null){
				boolean checked = false;
				Boolean checkedBool = null;
				// The check state comes from checkedStates at the same position. A missing or null
				// entry counts as unchecked.
				if (checkedStates != null && position < checkedStates.size()) {
					checkedBool = (Boolean) checkedStates.elementAt(position);
					if (checkedBool != null) {
						checked = checkedBool.booleanValue();
					} else {
						checkedBool = Boolean.FALSE;
					}
				} else {
					checkedBool = Boolean.FALSE;
				}

				view = inflater.inflate( R.layout.cpt_list_item_no_mod, parent, false); // different list item.
				ImageView check = (ImageView) view.findViewById(R.id.code_check);
				TextView tCptDesc = (TextView) view.findViewById(R.id.code_description);

				Button addFavoriteButton = (Button) view.findViewById(R.id.add_favorite_button);
				RelativeLayout deleteView = (RelativeLayout) view.findViewById(R.id.delete_code);

				// The buttons carry their row position as a tag, so each listener knows which row
				// to select before acting.
				addFavoriteButton.setTag(Integer.valueOf(position));
				addFavoriteButton.setOnClickListener(new View.OnClickListener() {
					public void onClick(View component) {
						int index = ((Integer)component.getTag()).intValue();
						// Selecting with checkSelection false only moves selectedIndex, which
						// addFavoriteButtonClicked then reads.
						toggleSelectedItem(component, index, false);
						addFavoriteButtonClicked();
					}
				});

				deleteView.setTag(Integer.valueOf(position));
				deleteView.setOnClickListener(new View.OnClickListener() {
					public void onClick(View component) {
						int index = ((Integer)component.getTag()).intValue();
						toggleSelectedItem(component, index, false);
						deleteButtonClicked();
					}
				});


				deleteView.setVisibility(View.INVISIBLE);

				tCptDesc.setLines(2);


				if (position == selectedIndex) {
					tCptDesc.setTextColor(Color.BLUE);
				} else {
					tCptDesc.setTextColor(Color.BLACK);
				}

				if (model instanceof ICD9) {
					ICD9 icd = (ICD9)model;

					String number = icd.getNumber();
					String desc = icd.getDesc();
					String defaultCode = "";
					// Default codes get a leading '*'. With numbers hidden, description 'Fever'
					// reads '*Fever'; otherwise number 'X1' reads '*X1 : Fever'.
					if(icd.isDefaultCode()){
						defaultCode = "*";
					}
					String itemString;
					if (settingsManager.isHideCodeNumbers())
						itemString = DataHelpers.concatTwo(defaultCode, desc);
					else 
						itemString = DataHelpers.concatFour(defaultCode, number, " : ", desc);

					check.setVisibility(View.VISIBLE);
					// The check image reflects the row's state from checkedStates.
					Bitmap b = BitmapFactory.decodeResource(getResources(), (checked ? R.drawable.icon_check_active : R.drawable.icon_check) );
					check.setImageBitmap(b);

					tCptDesc.setText(itemString);

					view.setBackgroundColor(Color.TRANSPARENT);


				} else if (model instanceof SherpaConcept) {

					// Concept rows show the description and count with no check mark, and cannot
					// be checked.
					check.setVisibility(View.INVISIBLE);
					SherpaConcept icd = (SherpaConcept)model;
					tCptDesc.setText(icd.getDesc() + "(" + icd.getCount().toString() + ")" );
					view.setBackgroundColor(Color.TRANSPARENT);

				} else {
					check.setVisibility(View.INVISIBLE);
					tCptDesc.setText("No match found.");

					view.setBackgroundColor(Color.TRANSPARENT);
				}
				
				computeTextLines(tCptDesc);

				// In search mode no row shows a check mark.
				if (searchMode) {
					check.setVisibility(View.INVISIBLE);
				} 
			} else {
				view = inflater.inflate(R.layout.cpt_list_item, parent, false);
				ImageView check = (ImageView) view.findViewById(R.id.code_check);
				TextView name1 = (TextView) view.findViewById(R.id.code_description);

				view.setBackgroundColor(Color.TRANSPARENT);

				check.setVisibility(View.INVISIBLE);
				// An empty list reads 'No matching results...' unless loading is set and noResults
				// is not, in which case it shows the loading string.
				if (noResults) {
					name1.setText("No matching results...");
				} else if (loading) {
					name1.setText(getResources().getString(R.string.MSG_LOADING));
				} else {
					name1.setText("No matching results...");
				}
			}
			
			// Lets the swipe list apply the state it keeps for this position to the newly inflated
			// view.
			listView.restoreCellState(view, position);

			return view;

		}

		public boolean areAllItemsEnabled() {
			return true;
		}

		public boolean isEnabled(int position) {
			return true;
		}

		public long getItemId(int position) {
			// Positions double as item ids; hasStableIds below reports them as stable.
			return position;
		}

		public int getViewTypeCount() {
			return super.getViewTypeCount();
		}

		public int getItemViewType(int position) {
			int type = 1;

			return type;
		}

		public int getCount() {
			// Reports at least one row, so an empty list still shows the placeholder row from
			// getView.
			int count = 0;
			synchronized (visibleItems) {

				if (visibleItems != null)
					count = visibleItems.size();
				if (count == 0) count = 1;
			}
			return count;
		}

		public Object getItem(int position) {
			synchronized (visibleItems) {
				Object rval = null;

				// Out-of-range positions, including position 0 of an empty list, return null, and
				// getView then draws the placeholder.
				if (visibleItems != null && position >= 0 && position < visibleItems.size())
					rval = visibleItems.get(position);

				return rval;
			}
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isEmpty() {
			synchronized (visibleItems) {
				// True only when there are no items, even though getCount reports one row in that
				// case.
				boolean rval = visibleItems != null && visibleItems.size() == 0;

				return rval;
			}
		}

		public void registerDataSetObserver(DataSetObserver observer) {
			super.registerDataSetObserver(observer);
		}

		public void unregisterDataSetObserver(DataSetObserver observer) {
			super.unregisterDataSetObserver(observer);
		}

		@Override
		public int getPositionForSection(int section) {
			// Section indexes past the end map to row 0. A stored start beyond the visible rows is
			// clamped to the last row: with 5 visible rows, a start of 7 returns 4.
			synchronized (visibleItems) {
				synchronized (sectionLabels) {
					if (section > sectionPositions.size() - 1)
						return 0;
					int value = sectionPositions.get(section);
					if (value >= visibleItems.size()) value = visibleItems.size() - 1;
					return value;
				}
			}
		}

		@Override
		public int getSectionForPosition(int position) {
			return 1;
		}

		@Override
		public Object[] getSections() {
			// Copies the labels into a new array on each call, under the sectionLabels monitor.
			synchronized (sectionLabels) {
				String[] sections = new String [sectionLabels.size()];
				for (int i = 0; i < sectionLabels.size(); i++)
					sections[i] = sectionLabels.get(i);
				return sections;
			}
		}

	}

	//=========================================================================
	// Keywords
	//=========================================================================

	public void refreshCheckboxes() {
		// Rebuilds listItems, checkedStates, the section lists and the non-selectable rows from
		// scratch: selected codes first, then the patient's recent codes, then search results not
		// already shown. i counts the rows added, so each section start and title position matches
		// its row index.
		if (checkedStates != null) {
			int i = 0;
			CodeSelection currentSelection = CodeSelectionUtil.getCurrentSelection();
			selectedCount = currentSelection.getIcds().size();
			Patient currentPatient = null;
			checkedStates.removeAll();
			sectionLabels.clear();
			sectionPositions.clear();
			BigVector newItems = new BigVector();
			BigVector savedItems = new BigVector();
			BigVector boldItems = new BigVector();
			// The 'SC' title row heads the selected codes, and only when at least one code is
			// selected.
			if (selectedCount > 0) {
				ICD9 icd = new ICD9();
				icd.setNumber("SC");
				icd.setDesc("SELECTED CODES");
				icd.setTitleCode(true);
				newItems.addElement(icd);
				checkedStates.addElement(Boolean.FALSE);
				sectionLabels.add("SC");
				sectionPositions.add(new Integer(0));
				boldItems.addElement(new Integer(0));
				i++;
			}
			// Selected codes are shown checked and are also marked as selected on the code object
			// itself.
			for (int j = 0; j < selectedCount; j++) {
				BaseCode cpt = (ICD9) currentSelection.getIcds().elementAt(j);
				cpt.setSelectedCode(true);
				newItems.addElement(cpt);
				savedItems.addElement(cpt);
				checkedStates.addElement(Boolean.TRUE);
				i++;
			}
			if (!searchMode) { 
				currentPatient = patientManager.getCurrentPatient();
				// Recent codes are skipped in search mode, when the patient has none, and when
				// settings hide them.
				if (currentPatient.getMostRecentlyUsedIcd() != null && !currentPatient.getMostRecentlyUsedIcd().isEmpty() && !settingsManager.isHideRecentlyIcdUsedCodes()) {
					// displays a title for Recent ICD Codes
					ICD9 icd = new ICD9();
					icd.setNumber("RC");
					icd.setDesc("RECENTLY USED CODES");
					icd.setTitleCode(true);
					newItems.addElement(icd);
					checkedStates.addElement(Boolean.FALSE);
					boldItems.addElement(new Integer(i));
					sectionLabels.add("RC");
					sectionPositions.add(new Integer(i));
					i++;
					// adds the recently used codes that are not already selected
					int listSize = currentPatient.getMostRecentlyUsedIcd().size();
					for (int j = 0; j < listSize; j++) {
						ICD9 mIcd = (ICD9) currentPatient.getMostRecentlyUsedIcd().elementAt(j);
						String mostRecentCode = mIcd.getNumber();
						String mostRecentDesc = mIcd.getDesc();
						boolean found = false;

						// A recent code is skipped when a selected code has the same number and
						// description. Otherwise a copy is added, so setting its recent flag
						// leaves the patient's list unchanged.
						for (int k = 0; k < selectedCount; k++) {
							String icdCode = ((ICD9) currentSelection.getIcds().elementAt(k)).getNumber();
							String icdDesc = ((ICD9) currentSelection.getIcds().elementAt(k)).getDesc();
							if (mostRecentCode.equals(icdCode) && mostRecentDesc.equals(icdDesc)) {
								found = true;
								break;
							}
						}
						if (found == false) {
							ICD9 icdCopy = new ICD9();
							icdCopy.setNumber(mIcd.getNumber());
							icdCopy.setDesc(mIcd.getDesc());
							icdCopy.setRecentCode(true);
							newItems.addElement(icdCopy);
							savedItems.addElement(icdCopy);
							checkedStates.addElement(Boolean.FALSE);
							i++;
						}
					}
				}
			}

			String title = null;
			int size = searchResults.size();
			// With numbers hidden, the sort type is forced to 0, so sections follow the
			// description.
			int codeSortType = settingsManager.isHideCodeNumbers() ? 0 : settingsManager.getOrderCodesType();
			for (int k = 0; k < size; k++) {
				ICD9 cpt = (ICD9) searchResults.elementAt(k);
				boolean found = false;
				String num = cpt.getNumber();
				String desc =  cpt.getDesc();
				int numCodes = savedItems.size();

				// A result already shown among the selected or recent codes (same number and
				// description) is not added again. The shown entry takes the result's id unless it
				// is a linked code.
				for (int m = 0; m < numCodes; m++) {
					ICD9 cptTest = (ICD9) savedItems.elementAt(m);
					String number = cptTest.getNumber();
					String descript = cptTest.getDesc();
					if (num.equals(number) && desc.equals(descript)) {
						found = true;
						if (!cptTest.isLinkedCode()) {
							cptTest.setId(cpt.getId());
						}
						break;
					}
				}
				if (found == false) {
					// a new section title starts whenever the first character changes
					if (title == null || !title.equalsIgnoreCase( (codeSortType == 1 ? (( cpt.getNumber() != null && cpt.getNumber().length() > 0) ?  cpt.getNumber().substring(0, 1) : " " )  : (( cpt.getDesc() != null && cpt.getDesc().length() > 0) ? cpt.getDesc().substring(0, 1) : " ")))  )  {
						title = (codeSortType == 1 ? (( cpt.getNumber() != null && cpt.getNumber().length() > 0) ?  cpt.getNumber().substring(0, 1) : " " )  : (( cpt.getDesc() != null && cpt.getDesc().length() > 0) ? cpt.getDesc().substring(0, 1) : " "));
						sectionLabels.add(title);
						sectionPositions.add(new Integer(i));
						ICD9 icdTitle = new ICD9();
						icdTitle.setNumber(title);
						icdTitle.setDesc(title);
						icdTitle.setTitleCode(true);
						newItems.add(icdTitle);
						checkedStates.addElement(Boolean.FALSE);
						boldItems.addElement(new Integer(i));
						i++;
					}
					newItems.add(cpt);
					checkedStates.addElement(Boolean.FALSE);
					i++;
				}
			}
			boolean sections = !sectionLabels.isEmpty();
			// The fast-scroll bar is kept visible only when there are sections.
			listView.setFastScrollAlwaysVisible(sections);
			// move all items from the new list to the shared list
			BigVector tmp = acquireListItems();
			// The shared list is swapped within one lock hold, so readers never see a half-built
			// list. selectedIndex is reset because old positions no longer match.
			tmp.removeAll();
			setSelectedIndex(-1);
			tmp.addAll(newItems);
			releaseListItems();

			// Title rows become non-selectable, so toggleSelectedItem ignores taps on them; null
			// clears the restriction.
			if (boldItems != null && boldItems.size() > 0) {
				int[] boldList = new int[boldItems.size()];
				for (int j = 0; j < boldItems.size(); j++) {
					boldList[j] = ((Integer) boldItems.elementAt(j)).intValue();
				}
				setNonSelectableRows(boldList);
			} else {
				setNonSelectableRows(null);
			}


		}
	}

	public void refreshListView() {
		// Redraws the rows without copying listItems into visibleItems. It is used when only the
		// check states changed.
		listView.invalidateViews();
	}



	/**
	 * Takes the single fair permit on listLock and returns the shared list. Every successful call
	 * must be paired with exactly one releaseListItems. The semaphore is not reentrant, so a
	 * thread that calls this twice without releasing blocks forever. If the wait is interrupted,
	 * it still takes the permit and keeps the thread's interrupt status.
	 */
	public final BigVector acquireListItems() {
		BigVector rval = null;

		try {
			listLock.acquire();
			rval = listItems;
		} catch (InterruptedException ie) {
			ie.printStackTrace();
			listLock.acquireUninterruptibly();
			Thread.currentThread().interrupt();
			rval = listItems;
		}

		return rval;

	}

	/**
	 * Must follow each acquireListItems exactly once. Each extra release adds another permit to
	 * the semaphore.
	 */
	private void releaseListItems() {
		listLock.release();
	}

	/**
	 * Row positions that toggleSelectedItem ignores, filled with the title rows. null means every
	 * row can be selected.
	 */
	public int[] nonSelectableRows;

	public void setNonSelectableRows(int[] rows) {
		this.nonSelectableRows = rows;
	}

	public int[] getNonSelectableRows() {
		return this.nonSelectableRows;
	}

	// Position of current clicked cell
	public void setSelectedIndex(int value) {
		this.selectedIndex = value;
	}

	public final void resetSelectedIndex() {
		this.selectedIndex = -1;
	}
	
	// Runs the follow-up prompts for the chosen codes, or opens the selected concept
	public final void runChargePrompts(final boolean checkSelection) {
		// While a result or search is still loading, the call does nothing.
		if(loading){
			return;
		}
		// Code mode runs an ordered chain. Each step may show a dialog or open a screen and
		// return, its answers call runChargePrompts again, and for most steps an ask-once flag on
		// codeManager keeps an answered step from asking twice. Only when every step passes does
		// the screen close.
		if (codeResults) {

			if (isAllowMultiCharge()) {
				codeManager.setLoopChargeEntry(loopChargeEntry);
			}
			// The checked rows are written into the current selection first, so the code lists
			// built next reflect what is on screen.
			saveCurrentScreenSelection();

			// icdCodeList holds the numbers of the selected ICDs, and cptCodeList the CPT number
			// of each code selection in codeManager. The checks below match against these lists.
			final List<String> icdCodeList = new ArrayList<String>();
			List<String> cptCodeList = new ArrayList<String>();

			CodeSelection currentSelection = CodeSelectionUtil.getCurrentSelection();
			for (int i = 0; i < currentSelection.getIcds().size(); i++) {
				icdCodeList.add(((ICD9) currentSelection.getIcds().elementAt(i)).getNumber());
			}
			MDTVector codeSelections = codeManager.getSelectedCodes();
			for (int i = 0; i < codeSelections.size(); i++) {
				CodeSelection selection = (CodeSelection) codeSelections.elementAt(i);
				cptCodeList.add(selection.getCpt().getNumber());
			}
			
           	if (settingsManager.isEnableAskForCopdFollowUp() && !codeManager.isAskedForCopdOnce()) {
    			// The flag is set before the code check, so a later pass skips this step even when
    			// no listed COPD code was selected.
    			codeManager.setAskedForCopdOnce(true);
    			boolean continueX = false;
    			
    			for (String icd: icdCodeList) {
    				continueX = CodeManager.copdIcdCodes.contains(icd);
    				if (continueX)
    					break;
    			}
    			
    			if (continueX) {
    				final Patient patient = patientManager.getCurrentPatient();
    				
    				final Date saveDate = codeManager.getProcedureDate();
    				
    				// The day count defaults to 31, which passes the over-30 test, so with no
    				// stored ask date and no earlier charge carrying a listed code the prompt
    				// shows. If daysBetweenDate returns 10, the step is skipped.
    				Integer daysBetweenDate = 31;
    				if (patient.getLastCopdAsked() == null) {
    					Charge charge = patient.getChargeRecentChargeWithIcdCodes(CodeManager.copdIcdCodes, saveDate);
    					if (charge != null) {
    						daysBetweenDate = DateUtil.daysBetweenDate(charge.getProcedureDate(), saveDate);
    					}
    				} else {
    					daysBetweenDate = DateUtil.daysBetweenDate(patient.getLastCopdAsked(), saveDate);
    				}

    				if (daysBetweenDate > 30) {
	    				AlertDialog.Builder alert1 = new AlertDialog.Builder(_this);
	    				DataHelpers.configureDialog(alert1, "", false, "Patient will be referred to COPD clinic.");
	    				
	    				// Both answers store the procedure date as the last ask, mark the patient
	    				// changed for cache and remote, save locally and, when online, push the
	    				// patient. Yes also sends the follow-up request whether online or not,
	    				// then the chain resumes.
	    				alert1.setNegativeButton("No", new DialogInterface.OnClickListener() {
	    				    public void onClick(DialogInterface dialog, int whichButton) {
	    				    	patient.setLastCopdAsked(saveDate);
							patient.setCacheChanged(true);
							patient.setUpdateRemote(true);
	    				   			SaveUtil.savePatient(patient);
	    					   	if (isOnline()) {
	    					   		PatientHelper screenPatientHelper = AppSingleton.getInstance().getSyncEngine().getPatientScreenPatientHelper();
									screenPatientHelper.saveOrUpdatePatient(patient);	
	    					   	}
	    				        	runChargePrompts(checkSelection);
	    				        	
	    				    }
	    				});
	    				
	    				alert1.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    				    public void onClick(DialogInterface dialog, int whichButton) {
	    				    	patient.setLastCopdAsked(saveDate);
							patient.setCacheChanged(true);
							patient.setUpdateRemote(true);
	    				   			SaveUtil.savePatient(patient);
	    			       			PatientHelper screenPatientHelper = AppSingleton.getInstance().getSyncEngine().getPatientScreenPatientHelper();
					    			if (isOnline()) {
					    				screenPatientHelper.saveOrUpdatePatient(patient);
					    			}
					    			screenPatientHelper.sendRequestFollowUpForPatientByKey(patient.getPatientId(), "COPD Clinic - Auto generated via charge entry.");
	    					   		runChargePrompts(checkSelection);
	    					   		
	    				        	
	    				    }
	    				});
	
	    				alert1.show();
	    				
	    				return;
    				}
    			}
           	}

           	if (settingsManager.isEnableAskIfDementiaPresentForThePatient() && !codeManager.isAskedForDementiaOnce()) {
    			// Applies only when a selected CPT is in the dementia CPT list and no selected ICD
    			// is in the dementia ICD list. The first matching CPT number is kept for the Yes
    			// branch.
    			codeManager.setAskedForDementiaOnce(true);
    			boolean colonoscopyFound = false;
    			String foundCptCode = null;
    			MDTVector selections = codeManager.getSelectedCodes();
    			for (int i = 0; i < selections.size(); i++) {
    				CodeSelection selection = (CodeSelection) selections.elementAt(i);
    				colonoscopyFound = DataHelpers.cptInList(selection, CodeManager.dementiaCPTs);
    				if (colonoscopyFound) {
    					foundCptCode = selection.getCpt().getNumber();
    					break;
    				}
    			}
    			if (colonoscopyFound) {
    				boolean icdFound = false;
    				for (String icd : icdCodeList) {
    					icdFound = CodeManager.dementiaICDs.contains(icd);
    					if (icdFound)
    						break;
    				}
    				
    				if (!icdFound) {
	    				AlertDialog.Builder alert1 = new AlertDialog.Builder(_this);
	    				DataHelpers.configureDialog(alert1, "", false, "Is Dementia present for the patient?");
	    				
	    				final String cptCode = foundCptCode;
	    				
	    				alert1.setNegativeButton("No", new DialogInterface.OnClickListener() {
	    				    public void onClick(DialogInterface dialog, int whichButton) {
	    				   		runChargePrompts(checkSelection);
	    				        	
	    				    }
	    				});
	    				
	    				alert1.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	    				    public void onClick(DialogInterface dialog, int whichButton) {
	    				    	// Yes loads the dementia document codes for that CPT and opens the
	    				    	// document code screen. On return, onActivityResult resumes the
	    				    	// chain, and the ask-once flag skips this step.
	    				    	List<DocumentCode> dementiaCodes = codeManager.getDementiaCodesForIcds(CodeManager.dementiaICDs, cptCode);
	        					codeManager.setDocumentCodes(dementiaCodes);
	        					
	        					Intent intent =  new Intent(Intent.ACTION_EDIT, null);
	        					intent.setClass(_this, DocumentCodeScreen.class);
	        					intent.putExtra("CodeType", "ICD");
	        					startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_DOCUMENT_CODE);
	    				    }
	    				});
	
	    				alert1.show();
	    				
	    				return;
    				}
    			}
    			
    		}

           	// Document codes tied to the selected CPTs and ICDs. When preventing O-ICD selection
           	// is on, O80 and O82 entries are dropped before the check below.
           	List<DocumentCode> docCodes = codeManager.getDocumentCodesIcdsForCpts(cptCodeList, icdCodeList);
           	
           	if (docCodes != null && !docCodes.isEmpty() && CodeManager.isPreventOICDCodesSelection()) {
           		List<DocumentCode> removeE = new ArrayList<DocumentCode>();
           		for (DocumentCode documentCode : docCodes) {
           			boolean oicd = "O80".equalsIgnoreCase(documentCode.getDocCodeNum()) 
           					|| "O82".equalsIgnoreCase(documentCode.getDocCodeNum())
           					;
					if (!oicd) {
						removeE.add(documentCode);
					}
           		}
           		docCodes = removeE;
           	}
           	
        	// Any remaining document code opens the document code screen and stops the chain here.
        	// This step has no ask-once flag of its own.
        	if (docCodes != null && !docCodes.isEmpty()) {
        		codeManager.setDocumentCodes(docCodes);
        	
				Intent intent =  new Intent(Intent.ACTION_EDIT, null);
				intent.setClass(_this, DocumentCodeScreen.class);
				intent.putExtra("CodeType", "ICD");
				startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_DOCUMENT_CODE);
				return;
        	}
        	
			// The lookup keyed by ICD codes is handled the same way.
			List<DocumentCode> documentCodes = codeManager.getDocumentCodesForIcds(icdCodeList, cptCodeList);
			if (documentCodes != null && !documentCodes.isEmpty()) {
				codeManager.setDocumentCodes(documentCodes);
				Intent intent =  new Intent(Intent.ACTION_EDIT, null);
				intent.setClass(_this, DocumentCodeScreen.class);
				intent.putExtra("CodeType", "ICD");
				startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_DOCUMENT_CODE);
				return;
			}
			 			
	        // Asked once, and only when a selected CPT is a discharge code. The answer is kept in
	        // a static flag on CodeManager.
	        if (SettingsManager.isEnableAskDischargeNotes()) {
	        	boolean found = false;
	        	MDTVector selections = codeManager.getSelectedCodes();
	        	for (int i = 0; i < selections.size(); i++) {
	        		CodeSelection codeSelection = (CodeSelection) selections.elementAt(i);
	        		String code = codeSelection.getCpt().getNumber();
	        		found = codeManager.isDischargeCode(code);
	        		if (found)
	        			break;
	        	}
	        	if (found && !CodeManager.isAskedForDischargeNotes()) {
	        		
	        		CodeManager.setAskedForDischargeNotes(true);
	        		
			    	AlertDialog.Builder alert = new AlertDialog.Builder(_this);

			    	alert.setTitle("");
			    	alert.setMessage("Do you want to enter a discharge note?");

			    	alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
			    	    public void onClick(DialogInterface dialog, int whichButton) {
			    		  		CodeManager.setDoAskForDischargeNotes(false);
			    	    		runChargePrompts(checkSelection);
			    	     }
			    	});
	
			    	alert.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			    	    public void onClick(DialogInterface dialog, int whichButton) {
			    	    	CodeManager.setDoAskForDischargeNotes(true);
			    	        runChargePrompts(checkSelection);
			    	    }
			    	});

			    	alert.show();
			    	
	        		return;
	        	}
	        	
	        }
           	
			// Scans every selection against three CPT lists, then acts on one result. Asking
			// inpatient or outpatient takes priority over forcing outpatient, which takes priority
			// over the emergency case.
			if (settingsManager.isEnableHudsonPlaceOfServiceSelection() && !codeManager.isAskedHudsonPlaceOfServiceSelection()) {
    			codeManager.setAskedHudsonPlaceOfServiceSelection(true);
    			boolean inpatientOrOutpatient = false;
    			boolean forceOutpatient = false;
    			boolean emergencyLevelVisit = false;
    			MDTVector selections = codeManager.getSelectedCodes();
    			for (int i = 0; i < selections.size(); i++) {
    				CodeSelection selection = (CodeSelection) selections.elementAt(i);
    				if (!forceOutpatient) {
    					forceOutpatient = DataHelpers.cptInList(selection, CodeManager.forceOutpatientForCPTs);
    				}
    				if (!inpatientOrOutpatient) {
    					inpatientOrOutpatient = DataHelpers.cptInList(selection, CodeManager.askInpatientOrOutpatientForCPTs);
    				}
    				if (!emergencyLevelVisit) {
    					emergencyLevelVisit = DataHelpers.cptInList(selection, CodeManager.askEmergencyForCPTs);
    				}
    			}
    			if (inpatientOrOutpatient) {
    				AlertDialog.Builder alert1 = new AlertDialog.Builder(_this);

    				alert1.setTitle("");
    				alert1.setMessage("Is the place of service Inpatient or Outpatient?");
    				
    				alert1.setNegativeButton("Inpatient", new DialogInterface.OnClickListener() {
    				    public void onClick(DialogInterface dialog, int whichButton) {
    				   		// The loop walks the selections by the index that applyPosCode returns
    				   		// after applying the chosen code.
    				   		codeManager.setPosCode("21");
    				   		int index = 0;
    		        		MDTVector codeSelections = codeManager.getSelectedCodes();
    		        		while (index < codeSelections.size()) {
    		            		CodeSelection codeSelection = (CodeSelection) codeSelections.elementAt(index);
    		            		index = DataHelpers.applyPosCode(codeManager, codeSelection, index, 1);
    		        		}
    		        		
    						runChargePrompts(checkSelection);
    				        	
    				    }
    				});
    				
    				alert1.setPositiveButton("Outpatient", new DialogInterface.OnClickListener() {
    				    public void onClick(DialogInterface dialog, int whichButton) {
    			    		codeManager.setPosCode("22");
		    				   		int index = 0;
		    		        		MDTVector codeSelections = codeManager.getSelectedCodes();
		    		        		while (index < codeSelections.size()) {
		    		            		CodeSelection codeSelection = (CodeSelection) codeSelections.elementAt(index);
		    		            		index = DataHelpers.applyPosCode(codeManager, codeSelection, index, 1);
		    		        		}
    		        		
    						runChargePrompts(checkSelection);
    				    }
    				});

    				alert1.show();
    				return;

    			} else if (forceOutpatient) {
    	    		// The two remaining cases set the code without asking and fall through to the
    	    		// next step.
    	    		codeManager.setPosCode("22");
	   				   		int index = 0;
	   		        		MDTVector posSelections = codeManager.getSelectedCodes();
	   		        		while (index < posSelections.size()) {
	   		            		CodeSelection codeSelection = (CodeSelection) posSelections.elementAt(index);
	   		            		index = DataHelpers.applyPosCode(codeManager, codeSelection, index, 1);
	   		        		}
    			} else if (emergencyLevelVisit) {
    	    		codeManager.setPosCode("23");
	   				   		int index = 0;
	   		        		MDTVector posSelections = codeManager.getSelectedCodes();
	   		        		while (index < posSelections.size()) {
	   		            		CodeSelection codeSelection = (CodeSelection) posSelections.elementAt(index);
	   		            		index = DataHelpers.applyPosCode(codeManager, codeSelection, index, 1);
	   		        		}
    			}
           	}

           	// Asked once, when any selected CPT is in the assistant surgeon list.
           	if (settingsManager.isEnableAssistantSurgeonModifiers() && !codeManager.isAskedAssistantSurgeonModifiersOnce()) {
    			codeManager.setAskedAssistantSurgeonModifiersOnce(true);
    			boolean continueX = false;
    			MDTVector selections = codeManager.getSelectedCodes();
    			for (int i = 0; i < selections.size(); i++) {
    				CodeSelection selection = (CodeSelection) selections.elementAt(i);
    				continueX = DataHelpers.cptInList(selection, CodeManager.assistantSurgeonCPTs);
    				if (continueX)
    					break;
    			}
    			
    			if (continueX) {
    				AlertDialog.Builder alert1 = new AlertDialog.Builder(_this);

    				DataHelpers.configureDialog(alert1, "", false, "Are you the assistant surgeon?");
    				
    				alert1.setNegativeButton("No", new DialogInterface.OnClickListener() {
    				    public void onClick(DialogInterface dialog, int whichButton) {
    				        runChargePrompts(checkSelection);
    				    }
    				});
    				
    				alert1.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    				    public void onClick(DialogInterface dialog, int whichButton) {
    				    	
    				    	// For each matching CPT without -80 or -AS, the patient's Insurance
    				    	// UDF text is compared with the semicolon-separated list from
    				    	// settings. With no insurance or an empty list, -80 is added and the
    				    	// charge's ReviewModifier UDF is set to YES, created with its default
    				    	// when missing. A listed insurance gets -AS, and any other gets -80:
    				    	// list 'A;B' with insurance 'B' gives -AS.
    				    	if (settingsManager.isUserIsMidLevel()) {
    	    					MDTVector codeSelections = codeManager.getSelectedCodes();
    	    					for (int j = 0; j < codeSelections.size(); j++) {
    	    						CodeSelection selection = (CodeSelection) codeSelections.elementAt(j);
    	    						boolean found = DataHelpers.cptInList(selection, CodeManager.assistantSurgeonCPTs);
    	    						if (found) {
    	    							if (!selection.hasModCode("-80") && !selection.hasModCode("-AS")) {
	    	    							Udf insuranceicon = UdfUtil.getPatientUdfForName("Insurance");
	    									String currentSelectedInsurance = null;
	    									if (insuranceicon != null) {
	    										UdfInfo udfInfo = patientManager.getCurrentPatient().getUdfInfoForKey(insuranceicon.getKey());
	    										if (udfInfo != null)
	    											currentSelectedInsurance = udfInfo.getTextUdfValue();
	    									}
	    	
	    									String allowedInsurances = settingsManager.getObgynMidLevelAssistantSurgeonInsurances();
											List<String> obgynMidLevelAssistantSurgeonInsurances = StringUtil.isEmpty(allowedInsurances) ? new ArrayList<String>() : Arrays.asList(allowedInsurances.split(";"));
	    	
	    									if (StringUtils.isEmpty(currentSelectedInsurance) || obgynMidLevelAssistantSurgeonInsurances.size() == 0) {
	    										
	        									Udf udfInfo = UdfUtil.getChargeUdfForName("ReviewModifier");
	        									if (udfInfo != null) {
	        										UdfInfo foundUdf = selection.getUdfInfoForKey(udfInfo.getKey());
	        										if (foundUdf == null) {
	        											foundUdf = new UdfInfo();
	        											foundUdf.setUdfKey(udfInfo.getKey());
	        											if (!StringUtil.isEmpty(udfInfo.getDefaultValue())) {
	        												foundUdf.getValues().addElement(udfInfo.getDefaultValue());
	        												foundUdf.reSerializeValue();
	        											}
	        											selection.getUdfs().addElement(foundUdf);
	        										}
	        										foundUdf.setText("YES");
	        									}
	    										
	    										ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-80");
	    									} else {
	    										if (obgynMidLevelAssistantSurgeonInsurances.contains(currentSelectedInsurance)) {
	    											ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-AS");
	    										} else {
	    											ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-80");
	    										}
	    									}
    							}
    						}
    	    						
    	    					}
    					
    				    	} else {
    				    		
    				    		// For other users, -80 is added to each matching CPT that lacks
    				    		// it.
    				    		MDTVector codeSelections = codeManager.getSelectedCodes();
    	    					for (int j = 0; j < codeSelections.size(); j++) {
    	    						CodeSelection selection = (CodeSelection) codeSelections.elementAt(j);
    	    						boolean found = DataHelpers.cptInList(selection, CodeManager.assistantSurgeonCPTs);
    	    						if (found) {
    	    							if (!selection.hasModCode("-80"))
    	    								ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-80");
    	    						}
    						
    	    					}
    	    					
    				    	}

    				        runChargePrompts(checkSelection);
    				    }
    				});
    				
					alert1.show();
    				return;
    			}
    		}
           	
           	// procedure dates up to the end of 2017 use the older gestation modifier rules
           	final boolean newVersionNotRequired = DateUtil.isDateBeforeOrEqualToOtherDate(codeManager.getProcedureDate(), DateUtil.convertFromString("12-31-2017"));
           	
           	// For each gestation CPT, a selected ICD from the first list adds -U8 and, on CPT
           	// 59409, leads to the labor question. An ICD from the second list adds -U9. Once gest1
           	// or gest2 is set, it carries over to later selections.
           	if (newVersionNotRequired && settingsManager.isEnableGestationModifiers() && !codeManager.isAskedGestationModifiersOnce()) {
    			codeManager.setAskedGestationModifiersOnce(true);
    			boolean gest1 = false;
    			boolean gest2 = false;
    			boolean gest3 = false;
    			MDTVector selections = codeManager.getSelectedCodes();
    			for (int i = 0; i < selections.size(); i++) {
    				CodeSelection selection = (CodeSelection) selections.elementAt(i);
    				boolean gestation = DataHelpers.cptInList(selection, CodeManager.gestationCPTs);
    				if (gestation) {
    					for (String icd: icdCodeList) {
    						if (!gest1)
    							gest1 = CodeManager.gestationICDs1.contains(icd);
    						if (!gest2)
    							gest2 = CodeManager.gestationICDs2.contains(icd);
    					}
    					if (gest1) {
    						if (DataHelpers.cptEqualsIgnoreCase(selection, "59409"))
    							gest3 = true;
    						if (!selection.hasModCode("-U8"))
    							ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-U8");
    					}
    					if (gest2) {
    						if (!selection.hasModCode("-U9"))
    							ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-U9");
    					}
    				}
    			}
    			
    			if (gest1 && gest3) {
    				AlertDialog.Builder alert1 = new AlertDialog.Builder(_this);

    				DataHelpers.configureDialog(alert1, "", false, "Is this a spontaneous onset of labor?");
    				
    				alert1.setNegativeButton("No", new DialogInterface.OnClickListener() {
    				    public void onClick(DialogInterface dialog, int whichButton) {
    				        runChargePrompts(checkSelection);
    				    }
    				});
    				
    				alert1.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    				    public void onClick(DialogInterface dialog, int whichButton) {
    					
    	    					// Yes adds -UB to every selected 59409 CPT that lacks it.
    	    					MDTVector codeSelections = codeManager.getSelectedCodes();
    	        				for (int i = 0; i < codeSelections.size(); i++) {
    	        					CodeSelection selection = (CodeSelection) codeSelections.elementAt(i);
    							boolean is59409Cpt = DataHelpers.cptEqualsIgnoreCase(selection, "59409");
    	        					if (is59409Cpt && !selection.hasModCode("-UB"))
    	        						ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-UB");
    	        				}
    					
    				        runChargePrompts(checkSelection);
    				    }
    				});
    				
					alert1.show();
    				return;
    			}
    		}

           	// A second-list ICD adds -U9; otherwise an O-ICD adds -U7. The 'medically indicated'
           	// question is asked only when a first-list ICD is present and no O-ICD is.
           	if (!newVersionNotRequired && settingsManager.isEnableGestationModifiers() && !codeManager.isAskedGestationModifiersOnce()) {
    			codeManager.setAskedGestationModifiersOnce(true);
    			boolean gest1 = false;
    			boolean gest2 = false;
    			boolean gest3 = false;
    			MDTVector selections = codeManager.getSelectedCodes();
    			for (int i = 0; i < selections.size(); i++) {
    				CodeSelection selection = (CodeSelection) selections.elementAt(i);
    				boolean gestation = DataHelpers.cptInList(selection, CodeManager.gestationCPTs);
    				if (gestation) {
    					for (String icd: icdCodeList) {
    						if (!gest1)
    							gest1 = CodeManager.gestationICDs1.contains(icd);
    						if (!gest2)
    							gest2 = CodeManager.gestationICDs2.contains(icd);
    						if (!gest3)
    							gest3 = CodeManager.gestationOICDs.contains(icd);
    					}
    					if (gest2) {
    						if (!selection.hasModCode("-U9"))
    							ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-U9");
    					} else {
    						if (gest3 && !selection.hasModCode("-U7"))
    							ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-U7");
    					}
    				}
    			}
    			
    			if (gest1 && !gest3) {
    				AlertDialog.Builder alert1 = new AlertDialog.Builder(_this);

    				DataHelpers.configureDialog(alert1, "", false, "Is this medically indicated?");
    				
    				alert1.setNegativeButton("No", new DialogInterface.OnClickListener() {
    				    public void onClick(DialogInterface dialog, int whichButton) {
    				    	
    				    	// No adds -U8 to each gestation CPT when any selected ICD is in the
    				    	// first list.
    				    	MDTVector codeSelections = codeManager.getSelectedCodes();
    				    	
    	        				for (int i = 0; i < codeSelections.size(); i++) {
    	        					CodeSelection selection = (CodeSelection) codeSelections.elementAt(i);
    								boolean gestation = DataHelpers.cptInList(selection, CodeManager.gestationCPTs);
    								if (gestation) {
    									boolean gest1 = false;
    									for (String icd: icdCodeList) {
    										if (!gest1)
    											gest1 = CodeManager.gestationICDs1.contains(icd);
    									}
    	    		    					if (gest1) {
    	    		    						if (!selection.hasModCode("-U8"))
    	    		    							ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-U8");
    	    		    					}
    								}
    	        					
    	        				}
    				        runChargePrompts(checkSelection);
    				    }
    				});
    				
    				alert1.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    				    public void onClick(DialogInterface dialog, int whichButton) {
    				    	
    				    	// Yes unchecks the O80 and O82 rows and removes those codes from the
    				    	// current selection. The next pass's saveCurrentScreenSelection
    				    	// therefore keeps them out.
    				    	CodeSelection currentSelection = CodeSelectionUtil.getCurrentSelection();
    				    	
    						int i = listItems.size();
    						for (int x = 0; x < i; x++) {
    							
    							if (listItems.elementAt(x) instanceof ICD9) {
    								ICD9 codeSelection = null;
    								codeSelection = (ICD9) listItems.elementAt(x);
    								
    								Boolean checkedValue = (Boolean)checkedStates.elementAt(x);
    								if (checkedValue != null && checkedValue.equals(Boolean.TRUE)) {
    									if ("O80".equalsIgnoreCase(codeSelection.getNumber()) || "O82".equalsIgnoreCase(codeSelection.getNumber()))
    										checkedStates.setElementAt(Boolean.FALSE, x);
    								}
    							}
    						}
    				    	
    				    	currentSelection.removeIcd9("O80");
    				    	currentSelection.removeIcd9("O82");
    				    	
    				    	runChargePrompts(checkSelection);
    				    }
    				});
    				
					alert1.show();
    				return;
    			}
    		}

           	if (!newVersionNotRequired && settingsManager.isEnableGestationModifiers() && CodeManager.isPreventOICDCodesSelection()) {
    			// Runs on every pass, without an ask-once flag. O80 and O82 are removed from every
    			// code selection and from the current one, and unchecked on screen. The chain
    			// restarts only when some code selection actually lost one, so the second pass
    			// removes nothing and goes on.
    			boolean removed = false;
    			MDTVector selections = codeManager.getSelectedCodes();
    			for (int i = 0; i < selections.size(); i++) {
    				CodeSelection selection = (CodeSelection) selections.elementAt(i);

    				int currentSize = selection.getIcds().size();
    				selection.removeIcd9("O80");
    				selection.removeIcd9("O82");
    				int newSize = selection.getIcds().size();
    				if (currentSize != newSize)
    					removed = true;
    			}
    			
       			CodeSelection activeSelection = CodeSelectionUtil.getCurrentSelection();
				int size = listItems.size();
				for (int x = 0; x < size; x++) {
					if (listItems.elementAt(x) instanceof ICD9) {
						ICD9 codeSelection = (ICD9) listItems.elementAt(x);
						
						Boolean checkedValue = (Boolean)checkedStates.elementAt(x);
						if (checkedValue != null && checkedValue.equals(Boolean.TRUE)) {
							if ("O80".equalsIgnoreCase(codeSelection.getNumber()) || "O82".equalsIgnoreCase(codeSelection.getNumber()))
								checkedStates.setElementAt(Boolean.FALSE, x);
						}
					}
				}
		    	activeSelection.removeIcd9("O80");
		    	activeSelection.removeIcd9("O82");
    			
    				if (removed) {
    				runChargePrompts(checkSelection);
				return;
    				}
    		}
           	
			// -26 is added on each pass to every fetal-list CPT that lacks it.
			if (settingsManager.isEnableFetalModifiers()) {
				MDTVector selections = codeManager.getSelectedCodes();
				for (int i = 0; i < selections.size(); i++) {
					CodeSelection selection = (CodeSelection) selections.elementAt(i);
					if (DataHelpers.cptInList(selection, CodeManager.fetalCPTs) && !selection.hasModCode("-26")) {
						ChargeDrilldownScreen.appendModifierCodeForCharge(selection, "-26");
					}
				}
			}
           	
			// With this setting on and no ICD selected, an OK-only dialog stops the chain without
			// closing the screen.
			if (settingsManager.isDisableSavingChargesWithoutICDcodes()) {
				if (currentSelection.getIcds().size() == 0) {
					AlertDialog.Builder alert1 = new AlertDialog.Builder(_this);
					DataHelpers.configureDialog(alert1, "ICD Code Required", false, "You are required to choose at least one ICD code.");
					alert1.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    public void onClick(DialogInterface dialog, int whichButton) {
					    }
					});
					alert1.show();
					return;
				}
			}
       			
        		// Every step passed, so the screen closes with result 220.
        		onClose();
		} else {
			// In keyword mode the selected row must be a concept, and checkSelection false only
			// shows a hint. The lock is released on every exit path before any search starts.
			if (!checkSelection) {
				displayInfo("Please select a keyword.");
				return;
			}
			int index = selectedIndex;
			BigVector listItems = acquireListItems();
			if (index >= listItems.size() || listItems.size() == 0) {
				releaseListItems();

				return;
			}

			Object model = listItems.elementAt(index);

			if (!(model instanceof SherpaConcept)) {
				releaseListItems();

				return;
			}

			releaseListItems();

			SherpaConcept concept = (SherpaConcept) model;
			// The concept search needs a connection; offline, only a message is shown.
			if (isOnline()) {
				runSherpaSearch(concept);
			} else {
				displayInfo(getResources().getString(R.string.MSG_NOT_CONNECTED));
			}
		}
	}
	
	public void addFavoriteButtonClicked() {
		// Uses the row that toggleSelectedItem just selected. A copy holding only the number and
		// description is sent through chargeHelper when it is not already a favorite, and the RPC
		// callback adds it locally on success.
		BigVector list = acquireListItems();
		int index = selectedIndex;

		if (index >= list.size() || list.size() == 0) {
			releaseListItems();

			return;
		}

		ICD9 codeSelection = (ICD9) list.elementAt(index);

		releaseListItems();

		pendingIcd9 = new ICD9();
		pendingIcd9.setNumber(codeSelection.getNumber());
		pendingIcd9.setDesc(codeSelection.getDesc());

		if (!codeManager.codeExistsInICD9Favorites(pendingIcd9)) {
			BigVector icd9Favorites = new BigVector();
			icd9Favorites.addElement(pendingIcd9);
			chargeHelper.saveAddedICD9FavoriteCodes(icd9Favorites);
		} else {
			displayInfo(getResources().getString(R.string.DIALOG_PROMPT_ICD9_FAV_EXISTS));
		}
	}

	public void deleteButtonClicked() {
	}

	@Override
	public void rpcResultCallback(String fname, String objectType, RpcErrorStatus status, Map args) throws Exception {


		// A failed call clears loading and codeResults. On S_OK, only a favorite save is acted on:
		// pendingIcd9 is linked to its type, added to the favorite list and stored.
		if (!status.isSuccess()) {
			displayAsyncMessage(status.getMessage());
			loading = false;
			codeResults = false;
		} else if (args != null && ((String) args.get("ResultStatus")).equals("S_OK")) {
			if (fname.equals("saveOrUpdateCodes") && objectType.equals("ICD9CMFAV")) {
				codeManager.linkIcdCodeToType(pendingIcd9);

				codeManager.getFavICD9().addElement(pendingIcd9);

				codeManager.saveFavICD9();

				displayAsyncMessage(getResources().getString(R.string.DIALOG_PROMPT_ICD9_ADD_SUCCESS));
			}
		} else {
			Log.error("Server error during search ICD codes.");
		}
		fname.equals("saveOrUpdateCodes");
	}

	public void setAllowMultiCharge(boolean allowMultiCharge) {
		this.allowMultiCharge = allowMultiCharge;
	}

	public void toggleRowCheck(boolean checkSelection) {
		
		if (!noResults && codeResults) {
			int index = selectedIndex;
			boolean checked = false;
			Boolean checkedBool = null;
			if (!searchMode) {
				if (index >= 0 && index < checkedStates.size()) {
					checkedBool = (Boolean) checkedStates.elementAt(index);
					if (checkedBool == null) {
						checkedBool = Boolean.FALSE;
						checked = false;
					}
					// Flips the row's state. Unchecking always succeeds and lowers selectedCount.
					if (checkedBool.equals(Boolean.FALSE)) {
						checked = true;
					} else if (checkedBool.equals(Boolean.TRUE)) {
						checked = false;
					}
					if (checked == false) {
						checkedStates.setElementAt(Boolean.FALSE, index);
						selectedCount--;
					} else {
						// Checking is refused when another checked row has the same code number
						// (compared without case), or when selectedCount already equals
						// maxSelectableCodes: with 12 selected, a 13th is refused. The list lock
						// is released before any message is shown.
						BigVector tmp = acquireListItems();
						Object model = tmp.elementAt(index);
						ICD9 cptSelection = null;
						if (model instanceof ICD9) cptSelection = (ICD9)model;
						String duplicate = null;
						if (cptSelection != null) {
							int listSize = tmp.size();
							for (int i = 0; i < listSize; i++) {
								Object o = tmp.elementAt(i);
								ICD9 compCpt = null;
								if (o instanceof ICD9) compCpt = (ICD9)o;
								if (compCpt != null) {
									checkedBool = (Boolean) checkedStates.elementAt(i);
									if (checkedBool != null && checkedBool.equals(Boolean.TRUE)) {
										if (compCpt.getNumber().equalsIgnoreCase(cptSelection.getNumber())) {
											duplicate = compCpt.getNumber();
											break;
										}
									}
								}
							}
						}
						releaseListItems();
						if (duplicate != null) {
							displayInfo("Only one unique ICD code for " + duplicate + " is allowed.");
						} else if (selectedCount < maxSelectableCodes) {
							checkedStates.setElementAt(Boolean.TRUE, index);
							selectedCount++;
						} else {
							StringBuilder buffer = new StringBuilder();
							buffer.append("You cannot select more than ");
							buffer.append(Integer.toString(maxSelectableCodes));
							buffer.append(" ICD codes.");
							displayInfo(buffer.toString());
						}
					}
				}
			}

			refreshListView();

		} else if (!codeResults) {
			runChargePrompts(checkSelection);
		}
	}

	public void toggleSelectedItem(View view, int index, boolean checkSelection) {
		// Taps on non-selectable title rows are ignored entirely. Otherwise the row becomes
		// selectedIndex. With checkSelection set and nothing loading, code mode toggles its check
		// and keyword mode runs a concept search, and the keyboard is hidden in every case.
		int selectIndex = -1;
		boolean nonSelectable = false;
		if (getNonSelectableRows() != null && getNonSelectableRows().length != 0) {
			int rows[] = getNonSelectableRows();
			for(int i = 0; i < rows.length; i++) {
				int row  = rows[i];
				if (row == index) {
					nonSelectable = true;
					break;
				}
			}
		}
		
		if (!nonSelectable) {
			selectIndex = index;
			setSelectedIndex(selectIndex);
			if (checkSelection && !loading) {
				if (codeResults)
					toggleRowCheck(checkSelection);
				else
					runChargePrompts(checkSelection);
			}

			hideKeyboard(view);	
		}
	}

	public void saveCurrentScreenSelection() {
		// Rewrites the current selection's ICD list from the checked rows in list order, keeping
		// the first row for each code number: checked rows A, B, A give A, B. It is skipped in
		// search mode and when there are no check states, so an unbuilt list never clears the
		// selection.
		if (searchMode) {

			return;
		}
		
		if (checkedStates == null || checkedStates.size() <= 0) {
			return;
		}

		BigVector currentItems = acquireListItems();

		CodeSelection currentSelection = CodeSelectionUtil.getCurrentSelection();

		int i = currentItems.size();
		currentSelection.getIcds().removeAll();
		Map selectedCodes = new HashMap();
		for (int x = 0; x < i; x++) {
			Object o = currentItems.elementAt(x);
			ICD9 cptSelection = null;
			if (o instanceof ICD9) cptSelection = (ICD9)o;
			if (cptSelection != null) {
				Boolean checkedValue = (Boolean)checkedStates.elementAt(x);
				if (checkedValue != null && checkedValue.equals(Boolean.TRUE)) {
					String code = cptSelection.getNumber();
					if(!selectedCodes.containsKey(code)) {
						selectedCodes.put(code, code);
						currentSelection.getIcds().addElement(cptSelection);
					}
				}
			}
		}

		releaseListItems();
	}

	public void getSherpaSuggestion(String word) {

		// A blank word shows an empty keyword list without a request. A null result also shows an
		// empty list, and errors are only printed.
		if (StringUtils.isBlank(word)) {
			this.handleKeywordResult(new ArrayList<SherpaConcept>());
			return;
		}

		SearchSuggestion search = new SearchSuggestion();
		search.setWord(word);

		VitalwareApiUtil.getSherpaSuggestionAsyn(search, new VitalwareApiListener() {

			@Override
			public void receivedError(Exception e) {
				e.printStackTrace();

			}

			@Override
			public void receivedSherpaSuggestion(SearchSuggestionResult result) {

				if (result != null) {
					handleKeywordResult(result.getResult());
				} else {
					handleKeywordResult(new ArrayList<SherpaConcept>());
				}

			}

		},this);

	}

	public void handleKeywordResult(List result) {

		// Replaces the list with keyword rows sorted by the code sort settings, switches to
		// keyword mode, sets noResults from the size, and defers the adapter copy to the handler.
		BigVector items = new BigVector();
		items.addAll(result);

		loading = false;
		
		this.setNonSelectableRows(null);
		codeResults = false;
		BigVector tmp = acquireListItems();
		tmp.removeAll();
		resetSelectedIndex();
		tmp.addAll(items);

		int codeSortType = settingsManager.isHideCodeNumbers() ? 0 : settingsManager.getOrderCodesType();
		CodeListUtil.sortCodes(tmp, codeSortType,
				                settingsManager.isOrderCodesAsc());

		if (tmp.size() == 0) {
			noResults = true;
		} else {
			noResults = false;
		}

		releaseListItems();
		this.setNonSelectableRows(null);
		asyncRefreshListViewData();
	}

	public void handleCodeResult(List result) {
		// Stores the sorted codes in searchResults rather than listItems and clears checkedStates.
		// A null result gives an empty list and sets noResults. listItems is not rebuilt here; the
		// posted SherpaResultRefreshRunnable runs later on the handler.
		searchResults = new BigVector();

		if (result != null)
			searchResults.addAll(result);

		loading = false;
		this.setNonSelectableRows(null);
		codeResults = true;
		int codeSortType = settingsManager.isHideCodeNumbers() ? 0 : settingsManager.getOrderCodesType();
		CodeListUtil.sortCodes(searchResults, codeSortType,
				settingsManager.isOrderCodesAsc());
		checkedStates.removeAll();
		CodeSelection currentSelection = CodeSelectionUtil.getCurrentSelection();
		selectedCount = currentSelection.getIcds().size();
		if (searchResults.size() == 0) {
			noResults = true;
		} else {
			noResults = false;
		}

		getHandler().post(new SherpaResultRefreshRunnable(this));
	}

	public void runSherpaSearch(SherpaConcept concept) {

		// Builds a search that extends the previous one. It combines the earlier search text,
		// concept ids and keyword descriptions with the tapped concept's key and description,
		// limited to rows 1 through SHERPA_MAX_RESULTS. An earlier search with ids [5] and concept
		// key 9 gives ids [5, 9].
		this.showPleaseWait();

		ConceptSearch mSearch = new ConceptSearch();

		List<Long> conceptIds = new ArrayList<Long>();
		final List<String> descList = new ArrayList<String> ();
		if (conceptSearch != null) {
			mSearch.setSearch(conceptSearch.getSearch());
			conceptIds.addAll(conceptSearch.getConceptIdList());
			descList.addAll(keywords);
		}

		conceptIds.add(concept.getKey());
		descList.add(concept.getDesc());

		mSearch.setConceptIdList(conceptIds);

		mSearch.setStartRow(1L);
		mSearch.setEndRow(Constants.SHERPA_MAX_RESULTS);
		
		final ConceptSearch searchFinal = mSearch;

		VitalwareApiUtil.runSherpaSearchAsyn(mSearch, new VitalwareApiListener() {

			@Override
			public void receivedError(Exception e) {

				e.printStackTrace();
				hidePleaseWait();
				displayInfo("The search could not be completed.");

			}

			@Override
			public void receivedSherpaSearch(ConceptSearchResult result) {
				hidePleaseWait();
				// When concept types are present, diagnoses are shown directly only if a diagnosis
				// page exists and the total count is within SHERPA_MAX_RESULTS; otherwise the
				// concept types open for narrowing. With no concepts but a diagnosis page, the
				// diagnoses are shown, and anything else reports no results.
				if (result != null && result.getResult() != null && result.getResult().getResults() != null && 
						result.getResult().getResults().getSelectedConcepts() != null &&
						result.getResult().getResults().getSelectedConcepts().getConceptType() != null
 					) 
					{
						if ( result.getResult() != null && result.getResult().getResults() != null &&
								result.getResult().getResults().getSelectedConcepts() != null &&
								result.getResult().getResults().getSelectedDiagnosisPageset() != null &&
								result.getResult().getResults().getSelectedDiagnosisPageset().getDiagnosis() != null &&
								result.getResult().getResults().getSelectedDiagnosisTotal() != null &&
								result.getResult().getResults().getSelectedDiagnosisTotal().getCount() != null &&
								result.getResult().getResults().getSelectedDiagnosisTotal().getCount() <= Constants.SHERPA_MAX_RESULTS ) 
						{
						
							showDiagnosisResults(result.getResult().getResults().getSelectedDiagnosisPageset().getDiagnosis(), searchFinal, descList);

						} else {
				
							showConceptResults(result.getResult().getResults().getSelectedConcepts().getConceptType(), searchFinal, descList);
					}
					
				} else if (result != null && result.getResult() != null && result.getResult().getResults() != null && 
						result.getResult().getResults().getSelectedConcepts() == null &&
						result.getResult().getResults().getSelectedDiagnosisPageset() != null &&
						result.getResult().getResults().getSelectedDiagnosisPageset().getDiagnosis() != null
						) {
					showDiagnosisResults(result.getResult().getResults().getSelectedDiagnosisPageset().getDiagnosis(), searchFinal, descList);
				} else {
					displayInfo("There were no results found for selection.");
				}

			}

		},this);

	}

	public void asyncRefreshListViewData() {
		// Defers refreshListViewData to the screen's handler.
		getHandler().post(new Runnable() {
			public void run() {
				refreshListViewData();
			}
		});
	}

	public void refreshListViewData() {
		// Copies listItems into visibleItems while holding the visibleItems monitor and then the
		// list lock, in that order, and notifies the adapter. The one-time search tip appears
		// after the first code list, and its setting is saved off so it shows only once.
		ArrayAdapter adapter = ((SherpaResultAdapter)listView.getAdapter());
		synchronized (visibleItems) {
			visibleItems.removeAll();

			BigVector tmp = acquireListItems();
			visibleItems.addAll(tmp);

			releaseListItems();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetInvalidated();
			}
		}
		
		if (codeResults && settingsManager.isShowSearchIcdTip()) {
			settingsManager.setShowSearchIcdTip(false);
			settingsManager.saveSettings();
			Utilities.showTutorialPopup(this, R.drawable.tutorial_splash_search, new SherpaResultViewNoOpListener(this));
		}

	}

	public final void showDiagnosisResults(List<SherpaDiagnosis> diagnosisResults, ConceptSearch conceptSearch, List<String> descList) {

		
		// Hands the results to a new instance of this screen through CodeManager's static fields,
		// which its onCreate reads. Result 220 from the nested screen closes this one as well.
		Intent intent =  new Intent(Intent.ACTION_EDIT, null);
		intent.setClass(_this, SherpaResultICDScreen.class);
		intent.putExtra(PARAM_ALLOW_MULTI_CHARGE, allowMultiCharge);
		intent.putExtra(PARAM_FORCE_ICD_10, true);

        if (searchMode) {
            Long effectiveDatel = settingsManager.getIcd10EffectiveDate();
            settingsManager.getIcd9ExpireDate();
            Date dt = new Date();
            dt.setTime(effectiveDatel.longValue());
            codeManager.setProcedureDate(dt);
        }

		// Concept types are cleared so that the new screen takes its diagnosis branch.
		CodeManager.setLastConceptTypes(null);
		CodeManager.setLastConceptSearch(null);
		CodeManager.setLastConceptDiagnosis(diagnosisResults);
		CodeManager.setLastConceptDescList(descList);
		CodeManager.setLastConceptSearch(conceptSearch);
		
        copyStateToScreen(intent);

		
		startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_SHERPA_RESULT_SEARCH_CODES);

	}
	
    public void getNewSearchResults() {
            // Saves the checks and opens the search screen. Its result 217 closes this screen.
            saveCurrentScreenSelection();
            
            Intent intent =  new Intent(Intent.ACTION_EDIT, null);
            intent.setClass(_this, SherpaSearchICDScreen.class);
            intent.putExtra(PARAM_ALLOW_MULTI_CHARGE, allowMultiCharge);
            intent.putExtra(PARAM_FORCE_ICD_10, true);
            if (searchMode) {
                Long effectiveDatel = settingsManager.getIcd10EffectiveDate();
                settingsManager.getIcd9ExpireDate();
                Date dt = new Date();
                dt.setTime(effectiveDatel.longValue());
                codeManager.setProcedureDate(dt);
            }
            copyStateToScreen(intent);
            startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_SHERPA_SEARCH_CODES);
    }

	public final void showConceptResults(List<ConceptType> conceptTypes, ConceptSearch conceptSearch, List<String> descList) {

	
		// Same handoff as for diagnoses, but with concept types set and diagnoses cleared, so the
		// new screen builds a collapsed keyword list.
		Intent intent =  new Intent(Intent.ACTION_EDIT, null);
		intent.setClass(_this, SherpaResultICDScreen.class);
		intent.putExtra(PARAM_ALLOW_MULTI_CHARGE, allowMultiCharge);
		intent.putExtra(PARAM_FORCE_ICD_10, true);

        if (searchMode) {
            Long effectiveDatel = settingsManager.getIcd10EffectiveDate();
            settingsManager.getIcd9ExpireDate();
            Date dt = new Date();
            dt.setTime(effectiveDatel.longValue());
            codeManager.setProcedureDate(dt);
        }
		
		CodeManager.setLastConceptTypes(conceptTypes);
		CodeManager.setLastConceptSearch(conceptSearch);
		CodeManager.setLastConceptDiagnosis(null);
		CodeManager.setLastConceptDescList(descList);
		
        copyStateToScreen(intent);

		startActivityForResult(intent, ActivityDataManager.REQUEST_CODE_SHERPA_RESULT_SEARCH_CODES);

	}

	public final void toggleConceptType(ConceptType conceptType) {
		// Expanding inserts the type's concepts right after the type row, which is found by
		// identity; collapsing removes each concept. For [T1, T2], expanding T1 with concepts c1
		// and c2 gives [T1, c1, c2, T2].
		conceptType.setExpanded(conceptType.getExpanded() == 0L ? 1L : 0L);
		ArrayList listItems = acquireListItems();

		if (conceptType.getExpanded() != 0L) {
			// insert the concepts right after their type row
			for (int i = 0; i < listItems.size(); i++) {
				Object item = listItems.get(i);
				if (item == conceptType) {
					i++;
					for (Object concept : conceptType.getConcepts().getConcept()) {
						listItems.add(i++, concept);
					}
					break;
				}
			}
		} else {
			for (Object concept : conceptType.getConcepts().getConcept()) {
				listItems.remove(concept);
			}
		}
		releaseListItems();
		asyncRefreshListViewData();
	}

	public void showCodeSortPopUp() { // Sort
		// Prefills the radio buttons from the settings; the by-code and by-description choices
		// exist only when numbers are shown. OK is handled by SherpaResultSortDialogListener,
		// which receives isHideCodes.
		boolean isHideCodes = settingsManager.isHideCodeNumbers();
		
		LayoutInflater layoutInflater = LayoutInflater.from(this);
		View view = layoutInflater.inflate( (isHideCodes ? R.layout.sortcodes_description_only : R.layout.sortcodes), null);
		
		
		int orderBy = settingsManager.getOrderCodesType();
		boolean ascendingOrder = settingsManager.isOrderCodesAsc();
		
		if (!isHideCodes) {
			((RadioButton)view.findViewById(R.id.radio_sort_by_code)).setChecked(orderBy == 1);
			((RadioButton)view.findViewById(R.id.radio_sort_by_description)).setChecked(orderBy != 1);
		}

		((RadioButton)view.findViewById(R.id.radio_sort_descending)).setChecked(!ascendingOrder);
		((RadioButton)view.findViewById(R.id.radio_sort_ascending)).setChecked(ascendingOrder);
		
		new AlertDialog.Builder(_this)
			.setIcon(R.drawable.alert_dialog_icon)
			.setTitle(getResources().getString(R.string.DIALOG_PROMPT_SORT_CODES))
			.setCancelable(false)
			.setView(view)
			.setPositiveButton(R.string.alert_dialog_ok, new SherpaResultSortDialogListener(this, isHideCodes))
			.setNegativeButton(R.string.alert_dialog_cancel, new SherpaResultNoOpClickListener(this))
			.create()
			.show();
	}

	public void asyncCancel() {
		// Finishes with result 221 on the handler. onActivityResult here does not close on 221, so
		// a parent result screen stays open.
		getHandler().post(new Runnable() {
			public void run() {
	    		setResult(221);
	    		finish();
			}
		});
	}

	public void searchLocalKeywords(String keyword) {
		// Searches the local ICD master codes. The first element's type picks the mode: ICD9
		// entries become code results, and anything else, including an empty list, goes to keyword
		// results.
		List list = specialtyManager.getIcdMasterCodes(this).getKeywordsForSearchCriteria("ICD9CM", keyword);

		boolean isICD9 = false;
		if (list != null && list.size() > 0) {
			Object obj = list.get(0);
			if (obj instanceof ICD9) {
				isICD9 = true;
			}
		}

		if (isICD9) {
			handleCodeResult(list);
		} else {
			handleKeywordResult(list);
		}
	}

}
