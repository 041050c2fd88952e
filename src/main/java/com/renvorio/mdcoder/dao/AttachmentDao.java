/*
 * Stores attachment records in the tbl_attachments table of an SQLCipher database, and removes the
 * files those records point to on disk. Reads build each Attachment column by column from the same
 * twelve-column SELECT. Any empty suffix is filled with the default image format. Writes go
 * through two compiled statements that prepareStatements creates on first need and keeps in public
 * fields for reuse. Deletes that go by record first compute each file path through
 * AttachmentManager and remove the file, then delete the rows. Object type 1 is the type used for
 * attachments that belong to a patient.
 */
package com.renvorio.mdcoder.dao;

import android.database.Cursor;

import app.util.DataHelpers;

import com.renvorio.mdcoder.Constants;
import com.renvorio.mdcoder.dao.model.Attachment;
import com.renvorio.mdcoder.dao.model.MDTVector;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.Patient;
import com.zentedor.mdcoder.util.BigVector;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class AttachmentDao extends BaseDao
{
	/**
	 * Compiled once and reused for every new row; parameters 1 to 11 follow the column order of
	 * the INSERT, and saveOrUpdateAttachment clears the bindings before each use so no value from
	 * an earlier row carries over.
	 */
	public SQLiteStatement insertStatement = null;
	/**
	 * Binds the same eleven values as the insert, in the same order, plus parameter 12, the key_id
	 * of the row to change.
	 */
	public SQLiteStatement updateStatement = null;
	
	/**
	 * Each statement is compiled only while its field is null, so calling this before every save
	 * compiles nothing after the first time.
	 */
	public final void prepareStatements()
	{
		SQLiteDatabase db = dao.getDatabaseConnection();
		
		if (insertStatement == null) 
			insertStatement = db.compileStatement("INSERT INTO tbl_attachments" +
				"(key_ref_obj_key, key_server_attach, key_type, fld_desc, fld_down, fld_up, fld_transcribe, " +
				"fld_suffix, fld_image_set_index, fld_image_set_tag, fld_tag) " +
				"VALUES(?,?,?,?,?,?,?,?,?,?,?)");
		
		if (updateStatement == null) 
			updateStatement = db.compileStatement("UPDATE tbl_attachments" +
				" SET key_ref_obj_key = ?, key_server_attach = ?, key_type = ?, " + 
				"fld_desc = ?, fld_down = ?, fld_up = ?, fld_transcribe = ?, fld_suffix = ?, " +
				"fld_image_set_index = ?, fld_image_set_tag = ?, " +
				"fld_tag = ?" +
				" WHERE key_id = ?");
	}
	
	
	/**
	 * Removes the files in Constants.DATA_PATH whose names end in one of the three configured
	 * capture formats or in .wav, .aif, .caf or .3gp; no rows are touched. It returns true even
	 * when the folder does not exist.
	 */
	public boolean deleteAllFiles()
	{
		String pathname = Constants.DATA_PATH;
		File folder = new File(pathname);
		if(folder.exists())
		{
			String[] files = folder.list(new FilenameFilter()
										{
											@Override
											public boolean accept(File dir, String name) 
											{
												// Each configured format F is prefixed with a dot,
												// so a name matches only if it ends in ".F", not
												// merely in F.
												return (name.endsWith(DataHelpers.newBuilderFromString(".").append(Constants.DEFAULT_CAPTURE_AUDIO_FORMAT).toString())
														|| name.endsWith(DataHelpers.newBuilderFromString(".").append(Constants.DEFAULT_CAPTURE_IMAGE_FORMAT).toString())
														|| name.endsWith(DataHelpers.newBuilderFromString(".").append(Constants.ALTERNATIVE_CAPTURE_IMAGE_FORMAT).toString())
														|| name.endsWith(".wav")
														|| name.endsWith(".aif")
														|| name.endsWith(".caf")
														|| name.endsWith(".3gp"));
											}
										});
			
			// File.list returns null when the path cannot be listed as a directory, hence the null
			// check.
			if(files != null && files.length > 0)
			{
				for (int i=0; i < files.length; i++) 
				{
					String fileName = files[i];
					// list gives bare names, so the full path is rebuilt from the folder, the
					// separator and the name.
					deleteFile(DataHelpers.newBuilderFromString(pathname).append(File.separator).append(fileName).toString());
				}
			}
		}
		return true;
	}
	
	/**
	 * The row is deleted by key_id first, then the file at the path AttachmentManager derives from
	 * the same attachment.
	 */
	public boolean deleteAttachment(Attachment a)
	{
		SQLiteDatabase db = dao.getDatabaseConnection();	
		db.execSQL("DELETE FROM tbl_attachments WHERE key_id = ?", new Object[] { a.getAttachmentKey() });
		deleteFile(AttachmentManager.getAttachmentFilePath(a));
		return true;
	}
	
	/**
	 * Empties the whole table, then removes only the data-folder files that deleteAllFiles'
	 * extension filter accepts.
	 */
	public void deleteAttachments()
	{
		dao.executeQuery("DELETE FROM tbl_attachments");
		deleteAllFiles();
	}
	
	/**
	 * Deletes patient attachments (object type 1) whose reference key is in pids. It first reads
	 * the matching rows to find and delete their files, then deletes the rows with the same
	 * placeholders.
	 */
	public boolean deleteAttachmentsForPatients(BigVector pids)
	{
		SQLiteDatabase db = dao.getDatabaseConnection();
		// args feeds execSQL and argMap gives rawQuery the same values as strings; both keep the
		// type at index 0 and the ids after it.
		Object[] args = new Object[pids.size() + 1];
		String questionMarks = "";
		
		final String[] argMap = new String[pids.size() + 1];
		Long objectType = 1L;
		
		args[0] = objectType;
		argMap[0] = objectType.toString();
		
		for (int i = 0; i < pids.size(); i++) 
		{
			questionMarks = DataHelpers.concatTwo(questionMarks, "?");
			
			// slot 0 holds the object type, so patient ids start at 1
			int next = i + 1;
			
			// A comma is added only when another id follows: for pids [7, 9] the list becomes
			// "?,?", args is {1, 7, 9} and argMap is {"1", "7", "9"}.
			if(next < pids.size())
				questionMarks = DataHelpers.concatTwo(questionMarks, ",");
			
			args[next] = pids.get(i);
			argMap[next] = pids.get(i).toString();
		}
		String sql = DataHelpers.concatThree("DELETE FROM tbl_attachments WHERE key_type = ? and key_ref_obj_key IN(",
										questionMarks,
									")");
		String selectSQL = DataHelpers.concatThree("SELECT key_id, key_ref_obj_key, key_server_attach, key_type, " +
				"fld_desc, fld_down, fld_up, fld_transcribe, fld_suffix, fld_image_set_index, fld_image_set_tag, fld_tag " +
				"FROM tbl_attachments WHERE key_type = ? and key_ref_obj_key IN(",
										questionMarks,
									")");
		
		Cursor cursor = db.rawQuery(selectSQL, argMap);
		try
		{
			while(cursor.moveToNext())
			{
				Attachment attachment = new Attachment();
				attachment.setAttachmentKey(cursor.getLong(0));
				attachment.setReferenceObjectKey(cursor.getLong(1));
				attachment.setServerAttachmentKey(cursor.getLong(2));
				attachment.setObjectType(cursor.getLong(3));
				attachment.setDescription(SqliteUtil.parseString(cursor.getString(4)));
				attachment.setDownloadComplete(SqliteUtil.parseBoolean(cursor.getString(5)));
				attachment.setUploadComplete(SqliteUtil.parseBoolean(cursor.getString(6)));
				attachment.setTranscribe(SqliteUtil.parseBoolean(cursor.getString(7)));
				attachment.setFileSuffix(SqliteUtil.parseString(cursor.getString(8)));
				// Falls back to the default image format so that a file path can still be computed
				// for rows stored without a suffix.
				if(StringUtil.isEmpty(attachment.getFileSuffix()))
					attachment.setFileSuffix(Constants.DEFAULT_CAPTURE_IMAGE_FORMAT);
				attachment.setImageSetIndex(cursor.getLong(9));
				attachment.setImageSetTag(SqliteUtil.parseString(cursor.getString(10)));
				attachment.setImageTag(SqliteUtil.parseString(cursor.getString(11))); 
				
				//delete file
				deleteFile(AttachmentManager.getAttachmentFilePath(attachment));
			}
		}
		catch(Exception e)
		{
		}
		finally
		{
			cursor.close();
		}
		// The row delete runs after the cursor is closed, and it runs even if reading the rows
		// stopped early on an exception.
		db.execSQL(sql, args);
		return true;
	}
	
	/**
	 * Does nothing for a missing path or a directory; the result of File.delete is not checked.
	 */
	public void deleteFile(String path)
	{
		File file = new File(path);
		if (file.exists() && !file.isDirectory()) 
			file.delete();
	}
	
	/**
	 * Returns every attachment with this reference key and type, in cursor order. The result is an
	 * empty vector when none match; if an exception stops the loop, it holds the rows read so far.
	 */
	public MDTVector getAttachmentsForObject(Long objectKey, Long objectType)
	{
		SQLiteDatabase db = dao.getDatabaseConnection();
		MDTVector v = new MDTVector();
		Cursor cursor = db.rawQuery("SELECT key_id, key_ref_obj_key, key_server_attach, key_type, " +
				"fld_desc, fld_down, fld_up, fld_transcribe, fld_suffix, fld_image_set_index, fld_image_set_tag, fld_tag " +
				"FROM tbl_attachments WHERE key_ref_obj_key = ? AND key_type = ?", new String[] { objectKey.toString(), objectType.toString() });
		try
		{
			while(cursor.moveToNext())
			{
				Attachment a = new Attachment();
				a.setAttachmentKey(cursor.getLong(0));
				a.setReferenceObjectKey(cursor.getLong(1));
				a.setServerAttachmentKey(cursor.getLong(2));
				a.setObjectType(cursor.getLong(3));
				a.setDescription(SqliteUtil.parseString(cursor.getString(4)));
				a.setDownloadComplete(SqliteUtil.parseBoolean(cursor.getString(5)));
				a.setUploadComplete(SqliteUtil.parseBoolean(cursor.getString(6)));
				a.setTranscribe(SqliteUtil.parseBoolean(cursor.getString(7)));
				a.setFileSuffix(SqliteUtil.parseString(cursor.getString(8)));
				if(StringUtil.isEmpty(a.getFileSuffix()))
					a.setFileSuffix(Constants.DEFAULT_CAPTURE_IMAGE_FORMAT);
				a.setImageSetIndex(cursor.getLong(9));
				a.setImageSetTag(SqliteUtil.parseString(cursor.getString(10)));
				a.setImageTag(SqliteUtil.parseString(cursor.getString(11)));
				v.add(a);
			}
		} 
		catch(Exception e){}	
		finally
		{
			cursor.close();	
		}
		return v;
	}
	
	/**
	 * Returns one attachment whose fld_up holds the stored form of false, or null when none does.
	 * The comparison works because saves write fld_up through the same SqliteUtil.bindBoolean;
	 * with LIMIT 1 and no ORDER BY, the query does not fix which pending row is chosen.
	 */
	public Attachment getFirstPendingUpload()
	{
		SQLiteDatabase db = dao.getDatabaseConnection();
	
		Cursor cursor = db.rawQuery("SELECT key_id, key_ref_obj_key, key_server_attach, key_type, " +
			"fld_desc, fld_down, fld_up, fld_transcribe, fld_suffix, fld_image_set_index, fld_image_set_tag, fld_tag " +
			"FROM tbl_attachments WHERE fld_up = ? LIMIT 1", new String[] { SqliteUtil.bindBoolean(false) });
	
		Attachment attachment = null;
		
		try
		{
			if (cursor.moveToNext()) 
			{
				Attachment pending = new Attachment();
				pending.setAttachmentKey(cursor.getLong(0));
				pending.setReferenceObjectKey(cursor.getLong(1));
				pending.setServerAttachmentKey(cursor.getLong(2));
				pending.setObjectType(cursor.getLong(3));
				pending.setDescription(SqliteUtil.parseString(cursor.getString(4)));
				pending.setDownloadComplete(SqliteUtil.parseBoolean(cursor.getString(5)));
				pending.setUploadComplete(SqliteUtil.parseBoolean(cursor.getString(6)));
				pending.setTranscribe(SqliteUtil.parseBoolean(cursor.getString(7)));
				pending.setFileSuffix(SqliteUtil.parseString(cursor.getString(8)));
				if(StringUtil.isEmpty(pending.getFileSuffix()))
					pending.setFileSuffix(Constants.DEFAULT_CAPTURE_IMAGE_FORMAT);
				pending.setImageSetIndex(cursor.getLong(9));
				pending.setImageSetTag(SqliteUtil.parseString(cursor.getString(10)));
				pending.setImageTag(SqliteUtil.parseString(cursor.getString(11))); 
				attachment = pending;
			}
		} 
		catch(Exception e){}	
		finally
		{
			cursor.close();	
		}
	
		return attachment;
	}
	
	/**
	 * Replaces the patient's attachment list with the type 1 attachments for the patient's id,
	 * leaving it empty when none exist; always returns true.
	 */
	public boolean loadAttachmentsForPatient(Patient patient)
	{
		ArrayList attachments = getAttachmentsForObject(patient.getPatientId(), 1L);
		patient.getAttachments().removeAllElements();
		if(attachments != null && !attachments.isEmpty())
			patient.getAttachments().addAll(attachments);
		return true;
	}
	
	/**
	 * Links the attachment to the reference key it already carries.
	 */
	public boolean saveOrUpdateAttachment(Attachment a)
	{
		return saveOrUpdateAttachment(a, a.getReferenceObjectKey());
	}
	
	/**
	 * Returns false for null or for an empty vector; otherwise it returns the result of the last
	 * save only.
	 */
	public boolean saveOrUpdateAttachments(BigVector v)
	{
		if(v == null)
			return false;
		boolean success = false;
		for (int i = 0; i < v.size(); i++) 
		{
			success = saveOrUpdateAttachment((Attachment) v.get(i));			
		}
		return success;
	}
	
	/**
	 * A null or non-positive key means the attachment has no row yet, so it is inserted; any other
	 * key updates the row with that key_id. In both cases the row and the object end up linked to
	 * objKey.
	 */
	public boolean saveOrUpdateAttachment(Attachment a, Long objKey)
	{
		if(a.getAttachmentKey() == null || a.getAttachmentKey() <= 0L)
		{
			boolean result = true;
	
			SQLiteDatabase db = dao.getDatabaseConnection();
			
			prepareStatements();
			
			insertStatement.clearBindings();
			// An insert links the new row to objKey, as an update does.
			insertStatement.bindLong(1, objKey);
			insertStatement.bindLong(2, a.getServerAttachmentKey());
			insertStatement.bindLong(3, a.getObjectType());
			insertStatement.bindString(4, a.getDescription());
			insertStatement.bindString(5, SqliteUtil.bindBoolean(a.isDownloadComplete()));
			insertStatement.bindString(6, SqliteUtil.bindBoolean(a.isUploadComplete()));
			insertStatement.bindString(7, SqliteUtil.bindBoolean(a.isTranscribe()));
			insertStatement.bindString(8, a.getFileSuffix());
			// A null image set index is stored as 0.
			insertStatement.bindLong(9, (a.getImageSetIndex() != null ? a.getImageSetIndex().longValue() : 0L));
			insertStatement.bindString(10, SqliteUtil.bindString(a.getImageSetTag()));
			insertStatement.bindString(11, SqliteUtil.bindString(a.getImageTag()));
			insertStatement.execute();
			a.setReferenceObjectKey(objKey);
			
			// last_insert_rowid reports the last insert on this connection, so it must run right
			// after execute; for example, a first insert into an empty table gets key 1 here.
			Cursor cursor = db.rawQuery("SELECT last_insert_rowid()", null);
			if (cursor.moveToFirst()) 
				a.setAttachmentKey(cursor.getLong(0));
			cursor.close();
			return result;
		}
		else
		{
			//update
			prepareStatements();
			
			updateStatement.clearBindings();
			updateStatement.bindLong(1, objKey);
			updateStatement.bindLong(2, a.getServerAttachmentKey());
			updateStatement.bindLong(3, a.getObjectType());
			updateStatement.bindString(4, a.getDescription());
			updateStatement.bindString(5, SqliteUtil.bindBoolean(a.isDownloadComplete()));
			updateStatement.bindString(6, SqliteUtil.bindBoolean(a.isUploadComplete()));
			updateStatement.bindString(7, SqliteUtil.bindBoolean(a.isTranscribe()));
			updateStatement.bindString(8, a.getFileSuffix());
			updateStatement.bindLong(9, (a.getImageSetIndex() != null ? a.getImageSetIndex().longValue() : 0L));
			updateStatement.bindString(10, SqliteUtil.parseString(a.getImageSetTag()));
			updateStatement.bindString(11, SqliteUtil.parseString(a.getImageTag()));
			
			updateStatement.bindLong(12,  a.getAttachmentKey());
			
			updateStatement.execute();
			a.setReferenceObjectKey(objKey);
		}
		return true;
	}
	
	/**
	 * Removes only the rows for this reference key and type; their files stay on disk. Returns
	 * false whatever the outcome.
	 */
	public boolean deleteAttachments(Long refKey, Long type)
	{
		SQLiteDatabase db = dao.getDatabaseConnection();
		db.execSQL("DELETE FROM tbl_attachments WHERE key_ref_obj_key = ? AND key_type = ?", new Object[] { refKey, type });
		
		return false;
	}
	
	/**
	 * Like saveOrUpdateAttachments(BigVector), but links every attachment to objKey instead of its
	 * own reference key.
	 */
	public boolean saveOrUpdateAttachments(BigVector v, Long objKey)
	{
		if(v == null)
			return false;
		boolean success = false;
		for (int i = 0; i < v.size(); i++) 
		{
			success = saveOrUpdateAttachment((Attachment) v.get(i), objKey);			
		}
		return success;
	}
}
