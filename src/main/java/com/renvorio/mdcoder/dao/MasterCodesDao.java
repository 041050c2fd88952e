/*
 * Searches an encrypted SQLite code database for CPT4, ICD9CM and ICD10CM codes and turns the
 * result rows into CPT or ICD9 objects. The search methods first read the database version once
 * (checkVersion), and that version decides whether effective and expire dates are selected and
 * read. getCodesForSearchCriteria picks one of four query shapes: synonym LIKE search,
 * keyword-frequency join, plain description LIKE, or an exact list of keyword values. It may then
 * merge in synonym codes from the specialty and master code DAOs and attach RVU values to CPT
 * results. getKeywordsForSearchCriteria feeds keyword matches back into that same search.
 */
package com.renvorio.mdcoder.dao;

import android.database.Cursor;

import com.renvorio.mdcoder.dao.model.Keyword;
import com.renvorio.mdcoder.util.AppSingleton;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.ICD9;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

/**
 *
 * This class accesses the master code database.
 *
 */
public class MasterCodesDao extends BaseCodeDao
{
	/**
	 * Stays null until checkVersion runs, and 0 when no readable version exists; values of 3 or
	 * more add fld_effective and fld_expire as columns 3 and 4 of every code query.
	 */
	public Integer dbVersion;
	/**
	 * Lazy guard so the settings lookup runs once per instance; setting it back to false forces a
	 * re-read on the next search.
	 */
	public boolean versionChecked=false;
	public Long specialtyKey;
	/**
	 * Attaches RVU values to CPT results and is handed to the master CodeDao before its synonym
	 * search; when null, no RVU data is added.
	 */
	public RvuCodesDao rvuCodesDao;

	/**
	 * Any failure while querying or parsing, such as a missing tbl_settings or a non-numeric
	 * value, leaves dbVersion at 0 and still marks the version as checked. A failure in
	 * getDatabaseConnection itself is not caught.
	 */
	public void checkVersion()
	{
		SQLiteDatabase localDb = getDatabaseConnection();

		dbVersion = 0;

		try
		{
			Cursor cursor = localDb.rawQuery("SELECT fld_value FROM tbl_settings s WHERE s.fld_name = ?", new String[]{"Version"});

			try
			{
				// If several Version rows exist, the last one parsed wins.
				while (cursor.moveToNext())
				{
					dbVersion = Integer.valueOf(cursor.getString(0));
				}
			}
			catch (Exception ex)
			{
				// ignore, the version stays 0
			}
			finally
			{
				cursor.close();
			}
		}
		catch (Exception ex)
		{
			// ignore, the version stays 0
		}

		versionChecked = true;
	}

	@SuppressWarnings("unchecked")
	public List<Object> getCodesForSearchCriteria(String criteriaType, String criteria, boolean orderByFrequency, List<Keyword> keywords)
	{
		List<Object> codeList = new ArrayList<Object>();
		String tableName = "cpt";
		String orderFieldName = "key_cpt";
		String entryType = "CPT4";

		if (criteriaType.equals(entryType))
		{
		}
		else if (criteriaType.equals("ICD9CM"))
		{
			tableName = "icd";
			orderFieldName = "key_icd";
			entryType = "ICD9CM";
		}
		else if (criteriaType.equals("ICD10CM"))
		{
			tableName = "icd";
			orderFieldName = "key_icd";
			entryType = "ICD10CM";
		}
		else
		{
			return codeList;
		}

		if(!versionChecked)
		{
			checkVersion();
		}

		// Synonym search is used only for free-text searches (keywords null) whose synonyms table
		// exists and holds at least one row.
		boolean checkSynonyms = keywords == null && hasSynonyms(criteriaType);

		List<String> words = null;
		String sql = "";

		if (checkSynonyms)
		{
			// Example: criteria "knee pain" gives words [knee, pain] and the SQL has 1 + 2 + 2 = 5
			// placeholders: number LIKE, then two synonym-description LIKEs joined by AND, then
			// two code-description LIKEs joined by AND.
			words = splitNonEmpty(criteria, " ");

			if (words.isEmpty())
			{
				return codeList;
			}

			// For ICD10CM the code and synonym tables take the icd10 suffix, but the key column
			// stays key_icd; DISTINCT removes rows repeated by the LEFT JOIN when several synonyms
			// match.
			sql = String.format(
				"SELECT DISTINCT c.key_%s, c.fld_number, c.fld_desc" + (dbVersion >= 3 ? ", c.fld_effective, c.fld_expire" : "")
					+ " FROM tbl_%s c LEFT JOIN tbl_%s_synonyms s ON s.fld_number = c.fld_number WHERE c.fld_number LIKE ?  OR ( ",
				tableName,
				(criteriaType.equals("ICD10CM") ? tableName + "10" : tableName),
				(criteriaType.equals("ICD10CM") ? tableName + "10" : tableName));

			for (int i = 0; i < words.size(); i++)
			{
				if (i == 0)
				{
					sql += "s.fld_desc LIKE ? ";
				}
				else
				{
					sql += "AND s.fld_desc LIKE ? ";
				}
			}
			sql += ") OR ( ";

			for (int i = 0; i < words.size(); i++)
			{
				if (i == 0)
				{
					sql += "c.fld_desc LIKE ? ";
				}
				else
				{
					sql += "AND c.fld_desc LIKE ? ";
				}
			}

			sql += ") ";
		}
		else if (orderByFrequency)
		{
			// In this mode criteria is a plus-separated keyword list, and the escaped plus makes
			// String.split treat it literally.
			words = splitNonEmpty(criteria, "\\+");

			if (words.isEmpty())
			{
				return codeList;
			}

			sql = "SELECT c." + orderFieldName + ", c.fld_number, c.fld_desc"
				+ (dbVersion >= 3 ? ", c.fld_effective, c.fld_expire" : "")
				+ " FROM tbl_" + tableName + " c INNER JOIN ( "
				+ "SELECT COUNT(k.key_keyword) AS keywordCount, "
				+ tableName + "." + orderFieldName
				+ " FROM tbl_keywords k LEFT JOIN tbl_keyword_" + tableName + " kc ON k.key_keyword = kc.key_keyword "
				+ "LEFT JOIN tbl_" + tableName + " " + tableName + " ON kc.key_" + tableName + " = "
				+ tableName + "." + orderFieldName
				+ " WHERE ";

			for (int i = 0; i < words.size(); i++)
			{
				if (i == 0)
				{
					sql += "k.fld_keyword = ? ";
				}
				else
				{
					sql += "OR k.fld_keyword = ? ";
				}
			}

			// With one keyword a single match is enough; with two or more a code must match at
			// least two of them. Example: "fracture+wrist" keeps only codes linked to both
			// keywords.
			sql += "GROUP BY " + tableName + "." + orderFieldName + " HAVING COUNT(k.key_keyword) > "
				+ (words.size() == 1 ? "0 " : "1 ")
				+ ") tmp1 ON tmp1." + orderFieldName + " = c." + orderFieldName + " ";
		}
		else if( keywords == null )
		{
			words = splitNonEmpty(criteria, " ");

			if (words.isEmpty())
			{
				return codeList;
			}

			sql = "SELECT c." + orderFieldName + ", c.fld_number, c.fld_desc"
				+ (dbVersion >= 3 ? ", c.fld_effective, c.fld_expire" : "")
				+ " FROM tbl_" + (criteriaType.equals("ICD10CM") ? tableName + "10" : tableName)
				+ " c WHERE c.fld_number LIKE ?  OR ( ";

			for (int i = 0; i < words.size(); i++)
			{
				if (i == 0)
				{
					sql += "c.fld_desc LIKE ? ";
				}
				else
				{
					sql += "AND c.fld_desc LIKE ? ";
				}
			}

			sql += ") ";
		}
		else
		{
			// Builds one placeholder per keyword ("?, ?, ?" for three) and binds each keyword's
			// description to it, matched exactly against fld_number.
			String tmp = "";

			words = new ArrayList<String>();

			for (int i = 0; i < keywords.size(); i++)
			{
				if (i == 0)
				{
					tmp += "?";
				}
				else
				{
					tmp += ", ?";
				}

				words.add(keywords.get(i).getDesc());
			}

			sql = String.format("SELECT c." + orderFieldName + ", c.fld_number, c.fld_desc"
					+ (dbVersion >= 3 ?", c.fld_effective, c.fld_expire" :"")
					+" FROM tbl_" + tableName + " c "
					+ "WHERE c.fld_number IN(" + tmp + ") ");
		}

		// Every branch ends with a WHERE clause or a join condition, so the limit always closes a
		// complete statement.
		sql += "LIMIT 200";

		SQLiteDatabase localDb = getDatabaseConnection();
		Cursor cursor;

		if (checkSynonyms)
		{
			// Parameter order must mirror the placeholder order: the whole criteria, the words for
			// the synonym clause, then the words again for the description clause, each wrapped as
			// %value%. For "knee pain": %knee pain%, %knee%, %pain%, %knee%, %pain%.
			cursor = localDb.rawQuery(sql, likeKeywords(combineList(new String[]{criteria}, combineList(toList(words), toList(words)))));
		}
		else if(orderByFrequency || keywords!=null)
		{
			// Frequency and keyword-list queries compare with '=' so their values are bound
			// without wildcards.
			cursor = localDb.rawQuery(sql, toList(words));
		}
		else
		{
			cursor = localDb.rawQuery(sql, likeKeywords(combineList(new String[]{criteria}, toList(words))));
		}

		try
		{
			// Column indices follow the SELECT order: 0 key, 1 number, 2 description, and 3 and 4
			// for effective and expire only when dbVersion is 3 or more. A read error stops the
			// loop, but the rows already built are kept.
			while (cursor.moveToNext())
			{
				if (entryType.equals("CPT4"))
				{
					CPT code = new CPT();
					code.setDesc(cursor.getString(2));
					code.setNumber(cursor.getString(1));
					code.setId(cursor.getString(0));
					code.setTransFacRvu("");
					code.setTransNonFacRvu("");
					code.setPeriod("");
					
					if(dbVersion>=3)
					{
						code.setEffective(cursor.getString(3));
						code.setExpire(cursor.getString(4));
					}
					codeList.add(code);
				}
				else
				{
					ICD9 code = new ICD9();
					code.setDesc(cursor.getString(2));
					code.setNumber(cursor.getString(1));
					code.setId(cursor.getString(0));
					
					if(dbVersion>=3)
					{
						code.setEffective(cursor.getString(3));
						code.setExpire(cursor.getString(4));
					}
					codeList.add(code);
				}
			}
		}
		catch (Exception ex)
		{
			// ignore read errors
		}
		finally
		{
			cursor.close();
		}

		// ICD10CM synonym searches stop here; CPT4 and ICD9CM also merge synonym hits from the
		// specialty database and the master code DAO.
		if( checkSynonyms && !criteriaType.equals("ICD10CM") )
		{
			if( words.isEmpty() )
			{
				return codeList;
			}

			// Starts at -1 and is lowered by the number of specialty synonyms found, then passed
			// to the master synonym search. Example: 4 specialty hits give -5.
			Integer remaining = -1;

			SpecialtyManager specialtyManager = AppSingleton.getInstance().getSpecialtyManager();

			// add synonym codes from the specialty database
			if( specialtyManager!=null )
			{
				// The specialty DAO is looked up with type "CPT" and the code manager's current
				// location for both CPT and ICD searches.
				DrilldownCodesDao drilldownCodesDao = specialtyManager.getSpecialtyForTypeAndLocation("CPT", AppSingleton.getInstance().getCodeManager().getLocation());
				if( drilldownCodesDao != null )
				{
					List<Object> specialtySynonyms = drilldownCodesDao.searchCodeSynonyms(entryType.equals("CPT4"), words );
					if( specialtySynonyms!=null && !specialtySynonyms.isEmpty() )
					{
						remaining -= specialtySynonyms.size();
					}
					addMissingCodes(codeList, specialtySynonyms);
				}
			}

			// add synonym codes for the master database
			if (AppSingleton.getInstance().getCodeManager() != null)
			{
				CodeDao codeDao = CodeManager.getCodeDao();
				if (codeDao != null)
				{
					// The RVU DAO is passed on before the search so that master synonym results
					// can use it too.
					codeDao.setRvuMasterCodes(rvuCodesDao);
					List<Object> synonyms = codeDao.searchCodeSynonyms(entryType.equals("CPT4"), words, remaining);
					addMissingCodes(codeList, synonyms);
				}
			}
		}

		// RVU values are attached after the merge, so they reach synonym-added CPTs as well.
		if(entryType.equals("CPT4") && rvuCodesDao!=null && !codeList.isEmpty())
		{
			// add RVU data to any CPTs that have it
			rvuCodesDao.attachRvuValuesToCpts((List) codeList);
		}

		return codeList;
	}

	/**
	 * Looks up one exact code number and returns a single CPT or ICD9 object, with RVU values for
	 * CPTs, or null when the type is unknown or no row matches.
	 */
	public Object getDescriptionForCode(String code, String type)
	{
		String tableName = "cpt";
		String orderFieldName = "key_cpt";
		String entryType = "CPT4";

		if(type.equals(entryType))
		{
		}
		else if(type.equals("ICD9CM"))
		{
			tableName = "icd";
			orderFieldName = "key_icd";
			entryType = "ICD9CM";
		}
		else if(type.equals("ICD10CM"))
		{
			tableName = "icd10";
			orderFieldName = "key_icd";
			entryType = "ICD10CM";
		}
		else
		{
			return null;
		}

		if(!versionChecked)
		{
			checkVersion();
		}

		String sql = "SELECT c." + orderFieldName + ", c.fld_number, c.fld_desc"
				+ ( dbVersion>=3 ? ", c.fld_effective, c.fld_expire" : "")
			+ " FROM tbl_" + tableName + " c WHERE c.fld_number = ? "
			+ "LIMIT 1";

		SQLiteDatabase localDb = getDatabaseConnection();

		Cursor cursor = localDb.rawQuery(sql, new String[] {code});

		List<Object> codeList = new ArrayList<Object>();

		try
		{
			while (cursor.moveToNext())
			{
				if (entryType.equals("CPT4"))
				{
					CPT newCode = new CPT();
					newCode.setDesc(cursor.getString(2));
					newCode.setNumber(cursor.getString(1));
					newCode.setId(cursor.getString(0));
					newCode.setTransFacRvu("");
					newCode.setTransNonFacRvu("");
					newCode.setPeriod("");
					
					if(dbVersion>=3)
					{
						newCode.setEffective(cursor.getString(3));
						newCode.setExpire(cursor.getString(4));
					}
					codeList.add(newCode);
				}
				else
				{
					ICD9 newCode = new ICD9();
					newCode.setDesc(cursor.getString(2));
					newCode.setNumber(cursor.getString(1));
					newCode.setId(cursor.getString(0));
					
					if(dbVersion>=3)
					{
						newCode.setEffective(cursor.getString(3));
						newCode.setExpire(cursor.getString(4));
					}
					codeList.add(newCode);
				}
			}
		}
		catch (Exception ex)
		{
			// ignore read errors
		}
		finally
		{
			cursor.close();
		}

		if(entryType.equals("CPT4") && rvuCodesDao!=null && !codeList.isEmpty())
		{
			// add RVU data to any CPTs that have it
			rvuCodesDao.attachRvuValuesToCpts((List) codeList);
		}

		return codeList.isEmpty() ?null :codeList.get(0);
	}

	@SuppressWarnings("unchecked")
	public List<Object> getKeywordsForSearchCriteria(String codeType, String criteria)
	{
		List<Object> keywordTypes = new ArrayList<Object>();

		// keywords exist only for CPT4 and ICD9CM
		if (!codeType.equals("CPT4") && !codeType.equals("ICD9CM"))
		{
			return keywordTypes;
		}

		String sql = "SELECT fld_keyword FROM tbl_keywords WHERE fld_keyword LIKE ? ORDER BY fld_keyword LIMIT 10";

		SQLiteDatabase localDb = getDatabaseConnection();

		Cursor cursor = localDb.rawQuery(sql, new String[]{criteria + "%"});

		try
		{
			while (cursor.moveToNext())
			{
				Keyword keywordType = new Keyword(cursor.getString(0));
				keywordTypes.add(keywordType);
			}
		}
		catch (Exception ex)
		{
			// just ignore this error.
		}
		finally
		{
			cursor.close();
		}

		// If we found keywords then search the keywords that were found
		if (keywordTypes.size() > 0)
		{
			// A null criteria is fine here because the keyword-list branch never reads criteria;
			// the double cast lets the Object list pass as a Keyword list.
			List<Object> codes = getCodesForSearchCriteria(codeType, null, false, (List<Keyword>)(Object)keywordTypes);
			if (codes != null && codes.size() > 0)
			{
				return codes;
			}
		}

		return keywordTypes;
	}

	public Long getSpecialtyKey()
	{
		return specialtyKey;
	}

	/**
	 * True only when the synonyms table for the type exists in sqlite_master and also holds at
	 * least one row.
	 */
	public boolean hasSynonyms(String criteriaType)
	{
		String sql;

		if (criteriaType.equals("CPT4"))
		{
			sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='tbl_cpt_synonyms' LIMIT 1";
		}
		else if (criteriaType.equals("ICD9CM"))
		{
			sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='tbl_icd_synonyms' LIMIT 1";
		}
		else if (criteriaType.equals("ICD10CM"))
		{
			sql = "SELECT name FROM sqlite_master WHERE type='table' AND name='tbl_icd10_synonyms' LIMIT 1";
		}
		else
		{
			return false;
		}

		SQLiteDatabase localDb = getDatabaseConnection();

		Cursor cursor = localDb.rawQuery(sql, new String[] {});

		boolean tableExists = false;

		try
		{
			tableExists = cursor.moveToNext();
		}
		catch (Exception ex)
		{
			// just ignore this error.
		}
		finally
		{
			cursor.close();
		}

		// Checking for the table first keeps hasSynonymsData from querying a table that does not
		// exist.
		return tableExists && hasSynonymsData(criteriaType);
	}

	public boolean hasSynonymsData(String criteriaType)
	{
		String sql;

		if (criteriaType.equals("CPT4"))
		{
			sql = "SELECT * FROM tbl_cpt_synonyms LIMIT 1";
		}
		else if (criteriaType.equals("ICD9CM"))
		{
			sql = "SELECT * FROM tbl_icd_synonyms LIMIT 1";
		}
		else if (criteriaType.equals("ICD10CM"))
		{
			sql = "SELECT * FROM tbl_icd10_synonyms LIMIT 1";
		}
		else
		{
			return false;
		}

		SQLiteDatabase localDb = getDatabaseConnection();

		Cursor cursor = localDb.rawQuery(sql, new String[] {});

		try
		{
			if (cursor.moveToNext())
			{
				return true;
			}
		}
		catch (Exception ex)
		{
			// just ignore this error.
		}
		finally
		{
			cursor.close();
		}

		return false;
	}

	/**
	 * Wraps each value for a substring LIKE match, for example "abc" becomes "%abc%"; the result
	 * has the same length and order as the input.
	 */
	public static String[] likeKeywords(String[] keywords)
	{
		String[] list = new String[keywords.length];

		for(int i=0; i<keywords.length; i++)
		{
			list[i] = "%"+keywords[i]+"%";
		}

		return list;
	}

	/**
	 * Concatenates input1 followed by input2 with order kept, which the placeholder order in the
	 * search SQL depends on.
	 */
	public static String[] combineList(String[] input1, String[] input2)
	{
		String[] combined = new String[input1.length + input2.length];

		int j=0;

		for(int i=0; i<input1.length; i++)
		{
			combined[j++] = input1[i];
		}

		for(int i=0; i<input2.length; i++)
		{
			combined[j++] = input2[i];
		}

		return combined;
	}

	public void setRvuMasterCodes(RvuCodesDao rvuCodesDao )
	{
		this.rvuCodesDao = rvuCodesDao;
	}

	public void setSpecialtyKey(Long specialtyKey)
	{
		this.specialtyKey = specialtyKey;
	}

	/**
	 * Appends the synonym codes whose number, compared without regard to case, is not already in
	 * codeList. Duplicates inside synonyms are not removed, and any element that is not a CPT is
	 * cast to ICD9. A null synonyms list leaves codeList unchanged.
	 */
	public final void addMissingCodes(List<Object> codeList, List<Object> synonyms)
	{
		if( synonyms == null )
		{
			return;
		}

		if( codeList.isEmpty() )
		{
			codeList.addAll(synonyms);
		}
		else
		{
			List<Object> missing = new ArrayList<Object>();

			for( Object s : synonyms )
			{
				String number;
				
				if( s instanceof CPT )
				{
					number = ((CPT)s).getNumber();
				}
				else
				{
					number = ((ICD9)s).getNumber();
				}
				
				boolean foundIt = false;

				for( Object c : codeList )
				{
					String codeNumber;
					
					if( c instanceof CPT )
					{
						codeNumber = ((CPT)c).getNumber();
					}
					else
					{
						codeNumber = ((ICD9)c).getNumber();
					}
					
					if( number.equalsIgnoreCase(codeNumber) )
					{
						foundIt = true;
						break;
					}
				}

				if( !foundIt )
				{
					missing.add(s);
				}
			}

			if( missing.size() > 0 )
			{
				codeList.addAll(missing);
			}
		}
	}

	public final List<String> splitNonEmpty(String text, String delimiter)
	{
		// Trims first so leading and trailing delimiters yield no empty words; a null text throws.
		text = text.trim();

		if (text.length() > 0)
		{
			// The delimiter is a regular expression. Example: "a  b" split on a space gives [a,
			// "", b], and the filter below reduces it to [a, b].
			List<String> allWords = Arrays.asList(text.split(delimiter));
			List<String> words = new ArrayList<String>();

			for (int i = 0; i < allWords.size(); i++)
			{
				String word = allWords.get(i);
				if (word.length() > 0)
				{
					words.add(word);
				}
			}

			return words;
		}

		// Blank text returns an immutable empty list, which the callers test to return early
		// without querying.
		return Collections.emptyList();
	}
}
