/*
 * Stores patients with their cases, visits, charges, notes and follow-up requests in an SQLCipher
 * database, loads them back, and deletes them one at a time, in bulk or all at once. Writes go
 * from the top down: saveOrUpdatePatient saves the patient row, then each case through
 * saveOrUpdateCase, each visit in that case through saveOrUpdateVisit, each visit's charges, the
 * history charge summary and the notes. At each level the code picks INSERT or UPDATE from the
 * object's inDatabase flag, its cacheChanged flag and its key. Reads mirror this: getAllPatients
 * builds a light list with one case, one visit and a charge count per patient, and loadPatient
 * fills the whole tree. The cached SQLiteStatement fields are compiled lazily by
 * prepareStatements, and UDF rows are kept in step through UdfDao with object type 1 for patients,
 * 2 for cases, 3 for visits and 4 for charges.
 */
package com.renvorio.mdcoder.dao;

import android.database.Cursor;

import com.renvorio.mdcoder.dao.model.FollowUpRequest;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.dao.model.Note;
import com.renvorio.mdcoder.util.DateUtil;
import com.renvorio.mdcoder.util.PatientListUtil;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.Case;
import com.zentedor.mdcoder.dao.model.Charge;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.dao.model.Visit;
import com.zentedor.mdcoder.util.BigVector;
import com.zentedor.mdcoder.util.Log;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

/**
 * Almost every method fetches its connection again from daoManager.getDatabaseConnection() instead
 * of holding one in a field; the cached statements are the exception, because they stay bound to
 * the connection that was current when prepareStatements compiled them.
 */
public class PatientDao extends BaseDao {
	/**
	 * Compiled statements cached for reuse, null until prepareStatements fills them. Callers call
	 * clearBindings before binding a new record, so no value from the previous execution carries
	 * over into a parameter that is left unbound.
	 */
	public SQLiteStatement insertVisitStmt;
	public SQLiteStatement updateVisitStmt;
	public SQLiteStatement insertCaseStmt;
	public SQLiteStatement updateCaseStmt;
	public SQLiteStatement insertPatientStmt;
	public SQLiteStatement updatePatientStmt;
	public SQLiteStatement insertChargeStmt;
	public SQLiteStatement updateChargeStmt;
	/**
	 * Has no parameters and counts open charges across all patients; getNewChargesCount and
	 * hasNewCharges both run it.
	 */
	public SQLiteStatement newChargesCountStmt;
	/**
	 * Takes the patient key as its only parameter; savePatientFollowUpRequest uses it to avoid
	 * inserting a second row for the same patient.
	 */
	public SQLiteStatement followUpCountStmt;
	public SQLiteStatement insertFollowUpStmt;
	public SQLiteStatement deleteFollowUpStmt;
	public SQLiteStatement insertNoteStmt;
	public SQLiteStatement updateNoteStmt;
	/**
	 * Helpers this DAO delegates to: DaoManager supplies the connection and fresh keys, UdfDao and
	 * AttachmentDao keep related rows in step with each save or delete, and PatientListUtil orders
	 * the loaded cases and visits.
	 */
	public DaoManager daoManager;
	public UdfDao udfDao;
	public AttachmentDao attachmentDao;
	public PatientListUtil patientListUtil;

	/**
	 * Each PatientDao builds its own helper instances. The statement fields start as null, so the
	 * first call to prepareStatements compiles them.
	 */
	public PatientDao() {
		insertVisitStmt = null;
		updateVisitStmt = null;
		insertCaseStmt = null;
		updateCaseStmt = null;
		insertPatientStmt = null;
		updatePatientStmt = null;
		insertChargeStmt = null;
		updateChargeStmt = null;
		newChargesCountStmt = null;
		followUpCountStmt = null;
		insertFollowUpStmt = null;
		deleteFollowUpStmt = null;
		insertNoteStmt = null;
		updateNoteStmt = null;
		daoManager = new DaoManager();
		udfDao = new UdfDao();
		attachmentDao = new AttachmentDao();
		patientListUtil = new PatientListUtil();
	}

	/**
	 * Compiles each statement whose field is still null and stores it. A later call finds every
	 * field set and only fetches the connection, so it is cheap to call before each use. A
	 * statement that has not been compiled yet would give a NullPointerException at its first
	 * bind.
	 */
	public final void prepareStatements() {
		SQLiteDatabase db;
		db = daoManager.getDatabaseConnection();
		// Lists 67 columns. bindVisit fills parameters 1 to 67 in exactly this order, so adding or
		// moving a column here means changing bindVisit, readVisit and the column skip counts in
		// getAllPatients together.
		if (insertVisitStmt == null)
			insertVisitStmt = db
					.compileStatement("INSERT INTO tbl_visits (key_visit, key_patient, key_case, fld_location, fld_notes, fld_refer_provider, fld_room, fld_assist_provider, fld_complaint, fld_prior_illness_dt, fld_order_dt, fld_render_provider, fld_supervise_provider, fld_last_xray_dt, fld_estimate_dob_dt, fld_last_worked_dt, fld_return_work_dt, fld_disable_from_dt, fld_disable_to_dt, fld_onset_illness_dt, fld_onset_injury_dt, fld_onset_lmp_dt, fld_last_seen_dt, fld_special_prog, fld_assign_benefits, fld_pregnant, fld_dirty, fld_last_modified_id, fld_billed, fld_appointment_dt, fld_created_dt, fld_pos, fld_dos_begin, fld_dos_end, fld_icd1, fld_icd1desc, fld_icd2, fld_icd2desc, fld_icd3, fld_icd3desc, fld_icd4, fld_icd4desc, fld_dialysis_visit_type, fld_dialysis_visit_date, fld_icd5, fld_icd5desc, fld_icd6, fld_icd6desc, fld_icd7, fld_icd7desc, fld_icd8, fld_icd8desc, fld_icd9, fld_icd9desc, fld_icd10, fld_icd10desc, fld_icd11, fld_icd11desc, fld_icd12, fld_icd12desc, fld_appointment_time, fld_appointment_duration, fld_duration_units, fld_appointment_reason, fld_appointment_status, fld_video_conf_room, fld_video_conf_password) VALUES(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,? ,?,?,?,?,? ,?,?,?,?,?, ?,?, ?,? ,?,?,?,? ,?,?,?,? ,?,?,?,? ,?,?,?,?,?, ?,?,?,?,?, ?)");
		// The SET list repeats all 67 insert columns, key_visit included, so an update can also
		// change the visit's key. Parameter 68 in the WHERE clause selects the row by the key it
		// has now.
		if (updateVisitStmt == null)
			updateVisitStmt = db
					.compileStatement("UPDATE tbl_visits SET key_visit = ?, key_patient = ?, key_case = ?, fld_location = ?, fld_notes = ?, fld_refer_provider = ?, fld_room = ?, fld_assist_provider = ?, fld_complaint = ?, fld_prior_illness_dt = ?, fld_order_dt = ?, fld_render_provider = ?, fld_supervise_provider = ?, fld_last_xray_dt = ?, fld_estimate_dob_dt = ?, fld_last_worked_dt = ?, fld_return_work_dt = ?, fld_disable_from_dt = ?, fld_disable_to_dt = ?, fld_onset_illness_dt = ?, fld_onset_injury_dt = ?, fld_onset_lmp_dt = ?, fld_last_seen_dt = ?, fld_special_prog = ?, fld_assign_benefits = ?, fld_pregnant = ?, fld_dirty = ?, fld_last_modified_id = ?, fld_billed = ?, fld_appointment_dt = ?, fld_created_dt = ?, fld_pos = ?, fld_dos_begin = ?, fld_dos_end = ?, fld_icd1 = ?, fld_icd1desc = ?, fld_icd2 = ?, fld_icd2desc = ?, fld_icd3 = ?, fld_icd3desc = ?, fld_icd4 = ?, fld_icd4desc = ?, fld_dialysis_visit_type = ?, fld_dialysis_visit_date = ?, fld_icd5 = ?, fld_icd5desc = ?, fld_icd6 = ?, fld_icd6desc = ?, fld_icd7 = ?, fld_icd7desc = ?, fld_icd8 = ?, fld_icd8desc = ?, fld_icd9 = ?, fld_icd9desc = ?, fld_icd10 = ?, fld_icd10desc = ?, fld_icd11 = ?, fld_icd11desc = ?, fld_icd12 = ?, fld_icd12desc = ?, fld_appointment_time = ?, fld_appointment_duration = ?, fld_duration_units = ?, fld_appointment_reason = ?, fld_appointment_status = ?, fld_video_conf_room = ?, fld_video_conf_password = ? WHERE key_visit = ?");
		// Lists 58 columns, which bindCase binds by fixed number. readCase and getAllPatients rely
		// on the same count of 58.
		if (insertCaseStmt == null)
			insertCaseStmt = db
					.compileStatement("INSERT INTO tbl_cases (key_case, key_patient, fld_desc, fld_accident_dt, fld_disabled_from_dt, fld_disabled_to_dt, fld_init_treatment_dt, fld_last_seen_dt, fld_last_worked_dt, fld_last_xray_dt, fld_onset_lmp_dt, fld_onset_injury_dt, fld_onset_illness_dt, fld_prior_illness_dt, fld_hosp_from_dt, fld_hosp_to_dt, fld_special_prog, fld_return_work_dt, fld_case_type, fld_accident_other, fld_accident_auto, fld_employ_related, fld_pregnant, fld_care_assumed_dt, fld_care_relinquished_dt, fld_estimate_dob_dt, fld_crime_victim, fld_refer_provider, fld_dirty, fld_last_modified_id, fld_room, fld_location, fld_pos, fld_supervising, fld_icd1, fld_icd1desc, fld_icd2, fld_icd2desc, fld_icd3, fld_icd3desc, fld_icd4, fld_icd4desc, fld_icd5, fld_icd5desc, fld_icd6, fld_icd6desc, fld_icd7, fld_icd7desc, fld_icd8, fld_icd8desc, fld_icd9, fld_icd9desc, fld_icd10, fld_icd10desc, fld_icd11, fld_icd11desc, fld_icd12, fld_icd12desc) VALUES(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,? ,?,?,?,? ,?,?,?,? ,?,?,?,? ,?,?,?,?)");
		// key_case is part of the SET list, so the case can be given a new key. Parameter 59 is
		// the WHERE key.
		if (updateCaseStmt == null)
			updateCaseStmt = db
					.compileStatement("UPDATE tbl_cases SET key_case = ?, key_patient = ?, fld_desc = ?, fld_accident_dt = ?, fld_disabled_from_dt = ?, fld_disabled_to_dt = ?, fld_init_treatment_dt = ?, fld_last_seen_dt = ?, fld_last_worked_dt = ?, fld_last_xray_dt = ?, fld_onset_lmp_dt = ?, fld_onset_injury_dt = ?, fld_onset_illness_dt = ?, fld_prior_illness_dt = ?, fld_hosp_from_dt = ?, fld_hosp_to_dt = ?, fld_special_prog = ?, fld_return_work_dt = ?, fld_case_type = ?, fld_accident_other = ?, fld_accident_auto = ?, fld_employ_related = ?, fld_pregnant = ?, fld_care_assumed_dt = ?, fld_care_relinquished_dt = ?, fld_estimate_dob_dt = ?, fld_crime_victim = ?, fld_refer_provider = ?, fld_dirty = ?, fld_last_modified_id = ?, fld_room = ?, fld_location = ?, fld_pos = ?, fld_supervising = ?, fld_icd1 = ?, fld_icd1desc = ?, fld_icd2 = ?, fld_icd2desc = ?, fld_icd3 = ?, fld_icd3desc = ?, fld_icd4 = ?, fld_icd4desc = ?, fld_icd5 = ?, fld_icd5desc = ?, fld_icd6 = ?, fld_icd6desc = ?, fld_icd7 = ?, fld_icd7desc = ?, fld_icd8 = ?, fld_icd8desc = ?, fld_icd9 = ?, fld_icd9desc = ?, fld_icd10 = ?, fld_icd10desc = ?, fld_icd11 = ?, fld_icd11desc = ?, fld_icd12 = ?, fld_icd12desc = ? WHERE key_case = ?");
		// Lists 66 columns, which bindPatient binds. readPatient reads them back at offsets 0 to
		// 65.
		if (insertPatientStmt == null)
			insertPatientStmt = db
					.compileStatement("INSERT INTO tbl_patients(key_patient, fld_account_num, fld_first_name, fld_last_name, fld_gender, fld_checked, fld_mrn, fld_pcp, fld_owner, fld_ssn, fld_xcover, fld_phone, fld_notes, fld_dob, fld_middle_name, fld_suffix, fld_prefix, fld_phone2, fld_phone3, fld_address1, fld_city, fld_state, fld_zip, fld_emer_phone, fld_emer_contact, fld_emer_relation, fld_employed, fld_full_time_student, fld_part_time_student, fld_deceased, fld_date_of_death, fld_marital_status, fld_employer, fld_empl_address1, fld_empl_city, fld_empl_state, fld_empl_zip, fld_last_service_dt, fld_last_seen_dt, fld_dirty, fld_deleted, fld_location, fld_room, fld_pos, fld_stage_it, fld_referring_physician, fld_update_from_remote, fld_service_groups, fld_undischarged_visit_count, fld_color_flag, fld_del_after_submit, fld_dialysis_visit_count, fld_guest_location, fld_guest_pos, fld_loc_trans_reason, fld_start_reason, fld_start_date, fld_admit_date, fld_loc_trans_date, fld_initial_date, fld_consulting_providers, fld_last_copd_asked, fld_marked_as_new, fld_mips_status, fld_captured_facesheet, fld_email) VALUES(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?, ?,?,?,?,?,?,?, ?,?, ?,?,?,?,?, ?)");
		// The WHERE key is parameter 67, after the 66 SET values; saveOrUpdatePatient binds it
		// right after bindPatient.
		if (updatePatientStmt == null)
			updatePatientStmt = db
					.compileStatement("UPDATE tbl_patients SET key_patient = ?, fld_account_num = ?, fld_first_name = ?, fld_last_name = ?, fld_gender = ?, fld_checked = ?, fld_mrn = ?, fld_pcp = ?, fld_owner = ?, fld_ssn = ?, fld_xcover = ?, fld_phone = ?, fld_notes = ?, fld_dob = ?, fld_middle_name = ?, fld_suffix = ?, fld_prefix = ?, fld_phone2 = ?, fld_phone3 = ?, fld_address1 = ?, fld_city = ?, fld_state = ?, fld_zip = ?, fld_emer_phone = ?, fld_emer_contact = ?, fld_emer_relation = ?, fld_employed = ?, fld_full_time_student = ?, fld_part_time_student = ?, fld_deceased = ?, fld_date_of_death = ?, fld_marital_status = ?, fld_employer = ?, fld_empl_address1 = ?, fld_empl_city = ?, fld_empl_state = ?, fld_empl_zip = ?, fld_last_service_dt = ?, fld_last_seen_dt = ?, fld_dirty = ?, fld_deleted = ?, fld_location = ?, fld_room = ?, fld_pos = ?, fld_stage_it = ?, fld_referring_physician = ?, fld_update_from_remote = ?, fld_service_groups = ?, fld_undischarged_visit_count = ?, fld_color_flag = ?, fld_del_after_submit = ?, fld_dialysis_visit_count = ?, fld_guest_location = ?, fld_guest_pos = ?, fld_loc_trans_reason = ?, fld_start_reason = ?, fld_start_date = ?, fld_admit_date = ?, fld_loc_trans_date = ?, fld_initial_date = ?, fld_consulting_providers = ?, fld_last_copd_asked = ?, fld_marked_as_new = ?, fld_mips_status = ?, fld_captured_facesheet = ?, fld_email = ? WHERE  key_patient = ?");
		// Lists 51 columns. Each diagnosis pair is stored description first and code second, the
		// pairing the charge readers in loadPatient and loadChargeSummary follow.
		if (insertChargeStmt == null)
			insertChargeStmt = db
					.compileStatement("INSERT INTO tbl_charges(key_charge, fld_cpt, fld_cpt_desc, fld_icd9_desc_1, fld_icd9_num_1, fld_icd9_desc_2, fld_icd9_num_2, fld_icd9_desc_3, fld_icd9_num_3, fld_icd9_desc_4, fld_icd9_num_4, fld_is_history, fld_mod_num_1, fld_mod_desc_1, fld_mod_num_2, fld_mod_desc_2, fld_mod_num_3, fld_mod_desc_3, key_patient, fld_proc_date, key_visit, fld_notes, fld_location, fld_dirty, fld_last_modified_id, fld_units, fld_tnfrvu, fld_tfrvu, fld_pos, fld_charging_physician, fld_period, fld_icd9_desc_5, fld_icd9_num_5, fld_icd9_desc_6, fld_icd9_num_6, fld_icd9_desc_7, fld_icd9_num_7, fld_icd9_desc_8, fld_icd9_num_8, fld_icd9_desc_9, fld_icd9_num_9, fld_icd9_desc_10, fld_icd9_num_10, fld_icd9_desc_11, fld_icd9_num_11, fld_icd9_desc_12, fld_icd9_num_12, fld_charge_status, fld_precert, fld_insurance_approved, fld_measure) VALUES(?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?,?,?,?,?, ?, ?,?,?,?, ?,?,?,?, ?,?,?,?, ?,?,?,?,?, ?,?,?)");
		// Parameter 52 is the WHERE key, bound with the charge's current id.
		if (updateChargeStmt == null)
			updateChargeStmt = db
					.compileStatement("UPDATE tbl_charges SET key_charge = ?, fld_cpt = ?, fld_cpt_desc = ?, fld_icd9_desc_1 = ?, fld_icd9_num_1 = ?, fld_icd9_desc_2 = ?, fld_icd9_num_2 = ?, fld_icd9_desc_3 = ?, fld_icd9_num_3 = ?, fld_icd9_desc_4 = ?, fld_icd9_num_4 = ?, fld_is_history = ?, fld_mod_num_1 = ?, fld_mod_desc_1 = ?, fld_mod_num_2 = ?, fld_mod_desc_2 = ?, fld_mod_num_3 = ?, fld_mod_desc_3 = ?, key_patient = ?, fld_proc_date = ?, key_visit = ?, fld_notes = ?, fld_location = ?, fld_dirty = ?, fld_last_modified_id = ?, fld_units = ?, fld_tnfrvu = ?, fld_tfrvu = ?, fld_pos = ?, fld_charging_physician = ?, fld_period = ?,  fld_icd9_desc_5 = ?, fld_icd9_num_5 = ?, fld_icd9_desc_6 = ?, fld_icd9_num_6 = ?, fld_icd9_desc_7 = ?, fld_icd9_num_7 = ?, fld_icd9_desc_8 = ?, fld_icd9_num_8 = ?, fld_icd9_desc_9 = ?, fld_icd9_num_9 = ?, fld_icd9_desc_10 = ?, fld_icd9_num_10 = ?, fld_icd9_desc_11 = ?, fld_icd9_num_11 = ?, fld_icd9_desc_12 = ?, fld_icd9_num_12 = ?, fld_charge_status = ?, fld_precert = ?, fld_insurance_approved = ?, fld_measure = ? WHERE key_charge = ?");
		// The first eight parameters follow the insert's column order. Parameter 9 is the WHERE
		// key, so bindNoteToStmt's return value of 9 can be used directly.
		if (updateNoteStmt == null)
			updateNoteStmt = db
					.compileStatement("UPDATE tbl_notes SET key_unique_id = ?, key_patient = ?, fld_note = ?, fld_created_by = ?, fld_created_on = ?, fld_modified_by = ?, fld_modified_on = ?, fld_update_remote = ? WHERE key_unique_id = ?");
		// bindNoteToStmt binds these eight parameters starting at 1.
		if (insertNoteStmt == null)
			insertNoteStmt = db
					.compileStatement("INSERT INTO tbl_notes(key_unique_id, key_patient, fld_note, fld_created_by, fld_created_on, fld_modified_by, fld_modified_on, fld_update_remote) VALUES(?,?,?,?,?,?,?,?)");
		// Counts distinct non-history charges whose status is NULL, empty or 'SUBMIT'. Because of
		// the inner joins, a charge is counted only when its visit, that visit's case and that
		// case's patient all exist; a charge lacking any of them drops out.
		if (newChargesCountStmt == null)
			newChargesCountStmt = db
					.compileStatement("SELECT COUNT(DISTINCT c.key_charge) FROM tbl_charges c INNER JOIN tbl_visits v ON v.key_visit = c.key_visit INNER JOIN tbl_cases k ON k.key_case = v.key_case INNER JOIN tbl_patients p ON p.key_patient = k.key_patient WHERE c.fld_is_history = 0 AND (c.fld_charge_status IS NULL OR c.fld_charge_status = '' OR c.fld_charge_status = 'SUBMIT') ");
		if (followUpCountStmt == null)
			followUpCountStmt = db
					.compileStatement("SELECT COUNT(*) FROM tbl_follow_up_request WHERE key_patient = ?");
		// Only the patient key and notes are written; no other column of the follow-up table is
		// set here.
		if (insertFollowUpStmt == null)
			insertFollowUpStmt = db
					.compileStatement("INSERT INTO tbl_follow_up_request(key_patient, fld_notes) VALUES(?,?)");
		// Removes every follow-up row of one patient, not one particular request.
		if (deleteFollowUpStmt == null)
			deleteFollowUpStmt = db
					.compileStatement("DELETE FROM tbl_follow_up_request WHERE key_patient = ?");
		return;
	}

	/**
	 * Deletes every charge of the given patients, history charges included, and then their charge
	 * UDF infos. The keys are read before the DELETE, because once the rows are gone their keys
	 * can no longer be found. Each element of patientKeys must be a Long, as the cast requires.
	 * The return value comes only from the UDF deletion.
	 */
	public final boolean deleteChargesForPatients(BigVector patientKeys) {
		SQLiteDatabase db = daoManager.getDatabaseConnection();
		BigVector chargeKeys = new BigVector();
		String keyArgs[] = new String[patientKeys.size()];
		// Adds one placeholder per key. For three keys the loop builds "IN(?,?,?", and the closing
		// parenthesis is added after the loop, so keys are bound as arguments and never spliced
		// into the SQL text.
		String sql = "SELECT key_charge FROM tbl_charges WHERE key_patient IN(";
		int i = 0;
		do {
			if (i >= patientKeys.size())
				break;
			int j = i + 1;
			sql = sql + "?";
			if (j < patientKeys.size())
				sql = sql + ",";
			// rawQuery takes String arguments, so each Long key is passed as its decimal text.
			keyArgs[i] = ((Long) patientKeys.get(i)).toString();
			i = j;
		} while (true);
		sql = sql + ")";
		Cursor cursor = db.rawQuery(sql, keyArgs);
		try {
			// An exception while reading ends the loop without being reported; only the keys
			// gathered up to then reach the UDF deletion.
			while (cursor.moveToNext())
				chargeKeys.add(Long.valueOf(cursor.getLong(0)));
		} catch (Exception exception) {
		} finally {
			cursor.close();
		}
		db = daoManager.getDatabaseConnection();
		// execSQL takes Object arguments, so here the Long keys are passed as they are.
		Object deleteArgs[] = new Object[patientKeys.size()];
		sql = "DELETE FROM tbl_charges WHERE key_patient IN(";
		i = 0;
		do {
			if (i >= patientKeys.size())
				break;
			int k = i + 1;
			sql = sql + "?";
			if (k < patientKeys.size())
				sql = sql + ",";
			deleteArgs[i] = patientKeys.get(i);
			i = k;
		} while (true);
		db.execSQL(sql + ")", deleteArgs);
		return udfDao.deleteUdfInfos(chargeKeys, 4);
	}

	/**
	 * Reads the eight note columns starting at cursor column i and returns i + 8, the first column
	 * after them. The counters i and j leapfrog: each read uses one of them while the other moves
	 * two ahead. With i = 0 the columns are read in the order 0 to 7 and 8 is returned. The note
	 * is marked as stored and unchanged.
	 */
	public int bindNoteFromStmt(Cursor cursor, Note note, int i) {
		int j;
		note.setInDatabase(true);
		note.setCacheChanged(false);
		j = i + 1;
		note.setUniqueId(SqliteUtil.bindString(cursor.getString(i)));
		i = j + 1;
		note.setPatientId(cursor.getLong(j));
		j = i + 1;
		note.setNote(SqliteUtil.bindString(cursor.getString(i)));
		i = j + 1;
		note.setCreatedBy(SqliteUtil.bindString(cursor.getString(j)));
		j = i + 1;
		// Dates are stored as text and parsed back with DateUtil, the counterpart of the
		// convertToString call in bindNoteToStmt.
		note.setCreatedOn(com.renvorio.mdcoder.util.DateUtil.convertToDate(cursor
				.getString(i)));
		i = j + 1;
		note.setModifiedBy(SqliteUtil.bindString(cursor.getString(j)));
		j = i + 1;
		note.setModifiedOn(com.renvorio.mdcoder.util.DateUtil.convertToDate(cursor
				.getString(i)));
		// The remote-update flag is stored as 1 or 0; any value other than 1 reads as false.
		note.setUpdateRemote(cursor.getLong(j) == 1L);
		return j + 1;
	}

	/**
	 * Binds the 8 note columns starting at parameter i + 1 and returns the next free index, i + 9.
	 * The id comes from uniqueId, not from the note, so the caller decides which id is written.
	 * With i = 0 the result is 9, the WHERE slot of updateNoteStmt.
	 */
	public int bindNoteToStmt(SQLiteStatement stmt, Note note,
			int i, String uniqueId) {
		int j;
		j = i + 1;
		stmt.bindString(j, uniqueId);
		j++;
		stmt.bindLong(j, note.getPatientId());
		j++;
		stmt.bindString(j,
				SqliteUtil.bindString(note.getNote()));
		j++;
		stmt.bindString(j,
				SqliteUtil.bindString(note.getCreatedBy()));
		j++;
		stmt.bindString(j, com.renvorio.mdcoder.util.DateUtil
				.convertToString(note.getCreatedOn()));
		j++;
		stmt.bindString(j,
				SqliteUtil.bindString(note.getModifiedBy()));
		j++;
		stmt.bindString(j, com.renvorio.mdcoder.util.DateUtil
				.convertToString(note.getModifiedOn()));
		j++;
		long l;
		// The flag is written as 1 or 0, the form bindNoteFromStmt compares against 1.
		if (note.isUpdateRemote())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(j, l);
		return j + 1;
	}

	/**
	 * Deletes all visits of the given patients and then their visit UDF infos under type 3. The
	 * visit keys are read first, since the UDF step needs them after the rows are gone. Charges
	 * are left alone here; deletePatients and queueDeletedPatients call deleteChargesForPatients
	 * for those.
	 */
	public final boolean deleteVisitsForPatients(BigVector patientKeys) {
		SQLiteDatabase db;
		BigVector visitKeys;
		Cursor cursor;
		db = daoManager.getDatabaseConnection();
		visitKeys = new BigVector();
		// Declared as Object[] but created as a String[], so the (String[]) cast in the rawQuery
		// call succeeds at run time. Creating it as new Object[] instead would make that cast
		// throw ClassCastException.
		Object keyArgs[] = new String[patientKeys.size()];
		String sql = "SELECT key_visit FROM tbl_visits WHERE key_patient IN(";
		int i = 0;
		do {
			if (i >= patientKeys.size())
				break;
			int j = i + 1;
			sql = sql + "?";
			if (j < patientKeys.size())
				sql = sql + ",";
			keyArgs[i] = ((Long) patientKeys.get(i)).toString();
			i = j;
		} while (true);
		sql = sql + ")";
		cursor = db
				.rawQuery(sql, ((String[]) (keyArgs)));
		try {
			while (cursor.moveToNext())
				visitKeys.add(Long.valueOf(cursor.getLong(0)));
		} catch (Exception exception) {
		} finally {
			cursor.close();
		}
		db = daoManager.getDatabaseConnection();
		// The array is then replaced by a plain Object[] holding the Long keys for the DELETE.
		keyArgs = new Object[patientKeys.size()];
		sql = "DELETE FROM tbl_visits WHERE key_patient IN(";
		i = 0;
		do {
			if (i >= patientKeys.size())
				break;
			int k = i + 1;
			sql = sql + "?";
			if (k < patientKeys.size())
				sql = sql + ",";
			keyArgs[i] = patientKeys.get(i);
			i = k;
		} while (true);
		db.execSQL(sql + ")", ((Object[]) (keyArgs)));
		return udfDao.deleteUdfInfos(visitKeys, 3);
	}

	/**
	 * Returns true only when the count query yields a row and that count is 0. Any patient with
	 * the same account number makes it false, soft-deleted rows included, since fld_deleted is not
	 * tested.
	 */
	public boolean checkAccountUnique(String account) {
		boolean unique = false;
		Cursor cursor = daoManager
				.getDatabaseConnection()
				.rawQuery(
						"SELECT count(*) FROM tbl_patients WHERE fld_account_num = ?",
						new String[] { account });
		if (cursor.moveToFirst() && cursor.getLong(0) == 0L) {
			unique = true;
		}
		cursor.close();
		return unique;
	}

	/**
	 * Returns true when the patient is not marked deleted and the patient, one of its cases, one
	 * of their visits or one of those visits' non-history charges has a negative key or fld_dirty
	 * = 1. The LEFT JOINs keep the patient row even when it has no cases, so the patient's own
	 * state is tested in every case. Here a key of exactly 0 is not a match;
	 * getPatientKeysWithChangesOrCharges tests key <= 0 instead.
	 */
	public boolean checkPatientHasChargesOrChanges(Long patientKey) {
		Cursor cursor;
		boolean found = false;
		cursor = daoManager.getDatabaseConnection().rawQuery(
				(new StringBuilder())
						.append("SELECT DISTINCT pt.key_patient FROM tbl_patients pt LEFT JOIN tbl_cases cs ON (cs.key_patient = pt.key_patient) LEFT JOIN tbl_visits vs ON (vs.key_case = cs.key_case) LEFT JOIN tbl_charges gs ON (gs.key_visit = vs.key_visit AND gs.fld_is_history = 0) WHERE (pt.key_patient < 0 OR pt.fld_dirty = 1 OR cs.key_patient < 0 OR cs.key_case < 0 OR cs.fld_dirty = 1 OR vs.key_visit < 0 OR vs.key_case < 0 OR vs.key_patient < 0 OR vs.fld_dirty = 1 OR gs.key_patient < 0 OR gs.key_visit < 0 OR gs.key_charge < 0 OR gs.fld_dirty = 1) AND pt.fld_deleted <> 1 AND pt.key_patient = ? ")
						.toString(), new String[] { patientKey.toString() });
		// Only whether a row exists matters; the selected key itself is never read.
		found = cursor.moveToFirst();
		cursor.close();
		return found;
	}

	/**
	 * Saves each charge under its current id, so only charges that are changed or not yet stored
	 * get written (see saveOrUpdateCharge). Per-charge results are not checked, and true is
	 * returned whenever nothing throws; an empty vector does nothing.
	 */
	public final boolean saveOrUpdateCharges(BigVector charges) {
		for (int i = 0; i < charges.size(); i++) {
			Log.info((new StringBuilder()).append("Patient dao :  At charge ")
					.append(i).toString());
			Charge charge = (Charge) charges.get(i);
			saveOrUpdateCharge(charge, charge.getChargeId());
		}

		return true;
	}

	/**
	 * Empties the patient, case, visit, charge and note tables, then removes the UDF infos through
	 * deleteAllUdfInfos, then empties the follow-up table. The return value is that of the UDF
	 * step alone; the plain DELETE statements give no result and throw on failure.
	 */
	public boolean deleteAllPatients() {
		boolean ok;
		SQLiteDatabase db = daoManager.getDatabaseConnection();
		db.execSQL("DELETE FROM tbl_patients");
		daoManager.getDatabaseConnection().execSQL("DELETE FROM tbl_cases");
		daoManager.getDatabaseConnection().execSQL("DELETE FROM tbl_visits");
		daoManager.getDatabaseConnection().execSQL("DELETE FROM tbl_charges");
		daoManager.getDatabaseConnection().execSQL("DELETE FROM tbl_notes");
		ok =  udfDao.deleteAllUdfInfos();
		// This runs after the UDF deletion and does not affect the value returned.
		db.execSQL("DELETE FROM tbl_follow_up_request");
		return ok;
	}

	/**
	 * Removes only the case row and returns true whenever execSQL does not throw. The case's
	 * visits, charges and UDF infos stay in place; deleteVisitsForCase is the separate call for
	 * the visits.
	 */
	public boolean deleteCase(Long caseKey) {
		daoManager.getDatabaseConnection().execSQL(
				"DELETE FROM tbl_cases WHERE key_case = ?",
				new Object[] { caseKey });
		return true;
	}

	/**
	 * Removes one charge row and then its UDF infos under type 4, using the single-key overload of
	 * deleteUdfInfos.
	 */
	public boolean deleteCharge(Long chargeKey) {
		daoManager.getDatabaseConnection().execSQL(
				"DELETE FROM tbl_charges WHERE key_charge = ?",
				new Object[] { chargeKey });
		return udfDao.deleteUdfInfos(chargeKey, 4);
	}

	/**
	 * Removes the history charges of every patient at once. Non-history charges and all UDF infos
	 * are left as they are.
	 */
	public boolean deleteChargeHistory() {
		daoManager.getDatabaseConnection().execSQL(
				"DELETE FROM tbl_charges WHERE fld_is_history = 1");
		return true;
	}

	/**
	 * Deletes by the note's unique id, so a note that was never stored simply matches no row.
	 */
	public boolean deleteNote(Note note) {
		daoManager.getDatabaseConnection().execSQL(
				"DELETE FROM tbl_notes WHERE key_unique_id = ?",
				new Object[] { note.getUniqueId() });
		return true;
	}

	/**
	 * prepareStatements is called first, so the statement is compiled before use. True is always
	 * returned.
	 */
	public boolean deletePatientFollowUpRequest(FollowUpRequest request) {
		// Compiling here means this method also works before any save has run.
		prepareStatements();
		if (deleteFollowUpStmt != null) {
			deleteFollowUpStmt.clearBindings();
			deleteFollowUpStmt.bindLong(1,
					request.getPatientId());
			deleteFollowUpStmt.execute();
		}
		return true;
	}

	/**
	 * Removes the given patients entirely: their patient rows, cases, visits, charges and notes,
	 * then their patient UDF infos under type 1 and their attachments. The patient rows go first;
	 * the child deletions still work because each one selects by its own key_patient column. Only
	 * the attachment step's result is returned, and the results of the case, visit, charge and UDF
	 * steps are discarded. Follow-up requests are not removed.
	 */
	public boolean deletePatients(BigVector patientKeys) {
		SQLiteDatabase db = daoManager.getDatabaseConnection();
		Object deleteArgs[] = new Object[patientKeys.size()];
		String sql = "DELETE FROM tbl_patients WHERE key_patient IN(";
		int i = 0;
		do {
			if (i >= patientKeys.size())
				break;
			int j = i + 1;
			sql = sql + "?";
			if (j < patientKeys.size())
				sql = sql + ",";
			deleteArgs[i] = patientKeys.get(i);
			i = j;
		} while (true);
		db.execSQL(sql + ")", deleteArgs);
		// Each helper collects its own child keys before deleting, so it can remove the matching
		// UDF infos afterwards.
		deleteCasesForPatients(patientKeys);
		deleteVisitsForPatients(patientKeys);
		deleteChargesForPatients(patientKeys);
		db = daoManager.getDatabaseConnection();
		deleteArgs = (new Object[patientKeys.size()]);
		// Notes are removed directly by key_patient; there are no UDF infos for notes to clean up.
		sql = "DELETE FROM tbl_notes WHERE key_patient IN(";
		i = 0;
		do {
			if (i >= patientKeys.size())
				break;
			int k = i + 1;
			sql = sql + "?";
			if (k < patientKeys.size())
				sql = sql + ",";
			deleteArgs[i] = patientKeys.get(i);
			i = k;
		} while (true);
		db.execSQL(sql + ")", deleteArgs);
		udfDao.deleteUdfInfos(patientKeys, 1);
		return attachmentDao.deleteAttachmentsForPatients(patientKeys);
	}

	/**
	 * Deletes one visit row and its UDF infos under type 3. The visit's charges stay in the
	 * database.
	 */
	public boolean deleteVisit(Long visitKey) {
		daoManager.getDatabaseConnection().execSQL(
				"DELETE FROM tbl_visits WHERE key_visit = ?",
				new Object[] { visitKey });
		return udfDao.deleteUdfInfos(visitKey, 3);
	}

	/**
	 * Deletes every visit of one case. Neither their UDF infos nor their charges are removed, and
	 * true is returned whenever execSQL does not throw.
	 */
	public boolean deleteVisitsForCase(Long caseKey) {
		daoManager.getDatabaseConnection().execSQL(
				"DELETE FROM tbl_visits WHERE key_case = ?",
				new Object[] { caseKey });
		return true;
	}

	/**
	 * Builds the list view of every patient not marked deleted. Each patient gets at most one case
	 * and one visit attached, plus a count of non-history charges, and is marked as not fully
	 * loaded so loadPatient can fill in the rest later. When paged is set, page counts from 1:
	 * page 3 with a pageSize of 20 gives LIMIT 40, 20, which returns rows 41 to 60.
	 */
	public BigVector getAllPatients(int pageSize, int page, boolean paged) {
		SQLiteDatabase db = daoManager.getDatabaseConnection();
		BigVector patients = new BigVector();
		// Per patient, the nested subqueries first pick the case with the lowest
		// fld_last_modified_id, taking the highest key_case when several tie. Within that case
		// they pick the visit with the lowest fld_last_modified_id, again taking the highest
		// key_visit on ties. tmp5 also counts the patient's non-history charges over all of its
		// cases and visits. Each row holds 66 patient columns, 58 case columns, 67 visit columns
		// and then ChargeCount, the layout the read offsets below depend on.
		String sql = "SELECT DISTINCT pti.*, csi.*, vsi.*, tmp5.ChargeCount FROM tbl_patients AS pti LEFT JOIN ( SELECT DISTINCT pt5.key_patient AS key_patient, tmp4.key_case AS key_case, tmp4.key_visit AS key_visit, count(gs.key_charge) AS ChargeCount FROM tbl_patients AS pt5 LEFT JOIN ( SELECT DISTINCT pt4.key_patient AS key_patient, tmp3.key_case AS key_case, max(vs2.key_visit) AS key_visit FROM tbl_patients AS pt4 LEFT JOIN ( SELECT DISTINCT pt3.key_patient AS key_patient, tmp2.key_case AS key_case, min(vs1.fld_last_modified_id) AS visit_last_modified_id FROM tbl_patients AS pt3 LEFT JOIN ( SELECT DISTINCT pt2.key_patient AS key_patient, max(cs2.key_case) AS key_case FROM tbl_patients AS pt2 LEFT JOIN ( SELECT DISTINCT pt1.key_patient AS key_patient, min(cs1.fld_last_modified_id) AS case_last_modified_id FROM tbl_patients AS pt1  LEFT JOIN tbl_cases AS cs1 ON (cs1.key_patient = pt1.key_patient)  GROUP BY pt1.key_patient  ) AS tmp1 ON (tmp1.key_patient = pt2.key_patient) LEFT JOIN tbl_cases AS cs2 ON (cs2.key_patient = pt2.key_patient AND tmp1.case_last_modified_id = cs2.fld_last_modified_id) GROUP BY pt2.key_patient ) AS tmp2 ON (tmp2.key_patient = pt3.key_patient) LEFT JOIN tbl_visits AS vs1 ON (vs1.key_case = tmp2.key_case) GROUP BY pt3.key_patient ) AS tmp3 ON (tmp3.key_patient = pt4.key_patient) LEFT JOIN tbl_visits AS vs2 ON (vs2.key_case = tmp3.key_case AND tmp3.visit_last_modified_id = vs2.fld_last_modified_id) GROUP BY pt4.key_patient ) AS tmp4 ON (tmp4.key_patient = pt5.key_patient) LEFT JOIN tbl_cases AS cs ON (cs.key_patient = pt5.key_patient) LEFT JOIN tbl_visits AS vs ON (vs.key_case = cs.key_case) LEFT JOIN tbl_charges AS gs ON (gs.key_visit = vs.key_visit AND gs.fld_is_history = 0) GROUP BY pt5.key_patient ) AS tmp5 ON (tmp5.key_patient = pti.key_patient) LEFT JOIN tbl_cases AS csi ON (csi.key_case = tmp5.key_case) LEFT JOIN tbl_visits AS vsi ON (vsi.key_visit = tmp5.key_visit) WHERE pti.fld_deleted <> 1 ";
		// LIMIT follows the WHERE clause directly; the clause's trailing space keeps the SQL
		// valid. There is no ORDER BY, so which patients fall on which page follows the row order
		// SQLite returns.
		if (paged)
			sql = sql + "LIMIT ?, ?";
		// An unpaged query has no placeholders, so null is passed instead of an argument array.
		Cursor cursor = db.rawQuery(sql,
				paged ? new String[] {
						(new Long((page - 1) * pageSize)).toString(),
						(new Long(pageSize)).toString() } : null);
		try {
			// An exception while reading stops the loop, and the patients read up to that point
			// are still returned.
			while (cursor.moveToNext()) {
				Patient patient = new Patient();
				// readPatient returns 66, the index of the first case column, which is the case
				// key.
				int k = readPatient(cursor, 0, patient);
				patients.add(patient);
				// StringUtil.isEmpty on the case key column decides whether a case was joined; for
				// a patient with no cases that column is null.
				if (!StringUtil.isEmpty(cursor.getString(k))) {
					Case caseRecord = new Case();
					k = readCase(cursor, k, caseRecord);
					patient.getCases().add(caseRecord);
					// The attached case also becomes the current object of the patient's case
					// list, so callers see it as the selected case.
					patient.getCases().setCurrentObject(caseRecord);
					if (!StringUtil.isEmpty(cursor.getString(k))) {
						Visit visit = new Visit();
						// At this point k is 66 + 58 = 124, the visit key column; readVisit then
						// returns 191.
						k = readVisit(cursor, k, visit);
						caseRecord.getVisits().add(visit);
						caseRecord.getVisits().setCurrentObject(visit);
					} else {
						// With no visit joined, its 67 columns are skipped, so k still reaches
						// ChargeCount at 191.
						k += 67;
					}
				} else {
					// skip the empty case (58) and visit (67) columns
					k += 58;
					k += 67;
				}
				// ChargeCount is the last column, at index 66 + 58 + 67 = 191 on every path
				// through the branches above.
				patient.setChargeCount(cursor.getLong(k));
				patient.setFullyLoaded(false);
			}
		} catch (Exception exception) {
		} finally {
			cursor.close();
		}
		// UDF infos are fetched only after the cursor is closed, with one type-1 lookup per
		// patient.
		for (int l = 0; l < patients.size(); l++) {
			Patient patient = (Patient) patients.get(l);
			udfDao.getAllUdfInfos(patient, 1);
		}

		return patients;
	}

	/**
	 * Gives the same count that hasNewCharges tests.
	 */
	public long getNewChargesCount() {
		prepareStatements();
		return newChargesCountStmt.simpleQueryForLong();
	}

	/**
	 * Returns every follow-up request of every patient, one per row. The list is empty when the
	 * table is empty or when reading fails at the first row.
	 */
	public List<FollowUpRequest> getPatientFollowUpRequest() {
		Cursor cursor;
		List<FollowUpRequest> requests = new ArrayList<>();
		cursor = daoManager
				.getDatabaseConnection()
				.rawQuery(
						"SELECT key_patient, fld_notes FROM tbl_follow_up_request",
						null);
		try {
			while (cursor.moveToNext()) {
				FollowUpRequest request = new FollowUpRequest();
				request.setPatientId(Long.valueOf(cursor.getLong(0)));
				request.setNotes(cursor.getString(1));
				requests.add(request);
			}
		} catch (Exception exception) {
		} finally {
			cursor.close();
		}
		return requests;
	}

	/**
	 * Returns stub Patient objects for rows marked fld_deleted = 1, such as those
	 * queueDeletedPatients leaves behind. Each carries only its id, a charge count of 0 and
	 * fullyLoaded = false, and DISTINCT keeps one per key.
	 */
	public BigVector getPatientKeysSoftDeleted() {
		SQLiteDatabase db = daoManager.getDatabaseConnection();
		BigVector patients;
		Patient patient;
		Cursor cursor;
		patients = new BigVector();
		cursor = db
				.rawQuery(
						"SELECT DISTINCT pt.key_patient FROM tbl_patients pt WHERE pt.fld_deleted = 1",
						null);
		try {
			while (cursor.moveToNext()) {
				patient = new Patient();
				patient.setInDatabase(true);
				patient.setPatientId(Long.valueOf(cursor.getLong(0)));
				patients.add(patient);
				patient.setChargeCount(0L);
				patient.setFullyLoaded(false);
			}
		} catch (Exception exception) {
		} finally {
			cursor.close();
		}
		return patients;
	}

	/**
	 * With includeCharges set, non-history charges are checked as well; without it the check stops at
	 * visits. It returns Patient objects that carry only the id and inDatabase = true.
	 */
	public MDTVector getPatientKeysWithChangesOrCharges(boolean includeCharges) {
		SQLiteDatabase db;
		MDTVector patients;
		Cursor cursor;
		db = daoManager.getDatabaseConnection();
		patients = new MDTVector();
		// A patient is listed when the patient, any joined case or visit, or in the charge variant
		// any non-history charge, has a key <= 0 or fld_dirty = 1. Patients with fld_deleted = 1
		// are left out, and DISTINCT collapses the many join rows of one patient into one.
		cursor = db
				.rawQuery(
						includeCharges ? "SELECT DISTINCT pt.key_patient FROM tbl_patients pt LEFT JOIN tbl_cases cs ON (cs.key_patient = pt.key_patient) LEFT JOIN tbl_visits vs ON (vs.key_case = cs.key_case) LEFT JOIN tbl_charges gs ON (gs.key_visit = vs.key_visit AND gs.fld_is_history = 0) WHERE (pt.key_patient <= 0 OR pt.fld_dirty = 1 OR cs.key_patient <= 0 OR cs.key_case <= 0 OR cs.fld_dirty = 1 OR vs.key_visit <= 0 OR vs.key_patient <= 0 OR vs.key_case <= 0 OR vs.fld_dirty = 1 OR gs.key_patient <= 0 OR gs.key_visit <= 0 OR gs.key_charge <= 0 OR gs.fld_dirty = 1) AND pt.fld_deleted <> 1"
								: "SELECT DISTINCT pt.key_patient FROM tbl_patients pt LEFT JOIN tbl_cases cs ON (cs.key_patient = pt.key_patient) LEFT JOIN tbl_visits vs ON (vs.key_case = cs.key_case) WHERE (pt.key_patient <= 0 OR pt.fld_dirty = 1 OR cs.key_patient <= 0 OR cs.key_case <= 0 OR cs.fld_dirty = 1 OR vs.key_visit <= 0 OR vs.key_patient <= 0 OR vs.key_case <= 0 OR vs.fld_dirty = 1 ) AND pt.fld_deleted <> 1",
						null);
		try {
			while (cursor.moveToNext()) {
				Patient patient = new Patient();
				patient.setInDatabase(true);
				patient.setPatientId(Long.valueOf(cursor.getLong(0)));
				patients.add(patient);
			}
		} catch (Exception exception) {
		} finally {
			cursor.close();
		}
		return patients;
	}

	/**
	 * Returns true when the count is above 0; a count of 0 gives false.
	 */
	public boolean hasNewCharges() {
		boolean hasNew = true;
		prepareStatements();
		if (newChargesCountStmt.simpleQueryForLong() <= 0L)
			hasNew = false;
		return hasNew;
	}

	/**
	 * Fills the given patient in place, starting from its id: the patient row, its notes, all of
	 * its cases, each case's visits and each visit's non-history charges. After that come the
	 * history charge summary, UDF infos at every level and the attachments. Cases and visits are
	 * sorted with sortByMostRecent, and the first entry of each list becomes that list's current
	 * object. The return value is that of loadAttachmentsForPatient alone.
	 */
	public boolean loadPatient(Patient patient) {
		Cursor cursor;
		cursor = daoManager.getDatabaseConnection().rawQuery(
				"SELECT * FROM tbl_patients WHERE key_patient = ?",
				new String[] { patient.getPatientId().toString() });
		try {
			// If several rows matched, each would overwrite the fields in turn and the last would
			// win. If none match, the fields stay as they were, yet the patient is still marked
			// fully loaded below.
			while (cursor.moveToNext()) {
				readPatient(cursor, 0, patient);
			}
		} catch (Exception exception) {
		} finally {
			cursor.close();
		}
		patient.setFullyLoaded(true);
		// Notes are replaced rather than merged: the patient's list is cleared and refilled with
		// whatever was read, even when nothing was.
		List list = (List) new ArrayList();
		cursor = daoManager.getDatabaseConnection().rawQuery(
				"SELECT * FROM tbl_notes WHERE key_patient = ?",
				new String[] { patient.getPatientId().toString() });
		try {
			while (cursor.moveToNext()) {
				Note note = new Note();
				bindNoteFromStmt(cursor, note, 0);
				list.add(note);
			}
		} catch (Exception exception) {
		} finally {
			cursor.close();
		}
		patient.getPatientNotes().clear();
		patient.getPatientNotes().addAll(list);
		SQLiteDatabase caseDb = daoManager.getDatabaseConnection();
		MDTVector cases = patient.getCases();
		Case firstCase;
		if (cases.size() > 0)
			firstCase = (Case) cases.get(0);
		else
			firstCase = null;
		// Cases arrive with the lowest fld_last_modified_id first; sortByMostRecent reorders the
		// list after the loop.
		cursor = caseDb
				.rawQuery(
						"SELECT * FROM tbl_cases WHERE key_patient  = ? ORDER BY fld_last_modified_id ASC",
						new String[] { patient.getPatientId().toString() });
		try {
			while (cursor.moveToNext()) {
				// The case key in column 0 is read first so an existing case can be matched before
				// readCase fills anything.
				Long caseKey = Long.valueOf(cursor.getLong(0));
				Case loadedCase = null;
				// A case the patient already holds, such as the one getAllPatients attached, is
				// reused when its id comes back, so references to it stay valid. Every other row
				// becomes a new Case added to the list.
				for (int c = 0; c < cases.size(); c++)
					if (((Case) cases.get(c)).getCaseId().longValue() == caseKey.longValue())
						loadedCase = (Case) cases.get(c);
				boolean known = loadedCase != null;
				if (!known)
					loadedCase = new Case();
				// readCase overwrites every field of a reused case, so any unsaved in-memory edits
				// to it are replaced by the stored values.
				readCase(cursor, 0, loadedCase);
				if (!known)
					cases.add(loadedCase);
			}
		} catch (Exception exception) {
		} finally {
			cursor.close();
		}
		// Sorting happens before the visit loop, so visits are loaded case by case in the sorted
		// order, and the case at index 0 becomes current at the end.
		patientListUtil.sortByMostRecent(cases);
		for (int i = 0; i < cases.size(); i++) {
			Case caseRecord = (Case) cases.get(i);
			// In each case, the visit already at position 0, such as the one getAllPatients
			// attached, is reused when its id comes back. Every other row becomes a new Visit
			// appended to the list.
			SQLiteDatabase visitDb = daoManager.getDatabaseConnection();
			MDTVector visits = caseRecord.getVisits();
			Visit visit;
			if (visits.size() > 0)
				visit = (Visit) visits.get(0);
			else
				visit = null;
			cursor = visitDb
					.rawQuery(
							"SELECT * FROM tbl_visits WHERE key_case  = ? ORDER BY fld_last_modified_id ASC",
							new String[] { caseRecord.getCaseId().toString() });
			Visit loadedVisit;
			Long visitKey;
			try {
				while (cursor.moveToNext()) {
					visitKey = Long.valueOf(cursor.getLong(0));
					if (visit != null
							&& visit.getVisitId().longValue() == visitKey
									.longValue())
						loadedVisit = visit;
					else
						loadedVisit = new Visit();
					// As with cases, readVisit replaces every field of a reused visit with the
					// stored values.
					readVisit(cursor, 0, loadedVisit);
					if (loadedVisit != visit)
						visits.add(loadedVisit);
				}

			} catch (Exception exception) {
			} finally {
				cursor.close();
			}
			patientListUtil.sortByMostRecent(visits);
			int j = 0;
			while (j < visits.size()) {
				visit = (Visit) visits.get(j);
				SQLiteDatabase chargeDb = daoManager.getDatabaseConnection();
				MDTVector charges = visit.getCharges();
				// Charges are not merged: the list is emptied and rebuilt from the rows, so each
				// load creates fresh Charge objects.
				charges.removeAll();
				// Only non-history charges are attached to a visit; history charges go into the
				// patient's charge summary through loadChargeSummary.
				cursor = chargeDb
						.rawQuery(
								"SELECT * FROM tbl_charges WHERE fld_is_history = 0 AND key_visit = ? ORDER BY fld_last_modified_id ASC",
								new String[] { visit.getVisitId().toString() });
				Charge charge;
				try {
					while (cursor.moveToNext()) {
						charge = new Charge();
						charge.setInDatabase(true);
						// Cursor indices are bindCharge's parameter numbers minus one; for example
						// the history flag is parameter 12 and column 11. Each diagnosis pair is
						// stored description first, so code n, for n from 1 to 4, sits at column
						// 2n + 2 and its description at 2n + 1; code 1 is column 4 and its
						// description column 3.
						charge.setChargeId(Long.valueOf(cursor.getLong(0)));
						charge.setCpt(SqliteUtil.parseString(cursor.getString(1)));
						charge.setCptDesc(SqliteUtil.parseString(cursor.getString(2)));
						charge.setIcd9(1,
								SqliteUtil.parseString(cursor.getString(4)));
						charge.setIcd9Desc(1,
								SqliteUtil.parseString(cursor.getString(3)));
						charge.setIcd9(2,
								SqliteUtil.parseString(cursor.getString(6)));
						charge.setIcd9Desc(2,
								SqliteUtil.parseString(cursor.getString(5)));
						charge.setIcd9(3,
								SqliteUtil.parseString(cursor.getString(8)));
						charge.setIcd9Desc(3,
								SqliteUtil.parseString(cursor.getString(7)));
						charge.setIcd9(4,
								SqliteUtil.parseString(cursor.getString(10)));
						charge.setIcd9Desc(4,
								SqliteUtil.parseString(cursor.getString(9)));
						charge.setChargeHistory(cursor.getLong(11) == 1L);
						charge.setModifier(1,
								SqliteUtil.parseString(cursor.getString(12)));
						charge.setModifierDesc(1,
								SqliteUtil.parseString(cursor.getString(13)));
						charge.setModifier(2,
								SqliteUtil.parseString(cursor.getString(14)));
						charge.setModifierDesc(2,
								SqliteUtil.parseString(cursor.getString(15)));
						charge.setModifier(3,
								SqliteUtil.parseString(cursor.getString(16)));
						charge.setModifierDesc(3,
								SqliteUtil.parseString(cursor.getString(17)));
						charge.setPatientId(Long.valueOf(cursor.getLong(18)));
						charge.setProcedureDate(DateUtil.convertToDate(cursor
								.getString(19)));
						charge.setVisitId(Long.valueOf(cursor.getLong(20)));
						charge.setNotes(SqliteUtil.parseString(cursor.getString(21)));
						charge.setLocation(SqliteUtil.parseString(cursor
								.getString(22)));
						charge.setUpdateRemote(cursor.getLong(23) == 1L);
						charge.setLastModifiedId(Long.valueOf(cursor.getLong(24)));
						charge.setUnits(cursor.getLong(25));
						charge.setTransNonFacRvu(SqliteUtil
								.parseString(cursor
										.getString(26)));
						charge.setTransFacRvu(SqliteUtil.parseString(cursor
								.getString(27)));
						charge.setPos(SqliteUtil.parseString(cursor.getString(28)));
						charge.setChargingPhysician(SqliteUtil
								.parseString(cursor.getString(29)));
						charge.setPeriod(SqliteUtil.parseString(cursor.getString(30)));
						// Codes 5 to 12 continue after the period column, 30: code n sits at
						// column 2n + 22 and its description at 2n + 21, so code 12 is column 46
						// and its description column 45.
						charge.setIcd9(5,
								SqliteUtil.parseString(cursor.getString(32)));
						charge.setIcd9Desc(5,
								SqliteUtil.parseString(cursor.getString(31)));
						charge.setIcd9(6,
								SqliteUtil.parseString(cursor.getString(34)));
						charge.setIcd9Desc(6,
								SqliteUtil.parseString(cursor.getString(33)));
						charge.setIcd9(7,
								SqliteUtil.parseString(cursor.getString(36)));
						charge.setIcd9Desc(7,
								SqliteUtil.parseString(cursor.getString(35)));
						charge.setIcd9(8,
								SqliteUtil.parseString(cursor.getString(38)));
						charge.setIcd9Desc(8,
								SqliteUtil.parseString(cursor.getString(37)));
						charge.setIcd9(9,
								SqliteUtil.parseString(cursor.getString(40)));
						charge.setIcd9Desc(9,
								SqliteUtil.parseString(cursor.getString(39)));
						charge.setIcd9(10,
								SqliteUtil.parseString(cursor.getString(42)));
						charge.setIcd9Desc(10,
								SqliteUtil.parseString(cursor.getString(41)));
						charge.setIcd9(11,
								SqliteUtil.parseString(cursor.getString(44)));
						charge.setIcd9Desc(11,
								SqliteUtil.parseString(cursor.getString(43)));
						charge.setIcd9(12,
								SqliteUtil.parseString(cursor.getString(46)));
						charge.setIcd9Desc(12,
								SqliteUtil.parseString(cursor.getString(45)));
						charge.setChargeStatus(SqliteUtil
								.parseString(cursor.getString(47)));
						charge.setPrecert(cursor.getLong(48) == 1L);
						charge.setInsuranceApproved(cursor.getLong(49) == 1L);
						charge.setMeasure(SqliteUtil.parseString(cursor
								.getString(50)));
						// The charge was just built from the database, so it starts unchanged and
						// is only written back after an edit.
						charge.setCacheChanged(false);
						charges.add(charge);
					}
				} catch (Exception exception) {
				} finally {
					cursor.close();
				}
				// Charge UDF infos are read after the cursor is closed, with one type-4 lookup per
				// charge.
				for (int k = 0; k < charges.size(); k++) {
					charge = (Charge) charges.get(k);
					udfDao.getAllUdfInfos(charge, 4);
				}

				// The first charge, the one with the lowest fld_last_modified_id, becomes current;
				// when a visit has no charges, nothing is set.
				if (visit.getCharges().size() > 0)
					visit.getCharges().setCurrentObject(
							visit.getCharges().get(0));
				// Visit UDF infos are loaded once the visit's charges are in place.
				udfDao.getAllUdfInfos(visit, 3);
				j++;
			}
			if (caseRecord.getVisits().size() > 0)
				caseRecord.getVisits().setCurrentObject(caseRecord.getVisits().get(0));
			udfDao.getAllUdfInfos(caseRecord, 2);
		}

		// History charges are loaded last, into the patient's charge summary.
		loadChargeSummary(patient);
		if (patient.getCases().size() > 0)
			patient.getCases().setCurrentObject(patient.getCases().get(0));
		udfDao.getAllUdfInfos(patient, 1);
		boolean ok = attachmentDao.loadAttachmentsForPatient(patient);
		patient.computeChargingPhysianForLastServiceDate();
		return ok;
	}

	/**
	 * Returns true when at least one stored note has this unique id. The cursor is closed on both
	 * paths.
	 */
	public boolean noteExists(Note note) {
		Cursor cursor = daoManager.getDatabaseConnection().rawQuery(
				"SELECT * FROM tbl_notes WHERE key_unique_id = ?",
				new String[] { note.getUniqueId() });
		if (cursor.getCount() > 0) {
			cursor.close();
			return true;
		} else {
			cursor.close();
			return false;
		}
	}

	/**
	 * Marks the given patients as deleted while keeping their rows: fld_deleted becomes 1 and
	 * fld_dirty 0. Their cases, visits, charges and patient UDF infos are removed, but notes,
	 * attachments and follow-up requests stay. getAllPatients and the change queries skip such
	 * rows, and getPatientKeysSoftDeleted lists them. The return value is that of the patient UDF
	 * deletion alone.
	 */
	public boolean queueDeletedPatients(BigVector patientKeys) {
		SQLiteDatabase db;
		Object updateArgs[];
		String sql;
		int i;
		db = daoManager.getDatabaseConnection();
		updateArgs = (new Object[patientKeys.size()]);
		sql = "UPDATE tbl_patients SET fld_deleted = 1, fld_dirty = 0 WHERE key_patient IN(";
		i = 0;
		do {
			if (i >= patientKeys.size())
				break;
			int j = i + 1;
			sql = sql + "?";
			if (j < patientKeys.size())
				sql = sql + ",";
			updateArgs[i] = patientKeys.get(i);
			i = j;
		} while (true);
		db.execSQL(sql + ")", updateArgs);
		deleteCasesForPatients(patientKeys);
		deleteVisitsForPatients(patientKeys);
		deleteChargesForPatients(patientKeys);
		return udfDao.deleteUdfInfos(patientKeys, 1);
	}

	/**
	 * Writes a case when needed and then saves each of its visits, which in turn save their
	 * charges. caseKey is the key the case should end up with: the case's own id saves it in
	 * place, a different id re-keys it, and -1 on a case not yet stored asks DaoManager for a new
	 * key.
	 */
	public boolean saveOrUpdateCase(Case caseRecord, Long caseKey) {
		boolean result = true;
		boolean ok;
		Long originalKey;
		// Same write rule as for patients: changed, re-keyed or not yet stored. When nothing
		// applies, ok stays true and the visits are still visited.
		if (caseRecord.isCacheChanged() || caseRecord.getCaseId().longValue() != caseKey.longValue() || !caseRecord.isInDatabase()) {
			// The id at entry is kept so that, after the save, a key change can be detected and
			// propagated.
			originalKey = caseRecord.getCaseId();
			if (caseRecord.isInDatabase()) {
				Log.info("Patient dao :  Updating  case ");
				Long lastModifiedId = caseRecord.getLastModifiedId();
				// A last-modified id of -1 is replaced with one from getNextKey, which is given
				// the query for the lowest fld_last_modified_id. The value is bound and then
				// stored on the case.
				if (lastModifiedId.longValue() == -1L)
					lastModifiedId = daoManager
							.getNextKey(
									"SELECT MIN(fld_last_modified_id) FROM tbl_cases",
									null);
				prepareStatements();
				updateCaseStmt.clearBindings();
				bindCase(caseRecord, caseKey, lastModifiedId, updateCaseStmt);
				// The WHERE parameter gets the key the case has now. bindCase wrote the new key,
				// caseKey, at parameter 1.
				updateCaseStmt.bindLong(59, caseRecord.getCaseId().longValue());
				updateCaseStmt.execute();
				Long oldKey = caseRecord.getCaseId();
				// The in-memory state changes only after execute returns, so an execute that
				// throws leaves the case object as it was.
				caseRecord.setInDatabase(true);
				caseRecord.setCaseId(caseKey);
				caseRecord.setCacheChanged(false);
				caseRecord.setLastModifiedId(lastModifiedId);
				// UDFs are tagged with the key from before the update and then saved under the new
				// key caseKey.
				udfDao.setUdfObjectKey(caseRecord.getUdfs(), oldKey,
						2);
				ok = udfDao.saveOrUpdateUdfInfos(
						caseRecord.getUdfs(), caseKey);
			} else {
				Log.info("Patient dao :  Saving case ");
				// caseKey is written into the case before the -1 test. For a new case saved with
				// -1, the key comes from getNextKey and replaces -1 at setCaseId(newKey) below;
				// with caseKey 120 the case is inserted as 120.
				caseRecord.setCaseId(caseKey);
				Long newKey = caseRecord.getCaseId();
				if (newKey.longValue() == -1L)
					newKey = daoManager
							.getNextKey(
									"SELECT MIN(key_case) FROM tbl_cases",
									null);
				Long lastModifiedId = caseRecord.getLastModifiedId();
				if (lastModifiedId.longValue() == -1L)
					lastModifiedId = daoManager
							.getNextKey(
									"SELECT MIN(fld_last_modified_id) FROM tbl_cases",
									null);
				prepareStatements();
				insertCaseStmt.clearBindings();
				bindCase(caseRecord, newKey, lastModifiedId, insertCaseStmt);
				insertCaseStmt.execute();
				caseRecord.setInDatabase(true);
				caseRecord.setCaseId(newKey);
				caseRecord.setCacheChanged(false);
				caseRecord.setLastModifiedId(lastModifiedId);
				udfDao.setUdfObjectKey(caseRecord.getUdfs(), newKey, 2);
				ok = udfDao
						.saveOrUpdateUdfInfos(
								caseRecord.getUdfs(), newKey);
			}
			// Runs only when the UDF save succeeded and the id differs from the one at entry. For
			// example, a case stored as -5 and saved with caseKey 120 ends up with id 120, and
			// propagatePrimaryKey is called.
			if (ok && originalKey.longValue() != caseRecord.getCaseId().longValue())
				caseRecord.propagatePrimaryKey();
		} else {
			ok = true;
		}
		// result never changes. Once the case's own step succeeds, the result is true no matter how
		// the visits fare.
		if (ok) {
			ArrayList visits = caseRecord.getVisits();
			int j = 0;
			do {
				if (j >= visits.size()) {
					ok = result;
					break;
				}
				Log.info((new StringBuilder()).append("Patient dao : At visit ")
						.append(j).toString());
				Visit visit = (Visit) visits.get(j);
				// Each visit is saved under its own current id, so only visits that are changed or
				// not yet stored get written; per-visit results are ignored.
				saveOrUpdateVisit(visit, visit.getVisitId());
				j++;
			} while (true);
		}
		return ok;
	}

	/**
	 * Writes one charge when it is changed, given a new key, or not yet stored; otherwise it
	 * returns true without touching the database. The steps match saveOrUpdateCase: a -1
	 * last-modified id (and on insert a -1 key) is taken from getNextKey, then the values are
	 * bound and executed, the object's state is updated, its UDF infos are saved under type 4, and
	 * propagatePrimaryKey is called when the id changed. The result is that of the UDF save.
	 */
	public boolean saveOrUpdateCharge(Charge charge, Long chargeKey) {
		boolean ok;
		Long originalKey;
		if (charge.isCacheChanged() || charge.getChargeId().longValue() != chargeKey.longValue()
				|| !charge.isInDatabase()) {
			originalKey = charge.getChargeId();
			if (charge.isInDatabase()) {
				Log.info("Patient dao :  Updating charge ");
				Long lastModifiedId = charge.getLastModifiedId();
				if (lastModifiedId.longValue() == -1L)
					lastModifiedId = daoManager
							.getNextKey(
									"SELECT MIN(fld_last_modified_id) FROM tbl_charges",
									null);
				prepareStatements();
				updateChargeStmt.clearBindings();
				bindCharge(charge, chargeKey, lastModifiedId, updateChargeStmt);
				// The WHERE parameter gets the charge's current key. bindCharge wrote the new key,
				// chargeKey, at parameter 1.
				updateChargeStmt.bindLong(52, charge.getChargeId()
						.longValue());
				updateChargeStmt.execute();
				Long oldKey = charge.getChargeId();
				charge.setInDatabase(true);
				charge.setChargeId(chargeKey);
				charge.setCacheChanged(false);
				charge.setLastModifiedId(lastModifiedId);
				udfDao.setUdfObjectKey(charge.getUdfs(), oldKey,
						4);
				ok = udfDao
						.saveOrUpdateUdfInfos(
								charge.getUdfs(), chargeKey);
			} else {
				Log.info("Patient dao :  Saving charge ");
				charge.setChargeId(chargeKey);
				Long newKey = charge.getChargeId();
				// A new charge saved with chargeKey -1 takes its key from getNextKey, given the
				// query for the lowest key_charge; with chargeKey 900 it is inserted as 900.
				if (newKey.longValue() == -1L)
					newKey = daoManager
							.getNextKey(
									"SELECT MIN(key_charge) FROM tbl_charges",
									null);
				Long lastModifiedId = charge.getLastModifiedId();
				if (lastModifiedId.longValue() == -1L)
					lastModifiedId = daoManager
							.getNextKey(
									"SELECT MIN(fld_last_modified_id) FROM tbl_charges",
									null);
				prepareStatements();
				insertChargeStmt.clearBindings();
				bindCharge(charge, newKey, lastModifiedId,
						insertChargeStmt);
				insertChargeStmt.execute();
				charge.setInDatabase(true);
				charge.setChargeId(newKey);
				charge.setCacheChanged(false);
				charge.setLastModifiedId(lastModifiedId);
				udfDao.setUdfObjectKey(charge.getUdfs(), newKey,
						4);
				ok = udfDao.saveOrUpdateUdfInfos(
						charge.getUdfs(), newKey);
			}
			// For example, a charge stored under -3 and saved with chargeKey 500 has its row
			// updated with key_charge = 500 WHERE key_charge = -3, its id set to 500, and then
			// propagatePrimaryKey runs.
			if (ok)
				if (originalKey.longValue() != charge.getChargeId().longValue())
					charge.propagatePrimaryKey();
		} else {
			ok = true;
		}
		return ok;
	}

	/**
	 * Writes a note when it is changed, its id differs from uniqueId, or it is not yet stored. The
	 * choice between UPDATE and INSERT comes from noteExists, a query on the note's current id,
	 * not from its inDatabase flag. True is returned whenever nothing throws.
	 */
	public boolean saveOrUpdateNote(Note note, String uniqueId) {
		// The note's own unique id must not be null, because equals is called on it here.
		if (note.isCacheChanged()
				|| !note.getUniqueId().equals(uniqueId)
				|| !note.isInDatabase()) {
			if (noteExists(note)) {
				Log.info("Patient dao :  Updating note ");
				prepareStatements();
				updateNoteStmt.clearBindings();
				// bindNoteToStmt returns 9, the WHERE slot of updateNoteStmt. uniqueId is bound as the
				// id to write and the note's current id as the WHERE key.
				int whereIndex = bindNoteToStmt(updateNoteStmt, note, 0, uniqueId);
				updateNoteStmt.bindString(whereIndex, note.getUniqueId());
				updateNoteStmt.execute();
				note.setInDatabase(true);
				note.setUniqueId(uniqueId);
				note.setCacheChanged(false);
			} else {
				Log.info("Patient dao :  Saving note ");
				// The insert uses the note's own id; the uniqueId argument plays no part on this path.
				String ownId = note.getUniqueId();
				prepareStatements();
				insertNoteStmt.clearBindings();
				bindNoteToStmt(insertNoteStmt, note, 0, ownId);
				insertNoteStmt.execute();
				note.setInDatabase(true);
				note.setUniqueId(ownId);
				note.setCacheChanged(false);
			}
		}
		return true;
	}

	/**
	 * Saves a whole patient. When needed it writes the patient row with its UDF infos and
	 * attachments, then it walks every case (with their visits and charges), the charge summary
	 * and every note. The children are saved only when the patient's own step succeeded, and false
	 * is returned only when the patient UDF save fails. Unlike cases, visits and charges, no
	 * last-modified id is involved.
	 */
	public boolean saveOrUpdatePatient(Patient patient, Long patientKey) {

		boolean result = true;
		boolean ok;
		Long originalKey;
		// Even when nothing here applies, the children below are still walked, since any of them
		// may have changed on its own.
		if (patient.isCacheChanged() || patient.getPatientId().longValue() != patientKey.longValue()
				|| !patient.isInDatabase()) {
			originalKey = patient.getPatientId();
			if (patient.isInDatabase()) {
				Log.info("Patient dao :  update Patient ");
				prepareStatements();
				updatePatientStmt.clearBindings();
				bindPatient(patient, patientKey, updatePatientStmt);
				// The WHERE parameter gets the key the row has now. bindPatient already put the
				// new key, patientKey, at parameter 1.
				updatePatientStmt.bindLong(67, patient.getPatientId()
						.longValue());
				updatePatientStmt.execute();
				Long oldKey = patient.getPatientId();
				patient.setInDatabase(true);
				patient.setCacheChanged(false);
				patient.setPatientId(patientKey);
				// UDFs are tagged with the key from before the update (oldKey) and then saved under
				// patientKey, so the UDF save sees both the old and the new key.
				udfDao.setUdfObjectKey(patient.getUdfs(), oldKey,
						1);
				ok = udfDao.saveOrUpdateUdfInfos(
						patient.getUdfs(), patientKey);
				// The attachment save's result does not affect the value returned.
				attachmentDao.saveOrUpdateAttachments(
						patient.getAttachments(), patientKey);
			} else {
				Log.info("Patient dao :  saving Patient ");
				// As for cases, the passed key is stored first and replaced only when it is -1.
				patient.setPatientId(patientKey);
				Long newKey = patient.getPatientId();
				if (newKey.longValue() == -1L)
					newKey = daoManager
							.getNextKey(
									"SELECT MIN(key_patient) FROM tbl_patients",
									null);
				prepareStatements();
				insertPatientStmt.clearBindings();
				bindPatient(patient, newKey, insertPatientStmt);
				insertPatientStmt.execute();
				patient.setInDatabase(true);
				patient.setCacheChanged(false);
				patient.setPatientId(newKey);
				udfDao.setUdfObjectKey(patient.getUdfs(), newKey,
						1);
				ok = udfDao.saveOrUpdateUdfInfos(
						patient.getUdfs(), newKey);
				attachmentDao.saveOrUpdateAttachments(
						patient.getAttachments(), newKey);
			}
			// For a new patient whose id is -1 and that is saved with -1, getNextKey supplies a
			// different key, so the id changes and propagatePrimaryKey is called.
			if (ok)
				if (originalKey.longValue() != patient.getPatientId()
						.longValue())
					patient.propagatePrimaryKey();
		} else {
			ok = true;
		}
		if (ok) {
			ArrayList cases = patient.getCases();
			int j = 0;
			do {
				if (j >= cases.size())
					break;
				Log.info((new StringBuilder()).append("Patient dao :  At case ")
						.append(j).toString());
				Case caseRecord = (Case) cases.get(j);
				// Each case is saved under its own id, so no case key changes during this pass;
				// results are not checked.
				saveOrUpdateCase(caseRecord, caseRecord.getCaseId());
				j++;
			} while (true);
			// The charge summary holds the history charges that loadChargeSummary read; they are
			// saved the same way as visit charges.
			saveOrUpdateCharges(patient.getChargeSummary());
			List list = patient.getPatientNotes();
			int k = 0;
			do {
				if (k >= list.size())
					break;
				Log.info((new StringBuilder()).append("Patient dao :  At note ")
						.append(k).toString());
				Note note = (Note) list.get(k);
				// Notes are saved under their own ids as well, so only changed or unsaved notes
				// are written.
				saveOrUpdateNote(note, note.getUniqueId());
				k++;
			} while (true);
		} else {
			result = ok;
		}
		return result;
	}

	/**
	 * Writes a visit when it is changed, given a new key, or not yet stored, using the same steps
	 * as saveOrUpdateCase with UDF type 3. It then saves the visit's charges whenever the visit
	 * step succeeded. False is returned only when the visit's UDF save fails.
	 */
	public boolean saveOrUpdateVisit(Visit visit, Long visitKey) {
		boolean ok;
		Long originalKey;
		if (visit.isCacheChanged() || visit.getVisitId().longValue() != visitKey.longValue()
				|| !visit.isInDatabase()) {
			originalKey = visit.getVisitId();
			if (visit.isInDatabase()) {
				Log.info("Patient dao :  Updating visit ");
				Long lastModifiedId = visit.getLastModifiedId();
				if (lastModifiedId.longValue() == -1L)
					lastModifiedId = daoManager
							.getNextKey(
									"SELECT MIN(fld_last_modified_id) FROM tbl_visits",
									null);
				prepareStatements();
				updateVisitStmt.clearBindings();
				bindVisit(visit, visitKey, lastModifiedId, updateVisitStmt);
				// The WHERE parameter gets the visit's current key. bindVisit wrote the new key,
				// visitKey, at parameter 1.
				updateVisitStmt
						.bindLong(68, visit.getVisitId().longValue());
				updateVisitStmt.execute();
				Long oldKey = visit.getVisitId();
				visit.setInDatabase(true);
				visit.setVisitId(visitKey);
				visit.setCacheChanged(false);
				visit.setLastModifiedId(lastModifiedId);
				udfDao.setUdfObjectKey(visit.getUdfs(), oldKey,
						3);
				ok = udfDao.saveOrUpdateUdfInfos(
						visit.getUdfs(), visitKey);
			} else {
				Log.info("Patient dao :  Saving visit ");
				visit.setVisitId(visitKey);
				Long newKey = visit.getVisitId();
				// A new visit saved with visitKey -1 gets its key from getNextKey, given the query
				// for the lowest key_visit.
				if (newKey.longValue() == -1L)
					newKey = daoManager
							.getNextKey(
									"SELECT MIN(key_visit) FROM tbl_visits",
									null);
				Long lastModifiedId = visit.getLastModifiedId();
				if (lastModifiedId.longValue() == -1L)
					lastModifiedId = daoManager
							.getNextKey(
									"SELECT MIN(fld_last_modified_id) FROM tbl_visits",
									null);
				prepareStatements();
				insertVisitStmt.clearBindings();
				bindVisit(visit, newKey, lastModifiedId, insertVisitStmt);
				insertVisitStmt.execute();
				visit.setInDatabase(true);
				visit.setVisitId(newKey);
				visit.setCacheChanged(false);
				visit.setLastModifiedId(lastModifiedId);
				udfDao.setUdfObjectKey(visit.getUdfs(), newKey,
						3);
				ok = udfDao
						.saveOrUpdateUdfInfos(
								visit.getUdfs(), newKey);
			}
			if (ok) {
				if (originalKey.longValue() != visit.getVisitId().longValue())
					visit.propagatePrimaryKey();
			}
		} else {
			ok = true;
		}
		if (ok) {
			saveOrUpdateCharges(visit.getCharges());
			// Results of the charge saves are ignored, and ok is set back to true after them.
			ok = true;
		}
		return ok;
	}

	/**
	 * Adds a follow-up request only when the patient has none yet. An existing row keeps its
	 * notes, since nothing is updated. True is returned whenever nothing throws.
	 */
	public boolean savePatientFollowUpRequest(FollowUpRequest request) {
		boolean exists;
		prepareStatements();
		exists = false;
		if (followUpCountStmt != null) {
			followUpCountStmt.clearBindings();
			followUpCountStmt.bindLong(1, request.getPatientId());
			if (followUpCountStmt.simpleQueryForLong() > 0L)
				exists = true;
			else
				exists = false;
		}
		if (!exists && insertFollowUpStmt != null) {
			insertFollowUpStmt.clearBindings();
			insertFollowUpStmt.bindLong(1, request.getPatientId());
			// bindString does not accept null, so the request's notes must be set before this
			// call.
			insertFollowUpStmt.bindString(2, request.getNotes());
			insertFollowUpStmt.execute();
		}
		return true;
	}

	/**
	 * Binds the 67 visit columns in INSERT order. Parameter 1 is the key to write (visitKey), 27
	 * (fld_dirty) gets updateRemote and 28 gets the last-modified id (lastModifiedId). Returns 68,
	 * the WHERE slot of updateVisitStmt.
	 */
	public final int bindVisit(Visit visit, Long visitKey, Long lastModifiedId, SQLiteStatement stmt) {
		int i = 0 + 1;
		stmt.bindLong(i, visitKey.longValue());
		i++;
		stmt.bindLong(i, visit.getPatientId().longValue());
		i++;
		stmt.bindLong(i, visit.getCaseId().longValue());
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getLocation()));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getNotes()));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getReferringPhysician()));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getRoom()));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getAssistingPhysician()));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getComplaint()));
		i++;
		stmt.bindString(i, DateUtil.convertToString(visit
				.getPriorIllnessDate()));
		i++;
		stmt.bindString(i, DateUtil.convertToString(visit
				.getOrderDate()));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getRenderingProvider()));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getSupervisingProvider()));
		i++;
		stmt.bindString(i, DateUtil.convertToString(visit
				.getLastXrayDate()));
		i++;
		stmt.bindString(i, DateUtil.convertToString(visit
				.getEstimatedDob()));
		i++;
		stmt.bindString(i, DateUtil.convertToString(visit
				.getLastWorkedDate()));
		i++;
		stmt.bindString(i, DateUtil.convertToString(visit
				.getReturnToWork()));
		i++;
		stmt.bindString(i, DateUtil.convertToString(visit
				.getDisabledFrom()));
		i++;
		stmt.bindString(i, DateUtil.convertToString(visit
				.getDisabledTo()));
		i++;
		stmt.bindString(i, DateUtil.convertToString(visit
				.getOnsetIllnessDate()));
		i++;
		stmt.bindString(i, DateUtil.convertToString(visit
				.getOnsetInjuryDate()));
		i++;
		stmt.bindString(i, DateUtil.convertToString(visit
				.getOnsetLmpDate()));
		i++;
		stmt.bindString(i, DateUtil.convertToString(visit
				.getLastSeenDate()));
		i++;
		// Booleans are stored as 1 or 0, the values readVisit compares against 1.
		long l;
		if (visit.isSpecialProgram())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(i, l);
		i++;
		if (visit.isAssignmentOfBenefits())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(i, l);
		i++;
		if (visit.isPregnant())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(i, l);
		i++;
		if (visit.isUpdateRemote())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(i, l);
		i++;
		stmt.bindLong(i, lastModifiedId.longValue());
		i++;
		if (visit.isBilled())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(i, l);
		i++;
		stmt.bindString(i, DateUtil.convertToString(visit
				.getAppointmentDate()));
		i++;
		stmt.bindString(i, DateUtil.convertToString(visit
				.getCreatedDate()));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getPos()));
		i++;
		stmt.bindString(i, DateUtil.convertToString(visit
				.getDateOfServiceBegin()));
		i++;
		stmt.bindString(i, DateUtil.convertToString(visit
				.getDateOfServiceEnd()));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9(1)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9Desc(1)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9(2)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9Desc(2)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9(3)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9Desc(3)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9(4)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9Desc(4)));
		i++;
		// The dialysis pair sits between diagnosis 4 and diagnosis 5, at parameters 43 and 44, as
		// in the SQL column list, so the diagnosis slots pick up again at 45.
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getDialysisVisitType()));
		i++;
		stmt.bindString(i, DateUtil.convertToString(visit
				.getDialysisVisitDate()));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9(5)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9Desc(5)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9(6)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9Desc(6)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9(7)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9Desc(7)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9(8)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9Desc(8)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9(9)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9Desc(9)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9(10)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9Desc(10)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9(11)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9Desc(11)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9(12)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getIcd9Desc(12)));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getAppointmentTime()));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getAppointmentDuration()));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getDurationUnits()));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getAppointmentReason()));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getAppointmentStatus()));
		i++;
		stmt.bindString(i,
				SqliteUtil.bindString(visit.getVideoConferenceRoom()));
		i++;
		stmt
				.bindString(
						i,
						SqliteUtil.bindString(visit
								.getVideoConferencePassword()));
		return i + 1;
	}

	/**
	 * Binds the 58 case columns by fixed number: caseKey at 1, updateRemote as fld_dirty at 29 and
	 * lastModifiedId at 30. It returns 59, the WHERE slot of updateCaseStmt. Diagnosis pairs run
	 * from 35 to 58 with the code first, the reverse of the charge layout.
	 */
	public final int bindCase(Case caseRecord, Long caseKey, Long lastModifiedId, SQLiteStatement stmt) {
		long l;
		stmt.bindLong(1, caseKey.longValue());
		stmt.bindLong(2, caseRecord.getPatientId().longValue());
		stmt
				.bindString(3, SqliteUtil.bindString(caseRecord.getDesc()));
		stmt.bindString(4,
				DateUtil.convertToString(caseRecord.getAccidentDate()));
		stmt.bindString(5,
				DateUtil.convertToString(caseRecord.getDisabledFrom()));
		stmt.bindString(6,
				DateUtil.convertToString(caseRecord.getDisabledTo()));
		stmt
				.bindString(7,
						DateUtil.convertToString(caseRecord
								.getInitialTreatmentDate()));
		stmt.bindString(8,
				DateUtil.convertToString(caseRecord.getLastSeenDate()));
		stmt.bindString(9,
				DateUtil.convertToString(caseRecord.getLastWorkedDate()));
		stmt.bindString(10,
				DateUtil.convertToString(caseRecord.getLastXrayDate()));
		stmt.bindString(11,
				DateUtil.convertToString(caseRecord.getOnsetLmpDate()));
		stmt.bindString(12,
				DateUtil.convertToString(caseRecord.getOnsetInjuryDate()));
		stmt.bindString(
				13,
				DateUtil.convertToString(caseRecord.getOnsetIllnessDate()));
		stmt.bindString(
				14,
				DateUtil.convertToString(caseRecord.getPriorIllnessDate()));
		stmt.bindString(15,
				DateUtil.convertToString(caseRecord.getHospitalizationFrom()));
		stmt.bindString(16,
				DateUtil.convertToString(caseRecord.getHospitalizationTo()));
		if (caseRecord.isSpecialProgram())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(17, l);
		stmt.bindString(18,
				DateUtil.convertToString(caseRecord.getReturnToWork()));
		stmt.bindString(19,
				SqliteUtil.bindString(caseRecord.getCaseType()));
		if (caseRecord.isAccidentOther())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(20, l);
		if (caseRecord.isAccidentAuto())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(21, l);
		if (caseRecord.isEmploymentRelated())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(22, l);
		if (caseRecord.isPregnant())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(23, l);
		stmt.bindString(24,
				DateUtil.convertToString(caseRecord.getDateCareAssumed()));
		stmt.bindString(25,
				DateUtil.convertToString(caseRecord.getDateCareRelinquished()));
		stmt.bindString(26,
				DateUtil.convertToString(caseRecord.getEstimatedDob()));
		if (caseRecord.isCrimeVictim())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(27, l);
		stmt.bindString(28, SqliteUtil.bindString(caseRecord
				.getReferringProvider()));
		if (caseRecord.isUpdateRemote())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(29, l);
		stmt.bindLong(30, lastModifiedId.longValue());
		stmt.bindString(
				31,
				SqliteUtil.bindString(caseRecord.getRoom()));
		stmt.bindString(
				32,
				SqliteUtil.bindString(caseRecord.getDefaultLocation()));
		stmt.bindString(
				33,
				SqliteUtil.bindString(caseRecord.getPos()));
		stmt.bindString(34, SqliteUtil.bindString(caseRecord
				.getSupervisingProvider()));
		stmt.bindString(
				35,
				SqliteUtil.bindString(caseRecord.getIcd9(1)));
		stmt.bindString(
				36,
				SqliteUtil.bindString(caseRecord.getIcd9Desc(1)));
		stmt.bindString(
				37,
				SqliteUtil.bindString(caseRecord.getIcd9(2)));
		stmt.bindString(
				38,
				SqliteUtil.bindString(caseRecord.getIcd9Desc(2)));
		stmt.bindString(
				39,
				SqliteUtil.bindString(caseRecord.getIcd9(3)));
		stmt.bindString(
				40,
				SqliteUtil.bindString(caseRecord.getIcd9Desc(3)));
		stmt.bindString(
				41,
				SqliteUtil.bindString(caseRecord.getIcd9(4)));
		stmt.bindString(
				42,
				SqliteUtil.bindString(caseRecord.getIcd9Desc(4)));
		stmt.bindString(
				43,
				SqliteUtil.bindString(caseRecord.getIcd9(5)));
		stmt.bindString(
				44,
				SqliteUtil.bindString(caseRecord.getIcd9Desc(5)));
		stmt.bindString(
				45,
				SqliteUtil.bindString(caseRecord.getIcd9(6)));
		stmt.bindString(
				46,
				SqliteUtil.bindString(caseRecord.getIcd9Desc(6)));
		stmt.bindString(
				47,
				SqliteUtil.bindString(caseRecord.getIcd9(7)));
		stmt.bindString(
				48,
				SqliteUtil.bindString(caseRecord.getIcd9Desc(7)));
		stmt.bindString(
				49,
				SqliteUtil.bindString(caseRecord.getIcd9(8)));
		stmt.bindString(
				50,
				SqliteUtil.bindString(caseRecord.getIcd9Desc(8)));
		stmt.bindString(
				51,
				SqliteUtil.bindString(caseRecord.getIcd9(9)));
		stmt.bindString(
				52,
				SqliteUtil.bindString(caseRecord.getIcd9Desc(9)));
		stmt.bindString(
				53,
				SqliteUtil.bindString(caseRecord.getIcd9(10)));
		stmt.bindString(
				54,
				SqliteUtil.bindString(caseRecord.getIcd9Desc(10)));
		stmt.bindString(
				55,
				SqliteUtil.bindString(caseRecord.getIcd9(11)));
		stmt.bindString(
				56,
				SqliteUtil.bindString(caseRecord.getIcd9Desc(11)));
		stmt.bindString(
				57,
				SqliteUtil.bindString(caseRecord.getIcd9(12)));
		stmt.bindString(58, SqliteUtil.bindString(caseRecord
				.getIcd9Desc(12)));
		return 59;
	}

	/**
	 * Binds the 66 patient columns by fixed number, with patientKey at 1, and returns 67, the
	 * WHERE slot of updatePatientStmt. Unlike bindCase and bindVisit it takes no last-modified id,
	 * since tbl_patients is written without one.
	 */
	public final int bindPatient(Patient patient, Long patientKey, SQLiteStatement stmt) {
		long l;
		stmt.bindLong(1, patientKey.longValue());
		stmt.bindString(2, SqliteUtil.bindString(patient
				.getAccount()));
		stmt.bindString(3, SqliteUtil.bindString(patient
				.getFirstName()));
		stmt.bindString(4, SqliteUtil.bindString(patient
				.getLastName()));
		stmt.bindString(5,
				SqliteUtil.bindString(patient.getGender()));
		// fld_checked is always written as 0, and readPatient never reads it back.
		stmt.bindLong(6, 0L);
		stmt.bindString(7, SqliteUtil.bindString(patient
				.getMrn()));
		stmt.bindString(8,
				SqliteUtil.bindString(patient.getPcp()));
		stmt.bindString(9, SqliteUtil.bindString(patient
				.getOwnerPhysician()));
		stmt.bindString(10,
				SqliteUtil.bindString(patient.getSsn()));
		stmt.bindString(11, SqliteUtil.bindString(patient
				.getXcover()));
		stmt.bindString(12,
				SqliteUtil.bindString(patient.getPhone()));
		stmt.bindString(13,
				SqliteUtil.bindString(patient.getNotes()));
		stmt.bindString(14, DateUtil.convertToString(patient
				.getDob()));
		stmt.bindString(15, SqliteUtil.bindString(patient
				.getMiddleName()));
		stmt.bindString(16,
				SqliteUtil.bindString(patient.getSuffix()));
		stmt.bindString(17,
				SqliteUtil.bindString(patient.getPrefix()));
		stmt.bindString(18,
				SqliteUtil.bindString(patient.getPhone2()));
		stmt.bindString(19,
				SqliteUtil.bindString(patient.getPhone3()));
		stmt.bindString(20, SqliteUtil.bindString(patient
				.getAddress().getAddress1()));
		stmt.bindString(21, SqliteUtil.bindString(patient
				.getAddress().getCity()));
		stmt.bindString(22, SqliteUtil.bindString(patient
				.getAddress().getState()));
		stmt.bindString(23, SqliteUtil.bindString(patient
				.getAddress().getZip()));
		stmt.bindString(24, SqliteUtil.bindString(patient
				.getEmergencyPhone()));
		stmt.bindString(25, SqliteUtil.bindString(patient
				.getEmergencyContact()));
		stmt.bindString(26, SqliteUtil.bindString(patient
				.getEmergencyRelationship()));
		if (patient.isEmployed())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(27, l);
		if (patient.isFullTimeStudent())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(28, l);
		if (patient.isPartTimeStudent())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(29, l);
		if (patient.isDeceased())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(30, l);
		stmt.bindString(31, DateUtil.convertToString(patient
				.getDateOfDeath()));
		stmt.bindString(32, SqliteUtil.bindString(patient
				.getMaritalStatus()));
		stmt.bindString(33, SqliteUtil.bindString(patient
				.getEmployer()));
		stmt.bindString(34, SqliteUtil.bindString(patient
				.getEmployerAddress().getAddress1()));
		stmt.bindString(35, SqliteUtil.bindString(patient
				.getEmployerAddress().getCity()));
		stmt.bindString(36, SqliteUtil.bindString(patient
				.getEmployerAddress().getState()));
		stmt.bindString(37, SqliteUtil.bindString(patient
				.getEmployerAddress().getZip()));
		stmt.bindString(38, DateUtil.convertToString(patient
				.getLastServiceDate()));
		stmt.bindString(39, DateUtil.convertToString(patient
				.getLastSeenDate()));
		if (patient.isUpdateRemote())
			l = 1L;
		else
			l = 0L;
		// updateRemote is stored as fld_dirty, which the change queries test with fld_dirty = 1.
		stmt.bindLong(40, l);
		if (patient.isDeleted())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(41, l);
		stmt.bindString(42,
				SqliteUtil.bindString(patient.getServiceLocation()));
		stmt.bindString(43,
				SqliteUtil.bindString(patient.getServiceRoom()));
		
		stmt.bindString(44,
				SqliteUtil.bindString(patient.getPos()));
		if (patient.isStagePatient())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(45, l);
		stmt.bindString(46,
				SqliteUtil.bindString(patient.getReferring()));
		if (patient.isUpdateFromRemote())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(47, l);
		stmt.bindString(48, SqliteUtil.bindString(patient
				.getServiceGroups()));
		stmt.bindLong(49,
				patient.getUndischargeVisitCount());
		stmt.bindString(50,
				SqliteUtil.bindString(patient.getColorFlag()));
		if (patient.isRemoveAfterSubmit())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(51, l);
		// A missing dialysis visit count is written as 0; readPatient always reads it back as a
		// non-null Long.
		if (patient.getDialysisVisitCount() != null)
			l = patient.getDialysisVisitCount().longValue();
		else
			l = 0L;
		stmt.bindLong(52, l);
		stmt.bindString(53,
				SqliteUtil.bindString(patient.getGuestLocation()));
		stmt.bindString(54,
				SqliteUtil.bindString(patient.getGuestPos()));
		stmt.bindString(55, SqliteUtil.bindString(patient
				.getLocationTransferReason()));
		stmt.bindString(56, SqliteUtil.bindString(patient
				.getDialysisStartReason()));
		stmt.bindString(57, DateUtil.convertToString(patient
				.getDialysisStartDate()));
		stmt.bindString(58, DateUtil.convertToString(patient
				.getAdmitDate()));
		stmt.bindString(59, DateUtil.convertToString(patient
				.getLocationTransferDate()));
		stmt.bindString(60, DateUtil.convertToString(patient
				.getDialysisInitialDate()));
		stmt.bindString(61, SqliteUtil.bindString(patient
				.getConsultingProviders()));
		stmt.bindString(62, DateUtil.convertToString(patient
				.getLastCopdAsked()));
		if (patient.isMarkedAsNew())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(63, l);
		stmt
				.bindString(64,
						SqliteUtil.bindString(patient.getMipsStatus()));
		if (patient.isCapturedFacesheet())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(65, l);
		stmt
				.bindString(66, SqliteUtil.bindString(patient.getEmail()));
		return 67;
	}

	/**
	 * Binds the 51 charge columns by fixed number: chargeKey at 1, updateRemote as fld_dirty at 24
	 * and lastModifiedId at 25. It returns 52, the WHERE slot of updateChargeStmt.
	 */
	public final int bindCharge(Charge charge, Long chargeKey, Long lastModifiedId, SQLiteStatement stmt) {
		long l;
		stmt.bindLong(1, chargeKey.longValue());
		stmt
				.bindString(2, SqliteUtil.bindString(charge.getCpt()));
		stmt.bindString(3,
				SqliteUtil.bindString(charge.getCptDesc()));
		// Diagnosis pairs are written description first: parameter 4 is description 1 and
		// parameter 5 is code 1.
		stmt.bindString(4,
				SqliteUtil.bindString(charge.getIcd9Desc(1)));
		stmt.bindString(5,
				SqliteUtil.bindString(charge.getIcd9(1)));
		stmt.bindString(6,
				SqliteUtil.bindString(charge.getIcd9Desc(2)));
		stmt.bindString(7,
				SqliteUtil.bindString(charge.getIcd9(2)));
		stmt.bindString(8,
				SqliteUtil.bindString(charge.getIcd9Desc(3)));
		stmt.bindString(9,
				SqliteUtil.bindString(charge.getIcd9(3)));
		stmt.bindString(10,
				SqliteUtil.bindString(charge.getIcd9Desc(4)));
		stmt.bindString(11,
				SqliteUtil.bindString(charge.getIcd9(4)));
		if (charge.isChargeHistory())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(12, l);
		stmt.bindString(13,
				SqliteUtil.bindString(charge.getModifier(1)));
		stmt.bindString(14,
				SqliteUtil.bindString(charge.getModifierDesc(1)));
		stmt.bindString(15,
				SqliteUtil.bindString(charge.getModifier(2)));
		stmt.bindString(16,
				SqliteUtil.bindString(charge.getModifierDesc(2)));
		stmt.bindString(17,
				SqliteUtil.bindString(charge.getModifier(3)));
		stmt.bindString(18,
				SqliteUtil.bindString(charge.getModifierDesc(3)));
		stmt.bindLong(19, charge.getPatientId().longValue());
		stmt.bindString(20,
				DateUtil.convertToString(charge.getProcedureDate()));
		stmt.bindLong(21, charge.getVisitId().longValue());
		stmt.bindString(22,
				SqliteUtil.bindString(charge.getNotes()));
		stmt.bindString(23,
				SqliteUtil.bindString(charge.getLocation()));
		if (charge.isUpdateRemote())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(24, l);
		stmt.bindLong(25, lastModifiedId.longValue());
		stmt.bindLong(26, charge.getUnits());
		stmt.bindString(27,
				SqliteUtil.bindString(charge.getTransNonFacRvu()));
		stmt.bindString(28,
				SqliteUtil.bindString(charge.getTransFacRvu()));
		stmt.bindString(29,
				SqliteUtil.bindString(charge.getPos()));
		stmt.bindString(30,
				SqliteUtil.bindString(charge.getChargingPhysician()));
		stmt.bindString(31,
				SqliteUtil.bindString(charge.getPeriod()));
		// Pairs 5 to 12 continue at parameter 32, right after fld_period at 31.
		stmt.bindString(32,
				SqliteUtil.bindString(charge.getIcd9Desc(5)));
		stmt.bindString(33,
				SqliteUtil.bindString(charge.getIcd9(5)));
		stmt.bindString(34,
				SqliteUtil.bindString(charge.getIcd9Desc(6)));
		stmt.bindString(35,
				SqliteUtil.bindString(charge.getIcd9(6)));
		stmt.bindString(36,
				SqliteUtil.bindString(charge.getIcd9Desc(7)));
		stmt.bindString(37,
				SqliteUtil.bindString(charge.getIcd9(7)));
		stmt.bindString(38,
				SqliteUtil.bindString(charge.getIcd9Desc(8)));
		stmt.bindString(39,
				SqliteUtil.bindString(charge.getIcd9(8)));
		stmt.bindString(40,
				SqliteUtil.bindString(charge.getIcd9Desc(9)));
		stmt.bindString(41,
				SqliteUtil.bindString(charge.getIcd9(9)));
		stmt.bindString(42,
				SqliteUtil.bindString(charge.getIcd9Desc(10)));
		stmt.bindString(43,
				SqliteUtil.bindString(charge.getIcd9(10)));
		stmt.bindString(44,
				SqliteUtil.bindString(charge.getIcd9Desc(11)));
		stmt.bindString(45,
				SqliteUtil.bindString(charge.getIcd9(11)));
		stmt.bindString(46,
				SqliteUtil.bindString(charge.getIcd9Desc(12)));
		stmt.bindString(47,
				SqliteUtil.bindString(charge.getIcd9(12)));
		stmt.bindString(48, SqliteUtil.bindString(charge
				.getChargeStatus()));
		if (charge.isPrecert())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(49, l);
		if (charge.isInsuranceApproved())
			l = 1L;
		else
			l = 0L;
		stmt.bindLong(50, l);
		stmt.bindString(51,
				SqliteUtil.bindString(charge.getMeasure()));
		return 52;
	}

	/**
	 * Rebuilds the patient's charge summary from its history charges, matched by key_patient
	 * rather than through visits. The summary is emptied first, so a failed read leaves it empty
	 * or partly filled. Unlike visit charges, these charges get no UDF infos loaded.
	 */
	public final void loadChargeSummary(Patient patient) {
		SQLiteDatabase db = daoManager.getDatabaseConnection();
		MDTVector chargeSummary = patient.getChargeSummary();
		chargeSummary.removeAll();
		Cursor cursor = db
				.rawQuery(
						"SELECT * FROM tbl_charges WHERE fld_is_history = 1 AND key_patient = ?",
						new String[] { patient.getPatientId().toString() });
		try {
			while (cursor.moveToNext()) {
				Charge charge = new Charge();
				charge.setInDatabase(true);
				charge.setChargeId(Long.valueOf(cursor.getLong(0)));
				charge.setCpt(SqliteUtil.parseString(cursor.getString(1)));
				charge.setCptDesc(SqliteUtil.parseString(cursor.getString(2)));
				// Same column pairing as in loadPatient: description at the odd index, code at the
				// next even one. Columns 47 to 50 hold status, precert, approval and measure.
				charge.setIcd9(1,
						SqliteUtil.parseString(cursor.getString(4)));
				charge.setIcd9Desc(1,
						SqliteUtil.parseString(cursor.getString(3)));
				charge.setIcd9(2,
						SqliteUtil.parseString(cursor.getString(6)));
				charge.setIcd9Desc(2,
						SqliteUtil.parseString(cursor.getString(5)));
				charge.setIcd9(3,
						SqliteUtil.parseString(cursor.getString(8)));
				charge.setIcd9Desc(3,
						SqliteUtil.parseString(cursor.getString(7)));
				charge.setIcd9(4,
						SqliteUtil.parseString(cursor.getString(10)));
				charge.setIcd9Desc(4,
						SqliteUtil.parseString(cursor.getString(9)));
				charge.setChargeHistory(cursor.getLong(11) == 1L);
				charge.setModifier(1,
						SqliteUtil.parseString(cursor.getString(12)));
				charge.setModifierDesc(1,
						SqliteUtil.parseString(cursor.getString(13)));
				charge.setModifier(2,
						SqliteUtil.parseString(cursor.getString(14)));
				charge.setModifierDesc(2,
						SqliteUtil.parseString(cursor.getString(15)));
				charge.setModifier(3,
						SqliteUtil.parseString(cursor.getString(16)));
				charge.setModifierDesc(3,
						SqliteUtil.parseString(cursor.getString(17)));
				charge.setPatientId(Long.valueOf(cursor.getLong(18)));
				charge.setProcedureDate(DateUtil.convertToDate(cursor.getString(19)));
				charge.setVisitId(Long.valueOf(cursor.getLong(20)));
				charge.setNotes(SqliteUtil.parseString(cursor.getString(21)));
				charge.setLocation(SqliteUtil.parseString(cursor.getString(22)));
				charge.setUpdateRemote(cursor.getLong(23) == 1L);
				charge.setLastModifiedId(Long.valueOf(cursor.getLong(24)));
				charge.setUnits(cursor.getLong(25));
				charge.setTransNonFacRvu(SqliteUtil.parseString(cursor.getString(26)));
				charge.setTransFacRvu(SqliteUtil.parseString(cursor.getString(27)));
				charge.setPos(SqliteUtil.parseString(cursor.getString(28)));
				charge.setChargingPhysician(SqliteUtil.parseString(cursor.getString(29)));
				charge.setPeriod(SqliteUtil.parseString(cursor.getString(30)));
				charge.setIcd9(5,
						SqliteUtil.parseString(cursor.getString(32)));
				charge.setIcd9Desc(5,
						SqliteUtil.parseString(cursor.getString(31)));
				charge.setIcd9(6,
						SqliteUtil.parseString(cursor.getString(34)));
				charge.setIcd9Desc(6,
						SqliteUtil.parseString(cursor.getString(33)));
				charge.setIcd9(7,
						SqliteUtil.parseString(cursor.getString(36)));
				charge.setIcd9Desc(7,
						SqliteUtil.parseString(cursor.getString(35)));
				charge.setIcd9(8,
						SqliteUtil.parseString(cursor.getString(38)));
				charge.setIcd9Desc(8,
						SqliteUtil.parseString(cursor.getString(37)));
				charge.setIcd9(9,
						SqliteUtil.parseString(cursor.getString(40)));
				charge.setIcd9Desc(9,
						SqliteUtil.parseString(cursor.getString(39)));
				charge.setIcd9(10,
						SqliteUtil.parseString(cursor.getString(42)));
				charge.setIcd9Desc(10,
						SqliteUtil.parseString(cursor.getString(41)));
				charge.setIcd9(11,
						SqliteUtil.parseString(cursor.getString(44)));
				charge.setIcd9Desc(11,
						SqliteUtil.parseString(cursor.getString(43)));
				charge.setIcd9(12,
						SqliteUtil.parseString(cursor.getString(46)));
				charge.setIcd9Desc(12,
						SqliteUtil.parseString(cursor.getString(45)));
				charge.setChargeStatus(SqliteUtil.parseString(cursor.getString(47)));
				charge.setPrecert(cursor.getLong(48) == 1L);
				charge.setInsuranceApproved(cursor.getLong(49) == 1L);
				charge.setMeasure(SqliteUtil.parseString(cursor.getString(50)));
				charge.setCacheChanged(false);
				chargeSummary.add(charge);
			}
		} catch (Exception exception) {
		} finally {
			cursor.close();
		}
		return;
	}

	/**
	 * Reads a patient from cursor columns i to i + 65 and returns i + 66, the first column after
	 * it; getAllPatients passes 0 and gets back 66, where the case columns begin. Column i + 5 is
	 * skipped, matching the constant bindPatient writes there. Most strings go through
	 * SqliteUtil.parseString and dates through DateUtil, while consulting providers, MIPS status
	 * and email are taken as they are.
	 */
	public final int readPatient(Cursor cursor, int i, Patient patient) {
		Patient patientType;
		patientType = patient;
			patientType.setInDatabase(true);
			patientType.setPatientId(Long.valueOf(cursor.getLong(i
			+ 0)));
			patientType.setAccount(SqliteUtil.parseString(cursor.getString(i + 1)));
			patientType
					.setFirstName(SqliteUtil.parseString(cursor.getString(i + 2)));
			patientType
					.setLastName(SqliteUtil.parseString(cursor.getString(i + 3)));
			patientType
					.setGender(SqliteUtil.parseString(cursor.getString(i + 4)));
			patientType
					.setMrn(SqliteUtil.parseString(cursor.getString(i + 6)));
			patientType
					.setPcp(SqliteUtil.parseString(cursor.getString(i + 7)));
			patientType.setOwnerPhysician(SqliteUtil.parseString(cursor
					.getString(i + 8)));
			patientType.setSsn(SqliteUtil.parseString(cursor.getString(i + 9)));
			patientType
					.setXcover(SqliteUtil.parseString(cursor.getString(i + 10)));
			patientType.setPhone(SqliteUtil.parseString(cursor.getString(i + 11)));
			patientType.setNotes(SqliteUtil.parseString(cursor.getString(i + 12)));
			patientType.setDob(DateUtil.convertToDate(cursor.getString(i + 13)));
			patientType.setMiddleName(SqliteUtil.parseString(cursor
					.getString(i + 14)));
			patientType
					.setSuffix(SqliteUtil.parseString(cursor.getString(i + 15)));
			patientType
					.setPrefix(SqliteUtil.parseString(cursor.getString(i + 16)));
			patientType
					.setPhone2(SqliteUtil.parseString(cursor.getString(i + 17)));
			patientType
					.setPhone3(SqliteUtil.parseString(cursor.getString(i + 18)));
			patientType.getAddress().setAddress1(
					SqliteUtil.parseString(cursor.getString(i + 19)));
			patientType.getAddress().setCity(
					SqliteUtil.parseString(cursor.getString(i + 20)));
			patientType.getAddress().setState(
					SqliteUtil.parseString(cursor.getString(i + 21)));
			patientType.getAddress().setZip(
					SqliteUtil.parseString(cursor.getString(i + 22)));
			patientType.setEmergencyPhone(SqliteUtil.parseString(cursor
					.getString(i + 23)));
			patientType.setEmergencyContact(SqliteUtil.parseString(cursor
					.getString(i + 24)));
			patientType.setEmergencyRelationship(SqliteUtil.parseString(cursor
					.getString(i + 25)));
			patientType.setEmployed(cursor.getLong(i + 26) == 1L);
			patientType.setFullTimeStudent(cursor.getLong(i + 27) == 1L);
			patientType.setPartTimeStudent(cursor.getLong(i + 28) == 1L);
			patientType.setDeceased(cursor.getLong(i + 29) == 1L);
			patientType.setDateOfDeath(DateUtil.convertToDate(cursor
					.getString(i + 30)));
			patientType.setMaritalStatus(SqliteUtil.parseString(cursor
					.getString(i + 31)));
			patientType.setEmployer(SqliteUtil.parseString(cursor
					.getString(i + 32)));
			patientType.getEmployerAddress().setAddress1(
					SqliteUtil.parseString(cursor.getString(i + 33)));
			patientType.getEmployerAddress().setCity(
					SqliteUtil.parseString(cursor.getString(i + 34)));
			patientType.getEmployerAddress().setState(
					SqliteUtil.parseString(cursor.getString(i + 35)));
			patientType.getEmployerAddress().setZip(
					SqliteUtil.parseString(cursor.getString(i + 36)));
			patientType.setLastServiceDate(DateUtil.convertToDate(cursor
					.getString(i + 37)));
			patientType.setLastSeenDate(DateUtil.convertToDate(cursor
					.getString(i + 38)));
			patientType.setUpdateRemote(cursor.getLong(i + 39) == 1L);
			patientType.setDeleted(cursor.getLong(i + 40) == 1L);
			patientType.setServiceLocation(SqliteUtil.parseString(cursor
					.getString(i + 41)));
			patientType.setServiceRoom(SqliteUtil.parseString(cursor
					.getString(i + 42)));
			patientType.setPos(SqliteUtil.parseString(cursor.getString(i + 43)));
			patientType.setStagePatient(cursor.getLong(i + 44) == 1L);
			patientType.setReferring(SqliteUtil.parseString(cursor
					.getString(i + 45)));
			patientType.setUpdateFromRemote(cursor.getLong(i + 46) == 1L);
			patientType.setServiceGroups(SqliteUtil.parseString(cursor
					.getString(i + 47)));
			patientType
					.setUndischargeVisitCount(cursor.getLong(i + 48));
			patientType.setColorFlag(SqliteUtil.parseString(cursor.getString(i + 49)));
			patientType.setRemoveAfterSubmit(cursor.getLong(i + 50) == 1L);
			// Always set as a Long; a NULL column reads as 0 through getLong.
			patientType.setDialysisVisitCount(Long.valueOf(cursor
					.getLong(i + 51)));
			patientType.setGuestLocation(SqliteUtil.parseString(cursor
					.getString(i + 52)));
			patientType
					.setGuestPos(SqliteUtil.parseString(cursor.getString(i + 53)));
			patientType.setLocationTransferReason(SqliteUtil
					.parseString(cursor.getString(i + 54)));
			patientType.setDialysisStartReason(SqliteUtil.parseString(cursor
					.getString(i + 55)));
			patientType.setDialysisStartDate(DateUtil.convertToDate(cursor
					.getString(i + 56)));
			patientType.setAdmitDate(DateUtil.convertToDate(cursor
					.getString(i + 57)));
			patientType.setLocationTransferDate(DateUtil.convertToDate(cursor
					.getString(i + 58)));
			patientType.setDialysisInitialDate(DateUtil.convertToDate(cursor
					.getString(i + 59)));
			patientType.setConsultingProviders(cursor
					.getString(i + 60));
			patientType.setLastCopdAsked(DateUtil.convertToDate(cursor
					.getString(i + 61)));
			patientType.setMarkedAsNew(cursor.getLong(i + 62) == 1L);
			patientType.setMipsStatus(cursor.getString(i + 63));
			patientType.setCapturedFacesheet(cursor.getLong(i + 64) == 1L);
			patientType.setEmail(cursor.getString(i + 65));
			// The object now matches the row, so it is marked unchanged and is not written back
			// unless edited.
			patientType.setCacheChanged(false);
			return i + 66;


	}

	/**
	 * Reads a case from cursor columns i to i + 57 and returns i + 58. The offsets are bindCase's
	 * parameter numbers minus one; for example lastModifiedId, parameter 30, is column i + 29.
	 * Text fields up to the supervising provider pass through SqliteUtil.bindString, and the
	 * diagnosis fields through parseString.
	 */
	public final int readCase(Cursor cursor, int i, Case caseRecord) {
		caseRecord.setInDatabase(true);
		caseRecord.setCaseId(Long.valueOf(cursor.getLong(i + 0)));
		caseRecord.setPatientId(Long.valueOf(cursor.getLong(i + 1)));
		caseRecord.setDesc(SqliteUtil.bindString(cursor.getString(i + 2)));
		caseRecord.setAccidentDate(DateUtil.convertToDate(cursor.getString(i + 3)));
		caseRecord.setDisabledFrom(DateUtil.convertToDate(cursor.getString(i + 4)));
		caseRecord.setDisabledTo(DateUtil.convertToDate(cursor.getString(i + 5)));
		caseRecord.setInitialTreatmentDate(DateUtil.convertToDate(cursor.getString(i + 6)));
		caseRecord.setLastSeenDate(DateUtil.convertToDate(cursor.getString(i + 7)));
		caseRecord.setLastWorkedDate(DateUtil.convertToDate(cursor.getString(i + 8)));
		caseRecord.setLastXrayDate(DateUtil.convertToDate(cursor.getString(i + 9)));
		caseRecord.setOnsetLmpDate(DateUtil.convertToDate(cursor.getString(i + 10)));
		caseRecord.setOnsetInjuryDate(DateUtil.convertToDate(cursor.getString(i + 11)));
		caseRecord.setOnsetIllnessDate(DateUtil.convertToDate(cursor.getString(i + 12)));
		caseRecord.setPriorIllnessDate(DateUtil.convertToDate(cursor.getString(i + 13)));
		caseRecord.setHospitalizationFrom(DateUtil.convertToDate(cursor.getString(i + 14)));
		caseRecord.setHospitalizationTo(DateUtil.convertToDate(cursor.getString(i + 15)));
		caseRecord.setSpecialProgram(cursor.getLong(i + 16) == 1L);
		caseRecord.setReturnToWork(DateUtil.convertToDate(cursor.getString(i + 17)));
		caseRecord.setCaseType(SqliteUtil.bindString(cursor.getString(i + 18)));
		caseRecord.setAccidentOther(cursor.getLong(i + 19) == 1L);
		caseRecord.setAccidentAuto(cursor.getLong(i + 20) == 1L);
		caseRecord.setEmploymentRelated(cursor.getLong(i + 21) == 1L);
		caseRecord.setPregnant(cursor.getLong(i + 22) == 1L);
		caseRecord.setDateCareAssumed(DateUtil.convertToDate(cursor.getString(i + 23)));
		caseRecord.setDateCareRelinquished(DateUtil.convertToDate(cursor
				.getString(i + 24)));
		caseRecord.setEstimatedDob(DateUtil.convertToDate(cursor.getString(i + 25)));
		caseRecord.setCrimeVictim(cursor.getLong(i + 26) == 1L);
		caseRecord.setReferringProvider(SqliteUtil.bindString(cursor
				.getString(i + 27)));
		caseRecord.setUpdateRemote(cursor.getLong(i + 28) == 1L);
		caseRecord.setLastModifiedId(Long.valueOf(cursor.getLong(i + 29)));
		caseRecord.setRoom(SqliteUtil.bindString(cursor.getString(i + 30)));
		caseRecord.setDefaultLocation(SqliteUtil.bindString(cursor
				.getString(i + 31)));
		caseRecord.setPos(SqliteUtil.bindString(cursor.getString(i + 32)));
		caseRecord.setSupervisingProvider(SqliteUtil.bindString(cursor
				.getString(i + 33)));
		caseRecord.setIcd9(1, SqliteUtil.parseString(cursor.getString(i + 34)));
		caseRecord.setIcd9Desc(1, SqliteUtil.parseString(cursor.getString(i + 35)));
		caseRecord.setIcd9(2, SqliteUtil.parseString(cursor.getString(i + 36)));
		caseRecord.setIcd9Desc(2, SqliteUtil.parseString(cursor.getString(i + 37)));
		caseRecord.setIcd9(3, SqliteUtil.parseString(cursor.getString(i + 38)));
		caseRecord.setIcd9Desc(3, SqliteUtil.parseString(cursor.getString(i + 39)));
		caseRecord.setIcd9(4, SqliteUtil.parseString(cursor.getString(i + 40)));
		caseRecord.setIcd9Desc(4, SqliteUtil.parseString(cursor.getString(i + 41)));
		caseRecord.setIcd9(5, SqliteUtil.parseString(cursor.getString(i + 42)));
		caseRecord.setIcd9Desc(5, SqliteUtil.parseString(cursor.getString(i + 43)));
		caseRecord.setIcd9(6, SqliteUtil.parseString(cursor.getString(i + 44)));
		caseRecord.setIcd9Desc(6, SqliteUtil.parseString(cursor.getString(i + 45)));
		caseRecord.setIcd9(7, SqliteUtil.parseString(cursor.getString(i + 46)));
		caseRecord.setIcd9Desc(7, SqliteUtil.parseString(cursor.getString(i + 47)));
		caseRecord.setIcd9(8, SqliteUtil.parseString(cursor.getString(i + 48)));
		caseRecord.setIcd9Desc(8, SqliteUtil.parseString(cursor.getString(i + 49)));
		caseRecord.setIcd9(9, SqliteUtil.parseString(cursor.getString(i + 50)));
		caseRecord.setIcd9Desc(9, SqliteUtil.parseString(cursor.getString(i + 51)));
		caseRecord.setIcd9(10, SqliteUtil.parseString(cursor.getString(i + 52)));
		caseRecord.setIcd9Desc(10, SqliteUtil.parseString(cursor.getString(i + 53)));
		caseRecord.setIcd9(11, SqliteUtil.parseString(cursor.getString(i + 54)));
		caseRecord.setIcd9Desc(11, SqliteUtil.parseString(cursor.getString(i + 55)));
		caseRecord.setIcd9(12, SqliteUtil.parseString(cursor.getString(i + 56)));
		caseRecord.setIcd9Desc(12, SqliteUtil.parseString(cursor.getString(i + 57)));
		caseRecord.setCacheChanged(false);
		return i + 58;
	}

	/**
	 * Reads a visit from cursor columns i to i + 66 and returns i + 67; getAllPatients calls it at
	 * 124 and gets back 191, the ChargeCount column. From offset 9 on, the offsets equal
	 * bindVisit's parameter numbers minus one. Offsets 1 to 8 follow a different order, with
	 * assisting physician at i + 1 and the patient and case keys at i + 7 and i + 8.
	 */
	public final int readVisit(Cursor cursor, int i, Visit visit) {
		visit.setInDatabase(true);
		visit.setVisitId(Long.valueOf(cursor.getLong(i + 0)));
		visit.setAssistingPhysician(SqliteUtil.parseString(cursor
				.getString(i + 1)));
		visit.setComplaint(SqliteUtil.parseString(cursor.getString(i + 2)));
		visit.setLocation(SqliteUtil.parseString(cursor.getString(i + 3)));
		visit.setNotes(SqliteUtil.parseString(cursor.getString(i + 4)));
		visit.setReferringPhysician(SqliteUtil.parseString(cursor
				.getString(i + 5)));
		visit.setRoom(SqliteUtil.parseString(cursor.getString(i + 6)));
		visit.setPatientId(Long.valueOf(cursor.getLong(i + 7)));
		visit.setCaseId(Long.valueOf(cursor.getLong(i + 8)));
		visit.setPriorIllnessDate(DateUtil.convertToDate(cursor.getString(i + 9)));
		visit.setOrderDate(DateUtil.convertToDate(cursor.getString(i + 10)));
		visit.setRenderingProvider(SqliteUtil.parseString(cursor
				.getString(i + 11)));
		visit.setSupervisingProvider(SqliteUtil.parseString(cursor
				.getString(i + 12)));
		visit.setLastXrayDate(DateUtil.convertToDate(cursor.getString(i + 13)));
		visit.setEstimatedDob(DateUtil.convertToDate(cursor.getString(i + 14)));
		visit.setLastWorkedDate(DateUtil.convertToDate(cursor
				.getString(i + 15)));
		visit.setReturnToWork(DateUtil.convertToDate(cursor.getString(i + 16)));
		visit.setDisabledFrom(DateUtil.convertToDate(cursor.getString(i + 17)));
		visit.setDisabledTo(DateUtil.convertToDate(cursor.getString(i + 18)));
		visit.setOnsetIllnessDate(DateUtil.convertToDate(cursor
				.getString(i + 19)));
		visit.setOnsetInjuryDate(DateUtil.convertToDate(cursor
				.getString(i + 20)));
		visit.setOnsetLmpDate(DateUtil.convertToDate(cursor.getString(i + 21)));
		visit.setLastSeenDate(DateUtil.convertToDate(cursor.getString(i + 22)));
		visit.setSpecialProgram(cursor.getLong(i + 23) == 1L);
		visit.setAssignmentOfBenefits(cursor.getLong(i + 24) == 1L);
		visit.setPregnant(cursor.getLong(i + 25) == 1L);
		visit.setUpdateRemote(cursor.getLong(i + 26) == 1L);
		visit.setLastModifiedId(Long.valueOf(cursor.getLong(i + 27)));
		visit.setBilled(cursor.getLong(i + 28) == 1L);
		visit.setAppointmentDate(DateUtil.convertToDate(cursor
				.getString(i + 29)));
		visit.setCreatedDate(DateUtil.convertToDate(cursor.getString(i + 30)));
		visit.setPos(SqliteUtil.parseString(cursor.getString(i + 31)));
		visit.setDateOfServiceBegin(DateUtil.convertToDate(cursor
				.getString(i + 32)));
		visit.setDateOfServiceEnd(DateUtil.convertToDate(cursor
				.getString(i + 33)));
		visit.setIcd9(1, SqliteUtil.parseString(cursor.getString(i + 34)));
		visit.setIcd9Desc(1, SqliteUtil.parseString(cursor.getString(i + 35)));
		visit.setIcd9(2, SqliteUtil.parseString(cursor.getString(i + 36)));
		visit.setIcd9Desc(2, SqliteUtil.parseString(cursor.getString(i + 37)));
		visit.setIcd9(3, SqliteUtil.parseString(cursor.getString(i + 38)));
		visit.setIcd9Desc(3, SqliteUtil.parseString(cursor.getString(i + 39)));
		visit.setIcd9(4, SqliteUtil.parseString(cursor.getString(i + 40)));
		visit.setIcd9Desc(4, SqliteUtil.parseString(cursor.getString(i + 41)));
		visit.setDialysisVisitType(SqliteUtil.parseString(cursor
				.getString(i + 42)));
		visit.setDialysisVisitDate(DateUtil.convertToDate(cursor
				.getString(i + 43)));
		visit.setIcd9(5, SqliteUtil.parseString(cursor.getString(i + 44)));
		visit.setIcd9Desc(5, SqliteUtil.parseString(cursor.getString(i + 45)));
		visit.setIcd9(6, SqliteUtil.parseString(cursor.getString(i + 46)));
		visit.setIcd9Desc(6, SqliteUtil.parseString(cursor.getString(i + 47)));
		visit.setIcd9(7, SqliteUtil.parseString(cursor.getString(i + 48)));
		visit.setIcd9Desc(7, SqliteUtil.parseString(cursor.getString(i + 49)));
		visit.setIcd9(8, SqliteUtil.parseString(cursor.getString(i + 50)));
		visit.setIcd9Desc(8, SqliteUtil.parseString(cursor.getString(i + 51)));
		visit.setIcd9(9, SqliteUtil.parseString(cursor.getString(i + 52)));
		visit.setIcd9Desc(9, SqliteUtil.parseString(cursor.getString(i + 53)));
		visit.setIcd9(10, SqliteUtil.parseString(cursor.getString(i + 54)));
		visit.setIcd9Desc(10, SqliteUtil.parseString(cursor.getString(i + 55)));
		visit.setIcd9(11, SqliteUtil.parseString(cursor.getString(i + 56)));
		visit.setIcd9Desc(11, SqliteUtil.parseString(cursor.getString(i + 57)));
		visit.setIcd9(12, SqliteUtil.parseString(cursor.getString(i + 58)));
		visit.setIcd9Desc(12, SqliteUtil.parseString(cursor.getString(i + 59)));
		visit.setAppointmentTime(SqliteUtil.parseString(cursor
				.getString(i + 60)));
		visit.setAppointmentDuration(SqliteUtil.parseString(cursor
				.getString(i + 61)));
		visit.setDurationUnits(SqliteUtil.parseString(cursor.getString(i + 62)));
		visit.setAppointmentReason(SqliteUtil.parseString(cursor
				.getString(i + 63)));
		visit.setAppointmentStatus(SqliteUtil.parseString(cursor
				.getString(i + 64)));
		visit.setVideoConferenceRoom(SqliteUtil.parseString(cursor
				.getString(i + 65)));
		visit.setVideoConferencePassword(SqliteUtil.parseString(cursor
				.getString(i + 66)));
		visit.setCacheChanged(false);
		return i + 67;
	}

	/**
	 * Deletes all cases of the given patients and then their case UDF infos under type 2, reading
	 * the case keys first as the other ForPatients helpers do. The patients' visits are not
	 * removed by this method.
	 */
	public final boolean deleteCasesForPatients(BigVector patientKeys) {
		BigVector caseKeys;
		SQLiteDatabase db;
		String keyArgs[];
		String sql;
		int i;
		caseKeys = new BigVector();
		db = daoManager
				.getDatabaseConnection();
		// As in the other helpers, String arguments are used for the SELECT and Object arguments
		// for the DELETE below.
		keyArgs = new String[patientKeys.size()];
		sql = "SELECT key_case FROM tbl_cases WHERE key_patient IN(";
		i = 0;
		do {
			if (i >= patientKeys.size())
				break;
			int j = i + 1;
			sql = sql + "?";
			if (j < patientKeys.size())
				sql = sql + ",";
			keyArgs[i] = ((Long) patientKeys.get(i)).toString();
			i = j;
		} while (true);
		sql = sql + ")";
		Cursor cursor = db.rawQuery(sql, keyArgs);
		try {
			while (cursor.moveToNext())
				caseKeys.add(Long.valueOf(cursor.getLong(0)));
		} catch (Exception exception) {
		} finally {
			cursor.close();
		}
		db = daoManager.getDatabaseConnection();
		Object deleteArgs[] = new Object[patientKeys.size()];
		sql = "DELETE FROM tbl_cases WHERE key_patient IN(";
		i = 0;
		do {
			if (i >= patientKeys.size())
				break;
			int k = i + 1;
			sql = sql + "?";
			if (k < patientKeys.size())
				sql = sql + ",";
			deleteArgs[i] = patientKeys.get(i);
			i = k;
		} while (true);
		db.execSQL(sql + ")", deleteArgs);
		return udfDao.deleteUdfInfos(caseKeys, 2);
	}

}
