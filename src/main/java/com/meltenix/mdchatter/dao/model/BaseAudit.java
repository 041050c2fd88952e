/*
 * Shared base for the model classes: a nullable Long id plus created and modified dates, both set
 * to the moment the object is constructed. Identity comes from the id alone, so equality and
 * hashing only mean something once an id is assigned.
 */
package com.meltenix.mdchatter.dao.model;

import java.io.Serializable;
import java.util.Date;

public class BaseAudit implements Serializable{

	public Long id = null;
	public Date dateCreated = new Date();
	public Date dateModified = new Date();
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// Uses instanceof, so objects of two different subclasses with the same id compare equal
		// here.
		if (!(obj instanceof BaseAudit))
			return false;
		BaseAudit other = (BaseAudit) obj;
		
		// A null id on either side means unequal. Two unsaved objects are therefore equal only
		// when they are the same instance.
		return getId() != null && other.getId() != null && getId().equals(other.getId());
			
	}
	public Date getDateCreated() {
		return dateCreated;
	}
	public Date getDateModified() {
		return dateModified;
	}
	public Long getId() {
		return id;
	}
	@Override
	public int hashCode() {
		
		// Returns 0 for a null id, which keeps it consistent with equals, since equal objects
		// always have the same non-null id.
		return getId() != null ? getId().hashCode() : 0;
	}
	
	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}
	public void setDateModified(Date dateModified) {
		this.dateModified = dateModified;
	}
	public void setId(Long id) {
		this.id = id;
	}
	
}
