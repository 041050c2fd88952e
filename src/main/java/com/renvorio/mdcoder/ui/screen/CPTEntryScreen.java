/*
 * Lets the user type one CPT code, up to three modifiers and up to four ICD codes for the current
 * patient, and on save turns them into a CodeSelection whose descriptions come from favorites
 * first and then the master databases. The ListView is driven by rows, a Vector of slot ids: the
 * first row shows the patient name and each other row edits one slot. Typed text goes through one
 * shared CellTextWatcher into the m_ field of whichever row selectedRow points at, so the touch,
 * click and focus handlers must set selectedRow first. completeAndClose is the exit path and may
 * show a COPD referral dialog before onClose finishes.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.makeramen.segmented.SegmentedRadioGroup;
import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.CodeManager;
import com.renvorio.mdcoder.dao.SpecialtyManager;
import com.renvorio.mdcoder.dao.model.CodeSelection;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.ChargeEntryUtil;
import com.renvorio.mdcoder.util.CodeSelectionUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.SaveUtil;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Modifier;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Picklist;
import com.zentedor.mdcoder.helper.PatientHelper;

import app.util.DataHelpers;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class CPTEntryScreen extends RpcAwareScreen {

    /**
     * Decides the result code in onClose: true reports DONE and false reports BACK.
     */
    public boolean m_complete = false;
    /**
     * Slot ids stored in rows; the list position of a slot is its id plus one, because rows starts
     * at SELECTED_UNKNOWN (position 0, the header).
     */
    public final static int SELECTED_UNKNOWN         = -1 ;
    public final static int SELECTED_CPT             = 0 ;
    public final static int SELECTED_MOD1            = 1 ;
    public final static int SELECTED_MOD2            = 2 ;
    public final static int SELECTED_MOD3            = 3 ;
    public final static int SELECTED_ICD1            = 4 ;
    public final static int SELECTED_ICD2            = 5 ;
    public final static int SELECTED_ICD3            = 6 ;
    public final static int SELECTED_ICD4            = 7 ;
    /**
     * Exclusive upper bound for the loop that fills rows in onCreate.
     */
    public final static int SELECTED_LAST            = 8 ;

    /**
     * Raw text as typed; it may be null if the row was never edited.
     */
    public String m_cptNumber ;

    public String m_mod1Number ;
    public String m_mod2Number ;
    public String m_mod3Number ;

    public String m_icd1Number ;
    public String m_icd2Number ;
    public String m_icd3Number ;
    public String m_icd4Number ;

    public ListView listView ;
    /**
     * List position whose slot receives typed text; -1 means none, and CellTextWatcher ignores
     * edits until a handler sets it.
     */
    public int selectedRow = -1 ;
    /**
     * Holds Integer slot ids from -1 to 7, nine entries in all, read directly by SlotAdapter.
     */
    public Vector rows = new Vector();

    /**
     * Passing true builds the selection from the typed fields and may ask about a COPD referral;
     * passing false only closes with the BACK result.
     */
    public void completeAndClose(boolean b)
    {
        this.m_complete = b;

        // With b true but a blank CPT, no selection is built, yet the COPD check below still runs
        // on the current selection.
        if (b) {
            String cpt = getCptNumber() ;

            // StringUtils.isNotBlank rejects null, empty and whitespace-only CPT text.
            if(StringUtils.isNotBlank(cpt)) {
                codeManager.clearSelectedCodes();
                CodeSelection cs = CodeSelectionUtil.getCurrentSelection();
                SpecialtyManager specialtyManager = AppSingleton.getInstance().getSpecialtyManager();
                CodeManager codeManager = AppSingleton.getInstance().getCodeManager();

                //check if have 'SPECIALTY-CODE-DATABASE' is MASTERCPT
                boolean haveMasterCpt = specialtyManager.hasSpecialtyDatabase("MASTERCPT", SpecialtyManager.DEFAULT_LOCATION);

                //check if have 'SPECIALTY-CODE-DATABASE' is MASTERICD
                boolean haveMasterIcd = specialtyManager.hasSpecialtyDatabase("MASTERICD", SpecialtyManager.DEFAULT_LOCATION);

                //check if have 'SPECIALTY-CODE-DATABASE' is MODIFIER
                boolean haveModifier = specialtyManager.getSpecialtyForTypeAndLocation("MODIFIER", null) != null;

                //
                //Use favorite codes first, then fall back to the master databases when available.
                //

                //Add CPT
                {
                    CPT favcpt = null;

                    String number = cpt;
                    CPT cptCode = new CPT();
                    cptCode.setNumber(number);
                    cptCode.setDesc("");

                    favcpt = codeManager.getCPTFavoriteForCode(number);
                    // The master CPT database is queried only when the favorite lookup misses and
                    // hasSpecialtyDatabase reported a MASTERCPT database.
                    if ((favcpt == null) && haveMasterCpt) {
                        //Not found in favorite cpt, look it up in the master database.
                        favcpt = (CPT) specialtyManager.getCptMasterCodes(null).getDescriptionForCode(number, "CPT4");
                    }

                    // If neither lookup finds the code, the CPT is kept with the text "No
                    // description" and empty RVU and period values.
                    cptCode.setDesc(favcpt != null ? favcpt.getDesc() : "No description");
                    cptCode.setTransFacRvu(favcpt != null ? favcpt.getTransFacRvu() : "");
                    cptCode.setTransNonFacRvu(favcpt != null ? favcpt.getTransNonFacRvu() : "");
                    cptCode.setPeriod(favcpt != null ? favcpt.getPeriod() : "");
                    cs.setCpt(cptCode);
                }

                //Add modifiers
                for (int i = 1; i <= 3; i++) {

                    // Slots 1 to 3 map to m_mod1Number to m_mod3Number through getModNumber, and
                    // the value is passed through cleanupModifier before the checks below.
                    String number = ChargeEntryUtil.cleanupModifier(getModNumber(i));

                    // A null, blank or "0" value counts as an empty slot and adds no modifier.
                    if ((number != null) && !(number.trim().equals("")) && !(number.trim().equals("0"))) {
                        Modifier modifier = new Modifier();
                        modifier.setNumber(number);
                        modifier.setDesc("");

                        Picklist modFav = null;
                        modFav = codeManager.getModifierFavoriteForCode(number);
                        if ((modFav == null) && haveModifier) {
                            modFav = (Modifier) specialtyManager.getSpecialtyForTypeAndLocation("MODIFIER", null).getDescriptionForCode(number, "MODIFIER");
                        }

                        modifier.setDesc(modFav != null ? modFav.getDesc() : "No description");

                        cs.getModifiers().addElement(modifier);
                    }
                }

                //Add icds
                for (int i = 1; i <= 12; i++) {
                    // getIcdNumber returns "" for slots 5 to 12, so only the first four slots can
                    // add an ICD.
                    String number = getIcdNumber(i);

                    if ((number != null) && !(number.trim().equals("")) && !(number.trim().equals("0"))) {
                        ICD9 icd = new ICD9();
                        icd.setNumber(number);
                        icd.setDesc("");

                        Picklist favicd = null;
                        favicd = codeManager.getICD9FavoriteForCode(number);
                        // The master lookup tries the ICD9CM code set first and tries ICD10CM only
                        // if that returns null.
                        if ((favicd == null) && haveMasterIcd) {
                            favicd = (ICD9) specialtyManager.getIcdMasterCodes(null).getDescriptionForCode(number, "ICD9CM");
                            if (favicd == null)
                                favicd = (ICD9) specialtyManager.getIcdMasterCodes(null).getDescriptionForCode(number, "ICD10CM");
                        }

                        icd.setDesc(favicd != null ? favicd.getDesc() : "No description");

                        cs.getIcds().addElement(icd);
                    }
                }

                // Removing everything before adding leaves cs as the only entry in the selected
                // codes.
                codeManager.getSelectedCodes().removeAll();
                codeManager.getSelectedCodes().addElement(cs);
            }

            //Auto referal feature.
            if (settingsManager.isEnableAskForCopdFollowUp() && (codeManager.isAskedForCopdOnce() == false)) {

                // Set before the lookup, so a save whose ICDs hold no COPD code still uses up the
                // single ask.
                codeManager.setAskedForCopdOnce(true);

                //Get list of all ICD
                List<String> icds = new ArrayList<String>();
                CodeSelection cs = CodeSelectionUtil.getCurrentSelection();
                for (int i = 0; i < cs.getIcds().size(); i++) {
                    ICD9 icd9 = (ICD9) cs.getIcds().elementAt(i);
                    icds.add(icd9.getNumber());

                }

                //Check if exist in list of copd icd codes.
                boolean showRefferal = false;
                for (String icd9 : icds) {
                    // The loop stops at the first ICD number found in copdIcdCodes, so one match
                    // is enough to consider a referral.
                    showRefferal = CodeManager.copdIcdCodes.contains(icd9);
                    if (showRefferal)
                        break;
                }

                if (showRefferal) {
                    //Days since the last COPD question, or else since the last COPD charge
                    final Patient p = patientManager.getCurrentPatient();
                    final Date procedureDate = codeManager.getProcedureDate();

                    // Starts above the 30-day limit, so a patient never asked and with no earlier
                    // COPD charge gets the dialog.
                    Integer daysBetweenDate = 31;
                    if (p.getLastCopdAsked() == null) {
                        // Example: the latest COPD charge is 45 days before procedureDate, so
                        // daysBetweenDate is 45 and the dialog is shown; at 20 days it is skipped
                        // and the screen closes.
                        Charge charge = p.getChargeRecentChargeWithIcdCodes(CodeManager.copdIcdCodes, procedureDate);
                        if (charge != null) {
                            daysBetweenDate = DateUtil.daysBetweenDate(charge.getProcedureDate(), procedureDate);
                        }
                    } else {
                        // A recorded ask date takes priority over charge history; asking 10 days
                        // before the procedure gives 10, so no dialog.
                        daysBetweenDate = DateUtil.daysBetweenDate(p.getLastCopdAsked(), procedureDate);
                    }

                    //Show dialog and update patient, Create default follow up
                    if (daysBetweenDate > 30) {
                        DataHelpers.configureDialog(new AlertDialog.Builder(_this), "", false, "Patient will be referred to COPD clinic.")
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    // Either answer stores procedureDate as the last ask and saves
                                    // the patient locally, so the 30-day window restarts from this
                                    // procedure.
                                    public void onClick(DialogInterface dialog, int whichButton) {

                                        //Update the lastCopdAsked date
                                        p.setLastCopdAsked(procedureDate);
                                        p.setCacheChanged(true);
                                        p.setUpdateRemote(true);
                                        SaveUtil.savePatient(p);
                                        // The remote save runs only when online; otherwise the
                                        // patient stays flagged with setUpdateRemote(true).
                                        if (isOnline())
                                        {
                                            AppSingleton.getInstance().getSyncEngine().getPatientScreenPatientHelper().saveOrUpdatePatient(p);
                                        }
                                        onClose();
                                    }
                                })
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        //Update the lastCopdAsked date
                                        p.setLastCopdAsked(procedureDate);
                                        p.setCacheChanged(true);
                                        p.setUpdateRemote(true);
                                        SaveUtil.savePatient(p);
                                        PatientHelper patientHelper = AppSingleton.getInstance().getSyncEngine().getPatientScreenPatientHelper();
                                        if (isOnline())
                                        {
                                            patientHelper.saveOrUpdatePatient(p);
                                        }

                                        //Add follow up
                                        String followUpClinic = "COPD Clinic - Auto generated via charge entry.";
                                        // The follow-up request is sent whether or not the device
                                        // is online, using the fixed clinic text above.
                                        patientHelper.sendRequestFollowUpForPatientByKey(p.getPatientId(), followUpClinic);

                                        onClose();
                                    }
                                })
                                .show();

                        // Returning here leaves closing to the dialog buttons; each calls onClose
                        // itself, so the screen stays open until the user answers.
                        return;
                    }
                }
            }
        }

        onClose() ;
    }

    public String getCptNumber() {
        return m_cptNumber;
    }

    public String getIcd1Number() {
        return m_icd1Number;
    }

    public String getIcd2Number() {
        return m_icd2Number;
    }

    public String getIcd3Number() {
        return m_icd3Number;
    }

    public String getIcd4Number() {
        return m_icd4Number;
    }


    /**
     * Maps slot 1 to 4 to the ICD fields; any other slot gives "".
     */
    public String getIcdNumber(int slot)
    {
        String s = "";
        switch (slot) {
            case 1:
                s = getIcd1Number();
                break;
            case 2:
                s = getIcd2Number();
                break;
            case 3:
                s = getIcd3Number();
                break;
            case 4:
                s = getIcd4Number();
                break;

        }
        return s ;
    }

    /**
     * Takes slot ids, not list positions; any id without a case, such as SELECTED_UNKNOWN, gets an
     * empty label.
     */
    public final String getSlotLabel(int slot)
    {
        String s = "";
        switch (slot) {
            case 0:
                s = "CPT";
                break;
            case SELECTED_MOD1:
                s = "Modifier 1";
                break;
            case SELECTED_MOD2:
                s = "Modifier 2";
                break;
            case 3:
                s = "Modifier 3";
                break;
            case SELECTED_ICD1:
                s = "ICD 1";
                break;
            case SELECTED_ICD2:
                s = "ICD 2";
                break;
            case 6:
                s = "ICD 3";
                break;
            case SELECTED_ICD4:
                s = "ICD 4";
                break;
        }
        return s ;
    }

    public final boolean isSlotLocked(int slot)
    {
        boolean b = false ;
        switch (slot) {
        }
        return b ;
    }

    /**
     * Every id from SELECTED_CPT to SELECTED_ICD4 is editable, so only SELECTED_UNKNOWN or ids
     * outside that range return false.
     */
    public final boolean isSlotEditable(int slot)
    {
        boolean b = false ;
        switch (slot) {
            case SELECTED_CPT:
            case SELECTED_MOD1:
            case SELECTED_MOD2:
            case 3:
            case SELECTED_ICD1:
            case SELECTED_ICD2:
            case 6:
            case SELECTED_ICD4:
                b = true ;
                break;
            default:
                b = false ;
                break;
        }
        return b ;
    }


    public String getMod1Number() {
        return m_mod1Number;
    }

    public String getMod2Number() {
        return m_mod2Number;
    }

    public String getMod3Number() {
        return m_mod3Number;
    }

    /**
     * Maps slot 1 to 3 to the modifier fields; any other slot gives "".
     */
    public String getModNumber(int slot)
    {
        String s = "";
        switch (slot) {
            case 1:
                s = getMod1Number();
                break;
            case 2:
                s = getMod2Number();
                break;
            case 3:
                s = getMod3Number();
                break;
        }
        return s ;
    }


    public boolean isM_complete() {
        return m_complete;
    }

    /**
     * The result code tells the calling activity whether the entry was saved (DONE) or abandoned
     * (BACK).
     */
    public void onClose() {
        if (m_complete) setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_DIRECT_ENTRY_DONE);
        else
            setResult(ActivityDataManager.RESULT_CODE_DRILLDOWN_DIRECT_ENTRY_BACK);

        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        View root = LayoutInflater.from(this).inflate(R.layout.patient_details_activity, null);
        listView = (ListView) root.findViewById(android.R.id.list);
        listView.setItemsCanFocus(true);
        // The adapter reads rows directly, so rows can still be filled after it is attached, as
        // long as refreshListViewData runs afterwards.
        listView.setAdapter(new SlotAdapter(this, R.layout.patient_details_item));

        // Reset so an entry only reports DONE after a save in this instance.
        m_complete = false ;

        this.setTitle(getResources().getString(R.string.TITLE_CPT_ENTRY_SCREEN));
        patientManager.getCurrentPatient();

        setContentView(root);

        rows.removeAllElements();

        // Adds -1 through 7, giving nine rows; the -1 at position 0 becomes the patient header.
        for(int i=SELECTED_UNKNOWN;i<SELECTED_LAST ; i++)
        {
            rows.add(new Integer(i));
        }

        refreshListViewData();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_action_save, menu);
        return true;
    }

    /**
     * The hardware back key closes without saving and reports BACK instead of letting the activity
     * finish by default.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                // Returning true consumes the key so the default back handling doesn't also finish
                // the activity.
                completeAndClose(false) ;
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_save_action: {
                // Save is the only action that builds a selection; the home arrow below behaves
                // like back.
                completeAndClose(true);
                return true;
            }
            case android.R.id.home:
                completeAndClose(false);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Renders rows: position 0 as the patient name header and every other position as a label plus
     * EditText bound to one slot.
     */
    public class SlotAdapter extends ArrayAdapter {
        public LayoutInflater inflater;
        /**
         * One watcher instance is shared by every row, so it has to work out its target slot from
         * selectedRow.
         */
        public CellTextWatcher watcher = new CellTextWatcher();

        public SlotAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);

            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return rows.size();
        }

        @Override
        public Object getItem(int position) {
            return rows.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated for each call and convertView is not reused, so the listeners
            // and tag below are attached to a fresh view each time.
            View row = null;

            if (position == 0)
            {
                row = inflater.inflate(R.layout.patient_name_header, null);
                TextView tv = (TextView)row.findViewById(R.id.patient_name_label);
                Patient p = patientManager.getCurrentPatient();
                tv.setText(p.getFirstName() + " " + p.getLastName());
            }
            else
            {
                row = inflater.inflate(R.layout.patient_details_item, null);

                TextView leftView = (TextView) row.findViewById(R.id.cellLeftView);
                EditText rightView = (EditText) row.findViewById(R.id.cellRightView);
                TextView rightViewReadonly = (TextView) row.findViewById(R.id.cellRightViewReadonly);
                Switch rightSwitch = (Switch) row.findViewById(R.id.cellRightSwitchButton);
                SegmentedRadioGroup rightSegmented = (SegmentedRadioGroup) row.findViewById(R.id.segmentedRightView);
                Button rightButton = (Button) row.findViewById(R.id.buttonRightView);

                leftView.setSingleLine();
                rightView.setSingleLine();

                // Records the touched row on ACTION_DOWN before any text is typed; returning false
                // lets the EditText still handle the touch itself.
                rightView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        final int action = event.getAction();

                        switch (action) {
                            case MotionEvent.ACTION_DOWN: {
                                final int file1position = (Integer) v.getTag();
                                selectedRow = file1position;
                                break;
                            }
                        }

                        return false;
                    }});

                rightView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onCellClicked(v);
                    }});

                rightView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        final int file1position = (Integer) v.getTag();
                        Integer e = (Integer) rows.get(file1position);

                        // On gaining focus, the row becomes the edit target and the cursor moves
                        // to the end of the existing text.
                        if (hasFocus) {
                            selectedRow = file1position;
                            EditText view = (EditText) v;
                            view.setSelection(view.getText().length());
                        }
                    }
                });

                // Converts the list position to its slot id, so position 1 gives SELECTED_CPT and
                // position 8 gives SELECTED_ICD4.
                Integer element = (Integer) rows.get(position);

                final boolean editable = isSlotEditable(element);
                final boolean locked = isSlotLocked(element);
                String labelStr = getSlotLabel(element);
                String valueStr = "";

                leftView.setText(labelStr);
                rightView.setFocusable(editable);
                // The tag stores the list position, not the slot id; the listeners read it back to
                // set selectedRow.
                rightView.setTag(new Integer(position));

                switch(element)
                {
                    case SELECTED_MOD1:
                        valueStr = m_mod1Number ;
                        break;
                    case SELECTED_MOD2:
                        valueStr = m_mod2Number ;
                        break;
                    case SELECTED_MOD3:
                        valueStr = m_mod3Number ;
                        break;
                    case SELECTED_ICD1:
                        valueStr = m_icd1Number ;
                        break;
                    case SELECTED_ICD2:
                        valueStr = m_icd2Number ;
                        break;
                    case SELECTED_ICD3:
                        valueStr = m_icd3Number ;
                        break;
                    case SELECTED_ICD4:
                        valueStr = m_icd4Number ;
                        break;
                    case SELECTED_CPT:
                        valueStr = m_cptNumber ;
                        break;
                }

                rightView.setVisibility(View.VISIBLE);
                rightViewReadonly.setVisibility(View.INVISIBLE);
                rightSwitch.setVisibility(View.INVISIBLE);
                rightSegmented.setVisibility(View.INVISIBLE);
                rightButton.setVisibility(View.INVISIBLE);

                // The watcher is removed while the stored value is written back, so that filling
                // the field does not fire onTextChanged and copy it into the slot of whatever row
                // is selected.
                rightView.removeTextChangedListener(watcher);
                rightView.setText(valueStr);
                rightView.addTextChangedListener(watcher);

                // The readonly view was hidden just above, so this branch runs for every slot row.
                if (rightViewReadonly.getVisibility() == View.INVISIBLE) {

                    if (editable) {
                        row.setOnClickListener(new EditClickListener(rightView));
                    } else {
                        row.setOnClickListener(new ClearFocusClickListener(rightView));
                    }

                }
            }

            return row;
        }

        @Override
        public int getViewTypeCount() {
            return super.getViewTypeCount();
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return (rows.size() == 0);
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
        public boolean isEnabled(int position) {
            return true;
        }

        /**
         * Ignores any slot without a case, such as SELECTED_UNKNOWN, so text can't be stored for
         * the header.
         */
        public final void setSlotValue(int slot, String valueStr)
        {
            switch(slot)
            {
                case SELECTED_CPT:
                    m_cptNumber = valueStr ;
                    break;
                case SELECTED_MOD1:
                    m_mod1Number = valueStr ;
                    break;
                case SELECTED_MOD2:
                    m_mod2Number = valueStr ;
                    break;
                case SELECTED_MOD3:
                    m_mod3Number = valueStr ;
                    break;
                case SELECTED_ICD1:
                    m_icd1Number = valueStr ;
                    break;
                case SELECTED_ICD2:
                    m_icd2Number = valueStr ;
                    break;
                case SELECTED_ICD3:
                    m_icd3Number = valueStr ;
                    break;
                case SELECTED_ICD4:
                    m_icd4Number = valueStr ;
                    break;
            }
        }

        /**
         * Marks the clicked row as the edit target; for the editable slots 0 to 7 it does nothing
         * more.
         */
        public void onCellClicked(View v) {
            final int file1position = (Integer) v.getTag();
            selectedRow = file1position;
            Integer element = (Integer) rows.get(file1position);
            final boolean editable = isSlotEditable(element);

            if (editable == false)	{
                toggleSelectedItem(listView.getChildAt(file1position), file1position);
            }
        }

        public class CellTextWatcher implements TextWatcher {

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Guards against edits made before any row was selected, and against a stale
                // index.
                if (selectedRow < 0 || selectedRow >= rows.size())
                {
                    return ;
                }

                // Uses selectedRow rather than the changed field's own tag, so the value lands in
                // whichever row was last touched, clicked or focused.
                Integer element = (Integer) rows.get(selectedRow);
                setSlotValue(element, s.toString());
            }
        }

        public class EditClickListener implements View.OnClickListener {
            public EditText editText = null;

            public EditClickListener(EditText et) {
                this.editText = et;
            }

            @Override
            public void onClick(View v) {
                // The tag gives the row position, which becomes the target before focus moves to
                // the field so the watcher writes to this slot.
                final int file1position = (Integer) editText.getTag();
                selectedRow = file1position;
                editText.requestFocus();
                showKeyboard(editText);
            }
        }


        public class ClearFocusClickListener implements View.OnClickListener {
            public EditText editText = null;

            public ClearFocusClickListener(EditText et) {
                this.editText = et;
            }

            @Override
            public void onClick(View v) {
                // Focus is cleared before the row is selected and then given to the tapped row
                // view, so that no EditText keeps focus.
                clearFocus();

                onCellClicked(editText);
                v.requestFocus();
            }
        }
    }

    public void refreshListView()
    {
        // Redraws the visible rows from the current fields without telling observers that the data
        // set changed.
        listView.invalidateViews() ;
    }

    public void refreshListViewData()
    {
        SlotAdapter a = (SlotAdapter)(listView.getAdapter());
        if(a != null)
        {
            // Without an attached adapter there is nothing to refresh and the call does nothing.
            a.notifyDataSetInvalidated();
        }
    }

    public void setCptNumber(String m_cptNumber) {
        this.m_cptNumber = m_cptNumber;
    }

    public void setIcd1Number(String m_icd1Number) {
        this.m_icd1Number = m_icd1Number;
    }

    public void setIcd2Number(String m_icd2Number) {
        this.m_icd2Number = m_icd2Number;
    }

    public void setIcd3Number(String m_icd3Number) {
        this.m_icd3Number = m_icd3Number;
    }

    public void setIcd4Number(String m_icd4Number) {
        this.m_icd4Number = m_icd4Number;
    }

    public void setM_complete(boolean m_complete) {
        this.m_complete = m_complete;
    }

    public void setMod1Number(String m_mod1Number) {
        this.m_mod1Number = m_mod1Number;
    }

    public void setMod2Number(String m_mod2Number) {
        this.m_mod2Number = m_mod2Number;
    }

    public void setMod3Number(String m_mod3Number) {
        this.m_mod3Number = m_mod3Number;
    }

    /**
     * Only records the position; v is not used.
     */
    public void toggleSelectedItem(View v, int selectedPosition) {
        selectedRow = selectedPosition;
    }
}
