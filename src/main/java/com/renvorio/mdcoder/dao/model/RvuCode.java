package com.renvorio.mdcoder.dao.model;

import app.util.DataHelpers;

import com.renvorio.mdcoder.util.StringUtil;

/**
 * All values are kept as strings, unparsed.
 */
public class RvuCode
 {

	public String cpt;
	public String nonFacility;
	public String facility;
	public String period;
	public String modifier;


	/**
	 * 
	 * @param pPeriod
	 * @return String
	 */
	public static String getPeriodForShow(String pPeriod) {
		// An empty period shows nothing. The periods MMM, XXX, YYY and ZZZ, in any letter case,
		// also show nothing. Any other period is passed to DataHelpers.concatTwo with a comma
		// first.
		if(StringUtil.isEmpty(pPeriod)) {
			return "";
		}
					
		if(pPeriod.equalsIgnoreCase("MMM")
				|| pPeriod.equalsIgnoreCase("XXX")
				|| pPeriod.equalsIgnoreCase("YYY")
				|| pPeriod.equalsIgnoreCase("ZZZ")) {
				return "";
		} else {
				return DataHelpers.concatTwo(",", pPeriod);
		}
	}

	/**
	 * @return Returns the cpt.
	 */
	public String getCpt() {
		return cpt;
	}

	
	/**
	 * @return Returns the facility.
	 */
	public String getFacility() {
		return facility;
	}

	
	/**
	 * @return Returns the modifier.
	 */
	public String getModifier() {
		return modifier;
	}

	
	/**
	 * @return Returns the nonFacility.
	 */
	public String getNonFacility() {
		return nonFacility;
	}

	
	/**
	 * @return Returns the period.
	 */
	public String getPeriod() {
		return period;
	}

	
	/**
	 * @param cpt The cpt to set.
	 */
	public void setCpt(String cpt) {
		this.cpt = cpt;
	}

	
	/**
	 * @param facility The facility to set.
	 */
	public void setFacility(String facility) {
		this.facility = facility;
	}

	
	/**
	 * @param modifier The modifier to set.
	 */
	public void setModifier(String modifier) {
		this.modifier = modifier;
	}

	
	/**
	 * @param nonFacility The nonFacility to set.
	 */
	public void setNonFacility(String nonFacility) {
		this.nonFacility = nonFacility;
	}

	
	/**
	 * @param period The period to set.
	 */
	public void setPeriod(String period) {
		this.period = period;
	}


}
