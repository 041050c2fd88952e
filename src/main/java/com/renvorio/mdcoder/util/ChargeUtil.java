/*
 * Maintains the stored queue of soft-deleted charge keys kept by SettingsManager, and pushes
 * edited charges to the server through the sync engine. Each queue operation runs in the same
 * order: take the soft-delete lock, read the BigVector, change it, set it back, release the lock,
 * then save settings. The server path does nothing unless the patient, case and visit already
 * carry server ids and have no pending remote update. It also does nothing while another
 * dirty-data or dirty-charge send is running; it checks and claims the sending flag under the
 * SyncEngine dirty-sync lock.
 */
package com.renvorio.mdcoder.util;

import com.renvorio.mdcoder.dao.SettingsManager;
import com.renvorio.mdcoder.sync.SyncEngine;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.helper.ChargeHelper;
import com.zentedor.mdcoder.util.BigVector;

public class ChargeUtil {

    /**
     * The read happens under the lock, and settings are saved afterwards even though nothing is
     * changed.
     */
    public static BigVector getSoftDeletedChargeKeys() {
        SettingsManager sm = AppSingleton.getInstance().getSettingsManager();
        sm.getLockedSoftDeletedChargeKeys();
        BigVector softDeletedChargeKeys = sm.getSoftDeletedCharges();
        sm.returnLockedSoftDeletedChargeKeys();
        sm.saveSettings();
        return softDeletedChargeKeys;
    }

    public static void queueSoftDeletedCharge(Long key) {
        // Only non-null keys greater than zero are queued. There is no duplicate check, so queuing
        // the same key twice stores it twice.
        if(key != null && key > 0) {
            SettingsManager sm = AppSingleton.getInstance().getSettingsManager();
            sm.getLockedSoftDeletedChargeKeys();
            BigVector softDeletedChargeKeys = sm.getSoftDeletedCharges();
            softDeletedChargeKeys.addElement(key);
            sm.setSoftDeletedCharges(softDeletedChargeKeys);
            sm.returnLockedSoftDeletedChargeKeys();
            sm.saveSettings();
        }
    }

    /**
     * Rebuilds the queue without the given keys. Example: queued [3, 7, 9] and keys [7] leave [3,
     * 9]. A null or empty keys list returns without taking the lock or saving.
     */
    public static void unqueueSoftDeletedChargeKeys(BigVector keys) {
        if(keys != null && !keys.isEmpty()) {
            SettingsManager sm = AppSingleton.getInstance().getSettingsManager();
            sm.getLockedSoftDeletedChargeKeys();
            BigVector softDeletedChargeKeys = sm.getSoftDeletedCharges();
            BigVector newKeys = new BigVector();
            for(int i=0; i< softDeletedChargeKeys.size(); i++) {
                Long key = (Long)softDeletedChargeKeys.elementAt(i);
                boolean keyIsKept = false;
                for(int j=0; j < keys.size(); j++) {
                    // Compares by longValue, so separate Long objects with equal values match.
                    // keyIsKept is true when the key appears in keys, which means the key is
                    // dropped. Both lists must hold Longs, or the casts fail.
                    if(((Long)keys.elementAt(j)).longValue() == key.longValue()) {
                        keyIsKept = true;
                    }
                }
                if(!keyIsKept) {
                    newKeys.addElement(key);
                }
            }
            sm.setSoftDeletedCharges(newKeys);
            sm.returnLockedSoftDeletedChargeKeys();
            sm.saveSettings();
        }
    }

    /**
     * Wraps a single charge so it takes the same batch path; a null charge is ignored.
     */
    public static void updateChargeOnServer(Charge charge, Patient patient, Case parentCase, Visit parentVisit) {

        if(charge == null) return;

        BigVector charges = new BigVector();
        charges.add(charge);

        updateChargesOnServer(charges, patient, parentCase, parentVisit);
    }

    public static void updateChargesOnServer(BigVector charges, Patient patient, Case parentCase, Visit parentVisit) {

        if(charges == null || charges.isEmpty())
            return;

        SyncEngine engine = AppSingleton.getInstance().getSyncEngine();
        SyncEngine.getPatientHelper();
        ChargeHelper chargeHelper = SyncEngine.getChargeHelper();
        AppSingleton.getInstance().getPatientManager();

        // patient, parentCase and parentVisit are dereferenced without null checks, so callers
        // must pass all three. Each check returns early when the record has no server id yet or is
        // still marked for a remote update.
        if(patient.getPatientId() <= 0 || patient.isUpdateRemote()) {
            return;
        }
        if(parentCase.getPatientId() <= 0 || parentCase.isUpdateRemote()) {
            return;
        }
        if(parentVisit.getPatientId() <= 0 || parentVisit.getCaseId() <= 0 || parentVisit.getVisitId() <= 0 ||
            parentVisit.isUpdateRemote()) {
            return;
        }

        // The in-progress check and the setting of the sending flag happen while the lock is held,
        // so two callers cannot both claim the send. The lock is returned before the early exit,
        // so cancelling never leaves it held.
        boolean dataTaken = SyncEngine.tryToGetDirtySyncLock();
        boolean shouldCancelSync = SyncEngine.isSendingDirtyData() || SyncEngine.isSendingDirtyCharges();
        if(!shouldCancelSync) {
            SyncEngine.setSendingDirtyCharges(true);
        }
        SyncEngine.returnTriedDirtySyncLock(dataTaken);
        if(shouldCancelSync) {
            return;
        }

        // The dirty-charges batch list is replaced with exactly these charges and re-initialised
        // before they are sent.
        engine.getDirtyChargesBatchList().getFullList().removeAll();
        engine.getDirtyChargesBatchList().getFullList().addAll(charges);
        engine.getDirtyChargesBatchList().initFullList();
        chargeHelper.saveChargesToServer(charges, false);
    }


}
