package com.renvorio.mdcoder.dao.model;

import com.renvorio.mdcoder.util.PrimaryKeyPoolUtil;

/**
 * A range of keys from begin to end, inclusive, handed out one step at a time after lastAlloc.
 */
public class PrimaryKeyPool {
	
	public Long key;
	public Long begin;
	public Long end;
	public Long lastAlloc;
	public Long objectType;
	
	public PrimaryKeyPool(){
		
	}
	
	/**
	 * next key after the last allocated one, or the first key of the pool
	 * @param ks
	 * @return Long
	 */
	public final Long nextCandidate(Long ks) {
		// A null or zero lastAlloc means nothing has been handed out yet, so the first candidate
		// is begin + ks - 1. With begin 100 and ks 1 that gives 100, then 101 and 102 from
		// lastAlloc + ks.
		long candidate = 0;
		
		if(this.lastAlloc == null || this.lastAlloc.longValue() == 0) {
			candidate = this.begin.longValue() + ks.longValue() - 1; 			
		}
		else {
			candidate = this.lastAlloc.longValue() + ks.longValue();
		}	
		
		return new Long(candidate);			
	}
		
	/**
	 * 
	 * @param kp
	 * @return boolean
	 */
	public boolean after(PrimaryKeyPool kp) {
		// Compares begin only; a null pool gives false.
		boolean answer = false;
		
		if(kp != null) {			
			answer = this.getBegin().longValue() > kp.getBegin().longValue();
		}
		return answer;
	}
	

	/**
	 * 
	 * @param k
	 * @return boolean
	 */
	public final boolean isValidKey(Long k) {
		// end is inclusive and zero is never valid. There is no check against begin.
		return k.longValue() <= this.end.longValue() && k.longValue() != 0;
	}
	
	/**
	 * 
	 * @param kp
	 * @return boolean
	 */
	public boolean before(PrimaryKeyPool kp) {
		// Compares begin only; a null pool gives false.
		boolean answer = false;
		
		if(kp != null) {			
			answer = this.getBegin().longValue() < kp.getBegin().longValue();
		}
		return answer;
	}	
	 

	/**
	 * 
	 * @return long
	 */
	public long getAvailableKeyCount() {
		
		// With end 199 and lastAlloc 150 this gives 49. While lastAlloc is null it counts from
		// begin instead, begin included. A zero lastAlloc is treated the same way.
		if(this.lastAlloc == null || this.lastAlloc.longValue() == 0) {
			return this.end.longValue() - this.begin.longValue() + 1;	
		} else {
			return this.end.longValue() - this.lastAlloc.longValue();
		}
			
	}
	
	 
	public Long getBegin() {
		return begin;
	}

	
	public Long getEnd() {
		return end;
	}

	
	public Long getKey() {
		return key;
	}

	
	public Long getLastAlloc() {
		return this.lastAlloc;
	}

	/**
	 * get this pool's next primary key (candidate)
	 * @return Long
	 */
	public Long getNextKey() {
		
		// lastAlloc moves only when the candidate is valid, so a null result leaves the pool
		// unchanged.
		Long k = this.nextCandidate(PrimaryKeyPoolUtil.INCREMENT);
				
		if(this.isValidKey(k)) { // we have furthur keys available just return next available			
			this.lastAlloc = k;
			return k;
			
		}
		return null; // pool used up
	}


	/**
	 * @return Long
	 */
	public Long getObjectType() {
		return this.objectType;
	}
	

	/**
	 * does the pool(current) still has available primary key?
	 * @return boolean
	 */
	public boolean hasNextKey() {
		// Same test as getNextKey, but lastAlloc is not moved.
		return this.isValidKey(this.nextCandidate(PrimaryKeyPoolUtil.INCREMENT));
	}

	
	/**
	 * 
	 * @param kp
	 * @return boolean
	 */
	public boolean same(PrimaryKeyPool kp) {
		// Pools match on objectType plus either the same begin or the same end. Unboxing throws if
		// any of these values is null.
		return (kp != null 
				 && (kp.getBegin().longValue() == this.getBegin().longValue()
					|| kp.getEnd().longValue() == this.getEnd().longValue())
				 && kp.getObjectType().longValue() == this.getObjectType().longValue());
	}
	
	/**
	 * @param pBegin
	 */
	public void setBegin(Long pBegin) {
		begin = pBegin;
	}

	/**
	 * @param pEnd
	 */
	public void setEnd(Long pEnd) {
		end = pEnd;
	}

	/**
	 * @param key
	 */
	public void setKey(Long key) {
		this.key = key;
	}
	
	/**
	 * @param lastAlloc The lastAlloc to set.
	 */
	public void setLastAlloc(Long lastAlloc) {
		this.lastAlloc = lastAlloc;
	}
	
	/**
	 * @param objectType The objectType to set.
	 */
	public void setObjectType(Long objectType) {
		this.objectType = objectType;
	}
}
