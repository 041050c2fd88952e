package com.renvorio.mdcoder.ui.screen;
import android.database.DataSetObserver;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SectionIndexer;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.ui.dialog.TwoButtonActionSheetDialog;
import com.renvorio.mdcoder.util.StringUtil;
import com.renvorio.mdcoder.util.SynchronizedQueue;
import com.meltenix.mdchatter.remotting.MessageWebServiceCallback;
import java.util.ArrayList;

public class PatientsScreen extends GpsAwareScreen implements TwoButtonActionSheetDialog.TwoButtonActionSheetDialogListener, SingleItemPickerDialog.SingleItemPickerDialogListener, MessageWebServiceCallback 
{
    public Button actionButton;
    public boolean searchActive = false;
    public EditText searchEditText = null;
	
    public MDTVector patients;
    public ArrayList<String> itemKeys;
    public SynchronizedQueue syncQueue;
    public int selectedIndex;
    
    public class PatientListAdapter extends ArrayAdapter implements SectionIndexer {
        
        public int getSectionForPosition(int pos)
        {
            // Every position maps to section 1, whatever itemKeys holds; with fewer than two keys
            // that index lies outside the getSections array.
            return 1;
        }
                
        public int getViewTypeCount()
        {
            return super.getViewTypeCount();
        }

        public boolean isEmpty()
        {
            synchronized (patients)
            {
                return patients.isEmpty();
            }
        }
        
        public boolean hasStableIds()
        {
            return true;
        }

        public void registerDataSetObserver(DataSetObserver observer)
        {
            super.registerDataSetObserver(observer);
        }

        public void unregisterDataSetObserver(DataSetObserver observer)
        {
            super.unregisterDataSetObserver(observer);
        }

        @Override
        public long getItemId(int pos) {
            // The id is the row position, so the row at position 3 always has id 3.
            return pos;
        }
        
        @Override
        public boolean areAllItemsEnabled() {
            return true;
        }

        @Override
        public boolean isEnabled(int pos) {
            return true;
        }
        
        public String[] getSections()
        {
            String[] indexString = null;
            
            synchronized (patients)
            {
                // Locks patients before itemKeys; any code that holds both locks must take them in
                // this same order, or two threads can deadlock.
                synchronized (itemKeys)
                {
                    // Copies the keys into a new array, so the sections returned do not change
                    // when itemKeys changes after the locks are released.
                    indexString = new String[itemKeys.size()];
                    
                    for(int i=0; i<itemKeys.size(); i++)
                    {
                        indexString[i] = itemKeys.get(i);
                    }
                }
            }
            return indexString;
        }
    }
    
    // Starts a search once the typed text holds both name parts; clears the results when the text is empty.
    public class SearchTextWatcher implements TextWatcher
    {
        @Override
        public void afterTextChanged(Editable s) 
        {
            if (StringUtil.isEmpty(searchEditText.getText().toString()))
            {
                actionButton.setVisibility(View.INVISIBLE);
                
                // Calls toggleSearch only when search is off, so repeated edits never switch
                // search mode back off.
                if (!searchActive)
                {
                    toggleSearch();
                }
                asyncClearSearchResult(true);
            }
            else
            {
                actionButton.setVisibility(View.VISIBLE);
                String[] result = StringUtil.splitName(searchEditText.getText().toString());
                // A text that yields only one name part shows the button but queues no search.
                if ((result[0] != null) && (result[1] != null))
                {
                    if (!searchActive)
                    {
                        toggleSearch();
                    }
                    asyncSearch(true);
                    // Resets the selection before queuing, so it starts at the first row of the
                    // new results.
                    selectedIndex = 0;
                    syncQueue.add(result);
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }
        
    }
}
