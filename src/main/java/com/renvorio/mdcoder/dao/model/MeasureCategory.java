/*
 * Groups the code sets of one measure category and builds charges from the selected ones.
 * createWithMap turns each vector under CatCodeSets into a MeasureSet, numbered from 1 in list
 * order. A category counts as selected only when its own flag is set and at least one of its sets
 * is selected. Deselecting the category cascades to every set.
 */
package com.renvorio.mdcoder.dao.model;

import java.util.Map;
import java.util.Vector;

public class MeasureCategory {

    public String key;
    public String nameStr;
    public MDTVector codeSets = new MDTVector();
    public boolean selected;
    public boolean incomplete;


    /**
     * CatId and CatName are cast to String. A missing CatCodeSets leaves the category with no
     * sets.
     */
    public static MeasureCategory createWithMap(Map byMap) {
        MeasureCategory target = new MeasureCategory();
        target.setKey((String) byMap.get("CatId"));
        target.setNameStr((String) byMap.get("CatName"));

        Vector vector = (Vector) byMap.get("CatCodeSets");
        if ( vector != null ) {
            int n = vector.size();
            for (int i=0; i<n ; i++ ) {
                MeasureSet element = MeasureSet.createWithVector( (Vector)vector.elementAt(i) );
                // Built keys are 1-based list positions, so the third vector becomes the set with
                // key 3.
                element.setBuiltKey(i+1);
                target.getCodeSets().addElement(element);
            }
        }
        return target;
    }

    /**
     * Collects the charges of each selected set in set order. The category's own flag is not
     * checked here, which is why Measure calls isSelected before calling this.
     */
    public MDTVector buildSelectedCharges() {
        MDTVector result = new MDTVector();
        for (int i=0; i<this.codeSets.size(); i++) {
            MeasureSet set = (MeasureSet) this.codeSets.elementAt(i);
            if ( set.isSelected() ) {
                Vector charges = set.buildCharges();
                if ( charges.size() > 0 )
                    result.addAll(charges);
            }
        }
        return result;
    }

    public MDTVector getCodeSets() {
        return this.codeSets;
    }

    public String getKey() {
        return this.key;
    }

    public String getNameStr() {
        return this.nameStr;
    }

    public boolean isSelected() {
        boolean anySelected = false;
        for (int i=0; i<codeSets.size() && !anySelected; i++) {
            MeasureSet set = (MeasureSet) this.codeSets.elementAt(i);
            if ( set.isSelected() )
                anySelected = true;
        }
        // For example, a flag of true with sets [false, true] gives true. A flag of true with all
        // sets false gives false, and so does a flag of false.
        return (anySelected && this.selected);
    }

    public boolean isIncomplete() {
        return this.incomplete;
    }


    public void setCodeSets(MDTVector value) {
        this.codeSets = value;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public void setNameStr(String value) {
        this.nameStr = value;
    }

    /**
     * Setting true leaves the sets as they are. After a clear, the category reads as unselected
     * until one of its sets is selected again.
     */
    public void setSelected(boolean value) {
        this.selected = value;
        if ( value == false ) {
            for (int i = 0; i < codeSets.size(); i++) {
                MeasureSet set = (MeasureSet) this.codeSets.elementAt(i);
                set.setSelected(value);
            }
        }
    }

    public void setIncomplete(boolean incomplete) {
        this.incomplete = incomplete;
    }
}
