/*
 * A plain bean for one entry of a code list: code type, number, description, key and category, RVU
 * strings and a period, plus flags marking the entry as selected, title, recent, linked or
 * default. All fields are public and read or written through matching getters and setters, none of
 * which check their input.
 */
package com.zentedor.mdcoder.dao.model;

import com.renvorio.mdcoder.dao.model.RvuCode;

public class CodeListItem
{
	public String type;
	public String number;
	public String desc;
	public String key;
	/**
	 * The four flags start false and category starts null.
	 */
	public boolean selectedCode = false;
	public boolean titleCode = false;
	public boolean recentCode = false;
	public boolean linkedCode = false;
	
	public String category = null;
	
	/**
	 * RVU values are kept as strings, in the same way as in Charge.
	 */
	public String transFacRvu;
	public String transNonFacRvu;
	public String period;
	/**
	 * Has no initializer, so like the other flags it starts false.
	 */
	public boolean defaultCode;
	
	public String getCategory()
	{
		return category;
	}

	public String getDesc()
	{
		return desc;
	}

	public String getKey()
	{
		return key;
	}

	public String getNumber()
	{
		return number;
	}

	public String getPeriod() {
		return period;
	}	
	public String getPeriodForShow() {
		// Passes the stored period through RvuCode.getPeriodForShow for display, while getPeriod
		// returns the raw value.
		return RvuCode.getPeriodForShow(period);
	}	
	public String getTransFacRvu() {
		return transFacRvu;
	}
	public String getTransNonFacRvu() {
		return transNonFacRvu;
	}

	public String getType()
	{
		return type;
	}
	
	public boolean isDefaultCode() {
		return defaultCode;
	}	

	public boolean isLinkedCode()
	{
		return linkedCode;
	}
	public boolean isRecentCode()
	{
		return recentCode;
	}
	
	public boolean isSelectedCode()
	{
		return selectedCode;
	}

	public boolean isTitleCode()
	{
		return titleCode;
	}

	public void setCategory(String category)
	{
		this.category = category;
	}

	public void setDefaultCode(boolean defaultCode) {
		this.defaultCode = defaultCode;
	}	
	public void setDesc(String desc)
	{
		this.desc = desc;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public void setLinkedCode(boolean linkedCode)
	{
		this.linkedCode = linkedCode;
	}
	public void setNumber(String number)
	{
		this.number = number;
	}

	public void setPeriod(String period) {
		this.period = period;
	}	
	public void setRecentCode(boolean recentCode)
	{
		this.recentCode = recentCode;
	}

	public void setSelectedCode(boolean selectedCode)
	{
		this.selectedCode = selectedCode;
	}

	public void setTitleCode(boolean titleCode)
	{
		this.titleCode = titleCode;
	}
	
	public void setTransFacRvu(String transFacRvu) {
		this.transFacRvu = transFacRvu;
	}
	public void setTransNonFacRvu(String transNonFacRvu) {
		this.transNonFacRvu = transNonFacRvu;
	}	

	public void setType(String type)
	{
		this.type = type;
	}
}
