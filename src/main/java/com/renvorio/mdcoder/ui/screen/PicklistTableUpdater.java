package com.renvorio.mdcoder.ui.screen;

import app.util.DataHelpers;

import com.renvorio.mdcoder.dao.model.UdfValue;
import com.renvorio.mdcoder.ui.component.UdfField;
import com.renvorio.mdcoder.util.PicklistUtil;
import com.renvorio.mdcoder.util.UDFValueComparator;
import com.meltenix.mdchatter.dao.model.User;
import com.zentedor.mdcoder.util.BigVector;

import java.util.HashMap;

/**
     * This runnable will take the list and show it on the screen. This handles the portion of updating the UI thread
     */
    public class PicklistTableUpdater implements Runnable
    {
        private final BigVector vector;
        private final MultiSelectListScreen screen;

        /**
         * Creates an updater for the given screen and values
         * @param screen instance of the screen to update
         * @param newValues instance of the list of values once mapped
         */
        public PicklistTableUpdater(MultiSelectListScreen screen, BigVector newValues)
        {
            this.screen = screen;
            this.vector = newValues;
        }
        
        /**
         * Using a collection of mapped values, which asynchronously load into UI
         */
        @Override
        public void run()
        {
            // A null vector leaves displayItems unchanged and only tells the adapter to refresh.
            if(vector != null)
            {
                int rowCount = 0;
                
                // Clear the old array of list data
                screen.displayItems.removeAll();
                int tableSize = vector.size();
                
                // Only the first element is checked. A list that starts with a User is treated as
                // all users; any other list must hold only UdfValues.
                if(tableSize > 0 && vector.get(0) instanceof User)
                {
                    UdfField userField = PicklistUtil.convertUsersToUdfFieldWithValues(vector);
                    DataHelpers.addUdfValues(userField, screen.displayItems);
                }
                else
                {
                    HashMap<String,Integer> headerMap = new HashMap<String,Integer>();

                    // Holds the vector's lock while sorting it in place. The caller's vector, such
                    // as the screen's values, ends up sorted.
                    synchronized(vector)
                    {
                        // Sort the values and insert a header row before each new sort group
                        int choiceLength = vector.size();
                        vector.sortTheList(new UDFValueComparator());
                        for(int i = 0; i < choiceLength; ++i)
                        {
                            UdfValue choice = (UdfValue) vector.get(i);
                            String sortValue = PicklistUtil.getSortFieldValue(choice);

                            // After sorting, each sort group is contiguous, so every group gets
                            // one header just before its first row. For example, values with sort
                            // keys A, A, B give: "A", A1, A2, "B", B1.
                            if(!headerMap.containsKey(sortValue))
                            {
                                // Add a new header that won't be used for indexing and will be used for anchoring the list
                                headerMap.put(sortValue, rowCount);
                                screen.displayItems.add(sortValue);
                                rowCount++;
                            }

                            // Add the regular row
                            screen.displayItems.add(choice);

                            rowCount++;
                        }
                    }
                }
                
                // Checkboxes are rebuilt after displayItems so they stay index-aligned with the
                // new rows.
                screen.refreshCheckboxes();
            }

            screen.refreshListViewData();
        }
    }
