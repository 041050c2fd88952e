/*
 * Tracks one file attached to a patient, case, visit or charge, along with its local and server
 * keys and its transfer state in each direction. The transfer flags work in pairs.
 * resetForDownload and resetForUpload mark one direction active and clear the other, and
 * setDownloadComplete(true) or setUploadComplete(true) clears the matching in-progress flag.
 * updateProgressCompleted turns a byte count into a whole percentage in packetProgress, and
 * toString reads the same flags to label the state.
 */
package com.renvorio.mdcoder.dao.model;

/**
 * Definition of attachment
 *
 */
public class Attachment {



	public Long attachmentKey;
	public Long serverAttachmentKey;
	public Long referenceObjectKey;
	public Long objectType; // 1 - Patient, 2 - Case. 3 - Visit, 4 - Charge
	
	public boolean downloadComplete;
  
	public boolean localDownloading;
  
	public boolean uploadComplete;

	public boolean localUploading;
  
  public Long fileLength;

  public Long bytesReceived;
  
	public String description;
	public String fileSuffix;

	public String imageTag;
	public String imageSetTag;
	public Long imageSetIndex = 0L;
	
  public int packetProgress;
  
  public boolean endOfFileForUpload;
  
  public boolean transcribe;
  
  /**
   * A new attachment starts with progress 0, no end-of-file mark and transcription on, and every
   * transfer flag starts false.
   */
  public Attachment() {
	  
	  Long.valueOf(0L);
	  Long.valueOf(0L);
	  Long.valueOf(0L);
	  packetProgress = 0;
	  endOfFileForUpload = false;
	  transcribe = true;
	  
  }
	
	/**
	 * Only the description is taken from the incoming attachment, so this object's keys, type and
	 * transfer state are kept.
	 */
	public void merge(Attachment incoming) {
		
		
		this.description = incoming.getDescription();
		
	}
	
  public Long getAttachmentKey() {
    return attachmentKey;
  }

  public Long getBytesReceived() {
	return bytesReceived;
  }
	
  public String getDescription() {
    return description;
  }

  public Long getFileLength() {
    return fileLength;
  }

  public String getFileSuffix() {
    return fileSuffix;
  }
  public String getImageSetTag() {
    return imageSetTag;
  }

  
  public Long getObjectType() {
    return objectType;
  }

  /**
   * Maps the numeric type to a lower-case label, with any code other than 1 to 4 giving "unknown".
   * objectType must be non-null, because equals is called on it.
   */
  public String mapTypeToString() {

    return (getObjectType().equals(1L) ? "patient"
        : (getObjectType().equals(2L) ? "case" :
          (getObjectType().equals(3L) ? "visit" :
            (getObjectType().equals(4L) ? "charge" : "unknown"))));

  }

  public int getPacketProgress() {
	return packetProgress;
  }

  public Long getReferenceObjectKey() {
    return referenceObjectKey;
  }

  public Long getServerAttachmentKey() {
    return serverAttachmentKey;
  }

  public boolean isDownloadComplete() {
    return downloadComplete;
  }

  public boolean isDownloading() {
    return localDownloading;
  }

  public boolean isEndOfFileForUpload() {
    return endOfFileForUpload;
  }


public boolean isTranscribe() {
	return transcribe;
}

  public boolean isUploadComplete() {
    return uploadComplete;
  }

  public boolean isUploading() {
    return localUploading;
  }



  /**
   * Prepares a fresh download by clearing the upload flag and end-of-file mark, setting
   * downloading and restarting progress at 0. The completion flags and bytesReceived are left as
   * they were.
   */
  public void resetForDownload() {
	  
		Long.valueOf(0L);
		Long.valueOf(0L);
		endOfFileForUpload = false;
		localUploading = false;
		localDownloading = true;
		packetProgress = 0;
	  
  }
  
  /**
   * Mirror of resetForDownload for uploads: it sets uploading, clears downloading and puts
   * progress back to 0.
   */
  public void resetForUpload() {
	  
	  Long.valueOf(0L);
	  Long.valueOf(0L);
	  endOfFileForUpload = false;
	  localUploading = true;
	  localDownloading = false;
	  packetProgress = 0;
	  
  }
  

  
  public void setAttachmentKey(Long attachmentKey) {
    this.attachmentKey = attachmentKey;
  }

  public void setBytesReceived(Long bytesReceived) {
		this.bytesReceived = bytesReceived;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public void setDownloadComplete(boolean downloadComplete) {
    this.downloadComplete = downloadComplete;
    // If download is completing, then update downloading status
    if (this.downloadComplete) {
    	localDownloading = false;
    }
  }

  public void setDownloading(boolean downloading) {
    this.localDownloading = downloading;
  }
  
  public void setEndOfFileForUpload(boolean endOfFileForUpload) {
    this.endOfFileForUpload = endOfFileForUpload;
  }

  public void setFileLength(Long fileLength) {
    this.fileLength = fileLength;
  }

  public void setFileSuffix(String fileSuffix) {
    this.fileSuffix = fileSuffix;
  }

  public String getImageTag() {
    return imageTag;
  }

  public void setImageTag(String imageTag) {
    this.imageTag = imageTag;
  }

  public Long getImageSetIndex() {
    return imageSetIndex;
  }

  public void setImageSetIndex(Long imageSetIndex) {
    this.imageSetIndex = imageSetIndex;
  }

  public void setImageSetTag(String imageSetTag) {
    this.imageSetTag = imageSetTag;
  }
  
  /**
   * Re-points the attachment at another owner key and marks it not downloaded, so toString reports
   * it as requiring download unless a download is running. setDownloadComplete(false) leaves the
   * downloading flag untouched.
   */
  public void setNewPatientKeyToChildren(Long newPatientKey) {
    setDownloadComplete(false);
    setReferenceObjectKey(newPatientKey);
  }

  public void setObjectType(Long objectType) {
	  this.objectType = objectType;
  }

  
  public void setReferenceObjectKey(Long referenceObjectKey) {
    this.referenceObjectKey = referenceObjectKey;
  }

  public void setServerAttachmentKey(Long serverAttachmentKey) {
    this.serverAttachmentKey = serverAttachmentKey;
  }

  public void setTranscribe(boolean transcribe) {
    this.transcribe = transcribe;
  }

  public void setUploadComplete(boolean uploadComplete) {
    this.uploadComplete = uploadComplete;
    // If upload is completing then update upload status
    if (this.uploadComplete) {
    	localUploading = false; 
    }
  }

  public void setUploading(boolean uploading) {
    this.localUploading = uploading;
  }

  /**
   * Adds the download state to the description, and adds an upload state only while the upload is
   * incomplete. For example, a cached attachment with an upload not yet started reads "desc -
   * (Cached Locally) (Pending Upload)".
   */
  @Override
  public String toString() {

	  return description +
			  " -" + 
	  (isDownloadComplete() ? " (Cached Locally)" : (isDownloading() ? " (Downloading)" :  " (Requires Download)")) + 
			  (!isUploadComplete() ? (isUploading() ? " (Uploading)" :  " (Pending Upload)") : "")
			  ;
	  
  }

    /**
     * Stores the byte count and sets packetProgress to received divided by fileLength times 100,
     * truncated by intValue. For example, 512 of 2048 bytes gives 25, and 2047 of 2048 gives 99,
     * not 100. fileLength and receivedLength must both be non-null.
     */
    public void updateProgressCompleted(Long receivedLength) {
        this.bytesReceived = receivedLength;
                    Double total = Double.valueOf(fileLength.longValue());
                    Double percent = Double
                            .valueOf(bytesReceived.longValue()) / total;

                    this.packetProgress = Double
                        .valueOf(Double.valueOf(100) * percent).intValue();
    }
}
