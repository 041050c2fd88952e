package com.zentedor.mdcoder.dao.model;

public class ICD9 extends BaseCode {

	// HCC fields for extra data
	public String hccModelCategory = null;
	public String hccCommunityFactor = null;
	public String hccInstitutionalFactor = null;
	
	/**
	 * Copies only number, id and desc; the three HCC fields stay null in the copy.
	 */
	public ICD9 copyObject() {
		ICD9 newCode = new ICD9();
		
		newCode.setNumber(this.getNumber());
		newCode.setId(this.getId());
		newCode.setDesc(this.getDesc());
		
		return newCode;
	}
	
	/**
	 * @return the hccCommunityFactor
	 */
	public String getHccCommunityFactor() {
		return hccCommunityFactor;
	}

	/**
	 * @return the hccInstitutionalFactor
	 */
	public String getHccInstitutionalFactor() {
		return hccInstitutionalFactor;
	}
	/**
	 * @return the hccModelCategory
	 */
	public String getHccModelCategory() {
		return hccModelCategory;
	}
	
	/**
	 * @param hccCommunityFactor the hccCommunityFactor to set
	 */
	public void setHccCommunityFactor(String hccCommunityFactor) {
		this.hccCommunityFactor = hccCommunityFactor;
	}
	/**
	 * @param hccInstitutionalFactor the hccInstitutionalFactor to set
	 */
	public void setHccInstitutionalFactor(String hccInstitutionalFactor) {
		this.hccInstitutionalFactor = hccInstitutionalFactor;
	}
	
	/**
	 * @param hccModelCategory the hccModelCategory to set
	 */
	public void setHccModelCategory(String hccModelCategory) {
		this.hccModelCategory = hccModelCategory;
	}
}
