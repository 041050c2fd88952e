/*
 * Holds one chosen procedure code with its modifiers, unit count, duplicate count, note,
 * user-defined fields and pos code. The ICD list and the global note are static, so every
 * CodeSelection shares one list and one note. getIcds, setIcds and removeIcd9 therefore act on
 * that shared list even though they are instance methods.
 */
package com.renvorio.mdcoder.dao.model;

import com.renvorio.mdcoder.util.ChargeGroupUtil;
import com.zentedor.mdcoder.dao.model.BaseCode;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Modifier;
import com.zentedor.mdcoder.util.BigVector;

import java.util.ArrayList;

public class CodeSelection{


    public static BigVector getCommonIcds() {
        return commonIcds;
    }

    public static BigVector commonIcds = new BigVector();

    public static String getGlobalNote() {
        return globalNote;
    }

    public static void setGlobalNote(String globalNote) {
        CodeSelection.globalNote = globalNote;
    }

    public static String globalNote;

    public CPT getCpt() {
		
		return cpt;
		
	}

	public void setCpt(CPT cpt) {
		this.cpt = cpt;
	}

	public CPT cpt;
	public BigVector modifiers = new BigVector();

	public void setModifiers(BigVector modifiers) {
		this.modifiers = modifiers;
	}

	public int duplicateCount = 1;
	public Long units = 1L;

	public String note;

	public MDTVector udfs = new MDTVector();

    public String getPosCode() {
        return posCode;
    }

    public void setPosCode(String posCode) {
        this.posCode = posCode;
    }

    public String posCode = null;

    /**
     * Returns the static shared list, not a per-selection one, so changes made through one
     * instance are seen by all.
     */
    public BigVector getIcds() {
        return commonIcds;
    }


    public static void setCommonIcds(BigVector commonIcds) {
        CodeSelection.commonIcds = commonIcds;
    }

    public void setIcds(BigVector icds) {
        CodeSelection.commonIcds = icds;
    }

    /**
     * Compares case-insensitively against each modifier whose number ChargeGroupUtil.emptyIcd does
     * not treat as empty. Every element of modifiers must be a Modifier, or the cast fails.
     */
    public boolean hasModCode (String hasModCode) {

		// loop through array to see if this mod already exists

		boolean found = false;

		ArrayList mods = getModifiers();

		for (int ctr = 0; ctr < mods.size(); ctr++) {
			BaseCode m = (Modifier) mods.get(ctr);
			if (!ChargeGroupUtil.emptyIcd(m.getNumber())) {
				if (hasModCode.equalsIgnoreCase(m.getNumber())) {
					found = true;
				}
			}
		}

		return found;

	}
	/**
	 * Returns the first user-defined field whose key equals the given key, or null when the list
	 * is null, empty or has no match.
	 */
	public UdfInfo getUdfInfoForKey(Long key) {

		if (this.udfs != null && ! udfs.isEmpty()) {
			for (int ctr = 0; ctr < this.udfs.size(); ctr++) {
				UdfInfo udf = (UdfInfo) this.udfs.get(ctr);
				if (udf.getUdfKey().equals(key)) {
					return udf;
				}
			}
		}

		return null;
	}
	
	
	public void setDuplicateCount(int duplicateCount) {
		this.duplicateCount = duplicateCount;
	}
	
	public int getDuplicateCount() {
		return this.duplicateCount;
	}

	public BigVector getModifiers() {
		return this.modifiers;
	}
	
	public String getNote() {
		return note;
	}
	public void setNote(String note) {
		this.note = note;
	}

	public MDTVector getUdfs() {
		return udfs;
	}

	public void setUdfs(MDTVector udfs) {
		this.udfs = udfs;
	}

	/**
	 * A null count is replaced by 1 and stored on read, so callers never receive null.
	 */
	public Long getUnits() {
		
		if (units == null)
			units = 1L;		return units;
		
	}

	/**
	 * Null and values below 1 are stored as 1, so 0 or -2 become 1 while 3 stays 3.
	 */
	public void setUnits(Long units) {
		
		if (units == null)
			units = 1L;
		
		if (units < 1L) 
			units = 1L;
		
		this.units = units;
	}
	
	   /**
	    * Removes only the first code in the shared ICD list whose number matches ignoring case,
	    * and code must be non-null.
	    */
	   public boolean removeIcd9 (String code) {

	        boolean found = false;

	        BaseCode compareTo = null;
	        ArrayList icds = getIcds();

	        for (int ctr = 0; ctr < icds.size(); ctr++) {
	            ICD9 currCode = (ICD9) icds.get(ctr);
	            if (code.equalsIgnoreCase(currCode.getNumber())) {
	                compareTo = currCode;
	                break;
	            }
	        }

	        getIcds().remove(compareTo);

	        if (compareTo != null) {
	            found = true;
	        }

	        return found;

	    }

}
