package com.zentedor.mdcoder.dao.model;

import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.util.ChargeGroupUtil;
import com.renvorio.mdcoder.util.ChargeListUtil;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.TextUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

/**
 * Holds a group of charges together with a common procedure date and
 * a common set of 12 ICD codes and descriptions.
 */
@SuppressWarnings("rawtypes")
public class ChargeGroup {
	/** the 12 ICD codes of the group */
	public String[] icds = new String[12];
	/** descriptions of the ICD codes above */
	public String[] icdDescs = new String[12];
	/**
	 * The holder of the vector of charges for this group.
	 */
	public MDTVector charges;
	/**
	 * procedure date of the group.
	 */	
	public Date procedureDate;
	
	/**
	 * Empty charge list. The procedure date and ICD slots stay null until set.
	 */
	public ChargeGroup() {
		this.charges = new MDTVector();
	}	
	
	/*
	 * Builds a group holding the given charge; its procedure date and ICDs are taken over when copyIcds is true.
	 */
	public ChargeGroup(Charge charge,boolean copyIcds) {
		
		if (copyIcds){
			this.procedureDate = charge.getProcedureDate();
			// Charge ICD slots are 1-based and group slots 0-based; the pre-increment maps charge
			// slot i+1 into group index i, so the first pass reads getIcd9(1) into icds[0].
			for (int i=0; i<12;){
				this.icds[i] = TextUtil.NullBlank(charge.getIcd9(++i));
				this.icdDescs[i-1] = TextUtil.NullBlank(charge.getIcd9Desc(i));
			}			
		}
		// This local shadows the field, which is assigned only after the charge has been added.
		MDTVector charges = new MDTVector();
		charges.addElement(charge);
		this.charges = charges;		
	}
	
	/**
	 * Add a charge to the group
	 */
	public void addCharge(Object c) {
		charges.addElement(c);
	}

	/**
	 * Get the charges as a raw list.
	 */
	public MDTVector getCharges() {
		return this.charges;
	}
	/**
	 * distinct charging physicians of the group
	 */
	public ArrayList<String> getChargingPhysicians() {
		// Hashtable.contains checks values; each key is stored as its own value, so this works as
		// a key lookup. The list keeps first-seen order.
		Hashtable hCps = new Hashtable();
		ArrayList<String> cps = new ArrayList<String>();
		
		// Using a hashtable; so simply add to both lookup and array
		for(int i=0; i<charges.size(); i++ ){
			Charge cForCp = (Charge) charges.get(i);
			String currentCp = cForCp.getChargingPhysician();
			if (!StringUtil.isEmpty(currentCp)==true){
				if (!hCps.contains(currentCp)) {
					hCps.put(currentCp, currentCp);
					cps.add(currentCp);
				}
			}
		}
		return cps;
	}
	
	/*
	 * Get ICD
	 */
	public String getIcd(int idx)
	{
		// Out-of-range and empty slots both read as "0".
		if (idx < 0 || idx >= 12) return  "0";

		return !StringUtil.isEmpty(icds[idx]) ? icds[idx] : "0";
	}

	/**
	 * Always 12 entries, one per slot, empty ones included.
	 */
	public BigVector getIcd9sVector()
	{
		BigVector v = new BigVector();
		
		for (int i=0; i<12; i++) {
			ICD9 bc = new ICD9();
			bc.setNumber(icds[i]);
			bc.setDesc(icdDescs[i]);
			v.addElement(bc);
		}
		return v;
	}
	
	public String getIcdDesc(int idx)
	{
		if (idx < 0 || idx >= 12) return  "";

		return icdDescs[idx];
	}
		
	public String[] getIcds() {
		return icds;
	}
	
	public Date getProcedureDate() {
		return procedureDate;
	}	
	public String getProcedureDateAsString(){
		return DateUtil.convertToString(this.procedureDate);
	}
	
	/**
	 * True when any slot is null or empty by ChargeGroupUtil.emptyIcd.
	 */
	public boolean hasIcd9sEmptySlot()
	{
		BigVector v = this.getIcd9sVector();
		if (v.size() < 12) return true;
		for (int i=0; i<v.size(); i++)
		{
			ICD9 bc = (ICD9) v.elementAt(i);
			if (bc == null || ChargeGroupUtil.emptyIcd(bc.getNumber())) return true;
		}
		return false;
	}
	/**
	 * True when at least one slot holds a non-empty ICD.
	 */
	public boolean hasIcd9sValidSlot() {
		BigVector v = this.getIcd9sVector();
		if (v.size() < 12) return false;
		for (int i=0; i<v.size(); i++)
		{
			ICD9 check = (ICD9) v.elementAt(i);
			if (ChargeGroupUtil.emptyIcd(check.getNumber()) == false) return true;
		}
		return false;
	}	
	
	public void setCharges(MDTVector charges) {
		this.charges = charges;
	}
	
	public void setIcd(int idx, String icds)
	{
		if (idx < 0 || idx >= 12) return;
		
		// An empty code is stored as "0", the same value getIcd returns for an empty slot.
		if (StringUtil.isEmpty(icds)) this.icds[idx] = "0";
		else this.icds[idx] = icds;
	}	
	
	public void setIcdDesc(int idx, String desc)
	{
		if (idx < 0 || idx >= 12) return;
		
		// An empty description is stored as placeholder text rather than null.
		if (StringUtil.isEmpty(desc)) this.icdDescs[idx] = "No code specified";
		else this.icdDescs[idx] = desc;
	}
	
	public void setProcedureDate(Date newVal)
	{
		this.procedureDate = newVal;
	}
	
	public void sortCharges(boolean ascending)
	{
		ChargeListUtil chargeListUtil = new ChargeListUtil();
		// Sorts the group's own vector, so getCharges sees the new order.
		chargeListUtil.sortCharges(getCharges(),ascending);
	}	
}
