package com.zentedor.mdcoder.dao.model;

import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.PosCode;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.util.BigVector;

/**
 * Sorting with compareTo orders locations by ascending computedDistance.
 */
public class Location extends Picklist implements Comparable {
	public String posCode;
	public String facility;
	public String latitude;
	public String longitude;
	public String cptFavCodes;
	public String icdFavCodes;
	public String modFavCodes;
	public double computedDistance;
	public MDTVector posCodes = new MDTVector(); 
	public String filterCode;
	public String[] locationFilterCodes;
	
	public MDTVector matchedPosCodes = new MDTVector();	// internal helper list of PosCodes
	
	/**
	 * If true, this location is marked for deletion
	 */
	public boolean markForDeletion = false;
	
	@Override
	public int compareTo(Object obj) {
		// Throws ClassCastException for a non-Location argument. Double.compareTo puts NaN after
		// every number, so a location with NaN distance sorts last.
		Location other = (Location) obj;
		
		Double thisDist = new Double(this.getComputedDistance());
		Double otherDist = new Double(other.getComputedDistance());
		
		return thisDist.compareTo(otherDist);
	}
	
	public double getComputedDistance() {
		return this.computedDistance;
	}
	
	/**
	 * @return the cptFavCodes
	 */
	public String getCptFavCodes() {
		return cptFavCodes;
	}
	
	/**
	 * @return the facility
	 */
	public String getFacility() {
		return facility;
	}
	
	/**
	 * @return the filterCode
	 */
	public String getFilterCode() {
		return filterCode;
	}
	
	/**
	 * @return the icdFavCodes
	 */
	public String getIcdFavCodes() {
		return icdFavCodes;
	}
	
	/**
	 * @return the latitude
	 */
	public String getLatitude() {
		return latitude;
	}
	
	/**
	 * Get a Location record filter code with the given index 
	 * (If there are multiple location filter codes, the index may be used to identify which code to return)
	 * 
	 * @param index index of the filter code
	 * @return the filter code, "Not assigned" for that location, or null
	 */
	public String getLocationFilterCodeForIndex(int index) {
		// locationFilterCodes is filled only by isLocationFilterByCodeEnabled, so call that first;
		// a negative index throws.
		if ((locationFilterCodes != null) && (locationFilterCodes.length > index))
			return locationFilterCodes[index];
		
		// Special case for 'Not assigned'
		if (StringUtil.isSame("Not assigned", this.getDesc()))
			return "Not assigned";
		else
			return null;
	}
	
	/**
	 * @return the locationFilterCodesLength
	 */
	public int getLocationFilterCodesLength() {
		if (locationFilterCodes != null)
			return locationFilterCodes.length;
		else
			return 0;
	}
	/**
	 * @return the longitude
	 */
	public String getLongitude() {
		return longitude;
	}
	/**
	 * @return the modFavCodes
	 */
	public String getModFavCodes() {
		return modFavCodes;
	}
	
	/**
	 * @return the posCode
	 */
	public String getPosCode() {
		return posCode;
	}
	
	/**
	 * Get the POS Code List for this location
	 * 
	 * If none of these codes are in the active list, return the full POS list
	 * 
	 * @param vPOSMasterList the full POS code list
	 * @return the matching POS codes, or the full list if none match
	 */
	public BigVector getPosCodeList(BigVector vPOSMasterList) {
		// matchedPosCodes is reused, so a list returned by an earlier call is overwritten by this
		// one.
		matchedPosCodes.clear();
		int i, j; 
		
		// Output keeps master-list order; the cost is master size times posCodes size.
		for (i=0;i<vPOSMasterList.size();i++) {
			PosCode posc = (PosCode) vPOSMasterList.elementAt(i);

			// See if this POS code is in the location POS Code list
			boolean isMatch = false;
			for (j=0; j<posCodes.size(); j++) {
				String subPosc = (String) posCodes.get(j);
				if (StringUtil.isSame(subPosc, posc.getCode())) {
					isMatch = true;
					break;
				}
			}

			// Add to the matched POS Code List (if defined)
			if (isMatch)
				matchedPosCodes.add(posc);
		}
		
		// If none of the location codes are defined now, we should return the full list of codes
		if (matchedPosCodes.isEmpty()) {
			// The master list itself is returned here, not a copy.
			return vPOSMasterList;
		}
		
		return matchedPosCodes;
	}
	
	public String getSerializedPosCodes() {
	    String outPosCodes = "";
	    
	    // Joins codes with ";": ["11","22"] gives "11;22", and no codes gives "".
	    for (int i=0; i<posCodes.size(); i++) {
		if (outPosCodes.length() > 0)
		    outPosCodes = outPosCodes + ";";
		
		outPosCodes = new StringBuilder(outPosCodes).append( (String) posCodes.get(i) ).toString();
	    }
	    
	    return outPosCodes;
	}
	
	public boolean hasValidGeoCoordinate() {
	    // Checks presence only; the strings are not parsed as numbers.
	    if (StringUtil.isEmpty(latitude) || StringUtil.isEmpty(longitude)) {
		return false;
	    } else {
		return true;
	    }
	}
	
	public boolean isFacility() {
		// Compared with "true" through StringUtil.isSame; setFacility(boolean) writes "true" or
		// "false".
		if (StringUtil.isSame(getFacility(), "true"))
			return true;
		else
			return false;
	}
	
	/**
	 * Return true, if this location filter by code option is enabled - false otherwise
	 */
	public boolean isLocationFilterByCodeEnabled() {
		// Is location filter enabled?
		if ((locationFilterCodes != null) && (locationFilterCodes.length > 0))
			return true;
		
		// Reached only when there is no cached split. A non-empty array from an earlier call is
		// returned as is, so later setFilterCode changes are not re-read.
		locationFilterCodes = null;
		
		// split takes a regex and "^" is an anchor there: "A^B" gives ["A","B"].
		if (StringUtil.isEmpty(this.filterCode) == false) {
			// Note: delimiter must be escaped
			locationFilterCodes = this.filterCode.split("\\^");
			
			return true;
		} else {
			return false;
		}
	}

	public boolean isMarkForDeletion() {
	    return markForDeletion;
	}
	
	public void setComputedDistance(double computedDistance) {
		this.computedDistance = computedDistance;
	}
	
	/**
	 * @param cptFavCodes the cptFavCodes to set
	 */
	public void setCptFavCodes(String cptFavCodes) {
		this.cptFavCodes = cptFavCodes;
	}
	
	/**
	 * @param facility the facility to set
	 */
	public void setFacility(String facility) {
		this.facility = facility;
	}
	
	public void setFacility(boolean facility) {
		if (facility == true) {
			this.facility = "true";
		} else {
			this.facility = "false";
		}
	}
	
	/**
	 * @param filterCode the filterCode to set
	 */
	public void setFilterCode(String filterCode) {
		this.filterCode = filterCode;
	}
	
	/**
	 * @param icdFavCodes the icdFavCodes to set
	 */
	public void setIcdFavCodes(String icdFavCodes) {
		this.icdFavCodes = icdFavCodes;
	}
	
	/**
	 * @param latitude the latitude to set
	 */
	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}
	
	/**
	 * @param longitude the longitude to set
	 */
	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}
	
	public void setMarkForDeletion(boolean markForDeletion) {
	    this.markForDeletion = markForDeletion;
	}
	
	/**
	 * @param modFavCodes the modFavCodes to set
	 */
	public void setModFavCodes(String modFavCodes) {
		this.modFavCodes = modFavCodes;
	}
	
	/**
	 * @param locationCode the posCode to set
	 */
	public void setPosCode(String locationCode) {
		this.posCode = locationCode;
	}
	
	public void setSerializedPosCodes(String pPosCodes) {
	    // Both lists are cleared before the empty check, so empty input removes all codes.
	    posCodes.removeAll();
	    matchedPosCodes.removeAll();

	    if (StringUtil.isEmpty(pPosCodes)) {
		return;
	    }
	    
	    // Empty tokens between separators are kept: "11;;22" adds "11", "" and "22". Trailing
	    // empty tokens are dropped.
	    String[] inPosCodes = pPosCodes.split(";");

	    for (int i=0; i<inPosCodes.length; i++) {
		posCodes.add(inPosCodes[i]);
	    }
	}
}
