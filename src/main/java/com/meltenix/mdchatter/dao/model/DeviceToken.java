/*
 * Serializable, JSON-mapped record that links a device token and device type to a user id. Both
 * strings start empty and the user id starts null; unknown JSON properties are ignored.
 */
package com.meltenix.mdchatter.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceToken extends BaseAudit implements Serializable{

	public String deviceToken = "";
	public String deviceType = "";
	public Long userId = null;

	public String getDeviceToken() {
		return deviceToken;
	}
	public String getDeviceType() {
		return deviceType;
	}
	public Long getUserId() {
		return userId;
	}
	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
	
}
