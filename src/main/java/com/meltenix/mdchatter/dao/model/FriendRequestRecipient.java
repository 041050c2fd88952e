/*
 * Serializable, JSON-mapped record of one recipient of a friend request, with single-letter codes
 * for its processing status and read status. A recipient can be a registered user, given by
 * receiving user id, or someone outside the system reached by email address or mobile number. A
 * new recipient starts queued and unread, with newRequest false. The sender and receiver names and
 * the message content have no initializer and stay null until set.
 */
package com.meltenix.mdchatter.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class FriendRequestRecipient  extends BaseAudit implements Serializable{

	/**
	 * Processing-status codes for processingStatus. They are boxed Characters, so compare them
	 * with equals, not ==.
	 */
	public static final Character PROCESSING_STATUS_SENT = 'S';
	public static final Character PROCESSING_STATUS_PENDING = 'P';
	public static final Character PROCESSING_STATUS_QUEUED = 'Q';
	public static final Character PROCESSING_STATUS_FAILED = 'F';
	public static final Character PROCESSING_STATUS_REJECTED = 'R';
	public static final Character PROCESSING_STATUS_EXCEPTION = 'E';
	
	/**
	 * Read-status codes for readStatus. This is a separate field from processingStatus.
	 */
	public static final Character READ_STATUS_READ = 'O';
	public static final Character READ_STATUS_UNREAD = 'U';
	public static final Character READ_STATUS_CONFIRMED = 'C';
	public static final Character READ_STATUS_ARCHIVED = 'A';
	public static final Character READ_STATUS_IGNORED = 'I';
	
	
	
	/**
	 * Contact details for a recipient outside the system. Both start empty rather than null.
	 */
	public String emailNonUserExternalAddress = "";
	public String mobileNonUserExternalNumber = "";
	public Long friendRequestId = null;
	public Long receivingUserId = null;
	public Long sendingUserId = null;
	public Character processingStatus = PROCESSING_STATUS_QUEUED;
	public Character readStatus = READ_STATUS_UNREAD;
	
	
	/**
	 * No initializer, so these are null until set, unlike the empty-string fields above.
	 */
	public String sendingUserName;
	public String receivingUserName;
	public String messageContent;
	
	public boolean newRequest = false;
	
	/**
	 * Sets the two contact fields to empty again after the field initializers have already done
	 * so; the other defaults come from the initializers.
	 */
	public FriendRequestRecipient(){
		super();
		emailNonUserExternalAddress = "";
		mobileNonUserExternalNumber = "";
	}

	public String getEmailNonUserExternalAddress() {
		return emailNonUserExternalAddress;
	}

	public Long getFriendRequestId() {
		return friendRequestId;
	}


	public String getMessageContent() {
		return messageContent;
	}

	public String getMobileNonUserExternalNumber() {
		return mobileNonUserExternalNumber;
	}

	public Character getProcessingStatus() {
		return processingStatus;
	}

	public Character getReadStatus() {
		return readStatus;
	}

	public Long getReceivingUserId() {
		return receivingUserId;
	}
	public String getReceivingUserName() {
		return receivingUserName;
	}
	

	public Long getSendingUserId() {
		return sendingUserId;
	}

	public String getSendingUserName() {
		return sendingUserName;
	}


	public boolean isNewRequest() {
		return newRequest;
	}

	public void setEmailNonUserExternalAddress(String emailNonUserExternalAddress) {
		this.emailNonUserExternalAddress = emailNonUserExternalAddress;
	}


	public void setFriendRequestId(Long friendRequestId) {
		this.friendRequestId = friendRequestId;
	}
	public void setMessageContent(String messageContent) {
		this.messageContent = messageContent;
	}

	public void setMobileNonUserExternalNumber(String mobileNonUserExternalNumber) {
		this.mobileNonUserExternalNumber = mobileNonUserExternalNumber;
	}
	
	public void setNewRequest(boolean newRequest) {
		this.newRequest = newRequest;
	}

	public void setProcessingStatus(Character processingStatus) {
		this.processingStatus = processingStatus;
	}

	public void setReadStatus(Character readStatus) {
		this.readStatus = readStatus;
	}

	public void setReceivingUserId(Long receivingUserId) {
		this.receivingUserId = receivingUserId;
	}
	
	public void setReceivingUserName(String receivingUserName) {
		this.receivingUserName = receivingUserName;
	}			
	public void setSendingUserId(Long sendingUserId) {
		this.sendingUserId = sendingUserId;
	}

	public void setSendingUserName(String sendingUserName) {
		this.sendingUserName = sendingUserName;
	}

}
