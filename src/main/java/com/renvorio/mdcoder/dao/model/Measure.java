/*
 * Builds a measure from a map of values into a tree of categories, code sets and codes, and turns
 * the selected parts of that tree into Charge objects. createWithMap fills the categories through
 * MeasureCategory.createWithMap and then appends a synthetic incomplete category, which holds one
 * set with one placeholder code. Selection is layered. A measure counts as selected when its own
 * flag is set and either some category is selected or the measure is rejected. Clearing the
 * measure's flag cascades down to its categories and their sets. buildSelectedCharges walks the
 * selected categories and stamps each charge with this measure's number.
 */
package com.renvorio.mdcoder.dao.model;

import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.Charge;

import java.util.ArrayList;
import java.util.Map;
import java.util.Vector;

public class Measure {

    public String key;
    public String number;
    public String label;
    /**
     * getCategories returns this same MDTVector, so elements added through it, as createWithMap
     * does, land directly in this measure.
     */
    public MDTVector categories = new MDTVector();
    public String denominatorQuestions;
    public boolean selected;
    public boolean rejected;


    /**
     * Reads MeasureKey, MeasureNumber, MeasureLabel and MeasureDenominatorQuestions as Strings. A
     * missing key leaves the field null, and a value of another type fails at the cast.
     */
    public static Measure createWithMap(Map byMap) {
        Measure target = new Measure();

        target.setKey((String) byMap.get("MeasureKey"));
        target.setNumber((String) byMap.get("MeasureNumber"));
        target.setLabel((String) byMap.get("MeasureLabel"));
        target.setDenominatorQuestions((String) byMap.get("MeasureDenominatorQuestions"));

        // The incomplete category is added only when MeasureCategories is present. A map without
        // it yields a measure with no categories at all, not even the incomplete one.
        Vector vector = (Vector) byMap.get("MeasureCategories");
        if ( vector != null ) {
            int n = vector.size();
            for (int i=0; i<n ; i++ ) {
                // Each vector element must be a Map, and categories keep the vector's order.
                MeasureCategory element = MeasureCategory.createWithMap( (Map)vector.elementAt(i) );
                target.getCategories().addElement(element);
            }

            //--Add the Incomplete MeasureCategory at the end
            MeasureCategory incompleteCategory = new MeasureCategory();

            // Key -1 and the incomplete flag mark this synthetic category. It is placed after
            // every category read from the map, so isMarkedIncomplete can find it.
            incompleteCategory.setKey("-1");
            incompleteCategory.setNameStr("Data Completeness Not Met");
            incompleteCategory.setIncomplete(true);
            target.getCategories().addElement(incompleteCategory);

            // MeasureSet
            MeasureSet measureSet = new MeasureSet();
            // Built key 1 matches the number MeasureCategory gives its first set, so this lone set
            // looks like set 1 of its category.
            measureSet.setBuiltKey(1);
            measureSet.setIncomplete(true);
            incompleteCategory.getCodeSets().addElement(measureSet);

            // Create an incomplete MeasureCode
            MeasureCode measureCode = new MeasureCode();
            // The placeholder code gets a non-null CPT because MeasureCode.buildCharge reads cpt
            // without a null check.
            measureCode.setCpt(new CPT());
            measureCode.getCpt().setNumber("MIPSX");
            measureCode.getCpt().setDesc("Data Completeness Not Met the Quality-Data Code or equivalent was not submitted.");
            measureCode.setMipsTitleLabel("Data Completeness Not Met the Quality-Data Code or equivalent was not submitted.");
            measureCode.setBuiltKey(1);
            // Empty strings rather than null are passed on into the Charge that buildCharge copies
            // these values to.
            measureCode.setPeriod("");
            measureCode.setTransFacRvu("");
            measureCode.setTransNonFacRvu("");
            measureCode.setIncomplete(true);
            measureSet.getCodes().addElement(measureCode);
        }
        return target;
    }

    /**
     * For each selected category in order, collects its charges and sets this measure's number on
     * every one before adding them to the result.
     */
    public MDTVector buildSelectedCharges() {
        MDTVector result = new MDTVector();
        for (int i=0; i<this.categories.size(); i++) {
            MeasureCategory category = (MeasureCategory) this.categories.elementAt(i);
            if ( category.isSelected() ) {
                ArrayList charges = category.buildSelectedCharges();
                for (int j=0; j<charges.size(); j++)
                    ((Charge)charges.get(j)).setMeasure( this.getNumber() );
                if ( charges.size() > 0)
                    result.addAll(charges);
            }
        }
        return result;
    }

    public MDTVector getCategories() {
        return this.categories;
    }

    public String getDenominatorQuestions() {
        return this.denominatorQuestions;
    }

    public String getKey() {
        return this.key;
    }

    public String getLabel() {
        return this.label;
    }

    public String getNumber() {
        return this.number;
    }

    /**
     * Returns true when any selected category carries the incomplete flag; the measure's own
     * selected flag is not consulted.
     */
    public boolean isMarkedIncomplete() {
        for (int i=0; i<categories.size(); i++) {
            MeasureCategory category = (MeasureCategory) this.categories.elementAt(i);
            if ( category.isSelected() && category.isIncomplete() )
                return true;
        }
        return false;
    }

    public boolean isRejected() {
        return this.rejected;
    }

    public boolean isSelected() {
        boolean anySelected = false;
        // The loop stops at the first selected category.
        for (int i=0; i<categories.size() && !anySelected; i++) {
            MeasureCategory category = (MeasureCategory) this.categories.elementAt(i);
            if ( category.isSelected() )
                anySelected = true;
        }
        // For example, selected true with no category selected and rejected true gives true.
        // Selected true with no category selected and rejected false gives false. Selected false
        // gives false whatever the categories or rejected hold.
        return ((anySelected && this.selected) || (this.rejected && this.selected));
    }

    public void setCategories(MDTVector value) {
        this.categories = value;
    }

    public void setDenominatorQuestions(String value) {
        this.denominatorQuestions = value;
    }

    public void setKey(String value) {
        this.key = value;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public void setNumber(String value) {
        this.number = value;
    }

    public void setRejected(boolean value) {
        this.rejected = value;
    }

    /**
     * Setting true only sets the flag. Setting false also deselects every category, and
     * MeasureCategory.setSelected(false) in turn deselects their sets, so isSelected then reads
     * false at every level.
     */
    public void setSelected(boolean value) {
        this.selected = value;
        if ( value == false ) { // We need to set rejected to false since we had unselected this measure
            this.rejected = false;
            for (int i = 0; i < categories.size(); i++) {
                MeasureCategory category = (MeasureCategory) this.categories.elementAt(i);
                category.setSelected(value);
            }
        }
    }

}
