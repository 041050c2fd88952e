/*
 * Wraps attachment persistence and file naming for patients, cases, visits and charges. Methods
 * that address an owner pass its id with an object-type code: 1 patient, 2 case, 3 visit, 4
 * charge. Most instance methods bracket one call on the shared static dao between startAtomic and
 * endAtomic, so each read, save or delete runs as its own atomic block. Static methods build
 * unsaved Attachment objects and derive the local cache file path, creating the data directory
 * when it is missing. The selected attachment fields only hold values for other code.
 */
package com.renvorio.mdcoder.dao;

import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.dao.model.Attachment;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.SpecialtyAttachment;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.util.BigVector;

import java.io.File;
import java.util.List;

public class AttachmentManager {

	public List<Attachment> selectedAttachments;
	public Attachment selectedAttachment;
	/**
	 * Static, but assigned by the constructor: every new AttachmentManager replaces the shared
	 * dao, and the instance methods need at least one construction before use.
	 */
	public static AttachmentDao attachmentDao;
	
	public AttachmentManager() {
		attachmentDao = new AttachmentDao();
	}
	
	public Attachment getSelectedAttachment() {
		return selectedAttachment;
	}
	public void setSelectedAttachment(Attachment selectedAttachment) {
		this.selectedAttachment = selectedAttachment;
	}
	public List<Attachment> getSelectedAttachments() {
		return selectedAttachments;
	}
	public void setSelectedAttachments(List<Attachment> selectedAttachments) {
		this.selectedAttachments = selectedAttachments;
	}
	
	/////////////////////////
	// Upload Queue
	/////////////////////////	
	
	public Attachment getFirstPendingUpload() {
		Attachment result = null;
		attachmentDao.startAtomic();
		result = attachmentDao.getFirstPendingUpload();		
		attachmentDao.endAtomic();
		return result;
	}
	
	////////////////
	// save/update
	////////////////	
	
	public boolean saveOrUpdateAttachment(Attachment attachment) {
		attachmentDao.startAtomic();
		boolean result = attachmentDao.saveOrUpdateAttachment(attachment);
		attachmentDao.endAtomic();
		return result;
	}
	
	public boolean saveOrUpdateAttachments(BigVector attachments) {		
		attachmentDao.startAtomic();
		boolean result = attachmentDao.saveOrUpdateAttachments(attachments);		
		attachmentDao.endAtomic();
		return result;
	}
	
	//////////////////////
	// Get specific type
	//////////////////////
	
	public BigVector getAttachmentsForPatient(Patient patient) {	
		MDTVector result = null;
		attachmentDao.startAtomic();
		// Code 1 means patient here, and the create, delete and path methods use the same code, so
		// changing it in one place means changing it in all of them.
		result = attachmentDao.getAttachmentsForObject(patient.getPatientId(), 1L);
		attachmentDao.endAtomic();
		return result;
	}
	
	public BigVector getAttachmentsForVisit(Visit visit) {	
		MDTVector result = null;
		attachmentDao.startAtomic();
		result = attachmentDao.getAttachmentsForObject(visit.getVisitId(), 3L);
		attachmentDao.endAtomic();
		return result;
	}
	
	public BigVector getAttachmentsForCase(Case caseObj) {	
		MDTVector result = null;
		attachmentDao.startAtomic();
		result = attachmentDao.getAttachmentsForObject(caseObj.getCaseId(), 2L);
		attachmentDao.endAtomic();
		return result;
	}
	
	public BigVector getAttachmentsForCharge(Charge charge) {	
		MDTVector result = null;
		attachmentDao.startAtomic();
		result = attachmentDao.getAttachmentsForObject(charge.getChargeId(), 4L);
		attachmentDao.endAtomic();
		return result;
	}

	/////////////
	// Delete
	/////////////
	
	public boolean deleteAttachment(Attachment attachment) {
		attachmentDao.startAtomic();
		boolean result = attachmentDao.deleteAttachment(attachment);
		attachmentDao.endAtomic();
		return result;
	}
	
	public boolean deleteAttachmentsForCase(Case c) {
		attachmentDao.startAtomic();
		boolean result = attachmentDao.deleteAttachments(c.getCaseId(), Long.valueOf(2L));		
		attachmentDao.endAtomic();
		return result;
	}
	
	public boolean deleteAttachmentsForCharge(Charge charge) {
		attachmentDao.startAtomic();
		boolean result = attachmentDao.deleteAttachments(charge.getChargeId(), Long.valueOf(4L));		
		attachmentDao.endAtomic();
		return result;
	}
	
	public boolean deleteAttachmentsForPatient(Patient patient) {
		attachmentDao.startAtomic();
		boolean result = attachmentDao.deleteAttachments(patient.getPatientId(), Long.valueOf(1L));		
		attachmentDao.endAtomic();
		return result;		
	}
	
	public boolean deleteAttachmentsForVisit(Visit visit) {
		attachmentDao.startAtomic();
		boolean result = attachmentDao.deleteAttachments(visit.getVisitId(), Long.valueOf(3L));		
		attachmentDao.endAtomic();
		return result;		
	}
	
	/**
	 * Unlike the other methods here, this calls the dao without the startAtomic/endAtomic bracket.
	 */
	public void deleteAttachments() {
		attachmentDao.deleteAttachments();
	}
		
	/////////////////////////
	// Create Attachment 
	/////////////////////////
	
	public static Attachment createAttachmentForPatient(Patient patient) {
		return createAttachmentForObject(patient.getPatientId(), 1L);
	}
	
	public static Attachment createAttachmentForVisit(Visit visit) {
		return createAttachmentForObject(visit.getVisitId(), 3L);
	}
	
	public static Attachment createAttachmentForCase(Case caseItem) {
		return createAttachmentForObject(caseItem.getCaseId(), 2L);		
	}
	
	public static Attachment createAttachmentForCharge(Charge charge) {
		return createAttachmentForObject(charge.getChargeId(), 4L);
	}
	
	/**
	 * Builds an in-memory attachment only; nothing is saved. The server key starts at -1, and the
	 * other fields keep Attachment's defaults until the caller fills them.
	 */
	public static Attachment createAttachmentForObject(Long objectKey, Long type) {
		Attachment attachment = new Attachment();
		attachment.setObjectType(type);
		attachment.setReferenceObjectKey(objectKey);					
		attachment.setServerAttachmentKey(-1L);
		
		return attachment;
	}
	
	///////////////////
	// Helper Methods
	///////////////////
	
	public static String getAttachmentFilePath(Attachment a) {
		// Makes sure the data directory exists before any path is returned, so callers can write
		// to the result straight away.
		File filePath = new File(Constants.DATA_PATH);
		
		if (!filePath.exists()) {
			filePath.mkdirs();
		}
		
		// Specialty attachments map to one compressed database file per specialty key, e.g. key 7
		// gives db_specialty_7.sqlite.gz under DATA_PATH.
		if (a instanceof SpecialtyAttachment) {
			SpecialtyAttachment sa = (SpecialtyAttachment)a;						
			return String.format(Constants.DATA_PATH + File.separator + "db_specialty_%d.sqlite.gz", sa.getSpecialtyKey());			
		} else {
			String prefix = "u";
			
			// Each line overrides the prefix only when its type matches, so types 1 to 4 give p,
			// k, v and c, and any other type keeps u; getObjectType must be non-null here.
			prefix = a.getObjectType().equals(Long.valueOf(1L)) ? "p"  : prefix;
			prefix = a.getObjectType().equals(Long.valueOf(2L)) ? "k"  : prefix;
			prefix = a.getObjectType().equals(Long.valueOf(3L)) ? "v"  : prefix;
			prefix = a.getObjectType().equals(Long.valueOf(4L)) ? "c"  : prefix;
			
			// Example: attachment key 12, object type 3 and suffix jpg give v_12_3.jpg in
			// DATA_PATH, with both keys formatted by %d.
			return String.format(Constants.DATA_PATH + File.separator + prefix + "_%d_%d." + a.getFileSuffix(), a.getAttachmentKey(), a.getObjectType());
		}
	}
	
	/**
	 * True when this attachment's cached file is already on disk; as a side effect, the data
	 * directory is created if it is missing.
	 */
	public static boolean doesAttachmentCacheExist(Attachment attachment) {
		String filePath = AttachmentManager.getAttachmentFilePath(attachment);
		File lfile = new File(filePath);		
		return lfile.exists();
	}
}
