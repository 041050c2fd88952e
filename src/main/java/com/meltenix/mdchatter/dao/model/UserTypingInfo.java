/*
 * Serializable holder for a typing notice: the user's first and last name, user and message ids, a
 * security token and an action string. Each value is a public field and also has a getter and
 * setter, and Jackson skips unknown JSON keys when reading it.
 */
package com.meltenix.mdchatter.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserTypingInfo implements Serializable {
	public static final String BROADCAST_TO_MESSAGE = "BROADCAST";
	public static final String SUBSCRIBE_TO_MESSAGE = "SUBSCRIBE";
	public String firstName, lastName, securityToken;
	/**
	 * Boxed ids with no default, so an unset userId or messageId stays null and must be checked
	 * before unboxing.
	 */
	public Long userId, messageId;
	public String action;

	public String getAction() {
		return action;
	}
	
	public String getFirstName() {
		return firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public Long getMessageId() {
		return messageId;
	}

	public String getSecurityToken() {
		return securityToken;
	}

	public Long getUserId() {
		return userId;
	}
	
	public void setAction(String action) {
		this.action = action;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public void setSecurityToken(String securityToken) {
		this.securityToken = securityToken;
	}

	public void setUserId(Long userId) {
		this.userId = userId;
	}
}
