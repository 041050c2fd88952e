/*
 * Looks up relative value unit rows for procedure code numbers and copies the facility,
 * non-facility and period values onto matching code objects. The two attach methods gather numbers
 * through getRvusForCpts or getRvusForItems, and both funnel into getRvusForCptValues, which runs
 * one parameterised query. The first query call reads the Version setting once and caches it in
 * version and versionLoaded. A version below 1 selects no fld_period column. Only rows with a null
 * or empty modifier are returned.
 */
package com.renvorio.mdcoder.dao;

import android.database.Cursor;

import com.renvorio.mdcoder.dao.model.RvuCode;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.CodeListItem;

import java.util.ArrayList;
import java.util.List;

public class RvuCodesDao extends BaseCodeDao
{
    /**
     * Only stored and returned through the getter and setter; the queries here never read it.
     */
    public Long specialtyKey;
    public int version = 0;
    /**
     * Once true, the cached version is reused by every later call on this instance, even if the
     * stored setting changes.
     */
    public boolean versionLoaded = false;

    /**
     * For each CPT the first RvuCode whose code matches its number, ignoring case, is copied and
     * the inner loop stops. CPTs with no matching row keep their current values.
     */
    public void attachRvuValuesToCpts (List<CPT> cptList)
    {
        List<RvuCode> rvuCodes = getRvusForCpts(cptList);

        for (CPT cptItem : cptList)
        {
            for (RvuCode rvuItem : rvuCodes)
            {
                if (rvuItem.getCpt().equalsIgnoreCase(cptItem.getNumber()))
                {
                    cptItem.setTransFacRvu(rvuItem.getFacility());
                    cptItem.setTransNonFacRvu(rvuItem.getNonFacility());
                    // When version is below 1 the query never sets a period, so whatever RvuCode
                    // holds by default is copied here.
                    cptItem.setPeriod(rvuItem.getPeriod());

                    break;
                }
            }
        }
    }

    /**
     * Same matching as attachRvuValuesToCpts: first case-insensitive match wins, and unmatched
     * items are left unchanged.
     */
    public void attachRvuValuesToItems (List<CodeListItem> codeList)
    {
        List<RvuCode> rvuCodes = getRvusForItems(codeList);

        for (CodeListItem nextItem : codeList)
        {
            for (RvuCode rvuItem : rvuCodes)
            {
                if (rvuItem.getCpt().equalsIgnoreCase(nextItem.getNumber()))
                {
                    nextItem.setTransFacRvu(rvuItem.getFacility());
                    nextItem.setTransNonFacRvu(rvuItem.getNonFacility());
                    nextItem.setPeriod(rvuItem.getPeriod());

                    break;
                }
            }
        }
    }

    /**
     * Builds one placeholder per value, binds them in list order, and maps each row to an RvuCode,
     * adding the period only for version 1 or later.
     */
    public List<RvuCode> getRvusForCptValues (List<String> cptValues)
    {
        List<RvuCode> returnCodes = new ArrayList<>();

        // quick return if we don't have any CPTs
        if (cptValues.isEmpty())
        {
            // Without this return the clause would become "( ) AND ...", which is not valid SQL.
            return returnCodes;
        }

        // check our version
        if (!versionLoaded)
        {
            Cursor c = getDatabaseConnection().rawQuery("SELECT fld_value FROM tbl_settings s WHERE s.fld_name = ?", new String [] {"Version"});

            // Reset before reading so that a missing row, a null value or a non-numeric value all
            // leave version at 0.
            version = 0;

            try
            {
                if (c.moveToNext())
                {
                    // A stored "2" gives 2. Text that is not a number throws
                    // NumberFormatException, which the empty catch absorbs.
                    version = Integer.valueOf(c.getString(0));
                }
            }
            catch (Exception e)
            {
                // keep version 0 if the value can't be read
            }
            finally
            {
                c.close();
            }

            // Set even when the read failed, so a bad value is not read again.
            versionLoaded = true;
        }

        // build the query string
        String queryString = version < 1
                ? "SELECT DISTINCT r.fld_cpt, r.fld_mod, r.fld_fac, r.fld_non_fac FROM tbl_rvu r WHERE "
                : "SELECT DISTINCT r.fld_cpt, r.fld_mod, r.fld_fac, r.fld_non_fac, r.fld_period FROM tbl_rvu r WHERE ";

        queryString = queryString + "( ";

        // Three values produce "( r.fld_cpt = ? OR r.fld_cpt = ? OR r.fld_cpt = ? ) ".
        for (int i = 0; i < cptValues.size(); i++)
        {
            if (i == 0)
            {
                queryString = queryString + "r.fld_cpt = ? ";
            }
            else
            {
                queryString = queryString + "OR r.fld_cpt = ? ";
            }
        }

        queryString = queryString + ") ";
        // Restricts results to rows without a modifier.
        queryString = queryString + "AND (r.fld_mod IS NULL OR r.fld_mod = '') ";

        // execute it
        Cursor c = getDatabaseConnection().rawQuery(queryString, toList(cptValues));

        try
        {
            while (c.moveToNext())
            {
                RvuCode nextRvu = new RvuCode();
                nextRvu.setCpt(c.getString(0));
                nextRvu.setModifier(c.getString(1));
                nextRvu.setFacility(c.getString(2));
                nextRvu.setNonFacility(c.getString(3));

                // Column 4 only exists in the query built for version 1 or later.
                if (version >= 1)
                {
                    nextRvu.setPeriod(c.getString(4));
                }

                returnCodes.add(nextRvu);
            }
        }
        catch (Exception e)
        {
        }
        finally
        {
            c.close();
        }

        return returnCodes;
    }

    /**
     * Numbers keep list order. Repeated numbers become repeated placeholders, and DISTINCT keeps
     * identical rows from being returned twice.
     */
    public List<RvuCode> getRvusForCpts (List<CPT> cptList)
    {
        List<String> cptValues = new ArrayList<>();

        for (CPT item : cptList)
        {
            cptValues.add(item.getNumber());
        }

        return getRvusForCptValues(cptValues);
    }

    public List<RvuCode> getRvusForItems (List<CodeListItem> items)
    {
        List<String> cptValues = new ArrayList<>();

        for (CodeListItem item : items)
        {
            cptValues.add(item.getNumber());
        }

        return getRvusForCptValues(cptValues);
    }

    public Long getSpecialtyKey()
    {
        return specialtyKey;
    }

    public void setSpecialtyKey(Long specialtyKey)
    {
        this.specialtyKey = specialtyKey;
    }
}
