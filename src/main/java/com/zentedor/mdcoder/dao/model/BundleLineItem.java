/*
 * Holds one CPT line of a bundle as flat text fields: the CPT number, description and key, twelve
 * numbered diagnosis slots, three modifier slots, RVU strings, a period, the owning bundle key and
 * a selection flag. getIcd9s and getModifiers turn the filled numbered slots into BigVector lists
 * of ICD9 and Modifier objects, in slot order, through createIcd9 and createModifier.
 * getLabelString renders the same fields into one display line and reads the application settings
 * to decide whether the RVU part appears. No method changes any field, so the getters can be
 * called in any order.
 */
package com.zentedor.mdcoder.dao.model;

import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.util.BigVector;

import org.apache.commons.lang3.StringUtils;

public class BundleLineItem {

	/**
	 * Slots 9 to 12 of the twelve diagnosis slots; each Num and Desc pair is read together by
	 * getIcd9s and getLabelString.
	 */
	public String icd9Num;
	
	public String icd9Desc;

	public String icd10Num;
	
	public String icd10Desc;

	public String icd11Num;
	
	public String icd11Desc;

	public String icd12Num;
	
	public String icd12Desc;

	/**
	 * Kept as text and shown verbatim inside the label's RVU bracket; transNonFacRvu is carried
	 * here but is not read by getLabelString.
	 */
	public String transFacRvu;

	public String transNonFacRvu;

	/**
	 * Placed after a comma in the label's RVU bracket when it is not empty.
	 */
	public String period;
		
	public String getIcd1Desc() {
		return icd1Desc;
	}


	public void setIcd1Desc(String icd1Desc) {
		this.icd1Desc = icd1Desc;
	}


	public String getIcd1Num() {
		return icd1Num;
	}


	public void setIcd1Num(String icd1Num) {
		this.icd1Num = icd1Num;
	}


	public String getIcd2Desc() {
		return icd2Desc;
	}


	public void setIcd2Desc(String icd2Desc) {
		this.icd2Desc = icd2Desc;
	}


	public String getIcd2Num() {
		return icd2Num;
	}


	public void setIcd2Num(String icd2Num) {
		this.icd2Num = icd2Num;
	}


	public String getIcd3Desc() {
		return icd3Desc;
	}

	
	public void setIcd3Desc(String icd3Desc) {
		this.icd3Desc = icd3Desc;
	}

	
	public String getIcd3Num() {
		return icd3Num;
	}

	
	public void setIcd3Num(String icd3Num) {
		this.icd3Num = icd3Num;
	}

	
	public String getIcd4Desc() {
		return icd4Desc;
	}

	
	public void setIcd4Desc(String icd4Desc) {
		this.icd4Desc = icd4Desc;
	}

	
	public String getIcd4Num() {
		return icd4Num;
	}

	
	public void setIcd4Num(String icd4Num) {
		this.icd4Num = icd4Num;
	}

	
	public String getIcd5Desc() {
		return icd5Desc;
	}

	
	public void setIcd5Desc(String icd5Desc) {
		this.icd5Desc = icd5Desc;
	}

	
	public String getIcd5Num() {
		return icd5Num;
	}

	
	public void setIcd5Num(String icd5Num) {
		this.icd5Num = icd5Num;
	}

	
	public String getIcd6Desc() {
		return icd6Desc;
	}

	
	public void setIcd6Desc(String icd6Desc) {
		this.icd6Desc = icd6Desc;
	}

	
	public String getIcd6Num() {
		return icd6Num;
	}

	
	public void setIcd6Num(String icd6Num) {
		this.icd6Num = icd6Num;
	}

	
	public String getIcd7Desc() {
		return icd7Desc;
	}

	
	public void setIcd7Desc(String icd7Desc) {
		this.icd7Desc = icd7Desc;
	}

	
	public String getIcd7Num() {
		return icd7Num;
	}

	
	public void setIcd7Num(String icd7Num) {
		this.icd7Num = icd7Num;
	}

	
	public String getIcd8Desc() {
		return icd8Desc;
	}
	
	public void setIcd8Desc(String icd8Desc) {
		this.icd8Desc = icd8Desc;
	}

	public String getIcd8Num() {
		return icd8Num;
	}

	public void setIcd8Num(String icd8Num) {
		this.icd8Num = icd8Num;
	}

	/**
	 * Slots 1 to 8; together with icd9Num through icd12Num they form twelve ordered slots, and
	 * that numbering fixes the order of getIcd9s results and of the label's diagnosis list.
	 */
	public String icd1Num;
	
	public String icd1Desc;
	
	public String icd2Num;
	
	public String icd2Desc;
	
	public String icd3Num;
	
	public String icd3Desc;
	
	public String icd4Num;
	
	public String icd4Desc;
	
	public String icd5Num;
	
	public String icd5Desc;
	
	public String icd6Num;
	
	public String icd6Desc;
	
	public String icd7Num;
	
	public String icd7Desc;
	
	public String icd8Num;
	
	public String icd8Desc;

	/**
	 * Three modifier slots, read as number and description pairs by getModifiers and by number
	 * only in getLabelString.
	 */
	public String mod1Number;
	
	public String mod1Desc;
	
	public String mod2Number;
	
	public String mod2Desc;
	
	public String mod3Number;
	
	public String mod3Desc;

	public String cptNumber;
	
	public String cptDesc;
	
	public String cptKey;
	
	public Long bundleKey;
	
	/**
	 * Starts false for every new item; the field is public, so it can change without going through
	 * setSelected.
	 */
	public boolean selected = false;
	

	public String getIcd11Desc() {
		return icd11Desc;
	}


	public void setIcd11Desc(String icd11Desc) {
		this.icd11Desc = icd11Desc;
	}


	public String getIcd11Num() {
		return icd11Num;
	}


	public void setIcd11Num(String icd11Num) {
		this.icd11Num = icd11Num;
	}


	public String getIcd12Desc() {
		return icd12Desc;
	}


	public void setIcd12Desc(String icd12Desc) {
		this.icd12Desc = icd12Desc;
	}


	public String getIcd12Num() {
		return icd12Num;
	}


	public void setIcd12Num(String icd12Num) {
		this.icd12Num = icd12Num;
	}

	
	public String getIcd10Desc() {
		return icd10Desc;
	}


	public void setIcd10Desc(String icd10Desc) {
		this.icd10Desc = icd10Desc;
	}


	public String getIcd10Num() {
		return icd10Num;
	}


	public void setIcd10Num(String icd10Num) {
		this.icd10Num = icd10Num;
	}


	public String getIcd9Desc() {
		return icd9Desc;
	}


	public void setIcd9Desc(String icd9Desc) {
		this.icd9Desc = icd9Desc;
	}


	public String getIcd9Num() {
		return icd9Num;
	}


	public void setIcd9Num(String icd9Num) {
		this.icd9Num = icd9Num;
	}

	
	public Long getBundleKey() {
		return bundleKey;
	}


	public void setBundleKey(Long bundleKey) {
		this.bundleKey = bundleKey;
	}


	public boolean isSelected() {
		return selected;
	}


	public void setSelected(boolean selected) {
		this.selected = selected;
	}


	public String getMod1Desc() {
		return mod1Desc;
	}


	public void setMod1Desc(String mod1Desc) {
		this.mod1Desc = mod1Desc;
	}


	public String getMod1Number() {
		return mod1Number;
	}


	public void setMod1Number(String mod1Number) {
		this.mod1Number = mod1Number;
	}


	public String getMod2Desc() {
		return mod2Desc;
	}


	public void setMod2Desc(String mod2Desc) {
		this.mod2Desc = mod2Desc;
	}


	public String getMod2Number() {
		return mod2Number;
	}


	public void setMod2Number(String mod2Number) {
		this.mod2Number = mod2Number;
	}


	public String getMod3Desc() {
		return mod3Desc;
	}


	public void setMod3Desc(String mod3Desc) {
		this.mod3Desc = mod3Desc;
	}


	public String getMod3Number() {
		return mod3Number;
	}


	public void setMod3Number(String mod3Number) {
		this.mod3Number = mod3Number;
	}


	public String getCptKey() {
		return cptKey;
	}


	public void setCptKey(String cptKey) {
		this.cptKey = cptKey;
	}


	public String getCptNumber() {
		return cptNumber;
	}


	public void setCptNumber(String cptNumer) {
		this.cptNumber = cptNumer;
	}


	public String getCptDesc() {
		return cptDesc;
	}


	public void setCptDesc(String cptDesc) {
		this.cptDesc = cptDesc;
	}

	
	public String getTransFacRvu() {
		return transFacRvu;
	}


	public void setTransFacRvu(String transFacRvu) {
		this.transFacRvu = transFacRvu;
	}


	public String getTransNonFacRvu() {
		return transNonFacRvu;
	}


	public void setTransNonFacRvu(String transNonFacRvu) {
		this.transNonFacRvu = transNonFacRvu;
	}

	

	public String getPeriod() {
		return period;
	}


	public void setPeriod(String period) {
		this.period = period;
	}



	/**
	 * A new ICD9 is built on every call from the two strings, so editing an object in a returned
	 * list does not change this item's fields.
	 */
	public final ICD9 createIcd9(String num, String desc) {
		
		ICD9 icd = new ICD9();
		
		icd.setDesc(desc);
		icd.setNumber(num);
		
		return icd;
	}
	
	/**
	 * Same pattern as createIcd9: a new Modifier per call, filled from the two strings.
	 */
	public final Modifier createModifier(String num, String desc) {
		
		Modifier modifier = new Modifier();
		
		modifier.setDesc(desc);
		modifier.setNumber(num);
		
		return modifier;
	}
	

	/**
	 * Walks slots 1 to 12 in order and adds one ICD9 for each slot whose number StringUtil.isEmpty
	 * reports as not empty; the description is copied as it is, even when empty. Gaps close up:
	 * with only slots 2 and 5 filled, the list has size 2, slot 2 at index 0 and slot 5 at index
	 * 1. A description whose slot has no number is dropped.
	 */
	public BigVector getIcd9s() {
		
		BigVector icd9s = new BigVector();
		
		if (!StringUtil.isEmpty(this.getIcd1Num()))
			icd9s.add(createIcd9(this.getIcd1Num(), this.getIcd1Desc()));
		
		if (!StringUtil.isEmpty(this.getIcd2Num()))			
			icd9s.add(createIcd9(this.getIcd2Num(), this.getIcd2Desc()));
		
		if (!StringUtil.isEmpty(this.getIcd3Num()))
			icd9s.add(createIcd9(this.getIcd3Num(), this.getIcd3Desc()));
		
		if (!StringUtil.isEmpty(this.getIcd4Num()))
			icd9s.add(createIcd9(this.getIcd4Num(), this.getIcd4Desc()));
		
		if (!StringUtil.isEmpty(this.getIcd5Num()))
			icd9s.add(createIcd9(this.getIcd5Num(), this.getIcd5Desc()));
		
		if (!StringUtil.isEmpty(this.getIcd6Num()))
			icd9s.add(createIcd9(this.getIcd6Num(), this.getIcd6Desc()));

		if (!StringUtil.isEmpty(this.getIcd7Num()))
			icd9s.add(createIcd9(this.getIcd7Num(), this.getIcd7Desc()));
		
		if (!StringUtil.isEmpty(this.getIcd8Num()))
			icd9s.add(createIcd9(this.getIcd8Num(), this.getIcd8Desc()));

		if (!StringUtil.isEmpty(this.getIcd9Num()))
			icd9s.add(createIcd9(this.getIcd9Num(), this.getIcd9Desc()));

		if (!StringUtil.isEmpty(this.getIcd10Num()))
			icd9s.add(createIcd9(this.getIcd10Num(), this.getIcd10Desc()));

		if (!StringUtil.isEmpty(this.getIcd11Num()))
			icd9s.add(createIcd9(this.getIcd11Num(), this.getIcd11Desc()));

		if (!StringUtil.isEmpty(this.getIcd12Num()))
			icd9s.add(createIcd9(this.getIcd12Num(), this.getIcd12Desc()));
		
		return icd9s;
		
	}

	
	/**
	 * Same rule as getIcd9s for the three modifier slots; with none filled it returns an empty
	 * BigVector.
	 */
	public BigVector getModifiers() {
		
		BigVector modifiers = new BigVector();

		if (!StringUtil.isEmpty(this.getMod1Number()))
			modifiers.add(createModifier(this.getMod1Number(), this.getMod1Desc()));
		
		if (!StringUtil.isEmpty(this.getMod2Number()))
			modifiers.add(createModifier(this.getMod2Number(), this.getMod2Desc()));
		
		if (!StringUtil.isEmpty(this.getMod3Number()))
			modifiers.add(createModifier(this.getMod3Number(), this.getMod3Desc()));
		
		return modifiers;
	}

	/**
	 * Builds the label as CPT number, optional RVU bracket, " - ", modifier list, diagnosis list
	 * and CPT description, joined by single spaces.
	 */
	public String getLabelString() {
		
		StringBuilder builder = new StringBuilder();
		
		String icds;
		// Unlike getIcd9s, every one of the twelve slots is written whether filled or not, and the
		// list ends with ", ]" instead of a bare bracket.
		icds = new StringBuilder("[").append(this.getIcd1Num()).append(", ")
			.append(this.getIcd2Num()).append(", ")
			.append(this.getIcd3Num()).append(", ")
			.append(this.getIcd4Num()).append(", ")
			.append(this.getIcd5Num()).append(", ")
			.append(this.getIcd6Num()).append(", ")
			.append(this.getIcd7Num()).append(", ")
			.append(this.getIcd8Num()).append(", ")
			.append(this.getIcd9Num()).append(", ")
			.append(this.getIcd10Num()).append(", ")
			.append(this.getIcd11Num()).append(", ")
			.append(this.getIcd12Num())
			.append(", ]").toString();

		// CPT Mods
		String mods = new StringBuilder("(")
			.append(this.getMod1Number()).append(", ")			
			.append(this.getMod2Number()).append(", ")
			.append(this.getMod3Number()).append(
			")").toString();
		
		// RVU
		String tfrvuString = StringUtils.isEmpty(transFacRvu) ? "" : transFacRvu;
		// StringUtils.isEmpty treats null and the empty string alike. With transFacRvu "1.5" and
		// period "90" the bracket is "[1.5,90]"; with only the period it is "[,90]"; with neither
		// it is "[]".
		String periodString = StringUtils.isEmpty(period) ? "" : new StringBuilder(",").append(period).toString();
		String rvu = String.format("[%s%s]",
			tfrvuString, periodString);
		
		// The bracket and its leading space are left out when the settings manager reports RVU
		// values disabled; the setting is read on each call, so a change shows on the next label
		// built.
		String rvuText = !AppSingleton.getInstance().getSettingsManager().isDisableRVUValues() ? " " + rvu : "";
		
		// cpt
		builder.append(getCptNumber());
		
		// For example, CPT 99213 with RVUs shown and modifiers 25, 59 and 76 gives a label
		// starting "99213 [1.5,90] - (25, 59, 76) [".
		builder.append(rvuText);
		builder.append(" - ");
		builder.append(mods);
		builder.append(" ");
		builder.append(icds);
		builder.append(" ");
		
		builder.append(getCptDesc());
		
		return builder.toString();
	}
}
