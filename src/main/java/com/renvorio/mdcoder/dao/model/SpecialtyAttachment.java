package com.renvorio.mdcoder.dao.model;

/**
 * The specialty key lives in the inherited server attachment key, so getSpecialtyKey,
 * getServerAttachmentKey and getReferenceObjectKey all return the same value.
 */
public class SpecialtyAttachment extends Attachment {
	
	public String hash;

	/**
	 * Constructor for SpecialtyAttachment.
	 */
	public SpecialtyAttachment() {
		super();
	}

	public String getHash() {
		return hash;
	}

	
	/**
	 * @see com.renvorio.mdcoder.dao.model.Attachment#getReferenceObjectKey()
	 */
	@Override
	public Long getReferenceObjectKey() {
        return getSpecialtyKey();
	}

	
	public Long getSpecialtyKey() {
		return getServerAttachmentKey();
	}

	/**
	 * Sets the hash.
	 * @param hash The hash to set
	 */
	public void setHash(String hash) {
		this.hash = hash;
	}

	
	/**
	 * @param specialtyKey
	 */
	public void setSpecialtyKey(Long specialtyKey) {
		setServerAttachmentKey(specialtyKey);
	}


	/**
	 * mapTypeToString
	 * @see com.renvorio.mdcoder.dao.model.Attachment#mapTypeToString()
	 */
	@Override
	public String mapTypeToString() {
		return "specialtyKey";
	}
	/**
	 * constructor
	 */
	public SpecialtyAttachment(Specialty spcy) {
		this();
		// spcy must not be null; its key becomes the reference key.
		this.setSpecialtyKey(spcy.getKey());
	}


	
}
