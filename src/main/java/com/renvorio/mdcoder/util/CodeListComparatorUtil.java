/*
 * Compares code-list entries (Keyword, ICD9, CPT, CodeListItem) by turning each one into a string
 * key and comparing the keys case-insensitively. The type of the first argument picks the branch
 * and the second argument is cast to the same type, so a list must hold one type only. sortByCode
 * chooses between description and number, ascending sets the direction, and includeCategory passes
 * the category, a comma and the key through DataHelpers.appendThree so the category takes part in
 * the key. CodeListUtil builds this comparator both to sort lists and to binary-search them.
 */
package com.renvorio.mdcoder.util;

import app.util.DataHelpers;

import com.renvorio.mdcoder.dao.model.Keyword;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.CodeListItem;
import com.zentedor.mdcoder.dao.model.ICD9;

import java.util.Comparator;

public class CodeListComparatorUtil implements Comparator {

    /**
     * Any value other than CodeListUtil.SORT_DESCRIPTION selects the number as the key.
     */
    public int sortByCode = CodeListUtil.SORT_DESCRIPTION;

    public boolean ascending = true;
    public boolean includeCategory = false;

    public CodeListComparatorUtil(int sortByCode, boolean ascending, boolean includeCategory) {
        this.sortByCode = sortByCode;
        this.ascending = ascending;
        this.includeCategory = includeCategory;
    }

    public int compare(Object o1, Object o2) {

        String s1 = null;
        String s2 = null;

        // Keywords always compare by description; sortByCode and includeCategory have no effect on
        // them.
        if(o1 instanceof Keyword) {
            Keyword k1 = (Keyword)o1;
            Keyword k2 = (Keyword)o2;
            s1 = k1.getDesc();
            s2 = k2.getDesc();
        } else if(o1 instanceof ICD9) {
            ICD9 icd1 = (ICD9)o1;
            ICD9 icd2 = (ICD9)o2;
            if(sortByCode ==  CodeListUtil.SORT_DESCRIPTION) {
                s1 = icd1.getDesc();
                s2 = icd2.getDesc();
            } else {
                s1 = icd1.getNumber();
                s2 = icd2.getNumber();
            }
            if(includeCategory) {
                StringBuilder sb = new StringBuilder();
                // A null category is replaced by a single space before the combined key is built.
                s1 = DataHelpers.appendThree(sb, icd1.getCategory() != null ? icd1.getCategory() : " ", ",", s1);
                sb = new StringBuilder();
                s2 = DataHelpers.appendThree(sb, icd2.getCategory() != null ? icd2.getCategory() : " ", ",", s2);
            }
        } else if(o1 instanceof CPT) {
            CPT c1 = (CPT)o1;
            CPT c2 = (CPT)o2;
            if(sortByCode ==  CodeListUtil.SORT_DESCRIPTION) {
                s1 = c1.getDesc();
                s2 = c2.getDesc();
            } else {
                s1 = c1.getNumber();
                s2 = c2.getNumber();
            }
            if(includeCategory) {
                StringBuilder sb = new StringBuilder();
                s1 = DataHelpers.appendThree(sb, c1.getCategory() != null ? c1.getCategory() : " ", ",", s1);
                sb = new StringBuilder();
                s2 = DataHelpers.appendThree(sb, c2.getCategory() != null ? c2.getCategory() : " ", ",", s2);
            }
        } else if(o1 instanceof CodeListItem) {
            CodeListItem item1 = (CodeListItem)o1;
            CodeListItem item2 = (CodeListItem)o2;
            if(sortByCode == CodeListUtil.SORT_DESCRIPTION) {
                s1 = item1.getDesc();
                s2 = item2.getDesc();
            } else {
                // fall back to the description when there is no number
                s1 = (item1.getNumber() != null) ? item1.getNumber() : item1.getDesc();
                s2 = (item2.getNumber() != null) ? item2.getNumber() : item2.getDesc();
            }
            if(includeCategory) {
                StringBuilder sb = new StringBuilder();
                s1 = DataHelpers.appendThree(sb, item1.getCategory() != null ? item1.getCategory() : " ", ",", s1);
                sb = new StringBuilder();
                s2 = DataHelpers.appendThree(sb, item2.getCategory() != null ? item2.getCategory() : " ", ",", s2);
            }
        }
        // Null keys, from a null description or number or from an element of an unlisted type,
        // become the empty string. An empty key sorts ahead of any non-empty key when ascending.
        if(s1 == null) {
            s1 = "";
        }
        if(s2 == null) {
            s2 = "";
        }
        // Both keys are upper-cased first, so "abc" and "ABD" compare as "ABC" against "ABD" and
        // give a negative result regardless of case.
        int ret = s1.toUpperCase().compareTo(s2.toUpperCase());
        // Descending order is produced by flipping the sign of the ascending result.
        if(!ascending)
            ret = -1*ret;
        return ret;
    }
}
