/*
 * Presents a dialog that lists patient fields so the user can pick a sort field (mode 0 or 1) or a
 * filter field and value (mode 2 for the first filter; any other mode uses the second). Tapping a
 * field records the choice and mode in ActivityDataManager storage. It then applies a sort at
 * once, asks for free text for the room filter, or opens a SingleItemPickerDialog filled with
 * distinct values taken from locked patients or picklists. Results come back through
 * onActivityResultPicker or the text-area callbacks into onActivityResult, which reloads the
 * stored choice, may step through further location-code levels, and finally calls applySelection.
 * applySelection writes and saves PersistSettings, tells the listener whether a sort or a filter
 * was set, and dismisses the dialog, so show must have run before any result arrives.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.PatientManager;
import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.dao.UdfManager;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Udf;
import com.renvorio.mdcoder.ui.dialog.TextAreaDialog;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.FilterSortUtil;
import com.renvorio.mdcoder.util.PicklistUtil;
import com.renvorio.mdcoder.util.PosUtil;
import com.renvorio.mdcoder.util.StringComparator;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.ServiceGroup;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.PersistSettings;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class PatientListFieldsScreen
implements SingleItemPickerDialog.SingleItemPickerDialogListener,
TextAreaDialog.TextAreaDialogListener {
    /**
     * True while a location filter is being chosen by hierarchical code instead of by description.
     * It is set only when the field is Location and PosUtil reports filter-by-code enabled.
     */
    public boolean locationFilterByCode;
    /**
     * Codes chosen so far, joined with "^", one per completed level; empty at level 0. At level 2
     * it holds something like "A^B".
     */
    public String locationFilterCodes;
    /**
     * Zero-based depth of the location-code drill-down; the picker at this level lists codes found
     * at this index of each location's filter code.
     */
    public int locationLevel;
    /**
     * Read from the launch intent's "Mode" extra: 0 and 1 are primary and secondary sort, 2 is the
     * first filter, and any other value is treated as the second filter.
     */
    public int mode;
    /**
     * Created only in show; applySelection and onCancel dismiss it, so calling either before show
     * would fail.
     */
    public Dialog dialog;
    public ActivityDataManager activityDataManager;
    public MDCoderBaseScreen screen;
    public ListView fieldListView;
    /**
     * Field labels in display order; a list position is used directly as an index here, so this
     * must stay in step with the adapter.
     */
    public BigVector fieldNames;
    public Intent launchIntent;
    /**
     * Position last tapped, or -1 before any tap; only the name derived from it is used to
     * highlight rows.
     */
    public int selectedIndex;
    public String dialogTitle;
    /**
     * Current field label; the adapter compares it case-insensitively to colour the matching row
     * blue.
     */
    public String selectedFieldName;
    /**
     * Passed to the picker as "TrimSemiColon"; true only when the values come from a patient UDF.
     */
    public boolean trimSemiColon;
    public View contentView;
    public PatientManager patientManager;
    /**
     * Receives the final sort or filter result code; may be null, in which case the result is only
     * saved to settings.
     */
    public SingleItemPickerDialog.SingleItemPickerDialogListener listener;
    public SettingsManager settingsManager;

    /**
     * Takes its managers from the hosting screen and builds the field list at once; the caller
     * must still call show to display it.
     */
    public PatientListFieldsScreen(MDCoderBaseScreen mDCoderBaseScreen, SingleItemPickerDialog.SingleItemPickerDialogListener singleItemPickerDialogListener, Intent intent) {
        this.dialog = null;
        this.launchIntent = null;
        this.dialogTitle = "";
        this.selectedIndex = -1;
        this.listener = singleItemPickerDialogListener;
        this.screen = mDCoderBaseScreen;
        this.launchIntent = intent;
        this.patientManager = mDCoderBaseScreen.patientManager;
        this.activityDataManager = mDCoderBaseScreen.activityDataManager;
        this.settingsManager = mDCoderBaseScreen.settingsManager;
        // Runs last because onCreate reads launchIntent, settingsManager and screen, all of which
        // are set above.
        this.onCreate();
    }

    /**
     * Gathers the distinct non-empty values of one built-in field across the locked patients, adds
     * a blank choice and sorts them. For example, rooms "12A", "12a", "" and "14" give "12A" and
     * "14" plus the blank, because the first spelling seen wins and empty values are skipped.
     */
    public final MDTVector loadFieldValues(int fieldId) {
        MDTVector values = new MDTVector();
        MDTVector lockedPatients = this.patientManager.getLockedPatients();
        int patientIndex = 0;
        while (patientIndex < lockedPatients.size()) {
            int index;
            int isNew = 1;
            String value = FilterSortUtil.getValueUsedForFilterAndSort(fieldId, (Patient)lockedPatients.elementAt(patientIndex));
            if (!StringUtil.isEmpty(value)) {
                // case-insensitive lookup of an already collected value
                for (index = 0; index < values.size() && !((String)values.elementAt(index)).equalsIgnoreCase(value); ++index) {
                }
                if (index != values.size()) {
                    isNew = 0;
                }
                if (isNew != 0) {
                    values.addElement(value);
                }
            }
            ++patientIndex;
        }
        // Pairs with getLockedPatients above; the locked list is handed back once the scan is
        // done.
        this.patientManager.returnLockedPatients();
        // The blank entry gives the user a "no value" choice and ensures the list has at least one
        // element, so inserting at index 1 below stays in range.
        values.addElement("");
        values.sortTheList(new StringComparator());
        // For the owner-physician field, the configured owner physician is moved to index 1 even
        // when no patient carries it, so it sits near the top. showValuePicker passes dontSort for
        // this field so the picker keeps that order.
        if (fieldId == R.string.FIELD_OWNER_PHYSICIAN) {
            String ownerPhysician = this.settingsManager.getOwnerPhysician();
            if (!StringUtils.isEmpty(ownerPhysician)) {
                values.remove(ownerPhysician);
            }
            if (!StringUtils.isEmpty(ownerPhysician)) {
                values.insertElementAt(ownerPhysician, 1);
            }
        }
        return values;
    }

    /**
     * Writes the chosen field, and for filters the value, into the persisted settings, then saves
     * them. Sort modes also reset the direction to ascending. Filter values come from the room
     * text, service-group keys, the location code path, or the picked value.
     */
    public final void applySelection() {
        if (this.mode == 0) {
            this.settingsManager.getSettings().sortFieldName = this.selectedFieldName;
            this.settingsManager.getSettings().isAscending = true;
        } else if (this.mode == 1) {
            this.settingsManager.getSettings().sortFieldName2 = this.selectedFieldName;
            this.settingsManager.getSettings().isAscending2 = true;
        } else {
            if (this.mode == 2) {
                this.settingsManager.getSettings().filterFieldName1 = this.selectedFieldName;
                // Records whether the value written below is a "^"-joined location code path
                // rather than a plain description.
                this.settingsManager.getSettings().locationFilterCodeApplied = this.locationFilterByCode;
            } else {
                this.settingsManager.getSettings().filterFieldName2 = this.selectedFieldName;
                this.settingsManager.getSettings().locationFilterCodeApplied2 = this.locationFilterByCode;
            }
            // Room filters take the free text entered in the TextAreaDialog, which
            // textAreaDialogDone placed in the shared generic string.
            if (this.getResources().getString(R.string.FIELD_ROOM).equals(this.selectedFieldName)) {
                if (this.mode == 2) {
                    this.settingsManager.getSettings().filterValue1 = ActivityDataManager.getGenericString();
                    PersistSettings persistSettings = this.settingsManager.getSettings();
                    persistSettings.filterValue1 = new StringBuilder().append(persistSettings.filterValue1).append("").toString();
                } else {
                    this.settingsManager.getSettings().filterValue2 = ActivityDataManager.getGenericString();
                    PersistSettings persistSettings = this.settingsManager.getSettings();
                    persistSettings.filterValue2 = new StringBuilder().append(persistSettings.filterValue2).append("").toString();
                }
            } else if (this.getResources().getString(R.string.FIELD_SERVICE_GROUP).equals(this.selectedFieldName)) {
                // The picker shows service-group descriptions, but the filter stores keys, so the
                // single picked description is wrapped in a list and converted through the full
                // service-group picklist.
                BigVector serviceGroups = AppSingleton.getInstance().getPicklistManager().getServiceGroups();
                BigVector selectedValues = new BigVector();
                selectedValues.add(ActivityDataManager.getSelectedValue());
                if (this.mode == 2) {
                    this.settingsManager.getSettings().filterValue1 = PicklistUtil.convertServiceGroupDescListToKeys(serviceGroups, selectedValues);
                } else {
                    this.settingsManager.getSettings().filterValue2 = PicklistUtil.convertServiceGroupDescListToKeys(serviceGroups, selectedValues);
                }
            } else {
                // With filter-by-code the whole code path (for example "A^B") becomes the filter
                // value; otherwise the value picked in the last picker is used.
                if (this.mode == 2) {
                    this.settingsManager.getSettings().filterValue1 = this.locationFilterByCode ? this.locationFilterCodes : ActivityDataManager.getSelectedValue();
                } else {
                    this.settingsManager.getSettings().filterValue2 = this.locationFilterByCode ? this.locationFilterCodes : ActivityDataManager.getSelectedValue();
                }
            }
        }
        // Settings are saved before the listener is notified, so the listener sees the new values
        // when it reloads.
        this.settingsManager.savePersistantState();
        // Sort modes report DONE_SORT and every other mode reports DONE_FILTER, both under
        // REQUEST_CODE_FILTER_SORT.
        if (this.mode == 0 || this.mode == 1) {
            if (this.listener != null) {
                this.listener.onActivityResultPicker(ActivityDataManager.REQUEST_CODE_FILTER_SORT, ActivityDataManager.RESULT_CODE_FILTER_SORT_DONE_SORT, null);
            }
        } else if (this.listener != null) {
            this.listener.onActivityResultPicker(ActivityDataManager.REQUEST_CODE_FILTER_SORT, ActivityDataManager.RESULT_CODE_FILTER_SORT_DONE_FILTER, null);
        }
        this.dialog.dismiss();
    }

    public Resources getResources() {
        return this.screen.getResources();
    }

    /**
     * Handles results from the value picker and from the room text dialog. OK results either go
     * down one more location-code level or apply the choice. A STOP result applies the path picked
     * so far, and a CANCEL result goes back up one level. Any other combination does nothing and
     * leaves the field list open.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == ActivityDataManager.REQUEST_CODE_EDIT_TEXT || requestCode == ActivityDataManager.REQUEST_CODE_PICKLIST_SELECT) {
            if (resultCode == ActivityDataManager.RESULT_CODE_EDIT_TEXT_OK || resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_OK) {
                // The field and mode are reloaded from the shared storage written in
                // toggleSelectedItem before deciding what to do.
                this.restoreSelection();
                boolean hasNextLevel = false;
                if (this.locationFilterByCode) {
                    String selectedValue = ActivityDataManager.getSelectedValue();
                    // loadPicklistValues prefixes codes that have a further level with "*"; the
                    // marker is stripped before the code joins the path.
                    if (selectedValue.startsWith("*")) {
                        selectedValue = selectedValue.substring(1);
                    }
                    this.locationFilterCodes = StringUtil.isEmpty(this.locationFilterCodes) ? selectedValue : new StringBuilder().append(this.locationFilterCodes).append("^").append(selectedValue).toString();
                    // For example, picking "*A" at level 0 makes the path "A"; if level 1 has
                    // codes under "A", the picker reopens at level 1 without resetting the path,
                    // otherwise the filter is applied.
                    hasNextLevel = PosUtil.isLocationFilterByCodeAvailableForNextLevelWithLocationCode(this.locationLevel + 1, this.locationFilterCodes);
                }
                if (hasNextLevel) {
                    ++this.locationLevel;
                    this.showValuePicker(false);
                } else {
                    this.applySelection();
                }
            } else if (resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_STOP) {
                this.restoreSelection();
                // Stopping only applies when at least one level has been chosen; at level 0 the
                // stop is ignored and the field list stays open.
                if (this.locationFilterByCode && this.locationLevel > 0) {
                    this.applySelection();
                }
            } else if (resultCode == ActivityDataManager.RESULT_CODE_PICKLIST_SELECT_CANCEL && this.locationFilterByCode && this.locationLevel > 0) {
                // step back one level: drop the last code from the "^"-joined path
                --this.locationLevel;
                String[] codes = this.locationFilterCodes.split("\\^");
                this.locationFilterCodes = "";
                // Rebuilds the path from all but the last code. At level 1 the path "A" splits to
                // one code, so the loop adds nothing and the path becomes empty, back at the top
                // level.
                for (int i = 0; i < codes.length - 1; ++i) {
                    String code = codes[i];
                    this.locationFilterCodes = StringUtil.isEmpty(this.locationFilterCodes) ? code : new StringBuilder().append(this.locationFilterCodes).append("^").append(code).toString();
                }
                this.showValuePicker(false);
            }
        }
    }

    /**
     * Entry point the SingleItemPickerDialog calls with its result; it simply forwards into
     * onActivityResult.
     */
    @Override
    public void onActivityResultPicker(int requestCode, int resultCode, Intent intent) {
        this.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Reports BACK to the listener, so no settings change is signalled, then closes the dialog.
     */
    public void onCancel() {
        if (this.listener != null) {
            this.listener.onActivityResultPicker(ActivityDataManager.REQUEST_CODE_FILTER_SORT, ActivityDataManager.RESULT_CODE_FILTER_SORT_BACK, null);
        }
        this.dialog.dismiss();
    }

    /**
     * Inflates the list layout, reads the mode, preselects the current settings field, and builds
     * the field list in a fixed order. Sort-only fields, service group, dialysis fields and
     * patient UDF names are added only when their conditions hold.
     */
    public void onCreate() {
        View view = LayoutInflater.from(this.screen).inflate(R.layout.picker_list_activity, null);
        // getExtras must be non-null and carry "Mode"; the constructor's intent is the only source
        // of the mode here.
        this.mode = this.launchIntent.getExtras().getInt("Mode");
        if (this.mode == 0) {
            this.selectedFieldName = this.settingsManager.getSettings().sortFieldName;
        } else if (this.mode == 1) {
            this.selectedFieldName = this.settingsManager.getSettings().sortFieldName2;
        } else {
            this.selectedFieldName = this.mode == 2 ? this.settingsManager.getSettings().filterFieldName1 : this.settingsManager.getSettings().filterFieldName2;
            // A filter with no saved field starts with Location highlighted.
            if (StringUtil.isEmpty(this.selectedFieldName)) {
                this.selectedFieldName = this.getResources().getString(R.string.FIELD_LOCATION);
            }
        }
        this.dialogTitle = "Please select a field";
        BigVector names = new BigVector();
        names.addElement(this.getResources().getString(R.string.FIELD_FIRST_NAME));
        names.addElement(this.getResources().getString(R.string.FIELD_LAST_NAME));
        names.addElement(this.getResources().getString(R.string.FIELD_OWNER_PHYSICIAN));
        names.addElement(this.getResources().getString(R.string.FIELD_LOCATION));
        names.addElement(this.getResources().getString(R.string.FIELD_XCOVER));
        names.addElement(this.getResources().getString(R.string.FIELD_ROOM));
        // Hospitalization-from and last-service are offered only for sorting, not for filtering.
        if (this.mode == 0 || this.mode == 1) {
            names.addElement(this.getResources().getString(R.string.FIELD_HOSPITALIZATION_FROM));
            names.addElement(this.getResources().getString(R.string.FIELD_LAST_SERVICE));
        }
        // Service group is listed only when the picklist has at least one service group.
        if (AppSingleton.getInstance().getPicklistManager().getServiceGroups().size() > 0) {
            names.addElement(this.getResources().getString(R.string.FIELD_SERVICE_GROUP));
        }
        if (this.settingsManager.isEnableDialysisFeatures()) {
            names.addElement(this.getResources().getString(R.string.FIELD_ADMIT_LOCATION));
            names.addElement(this.getResources().getString(R.string.FIELD_DIALYSIS_VISIT));
        }
        // Patient UDF names are appended after the built-in fields, so their positions come after
        // every conditional built-in field.
        AppSingleton.getInstance().getUdfManager();
        if (!UdfManager.getPatientUdfs().isEmpty()) {
            AppSingleton.getInstance().getUdfManager();
            ArrayList patientUdfs = UdfManager.getPatientUdfs();
            int index = 0;
            while (index < patientUdfs.size()) {
                names.add(((Udf)patientUdfs.get(index)).getName());
                ++index;
            }
        }
        this.fieldNames = names;
        this.fieldListView = (ListView)view.findViewById(R.id.picker2_list_table);
        this.fieldListView.setItemsCanFocus(true);
        this.fieldListView.setAdapter(new FieldListAdapter(this.screen, R.layout.checkboxlistcell));
        this.setContentView(view);
        // Focusable items are turned off and the choice mode is set to none; row highlighting
        // comes from the adapter's text colour instead.
        this.fieldListView.setItemsCanFocus(false);
        this.fieldListView.setChoiceMode(0);
        this.fieldListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // The position is used both to fetch the row view and as the index into
                // fieldNames.
                PatientListFieldsScreen.this.toggleSelectedItem(PatientListFieldsScreen.this.fieldListView.getChildAt(position), position);
            }
        });
        this.trimSemiColon = false;
    }

    public void refreshListView() {
        this.fieldListView.invalidateViews();
    }

    /**
     * Invalidates the adapter's data set, unlike refreshListView, which only redraws the current
     * rows.
     */
    public void refreshListViewData() {
        FieldListAdapter fieldListAdapter = (FieldListAdapter)this.fieldListView.getAdapter();
        if (fieldListAdapter != null) {
            fieldListAdapter.notifyDataSetInvalidated();
        }
    }

    public void setContentView(View view) {
        this.contentView = view;
    }

    /**
     * Builds and shows a non-cancelable dialog around the view from onCreate; leaving without a
     * choice is possible only through the Cancel button.
     */
    public void show() {
        this.dialog = new AlertDialog.Builder(this.screen).setTitle(this.dialogTitle).setView(this.contentView).setCancelable(false).setNegativeButton("Cancel", new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                PatientListFieldsScreen.this.onCancel();
            }
        }).create();
        this.dialog.show();
    }

    @Override
    public void textAreaDialogCanceled(TextAreaDialog textAreaDialog) {
        this.onActivityResult(ActivityDataManager.REQUEST_CODE_EDIT_TEXT, ActivityDataManager.RESULT_CODE_EDIT_TEXT_CANCEL, null);
    }

    @Override
    public void textAreaDialogDone(TextAreaDialog textAreaDialog) {
        // The typed text goes into the shared generic string, where applySelection reads it for
        // the room filter.
        ActivityDataManager.setGenericString(textAreaDialog.getValue());
        this.onActivityResult(ActivityDataManager.REQUEST_CODE_EDIT_TEXT, ActivityDataManager.RESULT_CODE_EDIT_TEXT_OK, null);
    }

    /**
     * Records the tapped field and the mode in ActivityDataManager storage, which restoreSelection
     * reads after a picker returns. It then starts the value step: a text dialog for the room
     * filter, or showValuePicker for every other case.
     */
    public void toggleSelectedItem(View view, int position) {
        this.selectedIndex = position;
        this.selectedFieldName = (String)this.fieldNames.get(this.selectedIndex);
        this.refreshListView();
        this.screen.showToast("Please wait...");
        if (this.mode == 0 || this.mode == 1) {
            ActivityDataManager.getStorage().put("sortFieldName", this.selectedFieldName);
        } else {
            ActivityDataManager.getStorage().put("filterFieldName", this.selectedFieldName);
        }
        ActivityDataManager.getStorage().put("method", new Integer(this.mode));
        // Any field other than Room, or Room chosen in a sort mode, goes through showValuePicker.
        // That method applies sort modes at once and opens a picker for filters.
        if (!this.getResources().getString(R.string.FIELD_ROOM).equals(this.selectedFieldName) || this.mode != 2 && this.mode != 3) {
            this.screen.showToast("Please wait");
            this.showValuePicker(true);
        } else {
            // The filter-by-code flag is cleared so the OK result from the text dialog leads
            // straight to applySelection.
            this.locationFilterByCode = false;
            ActivityDataManager.setGenericString("");
            // The dialog label is "Enter " plus the field name with colons removed, or "Enter
            // Value" if no field name is set.
            TextAreaDialog textAreaDialog = new TextAreaDialog(this.screen, this, new StringBuilder("Enter ").append(this.selectedFieldName != null ? this.selectedFieldName.replace(":", "") : "Value").toString());
            textAreaDialog.setValue("");
            textAreaDialog.show();
        }
    }

    /**
     * Turns a picklist into picker choices: descriptions for admit location and service group, and
     * for Location either descriptions or the codes of the current drill-down level. In code mode
     * only locations whose full filter code starts with the current path plus "^" contribute a
     * code.
     */
    public final MDTVector loadPicklistValues(int fieldId, BigVector items) {
        MDTVector values = new MDTVector();
        boolean filterByCodeEnabled = false;
        if (fieldId == R.string.FIELD_LOCATION) {
            filterByCodeEnabled = PosUtil.isLocationFilterByCodeEnabled();
        }
        if (items != null) {
            int index = 0;
            while (index < items.size()) {
                if (fieldId == R.string.FIELD_LOCATION) {
                    String value;
                    boolean skip;
                    Location location = (Location)items.get(index);
                    if (this.locationFilterByCode && filterByCodeEnabled) {
                        if (!StringUtil.isEmpty(this.locationFilterCodes)) {
                            // For example, at level 1 with path "A", a location contributes its
                            // level-1 code only if its full filter code starts with "A^"; other
                            // locations give null and are skipped.
                            value = location.getLocationFilterCodeForIndex(this.locationLevel) != null && location.getFilterCode() != null && location.getFilterCode().startsWith(this.locationFilterCodes + "^") ? location.getLocationFilterCodeForIndex(this.locationLevel) : null;
                        } else {
                            value = location.getLocationFilterCodeForIndex(this.locationLevel);
                        }
                        if (StringUtil.isEmpty(value)) {
                            skip = true;
                        } else {
                            String codePath = StringUtil.isEmpty(this.locationFilterCodes) ? value : new StringBuilder().append(this.locationFilterCodes).append("^").append(value).toString();
                            // a leading "*" marks codes that have a further level below them
                            if (PosUtil.isLocationFilterByCodeAvailableForNextLevelWithLocationCode(this.locationLevel + 1, codePath)) {
                                value = "*" + value;
                            }
                            // Duplicates are checked after the "*" marker is added, so the same
                            // code from many locations appears once.
                            skip = values.contains(value);
                        }
                    } else {
                        value = location.getDesc();
                        skip = false;
                    }
                    if (!skip) {
                        values.add(value);
                    }
                } else if (fieldId == R.string.FIELD_ADMIT_LOCATION) {
                    values.add(((Location)items.get(index)).getDesc());
                } else if (fieldId == R.string.FIELD_SERVICE_GROUP) {
                    values.add(((ServiceGroup)items.get(index)).getDesc());
                }
                ++index;
            }
        }
        // The blank "no value" choice is left out whenever code filtering is enabled for Location;
        // it is kept for every other field.
        if (!filterByCodeEnabled) {
            values.addElement("");
        }
        values.sortTheList(new StringComparator());
        return values;
    }

    /**
     * Filter modes build a value list for the chosen field and open a SingleItemPickerDialog with
     * this object as its listener; sort modes skip the picker and apply at once. Passing true
     * starts a new location drill-down, while false keeps the current level and path.
     */
    public final void showValuePicker(boolean resetLocationFilter) {
        if (this.mode == 2 || this.mode == 3) {
            MDTVector values;
            if (resetLocationFilter) {
                // When not filtering Location by code, only the flag is cleared; the old level and
                // path are left as they are, because they are read only while the flag is set.
                boolean filterByCode = this.getResources().getString(R.string.FIELD_LOCATION).equals(this.selectedFieldName) && PosUtil.isLocationFilterByCodeEnabled();
                this.locationFilterByCode = filterByCode;
                if (this.locationFilterByCode) {
                    this.locationLevel = 0;
                    this.locationFilterCodes = "";
                }
            }
            // Reset for each build; only the UDF branch below sets it back to true.
            this.trimSemiColon = false;
            if (this.getResources().getString(R.string.FIELD_ROOM).equals(this.selectedFieldName) || this.getResources().getString(R.string.FIELD_LOCATION).equals(this.selectedFieldName) || this.getResources().getString(R.string.FIELD_XCOVER).equals(this.selectedFieldName) || this.getResources().getString(R.string.FIELD_FIRST_NAME).equals(this.selectedFieldName) || this.getResources().getString(R.string.FIELD_LAST_NAME).equals(this.selectedFieldName) || this.getResources().getString(R.string.FIELD_OWNER_PHYSICIAN).equals(this.selectedFieldName) || this.getResources().getString(R.string.FIELD_SERVICE_GROUP).equals(this.selectedFieldName) || this.getResources().getString(R.string.FIELD_HOSPITALIZATION_FROM).equals(this.selectedFieldName) || this.getResources().getString(R.string.FIELD_LAST_SERVICE).equals(this.selectedFieldName) || this.getResources().getString(R.string.FIELD_ADMIT_LOCATION).equals(this.selectedFieldName) || this.getResources().getString(R.string.FIELD_DIALYSIS_VISIT).equals(this.selectedFieldName)) {
                if (this.getResources().getString(R.string.FIELD_ROOM).equals(this.selectedFieldName)) {
                    values = this.loadFieldValues(R.string.FIELD_ROOM);
                } else if (this.getResources().getString(R.string.FIELD_LOCATION).equals(this.selectedFieldName)) {
                    values = this.loadPicklistValues(R.string.FIELD_LOCATION, AppSingleton.getInstance().getPicklistManager().getLocations());
                } else if (this.getResources().getString(R.string.FIELD_XCOVER).equals(this.selectedFieldName)) {
                    values = this.loadFieldValues(R.string.FIELD_XCOVER);
                } else if (this.getResources().getString(R.string.FIELD_FIRST_NAME).equals(this.selectedFieldName)) {
                    values = this.loadFieldValues(R.string.FIELD_FIRST_NAME);
                } else if (this.getResources().getString(R.string.FIELD_LAST_NAME).equals(this.selectedFieldName)) {
                    values = this.loadFieldValues(R.string.FIELD_LAST_NAME);
                } else if (this.getResources().getString(R.string.FIELD_OWNER_PHYSICIAN).equals(this.selectedFieldName)) {
                    values = this.loadFieldValues(R.string.FIELD_OWNER_PHYSICIAN);
                } else if (this.getResources().getString(R.string.FIELD_SERVICE_GROUP).equals(this.selectedFieldName)) {
                    values = this.loadPicklistValues(R.string.FIELD_SERVICE_GROUP, AppSingleton.getInstance().getPicklistManager().getServiceGroups());
                } else if (this.getResources().getString(R.string.FIELD_HOSPITALIZATION_FROM).equals(this.selectedFieldName)) {
                    values = this.loadFieldValues(R.string.FIELD_HOSPITALIZATION_FROM);
                } else if (this.getResources().getString(R.string.FIELD_LAST_SERVICE).equals(this.selectedFieldName)) {
                    values = this.loadFieldValues(R.string.FIELD_LAST_SERVICE);
                } else if (this.getResources().getString(R.string.FIELD_ADMIT_LOCATION).equals(this.selectedFieldName)) {
                    values = this.loadPicklistValues(R.string.FIELD_ADMIT_LOCATION, AppSingleton.getInstance().getPicklistManager().getLocations());
                } else if (this.getResources().getString(R.string.FIELD_DIALYSIS_VISIT).equals(this.selectedFieldName)) {
                    values = this.loadFieldValues(R.string.FIELD_DIALYSIS_VISIT);
                } else {
                    values = null;
                }
            } else {
                // Fields that are not built-in are matched against patient UDF names; if none
                // matches, the picker receives a null list.
                AppSingleton.getInstance().getUdfManager();
                if (!UdfManager.getPatientUdfs().isEmpty()) {
                    AppSingleton.getInstance().getUdfManager();
                    ArrayList patientUdfs = UdfManager.getPatientUdfs();
                    int udfIndex = 0;
                    while (true) {
                        if (udfIndex >= patientUdfs.size()) {
                            values = null;
                            break;
                        }
                        Udf udf = (Udf)patientUdfs.get(udfIndex);
                        if (this.selectedFieldName.equals(udf.getName())) {
                            values = new MDTVector();
                            MDTVector lockedPatients = this.patientManager.getLockedPatients();
                            int patientIndex = 0;
                            while (patientIndex < lockedPatients.size()) {
                                int index;
                                boolean found = false;
                                String value = FilterSortUtil.getValueUsedForFilterAndSort(udf, (Patient)lockedPatients.elementAt(patientIndex));
                                if (!StringUtil.isEmpty(value)) {
                                    // Same case-insensitive de-duplication as loadFieldValues,
                                    // with values read through the UDF instead of a field id.
                                    for (index = 0; index < values.size() && !((String)values.elementAt(index)).equalsIgnoreCase(value); ++index) {
                                    }
                                    if (index != values.size()) {
                                        found = true;
                                    }
                                    if (!found) {
                                        values.addElement(value);
                                    }
                                }
                                ++patientIndex;
                            }
                            this.patientManager.returnLockedPatients();
                            values.addElement("");
                            values.sortTheList(new StringComparator());
                            this.trimSemiColon = true;
                            break;
                        }
                        ++udfIndex;
                    }
                } else {
                    values = null;
                }
            }
            ActivityDataManager.setListOfValues(values);
            Intent intent = new Intent("android.intent.action.EDIT", null);
            intent.putExtra("id", 0);
            intent.putExtra("label", this.selectedFieldName);
            // The picklist type switches from 21 to 22 once the location drill-down is past level
            // 0.
            intent.putExtra("picklistType", this.locationFilterByCode && this.locationLevel > 0 ? 22 : 21);
            intent.putExtra("Mode", 8);
            // Keeps the owner physician at the position loadFieldValues gave it.
            intent.putExtra("dontSort", this.selectedFieldName.equals(this.getResources().getString(R.string.FIELD_OWNER_PHYSICIAN)));
            intent.putExtra("TrimSemiColon", Boolean.valueOf(this.trimSemiColon));
            intent.setClass(this.screen, SingleItemPickerDialog.class);
            new SingleItemPickerDialog(this.screen, this, intent).show();
        } else {
            this.applySelection();
        }
    }

    /**
     * Reloads the mode and field name that toggleSelectedItem stored; "method" must already be
     * stored, or unboxing the missing Integer throws. As in onCreate, a filter with no stored
     * field falls back to Location.
     */
    public final void restoreSelection() {
        this.mode = (Integer)ActivityDataManager.getStorage().get("method");
        if (this.mode == 0 || this.mode == 1) {
            this.selectedFieldName = (String)ActivityDataManager.getStorage().get("sortFieldName");
        } else {
            this.selectedFieldName = (String)ActivityDataManager.getStorage().get("filterFieldName");
            if (StringUtil.isEmpty(this.selectedFieldName)) {
                this.selectedFieldName = this.getResources().getString(R.string.FIELD_LOCATION);
            }
        }
    }

    /**
     * Draws the field list straight from fieldNames instead of the ArrayAdapter's own storage, so
     * count and items follow whatever list onCreate built.
     */
    public class FieldListAdapter
    extends ArrayAdapter {
        public LayoutInflater inflater;

        public FieldListAdapter(Context context, int resource) {
            super(context, resource);
            this.inflater = LayoutInflater.from(context);
        }

        public int getCount() {
            return PatientListFieldsScreen.this.fieldNames.size();
        }

        public Object getItem(int position) {
            return PatientListFieldsScreen.this.fieldNames.get(position);
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list supplies one, otherwise inflates a new checkbox
            // cell.
            View cellView = convertView != null ? convertView : this.inflater.inflate(R.layout.checkboxlistcell, null);
            ImageView imageView = (ImageView)cellView.findViewById(R.id.patientcheckbox);
            LinearLayout linearLayout = (LinearLayout)cellView.findViewById(R.id.patientInfoLayout);
            TextView topTextView = (TextView)cellView.findViewById(R.id.patientInfoTopView);
            TextView bottomTextView = (TextView)cellView.findViewById(R.id.patientInfoBottomView);
            topTextView.setSingleLine();
            bottomTextView.setSingleLine();
            String name = (String)PatientListFieldsScreen.this.fieldNames.get(position);
            // The checkbox keeps its space, so text stays aligned with other checkbox lists.
            imageView.setVisibility(View.INVISIBLE);
            topTextView.setText(name);
            bottomTextView.setText("");
            // The row matching the selected field, compared case-insensitively, is drawn blue and
            // all others black; refreshListView redraws rows so a new tap moves the highlight.
            int textColor = name.equalsIgnoreCase(PatientListFieldsScreen.this.selectedFieldName) ? Color.BLUE : Color.BLACK;
            topTextView.setTextColor(textColor);
            bottomTextView.setTextColor(textColor);
            return cellView;
        }

        public int getViewTypeCount() {
            return super.getViewTypeCount();
        }

        public boolean areAllItemsEnabled() {
            return true;
        }

        /**
         * Ids are list positions, which stay stable because fieldNames is built once in onCreate
         * and not changed afterwards.
         */
        public long getItemId(int position) {
            return position;
        }

        public int getItemViewType(int position) {
            return 1;
        }

        public boolean hasStableIds() {
            return true;
        }

        public boolean isEmpty() {
            return PatientListFieldsScreen.this.fieldNames.size() == 0;
        }

        public boolean isEnabled(int position) {
            return true;
        }

        public void registerDataSetObserver(DataSetObserver dataSetObserver) {
            super.registerDataSetObserver(dataSetObserver);
        }

        public void unregisterDataSetObserver(DataSetObserver dataSetObserver) {
            super.unregisterDataSetObserver(dataSetObserver);
        }
    }

}
