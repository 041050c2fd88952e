package com.renvorio.mdchatter.inbox;

/**
 * Opens a message attachment tapped in a conversation row: an image by its attachment id, a PDF by
 * its download URL.
 */
public interface ViewImageListener {
	void showImageForAttachmentId(Long attachmentId);
	void showPdfForAttachmentUrl(String attachmentUrl);
}
