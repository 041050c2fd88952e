/*
 * Sends notes and soft-deleted note keys to the server through RpcDispatch and handles the replies
 * before handing each one to the caller's callback. A save records its notes in pendingNotes so
 * the reply's document IDs can be matched back to them. A soft-delete reply unqueues the keys the
 * server confirmed. The session for every request comes from the caller's callback. The static
 * fair semaphore is shared by all instances, so each acquireLock must be paired with one
 * releaseLock.
 */
package com.zentedor.mdcoder.helper;

import android.content.Context;

import com.renvorio.mdcoder.dao.model.Note;
import com.renvorio.mdcoder.sync.ModelBindUtil;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.NotesUtil;
import com.zentedor.mdcoder.net.RpcDispatch;
import com.zentedor.mdcoder.net.RpcErrorStatus;
import com.zentedor.mdcoder.net.RpcResultCallback;
import com.zentedor.mdcoder.util.BigVector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.Semaphore;

public class NotesHelper implements RpcResultCallback {

	/**
	 * One permit shared by every instance; being fair, waiting threads get it in arrival order.
	 */
	public static final Semaphore permitLock = new Semaphore(1, true);

	/**
	 * Notes of the latest save request; each save replaces the list, so a late reply is matched
	 * against the newer batch.
	 */
	public List<Note> pendingNotes = new ArrayList<Note>();
	public RpcResultCallback callback;

	public NotesHelper(Context context, RpcResultCallback callback, LoginHelper loginHelper) {
		this.callback = callback;
	}

	/**
	 * If interrupted while waiting, it still takes the permit without interruption and then
	 * restores the interrupt flag, so on return the caller holds the permit.
	 */
	public void acquireLock() {
		try {
			permitLock.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
			permitLock.acquireUninterruptibly();
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * Delegates to the caller's callback, so requests carry the caller's session.
	 */
	@Override
	public String getSession() {
		return callback.getSession();
	}

	/**
	 * Must follow exactly one acquireLock, since the semaphore counts each release as a new
	 * permit.
	 */
	public void releaseLock() {
		permitLock.release();
	}

	@Override
	public void rpcResultCallback(String method, String type, RpcErrorStatus errorStatus, Map resultHashtable)
	        throws Exception {
		// An error reply comes with no result map, so only the caller's callback gets it.
		if (resultHashtable != null && method.equals("saveOrUpdatePatientDocuments")) {
			// the vector of saved note IDs
			Vector noteIds = (Vector) resultHashtable.get("PatientDocumentID");
			// A reply of ["A1", 7] updates the pending note with ID "a1" or "A1", since matching
			// ignores case, and skips 7 as it is not a String.
			if (noteIds != null && !noteIds.isEmpty()) {
				Iterator iter = noteIds.iterator();
				while (iter.hasNext()) {
					Object itemObj = iter.next();
					if (itemObj instanceof String) {
						String id = (String) itemObj;
						// find the note in the pending list
						for (Note note : pendingNotes) {
							// Every pending note whose ID matches is updated, including
							// duplicates.
							if (note.getUniqueId().equalsIgnoreCase(id)) {
								// set it saved
								note.setCacheChanged(true);
								// Flags the note as changed in cache and clears its remote-update
								// flag, then saves it under the returned ID.
								note.setUpdateRemote(false);
								AppSingleton.getInstance().getPatientManager().saveNote(note, id);
							}
						}
					}
				}
			}
		}
		else if (resultHashtable != null && method.equals("saveOrUpdateSoftDeletedObjectsByKeys")) {
			// A missing "ObjectIds" vector yields an empty list, and non-String entries are
			// dropped.
			Vector result = (Vector) resultHashtable.get("ObjectIds");
			BigVector iDs = new BigVector();
			for (int i = 0; result != null && i < result.size(); i++) {
				Object objObject = result.elementAt(i);
				if (objObject instanceof String) {
					iDs.addElement((String) result.elementAt(i));
				}
			}
			// Called even when no IDs were collected.
			NotesUtil.unqueueSoftDeletedNotesKeys(iDs);
		} 
		
		// pass every result on to the caller's callback
		callback.rpcResultCallback(method, type, errorStatus, resultHashtable);
	}

	/**
	 * Notes must be Note objects, or the cast throws before anything is sent.
	 */
	public void saveOrUpdateNotesToServer(BigVector notes) {
		Vector objectsList = new Vector();
		for (int i = 0; i < notes.size(); i++) {
			objectsList.addElement(ModelBindUtil.bindNoteToHashtable((Note) notes.elementAt(i)));
		}
		// Reset before sending, so the reply is matched only against this batch.
		pendingNotes.clear();
		pendingNotes.addAll(notes);
		try {
			final Vector paramsVec = new Vector();
			paramsVec.addElement(getSession());
			paramsVec.addElement(objectsList);
			// The reply comes back to this object's rpcResultCallback under this method name,
			// which selects the save branch there.
			RpcDispatch.SendRequest("saveOrUpdatePatientDocuments", "Notes", paramsVec, this);
		} catch (Exception e) {
			// The failure is handed to the caller's callback as an error reply.
			RpcErrorStatus errorStatus = new RpcErrorStatus();
			// String.valueOf turns a null exception message into "null".
			errorStatus.setErrorStatus(RpcDispatch.CODE_ERROR_UNEXPECTED_RESULT, String.valueOf(e.getMessage()));
			try {
				// Exceptions thrown by the caller's callback here are swallowed.
				callback.rpcResultCallback("saveOrUpdatePatientDocuments", "Notes", errorStatus, null);
			} catch (Exception ignored) {
			}
		}
	}

	/**
	 * Sends nothing when no keys are queued, and on a send failure no callback is made.
	 */
	public void sendSoftDeletedDocuments() {
		BigVector documentsToDelete = NotesUtil.getSoftDeletedNoteKeys();
		if (!documentsToDelete.isEmpty()) {
			Vector objectsList = new Vector();
			for (int i = 0; i < documentsToDelete.size(); i++) {
				// Each queued key must be a String, or the cast throws.
				objectsList.addElement(((String) documentsToDelete.elementAt(i)).toString());
			}
			try {
				final Vector paramsVec = new Vector();
				paramsVec.addElement(getSession());
				paramsVec.addElement(objectsList);
				paramsVec.addElement("PATIENTDOCUMENT");
				RpcDispatch.SendRequest("saveOrUpdateSoftDeletedObjectsByKeys", paramsVec, this);
			} catch (Exception e) {

			}
		}
	}
}
