package com.renvorio.mdcoder.dao.model;

/**
 * The accessors use short names over the descriptive fields: N is quantity, P is percent, T is
 * total, S1 is textOne and S2 is textTwo. Renaming either side must keep this pairing.
 */
public class SpecialtyRow
 {

	public Long id;
	public Long quantity;
	public Long percent;
	public Long total;
	public String textOne;
	public String textTwo;

	/**
	 * @return Returns the id.
	 */
	public Long getId() {
		return this.id;
	}

	
	/**
	 * @return Returns the n.
	 */
	public Long getN() {
		return this.quantity ;
	}

	
	/**
	 * @return Returns the p.
	 */
	public Long getP() {
		return this.percent ;
	}

	
	/**
	 * @return Returns the s1.
	 */
	public String getS1() {
		return this.textOne ;
	}

	
	/**
	 * @return Returns the s2.
	 */
	public String getS2() {
		return this.textTwo ;
	}

	
	/**
	 * @return Returns the t.
	 */
	public Long getT() {
		return this.total ;
	}

	
	/**
	 * @param id The id to set.
	 */
	public void setId(Long id) {
		this.id = id;
	}

	
	/**
	 * @param n The n to set.
	 */
	public void setN(Long n) {
		this.quantity = n;
	}

	
	/**
	 * @param p The p to set.
	 */
	public void setP(Long p) {
		this.percent = p;
	}

	
	/**
	 * @param s1 The s1 to set.
	 */
	public void setS1(String s1) {
		this.textOne = s1;
	}

	
	/**
	 * @param s2 The s2 to set.
	 */
	public void setS2(String s2) {
		this.textTwo = s2;
	}

	
	/**
	 * @param t The t to set.
	 */
	public void setT(Long t) {
		this.total = t;
	}

}
