/*
 * Stores a picklist entry's procedure codes as one comma-separated string and turns it into CPT
 * objects on first request.
 */
package com.renvorio.mdcoder.dao.model;

import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.Picklist;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of Follow UP Code Set
 * 
 * 
 */
public class FollowUpCodeSet extends Picklist {

	public String codes;
	public List<CPT> cptCodes = new ArrayList<CPT>();
	public boolean cptCodesLoaded = false;

	public boolean containsCode(String code) {

		List<CPT> codes = getCptCodes();

		if (codes != null) {
			for (CPT cpt : codes) {
				if (StringUtil.isSame(code, cpt.getNumber())) {
					return true;
				}
			}
		}

		return false;

	}

	public String getCodes() {
		return codes;
	}

	/**
	 * The split runs only once. After cptCodesLoaded is set, a later setCodes does not rebuild the
	 * list, so codes must be set before the first call. "A1,B2" yields two CPTs described "Not
	 * assigned", and the items are not trimmed.
	 */
	public List<CPT> getCptCodes() {

		// Lazily build CPT objects from the comma separated codes
		if (!cptCodesLoaded) {

			cptCodes.clear();
			cptCodesLoaded = true;

			String[] items = codes.split(",");

			for (int ctr = 0; ctr < items.length; ctr++) {
				CPT cpt = new CPT();
				cpt.setDesc("Not assigned");
				cpt.setNumber(items[ctr]);
				cptCodes.add(cpt);
			}
		}

		return cptCodes;
	}

	public void setCodes(String codes) {
		this.codes = codes;
	}

}
