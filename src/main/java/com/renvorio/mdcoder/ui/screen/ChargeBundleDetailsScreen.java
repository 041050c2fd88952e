/*
 * Shows one bundle line item for review, with its modifiers, its ICD9 codes and its single CPT
 * code each in its own ListView. onCreate fetches the item from BundleManager and keeps the
 * vectors returned by getIcd9s and getModifiers in fields. It then wires three adapters that read
 * those fields rather than data handed to ArrayAdapter. Leaving by the back key or the action-bar
 * home icon goes through onCancel, which sets the bundle-codes-back result code, while onDone sets
 * the done code. refreshScreen invalidates all three lists so they redraw from the current
 * vectors.
 */
package com.renvorio.mdcoder.ui.screen;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renvorio.mdcoder.R;
import com.renvorio.mdcoder.dao.ActivityDataManager;
import com.renvorio.mdcoder.dao.BundleManager;
import com.zentedor.mdcoder.dao.model.BundleLineItem;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Modifier;
import com.zentedor.mdcoder.util.BigVector;

public class ChargeBundleDetailsScreen extends RpcAwareScreen {

    public ListView icd9ListView = null;
    public ListView cptListView = null;
    public ListView modifierListView = null;

    /**
     * The modifier and ICD9 adapters index straight into these two vectors, so both must be set
     * before the lists are first laid out.
     */
    public BigVector modifiers = null;
    public BigVector icd9s = null;
    public BundleLineItem bundleLineItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LayoutInflater li = LayoutInflater.from(this);
        View codingView = li.inflate(R.layout.bundle_codes_activity, null);

        setTitle("Bundle Line Item");

        // Fetched before any adapter is created, because the adapters' getCount and getView read
        // bundleLineItem, icd9s and modifiers.
        bundleLineItem = BundleManager.getReviewBundleLineItem();

        icd9s = bundleLineItem.getIcd9s();
        modifiers = bundleLineItem.getModifiers();

        // setup list view for modifiers
        modifierListView = (ListView) codingView.findViewById(R.id.list_modifier_table);
        // Lets focusable views inside each row take focus instead of the row itself.
        modifierListView.setItemsCanFocus(true);

        // The resource id passed here only reaches the superclass; the overridden getView inflates
        // draglistitem itself.
        modifierListView.setAdapter(new ModifierAdapter(this, R.layout.draglistitem));

        // setup list view for icd9 codes
        icd9ListView = (ListView) codingView.findViewById(R.id.list_icd_table);
        icd9ListView.setItemsCanFocus(true);

        icd9ListView.setAdapter(new Icd9Adapter(this, R.layout.draglistitem));

        // setup list view for cpt
        cptListView = (ListView) codingView.findViewById(R.id.list_cpt_table);
        cptListView.setItemsCanFocus(true);

        cptListView.setAdapter(new CptAdapter(this, R.layout.draglistitem));

        // The content view is set only after all three lists have been found on the inflated view
        // and given adapters; findViewById on codingView works before it is attached.
        setContentView(codingView);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and routed to onCancel, so the caller receives the back result
        // code rather than the default cancelled result that finish alone would give.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onCancel();
            return true;
        }

        return super.onKeyDown(keyCode, event);

    }

    public void onCancel() {
        // The result code must be set before finish so the calling activity receives it.
        setResult(ActivityDataManager.RESULT_CODE_BUNDLE_CODES_BACK);
        finish();
    }

    public void onDone() {
        setResult(ActivityDataManager.RESULT_CODE_BUNDLE_CODES_DONE);
        finish();
    }

    public void refreshScreen() {

        // Each adapter re-reads its vector in getCount and getView, so invalidating rebuilds the
        // rows from the vectors' current contents.
        modifierListView.invalidateViews();
        icd9ListView.invalidateViews();
        cptListView.invalidateViews();
    }

    /**
     * Menu button handling
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

        case android.R.id.home:
            // app icon in action bar clicked
            onCancel();
            return true;

        default:
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * Adaptor for modifier list view
     * 
     */
    public class ModifierAdapter extends ArrayAdapter {

        public LayoutInflater inflater;

        /**
         * The superclass is given no items; getCount and getItem are overridden to read the
         * modifiers vector, so the ArrayAdapter's own list is not what is shown.
         */
        public ModifierAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The count follows modifiers.size() at the moment the list asks, so an empty vector
            // shows an empty list.
            return modifiers.size();
        }

        @Override
        public Object getItem(int position) {
            return modifiers.get(position);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reads through getModifierList, the same field getItem uses. A fresh row is inflated
            // on every call and convertView is ignored. The text is "number - desc", so number "A"
            // with desc "B" shows "A - B".
            Modifier modifier = (Modifier) getModifierList().get(position);
            View view = null;

            view = inflater.inflate(R.layout.draglistitem, null);

            TextView textView = (TextView) view.findViewById(R.id.dragListText);
            textView.setText(modifier.getNumber() + " - " + modifier.getDesc());

            ImageView imageView = (ImageView) view.findViewById(R.id.dragListImage);
            // INVISIBLE hides the drag image but still reserves its space in the row layout.
            imageView.setVisibility(View.INVISIBLE);

            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply the row positions.
            return position;
        }

        @Override
        public int getItemViewType(int position) {
            return 1;
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

    }

    
    private BigVector getModifierList() {
        return this.modifiers;
    }

    /**
     * Adapter to show Icd9 list view
     * 
     */
    public class Icd9Adapter extends ArrayAdapter {

        public LayoutInflater inflater;

        /**
         * As in ModifierAdapter, the superclass gets no items; the count and items come from the
         * icd9s vector instead.
         */
        public Icd9Adapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return icd9s.size();
        }

        @Override
        public Object getItem(int position) {
            return icd9s.get(position);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Same pattern as the modifier rows, with a fresh row per call and "number - desc"
            // text taken from the ICD9 entry at that position.
            ICD9 icd9 = (ICD9) getIcd9List().get(position);
            View view = null;
            view = inflater.inflate(R.layout.draglistitem, null);

            TextView textView = (TextView) view.findViewById(R.id.dragListText);
            textView.setText(icd9.getNumber() + " - " + icd9.getDesc()); 

            ImageView imageView = (ImageView) view.findViewById(R.id.dragListImage);
            imageView.setVisibility(View.INVISIBLE);

            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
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
        public boolean isEnabled(int position) {
            return true;
        }

    }

    private BigVector getIcd9List() {
        return this.icd9s;
    }

    /**
     * Adapter to hold cpt code list view
     * 
     */
    public class CptAdapter extends ArrayAdapter {

        public LayoutInflater inflater;

        public CptAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // There is always exactly one row, the reviewed line item's CPT code, and getItem and
            // getView ignore position.
            return 1;
        }

        @Override
        public Object getItem(int position) {
            return bundleLineItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            BundleLineItem itm = bundleLineItem;

            View view = null;
            
            view = inflater.inflate(R.layout.draglistitem, null);

            TextView textView = (TextView) view.findViewById(R.id.dragListText);
            // The CPT number and description come from the line item itself, not from a separate
            // vector.
            textView.setText(itm.getCptNumber() + " - " + itm.getCptDesc());

            ImageView imageView = (ImageView) view.findViewById(R.id.dragListImage);
            imageView.setVisibility(View.INVISIBLE);

            return view;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return true;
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
        public boolean isEnabled(int position) {
            return true;
        }

    }

}
