/*
 * Stores and reloads the app's staged picklists, all kept in one table, tbl_picklist, where
 * fld_type names the list and key_id identifies a row within that list. Most save methods take a
 * model object and return early unless its cache-changed flag is set. They then choose update or
 * insert by counting rows with the same key_id and type, bind values into statements that
 * prepareStatements compiles once and keeps in fields, and clear the flag. Contact-style entities
 * go through saveEntity instead, which only inserts and does so only when no row of that type has
 * the same description. getStagedPicklistData works the other way: it picks the in-memory list for
 * a type from the picklist or code manager, empties it, and refills it from the table ordered by
 * fld_desc1.
 */
package com.renvorio.mdcoder.dao;

import android.database.Cursor;

import com.renvorio.mdcoder.dao.model.CaseType;
import com.renvorio.mdcoder.dao.model.FollowUpCloneCodeSet;
import com.renvorio.mdcoder.dao.model.FollowUpCodeSet;
import com.renvorio.mdcoder.dao.model.OwnerPhysician;
import com.renvorio.mdcoder.dao.model.PosCode;
import com.renvorio.mdcoder.dao.model.VisibleFormType;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.Assistants;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.Entity;
import com.zentedor.mdcoder.dao.model.Location;
import com.zentedor.mdcoder.dao.model.NoteTemplate;
import com.zentedor.mdcoder.dao.model.PCP;
import com.zentedor.mdcoder.dao.model.Picklist;
import com.zentedor.mdcoder.dao.model.Referring;
import com.zentedor.mdcoder.dao.model.ServiceGroup;
import com.zentedor.mdcoder.dao.model.Xcover;
import com.zentedor.mdcoder.util.BigVector;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Every query goes through the connection from the inherited dao, and every row lives in
 * tbl_picklist. The compiled statements are per-instance fields, so two PicklistDao objects
 * compile and hold their own copies.
 */
public class PicklistDao extends BaseDao {

	/**
	 * Nothing is compiled here; statements are built on the first call that reaches
	 * prepareStatements, which needs the database connection to be available by then.
	 */
	public PicklistDao() {
	}
	
	/**
	 * Values written to fld_type and passed to getStagedPicklistData. Each one selects both the
	 * in-memory list to refill and how a row is turned into an object.
	 */
	public static final String PARAM_STAGEDPICKLIST_LOCATION_TYPE = "LOCATIONS";
	public static final String PARAM_STAGEDPICKLIST_REFERRING_TYPE = "REFERRING";
	public static final String PARAM_STAGEDPICKLIST_PCP_TYPE = "PCP";
	public static final String PARAM_STAGEDPICKLIST_ASSISTANTS_TYPE = "ASSISTANTS";
	public static final String PARAM_STAGEDPICKLIST_XCOVER_TYPE = "XCOVER";
	public static final String PARAM_STAGEDPICKLIST_OWNERPHYSICIAN_TYPE = "OWNERPHYSICIAN";
	/**
	 * Discharge codes, unlike most types here, are read into a list obtained from the code manager
	 * rather than the picklist manager.
	 */
	public static final String PARAM_DISCHARGE_CODE = "DISCHARGECODE";
	public static final String PARAM_STAGEDPICKLIST_CASE_TYPE = "CASETYPE";
    /**
     * The VISIBLE_FORMS family all load as VisibleFormType rows of id, description and visibility,
     * whichever of these type strings is used.
     */
    public static final String PARAM_STAGEDPICKLIST_VISIBLE_PATIENT_FORMS = "VISIBLEFORMS";
    public static final String PARAM_STAGEDPICKLIST_VISIBLE_PATIENT_ORDER = "VISIBLE_FORMS_PATIENT_ORDER";
    public static final String PARAM_STAGEDPICKLIST_VISIBLE_DATE_LOCATION_ORDER = "VISIBLE_FORMS_DATE_LOCATION_ORDER";
    public static final String PARAM_STAGEDPICKLIST_VISIBLE_CASE_ORDER = "VISIBLE_FORMS_CASE_ORDER";
    public static final String PARAM_STAGEDPICKLIST_VISIBLE_VISIT_ORDER = "VISIBLE_FORMS_VISIT_ORDER";
    public static final String PARAM_STAGEDPICKLIST_VISIBLE_CHARGE_ORDER = "VISIBLE_FORMS_CHARGE_ORDER";
    public static final String PARAM_STAGEDPICKLIST_VISIBLE_DATE_LOCATION_FORMS = "VISIBLE_FORMS_DATE_LOCATION";
    public static final String PARAM_STAGEDPICKLIST_SERVICEGROUP_TYPE = "SERVICEGROUPS";
    public static final String PARAM_STAGEDPICKLIST_POS_TYPE = "POS";
	/**
	 * Follow-up and follow-up clone codes are stored without a key_id and read back as description
	 * plus code string pairs.
	 */
	public static final String PARAM_FOLLOWUP_CODE = "FOLLOWUPCODE";
	public static final String PARAM_FOLLOWUP_CLONE_CODE = "FOLLOWUPCLONECODE";
	/**
	 * Batch non-clone rows are read back as bare strings, not model objects.
	 */
	public static final String PARAM_STAGEDPICKLIST_BATCH_NON_CLONE_TYPE = "BATCHNONCLONECODE";
    public static final String PARAM_STAGEDPICKLIST_NOTE_TEMPLATES_TYPE = "NOTETEMPLATES";
    /**
     * Every PICKVALUE type loads as a plain Picklist holding only an id and a description, and
     * savePicklist writes them with the caller's type.
     */
    public static final String PICKVALUE_TYPE_DISCHARGE_DISPOSITION = "DISCHARGE_DISPOSITION";
    public static final String PICKVALUE_TYPE_FOLLOWUP_REASON = "FOLLOWUP_REASON";
    public static final String PICKVALUE_TYPE_FOLLOWUP_TIME = "FOLLOWUP_TIME";
    public static final String PICKVALUE_TYPE_FOLLOWUP_EXP_REASON = "EXP_REASON";
    public static final String PICKVALUE_TYPE_TRANSFER_REASON = "TRANSFER_REASON";
    public static final String PICKVALUE_TYPE_START_REASON = "START_REASON";
    public static final String PICKVALUE_TYPE_DIALYSIS_DISPOSITION = "DIALYSIS_DISPOSITION";

    /**
     * The two READONLY types each have their own manager getter, while the four DISCHARGE and
     * FOLLOWUP types share one getter that takes the type itself.
     */
    public static final String PARAM_STAGEDPICKLIST_VISIBLE_FORMS_PATIENT_READONLY = "VISIBLE_FORMS_PATIENT_READONLY";
    public static final String PARAM_STAGEDPICKLIST_VISIBLE_FORMS_PREFERENCE_READONLY = "VISIBLE_FORMS_PREFERENCE_READONLY";
    public static final String PARAM_STAGEDPICKLIST_VISIBLE_FORMS_DISCHARGE_REQUIRED = "VISIBLE_FORMS_DISCHARGE_REQUIRED";
    public static final String PARAM_STAGEDPICKLIST_VISIBLE_FORMS_DISCHARGE_DEFAULT = "VISIBLE_FORMS_DISCHARGE_DEFAULT";
    public static final String PARAM_STAGEDPICKLIST_VISIBLE_FORMS_FOLLOWUP_REQUIRED = "VISIBLE_FORMS_FOLLOWUP_REQUIRED";
    public static final String PARAM_STAGEDPICKLIST_VISIBLE_FORMS_FOLLOWUP_DEFAULT = "VISIBLE_FORMS_FOLLOWUP_DEFAULT";

	/**
	 * Counts rows matching both key_id and type; it backs existsPicklist and so decides update
	 * versus insert for most save methods.
	 */
	public SQLiteStatement existsStatement = null;
	/**
	 * The POS update and insert place their placeholders in the same order, so one binding
	 * sequence serves both.
	 */
	public SQLiteStatement updatePosCodeStatement = null;
	public SQLiteStatement insertPosCodeStatement = null;
    /**
     * The visible-form insert lists key_id first while the update puts it third, so callers keep
     * two separate binding blocks for these.
     */
    public SQLiteStatement insertVisibleFormStatement = null;
    public SQLiteStatement updateVisibleFormStatement = null;
	/**
	 * Shared by saveBatchNonCloneCodes and saveDischargeCodes; it writes only fld_desc1 and
	 * fld_type.
	 */
	public SQLiteStatement insertCodeStatement = null;
	public SQLiteStatement insertCaseTypeStatement = null;
	public SQLiteStatement updateCaseTypeStatement = null;
	/**
	 * Used only by saveEntity, which matches on type and description instead of on key_id.
	 */
	public SQLiteStatement countEntityByDescStatement = null;
	public SQLiteStatement insertEntityStatement = null;
	public SQLiteStatement updateLocationStatement = null;
	public SQLiteStatement insertLocationStatement = null;
	public SQLiteStatement updateServiceGroupStatement = null;
	public SQLiteStatement insertServiceGroupStatement = null;
	/**
	 * The two follow-up insert statements have identical SQL but are separate fields, so each
	 * keeps its own bindings.
	 */
	public SQLiteStatement insertFollowUpCodeStatement = null;
	public SQLiteStatement insertFollowUpCloneCodeStatement = null;
    public SQLiteStatement updateNoteTemplateStatement = null;
    public SQLiteStatement insertNoteTemplateStatement = null;
    /**
     * Used by savePicklist for every PICKVALUE type; only the description column is written or
     * changed.
     */
    public SQLiteStatement updatePicklistStatement = null;
    public SQLiteStatement insertPicklistStatement = null;

	/**
	 * Each statement is compiled only while its field is still null, so repeated calls cost a few
	 * null checks and keep reusing the objects from the first compile. Fields are never reset
	 * here, so those first statements stay in use for this instance's lifetime.
	 */
	public final void prepareStatements() {

		final SQLiteDatabase database = dao.getDatabaseConnection();
		if (this.existsStatement == null) {
			// Returns a single count; existsPicklist treats any value above zero as an existing
			// row.
			this.existsStatement = database.compileStatement("SELECT count(*) FROM tbl_picklist WHERE key_id = ? AND fld_type = ?");
		}
		if (this.updatePosCodeStatement == null) {
			this.updatePosCodeStatement = database.compileStatement("UPDATE tbl_picklist SET fld_desc1 = ?, fld_desc2 = ? WHERE key_id = ? AND fld_type = ?");
		}
		if (this.insertPosCodeStatement == null) {
			// The column list puts fld_desc1 and fld_desc2 before key_id and fld_type to mirror
			// the update's placeholders, so binding 1 desc, 2 code, 3 id, 4 type works for either
			// statement.
			this.insertPosCodeStatement = database.compileStatement("INSERT INTO tbl_picklist(fld_desc1, fld_desc2, key_id, fld_type) VALUES(?, ?, ?, ?)");
		}
		if (this.insertVisibleFormStatement == null) {
			// Placeholders here are key_id, desc1, desc2, type, while the update above takes
			// desc1, desc2, key_id, type; an id bound at position 1 for an insert must go to
			// position 3 for an update.
			this.insertVisibleFormStatement = database.compileStatement("INSERT INTO tbl_picklist(key_id, fld_desc1, fld_desc2, fld_type) VALUES(?, ?, ?, ?)");
		}
		if (this.updateVisibleFormStatement == null) {
			this.updateVisibleFormStatement = database.compileStatement("UPDATE tbl_picklist SET fld_desc1 = ?, fld_desc2 = ?  WHERE key_id = ? AND fld_type = ?");
		}
		if (insertCodeStatement == null){
			// No key_id is written, so rows inserted through this statement cannot be found by
			// existsPicklist and are only ever added, never updated.
			this.insertCodeStatement = database.compileStatement("INSERT INTO tbl_picklist(fld_desc1, fld_type) VALUES(?, ?)");
		}
		if (this.insertCaseTypeStatement == null) {
			// Ten placeholders in the order key_id, desc1, desc2, type, desc3, desc4, desc5,
			// expiration, effective, desc6; saveOrUpdateCaseType binds the type at position 4 for
			// this one and at position 10 for the update.
			this.insertCaseTypeStatement = database.compileStatement("INSERT INTO tbl_picklist(key_id, fld_desc1, fld_desc2, fld_type, fld_desc3, fld_desc4, fld_desc5, fld_expiration_dt, fld_effective_dt, fld_desc6) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		}
		if (this.updateCaseTypeStatement == null) {
			// The update ends with key_id and type at positions 9 and 10, after the eight value
			// columns.
			this.updateCaseTypeStatement = database.compileStatement("UPDATE tbl_picklist SET fld_desc1 = ?, fld_desc2 = ?, fld_desc3 = ?, fld_desc4 = ?, fld_desc5 = ?, fld_expiration_dt = ?, fld_effective_dt = ?, fld_desc6 = ?  WHERE key_id = ? AND fld_type = ?");
		}
		if (this.countEntityByDescStatement == null) {
			// Matches on type and fld_desc1 only, so two rows with the same description but
			// different ids count as the same entity.
			this.countEntityByDescStatement = database.compileStatement("SELECT count(*) FROM tbl_picklist WHERE fld_type = ? AND fld_desc1 = ?");
		}
		if (this.insertEntityStatement == null) {
			// Writes key_id, fld_desc1, fld_desc2, fld_type and fld_desc3; saveEntity fills them
			// with id, description, first phone, type and user type.
			this.insertEntityStatement = database.compileStatement("INSERT INTO tbl_picklist(key_id, fld_desc1, fld_desc2, fld_type, fld_desc3) VALUES(?, ?, ?, ?, ?)");
		}
		if (this.updateLocationStatement == null) {
			// fld_bool1 receives 1 or 0 from savePicklistLocation, and key_id and type close the
			// placeholder list at positions 11 and 12.
			this.updateLocationStatement = database.compileStatement("UPDATE tbl_picklist SET fld_desc1 = ?, fld_desc2 = ?, fld_bool1 = ?, fld_desc3 = ?, fld_desc4 = ?, fld_desc5 = ?, fld_desc6 = ?, fld_desc7 = ?, fld_desc8 = ?, fld_desc9 = ? WHERE key_id = ? AND fld_type = ?");
		}
		if (this.insertLocationStatement == null) {
			// Same placeholder order as the location update, with key_id and fld_type last, so
			// savePicklistLocation binds twelve values identically whichever statement it picked.
			this.insertLocationStatement = database.compileStatement("INSERT INTO tbl_picklist(fld_desc1, fld_desc2, fld_bool1, fld_desc3, fld_desc4, fld_desc5, fld_desc6, fld_desc7, fld_desc8, fld_desc9, key_id, fld_type) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		}
		if (this.updateServiceGroupStatement == null) {
			// Only the description changes on update; the key_id and type placeholders come after
			// it in both this and the matching insert.
			this.updateServiceGroupStatement = database.compileStatement("UPDATE tbl_picklist SET fld_desc1 = ? WHERE key_id = ? AND fld_type = ?");
		}
		if (this.insertServiceGroupStatement == null) {
			this.insertServiceGroupStatement = database.compileStatement("INSERT INTO tbl_picklist(fld_desc1, key_id, fld_type) VALUES(?, ?, ?)");
		}
		if (this.insertFollowUpCodeStatement == null) {
			// Follow-up rows carry a description, a code string and a type, with no key_id.
			this.insertFollowUpCodeStatement = database.compileStatement("INSERT INTO tbl_picklist(fld_desc1, fld_desc2, fld_type) VALUES(?, ?, ?)");
		}
		if (this.insertFollowUpCloneCodeStatement == null) {
			this.insertFollowUpCloneCodeStatement = database.compileStatement("INSERT INTO tbl_picklist(fld_desc1, fld_desc2, fld_type) VALUES(?, ?, ?)");
		}
        if (this.updateNoteTemplateStatement == null) {
            // Note templates share the desc1, desc2, key_id, type order between update and insert,
            // so one binding block covers both.
            this.updateNoteTemplateStatement = database.compileStatement("UPDATE tbl_picklist SET fld_desc1 = ?, fld_desc2 = ? WHERE key_id = ? AND fld_type = ?");
        }
        if (this.insertNoteTemplateStatement == null) {
            this.insertNoteTemplateStatement = database.compileStatement("INSERT INTO tbl_picklist(fld_desc1, fld_desc2, key_id, fld_type) VALUES(?, ?, ?, ?)");
        }
        if (this.updatePicklistStatement == null) {
            // The picklist pair shares the desc1, key_id, type order; savePicklist binds 1 desc, 2
            // id, 3 type for either.
            this.updatePicklistStatement = database.compileStatement("UPDATE tbl_picklist SET fld_desc1 = ? WHERE key_id = ? AND fld_type = ?");
        }
        if (this.insertPicklistStatement == null) {
            this.insertPicklistStatement = database.compileStatement("INSERT INTO tbl_picklist(fld_desc1, key_id, fld_type) VALUES(?, ?, ?)");
        }
	}

	/**
	 * Removes rows of every type at once. It always returns true; a database error surfaces as an
	 * exception from execSQL rather than a false result.
	 */
	public boolean deletePicklist() {
		
		final SQLiteDatabase database = dao.getDatabaseConnection();
		database.execSQL("DELETE FROM tbl_picklist");
		return true;
	}
	
	/**
	 * Only rows whose fld_type equals the given type are removed. The type is passed as a bind
	 * argument, not spliced into the SQL text.
	 */
	public boolean deletePicklistData(String type) {
		
		final SQLiteDatabase database = dao.getDatabaseConnection();
		database.execSQL("DELETE FROM tbl_picklist WHERE fld_type = ?", new Object[] {type});
		return true;
	}

    /**
     * Refills and returns the in-memory list for one type. The list comes from the picklist or
     * code manager, is emptied, given a "Not assigned" entry for the four contact types, and then
     * filled with one object per table row of that type.
     */
    public BigVector getStagedPicklistData(String type) {

        SQLiteDatabase database = dao.getDatabaseConnection();
        // The manager getters supply the list object itself, so the list handed back is the same
        // object the manager returned, refilled in place.
        PicklistManager manager = AppSingleton.getInstance().getPicklistManager();
        BigVector result = null;
        // Matching is a chain of string comparisons; the first constant equal to type decides
        // which list is used.
        if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_LOCATION_TYPE)) {
            result = manager.getLocations();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_POS_TYPE)) {
            result = manager.getPosCodes();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_REFERRING_TYPE)) {
            result = manager.getReferring();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_PCP_TYPE)) {
            result = manager.getPcp();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_ASSISTANTS_TYPE)) {
            result = manager.getAssistants();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_XCOVER_TYPE)) {
            result = manager.getXcover();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_OWNERPHYSICIAN_TYPE)) {
            result = manager.getOwnerPhysicians();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_DISCHARGE_CODE)) {
            // Discharge, follow-up, follow-up clone and batch non-clone lists come from the code
            // manager; everything else comes from the picklist manager.
            result = AppSingleton.getInstance().getCodeManager().getDischargeCodes();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_CASE_TYPE)) {
            result = manager.getCaseType();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_PATIENT_FORMS)) {
            result = manager.getVisiblePatientForms();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_PATIENT_ORDER)) {
            result = manager.getVisibleFormsPatientOrder();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_DATE_LOCATION_ORDER)) {
            result = manager.getVisibleFormsDateLocationOrder();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_CASE_ORDER)) {
            result = manager.getVisibleFormsCaseOrder();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_VISIT_ORDER)) {
            result = manager.getVisibleFormsVisitOrder();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_CHARGE_ORDER)) {
            result = manager.getVisibleFormsChargeOrder();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_DATE_LOCATION_FORMS)) {
            result = manager.getVisibleDateLocationForms();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_SERVICEGROUP_TYPE)) {
            result = manager.getServiceGroups();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_FOLLOWUP_CODE)) {
            result = AppSingleton.getInstance().getCodeManager().getFollowUpCodes();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_FOLLOWUP_CLONE_CODE)) {
            result = AppSingleton.getInstance().getCodeManager().getFollowUpCloneCodes();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_BATCH_NON_CLONE_TYPE)) {
            result = AppSingleton.getInstance().getCodeManager().getBatchNonCloneCodes();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_NOTE_TEMPLATES_TYPE)) {
            result = manager.getNoteTemplates();
        } else if (StringUtil.isSame(type, PicklistDao.PICKVALUE_TYPE_DISCHARGE_DISPOSITION)) {
            result = manager.getDischargeDispositions();
        } else if (StringUtil.isSame(type, PicklistDao.PICKVALUE_TYPE_FOLLOWUP_REASON)) {
            result = manager.getFollowUpReasons();
        } else if (StringUtil.isSame(type, PicklistDao.PICKVALUE_TYPE_FOLLOWUP_TIME)) {
            result = manager.getFollowUpTimes();
        } else if (StringUtil.isSame(type, PicklistDao.PICKVALUE_TYPE_FOLLOWUP_EXP_REASON)) {
            result = manager.getFollowUpExpireReasons();
        } else if (StringUtil.isSame(type, PicklistDao.PICKVALUE_TYPE_TRANSFER_REASON)) {
            result = manager.getTransferReasons();
        } else if (StringUtil.isSame(type, PicklistDao.PICKVALUE_TYPE_START_REASON)) {
            result = manager.getDialysisStartReasons();
        } else if (StringUtil.isSame(type, PicklistDao.PICKVALUE_TYPE_DIALYSIS_DISPOSITION)) {
            result = manager.getDialysisDispositions();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_FORMS_PATIENT_READONLY)) {
            result = manager.getVisibleFormsPatientReadonlyForChange();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_FORMS_PREFERENCE_READONLY)) {
            result = manager.getVisibleFormsPreferenceReadonlyForChange();
        } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_FORMS_DISCHARGE_REQUIRED)
            || StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_FORMS_DISCHARGE_DEFAULT)
            || StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_FORMS_FOLLOWUP_REQUIRED)
            || StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_FORMS_FOLLOWUP_DEFAULT)) {
            // These four types share one getter, which receives the type to pick the matching
            // list.
            result = manager.getVisibleFormsDischargeFollowupForChange(type);
        }
        // The caller must pass a type handled above, because result is dereferenced here. Emptying
        // the list first means a second call for the same type replaces the contents instead of
        // appending to them.
        result.removeAll();

        // Contact picklists always start with a default "Not assigned" entry.
        if(StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_REFERRING_TYPE)) {

            // The default entry has no id and its cache flag is off, so saveEntity returns early
            // for it and it is never written to the table. Added before the query runs, it sits
            // ahead of every loaded row.
            Referring entity = new Referring();
            entity.setDesc("Not assigned");
            entity.setTel1("");
            entity.setCacheChanged(false);
            result.add(entity);

        } else if(StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_PCP_TYPE)) {

            // Same default entry as for referring contacts, built as a PCP object.
            PCP entity = new PCP();
            entity.setDesc("Not assigned");
            entity.setTel1("");
            entity.setCacheChanged(false);
            result.add(entity);

        } else if(StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_ASSISTANTS_TYPE)) {

            // Same default entry, built as an Assistants object.
            Assistants entity = new Assistants();
            entity.setDesc("Not assigned");
            entity.setTel1("");
            entity.setCacheChanged(false);
            result.add(entity);

        } else if(StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_XCOVER_TYPE)) {

            // Same default entry, built as an Xcover object; its user type is left unset.
            Xcover entity = new Xcover();
            entity.setDesc("Not assigned");
            entity.setTel1("");
            entity.setCacheChanged(false);
            result.add(entity);
        }

        // Rows come back sorted by fld_desc1 with every column. The getString and getLong indexes
        // below are positions in that SELECT *, so the table's column order decides what each
        // index yields.
        Cursor cursor = database.rawQuery("SELECT * FROM tbl_picklist WHERE fld_type = ? ORDER BY fld_desc1", new String[] {type});

        try {
            // The type is tested again for every row; only one branch ever matches for a given
            // call, since type does not change inside the loop.
            while (cursor.moveToNext()) {

                if(StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_LOCATION_TYPE)) {
                    Location entity = new Location();
                    // Column 0 gives the id and column 1 the description for every entity type
                    // that sets them.
                    entity.setId(SqliteUtil.parseString(cursor.getString(0)));
                    entity.setDesc(SqliteUtil.parseString(cursor.getString(1)));
                    // A facility is a row whose column 3 holds exactly 1; savePicklistLocation
                    // writes 1 for true and 0 for false, so any other stored value reads as false.
                    entity.setFacility(cursor.getLong(3) == 1);
                    entity.setPosCode(SqliteUtil.parseString(cursor.getString(2)));
                    entity.setSerializedPosCodes(SqliteUtil.parseString(cursor.getString(5)));
                    // An empty or missing POS code read from the row is replaced by "99", so a
                    // location saved without one comes back with "99" and would be saved that way
                    // next time it is marked changed.
                    if (StringUtil.isEmpty(entity.getPosCode())) {
                        entity.setPosCode("99");
                    }
                    entity.setLatitude(SqliteUtil.parseString(cursor.getString(6)));
                    entity.setLongitude(SqliteUtil.parseString(cursor.getString(7)));
                    entity.setCptFavCodes(SqliteUtil.parseString(cursor.getString(10)));
                    entity.setIcdFavCodes(SqliteUtil.parseString(cursor.getString(11)));
                    entity.setModFavCodes(SqliteUtil.parseString(cursor.getString(12)));
                    entity.setFilterCode(SqliteUtil.parseString(cursor.getString(13)));
                    entity.setCacheChanged(false);
                    result.add(entity);
                } else if(StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_POS_TYPE)){
                    // POS codes keep the description in column 1 and the code in column 2, the
                    // same two columns savePicklistPosCode binds first and second.
                    PosCode entity = new PosCode();
                    entity.setId(SqliteUtil.parseString(cursor.getString(0)));
                    entity.setDesc(SqliteUtil.parseString(cursor.getString(1)));
                    entity.setCode(SqliteUtil.parseString(cursor.getString(2)));
                    entity.setCacheChanged(false);
                    result.add(entity);
                } else if(StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_BATCH_NON_CLONE_TYPE)){
                    // This list holds String elements, not model objects, so readers of the batch
                    // non-clone list get bare codes.
                    String code = SqliteUtil.parseString(cursor.getString(1));
                    result.add(code);
                } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_REFERRING_TYPE)){
                    // Referring, PCP and Assistants read id, description and first phone from
                    // columns 0 to 2 and leave user type unset.
                    Referring entity = new Referring();
                    entity.setId(SqliteUtil.parseString(cursor.getString(0)));
                    entity.setDesc(SqliteUtil.parseString(cursor.getString(1)));
                    entity.setTel1(SqliteUtil.parseString(cursor.getString(2)));
                    entity.setCacheChanged(false);
                    result.add(entity);
                } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_PCP_TYPE)){
                    PCP entity = new PCP();
                    entity.setId(SqliteUtil.parseString(cursor.getString(0)));
                    entity.setDesc(SqliteUtil.parseString(cursor.getString(1)));
                    entity.setTel1(SqliteUtil.parseString(cursor.getString(2)));
                    entity.setCacheChanged(false);
                    result.add(entity);
                } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_ASSISTANTS_TYPE)){
                    Assistants entity = new Assistants();
                    entity.setId(SqliteUtil.parseString(cursor.getString(0)));
                    entity.setDesc(SqliteUtil.parseString(cursor.getString(1)));
                    entity.setTel1(SqliteUtil.parseString(cursor.getString(2)));
                    entity.setCacheChanged(false);
                    result.add(entity);
                } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_XCOVER_TYPE)){
                    Xcover entity = new Xcover();
                    entity.setId(SqliteUtil.parseString(cursor.getString(0)));
                    entity.setDesc(SqliteUtil.parseString(cursor.getString(1)));
                    entity.setTel1(SqliteUtil.parseString(cursor.getString(2)));
                    // Xcover and owner physician rows also read column 5 as the user type, which
                    // saveEntity writes from getUserType.
                    entity.setUserType(SqliteUtil.parseString(cursor.getString(5)));
                    entity.setCacheChanged(false);
                    result.add(entity);
                } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_OWNERPHYSICIAN_TYPE)){
                    OwnerPhysician entity = new OwnerPhysician();
                    entity.setId(SqliteUtil.parseString(cursor.getString(0)));
                    entity.setDesc(SqliteUtil.parseString(cursor.getString(1)));
                    entity.setTel1(SqliteUtil.parseString(cursor.getString(2)));
                    entity.setUserType(SqliteUtil.parseString(cursor.getString(5)));
                    entity.setCacheChanged(false);
                    result.add(entity);
                } else if (StringUtil.isSame(type, PicklistDao.PARAM_DISCHARGE_CODE)){
                    // A discharge code row becomes a CPT holding only its number, taken from
                    // column 1.
                    CPT entity = new CPT();
                    entity.setNumber(SqliteUtil.parseString(cursor.getString(1)));
                    entity.setCacheChanged(false);
                    result.add(entity);
                } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_BATCH_NON_CLONE_TYPE)) {
                    String code = SqliteUtil.parseString(cursor.getString(1));
                    result.add(code);
                } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_CASE_TYPE)) {
                    // Case types spread over columns 0 to 2 and 5 to 10; the two dates are parsed
                    // from text by DateUtil.
                    CaseType entity = new CaseType();
                    entity.setId(SqliteUtil.parseString(cursor.getString(0)));
                    entity.setDesc(SqliteUtil.parseString(cursor.getString(1)));
                    entity.setCaseVisibility(SqliteUtil.parseString(cursor.getString(2)));
                    entity.setVisitVisibility(SqliteUtil.parseString(cursor.getString(5)));
                    entity.setChargeVisibility(SqliteUtil.parseString(cursor.getString(6)));
                    entity.setDefaultLocation(SqliteUtil.parseString(cursor.getString(7)));
                    // Dates are stored as the strings produced by DateUtil.convertToString in
                    // saveOrUpdateCaseType and parsed back here with convertToDate.
                    entity.setExpirationDate(DateUtil.convertToDate(cursor.getString(8)));
                    entity.setEffectiveDate(DateUtil.convertToDate(cursor.getString(9)));
                    entity.setDefaultCpt(SqliteUtil.parseString(cursor.getString(10)));
                    entity.setCacheChanged(false);
                    result.add(entity);
                } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_PATIENT_FORMS)
                        || StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_PATIENT_ORDER)
                        || StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_DATE_LOCATION_ORDER)
                        || StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_CASE_ORDER)
                        || StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_VISIT_ORDER)
                        || StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_CHARGE_ORDER)
                        || StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_DATE_LOCATION_FORMS)
                        || StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_FORMS_PATIENT_READONLY)
                        || StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_FORMS_PREFERENCE_READONLY)
                        || StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_FORMS_DISCHARGE_REQUIRED)
                        || StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_FORMS_DISCHARGE_DEFAULT)
                        || StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_FORMS_FOLLOWUP_REQUIRED)
                        || StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_FORMS_FOLLOWUP_DEFAULT)) {
                    // All visible-form types share this shape, reading id, description and
                    // visibility from columns 0 to 2, whichever of the thirteen type strings was
                    // requested.
                    VisibleFormType entity = new VisibleFormType();
                    entity.setId(SqliteUtil.parseString(cursor.getString(0)));
                    entity.setDesc(SqliteUtil.parseString(cursor.getString(1)));
                    entity.setFormVisibility(SqliteUtil.parseString(cursor.getString(2)));
                    entity.setCacheChanged(false);
                    result.add(entity);
                } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_SERVICEGROUP_TYPE)) {
                    // Service groups read only id and description.
                    ServiceGroup entity = new ServiceGroup();
                    entity.setId(SqliteUtil.parseString(cursor.getString(0)));
                    entity.setDesc(SqliteUtil.parseString(cursor.getString(1)));
                    result.add(entity);
                } else if (StringUtil.isSame(type, PicklistDao.PARAM_FOLLOWUP_CODE)) {
                    // Follow-up sets have no id; the description comes from column 1 and the
                    // packed code string from column 2.
                    FollowUpCodeSet entity = new FollowUpCodeSet();
                    entity.setDesc(SqliteUtil.parseString(cursor.getString(1)));
                    entity.setCodes(SqliteUtil.parseString(cursor.getString(2)));
                    entity.setCacheChanged(false);
                    result.add(entity);
                } else if (StringUtil.isSame(type, PicklistDao.PARAM_FOLLOWUP_CLONE_CODE)) {
                    // Clone sets use the same two columns as follow-up sets but build a
                    // FollowUpCloneCodeSet.
                    FollowUpCloneCodeSet entity = new FollowUpCloneCodeSet();
                    entity.setDesc(SqliteUtil.parseString(cursor.getString(1)));
                    entity.setCodes(SqliteUtil.parseString(cursor.getString(2)));
                    entity.setCacheChanged(false);
                    result.add(entity);
                } else if (StringUtil.isSame(type, PicklistDao.PARAM_STAGEDPICKLIST_NOTE_TEMPLATES_TYPE)) {
                    // A note template's label is stored in the description column and its value in
                    // the next column.
                    NoteTemplate entity = new NoteTemplate();
                    entity.setId(SqliteUtil.parseString(cursor.getString(0)));
                    entity.setLabel(SqliteUtil.parseString(cursor.getString(1)));
                    entity.setValue(SqliteUtil.parseString(cursor.getString(2)));
                    entity.setCacheChanged(false);
                    result.add(entity);
                } else if (StringUtil.isSame(type, PicklistDao.PICKVALUE_TYPE_DISCHARGE_DISPOSITION)
                        || StringUtil.isSame(type, PicklistDao.PICKVALUE_TYPE_FOLLOWUP_REASON)
                        || StringUtil.isSame(type, PicklistDao.PICKVALUE_TYPE_FOLLOWUP_TIME)
                        || StringUtil.isSame(type, PicklistDao.PICKVALUE_TYPE_FOLLOWUP_EXP_REASON)
                        || StringUtil.isSame(type, PicklistDao.PICKVALUE_TYPE_TRANSFER_REASON)
                        || StringUtil.isSame(type, PicklistDao.PICKVALUE_TYPE_START_REASON)
                        || StringUtil.isSame(type, PicklistDao.PICKVALUE_TYPE_DIALYSIS_DISPOSITION)) {
                    // Every PICKVALUE type shares this id and description mapping into a Picklist.
                    Picklist picklist = new Picklist();
                    picklist.setId(SqliteUtil.parseString(cursor.getString(0)));
                    picklist.setDesc(SqliteUtil.parseString(cursor.getString(1)));
                    result.add(picklist);
                }
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed on every path; any exception while reading is caught above, so
            // the method returns whatever rows were added before it.
            cursor.close();
		}
		return result;
	}

	/**
	 * Reports whether any row of the given type exists. With no matching rows count(*) returns 0,
	 * so the result is false; it is true only for a count of one or more.
	 */
	public boolean hasPicklist(String type) {

		this.prepareStatements();
		final SQLiteDatabase database = dao.getDatabaseConnection();
		Cursor cursor = database.rawQuery("SELECT count(*) FROM tbl_picklist WHERE fld_type = ?", new String[] {type});
		try {
			return cursor.moveToFirst() && cursor.getLong(0) > 0;
		} finally {
			cursor.close();
		}
	}

	/**
	 * Every call inserts a new row; there is no cache-changed check and no lookup for an existing
	 * equal code, so saving the same code twice stores it twice.
	 */
	public boolean saveBatchNonCloneCodes(String code) {

        prepareStatements();
        this.insertCodeStatement.clearBindings();
        this.insertCodeStatement.bindString(1, code);
        this.insertCodeStatement.bindString(2, PicklistDao.PARAM_STAGEDPICKLIST_BATCH_NON_CLONE_TYPE);
        this.insertCodeStatement.execute();
		return true;
	}

	/**
	 * Unchanged CPTs are skipped. Changed ones are always inserted, never updated, because these
	 * rows carry no key_id for existsPicklist to match.
	 */
	public boolean saveDischargeCodes(CPT entity){

	    if(!entity.isCacheChanged()) {
	        return true;
        }

        prepareStatements();
        this.insertCodeStatement.clearBindings();
        this.insertCodeStatement.bindString(1, entity.getNumber());
        this.insertCodeStatement.bindString(2, PicklistDao.PARAM_DISCHARGE_CODE);
        this.insertCodeStatement.execute();
        // Clearing the flag after the insert means a second save of the same object does nothing
        // until it is marked changed again.
        entity.setCacheChanged(false);
        return true;
	}

	/**
	 * Insert-only like discharge codes: each changed set becomes a new row with description, code
	 * string and the clone type.
	 */
	public boolean saveFollowUpCloneCodes(FollowUpCloneCodeSet entity) {

		if(!entity.isCacheChanged()) {
			return true;
		}

		prepareStatements();
		this.insertFollowUpCloneCodeStatement.clearBindings();
		this.insertFollowUpCloneCodeStatement.bindString(1, entity.getDesc());
		this.insertFollowUpCloneCodeStatement.bindString(2, entity.getCodes());
		this.insertFollowUpCloneCodeStatement.bindString(3, PicklistDao.PARAM_FOLLOWUP_CLONE_CODE);
		this.insertFollowUpCloneCodeStatement.execute();
		entity.setCacheChanged(false);
		return true;
	}

	/**
	 * Same insert-only flow as saveFollowUpCloneCodes, using its own statement and the follow-up
	 * type.
	 */
	public boolean saveFollowUpCodes(FollowUpCodeSet entity) {

		if(!entity.isCacheChanged()) {
			return true;
		}

		prepareStatements();
		this.insertFollowUpCodeStatement.clearBindings();
		this.insertFollowUpCodeStatement.bindString(1, entity.getDesc());
		this.insertFollowUpCodeStatement.bindString(2, entity.getCodes());
		this.insertFollowUpCodeStatement.bindString(3, PicklistDao.PARAM_FOLLOWUP_CODE);
		this.insertFollowUpCodeStatement.execute();
		entity.setCacheChanged(false);
		return true;
	}

	/**
	 * Generic visible-form save in which the caller supplies the fld_type, so one VisibleFormType
	 * id can exist separately under several form types.
	 */
	public boolean saveForm(VisibleFormType entity, String type) {

        if(!entity.isCacheChanged()) {
            return true;
        }

        // Checks if the the record already exists in the database
        boolean exists = existsPicklist(entity.getId(), type);

        prepareStatements();
        // Update and insert bind in different orders because their SQL lists key_id in different
        // places: the id goes to position 3 here and position 1 for the insert.
        if(exists) {
            this.updateVisibleFormStatement.clearBindings();
            this.updateVisibleFormStatement.bindString(1, SqliteUtil.bindString(entity.getDesc()));
            this.updateVisibleFormStatement.bindString(2, SqliteUtil.bindString(entity.getFormVisibility()));
            this.updateVisibleFormStatement.bindString(3, entity.getId());
            this.updateVisibleFormStatement.bindString(4, type);
            this.updateVisibleFormStatement.execute();
        } else {
            this.insertVisibleFormStatement.clearBindings();
            this.insertVisibleFormStatement.bindString(1, entity.getId());
            this.insertVisibleFormStatement.bindString(2, SqliteUtil.bindString(entity.getDesc()));
            this.insertVisibleFormStatement.bindString(3, SqliteUtil.bindString(entity.getFormVisibility()));
            this.insertVisibleFormStatement.bindString(4, type);
            this.insertVisibleFormStatement.execute();
        }
        entity.setCacheChanged(false);
        return true;

    }

    /**
     * Writes one case type under the fixed CASETYPE type, choosing update or insert by whether its
     * id already has a row of that type.
     */
    public boolean saveOrUpdateCaseType(CaseType entity) {

        if(!entity.isCacheChanged()) {
            return true;
        }

        // Checks if the the record already exists in the database
        boolean exists = existsPicklist(entity.getId(), PARAM_STAGEDPICKLIST_CASE_TYPE);
        if(exists) {
            if(entity.isCacheChanged()) {
                prepareStatements();
                this.updateCaseTypeStatement.clearBindings();
                // Text fields pass through SqliteUtil.bindString, while the id and type are bound
                // as they are.
                this.updateCaseTypeStatement.bindString(1, SqliteUtil.bindString(entity.getDesc()));
                this.updateCaseTypeStatement.bindString(2, SqliteUtil.bindString(entity.getCaseVisibility()));
                this.updateCaseTypeStatement.bindString(3, SqliteUtil.bindString(entity.getVisitVisibility()));
                this.updateCaseTypeStatement.bindString(4, SqliteUtil.bindString(entity.getChargeVisibility()));
                this.updateCaseTypeStatement.bindString(5, SqliteUtil.bindString(entity.getDefaultLocation()));
                // Dates go in as text from DateUtil.convertToString, the same form
                // getStagedPicklistData parses with convertToDate.
                this.updateCaseTypeStatement.bindString(6, DateUtil.convertToString(entity.getExpirationDate()));
                this.updateCaseTypeStatement.bindString(7, DateUtil.convertToString(entity.getEffectiveDate()));
                this.updateCaseTypeStatement.bindString(8, SqliteUtil.bindString(entity.getDefaultCpt()));
                this.updateCaseTypeStatement.bindString(9, entity.getId());
                this.updateCaseTypeStatement.bindString(10, PARAM_STAGEDPICKLIST_CASE_TYPE);
                this.updateCaseTypeStatement.execute();
                entity.setCacheChanged(false);
            }
        } else {
            prepareStatements();
            this.insertCaseTypeStatement.clearBindings();
            // For the insert the type belongs at position 4, between the case visibility and the
            // visit visibility, following the statement's column list.
            this.insertCaseTypeStatement.bindString(1, entity.getId());
            this.insertCaseTypeStatement.bindString(2, SqliteUtil.bindString(entity.getDesc()));
            this.insertCaseTypeStatement.bindString(3, SqliteUtil.bindString(entity.getCaseVisibility()));
            this.insertCaseTypeStatement.bindString(4, PARAM_STAGEDPICKLIST_CASE_TYPE);
            this.insertCaseTypeStatement.bindString(5, SqliteUtil.bindString(entity.getVisitVisibility()));
            this.insertCaseTypeStatement.bindString(6, SqliteUtil.bindString(entity.getChargeVisibility()));
            this.insertCaseTypeStatement.bindString(7, SqliteUtil.bindString(entity.getDefaultLocation()));
            this.insertCaseTypeStatement.bindString(8, DateUtil.convertToString(entity.getExpirationDate()));
            this.insertCaseTypeStatement.bindString(9, DateUtil.convertToString(entity.getEffectiveDate()));
            this.insertCaseTypeStatement.bindString(10, SqliteUtil.bindString(entity.getDefaultCpt()));
            this.insertCaseTypeStatement.execute();
            entity.setCacheChanged(false);
        }
        return true;
    }

    /**
     * Same flow as saveOrUpdateVisibleFormsOrder with the type fixed to the date-location forms
     * list.
     */
    public boolean saveOrUpdateVisibleDateLocationForms(VisibleFormType entity) {

        if(!entity.isCacheChanged()) {
            return true;
        }

        // Checks if the the record already exists in the database
        boolean exists = existsPicklist(entity.getId(), PARAM_STAGEDPICKLIST_VISIBLE_DATE_LOCATION_FORMS);
        if(exists) {
            if(entity.isCacheChanged()) {
                prepareStatements();
                this.updateVisibleFormStatement.clearBindings();
                this.updateVisibleFormStatement.bindString(1, SqliteUtil.bindString(entity.getDesc()));
                this.updateVisibleFormStatement.bindString(2, SqliteUtil.bindString(entity.getFormVisibility()));
                this.updateVisibleFormStatement.bindString(3, entity.getId());
                this.updateVisibleFormStatement.bindString(4, PARAM_STAGEDPICKLIST_VISIBLE_DATE_LOCATION_FORMS);
                this.updateVisibleFormStatement.execute();
                entity.setCacheChanged(false);
            }
        } else {
            if(entity.isCacheChanged()) {
                prepareStatements();
                this.insertVisibleFormStatement.clearBindings();
                this.insertVisibleFormStatement.bindString(1, entity.getId());
                this.insertVisibleFormStatement.bindString(2, SqliteUtil.bindString(entity.getDesc()));
                this.insertVisibleFormStatement.bindString(3, SqliteUtil.bindString(entity.getFormVisibility()));
                this.insertVisibleFormStatement.bindString(4, PARAM_STAGEDPICKLIST_VISIBLE_DATE_LOCATION_FORMS);
                this.insertVisibleFormStatement.execute();
                entity.setCacheChanged(false);
            }
        }
        return true;
    }


    /**
     * Stores the entity under the case-order type through the shared order method.
     */
    public boolean saveOrUpdateVisibleFormsCaseOrder(VisibleFormType entity) {
        return saveOrUpdateVisibleFormsOrder(entity, PARAM_STAGEDPICKLIST_VISIBLE_CASE_ORDER);
    }


    /**
     * Stores the entity under the charge-order type through the shared order method.
     */
    public boolean saveOrUpdateVisibleFormsChargeOrder(VisibleFormType entity) {
        return saveOrUpdateVisibleFormsOrder(entity, PARAM_STAGEDPICKLIST_VISIBLE_CHARGE_ORDER);
    }

    /**
     * Stores the entity under the date-location-order type through the shared order method.
     */
    public boolean saveOrUpdateVisibleFormsDateLocationOrder(VisibleFormType entity) {
        return saveOrUpdateVisibleFormsOrder(entity, PARAM_STAGEDPICKLIST_VISIBLE_DATE_LOCATION_ORDER);
    }

    /**
     * orderName becomes the fld_type, so each ordering is a separate set of rows keyed by form id.
     * Unchanged entities return at once; otherwise the row is updated when id and type match an
     * existing one and inserted when not.
     */
    public boolean saveOrUpdateVisibleFormsOrder(VisibleFormType entity, String orderName) {

        if(!entity.isCacheChanged()) {
            return true;
        }

        // Checks if the the record already exists in the database
        boolean exists = existsPicklist(entity.getId(), orderName);
        if(exists) {
            if(entity.isCacheChanged()) {
                prepareStatements();
                this.updateVisibleFormStatement.clearBindings();
                this.updateVisibleFormStatement.bindString(1, SqliteUtil.bindString(entity.getDesc()));
                this.updateVisibleFormStatement.bindString(2, SqliteUtil.bindString(entity.getFormVisibility()));
                this.updateVisibleFormStatement.bindString(3, entity.getId());
                this.updateVisibleFormStatement.bindString(4, orderName);
                this.updateVisibleFormStatement.execute();
                entity.setCacheChanged(false);
            }
        } else {
            if(entity.isCacheChanged()) {
                prepareStatements();
                this.insertVisibleFormStatement.clearBindings();
                this.insertVisibleFormStatement.bindString(1, entity.getId());
                this.insertVisibleFormStatement.bindString(2, SqliteUtil.bindString(entity.getDesc()));
                this.insertVisibleFormStatement.bindString(3, SqliteUtil.bindString(entity.getFormVisibility()));
                this.insertVisibleFormStatement.bindString(4, orderName);
                this.insertVisibleFormStatement.execute();
                entity.setCacheChanged(false);
            }
        }
        return true;
    }

    /**
     * Stores the entity under the patient-order type through the shared order method.
     */
    public boolean saveOrUpdateVisibleFormsPatientOrder(VisibleFormType entity) {
        return saveOrUpdateVisibleFormsOrder(entity, PARAM_STAGEDPICKLIST_VISIBLE_PATIENT_ORDER);
    }


    /**
     * Stores the entity under the visit-order type through the shared order method.
     */
    public boolean saveOrUpdateVisibleFormsVisitOrder(VisibleFormType entity) {
        return saveOrUpdateVisibleFormsOrder(entity, PARAM_STAGEDPICKLIST_VISIBLE_VISIT_ORDER);
    }

    /**
     * Same flow as saveOrUpdateVisibleFormsOrder with the type fixed to the patient forms list.
     */
    public boolean saveOrUpdateVisiblePatientForms(VisibleFormType entity) {

        if(!entity.isCacheChanged()) {
            return true;
        }

        // Checks if the the record already exists in the database
        boolean exists = existsPicklist(entity.getId(), PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_PATIENT_FORMS);
        if(exists) {
            if(entity.isCacheChanged()) {
                prepareStatements();
                this.updateVisibleFormStatement.clearBindings();
                this.updateVisibleFormStatement.bindString(1, SqliteUtil.bindString(entity.getDesc()));
                this.updateVisibleFormStatement.bindString(2, SqliteUtil.bindString(entity.getFormVisibility()));
                this.updateVisibleFormStatement.bindString(3, entity.getId());
                this.updateVisibleFormStatement.bindString(4, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_PATIENT_FORMS);
                this.updateVisibleFormStatement.execute();
                entity.setCacheChanged(false);
            }
        } else {
            if(entity.isCacheChanged()) {
                prepareStatements();
                this.insertVisibleFormStatement.clearBindings();
                this.insertVisibleFormStatement.bindString(1, entity.getId());
                this.insertVisibleFormStatement.bindString(2, SqliteUtil.bindString(entity.getDesc()));
                this.insertVisibleFormStatement.bindString(3, SqliteUtil.bindString(entity.getFormVisibility()));
                this.insertVisibleFormStatement.bindString(4, PicklistDao.PARAM_STAGEDPICKLIST_VISIBLE_PATIENT_FORMS);
                this.insertVisibleFormStatement.execute();
                entity.setCacheChanged(false);
            }
        }
        return true;

    }

    /**
     * Saves any PICKVALUE entry under the caller's type. The description and id are bound
     * directly, without SqliteUtil.bindString.
     */
    public boolean savePicklist(Picklist entity, String type) {

        if(!entity.isCacheChanged()) {
            return true;
        }

        // Checks if the the record already exists in the database
        boolean exists = existsPicklist(entity.getId(), type);

        // existsPicklist has just run prepareStatements, so both statement fields are already
        // compiled when one of them is picked here.
        SQLiteStatement statement = null;
        if(exists) {
            statement = this.updatePicklistStatement;
        } else {
            statement = this.insertPicklistStatement;
        }
        this.prepareStatements();
        statement.clearBindings();
        // Both statements take desc, id, type in that order, so this one binding sequence fits
        // either.
        statement.bindString(1, entity.getDesc());
        statement.bindString(2, entity.getId());
        statement.bindString(3, type);
        statement.execute();
        entity.setCacheChanged(false);
        return true;
    }

	/**
	 * Goes through saveEntity, so an assistant is inserted only if no assistant row has the same
	 * description, and existing rows are never updated.
	 */
	public boolean savePicklistAssistant(Assistants entity) {
		return saveEntity(entity, PicklistDao.PARAM_STAGEDPICKLIST_ASSISTANTS_TYPE);
	}


	/**
	 * Updates or inserts one location under the LOCATIONS type. No prepareStatements call appears
	 * here; the statements are compiled by existsPicklist just before the choice.
	 */
	public boolean savePicklistLocation(Location entity) {

        if(!entity.isCacheChanged()) {
            return true;
        }

        // Checks if the the record already exists in the database
        boolean exists = existsPicklist(entity.getId(), PicklistDao.PARAM_STAGEDPICKLIST_LOCATION_TYPE);

        SQLiteStatement statement = null;
        if(exists) {
            statement = this.updateLocationStatement;
        } else {
            statement = this.insertLocationStatement;
        }
        statement.clearBindings();
        statement.bindString(1, SqliteUtil.bindString(entity.getDesc()));
		statement.bindString(2, SqliteUtil.bindString(entity.getPosCode()));
		// The facility flag is stored as 1 or 0; getStagedPicklistData treats exactly 1 as true,
		// so true written here reads back as true.
		statement.bindLong(3, (entity.isFacility() ? 1 : 0));
		statement.bindString(4, SqliteUtil.bindString(entity.getSerializedPosCodes()));
		statement.bindString(5, SqliteUtil.bindString(entity.getLatitude()));
		statement.bindString(6, SqliteUtil.bindString(entity.getLongitude()));
		statement.bindString(7, SqliteUtil.bindString(entity.getCptFavCodes()));
		statement.bindString(8, SqliteUtil.bindString(entity.getIcdFavCodes()));
		statement.bindString(9, SqliteUtil.bindString(entity.getModFavCodes()));
		statement.bindString(10, SqliteUtil.bindString(entity.getFilterCode()));
		// Positions 11 and 12 are key_id and fld_type in both the update's WHERE clause and the
		// insert's column list; an id of "L1", for example, lands in key_id either way.
		statement.bindString(11, entity.getId());
		statement.bindString(12, PicklistDao.PARAM_STAGEDPICKLIST_LOCATION_TYPE);
		statement.execute();
        entity.setCacheChanged(false);
		return true;
	}

    /**
     * Upserts a note template by id; the label and value go into the first two description
     * columns, matching how getStagedPicklistData reads them back.
     */
    public boolean savePicklistNoteTemplate(NoteTemplate entity) {

        if(!entity.isCacheChanged()) {
            return true;
        }

        // Checks if the the record already exists in the database
        boolean exists = existsPicklist(entity.getId(), PicklistDao.PARAM_STAGEDPICKLIST_NOTE_TEMPLATES_TYPE);

        SQLiteStatement statement = null;
        if(exists) {
            statement = this.updateNoteTemplateStatement;
        } else {
            statement = this.insertNoteTemplateStatement;
        }
        statement.clearBindings();
        statement.bindString(1, SqliteUtil.bindString(entity.getLabel()));
        statement.bindString(2, SqliteUtil.bindString(entity.getValue()));
        statement.bindString(3, entity.getId());
        statement.bindString(4, PicklistDao.PARAM_STAGEDPICKLIST_NOTE_TEMPLATES_TYPE);
        statement.execute();
        entity.setCacheChanged(false);
        return true;
    }

	/**
	 * Owner physicians go through saveEntity, so their user type is written and a repeated
	 * description is skipped.
	 */
	public boolean savePicklistOwnerPhysician(OwnerPhysician entity) {
		return saveEntity(entity, PicklistDao.PARAM_STAGEDPICKLIST_OWNERPHYSICIAN_TYPE);
	}

	/**
	 * PCP entries go through saveEntity and are matched by description, not id.
	 */
	public boolean savePicklistPCP(PCP entity) {
		return saveEntity(entity, PicklistDao.PARAM_STAGEDPICKLIST_PCP_TYPE);
	}

	/**
	 * Upserts a POS code under the POS type; the description and code fill the first two bindings
	 * and the id and type the last two.
	 */
	public boolean savePicklistPosCode(PosCode entity) {

        if(!entity.isCacheChanged()) {
            return true;
        }

        boolean exists = false;
        if(this.existsPicklist(entity.getId(), PicklistDao.PARAM_STAGEDPICKLIST_POS_TYPE)) {
            exists = true;
        }

        // Called explicitly here even though existsPicklist above already compiled the statements.
        this.prepareStatements();
        SQLiteStatement statement = null;
        if(exists) {
            statement = this.updatePosCodeStatement;
        } else {
            statement = this.insertPosCodeStatement;
        }

        statement.clearBindings();
        statement.bindString(1, SqliteUtil.bindString(entity.getDesc()));
        statement.bindString(2, SqliteUtil.bindString(entity.getCode()));
        statement.bindString(3, entity.getId());
        statement.bindString(4, PicklistDao.PARAM_STAGEDPICKLIST_POS_TYPE);
        statement.execute();
        entity.setCacheChanged(false);
        return true;
	}

	/**
	 * Referring contacts go through saveEntity; the default "Not assigned" entry never reaches the
	 * insert because its flag is off.
	 */
	public boolean savePicklistReferring(Referring entity) {
		return saveEntity(entity, PicklistDao.PARAM_STAGEDPICKLIST_REFERRING_TYPE);
	}

	/**
	 * Upserts a service group by id; only its description is stored.
	 */
	public boolean savePicklistServiceGroup(ServiceGroup entity) {

        if(!entity.isCacheChanged()) {
            return true;
        }

		boolean exists = existsPicklist(entity.getId(), PicklistDao.PARAM_STAGEDPICKLIST_SERVICEGROUP_TYPE);

		SQLiteStatement statement = null;
		if(exists) {
			statement = this.updateServiceGroupStatement;
		} else {
			statement = this.insertServiceGroupStatement;
		}
		statement.clearBindings();
		statement.bindString(1, SqliteUtil.bindString(entity.getDesc()));
		statement.bindString(2, entity.getId());
		statement.bindString(3, PicklistDao.PARAM_STAGEDPICKLIST_SERVICEGROUP_TYPE);
		statement.execute();
        entity.setCacheChanged(false);
		return true;
	}

	/**
	 * Cross-cover entries go through saveEntity, which also stores their user type.
	 */
	public boolean savePicklistXCover(Xcover entity) {
		return saveEntity(entity, PicklistDao.PARAM_STAGEDPICKLIST_XCOVER_TYPE);
	}

	/**
	 * True when at least one row has this key_id and type. The same id under a different type is
	 * not counted, so each type keeps its own id space.
	 */
	public final boolean existsPicklist(String id, String type) {

		this.prepareStatements();
		this.existsStatement.clearBindings();
		this.existsStatement.bindString(1, id);
		this.existsStatement.bindString(2, type);
		return (this.existsStatement.simpleQueryForLong() > 0);
	}

	// Inserts the entity unless one with the same description already exists for the type
	public final boolean saveEntity(Entity entity, String type) {

        if(!entity.isCacheChanged()) {
            return true;
        }

		this.prepareStatements();
		boolean needsSaving = true;
		this.countEntityByDescStatement.clearBindings();
		this.countEntityByDescStatement.bindString(1, type);
		// The description goes through SqliteUtil.bindString both here and in the insert, so the
		// count compares against the same value that would be stored.
		this.countEntityByDescStatement.bindString(2, SqliteUtil.bindString(entity.getDesc()));
		if (this.countEntityByDescStatement.simpleQueryForLong() > 0) {
			needsSaving = false;
		}
		if (needsSaving) {
			this.insertEntityStatement.clearBindings();
			// The id is bound without SqliteUtil.bindString, unlike the text fields that follow.
			this.insertEntityStatement.bindString(1, entity.getId());
			this.insertEntityStatement.bindString(2, SqliteUtil.bindString(entity.getDesc()));
			this.insertEntityStatement.bindString(3, SqliteUtil.bindString(entity.getTel1()));
			this.insertEntityStatement.bindString(4, type);
			this.insertEntityStatement.bindString(5, SqliteUtil.bindString(entity.getUserType()));
			this.insertEntityStatement.execute();
		}
        // The flag is cleared whether the row was inserted or skipped as a duplicate, so a skipped
        // entity is not retried on the next save.
        entity.setCacheChanged(false);
		return true;
	}
}
