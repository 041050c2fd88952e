/*
 * Runs one level of a charge-coding drilldown. It loads a code list for a search type and parent
 * id, either from local specialty data or through a remote call, and lets the user check CPT, ICD
 * or modifier rows. From there it opens a deeper copy of itself, a favorites, search or
 * document-code screen, or finishes the charge. Checks live in the shared CodeManager and
 * CodeSelectionUtil state, so the screen saves them before each move and redraws from them when a
 * child returns. Finishing goes through proceedWithCharge, a chain of prompts: each sets a
 * once-only flag, shows a dialog and re-enters the chain through resumeCharge until
 * completeAndClose is reached.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import app.ui.handlers.ChargeDrilldownCloseListener;
import app.ui.handlers.ChargeDrilldownIdleListener;
import app.ui.handlers.ChargeDrilldownLoadRunnable;
import app.ui.handlers.ChargeDrilldownNoOpListener;
import app.ui.handlers.SortOrderDialogListener;
import app.util.DataHelpers;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.CodeManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.SpecialtyManager;
import com.renvorio.mdcoder.dao.model.CodeSelection;
import com.renvorio.mdcoder.dao.model.DocumentCode;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.dao.model.UdfInfo;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.ChargeGroupUtil;
import com.renvorio.mdcoder.util.CodeListUtil;
import com.renvorio.mdcoder.util.CodeSelectionUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.UdfUtil;
import com.meltenix.utils.Utilities;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.CodeListItem;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Modifier;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Picklist;
import com.zentedor.mdcoder.helper.ChargeHelper;
import com.zentedor.mdcoder.helper.PatientHelper;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.util.BigVector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * The list being shown is read from m_currentScreen. Screen 2 saves rows as CPT favorites, screen
 * 3 as ICD9 favorites and screen 4 as modifier favorites. On screens 1 and 5, tapping a row drills
 * into another copy of this screen.
 */
public class ChargeDrilldownScreen extends CodeTableBaseScreen {

	/**
	 * Set once a favorite save request has gone out. rpcResultCallback clears it on the
	 * saveOrUpdateCodes reply, whether that reply succeeded or failed. While it is true, no second
	 * favorite can be started and row swiping is switched off.
	 */
	public boolean favoritePending = false;
	/**
	 * pendingCpt, pendingIcd9 and pendingModifier hold the code being saved as a favorite until
	 * the remote reply arrives. Only then is the code linked, appended to the local favorites,
	 * saved, and the field reset to null.
	 */
	public CPT pendingCpt = null;
	public ICD9 pendingIcd9 = null;
	public Modifier pendingModifier = null;
	public ChargeHelper chargeHelper;
	/**
	 * Passed to codeManager when a multi-charge entry finishes without opening another drilldown.
	 * It is true only when the diagnosis screen's segment button asks to complete the charge and
	 * add another.
	 */
	public boolean loopChargeEntry = false;
	/**
	 * finishWithMethod copies switchDrilldown and operatingMethod into codeManager. The segment
	 * buttons set method 4 for the E&M drilldown and 3 for the CPT drilldown before closing.
	 */
	public boolean switchDrilldown = false;
	public int operatingMethod = 0;

	/**
	 * Re-enters the charge chain after a dialog answer. The once-only flags set before each prompt
	 * make the re-run skip the question just answered and move on to the next stage.
	 */
	public static void resumeCharge(ChargeDrilldownScreen screen) {
		screen.proceedWithCharge();
	}

	/**
	 * Appends modifier code for specified code type
	 * 
	 * @param cs
	 *            - CodeSelection object to which modifier will be added
	 * @param code
	 *            - modifier code that needs to be added
	 */
	public static void appendModifierCodeForCharge(CodeSelection cs, String code) {
		// Codes that ChargeGroupUtil.emptyIcd reports as empty are skipped, so nothing is appended
		// for them.
		if (!ChargeGroupUtil.emptyIcd(code)) {
			SpecialtyManager mm = AppSingleton.getInstance().getSpecialtyManager();
			CodeManager cm = AppSingleton.getInstance().getCodeManager();

			String typeName = "MODIFIER";
			boolean hasSpecialty = (mm.getSpecialtyForTypeAndLocation(typeName, cm.getLocation()) != null);
			// The description is looked up first among the modifier favorites for this code, then
			// in the MODIFIER specialty for the current location.
			Picklist mod = cm.getModifierFavoriteForCode(code);

			// The specialty lookup runs only when no favorite matched and a MODIFIER specialty
			// exists for the location. If both lookups miss, the modifier gets the text "No
			// description". This method appends without checking for duplicates; callers guard
			// with hasModCode first.
			if (mod == null && hasSpecialty) {
				mod = (Modifier) mm.getSpecialtyForTypeAndLocation(typeName, cm.getLocation())
						.getDescriptionForCode(code, "MODIFIER");
			}

			Modifier m = new Modifier();
			m.setNumber(code);
			m.setDesc((mod == null) ? "No description" : mod.getDesc());
			cs.getModifiers().addElement(m);
		}
	}

	public static void refreshDrilldownScreen(ChargeDrilldownScreen screen) {
		screen.sortAndRefreshDrilldown();
	}

	/**
	 * Drops out of the loop back to the caller.
	 * 
	 * @param screen
	 */
	public static void finishWithMethod(ChargeDrilldownScreen screen) {
		// Unless single select is on, the checks on this list are stored in codeManager before the
		// screen closes, so the switch carries them along.
		if (!screen.enableSingleSelect) {
			screen.saveCurrentScreenSelection();
		}

		// Setting m_completed first makes close() skip its modifier-screen save, which has already
		// been done just above.
		screen.m_completed = true;
		screen.codeManager.setOperatingMethod(screen.operatingMethod);
		screen.codeManager.setSwitchDrilldown(screen.switchDrilldown);
		screen.close();
	}

	@Override
	public void addFavoriteButtonClicked() {
		// Ignored while a drilldown is still loading.
		if (m_loading) {
			return;
		}

		// The search type picks the favorites list. Non-modifier lists save a CPT from screen 2
		// and an ICD9 from screen 3; modifier lists save from screen 4. Every path needs a
		// highlighted row and no save already in flight.
		if (!"MODIFIER".equalsIgnoreCase(m_searchType)) {
			if (m_currentScreen == 2 && !favoritePending) {
				int dIdx = getSelectedIndex();

				if (m_drilldown != null && m_currentScreen == 2 && dIdx >= 0) {
					CodeListItem cli = (CodeListItem) m_drilldown.getCodes().elementAt(dIdx);

					pendingCpt = new CPT();
					pendingCpt.setNumber(cli.getNumber());
					pendingCpt.setDesc(cli.getDesc());

					// A code already among the favorites is refused locally with an info message.
					// Otherwise it is sent to the server, and favoritePending blocks further adds
					// until rpcResultCallback sees the reply.
					if (!codeManager.codeExistsInCPTFavorites(pendingCpt)) {
						BigVector toAdd = new BigVector();
						toAdd.addElement(pendingCpt);

						chargeHelper.saveAddedCPTFavoriteCodes(toAdd);
						favoritePending = true;
					} else {
						displayInfo(getResources().getString(R.string.DIALOG_PROMPT_CPT_FAV_EXISTS));
					}
				}
			}

			if (m_currentScreen == 3 && !favoritePending) {
				int dIdx = getSelectedIndex();

				if (m_drilldown != null && m_currentScreen == 3 && dIdx >= 0) {
					CodeListItem cli = (CodeListItem) m_drilldown.getCodes().elementAt(dIdx);

					pendingIcd9 = new ICD9();
					pendingIcd9.setNumber(cli.getNumber());
					pendingIcd9.setDesc(cli.getDesc());

					// Same flow as the CPT branch, but against the ICD9 favorites.
					if (!codeManager.codeExistsInICD9Favorites(pendingIcd9)) {
						BigVector toAdd = new BigVector();
						toAdd.addElement(pendingIcd9);

						chargeHelper.saveAddedICD9FavoriteCodes(toAdd);
						favoritePending = true;
					} else {
						displayInfo(getResources().getString(R.string.DIALOG_PROMPT_ICD9_FAV_EXISTS));
					}
				}
			}
		} else {
			if (m_currentScreen == 4 && !favoritePending) {
				int dIdx = getSelectedIndex();

				if (m_drilldown != null && m_currentScreen == 4 && dIdx >= 0) {
					CodeListItem cli = (CodeListItem) m_drilldown.getCodes().elementAt(dIdx);

					pendingModifier = new Modifier();
					pendingModifier.setNumber(cli.getNumber());
					pendingModifier.setDesc(cli.getDesc());

					// Same flow as the CPT branch, but against the modifier favorites.
					if (!codeManager.codeExistsInModifierFavorites(pendingModifier)) {
						BigVector toAdd = new BigVector();
						toAdd.addElement(pendingModifier);

						chargeHelper.saveAddedModifierFavoriteCodes(toAdd);
						favoritePending = true;
					} else {
						displayInfo(getResources().getString(R.string.DIALOG_PROMPT_MODIFIER_FAV_EXISTS));
					}
				}
			}
		}
	}

	@Override
	public void addModifierButtonClicked() {
		// Modifiers can be added only from the procedure list, only when modifier selection is
		// enabled, and not while loading.
		if (!m_loading && m_currentScreen == 2 && m_enableSelectMOD) {
			if (!enableSingleSelect) {
				saveCurrentScreenSelection();
			}

			// The selection was saved just before this check, so it sees the rows checked on
			// screen right now.
			if (codeManager.getSelectedCodes().isEmpty()) {
				displayInfo("Please select a procedure code.");
			} else {
				// Opens another copy of this screen in MODIFIER mode with empty ids. Its result
				// only clears the highlight and redraws this list.
				Intent i = new Intent(Intent.ACTION_EDIT, null);
				i.setClass(_this, ChargeDrilldownScreen.class);
				i.putExtra("StrTitle", getResources().getString(R.string.TITLE_SELECT_MODIFIER));
				i.putExtra("SearchType", "MODIFIER");
				i.putExtra("Id", "");
				i.putExtra("ParentId", "");
				copyStateToScreen(i);
				startActivityForResult(i, ActivityDataManager.REQUEST_CODE_DRILLDOWN_MOD);
			}
		}
	}

	@Override
	public void addMoreButtonClicked() {
		showMoreContextMenu(getListView());
	}

	public void asyncClose() {
		// Posting onClose to the handler delays the close until after the event now being handled
		// has returned.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				onClose();
			}
		});
	}

	public void close() {
		// On the modifier screen, an unfinished close still stores the checks, so modifier picks
		// survive leaving the list. finishWithMethod sets m_completed beforehand, so this branch
		// is skipped on that path.
		if (m_currentScreen == 4 && !m_completed) {
			saveCurrentScreenSelection();
		}
		onClose();
	}

	@Override
	public void configureActionHeader(View header) {
		final SegmentedRadioGroup seg = (SegmentedRadioGroup) header.findViewById(R.id.segmented_charge_type_action);
		boolean hideSegments = false;

		// Segments stay visible for multi charge entry with ICD selection, or in single select mode.
		if (!(isAllowMultiCharge() && (m_currentScreen == 2 || m_currentScreen == 1 || m_currentScreen == 5
				|| m_currentScreen == 4 || m_currentScreen == 3) && m_enableSelectICD) && !enableSingleSelect) {
			// For example, with multi charge allowed on screen 3 but ICD selection off and single
			// select off, the segments are hidden: the check is cleared and the method returns
			// early.
			hideSegments = true;

			seg.clearCheck();
		}

		if (hideSegments) {
			return;
		}

		// Pre-checks the segment that matches the current search type. A MODIFIER search matches
		// neither button, so neither is checked.
		if ("CPT".equalsIgnoreCase(m_searchType)) {
			seg.check(R.id.charge_cpt_button);
		} else if ("ENM".equalsIgnoreCase(m_searchType)) {
			seg.check(R.id.charge_e_and_m_button);
		}

		RadioButton emButton = (RadioButton) header.findViewById(R.id.charge_e_and_m_button);
		RadioButton cptButton = (RadioButton) header.findViewById(R.id.charge_cpt_button);

		// Without both buttons the header cannot be rearranged, so it is left unchecked and no
		// listeners are attached.
		if (emButton == null || cptButton == null) {
			seg.clearCheck();
			return;
		}

		// The CPT button is removed, and the remaining button is relabelled as a cancel or
		// favorites action. seg.check(-1) leaves the group unchecked, so the next tap raises a
		// checked event for the listener.
		if ("MODIFIER".equalsIgnoreCase(m_searchType) || m_currentScreen == 4) { // When we are in the modifier screen
			seg.removeView(cptButton);

			seg.changeButtonsImages();

			emButton.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

			if (isAllowMultiCharge()) {
				emButton.setText("Cancel return to CPT Codes");
			} else if (searchMode) {
				emButton.setText("Your Favorite Codes");
				emButton.setEnabled(false);
			} else {
				emButton.setText("Cancel return to Charge");
			}

			seg.check(-1);
		}

		// The diagnosis list reuses the remaining button. In multi charge it becomes "Complete
		// Charges & Add More", which the listener turns into a looping proceedWithCharge.
		if (m_currentScreen == 3) {
			seg.removeView(cptButton);

			seg.changeButtonsImages();

			emButton.setLayoutParams(new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));

			if (isAllowMultiCharge()) {
				emButton.setText("Complete Charges & Add More");
			} else if (searchMode) {
				emButton.setText("Your Favorite Codes");
				emButton.setEnabled(false);
			} else {
				emButton.setText("Cancel return to Charge");
			}

			seg.check(-1);
		}

		// The same button acts differently by screen. On the diagnosis list it completes, looping
		// in multi charge. On other non-modifier lists it switches to the E&M drilldown, but only
		// when online or a default E&M specialty database exists. On the modifier list it proceeds
		// with the charge without looping.
		emButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (isChecked) {
					if (!"MODIFIER".equalsIgnoreCase(m_searchType)
							&& m_currentScreen != 4) {
						if (m_currentScreen == 3) {
							if (isAllowMultiCharge()) {
								loopChargeEntry = true;
								showToast("Please wait...");
								proceedWithCharge();
							} else {
								completeAndClose(true);
							}
						} else if (isOnline() || hasDefaultEnmSpecialtyDatabase()) {
							// Switch to the E&M drilldown
							switchDrilldown = true;
							operatingMethod = 4;
							finishWithMethod(ChargeDrilldownScreen.this);
						}
					} else {
						loopChargeEntry = false;
						showToast("Please wait...");
						proceedWithCharge();
					}
				}
			}
		});

		// Switches to the CPT drilldown (method 3) only when online or a default CPT specialty
		// database exists; otherwise the check does nothing.
		cptButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
				if (isChecked && (isOnline() || hasDefaultCptSpecialtyDatabase())) {
					switchDrilldown = true;
					operatingMethod = 3;
					finishWithMethod(ChargeDrilldownScreen.this);
				}
			}
		});
	}

	@Override
	public void didClickFavorites() {
		/* Handle CPT */
		if (!"MODIFIER".equalsIgnoreCase(m_searchType)) {
			/* Entering from Procedure Screen need to look at CPT favorites */
			if ((m_currentScreen == 2 || m_currentScreen == 1)
					&& m_enableFavCPT) {
				/* Save current selection state before we navigate off screen */
				if (!enableSingleSelect) {
					saveCurrentScreenSelection();
				}
				Intent i = new Intent(Intent.ACTION_EDIT, null);
				i.setClass(_this, ChargeCPTFavScreen.class);
				i.putExtra("SearchType", m_searchType);
				copyStateToScreen(i);
				startActivityForResult(i, ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_CPT);
			}
			/* Entering from Diagnosis Screen need to look at ICD9 Favorites */
			else if (m_currentScreen == 3
					|| m_currentScreen == 5) {
				// Passing false skips the CPT document-code check, which openIcdSelection makes
				// only when ICD selection is opened for the first time.
				openIcdSelection(false);
			}
		} else { /* Handle Modifier Favorites */
			if (m_currentScreen == 1 || m_currentScreen == 4) {
				/* Save current selection state before we navigate off screen */
				if (!enableSingleSelect) {
					saveCurrentScreenSelection();
				}
				Intent i = new Intent(Intent.ACTION_EDIT, null);
				i.setClass(_this, ChargeModifierFavScreen.class);
				copyStateToScreen(i);
				startActivityForResult(i, ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_MODIFIER);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every request follows the same rule. A matching DONE result means the child finished the
		// charge, so this screen completes and closes too, passing the finish back up the stack of
		// drilldowns. Any other result clears the highlight and redraws from the saved selection.
		if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_CPT) /* Result from CPT Favs Screen */{
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_CPT_DONE) /* User is done charging */{
				completeAndClose(true);
			} else {
				/* Return to Procedure Screen so need to refresh codes */
				setSelectedIndex(-1);
				updateTable();
			}
		}

		/* Need to handle returning from ICD Fav Screen */
		else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_ICD) {
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_ICD_DONE) /* User is done charging */{
				completeAndClose(true);
			} else {
				/* Return to Diagnosis Screen so need to refresh codes */
				setSelectedIndex(-1);
				updateTable();
			}
		}

		else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_MOD) {
			/* Return to Procedure Screen so need to refresh codes */
			setSelectedIndex(-1);
			// A modifier drilldown returns here whatever its result code, so this list is only
			// refreshed, never completed.
			updateTable();
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_SEARCH_CPT) {
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_SEARCH_CPT_DONE) /* User is done charging */{
				completeAndClose(true);
			} else {
				/* Return to Procedure Screen so need to refresh codes */
				setSelectedIndex(-1);
				updateTable();
			}
		} else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_MODIFIER) /* Result from Modifier Favs Screen */{
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_FAV_MODIFIER_DONE) /* User is done charging */{
				completeAndClose(true);
			} else {
				/* Return to Procedure/Modifier Screen so need to refresh codes */
				setSelectedIndex(-1);
				updateTable();
			}
		}

		/* Need to handle returning from Search ICD Screen */
		else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_SEARCH_ICD) {
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_SEARCH_ICD_DONE) /* User is done charging */{
				completeAndClose(true);
			} else {
				/* Return to Diagnosis Screen so need to refresh codes */
				setSelectedIndex(-1);
				updateTable();
			}
		}

		/* Returning from a nested drilldown screen */
		else if (requestCode == ActivityDataManager.REQUEST_CODE_DRILLDOWN_CODES) {
			if (resultCode == ActivityDataManager.RESULT_CODE_DRILLDOWN_CODES_DONE) /* User is done charging */{
				completeAndClose(true);
			} else {
				setSelectedIndex(-1);
				updateTable();
			}
		}

		/* Document code screen: continue charging once it is completed */
		else if (requestCode == ActivityDataManager.REQUEST_CODE_DOCUMENT_CODE) {
			// Once the document codes are handled, the charge chain is resumed. The flags set
			// earlier keep prompts that were already answered from coming back.
			if (resultCode == ActivityDataManager.RESULT_CODE_DOCUMENT_CODE_DONE) {
				setSelectedIndex(-1);
				updateTable();
				proceedWithCharge();
			} else {
				setSelectedIndex(-1);
				updateTable();
			}
		}

		else if (requestCode == ActivityDataManager.REQUEST_CODE_SHERPA_SEARCH_CODES) {
			if (resultCode == 217) {
				completeAndClose(true);
			} else {
				setSelectedIndex(-1);
				updateTable();
			}
		}
	}

	@Override
	public void didClickSearch() {
		// Search also works offline when a master database exists. CPT lists need search enabled
		// plus either a connection or a CPT database; diagnosis lists need a connection or an ICD
		// database. Modifier lists never open search.
		boolean online = isOnline();
		boolean hasCptDatabase = hasMasterCptDatabase();
		boolean hasIcdDatabase = hasMasterIcdDatabase();
		boolean showSearch = false;

		/* Handle CPT */
		if (online || hasCptDatabase || hasIcdDatabase) {
			if (!"MODIFIER".equalsIgnoreCase(m_searchType)) {
				if ((m_currentScreen == 2 || m_currentScreen == 1 || enableSingleSelect) && m_enableSearchCPT
						&& (online || hasCptDatabase)) {
					showSearch = true;
				}
				if ((m_currentScreen == 3 || m_currentScreen == 5) && (online || hasIcdDatabase)) {
					showSearch = true;
				}
			}
		}

		if (showSearch) {
			openSearch();
		}
	}

	@Override
	public void didClickSort() {
		// With code numbers hidden, a layout without the code/description choice is used. The
		// stored sort type is then left unchecked in the dialog, and the sort falls back to
		// description.
		boolean hideCodeNumbers = (settingsManager.isHideCodeNumbers());
		View v = null;
		if (!hideCodeNumbers) {
			v = LayoutInflater.from(this).inflate(R.layout.sortcodes, null);
		} else {
			v = LayoutInflater.from(this).inflate(R.layout.sortcodes_description_only, null);
		}
		int sortType = this.settingsManager.getOrderCodesType();
		boolean ascending = this.settingsManager.isOrderCodesAsc();

		// Sort type 1 checks "by code"; any other stored value checks "by description".
		if (!hideCodeNumbers) {
			((RadioButton) v.findViewById(R.id.radio_sort_by_code)).setChecked(sortType == 1);
			((RadioButton) v.findViewById(R.id.radio_sort_by_description)).setChecked(sortType != 1);
		}

		((RadioButton) v.findViewById(R.id.radio_sort_descending)).setChecked(!ascending);
		((RadioButton) v.findViewById(R.id.radio_sort_ascending)).setChecked(ascending);

		AlertDialog.Builder adb = new AlertDialog.Builder(_this);
		// setCancelable(false) keeps the back key from dismissing the dialog, so only OK or Cancel
		// closes it.
		adb.setIcon(R.drawable.alert_dialog_icon)
				.setCancelable(false)
				.setTitle(getResources().getString(R.string.DIALOG_PROMPT_SORT_CODES))
				.setView(v)
				.setPositiveButton(R.string.alert_dialog_ok,
						new SortOrderDialogListener(this, hideCodeNumbers))
				.setNegativeButton(R.string.alert_dialog_cancel, new ChargeDrilldownIdleListener(this)).create().show();
	}

	@Override
	public int handleOnChangeSwipeMode(BaseSwipeListViewListener listener, int action) {
		boolean canChangeSwipeMode = false;

		// Swiping is allowed only on a list that can save favorites for the current search type
		// (screen 4 for modifiers, screens 2 and 3 otherwise), and only when no load or favorite
		// save is under way.
		if (!m_loading) {
			if ("MODIFIER".equalsIgnoreCase(m_searchType)) {
				if (m_currentScreen == 4 && !favoritePending) {
					canChangeSwipeMode = true;
				}
			} else {
				if (m_currentScreen == 2 && !favoritePending) {
					canChangeSwipeMode = true;
				}
				if ((m_currentScreen == 3) && !favoritePending) {
					canChangeSwipeMode = true;
				}
			}
		}

		// Swipe mode 3 while a favorite can be added, otherwise 0
		return canChangeSwipeMode ? 3 : 0;
	}

	public final void sortAndRefreshDrilldown() {
		// Sorting is skipped when the setting turns it off or no drilldown has arrived yet. When
		// code numbers are hidden, sort key 0 is passed instead of the stored type.
		if (!settingsManager.isDontSortDrilldowns() && drilldownSource != null) {
			CodeListUtil.sortCodes(drilldownSource.getCodes(), settingsManager.isHideCodeNumbers() ? 0 : settingsManager.getOrderCodesType(),
					settingsManager.isOrderCodesAsc());
		}

		// The menu and table refresh is posted to the handler, so it runs after sorting.
		// rpcResultCallback comes here when a remote drilldown arrives.
		getHandler().post(new Runnable() {
			@Override
			public void run() {
				invalidateOptionsMenu();

				/* Set search result type after drilldown arrives */
				updateSearchResultType();
				updateTable();

				showTips();
			}
		});
	}

	public final void proceedWithCharge() {
		// Stops at once when validation fails. Each re-entry through resumeCharge or a
		// document-code result runs the validation again.
		if (!validate()) {
			return;
		}

		int dIdx = getSelectedIndex();
		Intent i = null;
		String ceparentstring = null;
		CodeListItem cli = null;
		// Set when the next screen is the ICD drilldown for the selected CPT codes
		boolean forceDX = false;

		if (dIdx >= 0 || m_currentScreen == 2) { /*
												 * No row selected is still valid on the CPT list, where several codes
												 * may be checked
												 */
			String typeString = null;

			if (dIdx >= 0) { /* Some row selected in Diagnosis table or Procedure Table */
				cli = (CodeListItem) m_drilldown.getCodes().elementAt(dIdx);
				typeString = cli.getKey();
				// The row's key becomes the next level's Id, and this list's own parent id is
				// forwarded as its ParentId.
				ceparentstring = m_drilldown.getParentId();
			}

			// On screens 1 and 5 a tapped row opens a deeper drilldown titled with the row's
			// description.
			if (cli != null && (m_currentScreen == 1 || m_currentScreen == 5)) {
				i = new Intent(Intent.ACTION_EDIT, null);
				i.setClass(_this, ChargeDrilldownScreen.class);

				String title = cli.getDesc();

				if (title == null) {
					title = "";
				} else {
					title = title.trim();

					// Titles longer than 20 characters keep their first 19 and gain "...". For
					// example, a 25-character description becomes a 22-character title.
					if (title.length() > 20) {
						title = DataHelpers.concatTwo(title.substring(0, 19), "...");
					}
				}

				i.putExtra("StrTitle", title);
				i.putExtra("SearchType", m_searchType);
				i.putExtra("Id", typeString);
				i.putExtra("ParentId", ceparentstring);
			} else if (m_currentScreen == 2) { // CPT list
				// The selection is saved before the empty check, so the check sees the rows
				// currently checked on the CPT list.
				saveCurrentScreenSelection();

				if (codeManager.getSelectedCodes().isEmpty()) {
					displayInfo("Please select a procedure code.");

					return;
				} else if (m_searchType.equalsIgnoreCase("ENM") || typeString == null) /*
																							 * We have consults or we don't know what was
																							 * selected
																							 */{
					// For ENM searches or when no row is highlighted, the flow goes straight to
					// ICD favorites if ICD selection is enabled, and otherwise finishes the
					// charge.
					if (m_enableSelectICD) {
						openIcdSelection(true);
					} else {
						completeAndClose(true);
					}

					return;
				}

				// With ICD selection enabled and a CPT highlighted, the next screen is this class
				// listing ICDs under that CPT's key. forceDX is set so document codes are checked
				// first.
				if (m_enableSelectICD) {
					/* CPT should be selected to retrieve associated ICD9 codes */
					i = new Intent(Intent.ACTION_EDIT, null);
					i.setClass(_this, ChargeDrilldownScreen.class);
					i.putExtra("StrTitle", getResources().getString(R.string.TITLE_SELECT_ICD));
					i.putExtra("SearchType", m_searchType);
					i.putExtra("Id", typeString);
					i.putExtra("ParentId", ceparentstring);
					forceDX = true;
				}
			}
		} else {
			i = null;
		}

		if (i != null) {
			if (!enableSingleSelect) {
				saveCurrentScreenSelection();
			}

			// Before that ICD drilldown opens, document codes for every selected CPT take
			// priority. If any exist, DocumentCodeScreen opens instead, and its DONE result
			// re-enters proceedWithCharge.
			if (forceDX) {
				List<String> cptCodeNumbers = new ArrayList<String>();
				MDTVector codes = codeManager.getSelectedCodes();

				for (int idx = 0; idx < codes.size(); idx++) {
					CodeSelection cur = (CodeSelection) codes.elementAt(idx);
					cptCodeNumbers.add(cur.getCpt().getNumber());
				}

				List<DocumentCode> documentCoders = codeManager
						.getDocumentCodesForCpts(cptCodeNumbers);

				if (documentCoders != null && !documentCoders.isEmpty()) {
					CodeManager.setDocumentCodes(documentCoders);

					Intent ided = new Intent(Intent.ACTION_EDIT, null);
					ided.setClass(_this, DocumentCodeScreen.class);
					ided.putExtra("CodeType", "CPT");
					startActivityForResult(ided, ActivityDataManager.REQUEST_CODE_DOCUMENT_CODE);
					return;
				}
			}

			copyStateToScreen(i);
			startActivityForResult(i, ActivityDataManager.REQUEST_CODE_DRILLDOWN_CODES);

			return;
		} else if (isAllowMultiCharge()) {
			codeManager.setLoopChargeEntry(loopChargeEntry);
			codeManager.setSwitchDrilldown(false);
		}

		if (!enableSingleSelect) {
			saveCurrentScreenSelection();
		}

		// The ICD numbers of the current selection are collected once here. The prompts below test
		// them against the code lists held by CodeManager.
		List<String> dxSelectedCodeList = new ArrayList<String>();
		CodeSelection curSelection = CodeSelectionUtil.getCurrentSelection();
		for (int idx = 0; idx < curSelection.getIcds().size(); idx++) {
			dxSelectedCodeList.add(((ICD9) curSelection.getIcds().elementAt(idx)).getNumber());
		}

		// COPD follow-up prompt
		if (settingsManager.isEnableAskForCopdFollowUp() && !codeManager.isAskedForCopdOnce()) {
			// Each prompt below sets its codeManager flag before showing its dialog. The
			// resumeCharge call after an answer then passes over that prompt to the next stage.
			codeManager.setAskedForCopdOnce(true);

			boolean isCopdAlreadySelected = false;

			for (String icd : dxSelectedCodeList) {
				isCopdAlreadySelected = CodeManager.copdIcdCodes
						.contains(icd);

				if (isCopdAlreadySelected) {
					break;
				}
			}

			if (isCopdAlreadySelected) {
				final Patient patient = patientManager
						.getCurrentPatient();
				final Date chargePcd = codeManager.getProcedureDate();
				// The default of 31 makes the prompt show when the patient has never been asked
				// and no earlier COPD charge is found. If the patient was last asked 10 days
				// before the procedure date, the count is 10 and the chain carries on without a
				// dialog.
				Integer daysBetween31 = 31;

				if (patient.getLastCopdAsked() == null) {
					Charge recentCharge = patient
							.getChargeRecentChargeWithIcdCodes(
									CodeManager.copdIcdCodes, chargePcd);

					if (recentCharge != null) {
						daysBetween31 = DateUtil.daysBetweenDate(
								recentCharge.getProcedureDate(), chargePcd);
					}
				} else {
					daysBetween31 = DateUtil.daysBetweenDate(
							patient.getLastCopdAsked(), chargePcd);
				}

				if (daysBetween31 > 30) {
					AlertDialog.Builder adb = new AlertDialog.Builder(_this);
					adb = DataHelpers.configureDialog(adb, "", false,
							"Patient will be referred to COPD clinic.");
					// Both answers record the procedure date as the last time asked and save the
					// patient locally, and remotely when online. Only Yes also sends a follow-up
					// request, and it sends it without checking for a connection.
					adb = adb.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									patient.setLastCopdAsked(chargePcd);
									patient.setCacheChanged(true);
									patient.setUpdateRemote(true);

									SaveUtil.savePatient(patient);

									if (isOnline()) {
										PatientHelper ph = AppSingleton
												.getInstance().getSyncEngine()
												.getPatientScreenPatientHelper();

										ph.saveOrUpdatePatient(patient);
									}

									resumeCharge(ChargeDrilldownScreen.this);
								}
							});
					adb = adb.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									patient.setLastCopdAsked(chargePcd);
									patient.setCacheChanged(true);
									patient.setUpdateRemote(true);

									SaveUtil.savePatient(patient);

									PatientHelper ph = AppSingleton
											.getInstance().getSyncEngine()
											.getPatientScreenPatientHelper();

									if (isOnline()) {
										ph.saveOrUpdatePatient(patient);
									}

									ph.sendRequestFollowUpForPatientByKey(
											patient.getPatientId(),
											"COPD Clinic - Auto generated via charge entry.");
									resumeCharge(ChargeDrilldownScreen.this);
								}
							});

					adb.show();
					// The rest of the chain now waits for a dialog button to call resumeCharge.
					return;
				}
			}
		}

		// Dementia prompt
		if (settingsManager.isEnableAskIfDementiaPresentForThePatient() && !codeManager.isAskedForDementiaOnce()) {
			codeManager.setAskedForDementiaOnce(true);

			MDTVector selectedCodes = codeManager.getSelectedCodes();
			String cptFound = null;
			boolean isDementiaCpt = false;
			// Finds the first selected CPT on the dementia CPT list. The question is asked only if
			// none of the selected diagnoses is already on the dementia ICD list.
			for (int i2 = 0; i2 < selectedCodes.size(); i2++) {
				CodeSelection codeSelection = (CodeSelection) selectedCodes.elementAt(i2);
				isDementiaCpt = DataHelpers.cptInList(codeSelection,
						CodeManager.dementiaCPTs);

				if (isDementiaCpt) {
					cptFound = codeSelection.getCpt().getNumber();
					break;
				}

			}

			if (isDementiaCpt) {
				boolean isDementiaIcdFound = false;
				for (String icdCode : dxSelectedCodeList) {
					isDementiaIcdFound = CodeManager.dementiaICDs.contains(icdCode);
					if (isDementiaIcdFound) {
						break;
					}
				}

				if (!isDementiaIcdFound) {
					final String cpt = cptFound;

					AlertDialog.Builder adb = new AlertDialog.Builder(
							_this);
					adb = DataHelpers.configureDialog(adb, "", false,
							"Is Dementia present for the patient?");
					adb = adb.setNegativeButton("No",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									resumeCharge(ChargeDrilldownScreen.this);
								}
							});
					// Yes loads dementia document codes for the matched CPT and opens
					// DocumentCodeScreen in ICD mode; its DONE result resumes the chain. No
					// resumes the chain directly.
					adb = adb.setPositiveButton("Yes",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int whichButton) {
									List<DocumentCode> dementiaDocCodes = codeManager
											.getDementiaCodesForIcds(
													CodeManager.dementiaICDs,
													cpt);

									CodeManager
											.setDocumentCodes(dementiaDocCodes);

									Intent i = new Intent(Intent.ACTION_EDIT,
											null);
									i.setClass(_this, DocumentCodeScreen.class);
									i.putExtra("CodeType", "ICD");

									startActivityForResult(i, ActivityDataManager.REQUEST_CODE_DOCUMENT_CODE);
								}
							});

					adb.show();
					return;
				}
			}
		}

		// The remaining stages run only when ChargeICD9FavScreen.validSelectedCodes accepts the
		// selection. Otherwise the flow drops straight to the final ICD checks.
		if (ChargeICD9FavScreen.validSelectedCodes(codeManager.getSelectedCodes())) {
			List<String> cptSelectedCodeList = new ArrayList<String>();
			MDTVector selectedCodes = codeManager.getSelectedCodes();

			for (int idx = 0; idx < selectedCodes.size(); idx++) {
				CodeSelection curCodeSelection = (CodeSelection) selectedCodes
						.elementAt(idx);
				cptSelectedCodeList.add(curCodeSelection.getCpt().getNumber());
			}

			// Document codes for the selected CPT and ICD pairs come first. When O-code prevention
			// is on, entries numbered O80 or O82 are filtered out. A list holding only those
			// entries ends up empty and falls through to the ICD-only lookup.
			List<DocumentCode> documentCodes = codeManager
					.getDocumentCodesIcdsForCpts(cptSelectedCodeList,
							dxSelectedCodeList);

			if (documentCodes != null && !documentCodes.isEmpty()
					&& CodeManager.isPreventOICDCodesSelection()) {
				List<DocumentCode> toDisplay = new ArrayList<DocumentCode>();
				for (DocumentCode documentCode : documentCodes) {
					boolean preventedCode = "O80"
							.equalsIgnoreCase(documentCode.getDocCodeNum())
							|| "O82"
									.equalsIgnoreCase(documentCode
											.getDocCodeNum());
					if (!preventedCode) {
						toDisplay.add(documentCode);
					}
				}

				documentCodes = toDisplay;
			}

			// A non-empty list opens DocumentCodeScreen in ICD mode. Its DONE result re-enters the
			// chain, which then finds the remaining steps.
			if (documentCodes != null && !documentCodes.isEmpty()) {
				CodeManager.setDocumentCodes(documentCodes);

				Intent ided = new Intent(Intent.ACTION_EDIT, null);
				ided.setClass(_this, DocumentCodeScreen.class);
				ided.putExtra("CodeType", "ICD");
				startActivityForResult(ided, ActivityDataManager.REQUEST_CODE_DOCUMENT_CODE);

				return;
			} else {
				// handle document codes for dx selected
				documentCodes = codeManager.getDocumentCodesForIcds(
						dxSelectedCodeList, cptSelectedCodeList);
				if (documentCodes != null && !documentCodes.isEmpty()) {
					CodeManager.setDocumentCodes(documentCodes);

					Intent ided = new Intent(Intent.ACTION_EDIT, null);
					ided.setClass(_this, DocumentCodeScreen.class);
					ided.putExtra("CodeType", "ICD");
					startActivityForResult(ided, ActivityDataManager.REQUEST_CODE_DOCUMENT_CODE);

					return;
				} else if (SettingsManager.isEnableAskDischargeNotes()) {
					boolean isDischargeCodePresent = false;
					MDTVector allSelectedCodes = codeManager
							.getSelectedCodes();

					for (int idx = 0; idx < allSelectedCodes.size(); idx++) {
						CodeSelection codeSelection = (CodeSelection) allSelectedCodes
								.elementAt(idx);
						isDischargeCodePresent = codeManager
								.isDischargeCode(codeSelection.getCpt()
										.getNumber());
						if (isDischargeCodePresent) {
							break;
						}
					}
					if (isDischargeCodePresent
							&& !CodeManager.isAskedForDischargeNotes()) {
						CodeManager.setAskedForDischargeNotes(true);
						(new AlertDialog.Builder(_this))
								.setTitle("")
								.setMessage(
										"Do you want to enter a discharge note?")
								.setNegativeButton(
										"No",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												CodeManager
														.setDoAskForDischargeNotes(false);
												resumeCharge(ChargeDrilldownScreen.this);
											}
										})
								.setPositiveButton(
										"Yes",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												CodeManager
														.setDoAskForDischargeNotes(true);
												resumeCharge(ChargeDrilldownScreen.this);
											}
										}).show();

						return;
					}
				}

				// Place of service selection
				if (settingsManager.isEnableHudsonPlaceOfServiceSelection() && 
						!codeManager.isAskedHudsonPlaceOfServiceSelection()) {
					// Each of the three scans stops updating its flag once it turns true.
					// Precedence: the ask dialog beats the automatic "22", which beats the
					// automatic "23". For example, one CPT on the force-outpatient list plus one
					// on the emergency list gives "22" with no dialog.
					codeManager.setAskedHudsonPlaceOfServiceSelection(true);
					
					boolean askForPOSCodeSelection = false;
					boolean autoSelectPOS22 = false;
					boolean autoSelectPOS23 = false;
					MDTVector allSelectedCodes = codeManager
							.getSelectedCodes();

					for (int idx = 0; idx < allSelectedCodes.size(); idx++) {
						CodeSelection codeSelection = (CodeSelection) allSelectedCodes
								.elementAt(idx);

						if (!autoSelectPOS22) {
							autoSelectPOS22 = DataHelpers.cptInList(codeSelection, CodeManager.forceOutpatientForCPTs);
						}                           

						if (!askForPOSCodeSelection) {
							askForPOSCodeSelection = DataHelpers.cptInList(codeSelection,
									CodeManager.askInpatientOrOutpatientForCPTs);
						}

						if (!autoSelectPOS23) {
							autoSelectPOS23 = DataHelpers.cptInList(codeSelection,
									CodeManager.askEmergencyForCPTs);
						}
					}
					
					if (askForPOSCodeSelection) {
						(new AlertDialog.Builder(_this))
						.setTitle("")
						.setMessage(
								"Is the place of service Inpatient or Outpatient?")
						.setNegativeButton(
								"Inpatient",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										// The Inpatient button stores "21" and the Outpatient
										// button stores "22". Both then apply the code to every
										// selected charge before resuming.
										codeManager.setPosCode("21");

										// Apply POS code to all selected codes.
										MDTVector allSelectedCodes = codeManager
												.getSelectedCodes();

										for (int idx = 0; idx < allSelectedCodes
												.size();) {
											CodeSelection codeSelection = (CodeSelection) allSelectedCodes
													.elementAt(idx);
											// The loop index comes back from
											// DataHelpers.applyPosCode, so that call decides how
											// far the loop advances.
											idx = DataHelpers.applyPosCode(codeManager,
													codeSelection,  idx, 1);
										}

										resumeCharge(ChargeDrilldownScreen.this);
									}
								})
						.setPositiveButton(
								"Outpatient",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(
											DialogInterface dialog,
											int which) {
										codeManager.setPosCode("22");

										// Apply POS code to all selected codes.
										MDTVector allSelectedCodes = codeManager
												.getSelectedCodes();

										for (int idx = 0; idx < allSelectedCodes
												.size();) {
											CodeSelection codeSelection = (CodeSelection) allSelectedCodes
													.elementAt(idx);
											idx = DataHelpers.applyPosCode(codeManager,
													codeSelection,  idx, 1);
										}

										resumeCharge(ChargeDrilldownScreen.this);
									}
								}).show();

						return;
					} else if (autoSelectPOS22) {
						codeManager.setPosCode("22");

						// Apply automatically POS code to all selected codes.
						MDTVector allSelectedCodes2 = codeManager
								.getSelectedCodes();

						for (int idx = 0; idx < allSelectedCodes2
								.size();) {
							CodeSelection codeSelection = (CodeSelection) allSelectedCodes2
									.elementAt(idx);
							idx = DataHelpers.applyPosCode(codeManager,
									codeSelection,  idx, 1);
						}

					} else if (autoSelectPOS23) {
						codeManager.setPosCode("23");

						// Apply POS code automatically to all selected codes.
						MDTVector allSelectedCodes2 = codeManager
								.getSelectedCodes();

						for (int idx = 0; idx < allSelectedCodes2
								.size();) {
							CodeSelection codeSelection = (CodeSelection) allSelectedCodes2
									.elementAt(idx);
							idx = DataHelpers.applyPosCode(codeManager,
									codeSelection,  idx, 1);
						}
					}
				}

				// Prompt if a selected CPT qualifies for an assistant surgeon modifier
				if (settingsManager.isEnableAssistantSurgeonModifiers() &&
						!codeManager.isAskedAssistantSurgeonModifiersOnce()) {
					// The flag is set before scanning, so the question comes up at most once per
					// charge even when no assistant-surgeon CPT is found.
					codeManager.setAskedAssistantSurgeonModifiersOnce(true);

					boolean assistantSurgeonCPTSFound = false;
					MDTVector allSelectedCodes = codeManager.getSelectedCodes();

					for (int idx = 0; idx < allSelectedCodes
							.size(); idx++) {
						CodeSelection codeSelection = (CodeSelection) allSelectedCodes
								.elementAt(idx);

						assistantSurgeonCPTSFound = DataHelpers.cptInList(codeSelection,
								CodeManager.assistantSurgeonCPTs);
						
						if (assistantSurgeonCPTSFound) {
							break;
						}
					}

					if (assistantSurgeonCPTSFound) {
						AlertDialog.Builder adb = new AlertDialog.Builder(
								_this);
						adb = DataHelpers
								.configureDialog(adb, "", false,
										"Are you the assistant surgeon?");
						adb = adb.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										resumeCharge(ChargeDrilldownScreen.this);
									}
								});

						adb = adb.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										
										// For mid-level users, each assistant-surgeon CPT that has
										// neither -80 nor -AS gets one of the two. -AS is chosen
										// only when the patient's Insurance value is among the
										// semicolon-separated insurances in settings. For example,
										// with the list "A;B", a value of "B" gives -AS and a
										// value of "C" gives -80.
										if (settingsManager.isUserIsMidLevel()) {
											// check if insurance requires -AS or -80 code to be used.
											MDTVector allSelectedCodes = codeManager
													.getSelectedCodes();

											for (int idx = 0; idx < allSelectedCodes
													.size(); idx++) {
												CodeSelection codeSelection = (CodeSelection) allSelectedCodes
														.elementAt(idx);
												
												boolean assisCpt = DataHelpers.cptInList(codeSelection,
														CodeManager.assistantSurgeonCPTs);
																
												if (assisCpt && !codeSelection.hasModCode("-80") && !codeSelection.hasModCode("-AS")) {
													//first check for patient's insurance
													boolean goForAUD = false;
													String insuranceVal = null;
                                                    Udf insuranceUdf = UdfUtil.getPatientUdfForName("Insurance");
                                                    
                                                    if (insuranceUdf != null) {
                                                    	UdfInfo uInfo = patientManager.getCurrentPatient().getUdfInfoForKey(insuranceUdf.getKey());
                                                    	
                                                    	if (uInfo != null) {
                                                    		insuranceVal = uInfo.getTextUdfValue();
                                                    	}                                             	
                                                    }
                                                    
                                                    String insuranceList = settingsManager.getObgynMidLevelAssistantSurgeonInsurances();
                                                    List<String> insuranceObjects = null;
                                                    if (StringUtil.isEmpty(insuranceList)) {
                                                    	insuranceObjects = new ArrayList<String>();
                                                    } else {
                                                    	insuranceObjects = Arrays.asList(insuranceList.split(";"));
                                                    }
                                                    
                                                    // goForAUD starts true only when the patient has an
                                                    // insurance value and the setting lists at least one
                                                    // insurance. The contains test then decides between
                                                    // -AS and -80.
                                                    goForAUD = !StringUtils.isEmpty(insuranceVal) &&
                                                        insuranceObjects.size() > 0;
											
													if (goForAUD) {
														goForAUD = insuranceObjects.contains(insuranceVal);
													} else {
														// Reached when the patient has no insurance value or
														// the setting is empty. The charge's ReviewModifier
														// UDF is set to "YES", and -80 follows. An insurance
														// value missing from a non-empty list also gets -80,
														// but leaves this UDF untouched.
														Udf reviewModifierUDF = UdfUtil.getChargeUdfForName("ReviewModifier");

														if (reviewModifierUDF != null) {
															UdfInfo uInfo = codeSelection.getUdfInfoForKey(reviewModifierUDF.getKey());

															// A charge without the UDF gets a new entry, seeded
															// with the UDF's default value when one is defined,
															// before the text is set.
															if (uInfo == null) {
																uInfo = new UdfInfo();
																uInfo.setUdfKey(reviewModifierUDF.getKey());

																if (!StringUtil.isEmpty(reviewModifierUDF.getDefaultValue())) {
																	uInfo.getValues().addElement(reviewModifierUDF.getDefaultValue());
																	uInfo.reSerializeValue();
																}

																codeSelection.getUdfs().addElement(uInfo);
															}

															uInfo.setText("YES");
														}
													}
													
													if (goForAUD) {
														appendModifierCodeForCharge(codeSelection, "-AS");
													} else {
														appendModifierCodeForCharge(codeSelection, "-80");
													}
												}
											}
										// users that are not mid-level always get -80
										} else {
											MDTVector allSelectedCodes = codeManager.getSelectedCodes();

											for (int idx = 0; idx < allSelectedCodes
													.size(); idx++) {
												CodeSelection codeSelection = (CodeSelection) allSelectedCodes
														.elementAt(idx);

												boolean assisCPT = DataHelpers.cptInList(codeSelection,
														CodeManager.assistantSurgeonCPTs);

												if (assisCPT && !codeSelection.hasModCode("-80")) {
													appendModifierCodeForCharge(
															codeSelection, "-80");
												}
											}
										}
										
										resumeCharge(ChargeDrilldownScreen.this);
									}
								});

						adb.show();
						return;
					}
				}

				// True when the procedure date is on or before the fixed cutoff parsed here. It
				// picks which of the two gestation rule sets runs. Both set the same once-only
				// flag, so at most one of them runs per charge.
				boolean isPostCodingOn2018 = DateUtil
						.isDateBeforeOrEqualToOtherDate(codeManager
								.getProcedureDate(), DateUtil
								.convertFromString("12-31-2017"));
				
				if (isPostCodingOn2018 && settingsManager.isEnableGestationModifiers() &&
						!codeManager.isAskedGestationModifiersOnce()) {
					codeManager.setAskedGestationModifiersOnce(true);
					
					boolean gestationCptsSelected = false;
					boolean isLaborCPTGestation = false;
					MDTVector allSelectedCodes = codeManager.getSelectedCodes();

					// For each gestation CPT, a diagnosis on the first gestation ICD list adds
					// -U8, and one on the second list adds -U9. The labor question comes up only
					// when a 59409 charge matched a first-list diagnosis.
					for (int i2 = 0; i2 < allSelectedCodes.size(); i2++) {
						CodeSelection codeSelection = (CodeSelection) allSelectedCodes
								.elementAt(i2);
						
						boolean cptMatched = DataHelpers.cptInList(codeSelection,
								CodeManager.gestationCPTs);
						
						if (cptMatched) {
							boolean icd1Found = false;
                            boolean icd2Found = false;
                            for (String icdCode : dxSelectedCodeList) {
                            	if (!icd1Found) {
                            		icd1Found = CodeManager.gestationICDs1.contains(icdCode);
                            	}
                            	
                            	if (!icd2Found) {
                            		icd2Found = CodeManager.gestationICDs2.contains(icdCode);
                            	}
                            }
							
							if (icd1Found) {
								gestationCptsSelected = true;
								if (DataHelpers.cptEqualsIgnoreCase(codeSelection, "59409")) {
									isLaborCPTGestation = true;
								}
								
								if (!codeSelection.hasModCode("-U8")) {
									appendModifierCodeForCharge(codeSelection, "-U8");
								}
							}
							
							if (icd2Found) {
								if (!codeSelection.hasModCode("-U9")) {
									appendModifierCodeForCharge(codeSelection, "-U9");
								}
							}
						}
					}


					if (gestationCptsSelected && isLaborCPTGestation) {
						AlertDialog.Builder adb = new AlertDialog.Builder(
								_this);
						adb = DataHelpers
								.configureDialog(adb, "", false,
										"Is this a spontaneous onset of labor?");
						adb = adb.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
							
										resumeCharge(ChargeDrilldownScreen.this);
									}
								});

						adb = adb.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Yes adds -UB to every 59409 charge that lacks it, then
										// resumes the chain.
										MDTVector allSelectedCodes = codeManager
												.getSelectedCodes();

										for (int i2 = 0; i2 < allSelectedCodes
												.size(); i2++) {
											CodeSelection codeSelection = (CodeSelection) allSelectedCodes
													.elementAt(i2);

											if (DataHelpers.cptEqualsIgnoreCase(codeSelection, "59409")
													&& !codeSelection.hasModCode("-UB")) {
												appendModifierCodeForCharge(
														codeSelection, "-UB");
											}
										}
										
										resumeCharge(ChargeDrilldownScreen.this);
									}
								});

						adb.show();
						return;
					}
				}
				
				if (!isPostCodingOn2018 && settingsManager.isEnableGestationModifiers() &&
						!codeManager.isAskedGestationModifiersOnce()) {
					codeManager.setAskedGestationModifiersOnce(true);
					
					boolean gestationCptsSelected = false;
					boolean isLaborCPTGestation = false;
					MDTVector allSelectedCodes = codeManager.getSelectedCodes();

					// In this rule set, a second-list diagnosis adds -U9, and a gestationOICDs
					// diagnosis without a second-list one adds -U7. The "medically indicated"
					// question comes up only when a first-list diagnosis is present and no
					// gestationOICDs diagnosis is selected.
					for (int i2 = 0; i2 < allSelectedCodes.size(); i2++) {
						CodeSelection codeSelection = (CodeSelection) allSelectedCodes
								.elementAt(i2);
						
						boolean cptMatched = DataHelpers.cptInList(codeSelection,
								CodeManager.gestationCPTs);
						
						if (cptMatched) {
							boolean icd1Found = false;
                            boolean icd2Found = false;
                            boolean icdOICDFound = false;
                            
                            for (String icdCode : dxSelectedCodeList) {
                            	if (!icd1Found) {
                            		icd1Found = CodeManager.gestationICDs1.contains(icdCode);
                            	}
                            	
                            	if (!icd2Found) {
                            		icd2Found = CodeManager.gestationICDs2.contains(icdCode);
                            	}
                            	
                            	if (!icdOICDFound) {
                            		icdOICDFound = CodeManager.gestationOICDs.contains(icdCode);
                            	}
                            	
                            	if (icdOICDFound) {
                            		isLaborCPTGestation = true;
                            	}
                            }
							
							if (icd1Found) {
								gestationCptsSelected = true;
							}
							
							if (icd2Found) {
								if (!codeSelection.hasModCode("-U9")) {
									appendModifierCodeForCharge(codeSelection, "-U9");
								}
							}
							
							if (!icd2Found && icdOICDFound) {
								if (!codeSelection.hasModCode("-U7")) {
									appendModifierCodeForCharge(codeSelection, "-U7");
								}
							}
						}
					}


					if (gestationCptsSelected && !isLaborCPTGestation) {
						AlertDialog.Builder adb = new AlertDialog.Builder(
								_this);
						adb = DataHelpers
								.configureDialog(adb, "", false,
										"Is this medically indicated?");
						adb = adb.setNegativeButton("No",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// No adds -U8 to each gestation CPT lacking it, provided
										// any first-list diagnosis is selected.
										MDTVector allSelectedCodes2 = codeManager
												.getSelectedCodes();

										for (int i2 = 0; i2 < allSelectedCodes2
												.size(); i2++) {
											CodeSelection codeSelection = (CodeSelection) allSelectedCodes2
													.elementAt(i2);

											if (DataHelpers.cptInList(codeSelection,
													CodeManager.gestationCPTs)){

												boolean icd1Found2 = false;
									            
									            for (String icdCode : dxSelectedCodeList) {
									            	if (!icd1Found2) {
									            		icd1Found2 = CodeManager.gestationICDs1.contains(icdCode);
									            	}
									            }

									            if (icd1Found2) {
													if (!codeSelection.hasModCode("-U8")) {
														appendModifierCodeForCharge(codeSelection, "-U8");
													}
												}            
											}
										}

										resumeCharge(ChargeDrilldownScreen.this);
									}
								});

						adb = adb.setPositiveButton("Yes",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										// Yes adds -U7 to each gestation CPT. A 59409 or 58612
										// charge leads to a labor question whose No answer turns
										// on O-code prevention. A 59514 or 59620 charge turns
										// prevention on at once.
										MDTVector allSelectedCodes2 = codeManager
												.getSelectedCodes();
										
										boolean isOICDRemovalNeeded = false;

										for (int i2 = 0; i2 < allSelectedCodes2
												.size(); i2++) {
											CodeSelection codeSelection = (CodeSelection) allSelectedCodes2
													.elementAt(i2);

											if (DataHelpers.cptInList(codeSelection,
													CodeManager.gestationCPTs)){

												if (!codeSelection.hasModCode("-U7")) {
													appendModifierCodeForCharge(codeSelection, "-U7");
												}
											}

											if (DataHelpers
													.cptEqualsIgnoreCase(
															codeSelection,
															"59409")
													|| DataHelpers
															.cptEqualsIgnoreCase(
																	codeSelection,
																	"58612")) {
												isOICDRemovalNeeded = true;
											} else {
												if ((DataHelpers
														.cptEqualsIgnoreCase(
																codeSelection,
																"59514") || DataHelpers
														.cptEqualsIgnoreCase(
																codeSelection,
																"59620"))) {
													CodeManager
															.setPreventOICDCodesSelection(true);
												}
											}
										}
										
										if (isOICDRemovalNeeded) {
											AlertDialog.Builder adb = new AlertDialog.Builder(_this);
											adb = DataHelpers
													.configureDialog(
															adb,
															"",
															false,
															"Is this a spontaneous onset of labor?");
											adb = adb.setNegativeButton(
															"No",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {
																	CodeManager
																			.setPreventOICDCodesSelection(true);
																	resumeCharge(ChargeDrilldownScreen.this);
																}
															});

											adb = adb.setPositiveButton("Yes",
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(
																		DialogInterface dialog,
																		int whichButton) {
																	resumeCharge(ChargeDrilldownScreen.this);
																}
															});

											adb.show();

											return;
										} else {
											resumeCharge(ChargeDrilldownScreen.this);
										}
									}
								});

						adb.show();
						return;
					}
				}
				
				// With prevention on, O80 and O82 are removed from every selected charge.
				// Comparing ICD counts before and after shows whether anything was removed.
				if (!isPostCodingOn2018 &&  settingsManager.isEnableGestationModifiers() &&
						CodeManager.isPreventOICDCodesSelection()) {
					MDTVector selectedCodes2 = codeManager.getSelectedCodes();

					boolean icdsRemoved = false;

					for (int i2 = 0; i2 < selectedCodes2.size(); i2++) {
						CodeSelection codeSelection = (CodeSelection) selectedCodes2
								.elementAt(i2);

						int oldSize = codeSelection.getIcds().size();

						codeSelection
								.removeIcd9("O80");
						codeSelection
								.removeIcd9("O82");

						int newSize = codeSelection.getIcds().size();

						if (newSize != oldSize) {
							icdsRemoved = true;
						}
					}

					// On the diagnosis list, matching checked rows are also unchecked and the
					// codes are removed from the current selection, so the screen and the saved
					// state agree.
					if (m_currentScreen == 3) { // Diagnosis list is shown, so its checkboxes must be kept in sync.
						CodeSelection cs = CodeSelectionUtil
								.getCurrentSelection();

						int size = m_drilldown.getCodes().size();

						for (int i2 = 0; i2 < size; i2++) {
							if (m_drilldown.getCodes().elementAt(i2) instanceof CodeListItem) {
								CodeListItem cli2 = (CodeListItem) m_drilldown
										.getCodes().elementAt(i2);

								Boolean cb = (Boolean) m_checkboxes
										.elementAt(i2);

								if (cb != null
										&& cb.equals(Boolean.TRUE)
										&& ("O80"
												.equalsIgnoreCase(cli2
														.getNumber()) || "O82"
												.equalsIgnoreCase(cli2
														.getNumber()))) {
									m_checkboxes.setElementAt(Boolean.FALSE,
											i2);
								}
							}
						}

						cs.removeIcd9("O80");
						cs.removeIcd9("O82");
					}

					// When anything was removed, the chain restarts. For example, a charge
					// carrying O80 loses it, and the second pass sees equal counts and moves on to
					// the fetal step.
					if (icdsRemoved) {
						proceedWithCharge();
						return;
					}
				}
				
				// Unlike the stages above, this has no once-only flag and runs on every pass. The
				// hasModCode guard keeps -26 from being added twice.
				if (settingsManager.isEnableFetalModifiers()) {
					MDTVector selectedCodes2 = codeManager.getSelectedCodes();

					for (int i2 = 0; i2 < selectedCodes2.size(); i2++) {
						CodeSelection codeSelection = (CodeSelection) selectedCodes2
								.elementAt(i2);

						if (DataHelpers.cptInList(codeSelection,
								CodeManager.fetalCPTs)) {

							if (!codeSelection.hasModCode("-26")) {
								appendModifierCodeForCharge(codeSelection, "-26");
							}
						}
					}
				}
			}
		}

		// Alert if no ICD was picked on the diagnosis screen
		if (m_currentScreen == 3 &&
				settingsManager.isDisableSavingChargesWithoutICDcodes()) {
			// With no ICD chosen, OK only dismisses the alert, and the charge stays open on this
			// screen.
			if (curSelection.getIcds().size() == 0) {
				AlertDialog.Builder adb = new AlertDialog.Builder(_this);
				adb = DataHelpers
						.configureDialog(
								adb,
								"ICD Code Required",
								false,
								"You are required to choose at least one ICD code.");

				adb = adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {

					}
				});

				adb.show();
			} else {
				completeAndClose(true);
			}
		} else {
			boolean handled = false;
			
			// Unless the warning is turned off, an empty diagnosis selection on screen 3 needs a
			// YES before the charge closes. Other screens complete directly.
			if (m_currentScreen == 3) {
				CodeSelection cs = CodeSelectionUtil
						.getCurrentSelection();

				if (!settingsManager.isDisableNoIcdWarning() && cs.getIcds().size() == 0) {

					new AlertDialog.Builder(_this)
					.setMessage("Are you sure you want to continue without selecting ICDs?")
					.setCancelable(false).setPositiveButton("YES", new ChargeDrilldownCloseListener(this))
					.setNegativeButton("NO", new ChargeDrilldownNoOpListener(this))
					.show();

					handled = true;
				}
			}    

			if (!handled) {
				completeAndClose(true);
			}
		}
	}

	public final void openIcdSelection(boolean firstOpen) {
		if (!enableSingleSelect) {
			saveCurrentScreenSelection();
		}

		// Nothing opens when ICD selection is disabled, although the selection was still saved
		// above.
		if (m_enableSelectICD) {
			// Only the first entry checks CPT document codes. DocumentCodeScreen then comes first,
			// and its DONE result goes to proceedWithCharge.
			if (firstOpen) {
				List<String> cptCodeNumbers = new ArrayList<String>();
				MDTVector selectedCodes = codeManager.getSelectedCodes();

				for (int idx = 0; idx < selectedCodes.size(); idx++) {
					CodeSelection cur = (CodeSelection) selectedCodes
							.elementAt(idx);
					cptCodeNumbers.add(cur.getCpt().getNumber());
				}

				List<DocumentCode> documentCoders = codeManager
						.getDocumentCodesForCpts(cptCodeNumbers);
				if (documentCoders != null && !documentCoders.isEmpty()) {
					CodeManager.setDocumentCodes(documentCoders);

					Intent ided = new Intent(Intent.ACTION_EDIT, null);
					ided.setClass(_this, DocumentCodeScreen.class);
					ided.putExtra("CodeType", "CPT");
					startActivityForResult(ided, ActivityDataManager.REQUEST_CODE_DOCUMENT_CODE);

					return;
				}
			}

			Intent i = new Intent(Intent.ACTION_EDIT, null);
			i.setClass(_this, ChargeICD9FavScreen.class);
			// The ICD favorites screen gets the multi-charge setting and the shared state, and
			// reports back under the ICD favorites request code.
			i.putExtra("AllowMultiCharge", allowMultiCharge);
			copyStateToScreen(i);
			startActivityForResult(i, ActivityDataManager.REQUEST_CODE_DRILLDOWN_FAV_ICD);
		}
	}

	public final void openSearch() {
		if (m_loading) {
			return;
		}

		if (!"MODIFIER".equalsIgnoreCase(m_searchType)) {
			// CPT search returns under request 60 and ICD search under 69 (216 through Sherpa). Both save the selection
			// first, so checks survive the round trip.
			if ((m_currentScreen == 2 || m_currentScreen == 1)
					&& m_enableSearchCPT) {

				// Save current selection state before we navigate off screen
				if (!enableSingleSelect) {
					saveCurrentScreenSelection();
				}

				Intent i = new Intent(Intent.ACTION_EDIT, null);
				i.setClass(_this, SearchCPTScreen.class);
				i.putExtra("EnableSelectICD", m_enableSelectICD);
				i.putExtra("AllowMultiCharge", allowMultiCharge);
				i.putExtra("EnableSingleSelect", enableSingleSelect);
				i.putExtra("EnableSelectMOD", m_enableSelectMOD);
				i.putExtra("SearchMode", searchMode);
				startActivityForResult(i, ActivityDataManager.REQUEST_CODE_DRILLDOWN_SEARCH_CPT);
			}

			if (m_currentScreen == 3
					|| m_currentScreen == 5) {
				// Save current selection state before we navigate off screen
				if (!enableSingleSelect) {
					saveCurrentScreenSelection();
				}

				Intent i = new Intent(Intent.ACTION_EDIT, null);
				// When settingsManager reports configured credentials, the alternate ICD search
				// screen is used, and its result arrives under a different request code.
				boolean sherpa = settingsManager.hasVitalWareCredentials();
				i.setClass(_this, sherpa ? SherpaSearchICDScreen.class : SearchICDScreen.class);
				i.putExtra("AllowMultiCharge", allowMultiCharge);
				i.putExtra("SearchMode", searchMode);
				startActivityForResult(i, sherpa ? ActivityDataManager.REQUEST_CODE_SHERPA_SEARCH_CODES : ActivityDataManager.REQUEST_CODE_DRILLDOWN_SEARCH_ICD);
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The launching intent must carry extras. Title, search type, id and parent id all come
		// from them.
		Bundle extras = getIntent().getExtras();

		String title = extras.getString("StrTitle");
		String searchType = extras.getString("SearchType");
		String id = extras.getString("Id");
		String parentId = extras.getString("ParentId");
		loopChargeEntry = false;
		m_searchType = searchType;
		m_id = id;
		m_parentId = parentId;

		if (!StringUtil.isEmpty(title)) {
			setTitle(title);
		} else if ("CPT".equalsIgnoreCase(searchType)) {
			setTitle(getResources().getString(R.string.MENU_CHARGES_SWITCH_PROCEDURE));
		} else if ("ENM".equalsIgnoreCase(searchType)) {
			setTitle(getResources().getString(R.string.MENU_CHARGES_SWITCH_CONSULT));
		} else if ("MODIFIER".equalsIgnoreCase(searchType)) {
			setTitle(getResources().getString(R.string.TITLE_SELECT_MODIFIER));
			searchButton.setVisibility(View.INVISIBLE);
		}

		// Modifier lists never show the search button, whether or not a title was passed.
		if ("MODIFIER".equalsIgnoreCase(searchType)) {
			searchButton.setVisibility(View.INVISIBLE);
		}

		String loc = AppSingleton.getInstance().getCodeManager().getLocation();

		// A missing or "Not assigned" location becomes an empty string before the specialty lookup
		// and any remote request.
		if (loc == null || StringUtil.isSame(loc, "Not assigned")) {
			loc = "";
		}

		boolean hasSpecialty = (specialtyManager.getSpecialtyForTypeAndLocation(m_searchType,
				loc) != null);

		chargeHelper = new ChargeHelper(this, this, loginHelper);

		// With a local specialty, loading is posted to the handler. Without one but online, the
		// drilldown is fetched remotely and arrives in rpcResultCallback. Without one and offline,
		// isConnected is cleared and nothing is loaded.
		if (!hasSpecialty && !isOnline()) {
			isConnected = false;
		} else if (!hasSpecialty) {
			chargeHelper.getDrilldownForSecialty(m_searchType, id, parentId, loc);
		}

		if (hasSpecialty) {
			getHandler().post(new ChargeDrilldownLoadRunnable(this, m_searchType, loc, id, parentId));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Screen 0 updates the search result type first, so the menu matches the type about to
		// load.
		if (m_currentScreen == 0) {
			updateSearchResultType();
		}

		// Search mode shows only an exit action. Screens 0, 1 and 5 get the main menu, screens 3
		// and 4 a done action, and anything else (screen 2 included) a next action.
		if (searchMode) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_action_exit, menu);
		} else if (m_currentScreen == 1
				|| m_currentScreen == 5) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main, menu);
		} else if (m_currentScreen == 3 || m_currentScreen == 4) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_action_done, menu);
		} else if (m_currentScreen == 0) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.main, menu);
		} else {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.menu_action_next, menu);
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // Back was pressed.
			pressedBack();

			return true;
		} else if (keyCode == KeyEvent.KEYCODE_SEARCH) {
			// Unlike didClickSearch, the search key needs a connection even when local databases
			// exist. From the key, ICD search opens only on screen 3, not on screen 5.
			if (isOnline()) {
				if (!"MODIFIER".equalsIgnoreCase(m_searchType)) {
					if (m_currentScreen == 2
							|| m_currentScreen == 1
							|| enableSingleSelect) {
						if (m_enableSearchCPT) {
							openSearch();
						}
					} else if (m_currentScreen == 3) {
						openSearch();
					}
				}
			} else {
				displayInfo(getResources().getString(
						R.string.DIALOG_PROMPT_NOT_AVAILABLE_OFFLINE));
			}

			return true;
		} else {
			return (super.onKeyDown(keyCode, msg));
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon in action bar clicked; go back.
			pressedBack();
			return true;
		case R.id.action_done_action: {
			int dIdx = getSelectedIndex();

			// On the CPT list with nothing highlighted, the row whose number equals the last
			// selected CPT is highlighted, so proceedWithCharge has a key to drill with. For
			// example, if the selected codes end with code X, the row numbered X is highlighted.
			// If no row matches, the user is asked to pick one.
			if (m_currentScreen == 2 && dIdx < 0) {
				/*
				 * Need to handle case where they select a CPT code, switch to diagnosis
				 * procedure codes need to be highlighted
				 */

				if (codeManager.getSelectedCodes().size() > 0) {
					CodeSelection cs = (CodeSelection) codeManager
							.getSelectedCodes().get(codeManager.getSelectedCodes().size() - 1);

					if (m_drilldown != null) {
						for (int i = 0; i < m_drilldown.getCodes().size(); i++) {
							if (m_drilldown.getCodes().elementAt(i) instanceof CodeListItem) {
								CodeListItem cli = (CodeListItem) m_drilldown.getCodes()
										.elementAt(i);

								if (cs.getCpt().getNumber().equals(cli.getNumber())) {
									setSelectedIndex(i);
									break;
								}
							}
						}
					}
				}

				if (getSelectedIndex() < 0) {
					displayInfo("Please select a procedure code to retrieve associated diagnosis.");
					return true;
				}
			}

			loopChargeEntry = false;
			showToast("Please wait...");
			proceedWithCharge();
			return true;
		}
		// Behaves exactly like the done action, including restoring the highlight on the CPT list.
		case R.id.action_next_action: {
			int dIdx = getSelectedIndex();

			if (m_currentScreen == 2 && dIdx < 0) {
				/*
				 * Need to handle case where they select a CPT code, switch to diagnosis
				 * procedure codes need to be highlighted
				 */

				if (codeManager.getSelectedCodes().size() > 0) {
					CodeSelection cs = (CodeSelection) codeManager
							.getSelectedCodes().get(codeManager.getSelectedCodes().size() - 1);

					if (m_drilldown != null) {
						for (int i = 0; i < m_drilldown.getCodes().size(); i++) {
							if (m_drilldown.getCodes().elementAt(i) instanceof CodeListItem) {
								CodeListItem cli = (CodeListItem) m_drilldown.getCodes()
										.elementAt(i);

								if (cs.getCpt().getNumber().equals(cli.getNumber())) {
									setSelectedIndex(i);
									break;
								}
							}
						}
					}
				}

				if (getSelectedIndex() < 0) {
					displayInfo("Please select a procedure code to retrieve associated diagnosis.");
					return true;
				}
			}

			loopChargeEntry = false;
			showToast("Please wait...");
			proceedWithCharge();
			return true;
		}
		// Handle item selection
		case R.id.action_exit_action:
			// The exit action in search mode finishes the charge directly, with no prompts.
			completeAndClose(true);
			return true;
		default:
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Unless single select is on, the checks are stored, so a recreated screen can redraw them
		// from codeManager.
		if (!enableSingleSelect) {
			saveCurrentScreenSelection();
		}
	}

	public void pressedBack() {
		// Clearing m_completed marks the close as a back-out rather than a finished charge. The
		// checks are still saved before the posted close.
		m_completed = false;

		if (!enableSingleSelect) {
			saveCurrentScreenSelection();
		}

		// Post the close operation to the handler
		asyncClose();
	}

	@Override
	public void rpcResultCallback(String method, String tag,
			RpcErrorStatus status, Map c) {
		// A failure shows its message, and a "noSpecialty" reply does nothing. Otherwise a
		// drilldown reply is converted and sorted, and a favorite reply is matched by its tag to
		// the pending code it confirms.
		if (!status.isSuccess()) {
			displayAsyncMessage(status.getMessage());
		} else if (c != null && c.get("noSpecialty") != null && c.get("noSpecialty").equals("noSpecialty")) {
			// Nothing to do for this case.
		} else {
			if (method.equals("getDrilldownForSpecialtyForCriteria")) {
				if (c != null) {
					drilldownSource = chargeHelper.convertToDrilldown(c);
					sortAndRefreshDrilldown();
				}
			} else if (method.equals("saveOrUpdateCodes")) {
				if ("ICD9CMFAV".equals(tag)) {
					codeManager.linkIcdCodeToType(pendingIcd9);

					codeManager.getFavICD9().addElement(pendingIcd9);
					codeManager.saveFavICD9();

					displayAsyncMessage(getResources().getString(R.string.DIALOG_PROMPT_ICD9_ADD_SUCCESS));
					pendingIcd9 = null;
				} else if ("CPT4FAV".equals(tag)) {
					codeManager.linkCptCodeToType(pendingCpt);
					codeManager.getFavCPT().addElement(pendingCpt);
					codeManager.saveFavCPT();

					displayAsyncMessage(getResources().getString(R.string.DIALOG_PROMPT_CPT_ADD_SUCCESS));
					pendingCpt = null;
				} else if ("MODIFIERFAV".equals(tag)) {
					codeManager.linkModCodeToType(pendingModifier);
					codeManager.getFavModifier().addElement(pendingModifier);
					codeManager.saveFavModifier();

					displayAsyncMessage(getResources().getString(R.string.DIALOG_PROMPT_MODIFIER_ADD_SUCCESS));
					pendingModifier = null;
				}
			}
		}

		// These flags are cleared after every reply, failures included, so a failed save or load
		// does not leave favorites or the list blocked.
		if (method.equals("saveOrUpdateCodes")) {
			favoritePending = false;
		} else if (method.equals("getDrilldownForSpecialtyForCriteria")) {
			m_loading = false;
		}
	}

	public void setAllowMultiCharge(boolean allowMultiCharge) {
		this.allowMultiCharge = allowMultiCharge;
	}

	public void showTips() {
		// The tip flag is cleared and saved before the popup opens, so the tip appears at most
		// once.
		if (m_currentScreen == 2 && settingsManager.isShowChargeTip()) {
			settingsManager.setShowChargeTip(false);
			settingsManager.saveSettings();

			Utilities.showTutorialPopup(this, R.drawable.tutorial_splash_charge_list, new View.OnClickListener() {
				@Override
				public void onClick(View v) {

				}
			});
		}
	}

	@Override
	public void toggleSelectedItem(View v, int rowNum, boolean selected) {
		// A tap on a non-selectable row is ignored completely, and the highlight stays where it
		// was.
		if (getNonSelectableRows() != null && getNonSelectableRows().length != 0) {
			int[] nonSelectableRows = getNonSelectableRows();

			for (int i = 0; i < nonSelectableRows.length; i++) {
				if (nonSelectableRows[i] == rowNum) {
					// This row is non-selectable.
					return;
				}
			}
		}

		// The highlight moves even on a deselect. After that, screens 2, 3 and 4 toggle the row's
		// checkbox, and the other screens drill in through proceedWithCharge.
		setSelectedIndex(rowNum);

		if (!selected || m_loading || m_drilldown == null) {
			return;
		}

		if (m_currentScreen == 3 || m_currentScreen == 4
				|| m_currentScreen == 2) {
			toggleCheckbox();
		} else if (m_currentScreen != 2) {
			proceedWithCharge();
		}
	}

	/**
	 * The delete action does nothing on this screen.
	 */
	@Override
	public void deleteButtonClicked() {
		
	}
}
