/*
 * Keeps the queue of soft-deleted note keys in the settings store. Each operation brackets its
 * access between getLockedSoftDeletedNoteKeys and returnLockedSoftDeletedNoteKeys. It then saves
 * the settings, even when only reading.
 */
package com.renvorio.mdcoder.util;

import com.renvorio.mdcoder.dao.SettingsManager;
import com.zentedor.mdcoder.util.BigVector;

public class NotesUtil {

	public static BigVector getSoftDeletedNoteKeys() {
		SettingsManager settingsManager = AppSingleton.getInstance().getSettingsManager();
		settingsManager.getLockedSoftDeletedNoteKeys();
		BigVector keys = settingsManager.getSoftDeletedNotes();
		settingsManager.returnLockedSoftDeletedNoteKeys();
		
		settingsManager.saveSettings();
		
		return keys;
	}
	
	public static void queueSoftDeletedNotes(String noteKey) {
		// A null key is ignored. Duplicates are not checked, so queueing the same key twice stores
		// it twice.
		if(noteKey == null) return;
		
		SettingsManager settingsManager = AppSingleton.getInstance().getSettingsManager();
		settingsManager.getLockedSoftDeletedNoteKeys();
		BigVector keys = settingsManager.getSoftDeletedNotes();
		keys.addElement(noteKey);
		settingsManager.setSoftDeletedNotes(keys);
		settingsManager.returnLockedSoftDeletedNoteKeys();
		
		settingsManager.saveSettings();
	}
	
	public static void unqueueSoftDeletedNotesKeys(BigVector keys) {
		// Nothing to remove, so the settings are neither locked nor saved.
		if((keys == null) || keys.isEmpty()) return;
		
		SettingsManager settingsManager = AppSingleton.getInstance().getSettingsManager();

		settingsManager.getLockedSoftDeletedNoteKeys();
		BigVector allSoftDeletedNoteKeys = settingsManager.getSoftDeletedNotes();
		BigVector keyVectorToBeWritten = new BigVector();
		
		// Keep only the keys that are not being unqueued
		for(int x = 0; x < allSoftDeletedNoteKeys.size(); x++) {
			String currNoteKey = (String)allSoftDeletedNoteKeys.elementAt(x);
			boolean matchFound = false;
			// Every occurrence of a listed key is dropped, so duplicates in the queue all go;
			// listed keys not in the queue are ignored.
			for(int y = 0; y < keys.size(); y++) {
				if( ((String)keys.elementAt(y)).equals(currNoteKey) ) {
					matchFound = true;
				}
			}
			
			if(!matchFound) keyVectorToBeWritten.addElement(currNoteKey);
		}
		
		settingsManager.setSoftDeletedNotes(keyVectorToBeWritten);
		settingsManager.returnLockedSoftDeletedNoteKeys();
		
		settingsManager.saveSettings();
	}
	
}
