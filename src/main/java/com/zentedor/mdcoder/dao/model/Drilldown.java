package com.zentedor.mdcoder.dao.model;

import com.zentedor.mdcoder.util.BigVector;

/**
 * A drilldown of codes below a parent code.
 */
public class Drilldown 
{
	public BigVector codes;
	public String parentId;
	public String searchType;
	
	public Drilldown() 
	{
		super();
	}
	
	/**
	 * Copies the values into a new bean; the codes are copied too when icd9sAlso is true.
	 */
	public Drilldown copyObject(boolean icd9sAlso)
	{
		Drilldown drill; 
		drill = new Drilldown();
		
		if (icd9sAlso) 
		{
			BigVector icds = new BigVector();
			// The copy gets a new BigVector rather than sharing this one. When icd9sAlso is false
			// the copy's codes stay null until getCodes creates them.
			icds.addElements(this.getCodes().getContiguousArray());
			drill.setCodes(icds);
		}
		drill.setParentId(this.getParentId());
		drill.setSearchType(this.getSearchType());
		return drill;
	}		

	public BigVector getCodes()
	{
		// Created on first use, so this never returns null.
		if (this.codes==null)
		{
			this.codes=new BigVector();
		}
		return this.codes;
	}
	
	
	public String getParentId()
	{
		return this.parentId;
	}
	
	public String getSearchType()
	{
		return this.searchType;
	}
	
	public void setCodes(BigVector v)
	{
		this.codes=v;
	}
	
	public void setParentId(String p)
	{
		this.parentId=p;
	}
	public void setSearchType(String p)
	{
		this.searchType=p;
	}
}
