package com.renvorio.mdcoder.dao.model;

import com.zentedor.mdcoder.dao.model.Picklist;
import com.zentedor.mdcoder.dao.model.Visit;

public class VisitPicklist extends Picklist {
	public Visit visitObj;

	/**
	 * 
	 * @return String
	 */
	@Override
	public String getDesc() {
		// Without a visit the entry reads "-- New Visit --", so a null visitObj stands for
		// creating a new visit.
		if(this.visitObj != null) {
			return this.visitObj.getLabel();
		} else {
			return "-- New Visit --";
		}
	}
	
	/**
	 * @return Visit Object
	 */
	public Visit getVisitObj() {
		return visitObj;
	}
	
	
	/**
	 * @param visitObj	The Visit object to set.
	 */
	public void setVisitObj(Visit visitObj) {
		this.visitObj = visitObj;
	}
	
}
