/*
 * Serializable, JSON-mapped record of one recipient of a message: the message id, the receiver's
 * id, name and phone, a processing status, a read status and group-message data. A new recipient
 * starts queued and unread. Two read-status codes reuse the same letters as processing-status
 * codes, so the meaning of a letter depends on which field holds it. The group member id list has
 * no initializer and stays null until set.
 */
package com.meltenix.mdchatter.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class MessageRecipient  extends BaseAudit implements Serializable{

	/**
	 * Boxed Character codes; compare them with equals.
	 */
	public static final Character PROCESSING_STATUS_SENT = 'S';
	public static final Character PROCESSING_STATUS_PENDING = 'P';
	public static final Character PROCESSING_STATUS_QUEUED = 'Q';
	public static final Character PROCESSING_STATUS_FAILED = 'F';
	public static final Character PROCESSING_STATUS_REJECTED = 'R';
	public static final Character PROCESSING_STATUS_EXCEPTION = 'E';
	
	public static final Character READ_STATUS_READ = 'O';
	public static final Character READ_STATUS_UNREAD = 'U';
	/**
	 * Shares the letter 'R' with PROCESSING_STATUS_REJECTED. It only means replied when stored in
	 * readStatus.
	 */
	public static final Character READ_STATUS_REPLIED = PROCESSING_STATUS_REJECTED;
	/**
	 * Shares the letter 'F' with PROCESSING_STATUS_FAILED. It only means forward when stored in
	 * readStatus.
	 */
	public static final Character READ_STATUS_FORWARD = PROCESSING_STATUS_FAILED;

	public Long messageId = null;
	public Long receivingUserId = null;
	public Character processingStatus = PROCESSING_STATUS_QUEUED;
	public Character readStatus = READ_STATUS_UNREAD;
	public String receivingUserName = "";
	public String receivingUserPhone = "";

	/**
	 * Primitive, so false unless set.
	 */
	public boolean messageGroup;
	/**
	 * Null until set; the getter returns null rather than an empty list.
	 */
	public List<Long> messageGroupMemberIds;

	public List<Long> getMessageGroupMemberIds() {
		return messageGroupMemberIds;
	}
	public Long getMessageId() {
		return messageId;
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

	public String getReceivingUserPhone() {
		return receivingUserPhone;
	}

	public boolean isMessageGroup() {
		return messageGroup;
	}

	public void setMessageGroup(boolean messageGroup) {
		this.messageGroup = messageGroup;
	}

	public void setMessageGroupMemberIds(List<Long> messageGroupMemberIds) {
		this.messageGroupMemberIds = messageGroupMemberIds;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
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

	public void setReceivingUserPhone(String receivingUserPhone) {
		this.receivingUserPhone = receivingUserPhone;
	}

}
