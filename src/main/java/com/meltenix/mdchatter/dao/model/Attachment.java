/*
 * Serializable, JSON-mapped record of one attached file: its description, original file name,
 * content type, size and the id of the message it belongs to. Id and audit dates come from
 * BaseAudit, and unknown JSON properties are ignored instead of failing the parse.
 */
package com.meltenix.mdchatter.dao.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.Serializable;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Attachment extends BaseAudit implements Serializable{

	/**
	 * Text fields start empty rather than null.
	 */
	public String description = "";
	public String originalFileName = "";
	public String contentType = "";
	/**
	 * Size and message id stay null until set, unlike the text fields.
	 */
	public Long fileSize = null;
	public Long messageId = null;
	
	
	public String getContentType() {
		return contentType;
	}
	public String getDescription() {
		return description;
	}
	public Long getFileSize() {
		return fileSize;
	}
	public Long getMessageId() {
		return messageId;
	}
	public String getOriginalFileName() {
		return originalFileName;
	}
	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public void setFileSize(Long fileSize) {
		this.fileSize = fileSize;
	}
	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}
	public void setOriginalFileName(String originalFileName) {
		this.originalFileName = originalFileName;
	}	
	
}
