/*
 * Serializable code entry that extends Picklist with a code number, several display flags, a
 * category, a type, effective and expiry strings, and a count. The description comes from Picklist
 * through getDesc, and getLabel joins it with the number for display, while toString yields only
 * the number.
 */
package com.zentedor.mdcoder.dao.model;

import java.io.Serializable;

public class BaseCode extends Picklist implements Serializable {
	public String       number;

	/**
	 * Flags start false and the strings null, so a newly built code is unselected and has no
	 * category, dates or type.
	 */
	public boolean		 selectedCode   = false;
	public boolean		 titleCode   = false;
	public boolean		 recentCode  = false;
	public boolean		 linkedCode  = false;
	public String 		 category 	= null;
	public boolean		 defaultCode = false;
	public String		 effective	 = null;
	public String 		 expire		 = null;
	public String		 codeType	 = null;

	/**
	 * Boxed, so it stays null until set; unboxing it before then throws NullPointerException.
	 */
	public Long 		 count;

	public String getCategory() {
		return category;
	}

	public String getCodeType() {
		return codeType;
	}

	public Long getCount()    {
		return count;
	}

	public String getEffective() {
		return effective;
	}

	public String getExpire() {
		return expire;
	}

	/**
	 * For example, number 99213 with description "Office visit" gives "99213 - Office visit"; a
	 * null number prints as "null".
	 */
	public String getLabel() {
		return getNumber() + " - " + getDesc();
	}

	public String getNumber() {
		return number;
	}

	public boolean isDefaultCode() {
		return defaultCode;
	}

	public boolean isLinkedCode() {
		return linkedCode;
	}

	public boolean isRecentCode() {
		return recentCode;
	}

	public boolean isSelectedCode() {
		return selectedCode;
	}

	public boolean isTitleCode() {
		return titleCode;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setCodeType(String codeType) {
		this.codeType = codeType;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	public void setDefaultCode(boolean defaultCode) {
		this.defaultCode = defaultCode;
	}

	public void setEffective(String effective) {
		this.effective = effective;
	}

	public void setExpire(String expire) {
		this.expire = expire;
	}

	public void setLinkedCode(boolean linkedCode) {
		this.linkedCode = linkedCode;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setRecentCode(boolean recentCode) {
		this.recentCode = recentCode;
	}

	public void setSelectedCode(boolean selectedCode) {
		this.selectedCode = selectedCode;
	}

	public void setTitleCode(boolean titleCode) {
		this.titleCode = titleCode;
	}

	/**
	 * Returns the bare number, which is null until setNumber is called.
	 */
	@Override
	public String toString() {
		return getNumber();
	}
}
