/*
 * Holds a note's text, its patient and unique ids, and created and modified values on top of
 * BaseAudit. getNoteId builds an id from the device token and user entity key held by the app's
 * SettingsManager, plus the current time. merge copies the text and audit values from another note
 * while keeping this note's ids.
 */
package com.renvorio.mdcoder.dao.model;

import app.util.DataHelpers;

import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.util.AppSingleton;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Note extends BaseAudit {

	public Date modifiedOn = null;
	public String uniqueId = null;
	public Long patientId = null;
	public String createdBy = null;
	public String modifiedBy = null;
	public Date createdOn = null;
	public String note = null;

	
	public Note() {
		super();
	}
	
	/**
	 * Builds "M-", the device token, "-", the user entity key, "-", then the local time as
	 * yyyyMMdd'T'HHmmss. A null token or key becomes empty, so both null give "M---" followed by
	 * the timestamp. The timestamp has one-second resolution, so two calls in the same second with
	 * the same token and key return the same id.
	 */
	public static String getNoteId() {
		SettingsManager settingsManager = AppSingleton.getInstance().getSettingsManager();
		String dtoken = settingsManager.getDeviceUniqueToken();
		String userEC = settingsManager.getUserEntityKey();

		StringBuilder idBuilder = DataHelpers.newBuilderFromString("M-");
		idBuilder.append( (dtoken==null) ? "" : dtoken ).append("-");
		idBuilder.append( (userEC==null) ? "" : userEC ).append("-");

		// SimpleDateFormat is not thread-safe, so a new one is made on each call instead of being
		// shared.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd'T'HHmmss");
		idBuilder.append(sdf.format(new Date()));

		return idBuilder.toString();
	}
	
	public String getCreatedBy() {
		return createdBy;
	}

	public Date getCreatedOn() {
		return createdOn;
	}

	public String getModifiedBy() {
		return modifiedBy;
	}

	public Date getModifiedOn() {
		return modifiedOn;
	}

	public String getNote() {
		return note;
	}

	public Long getPatientId() {
		return patientId;
	}

	public String getUniqueId() {
		return uniqueId;
	}
	
	/**
	 * Copies createdBy, modifiedBy, createdOn, modifiedOn and note from the argument, including
	 * nulls. uniqueId and patientId are left unchanged. A null argument throws
	 * NullPointerException.
	 */
	public void merge( Note targetObj ) {
		this.createdBy = targetObj.getCreatedBy();
		this.modifiedBy = targetObj.getModifiedBy();
		this.createdOn = targetObj.getCreatedOn();
		this.modifiedOn = targetObj.getModifiedOn();
		this.note = targetObj.getNote();
	}
	
	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public void setCreatedOn(Date createdOn) {
		this.createdOn = createdOn;
	}

	public void setModifiedBy(String modifiedBy) {
		this.modifiedBy = modifiedBy;
	}

	public void setModifiedOn(Date modifiedOn) {
		this.modifiedOn = modifiedOn;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setPatientId(Long patientId) {
		this.patientId = patientId;
	}

	public void setUniqueId(String uniqueId) {
		this.uniqueId = uniqueId;
	}

}
