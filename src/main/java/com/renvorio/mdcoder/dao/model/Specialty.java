package com.renvorio.mdcoder.dao.model;

import com.renvorio.mdcoder.util.EqualsUtil;

public class Specialty {

	public Long key;
	public String type;
	public String hash;
	public Long locationKey;
	
	
	/**
	 * @see java.lang.Object#equals(java.lang.Object)
	 */	
	@Override
	public boolean equals(Object obj) {
		// Only key, type and locationKey decide equality. hash is ignored, so two specialties that
		// differ only by hash compare equal.
		if (this == obj)
			return true;
		if (!(obj instanceof Specialty))
			return false;
		Specialty e = (Specialty) obj;

		return (EqualsUtil.areEqual(this.key, e.key)
				&& EqualsUtil.areEqual(this.type, e.type)
				&& EqualsUtil.areEqual(this.locationKey, e.locationKey));
	}

	
	/**
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		int result = 17;
		result = 31 * result + (key == null ? 0 : key.hashCode());
		result = 31 * result + (type == null ? 0 : type.hashCode());
		result = 31 * result + (locationKey == null ? 0 : locationKey.hashCode());
		return result;
	}

	
	/**
	 * @return Returns the hash.
	 */
	public String getHash() {
		return hash;
	}

	
	/**
	 * @return Returns the key.
	 */
	public Long getKey() {
		return key;
	}

	
	/**
	 * @return Returns the locationKey.
	 */
	public Long getLocationKey() {
		return locationKey;
	}

	
	/**
	 * @return Returns the type.
	 */
	public String getType() {
		return type;
	}

	
	/**
	 * @param hash The hash to set.
	 */
	public void setHash(String hash) {
		this.hash = hash;
	}

	
	/**
	 * @param key The key to set.
	 */
	public void setKey(Long key) {
		this.key = key;
	}

	
	/**
	 * @param locationKey The locationKey to set.
	 */
	public void setLocationKey(Long locationKey) {
		this.locationKey = locationKey;
	}

	
	/**
	 * @param type The type to set.
	 */
	public void setType(String type) {
		this.type = type;
	}
	
}
