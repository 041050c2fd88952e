/*
 * Holds the UDF definitions for patients, cases, visits and charges in four static lists shared by
 * every instance, and keeps them in step with the database through a static UdfDao.
 * loadPersistantState fills the lists once, saveAllUdfs replaces all stored definitions and
 * reloads them, and deleteAllUdfs empties both the lists and the table.
 */
package com.renvorio.mdcoder.dao;

import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Udf;
import com.zentedor.mdcoder.util.BigVector;

public class UdfManager
{
    /**
     * Replaced by each new UdfManager, so all instances use the most recently created DAO.
     */
    public static UdfDao udfDao;

    public static MDTVector patientUdfs = new MDTVector();
    public static MDTVector caseUdfs = new MDTVector();
    public static MDTVector visitUdfs = new MDTVector();
    public static MDTVector chargeUdfs = new MDTVector();

    /**
     * Set before loading, so later loadPersistantState calls skip the load; deleteAllUdfs does not
     * reset it.
     */
    public static Boolean persistentStateLoaded = new Boolean(false);

    public UdfManager()
    {
        udfDao = new UdfDao();
    }

    //
    // Properties
    //

    public static MDTVector getPatientUdfs()
    {
        return patientUdfs;
    }

    public static MDTVector getCaseUdfs()
    {
        return caseUdfs;
    }

    public static MDTVector getVisitUdfs()
    {
        return visitUdfs;
    }

    public static MDTVector getChargeUdfs()
    {
        return chargeUdfs;
    }

    //
    // Destroy persistant data
    //

    public void resetPersistantState()
    {
        this.deleteAllUdfs();
    }

    public void deleteAllUdfs()
    {
        udfDao.startAtomic();

        this.getPatientUdfs().removeAll();
        this.getCaseUdfs().removeAll();
        this.getVisitUdfs().removeAll();
        this.getChargeUdfs().removeAll();

        udfDao.deleteAllUdfs();

        udfDao.endAtomic();
    }

    //
    // Purpose: load persistant data
    //

    public void loadPersistantState()
    {
        if(!persistentStateLoaded)
        {
            persistentStateLoaded = new Boolean(true);
            udfDao.startAtomic();
            udfDao.getUDFs();
            udfDao.endAtomic();
        }
    }

    //
    // Save the collection of UDFs.
    //
    public void saveAllUdfs(BigVector udfs)
    {
        // Every row is deleted first, so each saveOrUpdateUdf below finds no existing key and
        // inserts; a key repeated in udfs updates the row just inserted.
        deleteAllUdfs();

        this.udfDao.startAtomic();

        for(int i = 0; i < udfs.size(); ++i)
        {
            Udf udf = (Udf)udfs.get(i);
            udfDao.saveOrUpdateUdf(udf);
        }

        this.udfDao.endAtomic();

        udfDao.startAtomic();

        // Reloading UDF containers (pointers) and parsing values
        udfDao.getUDFs();

        udfDao.endAtomic();
    }
}
