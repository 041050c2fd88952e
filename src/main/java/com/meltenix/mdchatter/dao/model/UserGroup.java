/*
 * Plain serializable bean for a user group that adds a name, description, external id and enabled
 * flag to the audit fields inherited from BaseAudit. Jackson ignores unrecognised JSON keys when
 * reading it.
 */
package com.meltenix.mdchatter.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserGroup extends BaseAudit implements Serializable {
	/**
	 * Text fields start empty and enabled starts true, so a group built without these keys holds
	 * no null strings.
	 */
	public String description = "";
	public boolean enabled = true;
	public String externalId = "";
	public String name = "";
	
	public UserGroup() {
	}
	
	public String getDescription() {
		return description;
	}

	public String getExternalId() {
		return externalId;
	}

	public String getName() {
		return name;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public void setName(String name) {
		this.name = name;
	}
}
