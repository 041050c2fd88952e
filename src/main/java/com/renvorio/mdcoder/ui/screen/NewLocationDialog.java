/*
 * Builds and shows a modal AlertDialog for naming a location and choosing one PosCode from a
 * single-choice list. Callers set inpatientOrAmbulatory, office and location, then call
 * queryForInfo, which fills posCodes, pre-selects one entry, writes that choice into location and
 * shows the dialog built from the newlocation layout. The selection is held in each PosCode's
 * markForDeletion flag; toggleSelectedItem keeps one entry marked and the adapter draws it as a
 * checkbox image. Save copies the typed name and the first marked code into location and calls
 * onDone, which either reports to the listener or shows an error and reopens the dialog.
 */
package com.renvorio.mdcoder.ui.screen;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;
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
import com.renvorio.mdcoder.dao.model.PosCode;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.Location;

import java.util.ArrayList;

public class NewLocationDialog {
    /**
     * When false, rows hide the checkbox column and taps no longer change the selection.
     */
    public boolean editable;
    public Dialog dialog;
    public NewLocationDialogListener listener;
    public ListView listView;
    public Context context;
    /**
     * Compared case-insensitively with "inpatient"; any other value takes the ambulatory branch of
     * queryForInfo.
     */
    public String inpatientOrAmbulatory;
    public boolean office;
    public Location location;
    /**
     * Rebuilt on every queryForInfo call, and the adapter reads straight from this list, so
     * changes show after a refresh.
     */
    public ArrayList<PosCode> posCodes;

    /**
     * ArrayAdapter whose own item storage is left empty; count, items and emptiness all come from
     * the outer posCodes list.
     */
    public class PosCodeAdapter extends ArrayAdapter {
        public LayoutInflater inflater;

        public PosCodeAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return NewLocationDialog.this.posCodes.size();
        }

        @Override
        public Object getItem(int position) {
            return NewLocationDialog.this.posCodes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return (long) position;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isEmpty() {
            return NewLocationDialog.this.posCodes.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int enabled) {
            return true;
        }

        /**
         * Row sizes come from getDialogWidth: when editable, 40 units go to the checkbox and the
         * text takes the rest, e.g. a width of 360 leaves 320 for text; otherwise the checkbox is
         * sized 0 by 0 and the text gets the full width.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.checkboxlistcell, null);
            }
            ImageView checkBox = (ImageView) convertView.findViewById(R.id.patientcheckbox);
            LinearLayout linearLayout = (LinearLayout) convertView.findViewById(R.id.patientInfoLayout);
            TextView textView1 = (TextView) convertView.findViewById(R.id.patientInfoTopView);
            TextView textView2 = (TextView) convertView.findViewById(R.id.patientInfoBottomView);
            textView1.setSingleLine();
            textView2.setSingleLine();
            if (NewLocationDialog.this.editable) {
                MDCoderBaseScreen.setTableRowViewSize(linearLayout, NewLocationDialog.this.getDialogWidth() - 40, 40);
                MDCoderBaseScreen.setTableRowViewSize(checkBox, 40, 40);
                MDCoderBaseScreen.setLinearLayoutViewSize(textView1, NewLocationDialog.this.getDialogWidth() - 40, 20);
                MDCoderBaseScreen.setLinearLayoutViewSize(textView2, NewLocationDialog.this.getDialogWidth() - 40, 20);
                MDCoderBaseScreen.setAbsListLayoutViewSize(convertView, NewLocationDialog.this.getDialogWidth(), 40);
            } else {
                MDCoderBaseScreen.setTableRowViewSize(linearLayout, NewLocationDialog.this.getDialogWidth(), 40);
                MDCoderBaseScreen.setTableRowViewSize(checkBox, 0, 0);
                MDCoderBaseScreen.setLinearLayoutViewSize(textView1, NewLocationDialog.this.getDialogWidth(), 20);
                MDCoderBaseScreen.setLinearLayoutViewSize(textView2, NewLocationDialog.this.getDialogWidth(), 20);
                MDCoderBaseScreen.setAbsListLayoutViewSize(convertView, NewLocationDialog.this.getDialogWidth(), 40);
            }
            PosCode pCode = (PosCode) NewLocationDialog.this.posCodes.get(position);
            if (pCode != null) {
                if (NewLocationDialog.this.editable) {
                    checkBox.setVisibility(View.VISIBLE);
                    // The checkbox image reflects markForDeletion, which this dialog uses as the
                    // selected flag.
                    checkBox.setImageBitmap(BitmapFactory.decodeResource(NewLocationDialog.this.context.getResources(), pCode.isMarkForDeletion() ? R.drawable.checkboxon : R.drawable.checkboxoff));
                } else {
                    checkBox.setVisibility(View.INVISIBLE);
                }
                textView1.setText(pCode.getDesc());
                // Cleared on every bind because a recycled row may still hold text from earlier.
                textView2.setText("");
            } else {
                checkBox.setVisibility(View.INVISIBLE);
                textView1.setTag("");
                textView2.setTag("");
            }
            return convertView;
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
        public int getViewTypeCount() {
            return super.getViewTypeCount();
        }
    }

    /**
     * dialog and context stay null until queryForInfo runs; location starts as an empty Location.
     */
    public NewLocationDialog() {
        this.dialog = null;
        this.listener = null;
        this.editable = true;
        this.context = null;
        this.inpatientOrAmbulatory = "inpatient";
        this.office = true;
        this.location = new Location();
        this.posCodes = new ArrayList();
    }

    /**
     * Converts the full display width in pixels into scaled units, e.g. 1080 px with a scale of
     * 3.0 gives 360. The dialog field must already be assigned, which queryForInfo does before
     * show, so rows bound after that can call this.
     */
    public final int getDialogWidth() {
        DisplayMetrics display = new DisplayMetrics();
        this.dialog.getWindow().getWindowManager().getDefaultDisplay().getMetrics(display);
        return (int) (((float) display.widthPixels) / MDCoderBaseScreen.scale);
    }

    public String getInpatientOrAmbulatory() {
        return this.inpatientOrAmbulatory;
    }

    public Location getLocation() {
        return this.location;
    }

    public boolean isOffice() {
        return this.office;
    }

    /**
     * Relies on the listener stored by queryForInfo.
     */
    public void onCancel() {
        this.listener.newLocationDialogListenerDialogCanceled(this);
    }

    /**
     * Both the name and the code must be non-empty. On failure the OK button rebuilds the whole
     * dialog through queryForInfo; the name was already saved into location, so the new dialog
     * shows it again.
     */
    public void onDone() {
        if (StringUtil.isEmpty(this.location.getDesc()) || StringUtil.isEmpty(this.location.getPosCode())) {
            new AlertDialog.Builder(this.context).setMessage("Invalid location name entered.").setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    NewLocationDialog.this.queryForInfo(NewLocationDialog.this.context, NewLocationDialog.this.listener);
                }
            }).show();
        } else {
            this.listener.newLocationDialogListenerDialogDone(this);
        }
    }

    /**
     * Stores the context and listener used later by onDone and onCancel, so this must run before
     * either of them.
     */
    public void queryForInfo(Context _context, NewLocationDialogListener _listener) {
        String posType;
        this.listener = _listener;
        this.context = _context;
        this.posCodes.clear();
        // Only the ambulatory non-office case offers a choice. The other three combinations give a
        // single entry (Office, or Inpatient Hospital for inpatient non-office) that is marked and
        // forced into location, replacing any earlier code.
        if ("inpatient".equalsIgnoreCase(this.inpatientOrAmbulatory)) {
            if (this.office) {
                posType = "Office";
                PosCode posCode = new PosCode();
                posCode.setDesc(posType);
                this.posCodes.add(posCode);
                posCode.setMarkForDeletion(true);
                this.location.setPosCode(posType);
            } else {
                posType = "Inpatient Hospital";
                PosCode posCode = new PosCode();
                posCode.setDesc(posType);
                this.posCodes.add(posCode);
                posCode.setMarkForDeletion(true);
                this.location.setPosCode(posType);
            }
        } else if (this.office) {
            posType = "Office";
            PosCode posCode = new PosCode();
            posCode.setDesc(posType);
            this.posCodes.add(posCode);
            posCode.setMarkForDeletion(true);
            this.location.setPosCode(posType);
        } else {
            // Records whether the location's current code matched one of the first two options,
            // which decides whether Outpatient becomes the default.
            boolean found = false;
            posType = "Emergency Room - Hospital";
            PosCode posCode = new PosCode();
            posCode.setDesc(posType);
            this.posCodes.add(posCode);
            if (StringUtil.isSame(this.location.getPosCode(), posType)) {
                posCode.setMarkForDeletion(true);
                found = true;
            }
            // E.g. a location code of "Emergency Room - Hospital" marks the first entry and sets
            // found, so Outpatient is left unmarked and the code is kept.
            posType = "Urgent Care Facility";
            posCode = new PosCode();
            posCode.setDesc(posType);
            this.posCodes.add(posCode);
            if (StringUtil.isSame(this.location.getPosCode(), posType)) {
                posCode.setMarkForDeletion(true);
                found = true;
            }
            posType = "Outpatient Hospital";
            posCode = new PosCode();
            posCode.setDesc(posType);
            this.posCodes.add(posCode);
            // Outpatient is the default when no other code matches
            if (StringUtil.isSame(this.location.getPosCode(), posType) || !found) {
                posCode.setMarkForDeletion(true);
                this.location.setPosCode(posType);
            }
        }
        View dialogLayout = LayoutInflater.from(_context).inflate(R.layout.newlocation, null);
        this.listView = (ListView) dialogLayout.findViewById(R.id.infoPosListView);
        this.listView.setItemsCanFocus(true);
        this.listView.setAdapter(new PosCodeAdapter(this.context, R.layout.checkboxlistcell));
        TextView textview = (TextView) dialogLayout.findViewById(R.id.txtLocation);
        textview.setText(this.location.getDesc());
        // As an ARGB int, -1 is opaque white.
        textview.setTextColor(-1);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
                // toggleSelectedItem works from the position alone; the child view it is passed is
                // not read.
                NewLocationDialog.this.toggleSelectedItem(NewLocationDialog.this.listView.getChildAt(i), i);
            }
        });
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so
        // only the two buttons end it. Because AlertDialog buttons dismiss the dialog, a failed
        // validation reopens a new dialog rather than keeping this one.
        this.dialog = new AlertDialog.Builder(_context).setTitle("New Location").setView(dialogLayout).setCancelable(false).setPositiveButton("Save", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((Dialog) dialog).setCancelable(false);
                // Reads the name as it stands when Save is pressed.
                TextView textview = (TextView) ((Dialog) dialog).findViewById(R.id.txtLocation);
                NewLocationDialog.this.location.setDesc(textview.getText().toString());
                // The first marked entry wins; if none is marked, location keeps the code
                // queryForInfo set.
                int i = 0;
                while (i < NewLocationDialog.this.posCodes.size()) {
                    PosCode posCode = (PosCode) NewLocationDialog.this.posCodes.get(i);
                    if (posCode.isMarkForDeletion()) {
                        NewLocationDialog.this.location.setPosCode(posCode.getDesc());
                        break;
                    }
                    i++;
                }
                NewLocationDialog.this.onDone();
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                NewLocationDialog.this.onCancel();
            }
        }).create();
        this.dialog.show();
    }

    /**
     * Redraws visible rows from the current flags without signalling a data change.
     */
    public void refreshListView() {
        this.listView.invalidateViews();
    }

    /**
     * Tells observers the data is invalid so the list rebinds its rows.
     */
    public void refreshListViewData() {
        ArrayAdapter lAdapter = (PosCodeAdapter) this.listView.getAdapter();
        if (lAdapter != null) {
            lAdapter.notifyDataSetInvalidated();
        }
    }

    /**
     * Null or empty falls back to "inpatient"; any other non-empty value, e.g. "ambulatory",
     * selects the non-inpatient branch.
     */
    public void setInpatientOrAmbulatory(String inpatientOrAmbulatory) {
        if (StringUtil.isEmpty(inpatientOrAmbulatory)) {
            inpatientOrAmbulatory = "inpatient";
        }
        this.inpatientOrAmbulatory = inpatientOrAmbulatory;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void setOffice(boolean office) {
        this.office = office;
    }

    /**
     * Keeps single selection by clearing every flag and then marking the tapped one; a position
     * outside posCodes throws. When not editable nothing changes, but the list is still redrawn.
     */
    public void toggleSelectedItem(View view, int position) {
        if (this.editable) {
            for (int i = 0; i < this.posCodes.size(); i++) {
                ((PosCode) this.posCodes.get(i)).setMarkForDeletion(false);
            }
            ((PosCode) this.posCodes.get(position)).setMarkForDeletion(true);
        }
        refreshListView();
    }

    /**
     * Done is only reported after the name and code pass validation; receivers read the result
     * through getLocation.
     */
    public interface NewLocationDialogListener {
        void newLocationDialogListenerDialogCanceled(NewLocationDialog newLocationDialog);

        void newLocationDialogListenerDialogDone(NewLocationDialog newLocationDialog);
    }
}
