/*
 * Describes one code within a measure set: a CPT, up to three modifiers, the transFacRvu,
 * transNonFacRvu and period strings, and an optional title label. createFromMap builds it from a
 * map of string values, buildCharge copies those values into a new Charge, and getLabel renders a
 * one-line text form. builtKey is the 1-based position assigned by the owning set. The incomplete
 * flag marks the placeholder code that Measure adds.
 */
package com.renvorio.mdcoder.dao.model;

import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Modifier;

import java.util.Map;

public class MeasureCode {

    public CPT cpt;
    public Modifier modifier1;
    public Modifier modifier2;
    public Modifier modifier3;
    public String transFacRvu;
    public String transNonFacRvu;
    public String period;
    /**
     * Not set by createFromMap, so it stays false unless setSelectable is called.
     */
    public boolean selectable;
    public int builtKey;
    /**
     * A back-reference to the owning set that neither createFromMap nor
     * MeasureSet.createWithVector fills.
     */
    public MeasureSet measureSet;
    public String mipsTitleLabel;
    public boolean incomplete;


    /**
     * CptNum and CptDesc fill the CPT. When the map holds the key MipsTitleLabel, the description
     * is replaced by the MipsCptLabel value, which is null if that second key is absent.
     */
    public static MeasureCode createFromMap(Map byMap) {
        MeasureCode target = new MeasureCode();
        CPT cpt = new CPT();
        cpt.setNumber((String) byMap.get("CptNum"));
        cpt.setDesc((String) byMap.get("CptDesc"));
        if (byMap.containsKey("MipsTitleLabel")) {
            cpt.setDesc((String) byMap.get("MipsCptLabel"));
            target.setMipsTitleLabel((String) byMap.get("MipsTitleLabel"));
        }
        target.setCpt(cpt);

        // A modifier is created only when its number is non-null, and its description may still be
        // null. The slots are independent, so a map with Mod1Num and Mod3Num but no Mod2Num leaves
        // modifier2 null between two filled slots.
        if (byMap.get("Mod1Num") != null) {
            Modifier modifier1 = new Modifier();
            modifier1.setNumber((String) byMap.get("Mod1Num"));
            modifier1.setDesc((String) byMap.get("Mod1Desc"));

            target.setModifier1(modifier1);
        }
        if (byMap.get("Mod2Num") != null) {
            Modifier modifier2 = new Modifier();
            modifier2.setNumber((String) byMap.get("Mod2Num"));
            modifier2.setDesc((String) byMap.get("Mod2Desc"));

            target.setModifier2(modifier2);
        }
        if (byMap.get("Mod3Num") != null) {
            Modifier modifier3 = new Modifier();
            modifier3.setNumber((String) byMap.get("Mod3Num"));
            modifier3.setDesc((String) byMap.get("Mod3Desc"));

            target.setModifier3(modifier3);
        }

        // These are copied as Strings and are null when their keys are missing.
        target.setTransFacRvu((String) byMap.get("CptTFRvu"));
        target.setTransNonFacRvu((String) byMap.get("CptTNFRvu"));
        target.setPeriod((String) byMap.get("CptPeriod"));
        return target;
    }

    /**
     * Requires cpt to be set, because its number and description are read without a null check.
     * Positions 1 to 3 on the Charge mirror modifier1 to modifier3, and an unset modifier leaves
     * its position untouched.
     */
    public Charge buildCharge() {
        Charge result = new Charge();

        result.setCpt(this.cpt.getNumber());
        result.setCptDesc(this.cpt.getDesc());

        if (this.modifier1 != null) {
            result.setModifier(1, this.modifier1.getNumber());
            result.setModifierDesc(1, this.modifier1.getDesc());
        }
        if (this.modifier2 != null) {
            result.setModifier(2, this.modifier2.getNumber());
            result.setModifierDesc(2, this.modifier2.getDesc());
        }
        if (this.modifier3 != null) {
            result.setModifier(3, this.modifier3.getNumber());
            result.setModifierDesc(3, this.modifier3.getDesc());
        }

        result.setTransFacRvu(this.transFacRvu);
        result.setTransNonFacRvu(this.transNonFacRvu);
        result.setPeriod(this.period);
        return result;
    }

    public int getBuiltKey() {
        return this.builtKey;
    }

    public CPT getCpt() {
        return this.cpt;
    }

    /**
     * For example, a cpt number A with description D and only modifier1 B gives "A (B,,) D". A
     * null cpt and no modifiers give " (,,) ".
     */
    public String getLabel() {
        return ((this.cpt != null ? this.cpt.getNumber() : "") +
                " (" +
                (this.modifier1 != null ? this.modifier1.getNumber() : "") + "," +
                (this.modifier2 != null ? this.modifier2.getNumber() : "") + "," +
                (this.modifier3 != null ? this.modifier3.getNumber() : "") + ") " +
                (this.cpt != null ? this.cpt.getDesc() : ""));
    }

    public MeasureSet getMeasureSet() {
        return this.measureSet;
    }

    public String getMipsTitleLabel() {
        return this.mipsTitleLabel;
    }

    public Modifier getModifier1() {
        return this.modifier1;
    }

    public Modifier getModifier2() {
        return this.modifier2;
    }

    public Modifier getModifier3() {
        return this.modifier3;
    }

    public String getPeriod() {
        return this.period;
    }

    public String getTransFacRvu() {
        return this.transFacRvu;
    }

    public String getTransNonFacRvu() {
        return this.transNonFacRvu;
    }

    public boolean isSelectable() {
        return this.selectable;
    }

    public void setBuiltKey(int value) {
        this.builtKey = value;
    }

    public void setCpt(CPT value) {
        this.cpt = value;
    }

    public void setMeasureSet(MeasureSet value) {
        this.measureSet = value;
    }

    public void setMipsTitleLabel(String value) {
        this.mipsTitleLabel = value;
    }

    public void setModifier1(Modifier value) {
        this.modifier1 = value;
    }

    public void setModifier2(Modifier value) {
        this.modifier2 = value;
    }

    public void setModifier3(Modifier value) {
        this.modifier3 = value;
    }

    public void setPeriod(String value) {
        this.period = value;
    }

    public void setSelectable(boolean value) {
        this.selectable = value;
    }

    public void setTransFacRvu(String value) {
        this.transFacRvu = value;
    }

    public void setTransNonFacRvu(String value) {
        this.transNonFacRvu = value;
    }

    public boolean isIncomplete() {
        return incomplete;
    }

    public void setIncomplete(boolean incomplete) {
        this.incomplete = incomplete;
    }
}
