package com.renvorio.mdcoder.dao.model;

/**
 * Interface definition for objects holding user defined fields.
 * 
 *
 */
public interface BaseUdf {

	/**
	 * Returns the UdfInfo bound to a particular key
	 * @param udfKey
	 * @return
	 */
  public UdfInfo getUdfInfoForKey(Long udfKey);

}
