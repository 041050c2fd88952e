package com.renvorio.mdcoder.dao;

import com.renvorio.mdcoder.dao.model.Attachment;
import com.renvorio.mdcoder.dao.model.FollowUpRequest;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Note;
import com.renvorio.mdcoder.ui.screen.ChargeGroupChargeSelected;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PatientUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;
import com.zentedor.mdcoder.util.ParseUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

/**
 * Static state shared by every instance. patientVector is guarded by patientLock, and the other
 * static lists are plain references set from outside.
 */
public class PatientManager {
	public static PatientDao patientDao;

	// keep the patient list here
	public static MDTVector patientVector = new MDTVector();

	// working copy of the patient list
	public static List<Patient> workingPatientList;
	public static HashMap<Long, List<Charge>> workingCloneCharges;

	/**
	 * One permit, so only one caller holds patientVector at a time. A Semaphore is not reentrant:
	 * calling getLockedPatients again while holding it blocks forever.
	 */
	public static Semaphore patientLock = new Semaphore(1);

	// dialysis visits for the month
	public static List<Visit> dialysisVisitsForMonth;

	/**
	 * Each new instance replaces the static patientDao, so all instances use the one created last.
	 */
	public PatientManager() {
		patientDao = new PatientDao();
	}

	/**
	 * Unlike loadPaginatedPatients, this does not check for an existing patient with the same id.
	 */
	public void addPatientToList(Patient patient) {
		MDTVector list = getLockedPatients();
		list.add(patient);
		returnLockedPatients();
	}

	public void deleteCharge(Charge charge) {
		patientDao.startAtomic();
		patientDao.deleteCharge(charge.getChargeId());
		patientDao.endAtomic();
	}

	/**
	 * Delete one patient note
	 *
	 * @param note
	 */
	public void deleteNote(Note note) {
		patientDao.startAtomic();
		patientDao.deleteNote(note);
		patientDao.endAtomic();
	}

	/**
	 * Delete a follow up request.
	 *
	 * @param request
	 * @return deleted yes/no
	 */
	public boolean deletePatientFollowUpRequest(FollowUpRequest request) {
		patientDao.startAtomic();
		boolean result = patientDao.deletePatientFollowUpRequest(request);
		patientDao.endAtomic();
		return result;
	}

	/**
	 * Delete patients.
	 *
	 * @param vector
	 */
	public void deletePatients(BigVector vector) {
		Date start = new Date();
		// The lock is taken before the transaction and released after it, so the list and the
		// database change together. The vector holds Long patient ids, not Patient objects.
		MDTVector list = getLockedPatients();
		patientDao.startAtomic();
		patientDao.deletePatients(vector);
		for (int i = 0; i < vector.size(); i++) {
			Long delPatientId = (Long) vector.get(i);
			ParseUtil.removePatient(list, delPatientId);
		}
		patientDao.endAtomic();
		returnLockedPatients();

		Date end = new Date();
		Log.debug("deletePatients: " + new Long(end.getTime() - start.getTime()).toString() + "ms");
	}

	public void deleteVisit(Visit visit) {
		patientDao.startAtomic();
		patientDao.deleteVisit(visit.getVisitId());
		patientDao.endAtomic();
	}

	/**
	 * Merges the given patient into the existing patient with the given key,
	 * deletes the given patient and rescans the charges of the existing one.
	 *
	 * @param patientA
	 * @param patientBKey
	 * @return the merged patient, or patientA if no patient has the key
	 */
	public Patient findMergeDeleteDuplicatePatients(Patient patientA, Long patientBKey) {

		MDTVector list = getLockedPatients();
		Patient patientB = ParseUtil.findPatient(list, patientBKey);
		// The lock must be released here because deletePatients acquires it again. Holding it
		// would deadlock.
		returnLockedPatients();

		if (patientB != null) {
			// First load both patients completely, then merge and delete one.
			loadPatient(patientA);
			loadPatient(patientB);

			BigVector patientVector = new BigVector();
			// deletePatients casts each element to Long, so this vector holds the id, not the
			// patient.
			patientVector.addElement(patientA.getPatientId());

			// Delete the first patient
			deletePatients(patientVector);

			// Change the patient key of the children to point to the existing
			// patient
			patientA.setNewPatientKeyToChildren(patientBKey);

			PatientUtil.mergeAll(patientB, patientA, true);
			patientB.doChargeScan();

			return patientB;
		}
		// If no patient has the key, A is returned unchanged and nothing is deleted.
		return patientA;
	}

	public Patient getCurrentPatient() {
		return (Patient) patientVector.getCurrentObject();
	}

	public MDTVector getDisplayedPatientList() {
		// get current patients screen
		MDTVector hardCopyList = new MDTVector();
		// Only Patient entries are copied. Other row types in the list view are skipped.
		ArrayList displayedPatients = AppSingleton.getInstance().getPatientsScreen().getDisplayedPatientListView();
		for (int i = 0; i < displayedPatients.size(); i++) {
			if (displayedPatients.get(i) instanceof Patient) {
				hardCopyList.add(displayedPatients.get(i));
			}
		}
		return hardCopyList;
	}

	/**
	 * Use this to lock the patients list. Release when done!
	 *
	 * @return
	 */
	public MDTVector getLockedPatients() {
		try {
			patientLock.acquire();
		} catch (InterruptedException e) {
			patientLock.acquireUninterruptibly();
			Thread.currentThread().interrupt();
		}
		return patientVector;
	}

	/**
	 * Reads the size without taking patientLock.
	 */
	public static int getPatientCount() {
		return patientVector.size();
	}

	public List<FollowUpRequest> getPatientFollowUpRequest() {
		patientDao.startAtomic();
		List<FollowUpRequest> result = patientDao.getPatientFollowUpRequest();
		patientDao.endAtomic();
		return result;
	}

	/**
	 * Gets the keys of all patients that have pending changes or charges.
	 *
	 * @param isConnected
	 * @return
	 */
	public static MDTVector getPatientKeysWithChangesOrCharges(boolean isConnected) {
		patientDao.startAtomic();
		MDTVector result = patientDao.getPatientKeysWithChangesOrCharges(isConnected);
		patientDao.endAtomic();
		return result;
	}

	public List<Attachment> getPendingUploads(boolean checkUploading) {
		List<Attachment> all = new ArrayList<Attachment>();
		// With checkUploading true, stuck flags are reset and the returned list stays empty. With
		// false, only attachments that are neither complete nor uploading are collected.
		// Exceptions are caught inside the try so the lock is still returned.
		MDTVector patients = getLockedPatients();

		// Collect the attachments that still need uploading
		try {
			if (patients != null && !patients.isEmpty()) {
				for (int i = 0; i < patients.size(); i++) {
					Patient patient = (Patient) patients.get(i);

					if (patient.isUpdateRemote()) // This should not upload
						continue;

					ArrayList attachments = patient.getAttachments();
					if (attachments == null || attachments.isEmpty())
						continue;

					for (int j = 0; j < attachments.size(); j++) {
						Attachment attachment = (Attachment) attachments.get(j);

						if (checkUploading) // Check if it is stuck at upload
											// mode
						{
							// if it is uploading but not yet completed...
							if (!attachment.isUploadComplete() && attachment.isUploading()) {
								// reset the uploading flag
								attachment.setUploading(false);
							}
						} else {
							// attachments that are neither complete nor uploading
							if (!attachment.isUploadComplete() && !attachment.isUploading())
								all.add(attachment);
						}
					}

				}
			}
		} catch (Exception e) {

		}

		returnLockedPatients();

		return all;
	}

	public static List<Visit> getDialysisVisitsForMonth() {
		return dialysisVisitsForMonth;
	}

	public static long getNewChargesCount() {
		patientDao.startAtomic();
		long result = patientDao.getNewChargesCount();
		patientDao.endAtomic();
		return result;
	}

	public static HashMap<Long, List<Charge>> getWorkingCloneCharges() {
		return workingCloneCharges;
	}

	public static List<Patient> getWorkingPatientList() {
		return workingPatientList;
	}

	/**
	 * check if there are unsynchronized charges
	 *
	 * @return true if yes false if no
	 */
	public static boolean isUnsynchronizedCharges() {
		patientDao.startAtomic();
		boolean result = patientDao.hasNewCharges();
		patientDao.endAtomic();
		return result;
	}

	public boolean listHaveNextPatient() {
		Patient currentPatient = getCurrentPatient();
		ArrayList listView = getDisplayedPatientList();
		int i = 0;
		for (; i < listView.size(); i++) {
			if (((Patient) listView.get(i)).getPatientId().longValue() == currentPatient.getPatientId().longValue()) {
				break;
			}
		}
		// If the current patient is not displayed, it is treated as the first item. It then has a
		// next patient whenever two or more are shown.
		if (i >= listView.size()) // not found, start from the first item
			i = 0;

		// For example, with 3 displayed, index 1 gives true and index 2 gives false.
		return i < listView.size() - 1;
	}

	public boolean listHavePrevPatient() {
		Patient currentPatient = getCurrentPatient();
		ArrayList listView = getDisplayedPatientList();
		int i = 0;
		for (; i < listView.size(); i++) {
			if (((Patient) listView.get(i)).getPatientId().longValue() == currentPatient.getPatientId().longValue()) {
				break;
			}
		}
		if (i >= listView.size()) // not found, start from the first item
			i = 0;

		// If the current patient is not found, it maps to index 0, so this returns false.
		return i > 0;
	}

	public void loadNextPatient(ChargeGroupChargeSelected next) {
		Patient currentPatient = getCurrentPatient();
		ArrayList listView = getDisplayedPatientList();
		int i = 0;
		for (; i < listView.size(); i++) {
			if (((Patient) listView.get(i)).getPatientId().longValue() == currentPatient.getPatientId().longValue()) {
				break;
			}
		}
		// If not found, i stays at size and nothing is loaded. If on the last item, i becomes size
		// and nothing is loaded either.
		if (i < listView.size()) // lest not go beyond last item
			i++;
		Patient p = null;
		if (i < listView.size()) {
			p = (Patient) listView.get(i);
		}
		if (p != null)
			AppSingleton.getInstance().getPatientsScreen().loadNextOrPrevPatient(p, next);
	}

	/**
	 * Load the next page of patients on to the lock list.
	 *
	 * @param pageNumber
	 * @param pageSize
	 * @return false if no more data
	 */
	public boolean loadPaginatedPatients(int pageNumber, int pageSize, boolean forceFind) {
		// The query and its transaction finish before the lock is taken, so the list is not held
		// during database reads.
		patientDao.startAtomic();
		boolean result = false;
		ArrayList patients = patientDao.getAllPatients(pageNumber, pageSize, forceFind);
		patientDao.endAtomic();

		// Add only the patients that are not in the list yet
		MDTVector list = getLockedPatients();
		boolean foundExisting = false;
		for (int i = 0; i < patients.size(); i++) {
			Patient item = (Patient) patients.get(i);
			foundExisting = false;
			for (int j = 0; j < list.size(); j++) {
				Patient oldItem = (Patient) list.get(j);
				// Duplicates are matched by id value. A page of n patients against a list of m
				// costs n×m comparisons.
				if (item.getPatientId().longValue() == oldItem.getPatientId().longValue())
					foundExisting = true;
			}
			if (!foundExisting) {
				list.add(item);
			}
		}
		returnLockedPatients();

		// True whenever the page returned rows, even if all were already listed. False only when
		// the page is empty.
		if (!patients.isEmpty())
			result = true;
		return result;
	}

	/**
	 * Load the patient before the current one in the displayed list.
	 *
	 * @param next
	 */
	public void loadPreviousPatient(ChargeGroupChargeSelected next) {
		Patient currentPatient = getCurrentPatient();
		ArrayList listView = getDisplayedPatientList();
		int i = 0;
		for (; i < listView.size(); i++) {
			if (((Patient) listView.get(i)).getPatientId().longValue() == currentPatient.getPatientId().longValue()) {
				break;
			}
		}
		// If not found, or if on the first item, i ends at -1 and nothing is loaded.
		if (i >= listView.size())
			i = -1;
		else
			i--;
		Patient p = null;
		if (i >= 0)
			p = (Patient) listView.get(i);
		if (p != null) {
			AppSingleton.getInstance().getPatientsScreen().loadNextOrPrevPatient(p, next);
		}
	}

	/**
	 * Clears the charge summaries of all patients and deletes the stored
	 * charge history.
	 */
	public void purgeHistory() {
		MDTVector list = getLockedPatients();
		if (list != null && !list.isEmpty()) {
			try {
				for (int i = 0; i < list.size(); i++) {
					Patient patient = (Patient) list.get(i);

					if (patient.getChargeSummary() != null && !patient.getChargeSummary().isEmpty()) {
						patient.getChargeSummary().removeAll();
					}
				}
			} catch (Exception e) {

			}
		}

		// The lock is still held here, so no one sees the list between the in-memory clear and the
		// database delete.
		patientDao.startAtomic();
		patientDao.deleteChargeHistory();
		patientDao.endAtomic();
		returnLockedPatients();

	}

	/**
	 * Marks the patients as deleted and queues them for deletion.
	 *
	 * @param vector
	 */
	public void queueDeletePatients(BigVector vector) {
		// Only flags the patients and queues their ids. They stay in patientVector and are not
		// deleted here.
		BigVector delVector = new BigVector();
		for (int i = 0; i < vector.size(); i++) {
			Patient p = (Patient) vector.get(i);
			p.setDeleted(true);
			delVector.add(p.getPatientId());
		}
		patientDao.startAtomic();
		patientDao.queueDeletedPatients(delVector);
		patientDao.endAtomic();
	}

	/**
	 * Deletes all patients from the database and the list.
	 */
	public void resetPersistantState() {
		BigVector vector = getLockedPatients();
		patientDao.startAtomic();
		// The list is cleared inside the same transaction and under the lock.
		patientDao.deleteAllPatients();
		vector.removeAll();
		patientDao.endAtomic();
		returnLockedPatients();
	}

	/**
	 * Call this when done.
	 */
	public void returnLockedPatients() {
		// Pair exactly one call with each getLockedPatients. A release without an acquire adds a
		// permit and lets two callers in.
		patientLock.release();
	}

	public void saveCase(Case case1, Long patientKey) {
		patientDao.startAtomic();
		patientDao.saveOrUpdateCase(case1, patientKey);
		patientDao.endAtomic();
	}

	public void saveCharge(Charge charge, Long visitKey) {
		patientDao.startAtomic();
		patientDao.saveOrUpdateCharge(charge, visitKey);
		patientDao.endAtomic();
	}

	/**
	 * Attach it to an existing patient.
	 *
	 * @param note
	 * @param patientId
	 */
	public void saveNote(Note note, String patientId) {
		patientDao.startAtomic();
		patientDao.saveOrUpdateNote(note, patientId);
		patientDao.endAtomic();
	}

	public void savePatient(Patient patient, Long patientKey) {
		patientDao.startAtomic();
		patientDao.saveOrUpdatePatient(patient, patientKey);
		patientDao.endAtomic();
	}

	/**
	 * save or update if exist.
	 *
	 * @param request
	 * @return saved successfully yes/no
	 */
	public boolean savePatientFollowUpRequest(FollowUpRequest request) {
		patientDao.startAtomic();
		boolean result = patientDao.savePatientFollowUpRequest(request);
		patientDao.endAtomic();
		return result;
	}

	public void savePatients(BigVector vector) {
		patientDao.startAtomic();
		for (int i = 0; i < vector.size(); i++) {
			Patient p = (Patient) vector.get(i);
			patientDao.saveOrUpdatePatient(p, p.getPatientId());
		}
		patientDao.endAtomic();
	}

	public void saveVisit(Visit visit, Long patientKey) {
		patientDao.startAtomic();
		patientDao.saveOrUpdateVisit(visit, patientKey);
		patientDao.endAtomic();
	}

	/**
	 * Searches the list and returns all patients matching by name and date of
	 * birth, by ssn or by account number.
	 *
	 * @param firstname
	 * @param lastname
	 * @param dob
	 * @param middleName
	 * @param ssn
	 * @param accountNumber
	 * @return
	 */
	public BigVector searchDuplicatePatient(String firstname, String lastname, String dob, String middleName, String ssn, String accountNumber) {
		BigVector foundItems = new BigVector();
		MDTVector list = getLockedPatients();

		for (int i = 0; i < list.size(); i++) {
			Patient patient = (Patient) list.elementAt(i);
			// && binds tighter than ||. A patient matches on (name prefixes, middle name, and dob)
			// OR an equal non-empty ssn OR an equal non-empty account. Prefixes are
			// case-insensitive. A blank stored middle name matches any. dob must be yyyy-MM-dd,
			// e.g. "1980-03-07".
			if (patient.getFirstName() != null && firstname != null
					&& patient.getFirstName().toUpperCase().startsWith(firstname.toUpperCase()) && patient.getLastName() != null
					&& lastname != null && patient.getLastName().toUpperCase().startsWith(lastname.toUpperCase())
					&& (patient.getMiddleName() == null || patient.getMiddleName().equalsIgnoreCase("")
					|| middleName != null && patient.getMiddleName().toUpperCase().startsWith(middleName.toUpperCase()))
					&& DateUtil.convertToString(patient.getDob(), "yyyy-MM-dd").equals(dob)
					|| !StringUtil.isEmpty(ssn) && ssn.equals(patient.getSsn())
					|| !StringUtil.isEmpty(accountNumber) && accountNumber.equals(patient.getAccount())) {
				foundItems.addElement(patient);
			}
		}

		returnLockedPatients();
		return foundItems;
	}

	public void setCurrentPatient(Patient patient) {
		patientVector.setCurrentObject(patient);
	}

	public static void loadPatient(Patient patient) {
		// Already fully loaded patients skip the database.
		if (!patient.isFullyLoaded()) {
			patientDao.startAtomic();
			patientDao.loadPatient(patient);
			patientDao.endAtomic();
		}
	}

	public static void setWorkingCloneCharges(HashMap<Long, List<Charge>> workingCloneCharges) {
		PatientManager.workingCloneCharges = workingCloneCharges;
	}

	/**
	 * Set a reference to the working patient list.
	 */
	public static void setWorkingPatientList(List<Patient> workingPatientList) {
		PatientManager.workingPatientList = workingPatientList;
	}

	public static void setDialysisVisitsForMonth(List<Visit> dialysisVisitForMonth) {
		PatientManager.dialysisVisitsForMonth = dialysisVisitForMonth;
	}

}
