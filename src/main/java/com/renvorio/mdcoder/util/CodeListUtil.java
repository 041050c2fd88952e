/*
 * Provides static entry points that sort code lists and find a code's index in them. Both paths
 * build a CodeListComparatorUtil from the same sortByCode, ascending and includeCategory values. A
 * binary search therefore only gives a meaningful index on a list sorted with identical values.
 * The shorter overloads pass includeCategory as false.
 */
package com.renvorio.mdcoder.util;

import com.renvorio.mdcoder.dao.model.Keyword;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.CodeListItem;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Modifier;
import com.zentedor.mdcoder.util.BigVector;

import java.util.Comparator;

public class CodeListUtil {
    /**
     * Values for the sortByCode argument; CodeListComparatorUtil treats anything except
     * SORT_DESCRIPTION as sorting by code.
     */
    public final static int SORT_DESCRIPTION = 0;
    public final static int SORT_CODE = 1;

    public CodeListUtil() {
    }

    public static int findIndexForCode(BigVector v, Object o2, int sortByCode, boolean ascending) {
       return findIndexForCode(v, o2, sortByCode, ascending, false);
    }

    /**
     * Returns at the first decisive element. A Keyword ends the scan with false, and any entry
     * with a non-empty category ends it with true. Example: [ICD9 without category, Keyword, CPT
     * with category] gives false.
     */
    public static boolean hasCategories(BigVector v) {
       if(v == null) return false;

       for(int i=0; i< v.size(); i++) {
          Object obj = v.get(i);
          if(obj instanceof Keyword) {

             return false;
          } else if(obj instanceof ICD9) {

             if(!StringUtil.isEmpty(((ICD9)obj).getCategory())) {

                return true;
             }
          } else if(obj instanceof CPT) {

             if(!StringUtil.isEmpty(((CPT)obj).getCategory())) {
                return true;
             }
          } else if(obj instanceof Modifier) {

             if(!StringUtil.isEmpty(((Modifier)obj).getCategory())) {
                return true;
             }
          } else if(obj instanceof CodeListItem) {

             if(!StringUtil.isEmpty(((CodeListItem)obj).getCategory())) {
                return true;
             }
          }
       }

       return false;
    }

    public static void sortCodes(BigVector v, int sortByCode, boolean ascending) {
       sortCodes(v, sortByCode, ascending, false);
    }

    public static int findIndexForCode(BigVector v, Object o2, int sortByCode, boolean ascending, boolean includeCategory) {
       Comparator c = new CodeListComparatorUtil(sortByCode, ascending, includeCategory);
       // Unlike sortCodes, there is no null check here, so v must not be null.
       return v.binarySearch(c, o2);
    }

    public static void sortCodes(BigVector v, int sortByCode, boolean ascending, boolean includeCategory) {
       // A null or empty list is left untouched.
       if(v == null || v.isEmpty()) return;
       Comparator c = new CodeListComparatorUtil(sortByCode, ascending, includeCategory);
       v.sortTheList(c);
    }

}
