/*
 * Serializable, JSON-mapped chat message: its text, sender id, name and phone, a list of recipient
 * entries, attachments, links to a parent and a previous message, a read status and a mine flag.
 * Both lists start empty and the setters store the lists they are given as is. The two static
 * helpers wrap messages in InboxMessage objects.
 */
package com.meltenix.mdchatter.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.renvorio.mdchatter.inbox.InboxMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Message extends BaseAudit implements Serializable{

	public String content = "";
	public Long sendingUserId = null;
	public List<MessageRecipient> recipients = new ArrayList<MessageRecipient>();
	public Long parentMessageId = null;
	public Long previousMessageId = null;
	public String sendingUserName = "";
	public String sendingUserPhone = "";
	/**
	 * Starts as MessageRecipient's unread code 'U'.
	 */
	public Character readStatus = MessageRecipient.READ_STATUS_UNREAD;
	public Long receivingUserId = null;
	/**
	 * A primitive, so it is false until set, including when JSON omits it.
	 */
	public boolean mine;
	public List<Attachment> attachments = new ArrayList<Attachment>();



	/**
	 * Delegates to the InboxMessage constructor, which receives the message itself.
	 */
	public static InboxMessage buildInboxMessage(Message message){
		return new InboxMessage(message);
	}
	/**
	 * Wraps every message in order into a new list of the same size. An empty input gives an empty
	 * list, and a null input throws NullPointerException when the loop starts.
	 */
	public static List<InboxMessage> getObjectsFromMessages(List<Message> messages){
		List<InboxMessage> convertedList = new ArrayList<InboxMessage>();
		for(Message message : messages){
			convertedList.add(buildInboxMessage(message));
		}
		return convertedList;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}


	public String getContent() {
		return content;
	}
	public Long getParentMessageId() {
		return parentMessageId;
	}
	public Long getPreviousMessageId() {
		return previousMessageId;
	}
	public Character getReadStatus() {
		return readStatus;
	}
	public Long getReceivingUserId() {
		return receivingUserId;
	}
	public List<MessageRecipient> getRecipients() {
		return recipients;
	}
	public Long getSendingUserId() {
		return sendingUserId;
	}

	public String getSendingUserName() {
		return sendingUserName;
	}

	public String getSendingUserPhone() {
		return sendingUserPhone;
	}


	public boolean isMine() {
		return mine;
	}

	public void setAttachments(List<Attachment> attachments) {
		this.attachments = attachments;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setMine(boolean mine) {
		this.mine = mine;
	}

	public void setParentMessageId(Long parentMessageId) {
		this.parentMessageId = parentMessageId;
	}


	public void setPreviousMessageId(Long previousMessageId) {
		this.previousMessageId = previousMessageId;
	}


	public void setReadStatus(Character readStatus) {
		this.readStatus = readStatus;
	}

	public void setReceivingUserId(Long receivingUserId) {
		this.receivingUserId = receivingUserId;
	}

	public void setRecipients(List<MessageRecipient> recipients) {
		this.recipients = recipients;
	}

	public void setSendingUserId(Long sendingUserId) {
		this.sendingUserId = sendingUserId;
	}

	public void setSendingUserName(String sendingUserName) {
		this.sendingUserName = sendingUserName;
	}

	public void setSendingUserPhone(String sendingUserPhone) {
		this.sendingUserPhone = sendingUserPhone;
	}
}
