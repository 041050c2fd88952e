/*
 * Wraps a Message as display-ready fields: body, a relative date string, string id, unread flag
 * and sender name, and keeps the Message itself for the adapters. Equality and hashing use only
 * id, so two wrappers with the same id are equal whatever their other fields hold.
 */
package com.renvorio.mdchatter.inbox;

import com.renvorio.mdcoder.util.DateUtil;
import com.meltenix.mdchatter.dao.model.Message;
import com.meltenix.mdchatter.dao.model.MessageRecipient;

import java.io.Serializable;

public class InboxMessage implements Serializable {

	public static final long serialVersionUID = 1L;

	public String body;
	public String date;
	public String email;
	public String id;
	public boolean isNew;
	public String senderName;
	/**
	 * The no-arg constructor leaves this null, but the adapters call getMessage() on every item,
	 * so items given to them need it set.
	 */
	public Message message;
	
	public InboxMessage() {
		body = "";
		date = "";
		email = "";
		id = "";
		// A wrapper built without a Message counts as new until setNew changes it.
		isNew = true;
		senderName = "";
		message = null;
	}

	public InboxMessage(Message message) {
		this.message = message;
		setBody(message.getContent());
		// The relative date is computed once here, so the text does not update as time passes
		// unless setDate is called.
		setDate(DateUtil.getRelativeDisplayTimeFromCreatedDate(message.getDateCreated()));
		// The message id must be non-null, or toString throws.
		setId(message.getId().toString());
		// The wrapper is new only when the message's read status equals the unread constant.
		setNew(MessageRecipient.READ_STATUS_UNREAD.equals(message.getReadStatus()));
		setSenderName(message.getSendingUserName());
	}

	public String getBody() {
		return body;
	}

	public String getBodyTrim(int length) {
		// For example, body "Hello world" with length 5 gives "Hello..."; any length of 11 or more
		// returns the body unchanged. A null body throws.
		if (body.length() > length) {
			return String.format("%s...", body.substring(0, length));
		} else {
			return body;
		}
	}

	public String getDate() {
		return date;
	}

	public String getEmail() {
		return email;
	}

	public String getId() {
		return id;
	}
	
	public Message getMessage()
	{
		return message;
	}

	public String getSenderName() {
		return senderName;
	}

	public boolean isNew() {
		return isNew;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setNew(boolean isNew) {
		this.isNew = isNew;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash uses only id, which keeps it consistent with equals.
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so subclass instances are never equal to an
		// InboxMessage.
		if (InboxMessage.class != obj.getClass())
			return false;
		InboxMessage other = (InboxMessage) obj;
		// Two wrappers with null ids count as equal.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}


}
