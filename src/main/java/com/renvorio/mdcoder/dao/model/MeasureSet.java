/*
 * Holds an ordered list of MeasureCode entries that are selected together as one option within a
 * category. createWithVector builds the codes from a vector of maps, numbered from 1. buildCharges
 * turns every code into a Charge regardless of the codes' own flags, and getLabel produces the
 * set's text label. The selected flag is plain state: callers set it, and MeasureCategory's
 * cascade clears it.
 */
package com.renvorio.mdcoder.dao.model;

import app.util.DataHelpers;

import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.Charge;

import java.util.Map;
import java.util.Vector;

import org.apache.commons.lang3.StringUtils;

public class MeasureSet {

    public Vector codes = new Vector();
    public MeasureCategory measureCategory;
    public boolean selected;
    public int builtKey;

    public boolean isIncomplete() {
        return incomplete;
    }

    public void setIncomplete(boolean incomplete) {
        this.incomplete = incomplete;
    }

    /**
     * Marks the placeholder set that Measure appends to its incomplete category.
     */
    public boolean incomplete;

    /**
     * Each element must be a Map, and a null vector fails at size(). Codes get built keys 1 to n
     * in vector order.
     */
    public static MeasureSet createWithVector(Vector byVector) {
        MeasureSet target = new MeasureSet();

        Vector vector = byVector;
        int n = vector.size();
        for (int i=0; i<n ; i++ ) {
            MeasureCode element = MeasureCode.createFromMap( (Map)vector.elementAt(i) );
            element.setBuiltKey(i+1);
            target.getCodes().addElement(element);
        }
        return target;
    }

    /**
     * Every code contributes one charge, in list order, so an empty set gives an empty vector.
     */
    public Vector buildCharges() {
        Vector result = new Vector();
        for (int i=0; i<this.codes.size(); i++) {
            MeasureCode code = (MeasureCode) this.codes.elementAt(i);
            Charge charge = code.buildCharge();
            result.addElement(charge);
        }
        return result;
    }

    public int getBuiltKey() {
        return this.builtKey;
    }

    public Vector getCodes() {
        return this.codes;
    }

    /**
     * Returns the first non-blank title label found. Until one is found, each code's getLabel text
     * is appended, separated by CR LF, but reaching a titled code discards that text.
     */
    public String getLabel() {
        String mpipsLabel = "";

        for (int i=0; i<this.codes.size(); i++) {
            MeasureCode code = (MeasureCode) this.codes.elementAt(i);
            if (StringUtils.isNotBlank(code.getMipsTitleLabel())) {
                mpipsLabel = code.getMipsTitleLabel();
                break;
            }

            // For example, codes A untitled and B titled T give T. If both are untitled, the
            // result is A's label, CR LF, then B's label; the separator is added only once text
            // exists.
            if (!StringUtil.isEmpty(mpipsLabel))
                mpipsLabel = DataHelpers.concatTwo(mpipsLabel, "\r\n");
            mpipsLabel = DataHelpers.newBuilderFromString(mpipsLabel).append(code.getLabel()).toString();
        }
        return mpipsLabel;
    }

    public MeasureCategory getMeasureCategory() {
        return this.measureCategory;
    }

    public boolean isSelected() {
        return this.selected;
    }

    public void setBuiltKey(int value) {
        this.builtKey = value;
    }

    public void setCodes(Vector value) {
        this.codes = value;
    }

    public void setMeasureCategory(MeasureCategory value) {
        this.measureCategory = value;
    }

    public void setSelected(boolean value) {
        this.selected = value;
    }

}
