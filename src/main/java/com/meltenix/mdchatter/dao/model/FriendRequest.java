/*
 * Serializable, JSON-mapped friend request: its text, the sender as both an id and a User object,
 * a list of per-recipient entries, a read status and a receiving user id. Nothing keeps the sender
 * id and sender object in step, so each has to be set on its own. The read status starts as the
 * recipient class's unread code 'U'.
 */
package com.meltenix.mdchatter.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FriendRequest extends BaseAudit implements Serializable{

	public String content = "";
	public Long sendingUserId = null;
	public User sendingUser = null;
	/**
	 * Starts as an empty list. The setter stores the list it is given as is, so the caller and
	 * this object share it.
	 */
	public List<FriendRequestRecipient> recipients = new ArrayList<FriendRequestRecipient>();
	/**
	 * Holds one of FriendRequestRecipient's read-status letters, which are boxed; compare with
	 * equals.
	 */
	public Character readStatus = FriendRequestRecipient.READ_STATUS_UNREAD;
	public Long receivingUserId = null;
	
	public String getContent() {
		return content;
	}
	public Character getReadStatus() {
		return readStatus;
	}
	public Long getReceivingUserId() {
		return receivingUserId;
	}

	public List<FriendRequestRecipient> getRecipients() {
		return recipients;
	}
	public User getSendingUser() {
		return sendingUser;
	}
	public Long getSendingUserId() {
		return sendingUserId;
	}
	public void setContent(String content) {
		this.content = content;
	}
	public void setReadStatus(Character readStatus) {
		this.readStatus = readStatus;
	}

	public void setReceivingUserId(Long receivingUserId) {
		this.receivingUserId = receivingUserId;
	}
	public void setRecipients(List<FriendRequestRecipient> recipients) {
		this.recipients = recipients;
	}

	public void setSendingUser(User sendingUser) {
		this.sendingUser = sendingUser;
	}

	public void setSendingUserId(Long sendingUserId) {
		this.sendingUserId = sendingUserId;
	}

}
