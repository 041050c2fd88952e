/*
 * Stores and reads medical code data in an encrypted SQLite database through the shared connection
 * from dao: favorite CPT, ICD9 and modifier codes in tbl_favorite_codes, and document-code rules
 * in tbl_document_code. Favorites of all three kinds share one table and are told apart by the
 * fld_type tags held in the PARAM_* fields. Inserts and the favorite count run through precompiled
 * statements that prepareStatements builds lazily on first use. The getDocumentCodesFor* methods
 * call getDocumentCode twice per candidate trigger, with and without an omit filter, to pick the
 * first trigger whose rule set is unaffected by the other codes. searchCodeSynonyms matches
 * favorites by keyword and, for CPTs, hands results to rvuCodesDao when one has been set.
 */
package com.renvorio.mdcoder.dao;

import android.database.Cursor;

import com.renvorio.mdcoder.dao.model.DocumentCode;
import com.renvorio.mdcoder.util.AppSingleton;
import com.renvorio.mdcoder.util.StringUtil;
import com.zentedor.mdcoder.dao.model.CPT;
import com.zentedor.mdcoder.dao.model.ICD9;
import com.zentedor.mdcoder.dao.model.Modifier;
import com.zentedor.mdcoder.util.BigVector;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteStatement;

public class CodeDao extends BaseDao {	

	/**
	 * Value written to fld_type for CPT favorites; it also selects the CPT branch when reading
	 * rows back in getFavoriteCodes.
	 */
	public static String PARAM_CPT_TYPE = "CPT4FAV";
	public static String PARAM_MODIFIER_TYPE = "MODIFIERFAV";
	public static String PARAM_ICD9_TYPE = "ICD9CMFAV";	
	
	/**
	 * Compiled once by prepareStatements and reused; each use clears bindings first so no value
	 * from an earlier call leaks into the next insert.
	 */
	public SQLiteStatement insertFavoriteStatement = null;		
	public SQLiteStatement countFavoriteStatement = null;		
	public SQLiteStatement insertDocumentCodeStatement = null;
	/**
	 * Optional; set through setRvuMasterCodes, and searchCodeSynonyms skips attaching RVU values
	 * while it is null.
	 */
	public RvuCodesDao rvuCodesDao;   
	
	/**
	 * Each statement is compiled only while its field is null, so repeated calls are cheap and
	 * every user can call this first without checking which statements exist yet.
	 */
	public final void prepareStatements(){
		
		SQLiteDatabase connection = this.dao.getDatabaseConnection();				
				
		if(this.insertFavoriteStatement == null){
			this.insertFavoriteStatement = connection.compileStatement(
					"INSERT INTO tbl_favorite_codes" +
					"(key_id, fld_num, fld_desc, fld_type, fld_tnfrvu, fld_tfrvu, fld_period, fld_category, fld_code_type, fld_effective, fld_expire)" +
					" VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)"); 				
		}			
		if(this.countFavoriteStatement == null){
			this.countFavoriteStatement = connection.compileStatement(
					"SELECT count(*) FROM tbl_favorite_codes" +
					" WHERE fld_num = ?" +
					" AND fld_type = ?"); 				
		}			
		if(this.insertDocumentCodeStatement == null){
			this.insertDocumentCodeStatement = connection.compileStatement(
					"INSERT INTO tbl_document_code" +
					"(fld_code_type, fld_trigger, fld_doc_code, fld_doc_desc, fld_second_trigger)" +
					" VALUES(?, ?, ?, ?, ?)"); 				
		}			
	}	
	
	/**
	 * Returns false without writing when a favorite with the same number and type already exists,
	 * true after inserting. The passed object is changed in place when it needs a new id, so the
	 * caller sees the assigned key_id afterwards.
	 */
	public boolean addFavorite(Object code){	
		
		if (!this.alreadyFavorite(code)){
			
			CPT cpt = null;
			ICD9 icd9 = null;
			Modifier modifier = null;
			
			if(code instanceof CPT){
				cpt = (CPT)code;
			}else if(code instanceof ICD9){
				icd9 = (ICD9)code;
			}
			else if(code instanceof Modifier){
				modifier = (Modifier)code;
			}
			
			// An id of "-1" or an empty id counts as unsaved; a new key is fetched from
			// dao.getNextKey using a MIN(key_id) query limited to the same favorite type.
			if(cpt != null && (StringUtil.isSame(cpt.getId(),"-1") || StringUtil.isEmpty(cpt.getId()))){
				cpt.setId(this.dao.getNextKey("SELECT MIN(key_id) FROM tbl_favorite_codes WHERE fld_type = ?", PARAM_CPT_TYPE).toString());
			}
			else if(icd9 != null && (StringUtil.isSame(icd9.getId(),"-1") || StringUtil.isEmpty(icd9.getId()))){
				icd9.setId(this.dao.getNextKey("SELECT MIN(key_id) FROM tbl_favorite_codes WHERE fld_type = ?", PARAM_ICD9_TYPE).toString());
			}
			else if(modifier != null && (StringUtil.isSame(modifier.getId(),"-1") || StringUtil.isEmpty(modifier.getId()))){
				modifier.setId(this.dao.getNextKey("SELECT MIN(key_id) FROM tbl_favorite_codes WHERE fld_type = ?", PARAM_MODIFIER_TYPE).toString());
			}
			
			this.prepareStatements();
			
			// Bindings are cleared because the statement object is shared across calls and types.
			this.insertFavoriteStatement.clearBindings();						
			
			// CPT favorites fill every column; ICD9 and modifier branches below bind empty strings
			// to the two RVU columns and the period column, which those types do not carry.
			if(cpt != null){
				
				this.insertFavoriteStatement.bindString(1, SqliteUtil.bindString(cpt.getId()));
				this.insertFavoriteStatement.bindString(2, SqliteUtil.bindString(cpt.getNumber()));
				this.insertFavoriteStatement.bindString(3, SqliteUtil.bindString(cpt.getDesc()));
				this.insertFavoriteStatement.bindString(4, PARAM_CPT_TYPE);
				this.insertFavoriteStatement.bindString(5, SqliteUtil.bindString(cpt.getTransNonFacRvu()));
				this.insertFavoriteStatement.bindString(6, SqliteUtil.bindString(cpt.getTransFacRvu()));
				this.insertFavoriteStatement.bindString(7, SqliteUtil.bindString(cpt.getPeriod()));
				this.insertFavoriteStatement.bindString(8, SqliteUtil.bindString(cpt.getCategory()));
				this.insertFavoriteStatement.bindString(9, SqliteUtil.bindString(cpt.getCodeType()));
				this.insertFavoriteStatement.bindString(10, SqliteUtil.bindString(cpt.getEffective()));
				this.insertFavoriteStatement.bindString(11, SqliteUtil.bindString(cpt.getExpire()));
			}
			
			else if(icd9 != null){				
				this.insertFavoriteStatement.bindString(1, SqliteUtil.bindString(icd9.getId()));
				this.insertFavoriteStatement.bindString(2, SqliteUtil.bindString(icd9.getNumber()));
				this.insertFavoriteStatement.bindString(3, SqliteUtil.bindString(icd9.getDesc()));
				this.insertFavoriteStatement.bindString(4, PARAM_ICD9_TYPE);
				this.insertFavoriteStatement.bindString(5, "");
				this.insertFavoriteStatement.bindString(6, "");
				this.insertFavoriteStatement.bindString(7, "");
				this.insertFavoriteStatement.bindString(8, SqliteUtil.bindString(icd9.getCategory()));
				this.insertFavoriteStatement.bindString(9, SqliteUtil.bindString(icd9.getCodeType()));
				this.insertFavoriteStatement.bindString(10, SqliteUtil.bindString(icd9.getEffective()));
				this.insertFavoriteStatement.bindString(11, SqliteUtil.bindString(icd9.getExpire()));
			}		
			else if(modifier != null){				
				this.insertFavoriteStatement.bindString(1, SqliteUtil.bindString(modifier.getId()));
				this.insertFavoriteStatement.bindString(2, SqliteUtil.bindString(modifier.getNumber()));
				this.insertFavoriteStatement.bindString(3, SqliteUtil.bindString(modifier.getDesc()));
				this.insertFavoriteStatement.bindString(4, PARAM_MODIFIER_TYPE);
				this.insertFavoriteStatement.bindString(5, "");
				this.insertFavoriteStatement.bindString(6, "");
				this.insertFavoriteStatement.bindString(7, "");
				this.insertFavoriteStatement.bindString(8, SqliteUtil.bindString(modifier.getCategory()));
				this.insertFavoriteStatement.bindString(9, SqliteUtil.bindString(modifier.getCodeType()));
				this.insertFavoriteStatement.bindString(10, SqliteUtil.bindString(modifier.getEffective()));
				this.insertFavoriteStatement.bindString(11, SqliteUtil.bindString(modifier.getExpire()));
			}
			
			this.insertFavoriteStatement.execute();
			return true;
		}
		
		return false;
	}	
	
	/**
	 * Duplicate detection goes by fld_num plus fld_type only, so the same number may be a favorite
	 * once per type; key_id plays no part.
	 */
	public boolean alreadyFavorite(Object code){
				
		this.prepareStatements();						
		
		String num;
		String codeType;
		
		// Any object that is neither CPT nor ICD9 is treated as a Modifier.
		if(code instanceof CPT){
			num = ((CPT)code).getNumber();
			codeType = PARAM_CPT_TYPE;
		}else if(code instanceof ICD9){
			num = ((ICD9)code).getNumber();
			codeType = PARAM_ICD9_TYPE;
		}
		else{
			num = ((Modifier)code).getNumber();
			codeType = PARAM_MODIFIER_TYPE;
		}
		
		this.countFavoriteStatement.clearBindings();	
		this.countFavoriteStatement.bindString(1, num);
		this.countFavoriteStatement.bindString(2, codeType);	
			
		long count = this.countFavoriteStatement.simpleQueryForLong();			
		
		return (count > 0);	
	}
	
	/**
	 * Removes every row with this number and type, not just one key_id; returns true whenever
	 * execSQL does not throw.
	 */
	public boolean deleteFavorites(Object code){	
		
		SQLiteDatabase connection = this.dao.getDatabaseConnection();		
		
		String num;
		String codeType;
		
		if(code instanceof CPT){
			num = ((CPT)code).getNumber();
			codeType = PARAM_CPT_TYPE;
		}else if(code instanceof ICD9){
			num = ((ICD9)code).getNumber();
			codeType = PARAM_ICD9_TYPE;
		}
		else{
			num = ((Modifier)code).getNumber();
			codeType = PARAM_MODIFIER_TYPE;
		}
		
		connection.execSQL("DELETE FROM tbl_favorite_codes WHERE" +
				" fld_num = ? AND fld_type = ?" ,				
				new Object[]{num,codeType});						
		
		return true;				
	}	
	
	/**
	 * Clears all favorites of one type, for example PARAM_ICD9_TYPE, leaving the other two types
	 * untouched.
	 */
	public boolean deleteFavoritesData(String codeType){	
		
		SQLiteDatabase connection = this.dao.getDatabaseConnection();							
		
		connection.execSQL("DELETE FROM tbl_favorite_codes WHERE" +
				" fld_type = ?" ,				
				new Object[]{codeType});						
		
		return true;				
	}	
	
	/**
	 * Refills the CPT favorites vector held by the code manager in AppSingleton and returns that
	 * same instance, so all holders of it see the reloaded contents.
	 */
	public BigVector getCPTFavorites(){					
		BigVector cptSet = AppSingleton.getInstance().getCodeManager().getFavCPT();		
		cptSet.removeAll();		
		return this.getFavoriteCodes(cptSet, PARAM_CPT_TYPE);			
	}
	
	public BigVector getICD9Favorites(){					
		BigVector icd9Set = AppSingleton.getInstance().getCodeManager().getFavICD9();
		icd9Set.removeAll();
		return this.getFavoriteCodes(icd9Set, PARAM_ICD9_TYPE);			
	}
	
	public BigVector getModifierFavorites(){					
		BigVector modifierSet = AppSingleton.getInstance().getCodeManager().getFavModifier();
		modifierSet.removeAll();
		return this.getFavoriteCodes(modifierSet, PARAM_MODIFIER_TYPE);			
	}
	
	/**
	 * returnSet is emptied before reading, so its contents afterwards mirror only the rows of
	 * favType. Column indexes follow the SELECT list; index 3 (fld_type) is not read back since
	 * favType already fixes it.
	 */
	public BigVector getFavoriteCodes(BigVector returnSet, String favType){		
		
		SQLiteDatabase connection = this.dao.getDatabaseConnection();		
		
		returnSet.removeAll();
		
		String sql = "SELECT key_id, fld_num, fld_desc, fld_type, fld_tnfrvu, fld_tfrvu, fld_period, fld_category, fld_code_type, fld_effective, fld_expire FROM tbl_favorite_codes WHERE fld_type = ?";					
		
		Cursor cursor = connection.rawQuery(sql, new String[]{favType});   
		
		
		// If reading a row throws, the exception is dropped and the vector keeps the rows added so
		// far; the cursor is still closed in finally.
		try {
			while(cursor.moveToNext()){
				
				if(StringUtil.isSame(favType, PARAM_CPT_TYPE)){
					CPT cpt = new CPT();							
							
					cpt.setId(SqliteUtil.parseString(cursor.getString(0)));
					cpt.setNumber(SqliteUtil.parseString(cursor.getString(1)));
					cpt.setDesc(SqliteUtil.parseString(cursor.getString(2)));
					cpt.setTransNonFacRvu(SqliteUtil.parseString(cursor.getString(4)));
					cpt.setTransFacRvu(SqliteUtil.parseString(cursor.getString(5)));
					cpt.setPeriod(SqliteUtil.parseString(cursor.getString(6)));
					cpt.setCategory(SqliteUtil.parseString(cursor.getString(7)));
					cpt.setCodeType(SqliteUtil.parseString(cursor.getString(8)));
					cpt.setEffective(SqliteUtil.parseString(cursor.getString(9)));
					cpt.setExpire(SqliteUtil.parseString(cursor.getString(10)));
					
					returnSet.add(cpt);						
				}
				else if(StringUtil.isSame(favType, PARAM_ICD9_TYPE)){
					
					ICD9 icd9 = new ICD9();							
						
					icd9.setId(SqliteUtil.parseString(cursor.getString(0)));
					icd9.setNumber(SqliteUtil.parseString(cursor.getString(1)));
					icd9.setDesc(SqliteUtil.parseString(cursor.getString(2)));
					icd9.setCategory(SqliteUtil.parseString(cursor.getString(7)));
					icd9.setCodeType(SqliteUtil.parseString(cursor.getString(8)));
					icd9.setEffective(SqliteUtil.parseString(cursor.getString(9)));
					icd9.setExpire(SqliteUtil.parseString(cursor.getString(10)));
					
					returnSet.add(icd9);	
				}
				else if(StringUtil.isSame(favType, PARAM_MODIFIER_TYPE)){
					
					Modifier modifier = new Modifier();							
						
					modifier.setId(SqliteUtil.parseString(cursor.getString(0)));
					modifier.setNumber(SqliteUtil.parseString(cursor.getString(1)));
					modifier.setDesc(SqliteUtil.parseString(cursor.getString(2)));
					modifier.setCategory(SqliteUtil.parseString(cursor.getString(7)));
					modifier.setCodeType(SqliteUtil.parseString(cursor.getString(8)));
					modifier.setEffective(SqliteUtil.parseString(cursor.getString(9)));
					modifier.setExpire(SqliteUtil.parseString(cursor.getString(10)));
					
					returnSet.add(modifier);	
				}
			}
		} catch (Exception e) {
		}
		finally{
			cursor.close();
		}								
		
		return returnSet;		
	}		

    /**
     * Builds "WHERE fld_type = '<type>' AND ((num LIKE ? AND ...) OR (desc LIKE ? AND ...))", so a
     * row matches when its number contains every keyword or its description does. Only CPT and
     * ICD9 favorites can be searched here.
     */
    public List searchCodeSynonyms(boolean isCPT, List<String> searchDesc, Integer codeLevel){

        List returnList = new ArrayList();

        // The type is concatenated into the SQL text, but it is always one of the two constant
        // tags, never caller input.
        String sql = "SELECT fld_num, fld_desc FROM tbl_favorite_codes s WHERE fld_type = '"
                + (isCPT ? PARAM_CPT_TYPE : PARAM_ICD9_TYPE);

        sql += "' AND (( ";
        // One placeholder per keyword; with searchDesc ["knee", "x-ray"] this loop writes
        // "s.fld_num LIKE ? AND s.fld_num LIKE ?", and the loop below writes the same for
        // fld_desc, giving four placeholders.
        for(int i=0; i<searchDesc.size(); i++)
        {

            if(i==0)
                sql += "s.fld_num LIKE ? ";
            else
                sql += "AND s.fld_num LIKE ? ";
        }

        sql += ") OR ( ";
        for(int i=0; i<searchDesc.size(); i++)
        {

            if(i==0)
                sql += "s.fld_desc LIKE ? ";
            else
                sql += "AND s.fld_desc LIKE ? ";
        }

        sql += ")) ";

        SQLiteDatabase connection = this.dao.getDatabaseConnection();
        // searchDesc is passed twice through combineList so the argument list lines up with both
        // placeholder groups, the number group first and the description group second.
        Cursor cursor = connection.rawQuery(sql, MasterCodesDao.likeKeywords(
                MasterCodesDao.combineList(BaseCodeDao.toList(searchDesc), BaseCodeDao.toList(searchDesc))));

        ICD9 icd9 = null;
        CPT cpt = null;

        try {
            while(cursor.moveToNext()){

                if(isCPT){
                    cpt = new CPT();
                    cpt.setDesc(cursor.getString(1));
                    cpt.setNumber(cursor.getString(0));
                    // Each hit's id is set to the current codeLevel, which drops by one per row;
                    // with codeLevel 10 the first three hits get ids "10", "9" and "8".
                    cpt.setId(codeLevel.toString());
                    cpt.setTransFacRvu("");
                    cpt.setTransNonFacRvu("");
                    cpt.setPeriod("");
                    returnList.add(cpt);
                }else{
                    icd9 = new ICD9();
                    icd9.setDesc(cursor.getString(1));
                    icd9.setNumber(cursor.getString(0));
                    icd9.setId(codeLevel.toString());
                    returnList.add(icd9);
                }
                codeLevel--;
            }
        } catch (Exception ex) {
        }
        finally{
            cursor.close();
        }
        // RVU columns were set to empty strings above so the CPTs hold values until
        // attachRvuValuesToCpts fills them.
        if(isCPT && this.rvuCodesDao != null){
            this.rvuCodesDao.attachRvuValuesToCpts(returnList);
        }
        return returnList;
    }   

	/**
	 * Query arguments go in a fixed order: codeType, then each codeSet entry for the IN list, then
	 * each omitSet entry for NOT IN; totalCount sizes the array for exactly that many. excludeSet
	 * values are inlined into the SQL text instead of bound.
	 */
	public List<DocumentCode> getDocumentCode(String codeType, List<String> codeSet, List<String> omitSet, List<String> excludeSet){			

		List<DocumentCode> resultSet = new ArrayList<DocumentCode>();

		SQLiteDatabase connection = this.dao.getDatabaseConnection();

		String sql = "SELECT fld_code_type, fld_trigger, fld_doc_code, fld_doc_desc, fld_second_trigger FROM tbl_document_code WHERE fld_code_type = ?"
				+ " AND fld_trigger IN (";

		String whereInVal = "";

		// For codeSet ["A"] and omitSet ["B", "C"] the array holds 1 + 1 + 2 = 4 arguments:
		// codeType, "A", "B", "C".
		int totalCount = codeSet.size() + 1 + (omitSet != null ? omitSet.size() : 0);
		String[] codeSetStrArr = new String[totalCount];

		int i = 0;

		codeSetStrArr[i++] = codeType;

		for(String str: codeSet){
			if(whereInVal.length() > 0){
				whereInVal = whereInVal + ",?";
			}else{
				whereInVal = whereInVal + "?";
			}

			codeSetStrArr[i++] = str;
		}

		sql = sql + whereInVal;

		// omitSet applies to fld_doc_code, not to fld_trigger, dropping rules whose resulting
		// document code is one of the omitted values.
		if(omitSet != null && !omitSet.isEmpty()){

			String notInVal = "";

			sql = sql + ") AND fld_doc_code NOT IN (";

			for(String str: omitSet){
				if(notInVal.length() > 0){
					notInVal = notInVal + ",?";
				}else{
					notInVal = notInVal + "?";
				}

				codeSetStrArr[i++] = str;
			}

			sql = sql + notInVal;
		}

		// Closes the NOT IN list when omitSet was used, otherwise the trigger IN list.
		sql = sql + ")";

		// Rows with no second trigger always pass; other rows pass if their second trigger
		// contains any exclude value as a substring.
		if(excludeSet != null && !excludeSet.isEmpty()){
			sql = sql + " AND (fld_second_trigger is null or fld_second_trigger = '' ";

			for(String str: excludeSet){

				// quotes are doubled so the value stays inside the SQL literal
				sql = sql + String.format(" or fld_second_trigger like '%%%s%%' ",
						String.valueOf(str).replace("'", "''"));
			}

			sql = sql + ") ";
		}
		
		Cursor cursor = connection.rawQuery(sql, codeSetStrArr);

		try {
			while(cursor.moveToNext()){							

				DocumentCode documentCode = new DocumentCode();

				documentCode.setCodeType(SqliteUtil.parseString(cursor.getString(0)));							
				documentCode.setCodeTrigger(SqliteUtil.parseString(cursor.getString(1)));
				documentCode.setDocCodeNum(SqliteUtil.parseString(cursor.getString(2)));
				documentCode.setDocCodeDesc(SqliteUtil.parseString(cursor.getString(3)));
				documentCode.setCodeSecondTrigger(SqliteUtil.parseString(cursor.getString(4)));

				resultSet.add(documentCode);							
			}
		} catch (Exception e) {
		}
		finally{
			cursor.close();
		}	

		return resultSet;
	}

	/**
	 * For each CPT in order, asks for its rules while omitting those whose document code is
	 * another listed CPT, and returns them only if the omit removed nothing. With list [A, B],
	 * where A's rules lead to codes {X, Y}, both queries count 2 and A's rules are returned; if
	 * A's rules lead to {B, X} the counts are 1 and 2, so B is tried next. Returns null when no
	 * CPT qualifies.
	 */
	public List<DocumentCode> getDocumentCodesForCpts(List<String> cptsList){

		if(!cptsList.isEmpty()){

			List<String> toSearchList = new ArrayList<String>();
			List<String> toOmitList = new ArrayList<String>();        	

			List<DocumentCode> docCodesResult;

			for (int i = 0; i < cptsList.size(); i++) {

				toSearchList.clear();
				toSearchList.add(cptsList.get(i));

				toOmitList.clear();

				for (int j = 0; j < cptsList.size(); j++) {
					if(j != i){
						toOmitList.add(cptsList.get(j));
					}
				}               			

				docCodesResult = this.getDocumentCode("CPT4", toSearchList, toOmitList, null);

				if(!docCodesResult.isEmpty()){

					List<DocumentCode> allCodes = this.getDocumentCode("CPT4", toSearchList, null, null);

					// Equal counts mean none of this trigger's rules point at another code in the
					// list.
					if(allCodes.size() == docCodesResult.size()){
						return docCodesResult;
					}               				
				}        		 
			}
		}

		return null;
	}

	/**
	 * Same selection as for CPTs, with excludeList passed to both queries so they see the same
	 * second-trigger filter; each ICD is tried as ICD9 first and, if that yields nothing usable,
	 * as ICD10 before moving to the next ICD.
	 */
	public List<DocumentCode> getDocumentCodesForIcds(List<String> icdsList, List<String> excludeList){

		if(!icdsList.isEmpty()){

			List<String> toSearchList = new ArrayList<String>();
			List<String> toOmitList = new ArrayList<String>();        	

			List<DocumentCode> docCodesResult;

			for (int i = 0; i < icdsList.size(); i++) {

				toSearchList.clear();
				toSearchList.add(icdsList.get(i));

				toOmitList.clear();

				for (int j = 0; j < icdsList.size(); j++) {
					if(j != i){
						toOmitList.add(icdsList.get(j));
					}
				}               			

				docCodesResult = this.getDocumentCode("ICD9", toSearchList, toOmitList, excludeList);

				if(! docCodesResult.isEmpty()){

					List<DocumentCode> allCodes = this.getDocumentCode("ICD9", toSearchList, null, excludeList);

					if(allCodes.size() == docCodesResult.size()){
						return docCodesResult;
					}               				
				}

				// no match with ICD9, trying with ICD10
				docCodesResult = this.getDocumentCode("ICD10", toSearchList, toOmitList, excludeList);

				if(!docCodesResult.isEmpty()){

					List<DocumentCode> allCodes = this.getDocumentCode("ICD10", toSearchList, null, excludeList);

					if(allCodes.size() == docCodesResult.size()){
						return docCodesResult;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Each CPT trigger is checked against rules of type CPT4ICD9, omitting rules whose document
	 * code is any of the given ICDs; the first trigger whose rules are untouched by that omit is
	 * returned.
	 */
	public List<DocumentCode> getDocumentCodesIcdsForCpts(List<String> codeTriggerList, List<String> icdsList){

		if(!codeTriggerList.isEmpty()){

			List<String> toSearchList = new ArrayList<String>();
			List<String> toOmitList = new ArrayList<String>();        	

			List<DocumentCode> docCodesResult;

			for (int i = 0; i < codeTriggerList.size(); i++) {

				toSearchList.clear();
				toSearchList.add(codeTriggerList.get(i));

				toOmitList.clear();

				// The omit list does not depend on i, so it holds the same ICDs on every pass.
				for (int j = 0; j < icdsList.size(); j++) {
					toOmitList.add(icdsList.get(j));
				}               			

				docCodesResult = this.getDocumentCode("CPT4ICD9", toSearchList, toOmitList, null);

				if(!docCodesResult.isEmpty()){

					List<DocumentCode> allCodes = this.getDocumentCode("CPT4ICD9", toSearchList, null, null);

					if(allCodes.size() == docCodesResult.size()){
						return docCodesResult;
					}               				
				}        		 
			}
		}

		return null;
	}

	/**
	 * Always inserts a new row; a rule already in the table is not matched or updated. The five
	 * getters must return non-null values for bindString.
	 */
	public void saveOrUpdateDocumentCode(DocumentCode documentCode){

		this.prepareStatements();

		this.insertDocumentCodeStatement.clearBindings();

		this.insertDocumentCodeStatement.bindString(1, documentCode.getCodeType());
		this.insertDocumentCodeStatement.bindString(2, documentCode.getCodeTrigger());
		this.insertDocumentCodeStatement.bindString(3, documentCode.getDocCodeNum());
		this.insertDocumentCodeStatement.bindString(4, documentCode.getDocCodeDesc());
		this.insertDocumentCodeStatement.bindString(5, documentCode.getCodeSecondTrigger());

		this.insertDocumentCodeStatement.execute();        
	}

	/**
	 * Replaces the whole rule table: every existing row is deleted before the given rules are
	 * inserted one by one, so an empty list leaves the table empty.
	 */
	public void saveOrUpdateDocumentCodes(List<DocumentCode> documentCodes){

		SQLiteDatabase connection = this.dao.getDatabaseConnection();        

		connection.execSQL("DELETE FROM tbl_document_code");

		for (DocumentCode documentCode: documentCodes){            
			this.saveOrUpdateDocumentCode(documentCode);
		}

	}    

	public void setRvuMasterCodes(RvuCodesDao rvuCodesDao) {
		this.rvuCodesDao = rvuCodesDao;        
	}
}
