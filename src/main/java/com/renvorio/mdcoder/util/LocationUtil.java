/*
 * Narrows code lists and location lists to what a location allows, and finds the configured
 * location closest to a GPS fix. The favorite-code filters look up a location by description,
 * split its comma-separated favorites and keep entries whose code matches one of them. The
 * place-of-service filters keep locations by code. The nearest-location search uses great-circle
 * distances in miles.
 */
package com.renvorio.mdcoder.util;

import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.dao.model.Modifier;
import com.zentedor.mdcoder.util.BigVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LocationUtil {
	
	/**
	 * Radius in miles, since calculateDisctance returns miles; a nearest location this far away or
	 * farther is rejected.
	 */
	public static double maxDistance = 0.5;

	/**
	 * Matching trims and lower-cases both sides, so " 99213" equals "99213". A null or empty
	 * filter returns the original list itself, not a copy. Entries that are not CPT, ICD9 or
	 * Modifier get the code "", so they survive only if a filter entry is blank.
	 */
	public static BigVector filterByCodes(String[] filteringCodes, BigVector originalList) {
		if(filteringCodes == null || filteringCodes.length == 0)
			return originalList;

		BigVector filteredList = new BigVector();
		
		for(int idx = 0; idx < originalList.size(); idx++) {
			Object obj = originalList.get(idx);
			String code = "";
			if(obj instanceof CPT)
				code = ((CPT)obj).getNumber();
			else if(obj instanceof ICD9)
				code = ((ICD9)obj).getNumber();
			else if(obj instanceof Modifier)
				code = ((Modifier)obj).getNumber();

			boolean matched = false;
			for(int kdx = 0; kdx < filteringCodes.length; kdx++) {
				if(code.trim().toLowerCase().equals(filteringCodes[kdx].trim().toLowerCase())) {
					matched = true;
				}
			}

			if(matched)
				filteredList.add(obj);

		}

		return filteredList;
	}
	
	public static double calculateDisctance(double myLatitude, double myLongitude, double latitude, double longitude) {
        double EARTH_RADIUS = 3959; // Earth's radius in miles
        // Spherical law of cosines with an Earth radius of 3959 miles. The same point twice gives
        // acos(1) = 0. Two points one degree of latitude apart on one meridian give 3959 × π/180 ≈
        // 69.1 miles.
        double distance = EARTH_RADIUS * Math.acos(Math.cos(Math.toRadians(myLatitude)) * Math.cos(Math.toRadians(latitude)) * 
        		 Math.cos(Math.toRadians(longitude) - Math.toRadians(myLongitude)) + 
        		 Math.sin(Math.toRadians(myLatitude)) * Math.sin(Math.toRadians(latitude)));
        return distance;
    }

	public static BigVector filterOutCptCodesForLocation(String locDesc, BigVector vTemplates){
		Location loc = PicklistUtil.getLocationForDesc(locDesc);
		// No matching location or no favorites leaves the list untouched. Otherwise, favorites
		// "99213,99214" for example keep only those two CPT codes.
		if(loc != null && !StringUtil.isEmpty(loc.getCptFavCodes())) {
			String[] cptCodes = loc.getCptFavCodes().split(",");
			vTemplates = filterByCodes(cptCodes, vTemplates);
		}

		return vTemplates;
	}

	public static BigVector filterOutIcdCodesForLocation(String locDesc, BigVector vTemplates){

		Location loc = PicklistUtil.getLocationForDesc(locDesc);
		if(loc != null && !StringUtil.isEmpty(loc.getIcdFavCodes())) {
			String[] icdCodes = loc.getIcdFavCodes().split(",");
			vTemplates = filterByCodes(icdCodes, vTemplates);
		}

		return vTemplates;
	}

	public static BigVector filterOutLocationsForPlaceOfService(BigVector allLocations, String placeOfServiceCode) {
		BigVector filteredLocations = new BigVector();
		for (int i = 0; i < allLocations.size(); i++){
			Location loc = (Location)allLocations.get(i);
			// Comparison ignores case, and each location's pos code must be non-null.
			if(loc.getPosCode().equalsIgnoreCase(placeOfServiceCode)) {
				filteredLocations.add(loc);
			}
		}
		return filteredLocations;
	}

	public static BigVector filterOutLocationsForPlaceOfService(BigVector allLocations, BigVector placeOfServiceCodes) {
		BigVector filteredLocations = new BigVector();
		for (int i = 0; i < allLocations.size(); i++){
			Location loc = (Location)allLocations.get(i);
			for(int x = 0; x < placeOfServiceCodes.size(); x++) {
				String placeOfServiceCode = (String)placeOfServiceCodes.get(x);
				if(loc.getPosCode().equalsIgnoreCase(placeOfServiceCode)) {
					filteredLocations.add(loc);
					// Stops at the first matching code so a location is added once even if codes
					// repeat.
					break;
				}
			}
		}
		return filteredLocations;
	}

	public static BigVector filterOutModifierCodesForLocation(String locDesc, BigVector vModifiers){

		Location loc = PicklistUtil.getLocationForDesc(locDesc);
		if(loc != null && !StringUtil.isEmpty(loc.getModFavCodes())) {
			String[] modCodes = loc.getModFavCodes().split(",");
			vModifiers = filterByCodes(modCodes, vModifiers);
		}
		
		return vModifiers;
	}

	public static Location getNearestLocationForGeoLocation(double latitude, double longitude){
    	BigVector allLoc = AppSingleton.getInstance().getPicklistManager().getLocations();
    	List locListTemp = new ArrayList();

    	for(int idx = 0; idx < allLoc.size(); idx++) {
    		Location currLoc = (Location)allLoc.elementAt(idx);
    		if(currLoc.hasValidGeoCoordinate()) {
    			double distance = calculateDisctance(Double.valueOf(currLoc.getLatitude()), 
    					Double.valueOf(currLoc.getLongitude()), latitude, longitude);
    			// Stores the distance on each Location returned by the picklist manager,
    			// overwriting any earlier value. The sort that follows uses Location's natural
    			// ordering, and its first element is taken as the candidate.
    			currLoc.setComputedDistance(distance);
    			locListTemp.add(currLoc);
    		}
    	}
        
        if(!locListTemp.isEmpty()) {
        	Collections.sort(locListTemp);
            Location geoLoc = (Location)locListTemp.get(0);
            if(geoLoc.getComputedDistance() < maxDistance) return geoLoc;
        }
        
        // Null when no location has valid coordinates or the first one after sorting is at least
        // maxDistance away.
        return null;
        
    }
	
}
