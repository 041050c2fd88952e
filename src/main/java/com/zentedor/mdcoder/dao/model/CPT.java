/*
 * Extends BaseCode with two RVU values and a period, all kept as text; getPeriodForShow passes the
 * stored period to RvuCode.getPeriodForShow.
 */
package com.zentedor.mdcoder.dao.model;

import com.renvorio.mdcoder.dao.model.RvuCode;

public class CPT extends BaseCode{
	
	public String transFacRvu;
	public String transNonFacRvu;
	public String period;


	/**
	 * Copies only number, id and description, so the copy's RVU fields and period start as null.
	 */
	public CPT copyObject(){
		CPT cptObj = new CPT();
		cptObj.setNumber(this.getNumber());
		cptObj.setId(this.getId());
		cptObj.setDesc(this.getDesc());
		
		return cptObj;
	}


	public String getPeriod() {
		return period;
	}

	public String getPeriodForShow() {
		return RvuCode.getPeriodForShow(period);
	}	
	
	public String getTransFacRvu() {
		return transFacRvu;
	}


	public String getTransNonFacRvu() {
		return transNonFacRvu;
	}


	public void setPeriod(String period) {
		this.period = period;
	}


	public void setTransFacRvu(String transFacRvu) {
		this.transFacRvu = transFacRvu;
	}


	public void setTransNonFacRvu(String transNonFacRvu) {
		this.transNonFacRvu = transNonFacRvu;
	}

}
